package pe.gob.galrarel.firma.pe.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pe.gob.galrarel.firma.pe.bean.Parametros;

/**
 * Idiomas de los textos de firma. La lista está en CONFIG_FIRMA_PERU.xml (IDIOMAS/IDIOMA); cada idioma tiene
 * en la carpeta de configuración su archivo &lt;NOMBRE&gt;.txt con líneas clave=valor, entre ellas
 * MOTIVO_&lt;nombre de la firma&gt;.
 */
public class UtilXML_ConfigIdioma {

    private static final Logger LOGGER = Logger.getLogger("pe.gob.galrarel.firma.pe");

    /**
     * Campos de cada fila de leerXMLTodo, en orden: [2] es el nombre y [5] el estado (ACTIVO o INACTIVO).
     */
    private static final String[] CAMPOS = {"id", "codigo", "nombre", "archivo", "descripcion", "estado"};

    public static ArrayList<String[]> leerXMLTodo() throws SAXException, ParserConfigurationException, IOException {
        ArrayList<String[]> idiomas = new ArrayList<>();
        NodeList nodos = UtilXML_ConfigFirmaPe.leerConfig().getElementsByTagName("IDIOMA");
        for (int i = 0; i < nodos.getLength(); i++) {
            String[] fila = new String[CAMPOS.length];
            for (int j = 0; j < CAMPOS.length; j++) {
                fila[j] = ((Element) nodos.item(i)).getAttribute(CAMPOS[j]);
            }
            idiomas.add(fila);
        }
        return idiomas;
    }

    /**
     * Claves y textos del archivo de idioma; vacío si no se puede leer.
     */
    public static HashMap<String, String> leerArchivoIdioma(String fileName) {
        HashMap<String, String> datos = new HashMap<>();
        try {
            for (String linea : Files.readAllLines(ruta(fileName), StandardCharsets.UTF_8)) {
                int igual = linea.indexOf('=');
                if (igual > 0) {
                    datos.put(linea.substring(0, igual), linea.substring(igual + 1));
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "No se pudo leer el archivo de idioma " + fileName, e);
        }
        return datos;
    }

    /**
     * Escribe clave=valor en el archivo de cada idioma, reemplazando la línea de la clave si ya está.
     */
    public static void actualizarArchivosIdiomas(String key, String value) throws SAXException, ParserConfigurationException, IOException {
        for (String[] idioma : leerXMLTodo()) {
            Path archivo = ruta(idioma[3]);
            List<String> lineas = Files.exists(archivo) ? Files.readAllLines(archivo, StandardCharsets.UTF_8) : new ArrayList<>();
            lineas.removeIf(linea -> linea.startsWith(key + "="));
            lineas.add(key + "=" + value);
            Files.write(archivo, lineas, StandardCharsets.UTF_8);
        }
    }

    private static Path ruta(String fileName) {
        return Paths.get(Parametros.getRuta_configuracion() + fileName);
    }
}
