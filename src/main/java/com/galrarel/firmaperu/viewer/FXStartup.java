/*
 * Prepares the configuration folder and logging before JavaFX starts, then shows a splash and
 * opens the viewer. main runs verificarEInstalarCarpetaDeConfiguracion, which registers the app id
 * and restores the configuration folder from firmaPe.zip in the working directory when the config
 * XML is missing or its version differs from the installed one; only then does it call launch.
 * JavaFX then calls init, which builds the legacy splash controls, and start, which shows a splash
 * dialog and, three seconds later, builds OpenViewerFX with the unnamed command-line arguments.
 * When buildNumber.properties exists in the working directory, the local firmaPe folder is zipped
 * first, so the restore copies from it.
 */
package com.galrarel.firmaperu.viewer;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import gob.pe.contraloria.FileResourcesUtils;
import gob.pe.galrarel.utils.UtilCore;
import gob.pe.contraloria.utils.ZipCore;
import gob.pe.galrarel.views.DlgSplash;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Logger;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.single.SingleFirmaPeruLib;

/**
 * <h1>FXStartup</h1>
 * <p>
 * Clase inicial que carga java FX
 *
 */
public class FXStartup extends Application {

    private static final String TAG = "FXStartup";
    /**
     * Cargar los controles para el splash load.
     */
    private ProgressBar loadProgress;
    /**
     * Label whose text is bound to the task message in showSplash; init gives it its initial text.
     */
    private Label progressText;
    /**
     * visualizador de PDF
     */
    OpenViewerFX viewer;
    /**
     * Layout asociado al spalsh.
     */
    private Pane splashLayout;
    /**
     * Componente splash de carga.
     */
    private final Stage splashStage = new Stage();

    /**
     * Ancho de la vista splash.
     */
    private static final int SPLASH_WIDTH = 300;
    /**
     * Altura de la vista splash.
     */
    private static final int SPLASH_HEIGHT = 200;

    /**
     * Instancia de la fachada para el uso de la librería.
     */
    static SingleFirmaPeruLib singleFirmaPeruLib = SingleFirmaPeruLib.getInstance();

    private static final Logger LOGGER = Logger.getLogger("gob.pe.contraloria");

    /**
     * Punto de inicio de la aplicacion.
     *
     * @param args argumentos de la linea de comandos
     */
    public static void main(String[] args) {
        // Must run before launch so the configuration files and logs exist before any JavaFX
        // callback; launch blocks until the application exits.
        verificarEInstalarCarpetaDeConfiguracion();
        launch(args);
    }


    /**
     * Runs before start and builds the image, progress bar and label that showSplash lays out; the
     * image and bar colour depend on OpenViewerFX.isOpenFX.
     */
    public void init() {
        String imgPath;
        String barColour;

        if (!OpenViewerFX.isOpenFX) {
            imgPath = "/com/galrarel/firmaperu/viewer/res/viewerFXSplash.png";
            barColour = "-fx-accent: blue;";
        } else {
            imgPath = "/com/galrarel/firmaperu/viewer/res/OSFXSplash.png";
            barColour = "-fx-accent: red;";
        }

        // If the image is not on the classpath, getResource returns null and this line throws
        // NullPointerException, so init fails.
        ImageView splash = new ImageView(this.getClass().getResource(imgPath).toExternalForm());
        loadProgress = new ProgressBar();
        loadProgress.setPrefWidth(SPLASH_WIDTH);
        progressText = new Label("Todos los módulos han sido cargados.");
        loadProgress.setStyle(barColour);

        splashLayout = new VBox();
        splashLayout.getChildren().addAll(splash, loadProgress, progressText);

        progressText.setAlignment(Pos.CENTER);
        splashLayout.setEffect(new DropShadow());
        LogCore.f(TAG, "Inicia aplicacion Firma Perú.");
    }

    /**
     * Only delegates to the splash; the stage is handed on to OpenViewerFX later and is not shown
     * here.
     */
    public void start(final Stage initstage) {
        showSplashScreen(initstage);
    }

