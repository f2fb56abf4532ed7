/*
 * Builds and drives a modal JavaFX editor for signature-appearance records kept in an XML
 * configuration, with a list of records, New/Delete/Save buttons and an edit form. Clicking a list
 * cell loads that record into the form, New fills it with a fresh id and the ESTANDAR presets, and
 * Save either updates an existing id or creates a new one, which needs a logo of an exact pixel
 * size. A save or delete writes the logo, the per-language motive text and the XML, then refreshes
 * the viewer's signature menus and reloads the list. The form controls, the chosen image file and
 * the required logo size (altoImagen/anchoImagen, where 0 x 0 blocks uploads) are instance state
 * shared by all handlers. leerConfiguracion must run first, because it sets currentGUI and
 * attaches every handler.
 */
package com.galrarel.firmaperu.viewer.commands.javafx;

import com.galrarel.firmaperu.viewer.Values;
import com.galrarel.firmaperu.viewer.bean.BeanListaFirmas;
import org.jpedal.examples.viewer.gui.generic.GUISearchWindow;
import com.galrarel.firmaperu.viewer.gui.javafx.dialog.FXDialog;
import org.jpedal.examples.viewer.utils.PropertiesFile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.util.Callback;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.jpedal.PdfDecoderInt;
import org.jpedal.display.GUIThumbnailPanel;
import com.galrarel.firmaperu.viewer.gui.GUIFactory;
import org.jpedal.utils.Messages;
import org.xml.sax.SAXException;

import pe.gob.galrarel.firma.pe.bean.BeanFirmaXML;
import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.utils.UtilXML_ConfigFirmaPe;
import pe.gob.galrarel.firma.pe.utils.UtilXML_ConfigIdioma;

/**
 * One instance holds one dialog's state: the controls are created with the instance and are placed
 * into the layout by leerConfiguracion, while every handler reads and writes these same fields.
 */
public class JavaFXConfiguracion {

    /**
     * Table of signatures; its only column shows each record's name, and a click on a cell loads
     * that record into the form.
     */
    TableView<BeanListaFirmas> tableView;
    /**
     * Backing list of the table, set through setItems, so tableView.getItems() and recordList are
     * the same list and a cell's row index is an index into it.
     */
    ObservableList<BeanListaFirmas> recordList;
    /**
     * Holds the id of the record being edited; it is read-only, so its value always comes from
     * generarNuevoId or from a clicked record.
     */
    TextField txtIdFirma = new TextField();
    /**
     * txtTipoFirma, txtSufijoFirma and txtFirmaVisible are never added to the layout; they only
     * carry values loaded from a record and cleared by limpiarValores.
     */
    TextField txtTipoFirma= new TextField();
    /**
     * Signature type; its value drives the presets written by the cambiaTipoFirma listener and is
     * saved as tipo_firma.
     */
    ComboBox cbTipoFirma= new ComboBox();
    TextField txtNombreFirma= new TextField();
    TextField txtMotivo= new TextField();
    TextField txtPosX= new TextField();
    TextField txtPosY= new TextField();
    TextField txtAncho= new TextField();
    TextField txtAlto= new TextField();
    TextField txtTamanoTexto= new TextField();
    TextField txtCantidadCaracteres= new TextField();
    TextField txtSufijoFirma= new TextField();
    TextField txtFormatoFecha= new TextField();
    TextField txtFirmaVisible= new TextField();
    ComboBox cbFirmaVisible= new ComboBox();
    /**
     * Preview of the logo; its fit size follows the signature type, for example 168 x 84 or 282 x
     * 101.
     */
    ImageView ivMuestraImagen= new ImageView();
    /**
     * Language selector; its entries are the names read by cargarListaIdiomas, and a change
     * reloads the motive text from that language's file.
     */
    ComboBox cbMuestraIdiomas= new ComboBox();
    /**
     * Starts with the ESTANDAR size; cambiaTipoFirma rewrites it to show the size the uploaded
     * logo must have.
     */
    Label lblDimension = new Label("Dimensiones: 168 x 84:");
    /**
     * Date pattern placed in the read-only date-format field for a new signature and saved with
     * it.
     */
    String formaFechaNormal = "dd-MM-yyyy HH:mm:ss -05:00";
    /**
     * The logo picked in cargarNuevaImagen; it stays non-null only when its pixel size matched
     * altoImagen x anchoImagen, and a save writes it out only in that case.
     */
    File imgFile;
    /**
     * formato and fichero are set by the create branch of the save handler just before the logo is
     * written to fichero.
     */
    String formato;
    File fichero;
    /**
     * Required logo size in pixels; 0 x 0, set by limpiarValores and for ids below 101, makes
     * cargarNuevaImagen refuse any upload.
     */
    int altoImagen = 0;
    int anchoImagen = 0;
    /**
     * Used by every handler for message dialogs and menu refreshes, so it must be set by
     * leerConfiguracion before any button is pressed.
     */
    GUIFactory currentGUI;
    private final static Logger LOGGER = Logger.getLogger("pe.gob.galrarel.firma.pe");
    
