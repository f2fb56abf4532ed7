/*
 * Runs the viewer's digital-signing flows. For each PDF it builds a BeanParametrosFirma, passes it
 * to CreateSignature.firmarDoc, then loads the signed file back into the viewer and refreshes the
 * GUI's PDF list. The plain flow runs executeFirmaTitular, then the verifier, then
 * executeFirmaTitularLegacy, then mostrarCertificados, then executeFirma. The positioned flow runs
 * executeFirmaAvanzada, then executeFirmaAvanzadaLegacy, then either FirmaMasivaCore for a folder
 * or DlgFirmaConPosicion, then mostrarCertificadosAvanza and executeFirmaAvanza. The steps pass
 * data through shared fields (certificadoSeleccionado, mensajeParserListaPaginas, pos_x, pos_y,
 * paginaFirma), so they must run in that order. mostrarVisorFirmaAvanzada renders pages into a
 * JavaFX Pagination on one daemon thread and records a clicked position on a canvas laid over the
 * page.
 */
package com.galrarel.firmaperu.viewer.commands.javafx;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import com.galrarel.firmaperu.pdfviewercore.core.VerificarPaginasCore;
import com.galrarel.firmaperu.pdfviewercore.single.SingleApp;
import com.galrarel.firmaperu.viewer.Values;
import com.galrarel.firmaperu.viewer.bean.BeanFirmaMasivaPDF;
import com.galrarel.firmaperu.viewer.bean.NodoFirma;
import org.jpedal.examples.viewer.gui.generic.GUISearchWindow;
import com.galrarel.firmaperu.viewer.gui.javafx.dialog.FXDialog;
import org.jpedal.examples.viewer.utils.PropertiesFile;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import gob.pe.galrarel.core.FirmaMasivaCore;
import gob.pe.contraloria.hilos.WorkerMaster;
import gob.pe.galrarel.utils.UtilCore;
import gob.pe.contraloria.views.DlgVerificador;
import gob.pe.contraloria.views.DlgVerificadorGenerico;
import gob.pe.contraloria.views.DlgVerificadorMasivo;

import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Pagination;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.bouncycastle.tsp.TSPException;
import org.jpedal.PdfDecoderInt;
import org.jpedal.display.GUIThumbnailPanel;
import com.galrarel.firmaperu.viewer.gui.GUIFactory;
import org.jpedal.utils.Messages;
import org.xml.sax.SAXException;

import pe.gob.galrarel.firma.pe.CreateSignature;
import pe.gob.galrarel.firma.pe.bean.BeanCertificado;
import pe.gob.galrarel.firma.pe.bean.BeanParametrosFirma;
import pe.gob.galrarel.firma.pe.bean.BeanParametrosPaginaPDF;
import pe.gob.galrarel.firma.pe.bean.BeanResultadoFirma;
import pe.gob.galrarel.firma.pe.bean.BeanVerificacionFirmas;
import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.cert.CertificateVerificationException;
import pe.gob.galrarel.firma.pe.utils.FaltaPropiedadException;
import pe.gob.galrarel.firma.verificador.VerificadorDeFirmas;

/**
 * <p>
 * JavaFxFirmas clase en la que se mostrar&aacute; el visor y certificados para
 * la firma con posici&oacute;n
 */
public class JavaFxFirmas {

    /**
     * Tag passed to every LogCore call in this class.
     */
    private static final String TAG = "JavaFxFirmas";

    /**
     * Shared application object; its numeroPaginaMostrar is set just before a signed file is
     * shown, so the viewer can open on the first signed page.
     */
    SingleApp singleApp = SingleApp.getInstance();

    /**
     * Read once when the class loads, from the JVM's working directory.
     */
    static String rutaInstalacion = System.getProperty("user.dir");
    /**
     * Recreated each time a certificate dialog opens; the Aceptar handlers read its selection, so
     * it always refers to the most recently opened dialog.
     */
    static ListView listaCertificados;
    static Button button;
    /**
     * Alias picked in the last certificate dialog. Each Aceptar press resets it to "" before the
     * lookup, and executeFirma and executeFirmaAvanza read it afterwards. Being static, it is
     * shared by every instance.
     */
    static String certificadoSeleccionado = "";
    Canvas canvas;
    GraphicsContext gc;
    FXDialog newDialog;
    VBox vBox;
    Button button2;
    /**
     * Signature position for the positioned flow. It is set either by mouseClick on the canvas or
     * from DlgFirmaConPosicion. The viewer's Aceptar button treats the starting pair (0, 0) as "no
     * position chosen".
     */
    int pos_x = 0;
    int pos_y = 0;
    /**
     * Zero-based index of the page to sign. updateImage sets it to each page it renders, and
     * executeFirmaAvanzadaLegacy sets it to the dialog's one-based currentPage minus one.
     */
    int paginaFirma = 0;
    /**
     * Absolute path of the PDF that loadFile reads; it is set by executeFirmaAvanzadaLegacy.
     */
    String ruta_pdf_origen = "";

    private Pagination pagination;
    private FileChooser fileChooser;
    /**
     * PDF loaded by loadFile. The pagination's page count and disabled state are bound to it, so
     * setting it refreshes the pager.
     */
    private ObjectProperty<PDFFile> currentFile;

    /**
     * Holds the ImageView produced by the latest updateImage; the scroller's content is bound to
     * it.
     */
    private ObjectProperty<ImageView> currentImage;
    private ScrollPane scroller;
    /**
     * Any change to this value re-renders the current page through updateImage.
     */
    private DoubleProperty zoom;
    private PageDimensions currentPageDimensions;

    /**
     * Single-thread executor shared by loadFile and updateImage, so file loading and page
     * rendering run one at a time in submission order.
     */
    private ExecutorService imageLoadService;

    /**
     * Page widths are divided by this to get a scale factor; a page exactly 595.32 wide gives a
     * factor of 1.
     */
    private double ancho_A4 = 595.32; // ancho A4
    private double alto_A4 = 841.92; // alto de A4

    /**
     * Ratio of the last rendered page's width to ancho_A4. updateImage updates it and mouseClick
     * uses it to scale click positions. It starts at 1.
     */
    double factor_pdf_x = 1;
    /**
     * Equals 0.7 / factor_pdf_x after each render. Multiplying the page size by it makes every
     * page render about 416 pixels wide: 0.7 × 595.32 = 416.7, whatever the page's real width.
     */
    double factor_pdf = 0.7;
    double factor_canvas = 0.7;

    Group group;
    BorderPane borderPane;
    /**
     * Width and height of the last rendered page's bounding box, in PDF units.
     */
    double actualPageWidth;
    double actualPageHeight;
    Button button3;
    /**
     * Width and height, in canvas pixels, of the cyan box drawn on a click. updateImage resizes
     * them for the signature type and page scale; they start at 70 × 25.
     */
    int longitud_logo_x = 70;
    int longitud_logo_y = 25;

    /**
     * Written by executeFirma's batch thread and read by the progress button's handler; 1 means
     * the thread got through every remaining document.
     */
    static volatile int hiloVivo = 0;
    /**
     * Most recently signed document in executeFirma. It is reset to null at the start of each run;
     * the progress button and the single-document branch show it only when it is non-null.
     */
    static File signedDocumentFile = null;
    /**
     * Title label of the batch progress dialog; the batch thread changes its text only inside
     * Platform.runLater.
     */
    static Label tituloBarraProgreso = null;
    /**
     * Number of presses on the progress button since the dialog opened. While signing is still
     * running, more than 5 presses turn the label into "Salir" and more than 9 close the dialog.
     */
    static int contadorClick = 0;

    /**
     * Error text from page-range parsing or validation; an empty string means the range passed.
     * The Aceptar handlers show it and then reset it to "".
     */
    static String mensajeParserListaPaginas = "";

    private static final Logger LOGGER = Logger.getLogger("com.galrarel.firmaperu.viewer.commands.javafx");

    /**
     * Copies of mostrarVisorFirmaAvanzada's arguments. updateImage runs on the loader thread
     * without those arguments, so it reads these to size the signature box.
     */
    String tipoFirmaJavaFxFirmas = null;
    Values commonValuesJavaFxFirmas = null;

/**********************************************************
 * @Metodo : executeFirmaTitular
 * @Descripción : se encarga de validar el inicio del proceso de firma de un documento.
 **********************************************************/

