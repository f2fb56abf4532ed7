/*
 * Runs a modal JavaFX window that checks the digital signatures of the PDFs in one chosen folder.
 * When the window is shown, a background DownloadTask refreshes the cached XML, CRT and CRL
 * resources, and only after that does it reveal the verification panel. The user then picks a
 * folder, which is filtered and capped, and a WorkerMaster on a daemon thread processes the files
 * while its progress callbacks are pushed onto the FX thread. On success, the jobs are flattened
 * into DocumentoBean table rows and a text summary, and the HTML report becomes available; it is
 * built once off the FX thread and cached. showDirectRerpot reuses an existing WorkerMaster's
 * results and skips downloading and folder selection.
 */
package gob.pe.contraloria.views;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import org.jpedal.examples.viewer.gui.SwingCursor;

import gob.pe.galrarel.beans.ConstantesBean;
import gob.pe.galrarel.beans.DocumentoBean;
import gob.pe.galrarel.beans.FilaVistaBean;
import gob.pe.galrarel.beans.FileReport;
import gob.pe.galrarel.beans.Job;
import gob.pe.galrarel.beans.reporte.ReportVerifyPdfBean;
import gob.pe.galrarel.core.HtmlReportMasivo;
import gob.pe.galrarel.core.RecursosVerificacion;
import gob.pe.galrarel.core.UrlManagerCore;
import gob.pe.contraloria.hilos.WorkerMaster;
import gob.pe.contraloria.interfaces.IDetenerVerificacionMasiva;
import gob.pe.contraloria.interfaces.IProgresoVerificacionMasiva;
import gob.pe.galrarel.utils.UtilCore;
import gob.pe.galrarel.utils.UtilsTimeCore;
import gob.pe.contraloria.verify.core.CRLCore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.utils.UtilXMLCache;
import pe.gob.galrarel.firma.pe.utils.UtilsLibCore;

/**
 * One instance backs one window; show or showDirectRerpot must run first, because every handler
 * relies on root, stage and the controls looked up from it.
 */
public class DlgVerificadorMasivo {

    /**
     * TAG etiqueta usada en las llamadas de log de esta clase
     */
    private static final String TAG = "DlgVerificador";

    /**
     * stage escenario de la presente ventana
     */
    Stage stage;
    /**
     * Escene nodo principal configurada del fxml.
     */
    Parent root;

    /**
     * w ancho del scene
     */
    double w = 960;
    /**
     * h altura de la ventana
     */
    double h = 770;

    public static String FILA_COLOR_BACKGROUND_SELECCIONADA = "#455660";
    public static String FILA_COLOR_BACKGROUND_NO_SELECCIONADA = "#ededed";

    /**
     * COLOR_TEXT_SELECTED color del texto cuando la fila esta seleccionada
     */
    public static String COLOR_TEXT_SELECTED = "#ededed";

    /**
     * COLOR_TEXT_NOT_SELECTED color del texto cuando la fila no esta seleccionada
     */
    public static String COLOR_TEXT_NOT_SELECTED = "#455660";

    public int idSelected = 1;

    ScrollPane spContenedorFirmas;

    /**
     * listaFilaHbox lista acumuladora de las filas generadas
     */
    static List<FilaVistaBean> listaFilaHbox = new ArrayList<>();

    public boolean existenCertificados = true;

    ProgressBar progressBarRecursos;

    Label labelNombreRecurso;
    Label labelCompletadoRecursos;

    AnchorPane panelVerificar;
    AnchorPane panelInforme;
    AnchorPane panelGenerarReporte;
    AnchorPane panelRecursos;
    AnchorPane panelSelCarpeta;

    ImageView imgVerificar, imgInformeVerificacion, imgOk, imgNoOk;

    WebView wvInforme;

    /**
     * nFirmas, nFirmasValidas, estadoDocumento nodos de la pantalla de la
     * firma.
     */
    Label nFirmas, nFirmasValidas, estadoDocumento;

    Label labelCompletado, labelTotal;

    Button btnCerrar, btnSelCarpeta, btnIniVerMasiva,btnStop;

    Label lblRutaCarpeta;

    ProgressBar progressBarGeneral, progressBarVerificador;

    AnchorPane anchorProgreso;

    TextArea taResultado;

    File pdfFileFolder;
    /**
     * Mantiene la fecha de verificacion para el reporte html
     */
    String fechaVerificacion;
    /**
     * Lista de Bean encapsuladores de la tabla en el gui.
     */
    List<DocumentoBean> listDocumentos;
    /**
     * htmlReport reporte html generado .
     */
    String htmlReport = null;

