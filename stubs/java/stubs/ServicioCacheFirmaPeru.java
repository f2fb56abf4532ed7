package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import pe.gob.galrarel.firma.pe.utils.UtilsLibCore;

/**
 * Stand-in: replaces the signing platform's cache web service that UtilXMLCache talks to
 * (base address = URL_SERVICE_CACHE of CONFIG_FIRMA_PERU.xml, e.g. http://localhost:8089/servicefirmaperu/).
 * - HEAD/GET cache/itsavailableservice answers 200.
 * - GET cache/download?url=<encoded url> returns the file stored for that url in the folder given
 *   on the command line (named UtilsLibCore.encodeUrlName(url)); when it is absent the service
 *   fetches the url itself and keeps it there, else answers 404.
 * Arguments: [port, default 8089] [folder, default cache-service].
 */
public class ServicioCacheFirmaPeru {

    public static final String CONTEXTO = "/servicefirmaperu/";

    public static HttpServer iniciar(int puerto, File carpeta) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        server.createContext(CONTEXTO + "cache/itsavailableservice", ex -> responder(ex, 200, null));
        server.createContext(CONTEXTO + "cache/download", ex -> descargar(ex, carpeta));
        server.start();
        return server;
    }

    private static void descargar(HttpExchange ex, File carpeta) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (query == null || !query.startsWith("url=")) {
            responder(ex, 400, null);
            return;
        }
        String url = URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8);
        File archivo = new File(carpeta, UtilsLibCore.encodeUrlName(url));
        if (!archivo.exists()) {
            try {
                URLConnection con = new URL(url).openConnection();
                con.setConnectTimeout(5000);
                con.setReadTimeout(20000);
                try (InputStream is = con.getInputStream()) {
                    carpeta.mkdirs();
                    Files.copy(is, archivo.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Exception e) {
                System.out.println("no disponible: " + url + " (" + e + ")");
                responder(ex, 404, null);
                return;
            }
        }
        responder(ex, 200, archivo);
    }

    private static void responder(HttpExchange ex, int codigo, File archivo) throws IOException {
        boolean conCuerpo = archivo != null && !"HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(codigo, conCuerpo ? archivo.length() : -1);
        if (conCuerpo) {
            try (OutputStream os = ex.getResponseBody()) {
                Files.copy(archivo.toPath(), os);
            }
        }
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File carpeta = new File(args.length > 1 ? args[1] : "cache-service");
        iniciar(puerto, carpeta);
        System.out.println("Servicio de cache en http://localhost:" + puerto + CONTEXTO + " , carpeta " + carpeta.getAbsolutePath());
    }
}
