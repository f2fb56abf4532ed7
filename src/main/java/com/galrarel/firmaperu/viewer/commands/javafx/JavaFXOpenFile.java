package com.galrarel.firmaperu.viewer.commands.javafx;

import com.galrarel.firmaperu.pdfviewercore.single.SingleApp;
import com.galrarel.firmaperu.viewer.Values;
import com.galrarel.firmaperu.viewer.gui.GUIFactory;
import com.galrarel.firmaperu.viewer.gui.JavaFxGUIFirmaPeru;
import org.jpedal.examples.viewer.commands.javafx.JavaFXPageNavigator;
import org.jpedal.examples.viewer.gui.generic.GUISearchWindow;
import org.jpedal.examples.viewer.utils.PropertiesFile;

import java.io.File;
import java.text.SimpleDateFormat;

import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.jpedal.PdfDecoderInt;
import org.jpedal.display.GUIThumbnailPanel;

/**
 * Abre archivos, URLs y carpetas de PDFs en el visor y recuerda el documento abierto, que usan la
 * firma, la verificacion y la impresion.
 */
public class JavaFXOpenFile extends org.jpedal.examples.viewer.commands.javafx.JavaFXOpenFile {

    /**
     * PDF mostrado en el visor; null sin documento o cuando se abrio una URL.
     */
    public static File file;
    /**
     * true desde que se abre un documento hasta que se cierra.
     */
    public static boolean pdfAbierto;
    /**
     * Ventana con la que se abrio el ultimo documento.
     */
    public static GUIFactory actualCurrentGUI;

    /**
     * Abre el PDF elegido (o el de args[0]) y lo deja como unica fila de la lista.
     */
    public static void executeOpenFile(Object[] args, GUIFactory currentGUI, GUISearchWindow searchFrame, PropertiesFile properties,
                                       GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf, Values commonValues) {
        String anterior = commonValues.getSelectedFile();
        org.jpedal.examples.viewer.commands.javafx.JavaFXOpenFile.executeOpenFile(args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
        String seleccionado = commonValues.getSelectedFile();
        // A cancelled chooser leaves the selected file as it was.
        if (seleccionado != null && !seleccionado.equals(anterior)) {
            File abierto = new File(seleccionado);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            currentGUI.eliminarPdfLista();
            currentGUI.agregarPdfALista(abierto.getName(), sdf.format(abierto.lastModified()), (abierto.length() / 1000) + "Kb", "", "");
            registrarPdfAbierto(abierto, currentGUI);
        }
    }

    /**
     * Abre un PDF desde una URL. No hay archivo local, asi que la lista queda vacia y no se puede
     * firmar ni verificar hasta abrir un archivo.
     */
    public static void executeOpenURL(Object[] args, Values commonValues, GUISearchWindow searchFrame, GUIFactory currentGUI,
                                      PdfDecoderInt decode_pdf, PropertiesFile properties, GUIThumbnailPanel thumbnails) {
        String anterior = commonValues.getSelectedFile();
        org.jpedal.examples.viewer.commands.javafx.JavaFXOpenFile.executeOpenURL(args, commonValues, searchFrame, currentGUI, decode_pdf, properties, thumbnails);
        String seleccionado = commonValues.getSelectedFile();
        if (seleccionado != null && !seleccionado.equals(anterior)) {
            currentGUI.eliminarPdfLista();
            currentGUI.cerrarPanelFirmas();
            file = null;
            pdfAbierto = true;
            actualCurrentGUI = currentGUI;
        }
    }

    /**
     * Abre la carpeta elegida (o la de args[0]): lista sus PDFs y muestra el primero.
     */
    public static void executeOpenCarpeta(Object[] args, GUIFactory currentGUI, GUISearchWindow searchFrame, PropertiesFile properties,
                                          GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf, Values commonValues) {
        File carpeta;
        if (args == null) {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Abrir carpeta");
            carpeta = chooser.showDialog((Stage) currentGUI.getFrame());
        } else {
            carpeta = new File((String) args[0]);
        }
        if (carpeta != null) {
            JavaFxFirmas.listarPdfs(carpeta.getAbsolutePath(), currentGUI, commonValues, searchFrame, decode_pdf, properties, thumbnails);
        }
    }

    /**
     * Abre commonValues.getSelectedFile(), un archivo local (el que se solto sobre el visor).
     */
    public static void openFile(Values commonValues, GUISearchWindow searchFrame, GUIFactory currentGUI,
                                PdfDecoderInt decode_pdf, PropertiesFile properties, GUIThumbnailPanel thumbnails) {
        org.jpedal.examples.viewer.commands.javafx.JavaFXOpenFile.openFile(commonValues, searchFrame, currentGUI, decode_pdf, properties, thumbnails);
        registrarPdfAbierto(new File(commonValues.getSelectedFile()), currentGUI);
    }

    /**
     * Muestra el PDF en el visor. Si SingleApp.numeroPaginaMostrar tiene una pagina, va a ella y lo
     * limpia.
     */
    public static void mostrarPDF(File pdf, Values commonValues, GUISearchWindow searchFrame, GUIFactory currentGUI,
                                  PdfDecoderInt decode_pdf, PropertiesFile properties, GUIThumbnailPanel thumbnails) {
        commonValues.setInputDir(pdf.getAbsoluteFile().getParent());
        open(pdf.getAbsolutePath(), commonValues, searchFrame, currentGUI, decode_pdf, properties, thumbnails);
        registrarPdfAbierto(pdf, currentGUI);

        SingleApp singleApp = SingleApp.getInstance();
        if (singleApp.numeroPaginaMostrar != null) {
            JavaFXPageNavigator.goPage(new Object[]{"" + singleApp.numeroPaginaMostrar}, currentGUI, commonValues, decode_pdf);
            singleApp.numeroPaginaMostrar = null;
        }
    }

    private static void registrarPdfAbierto(File pdf, GUIFactory currentGUI) {
        file = pdf;
        pdfAbierto = true;
        actualCurrentGUI = currentGUI;
        if (currentGUI instanceof JavaFxGUIFirmaPeru) {
            ((JavaFxGUIFirmaPeru) currentGUI).mostrarPanelFirmas();
        }
    }
}