    /**
     * Mostrar splash screen
     *
     * @param initstage stage principal
     */
    private void showSplashScreen(final Stage initstage) {
        DlgSplash dlgSplash = new DlgSplash();
        dlgSplash.showDialog();
        // One three-second key frame with INDEFINITE cycles; the handler stops the timeline on its
        // first firing, so the viewer is started exactly once, three seconds after the dialog
        // appears.
        final Timeline timeline = new Timeline();
        timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(3), new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                LogCore.d(TAG, "Iniamos la aplicación");
                iniciaFirmaPeru(initstage);
                // iniciaFirmaPeru runs first, so the splash dialog stays open until viewer setup
                // returns.
                timeline.stop();
                dlgSplash.closeDialog();
            }
        }));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
    }

    /**
     * Inicia la aplicacion que firma.
     *
     * @param initstage stage principal
     */
    private void iniciaFirmaPeru(Stage initstage) {
        startNew(initstage);
    }

    /**
     * Mostrar splash a manera de cortina.
     *
     * @param initstage stage principal
     */
    private void showSlapshLegacy(final Stage initstage) {
        // The flag is fixed at true, so the else branch is taken only if this value is changed.
        boolean showSplashScreen = true;
        initstage.setMaximized(false);
        if (showSplashScreen) {
            // Runs off the FX thread; with the single module listed it sleeps 900 ms, reports
            // progress 1 of 1, then sleeps 500 ms more, about 1.4 s in all.
            final Task<ObservableList<String>> loadModsTask = new Task<ObservableList<String>>() {
                @Override
                protected ObservableList<String> call() throws InterruptedException {
                    ObservableList<String> loadMods = FXCollections.observableArrayList();
                    ObservableList<String> availableModules = FXCollections.observableArrayList("Interfaz de usuario ...");

                    updateMessage("Cargando. . .");
                    for (int i = 0; i < availableModules.size(); i++) {
                        Thread.sleep(900);
                        updateProgress(i + 1, availableModules.size());
                        String nextModule = availableModules.get(i);
                        loadMods.add(nextModule);

                        updateMessage("Cargando " + nextModule);
                    }
                    Thread.sleep(500);
                    updateMessage("Todos los módulos han sido cargados.");
                    return loadMods;
                }
            };

            // Called before the thread starts so the bindings and state listener are in place
            // before the task can report anything.
            showSplash(loadModsTask);

            // Succeeded handlers run on the FX thread, which lets startNew create UI here.
            loadModsTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

                @Override
                public void handle(WorkerStateEvent event) {
                    startNew(initstage);
                }
            });
            new Thread(loadModsTask).start();
        } else {
            startNew(initstage);
        }
    }

    /**
     * Inicia el visor Galrarel Viewer.
     *
     * @param stage stage principal
     */
    public void startNew(Stage stage) {
        // getUnnamed skips arguments of the form --name=value; the rest go to OpenViewerFX in
        // their original order.
        List<String> args = getParameters().getUnnamed();
        viewer = new OpenViewerFX(stage, args.toArray(new String[args.size()]));
        viewer.setupViewer();
    }

    /**
     * Demorar la visualizacion del stage principal y mostrar el splash.
     *
     * @param task tarea de carga
     */
    private void showSplash(Task<ObservableList<String>> task) {
        // Label and bar follow the task's message and progress while the task runs.
        progressText.textProperty().bind(task.messageProperty());
        loadProgress.progressProperty().bind(task.progressProperty());
        task.stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) {
                if (newState == Worker.State.SUCCEEDED) {
                    // A bound property cannot be set, so the binding is removed before forcing
                    // progress to 1.
                    loadProgress.progressProperty().unbind();
                    loadProgress.setProgress(1);
                    splashStage.toFront();

                    // Fades the layout out over 1.2 s and then hides the stage.
                    FadeTransition fadeSplash = new FadeTransition(Duration.seconds(1.2), splashLayout);
                    fadeSplash.setFromValue(1.0);
                    fadeSplash.setToValue(0.0);
                    fadeSplash.setOnFinished(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent actionEvent) {
                            splashStage.hide();
                        }
                    });
                    fadeSplash.play();

                }
            }
        });
        Scene splashScene = new Scene(splashLayout);
        // initStyle is only allowed before the stage is first shown, so showSplash can run only
        // once per instance.
        splashStage.initStyle(StageStyle.UNDECORATED);
        final Rectangle2D bounds = Screen.getPrimary().getBounds();
        splashStage.setScene(splashScene);
        // SPLASH_WIDTH / 2 and SPLASH_HEIGHT / 2 are integer divisions (150 and 100); on a
        // 1920x1080 screen at origin the splash lands at X 810, Y 440, centred.
        splashStage.setX(bounds.getMinX() + bounds.getWidth() / 2 - SPLASH_WIDTH / 2);
        splashStage.setY(bounds.getMinY() + bounds.getHeight() / 2 - SPLASH_HEIGHT / 2);
        splashStage.show();
    }

    /**
     * Returns null until startNew has run.
     */
    public OpenViewerFX getViewer() {
        return viewer;
    }

    /**
     * Verificar e instalar la carpeta de configuracion.
     */
    private static void verificarEInstalarCarpetaDeConfiguracion() {
        System.out.println("verificarEInstalarCarpetaDeConfiguracion()");

        // Failure to register the app id is fatal: the RuntimeException leaves main before launch.
        try {
            String appId = "firma.peru.desktop";
            Parametros.registrar_app(appId, ".firma-peru-desktop");
            Parametros.setAppIdWithOutLogs(appId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The working directory is where firmaPe.zip, buildNumber.properties and the local firmaPe
        // folder are looked for.
        String userDir = System.getProperty("user.dir");
        try {
            // Eliminar el .zip
            String zipPath = userDir + File.separator + "firmaPe.zip";
            File builNumberFile = new File(userDir + File.separator + "buildNumber.properties");

            String folderConfigPath = userDir + File.separator + "firmaPe" + File.separator;
            String configPath = Parametros.getRuta_configuracion();
            File configXmlFile = new File(Parametros.getRuta_configXml());

            // With buildNumber.properties present, the zip is rebuilt from the local firmaPe
            // folder, so any restore below uses the current local files; without it the existing
            // zip is used as is.
            if (builNumberFile.exists()) {
                UtilCore.deleteFile(zipPath);

                // comprimir la carpeta de configuracion.
                ZipCore.zipfolder(folderConfigPath, zipPath);

                // A missing config XML means restore straight away, without a version check.
                if (!configXmlFile.exists()) {
                    restaurarConfigFolder(userDir, configPath);
                    iniciarLogs();
                } else {
                    System.out.println("La carpeta de configuracion ya existe.");

                    String versionFromXmlConfig = UtilCore.getAppVersionFromXmlConfig();
                    String versionInstalledOnPC = UtilCore.getAppVersionInstaled();

                    System.out.println("versionFromXmlConfig->" + versionFromXmlConfig);
                    System.out.println("versionInstalledOnPC->" + versionInstalledOnPC);
                    // A null version from the XML raises NullPointerException here, which the
                    // outer catch logs; iniciarLogs is then not called by this method.
                    if (versionFromXmlConfig.equals(versionInstalledOnPC)) {
                        System.out.println("los archivos de configuración concuerdan con la instalación.");
                        iniciarLogs();
                    } else {
                        System.out.println("los archivos de configuración NO concuerdan con la instalación.");
                        // The whole folder is deleted first so files from the other version do not
                        // remain beside the restored ones.
                        UtilCore.deleteFolder(configPath);
                        restaurarConfigFolder(userDir, configPath);
                        iniciarLogs();
                    }

                }

            } else {
                System.out.println("Prod mode, Iniciaremos el proceso de verificacion del folder de configuración.");

                if (!configXmlFile.exists()) {
                    restaurarConfigFolder(userDir, configPath);
                    iniciarLogs();
                } else {
                    System.out.println("La carpeta de configuracion ya existe.");

                    String versionFromXmlConfig = UtilCore.getAppVersionFromXmlConfig();
                    String versionInstalledOnPC = UtilCore.getAppVersionInstaled();

                    if (versionFromXmlConfig.equals(versionInstalledOnPC)) {
                        System.out.println("los archivos de configuración concuerdan con la instalación.");
                        iniciarLogs();

                    } else {
                        System.out.println("los archivos de configuración NO concuerdan con la instalación.");
                        System.out.println("Enviamos a elimiar la carpeta ->" + configPath);
                        UtilCore.deleteFolder(configPath);
                        restaurarConfigFolder(userDir, configPath);
                        iniciarLogs();
                    }
                }
            }

        } catch (Exception e) {
            // Every failure in this block is logged and swallowed; main still calls launch.
            LogCore.e(TAG, "Fallo en resturar.");
            LogCore.e(TAG, e);
            e.printStackTrace();
        }

    }

    /**
     * Starts the desktop log and the library log; each successful branch above calls it only after
     * the configuration folder is in place, and it warns when production logging is off.
     */
    private static void iniciarLogs() {
        System.out.println("iniciarLogs()");
        LogCore.initFirmaDesktopLogs();
        Parametros.initLibFirmaLogs();

        if (!LogCore.isProductionLogs()) {
            LogCore.w(TAG, "ADVERTENCIA DE LOGS");
            LogCore.w(TAG, "NO SE ESTAN GUARDANDO LOS LOGS EN MODO PRODUCCION");
            LogCore.w(TAG, "DEJAR LogCore.productionLogs en TRUE");
        }
    }

    /**
     * The zip holds a top-level firmaPe folder, so for a configPath of X/ the files first land in
     * X/firmaPe/, are copied up into X/, and the temporary folder is deleted; configPath must end
     * with a separator for this concatenation. Errors are only printed, so the caller goes on to
     * start logs.
     */
    private static void restaurarConfigFolder(String userDir, String configPath) {
        System.out.println("restaurarConfigFolder()");
        try {
            System.out.println("Iniciamos la restauracion de la carpeta de configuración.");
            String folderConfigZippedPath = userDir + File.separator + "firmaPe.zip";

            ZipCore.unzipFolder(folderConfigZippedPath, configPath);
            String unzipFolderTemp = configPath + "firmaPe" + File.separator;
            UtilCore.copyDirectoryJavaNIO(Paths.get(unzipFolderTemp), Paths.get(configPath));
            UtilCore.deleteFolder(unzipFolderTemp);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the config XML is missing: first copies files from the jar resources, and on
     * any exception copies the resource directory from the classpath instead.
     */
    private static void restaurarModoJarYnoJar() {
        File configXmlFile = new File(Parametros.getRuta_configXml());

        try {

            if (!configXmlFile.exists()) {
                restaurarConfigFileJarMode();
            }

        } catch (Exception e) {
            LogCore.e(TAG, "Fallo la copia en modo jar ");
            e.printStackTrace();

            restaurarConfigFileNoJarMode();

        }

    }

    /**
     * Lists every resource under firmaPe in the jar and writes each into the configuration folder.
     */
    private static void restaurarConfigFileJarMode() throws Exception {
        LogCore.d(TAG, "restaurarConfigFileJarMode()");
        FileResourcesUtils app = new FileResourcesUtils();

        List<Path> result = app.getPathsFromResourceJAR("firmaPe");
        String rc = Parametros.getRuta_configuracion();
        for (Path path : result) {
            String filePathInJAR = path.toString();

            if (filePathInJAR.startsWith("/")) {
                // getFileFromResourceAsStream is given the path without its leading slash.
                filePathInJAR = filePathInJAR.substring(1, filePathInJAR.length());
            }
            InputStream is = app.getFileFromResourceAsStream(filePathInJAR);
            String fileDest = rc + filePathInJAR.replaceAll("firmaPe/", "").replaceAll("/", "\\\\");
            UtilCore.saveInputStreamInFile(is, fileDest);
            System.out.println("restauro el archivo->" + fileDest);
        }
    }

    private static void restaurarConfigFileNoJarMode() {
        LogCore.d(TAG, "restaurarConfigFileNoJarMode()");
        File carpetaConfig = new File(Parametros.getRuta_configuracion());
        System.out.println("la carpeta no existe.");
        // getResource returns null when this file is not on the classpath, and url.getFile() then
        // throws outside the try below.
        URL url = new UtilCore().getClass().getClassLoader()
                .getResource("firmaPe/CONFIG_FIRMA_PERU.xml");
        String pathFile = url.getFile();
        System.out.println("pathFile->" + pathFile);
        File temp = new File(pathFile);

        // The XML's parent directory is the source, so every file beside it is copied into the
        // configuration folder.
        File dirSrc = temp.getParentFile();

        try {
            UtilCore.copyDirectoryJavaNIO(Paths.get(dirSrc.getAbsolutePath()),Paths.get(carpetaConfig.getAbsolutePath()));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
