/*
 * Extends the engine's JavaFX viewer window with a table of PDFs, a "sign all pages" checkbox in
 * the top button bar and a signatures panel on the right. The constructor builds the table and
 * swaps in the application's own menu items. createMainViewerWindow places the extra controls
 * after the engine has built its layout. JavaFXOpenFile clears and fills the table through
 * eliminarPdfLista and agregarPdfALista, and opens the panel through mostrarPanelFirmas once a
 * document is registered. Clicking a row opens that file in the viewer.
 */
package com.galrarel.firmaperu.viewer.gui;

import com.galrarel.firmaperu.viewer.Values;
import com.galrarel.firmaperu.viewer.bean.BeanFirmaMasivaPDF;
import com.galrarel.firmaperu.viewer.commands.javafx.JavaFXOpenFile;
import com.galrarel.firmaperu.viewer.gui.generic.GUIMenuItems;
import com.galrarel.firmaperu.viewer.gui.javafx.JavaFXCheckBoxes;
import com.galrarel.firmaperu.viewer.gui.javafx.JavaFXPanelFirmas;
import org.jpedal.examples.viewer.gui.JavaFxGUI;
import org.jpedal.examples.viewer.utils.PropertiesFile;

import gob.pe.galrarel.utils.UtilCore;

import java.io.File;
import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.jpedal.PdfDecoderInt;
import org.jpedal.display.GUIThumbnailPanel;

/**
 * Ventana principal: el visor del motor con la lista de PDFs abiertos, la casilla de firmar todas
 * las paginas, el panel de firmas y los menus de la aplicacion.
 */
public class JavaFxGUIFirmaPeru extends JavaFxGUI implements GUIFactory {

    private final Values valores;
    private final TableView<BeanFirmaMasivaPDF> listaPdfs = new TableView<>();
    private final JavaFXPanelFirmas panelFirmas = new JavaFXPanelFirmas();

    public JavaFxGUIFirmaPeru(Stage stage, PdfDecoderInt decode_pdf, Values commonValues,
                              GUIThumbnailPanel thumbnails, PropertiesFile properties) {
        super(stage, decode_pdf, commonValues, thumbnails, properties);
        this.valores = commonValues;
        // Replaces the engine's menu items with the application's own, which is the type
        // getMenuItems casts back to.
        menuItems = new GUIMenuItems(properties);

        listaPdfs.setId("listaPdfs");
        listaPdfs.setPrefHeight(140);
        listaPdfs.getColumns().add(columna("Nombre", "nombre", 260));
        listaPdfs.getColumns().add(columna("Última modificación", "ultimaModificacion", 160));
        listaPdfs.getColumns().add(columna("Tamaño", "tamano", 90));
        listaPdfs.getColumns().add(columna("Fecha de creación", "fechaCreacion", 160));
        listaPdfs.getColumns().add(columna("Firma", "firma", 160));
        // A click on a row shows that PDF; the rows are names in the folder of the open file.
        listaPdfs.setOnMouseClicked(event -> {
            BeanFirmaMasivaPDF fila = listaPdfs.getSelectionModel().getSelectedItem();
            // The row name is resolved against the folder of the file shown now. With no file, or
            // after a URL (which sets file to null), clicks do nothing. Example: with file
            // C:/docs/a.pdf, clicking row b.pdf opens C:/docs/b.pdf.
            if (fila != null && JavaFXOpenFile.file != null) {
                JavaFXOpenFile.mostrarPDF(new File(JavaFXOpenFile.file.getParent(), fila.getNombre()), valores,
                        searchFrame, this, decode_pdf, properties, thumbnails);
            }
        });
    }

    /**
     * Builds a column whose cells read the named property of each row by reflection; for example,
     * "tamano" calls getTamano.
     */
    private static TableColumn<BeanFirmaMasivaPDF, String> columna(String titulo, String propiedad, double ancho) {
        TableColumn<BeanFirmaMasivaPDF, String> columna = new TableColumn<>(titulo);
        columna.setCellValueFactory(new PropertyValueFactory<>(propiedad));
        columna.setPrefWidth(ancho);
        return columna;
    }

    @Override
    protected void createMainViewerWindow(int width, int height) {
        super.createMainViewerWindow(width, height);

        // The checkbox goes into the top button bar, where isTrueCheckBox later looks for it.
        new JavaFXCheckBoxes().addButton(BUTTONBAR, "Firmar todas las páginas", null, 0, getMenuItems(), this,
                currentCommandListener, fxButtons.getTopButtons(), fxButtons.getTopButtons());

        BorderPane root = getRoot();
        root.setRight(panelFirmas);
        // Keeps the engine's existing bottom bar below the PDF table instead of replacing it. When
        // the engine set no bottom node, only the table is shown.
        Node barraInferior = root.getBottom();
        VBox inferior = new VBox(listaPdfs);
        if (barraInferior != null) {
            inferior.getChildren().add(barraInferior);
        }
        root.setBottom(inferior);
    }

    /**
     * The File menu's recent entries open through the program's own JavaFXOpenFile, as File > Open does.
     */
    @Override
    public void open(String fileName) {
        JavaFXOpenFile.executeOpenFile(new Object[]{fileName}, this, searchFrame, properties, thumbnails, decode_pdf, valores);
    }

    @Override
    protected String getTitle() {
        return UtilCore.getAppTittleFPD();
    }

    @Override
    public GUIMenuItems getMenuItems() {
        return (GUIMenuItems) menuItems;
    }

    @Override
    public void eliminarPdfLista() {
        listaPdfs.getItems().clear();
    }

    @Override
    public void agregarPdfALista(String nombre, String ultimaModificacion, String tamano, String fechaCreacion, String firma) {
        listaPdfs.getItems().add(new BeanFirmaMasivaPDF(nombre, ultimaModificacion, tamano, fechaCreacion, firma));
    }

    @Override
    public ArrayList<BeanFirmaMasivaPDF> leerPdfLista() {
        // Returns a copy, so callers can iterate over it or change it without touching the table's
        // items.
        return new ArrayList<>(listaPdfs.getItems());
    }

    @Override
    public boolean isTrueCheckBox() {
        // Reads the first CheckBox among the top buttons and answers false when there is none, as
        // happens before createMainViewerWindow has run.
        for (Node item : fxButtons.getTopButtons().getItems()) {
            if (item instanceof CheckBox) {
                return ((CheckBox) item).isSelected();
            }
        }
        return false;
    }

    /**
     * Abre el panel de firmas con las del documento abierto.
     */
    public void mostrarPanelFirmas() {
        panelFirmas.mostrar();
    }

    @Override
    public void cerrarPanelFirmas() {
        panelFirmas.cerrar();
    }
}
