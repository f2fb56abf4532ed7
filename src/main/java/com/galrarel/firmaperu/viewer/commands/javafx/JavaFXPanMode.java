package com.galrarel.firmaperu.viewer.commands.javafx;

import org.jpedal.examples.viewer.Commands;
import org.jpedal.examples.viewer.MouseMode;

import java.net.URL;

import javafx.scene.Cursor;

import org.jpedal.PdfDecoderFX;
import org.jpedal.PdfDecoderInt;
import org.jpedal.gui.GUIFactory;

public class JavaFXPanMode {

    /**
     * Acts only when args is null. It uses the same menu items, buttons and icon slot as
     * JavaFXTextSelect, with the opposite states and the panning mouse mode.
     */
    public static void execute(Object[] args, GUIFactory currentGUI,
            MouseMode mouseMode, PdfDecoderInt decode_pdf) {

        if (args == null) {
            currentGUI.getMenuItems().setCheckMenuItemSelected(Commands.PANMODE, true);
            currentGUI.getMenuItems().setCheckMenuItemSelected(Commands.TEXTSELECT, false);
            currentGUI.getButtons().getButton(Commands.SNAPSHOT).setEnabled(false);
            currentGUI.setPannable(true);
            mouseMode.setMouseMode(MouseMode.MOUSE_MODE_PANNING);
            URL url = currentGUI.getGUICursor().getURLForImage("mouse_pan.png");
            // If the image is missing, the old icon stays, but the pan cursor is still set.
            if (url != null) {
                currentGUI.getButtons().getButton(Commands.MOUSEMODE).setIcon(url);
            }
            ((PdfDecoderFX) decode_pdf).setDefaultCursor(Cursor.MOVE);
        }
    }
}
