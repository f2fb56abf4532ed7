package com.galrarel.firmaperu.viewer;

import com.galrarel.firmaperu.viewer.gui.GUIFactory;
import org.jpedal.examples.viewer.gui.generic.GUISearchWindow;
import org.jpedal.examples.viewer.utils.PrinterInt;
import org.jpedal.examples.viewer.utils.PropertiesFile;

import org.jpedal.PdfDecoderInt;
import org.jpedal.display.GUIThumbnailPanel;

/**
 * Comandos del visor. Extiende los del motor, de modo que los menus, botones y acciones del motor
 * llaman al executeCommand de la subclase.
 */
public class Commands extends org.jpedal.examples.viewer.Commands {

    /**
     * Los valores y la ventana con los miembros propios de la aplicacion.
     */
    protected final Values commonValues;
    protected final GUIFactory currentGUI;

    public Commands(Values commonValues, GUIFactory currentGUI, PdfDecoderInt decode_pdf,
                    GUIThumbnailPanel thumbnails, PropertiesFile properties, GUISearchWindow searchFrame,
                    PrinterInt currentPrinter) {

        super(commonValues, currentGUI, decode_pdf, thumbnails, properties, searchFrame, currentPrinter);
        this.commonValues = commonValues;
        this.currentGUI = currentGUI;
    }
}
