/*
 * Builds one HTML page that sums up a batch signature check over a list of documents. The
 * constructor only stores the documents, the folder path and the check date. getReport then runs
 * buildReport, which fills the four totals from UtilCore.getDocumentosValidos and one escaped text
 * line per document. Only after that does it join the head, the body built from those fields, and
 * the footer. The small tag helpers wrap text without escaping, so each value taken from a
 * document or the constructor passes through escapeHtml before it reaches them.
 */
package gob.pe.galrarel.core;

import gob.pe.galrarel.beans.ConstantesBean;
import gob.pe.galrarel.beans.DocumentoBean;
import gob.pe.galrarel.beans.reporte.ReportInformacionFirmaBean;
import gob.pe.galrarel.beans.reporte.ReportRutaCertificacionBean;
import gob.pe.galrarel.beans.reporte.ReportVerifyPdfBean;
import gob.pe.galrarel.utils.UtilCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;

public class HtmlReportMasivo {

    List<DocumentoBean> listDocumentos;
    String pdfPath;
    String fechaVerificacion;
    /**
     * Filled by buildReport with lines that are already escaped, so getHtmlReport inserts them as
     * they are; it stays null until the first getReport call.
     */
    List<String> listaDocumentosReporte;
    /**
     * The four totals stay 0 until buildReport copies them from the map returned by UtilCore.
     */
    int totalValidos = 0;
    int totalNoValidos = 0;
    int totalNoPdf = 0;
    int totalSinFirmas = 0;

    public HtmlReportMasivo(List<DocumentoBean> listDocumentos, String pdfPath, String fechaVerificacion) {
        this.listDocumentos = listDocumentos;
        this.pdfPath = pdfPath;
        this.fechaVerificacion = fechaVerificacion;
    }

    /**
     * Shared by every instance and inlined into the style element by getHead.
     */
    private static String css = "*{margin:2px}";

    /**
     * Order matters: buildReport must run before getHtmlReport reads the totals and the line list.
     * Because buildReport replaces the list on each call, calling getReport again on the same
     * documents gives the same page rather than doubled entries.
     */
    public String getReport() {
        buildReport();
        StringBuilder sb = new StringBuilder();
        sb.append(getHead());
        sb.append(getHtmlReport());
        sb.append(getFooter());
        return sb.toString();
    }

    private void buildReport() {
        // Each of the four keys read below must be in this map, since unboxing a missing value
        // into an int throws NullPointerException.
        HashMap<String, Integer> resultado = UtilCore.getDocumentosValidos(listDocumentos);
        totalValidos = resultado.get(ConstantesBean.VERIFICACION_VALIDO);
        totalNoValidos = resultado.get(ConstantesBean.VERIFICACION_NO_VALIDO);
        totalNoPdf = resultado.get(ConstantesBean.VERIFICACION_NO_ARCHIVO_PDF);
        totalSinFirmas = resultado.get(ConstantesBean.VERIFICACION_SIN_FIRMAS_DIGITALES);
        listaDocumentosReporte = new ArrayList<>();
        // aqui va el listado de datos de cada documento en orden
        int nOrden = 1;
        // The input order is kept, so documents are numbered in the order they were given.
        for (int i = 0; i < listDocumentos.size(); i++) {
            DocumentoBean doc = listDocumentos.get(i);
            // The file content is tested on disk, and the result decides which verification text
            // UtilCore returns for the document.
            boolean realPdf = UtilCore.isRealPdf(doc.getJobFile().getFile().getAbsolutePath());
            StringJoiner sj = new StringJoiner(" ");
            // Numbers under 10 get a leading zero: the first document reads "01.-", the twelfth
            // "12.-".
            sj.add((nOrden < 10 ? "0" + nOrden : nOrden + "") + ".-");
            sj.add(escapeHtml(doc.getNombre()));
            sj.add("RESULTADO: " + escapeHtml(UtilCore.getResultadoVerificacionEnTexto(doc.getJobFile(), realPdf)));
            listaDocumentosReporte.add(sj.toString());
            nOrden++;
        }

    }

