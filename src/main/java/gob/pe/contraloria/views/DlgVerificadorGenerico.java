/*
 * Shows a modal JavaFX dialog that first refreshes verification resources (XML, certificate and
 * CRL files) in a local cache, then verifies one PDF or every PDF in a folder with a WorkerMaster
 * and shows its progress. show() loads the FXML, looks up the controls and blocks in showAndWait.
 * The on-shown handler collects the files and starts a DownloadTask on a daemon thread, and its
 * call() ends by starting the verification on the FX thread. Worker callbacks arrive off the FX
 * thread and are passed through Platform.runLater. On success, invalid signed documents are
 * counted after a short delay and the window closes, so numeroDocsNoValidos is filled by the time
 * show() returns.
 */
package gob.pe.contraloria.views;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import org.jpedal.examples.viewer.gui.SwingCursor;

import gob.pe.galrarel.beans.FileReport;
import gob.pe.galrarel.beans.Job;
import gob.pe.galrarel.beans.reporte.ReportVerifyPdfBean;
import gob.pe.galrarel.core.RecursosVerificacion;
import gob.pe.galrarel.core.UrlManagerCore;
import gob.pe.contraloria.hilos.WorkerMaster;
import gob.pe.contraloria.interfaces.IDetenerVerificacionMasiva;
import gob.pe.contraloria.interfaces.IProgresoVerificacionMasiva;
import gob.pe.galrarel.utils.UtilCore;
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
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;

import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.utils.UtilXMLCache;
import pe.gob.galrarel.firma.pe.utils.UtilsLibCore;

public class DlgVerificadorGenerico {

    private static final String TAG = "DlgVerificadorGenerico";


    Stage stage;
    Parent root;
    /**
     * Fixed scene size; show() sets min and max to the same values, with 20 extra pixels of
     * height, so the window cannot be resized.
     */
    double w = 504;
    double h = 234;

    Label nFirmas;
    Label nFirmasValidas;
    Label estadoDocumento;

    Label labelCompletadoGeneral;
    Label labelCompletadoSubTarea;
    Label labelTotal;
    AnchorPane panelRecursos;
    AnchorPane panelVerificador;

    Label labelNombreRecurso;
    Label labelCompletadoRecursos;
    Button btnStop;

    ProgressBar progressBarVerificador;
    ProgressBar progressBarRecursos;

    /**
     * Either a folder to scan or a single PDF. show() needs it set, because initFiles reads it
     * once the stage is shown.
     */
    File pdfFile;

    /**
     * Set to true by onStop before it cancels or closes; this class only writes it, so callers can
     * tell a stopped run from a finished one.
     */
    public boolean verificacionHaSidoDetenida = false;

    /**
     * Filled by initFiles before any download starts. Every progress method divides by or scales
     * with its length.
     */
    File[] listFiles;
    public WorkerMaster workerMaster;

    /**
     * Incremented only by the delayed task in analizarResulados, on the scheduler thread, and then
     * read after the window closes.
     */
    public int numeroDocsNoValidos = 0;

    public DlgVerificadorGenerico(File pdfFile) {
        this.pdfFile = pdfFile;
    }

    public DlgVerificadorGenerico() {

    }


