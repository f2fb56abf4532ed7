/*
 * Shows a modal dialog that signs every valid PDF in one folder with the same certificate, page
 * and relative position, and writes the results to a sibling folder. show() loads the FXML layout,
 * finds the controls and wires their events, then blocks until the stage closes. When the stage is
 * shown, iniciaDocumentos fills the combo box and the parallel lists of files. The position dialog
 * may change the shared posInicialEnPorcenjate and currentPage. iniciaFirmaMultiple then asks for
 * a certificate and runs a background Task that calls signFile for each file in listaArchivos
 * order, adding skipped files to listDocNoFirmados and reporting progress through bound controls.
 */
package gob.pe.galrarel.views;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import com.galrarel.firmaperu.pdfviewercore.core.PdfRenderCore;
import com.galrarel.firmaperu.viewer.bean.NodoFirma;
import com.galrarel.firmaperu.viewer.bean.Punto;
import com.galrarel.firmaperu.viewer.commands.javafx.DlgFirmaConPosicion;
import org.jpedal.examples.viewer.gui.SwingCursor;

import gob.pe.galrarel.core.SignCore;
import gob.pe.galrarel.utils.UtilCore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.image.WritableImage;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import javax.imageio.ImageIO;

import pe.gob.galrarel.firma.pe.bean.BeanResultadoFirma;

public class DlgFirmaMasiva {

    /**
     * Tag passed to every LogCore call in this class.
     */
    public static String TAG = "DlgFirmaMasiva";

    private File dirPath = null;

    Stage stage;
    Parent root;
    /**
     * Scene height and width; show() also uses them as the stage's maximum size, with 20 extra
     * pixels of height.
     */
    double h = 510;
    double w = 660;
    /**
     * Valid PDFs in folder order, filled by iniciaDocumentos; the signing task walks this list and
     * the combo box shows the same nodes.
     */
    List<NodoArchivo> listaArchivos = null;

    /**
     * Order number of the document picked in the combo box, matched against
     * NodoArchivo.numeroOrden by getArchivoSeleccionado.
     */
    int numeroOrdenArchivoSeleccionado;
    String tipoFirma;
    /**
     * Signature position as percentages of page width and height; starts from
     * UtilCore.getPosInicial and is overwritten in place when the position dialog is accepted.
     */
    Punto posInicialEnPorcenjate;

    /**
     * Names of files skipped because their signature position could not be calculated or their
     * signing failed.
     */
    List<String> listDocNoFirmados = new ArrayList<>();
    /**
     * Absolute paths of the same files as listaArchivos, handed to the position and certificate
     * dialogs.
     */
    List<String> listFilesForSign = new ArrayList<>();
    /**
     * Start and end times in milliseconds, used for the elapsed time shown after a successful
     * batch.
     */
    long timeInit;
    long timeEnd;

    // nodes
    ComboBox cmbDocumentos;
    Button btnSelPosicion;
    Button btnIniciaFirmaMultiple;
    Label lblProcesandoDocumentos;
    Label labelTipoFirmaTexto;
    ProgressBar pbProcesadoDocumentos;
    TextArea taResultado;
    Button btnCerrar;

    /**
     * Certificado seleccionado despues de presionar btnFirmaMultiple
     */
    private String certificadoSeleccionado = null;

    public String outDir = null;
    /**
     * Set to true only by the task's success handler, and returned by show().
     */
    boolean ejecutoFirmaMasiva = false;
    boolean firmarTodasPaginas = false;
    /**
     * Page used both for reading each document's page size and for the signing call; starts at 1
     * and is replaced only when the position dialog is accepted.
     */
    public int currentPage = 1;

    DlgFirmaConPosicion dlgFirmaConPosicion = null;
    public double xFirma = 0.0;
    public double yFirma = 0.0;

    /**
     * Signing task of the current batch; cerrarMostrarMensajeError cancels it.
     */
    Task<Void> task = null;

    /**
     * Only stores the arguments; no UI is built until show() is called.
     */
    public DlgFirmaMasiva(File dirPath, String tipoFirma,boolean checkBoxSignAllPages) {
        this.dirPath = dirPath;
        this.tipoFirma = tipoFirma;
        this.firmarTodasPaginas = checkBoxSignAllPages;
    }

