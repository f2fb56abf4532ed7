/*
 * Starts two small JavaFX programs on new stages and inspects snapshots of their scenes. VisorFA
 * is driven with synthetic mouse events built by raton and checked pixel by pixel. Test12 is only
 * drawn, and its red pixels are counted in horizontal bands by rojos.
 */
package com.selmelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gob.pe.contraloria.test.Test12;
import gob.pe.galrarel.views.FxScreens;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.image.PixelReader;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The small JavaFX main programs open their window and draw. */
class ProgramasJavaFxTest extends FxScreens {

    /**
     * Builds an event at the same scene and screen point x,y for the primary button. It has click
     * count 1, no modifier keys, the primary button marked down, still since press, and no pick
     * result.
     */
    private static MouseEvent raton(javafx.event.EventType<MouseEvent> tipo, double x, double y) {
        return new MouseEvent(tipo, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, true, false,
                false, false, false, true, null);
    }

    @Test
    void visorFAElRectanguloSigueAlRatonYUnClicLoBorra() throws Exception {
        Scene scene = fx(() -> {
            Stage stage = new Stage();
            new VisorFA().start(stage);
            return stage.getScene();
        });
        fx(() -> {
            Event.fireEvent(scene, raton(MouseEvent.MOUSE_MOVED, 20, 30));
            return null;
        });
        // After the pointer moves to 20,30, point 60,50 must be cyan while 10,10 stays light gray.
        // So the drawn shape follows the pointer and covers 60,50 but not 10,10.
        PixelReader px = fx(() -> scene.snapshot(null).getPixelReader());
        assertEquals(Color.CYAN, px.getColor(60, 50));
        assertEquals(Color.LIGHTGRAY, px.getColor(10, 10));

        fx(() -> {
            Event.fireEvent(scene, raton(MouseEvent.MOUSE_CLICKED, 20, 30));
            return null;
        });
        // A click at the same spot clears the shape, so 60,50 is light gray again.
        assertEquals(Color.LIGHTGRAY, fx(() -> scene.snapshot(null).getPixelReader().getColor(60, 50)));
    }

    @Test
    void test12DibujaElTextoYSuReflejo() throws Exception {
        PixelReader px = fx(() -> {
            Stage stage = new Stage();
            new Test12().start(stage);
            return stage.getScene().snapshot(null).getPixelReader();
        });
        // Bands are half open. Rows 50 to 99 need over 100 red pixels for the text, rows 110 to
        // 159 over 20 for the reflection, and rows 200 to 399 none.
        assertTrue(rojos(px, 50, 100) > 100, "texto");
        assertTrue(rojos(px, 110, 160) > 20, "reflejo");
        assertEquals(0, rojos(px, 200, 400));
    }

    /**
     * Counts pixels in rows desde up to but not including hasta, over x from 0 to 399, whose red
     * is above 0.8 and green below 0.6. The snapshot must be at least 400 pixels wide and hasta
     * rows tall.
     */
    private static int rojos(PixelReader px, int desde, int hasta) {
        int n = 0;
        for (int y = desde; y < hasta; y++) {
            for (int x = 0; x < 400; x++) {
                Color c = px.getColor(x, y);
                n += c.getRed() > 0.8 && c.getGreen() < 0.6 ? 1 : 0;
            }
        }
        return n;
    }
}
