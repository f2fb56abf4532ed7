/*
 * Shows a modal dialog listing the signing certificates that CreateSignature returns for
 * "NO_REPUDIO". When firmarEnTodasPaginas is set, it also shows a field for a page list such as
 * 1,3,5-12. The caller sets the public fields, calls show(), and reads certificadoSeleccionado,
 * listaPag and presionoBtnAceptar afterwards. The Aceptar handler parses the page text with
 * parserListaPaginas2 and checks it against each file's page count. It then maps the selected row
 * back to a certificate alias and runs the current-page and rotation checks before closing.
 */
package gob.pe.galrarel.views;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import com.galrarel.firmaperu.pdfviewercore.core.VerificarPaginasCore;
import com.galrarel.firmaperu.viewer.commands.javafx.JavaFxFirmas;
import com.galrarel.firmaperu.viewer.gui.javafx.dialog.FXDialog;

import gob.pe.galrarel.utils.UtilCore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import pe.gob.galrarel.firma.pe.CreateSignature;
import pe.gob.galrarel.firma.pe.bean.BeanCertificado;
import pe.gob.galrarel.firma.pe.bean.BeanParametrosPaginaPDF;
import pe.gob.galrarel.firma.pe.bean.Parametros;

public class DlgSelectCert {

    /**
     * Static, so every instance shares the list most recently built by show(); the Aceptar handler
     * reads its selection from here.
     */
    static ListView listaCertificados;
    static Button button;
    /**
     * Alias of the certificate whose alias equals the text before the first line break of the
     * selected row; stays empty when nothing is selected or no alias matches.
     */
    public String certificadoSeleccionado = "";
    /**
     * Set to true just before the Aceptar handler closes the dialog, so it stays false if any
     * check returns early or the window is closed another way.
     */
    public boolean presionoBtnAceptar = false;

    /**
     * When true the page field is laid out and its text is parsed and checked for every file; when
     * false the field is not shown, listaPag ends up empty and the rotation check is skipped.
     */
    public boolean firmarEnTodasPaginas = false;
    /**
     * Static and shared. Both parsers and the page-count check in the Aceptar handler set it. The
     * start of the Aceptar handler and of a parser call clear it. While it is non-empty, Aceptar
     * shows it and stops.
     */
    static String mensajeParserListaPaginas = "";

    private String TAG = "DlgSelectCert";

    /**
     * Pages from the last Aceptar press, in typed order with duplicates kept; rebuilt on each
     * press.
     */
    public ArrayList<Integer> listaPag;

    /**
     * PDF paths to sign; each is checked against the page list, and exactly one path enables the
     * current-page and rotation checks.
     */
    public List<String> listFilesToSign = new ArrayList<>();
    /**
     * When true, the rotation check is skipped even for a single file.
     */
    public boolean estaUsandoOpcionFirmaMasiva = false;

    /**
     * Page open in the viewer, passed to the range check and quoted in its alert.
     */
    public Integer currentPage = null;


