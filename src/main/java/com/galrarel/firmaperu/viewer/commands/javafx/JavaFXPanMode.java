package com.galrarel.firmaperu.viewer.commands.javafx;

import org.jpedal.examples.viewer.MouseMode;

import java.net.URL;

import javafx.scene.Cursor;

import org.jpedal.PdfDecoderFX;
import org.jpedal.PdfDecoderInt;
import org.jpedal.gui.GUIFactory;

public class JavaFXPanMode {

    /**
     * Acts only when args is null. It uses the same menu items, buttons and icon slot as
     * JavaFXTextSelect, with the opposite states and mouse mode 1.
     */
    public static void execute(Object[] args, GUIFactory currentGUI,
            MouseMode mouseMode, PdfDecoderInt decode_pdf) {

        if (args == null) {
            currentGUI.getMenuItems().setCheckMenuItemSelected(30, true);
            currentGUI.getMenuItems().setCheckMenuItemSelected(31, false);
            currentGUI.getButtons().getButton(13).setEnabled(false);
            currentGUI.setPannable(true);
            mouseMode.setMouseMode(1);
            URL url = currentGUI.getGUICursor().getURLForImage("mouse_pan.png");
            // If the image is missing, the old icon stays, but the pan cursor is still set.
            if (url != null) {
                currentGUI.getButtons().getButton(29).setIcon(url);
            }
            ((PdfDecoderFX) decode_pdf).setDefaultCursor(Cursor.MOVE);
        }
    }
}
