/*
 * Shows a fixed-size modal window that, after the user clicks start, fills the local cache with
 * resources for verifying digital signatures. The click runs a DownloadTask over the URLs from
 * RecursosVerificacion on a daemon thread; its progress is bound to the bar, and label text is
 * posted back with Platform.runLater. xml and crt files are fetched only when missing from the
 * cache, and crl files also when the cached copy is no longer valid. Each fetch tries the URL
 * directly and then the UtilXMLCache service, or uses only the service when the checkbox is
 * ticked. At the end an alert appears and the window closes.
 */
package gob.pe.galrarel.views;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import gob.pe.galrarel.core.RecursosVerificacion;
import gob.pe.galrarel.core.UrlManagerCore;
import gob.pe.galrarel.utils.UtilCore;
import gob.pe.contraloria.views.DlgVerificadorGenerico;
import gob.pe.contraloria.verify.core.CRLCore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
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

/**
 * Descarga los recursos necesarios para la verificacion de firmas digitales. <br>
 * La descarga se inicia cuando el usuario da click en iniciar. </br>
 *
 */
public class DlgDescargaRecursos {

    private static final String TAG = "DlgVerificadorGenerico";
    Stage stage;
    Parent root;
    /**
     * Scene size; show pins the stage's minimum and maximum to these values, with 20 extra pixels
     * of height, so the window cannot be resized.
     */
    double w = 504;
    double h = 294;
    Label labelCompletadoGeneral;
    Label labelCompletadoSubTarea;
    Label labelTotal;
    AnchorPane panelRecursos;
    Label labelNombreRecurso;
    Label labelCompletadoRecursos;
    Button btnCerrar;
    Button btnIniDescarga;
    CheckBox checkboxPriorizarRespaldo;
    ProgressBar progressBarRecursos;
    /**
     * Copied from the checkbox on each start click and read by the worker thread in
     * enviarDescargar to skip the direct download.
     */
    boolean forzarServidorFirmaPeru = false;
    /**
     * The latest download task, kept so that a click while it is running is ignored.
     */
    Task<Void> task;

    public DlgDescargaRecursos() {
    }

