/*
 * Shows a modal dialog that lists the signing languages read through
 * CreateSignature.leerListaIdiomas and lets the user make one of them active. Each row shows a
 * language name and its state. Clicking any cell stores that row's language in nombreIdioma
 * through MyEventHandler. Pressing "Activar" then hands that name to editarIdiomaXMLActivo, which
 * passes it to CreateSignature.actualizarIdiomaActivo. The click handler and the button
 * communicate only through nombreIdioma and recordList, so a row must be clicked before the button
 * has any effect.
 */
package com.galrarel.firmaperu.viewer.commands.javafx;

import com.galrarel.firmaperu.viewer.Values;
import com.galrarel.firmaperu.viewer.bean.BeanListaIdiomas;
import org.jpedal.examples.viewer.gui.generic.GUISearchWindow;
import com.galrarel.firmaperu.viewer.gui.javafx.dialog.FXDialog;
import org.jpedal.examples.viewer.utils.PropertiesFile;

import gob.pe.galrarel.utils.UtilCore;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.Callback;

import javax.xml.parsers.ParserConfigurationException;

import org.jpedal.PdfDecoderInt;
import org.jpedal.display.GUIThumbnailPanel;
import org.jpedal.gui.GUIFactory;
import org.xml.sax.SAXException;

import pe.gob.galrarel.firma.pe.CreateSignature;

public class JavaFXIdiomas {

    /**
     * Static, so every instance shares one field; each call to leerTiposIdioma replaces it with
     * the button of the newest dialog.
     */
    static Button button;

    public TableView<BeanListaIdiomas> tableView;
    /**
     * Holds the rows the table shows, and the click handler reads it by cell index.
     */
    ObservableList<BeanListaIdiomas> recordList;
    private final static Logger LOGGER = Logger.getLogger("com.galrarel.firma.peru");
    /**
     * Stays empty until a row is clicked, and the Activar handler ignores presses while it is
     * empty.
     */
    String nombreIdioma = "";