    TableView tableView;
    File[] listFiles;
    WorkerMaster workerMaster;
    /**
     * Set to true only by showFinalReportToUser; the report icon ignores clicks until then, since
     * the report needs listDocumentos and fechaVerificacion.
     */
    private boolean FLAG_TERMINO_VERIFICACION = false;

    /**
     * Key looked up in the XML configuration to cap how many PDFs one folder may contain.
     */
    private static String XML_MAX_NUMBER_FILES_TO_VERIFY = "MAX_NUMBER_FILES_TO_VERIFY";
    /**
     * mouseClickDetalleReporte manejador del evento click en el boton de
     * detalle de un documento de la tabla
     */
    private EventHandler<? super MouseEvent> mouseClickDetalleReporte = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
            // The source is the Detalle button of a table row, whose user data carries the row id;
            // String.valueOf turns a missing value into "null", which matches no row, so
            // showReportId simply returns.
            Node node = ((Node) mouseEvent.getSource());
            Object obj = ((Button) node).getUserData();
            String id = String.valueOf(obj);
            LogCore.d(TAG, "click id->" + id);
            showReportId(id);
        }
    };
    
    public void show() {

        try {
            // The FXML must load before initControls, because every control field is found by id
            // lookup on root; a missing resource aborts the dialog as a RuntimeException.
            root = FXMLLoader
                    .load(getClass().getClassLoader().getResource("views/dlg_verificar_folder.fxml"));

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // initControls must run before setEvents, because setEvents attaches handlers to the
        // fields initControls fills.
        initControls();
        setEvents();
        stage = new Stage();

        Scene scene = new Scene(root, w, h);
        // Minimum and maximum are set to the same values, which fixes the window at 960 by 790 (h
        // plus 20).
        stage.setMaxWidth(w);
        stage.setMaxHeight(h + 20);
        stage.setMinWidth(w);
        stage.setMinHeight(h + 20);
        stage.initModality(Modality.APPLICATION_MODAL);

        scene.getStylesheets().add(new DlgVerificadorGenerico().getClass().getClassLoader().
                getResource("custompb.css").toExternalForm());

        stage.setScene(scene);
        stage.centerOnScreen();

        stage.getIcons().add(getIcon());
        stage.setTitle("Verificador de firmas en una carpeta.");
        // Resource loading is deferred until the window is shown, because centarVentana needs the
        // stage's real width and height.
        stage.setOnShown(e -> {
            iniciarVerificadorMasivo();

        });
        // Blocks the caller until the window is closed.
        stage.showAndWait();
    }

    private void setEvents() {

        btnCerrar.setOnMouseClicked(e -> onClickCerrar());
        btnSelCarpeta.setOnMouseClicked(e -> onClickSeleccionarCarpeta());
        btnStop.setOnMouseClicked(e->onStop());
        btnIniVerMasiva.setOnMouseClicked(e -> onClickIniVerificacionMasiva());

        imgVerificar.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                try {
                    showPanelVerificacion();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        imgInformeVerificacion.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                try {
                    // Before verification finishes, the click is only logged.
                    if (FLAG_TERMINO_VERIFICACION) {
                        genererarReporte();
                    } else {
                        LogCore.d(TAG, "Aun no se termino la verificacion de la carpeta.");
                    }

                   
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void onClickSeleccionarCarpeta() {
        LogCore.d(TAG, "onClickSeleccionarCarpeta()");
        final DirectoryChooser directoryChooser = new DirectoryChooser();
        
        // Returns null when the user cancels, in which case the previous folder and button state
        // are left untouched.
        File folder = directoryChooser.showDialog(stage.getOwner());
        if (folder != null) {
            // Stays disabled unless this folder is accepted below.
            btnIniVerMasiva.setDisable(true);
            pdfFileFolder = folder;
            initFiles();
            // initFiles has just refilled listFiles from the new folder, so this count belongs to
            // it.
            int totalFiles = listFiles.length;
            if (totalFiles == 0) {
                showAlert("Firma Perú Desktop", "Alerta", "La carpeta seleccionada no contiene ningún documento pdf.");
                // Clearing the folder leaves the dialog as if nothing had been chosen; the start
                // button is still disabled from above.
                pdfFileFolder = null;
                return;
            }

            Integer maxDocs = getMaxNumberPdfsToVerify();
            // The limit is strict: with the default 6000, a folder of exactly 6000 PDFs passes and
            // one of 6001 is rejected.
            if (totalFiles > maxDocs.intValue()) {
                showAlert("Firma Perú Desktop", "Alerta", "Como máximo solo se pueden verificar " + maxDocs + " documentos, la carpeta seleccionada contiene " + totalFiles + " documentos");
                
                pdfFileFolder = null;
                return;
            }

            LogCore.d(TAG, "folder path->" + pdfFileFolder.getAbsolutePath());
            //habilitar el botón Verificar Carpeta
            btnIniVerMasiva.setDisable(false);
            showPathFolderInScreen();
        } else {
            LogCore.d(TAG, "Usuario cancelo seleccion de carpeta.");
        }

    }

    
    private Integer getMaxNumberPdfsToVerify() {
        // Default cap, used when the configuration value is absent.
        Integer max = 6000;
        try {
            String value = UtilCore.getPropertivalueFromXmlConfig(XML_MAX_NUMBER_FILES_TO_VERIFY);
             max = Integer.valueOf(value);
        } catch (Exception e) {
            // Any failure, for example a missing key or a value such as "abc" that Integer.valueOf
            // cannot parse, falls back to the same 6000.
            return 6000;
        }
        return max;
    }
    
    
    
    
   

    private void genererarReporte() {
        panelVerificar.setVisible(false);
        panelInforme.setVisible(true);
        
        // The HTML is built on a plain thread so the FX thread stays responsive; only the panel
        // switch afterwards goes through Platform.runLater.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Built only once; later clicks show the cached HTML, which reflects
                // listDocumentos and fechaVerificacion as they were at the first click.
                if(htmlReport==null){
                    HtmlReportMasivo htmlReportMasivo = new HtmlReportMasivo(listDocumentos, pdfFileFolder.getAbsolutePath(), fechaVerificacion);
                    htmlReport = htmlReportMasivo.getReport();
                }
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {

                        showPanelReporte();
                        panelGenerarReporte.setVisible(false);
                        wvInforme.setVisible(true);

                    }
                });

            }
        });
        thread.start();

    }
    
    private void onStop(){
        // The window closes only from the callback, once the worker confirms it has stopped, and
        // the worker reference is dropped first.
        workerMaster.cancelWorkerMaster(new IDetenerVerificacionMasiva() {

            @Override
            public void verificacionDetenida() {
                LogCore.d(TAG, "Se ha detenido la verificacion., cerramos la ventana");
                workerMaster=null;
                onClickCerrar();
            }
        });
    }
    
   /**
    * onClickIniVerificacionMasiva() Inicia la verificación de la carpeta seleccionada.
    */
    private void onClickIniVerificacionMasiva() {
        //poniendo en 0% el porcentaje de completado.
        reportarProgresoEnTexto(0);
        
      
        
        
        // Swaps the folder picker and start button for the progress area, so a second run cannot
        // be started from this window.
        panelSelCarpeta.setVisible(false);
        anchorProgreso.setVisible(true);
        btnIniVerMasiva.setVisible(false);
        // The callbacks are the only link back to the window: progress goes to renderizarProgreso,
        // and completion goes to showFinalReportToUser.
        workerMaster = new WorkerMaster(listFiles, new IProgresoVerificacionMasiva() {
            @Override
            public void reportarProgreso(Double progresoGeneral,int curretFirma,int totalFirmas) {
                renderizarProgreso(progresoGeneral,curretFirma,totalFirmas);

            }

            @Override
            public void verificacionSucceeded() {
                LogCore.d(TAG, "verificacionSucceeded()");
                LogCore.f(TAG, "Termino la verificacion de documentos.");
                showFinalReportToUser();
            }
        });
        Thread thread = new Thread(workerMaster);
        // Only this bar is bound to the worker's own progress property; progressBarGeneral is
        // instead set from each reportarProgreso callback.
        progressBarVerificador.progressProperty().bind(workerMaster.progressProperty());
        
        // As a daemon, this thread does not keep the JVM alive once the application exits.
        thread.setDaemon(true);
        thread.start();

    }

    private void showFinalReportToUser() {
        FLAG_TERMINO_VERIFICACION = true;
        tableView.setVisible(true);
        anchorProgreso.setVisible(false);
        // The order matters: mostrarResultados builds listDocumentos, which
        // mostrarResumenResultado then counts.
        mostrarResultados();
        mostrarResumenResultado();
    }

    private void reportarProgresoEnTexto(int docsTrabajados) {
        //mostrando el progreso de la verificacion en forma de texto.
        int n = listFiles.length;
        Double portentaje = 0.0;
        // A count of zero skips the division and shows 0%; for example, 7 of 40 gives 17.5, which
        // intValue truncates to 17%.
        if (docsTrabajados > 0) {
            portentaje = ((double) docsTrabajados / n) * 100;
        }

        int iPorcentaje = portentaje.intValue();
        labelCompletado.setText("Completado: " + iPorcentaje + "%");
        labelTotal.setText("Total: " + UtilCore.completaCeros(docsTrabajados) + "/" + UtilCore.completaCeros(n));
    }

    private void renderizarProgreso(Double progresoGeneral,int curretFirma,int totalFirmas) {

        // The worker calls back from its own thread, so label and bar updates are moved onto the
        // FX thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                //mostrando el progreso de la verificacion en forma de texto.
                reportarProgresoEnTexto(convertProgresoToDocsTrabajados(progresoGeneral));
                
                //actualizacion de la barra de progreso general.
                progressBarGeneral.setProgress(progresoGeneral.doubleValue());
            }

        });

    }

    /**
     * Converts a 0 to 1 fraction back to a document count by truncation; for example, 40 files at
     * 0.49 gives 19.6, shown as 19, and reportarProgresoEnTexto then shows 47%.
     */
    private int convertProgresoToDocsTrabajados(Double progreso) {
        Double temp = listFiles.length * progreso;
        return temp.intValue();
    }

    private void mostrarResumenResultado() {
        taResultado.setVisible(true);
        StringJoiner sj = new StringJoiner("\n\r");
        // This timestamp is kept for the HTML report, so the summary and the report show the same
        // verification date.
        fechaVerificacion = UtilsTimeCore.getCurrentTime();
        sj.add("Resultados con fecha de verificación : " + fechaVerificacion);
        int n = listDocumentos.size();
        sj.add("Total documentos: " + n);

        // The map is read under four fixed ConstantesBean keys, and each count is unboxed into an
        // int.
        HashMap<String, Integer> resultado = UtilCore.getDocumentosValidos(listDocumentos);
        int totalValidos = resultado.get(ConstantesBean.VERIFICACION_VALIDO);
        int totalNoValidos = resultado.get(ConstantesBean.VERIFICACION_NO_VALIDO);
        int totalNoPdf = resultado.get(ConstantesBean.VERIFICACION_NO_ARCHIVO_PDF);
        int totalSinFirmas = resultado.get(ConstantesBean.VERIFICACION_SIN_FIRMAS_DIGITALES);

        sj.add("Total documentos válidos: " + totalValidos);
        sj.add("Total documentos no válidos: " + totalNoValidos);
        sj.add("Total documentos pdf dañados: " + totalNoPdf);
        sj.add("Total documentos sin firmas digitales: " + totalSinFirmas);
        taResultado.setText(sj.toString());
    }

    private void mostrarResultados() {
        listDocumentos = new ArrayList<>();
        // Reads the finished jobs directly from the worker, so this must only run after it reports
        // success or when a completed worker is passed in.
        List<Job> listJobs = workerMaster.listJobs;
       
        // The ids run 1, 2, 3 and so on across all jobs in order, not per job; showReportId later
        // finds a row by this same string.
        int id = 0;
        for (int i = 0; i < listJobs.size(); i++) {
            Job job = listJobs.get(i);
           
            for (int j = 0; j < job.getJobFiles().size(); j++) {
                FileReport jobFile = job.getJobFiles().get(j);
                // Each file is checked as a real PDF first, because both the observation text and
                // the tri-state result depend on it.
                boolean realPdf = UtilCore.isRealPdf(jobFile.getFile().getAbsolutePath());
                String observaciones = UtilCore.getResultadoVerificacionEnTexto(jobFile, realPdf);
                Boolean resRepo = getResultadoReporte(jobFile, realPdf);

                id++;
                listDocumentos.add(new DocumentoBean("" + id, jobFile.getFile().getName(),
                        mouseClickDetalleReporte, resRepo, jobFile, observaciones));
            }
        }

        Button btn = new Button("Detalle");
        btn.setOnMouseClicked(mouseClickDetalleReporte);
        ObservableList<DocumentoBean> data
                = FXCollections.observableArrayList(listDocumentos);

        TableColumn idCol = new TableColumn("Nro");
        TableColumn nombreDocCol = new TableColumn("Nombre documento");
        TableColumn estadoCol = new TableColumn("Estado");
        TableColumn detalleCol = new TableColumn("Ver detalle");
        TableColumn observacionesCol = new TableColumn("Observación");
        nombreDocCol.setMaxWidth(680);
        observacionesCol.setMaxWidth(350);

        // asignar datos a las columnas
        tableView.getColumns().addAll(idCol, nombreDocCol, estadoCol, detalleCol, observacionesCol);
        // PropertyValueFactory looks up each column's value on DocumentoBean by property name, so
        // these strings must match its getter names (getId, getNombre and so on).
        idCol.setCellValueFactory(new PropertyValueFactory<>("id"));
        nombreDocCol.setCellValueFactory(new PropertyValueFactory<>("nombre"));
        estadoCol.setCellValueFactory(new PropertyValueFactory<>("imgState"));
        detalleCol.setCellValueFactory(new PropertyValueFactory<>("btnDetalle"));
        observacionesCol.setCellValueFactory(new PropertyValueFactory<>("observaciones"));

        //adicionando datos
        tableView.setItems(data);
    }

    /**
     * getResultadoReporte() Si es true, verificó con resultado válido. Si es
     * false, verificó con resultado no válido. Si es null, verificó sin
     * resultado (no tiene firmas digitales, nunca se verificó, no es un
     * documento PDF)
     *
     *
     * @param jobFile
     * @param realPdf
     * @return
     */
    private Boolean getResultadoReporte(FileReport jobFile, boolean realPdf) {
        // A file that is not a real PDF gets no verdict, and its report is not even read.
        if (!realPdf) {
            return null;
        }
        ReportVerifyPdfBean report = jobFile.getReport();
        // A missing report or a missing signature count both end in null, the same as a document
        // with zero signatures.
        if (report != null && report.getNumeroFirmas() != null) {
            if (report.getNumeroFirmas() > 0) {
                if (report.getResultadoReporte()) {
                    return true;
                } else {
                    return false;
                }
            } else if (report.getNumeroFirmas() == 0) {
                //sin firmas digitales.
                return null;
            }
        }
        return null;
    }

    private void showPanelVerificacion() {
        LogCore.d(TAG, "showPanelVerificacion()");
        panelVerificar.setVisible(true);
        panelInforme.setVisible(false);
    }

    private void showPanelReporte() {
        LogCore.d(TAG, "showPanelReporte()");
        // Guards calls made before genererarReporte has filled the cache; the panels are left as
        // they were.
        if (htmlReport == null) {
            LogCore.d(TAG, "El reporte html aun no ah sido generado");
            return;
        }
        panelVerificar.setVisible(false);
        panelInforme.setVisible(true);
        showHtmlReport(htmlReport);
    }

    private void showHtmlReport(String htmlReport) {
        // Posted through runLater because the caller may not be on the FX thread, and WebView may
        // only be touched from it.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                wvInforme.getEngine().loadContent(htmlReport);
            }
        });

    }

    private void onClickCerrar() {
        LogCore.d(TAG, "btnCerrar()");
        stage.close();
    }

    
    

    private void initControls() {
        spContenedorFirmas = (ScrollPane) root.lookup("#spContenedorFirmas");

        panelVerificar = (AnchorPane) root.lookup("#panelVerificar");
        panelInforme = (AnchorPane) root.lookup("#panelInforme");
        panelGenerarReporte = (AnchorPane) root.lookup("#panelGenerarReporte");
        panelRecursos = (AnchorPane) root.lookup("#panelRecursos");
        
        panelSelCarpeta= (AnchorPane) root.lookup("#panelSelCarpeta");

        nFirmas = (Label) root.lookup("#nFirmas");
        nFirmasValidas = (Label) root.lookup("#nFirmasValidas");
        estadoDocumento = (Label) root.lookup("#estadoDocumento");

        imgVerificar = (ImageView) root.lookup("#imgVerificar");
        imgInformeVerificacion = (ImageView) root.lookup("#imgInformeVerificacion");
        imgOk = (ImageView) root.lookup("#imgOk");
        imgNoOk = (ImageView) root.lookup("#imgNoOk");

        wvInforme = (WebView) root.lookup("#wvInforme");
        // The WebView stays hidden until a report is ready; genererarReporte reveals it.
        wvInforme.setVisible(false);

        btnCerrar = (Button) root.lookup("#btnCerrar");
        btnSelCarpeta = (Button) root.lookup("#btnSelCarpeta");
        btnStop = (Button) root.lookup("#btnStop");
        btnIniVerMasiva = (Button) root.lookup("#btnIniVerMasiva");
        // Starts disabled; only onClickSeleccionarCarpeta enables it, after a folder passes both
        // checks.
        btnIniVerMasiva.setDisable(true);

        tableView = (TableView) root.lookup("#tableViewDocs");
        
        lblRutaCarpeta = (Label) root.lookup("#lblRutaCarpeta");
        labelCompletado = (Label) root.lookup("#labelCompletado");
     
        labelTotal = (Label) root.lookup("#labelTotal");
        labelNombreRecurso = (Label) root.lookup("#labelNombreRecurso");
        labelCompletadoRecursos = (Label) root.lookup("#labelCompletadoRecursos");
        taResultado = (TextArea) root.lookup("#taResultado");
        taResultado.setEditable(false);
        taResultado.setVisible(false);
        progressBarVerificador = (ProgressBar) root.lookup("#progressBarVerificador");
        progressBarRecursos = (ProgressBar) root.lookup("#progressBarRecursos");
        progressBarGeneral = (ProgressBar)root.lookup("#progressBarGeneral");
        
        anchorProgreso = (AnchorPane)root.lookup("#anchorProgreso");
    }

    private void iniciarVerificadorMasivo() {
        LogCore.d(TAG, "iniciarVerificadorMasivo()");
        // Centers the window before the downloads start, using the stage size that exists now the
        // window is shown.
        centarVentana();
        iniciarDescargaRecursos();
    }

    private void iniciarDescargaRecursos() {
        LogCore.d(TAG, "iniciarDescargaRecursos()");

        RecursosVerificacion recursosVerificacion = new RecursosVerificacion();

        // The resource bar follows this task's progress, which also moves while single files
        // download.
        Task<Void> task = new DownloadTask(recursosVerificacion.getBasicResouces());
        progressBarRecursos.progressProperty().bind(task.progressProperty());
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();

    }

    /**
     * A second entry point: the folder and an already finished worker are supplied, so no
     * downloading or selection happens and the table is built straight from the worker's jobs.
     */
    public void showDirectRerpot(File folder, WorkerMaster _workerMaster) {
        pdfFileFolder = folder;
        workerMaster = _workerMaster;
        try {
            root = FXMLLoader
                    .load(getClass().getClassLoader().getResource("views/dlg_verificar_folder.fxml"));

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        initControls();
        setEvents();
        stage = new Stage();

        Scene scene = new Scene(root, w, h);
        stage.setMaxWidth(w);
        stage.setMaxHeight(h + 20);
        stage.setMinWidth(w);
        stage.setMinHeight(h + 20);
        stage.initModality(Modality.APPLICATION_MODAL);

        scene.getStylesheets().add(new DlgVerificadorGenerico().getClass().getClassLoader().
                getResource("custompb.css").toExternalForm());

        stage.setScene(scene);
        stage.centerOnScreen();

        stage.getIcons().add(getIcon());
        stage.setTitle("Verificador de firmas en una carpeta.");
        // Unlike show, the shown handler jumps straight to results, so iniciarDescargaRecursos is
        // never called on this path.
        stage.setOnShown(e -> {
            mostrarReporteDirecto();

        });
        stage.showAndWait();
    }

    private void mostrarReporteDirecto() {
        // The resources panel is hidden here directly, because no DownloadTask runs on this path
        // to hide it.
        panelRecursos.setVisible(false);
        showPathFolderInScreen();
        showPanelVerificacion();
        // Sets FLAG_TERMINO_VERIFICACION, so the report icon works at once in this mode.
        showFinalReportToUser();
        
    }

    /**
     * Runs on a daemon thread; it walks the URL list once, fetching or refreshing each resource in
     * the local cache, and then hands control back to the FX thread.
     */
    private class DownloadTask extends Task<Void> {

        private String[] urls;

        public DownloadTask(String[] urls) {
            this.urls = urls;
        }

        @Override
        protected Void call() throws Exception {
            List<String> listUrlsDownload = new ArrayList<>();

            int id = 1;

            long init = System.currentTimeMillis();

            for (int i = 0; i < urls.length; i++) {
                try {
                    // Adds a 65 ms pause before each resource, so 20 resources take at least 1.3
                    // s; an interruption is ignored and the loop goes on.
                    Thread.sleep(65);
                } catch (Exception e) {
                }
                // Progress counts resources finished before this one, so it reaches urls.length
                // only after the loop.
                updateProgress(i, urls.length);
                String url = urls[i];
                reportarProgresoDescargaRecursos(id, urls.length);
                String ext = UtilCore.getUrlExtension(url);
                String pathCache = Parametros.getRuta_cache();
                String encodeUrlName = UtilsLibCore.encodeUrlName(url);

                boolean estaEnCache = UrlManagerCore.verificarURLenCache(url);

                // The cache file name is the encoded URL appended to the cache directory path.
                String pathDest = pathCache + encodeUrlName;

                // The extension check is exact, so any other extension is skipped here and below;
                // only the progress and counter advance for it.
                if (ext.equals("xml") || ext.equals("crt")) {

                    // XML and CRT files are fetched only when missing; a cached copy is kept
                    // whatever its age.
                    if (estaEnCache) {
                        LogCore.d(TAG, "el recurso esta en cache->" + url);
                    } else {
                        LogCore.d(TAG, "recurso no esta en cache enviarmos a descargar.->" + url);

                        enviarDescargar(url, pathDest);
                    }

                }

                if (ext.equals("crl")) {

                    if (estaEnCache) {
                        CRLCore crlCore = new CRLCore();
                        // A cached CRL is kept only while CRLCore says it is current; otherwise it
                        // is deleted and fetched again.
                        boolean vigente = crlCore.estaVigenteCRL(new File(pathDest));
                        if (vigente) {
                            LogCore.d(TAG, "crl en cache vigente->" + url);
                        } else {
                            LogCore.d(TAG, "crl en cache no esta vigente->" + url);
                            // eliminar el archivo.
                            File crl = new File(pathDest);
                            crl.delete();

                            //Descargar e insertar en cache
                            enviarDescargar(url, pathDest);
                        }

                    } else {
                        //Descargar e insertar en cache
                        LogCore.d(TAG, "recurso no esta en cache se envia a descargar");
                        enviarDescargar(url, pathDest);
                    }
                }

                id++;

            }

            // Forces the bar to full, because byte-level updates from the last download may have
            // left it elsewhere.
            updateProgress(urls.length, urls.length);

            long total = System.currentTimeMillis() - init;
            LogCore.f(TAG, "termino la descarga de recursos en ->" + total + "ms.");
            // Reached only after every URL has been handled; the verification panel becomes
            // visible only here, on the FX thread.
            Platform.runLater(() -> mostrarVerificador());
            
            return null;
        }

        /**
         * enviarDescargar()
         * si el recurso no se puede descargar, se le pide firmaperu.
         * @param url
         * @param pathDest 
         */
        private void enviarDescargar(String url, String pathDest) {
            // Tries the URL directly first; the cache service is used only when that fails.
            boolean descargo = downloadFile(url, pathDest);
            if (descargo) {
                LogCore.d(TAG, "descargo correctamente->" + url);
            } else {
                //Se pide a firma peru.
                LogCore.d(TAG, "no lo descargo, enviamos al servicio web de firma peru.");
                UtilXMLCache.downloadFromCacheService(url);
            }
        }

        private boolean downloadFile(String url, String pathDest) {
            boolean descargo = false;
            
            URLConnection connection = null;
            try {
                // openConnection does not contact the server yet, so a failure here is limited to
                // things like a malformed URL; network errors surface when the stream is opened
                // below.
                connection = new URL(url).openConnection();
               
            } catch (IOException ex) {
                    LogCore.e(TAG, "No abrio la conexion a la url->"+url);
                    return descargo;
            }
            
            // Both streams close automatically; the destination file is created or overwritten
            // before any bytes arrive.
            try (InputStream is = connection.getInputStream();
                    OutputStream os = Files.newOutputStream(Paths.get(pathDest))) {
                // May be -1 when the server sends no length.
                long fileLength = connection.getContentLengthLong();

                final int BUFFER_SIZE = 256 * 1024;
                long nread = 0L;
                byte[] buf = new byte[BUFFER_SIZE];
                int n;
                while ((n = is.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    nread += n;
                    // Reuses the task's progress, so during a download the resource bar shows
                    // bytes received for this file rather than the resource count.
                    updateProgress(nread, fileLength);
                }
                descargo = true;
            } catch (Exception e) {
                LogCore.e(TAG, "error en descarga.->"+url);
            }

            return descargo;
        }

    }

    private void mostrarVerificador() {
        panelRecursos.setVisible(false);
        panelVerificar.setVisible(true);
    }

    private void reportarProgresoDescargaRecursos(int id, int totalUrls) {

        // Called from the download thread, so the label updates are posted to the FX thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                // The id counts the resource now being handled, starting at 1; values below 10 are
                // padded, so 7 shows as "Resource 07".
                String resourceName = id < 10 ? "Resource 0" + id : "Resource " + id;
                labelNombreRecurso.setText(resourceName);
                // Because the id counts the current item, the first of 4 resources already shows
                // 25%, and the last shows 100% before it is handled.
                double c = ((double) id / totalUrls) * 100;
                int porcentaje = (int) c;
                labelCompletadoRecursos.setText("Completado: " + porcentaje + "%");
            }

        });

    }

    private void showPathFolderInScreen() {
        lblRutaCarpeta.setText("Carpeta seleccionada: " + pdfFileFolder.getAbsolutePath());
    }

    private void initFiles() {

        // Only the folder's own entries are scanned, not subfolders; the name test is
        // case-insensitive, so "A.PDF" counts, while a directory named "x.pdf" fails isFile.
        listFiles = pdfFileFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {

                String name = pathname.getName().toLowerCase();

                return name.endsWith(".pdf")
                        && pathname.isFile();
            }
        });
    }

    private void updateTableViewRow(int indexRow, DocumentoBean updDoc) {
        // Replaces one row in place by removing and re-inserting at the same index, then
        // refreshes; an invalid index only prints a stack trace.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    tableView.getItems().remove(indexRow);
                    tableView.getItems().add(indexRow, updDoc);
                    tableView.refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showReportId(String id) {
        DocumentoBean documentoBean = null;

        // A linear search by the string id given by mostrarResultados; the first match wins.
        for (int i = 0; i < listDocumentos.size(); i++) {
            DocumentoBean doc = listDocumentos.get(i);
            if (doc.getId().equals(id)) {
                documentoBean = doc;
                break;
            }
        }

        if (documentoBean == null) {
            return;
        }

        // The PDF check is repeated here because unreadable or non-PDF files still get a row, but
        // they cannot open the detail viewer.
        if (!UtilCore.isRealPdf(documentoBean.getJobFile().getFile().getAbsolutePath())) {
            //no es un tipo de archivo admitido por este sistema.
            LogCore.w(TAG, "No es un tipo de archivo admitido o está dañado.");
            showAlert("Firma Perú Desktop", "Alerta", "No es un tipo de archivo admitido o está dañado.");
            return;
        }

        DlgVerificador dlgVerificador = new DlgVerificador(documentoBean.getJobFile().getFile());
        // The detail window receives the report already stored on the row's FileReport.
        dlgVerificador.showDirectReport(documentoBean.getJobFile().getReport());
    }

    private void centarVentana() {
        Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
        // Centers within the primary screen's visible area; for example, a width of 1920 and a
        // stage of 960 give x = 480.
        stage.setX((primScreenBounds.getWidth() - stage.getWidth()) / 2);
        stage.setY((primScreenBounds.getHeight() - stage.getHeight()) / 2);
    }

    /**
     * showAlert() Mostrar mensaje de alerta o info.
     *
     * @param titulo
     * @param cabecera
     * @param mensaje
     */
    private void showAlert(String titulo, String cabecera, String mensaje) {

        UtilCore.muestraMensajeAlerta(titulo, cabecera, mensaje);
    }

    /**
     * getIcon() Obtener el icono de la ventana (icon.png) como
     * WritableImage
     *
     * @return
     */
    private WritableImage getIcon() {
        // Stays null if the image cannot be found or read, because every exception below is
        // swallowed.
        WritableImage fontIcon = null;

        try {
            SwingCursor guiCursor = new SwingCursor();
            URL path = guiCursor.getURLForImage("icon.png");
            BufferedImage bi = ImageIO.read(path);
            fontIcon = new WritableImage(bi.getWidth(), bi.getHeight());
            // toFXImage copies the pixels into the image that was allocated at the same width and
            // height.
            fontIcon = SwingFXUtils.toFXImage(bi, fontIcon);
            bi = null;

        } catch (Exception e) {
        }

        return fontIcon;
    }

}
