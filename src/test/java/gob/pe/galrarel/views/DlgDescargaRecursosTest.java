/*
 * Opens the resource download window and checks its untouched state: title, transparent style,
 * empty resource labels, the backup priority box unchecked and the start button still reading
 * Iniciar. It then closes the window with its button.
 */
package gob.pe.galrarel.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.Test;

class DlgDescargaRecursosTest extends FxScreens {

    @Test
    void abreSinDescargarYCerrarLoCierra() throws Exception {
        // show runs inside Platform.runLater, so a blocking show does not stall the test thread.
        open(() -> new DlgDescargaRecursos().show());
        Stage stage = stage("checkboxPriorizarRespaldo");
        assertEquals("Recursos para Firma Digital.", stage.getTitle());
        assertEquals(StageStyle.TRANSPARENT, stage.getStyle());
        assertEquals("", FxScreens.<Label>node(stage, "labelNombreRecurso").getText());
        assertEquals("", FxScreens.<Label>node(stage, "labelCompletadoRecursos").getText());
        assertFalse(FxScreens.<CheckBox>node(stage, "checkboxPriorizarRespaldo").isSelected());
        assertEquals("Iniciar", FxScreens.<Button>node(stage, "btnIniDescarga").getText());

        click(node(stage, "btnCerrar"));
        waitFor(() -> !stage.isShowing());
    }
}