    public void executeFirmaTitular(String tipoFirma, Object[] args, GUIFactory currentGUI, GUISearchWindow searchFrame, PropertiesFile properties,
                                    GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf, Values commonValues)
            throws NoSuchProviderException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {

        LOGGER.log(Level.INFO, "Inicia proceso de firma.");

        // Si no se ha abierto un pdf.
        if (JavaFXOpenFile.file == null) {
            // With no opened PDF there is neither a file nor a folder to verify, so the flow stops
            // before the verifier is built.
            LOGGER.log(Level.INFO, "No se seleccionó un documento pdf.");
            currentGUI.showMessageDialog(Messages.getMessage("Debe seleccionar un documento pdf."));
            return;
        }

        // Nuevo verificador.
        DlgVerificadorGenerico verificador = new DlgVerificadorGenerico(getFileOrFolder(currentGUI));
        // The verifier checks the parent folder when the GUI list holds more than one PDF,
        // otherwise the single file. Its flags are read right after show() returns.
        verificador.show();

        // A stopped verification only shows a message; nothing is signed.
        if (verificador.verificacionHaSidoDetenida) {
            currentGUI.showMessageDialog(Messages.getMessage("El proceso de firma ha sido detenido."));
        } else {
            // MOSTRAR REPORTE:
            if (verificador.numeroDocsNoValidos > 0) {
                // One or more invalid documents divert the flow to the report, and signing does
                // not start even for the valid ones.
                mostrarReporteDocsNoValidos(verificador.workerMaster, currentGUI);
            } else {
                // INICIAR FLUJO NORMAL DE FIRMA:
                try {
                    // Checked exceptions from the legacy flow are printed to standard error here
                    // and not passed on to the caller.
                    executeFirmaTitularLegacy(tipoFirma, args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (UnrecoverableKeyException e) {
                    e.printStackTrace();
                }
            }
        }

    }

/**********************************************************
 * @Metodo : executeFirmaTitularLegacy
 * @Descripción : ejecución de la firma de un documento.
 **********************************************************/

    public void executeFirmaTitularLegacy(String tipoFirma, Object[] args, GUIFactory currentGUI, GUISearchWindow searchFrame, PropertiesFile properties,
                                          GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf, Values commonValues) throws NoSuchProviderException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {

        // Verificar si JavaFXOpenFile.file no está nulo:
        if (JavaFXOpenFile.file == null) {
            // The check is repeated because this public method can also be called without going
            // through the verifier.
            LOGGER.log(Level.INFO, "No se seleccionó un documento pdf.");
            currentGUI.showMessageDialog(Messages.getMessage("Debe seleccionar un documento pdf."));
            return;
        }

        // The GUI checkbox turns on "sign pages" mode. In this class it also shows the page-range
        // field and selects logo type 2.
        boolean firmaTodasPages = currentGUI.isTrueCheckBox();
        
        // Three states: null means no question was asked (checkbox off or pages uniform), true
        // means the warning was accepted, false means it was declined.
        Boolean aceptoAvertencia = null;

        if(firmaTodasPages){
        	// Para tener seguridad en que se añadirá la rúbrica en todas las páginas.
        	boolean todasPagsSonUniformes = VerificarPaginasCore.todasLasPaginasSonUniformes(JavaFXOpenFile.file);
        	// The user is asked only when the pages differ in size; uniform documents continue
        	// without a prompt.
        	if( !todasPagsSonUniformes ){
				
            	String mensaje1_h = "Documento con páginas de diferentes tamaños";
            	String mensaje1_b = "El documento tiene páginas con diferentes tamaños; es probable que "
				 	+ "la firma no aparezca en alguna de las páginas que se seleccione. ¿Desea continuar con la firma digital del documento?";
            	
            	aceptoAvertencia = UtilCore.muestraConfirmacion("Advertencia", mensaje1_h, mensaje1_b);
            	
            }else{
				LogCore.d(TAG, "Todas las paginas son uniformes.");
			}
        }
        
        // Only an explicit refusal cancels; a null result, where no warning was shown, goes on to
        // the certificate list.
        if(aceptoAvertencia != null && !aceptoAvertencia){
        	LogCore.d(TAG, "Cancelo Firma del Documeto");
			return;
        }

        // Podemos proceder a seleccionar el certificado digital.
        mostrarCertificados(tipoFirma,args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
    }

/**********************************************************
 * @Metodo : mostrarCertificados
 * @Descripción : ventana para mostrar los certificados para la firma del documento
 **********************************************************/

    public static void mostrarCertificados(String tipoFirma,Object[] args, GUIFactory currentGUI, GUISearchWindow searchFrame, PropertiesFile properties,
                                           GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf, Values commonValues) throws KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {

        // Opens a modal list of certificates. Its Aceptar handler validates the optional page
        // range against every listed PDF, resolves the selected alias into
        // certificadoSeleccionado, and calls executeFirma.
        LogCore.i(TAG, "Muestra la lista de certificados.");

        commonValues.getPageCount();

        // Captured by the Aceptar lambda, so the checkbox state when the dialog opens decides the
        // behaviour, not its state when Aceptar is pressed.
        boolean firmaTodasPages = currentGUI.isTrueCheckBox();

        VBox vBox = new VBox();

        HBox hBox = new HBox();

        FXDialog newDialog = new FXDialog(null, Modality.APPLICATION_MODAL, vBox, 570, 420);

        // Stylesheet path under the configuration folder, built with the platform separator.
        String ruta_local_css = Parametros.getRuta_configuracion() + File.separator + "css" + File.separator;
        String fileFXcss = ruta_local_css + "JavaFXForms.css";

        File fileCSS = new File(fileFXcss);

        Label lblSelecPag = new Label("Opcional: seleccione las páginas a firmar/visar\ndigitalmente (por ejemplo: 1,3,5-12): ");

        TextField txtSelecPag = new TextField();
        txtSelecPag.setPadding(new Insets(8));

        // The range field is added to the dialog only in "sign pages" mode; otherwise hBox stays
        // empty and its text is never parsed.
        if(firmaTodasPages){
            hBox.getChildren().addAll(lblSelecPag, txtSelecPag);
            hBox.setPadding(new Insets(15));
            hBox.setSpacing(10);
            hBox.setMinHeight(80);
            hBox.setAlignment(Pos.CENTER);
        }

        // solo numeros enteros
        txtSelecPag.addEventHandler(KeyEvent.KEY_TYPED, event -> {
            // Lets through only digits, commas and hyphens typed into the field.
            SoloNumerosEnteros(event);
        });

        // A new list replaces the static field on every call, so handlers of an earlier dialog see
        // the newest one.
        listaCertificados = new ListView();
        listaCertificados.getStylesheets().clear();
        listaCertificados.getStylesheets().add("file:///" + fileCSS.getAbsolutePath().replace("\\", "/"));

        // Joins the three lines of each list item; the handler also searches for it to find where
        // the alias ends.
        String nuevalinea = System.getProperty("line.separator");

        ArrayList<BeanCertificado> lista = CreateSignature.obtenerCertificados("NO_REPUDIO");

        for (int i = 0; i < lista.size(); i++) {

            // Each item holds the alias, the CN and the validity period on separate lines. Items
            // are added in the order of lista, which lets the selected text be matched back to a
            // certificate.
            listaCertificados.getItems().add(lista.get(i).getAlias() + nuevalinea + lista.get(i).getCN() + nuevalinea + "Vigencia: del " + lista.get(i).getFechaEmision() + " al " + lista.get(i).getFechaExpiracion());
        }

        button = new Button("Aceptar");

        button.setOnAction((ActionEvent event) -> {

            // The field is read when Aceptar is pressed, not when the dialog opens.
            String cadenaPaginas = txtSelecPag.getText().toString();
            ArrayList<Integer> listaPag = new ArrayList<>();

            if(firmaTodasPages){
                try{
                    // The one-argument parser does no bounds check; the loop below checks the
                    // pages against each listed PDF instead.
                    listaPag = parserListaPaginas(cadenaPaginas);
                    String fileParentInicial = JavaFXOpenFile.file.getParent();

                    ArrayList<BeanFirmaMasivaPDF> listaPdfs = currentGUI.leerPdfLista();

                    for(BeanFirmaMasivaPDF pdf : listaPdfs){
                        String ubicacionPdf = fileParentInicial + "/" + pdf.getNombre();
                        // The size of each PDF's page-parameter map is used as its page count.
                        HashMap<Integer, BeanParametrosPaginaPDF> parametrosPDF = CreateSignature.obtieneParametrosPDF(ubicacionPdf);
                        boolean validarPaginas = validarMaximoPaginas(listaPag,parametrosPDF.size());
                        if(!validarPaginas){
                            // The first PDF that lacks a requested page stops the loop. For
                            // example, "1,3,5-12" on a 10-page PDF fails because pages 11 and 12
                            // are missing.
                            mensajeParserListaPaginas = "Introduzca un rango de páginas válido.";
                            break;
                        }
                    }

                }catch (Exception ex) {
                    // Reached when parsing throws, for example on "-5": splitting on "-" gives ""
                    // and "5", and Integer.parseInt("") throws NumberFormatException.
                    currentGUI.showMessageDialog(Messages.getMessage("Error al seleccionar las páginas."));
                    Logger.getLogger(JavaFxFirmas.class.getName()).log(Level.SEVERE, null, ex);
                    // Returning keeps the dialog open so the user can correct the range.
                    return;
                }
            }

            // An empty message means the range parsed and fits every PDF, or that the range check
            // was skipped.
            if (mensajeParserListaPaginas.length() == 0) {

                // Cleared first so that a selection whose alias matches no certificate leaves it
                // empty.
                certificadoSeleccionado = "";
                ObservableList nombre = listaCertificados.getSelectionModel().getSelectedItems();

                // Concatenation uses the list's toString, giving the selected item wrapped in
                // square brackets, such as "[alias<newline>CN<newline>Vigencia...]".
                String nombreP = "" + nombre;

                // Because of the leading "[", this index lies one past the end of the alias in the
                // bracket-stripped string. Example with a "\n" separator: "[ABC\nJuan]" gives 4,
                // certificadoSe is "ABC\nJuan", and substring(0, 3) is "ABC".
                int posicion = nombreP.indexOf(nuevalinea);

                // An empty selection only shows a message, and the dialog stays open.
                if (nombre.size() != 0) {

                    int longitud = nombreP.length();
                    String certificadoSe = nombreP.substring(1, longitud - 1);

                    // Every certificate is compared with the cut alias; if two share an alias, the
                    // later one in lista wins.
                    for (int i = 0; i < lista.size(); i++) {
                        String aliasMiCertificado = lista.get(i).getAlias();
                        String cortar = certificadoSe.substring(0, posicion - 1);
                        if (aliasMiCertificado.equals(cortar)) {
                            certificadoSeleccionado = aliasMiCertificado;
                        }
                    }

                    try {

                        // Validar las rotaciones si se firman todas las páginas de un solo documento
                        if (firmaTodasPages) {

                            // The rotation check applies only when a single document is being
                            // signed.
                            int cantidadDocAFirmar = currentGUI.leerPdfLista().size();
                            if (cantidadDocAFirmar == 1) {
                                // A null result is treated as uniform rotation and lets the flow
                                // continue.
                                VerificarPaginasCore.RotacionInfo rotationUniforme = VerificarPaginasCore.elDocPoseeLaMismaRotacionEnTodasLasPaginas(JavaFXOpenFile.file);
                                if (rotationUniforme != null && rotationUniforme.elDocPoseeLaMismaRotacionEnTodasLasPaginas == false) {
                                    String cabecera = "El documento tiene paginás con rotaciones diferentes";
                                    String m1 = "Es posible que afecte la posición de la firma, se le recomienda usar el menú \"Más Firmas\" ¿Desea continuar?";
                                    boolean acepto = UtilCore.muestraConfirmacion("Alerta", cabecera, m1);
                                    if (!acepto) {
                                        // Declining returns with the dialog still open, so another
                                        // certificate or range can be chosen.
                                        return;
                                    }
                                }
                            }
                        }

                        // The dialog closes only after every check has passed, and before signing
                        // begins.
                        newDialog.close();

                        // listaPag is an empty list when "sign pages" mode is off.
                        executeFirma(tipoFirma, args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues, listaPag);


                    } catch (SAXException | ParserConfigurationException | IOException | FaltaPropiedadException | GeneralSecurityException ex) {
                        // Signing errors are only logged; the dialog is already closed, so the
                        // user sees no message from this path.
                        Logger.getLogger(JavaFxFirmas.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (TransformerException ex) {
                        Logger.getLogger(JavaFxFirmas.class.getName()).log(Level.SEVERE, null, ex);
                    }

                } else {
                    currentGUI.showMessageDialog(Messages.getMessage("Debe seleccionar un certificado digital."));
                }
            } else {
                currentGUI.showMessageDialog(Messages.getMessage(mensajeParserListaPaginas));
                mensajeParserListaPaginas = "";
            }

        });

        vBox.getChildren().addAll(listaCertificados,hBox, button);
        vBox.setAlignment(Pos.CENTER);
        vBox.setPadding(new Insets(15));
        vBox.setSpacing(10);

        newDialog.setTitle("LISTA DE CERTIFICADOS");
        newDialog.show();

    }

    /**
     * Shows an information dialog listing the rotation of each page, formatted by
     * getHumanRotationPage, and asks for a range whose pages share one rotation.
     */
    private static void mostrarMensajeInformativoRotaciones(List<VerificarPaginasCore.PageInfo> listPages){

        String mensaje1_h = "Documento con páginas de diferentes rotaciones";
        String mensaje1_b = "El documento tiene páginas con diferentes rotaciones.\nSe requiere que seleccione un rango de páginas con la misma rotación. ";
        String mensaje1_ta = "A continuación se le muestra el listado de página/rotación.\nPuede usarlo como referencia:\n"
                + VerificarPaginasCore.getHumanRotationPage(listPages);

        UtilCore.muestraMensajeInformativo("Advertencia", mensaje1_h, mensaje1_b, mensaje1_ta);

    }

/**********************************************************
 * @Metodo : validarMaximoPaginas
 * @Descripción : validar si la página seleccionada para la firma corresponde al número de páginas del pdf.
 **********************************************************/

    private static boolean validarMaximoPaginas(ArrayList<Integer> selectPages, int totalPages){

        // Returns true when every selected page lies between 1 and totalPages. An empty selection
        // returns true, and any page returns false when totalPages is 0.
        boolean validacion = true;

        for (Integer siPag: selectPages) {

            boolean estadoSiPage = false;

            // Linear search for a page p + 1 equal to the requested number. Example: with
            // totalPages 10, page 2 is found at p = 1, while page 11 is never matched.
            for (int p = 0; p < totalPages; p++) {
                if((p + 1) == siPag){
                    estadoSiPage = true;
                    break;
                }
            }

            // The first page that is out of range ends the check.
            if(!estadoSiPage){
                validacion = false;
                break;
            }
        }
        return validacion;
    }


/**********************************************************
 * @Metodo : parserListaPaginas
 * @Descripción : metodo para la validación de los números de las paginas a ser firmadas.
 **********************************************************/

    private static ArrayList<Integer> parserListaPaginas(String pagSelecionadas) throws Exception {

        // Turns text such as "1,3,5-7" into [1, 3, 5, 6, 7] without checking page bounds.
        // Duplicates are kept, so "2,2" gives [2, 2]. Errors are reported through
        // mensajeParserListaPaginas, and non-numeric parts throw.
        ArrayList<Integer> listaPag = new ArrayList<>();

        //recorrer la lista de paginas
        String cadenaPaginas = pagSelecionadas.trim();
        // Reset at the start so that an error from an earlier call does not survive into this one.
        mensajeParserListaPaginas = "";

        // Blank input returns an empty list with an empty message.
        if(cadenaPaginas.length() > 0){

            String[] sepComas = cadenaPaginas.split(",");

            for (int i = 0; i < sepComas.length; i++) {

                // 2-5
                String[] sepGuion = sepComas[i].split("-");

                if(sepGuion.length == 2){
                    // si la longitud es dos es porque hay un guion
                    int iniPag = Integer.parseInt(sepGuion[0].trim());
                    int finPag = Integer.parseInt(sepGuion[1].trim());

                    if(finPag > iniPag){

                        // Ranges are inclusive at both ends: "5-7" adds 5, 6 and 7.
                        for (int j = iniPag; j <= finPag; j++) {
                            listaPag.add(j);
                        }

                    }else if(finPag == iniPag){
                        listaPag.add(iniPag);
                    }else{

                        // A reversed range is added in ascending order: "7-5" adds 5, 6 and 7.
                        for (int k = finPag; k <= iniPag; k++) {
                            listaPag.add(k);
                        }

                    }

                }else if(sepGuion.length == 1){
                    // 5
                    int unoPag = Integer.parseInt(sepGuion[0].trim());
                    listaPag.add(unoPag);

                }else if(sepGuion.length > 2){
                    // 2-5-6
                    mensajeParserListaPaginas = "Introduzca un rango de páginas válido.";
                }else{
                    // Reached when a part consists only of hyphens, such as "-" or "--", because
                    // splitting it yields no strings at all.
                    mensajeParserListaPaginas = "Sin páginas seleccionadas.";
                }
            }
        }
        return listaPag;
    }

    /**********************************************************
     * @Metodo : parserListaPaginas
     * @Descripción : metodo para la validación de los números de las paginas a ser firmadas.
     **********************************************************/

    private static ArrayList<Integer> parserListaPaginas(String pagSelecionadas, int numPag) throws Exception {

        // Same grammar as the one-argument parser, but every page must lie between 1 and numPag.
        // Parts out of range set the message and add nothing. With numPag 10, "3-12", "12-3" and
        // "0" each set the message, while "2,4-6" gives [2, 4, 5, 6].
        ArrayList<Integer> listaPag = new ArrayList<>();

        //recorrer la lista de paginas
        String cadenaPaginas = pagSelecionadas.trim();
        mensajeParserListaPaginas = "";

        if(cadenaPaginas.length() > 0){

            String[] sepComas = cadenaPaginas.split(",");

            for (int i = 0; i < sepComas.length; i++) {

                // 2-5
                String[] sepGuion = sepComas[i].split("-");

                if(sepGuion.length == 2){
                    // si la longitud es dos es porque hay un guion
                    int iniPag = Integer.parseInt(sepGuion[0].trim());
                    int finPag = Integer.parseInt(sepGuion[1].trim());

                    if(finPag > iniPag){

                        // For an ascending range it is enough to check that the high end is at
                        // most numPag and the low end is positive.
                        if( finPag <= numPag && iniPag > 0 ){
                            for (int j = iniPag; j <= finPag; j++) {
                                listaPag.add(j);
                            }
                        }else{
                            mensajeParserListaPaginas = "Introduzca un rango de páginas válido.";
                        }

                    }else if(finPag == iniPag){

                        if( iniPag <= numPag && iniPag > 0 ){
                            listaPag.add(iniPag);
                        }else{
                            mensajeParserListaPaginas = "Introduzca un rango de páginas válido.";
                        }
                    }else{

                        // For a reversed range iniPag is the high end, so it is the one checked
                        // against numPag, and finPag is checked to be positive.
                        if( iniPag <= numPag && finPag > 0 ){
                            for (int k = finPag; k <= iniPag; k++) {
                                listaPag.add(k);
                            }
                        }else{
                            mensajeParserListaPaginas = "Introduzca un rango de páginas válido.";
                        }

                    }

                }else if(sepGuion.length == 1){
                    // 5
                    int unoPag = Integer.parseInt(sepGuion[0].trim());

                    // A single page must satisfy 1 ≤ page ≤ numPag.
                    if( unoPag <= numPag && unoPag > 0 ){
                        listaPag.add(unoPag);
                    }else{
                        mensajeParserListaPaginas = "Introduzca un rango de páginas válido.";
                    }

                }else if(sepGuion.length > 2){
                    // 2-5-6
                    mensajeParserListaPaginas = "Introduzca un rango de páginas válido.";
                }else{
                    mensajeParserListaPaginas = "Sin páginas seleccionadas.";
                }
            }
        }
        return listaPag;
    }


/**********************************************************
 * @Metodo : executeFirma
 * @Descripción : metodo para la ejecución de la firma.
 **********************************************************/

    public static void executeFirma(String tipoFirma,Object[] args, GUIFactory currentGUI, GUISearchWindow searchFrame, PropertiesFile properties,
                                    GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf, Values commonValues, ArrayList<Integer> listaPag)
            throws SAXException, ParserConfigurationException, IOException, FaltaPropiedadException, GeneralSecurityException, KeyStoreException, TransformerException {

        // Signs every PDF in the GUI list with certificadoSeleccionado. The first document is
        // signed on the calling thread; when there are more, a background thread signs the rest
        // while a progress dialog tracks it. The list in the GUI is replaced by the names of the
        // signed files.
        LOGGER.log(Level.INFO, "Inicia ejecución de firma.");

        // Scratch array whose slots 2 to 4 carry the source path, destination path and alias into
        // the bean.
        String[] argumentos = new String[11];

        // Final so that the background thread and the button handler can capture it.
        final ArrayList<BeanFirmaMasivaPDF> arrayList = currentGUI.leerPdfLista();
        final int tamano = arrayList.size();

        certificadoSeleccionado.length();
        String cerSelec = certificadoSeleccionado;

        argumentos[1] = "[F]";
        argumentos[4] = cerSelec;
        argumentos[5] = "0";
        argumentos[6] = "0";
        argumentos[7] = "0";

        // With more than one PDF, signed files go to a sibling folder named after the parent plus
        // "[F]"; for example, C:\docs becomes C:/docs[F]. An existing folder is reused, because
        // the result of mkdir is not checked.
        if (tamano > 1) {

            File newDirectorio = new File("" + JavaFXOpenFile.file.getParent() + "[F]");

            String newDirectorioRaiz = JavaFXOpenFile.file.getParent() + "[F]";
            newDirectorioRaiz = newDirectorioRaiz.replace("\\", "/");

            newDirectorio = new File(newDirectorioRaiz);
            newDirectorio.mkdir();

        }

        // Cleared so that the later null checks only ever show a file from this run.
        signedDocumentFile = null;
        final String fileParentInicial = JavaFXOpenFile.file.getParent();

        // Shared with the batch thread and the button handler. Results are appended in document
        // order, so index i belongs to document i as long as no document fails.
        ArrayList<BeanResultadoFirma> listaBeanResultadoFirma = new ArrayList<>();
        // El primer documento se firma aquí; los demás en el hilo de la barra de progreso.
        for (int i = 0; i < 1; i++) {

            argumentos[0] = "" + arrayList.get(i).getNombre();
            argumentos[2] = "";
            argumentos[3] = "";

            // Example for the batch case: parent "C:\docs" and name "a.pdf" give source
            // "C:/docs/a.pdf" and destination "C:/docs[F]/a.pdf".
            if (tamano > 1) {

                String PathOld = fileParentInicial + "/" + arrayList.get(i).getNombre();
                String PathNew = PathOld.replace("\\", "/");
                String PathOld_new = fileParentInicial + "[F]/" + arrayList.get(i).getNombre();
                String PathNew_new = PathOld_new.replace("\\", "/");

                argumentos[2] = PathNew;
                argumentos[3] = PathNew_new;

            } else {

                // With a single document the source and destination paths are the same; the file
                // shown afterwards is looked up as name[F].pdf in that folder.
                String PathOld = fileParentInicial + "/" + arrayList.get(i).getNombre();
                String PathNew = PathOld.replace("\\", "/");
                argumentos[2] = PathNew;//ruta_origen_pdf
                argumentos[3] = PathNew;//ruta_destino_pdf

            }

            String miCertificado = argumentos[4];
            String rutaOrigenPDF = argumentos[2];
            String rutaDestinoPDF = argumentos[3];

            BeanParametrosFirma beanParametrosFirma = new BeanParametrosFirma();
            beanParametrosFirma.setRuta_origen_pdf(rutaOrigenPDF);
            beanParametrosFirma.setRuta_destino_pdf(rutaDestinoPDF);
            beanParametrosFirma.setAlias_certificado(miCertificado);
            beanParametrosFirma.setTipo_firma(tipoFirma);
            beanParametrosFirma.setIdFirma(commonValues.getIdFirma());
            beanParametrosFirma.setTipoFirmaXML(commonValues.getTipoFirmaXML());
            beanParametrosFirma.setSiPages(listaPag);


            // Reception and notification signatures get fixed image and text offsets (0, -65) and
            // (-90, -28).
            if (tipoFirma.equals("FIRMA_RECEPCION") || tipoFirma.equals("FIRMA_NOTIFICACION") || beanParametrosFirma.getTipoFirmaXML().equals("RECEPCION")) {

                // poner en el centro de su plantilla

                beanParametrosFirma.setPos_x_imagen((float) 0);
                beanParametrosFirma.setPos_y_imagen((float) -65.00);

                beanParametrosFirma.setPos_x_texto((float) -90.00);
                beanParametrosFirma.setPos_y_texto((float) -28.00);

            }


            // Logo type 2 is requested whenever "sign pages" mode is on.
            if (currentGUI.isTrueCheckBox()) {
                beanParametrosFirma.setTipoFirmaLogo(2);
            }
            beanParametrosFirma.setFirma_visible(commonValues.isFirmaVisible());

            BeanResultadoFirma beanResultadoFirma = new BeanResultadoFirma();
            try {
                // If firmarDoc throws, the exception is logged and the freshly created bean is the
                // result checked below.
                beanResultadoFirma = CreateSignature.firmarDoc(beanParametrosFirma);

            } catch (SAXException | ParserConfigurationException | IOException | NoSuchProviderException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | FaltaPropiedadException ex) {

                Logger.getLogger(JavaFxFirmas.class.getName()).log(Level.SEVERE, null, ex);
            } catch (GeneralSecurityException ex) {
                Logger.getLogger(JavaFxFirmas.class.getName()).log(Level.SEVERE, null, ex);
            }

            // The result is stored before it is checked, so the list stays aligned with the
            // document order.
            listaBeanResultadoFirma.add(beanResultadoFirma);

            // A failure on the first document ends the run: no progress dialog opens and no batch
            // thread starts.
            if (!beanResultadoFirma.isEstado()) {

                if (beanResultadoFirma.getMensaje() != null) {
                    currentGUI.showMessageDialog(Messages.getMessage("" + beanResultadoFirma.getMensaje()));
                } else {
                    currentGUI.showMessageDialog("No se pudo realizar la firma digital.");
                }

                return;
            }

            String ruta = "";

            if (tamano > 1) {
                ruta = fileParentInicial.replace("\\", "/") + "[F]";
            } else {
                ruta = fileParentInicial.replace("\\", "/");
            }

            String name = arrayList.get(i).getNombre();

            // Names that reach this point must contain a '.', since lastIndexOf would return -1
            // and substring would throw.
            String substring = name.substring(0, name.lastIndexOf('.'));

            // Example: "a.pdf" in the batch case becomes C:/docs[F]/a[F].pdf.
            signedDocumentFile = new File(ruta, substring + "[F].pdf");

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            String nombre_ = name.substring(0, name.lastIndexOf('.')) + "[F].pdf";
            // File.lastModified and length return 0 for a missing file. Size is in whole units of
            // 1000 bytes, so 12,345 bytes shows as "12Kb".
            String ultima_modificacion_ = "" + sdf.format(signedDocumentFile.lastModified());
            String tamano_ = "" + (signedDocumentFile.length() / 1000) + "Kb";
            String fecha_creacion_ = "";
            String firma_ = "";

            // The list is cleared and receives the first signed file; the batch thread appends the
            // others, so the final list holds only outputs.
            currentGUI.eliminarPdfLista();

            currentGUI.agregarPdfALista(nombre_, ultima_modificacion_, tamano_, fecha_creacion_, firma_);


        }

        Button taskButton = new Button("Progreso .....");

        // Batch mode: a transparent modal dialog shows a progress bar, a title, and a button that
        // is both the status label and the exit control.
        if (tamano > 1) {

            ProgressBar progressBar = new ProgressBar(0);
            progressBar.setPrefWidth(500);
            progressBar.setPrefHeight(60);

            tituloBarraProgreso = new Label();
            tituloBarraProgreso.setText("BARRA DE PROGRESO");

            taskButton.setFocusTraversable(false);

            VBox vBox = new VBox();

            vBox = new VBox(tituloBarraProgreso, progressBar, taskButton);
            vBox.setAlignment(Pos.CENTER);

            final FXDialog newDialog2 = new FXDialog(null, Modality.APPLICATION_MODAL, vBox, 510, 150, StageStyle.TRANSPARENT);
            newDialog2.setTitle("BARRA DE PROGRESO");
            newDialog2.setResizeable(false);
            newDialog2.show();

            // Reset so that presses from an earlier run do not count.
            contadorClick = 0;
            taskButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {

                    contadorClick++;
                    // Once the thread has finished, a press shows the last signed file and a
                    // summary, then closes the dialog.
                    if (hiloVivo == 1) {
                        int j = 0;

                        if (signedDocumentFile != null) {
                            // The file is opened twice: once in the GUI passed in, and once in
                            // JavaFXOpenFile.actualCurrentGUI.
                            JavaFXOpenFile.mostrarPDF(signedDocumentFile, commonValues, searchFrame, currentGUI, decode_pdf, properties, thumbnails);
                            JavaFXOpenFile.mostrarPDF(signedDocumentFile, commonValues, searchFrame, JavaFXOpenFile.actualCurrentGUI, decode_pdf, properties, thumbnails);

                            int contCorrectos = 0;

                            // Counts successful results. With hiloVivo at 1 every document has
                            // been processed, so the list holds tamano entries.
                            for (int i = 0; i < tamano; i++) {
                                j++;

                                if(tamano == listaBeanResultadoFirma.size()){

                                    if(listaBeanResultadoFirma.get(i).isEstado()){
                                        contCorrectos++;
                                    }
                                }
                            }

                            // Message choice example: tamano 5 with 5 successes gives "Los 5
                            // documentos han sido firmados correctamente."; tamano 5 with 1
                            // success gives the mixed message reporting 4 failures.
                            if (contCorrectos == 0) {
                                currentGUI.showMessageDialog(Messages.getMessage("No se pudo firmar " + (tamano - contCorrectos) + " documento(s)."));
                            }

                            if (contCorrectos == 1 && tamano == contCorrectos) {
                                currentGUI.showMessageDialog(Messages.getMessage("El documento ha sido firmado correctamente."));
                            }

                            if (contCorrectos > 1 && tamano == contCorrectos) {
                                currentGUI.showMessageDialog(Messages.getMessage("Los " + contCorrectos + " documentos han sido firmados correctamente."));
                            }

                            if (contCorrectos == 1 && tamano > contCorrectos) {

                                currentGUI.showMessageDialog(Messages.getMessage(contCorrectos + " documento ha sido firmado correctamente. No se pudo firmar " + (tamano - contCorrectos) + " documento(s)."));
                            }

                            if (contCorrectos > 1 && tamano > contCorrectos) {
                                currentGUI.showMessageDialog(Messages.getMessage(""+contCorrectos+" documentos han sido firmados correctamente. No se pudo firmar " + (tamano - contCorrectos) + " documento(s)."));
                            }
                        }
                        newDialog2.close();
                    } else if (contadorClick > 5) {

                        // While the thread is still running, the sixth press relabels the button
                        // "Salir". From the tenth press on, the dialog closes and shows the last
                        // signed file, whether or not the thread has finished.
                        taskButton.setText("Salir");

                        if (taskButton.getText() == "Salir" & contadorClick > 9) {

                            if (signedDocumentFile != null) {
                                JavaFXOpenFile.mostrarPDF(signedDocumentFile, commonValues, searchFrame, currentGUI, decode_pdf, properties, thumbnails);
                                JavaFXOpenFile.mostrarPDF(signedDocumentFile, commonValues, searchFrame, JavaFXOpenFile.actualCurrentGUI, decode_pdf, properties, thumbnails);
                            }
                            newDialog2.close();
                        }
                    }
                }
            });

            // Signs documents 1 to tamano - 1 off the JavaFX thread, building each bean the same
            // way as for the first document.
            Thread taskThread = new Thread(new Runnable() {
                public void run() {

                    double progress = 0;
                    double fraccion = (1.0) / tamano;
                    // Progress starts at one step for the document already signed. With tamano 4
                    // the step is 0.25, so progress starts at 0.25 and reaches 1.0 after the
                    // document at index 3.
                    progress += fraccion;

                    // hiloVivo is static and volatile, read by the button handler on the JavaFX
                    // thread, so the results added before it turns 1 are seen there. It becomes 1
                    // only after the loop finishes without an early return, so a failed document
                    // leaves the button in its waiting state.
                    hiloVivo = 0;
                    // Starts at 1 because index 0 was signed before the thread began.
                    for (int i = 1; i < tamano; i++) {
                        argumentos[0] = "" + arrayList.get(i).getNombre();

                        argumentos[2] = "";
                        argumentos[3] = "";

                        if (tamano > 1) {

                            String PathOld = fileParentInicial + "/" + arrayList.get(i).getNombre();
                            String PathNew = PathOld.replace("\\", "/");
                            String PathOld_new = fileParentInicial + "[F]/" + arrayList.get(i).getNombre();
                            String PathNew_new = PathOld_new.replace("\\", "/");

                            argumentos[2] = PathNew;
                            argumentos[3] = PathNew_new;

                        } else {

                            String PathOld = fileParentInicial + "/" + arrayList.get(i).getNombre();
                            String PathNew = PathOld.replace("\\", "/");
                            argumentos[2] = PathNew;
                            argumentos[3] = PathNew;//ruta_destino_pdf
                        }

                        String miCertificado = argumentos[4];
                        String rutaOrigenPDF = argumentos[2];
                        String rutaDestinoPDF = argumentos[3];

                        BeanParametrosFirma beanParametrosFirma = new BeanParametrosFirma();
                        beanParametrosFirma.setRuta_origen_pdf(rutaOrigenPDF);
                        beanParametrosFirma.setRuta_destino_pdf(rutaDestinoPDF);
                        beanParametrosFirma.setAlias_certificado(miCertificado);
                        beanParametrosFirma.setTipo_firma(tipoFirma);
                        beanParametrosFirma.setIdFirma(commonValues.getIdFirma());
                        beanParametrosFirma.setTipoFirmaXML(commonValues.getTipoFirmaXML());
                        beanParametrosFirma.setSiPages(listaPag);

                        // The same image and text offsets as the first document.
                        if (tipoFirma.equals("FIRMA_RECEPCION") || tipoFirma.equals("FIRMA_NOTIFICACION") || beanParametrosFirma.getTipoFirmaXML().equals("RECEPCION")) {

                            beanParametrosFirma.setPos_x_imagen((float) 0);
                            beanParametrosFirma.setPos_y_imagen((float) -65.00);
                            beanParametrosFirma.setPos_x_texto((float) -90.00);
                            beanParametrosFirma.setPos_y_texto((float) -28.00);
                        }

                        if (currentGUI.isTrueCheckBox()) {
                            beanParametrosFirma.setTipoFirmaLogo(2);
                        }
                        beanParametrosFirma.setFirma_visible(commonValues.isFirmaVisible());


                        BeanResultadoFirma beanResultadoFirma = new BeanResultadoFirma();
                        try {
                            // Exceptions are logged and the new empty bean is checked instead, the
                            // same as for the first document.
                            beanResultadoFirma = CreateSignature.firmarDoc(beanParametrosFirma);

                        } catch (SAXException | ParserConfigurationException | IOException | NoSuchProviderException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | FaltaPropiedadException ex) {
                            Logger.getLogger(JavaFxFirmas.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (GeneralSecurityException ex) {
                            Logger.getLogger(JavaFxFirmas.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (TransformerException ex) {
                            Logger.getLogger(JavaFxFirmas.class.getName()).log(Level.SEVERE, null, ex);
                        }

                        listaBeanResultadoFirma.add(beanResultadoFirma);

                        if (beanResultadoFirma.isEstado()) {

                            String ruta = "";

                            if (tamano > 1) {
                                ruta = fileParentInicial.replace("\\", "/") + "[F]";
                            } else {
                                ruta = fileParentInicial.replace("\\", "/");
                            }

                            String name = arrayList.get(i).getNombre();
                            String substring = name.substring(0, name.lastIndexOf('.'));
                            signedDocumentFile = new File(ruta, substring + "[F].pdf");
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                            String nombre_ = name.substring(0, name.lastIndexOf('.')) + "[F].pdf";
                            String ultima_modificacion_ = "" + sdf.format(signedDocumentFile.lastModified());
                            String tamano_ = "" + (signedDocumentFile.length() / 1000) + "Kb";
                            String fecha_creacion_ = "";
                            String firma_ = "";

                            currentGUI.agregarPdfALista(nombre_, ultima_modificacion_, tamano_, fecha_creacion_, firma_);

                            // A final copy of i for the Runnable below, since the loop variable
                            // itself cannot be captured.
                            int j = i;

                            progress += fraccion;
                            final double reportedProgress = progress;

                            // For example, the document at index 1 of 4 produces "BARRA DE
                            // PROGRESO ... 2 de 4".
                            final String titulo = "BARRA DE PROGRESO ... " + (j + 1) + " de " + tamano;

                            // Bar, label, button and title change only on the JavaFX thread.
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {

                                    progressBar.setProgress(reportedProgress);

                                    tituloBarraProgreso.setText(titulo);

                                    // Once the user has switched the button to "Salir", progress
                                    // updates no longer overwrite that label.
                                    if (taskButton.getText() != "Salir") {
                                        taskButton.setText(titulo);
                                    }
                                    newDialog2.setTitle(titulo);

                                    // The last document relabels the button "Finalizar", even over
                                    // "Salir".
                                    if (tamano == (j + 1)) {
                                        taskButton.setText("Finalizar");
                                    }

                                }
                            });

                        } else {

                            if (beanResultadoFirma.getMensaje() != null) {
                                currentGUI.showMessageDialog(Messages.getMessage("" + beanResultadoFirma.getMensaje()));
                            } else {
                                currentGUI.showMessageDialog("No se pudo realizar la firma digital.");
                            }

                            // Documents after the failing one are not attempted.
                            return;
                        }
                    }
                    hiloVivo = 1;
                }
            });
            taskThread.start();

        } else {

            // Single-document case: the signed file is shown at once and one message reports
            // success or the failure text.
            if (signedDocumentFile != null) {
                JavaFXOpenFile.mostrarPDF(signedDocumentFile, commonValues, searchFrame, currentGUI, decode_pdf, properties, thumbnails);
                JavaFXOpenFile.mostrarPDF(signedDocumentFile, commonValues, searchFrame, JavaFXOpenFile.actualCurrentGUI, decode_pdf, properties, thumbnails);

                for (int i = 0; i < tamano; i++) {

                    if(tamano == listaBeanResultadoFirma.size()){

                        if(!listaBeanResultadoFirma.get(i).isEstado()){
                            currentGUI.showMessageDialog(
                                    Messages.getMessage("" + listaBeanResultadoFirma.get(i).getMensaje()));
                            return;
                        }else {
                            // With one document this is the only success message; the branch for
                            // more than one document is not reached in this path.
                            if(((i + 1) == tamano) && tamano == 1){
                                currentGUI.showMessageDialog(Messages.getMessage("El documento ha sido firmado correctamente."));
                            }

                            if(((i + 1) == tamano) && tamano > 1){
                                currentGUI.showMessageDialog(Messages.getMessage("Los " + tamano + " documentos han sido firmados correctamente."));
                            }
                        }
                    }
                }

            }
        }

    }

/**********************************************************
 * @Metodo : mostrarCertificadosAvanza
 * @Descripción : muestra los certificados para la firma avanzada.
 **********************************************************/

    public void mostrarCertificadosAvanza(String tipoFirma,Object[] args, GUIFactory currentGUI, GUISearchWindow searchFrame, PropertiesFile properties,
                                          GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf, Values commonValues) throws KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, GeneralSecurityException{

        // Same certificate dialog as mostrarCertificados, but the page range is checked only
        // against the open document's page count, and Aceptar calls executeFirmaAvanza, which uses
        // this instance's pos_x, pos_y and paginaFirma.
        LOGGER.log(Level.INFO, "Muestra lista de certificados de firma con posición.");

        // Page count of the document in the viewer, captured when the dialog opens and used as the
        // upper bound for the page range.
        int numPages = commonValues.getPageCount();

        boolean firmaTodasPages = currentGUI.isTrueCheckBox();

        VBox vBox = new VBox();

        HBox hBox = new HBox();

        FXDialog newDialog = new FXDialog(null, Modality.APPLICATION_MODAL, vBox, 560, 400);

        String ruta_local_css = Parametros.getRuta_configuracion() + File.separator + "css" + File.separator;
        String fileFXcss = ruta_local_css + "JavaFXForms.css";

        File fileCSS = new File(fileFXcss);

        Label lblSelecPag = new Label("Opcional: seleccione las páginas a firmar/visar\ndigitalmente (por ejemplo: 1,3,5-12): ");
        TextField txtSelecPag = new TextField();
        txtSelecPag.setPadding(new Insets(8));

        if(firmaTodasPages){
            hBox.getChildren().addAll(lblSelecPag, txtSelecPag);
            hBox.setPadding(new Insets(15));
            hBox.setSpacing(10);
            hBox.setMinHeight(80);
            hBox.setAlignment(Pos.CENTER);
        }

        // solo numeros enteros
        txtSelecPag.addEventHandler(KeyEvent.KEY_TYPED, event -> {
            SoloNumerosEnteros(event);
        });


        listaCertificados = new ListView();
        listaCertificados.getStylesheets().clear();
        listaCertificados.getStylesheets().add("file:///"+fileCSS.getAbsolutePath().replace("\\", "/"));

        String nuevalinea = System.getProperty("line.separator");

        ArrayList<BeanCertificado> lista = CreateSignature.obtenerCertificados("NO_REPUDIO");

        for (int i = 0; i < lista.size(); i++) {

            listaCertificados.getItems().add(lista.get(i).getAlias() + nuevalinea + lista.get(i).getCN() + nuevalinea + "Vigencia: del " + lista.get(i).getFechaEmision() + " al " + lista.get(i).getFechaExpiracion());
        }

        button = new Button("Aceptar");

        button.setOnAction((ActionEvent event) ->
        {

            String cadenaPaginas = txtSelecPag.getText().toString();
            ArrayList<Integer> listaPag = new ArrayList<>();

            if(firmaTodasPages){
                try{
                    // The two-argument parser applies the bounds itself, so no per-PDF loop is
                    // needed here.
                    listaPag = parserListaPaginas(cadenaPaginas, numPages);

                }catch (Exception ex) {
                    currentGUI.showMessageDialog(Messages.getMessage("Error al seleccionar las páginas."));
                    Logger.getLogger(JavaFxFirmas.class.getName()).log(Level.SEVERE, null, ex);
                    return;
                }
            }

            // Parts that fail the bounds check set the message, and the whole press is refused
            // even when other parts were valid.
            if (mensajeParserListaPaginas.length() == 0) {

                certificadoSeleccionado = "";
                ObservableList nombre = listaCertificados.getSelectionModel().getSelectedItems();

                String nombreP = "" + nombre;

                int posicion = nombreP.indexOf(nuevalinea);

                if (nombre.size() != 0) {

                    int longitud = nombreP.length();
                    String certificadoSe = nombreP.substring(1, longitud - 1);

                    for (int i = 0; i < lista.size(); i++) {
                        String aliasMiCertificado = lista.get(i).getAlias();
                        String cortar = certificadoSe.substring(0, posicion - 1);
                        if (aliasMiCertificado.equals(cortar)) {
                            certificadoSeleccionado = aliasMiCertificado;
                        }
                    }

                    try {
                        // The dialog closes before signing; errors below are only logged.
                        newDialog.close();
                        executeFirmaAvanza(tipoFirma, args, currentGUI,  searchFrame,  properties, thumbnails, decode_pdf, commonValues, listaPag);
                    } catch (SAXException | ParserConfigurationException | FaltaPropiedadException | GeneralSecurityException ex) {
                        Logger.getLogger(JavaFxFirmas.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (TransformerException ex) {
                        Logger.getLogger(JavaFxFirmas.class.getName()).log(Level.SEVERE, null, ex);
                    }

                } else {
                    currentGUI.showMessageDialog(Messages.getMessage("Debe seleccionar un certificado digital."));
                }
            }else{
                currentGUI.showMessageDialog(Messages.getMessage(mensajeParserListaPaginas));
                mensajeParserListaPaginas = "";
            }
        });

        vBox.getChildren().addAll(listaCertificados,hBox, button);
        vBox.setAlignment(Pos.CENTER);
        vBox.setPadding(new Insets(15));
        vBox.setSpacing(10);

        newDialog.setTitle("LISTA DE CERTIFICADOS");
        newDialog.show();

    }

/**********************************************************
 * @Metodo : executeFirmaAvanza
 * @Descripción : ejecuta la firma con posición de un documento.
 **********************************************************/

    public void executeFirmaAvanza(String tipoFirma, Object[] args, GUIFactory currentGUI, GUISearchWindow searchFrame, PropertiesFile properties,
                                   GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf, Values commonValues,ArrayList<Integer> listaPag) throws SAXException, ParserConfigurationException, FaltaPropiedadException, GeneralSecurityException, TransformerException {

        // Signs the open PDF at the chosen position and page. On success it shows the signed file
        // on its first signed page and replaces the GUI list with it; on failure it shows the
        // result message or a default text.
        LOGGER.log(Level.INFO, "Inicia ejecución de firma con posición.");

        String[] argumentos = new String[11];

        argumentos[0] = "" + JavaFXOpenFile.file.getName();
        argumentos[1] = "_firmado";
        String PathOld = JavaFXOpenFile.file.getPath();
        String PathNew = PathOld.replace("\\", "/");
        argumentos[2] = PathNew;
        argumentos[3] = PathNew;
        certificadoSeleccionado.length();
        String cerSelec = certificadoSeleccionado;

        argumentos[4] = cerSelec;
        // Positions are stored as text in the argument array and also passed to the bean as ints
        // below.
        argumentos[5] = "" + pos_x;
        argumentos[6] = "" + pos_y;

        argumentos[7] = "0";

        try {

            String miCertificado = argumentos[4];
            // No destination path is set on the bean; the signed file is then looked up as
            // name[F].pdf beside the source.
            String rutaOrigenPDF = argumentos[2];

            BeanParametrosFirma beanParametrosFirma = new BeanParametrosFirma();
            beanParametrosFirma.setRuta_origen_pdf(rutaOrigenPDF);
            beanParametrosFirma.setAlias_certificado(miCertificado);
            beanParametrosFirma.setTipo_firma(tipoFirma);
            beanParametrosFirma.setPos_x(pos_x);
            beanParametrosFirma.setPos_y(pos_y);

            // Zero-based page index, taken from the viewer or from DlgFirmaConPosicion.
            beanParametrosFirma.setPagina_firma(paginaFirma);

            beanParametrosFirma.setIdFirma(commonValues.getIdFirma());
            beanParametrosFirma.setTipoFirmaXML(commonValues.getTipoFirmaXML());
            beanParametrosFirma.setSiPages(listaPag);

            // Reception and notification signatures get an 88 × 88 box and fixed text offsets
            // (-90, -28).
            if (tipoFirma.equals("FIRMA_RECEPCION") || tipoFirma.equals("FIRMA_NOTIFICACION") || beanParametrosFirma.getTipoFirmaXML().equals("RECEPCION")) {
                beanParametrosFirma.setAncho_firma((float) 88.00);
                beanParametrosFirma.setAlto_firma((float) 88.00);
                beanParametrosFirma.setPos_x_texto((float) -90.00);
                beanParametrosFirma.setPos_y_texto((float) -28.00);
            }
            if (currentGUI.isTrueCheckBox()) {
                beanParametrosFirma.setTipoFirmaLogo(2);
            }

            BeanResultadoFirma beanResultadoFirma = new BeanResultadoFirma();
            beanResultadoFirma = CreateSignature.firmarDoc(beanParametrosFirma);

            if (beanResultadoFirma.isEstado()) {

                String name = JavaFXOpenFile.file.getName();
                String substring = name.substring(0, name.lastIndexOf('.'));

                String ruta = (JavaFXOpenFile.file.getParent()).replace("\\", "/");

                File signedDocumentFile = new File(ruta, substring + "[F].pdf");
                // Nos marcamos la primera pag firmada.
                singleApp.numeroPaginaMostrar = UtilCore.determinarPrimeraPaginaFirmada(currentGUI.isTrueCheckBox(), paginaFirma + 1, listaPag);
                // paginaFirma + 1 turns the index back into a one-based page number for the
                // first-signed-page lookup above.
                JavaFXOpenFile.mostrarPDF(signedDocumentFile, commonValues, searchFrame, currentGUI, decode_pdf, properties, thumbnails);

                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                String nombre_ = signedDocumentFile.getName();

                String ultima_modificacion_ = "" + sdf.format(signedDocumentFile.lastModified());
                String tamano_ = "" + (signedDocumentFile.length() / 1000) + "Kb";
                String fecha_creacion_ = "";
                String firma_ = "";

                // The list is replaced by the single signed file.
                currentGUI.eliminarPdfLista();

                currentGUI.agregarPdfALista(nombre_, ultima_modificacion_, tamano_, fecha_creacion_, firma_);

                // On success the result's own message is shown, whatever its text.
                currentGUI.showMessageDialog(Messages.getMessage("" + beanResultadoFirma.getMensaje()));


            } else {
                if (beanResultadoFirma.getMensaje() != null) {
                    currentGUI.showMessageDialog(Messages.getMessage("" + beanResultadoFirma.getMensaje()));
                } else {
                    currentGUI.showMessageDialog("No se pudo realizar la firma digital.");
                }
            }

        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | UnrecoverableKeyException | NoSuchProviderException ex) {

            // These keystore and I/O errors are only logged; no dialog is shown.
            Logger.getLogger(JavaFxFirmas.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

/**********************************************************
 * @Metodo : executeFirmaAvanzada
 * @Descripción : valida el inicio de la ejecución de la firma con posición.
 **********************************************************/

    public void executeFirmaAvanzada(String tipoFirma, Object[] args, GUIFactory currentGUI, GUISearchWindow searchFrame,
                                     PropertiesFile properties, GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf, Values commonValues)
            throws NoSuchProviderException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {

        // Entry point of the positioned flow. It verifies the open file or folder like
        // executeFirmaTitular, then runs executeFirmaAvanzadaLegacy when every document is valid.
        LOGGER.log(Level.INFO, "executeFirmaAvanzada()");
        LOGGER.log(Level.INFO, "Inicia proceso de firma con posición.");

        // Si no se ha abierto un pdf.
        if (JavaFXOpenFile.file == null) {
            LOGGER.log(Level.INFO, "No se seleccionó un documento pdf.");
            currentGUI.showMessageDialog(Messages.getMessage("Debe seleccionar un documento pdf."));
            return;
        }

        File pdfFile = JavaFXOpenFile.file;

        // Nuevo verificador.
        DlgVerificadorGenerico verificador = new DlgVerificadorGenerico(getFileOrFolder(currentGUI));
        // The input is the folder when the GUI list holds more than one PDF, otherwise the file.
        verificador.show();

        if (verificador.verificacionHaSidoDetenida) {
            currentGUI.showMessageDialog(Messages.getMessage("El proceso de firma ha sido detenido."));
        } else {
            // MOSTRAR REPORTE:
            if (verificador.numeroDocsNoValidos > 0) {
                // Invalid documents lead to the report offer instead of signing.
                mostrarReporteDocsNoValidos(verificador.workerMaster, currentGUI);
            } else {
                // INICIAR FLUJO NORMAL DE FIRMA:
                try {
                    // Exceptions from the legacy flow are printed to standard error and not passed
                    // on.
                    executeFirmaAvanzadaLegacy(tipoFirma, args, currentGUI, searchFrame,
                            properties, thumbnails, decode_pdf, commonValues);
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (UnrecoverableKeyException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks whether to view the verification report and opens it if the answer is yes.
     */
    private void mostrarReporteDocsNoValidos(WorkerMaster workerMaster, GUIFactory currentGUI) {

        LogCore.d(TAG, "mostrarReporteDocsNoValidos()");

        // MENSAJE DE ALERTA
        boolean verReporte = UtilCore.muestraMensajeAlerta("Firma Perú Desktop", "Alerta", "El(Los) documento(s) tiene(n) observaciones. Presione el botón \"Aceptar\" para más información.");
        
        if (verReporte) {
            LogCore.d(TAG, "Ver reporte de verificación.");

            // Recomputes the file or folder with the same rule used for the verifier input.
            File currentFile = getFileOrFolder(currentGUI);
            mostrarReporteGenerico(currentFile, workerMaster);
        } else {
            LogCore.d(TAG, "cancelo Ver reporte de verificación.");
        }
    }

    /**
     * Folders get the bulk report built from the worker's jobs. A single file gets the report of
     * the first job's first file, so at least one job holding one file must exist.
     */
    private void mostrarReporteGenerico(File currentFile, WorkerMaster workerMaster){
        if(currentFile.isDirectory()){
            DlgVerificadorMasivo dlgVerificadorMasivo = new DlgVerificadorMasivo();
            dlgVerificadorMasivo.showDirectRerpot(currentFile, workerMaster);
            dlgVerificadorMasivo = null;
        }else{
            DlgVerificador dlgVerificador = new DlgVerificador(currentFile);
            dlgVerificador.showDirectReport(workerMaster.listJobs.get(0).getJobFiles().get(0).getReport());
            dlgVerificador = null;
        }
    }

    /**
     * More than one PDF in the GUI list means the parent folder of the open file; otherwise the
     * open file itself.
     */
    private File getFileOrFolder(GUIFactory currentGUI){
        // verificar si necesitamos el nombre de la carpeta o el archivo
        if (currentGUI.leerPdfLista().size() > 1) {
            String dirPath = JavaFXOpenFile.file.getParent();
            return new File(dirPath);
        } else {
            return JavaFXOpenFile.file;
        }
    }

/**********************************************************
 * @Metodo : executeFirmaAvanzadaLegacy
 * @Descripción : función que implementa la firma con posición.
 **********************************************************/

    private void executeFirmaAvanzadaLegacy(String tipoFirma, Object[] args, GUIFactory currentGUI, GUISearchWindow searchFrame,
                                            PropertiesFile properties, GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf, Values commonValues)
            throws NoSuchProviderException, KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {

        // Si se trata de firmar un directorio.
        if (currentGUI.leerPdfLista().size() > 1) {
            // Folder signing is delegated entirely to FirmaMasivaCore; the position dialog below
            // is not used in this case.
            LOGGER.log(Level.INFO, "Inicia proceso de firma masiva con posición.");

            String dirPath = JavaFXOpenFile.file.getParent();
            boolean checkBoxSignAllPages = currentGUI.isTrueCheckBox();
            
            // The folder and the "sign pages" flag are fixed when the core object is built.
            FirmaMasivaCore firmaMasivaCore = new FirmaMasivaCore(new File(dirPath), checkBoxSignAllPages);

            try {

                // False means the user cancelled inside the bulk flow, and nothing is reopened.
                boolean ejecutoFirmaMasiva = firmaMasivaCore.inicia(tipoFirma);

                if(ejecutoFirmaMasiva){
                    LogCore.d(TAG, "Ejecuto la firma masiva abrimos la carpeta.");
                    // The output folder's PDFs replace the GUI list and the first one is shown.
                    abrirCarpetaFirmada(firmaMasivaCore.outPath, currentGUI, commonValues, searchFrame, decode_pdf, properties, thumbnails);
                }else{
                    LogCore.d(TAG, "Se cancelo la firma masiva.");
                }

            } catch (Exception e) {
                e.printStackTrace();
                currentGUI.showMessageDialog("No se pudo realizar la firma digital.");
            }
            // Returns so the single-file steps below never run for a folder.
            return;
        }

        // Si no se ha abierto un pdf.
        if (JavaFXOpenFile.file == null) {
            LOGGER.log(Level.INFO, "No se seleccionó un documento pdf.");
            currentGUI.showMessageDialog(Messages.getMessage("Debe seleccionar un documento pdf."));
            return;
        }

        boolean firmaTodasPages = currentGUI.isTrueCheckBox();
        
        Boolean aceptoAvertencia = null;

        if(firmaTodasPages){
        	// Para tener seguridad en que se añadirá la rúbrica en todas las páginas.
        	boolean todasPagsSonUniformes = VerificarPaginasCore.todasLasPaginasSonUniformes(JavaFXOpenFile.file);
        	if( !todasPagsSonUniformes ){
				
            	String mensaje1_h = "Documento con páginas de diferentes tamaños";
            	String mensaje1_b = "El documento tiene páginas con diferentes tamaños; es probable que "
				 	+ "la firma no aparezca en alguna de las páginas que se seleccione. ¿Desea continuar con la firma digital del documento?";
            	
            	aceptoAvertencia = UtilCore.muestraConfirmacion("Advertencia", mensaje1_h, mensaje1_b);
            	
            }else{
				LogCore.d(TAG, "Todas las paginas son uniformes.");
			}
        }
        
        if (aceptoAvertencia != null && !aceptoAvertencia) {
        	LogCore.d(TAG, "Cancelo Firma del Documeto");
			return;
        }
        
        // Also read by loadFile in the viewer path.
        ruta_pdf_origen = "" + JavaFXOpenFile.file.getAbsolutePath();

        double ancho_firma = 0.00;
        double alto_firma = 0.00;

        // Signature box height and width for this signature type, passed to the position dialog.
        NodoFirma nodoFirma = UtilCore.getDimensionesFirma(tipoFirma);
        alto_firma = nodoFirma.getAlto();
        ancho_firma = nodoFirma.getAncho();

        DlgFirmaConPosicion dlgFirmaConPosicion = new DlgFirmaConPosicion(ruta_pdf_origen, alto_firma, ancho_firma);//ESTO ES PARA MOSTRAR EL CROQUIS
        dlgFirmaConPosicion.tipoFirma = tipoFirma;
        dlgFirmaConPosicion.firmarEnTodasPaginas = currentGUI.isTrueCheckBox();

        // The dialog is modal, so its result fields are read only after it closes.
        dlgFirmaConPosicion.show();// <- ES MODAL

        // A dialog closed without Aceptar only logs the cancellation.
        if (dlgFirmaConPosicion.btnAceptarPressed) {

            // Two outcomes: with cerrarAlHacerClick the dialog only picked a position and signing
            // continues through the certificate list; otherwise the dialog's own result in
            // resultadoFirma is used.
            if (dlgFirmaConPosicion.cerrarAlHacerClick) {

                LogCore.d(TAG, "Seleciono una posicion avanzada");

                LogCore.d(TAG, "currentPage-> " + dlgFirmaConPosicion.currentPage);
                LogCore.d(TAG, "xFirma-> " + dlgFirmaConPosicion.xFirma);
                LogCore.d(TAG, "yFirma-> " + dlgFirmaConPosicion.yFirma );

                try {

                    // Coordinates are cut to ints and y gets the type's correction from
                    // getFixYFirma; for example xFirma 120.7 becomes 120, and currentPage 3
                    // becomes paginaFirma 2.
                    pos_x = (int) dlgFirmaConPosicion.xFirma;
                    pos_y = (int) dlgFirmaConPosicion.yFirma + UtilCore.getFixYFirma(tipoFirma);
                    paginaFirma = dlgFirmaConPosicion.currentPage - 1;

                    // Continues through mostrarCertificadosAvanza, whose Aceptar calls
                    // executeFirmaAvanza with these fields.
                    mostrarCertificadosAvanza(tipoFirma, args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);

                } catch (Exception e) {

                    LogCore.e(TAG, "Error al mostrar los certificados");
                    e.printStackTrace();


                }
            }else{

                // Only a non-null, successful result from the dialog is shown; any other outcome
                // is logged as "not signed".
                if (dlgFirmaConPosicion.resultadoFirma != null && dlgFirmaConPosicion.resultadoFirma.isEstado()) {

                    BeanResultadoFirma beanResultadoFirma = dlgFirmaConPosicion.resultadoFirma;

                    if (beanResultadoFirma.isEstado()) {

                        String name = JavaFXOpenFile.file.getName();
                        String substring = name.substring(0, name.lastIndexOf('.'));
                        String ruta = JavaFXOpenFile.file.getParent().replace("\\", "/");
                        // The signed copy is expected beside the source under name[F].pdf.
                        File signedDocumentFile = new File(ruta, substring + "[F].pdf");

                        // Nos marcamos la primera pag firmada.
                        Integer numeroPaginaMostrar = UtilCore.determinarPrimeraPaginaFirmada(
                                dlgFirmaConPosicion.firmarEnTodasPaginas,
                                dlgFirmaConPosicion.currentPage,
                                dlgFirmaConPosicion.listPages);
                        singleApp.numeroPaginaMostrar = numeroPaginaMostrar;

                        JavaFXOpenFile.mostrarPDF(signedDocumentFile, commonValues, searchFrame, currentGUI, decode_pdf, properties, thumbnails);

                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                        String nombre_ = signedDocumentFile.getName();
                        String ultima_modificacion_ = "" + sdf.format(signedDocumentFile.lastModified());
                        String tamano_ = "" + (signedDocumentFile.length() / 1000) + "Kb";
                        String fecha_creacion_ = "";
                        String firma_ = "";

                        // The list is replaced by the signed file, then the result message is
                        // shown.
                        currentGUI.eliminarPdfLista();

                        currentGUI.agregarPdfALista(nombre_, ultima_modificacion_, tamano_, fecha_creacion_, firma_);

                        currentGUI.showMessageDialog(Messages.getMessage("" + beanResultadoFirma.getMensaje()));
                    } else {

                        if (beanResultadoFirma.getMensaje() != null) {
                            currentGUI.showMessageDialog(Messages.getMessage("" + beanResultadoFirma.getMensaje()));
                        } else {
                            currentGUI.showMessageDialog("No se pudo realizar la firma digital.");
                        }
                    }

                } else {//Si no se firma los docs
                    LogCore.d(TAG, "No se firmo el doc.");
                }
            }
        }else{
            LogCore.d(TAG, "Cancelo la operacion");
        }
    }

    private void abrirCarpetaFirmada(String outPath, GUIFactory currentGUI, Values commonValues, GUISearchWindow searchFrame, PdfDecoderInt decode_pdf,
                                     PropertiesFile properties, GUIThumbnailPanel thumbnails){
        // Lists the PDFs of the bulk output folder in the GUI.
        LogCore.d(TAG, "abrirCarpetaFirmada()->" + outPath);
        listarPdfs(new File(outPath).getAbsolutePath(), currentGUI, commonValues, searchFrame, decode_pdf, properties, thumbnails);
    }

    public static void listarPdfs(String rutaAbsoluta, GUIFactory currentGUI, Values commonValues, GUISearchWindow searchFrame, PdfDecoderInt decode_pdf,
                                  PropertiesFile properties, GUIThumbnailPanel thumbnails) {

        // Replaces the GUI list with the non-empty PDFs found in the folder and shows the first
        // one. The path must name a readable directory, since listFiles would otherwise return
        // null.
        String path = rutaAbsoluta;
        ArrayList<File> listaPdfs = new ArrayList<>();
        File folder = new File(path);
        File[] listOfFiles = folder.listFiles();

        // File.listFiles gives no guaranteed order, so the file shown first depends on that order.
        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].isFile()) {

                String fileNombre = listOfFiles[i].getName();

                // Any regular file without a ".pdf" suffix, in any letter case, aborts the listing
                // before the GUI list is cleared. Subfolders are skipped by the isFile check
                // above.
                if (!fileNombre.toUpperCase().endsWith(".PDF")) {
                    currentGUI.showMessageDialog(Messages.getMessage("Todos los documentos deben ser PDFs."));
                    return;
                }

                // Zero-length files are left out.
                if (listOfFiles[i].length() > 0) {
                    listaPdfs.add(listOfFiles[i]);
                }

            }
        }

        currentGUI.eliminarPdfLista();

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        for (int j = 0; j < listaPdfs.size(); j++) {
            currentGUI.agregarPdfALista(
                    "" + listaPdfs.get(j).getName(),
                    "" + sdf.format(listaPdfs.get(j).lastModified()),
                    "" + (listaPdfs.get(j).length() / 1000) + "Kb",
                    "",
                    "");

        }

        // Nothing is shown when no PDF qualified, though the list has already been emptied.
        if (listaPdfs.size() > 0) {
            JavaFXOpenFile.mostrarPDF(listaPdfs.get(0), commonValues, searchFrame, currentGUI, decode_pdf, properties, thumbnails);
        }
    }



/**********************************************************
 * @Metodo : fixAltoFirma
 * @Descripción : metodo para obtener el ajuste del alto de la firma.
 **********************************************************/

    public double fixAltoFirma(String tipoFirma) {

        // Returns a height correction for the signature type: -8 for FIRMA_TITULAR, -20 for
        // VISTO_BUENO, and 0 for the reception types and any other string. A null type throws in
        // the switch.
        double fixAlto = 0;

        switch (tipoFirma) {

            case "FIRMA_TITULAR":
                fixAlto = -8;
                break;
            case "VISTO_BUENO":
                fixAlto = -20.00;
                break;
            case "FIRMA_RECEPCION":
                fixAlto = 0.00;
                break;
            case "FIRMA_NOTIFICACION":
                fixAlto = 0.00;
                break;
        }

        return fixAlto;
    }

/**********************************************************
 * @Metodo : fixAnchoFirma
 * @Descripción :metodo para saber la posición en x de la firma.
 **********************************************************/

    public double fixAnchoFirma(String tipoFirma) {

        // Returns an x correction for the signature type: -27 for FIRMA_TITULAR, -10 for
        // VISTO_BUENO, and 0 for the reception types and any other string. A null type throws in
        // the switch.
        double fixAncho = 0;

        switch (tipoFirma) {

            case "FIRMA_TITULAR":
                fixAncho = -27.00;
                break;
            case "VISTO_BUENO":
                fixAncho = -10.00;
                break;
            case "FIRMA_RECEPCION":
                fixAncho = 0.00;
                break;
            case "FIRMA_NOTIFICACION":
                fixAncho = 0.00;
                break;
        }
        return fixAncho;
    }

/**********************************************************
 * @Metodo : mostrarVisorFirmaAvanzada
 * @Descripción :método que muestra la ventana con el documento pdf para elegir la posición de la firma.
 **********************************************************/

    public void mostrarVisorFirmaAvanzada(String tipoFirma, Object[] args, GUIFactory currentGUI, GUISearchWindow searchFrame, PropertiesFile properties,
                                          GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf, Values commonValues) throws FileNotFoundException, IOException {

        // Builds the position-picking viewer: a Pagination that renders pages asynchronously, with
        // a canvas over it for clicks, and an Aceptar button that moves on to the certificate
        // list. The PDF at ruta_pdf_origen is loaded last, once the dialog is showing.
        LOGGER.log(Level.INFO, "Muestra visor para firma con posición.");

        // Kept in fields so that updateImage, running on the loader thread, can size the signature
        // box.
        tipoFirmaJavaFxFirmas = tipoFirma;
        commonValuesJavaFxFirmas = commonValues;

        // The executor must exist before loadFile or any page render submits work to it.
        createAndConfigureImageLoadService();
        createAndConfigureFileChooser();
        //JAVAFX:
        pagination = new Pagination();
        pagination.setMinSize(422, 640);

        currentFile = new SimpleObjectProperty<>();

        // image view to show the loaded page
        currentImage = new SimpleObjectProperty<>();
        scroller = new ScrollPane();
        scroller.setPannable(true);
        // The same ScrollPane shows each rendered page, swapping in the newest ImageView through
        // the binding.
        scroller.contentProperty().bind(currentImage);


        // the zoom property
        zoom = new SimpleDoubleProperty(1);
        // Every zoom change re-renders the page the pagination is currently on.
        zoom.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable,
                                Number oldValue, Number newValue) {
                updateImage(pagination.getCurrentPageIndex());
            }
        });

        // Bindings and page factory are set up before loadFile, so setting currentFile immediately
        // updates the page count and triggers rendering of page 0.
        bindPaginationToCurrentFile();
        createPaginationPageFactory();

        button3 = new Button("Aceptar");
        button3.setAlignment(Pos.BOTTOM_CENTER);
        button3.setOnAction((ActionEvent event) ->
        {

            // (0, 0) is the starting value and means no click yet. A click at the canvas origin
            // also computes (0, 0) and is refused the same way.
            if (pos_x == 0 && pos_y == 0) {
                currentGUI.showMessageDialog(Messages.getMessage("Debe seleccionar una posición para la firma digital."));
            } else {
                try {

                    // The chosen pos_x, pos_y and paginaFirma stay in this instance for
                    // executeFirmaAvanza.
                    newDialog.close();
                    mostrarCertificadosAvanza(tipoFirma, args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                } catch (KeyStoreException | NoSuchProviderException | IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException ex) {
                    Logger.getLogger(JavaFxFirmas.class.getName()).log(Level.SEVERE, null, ex);
                } catch (GeneralSecurityException ex) {
                    Logger.getLogger(JavaFxFirmas.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        // Page size in PDF units from the decoder, divided by the GUI's scaling.
        double ancho_pdf = decode_pdf.getPDFWidth() / currentGUI.getScaling();
        double alto_pdf = decode_pdf.getPDFHeight() / currentGUI.getScaling();

        group = new Group();

        // The canvas gets the same width as the rendered image. An A4 page, 595.32 × 841.92, gives
        // factor_visor 0.7 and a 416.7 × 589.3 canvas.
        double factor_visor_x = ancho_pdf / ancho_A4;
        double factor_visor = factor_visor_x;
        factor_visor = 0.7 / factor_visor_x;

        canvas = new Canvas(ancho_pdf * factor_visor, alto_pdf * factor_visor);
        gc = canvas.getGraphicsContext2D();
        // The canvas is added after the pagination, so it is drawn on top of the page image.
        group.getChildren().addAll(pagination, canvas);

        // The handlers sit on the group, so click coordinates are relative to it, with the canvas
        // at its origin.
        group.setOnMouseClicked(mouseClick); //Se arma la grafica en el canvas con los objetos
        group.setOnMouseMoved(mouseMove);

        borderPane = new BorderPane();

        VBox vBoxBoton = new VBox();
        vBoxBoton.getChildren().addAll(button3);
        vBoxBoton.setAlignment(Pos.CENTER);
        vBoxBoton.setPadding(new Insets(5));
        borderPane.setTop(vBoxBoton);
        borderPane.setCenter(group);

        newDialog = new FXDialog(null, Modality.APPLICATION_MODAL, borderPane, 520, 720);

        // The first matching pair of tipoFirma and tipoFirmaXML picks the title; after that
        // tipoFirmaXML alone decides, and the generic title is the fallback.
        if (tipoFirma == "FIRMA_TITULAR" && commonValues.tipoFirmaXML.equals("ESTANDAR")) {
            newDialog.setTitle("FIRMA TITULAR CON POSICIÓN");
        } else if (tipoFirma == "VISTO_BUENO" && commonValues.tipoFirmaXML.equals("VISTO")) {
            newDialog.setTitle("VISTO BUENO CON POSICIÓN");
        } else if (tipoFirma == "FIRMA_RECEPCION" && commonValues.tipoFirmaXML.equals("RECEPCION")) {
            newDialog.setTitle("FIRMA RECEPCIÓN CON POSICIÓN");
        } else if (tipoFirma == "FIRMA_NOTIFICACION" && commonValues.tipoFirmaXML.equals("RECEPCION")) {
            newDialog.setTitle("FIRMA DE NOTIFICACIÓN CON POSICIÓN");
        } else if (commonValues.tipoFirmaXML.equals("ESTANDAR")) {
            newDialog.setTitle("FIRMA ESTANDAR CON POSICIÓN");
        } else if (commonValues.tipoFirmaXML.equals("VISTO")) {
            newDialog.setTitle("VISTO CON POSICIÓN");
        } else if (commonValues.tipoFirmaXML.equals("NUMERADA")) {
            newDialog.setTitle("FIRMA NUMERADA CON POSICIÓN");
        } else if (commonValues.tipoFirmaXML.equals("RECEPCION")) {
            newDialog.setTitle("FIRMA RECEPCION CON POSICIÓN");
        } else {
            newDialog.setTitle("FIRMA CON POSICIÓN");
        }

        newDialog.show();
        // The loader's thread ends when the dialog closes.
        newDialog.getDialog().addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> imageLoadService.shutdown());

        // loadFile reaches the root through pagination.getScene(), so it runs after the pagination
        // has been placed in the shown dialog.
        loadFile();


    }

/**********************************************************
 * @Metodo : verificarFirmas
 * @Descripción :verifica las firmas ingresadas con anterioridad en el pdf.
 **********************************************************/

    public static BeanVerificacionFirmas verificarFirmas() throws IOException, GeneralSecurityException, TSPException, CertificateVerificationException {

        // Returns null when no PDF is open; otherwise it passes a two-slot argument array, holding
        // a password field and the file's absolute path, to VerificadorDeFirmas.
        BeanVerificacionFirmas beanVerificacionFirmas = null;

        if (JavaFXOpenFile.file == null) {
            return beanVerificacionFirmas;
        }

        VerificadorDeFirmas verificadorDeFirmas = new VerificadorDeFirmas();

        String contrasena = "";
        String ubicacion_pdf = JavaFXOpenFile.file.getAbsolutePath();
        String argumentos[] = new String[2];
        argumentos[0] = contrasena;
        argumentos[1] = ubicacion_pdf;

        beanVerificacionFirmas = verificadorDeFirmas.verificarFirmas(argumentos);

        return beanVerificacionFirmas;

    }

    /**
     * Prints "Enter" to standard output.
     */
    public void onEnter(java.awt.event.ActionEvent ae) {
        System.out.println("Enter");
    }

    public static void mostrarCertificadosVB(Object[] args, GUIFactory currentGUI, GUISearchWindow searchFrame, PropertiesFile properties,
                                             GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf, Values commonValues)
            throws KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
    }

    public static void executeVB(Object[] args, GUIFactory currentGUI, GUISearchWindow searchFrame, PropertiesFile properties,
                                 GUIThumbnailPanel thumbnails, PdfDecoderInt decode_pdf, Values commonValues)
            throws NoSuchProviderException, FaltaPropiedadException, SAXException, ParserConfigurationException, GeneralSecurityException, TransformerException {

        // Signs every listed PDF with the VISTO_BUENO type on the calling thread. The first
        // failure stops the run and leaves the GUI list unchanged; after full success the list is
        // rebuilt with [F] names.
        String[] argumentos = new String[11];

        ArrayList<BeanFirmaMasivaPDF> arrayList = currentGUI.leerPdfLista();
        int tamano = 0;
        tamano = arrayList.size();

        // Drops the first and last characters of the stored alias, so "[ABC]" becomes "ABC". A
        // value shorter than two characters makes substring throw.
        int longitud = certificadoSeleccionado.length();
        String cerSelec = certificadoSeleccionado.substring(1, longitud - 1);

        try {
            argumentos[1] = "[F]";
            argumentos[4] = cerSelec;
            argumentos[5] = "0";
            argumentos[6] = "0";
            argumentos[7] = "0";

            // Batch output goes to the parent folder plus "[F]", as in executeFirma.
            if (tamano > 1) {

                File newDirectorio = new File("" + JavaFXOpenFile.file.getParent() + "[F]");

                String newDirectorioRaiz = JavaFXOpenFile.file.getParent() + "[F]";
                newDirectorioRaiz = newDirectorioRaiz.replace("\\", "/");

                newDirectorio = new File(newDirectorioRaiz);
                newDirectorio.mkdir();
            }

            ProgressBar bar = new ProgressBar(0);
            bar.setPrefSize(200, 24);

            // A fixed animation that moves the bar to 0.5 after 2 s and 1 after 8 s, independent
            // of how many documents are done.
            Timeline task = new Timeline(
                    new KeyFrame(Duration.ZERO, new KeyValue(bar.progressProperty(), 0)),
                    new KeyFrame(Duration.seconds(2), new KeyValue(bar.progressProperty(), 0.5)),
                    new KeyFrame(Duration.seconds(8), new KeyValue(bar.progressProperty(), 1)));

            VBox layout = new VBox(10);
            layout.getChildren().setAll(bar);
            layout.setPadding(new Insets(10));
            layout.setAlignment(Pos.CENTER);

            FXDialog newDialog2 = new FXDialog(null, Modality.APPLICATION_MODAL, layout, 250, 100);
            newDialog2.setTitle("BARRA DE PROGRESO");

            for (int i = 0; i < tamano; i++) {
                // The animation starts from the beginning when the second document begins.
                if (i == 1) {
                    System.out.println("Contador i : " + i);
                    task.playFromStart();
                }

                argumentos[0] = "" + arrayList.get(i).getNombre();

                argumentos[2] = "";
                argumentos[3] = "";

                if (tamano > 1) {

                    String PathOld = JavaFXOpenFile.file.getParent() + "/" + arrayList.get(i).getNombre();
                    String PathNew = PathOld.replace("\\", "/");
                    String PathOld_new = JavaFXOpenFile.file.getParent() + "[F]/" + arrayList.get(i).getNombre();
                    String PathNew_new = PathOld_new.replace("\\", "/");

                    argumentos[2] = PathNew;
                    argumentos[3] = PathNew_new;
                } else {

                    String PathOld = JavaFXOpenFile.file.getParent() + "/" + arrayList.get(i).getNombre();
                    String PathNew = PathOld.replace("\\", "/");
                    argumentos[2] = PathNew;
                    argumentos[3] = PathNew;
                }

                String miCertificado = argumentos[4];
                String rutaOrigenPDF = argumentos[2];

                BeanParametrosFirma beanParametrosFirma = new BeanParametrosFirma();
                beanParametrosFirma.setRuta_origen_pdf(rutaOrigenPDF);
                beanParametrosFirma.setRuta_destino_pdf(argumentos[3]);
                beanParametrosFirma.setAlias_certificado(miCertificado);
                // The type is always VISTO_BUENO here, whatever the caller selected elsewhere.
                beanParametrosFirma.setTipo_firma("VISTO_BUENO");

                if (currentGUI.isTrueCheckBox()) {
                    beanParametrosFirma.setTipoFirmaLogo(2);
                }

                BeanResultadoFirma beanResultadoFirma = new BeanResultadoFirma();
                beanResultadoFirma = CreateSignature.firmarDoc(beanParametrosFirma);
                // A failure stops the run, as in executeFirma, and leaves the list as it was.
                if (!beanResultadoFirma.isEstado()) {
                    currentGUI.showMessageDialog(Messages.getMessage("" + beanResultadoFirma.getMensaje()));
                    return;
                }
            }

        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | UnrecoverableKeyException | NoSuchProviderException ex) {
            // A document that can't be signed stops the run like a failed result: the list stays.
            Logger.getLogger(JavaFxFirmas.class.getName()).log(Level.SEVERE, null, ex);
            currentGUI.showMessageDialog("No se pudo realizar la firma digital.");
            return;
        }

        // Output folder, matching the paths used in the loop.
        String ruta = "";

        if (tamano > 1) {
            ruta = JavaFXOpenFile.file.getParent().replace("\\", "/") + "[F]";
        } else {
            ruta = JavaFXOpenFile.file.getParent().replace("\\", "/");
        }

        // The file shown is derived from the open file's name, not from an entry of the signed
        // list.
        String name = JavaFXOpenFile.file.getName();

        String substring = name.substring(0, name.lastIndexOf('.'));

        File signedDocumentFile = new File(ruta, substring + "[F].pdf");
        JavaFXOpenFile.mostrarPDF(signedDocumentFile, commonValues, searchFrame, currentGUI, decode_pdf, properties, thumbnails);
        currentGUI.eliminarPdfLista();

        // Each entry becomes name[F].pdf with empty date, size, creation and signature fields.
        for (int i = 0; i < tamano; i++) {
            String nombre_ini = arrayList.get(i).getNombre();
            String nombre_ = nombre_ini.substring(0, nombre_ini.lastIndexOf('.')) + "[F].pdf";

            new File(ruta, substring + "[F].pdf");

            String ultima_modificacion_ = "";
            String tamano_ = "";
            String fecha_creacion_ = "";
            String firma_ = "";

            currentGUI.agregarPdfALista(nombre_, ultima_modificacion_, tamano_, fecha_creacion_, firma_);
        }
    }

    /**
     * Mouse-move handler on the group; it does nothing.
     */
    EventHandler<MouseEvent> mouseMove = new EventHandler<MouseEvent>() {

        @Override
        public void handle(MouseEvent mouseEvent) {
        }
    };

    // Dibuja el recuadro de la firma donde se hizo clic (ajustado a los bordes del canvas) y calcula su posición en el PDF.
    EventHandler<MouseEvent> mouseClick = new EventHandler<MouseEvent>() {

        @Override
        public void handle(MouseEvent mouseEvent) {

            double ancho_canvas = canvas.getWidth();
            // The height is cut to an int, so the bottom edge sits on a whole pixel.
            double alto_canvas =(int) canvas.getHeight();

            // Only one box is shown at a time: the previous one is erased before drawing.
            gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
            gc.setFill(Color.CYAN);
            double pos_x_mouse = mouseEvent.getX();
            double pos_y_mouse = mouseEvent.getY();
            // A click near the bottom-right corner pins the box into the corner. On a 416.7 × 589
            // canvas with a 108 × 27 box, a click at (400, 580) draws at (308.7, 562) and gives
            // pos_x = (int)(308.7 × 1.42) = 438 and pos_y = (int)(562 × 1.42) = 798 when
            // factor_pdf_x is 1.
            if(pos_x_mouse>ancho_canvas-longitud_logo_x & pos_y_mouse>alto_canvas-longitud_logo_y){
                gc.fillRect(ancho_canvas-longitud_logo_x, alto_canvas-longitud_logo_y, longitud_logo_x, longitud_logo_y);
                pos_x=(int)((ancho_canvas-longitud_logo_x)*1.42*factor_pdf_x);
                pos_y=(int)((alto_canvas-longitud_logo_y)*1.42*factor_pdf_x);

            }else{
                // Past the right edge only: x is pinned and y follows the mouse.
                if(pos_x_mouse>ancho_canvas-longitud_logo_x){
                    gc.fillRect(ancho_canvas-longitud_logo_x, mouseEvent.getY(), longitud_logo_x, longitud_logo_y);
                    pos_x=(int)((ancho_canvas-longitud_logo_x)*1.42*factor_pdf_x);
                    pos_y=(int)((mouseEvent.getY())*1.42*factor_pdf_x);

                }else if(pos_y_mouse>alto_canvas-longitud_logo_y){
                    gc.fillRect(mouseEvent.getX(), alto_canvas-longitud_logo_y, longitud_logo_x, longitud_logo_y);
                    pos_x=(int)((mouseEvent.getX())*1.42*factor_pdf_x);
                    pos_y=(int)((alto_canvas-longitud_logo_y)*1.42*factor_pdf_x);

                }else{
                    gc.fillRect(mouseEvent.getX(), mouseEvent.getY(), longitud_logo_x, longitud_logo_y);
                    // Free placement: a click at (100, 200) with factor_pdf_x 1 gives (142, 284).
                    pos_x=(int)((mouseEvent.getX())*1.42*factor_pdf_x);
                    pos_y=(int)((mouseEvent.getY())*1.42*factor_pdf_x);
                }
            }

        }
    };

    private void createAndConfigureImageLoadService() {
        // One daemon thread, so loads and renders run in order and do not keep the JVM running
        // after the windows close.
        imageLoadService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    private void createAndConfigureFileChooser() {
        // Starts in the user's home folder and filters to .pdf and .PDF.
        fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(Paths.get(System.getProperty("user.home")).toFile());
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf", "*.PDF"));
    }

    private void bindPaginationToCurrentFile() {
        // A newly loaded file resets the pager to page 0.
        currentFile.addListener(new ChangeListener<PDFFile>() {
            @Override
            public void changed(ObservableValue<? extends PDFFile> observable, PDFFile oldFile, PDFFile newFile) {
                if (newFile != null) {
                    pagination.setCurrentPageIndex(0);
                }
            }
        });
        // The binding registers currentFile in its initializer, so every change recomputes the
        // page count, which is 0 while no file is loaded.
        pagination.pageCountProperty().bind(new IntegerBinding() {
            {
                super.bind(currentFile);
            }

            @Override
            protected int computeValue() {
                return currentFile.get() == null ? 0 : currentFile.get().getNumPages();
            }
        });
        // The pager stays disabled until a file is loaded.
        pagination.disableProperty().bind(Bindings.isNull(currentFile));
    }

    private void createPaginationPageFactory() {
        // For a valid zero-based index the factory starts an asynchronous render and returns the
        // shared scroller at once; the image appears when the task finishes. Other indices, or no
        // file, give null.
        pagination.setPageFactory(new Callback<Integer, Node>() {
            @Override
            public Node call(Integer pageNumber) {
                if (currentFile.get() == null) {
                    return null;
                }
                if (pageNumber < currentFile.get().getNumPages() && pageNumber >= 0) {
                    updateImage(pageNumber);
                    return scroller;
                }
                return null;
            }
        });
    }

    private void loadFile() {
        // Reads the whole PDF into one heap buffer on the loader thread, then hands the PDFFile to
        // currentFile on the JavaFX thread.
        final File file = new File(ruta_pdf_origen);
        if (file != null) {
            final Task<PDFFile> loadFileTask = new Task<PDFFile>() {
                @Override
                protected PDFFile call() throws Exception {
                    try (RandomAccessFile raf = new RandomAccessFile(file, "r");
                         FileChannel channel = raf.getChannel()) {
                        // Se lee el archivo por partes mapeadas en memoria y se copia a un único buffer.
                        int tamanoParte = 40000000;
                        // Chunks are 40,000,000 bytes. For a
                        // 100,000,000-byte file, numeroPartes is 2, mapped at offsets 0 and
                        // 40,000,000, followed by a final part of 20,000,000 bytes at offset
                        // 80,000,000. When the size is an exact multiple, the final map has length
                        // 0 and adds nothing.
                        long total = channel.size();
                        // The whole file is copied into one heap buffer sized by an int, and the
                        // offsets i * tamanoParte are int arithmetic. The casts hold only for files
                        // smaller than Integer.MAX_VALUE bytes.
                        int intTotal = (int) total;
                        long numeroPartes = total / tamanoParte;
                        int intNumeroPartes = (int) numeroPartes;
                        long parteFinal = total - numeroPartes * tamanoParte;
                        int intParteFinal = (int) parteFinal;
                        ByteBuffer buffer = ByteBuffer.allocate(intTotal);
                        if (intNumeroPartes > 0) {
                            for (int i = 0; i < intNumeroPartes; i++) {
                                // Each full part is mapped at offset i × tamanoParte and appended
                                // to the buffer in file order.
                                ByteBuffer bufferParcial = channel.map(FileChannel.MapMode.READ_ONLY, i * tamanoParte, tamanoParte);
                                bufferParcial.rewind();
                                buffer.put(bufferParcial);
                            }
                        }
                        ByteBuffer bufferParcial = channel.map(FileChannel.MapMode.READ_ONLY, intNumeroPartes * tamanoParte, intParteFinal);
                        bufferParcial.rewind();
                        buffer.put(bufferParcial);
                        // Rewound so that PDFFile reads from the first byte.
                        buffer.rewind();
                        channel.close();
                        raf.close();
                        return new PDFFile(buffer);
                    }
                }
            };
            // Task handlers run on the JavaFX thread, so currentFile and the UI can be touched
            // here.
            loadFileTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent event) {
                    pagination.getScene().getRoot().setDisable(false);
                    final PDFFile pdfFile = loadFileTask.getValue();
                    // Setting the property resets the pager to page 0 and updates its page count,
                    // which renders the first page.
                    currentFile.set(pdfFile);
                }
            });
            loadFileTask.setOnFailed(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent event) {
                    pagination.getScene().getRoot().setDisable(false);
                    // The details view in the error dialog shows the task's stack trace.
                    showErrorMessage("No es posible cargar el PDF  " + file.getName(), loadFileTask.getException());
                }
            });
            // The whole dialog is disabled until the load succeeds or fails.
            pagination.getScene().getRoot().setDisable(true);
            imageLoadService.submit(loadFileTask);
        }
    }

    private void updateImage(final int pageNumber) {
        // Renders one page on the loader thread. It also updates paginaFirma, the page-scale
        // fields and the signature box size, so the last page rendered is the page signed.
        final Task<ImageView> updateImageTask = new Task<ImageView>() {
            @Override
            protected ImageView call() throws Exception {
                // Pagination indices start at 0 and PDFPage numbers at 1, hence the + 1.
                PDFPage page = currentFile.get().getPage(pageNumber + 1);
                paginaFirma = pageNumber;
                Rectangle2D bbox = page.getBBox();
                actualPageWidth = bbox.getWidth();
                actualPageHeight = bbox.getHeight();
                // Example: a Letter page 612 wide gives factor_pdf_x = 612 / 595.32 ≈ 1.0247 and
                // factor_pdf ≈ 0.683, so the image is still (int)(612 × 0.683) = 416 pixels wide.
                factor_pdf_x = actualPageWidth / ancho_A4;
                currentPageDimensions = new PageDimensions(actualPageWidth, actualPageHeight);
                factor_pdf = 0.7 / factor_pdf_x;
                int width = (int) (actualPageWidth * factor_pdf);
                int height = (int) (actualPageHeight * factor_pdf);
                Image awtImage = page.getImage(width, height, bbox, null, true, true);
                // The AWT image is drawn into an RGB BufferedImage so that SwingFXUtils can
                // convert it to a JavaFX image.
                BufferedImage buffImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                buffImage.createGraphics().drawImage(awtImage, 0, 0, null);
                javafx.scene.image.Image image = SwingFXUtils.toFXImage(buffImage, null);
                ImageView imageView = new ImageView(image);
                imageView.setPreserveRatio(true);

                // Tamaño del recuadro de la firma según el tipo de firma.
                if (tipoFirmaJavaFxFirmas != "FIRMA_TITULAR" && !commonValuesJavaFxFirmas.tipoFirmaXML.equals("ESTANDAR")) {
                    // Box sizes shrink as the page grows relative to 595.32. For tipoFirmaXML
                    // "NUMERADA" on that Letter page the box is (int)(280 / 1.0247) = 273 by
                    // (int)(78 / 1.0247) = 76; at factor 1 it is 280 × 78.
                    if (tipoFirmaJavaFxFirmas != "VISTO_BUENO" && !commonValuesJavaFxFirmas.tipoFirmaXML.equals("VISTO")) {
                        if (tipoFirmaJavaFxFirmas != "FIRMA_RECEPCION" && !tipoFirmaJavaFxFirmas.equals("FIRMA_NOTIFICACION")
                                && !commonValuesJavaFxFirmas.tipoFirmaXML.equals("RECEPCION")) {
                            if (commonValuesJavaFxFirmas.tipoFirmaXML.equals("NUMERADA")) {
                                longitud_logo_x = (int) (280.0 / factor_pdf_x);
                                longitud_logo_y = (int) (78.0 / factor_pdf_x);
                            } else {
                                longitud_logo_x = (int) (108.0 / factor_pdf_x);
                                longitud_logo_y = (int) (27.0 / factor_pdf_x);
                            }
                        } else {
                            // Reception and notification types use a 58 × 50 box before scaling.
                            longitud_logo_x = (int) (58.0 / factor_pdf_x);
                            longitud_logo_y = (int) (50.0 / factor_pdf_x);
                        }
                    } else {
                        longitud_logo_x = (int) (58.0 / factor_pdf_x);
                        longitud_logo_y = (int) (50.0 / factor_pdf_x);
                    }
                } else {
                    // The titular or ESTANDAR case uses a 108 × 27 box before scaling.
                    longitud_logo_x = (int) (108.0 / factor_pdf_x);
                    longitud_logo_y = (int) (27.0 / factor_pdf_x);
                }
                return imageView;
            }
        };
        updateImageTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                pagination.getScene().getRoot().setDisable(false);
                // Setting the property swaps the scroller's content through the binding.
                currentImage.set(updateImageTask.getValue());
            }
        });
        updateImageTask.setOnFailed(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                pagination.getScene().getRoot().setDisable(false);
                // A failed render is only printed; the previous image stays on screen.
                updateImageTask.getException().printStackTrace();
            }
        });
        // Input is blocked while the page renders, so clicks cannot land on a half-updated page.
        pagination.getScene().getRoot().setDisable(true);
        imageLoadService.submit(updateImageTask);
    }

    private void showErrorMessage(String message, Throwable exception) {
        // Undecorated window owned by the viewer. It shows the short message, plus the stack trace
        // only while "Details:" is expanded, and resizes each time the section opens or closes.
        final Stage dialog = new Stage();
        dialog.initOwner(pagination.getScene().getWindow());
        dialog.initStyle(StageStyle.UNDECORATED);
        final VBox root = new VBox(10);
        root.setPadding(new Insets(10));
        StringWriter errorMessage = new StringWriter();
        // The full stack trace is captured as text for the details label.
        exception.printStackTrace(new PrintWriter(errorMessage));
        final Label detailsLabel = new Label(errorMessage.toString());
        TitledPane details = new TitledPane();
        details.setText("Details:");
        Label briefMessageLabel = new Label(message);
        final HBox detailsLabelHolder = new HBox();

        Button closeButton = new Button("Aceptar");
        closeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                dialog.hide();
            }
        });
        HBox closeButtonHolder = new HBox();
        closeButtonHolder.getChildren().add(closeButton);
        closeButtonHolder.setAlignment(Pos.CENTER);
        closeButtonHolder.setPadding(new Insets(5));
        root.getChildren().addAll(briefMessageLabel, details, detailsLabelHolder, closeButtonHolder);
        details.setExpanded(false);
        details.setAnimated(false);

        details.expandedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    detailsLabelHolder.getChildren().add(detailsLabel);
                } else {
                    detailsLabelHolder.getChildren().remove(detailsLabel);
                }
                dialog.sizeToScene();
            }
        });
        final Scene scene = new Scene(root);
        dialog.setScene(scene);
        dialog.show();
    }

    // solo permite digitos, comas y guiones
    public static void SoloNumerosEnteros(KeyEvent keyEvent) {
        // Consumes every typed character other than a digit, comma or hyphen. An event with an
        // empty character string throws on charAt(0), and the empty catch lets it pass. Only
        // KEY_TYPED events are filtered, so the parsers can still receive other characters.
        try {
            char key = keyEvent.getCharacter().charAt(0);
            if (!Character.isDigit(key) && key != ',' && key != '-') {
                keyEvent.consume();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Width and height of the last rendered page; toString gives one decimal place each, for
     * example [595.3, 841.9].
     */
    private class PageDimensions {

        private double width;
        private double height;

        PageDimensions( double width, double height ) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return String.format("[%.1f, %.1f]", width, height);
        }

    }

}
