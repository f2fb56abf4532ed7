/*
 * Draws red bold text with a drop shadow onto a 400 by 400 canvas, with a flipped copy beneath it.
 * fillTextWithReflection renders the text once on a scratch canvas sized to the text and snapshots
 * it. It then builds a row-mirrored image whose opacity depends on the source row, and paints both
 * images on the target canvas so that the copy starts where the original ends.
 */
package gob.pe.contraloria.test;

import javafx.application.Application;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class Test12 extends Application {

    public static void main(String[] args) {
        launch(args);
    }

    private Parent createContent() {

        Canvas canvas = new Canvas(400, 400);


        Font font = new Font("Arial Bold", 48);
        Color fill = Color.RED;


        Effect effect = new DropShadow(6, 2, 2, Color.BLACK);


        fillTextWithReflection(canvas.getGraphicsContext2D(), "Hello Juan",
                100, 100, font, fill, effect);


        return new Pane(canvas);
    }

    private void fillTextWithReflection(GraphicsContext g, String text,
            double textX, double textY, Font font, Color fill, Effect effect) {
		Text t = new Text(text);
		t.setFont(font);
        Canvas tmpCanvas = new Canvas(t.getLayoutBounds().getWidth()+5, t.getLayoutBounds().getHeight()+5);


        GraphicsContext tmpContext = tmpCanvas.getGraphicsContext2D();
        tmpContext.setFont(font);         // apply font to canvas
        tmpContext.setFill(fill);         // apply fill to canvas
        tmpContext.setEffect(effect);     // apply effect to canvas
        // Putting the baseline at y = font size (48) places the glyph tops near the scratch
        // canvas's top edge, which the final drawImage offsets rely on.
        tmpContext.fillText(text, 0, font.getSize());  // draw to canvas


        WritableImage snapshot = tmpCanvas.snapshot(null, null);


        int w = (int) snapshot.getWidth();
        int h = (int) snapshot.getHeight();
        WritableImage reflected = new WritableImage(w, h);
        for (int y = 0; y < h; y++) {
            // Source row y gets alpha y/(h-1), replacing the pixel's own alpha, and lands on row
            // h-1-y. With h = 60, row 59 (alpha 1) becomes the top row and row 0 (alpha 0) the
            // bottom row, so the copy fades out downward.
            double alpha = y / (h - 1.0);
            for (int x = 0; x < w; x++) {
                Color oldColor = snapshot.getPixelReader().getColor(x, y);
                Color newColor = Color.color(
                        oldColor.getRed(), oldColor.getGreen(), oldColor.getBlue(), alpha);
                reflected.getPixelWriter().setColor(x, h - 1 - y, newColor);
            }
        }


        // With textY 100 and size 48, the snapshot is drawn at y 52, which puts the text baseline
        // at 100; the copy at 52 + h starts right below it.
        g.drawImage(snapshot, textX, textY - font.getSize());
        g.drawImage(reflected, textX, textY + h - font.getSize());
    }


    @Override public void start(Stage stage) throws Exception {
        stage.setScene(new Scene(createContent()));
        stage.show();
    }
}
