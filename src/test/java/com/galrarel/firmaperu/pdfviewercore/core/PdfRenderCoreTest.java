/*
 * Checks the page rendering behind the position-signing screen, both in this JVM and in a child
 * JVM. pdfConFuentes writes a two-page PDF into the JUnit temporary folder. Its first page draws
 * one character in each of a given number of Type1 fonts that carry only a BaseFont name and no
 * font program. The first test opens that file with PdfRenderCore, moves between its pages, then
 * reads the package-visible page cache. The second test builds an empty render jar whose manifest
 * points at this JVM's class path, then renders through LibRenderCore.
 */
package com.galrarel.firmaperu.pdfviewercore.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pe.gob.galrarel.firma.pe.bean.Parametros;

/** The pages of the position-signing screen: rendered here, or by the render jar in a child JVM. */
class PdfRenderCoreTest {

    @TempDir
    File dir;

    /** One page written with many fonts that no system has, each one a warning of the renderer. */
    private File pdfConFuentes(int fuentes) throws Exception {
        File f = new File(dir, "fuentes.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            COSDictionary dict = new COSDictionary();
            StringBuilder texto = new StringBuilder();
            for (int i = 0; i < fuentes; i++) {
                COSDictionary fuente = new COSDictionary();
                fuente.setItem(COSName.TYPE, COSName.FONT);
                fuente.setItem(COSName.SUBTYPE, COSName.TYPE1);
                fuente.setName(COSName.BASE_FONT, "Fuente" + i);
                dict.setItem("F" + i, fuente);
                // Places the fonts on a grid of 20 per row, 28 units apart, with rows 9 units
                // apart. Font 45 sits at x = 20 + 5*28 = 160 and y = 20 + 2*9 = 38, so 800 fonts
                // fill 40 rows up to y = 371.
                texto.append("BT /F" + i + " 8 Tf " + (20 + i % 20 * 28) + " " + (20 + i / 20 * 9) + " Td (x) Tj ET\n");
            }
            PDResources recursos = new PDResources();
            recursos.getCOSObject().setItem(COSName.FONT, dict);
            page.setResources(recursos);
            page.setContents(new PDStream(doc, new ByteArrayInputStream(texto.toString().getBytes(StandardCharsets.US_ASCII))));
            doc.addPage(page);
            // The blank second page gives the tests a page to move to and back from.
            doc.addPage(new PDPage());
            doc.save(f);
        }
        return f;
    }

    @Test
    void pasarDePaginaYVolverNoAcumulaImagenes() throws Exception {
        PdfRenderCore core = new PdfRenderCore();
        core.abrirDocumento(pdfConFuentes(1).getPath());
        for (int i = 0; i < 3; i++) {
            core.renderImageAsBuffer(1);
            core.renderImageAsBuffer(2);
        }
        // Three trips between pages 1 and 2 must leave one entry in the cache, not one entry per
        // render.
        assertEquals(1, core.listaPaginasCache.size());
        core.cerrarDocumento();
    }

    @Test
    void elRenderEnOtraJvmTerminaAunqueAviseMucho() throws Exception {
        Parametros.registrar_app("firma.peru.desktop", ".firma-peru-desktop");
        // the render jar: RenderBox with PDFBox, from this JVM's class path
        File jar = new File(Parametros.getRuta_configuracion() + "libs", "render-pdfbox-1.0.0.jar");
        jar.getParentFile().mkdirs();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The jar holds no classes. Its Class-Path lists every entry of this JVM's class path as a
        // file URI, joined by spaces as the manifest format requires.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, Stream.of(System.getProperty("java.class.path")
                .split(File.pathSeparator)).map(e -> new File(e).toURI().toString()).collect(Collectors.joining(" ")));
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        File pdf = pdfConFuentes(800);

        // Runs the render on another thread and fails after 90 seconds, so a stuck child JVM
        // cannot hang the build. A default PDPage is 612 points wide, so at scale 1 the image is
        // 612 pixels wide.
        BufferedImage pagina = assertTimeoutPreemptively(Duration.ofSeconds(90), () -> LibRenderCore.rederPage(pdf.getPath(), 1, 1f));
        assertEquals(612, pagina.getWidth());
    }
}
