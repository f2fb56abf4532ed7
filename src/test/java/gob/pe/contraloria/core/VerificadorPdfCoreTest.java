/*
 * Verifies single PDFs through VerificadorPdfCore.buildReportSyncronized and checks the HTML that
 * HtmlReport.getReport builds from the resulting ReportVerifyPdfBean. Documents and keys come from
 * the EntornoVerificacion helpers after preparar(). The certificates firmante, revocado and ca
 * from that environment are compared with the certification path in the report. The last test
 * bypasses the core and gives the same input to PdfBoxVerify and PdfItextVerify separately, so
 * each library's verdict is checked on its own.
 */
package gob.pe.contraloria.core;

import static gob.pe.contraloria.core.EntornoVerificacion.*;
import static org.junit.jupiter.api.Assertions.*;

import gob.pe.contraloria.verify.core.PdfBoxVerify;
import gob.pe.galrarel.beans.reporte.ReportInformacionFirmaBean;
import gob.pe.galrarel.beans.reporte.ReportInputDataBean;
import gob.pe.galrarel.beans.reporte.ReportRutaCertificacionBean;
import gob.pe.galrarel.beans.reporte.ReportVerifyPdfBean;
import gob.pe.galrarel.core.HtmlReport;
import gob.pe.galrarel.verify.core.PdfItextVerify;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Verificación de un PDF como la hace DlgVerificador: VerificadorPdfCore.buildReportSyncronized
 * (PDFBox y luego iText), la ruta de certificación de cada firma y el informe HTML.
 */
class VerificadorPdfCoreTest {

    @TempDir
    Path dir;

    @BeforeEach
    void entorno() throws Exception {
        preparar();
    }

    private ReportVerifyPdfBean verificar(File pdf) {
        // Passes a progress callback that does nothing, because the tests only inspect the
        // returned report.
        return new VerificadorPdfCore().buildReportSyncronized(pdf, (actual, total) -> { });
    }

    @Test
    void informeSegunElDocumento() throws Exception {
        File firmado = pdfFirmado(dir.resolve("firmado.pdf").toFile(), claveFirmante, firmante);
        ReportVerifyPdfBean valido = verificar(firmado);
        // A document with one good signature must report one signature, one valid signature and a
        // positive overall result.
        assertEquals(1, valido.getNumeroFirmas());
        assertEquals(1, valido.getNumeroFirmasValidas());
        assertTrue(valido.getResultadoReporte());
        String html = HtmlReport.getReport(valido, firmado.getAbsolutePath());
        assertTrue(html.contains("Número de Firmas: 01"), html);
        assertTrue(html.contains("Estado Documento: VÁLIDO"), html);
        assertTrue(html.contains("Estado firma: VÁLIDO"), html);

        ReportVerifyPdfBean alterado = verificar(pdfAlterado(firmado, dir.resolve("alterado.pdf").toFile()));
        assertFalse(alterado.getResultadoReporte());
        assertEquals(0, alterado.getNumeroFirmasValidas());
        assertTrue(HtmlReport.getReport(alterado, "alterado.pdf").contains("Estado Documento: NO VÁLIDO"));

        ReportVerifyPdfBean sinFirmas = verificar(pdfSinFirmas(dir.resolve("sin.pdf").toFile()));
        assertEquals(0, sinFirmas.getNumeroFirmas());
        assertTrue(HtmlReport.getReport(sinFirmas, "sin.pdf").contains("El documento no tiene firmas."));

        // A file that is not a PDF yields a null report rather than a report with zero signatures.
        assertNull(verificar(noPdf(dir.resolve("texto.pdf").toFile())));
    }

