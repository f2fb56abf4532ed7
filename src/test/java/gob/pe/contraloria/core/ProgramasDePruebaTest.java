/*
 * Runs two main programs against the local environment built by preparar and checks what they
 * print. salida swaps System.out for a buffer while the program runs, and restores it in finally
 * even when the program throws.
 */
package gob.pe.contraloria.core;

import static gob.pe.contraloria.core.EntornoVerificacion.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selmelio.Test01;

import gob.pe.contraloria.test.TestVerificacionPdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Los programas main de verificación corren en esta máquina sin salir a otros hosts.
 */
class ProgramasDePruebaTest {

    @BeforeEach
    void entorno() throws Exception {
        preparar();
    }

    private static String salida(Runnable programa) {
        PrintStream original = System.out;
        ByteArrayOutputStream captura = new ByteArrayOutputStream();
        // An autoflushing UTF-8 stream, matching the UTF-8 decode of the buffer below.
        System.setOut(new PrintStream(captura, true, StandardCharsets.UTF_8));
        try {
            programa.run();
        } finally {
            System.setOut(original);
        }
        return captura.toString(StandardCharsets.UTF_8);
    }

    @Test
    void testVerificacionPdfVerificaSuArchivo() throws Exception {
        // la ruta de Windows del programa es aquí un nombre de archivo relativo
        File pdf = new File("C:\\Users\\Juan\\Documents\\aa[F].pdf");
        try {
            // Signed with firmante's key, so both results the program prints, PDFBox and iText,
            // must be true. The file is deleted in finally whether the checks pass or not.
            pdfFirmado(pdf, claveFirmante, firmante);
            String salida = salida(() -> TestVerificacionPdf.main(new String[0]));
            assertTrue(salida.contains("resultado pdf box->true"), salida);
            assertTrue(salida.contains("resultado report itext->true"), salida);
        } finally {
            pdf.delete();
        }
    }

    @Test
    void test01ConsultaElServicioConfigurado() {
        String salida = salida(() -> Test01.main(new String[0]));
        // The output must name the configured cache service URL, must not contain the literal
        // address in the next check, and must hold exactly 9 responses. The split limit of -1
        // keeps trailing pieces, so the count is pieces minus one.
        assertTrue(salida.contains(",url->" + servicio), salida);
        assertFalse(salida.contains("203.0.113.10"), salida);
        assertEquals(9, salida.split("response->", -1).length - 1, salida);
    }
}