    /**
     * Static and independent of instance state; only the shared css is added.
     */
    private static String getHead() {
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

    private String getHtmlReport() {
        StringBuilder sb = new StringBuilder();
        // body
        sb.append("<body>");
        sb.append(h5("Firma Perú Desktop"));
        sb.append(p("Reporte de Verificación de Firmas en Forma Masiva."));
        sb.append("<hr>");
        sb.append(h2("INFORME DE VERIFICACIÓN DE FIRMAS MASIVA"));

        // The folder path and date come from the caller, so they are escaped like the document
        // names.
        sb.append(p("Caperta: " + escapeHtml(pdfPath)));
        sb.append(p("Fecha verificación: " + escapeHtml(fechaVerificacion)));

        int n = listDocumentos.size();
        sb.append("<br>");
        // Same zero padding as the item numbers, so 7 documents print as 07 and 15 as 15.
        sb.append(p("Número de documentos analizados: " + (n < 10 ? "0" + n : n)));
        // The totals are ints set by buildReport, so they are appended without escaping.
        sb.append("Total documentos válidos: " + totalValidos + "<br>");
        sb.append("Total documentos no válidos: " + totalNoValidos + "<br>");
        sb.append("Total documentos pdf dañados: " + totalNoPdf + "<br>");
        sb.append("Total documentos sin firmas digitales: " + totalSinFirmas + "<br>");
        sb.append("<br>");

        sb.append(h5("Listado de documentos:"));

        sb.append("<ul>");
        // aqui ira el listado de archivos
        for (int i = 0; i < listaDocumentosReporte.size(); i++) {
            String item = listaDocumentosReporte.get(i);
            sb.append("<li>" + item + "</li>");
        }
        sb.append("<br>");
        sb.append("</ul>");
        sb.append("<hr>");
        sb.append("<br>");
        sb.append(p("eof."));
        sb.append("");
        sb.append("");
        return sb.toString();
    }

    /**
     * Renders every signature in the report, in list order, by joining the blocks from
     * getFirmaRepo.
     */
    private static String getSignInformation(ReportVerifyPdfBean report) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < report.getListaInformacionFirmas().size(); i++) {
            ReportInformacionFirmaBean firma = report.getListaInformacionFirmas().get(i);
            sb.append(getFirmaRepo(firma));
        }
        return sb.toString();
    }

    /**
     * Produces one signature block: a zero padded heading (signature 3 becomes N° 03), the status,
     * the escaped fields, then one sub-block for each certificate in its certification path.
     */
    private static String getFirmaRepo(ReportInformacionFirmaBean firma) {
        StringBuilder sb = new StringBuilder();
        sb.append(h4("Información de la Firma N° " + (firma.getNumeroFirma() < 10 ? "0" + firma.getNumeroFirma() : firma.getNumeroFirma() + "")));
        sb.append(p("<hr>"));
        sb.append(p((firma.getFirmaValida() ? "Estado firma: VÁLIDO" : "Estado firma: NO VÁLIDO")));
        sb.append(p("Algoritmo: " + escapeHtml(firma.getAlgoritmo())));
        sb.append(p("Fecha firma: " + escapeHtml(firma.getFechaFirma())));
        sb.append(p("Marca de tiempo: " + escapeHtml(firma.getMarcaTiempo())));
        sb.append(p("Firmado por:" + escapeHtml(firma.getFirmadoPor())));
        sb.append(p("Lugar: " + escapeHtml(firma.getLugar())));
        sb.append(p("Razón: " + escapeHtml(firma.getMotivo())));
        sb.append(h4("Ruta de certificación"));
        for (int i = 0; i < firma.getListaRutaCertificacionBean().size(); i++) {
            ReportRutaCertificacionBean ruta = firma.getListaRutaCertificacionBean().get(i);
            sb.append(h4("- Certificado N° " + (ruta.getNumeroCertificado() < 10 ? "0" + ruta.getNumeroCertificado() : ruta.getNumeroCertificado() + "")));
            sb.append(p("Subject Name: " + escapeHtml(ruta.getSubjectName())));
            sb.append(p("Emisor: " + escapeHtml(ruta.getEmisor())));
            sb.append(p("Número de serie: " + escapeHtml(ruta.getNumeroSerie())));
            sb.append(p("Fecha Emisión: " + escapeHtml(ruta.getFechaEmision())));
            sb.append(p("Fecha Expiración: " + escapeHtml(ruta.getFechaExpiracion())));
            // A null revocation status prints "--" instead of the text "null" that escapeHtml
            // would give.
            sb.append(p("Se encuentra revocado: " + (ruta.getSeEncuentraRevocadoPorCRL() == null ? "--" : escapeHtml(ruta.getSeEncuentraRevocadoPorCRL()))));
        }
        sb.append(p(""));
        sb.append(p(""));
        sb.append("<br>");
        return sb.toString();
    }

    /**
     * Replaces the five characters that are special in HTML text and attributes with entities; for
     * example a<b becomes a&lt;b. Any object is accepted through String.valueOf, so null comes out
     * as the text null.
     */
    private static String escapeHtml(Object value) {
        String s = String.valueOf(value);
        // The input length is only the starting capacity; the builder grows when entities make the
        // output longer.
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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

    /**
     * The tag helpers add no escaping, so callers must pass text that is already escaped or
     * literal markup.
     */
    private static String p(String s) {
        return "<p>" + s + "</p>";
    }

    private static String h1(String s) {
        return "<h1>" + s + "</h1>";
    }

    private static String h2(String s) {
        return "<h2>" + s + "</h2>";
    }

    private static String h3(String s) {
        return "<h3>" + s + "</h3>";
    }

    private static String h4(String s) {
        return "<h4>" + s + "</h4>";
    }

    private static String h5(String s) {
        return "<h5>" + s + "</h5>";
    }

    private static String h6(String s) {
        return "<h6>" + s + "</h6>";
    }

    /**
     * Closes the body and html elements opened by getHtmlReport and getHead.
     */
    private static String getFooter() {
        // end body
        StringBuilder sb = new StringBuilder();
        sb.append("<p></p>");
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
    }
}
