package gob.pe.contraloria;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Recursos empaquetados en el jar de la aplicación.
 */
public class FileResourcesUtils {

    /**
     * Archivos bajo la carpeta folder del jar en ejecución (rutas como /firmaPe/x.xml). Falla si la
     * aplicación no se ejecuta desde un jar.
     */
    public List<Path> getPathsFromResourceJAR(String folder) throws Exception {
        File jar = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        if (!jar.isFile()) {
            throw new IllegalStateException("La aplicación no se ejecuta desde un jar: " + jar);
        }
        try (FileSystem fs = FileSystems.newFileSystem(URI.create("jar:" + jar.toURI()), Collections.emptyMap());
                Stream<Path> recorrido = Files.walk(fs.getPath("/" + folder))) {
            return recorrido.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }

    /**
     * Recurso del class path (nombre sin barra inicial); falla si no existe.
     */
    public InputStream getFileFromResourceAsStream(String name) {
        InputStream is = getClass().getClassLoader().getResourceAsStream(name);
        if (is == null) {
            throw new IllegalArgumentException("No se encontró el recurso " + name);
        }
        return is;
    }
}