    /**
     * Builds the dialog, fills the table and the language list, shows the dialog, then attaches
     * the button actions and combo listeners; the parameters other than currentGUI are not read
     * here.
     */
    public void leerConfiguracion(Object[] args,GUIFactory currentGUI,GUISearchWindow searchFrame,PropertiesFile properties,GUIThumbnailPanel thumbnails,PdfDecoderInt decode_pdf, Values commonValues) throws NoSuchProviderException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, SAXException, ParserConfigurationException  {
        LOGGER.log(Level.INFO, "Inicia interfaz de configuración de firmas.");  
        this.currentGUI = currentGUI;
        // One border style shared by the table box, the button column and the form grid.
        String styleBox = "-fx-padding: 10;" +
                "-fx-border-style: solid inside;" +
                "-fx-border-width: 1;" +
                "-fx-border-insets: 5;" +
                "-fx-border-radius: 5;" +
                "-fx-border-color: red;";
        HBox hBox = new HBox(); 
        // Opens as application modal and sized 900 x 550, with hBox as its content.
        FXDialog newDialog = new FXDialog(null, Modality.APPLICATION_MODAL, hBox,900,550);        
        tableView = new TableView<>();
       
        recordList = FXCollections.observableArrayList(        );
        
        // apply this filter to every string cell in the table
        Callback<TableColumn, TableCell> stringCellFactory =
            new Callback<TableColumn, TableCell>() {
              // Each FIRMAS cell gets its own click filter, so a click on any row reaches
              // MyEventHandler with that cell as the event source.
              public TableCell call(TableColumn col) {
                MyStringTableCell cell = new MyStringTableCell();
                cell.addEventFilter(MouseEvent.MOUSE_CLICKED, new MyEventHandler());                 
                return cell;
              }
            };   
        
        TableColumn column1 = new TableColumn("FIRMAS");
        // The cell value is read from a "firma" property of each BeanListaFirmas through the
        // standard JavaFX property lookup.
        column1.setCellValueFactory(
                new PropertyValueFactory<>("firma")
        );      
        
        column1.setCellFactory(stringCellFactory);        
        tableView.getColumns().addAll(column1);
        tableView.getColumns().get(0).setMinWidth(200);
        // Binding recordList before cargarFirmas lets cargarFirmas fill the table through
        // tableView.getItems().
        tableView.setItems(recordList);        
        // Starts with an empty form and a 0 x 0 logo size, so no image can be uploaded until New
        // is pressed, a type is chosen or a record with id 101 or above is clicked.
        limpiarValores();
        txtNombreFirma.setMinWidth(320);
        txtNombreFirma.setMaxWidth(320);
        cargarFirmas();
        // The first entry becomes the combo's value, so at least one language record is expected.
        String[] listaIdiomas = cargarListaIdiomas();

        
        VBox vBoxButton = new VBox();
        vBoxButton.setSpacing(10);
        vBoxButton.setStyle(styleBox);
        Button btnNuevaFirma = new Button("Nuevo");
        Button btnEliminarFirma = new Button("Eliminar");
        Button btnGuardarFirma = new Button("Guardar");
        vBoxButton.getChildren().addAll(btnNuevaFirma,btnEliminarFirma,btnGuardarFirma);
        
        
        Label lblIdFirma = new Label("Id firma: ");
        Label lblTipoFirma = new Label("Tipo de firma: ");
        Label lblNombreFirma = new Label("Nombre de Firma: ");
        Label lblMuestraIdiomas = new Label("Idioma: ");
        cbMuestraIdiomas.getItems().clear();
        cbMuestraIdiomas.getItems().addAll(listaIdiomas);        
        // This value is set before cambiaSeleccionIdioma attaches its listener, so no motive is
        // loaded for it.
        cbMuestraIdiomas.setValue(listaIdiomas[0]);        
        Label lblMotivo = new Label("Motivo: ");
        Label lblPosX = new Label("PosX: ");
        Label lblPosY = new Label("PosY : ");
        Label lblAncho = new Label("Ancho: ");
        Label lblAlto = new Label("Alto: ");
        Label lblCantidadCaracteres = new Label("Cantidad caracteres: ");
        Label lblTamanoTexto = new Label("Tamaño texto: "); 
        Label lblFormatoFecha = new Label("Formato fecha: ");
        Label lblImagen= new Label("Imagen: ");
        Button btnCargarImagen= new Button("Cargar imagen");
        // 168 x 84 matches the ESTANDAR preset shown at start.
        ivMuestraImagen.setFitWidth(168);
        ivMuestraImagen.setFitHeight(84);        
        lblDimension.setMinWidth(140);
        lblDimension.setMaxWidth(140);
        GridPane gridPaneEditor = new GridPane();
        gridPaneEditor.setStyle(styleBox);
        gridPaneEditor.setPadding(new Insets(10,10,10,10));
        gridPaneEditor.add(lblIdFirma,0,0);
        gridPaneEditor.add(txtIdFirma,1,0);
        gridPaneEditor.add(lblTipoFirma,0,1);
        gridPaneEditor.add(cbTipoFirma,1,1);
        gridPaneEditor.add(lblNombreFirma,0,2);
        gridPaneEditor.add(txtNombreFirma,1,2);        
        gridPaneEditor.add(lblMotivo,0,3);
        gridPaneEditor.add(txtMotivo,1,3);
        gridPaneEditor.add(lblMuestraIdiomas,0,4);
        gridPaneEditor.add(cbMuestraIdiomas,1,4);
        gridPaneEditor.add(lblPosX,0,5);
        gridPaneEditor.add(txtPosX,1,5);
        gridPaneEditor.add(lblPosY,0,6);
        gridPaneEditor.add(txtPosY,1,6);
        gridPaneEditor.add(lblAncho,0,7);
        gridPaneEditor.add(txtAncho,1,7);
        gridPaneEditor.add(lblAlto,0,8);
        gridPaneEditor.add(txtAlto,1,8);
        gridPaneEditor.add(lblCantidadCaracteres,0,9);
        gridPaneEditor.add(txtCantidadCaracteres,1,9);
        gridPaneEditor.add(lblTamanoTexto,0,10);
        gridPaneEditor.add(txtTamanoTexto,1,10);
        gridPaneEditor.add(lblFormatoFecha,0,11);
        gridPaneEditor.add(txtFormatoFecha,1,11);
        gridPaneEditor.add(lblImagen,0,12);
        gridPaneEditor.add(btnCargarImagen,1,12);          
        gridPaneEditor.add(lblDimension,0,13);  
        gridPaneEditor.add(ivMuestraImagen,1,13);     
                
        HBox hBoxTabla = new HBox();
        hBoxTabla.setSpacing(10);
        hBoxTabla.setStyle(styleBox);
        hBoxTabla.getChildren().addAll(tableView);
        
        // Left to right: the table, the button column, then the form.
        hBox.getChildren().addAll(hBoxTabla,vBoxButton,gridPaneEditor); 
        hBox.setAlignment(Pos.CENTER);
        hBox.setPadding(new Insets(10));
        newDialog.setTitle("CONFIGURACIÓN DE FIRMAS");
        newDialog.show(); 
        // Handlers and listeners are attached only after the dialog has been built and shown; each
        // of the calls below replaces any earlier action on its button.
        nuevaFirma(btnNuevaFirma);
        btnGuardarFirma(btnGuardarFirma);
        cargarNuevaImagen(btnCargarImagen);
        cambiaSeleccionIdioma();
        btnEliminarFirma(btnEliminarFirma);  
        cambiaTipoFirma();
        // The id comes only from generarNuevoId or from a clicked record, and the date format only
        // from formaFechaNormal or the record, so neither can be typed.
        txtIdFirma.setEditable(false);
        txtFormatoFecha.setEditable(false);
    }
    