    /**
     * Muestra el dialogo.
     */
    public void show() {
        // An FXML load failure is rethrown unchecked, so show stops instead of going on with a
        // null layout.
        try {
            root = FXMLLoader.load(
                    getClass().getClassLoader().getResource("views/dlg_descarga_recursos.fxml"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Controls must be looked up before setEvents attaches handlers to the buttons.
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
        // The progress bar stylesheet is found through the class loader of DlgVerificadorGenerico.
        scene.getStylesheets().add(
                new DlgVerificadorGenerico().getClass()
                        .getClassLoader().getResource("custompb.css").toExternalForm());
        stage.setScene(scene);
        stage.centerOnScreen();
        stage.getIcons().add(getIcon());
        stage.setTitle("Recursos para Firma Digital.");

        stage.getScene().setFill(Color.TRANSPARENT);
        // Centring waits until the stage is shown, when its real size is known.
        stage.setOnShown(event -> iniciarDlgDescargaRecursos());
        // showAndWait blocks the caller until the window closes, and JavaFX requires it to be
        // called on the application thread.
        stage.showAndWait();
    }

    private void setEvents() {
        btnCerrar.setOnMouseClicked(event -> onClickCerrar());
        btnIniDescarga.setOnMouseClicked(event -> onClickIniDescarga());
    }

    /**
     * Reporta el avance del proceso de verificacion de firmas.
     *
     * @param progresoGeneral porcentaje total de las tareas de la verificacion
     * @param curretFirma     numero actual de la firma que esta en proceso
     * @param totalFirmas     total de las firmas a verificadar
     */
    private void reportarProgresoVerFirmas(Double progresoGeneral,
                                           int curretFirma, int totalFirmas) {
        // Converts the fraction to a whole percent by truncation: 0.456 gives 45, and at 0 the
        // label shows no figure.
        int iProGeneral = (int) (progresoGeneral * 100d);
        /**
         * Reportar proceso general.
         */
        if (iProGeneral == 0) {
            labelCompletadoGeneral.setText("Proceso general:");
        } else {
            labelCompletadoGeneral.setText("Proceso general: " + iProGeneral + "%");
        }

        /**
         * Reportar proceso de sub tarea.
         */
        double portentaje = ((double) curretFirma / (double) totalFirmas) * 100d;
        // For example, 3 of 8 signatures gives 37.5, truncated to 37.
        int iPorcentaje = (int) portentaje;
        labelCompletadoSubTarea.setText("Sub proceso: " + iPorcentaje + "%");

    }

    private void onClickCerrar() {
        LogCore.d(TAG, "btnCerrar()");
        stage.close();
    }

    /**
     * Evento del usuario, click en iniciar.
     */
    private void onClickIniDescarga() {
        LogCore.d(TAG, "onClickIniDescarga()");
        // A click while a run is still going starts no second one on the same cache files.
        if (task != null && !task.isDone()) {
            return;
        }
        // The checkbox is read here, on the JavaFX thread, before the worker starts, so changing
        // it during a run has no effect on that run.
        forzarServidorFirmaPeru = checkboxPriorizarRespaldo.isSelected();
        iniciarDescargaRecursos();
    }

    private void initControls() {
        panelRecursos = (AnchorPane) root.lookup("#panelRecursos");
        labelNombreRecurso = (Label) root.lookup("#labelNombreRecurso");
        labelNombreRecurso.setText("");
        labelCompletadoRecursos = (Label) root.lookup("#labelCompletadoRecursos");
        labelCompletadoRecursos.setText("");
        progressBarRecursos = (ProgressBar) root.lookup("#progressBarRecursos");
        btnCerrar = (Button) root.lookup("#btnCerrar");
        labelCompletadoGeneral = (Label) root.lookup("#labelCompletadoGeneral");
        labelCompletadoSubTarea = (Label) root.lookup("#labelCompletado");
        labelTotal = (Label) root.lookup("#labelTotal");
        btnIniDescarga = (Button) root.lookup("#btnIniDescarga");
        checkboxPriorizarRespaldo = (CheckBox) root.lookup("#checkboxPriorizarRespaldo");
    }


    private void iniciarDlgDescargaRecursos() {
        LogCore.d(TAG, "iniciarDlgDescargaRecursos()");

        centarVentana();
    }

    private void iniciarDescargaRecursos() {
        LogCore.d(TAG, "iniciarDescargaRecursos()");
        RecursosVerificacion recursosVerificacion = new RecursosVerificacion();
        // The binding makes every updateProgress call of the task move the bar; JavaFX delivers
        // those updates on its application thread.
        task = new DownloadTask(recursosVerificacion.getBasicResouces());
        progressBarRecursos.progressProperty().bind(task.progressProperty());

        Thread thread = new Thread(task);
        // A daemon thread, so a running download does not keep the JVM alive after the application
        // exits.
        thread.setDaemon(true);
        thread.start();

    }


    private void finalizarDescargaRecursos() {
        LogCore.d(TAG, "finalizarDescargaRecursos()");
        // Runs on the worker thread; showAlertAndClose moves the alert and the closing to the
        // JavaFX thread.
        showAlertAndClose("Firma Perú Desktop", "Finalizó la descarga.", "");
    }

    /**
     * Reporta el progreso de la descarga de un recurso, el nombre del recurso
     * actual.
     *
     * @param id          numero actual de la descarga.
     * @param totalUrls   total de recursos a descargar.
     */
    private void reportarProgresoDescargaRecursos(int id, int totalUrls) {
        // Called from the worker thread, so label changes are posted to the JavaFX thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                /**
                 * Reportar el nombre del recurso
                 */
                String resourceName = "";
                // Pads to two digits: id 7 gives Recurso 07, and id 12 gives Recurso 12.
                if (id < 10) {
                    resourceName = "Recurso 0" + id;
                } else {
                    resourceName = "Recurso " + id;
                }
                labelNombreRecurso.setText(resourceName);

                /**
                 * Reportar el porcentaje de la descarga
                 */
                double c = ((double) id / (double) totalUrls) * 100d;
                // Reported before the item is processed, with id counting from 1: the third of
                // eight shows 37%, and the last shows 100% before its download ends.
                int porcentaje = (int) c;
                labelCompletadoRecursos.setText("Completado: " + porcentaje + "%");
            }
        });
    }


    private void centarVentana() {
        Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
        // Uses only the primary screen's visual width and height: a 1366 by 728 area and a 504 by
        // 314 stage give x 431 and y 207.
        stage.setX((primScreenBounds.getWidth() - stage.getWidth()) / 2);
        stage.setY((primScreenBounds.getHeight() - stage.getHeight()) / 2);

    }

    private void showAlertAndClose(String titulo, String cabecera, String mensaje) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the alert throws, the exception is printed and the window stays open,
                    // because onClickCerrar is skipped.
                    UtilCore.muestraMensajeAlerta(titulo, cabecera, mensaje);
                    onClickCerrar();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Returns null when the icon from the jpedal SwingCursor helper cannot be read or converted,
     * since every exception is swallowed.
     */
    private WritableImage getIcon() {
        org.jpedal.examples.viewer.gui.SwingCursor guiCursor;
        URL path;
        WritableImage fontIcon = null;
        try {
            guiCursor = new org.jpedal.examples.viewer.gui.SwingCursor();
            path = guiCursor.getURLForImage("icon.png");
            BufferedImage bi = ImageIO.read(path);
            fontIcon = new WritableImage(bi.getWidth(), bi.getHeight());
            fontIcon = SwingFXUtils.toFXImage(bi, fontIcon);
            bi = null;
        } catch (Exception e) {
        }
        return fontIcon;

    }


