/*
 * Puts the viewer into text-selection mouse mode, the counterpart of JavaFXPanMode.
 */
package com.galrarel.firmaperu.viewer.commands.javafx;

import org.jpedal.examples.viewer.Commands;
import org.jpedal.examples.viewer.MouseMode;

import java.net.URL;

import javafx.scene.Cursor;

import org.jpedal.PdfDecoderFX;
import org.jpedal.PdfDecoderInt;
import org.jpedal.gui.GUIFactory;

public class JavaFXTextSelect {

    /**
     * Acts only when args is null. It reverses JavaFXPanMode's settings: text-select item checked,
     * snapshot button enabled, text-select mouse mode.
     */
    public static void execute(Object[] args, GUIFactory currentGUI,
            MouseMode mouseMode, PdfDecoderInt decode_pdf) {
        // Any non-null args leaves every setting unchanged.
        if (args == null) {
            currentGUI.getMenuItems().setCheckMenuItemSelected(Commands.PANMODE, false);
            currentGUI.getMenuItems().setCheckMenuItemSelected(Commands.TEXTSELECT, true);
            currentGUI.getButtons().getButton(Commands.SNAPSHOT).setEnabled(true);
            currentGUI.setPannable(false);
            mouseMode.setMouseMode(MouseMode.MOUSE_MODE_TEXT_SELECT);
            URL url = currentGUI.getGUICursor().getURLForImage("mouse_select.png");
            // If the image cannot be found, the mouse-mode button keeps its previous icon while
            // the mode still changes.
            if (url != null) {
                currentGUI.getButtons().getButton(Commands.MOUSEMODE).setIcon(url);
            }
            ((PdfDecoderFX) decode_pdf).setDefaultCursor(Cursor.TEXT);
        }
    }

}
