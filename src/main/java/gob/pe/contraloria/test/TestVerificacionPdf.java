/*
 * Verifies the signatures of one fixed PDF twice, first with PdfBoxVerify and then with
 * PdfItextVerify, and prints the result of each report. Parameter registration has no separate
 * catch. Any failure from registration or from either verifier goes to the one outer catch, which
 * prints it and skips the remaining steps, including the iText run if PDFBox throws.
 */
package gob.pe.contraloria.test;

import gob.pe.galrarel.beans.reporte.ReportInputDataBean;
import gob.pe.galrarel.beans.reporte.ReportVerifyPdfBean;
import gob.pe.contraloria.interfaces.IProgreso;
import gob.pe.contraloria.verify.core.PdfBoxVerify;
import gob.pe.galrarel.verify.core.PdfItextVerify;

import pe.gob.galrarel.firma.pe.bean.Parametros;

public class TestVerificacionPdf {


	public static void main(String[] args) {
		try{

			String appId="firma.peru.desktop";
			String carpeta_configuracion=".firma-peru-desktop";
			Parametros.registrar_app(appId, carpeta_configuracion);
			Parametros.setAppId(appId);
			carpeta_configuracion=Parametros.getRuta_configuracion();

			System.out.println("ini verificación");

			String pdfPath="C:\\Users\\Juan\\Documents\\aa[F].pdf";

			//pdfBox
			ReportInputDataBean repoPdfBox=new ReportInputDataBean();
			repoPdfBox.setFileToVerify(pdfPath);
			// Neither verifier is given a TSL file path.
			repoPdfBox.setTslFilePath(null);
			PdfBoxVerify pdfBoxVerify=new PdfBoxVerify();
			final long init = System.currentTimeMillis();
			// The callback prints one line for each progress report and ignores both counts.
			ReportVerifyPdfBean report_pdfBox=pdfBoxVerify.buildReport(repoPdfBox,new IProgreso() {

				@Override
				public void reportarProgreso(int currentProgress, int progressMax) {
					System.out.println("progreso.");
				}
			});
			System.out.println("resultado pdf box->"+report_pdfBox.getResultadoReporte());


			//itext
			ReportInputDataBean repoItext=new ReportInputDataBean();
			repoItext.setFileToVerify(pdfPath);
			repoItext.setTslFilePath(null);
			PdfItextVerify reportPdfCore=new PdfItextVerify();
			ReportVerifyPdfBean report_iText=reportPdfCore.buildReport(repoItext);
			System.out.println("resultado report itext->"+report_iText.getResultadoReporte());

		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
