/*
 * Each test opens one of the small undecorated windows through its own showDialog instead of the
 * shared open helper. It finds the stage by polling for a showing window that holds a known node
 * id, then checks labels, button visibility and stage style. It closes the window either with the
 * dialog's close method or by clicking its close button, and waits until the stage stops showing.
 */
package gob.pe.galrarel.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.Test;

/** The splash, loading, about and debug windows: undecorated, opened and closed from any thread. */
class DialogosTransparentesTest extends FxScreens {

    @Test
    void splashMuestraLaVersionDeLaConfiguracionYSeCierra() throws Exception {
        DlgSplash splash = new DlgSplash();
        splash.showDialog();
        // stage polls until a showing window holds lblVersion, so the test waits here until
        // showDialog has actually put the splash up.
        Stage stage = stage("lblVersion");
        Label version = node(stage, "lblVersion");
        // The pattern fixes major, minor and patch and accepts any build number after the last
        // dot; the second argument is only the failure message.
        assertTrue(fx(version::getText).matches("Versión: 1\\.4\\.0\\.\\d+"), version.getText());
        // On a plain splash the close button starts hidden; the next test makes it appear on
        // request.
        assertFalse(node(stage, "btnCerrar").isVisible());
        assertEquals(StageStyle.TRANSPARENT, stage.getStyle());
        // getWidth returns a double, so 545 widens to 545.0 for the comparison.
        assertEquals(545, stage.getWidth());
        splash.closeDialog();
        waitFor(() -> !stage.isShowing());
    }

    @Test
    void splashPideSuBotonCerrarAlAbrirseYLoCierra() throws Exception {
        DlgSplash splash = new DlgSplash();
        splash.showDialog();
        // The close button is requested right after showDialog, possibly before the window is
        // fully built, so the test polls for visibility instead of asserting it at once.
        splash.showCloseButton();
        Stage stage = stage("lblVersion");
        // The lookup runs inside waitFor, so each poll reads the scene graph on the FX thread.
        waitFor(() -> stage.getScene().getRoot().lookup("#btnCerrar").isVisible());
        click(node(stage, "btnCerrar"));
        waitFor(() -> !stage.isShowing());
    }

    @Test
    void loadingMuestraTituloYMensajeYSeCierra() throws Exception {
        DlgLoading loading = new DlgLoading();
        // Title and message are passed in and must come back verbatim in two separate labels.
        loading.showDialog("Firmando", "Espere por favor.");
        Stage stage = stage("lblMensaje");
        assertEquals("Firmando", FxScreens.<Label>node(stage, "lblTitulo").getText());
        assertEquals("Espere por favor.", FxScreens.<Label>node(stage, "lblMensaje").getText());
        loading.closeDialog();
        waitFor(() -> !stage.isShowing());
    }

    @Test
    void acercaDeMuestraLasVersionesYCerrarLoCierra() throws Exception {
        new DlgAcercaDe().showDialog();
        Stage stage = stage("lblVersionComomenteFirma");
        assertTrue(FxScreens.<Label>node(stage, "lblVersion").getText().matches("Versión: 1\\.4\\.0\\.\\d+"));
        assertEquals("Versión de Componente de Firma Perú: 1.4.0", FxScreens.<Label>node(stage, "lblVersionComomenteFirma").getText());
        click(node(stage, "btnCerrar"));
        waitFor(() -> !stage.isShowing());
    }

    @Test
    void debugSeCierraConSuBoton() throws Exception {
        new DlgDebug().showDialog();
        Stage stage = stage("btnCerrar");
        // The debug window shares the splash's transparent style.
        assertEquals(StageStyle.TRANSPARENT, stage.getStyle());
        click(node(stage, "btnCerrar"));
        waitFor(() -> !stage.isShowing());
    }
}