    /**
     * A non-static inner class: it reads forzarServidorFirmaPeru and calls the dialog's reporting
     * and closing methods from the worker thread.
     */
    private class DownloadTask extends Task<Void> {
        private String[] urls;

        public DownloadTask(String[] urls) {
            this.urls = urls;
        }

        @Override
        protected Void call() throws Exception {
            List<String> urlList = new ArrayList<>();
            String ext;
            // id is the one-based position shown to the user and advances for every URL.
            int id = 1;
            long init = System.currentTimeMillis();
            for (int i = 0; i < urls.length; i++) {
                try {
                    // Each item waits 45 ms first; an interruption is ignored and the loop goes
                    // on.
                    Thread.sleep(45);
                } catch (Exception e) {
                }
                // Item-level progress, where 4 of 10 gives 0.4; downloadFile replaces it with
                // byte-level progress during a download, so the bar switches between the two
                // scales.
                updateProgress(i, urls.length);
                String url = urls[i];
                /**
                 * Reportar descarga de recurso.
                 */
                reportarProgresoDescargaRecursos(id, urls.length);

                ext = UtilCore.getUrlExtension(url);
                String pathCache = Parametros.getRuta_cache();
                String encodeUrlName = UtilsLibCore.encodeUrlName(url);

                boolean estaEnCache = UrlManagerCore.verificarURLenCache(url);

                // The same path is checked for CRL validity and used as the download target.
                String pathDest = pathCache + encodeUrlName;

                // Extensions other than xml, crt and crl get no download at all.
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
                        CRLCore crlCore = new CRLCore();
                        // CRLCore decides validity from the cached file itself; an invalid copy is
                        // deleted and fetched again.
                        boolean vigente = crlCore.estaVigenteCRL(new File(pathDest));
                        if (vigente) {
                            LogCore.d(TAG, "crl en cache vigente->" + url);
                        } else {
                            LogCore.d(TAG, "crl en cache no esta vigente->" + url);
                            //tratar de descargar a cache reemplazando
                            File crl = new File(pathDest);
                            //Eliminar crl anterior
                            crl.delete();
                            enviarDescargar(url, pathDest);
                        }
                    } else {
                        LogCore.d(TAG, "recurso no esta en cache se envia a descargar");
                        enviarDescargar(url, pathDest);
                    }
                }
                id++;

            }

            // Sets the bar to full, since the loop's last report is below the total.
            updateProgress(urls.length, urls.length);

            long total = System.currentTimeMillis() - init;
            LogCore.f(TAG, "termino la descarga de recursos en ->" + total + "ms.");

            // Reached even when downloads failed, since failures are only logged, so the final
            // alert does not mean every resource arrived.
            finalizarDescargaRecursos();

            return null;
        }


        /**
         * Any failure of the direct download triggers the service fallback; the service call
         * receives only the URL, not pathDest.
         */
        private void enviarDescargar(String url, String pathDest) {
            if (forzarServidorFirmaPeru) {
                LogCore.d(TAG, "se fuerza descarga por web service firma peru.");
                UtilXMLCache.downloadFromCacheService(url);
            } else {
                //Intenta primero la descarga directa desde la url.
                boolean descargo = downloadFile(url, pathDest);
                if (descargo) {
                    LogCore.d(TAG, "descargo correctamente->" + url);
                } else {
                    LogCore.d(TAG, "no lo descargo, enviamos al servicio web de firma peru.");
                    UtilXMLCache.downloadFromCacheService(url);
                }
            }
        }

        private boolean downloadFile(String url, String pathDest) {
            boolean descargo;
            descargo = false;
            URLConnection connection = null;
            try {
                // openConnection only prepares the request; errors from connecting show up in
                // getInputStream and land in the catch below.
                connection = new URL(url).openConnection();
            } catch (java.io.IOException e) {
                LogCore.e(TAG, "No abrio la conexion a la url->" + url);
                return descargo;
            }
            try (InputStream is = connection.getInputStream();
                 OutputStream os = Files.newOutputStream(Paths.get(pathDest))) {
                long fileLength = connection.getContentLengthLong();
                // Copies in 256 KiB chunks of 262144 bytes, reporting the bytes read so far
                // against the content length, which getContentLengthLong gives as -1 when the
                // server sends none.
                int BUFFER_SIZE = 256 * 1024;
                long nread = 0L;
                byte[] buf = new byte[BUFFER_SIZE];
                int n;
                while ((n = is.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    nread += n;
                    updateProgress(nread, fileLength);
                }
                //Se descargo el archivo al cache
                descargo = true;
            } catch (Exception e) {
                LogCore.e(TAG, "error en descarga.->" + url);
                // A download cut short is not left in the cache, where it would count as cached.
                new File(pathDest).delete();
            }
            // True only when the whole stream was copied without an exception.
            return descargo;
        }
    }

}
