/*
 * Process-wide static state. registrar_app stores the app id and folder name, and each path getter
 * rebuilds its path from user.home and folderName on every call, so paths follow later
 * registrations. setAppId also attaches the log file handler, while registrar_app and
 * setAppIdWithOutLogs do not. If folderName is never registered, string concatenation puts "null"
 * as the folder segment.
 */
package pe.gob.galrarel.firma.pe.bean;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Registro de la aplicación que usa la librería y rutas de su carpeta de configuración
 * (user.home/folderName/). Toda ruta de carpeta termina con un separador.
 */
public class Parametros {

    private static final Logger LOGGER = Logger.getLogger("pe.gob.galrarel.firma.pe");

    private static String appId;
    /**
     * Example: folderName "firma" gives user.home/firma/ as the configuration folder and
     * user.home/firma/logs/ for the logs.
     */
    private static String folderName;

    /**
     * Does not start logging. Call setAppId or initLibFirmaLogs afterwards if a log file is
     * wanted.
     */
    public static void registrar_app(String appId, String folderName) {
        Parametros.appId = appId;
        Parametros.folderName = folderName;
    }

    public static void setAppIdWithOutLogs(String appId) {
        Parametros.appId = appId;
    }

    public static void setAppId(String appId) {
        setAppIdWithOutLogs(appId);
        initLibFirmaLogs();
    }

    /**
     * Agrega al logger de la librería un archivo diario en la carpeta de logs.
     */
    public static void initLibFirmaLogs() {
        try {
            // Creates the logs folder first because FileHandler does not create missing
            // directories. The result of mkdirs is ignored, so a failure shows up when the handler
            // opens.
            new File(getRuta_logs()).mkdirs();
            String fecha = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
            // Opens in append mode with one file per day, named by the dd-MM-yyyy pattern. Each
            // call adds one more handler to the shared logger.
            FileHandler fileHandler = new FileHandler(getRuta_logs() + "firmaPeruLib - " + fecha + ".log", true);
            fileHandler.setFormatter(new SimpleFormatter());
            LOGGER.addHandler(fileHandler);
            LOGGER.log(Level.INFO, "Logs de la libreria iniciados para " + appId);
        } catch (Exception e) {
            // Any failure is only logged, so the application carries on without a log file.
            LOGGER.log(Level.WARNING, "No se pudo iniciar los logs de la libreria", e);
        }
    }

    public static String getRuta_configuracion() {
        return System.getProperty("user.home") + File.separator + folderName + File.separator;
    }

    public static String getRuta_configXml() {
        return getRuta_configuracion() + "CONFIG_FIRMA_PERU.xml";
    }

    public static String getRuta_logs() {
        return getRuta_configuracion() + "logs" + File.separator;
    }

    public static String getRuta_cache() {
        return getRuta_configuracion() + "cache" + File.separator;
    }

    public static String getRuta_temp() {
        return getRuta_configuracion() + "temp" + File.separator;
    }

    public static String getRuta_images() {
        return getRuta_configuracion() + "images" + File.separator;
    }
}
