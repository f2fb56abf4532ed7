/*
 * Packs a folder tree into a zip file and unpacks a zip file into a folder. zipfolder lists the
 * regular files under the folder in sorted order and names each entry by its path relative to the
 * folder's parent, with '/' separators. unzipFolder resolves each entry against the normalized
 * destination, refuses any entry that would land outside it, and creates parent directories as
 * needed.
 */
package gob.pe.contraloria.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Comprime y descomprime la carpeta de configuración. El zip guarda la carpeta con su nombre como primer
 * nivel (por ejemplo firmaPe/CONFIG_FIRMA_PERU.xml).
 */
public class ZipCore {

    /**
     * Comprime la carpeta srcFolder (con o sin separador final) en zipPath.
     */
    public static void zipfolder(String srcFolder, String zipPath) throws IOException {
        Path carpeta = Paths.get(srcFolder).toAbsolutePath();
        // Names are taken relative to the parent, so each starts with the folder's own name:
        // /home/u/firmaPe/a.xml becomes firmaPe/a.xml.
        Path base = carpeta.getParent();
        List<Path> archivos;
        try (Stream<Path> recorrido = Files.walk(carpeta)) {
            // Directories are not stored as entries, so empty folders are lost; sorting gives the
            // same entry order for the same tree.
            archivos = recorrido.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (Path archivo : archivos) {
                // Windows separators are replaced because zip entry names use '/'.
                zip.putNextEntry(new ZipEntry(base.relativize(archivo).toString().replace(File.separatorChar, '/')));
                Files.copy(archivo, zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * Descomprime zipPath dentro de destDir; una entrada que saldría de destDir es un error.
     */
    public static void unzipFolder(String zipPath, String destDir) throws IOException {
        Path destino = Paths.get(destDir).toAbsolutePath().normalize();
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entradas = zip.entries();
            while (entradas.hasMoreElements()) {
                ZipEntry entrada = entradas.nextElement();
                // normalize folds '..' segments, so an entry named ../x.xml ends up outside
                // destino and fails the check; the exception stops extraction with earlier entries
                // already written.
                Path archivo = destino.resolve(entrada.getName()).normalize();
                if (!archivo.startsWith(destino)) {
                    throw new IOException("Entrada fuera de la carpeta de destino: " + entrada.getName());
                }
                if (entrada.isDirectory()) {
                    Files.createDirectories(archivo);
                } else {
                    // Parent folders are created here because a file entry may come without its
                    // own directory entry.
                    Files.createDirectories(archivo.getParent());
                    try (InputStream in = zip.getInputStream(entrada)) {
                        // An existing file at the same path is overwritten.
                        Files.copy(in, archivo, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