    public void show() throws Exception {
        //Inicializa los objetos a mostrar en el formulario
        VBox vBox = new VBox();
        HBox hBox = new HBox();
        FXDialog newDialog = new FXDialog(null, Modality.APPLICATION_MODAL, vBox, 560, 400);
        
        //Cargar el CSS
        String ruta_local_css = Parametros.getRuta_configuracion() + File.separator + "css" + File.separator;
        String fileFXcss = ruta_local_css + "JavaFXForms.css";

        File fileCSS = new File(fileFXcss);

        //La ruta debe tener como prefijo file:/// para el correcto funcionamiento, ademas se cambia los caracteres "\" por "/"

        Label lblSelecPag = new Label("Opcional: seleccione las páginas a firmar/visar\ndigitalmente (por ejemplo: 1,3,5-12): ");
        
        TextField txtSelecPag = new TextField();
        // Typed keys go through soloNumerosEnteros, so typing inserts only digits, commas and
        // hyphens.
        txtSelecPag.addEventHandler(KeyEvent.KEY_TYPED, event -> soloNumerosEnteros(event));
        txtSelecPag.setPadding(new Insets(8));


        // hBox is added to vBox either way; when pages are not asked for it stays empty.
        if(firmarEnTodasPaginas) {
            hBox.getChildren().addAll(lblSelecPag, txtSelecPag);
            hBox.setPadding(new Insets(15));
            hBox.setSpacing(10);
            hBox.setMinHeight(80);
            hBox.setAlignment(Pos.CENTER);
        }

        listaCertificados = new ListView();
        listaCertificados.getStylesheets().clear();
        listaCertificados.getStylesheets().add("file:///" + fileCSS.getAbsolutePath().replace("\\", "/"));
        String nuevalinea = System.getProperty("line.separator");
        ArrayList<BeanCertificado> lista = CreateSignature.obtenerCertificados("NO_REPUDIO");

        for (int i = 0; i < lista.size(); i++) {
            // Each row holds alias, CN and validity on separate lines; the handler relies on the
            // alias being the text before the first line break to find the certificate again.
            listaCertificados.getItems().add(lista.get(i).getAlias() + nuevalinea + lista.get(i).getCN() + nuevalinea + "Vigencia: del "
                    + lista.get(i).getFechaEmision() + " al " + lista.get(i).getFechaExpiracion());
        }

        // Preselecting the first row gives Aceptar a selection unless no certificates were
        // returned.
        if (lista.size() > 0) {
            listaCertificados.getSelectionModel().select(0);
        }

        button = new Button("Aceptar");
        button.setOnAction(event -> {

            String cadenaPaginas = txtSelecPag.getText();
            listaPag = new ArrayList<>();
            // A message left by an earlier dialog does not apply to this one.
            mensajeParserListaPaginas = "";
            
            if(firmarEnTodasPaginas) {
                try {
                    for(int i = 0; i < listFilesToSign.size(); i ++) {
                        String ubicacionPdf = listFilesToSign.get(i);
                        // The page text is the same for every file, so each pass parses it again
                        // and only the page count changes; a malformed number throws and lands in
                        // the catch below.
                        listaPag = parserListaPaginas2(cadenaPaginas);
                        HashMap<Integer, BeanParametrosPaginaPDF> parametrosPDF = CreateSignature.obtieneParametrosPDF(ubicacionPdf);
                        // The map's size serves as the page count, e.g. pages 2,5 against a
                        // 4-entry map fail on page 5.
                        boolean validarPaginas = validarMaximoPaginas(listaPag, parametrosPDF.size());
                        if (!validarPaginas){
                            mensajeParserListaPaginas = "Introduzca un rango de páginas válido.";
                            break;
                        }
                    }
                } catch (Exception ex) {
                    UtilCore.muestraAlerta("Error al seleccionar las páginas.");
                    Logger.getLogger(JavaFxFirmas.class.getName()).log(Level.SEVERE, null, ex);
                    // Returning leaves the dialog open so the user can correct the field.
                    return;
                }
            }

            // Covers both a failed count check and a message the parser recorded without throwing,
            // such as for the token 1-2-3.
            if(mensajeParserListaPaginas.length() > 0) {
                UtilCore.muestraAlerta(mensajeParserListaPaginas);
                return;
            }

            StringJoiner sj = new StringJoiner(",");
            for (int i = 0; i < listaPag.size(); i++) {
                sj.add(String.valueOf(listaPag.get(i)));
            }
            LogCore.d(TAG, "pages->" + sj.toString());
            
            ObservableList nombre = listaCertificados.getSelectionModel().getSelectedItems();
            // The list's toString wraps the selected row in brackets, e.g. "[abc\nCN...]".
            String nombreP = "" + nombre;
            // The index is taken in the bracketed string, so it sits one past the break's index in
            // the unbracketed text.
            int posicion = nombreP.indexOf(nuevalinea);

            if (nombre.size() != 0) {
                int longitud = nombreP.length();
                // Strips the brackets; for the row above posicion is 4, and substring(0, 3) below
                // yields "abc", the alias.
                String certificadoSe = nombreP.substring(1, longitud - 1);

                for (int i = 0; i < lista.size(); i++) {
                    String aliasMiCertificado = lista.get(i).getAlias();
                    String cortar = certificadoSe.substring(0, posicion - 1);
                    if (aliasMiCertificado.equals(cortar)) {
                        certificadoSeleccionado = aliasMiCertificado;
                        break;
                    }
                }
            }

            
            
            

            // With a single file, the viewer's current page must be among the chosen pages;
            // VerificarPaginasCore decides this, including when listaPag is empty.
            if(listFilesToSign.size() == 1) {
                //Validando la página seleccionada
                boolean estaEnElRango = VerificarPaginasCore.laPaginaSeleccionadaEstaDentroDelRangoDePaginasAFirmar(currentPage, listaPag, listFilesToSign.get(0));
                
                if (!estaEnElRango) {
                    // Suggests the first page typed, or page 1 when no pages were typed.
                    int paginaQueDeseaFirmar = listaPag.size() == 0 ? 1 : listaPag.get(0);
                    String m1 = "La página actual seleccionada es la número: " + currentPage + " y no se encuentra en el rango de páginas a firmar.\nPor favor regrese al visor avanzado y seleccione la página número: " + paginaQueDeseaFirmar;
                    UtilCore.muestraAlerta(m1);
                    return;
                }
            }


            //Validando las rotaciones cuando va a firmar/visar sobre todas las páginas seleccionadas
            if(listFilesToSign.size() == 1 && firmarEnTodasPaginas && !estaUsandoOpcionFirmaMasiva) {
                //Validando las diferentes rotaciones
                VerificarPaginasCore.RotacionInfo rotationUniforme = VerificarPaginasCore.elDocPoseeLaMismaRotacionEnTodasLasPaginas(new File(listFilesToSign.get(0)));
                // A null result or a document with one rotation throughout skips the question.
                if(rotationUniforme != null && !rotationUniforme.elDocPoseeLaMismaRotacionEnTodasLasPaginas) {

                    //Validar si todas las pagínas seleccionadas tienen el mismo grado de rotación
                    boolean paginasSelectTienenLaMismaRotacion = VerificarPaginasCore.verificarPaginasSeleccionadasPoseenLaMismaRotacion(rotationUniforme.listPages, listaPag);
                    if(!paginasSelectTienenLaMismaRotacion) {
                        String m1 = "Es posible que afecte la posición de la firma. ¿Desea continuar?";
                        // Declining keeps the dialog open with presionoBtnAceptar still false.
                        boolean acepto = UtilCore.muestraConfirmacion("Alerta", "Las pagínas seleccionadas tienen rotaciones diferentes", m1);
                        if(!acepto)
                            return;
                    }
                }
            }

            
            presionoBtnAceptar = true;
            newDialog.close();
        });

        vBox.getChildren().addAll(listaCertificados, hBox, button);
        vBox.setAlignment(Pos.CENTER);
        vBox.setPadding(new Insets(15));
        vBox.setSpacing(10);
        
        newDialog.setTitle("LISTA DE CERTIFICADOS");
        newDialog.showAndWait();
    }