    /**
     * Blocks the caller until the dialog closes and returns whether a batch finished successfully.
     * Controls are looked up and events are wired before the stage exists, and the folder is
     * scanned only once the stage is shown, so alerts and btnCerrar() can use this.stage.
     */
    public boolean show() throws Exception {
        this.root = FXMLLoader.load(getClass().getClassLoader().getResource("views/dlg_firma_folder_posicion.fxml"));

        initControls();
        setEvents();

        this.stage = new Stage();
        Scene scene = new Scene(this.root, w, h);

        this.stage.setMaxWidth(w);
        this.stage.setMaxHeight(h + 20);
        this.stage.initModality(Modality.APPLICATION_MODAL);
        this.stage.setScene(scene);
        this.stage.centerOnScreen();
        this.stage.getIcons().add(getIcon());
        this.stage.setTitle("Firma Masiva con Posición" + getTipoFirmaEnTexto());

        this.stage.setOnShown(event -> {
            iniciar();
        });
        this.stage.showAndWait();
        return this.ejecutoFirmaMasiva;
    }

    /**
     * Adds a " - " separator only when UtilCore returns a non-empty text, so the title gets no
     * dangling dash when the type has no text.
     */
    private String getTipoFirmaEnTexto() {
        String r = UtilCore.getTipoFirmaEnTexto(this.tipoFirma);
        if(!r.equals("")) r = " - "+r;
        return r;
    }

    /**
     * Disables every action control before the folder scan, so nothing can be clicked while the
     * lists are still empty.
     */
    private void iniciar() {
        LogCore.d(TAG, "iniciar()");
        enableComboBox(false);
        enableBtnSelPos(false);
        enableBtnFirmaMult(false);
        enableProgressBar(false);
        enableResultado(false);
        mostrarTipoFirma();
        iniciaDocumentos();
    }

    private void mostrarTipoFirma() {

        String r = UtilCore.getTipoFirmaEnTexto(this.tipoFirma);
        this.labelTipoFirmaTexto.setText(r);
    }

