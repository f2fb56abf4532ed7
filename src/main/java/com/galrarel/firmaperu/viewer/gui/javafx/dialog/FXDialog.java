/*
 * Engine dialog with an extra constructor that also sets the window's StageStyle.
 */
package com.galrarel.firmaperu.viewer.gui.javafx.dialog;

import javafx.scene.Parent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Dialogo JavaFX del visor, que ademas admite el estilo de la ventana.
 */
public class FXDialog extends org.jpedal.examples.viewer.gui.javafx.dialog.FXDialog {

    public FXDialog(Stage parent, Modality modality, Parent content, double width, double height) {
        super(parent, modality, content, width, height);
    }

    public FXDialog(Stage parent, Modality modality, Parent content, double width, double height,
                    StageStyle stageStyle) {
        // Applies initStyle to the stage set up by the base constructor. JavaFX allows this only
        // before the stage is first shown and throws IllegalStateException otherwise.
        this(parent, modality, content, width, height);
        dialog.initStyle(stageStyle);
    }
}
