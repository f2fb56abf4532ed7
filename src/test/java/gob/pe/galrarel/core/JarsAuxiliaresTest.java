/*
 * Builds a small verifier jar at run time and checks that each way of running helper jars in a
 * separate JVM gets its reply back. The embedded program decodes its Base64 argument and writes
 * 20000 lines to stderr. It then writes a fixed JSON body to a temp file and prints that file's
 * path on stdout, which callers read with UtilCore.readTempFile. The jar sits in a folder whose
 * name contains a space, and a copy is placed in the configuration libs folder for
 * PdfValidacionCore.
 */
package gob.pe.galrarel.core;

import static org.junit.jupiter.api.Assertions.*;

import gob.pe.galrarel.utils.UtilCore;
import gob.pe.galrarel.views.FxScreens;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pe.gob.galrarel.firma.pe.bean.Parametros;

/**
 * The helper jars run in their own JVM (PdfValidacionCore, UtilCore.executeJar and executeJarAsLib):
 * a verifier that logs a lot on stderr and leaves its reply in a temporary file.
 */
class JarsAuxiliaresTest {

    /**
     * If a caller left the child's stderr unread, the pipe could fill and the child would never
     * exit; the heavy logging makes that show up as a timeout.
     */
    private static final String VERIFICADOR = "public class PdfVerify { public static void main(String[] a) throws Exception {"
            + " new String(java.util.Base64.getDecoder().decode(a[0]), \"UTF-8\");"
            + " for (int i = 0; i < 20000; i++) System.err.println(\"registro de la verificación \" + i);"
            + " java.io.File f = java.io.File.createTempFile(\"reporte\", \".json\");"
            + " java.nio.file.Files.write(f.toPath(), \"{\\\"exito\\\":true,\\\"data\\\":{}}\".getBytes(\"UTF-8\"));"
            + " System.out.print(f.getPath()); } }";

    @TempDir
    Path dir;

    @Test
    void unVerificadorQueEscribeMuchoTerminaYEntregaSuReporte() throws Exception {
        FxScreens.start();
        Path fuente = Files.writeString(dir.resolve("PdfVerify.java"), VERIFICADOR);
        // A compiler exit code of 0 means PdfVerify.class was written into dir, ready to be
        // packed.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), fuente.toString()));
        // en una carpeta con un espacio en el nombre
        Path jar = Files.createDirectories(dir.resolve("con espacio")).resolve("verificador.jar");
        // The manifest names PdfVerify as the main class, so the jar runs on its own;
        // executeJarAsLib is also given the class name explicitly.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "PdfVerify");
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
            jarOut.putNextEntry(new JarEntry("PdfVerify.class"));
            jarOut.write(Files.readAllBytes(dir.resolve("PdfVerify.class")));
        }
        File libs = new File(Parametros.getRuta_configuracion() + "libs");
        libs.mkdirs();
        File libPdfBox = new File(libs, "PdfVerify-1.0.6.jar");
        Files.copy(jar, libPdfBox.toPath());
        try {
            // Runs the calls on another thread and aborts them after 60 seconds, so a child that
            // never exits fails the test instead of hanging it.
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                // The arguments do not point at real files; only a non-null result is required
                // here.
                assertNotNull(PdfValidacionCore.getReporteVerificacionPdfBox("a.pdf", null, "tsl.xml"));
                for (String salida : new String[] {UtilCore.executeJarAsLib(jar.toString(), "{}", "PdfVerify"),
                        UtilCore.executeJar(jar.toString(), "{}")}) {
                    assertEquals("{\"exito\":true,\"data\":{}}", UtilCore.readTempFile(salida));
                }
            });
        } finally {
            // Removes the installed copy even on failure, so later tests do not find it in the
            // libs folder.
            libPdfBox.delete();
        }
    }
}