    /**
     * The background thread only posts a Runnable to Platform.runLater, so the folder listing, the
     * PDF checks and the control updates all run on the JavaFX application thread.
     */
    private void iniciaDocumentos() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Accepts regular files whose name ends in ".pdf" in any letter case;
                        // UtilCore.isRealPdf then filters the content.
                        File[] listFiles = dirPath.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                String name = pathname.getName().toLowerCase();
                                return name.endsWith(".pdf") && pathname.isFile();
                            }
                        });

                        listaArchivos = new ArrayList<>();
                        // Order numbers come from the position among all files that passed the
                        // name filter, so a file rejected by isRealPdf leaves a gap: if the second
                        // of three files fails, the order numbers are 1 and 3.
                        for (int i = 0; i < listFiles.length; i++) {
                            File aux = listFiles[i];

                            if (UtilCore.isRealPdf(aux.getAbsolutePath())) {
                                String nameFile = aux.getName();
                                NodoArchivo archivo = new NodoArchivo();
                                archivo.setNombreArchivo(nameFile);
                                archivo.setNumeroOrden(i + 1);
                                listaArchivos.add(archivo);
                                DlgFirmaMasiva.this.cmbDocumentos.getItems().add(archivo);
                                DlgFirmaMasiva.this.listFilesForSign.add(aux.getAbsolutePath());
                            }
                        }

                        // With no real PDF in the folder there is nothing to sign: say so and close.
                        if (DlgFirmaMasiva.this.listaArchivos.isEmpty()) {
                            muestraAlerta("la carpeta no tiene documentos PDF válidos.");
                            btnCerrar();
                            return;
                        }
                        // Selects the first valid file by default so that the position dialog has
                        // a document to open.
                        DlgFirmaMasiva.this.numeroOrdenArchivoSeleccionado = DlgFirmaMasiva.this.listaArchivos.get(0).getNumeroOrden();

                        // Shows each item as a two-digit order, then ".- " and the name: order 7
                        // becomes "07.- name.pdf" and 12 becomes "12.- name.pdf". fromString is
                        // not needed because the combo box is not edited.
                        DlgFirmaMasiva.this.cmbDocumentos.setConverter(new StringConverter<NodoArchivo>() {
                            @Override
                            public String toString(NodoArchivo nodoArchivo) {
                                int orden = nodoArchivo.getNumeroOrden();
                                String aux = (orden <= 9) ? "0" + orden : orden + "";
                                return aux + ".- " + nodoArchivo.getNombreArchivo();
                            }

                            @Override
                            public NodoArchivo fromString(String s) {
                                return null;
                            }
                        });

                        DlgFirmaMasiva.this.posInicialEnPorcenjate = UtilCore.getPosInicial(DlgFirmaMasiva.this.tipoFirma);
                        // Selecting index 0 fires the value listener, which sets
                        // numeroOrdenArchivoSeleccionado again to the same first order.
                        DlgFirmaMasiva.this.cmbDocumentos.getSelectionModel().select(0);

                        enableComboBox(true);
                        enableBtnSelPos(true);
                        enableBtnFirmaMult(true);

                        DlgFirmaMasiva.this.btnIniciaFirmaMultiple.requestFocus();
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * Each enable helper takes true to enable and false to disable, inverting the value into
     * setDisable.
     */
    private void enableResultado(boolean orden) {
        this.taResultado.setDisable(!orden);
    }

    private void enableProgressBar(boolean orden) {
        this.pbProcesadoDocumentos.setDisable(!orden);
    }

    private void enableBtnFirmaMult(boolean orden) {
        this.btnIniciaFirmaMultiple.setDisable(!orden);
    }

    private void enableBtnSelPos(boolean orden) {
        this.btnSelPosicion.setDisable(!orden);
    }

    private void enableComboBox(boolean orden) {
        this.cmbDocumentos.setDisable(!orden);
    }

    /**
     * The ids must match the FXML file; lookup returns null for a missing id, and the later calls
     * on that control would then fail.
     */
    private void initControls() {
        this.cmbDocumentos = (ComboBox) this.root.lookup("#cmbDocumentos");
        this.btnSelPosicion = (Button) this.root.lookup("#btnSelPosicion");
        this.btnIniciaFirmaMultiple = (Button) this.root.lookup("#btnIniciaFirmaMultiple");

        this.lblProcesandoDocumentos = (Label) this.root.lookup("#lblProcesandoDocumentos");
        this.labelTipoFirmaTexto = (Label) this.root.lookup("#labelTipoFirmaTexto");
        this.pbProcesadoDocumentos = (ProgressBar) this.root.lookup("#pbProcesadoDocumentos");

        this.taResultado = (TextArea) this.root.lookup("#taResultado");
        this.taResultado.setEditable(false); // Impedir escritura

        this.btnCerrar = (Button) this.root.lookup("#btnCerrar");
    }

    private void setEvents() {
        LogCore.d(TAG, "setEvents()");
        this.btnSelPosicion.setOnMouseClicked(event -> {
            btnSelPosicion();
        });
        this.btnIniciaFirmaMultiple.setOnMouseClicked(event -> {
            btnInitFirmaMultiple();
        });
        this.btnCerrar.setOnMouseClicked(event -> {
            btnCerrar();
        });
        // Keeps numeroOrdenArchivoSeleccionado in step with the combo box, so the position dialog
        // opens the file the user picked.
        this.cmbDocumentos.valueProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observableValue, Object oldValue, Object newValue) {
                System.out.println(observableValue);
                NodoArchivo aux = (NodoArchivo) newValue;
                DlgFirmaMasiva.this.numeroOrdenArchivoSeleccionado = aux.getNumeroOrden();
            }
        });
    }

    /**
     * Opens the position dialog on the selected file, sized to the signature dimensions for
     * tipoFirma and seeded with the current percentages. The dialog is told to return coordinates
     * and close, to check that the chosen page exists in every listed file, and it receives the
     * full file list. Only an accepted dialog changes posInicialEnPorcenjate and currentPage;
     * after a cancel the previous values stay.
     */
    private void btnSelPosicion() {
        LogCore.d(TAG, "btnSelPosicion()");
        // Aqui mostramos el dialogo de seleccionar posicion.
        String ruta_pdf_origen = getArchivoSeleccionado();

        NodoFirma nodoFirma = UtilCore.getDimensionesFirma(this.tipoFirma);
        double alto_firma = nodoFirma.getAlto();
        double ancho_firma = nodoFirma.getAncho();

        this.dlgFirmaConPosicion = new DlgFirmaConPosicion(ruta_pdf_origen, alto_firma, ancho_firma);
        this.dlgFirmaConPosicion.tipoFirma = this.tipoFirma;
        this.dlgFirmaConPosicion.recuperarCoordenadasYCerrarDlg = true;
        this.dlgFirmaConPosicion.veriSiPagSelExisteEnTodosLosDocsFirmaMasiva = true;
        this.dlgFirmaConPosicion.listFilesToSign = this.listFilesForSign;
        this.dlgFirmaConPosicion.setxFirmaPorcentaje(posInicialEnPorcenjate.getX());
        this.dlgFirmaConPosicion.setyFirmaPorcentaje(posInicialEnPorcenjate.getY());
        this.dlgFirmaConPosicion.show();

        if (this.dlgFirmaConPosicion.btnAceptarPressed) {
            LogCore.d(TAG, "currentPage-> " + this.dlgFirmaConPosicion.currentPage);
            LogCore.d(TAG, "xFirma-> " + this.dlgFirmaConPosicion.xFirma);
            LogCore.d(TAG, "yFirma-> " + this.dlgFirmaConPosicion.yFirma);

            posInicialEnPorcenjate.setX(this.dlgFirmaConPosicion.getxFirmaPorcentaje());
            posInicialEnPorcenjate.setY(this.dlgFirmaConPosicion.getyFirmaPorcentaje());

            this.currentPage = this.dlgFirmaConPosicion.currentPage;
        }
    }

    /**
     * Builds the absolute path of the document whose order number matches the selection, or
     * returns null when there is no match.
     */
    private String getArchivoSeleccionado() {

        for (int i = 0; i < this.listaArchivos.size(); i++) {
            NodoArchivo archivo = listaArchivos.get(i);

            if (archivo.getNumeroOrden() == this.numeroOrdenArchivoSeleccionado) {

                return this.dirPath.getAbsolutePath() + File.separator + archivo.nombreArchivo;
            }
        }

        return null;
    }

    /**
     * Turns any exception from starting the batch into an information alert; a
     * NumberFormatException gets an extra hint about numeric input.
     */
    private void btnInitFirmaMultiple() {
        LogCore.d(TAG, "btnInitFirmaMultiple()");
        try {

            iniciaFirmaMultiple();

        } catch (NumberFormatException ne) {
            ne.printStackTrace();
            muestraAlerta("debe ingresar números válidos, " + ne.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            muestraAlerta(e.getMessage());
        }
    }

    private void muestraAlerta(String mensaje) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Firma Masiva");
        alert.setHeaderText("No se pudo iniciar la Firma Masiva");
        alert.setContentText("Causa: " + mensaje);

        alert.showAndWait();
    }

    /**
     * The certificate dialog receives the all-pages flag and the file list, and returns the page
     * list and the chosen certificate. Cancelling the dialog or returning an empty certificate
     * ends the method before any folder is created.
     */
    private void iniciaFirmaMultiple() throws Exception, NumberFormatException {

        LogCore.d(TAG, "iniciaFirmaMultiple()");

        DlgSelectCert dlgSelectCert = new DlgSelectCert();
        dlgSelectCert.firmarEnTodasPaginas = firmarTodasPaginas;
        dlgSelectCert.listFilesToSign = listFilesForSign;
        dlgSelectCert.show();

        ArrayList<Integer> listaPaginas = dlgSelectCert.listaPag;

        if (dlgSelectCert.presionoBtnAceptar == false) {
            LogCore.d(TAG, "Cancelo la sel del cert");
            return;
        }

        LogCore.d(TAG, "cert sel->" + dlgSelectCert.certificadoSeleccionado);

        this.certificadoSeleccionado = dlgSelectCert.certificadoSeleccionado;
        if (dlgSelectCert.certificadoSeleccionado.equals("")) {
            LogCore.d(TAG, " No se ha seleccionado ningun certificado.");
            return;
        }

        // Hacemos la firma

        File parent = this.dirPath.getParentFile();
        // Output goes next to the source folder with "[F]" appended to its name: for
        // /data/contratos it becomes /data/contratos[F]/. The trailing separator lets signFile
        // append the file name directly.
        this.outDir = parent.getAbsolutePath() + File.separator + this.dirPath.getName() + "[F]" + File.separator;
        createOutDir();
        enableProgressBar(true);

        // Preparamos el task
        ArrayList<Integer> finalListaPaginas = listaPaginas;
        // The Task, its handlers and the bindings are built on the FX thread; only call() runs on
        // the new worker thread.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {


                DlgFirmaMasiva.this.task = new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {

                        // Reports progress after each file. With 3 files, the second one gives
                        // progress 2/3 and the message "Procesados: 02 de 03 documentos."
                        int steps = DlgFirmaMasiva.this.listaArchivos.size();
                        String sSteps = steps <= 9 ? "0" + steps : "" + steps;
                        DlgFirmaMasiva.this.listDocNoFirmados = new ArrayList<>();

                        for (int i = 0; i < steps; i++) {
                            NodoArchivo archivo = DlgFirmaMasiva.this.listaArchivos.get(i);
                            BeanResultadoFirma beanResultadoFirma = signFile(archivo, finalListaPaginas, DlgFirmaMasiva.this.outDir, DlgFirmaMasiva.this.firmarTodasPaginas);
                            if (i == 0) {
                                DlgFirmaMasiva.this.timeInit = System.currentTimeMillis();
                            }

                            // A false estado can come only from SignCore, because signFile's own
                            // error paths return true; it stops the whole batch, while skipped
                            // files let the loop go on.
                            if(!beanResultadoFirma.isEstado()){
                                cerrarMostrarMensajeError(beanResultadoFirma.getMensaje());
                                break;
                            }

                            int trabajo = i + 1;
                            String sOrden = (trabajo <= 9) ? "0" + trabajo : "" + trabajo;
                            updateProgress(trabajo, steps);
                            updateMessage("Procesados: " + sOrden + " de " + sSteps + " documentos.");
                        }

                        System.out.println();
                        return null;
                    }
                };

                // Any exception that escapes call() reaches this handler.
                DlgFirmaMasiva.this.task.setOnFailed(event -> {
                    event.getSource().getException().printStackTrace();
                    // Reported like a failed signature: the alert, then the dialog closes.
                    cerrarMostrarMensajeError("No se pudo completar la firma masiva: " + event.getSource().getException());
                });

                // Runs only when call() returns without the task being cancelled, so a batch
                // stopped by cerrarMostrarMensajeError never reaches it and ejecutoFirmaMasiva
                // stays false.
                DlgFirmaMasiva.this.task.setOnSucceeded(event -> {
                    DlgFirmaMasiva.this.ejecutoFirmaMasiva = true;
                    LogCore.d(TAG, "Completado!");
                    enableResultado(true);
                    String textoResultado = "Completado!\n";
                    DlgFirmaMasiva.this.timeEnd = System.currentTimeMillis();
                    long totalTime = DlgFirmaMasiva.this.timeEnd - DlgFirmaMasiva.this.timeInit;
                    // With no skipped files the result shows only the output folder and the time;
                    // otherwise the skipped file names are listed first.
                    if (DlgFirmaMasiva.this.listDocNoFirmados.size() == 0) {

                        // La tarea se completó sin problemas
                        textoResultado += "Directorio de firma: " + DlgFirmaMasiva.this.outDir + "\n";
                        textoResultado += "La tarea se completó en : " + totalTime + " ms.";
                        DlgFirmaMasiva.this.taResultado.setText(textoResultado);

                    } else {
                        //Hubo documentos no firmados.
                        textoResultado += "LISTA DE DOCUMENTOS NO FIRMADOS\n";
                        textoResultado += "==========================\n";
                        for (int i = 0; i < DlgFirmaMasiva.this.listDocNoFirmados.size(); i++) {
                            textoResultado += "- " + DlgFirmaMasiva.this.listDocNoFirmados.get(i) + "\n";
                        }
                        textoResultado += "Directorio de firma: " + DlgFirmaMasiva.this.outDir + "\n";
                        textoResultado += "La tarea se completó en : " + totalTime + " ms.";

                        DlgFirmaMasiva.this.taResultado.setText(textoResultado);
                    }

                    // The batch runs once per dialog: the start button stays disabled after
                    // success.
                    enableBtnFirmaMult(false);
                });

                // Binding to the task properties lets updateProgress and updateMessage, called on
                // the worker thread, reach the progress bar and label.
                DlgFirmaMasiva.this.pbProcesadoDocumentos.progressProperty().bind(DlgFirmaMasiva.this.task.progressProperty());
                DlgFirmaMasiva.this.lblProcesandoDocumentos.textProperty().bind(DlgFirmaMasiva.this.task.messageProperty());

                // No second batch starts while this one runs.
                enableBtnFirmaMult(false);
                Thread thread = new Thread(DlgFirmaMasiva.this.task);
                thread.start();

            }
        });
    }

    /**
     * Cancels the task first so the success handler cannot run, then shows the alert and closes
     * the stage on the FX thread. This may be called from the worker thread.
     */
    private void cerrarMostrarMensajeError(String mensaje) {

        DlgFirmaMasiva.this.task.cancel();

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                UtilCore.muestraAlerta(mensaje);
                btnCerrar();
            }
        });

    }

    /**
     * Opens the selected document with PdfRenderCore and returns its total page count.
     */
    private Integer getCurrentNumPagesFromBaseDoc() throws Exception {

        String ruta_pdf_origen = getArchivoSeleccionado();

        PdfRenderCore pdfRenderCore = new PdfRenderCore();
        pdfRenderCore.abrirDocumento(ruta_pdf_origen);
        return pdfRenderCore.totalPages;
    }

    /**
     * mkdir creates only the last folder level; this works because the parent of dirPath already
     * exists. An existing folder is reused.
     */
    private void createOutDir() {
        File carpeta = new File(this.outDir);
        if (!carpeta.exists()) {
            carpeta.mkdir();
        }
    }

    /**
     * Firmamos un solo documento.
     */
    private BeanResultadoFirma signFile(NodoArchivo archivo, ArrayList<Integer> listsPages, String outDir, boolean firmarTodasPaginas) {

        // ---------> AQUI INICIA EL PROCESO DE LA FIRMA ----------
        BeanResultadoFirma beanResultadoFirma = null;

        try {

            // Source and destination share the file name; only the folder changes from dirPath to
            // outDir.
            String fileToSign = this.dirPath.getAbsolutePath() + File.separator + archivo.getNombreArchivo();
            String fileName = archivo.getNombreArchivo();
            String fileDest = outDir + archivo.getNombreArchivo();
            double pos_x = 0;
            double pos_y = 0;

            Punto pos = null;
            try {
                // A document whose page size cannot be read, for example because currentPage does
                // not exist in it, is skipped here instead of failing the batch.
                pos = calcularPosicionFirma(pos_x, pos_y, firmarTodasPaginas, archivo, listsPages);
            } catch (Exception e) {
                LogCore.e(TAG, "No se pudo calcular la posición de la firma.");
                LogCore.e(TAG, e);
                e.printStackTrace();

                beanResultadoFirma = new BeanResultadoFirma();
                beanResultadoFirma.setEstado(true);

                LogCore.d(TAG, "Mandamos el documento a la lista de no firmados.");
                LogCore.d(TAG, "el doc no fue firmado -> " + archivo.getNombreArchivo());
                this.listDocNoFirmados.add(archivo.getNombreArchivo());
                return beanResultadoFirma;
            }

            pos_x = pos.getX();
            pos_y = pos.getY();

            // Coordinates are truncated to int, so 300.7 points becomes 300. The same certificate,
            // page, page list and all-pages flag are used for every file.
            beanResultadoFirma = SignCore.ejecutaFirmaAvanzadaOriginal(fileToSign, fileDest,
                    this.certificadoSeleccionado,
                    (int) pos_x,
                    (int) pos_y,
                    this.tipoFirma,
                    currentPage,
                    firmarTodasPaginas,
                    listsPages);

        } catch (Exception e) {
            e.printStackTrace();
            // As with a failed position, the file goes to listDocNoFirmados and the batch goes on.
            beanResultadoFirma = new BeanResultadoFirma();
            beanResultadoFirma.setEstado(true);
            this.listDocNoFirmados.add(archivo.getNombreArchivo());
        }
        return beanResultadoFirma;
    }

    /**
     * Converts the shared percentages into points for this document's own page size, so files with
     * different page sizes keep the same relative spot. For x = 50% of a 600 pt wide page and y =
     * 10% of an 800 pt high page, this gives (300, 80) before the vertical adjustment. The pos_x
     * and pos_y arguments are overwritten.
     */
    private Punto calcularPosicionFirma(double pos_x,
                                        double pos_y,
                                        boolean firmarTodasPaginas,
                                        NodoArchivo archivo,
                                        ArrayList<Integer> listsPages) throws Exception {

        double xFirmaPorcentaje = 0;
        double yFirmaPorcentaje = 0;
        PdfRenderCore.PageDimentions dim = null;
        PdfRenderCore pdfRenderCore = new PdfRenderCore();

        pdfRenderCore.abrirDocumento(getPathDocument(archivo));
        dim = pdfRenderCore.getPageDimentions(this.currentPage); // obtiene las dimensiones de la página

        xFirmaPorcentaje = this.posInicialEnPorcenjate.getX();
        yFirmaPorcentaje = this.posInicialEnPorcenjate.getY();

        pos_x = (xFirmaPorcentaje * dim.getPageWidth()) / 100.0; // calcula la posición con respecto al ancho
        pos_y = (yFirmaPorcentaje * dim.getPageHeight()) / 100.0; // calcula la posición con respecto al alto

        // Ajuste vertical segun el tipo de firma
        pos_y += UtilCore.getFixYFirma(this.tipoFirma);

        return new Punto(pos_x, pos_y);
    }

    /**
     * Builds the same path as fileToSign in signFile.
     */
    private String getPathDocument(NodoArchivo archivo) {
        return this.dirPath.getAbsolutePath() + File.separator + archivo.getNombreArchivo();
    }

    /**
     * Combo box item and batch entry: order number within the folder listing and the bare file
     * name, which is joined to dirPath or outDir when a path is needed.
     */
    public static class NodoArchivo {
        int numeroOrden;
        String nombreArchivo;

        public NodoArchivo() {
        }

        public int getNumeroOrden() {
            return numeroOrden;
        }

        public void setNumeroOrden(int numeroOrden) {
            this.numeroOrden = numeroOrden;
        }

        public String getNombreArchivo() {
            return nombreArchivo;
        }

        public void setNombreArchivo(String nombreArchivo) {
            this.nombreArchivo = nombreArchivo;
        }
    }

    /**
     * Closing the stage ends showAndWait, so show() returns at that point.
     */
    private void btnCerrar() {
        LogCore.d(TAG, "btnCerrar()");
        this.stage.close();
    }

    /**
     * Loads the window icon through SwingCursor's image lookup and converts it to a JavaFX image;
     * any failure is swallowed and null is returned.
     */
    private WritableImage getIcon() {

        WritableImage fontIcon = null;
        try {
            SwingCursor guiCursor = new SwingCursor();
            URL path = guiCursor.getURLForImage("icon.png");
            BufferedImage bi = ImageIO.read(path);
            fontIcon = new WritableImage(bi.getWidth(), bi.getHeight());
            fontIcon = SwingFXUtils.toFXImage(bi, fontIcon);
            bi = null;
        } catch (Exception e) {
        }
        return fontIcon;
    }
}