    public void leerTiposIdioma(Object[] args, GUIFactory currentGUI,
            GUISearchWindow searchFrame, PropertiesFile properties,
            GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf,
            Values commonValues) throws NoSuchProviderException, KeyStoreException,
            IOException, NoSuchAlgorithmException, CertificateException,
            UnrecoverableKeyException, SAXException, ParserConfigurationException {

        LOGGER.log(Level.INFO, "Abriendo configuración de idiomas.");
        System.getProperty("user.dir");
        VBox vBox = new VBox();
        FXDialog newDialog = new FXDialog(
                null,
                Modality.APPLICATION_MODAL,
                vBox,
                400,
                350);
        // Create TableView:
        tableView = new TableView<BeanListaIdiomas>();
        // The same list is handed to setItems below, so rows added through tableView.getItems()
        // land here too and the click handler can look them up.
        recordList = FXCollections.observableArrayList();
        // Both columns use this one factory, and each cell gets its own click filter, so clicking
        // either the IDIOMA or the ESTADO cell of a row picks that row's language.
        Callback<TableColumn, TableCell> stringCellFactory = new Callback<TableColumn, TableCell>() {
            @Override
            public TableCell call(TableColumn p) {
                MyStringTableCell cell = new MyStringTableCell();
                cell.addEventFilter(MouseEvent.MOUSE_CLICKED, new MyEventHandler());
                return cell;
            }
        };
        TableColumn column = new TableColumn("IDIOMA"); // Make column.
        // PropertyValueFactory finds the bean's idioma value by reflection, through
        // idiomaProperty() or getIdioma().
        column.setCellValueFactory( // Supply values.
                new PropertyValueFactory<BeanListaIdiomas, String>("idioma"));
        column.setCellFactory(stringCellFactory);
        TableColumn column2 = new TableColumn("ESTADO"); // Make column.
        column2.setCellValueFactory( // Supply values.
                new PropertyValueFactory<BeanListaIdiomas, String>("estado"));
        column2.setCellFactory(stringCellFactory);
        tableView.getColumns().addAll(column, column2); // Add columns to TableView.
        tableView.setItems(recordList); // Supply values.

        //llenar el tableview con la lista de idiomas
        ArrayList<String[]> listaIdiomas = CreateSignature.leerListaIdiomas();
        // Element 2 of each array becomes the language and element 5 its state, so every array
        // needs at least six entries or an ArrayIndexOutOfBoundsException is thrown. An empty list
        // leaves the table empty.
        for (int i = 0; i < listaIdiomas.size(); i++) {
            tableView.getItems().add(new BeanListaIdiomas(
                    listaIdiomas.get(i)[2],
                    listaIdiomas.get(i)[5]));
        }

        //crear botón para escoger el idioma con el que se quiere firmar
        button = new Button("Activar");
        button.setOnAction((ActionEvent event) -> {
            try {
                // With no row clicked, a press does nothing at all: no alert, and the dialog stays
                // open.
                if (nombreIdioma.length() != 0) {
                    editarIdiomaXMLActivo(nombreIdioma);
                    UtilCore.muestraAlerta("Se ha configurado el idioma: " + nombreIdioma + " para las firmas.");
                    //Cerrar la ventana actual
                    newDialog.close();
                }
            } catch (SAXException | ParserConfigurationException | IOException ex) {
                // Failures are logged and shown, and the dialog stays open.
                Logger.getLogger(JavaFXIdiomas.class.getName()).log(Level.SEVERE, null, ex);
                UtilCore.muestraAlerta("No se pudo configurar el idioma: " + nombreIdioma + " para las firmas.");
            }
        });
        vBox.getChildren().addAll(tableView, button);
        vBox.setAlignment(Pos.CENTER);
        vBox.setPadding(new Insets(10, 10, 10, 10));
        newDialog.setTitle("LISTA DE IDIOMAS");

        // show() does not block, so this method returns while the dialog is still open, and the
        // button and click handlers run later on the FX thread.
        newDialog.show();

    }

    /**
     * actualiza la información del archivo xml de configuración, para que el
     * idioma se encuentre activo
     */
    public void editarIdiomaXMLActivo(String idiomaActivo) throws SAXException, ParserConfigurationException, IOException {

        // Declared exceptions come from this call and reach the Activar handler, which reports
        // them.
        CreateSignature.actualizarIdiomaActivo(idiomaActivo);

    }

    public static void leerConfiguracionIdioma(Object[] args, GUIFactory currentGUI, GUISearchWindow searchFrame,
            PropertiesFile properties, GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf,
            Values commonValues) throws NoSuchProviderException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {

    }

    /* Embeds event handling code: */
    class MyEventHandler implements EventHandler<MouseEvent> {

        @Override
        public void handle(MouseEvent event) {
            TableCell cell = ((TableCell) event.getSource());
            // Cells also exist for the blank filler rows, for example with 3 languages a blank row
            // may have index 4, which is not below size 3.
            int index = cell.getIndex();
            // empty rows have no language behind them
            if (index < 0 || index >= recordList.size()) {
                return;
            }
            System.out.println("idioma = " + recordList.get(index).getIdioma());
            System.out.println("estado = " + recordList.get(index).getEstado());
            // The last click wins, and clicking selects nothing in the file until Activar is
            // pressed.
            nombreIdioma = recordList.get(index).getIdioma();
        }
    }

    /**
     * Renders a String cell as plain text with no graphic.
     */
    class MyStringTableCell extends TableCell<BeanListaIdiomas, String> {

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // An empty cell shows no text, while a filled cell whose value is null shows the empty
            // string through getString.
            setText(empty ? null : getString());
            setGraphic(null);
        }

        private String getString() {
            return getItem() == null ? "" : getItem();
        }
    }
}
