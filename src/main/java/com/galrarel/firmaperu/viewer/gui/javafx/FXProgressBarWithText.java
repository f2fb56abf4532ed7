/*
 * Overlays a centred text label on a progress bar that fills the pane, so one control shows both a
 * fraction and a message.
 */
package com.galrarel.firmaperu.viewer.gui.javafx;

import javafx.geometry.Pos;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class FXProgressBarWithText extends StackPane {

    private final Text message = new Text();
    private final ProgressBar progress = new ProgressBar();

    public FXProgressBarWithText() {

        // Bound preferred sizes keep the bar filling the pane as it resizes.
        progress.prefWidthProperty().bind(this.widthProperty());
        progress.prefHeightProperty().bind(this.heightProperty());
        message.setFont(Font.font(null, FontWeight.SEMI_BOLD, 14));

        // StackPane paints children in list order, so the text added second stays visible over the
        // bar.
        this.getChildren().addAll(progress, message);

        StackPane.setAlignment(message, Pos.CENTER);
        StackPane.setAlignment(progress, Pos.CENTER);
    }

    public void setProgress(double val) {
        progress.setProgress(val);
    }

    public void setText(String text) {
        message.setText(text);
    }

    public Text getMessage() {
        return message;
    }

    public ProgressBar getProgress() {
        return progress;
    }
}
