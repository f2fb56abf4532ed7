/*
 * Prints the PDF file that JavaFXOpenFile currently holds. The user picks the printer in a dialog.
 * execute only checks that a file is open, and imprimir does the printing with PDFBox and the AWT
 * PrinterJob. Failures are logged and then reported in a message dialog instead of being thrown.
 */
package com.galrarel.firmaperu.viewer.commands.javafx;

import com.galrarel.firmaperu.viewer.Values;
import org.jpedal.examples.viewer.gui.generic.GUISearchWindow;
import org.jpedal.examples.viewer.utils.PropertiesFile;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.jpedal.PdfDecoderInt;
import org.jpedal.display.GUIThumbnailPanel;
import org.jpedal.gui.GUIFactory;
import org.jpedal.utils.Messages;

public class JavaFXPrint {

    private final static Logger LOGGER = Logger.getLogger("com.galrarel.firma.peru");

    public static void execute(Object[] args, GUIFactory currentGUI,
            GUISearchWindow searchFrame, PropertiesFile properties,
            GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf,
            Values commonValues) {
        LOGGER.log(Level.INFO, "Inicia impresión.");
        // With no file open, a message is shown and no print dialog appears.
        if (JavaFXOpenFile.file == null) {
            currentGUI.showMessageDialog(Messages.getMessage("Debe seleccionar un documento pdf"));
        } else {
            imprimir(args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
        }
    }

    public static void imprimir(Object[] args, GUIFactory currentGUI,
            GUISearchWindow searchFrame, PropertiesFile properties,
            GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf,
            Values commonValues) {
        // Prints the file as it is on disk, loaded again with PDFBox rather than taken from
        // the viewer's decoder, and closed once printed, cancelled or failed.
        try (PDDocument document = PDDocument.load(JavaFXOpenFile.file)) {
            PrinterJob job = PrinterJob.getPrinterJob();
            // printDialog returns false when the user cancels; nothing is then printed, and
            // try-with-resources still closes the document.
            if (job.printDialog()) {
                // PDFPageable gives the job one page for each page of the document, in document
                // order.
                job.setPageable(new PDFPageable(document));
                job.print();
            }
        } catch (IOException | PrinterException ex) {
            // Load errors and printer errors end up here alike, and the exception message is also
            // shown to the user.
            Logger.getLogger(JavaFXPrint.class.getName()).log(Level.SEVERE, null, ex);
            currentGUI.showMessageDialog(Messages.getMessage("Error: " + ex.getMessage()));
        }
    }

}
