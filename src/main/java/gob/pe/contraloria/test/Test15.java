/*
 * Registers the application parameters, then asks SignCore.ejecutaFirmaAvanzada to sign one fixed
 * PDF with the FIRMA_TITULAR signature type, using a certificate chosen by name and a fixed
 * position. Any exception is printed and ends main.
 */
package gob.pe.contraloria.test;

import gob.pe.galrarel.core.SignCore;
import gob.pe.galrarel.utils.UtilCore;

import java.util.ArrayList;

import pe.gob.galrarel.firma.pe.bean.Parametros;

public class Test15 {

	private static final String TAG="Test03";
	public static void main(String[] args) {
		try{

			try {
				/**
				 * Se registra los parametros de la aplicación.
				 */
				String appId="firma.peru.desktop";
				String carpeta_configuracion=".firma-peru-desktop";
				Parametros.registrar_app(appId, carpeta_configuracion);
				Parametros.setAppId(appId);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}


			firmar();

		}catch(Exception e){
			e.printStackTrace();
		}
	}



	private static void firmar() throws Exception{


    	String fileToSign = "C:\\Users\\Juan\\Desktop\\casos\\caso3\\0275 INFORME RENDICIÓN DE CUENTAS DE TITULARES VISTA_PREVIA.pdf";
    	String fileDest = "C:\\Users\\Juan\\Desktop\\casos\\caso3\\0275 INFORME RENDICIÓN DE CUENTAS DE TITULARES VISTA_PREVIA.pdf";

		/**
		 * Nombre del certificado.
		 */
		String certificadoSeleccionado="PEREZ RAMOS Juan Carlos FAU 20000000001 soft";


		String tipoFirmaSeleccionado="FIRMA_TITULAR";
		boolean firmarTodasPaginas=true;
		ArrayList<Integer> listsPages=new ArrayList<>();
		listsPages.add(8);
		listsPages.add(9);
		int currentPage=8;


		double xFirma=659;
		double yFirma=51;

		int pos_x=(int)xFirma;
		// The y coordinate adds the offset that UtilCore.getFixYFirma returns for the signature
		// type, and the cast drops any fractional part.
		int pos_y=(int)(yFirma+UtilCore.getFixYFirma(tipoFirmaSeleccionado));

		// Passes page 8 as the current page, true for the all-pages flag and the list of pages 8
		// and 9; the source and destination paths name the same file.
		SignCore.ejecutaFirmaAvanzada(fileToSign,fileDest,certificadoSeleccionado,pos_x, pos_y, tipoFirmaSeleccionado, currentPage, firmarTodasPaginas, listsPages);

	}

}