    @Test
    void rutaDeCertificacionTslYRevocacion() throws Exception {
        ReportInformacionFirmaBean firma = verificar(pdfFirmado(dir.resolve("f.pdf").toFile(), claveFirmante, firmante))
                .getListaInformacionFirmas().get(0);
        // The path lists the signer certificate first and the CA second; the serial-number checks
        // below depend on that order.
        List<ReportRutaCertificacionBean> ruta = firma.getListaRutaCertificacionBean();
        assertEquals(2, ruta.size());
        assertEquals(firmante.getSerialNumber().toString(), ruta.get(0).getNumeroSerie());
        assertEquals(ca.getSerialNumber().toString(), ruta.get(1).getNumeroSerie());
        // Only the CA entry is in the TSL, yet the chain as a whole is flagged as being in the
        // TSL.
        assertFalse(ruta.get(0).getSeEncuentraEnLaTSL());
        assertTrue(ruta.get(1).getSeEncuentraEnLaTSL());
        assertTrue(firma.getLaCadenaCertificadosEstaEnlaTSL());
        // The revocation flag is a three-state Boolean: FALSE means the certificate was checked
        // and not revoked, TRUE means revoked, and null means the status is unknown.
        assertEquals(Boolean.FALSE, ruta.get(0).getSeEncuentraRevocadoPorCRL());
        // la CA raíz no tiene puntos de distribución de CRL: estado desconocido
        assertNull(ruta.get(1).getSeEncuentraRevocadoPorCRL());

        ReportVerifyPdfBean reporteRevocado = verificar(pdfFirmado(dir.resolve("r.pdf").toFile(), claveRevocado, revocado));
        assertEquals(Boolean.TRUE, reporteRevocado.getListaInformacionFirmas().get(0).getListaRutaCertificacionBean().get(0).getSeEncuentraRevocadoPorCRL());
        assertTrue(reporteRevocado.getExisteAlgunaFirmaRevocadaPorCRL());
        assertTrue(HtmlReport.getReport(reporteRevocado, "r.pdf").contains("Se encuentra revocado: true"));
    }

    /**
     * Builds one input bean with the file's absolute path and the TSL path from
     * VerificadorPdfCore.getTsl(), then returns the PdfBox report at index 0 and the iText report
     * at index 1.
     */
    private ReportVerifyPdfBean[] porLibreria(File pdf) throws Exception {
        ReportInputDataBean entrada = new ReportInputDataBean();
        entrada.setFileToVerify(pdf.getAbsolutePath());
        entrada.setTslFilePath(new VerificadorPdfCore().getTsl());
        return new ReportVerifyPdfBean[] {new PdfBoxVerify().buildReport(entrada), new PdfItextVerify().buildReport(entrada)};
    }

    @Test
    void cadaLibreriaJuzgaElCertificadoDelFirmante() throws Exception {
        // This pdfFirmado call takes an extra null argument; both libraries must still give a
        // positive result for it.
        for (ReportVerifyPdfBean sinFecha : porLibreria(pdfFirmado(dir.resolve("sin-fecha.pdf").toFile(), claveFirmante, firmante, null))) {
            assertTrue(sinFecha.getResultadoReporte());
        }
        // caducado al firmar, revocado por la CRL, fuera de la lista de confianza
        KeyPair propia = clave();
        File[] noValidos = {
                pdfFirmado(dir.resolve("caducado.pdf").toFile(), claveFirmante, certificado("CN=Caducado Prueba,C=PE", claveFirmante, "ca.crt", "ca.crl", false, -2, -1)),
                pdfFirmado(dir.resolve("revocado.pdf").toFile(), claveRevocado, revocado),
                pdfFirmado(dir.resolve("propio.pdf").toFile(), propia, certificado("CN=Propio Prueba,C=PE", propia, null, null, true))};
        // Every invalid file must get zero valid signatures and a negative result from both
        // libraries. The file name is the failure message, so a failure shows which case broke.
        for (File pdf : noValidos) {
            for (ReportVerifyPdfBean reporte : porLibreria(pdf)) {
                assertEquals(0, reporte.getNumeroFirmasValidas(), pdf.getName());
                assertFalse(reporte.getResultadoReporte(), pdf.getName());
            }
        }
    }
}
