/*
 * Writes small PDFs with PDFBox into a JUnit temporary folder, opens the PDF information dialog on
 * each, and compares the whole report text. The informe helper drops the first line, the report
 * timestamp, which differs on every run, so the remaining lines can be compared exactly. A file
 * without a creation date shows dashes for the date but empty creator and producer. A file that is
 * not a PDF turns every field after the path into dashes.
 */
package gob.pe.galrarel.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gob.pe.galrarel.utils.UtilsTimeCore;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DlgInfoPdfTest extends FxScreens {

    @TempDir
    File dir;

    /** Opens the dialog as command 2020 does and returns its report without the "Fecha reporte" line. */
    private String informe(File pdf) throws Exception {
        open(() -> new DlgInfoPdf(pdf).show());
        Stage stage = stage("txtReporte");
        TextArea txt = node(stage, "txtReporte");
        // The report is filled after the window appears, so the helper polls until the text area
        // is non-empty before reading it.
        waitFor(() -> !txt.getText().isEmpty());
        String texto = fx(txt::getText);
        assertTrue(texto.startsWith("Fecha reporte: "));
        assertFalse(txt.isEditable());
        // indexOf finds the first newline and adding one skips it, so "Fecha reporte: X\nRuta:
        // ..." becomes "Ruta: ...".
        return texto.substring(texto.indexOf('\n') + 1);
    }

    @Test
    void muestraLosDatosDelPdfYCierra() throws Exception {
        File pdf = new File(dir, "info.pdf");
        Calendar creado = new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 20, 30);
        try (PDDocument doc = new PDDocument()) {
            // The version is set explicitly so this report differs from the 1.4 that the untouched
            // document in the next test reports.
            doc.setVersion(1.6f);
            for (int i = 0; i < 3; i++) {
                doc.addPage(new PDPage());
            }
            doc.getDocumentInformation().setCreator("Redactor de pruebas");
            doc.getDocumentInformation().setProducer("Productor de pruebas");
            doc.getDocumentInformation().setCreationDate(creado);
            doc.save(pdf);
        }
        assertEquals(String.join("\n", "Ruta: " + pdf.getAbsolutePath(), "Versión pdf: 1.6", "Número de páginas: 3",
                "Creado por: Redactor de pruebas", "Producido por: Productor de pruebas",
                "Fecha creación: " + UtilsTimeCore.formatDate(creado.getTime())), informe(pdf));

        Stage stage = stage("txtReporte");
        click(node(stage, "btnCerrar"));
        waitFor(() -> !stage.isShowing());
    }

    @Test
    void loQueNoPuedeLeerQuedaConGuiones() throws Exception {
        File sinFecha = new File(dir, "sin-fecha.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(sinFecha);
        }
        assertEquals(String.join("\n", "Ruta: " + sinFecha.getAbsolutePath(), "Versión pdf: 1.4",
                "Número de páginas: 1", "Creado por: ", "Producido por: ", "Fecha creación: --"), informe(sinFecha));
        // The first dialog is closed before the second opens, because both carry txtReporte and
        // stage could otherwise match the earlier window.
        closeAll();

        File roto = new File(dir, "roto.pdf");
        // Plain text saved under a .pdf name cannot be parsed, so every field after the path falls
        // back to dashes.
        Files.write(roto.toPath(), "no es un pdf".getBytes());
        assertEquals(String.join("\n", "Ruta: " + roto.getAbsolutePath(), "Versión pdf: --", "Número de páginas: --",
                "Creado por: --", "Producido por: --", "Fecha creación: --"), informe(roto));
    }
}
