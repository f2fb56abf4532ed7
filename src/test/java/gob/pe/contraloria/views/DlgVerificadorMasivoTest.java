/*
 * Drives the folder verifier dialog DlgVerificadorMasivo through the FxScreens helpers, which find
 * windows and nodes by id, click them and wait on conditions. One test opens the dialog empty and
 * waits for resource loading to finish. Another first runs DlgVerificadorGenerico over a folder
 * and hands its workerMaster to showDirectRerpot, so the table, summary, batch report and row
 * detail come from that finished run. The last test records which thread makes the verification
 * panel visible.
 */
package gob.pe.contraloria.views;

import static gob.pe.contraloria.core.EntornoVerificacion.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gob.pe.galrarel.beans.DocumentoBean;
import gob.pe.galrarel.views.FxScreens;

import java.io.File;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DlgVerificadorMasivoTest extends FxScreens {

    @TempDir
    File dir;

    @BeforeEach
    void entorno() throws Exception {
        preparar();
    }

    @Test
    void descargaLosRecursosYEsperaLaCarpeta() throws Exception {
        open(() -> new DlgVerificadorMasivo().show());
        // The window is located by a node id it contains, tableViewDocs, not by its title.
        Stage stage = stage("tableViewDocs");
        assertEquals("Verificador de firmas en una carpeta.", stage.getTitle());
        Node verificar = node(stage, "panelVerificar");
        // panelVerificar becomes visible once resource loading ends. The checks that follow
        // describe the idle state: the resource panel is hidden, the labels show the last resource
        // at 100%, the start button is disabled and the table is hidden.
        waitFor(verificar::isVisible);
        assertFalse(node(stage, "panelRecursos").isVisible());
        assertEquals("Resource 08", FxScreens.<Label>node(stage, "labelNombreRecurso").getText());
        assertEquals("Completado: 100%", FxScreens.<Label>node(stage, "labelCompletadoRecursos").getText());
        assertTrue(node(stage, "btnIniVerMasiva").isDisabled());
        assertFalse(node(stage, "tableViewDocs").isVisible());
        click(node(stage, "btnCerrar"));
        waitFor(() -> !stage.isShowing());
    }

    /** Before signing a folder (JavaFxFirmas): the generic verifier, then the batch report of the folder. */
    @Test
    void antesDeFirmarVerificaLaCarpetaYMuestraElReporte() throws Exception {
        File carpeta = new File(dir, "lote");
        carpeta.mkdirs();
        File firmado = pdfFirmado(new File(carpeta, "a.pdf"), claveFirmante, firmante);
        pdfAlterado(firmado, new File(carpeta, "b.pdf"));
        pdfSinFirmas(new File(carpeta, "c.pdf"));

        DlgVerificadorGenerico generico = new DlgVerificadorGenerico(carpeta);
        open(generico::show);
        Stage g = stage("panelVerificador");
        assertEquals(StageStyle.TRANSPARENT, g.getStyle());
        // The generic verifier closes itself when it finishes, so waiting for it to stop showing
        // means waiting for the whole folder to be verified.
        waitFor(() -> !g.isShowing());
        assertEquals("Total: 03/03", FxScreens.<Label>node(g, "labelTotal").getText());
        // Only b.pdf, the altered copy, counts as not valid; c.pdf without signatures is counted
        // separately.
        assertEquals(1, generico.numeroDocsNoValidos);
        assertFalse(generico.verificacionHaSidoDetenida);

        // Passing generico.workerMaster lets the batch dialog show the finished results without
        // verifying the folder again.
        open(() -> new DlgVerificadorMasivo().showDirectRerpot(carpeta, generico.workerMaster));
        Stage stage = stage("tableViewDocs");
        TableView<DocumentoBean> tabla = node(stage, "tableViewDocs");
        waitFor(tabla::isVisible);
        // Rows are keyed by file name in a TreeMap, so the observations come out in the order
        // a.pdf, b.pdf, c.pdf whatever the table order.
        TreeMap<String, DocumentoBean> filas = new TreeMap<>();
        for (DocumentoBean d : tabla.getItems()) {
            filas.put(d.getNombre(), d);
        }
        assertEquals(List.of("VÁLIDO", "NO VÁLIDO", "SIN FIRMAS DIGITALES"),
                filas.values().stream().map(DocumentoBean::getObservaciones).toList());
        assertEquals(5, tabla.getColumns().size());
        assertEquals("Carpeta seleccionada: " + carpeta.getAbsolutePath(), FxScreens.<Label>node(stage, "lblRutaCarpeta").getText());
        String resumen = FxScreens.<TextArea>node(stage, "taResultado").getText();
        for (String linea : new String[] {"Total documentos: 3", "válidos: 1", "no válidos: 1", "sin firmas digitales: 1"}) {
            assertTrue(resumen.contains(linea), resumen);
        }

        // The report icon switches to the WebView. The test waits for a loaded document, reads its
        // body text on the FX thread, then imgVerificar switches back to the table.
        click(node(stage, "imgInformeVerificacion"));
        WebView wv = node(stage, "wvInforme");
        waitFor(() -> wv.isVisible() && wv.getEngine().getDocument() != null);
        String informe = fx(() -> (String) wv.getEngine().executeScript("document.body.innerText"));
        assertTrue(informe.contains("INFORME DE VERIFICACIÓN DE FIRMAS MASIVA"), informe);
        click(node(stage, "imgVerificar"));

        // "Ver detalle" of the altered document opens its report
        click(filas.get("b.pdf").getBtnDetalle());
        Stage detalle = stage("estadoDocumento");
        assertTrue(FxScreens.<Label>node(detalle, "estadoDocumento").getText().startsWith(": NO VÁLIDO"));
        click(node(detalle, "btnCerrar"));
        waitFor(() -> !detalle.isShowing());
        click(node(stage, "btnCerrar"));
        waitFor(() -> !stage.isShowing());
    }

    /** Once the resources are downloaded, the verification panel is shown on the FX thread. */
    @Test
    void muestraElVerificadorEnElHiloFx() throws Exception {
        open(() -> new DlgVerificadorMasivo().show());
        Node verificar = node(stage("tableViewDocs"), "panelVerificar");
        // A thread-safe list is used because the listener writes on the FX thread while the test
        // thread reads the list.
        List<Boolean> enFx = new CopyOnWriteArrayList<>();
        // The listener is added on the FX thread while the panel is still hidden, which
        // assertFalse confirms, so the later change to visible is sure to be recorded.
        assertFalse(fx(() -> {
            verificar.visibleProperty().addListener((o, antes, ahora) -> enFx.add(Platform.isFxApplicationThread()));
            return verificar.isVisible();
        }));
        waitFor(verificar::isVisible);
        // Exactly one visibility change, made on the FX application thread.
        assertEquals(List.of(true), enFx);
    }
}