    /**
     * Returns one name per record from the language configuration, in the order of the records; a
     * read failure is logged and yields an empty array.
     */
    public String[] cargarListaIdiomas(){
        ArrayList<String[]> respXML=new ArrayList<>();
        String []listaIdiomas=null;
        try {            
            respXML = UtilXML_ConfigIdioma.leerXMLTodo();
        } catch (SAXException | ParserConfigurationException | IOException ex) {
            Logger.getLogger(JavaFXConfiguracion.class.getName()).log(Level.SEVERE, null, ex);
        }
        // respXML keeps its empty initial list when the read fails, so the array then has length
        // 0.
        listaIdiomas = new String[respXML.size()];   
        for (int i = 0; i < respXML.size(); i++) {        
            // Index 2 of each record is taken as the language name; the same name plus ".txt" is
            // later the file that leerArchivoIdioma reads.
            listaIdiomas[i]=respXML.get(i)[2];
        } 
        return listaIdiomas;
    }    
    
    /**
     * When the language changes, looks up the motive stored under "MOTIVO_" plus the current
     * signature name in that language's file and shows it.
     */
    public void cambiaSeleccionIdioma (){
        cbMuestraIdiomas.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue observable, String oldValue, String newValue) {
                // A cleared selection falls back to ESPANOL, so the file read is then ESPANOL.txt.
                if(newValue==null|| newValue.equals("")){
                    newValue="ESPANOL"; //poner valor por defecto
                }
                String motivo_firma="";
                String nombre_firma= txtNombreFirma.getText();
                HashMap<String, String> datosIdioma= UtilXML_ConfigIdioma.leerArchivoIdioma(newValue+".txt");//Genera HASH { KEY , VALORES } <MOTIVO_FIRMA,REGISTRO>
                SortedSet<String> keys = new TreeSet<>(datosIdioma.keySet());
                // Only an exact key match changes the motive field; if the file has no entry for
                // this name, the previous motive text stays in the field.
                for (String key : keys) { 
                    if ( key.equals("MOTIVO_"+nombre_firma)){
                        motivo_firma= ""+datosIdioma.get(key);
                        txtMotivo.setText(motivo_firma);
                    }                    
                }
                
            }
        });
    } 
    
    /**
     * When the type changes, drops any picked logo and writes that type's preset position, size,
     * text size and character count, together with the logo size an upload must match.
     */
    public void cambiaTipoFirma (){
        cbTipoFirma.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue observable, String oldValue, String newValue) {
                // A logo checked against the old type's size must not be saved under the new type,
                // so it is discarded.
                imgFile=null;
                ivMuestraImagen.setImage(null);
                // A cleared selection is treated as ESTANDAR, so the form is filled with the
                // ESTANDAR presets.
                if(newValue==null|| newValue.equals("")){
                    newValue="ESTANDAR"; //poner valor por defecto
                }
                // ESTANDAR, VISTO and NUMERADA all need a 168 x 84 logo and differ only in
                // placement and text limits; for example ESTANDAR places a 158 x 35 box at x 415,
                // y 12.
                if (newValue.equals("ESTANDAR")){
                    txtPosX.setText("415");
                    txtPosY.setText("12");
                    txtAncho.setText("158");
                    txtAlto.setText("35");
                    txtTamanoTexto.setText("5");
                    txtCantidadCaracteres.setText("39");
                    ivMuestraImagen.setFitWidth(168);
                    ivMuestraImagen.setFitHeight(84);        
                    lblDimension.setText("Dimensiones: 168 x 84:");                                        
                    altoImagen=84;
                    anchoImagen=168;                    
                }else if(newValue.equals("VISTO")){
                    txtPosX.setText("5");
                    txtPosY.setText("716");
                    txtAncho.setText("85");
                    txtAlto.setText("75");
                    txtTamanoTexto.setText("5");
                    txtCantidadCaracteres.setText("34");
                    ivMuestraImagen.setFitWidth(168);
                    ivMuestraImagen.setFitHeight(84);        
                    lblDimension.setText("Dimensiones: 168 x 84:");                                        
                    altoImagen=84;
                    anchoImagen=168;
                }else if(newValue.equals("NUMERADA")){
                    txtPosX.setText("85");
                    txtPosY.setText("12");
                    txtAncho.setText("483");
                    txtAlto.setText("128");
                    txtTamanoTexto.setText("5");
                    txtCantidadCaracteres.setText("36");
                    ivMuestraImagen.setFitWidth(168);
                    ivMuestraImagen.setFitHeight(84);        
                    lblDimension.setText("Dimensiones: 168 x 84:");                                        
                    altoImagen=84;
                    anchoImagen=168;                    
                }else if(newValue.equals("RECEPCION")){
                    // RECEPCION is the only type with a different logo size, 282 x 101.
                    txtPosX.setText("4");
                    txtPosY.setText("4");
                    txtAncho.setText("182");
                    txtAlto.setText("70");
                    txtTamanoTexto.setText("5");
                    txtCantidadCaracteres.setText("35");
                    ivMuestraImagen.setFitWidth(282);
                    ivMuestraImagen.setFitHeight(101);        
                    lblDimension.setText("Dimensiones: 282 x 101:");                                        
                    altoImagen=101;
                    anchoImagen=282;
                }
            }
        });
    }   
    
    
    
    
    /**
     * Prepares the form for a new record: a fresh id, the date pattern, the language list, the
     * four fixed types and the ESTANDAR presets.
     */
    public void nuevaFirma (Button btnNuevaFirma){
        btnNuevaFirma.setOnAction(event -> {
            // Also sets the logo size to 0 x 0; the ESTANDAR branch below sets it back to 168 x
            // 84.
            limpiarValores();
            imgFile=null;
            // A result of 0 means no usable id could be derived from the XML, and the form is left
            // empty.
            int idNuevo= generarNuevoId();
            if(idNuevo!=0){
                txtIdFirma.setText(""+idNuevo);
                txtFormatoFecha.setText(formaFechaNormal);
                // Fills the type combo from the saved records; the fixed list set just below
                // replaces these entries.
                obtieneTiposFirma();
                String[] listaIdiomas = cargarListaIdiomas();
                cbMuestraIdiomas.getItems().clear();
                cbMuestraIdiomas.getItems().addAll(listaIdiomas);        
                cbMuestraIdiomas.setValue(listaIdiomas[0]); 
                // Setting ESTANDAR fires the type listener only if the value actually changes, so
                // the presets are also written explicitly below.
                cbTipoFirma.getItems().clear();
                cbTipoFirma.getItems().addAll("ESTANDAR", "VISTO","NUMERADA","RECEPCION");
                cbTipoFirma.setValue("ESTANDAR"); 
                txtPosX.setText("415");
                txtPosY.setText("12");
                txtAncho.setText("158");
                txtAlto.setText("35"); 
                txtTamanoTexto.setText("5");
                txtCantidadCaracteres.setText("39");
                // A non-zero size here is what lets cargarNuevaImagen accept an upload for the new
                // record.
                altoImagen=84;
                anchoImagen=168; 
            }else{
                // Shown when generarNuevoId returns 0; if the ids could not be parsed,
                // generarNuevoId has already shown its own message before this one.
                currentGUI.showMessageDialog(Messages.getMessage("Hay un error en id firma del archivo de configuracion CONFIG_FIRMA_PERU.xml."));
            }
        });
    }    
    
    
    /**
     * Resets the text fields, the preview, the picked logo and the logo size; the combo boxes are
     * left unchanged.
     */
    public void limpiarValores() {
        txtIdFirma.setText("");
        txtTipoFirma.setText("");
        txtNombreFirma.setText("");
        txtMotivo.setText("");
        txtPosX.setText("");
        txtPosY.setText("");
        txtAncho.setText("");
        txtAlto.setText("");
        txtTamanoTexto.setText("");
        txtCantidadCaracteres.setText("");
        txtSufijoFirma.setText("");
        txtFormatoFecha.setText("");
        txtFirmaVisible.setText("");
        ivMuestraImagen.setImage(null);
        imgFile =null;
        // A 0 x 0 size blocks uploads until a type or New sets a real size again.
        altoImagen=0;
        anchoImagen=0;
    }    
    
    /**
     * Saves the form: an existing id with a value above 100 is updated, and a new id above 100 is
     * created only if a logo was uploaded; after either, the menus are refreshed and the form and
     * the list are reloaded.
     */
    public void btnGuardarFirma (Button btnGuardarFirma){
        btnGuardarFirma.setOnAction(event -> {
            LOGGER.log(Level.INFO, "Inicia guardado de firma.");  
            try {
                UtilXML_ConfigFirmaPe utilXMLConfigFirmaPe = new UtilXML_ConfigFirmaPe();
                BeanFirmaXML beanFirmaXML= new BeanFirmaXML();
                String idFirmaString = txtIdFirma.getText();
                // Checked before anything else, because the id names both the record and its logo
                // file.
                if(idFirmaString.isEmpty()){
                    currentGUI.showMessageDialog(Messages.getMessage("El campo Id firma esta vacio.")); 
                    return;
                }
                beanFirmaXML.setId(idFirmaString);
                // The type combo must hold a value here.
                beanFirmaXML.setTipo_firma( cbTipoFirma.getValue().toString());
                beanFirmaXML.setName(txtNombreFirma.getText());
                // The motive is keyed by the signature name, the same key that the language
                // listener and MyEventHandler look up.
                beanFirmaXML.setMotivo("MOTIVO_"+txtNombreFirma.getText());
                beanFirmaXML.setTextoMotivo(txtMotivo.getText());
                // The logo is always named after the id, for example 105.jpg for id 105, which is
                // the file that guardarImagen writes.
                beanFirmaXML.setImagen(idFirmaString+".jpg");
                beanFirmaXML.setPos_firma_x(txtPosX.getText());
                beanFirmaXML.setPos_firma_y(txtPosY.getText());
                beanFirmaXML.setAncho_firma(txtAncho.getText());
                beanFirmaXML.setAlto_firma(txtAlto.getText());
                beanFirmaXML.setTamano_texto(txtTamanoTexto.getText());  
                beanFirmaXML.setNumero_letras(txtCantidadCaracteres.getText());
                beanFirmaXML.setFormato_fecha(txtFormatoFecha.getText());
                // The file suffix and the visible flag are fixed on every save; the loaded values
                // of txtSufijoFirma and txtFirmaVisible are not used.
                beanFirmaXML.setSufijo_doc_firmado("[F]");
                beanFirmaXML.setFirma_visible("true");
                // Any answer other than "OK" is the message for one invalid field, shown as is.
                String validacamposFormulario =validarCamposFormulario(beanFirmaXML);
                if(!validacamposFormulario.equals("OK")){
                    currentGUI.showMessageDialog(Messages.getMessage(validacamposFormulario));
                    return;
                }
                // Numeric form of the id, used below to keep records with ids up to 100 from being
                // changed.
                int idFirmaInt=0;
                try{
                    idFirmaInt=Integer.parseInt(idFirmaString);
                }catch(NumberFormatException e){
                    currentGUI.showMessageDialog(Messages.getMessage("Id Firma invalido.")); 
                    return;
                }                
                
                // validaNuevoId answers true when the id is not yet in the XML, so false here
                // means the record exists.
                if(!validaNuevoId(idFirmaString)){  //Actualiza firma  si existe              
                    // Records with ids up to 100 cannot be changed from this dialog.
                    if(idFirmaInt<=100){
                        currentGUI.showMessageDialog(Messages.getMessage("No es posible actualizar esta firma.")); 
                    }else{
                        // A logo uploaded for this row replaces <images dir>/<id>.jpg, the image
                        // name set on the bean.
                        if(imgFile !=null){
                            guardarImagen(imgFile, "jpg", new File(Parametros.getRuta_images() + idFirmaString + ".jpg"));
                        }
                        // The language files are written before the XML; an exception from either,
                        // or from the logo write, is reported through the catch below.
                        UtilXML_ConfigIdioma.actualizarArchivosIdiomas(("MOTIVO_"+txtNombreFirma.getText()),txtMotivo.getText());
                        utilXMLConfigFirmaPe.editarFirmas( beanFirmaXML);
                        // Both signature menus of the viewer are rebuilt so that they show the
                        // changed record.
                        currentGUI.getMenuItems().mostrarFirmas();
                        currentGUI.getMenuItems().mostrarMasFirmas();
                        cbTipoFirma.getItems().clear();
                        // Clearing also sets the logo size to 0 x 0, so a further upload needs New
                        // or a new click.
                        limpiarValores();
                        cargarFirmas();
                        currentGUI.showMessageDialog(Messages.getMessage("Firma actualizada correctamente."));                    
                    }
                }else{  //crea nueva firma si no existe
                    // A new id of 100 or below leads to no action and no message.
                    if(idFirmaInt<=100){
                        
                    }else{
                        // The logo is re-encoded as JPG into the images directory, under the name
                        // set on the bean.
                        formato = "jpg"; 
                        String rutaImagen = Parametros.getRuta_images() + idFirmaString + ".jpg";
                        fichero = new File(rutaImagen);
                        // A new record is written only when a logo passed the size check in
                        // cargarNuevaImagen.
                        if(imgFile !=null){
                            guardarImagen(imgFile, formato, fichero);
                            UtilXML_ConfigIdioma.actualizarArchivosIdiomas(("MOTIVO_"+txtNombreFirma.getText()),txtMotivo.getText());
                            utilXMLConfigFirmaPe.agregarFirmas( beanFirmaXML);
                            currentGUI.getMenuItems().mostrarFirmas();
                            currentGUI.getMenuItems().mostrarMasFirmas();
                            cbTipoFirma.getItems().clear();
                            limpiarValores();
                            cargarFirmas();
                            currentGUI.showMessageDialog(Messages.getMessage("Firma guardada correctamente."));                     
                        }else{
                            currentGUI.showMessageDialog(Messages.getMessage("Es necesario subir una imagen para el logo de la firma."));                
                        }
                    }
                }   
            } catch (TransformerException | ParserConfigurationException | SAXException | IOException ex) {
                // A failed logo write also lands here, so in the create branch the record is not
                // added when its logo could not be written.
                Logger.getLogger(JavaFXConfiguracion.class.getName()).log(Level.SEVERE, null, ex);
                currentGUI.showMessageDialog(Messages.getMessage("No se pudo guardar la firma."));
            }
        });
    }
    
    
    /**
     * Lets the user pick a JPG and keeps it only if its pixel size equals the size required by the
     * current type.
     */
    public void cargarNuevaImagen (Button btnCargarImagen){
        btnCargarImagen.setOnAction(event -> {
            // 0 x 0 means no type has been set since the form was cleared, so there is no size to
            // check against.
            if(altoImagen==0 && anchoImagen==0){
                currentGUI.showMessageDialog(Messages.getMessage("Debe seleccionar una nueva firma antes de subir una imagen."));
            }else{
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Buscar Imagen");            
                fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("JPG", "*.jpg"));
                // A cancelled chooser returns null, which also drops any logo picked earlier.
                imgFile = fileChooser.showOpenDialog(null);
                formato = "jpg";
                if (imgFile != null){
                    // The image is loaded at once, without background loading, so its width and
                    // height can be read on the next line.
                    Image image = new Image("file:" + imgFile.getAbsolutePath());
                    // An exact match is required: for ESTANDAR a 168 x 84 JPG is kept, while a 169
                    // x 84 one is rejected and the message states 168 x 84.
                    if(altoImagen==image.getHeight() && anchoImagen==image.getWidth()){
                        ivMuestraImagen.setImage(image);                    

                    }else{
                        // Clearing imgFile keeps the rejected file from being saved.
                        imgFile =null;
                        currentGUI.showMessageDialog(Messages.getMessage("La imagen debe tener las dimensiones : "+anchoImagen+" x "+altoImagen+"."));
                    }
                }         
            }
        });
    }


    /**
     * Shows a stored logo as a preview only; it does not set imgFile, so saving that record
     * without a new upload leaves its logo file as it is.
     */
    public void mostrarImagen(String nombre, String tipoFirma){   
        String rutaImagen = Parametros.getRuta_images() + nombre;        
        if(rutaImagen!=null){
            Image image = new Image("file:" + rutaImagen);
            // 100 x 100 stays in place for a type outside the four known ones.
            ivMuestraImagen.setFitWidth(100);
            ivMuestraImagen.setFitHeight(100);            
            // The preview box matches the logo size of the type: 168 x 84 for ESTANDAR, VISTO and
            // NUMERADA, and 282 x 101 for RECEPCION.
            if(tipoFirma.equals("ESTANDAR") || tipoFirma.equals("VISTO") || tipoFirma.equals("NUMERADA")){
                ivMuestraImagen.setFitWidth(168);
                ivMuestraImagen.setFitHeight(84);
            }else if(tipoFirma.equals("RECEPCION")){
                ivMuestraImagen.setFitWidth(282);
                ivMuestraImagen.setFitHeight(101);
            }              
            ivMuestraImagen.setImage(image);                    
        }
    }  
    
    /**
     * Re-encodes the image in the given format. A read or write failure is printed and thrown, so
     * the signature is not saved without its logo.
     */
    public void guardarImagen( File imgFile, String formato, File fichero) throws IOException{   
        try {
            BufferedImage bufferedImage = ImageIO.read(imgFile);
            ImageIO.write(bufferedImage, formato, fichero);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }        
    }  
     
    /**
     * Fills the type combo with each distinct tipo_firma of the saved records in string order of
     * their ids, leaving as its value the type of the last id.
     */
    public void obtieneTiposFirma(){   
        try {
            UtilXML_ConfigFirmaPe utilXMLConfigFirmaPe = new UtilXML_ConfigFirmaPe();
            HashMap<String, HashMap> firmasXML= utilXMLConfigFirmaPe.leerXMLFirmas(); //Genera HASH { KEY , VALORES } <ID,REGISTRO>
            // Each setValue below may fire the type listener and write that type's presets into
            // the form.
            cbTipoFirma.getItems().clear();
            SortedSet<String> keys = new TreeSet<>(firmasXML.keySet());
            for (String key : keys) { 
                String tipo_firma= ""+firmasXML.get(key).get("tipo_firma");
                // Duplicates are skipped, so each type appears once even when many records share
                // it.
                if(!cbTipoFirma.getItems().contains(tipo_firma)){
                    cbTipoFirma.getItems().add(tipo_firma);
                }
                cbTipoFirma.setValue(tipo_firma);    
            }    
        } catch (SAXException | ParserConfigurationException | IOException ex) {
            Logger.getLogger(JavaFXConfiguracion.class.getName()).log(Level.SEVERE, null, ex);
        }        
    }
    
    /**
     * Returns one more than the largest saved id, but at least 101; it returns 0 if the XML cannot
     * be read or its last id is not a number.
     */
    public int generarNuevoId(){    
        int idNuevo=0;
        try {
            UtilXML_ConfigFirmaPe utilXMLConfigFirmaPe = new UtilXML_ConfigFirmaPe();
            HashMap<String, HashMap> firmasXML= utilXMLConfigFirmaPe.leerXMLFirmas(); //Genera HASH { KEY , VALORES } <ID,REGISTRO>
            // Ids are ordered by length and then as strings, so for ids without leading zeros the
            // last key is the numeric maximum: "99" comes before "101", and "1000" after "999".
            SortedSet<String> keys = new TreeSet<>(Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
            keys.addAll(firmasXML.keySet());
            int idMaximoInt=0;
            String idMaximoString="";
            // Only the last key of this ordering is kept: for keys "3", "101" and "104" it is
            // "104", which gives a new id of 105.
            for (String key : keys) { 
                idMaximoString= key;
            }
            int idMaxFirmaInt=0;
            try{
                // With no saved records the string stays empty, the parse fails and 0 is returned
                // after the message.
                idMaxFirmaInt=Integer.parseInt(idMaximoString);
            }catch(NumberFormatException e){
                currentGUI.showMessageDialog(Messages.getMessage("Id Firma invalido.")); 
                return 0;
            }  
            // Ids up to 100 are never handed out: with a largest id of 50 the new id is 101.
            if(idMaxFirmaInt>100){
                idNuevo=idMaxFirmaInt+1;
            }else{
                idNuevo=101;
            }
        } catch (SAXException | ParserConfigurationException | IOException ex) {
            Logger.getLogger(JavaFXConfiguracion.class.getName()).log(Level.SEVERE, null, ex);
        }
        return idNuevo;
    }


    /**
     * Reloads the table from the XML, one row per record with its id and name, in plain string
     * order of the ids, so "10" comes before "9".
     */
    public void cargarFirmas(){  
        // Clearing first keeps rows from piling up on each reload; on a read failure the table
        // stays empty.
        tableView.getItems().clear();
        try {
            UtilXML_ConfigFirmaPe utilXMLConfigFirmaPe = new UtilXML_ConfigFirmaPe();
            HashMap<String, HashMap> firmasXML= utilXMLConfigFirmaPe.leerXMLFirmas(); //Genera HASH { KEY , VALORES } <ID,REGISTRO>
            // Row order here fixes the index that MyEventHandler uses to find the clicked record
            // in recordList.
            SortedSet<String> keys = new TreeSet<>(firmasXML.keySet());
            for (String key : keys) { 
                String nombre_firma= ""+firmasXML.get(key).get("name");
                tableView.getItems().add(new BeanListaFirmas(key,nombre_firma));
            }    
        } catch (SAXException | ParserConfigurationException | IOException ex) {
            Logger.getLogger(JavaFXConfiguracion.class.getName()).log(Level.SEVERE, null, ex);
        }
    }    

    /**
     * Returns true when the id is not a key of the saved records, so true means the id is new.
     */
    public boolean validaNuevoId(String nuevoId){  
        try {
            UtilXML_ConfigFirmaPe utilXMLConfigFirmaPe = new UtilXML_ConfigFirmaPe();
            HashMap<String, HashMap> firmasXML= utilXMLConfigFirmaPe.leerXMLFirmas(); //Genera HASH { KEY , VALORES } <ID,REGISTRO>
            SortedSet<String> keys = new TreeSet<>(firmasXML.keySet());
            for (String key : keys) { 
                // A match means the id already exists, and the save handler then takes its update
                // branch.
                if(nuevoId.equals(key)){
                    return false;
                }
            }   
            return true;
        } catch (SAXException | ParserConfigurationException | IOException ex) {
            Logger.getLogger(JavaFXConfiguracion.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only after a read failure, which is then treated as a new id.
        return true;
    }  

    
    /**
     * Deletes the record whose id is in the form, refusing any empty or non-numeric id and any id
     * below 101, then refreshes the menus and reloads the list.
     */
    public void btnEliminarFirma (Button btnEliminarFirma){
        btnEliminarFirma.setOnAction(event -> {
            LOGGER.log(Level.INFO, "Inicia eliminación de firma.");  
            UtilXML_ConfigFirmaPe utilXMLConfigFirmaPe = new UtilXML_ConfigFirmaPe();
            String idFirmaString = txtIdFirma.getText();
            int int_idFirmaString=0;
            try{
                // An empty form, for example right after a save or delete, fails here and shows
                // the refusal message.
                int_idFirmaString=Integer.parseInt(idFirmaString);
            }catch(NumberFormatException e){
                currentGUI.showMessageDialog(Messages.getMessage("No es posible eliminar esta firma.")); 
                return;
            }           
            
            // Same limit as the save handler: only ids of 101 and above can be removed.
            if(int_idFirmaString<101){
                currentGUI.showMessageDialog(Messages.getMessage("No es posible eliminar esta firma.")); 
            }else{
                try {
                    // Only the XML record is removed here; the logo file and the language entries
                    // are not touched.
                    utilXMLConfigFirmaPe.eliminarFirmas(idFirmaString);
                } catch (TransformerException | ParserConfigurationException | SAXException | IOException ex) {
                    Logger.getLogger(JavaFXConfiguracion.class.getName()).log(Level.SEVERE, null, ex);
                    currentGUI.showMessageDialog(Messages.getMessage("No es posible eliminar esta firma."));
                    return;
                }
                // The refresh steps run only after a successful removal, because the catch
                // returns.
                currentGUI.getMenuItems().mostrarFirmas();
                currentGUI.getMenuItems().mostrarMasFirmas();
                cbTipoFirma.getItems().clear();
                limpiarValores();
                cargarFirmas();
                currentGUI.showMessageDialog(Messages.getMessage("Firma eliminada correctamente."));      
            }          
        });      
    }    
    
    /**
     * Checks the name and motive lengths and that the six layout fields parse as integers; each
     * failing check overwrites the answer, so only the last failure in this order is reported.
     */
    public String  validarCamposFormulario(BeanFirmaXML beanFirmaXML){
        String respuesta="OK";
        String pos_x=(beanFirmaXML.getPos_firma_x());
        String pos_y=(beanFirmaXML.getPos_firma_y());
        String ancho=(beanFirmaXML.getAncho_firma());
        String alto=(beanFirmaXML.getAlto_firma());
        String tamano_texto=(beanFirmaXML.getTamano_texto());
        String numero_letras=(beanFirmaXML.getNumero_letras());
        String nombre_firma=(beanFirmaXML.getName());
        // Trimming means a name of only spaces counts as empty.
        nombre_firma=nombre_firma.trim();
        String motivo=(beanFirmaXML.getTextoMotivo());
        motivo=motivo.trim();
        beanFirmaXML.getFormato_fecha();
        // For example, a name "ab" together with a PosX of "x" reports only the PosX message,
        // since that check comes later.
        if(nombre_firma.length() < 3){            
            respuesta = "El campo Nombre de Firma debe tener minimo 3 caracteres";
        }
        if(motivo.length() < 3){            
            respuesta = "El campo Motivo debe tener minimo 3 caracteres";
        }        
        
        // Integer.parseInt rejects empty text, decimals such as "1.5" and values outside int
        // range.
        try{
            Integer.parseInt(pos_x);
        }catch(NumberFormatException e){
            respuesta = "El campo PosX no es un número entero.";
        }
        try{
            Integer.parseInt(pos_y);
        }catch(NumberFormatException e){
            respuesta = "El campo PosY no es un número entero.";
        }
        try{
            Integer.parseInt(ancho);
        }catch(NumberFormatException e){
            respuesta = "El campo Ancho no es un número entero.";
        }
        try{
            Integer.parseInt(alto);
        }catch(NumberFormatException e){
            respuesta = "El campo Alto no es un número entero.";
        }
        try{
            Integer.parseInt(tamano_texto);
        }catch(NumberFormatException e){
            respuesta = "El campo Tamaño texto no es un número entero.";
        }
        try{
            Integer.parseInt(numero_letras);
        }catch(NumberFormatException e){
            respuesta = "El campo Cantidad de caracteres no es un número entero.";
        }
        
        return respuesta;  
    }    
    

    /**
     * Loads the clicked record from a fresh read of the XML into the form, along with its Spanish
     * motive and its logo preview.
     */
    class MyEventHandler  implements EventHandler<MouseEvent> {
 
        @Override
        public void handle(MouseEvent event)  {     
            try { 
                // The source is the clicked cell, because the filter is attached to each cell by
                // the cell factory.
                TableCell c = (TableCell) event.getSource();
                int index = c.getIndex();
                // empty rows below the last signature have no record behind them
                if (index < 0 || index >= recordList.size()) {
                    return;
                }
                // The XML is read again on each click, so the form shows what is on disk and not
                // what the table was built from.
                UtilXML_ConfigFirmaPe utilXMLConfigFirmaPe = new UtilXML_ConfigFirmaPe();
                HashMap<String, HashMap> firmasXML= utilXMLConfigFirmaPe.leerXMLFirmas();
                limpiarValores();
                String id= recordList.get(index).getId();  
                // The form shows the record's own id field, while the map key from recordList is
                // only used for the lookup.
                String id_firma = ""+firmasXML.get(id).get("id");
                String tipo_firma = ""+firmasXML.get(id).get("tipo_firma");
                String nombre_firma = ""+firmasXML.get(id).get("name");
                String motivo_firma = "";
                String pos_x = ""+firmasXML.get(id).get("pos_firma_x");
                String pos_y = ""+firmasXML.get(id).get("pos_firma_y");
                String ancho = ""+firmasXML.get(id).get("ancho_firma");
                String alto = ""+firmasXML.get(id).get("alto_firma");
                String tamano_texto = ""+firmasXML.get(id).get("tamano_texto");
                String numero_letras = ""+firmasXML.get(id).get("numero_letras");
                String formato_fecha = ""+firmasXML.get(id).get("formato_fecha");
                String sufijo_firma = ""+firmasXML.get(id).get("sufijo_doc_firmado");
                String firma_visible = ""+firmasXML.get(id).get("firma_visible");
                String imagen = ""+firmasXML.get(id).get("imagen");
                // The motive is always read from ESPANOL.txt, whatever language the combo showed
                // before the click.
                HashMap<String, String> datosIdioma= UtilXML_ConfigIdioma.leerArchivoIdioma("ESPANOL.txt");//Genera HASH { KEY , VALORES } <MOTIVO_FIRMA,REGISTRO>
                SortedSet<String> keys = new TreeSet<>(datosIdioma.keySet());
                for (String key : keys) { 
                    if ( key.equals("MOTIVO_"+nombre_firma)){
                        motivo_firma= ""+datosIdioma.get(key);
                    }                    
                }
                
                // Resetting the language combo may fire its listener; the motive read above is
                // written to the field afterwards, so it is the text shown.
                String[] listaIdiomas = cargarListaIdiomas();
                cbMuestraIdiomas.getItems().clear();
                cbMuestraIdiomas.getItems().addAll(listaIdiomas);        
                cbMuestraIdiomas.setValue(listaIdiomas[0]);                
                
                txtIdFirma.setText(id_firma);
                txtTipoFirma.setText(tipo_firma);
                // Only the record's own type is offered, so a clicked record cannot switch to
                // another type here.
                cbTipoFirma.getItems().clear();
                cbTipoFirma.getItems().add(tipo_firma);
                // If this changes the combo's value, the type listener writes that type's presets
                // and logo size; the stored values below are set afterwards, so they replace the
                // presets.
                cbTipoFirma.setValue(tipo_firma); 
                txtNombreFirma.setText(nombre_firma);
                txtMotivo.setText(motivo_firma);
                txtPosX.setText(pos_x);
                txtPosY.setText(pos_y);
                txtAncho.setText(ancho);
                txtAlto.setText(alto);
                txtTamanoTexto.setText(tamano_texto);
                txtCantidadCaracteres.setText(numero_letras);
                txtFormatoFecha.setText(formato_fecha);
                txtSufijoFirma.setText(sufijo_firma);
                txtFirmaVisible.setText(firma_visible);                
                // Runs after the type listener, which clears the preview, so the stored logo
                // remains visible.
                mostrarImagen(imagen,tipo_firma);                
                // Records below 101 get a 0 x 0 logo size, so no new logo can be uploaded for
                // them.
                int int_id_firma=Integer.parseInt(id_firma);
                if(int_id_firma<101){
                    altoImagen=0;
                    anchoImagen=0; 
                }
            } catch (SAXException | ParserConfigurationException | IOException ex) {
                Logger.getLogger(JavaFXConfiguracion.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }    


    /**
     * Cell for the FIRMAS column that shows the item's text and no graphic.
     */
    class MyStringTableCell extends TableCell<BeanListaFirmas, String> {  

        @Override
        public void updateItem(String item, boolean empty) {
          super.updateItem(item, empty);
          // Cells are reused across rows, so an empty cell must have its text cleared or it would
          // keep an earlier row's name.
          setText(empty ? null : getString());
          setGraphic(null);
        }

        /**
         * A null item shows as empty text rather than the word "null".
         */
        private String getString() {
          return getItem() == null ? "" : getItem().toString();
        }
    }
    
}
