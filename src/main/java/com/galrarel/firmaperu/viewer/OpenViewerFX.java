package com.galrarel.firmaperu.viewer;

import com.galrarel.firmaperu.viewer.gui.JavaFxGUIFirmaPeru;
import org.jpedal.examples.viewer.gui.javafx.JavaFXSearchWindow;
import org.jpedal.examples.viewer.gui.javafx.JavaFXThumbnailPanel;
import org.jpedal.examples.viewer.objects.FXClientExternalHandler;
import org.jpedal.examples.viewer.utils.PropertiesFile;

import java.util.ResourceBundle;

import javafx.stage.Stage;

import org.jpedal.PdfDecoderFX;
import org.jpedal.external.Options;
import org.jpedal.fonts.FontMappings;
import org.jpedal.objects.acroforms.actions.JavaFXDefaultActionHandler;
import org.jpedal.parser.DecoderOptions;
import org.jpedal.utils.Messages;

/**
 * Visor PDF de JavaFX de la aplicacion: arma el decodificador, la ventana principal y los
 * comandos, y muestra la ventana en el stage recibido.
 */
public class OpenViewerFX extends SharedViewer {

    /**
     * Lo toma del visor del motor, cuya carga tambien deja al motor en modo JavaFX.
     */
    public static boolean isOpenFX = org.jpedal.examples.viewer.OpenViewerFX.isOpenFX;

    static {
        isFX = true;
    }

    private final Stage stage;
    /**
     * Argumentos sin nombre de la linea de comandos: el primero es un PDF a abrir.
     */
    private final String[] args;

    public OpenViewerFX(Stage stage, String[] args) {
        this.stage = stage;
        this.args = args;
    }

    /**
     * Construye la ventana principal y la muestra. Corre en el hilo de JavaFX.
     */
    @Override
    public void setupViewer() {
        Messages.setBundle(ResourceBundle.getBundle("org.jpedal.international.messages"));
        FontMappings.setFontReplacements();
        // text with widths, which copying and extracting the selected text need
        DecoderOptions.embedWidthData = true;

        Values values = new Values();
        commonValues = values;
        PropertiesFile properties = new PropertiesFile();
        properties.loadProperties();

        PdfDecoderFX decode_pdf = new PdfDecoderFX();
        decode_pdf.setExtractionMode(0, 1f);
        JavaFXThumbnailPanel thumbnails = new JavaFXThumbnailPanel(decode_pdf);
        JavaFxGUIFirmaPeru gui = new JavaFxGUIFirmaPeru(stage, decode_pdf, values, thumbnails, properties);
        currentGUI = gui;
        decode_pdf.addExternalHandler(gui, Options.MultiPageUpdate);
        decode_pdf.addExternalHandler(new JavaFXDefaultActionHandler(gui), Options.FormsActionHandler);
        decode_pdf.addExternalHandler(new FXClientExternalHandler(), Options.AdditionalHandler);

        JavaFXSearchWindow searchFrame = new JavaFXSearchWindow(gui);
        gui.setSearchFrame(searchFrame);
        currentCommands = new JavaFXCommands(values, gui, decode_pdf, thumbnails, properties, searchFrame);
        gui.init(currentCommands);

        stage.setOnCloseRequest(event -> currentCommands.executeCommand(Commands.EXIT, null));
        if (args.length > 0) {
            currentCommands.executeCommand(Commands.OPENFILE, new Object[]{args[0]});
        }
    }
}