    /**
     * Blocks the caller until the stage closes, because the stage is opened with showAndWait and
     * is application-modal.
     */
    public void show() {
        try {
            root = FXMLLoader.load(getClass().getClassLoader().getResource("views/dlg_verificador_generico.fxml"));
        } catch (IOException e) {
            // A missing or broken FXML is rethrown unchecked, so no window is created.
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
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.initModality(Modality.APPLICATION_MODAL);
        scene.getStylesheets().add(new DlgVerificadorGenerico().getClass().getClassLoader().getResource("nice_darktheme.css").toExternalForm());
        stage.setScene(scene);
        stage.centerOnScreen();
        stage.getIcons().add(getIcon());
        stage.setTitle("Verificador de firmas en una carpeta.");
        stage.getScene().setFill(Color.TRANSPARENT);
        // Startup is deferred to the shown event because centarVentana needs the stage's real
        // width and height, which are only known once the stage is displayed.
        stage.setOnShown(e -> iniciarDlgVerificadorGenerico());
        stage.showAndWait();
    }

    private void setEvents() {
        btnStop.setOnMouseClicked(e -> {
            onStop();
        });
    }

    /**
     * If the worker reports its jobs are done, the dialog just closes. Otherwise
     * cancelWorkerMaster is asked to stop it, and the window closes only from its callback, so no
     * worker is left running behind a closed dialog.
     */
    private void onStop() {
        // si hay un task running lo detenemos
        verificacionHaSidoDetenida = true;
        if (workerMaster.JOBS_ARE_DONE) {
            onClickCerrar();
        } else {
            workerMaster.cancelWorkerMaster(new IDetenerVerificacionMasiva() {
                @Override
                public void verificacionDetenida() {
                    LogCore.d(TAG, "Se ha detenido la verificacion., cerramos la ventana");
                    // Drops the reference once the worker confirms it has stopped; getListJobs
                    // reads this field.
                    workerMaster = null;
                    onClickCerrar();
                }
            });
        }
    }

    /**
     * Called from the DownloadTask's background thread. The body runs on the FX thread because it
     * swaps the visible panels and binds the progress bar, which must happen there.
     */
    private void iniciarVerificadorGenerico() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                panelRecursos.setVisible(false);
                panelVerificador.setVisible(true);
                // Resets the counter to zero processed before the worker posts any progress.
                reportarProgresoDocsTrabajados(0);
                workerMaster = new WorkerMaster(listFiles, new IProgresoVerificacionMasiva() {
                    @Override
                    public void reportarProgreso(Double progresoGeneral, int curretFirma, int totalFirmas) {
                        renderizarProgreso(progresoGeneral, curretFirma, totalFirmas);
                    }

                    @Override
                    public void verificacionSucceeded() {
                        LogCore.d(TAG, "verificacionSucceeded()");
                        analizarResulados();
                    }
                });
                Thread thread = new Thread(workerMaster);
                // The bar follows the worker's own progress property, while the text labels are
                // driven separately by the reportarProgreso callback.
                progressBarVerificador.progressProperty().bind(workerMaster.progressProperty());
                thread.setDaemon(true);
                thread.start();
            }
        });
    }

    /**
     * Writes "Total: done/total" through UtilCore.completaCeros, with the total taken from the
     * number of collected files.
     */
    private void reportarProgresoDocsTrabajados(int docsTrabajados) {
        int n = listFiles.length;
        labelTotal.setText("Total: " + UtilCore.completaCeros(docsTrabajados) + "/" + UtilCore.completaCeros(n));
    }


    /**
     * The worker calls this from its own thread, so both label updates are moved onto the FX
     * thread.
     */
    private void renderizarProgreso(Double progresoGeneral, int curretFirma, int totalFirmas) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                reportarProgresoVerFirmas(progresoGeneral, curretFirma, totalFirmas);
                reportarProgresoDocsTrabajados(convertProgresoToDocsTrabajados(progresoGeneral));
            }
        });

    }

    /**
     * Percentages are truncated, not rounded. A general progress of 0.456 gives 45, and anything
     * under 0.01 gives 0, which shows the bare label. For the sub-process, signature 2 of 3 gives
     * 66.666 and is shown as 66%.
     */
    private void reportarProgresoVerFirmas(Double progresoGeneral, int curretFirma, int totalFirmas) {
        int iProGeneral = (int) (progresoGeneral * 100);
        if (iProGeneral == 0) {
            labelCompletadoGeneral.setText("Proceso general:");
        } else {
            labelCompletadoGeneral.setText("Proceso general: " + iProGeneral + "%");
        }

        double portentaje = ((double) curretFirma / totalFirmas) * 100;
        int iPorcentaje = (int) portentaje;
        labelCompletadoSubTarea.setText("Sub proceso: " + iPorcentaje + "%");
    }

    /**
     * Waits 700 ms on a one-thread scheduler, then walks every file of every job. A file counts as
     * not valid only if its report exists, has a non-null signature count above zero and a false
     * result, so unsigned files and files without a report are never counted.
     */
    private void analizarResulados() {
        LogCore.d(TAG, "analizarResulados()");
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                LogCore.d(TAG, "Finalizo el contador!, inicia verificacion de no validos.");
                // aqui obtenemos los resultados totales basados en cada job.
                List<Job> listJobs = getListJobs();
                for (int i = 0; i < listJobs.size(); i++) {
                    Job job = listJobs.get(i);
                    for (int j = 0; j < job.getJobFiles().size(); j++) {
                        FileReport jobFile = job.getJobFiles().get(j);
                        ReportVerifyPdfBean report = jobFile.getReport();
                        if (report != null) {
                            if (report.getNumeroFirmas() != null) {
                                if (report.getNumeroFirmas() > 0) {
                                    if (!report.getResultadoReporte()) {
                                        numeroDocsNoValidos++;
                                    }
                                }
                            }
                        }
                    }
                }
                LogCore.d(TAG, "numeroDocsNoValidos->" + numeroDocsNoValidos);
                // Closing the stage must happen on the FX thread; this also lets showAndWait
                // return to the caller.
                Platform.runLater(() -> onClickCerrar());
            }
        }, 700, TimeUnit.MILLISECONDS);

        // shutdown() right after schedule still lets the pending delayed task run, since the
        // default policy keeps delayed tasks, and the pool thread ends after it.
        scheduler.shutdown();
    }

    /**
     * Maps overall progress to a whole number of documents by truncation. For example, 10 files at
     * 0.37 gives 3.7, reported as 3.
     */
    private int convertProgresoToDocsTrabajados(Double progreso) {
        Double temp = listFiles.length * progreso;
        return temp.intValue();
    }

    /**
     * Returns the worker's own list, not a copy.
     */
    public List<Job> getListJobs() {
        return workerMaster.listJobs;
    }

    private void onClickCerrar() {
        LogCore.d(TAG, "btnCerrar()");
        stage.close();
    }

    /**
     * Controls are found by CSS id in the loaded FXML and cast to their types. The sub-task label
     * uses the id "labelCompletado", not a name matching the field.
     */
    private void initControls() {
        panelRecursos = (AnchorPane) root.lookup("#panelRecursos");
        panelVerificador = (AnchorPane) root.lookup("#panelVerificador");

        labelNombreRecurso = (Label) root.lookup("#labelNombreRecurso");
        labelCompletadoRecursos = (Label) root.lookup("#labelCompletadoRecursos");
        progressBarRecursos = (ProgressBar) root.lookup("#progressBarRecursos");

        nFirmas = (Label) root.lookup("#nFirmas");


        // panel
        btnStop = (Button) root.lookup("#btnStop");
        labelCompletadoGeneral = (Label) root.lookup("#labelCompletadoGeneral");
        labelCompletadoSubTarea = (Label) root.lookup("#labelCompletado");
        labelTotal = (Label) root.lookup("#labelTotal");
        progressBarVerificador = (ProgressBar) root.lookup("#progressBarVerificador");


    }

    /**
     * The order matters: files must be collected before the download task starts, because that
     * task ends by starting the verifier, which reads listFiles.
     */
    private void iniciarDlgVerificadorGenerico() {
        LogCore.d(TAG, "iniciarDlgVerificadorGenerico()");
        centarVentana();
        initFiles();
        iniciarDescargaRecursos();
    }

    /**
     * Downloading runs on a daemon thread so it does not keep the application alive. The resource
     * bar is bound to the task's progress, which both the per-URL and the per-byte updates feed.
     */
    private void iniciarDescargaRecursos() {
        LogCore.d(TAG, "iniciarDescargaRecursos()");
        RecursosVerificacion recursosVerificacion = new RecursosVerificacion();
        Task<Void> task = new DownloadTask(recursosVerificacion.getBasicResouces());
        progressBarRecursos.progressProperty().bind(task.progressProperty());
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * id is 1-based and is padded to two digits when below 10. For example, id 3 of 12 shows
     * "Resource 03" and 25%, and id 12 of 12 shows "Resource 12" and 100%.
     */
    private void reportarProgresoDescargaRecursos(int id, int totalUrls) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                String resourceName = id < 10 ? "Resource 0" + id : "Resource " + id;
                labelNombreRecurso.setText(resourceName);
                double c = (double) id / totalUrls * 100;
                int porcentaje = (int) c;
                labelCompletadoRecursos.setText("Completado: " + porcentaje + "%");

            }
        });

    }

    /**
     * For a folder, only its direct regular files whose names end in ".pdf" in any letter case are
     * taken, without recursion. A single file is used as given, with no extension check.
     */
    private void initFiles() {
        if (pdfFile.isDirectory()) {
            // si es una carpeta en la raiz
            listFiles = pdfFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName().toLowerCase();
                    return name.endsWith(".pdf") && pathname.isFile();
                }
            });
        } else {
            // si es un pdf (solo un archivo)
            listFiles = new File[1];
            listFiles[0] = pdfFile;
        }
    }


    /**
     * Centers using the width and height of the primary screen's visual bounds and the stage's
     * current size.
     */
    private void centarVentana() {
        Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();

        stage.setX((primScreenBounds.getWidth() - stage.getWidth()) / 2);
        stage.setY((primScreenBounds.getHeight() - stage.getHeight()) / 2);
    }

    private void showAlert(String titulo, String cabecera, String mensaje) {
        UtilCore.muestraMensajeAlerta(titulo, cabecera, mensaje);
    }

    /**
     * Any failure while loading the icon is swallowed, and the method then returns null.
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
        } catch (Exception ex) {
        }
        return fontIcon;
    }

    /**
     * Runs on a worker thread. For each resource URL it decides, from the file extension and the
     * cache state, whether to download it, and then hands control to the verifier.
     */
    private class DownloadTask extends Task<Void> {

        private String[] urls;

        public DownloadTask(String[] urls) {
            this.urls = urls;
        }

        @Override
        protected Void call() throws Exception {
            final List<File> list = new ArrayList<>();
            int id = 1;
            long init = System.currentTimeMillis();
            for (int i = 0; i < urls.length; i++) {
                // para darle un pequeño delay
                try {
                    // Any exception from the pause, including interruption, is ignored, so the
                    // loop always continues.
                    Thread.sleep(45);
                } catch (Exception ex) {
                }
                // Progress is reported before each URL is handled, so it reads i/length. The last
                // URL shows (length-1)/length until the updateProgress after the loop sets it to complete.
                updateProgress(i, urls.length);
                String url = urls[i];

                // id always equals i + 1 here, because it is incremented at the end of each pass.
                reportarProgresoDescargaRecursos(id, urls.length);

                // obtenemos la extension de la url
                String ext = UtilCore.getUrlExtension(url);

                String pathCache = Parametros.getRuta_cache();

                String encodeUrlName = UtilsLibCore.encodeUrlName(url);

                // verificamos si existe en cache
                boolean estaEnCache = UrlManagerCore.verificarURLenCache(url);

                // No separator is inserted, so the cache path and the encoded name are joined
                // exactly as returned.
                String pathDest = pathCache + encodeUrlName;


                if (ext.equals("xml") || ext.equals("crt")) {
                    if (estaEnCache) {
                        LogCore.d(TAG, "el recurso esta en cache->" + url);
                    } else {
                        LogCore.d(TAG, "recurso no esta en cache enviarmos a descargar.->" + url);
                        enviarDescargar(url, pathDest);
                    }
                }

                if (ext.equals("crl")) {
                    if (estaEnCache) {
                        // verificamos la vigencia.
                        CRLCore crlCore = new CRLCore();
                        // Validity is checked on the cached copy at pathDest, the same path a
                        // fresh download writes to.
                        boolean vigente = crlCore.estaVigenteCRL(new File(pathDest));
                        if (vigente) {
                            LogCore.d(TAG, "crl en cache vigente->" + url);
                        } else {
                            // no esta vigente lo eliminamos y enviamos a descargar
                            LogCore.d(TAG, "crl en cache no esta vigente->" + url);
                            File crl = new File(pathDest);
                            // The result of delete is not checked; the following download opens
                            // pathDest with default options, which truncate any existing file.
                            crl.delete();
                            enviarDescargar(url, pathDest);
                        }
                    } else {
                        // no existe y se descarga
                        LogCore.d(TAG, "recurso no esta en cache se envia a descargar");
                        enviarDescargar(url, pathDest);
                    }
                }
                id++;
            }

            // Forces the bar to complete, because the loop only ever reports i of length.
            updateProgress(urls.length, urls.length);
            long total = System.currentTimeMillis() - init;
            LogCore.f(TAG, "termino la descarga de recursos en ->" + total + "ms.");
            // Verification starts whether or not the downloads succeeded, because download
            // failures are only logged.
            iniciarVerificadorGenerico();
            return null;
        }

        /**
         * A failed direct download falls back to UtilXMLCache.downloadFromCacheService. This
         * method does not check that call's outcome.
         */
        private void enviarDescargar(String url, String pathDest) {
            boolean descargo = downloadFile(url, pathDest);
            if (descargo) {
                LogCore.d(TAG, "descargo correctamente->" + url);
            } else {
                LogCore.d(TAG, "no lo descargo, enviamos al servicio web de firma peru.");
                // lo buscamos en el servicio web.
                UtilXMLCache.downloadFromCacheService(url);
            }
        }

        /**
         * Returns false if the connection cannot be opened or if any exception occurs while
         * streaming. It returns true only after the whole stream has been copied to pathDest.
         */
        private boolean downloadFile(String url, String pathDest) {

            boolean descargo = false;
            URLConnection connection = null;
            try {
                connection = new URL(url).openConnection();
            } catch (IOException e) {
                LogCore.e(TAG, "No abrio la conexion a la url->" + url);
                return descargo;
            }


            try {
                try (InputStream is = connection.getInputStream();
                     OutputStream os = Files.newOutputStream(Paths.get(pathDest))) {
                    // Per-byte progress goes to the same task progress, so while a file downloads
                    // the bar shows that file's bytes instead of the URL count. The length can be
                    // -1 when the server does not send one.
                    long fileLength = connection.getContentLengthLong();
                    int BUFFER_SIZE = 1024 * 256;
                    long nread = 0L;
                    byte[] buf = new byte[BUFFER_SIZE];
                    int n;
                    // read returns -1 at end of stream. It cannot return 0 here, because the
                    // buffer is never empty, so the loop ends only at end of stream or on an
                    // exception.
                    while ((n = is.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        nread += n;
                        updateProgress(nread, fileLength);
                    }
                    descargo = true;
                }
            } catch (Exception ex) {
                LogCore.e(TAG, "error en descarga.->" + url);
            }
            return descargo;
        }

    }

}
