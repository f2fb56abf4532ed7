/*
 * Opens DlgVerificador on generated PDFs and reads back what the window shows: summary labels, one
 * row per signature in spContenedorFirmas, the HTML report in a WebView and the certification-path
 * window. The verificar helper is the entry point for every case. It opens the dialog, waits for
 * the loading panel to hide and requires the certificates panel to be visible before returning the
 * stage. Nodes are found by id through FxScreens, and WebView text is read on the FX thread
 * through fx.
 */
package gob.pe.contraloria.views;

import static gob.pe.contraloria.core.EntornoVerificacion.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gob.pe.galrarel.views.FxScreens;

import java.io.File;

import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DlgVerificadorTest extends FxScreens {

    @TempDir
    File dir;

    @BeforeEach
    void entorno() throws Exception {
        preparar();
    }

    /** Opens the verifier as command 2010 does and waits for the report. */
    private Stage verificar(File pdf) throws Exception {
        open(() -> new DlgVerificador(pdf).show());
        Stage stage = stage("spContenedorFirmas");
        Node cargando = node(stage, "panelLoading");
        // panelLoading stays visible until the report is built, so the labels read after this
        // point hold final values.
        waitFor(() -> !cargando.isVisible());
        assertTrue(node(stage, "panelCertificados").isVisible());
        return stage;
    }

    private static String texto(Stage stage, String id) throws Exception {
        return FxScreens.<Label>node(stage, id).getText();
    }

    private static String html(Stage stage) throws Exception {
        WebView wv = node(stage, "wvInforme");
        // Waits for the load worker to reach SUCCEEDED before reading innerText; reading earlier
        // could return an empty or stale body.
        waitFor(() -> wv.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED);
        return fx(() -> (String) wv.getEngine().executeScript("document.body.innerText"));
    }

    @Test
    void muestraLasFirmasElInformeYLaRutaDeCertificacion() throws Exception {
        File pdf = pdfFirmado(new File(dir, "firmado.pdf"), claveFirmante, firmante);
        Stage stage = verificar(pdf);
        assertEquals("Verificador de firmas", stage.getTitle());
        assertEquals(": 01", texto(stage, "nFirmas"));
        assertEquals(": 01", texto(stage, "nFirmasValidas"));
        // The verification date varies between runs, so only a minimum length is checked.
        assertTrue(texto(stage, "fechaVerificacion").length() > 10);
        assertEquals(": VÁLIDO", texto(stage, "estadoDocumento"));
        assertTrue(node(stage, "imgOk").isVisible());
        assertFalse(node(stage, "imgNoOk").isVisible());

        // The checks below depend on the row layout: child 1 of the HBox is a VBox of name, reason
        // and place labels, child 3 is the TSL box, and child 4 is a VBox whose second child is
        // the menu icon.
        VBox filas = (VBox) FxScreens.<ScrollPane>node(stage, "spContenedorFirmas").getContent();
        assertEquals(1, filas.getChildren().size());
        HBox fila = (HBox) filas.getChildren().get(0);
        VBox textos = (VBox) fila.getChildren().get(1);
        // strip removes surrounding whitespace that the name label may carry.
        assertEquals("Firmante Prueba", ((Label) textos.getChildren().get(0)).getText().strip());
        assertEquals("Razón: Prueba", ((Label) textos.getChildren().get(1)).getText());
        assertEquals("Lugar: Lima", ((Label) textos.getChildren().get(2)).getText());
        // the chain's CA is in the trusted list: the TSL box shows
        assertTrue(fila.getChildren().get(3).isVisible());

        // imgInforme swaps the certificates panel for the report panel, and imgReporte swaps them
        // back; the visibility checks confirm each swap.
        click(node(stage, "imgInforme"));
        assertTrue(node(stage, "panelInforme").isVisible());
        String informe = html(stage);
        assertTrue(informe.contains("INFORME DE VERIFICACIÓN DE FIRMAS"), informe);
        assertTrue(informe.contains(pdf.getAbsolutePath()), informe);
        assertTrue(informe.contains("Estado Documento: VÁLIDO"), informe);
        click(node(stage, "imgReporte"));
        assertTrue(node(stage, "panelCertificados").isVisible());
        assertFalse(node(stage, "panelInforme").isVisible());

        // the row's menu icon opens the certification path of that signature
        click(((VBox) fila.getChildren().get(4)).getChildren().get(1));
        Stage ruta = stage("spContenedorRutaCert");
        assertEquals("Firmante Prueba", texto(ruta, "lblFirmante").strip());
        ScrollPane certs = node(ruta, "spContenedorRutaCert");
        // The path window fills its ScrollPane after it opens, so the test waits for content
        // before counting two entries, the signer and the CA.
        waitFor(() -> certs.getContent() != null);
        assertEquals(2, ((VBox) certs.getContent()).getChildren().size());
        click(node(ruta, "btnCerrar"));
        waitFor(() -> !ruta.isShowing());

        click(node(stage, "btnCerrar"));
        waitFor(() -> !stage.isShowing());
    }

    @Test
    void documentoAlteradoOSinFirmas() throws Exception {
        File firmado = pdfFirmado(new File(dir, "firmado.pdf"), claveFirmante, firmante);
        Stage stage = verificar(pdfAlterado(firmado, new File(dir, "alterado.pdf")));
        assertEquals(": 00", texto(stage, "nFirmasValidas"));
        // The trailing space means more text follows the verdict.
        assertTrue(texto(stage, "estadoDocumento").startsWith(": NO VÁLIDO "));
        assertTrue(node(stage, "imgNoOk").isVisible());
        assertFalse(node(stage, "imgOk").isVisible());
        // Closes the first window before the second verification, which looks up its stage by the
        // same node id.
        closeAll();

        stage = verificar(pdfSinFirmas(new File(dir, "sin.pdf")));
        assertEquals(": 00", texto(stage, "nFirmas"));
        assertEquals(": No se encontraron firmas en el documento.", texto(stage, "estadoDocumento"));
        // A document without signatures shows neither icon, only the text verdict.
        assertFalse(node(stage, "imgOk").isVisible());
        assertFalse(node(stage, "imgNoOk").isVisible());
        assertTrue(html(stage).contains("El documento no tiene firmas."));
    }
}