    /**
     * Turns "1,3,6-10,12-10" into [1,3,6,7,8,9,10,10,11,12] with no bounds check: a reversed range
     * is walked upward, an equal pair adds one page, and duplicates stay. "5-" splits to one part
     * and gives page 5, while "-5" or an empty token throws NumberFormatException from parseInt. A
     * message set by one token is not cleared by a later valid token.
     */
    private static ArrayList<Integer> parserListaPaginas2(String pagSelecionadas) throws Exception {
        ArrayList<Integer> listaPag = new ArrayList<>();
        //Ejemplo de entrada: 1,2,3,6-10,23,33-11,12-10
        String cadenaPaginas = pagSelecionadas.trim();
        mensajeParserListaPaginas = "";


        // Empty or blank input returns an empty list with no message.
        if (cadenaPaginas.length() > 0) {
            String[] sepComas = cadenaPaginas.split(",");

            for (int i = 0; i < sepComas.length; i++) {
                String[] sepGuion = sepComas[i].split("-");
                if (sepGuion.length == 2) {
                    int iniPag = Integer.parseInt(sepGuion[0].trim());
                    int finPag = Integer.parseInt(sepGuion[1].trim());
                    
                    if(finPag > iniPag) {
                        for(int j = iniPag; j <= finPag; j++) {
                            listaPag.add(j);
                        } 
                    } else if(finPag == iniPag) {
                        listaPag.add(iniPag);
                    } else {                                
                        for(int j = finPag; j <= iniPag; j ++) {
                            listaPag.add(j);
                        } 
                    }
                } else if (sepGuion.length == 1) {
                    int unoPag = Integer.parseInt(sepGuion[0].trim());                                
                    listaPag.add(unoPag);
                } else if(sepGuion.length > 2) {
                    mensajeParserListaPaginas = "Introduzca un rango de páginas válido.";
                } else {
                    // Reached for a token made only of hyphens, which splits into zero parts.
                    mensajeParserListaPaginas = "Sin páginas seleccionadas.";
                }
            }
        }
        return listaPag;
    }

