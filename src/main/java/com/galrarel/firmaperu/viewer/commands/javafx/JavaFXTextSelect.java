package com.galrarel.firmaperu.viewer.commands.javafx;

import org.jpedal.examples.viewer.MouseMode;

import java.net.URL;

import javafx.scene.Cursor;

import org.jpedal.PdfDecoderFX;
import org.jpedal.PdfDecoderInt;
import org.jpedal.gui.GUIFactory;

public class JavaFXTextSelect {

    /**
     * Acts only when args is null. It reverses JavaFXPanMode's settings: text-select item checked,
     * button 13 enabled, mouse mode 0.
     */
    public static void execute(Object[] args, GUIFactory currentGUI,
            MouseMode mouseMode, PdfDecoderInt decode_pdf) {
        if (args == null) {
            currentGUI.getMenuItems().setCheckMenuItemSelected(30, false);
            currentGUI.getMenuItems().setCheckMenuItemSelected(31, true);
            currentGUI.getButtons().getButton(13).setEnabled(true);
            currentGUI.setPannable(false);
            mouseMode.setMouseMode(0);
            URL url = currentGUI.getGUICursor().getURLForImage("mouse_select.png");
            // If the image is missing, the old icon stays, but the text cursor is still set.
            if (url != null) {
                currentGUI.getButtons().getButton(29).setIcon(url);
            }
            ((PdfDecoderFX) decode_pdf).setDefaultCursor(Cursor.TEXT);
        }
    }

}
