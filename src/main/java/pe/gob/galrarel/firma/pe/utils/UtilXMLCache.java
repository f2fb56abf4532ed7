package pe.gob.galrarel.firma.pe.utils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

import pe.gob.galrarel.firma.pe.bean.Parametros;

/**
 * Acceso al servicio web de caché de recursos de verificación (TSL, CRL, CRT).
 */
public class UtilXMLCache {

    private static final Logger LOGGER = Logger.getLogger("pe.gob.galrarel.firma.pe");

    /**
     * Dirección base del servicio de caché (termina en "/"), tomada del elemento URL_SERVICE_CACHE
     * del XML de configuración; "" cuando no está configurada.
     */
    public static String getUrlServiceCache() {
        try {
            Document doc = UtilXML_ConfigFirmaPe.leerConfig();
            return doc.getElementsByTagName("URL_SERVICE_CACHE").item(0).getTextContent().trim();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "No se pudo leer URL_SERVICE_CACHE", e);
            return "";
        }
    }

    /**
     * Pide al servicio de caché el recurso de la url y lo deja en
     * Parametros.getRuta_cache() + UtilsLibCore.encodeUrlName(url). Devuelve true si lo dejó.
     */
    public static boolean downloadFromCacheService(String url) {
        try {
            String endPoint = getUrlServiceCache() + "cache/download?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8.name());
            HttpURLConnection con = (HttpURLConnection) new URL(endPoint).openConnection();
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOGGER.log(Level.WARNING, "El servicio de cache no tiene el recurso " + url);
                return false;
            }
            File destino = new File(Parametros.getRuta_cache() + UtilsLibCore.encodeUrlName(url));
            destino.getParentFile().mkdirs();
            try (InputStream is = con.getInputStream()) {
                Files.copy(is, destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "No se pudo descargar del servicio de cache " + url, e);
            return false;
        }
    }
}