    /**
     * Same grammar as parserListaPaginas2, but every page must lie in 1..numPag; a token outside
     * that range sets the invalid-range message and adds nothing, e.g. with numPag 10, "8-12" is
     * dropped while "3" is kept.
     */
    private static ArrayList<Integer> parserListaPaginas(String pagSelecionadas, int numPag) throws Exception {
        ArrayList<Integer> listaPag = new ArrayList<>();

        //Ejemplo de entrada: 1,2,3,6-10,23,33-11,12-10
        String cadenaPaginas = pagSelecionadas.trim();
        mensajeParserListaPaginas = "";


        if (cadenaPaginas.length() > 0) {
            String[] sepComas = cadenaPaginas.split(",");

            for (int i = 0; i < sepComas.length; i++) {
                String[] sepGuion = sepComas[i].split("-");
                if (sepGuion.length == 2) {
                    int iniPag = Integer.parseInt(sepGuion[0].trim());
                    int finPag = Integer.parseInt(sepGuion[1].trim());

                    if(finPag > iniPag) {
                        if(finPag <= numPag && iniPag > 0) {
                            for(int j = iniPag; j <= finPag; j ++) {
                                listaPag.add(j);
                            } 
                        } else {
                            mensajeParserListaPaginas = "Introduzca un rango de páginas válido.";
                        }
                    } else {
                        if(finPag == iniPag) {
                            if(iniPag <= numPag && iniPag > 0) {
                                listaPag.add(iniPag);
                            } else {
                                mensajeParserListaPaginas = "Introduzca un rango de páginas válido.";
                            }
                        } else {
                            // For a reversed pair the larger value iniPag is checked against
                            // numPag and the smaller finPag against 1, e.g. "9-4" adds 4 through 9
                            // when numPag is at least 9.
                            if(iniPag <= numPag && finPag > 0) {
                                for(int j = finPag; j <= iniPag; j ++) {
                                    listaPag.add(j);
                                } 
                            } else {
                                mensajeParserListaPaginas = "Introduzca un rango de páginas válido.";
                            }
                        }
                    }
                } else if (sepGuion.length == 1) {
                    int unoPag = Integer.parseInt(sepGuion[0].trim());
                    if(unoPag <= numPag && unoPag > 0) {
                        listaPag.add(unoPag);
                    } else {
                        mensajeParserListaPaginas = "Introduzca un rango de páginas válido.";
                    }   
                    
                } else if(sepGuion.length > 2) {
                    mensajeParserListaPaginas = "Introduzca un rango de páginas válido.";
                } else {
                    mensajeParserListaPaginas = "Sin páginas seleccionadas.";
                }
            }
        }
        return listaPag;
    }
    
    /**
     * Returns false at the first selected page outside 1..totalPages; an empty selection gives
     * true, and any non-empty selection with totalPages 0 gives false.
     */
    private static boolean validarMaximoPaginas(ArrayList<Integer> selectPages, int totalPages){
        boolean estadoSiPage = false;
        boolean validacion = true;
        for(int siPag: selectPages){
            estadoSiPage = false;
            // Linear scan comparing p + 1 with the page, so cost grows with selection size times
            // page count.
            for(int p = 0; p < totalPages; p++){
                if((p + 1) == siPag){
                    estadoSiPage = true;
                    break;
                }
            }
            if(!estadoSiPage){
                validacion = false;
                break;
            }
        }
        
        return validacion;
    }
    
    /**
     * Consumes KEY_TYPED events whose character is not a digit, comma or hyphen, so typed spaces
     * and letters never reach the field.
     */
    public static void soloNumerosEnteros(KeyEvent keyEvent) {
        try{
            // An event with an empty character string throws at charAt; the catch ignores it and
            // the event passes through unconsumed.
            char key = keyEvent.getCharacter().charAt(0);
            if (!Character.isDigit(key) && key != ',' && key != '-') keyEvent.consume();
        } catch(Exception e){}
    }
}
