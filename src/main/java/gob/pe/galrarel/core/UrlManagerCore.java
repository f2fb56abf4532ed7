/*
 * Resolves a URL to a local file inside the cache folder from Parametros.getRuta_cache(), named by
 * UtilsLibCore.encodeUrlName. downloadURL and downloadURLNoServiceFirmaPeru check the cache first,
 * try a direct HTTP download on a miss, and then read the cache again, so they return the file
 * path or null. Only downloadURL falls back to UtilXMLCache.downloadFromCacheService. Each file
 * path is the cache folder string joined directly to the encoded name, with nothing in between, so
 * that string has to end with a separator for files to land inside the folder.
 */
package gob.pe.galrarel.core;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.utils.UtilXMLCache;
import pe.gob.galrarel.firma.pe.utils.UtilsLibCore;

/**
 * Esta clase tiene metodos que permiten descargar una url a la cache local, usando como respaldo el servicio de cache que ya está creado en el core.
 */

public class UrlManagerCore {

    private static String TAG = "UrlManagerCore";

    /**
     * A cache hit returns at once with no network access; exceptions are logged and give null.
     */
    public static String downloadURL(String _url) {
        LogCore.d(TAG, "downloadURL()->" + _url);
        String pathFile = null;
        try {

            boolean estaEnCache = verificarURLenCache(_url);
            if (estaEnCache) {
                LogCore.i(TAG, "Esta en cache->" + _url);
                return leerArchivoURLEnCache(_url);
            } else {
                boolean descargo = false;

                LogCore.d(TAG, "Enviamos a descargar de la web");
                descargo = downloadFromWeb(_url);

                if (!descargo) {
                    LogCore.d(TAG, "No descargo de la web, enviaremos a descargar de nuestro web service firma peru.");
                    // The fallback's outcome is not checked here; the cache read that follows
                    // decides whether a path or null is returned.
                    UtilXMLCache.downloadFromCacheService(_url);
                }else{
                    LogCore.f(TAG, "Logro descargar de la web.");
                }

                pathFile = leerArchivoURLEnCache(_url);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogCore.e(TAG, e);
        }
        return pathFile;
    }

    /**
     * Behaves like downloadURL without the cache-service fallback, so a failed web download ends
     * in null.
     */
    public static String downloadURLNoServiceFirmaPeru(String _url) {
        LogCore.d(TAG, "downloadURLNoServiceFirmaPeru()->" + _url);
        String pathFile = null;
        try {

            boolean estaEnCache = verificarURLenCache(_url);
            if (estaEnCache) {
                LogCore.f(TAG, "Esta en cache->" + _url);
                return leerArchivoURLEnCache(_url);
            } else {
                boolean descargo = false;

                LogCore.d(TAG, "Enviamos a descargar de la web");
                descargo = downloadFromWeb(_url);

                if (!descargo) {
                    LogCore.d(TAG, "No se pudo descargar.");

                }

                pathFile = leerArchivoURLEnCache(_url);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogCore.e(TAG, e);
        }
        return pathFile;
    }

    /**
     * Writes the response body straight into the cache file and reports success by whether that
     * file exists afterwards.
     */
    public static boolean downloadFromWeb(String _url) {
        boolean descargo = false;

        String encodeUrlName = UtilsLibCore.encodeUrlName(_url);

        //la ruta de cache es para guardar la lista de crl
        String ruta_cache_crl = Parametros.getRuta_cache();
        File carpetaCache = new File(ruta_cache_crl);
        if (!carpetaCache.exists()) {
            carpetaCache.mkdirs();
        }

        //descargar el archivo de la url
        try {

            URL url = new URL(_url);
            HttpURLConnection huc = (HttpURLConnection)url.openConnection();
            // The 500 ms limit covers only connecting; no read timeout is set, so a slow body can
            // block the read loop.
            huc.setConnectTimeout(500);
            huc.connect();
            // HTTP error statuses make getInputStream throw, which lands in the outer catch and
            // returns false.
            InputStream is = huc.getInputStream();
            try (FileOutputStream fos = new FileOutputStream(ruta_cache_crl + encodeUrlName)) {

                byte[] array = new byte[1000]; // buffer de lectura
                int leido = is.read(array);
                // read returns -1 at end of stream, which ends the loop.
                while (leido > 0) {
                    fos.write(array, 0, leido);
                    leido = is.read(array);
                }
            } catch (Exception e) {
                // A download cut short is not left in the cache, where it would count as cached.
                new File(ruta_cache_crl + encodeUrlName).delete();
                throw e;
            } finally {
                // cierre de conexion y fichero.
                is.close();
            }

            String pathDescarga = ruta_cache_crl + encodeUrlName;
            File fDescarga = new File(pathDescarga);

            // A reply with an empty body still creates the file, so it counts as downloaded.
            if (fDescarga.exists()) {
                descargo = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            descargo = false;
        }

        return descargo;
    }

    /**
     * Returns the expected cache path when the file exists, else null; it never downloads.
     */
    public static String leerArchivoURLEnCache(String _url) throws Exception {

        String encodeUrlName = UtilsLibCore.encodeUrlName(_url);

        //la ruta de cache es para guardar la lista de crl
        String ruta_cache = Parametros.getRuta_cache();
        String url_file_path = ruta_cache + encodeUrlName;

        File crlFile = new File(url_file_path);

        if (!crlFile.exists()) {
            url_file_path = null;
        }

        return url_file_path;
    }

    public static boolean verificarURLenCache(String _url) {
        String encodeUrlName = UtilsLibCore.encodeUrlName(_url);

        //la ruta de cache es para guardar la lista de crl
        String ruta_cache = Parametros.getRuta_cache();
        String url_file_path = ruta_cache + encodeUrlName;

        File crlFile = new File(url_file_path);

        return crlFile.exists();
    }


}
