package pe.gob.galrarel.firma.pe.utils;

/**
 * Utilidades generales de la librería.
 */
public class UtilsLibCore {

    /**
     * Nombre plano de archivo de caché para una URL; el mismo que da CRLCore.
     */
    public static String encodeUrlName(String url) {
        return url.replaceAll("/", "[1barra]").replaceAll(":", "[2puntos]");
    }
}
