package gob.pe.galrarel.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The splash, loading, about and debug windows: undecorated, opened and closed from any thread. */
class DialogosTransparentesTest {

    @BeforeAll
    static void fx() throws Exception {
        FxScreens.start();
    }

    @AfterEach
    void cerrar() throws Exception {
        FxScreens.closeAll();
    }

    @Test
    void splashMuestraLaVersionDeLaConfiguracionYSeCierra() throws Exception {
        DlgSplash splash = new DlgSplash();
        splash.showDialog();
        Stage stage = FxScreens.stage("lblVersion");
        Label version = FxScreens.node(stage, "lblVersion");
        assertTrue(FxScreens.fx(version::getText).matches("Versión: 1\\.4\\.0\\.\\d+"), version.getText());
        assertFalse(FxScreens.node(stage, "btnCerrar").isVisible());
        assertEquals(StageStyle.TRANSPARENT, stage.getStyle());
        assertEquals(545, stage.getWidth());
        splash.closeDialog();
        FxScreens.waitFor(() -> !stage.isShowing());
    }

    @Test
    void loadingMuestraTituloYMensajeYSeCierra() throws Exception {
        DlgLoading loading = new DlgLoading();
        loading.showDialog("Firmando", "Espere por favor.");
        Stage stage = FxScreens.stage("lblMensaje");
        assertEquals("Firmando", FxScreens.<Label>node(stage, "lblTitulo").getText());
        assertEquals("Espere por favor.", FxScreens.<Label>node(stage, "lblMensaje").getText());
        loading.closeDialog();
        FxScreens.waitFor(() -> !stage.isShowing());
    }
}
