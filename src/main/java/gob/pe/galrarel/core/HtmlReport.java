/*
 * Renders a ReportVerifyPdfBean as one HTML page string: getReport joins the head with inline CSS,
 * a body built from the bean, and a closing footer. The body gives document-level totals and
 * state, then for each signature its state, its details and its certification path, with one block
 * per certificate. The PDF path and the string fields of the signature and certificate beans pass
 * through escape. Labels, counts and the verification date are appended as they are.
 */
package gob.pe.galrarel.core;

import gob.pe.galrarel.beans.reporte.ReportInformacionFirmaBean;
import gob.pe.galrarel.beans.reporte.ReportRutaCertificacionBean;
import gob.pe.galrarel.beans.reporte.ReportVerifyPdfBean;

import java.util.List;

public class HtmlReport {
	
	private static String css = "*{margin:2px}";
	
	public static String getReport(ReportVerifyPdfBean report, String pdfPath)
	{
		 StringBuilder sb = new StringBuilder();
		 
		 sb.append(getHead());
		 sb.append(getHtmlReport(report, pdfPath));
		 sb.append(getFooter());
	
		return sb.toString(); 
	}
	/**
	 * Emits the doctype, the opening html tag and a head holding the page title and the css field.
	 * The body and html elements are closed later by getFooter.
	 */
	private static String getHead(){
		StringBuilder sb = new StringBuilder();		
		sb.append("<!DOCTYPE html>");
		sb.append("<html lang=\"en\">");
		sb.append("<head>");
		sb.append("<meta charset=\"UTF-8\">");
		sb.append("<title>Reporte verificacion pdf</title>");
		sb.append("<style>");
		sb.append(css);
		sb.append("</style>");
		sb.append("</head>");
		return sb.toString();
	}
	private static String getHtmlReport(ReportVerifyPdfBean report, String pdfPath){
		StringBuilder sb = new StringBuilder();
		sb.append("<body>");
		sb.append(h5("Firma Perú"));		
		sb.append(p("Reporte de Verificación de Firmas"));
		sb.append("<hr>");
		sb.append(h2("INFORME DE VERIFICACIÓN DE FIRMAS")); 
		sb.append(h3("Información general del documento"));		 
		sb.append(p("Documento: "+escape(pdfPath)));
		sb.append(p("Fecha verificación: "+report.getFechaVerificacion()));		 
		// Counts below 10 get a leading zero, so 7 prints as 07 and 12 as 12. A null count throws
		// NullPointerException on intValue().
		sb.append(p("Número de Firmas: "+(report.getNumeroFirmas().intValue()<10?"0"+ report.getNumeroFirmas() : ""+report.getNumeroFirmas() )));		
		sb.append(p("Número de Firmas Válidas: "+(report.getNumeroFirmasValidas().intValue()<10?"0"+ report.getNumeroFirmasValidas() : ""+report.getNumeroFirmasValidas() )));
				 
		// With zero signatures resultadoReporte is never read, so it may be null in that case;
		// otherwise it must be set.
		if (report.getNumeroFirmas().intValue()== 0) {			
			sb.append(p("El documento no tiene firmas.")); 
		} else {
			sb.append( p( report.getResultadoReporte().booleanValue()==true?"Estado Documento: VÁLIDO": "Estado Documento: NO VÁLIDO" ) );
		}
		
		sb.append("<hr>");
		sb.append("<br>");
		sb.append(getSignInformation(report));
		
		 
		sb.append("");
		sb.append("");
		sb.append("");
		return sb.toString();
	}
	private static String getSignInformation(ReportVerifyPdfBean report){
		StringBuilder sb = new StringBuilder();
		List<ReportInformacionFirmaBean> lista = report.getListaInformacionFirmas();
		// Throws NullPointerException if the bean's signature list was never set. An empty list
		// yields an empty string.
		for (int i = 0; i < lista.size(); i++) {
			ReportInformacionFirmaBean firma=lista.get(i);
			sb.append(getFirmaRepo(firma));
		}
		
		return sb.toString();
	}
	private static String getFirmaRepo(ReportInformacionFirmaBean firma){
		StringBuilder sb = new StringBuilder();
		
		// numeroFirma and firmaValida are unboxed, so each signature bean needs both set. The
		// string fields such as algoritmo default to "--" in that bean.
		sb.append(h4("Información de la Firma N° "+ (firma.getNumeroFirma().intValue()<10?"0"+ firma.getNumeroFirma() : ""+firma.getNumeroFirma() )));		
		sb.append(p("<hr>"));	
		
		sb.append( p( firma.getFirmaValida().booleanValue()==true?"Estado firma: VÁLIDO": "Estado firma: NO VÁLIDO" ) );

		sb.append(p("Algoritmo: " + escape(firma.getAlgoritmo())));				
		sb.append(p("Fecha firma: "+ escape(firma.getFechaFirma())));		
		sb.append(p("Marca de tiempo: " +escape(firma.getMarcaTiempo())));
		sb.append(p("Firmado por:"+escape(firma.getFirmadoPor())));
		sb.append(p("Lugar: "+escape(firma.getLugar()) ) );
		sb.append(p("Razón: "+escape(firma.getMotivo())));
		
		sb.append(h4("Ruta de certificación"));
		
		// This list must be non-null, and each entry needs numeroCertificado set. A null
		// revocation flag prints as "--" instead of failing.
		List<ReportRutaCertificacionBean> lista = firma.getListaRutaCertificacionBean();
		
		for (int i = 0; i < lista.size(); i++) {
			ReportRutaCertificacionBean ruta = lista.get(i);
			sb.append(h4("- Certificado N° " + (ruta.getNumeroCertificado().intValue()<10?"0"+ruta.getNumeroCertificado():""+ruta.getNumeroCertificado())));
			
			sb.append(p("Subject Name: "+escape(ruta.getSubjectName())));
			sb.append(p("Emisor: "+escape(ruta.getEmisor())));
			sb.append(p("Número de serie: "+escape(ruta.getNumeroSerie())));
			sb.append(p("Fecha Emisión: "+escape(ruta.getFechaEmision())));
			sb.append(p("Fecha Expiración: "+escape(ruta.getFechaExpiracion())));
			sb.append(p("Se encuentra revocado: "+(ruta.getSeEncuentraRevocadoPorCRL() == null?"--":""+ ruta.getSeEncuentraRevocadoPorCRL())));
		}
		sb.append(p(""));
		sb.append(p(""));
		sb.append("<br>");
		
		return sb.toString();
	}
	/**
	 * Wraps its argument without escaping, so callers must escape any bean text first.
	 * getFirmaRepo relies on this to pass literal markup such as "<hr>" through it.
	 */
	private static String p(String s) {
		return "<p>"	+ s + "</p>";
	}
	/**
	 * String.valueOf turns null into "null". Each character is handled once, so existing entities
	 * are not protected: "a<b & \"c\"" becomes "a&lt;b &amp; &quot;c&quot;", and "&amp;" becomes
	 * "&amp;amp;".
	 */
	private static String escape(String s) {
		String v = String.valueOf(s);
		StringBuilder out = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
	private static String h1(String s){
		return "<h1>"+s+"</h1>";
	}
	private static String h2(String s){
		return "<h2>"+s+"</h2>";
	}
	private static String h3(String s){
		return "<h3>"+s+"</h3>";
	}
	private static String h4(String s){
		return "<h4>"+s+"</h4>";
	}
	private static String h5(String s){
		return "<h5>"+s+"</h5>";
	}
	private static String h6(String s){
		return "<h6>"+s+"</h6>";
	}
	/**
	 * Closes the body and html elements opened by getHtmlReport and getHead.
	 */
	private static String getFooter(){
		StringBuilder sb = new StringBuilder();		 		
		sb.append("<p></p>");
		sb.append("</body>");
		sb.append("</html>");
		return sb.toString();
	}
}
