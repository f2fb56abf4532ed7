/*
 * Drives the signing commands of the main window end to end. Each test opens a PDF or a folder,
 * posts a command id with comando, answers the certificate list, position dialog, progress or
 * check windows it then waits for, and waits for the result message by its text. The output is
 * then checked through Entorno. It is a copy named with [F] before the extension, placed beside
 * the unsigned file or in a sibling folder whose name also gains [F]. It must have a valid
 * signature with its reason and the stamps counted per page. Steps share state through the static
 * JavaFXOpenFile.file, the saved setting CERRAR_VENTANA_ONCLICK_FIRMA_POSICION and the static
 * certificadoSeleccionado of JavaFxFirmas.
 */
package com.galrarel.firmaperu.viewer;

import static org.junit.jupiter.api.Assertions.*;

import com.galrarel.firmaperu.viewer.commands.javafx.DlgFirmaConPosicion;
import com.galrarel.firmaperu.viewer.commands.javafx.JavaFXOpenFile;
import com.galrarel.firmaperu.viewer.commands.javafx.JavaFxFirmas;

import gob.pe.galrarel.utils.UtilCore;
import gob.pe.galrarel.views.FxScreens;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.jpedal.PdfDecoderInt;
import org.jpedal.display.GUIThumbnailPanel;
import org.jpedal.examples.viewer.gui.generic.GUISearchWindow;
import org.jpedal.examples.viewer.utils.PropertiesFile;
import org.junit.jupiter.api.Test;

import pe.gob.galrarel.firma.pe.Entorno;

/**
 * Signing from the main window as its menus do it (JavaFXCommands.executeCommand with the command ids): the
 * check before signing, the certificate list, the position dialog and the signed file in the viewer.
 */
class FirmaDesdeLaVentanaTest extends VentanaPrincipal {

    @Test
    void firmaRapidaConElSelloEnElLugarDeLaFirma() throws Exception {
        File pdf = abrir(Entorno.pdf(dir, "informe.pdf", 2, 0));
        // Posted without waiting, so this thread is free to answer the dialogs the command opens.
        comando(2001);
        elegirCertificado();
        mensaje("El documento ha sido firmado correctamente.");
        File firmado = dir.resolve("informe[F].pdf").toFile();
        // After signing, the viewer holds the signed copy rather than the unsigned file.
        assertEquals(firmado, JavaFXOpenFile.file);
        // One stamp on the first page and none on the second.
        assertFirmado(firmado, "Soy el autor del documento", 1, 0);
        Entorno.assertSelloEn(firmado, 0, 415, 12, 147, 32);
    }

    @Test
    void firmaConPosicionDondeSeHizoClic() throws Exception {
        abrir(Entorno.pdf(dir, "acta.pdf", 3, 0));
        comando(2005);
        // The position dialog is found as the showing window that contains a Canvas.
        Window dlg = ventanaCon(n -> n instanceof Canvas);
        esperarPagina(dlg, "1");
        // The predicate reads the tooltip of each Button it visits before the match, so any button
        // met earlier in the tree must have one.
        click(buscar(dlg, n -> n instanceof Button && "Adelantar 01 página".equals(((Button) n).getTooltip().getText())));
        esperarPagina(dlg, "2");
        // Clicks a quarter of the way across and halfway down the second page.
        clicEnLaPagina(dlg, 0.25, 0.5);
        elegirCertificado();
        mensaje("El documento ha sido firmado correctamente.");
        File firmado = dir.resolve("acta[F].pdf").toFile();
        // Only the second of the three pages carries a stamp, the page that was showing when it
        // was clicked.
        assertFirmado(firmado, "Doy V° B°", 0, 1, 0);
        Entorno.assertSelloEn(firmado, 1, 148, 420, 80, 70);
        // The viewer is left on the page that was signed.
        assertEquals(2, (int) fx(() -> visor.executeCommand(Commands.CURRENTPAGE, null)));
    }

    @Test
    void conLaVentanaAbiertaElCertificadoSeEligeEnElla() throws Exception {
        // With this setting at false, the position dialog is expected to stay open, and the
        // certificate list comes up as a second window while it shows.
        UtilCore.saveNodeValueInXmlConfig("CERRAR_VENTANA_ONCLICK_FIRMA_POSICION", "false");
        abrir(Entorno.pdf(dir, "oficio.pdf", 1, 0));
        comando(2003);
        Window dlg = ventanaCon(n -> n instanceof Canvas);
        esperarPagina(dlg, "1");
        clicEnLaPagina(dlg, 0.5, 0.25);
        // The window check keeps the dialog itself from matching, so the list found is the
        // separate window.
        Window lista = ventanaCon(n -> texto(n, "Aceptar") && n.getScene().getWindow() != dlg);
        // Aceptar is fired without touching the list, unlike in elegirCertificado.
        Platform.runLater(() -> ((Button) buscar(lista, n -> texto(n, "Aceptar"))).fire());
        mensaje("El documento ha sido firmado correctamente.");
        File firmado = dir.resolve("oficio[F].pdf").toFile();
        assertFirmado(firmado, "Soy el autor del documento", 1);
        Entorno.assertSelloEn(firmado, 0, 297, 202, 147, 32);
    }

    @Test
    void laVentanaDePosicionMuestraLaUltimaPaginaPedidaYAvisaSiNoSePuedeFirmar() throws Exception {
        UtilCore.saveNodeValueInXmlConfig("CERRAR_VENTANA_ONCLICK_FIRMA_POSICION", "false");
        File pdf = dir.resolve("carta.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            // pages 2 to 4 are slow to draw, page 5 is quick and lies on its side
            for (int i = 1; i <= 5; i++) {
                PDPage pagina = new PDPage(PDRectangle.A4);
                // Page 5 is A4 turned 90 degrees, so its rendered image is wider than it is tall.
                // The other pages are upright and taller than wide.
                pagina.setRotation(i == 5 ? 90 : 0);
                doc.addPage(pagina);
                try (PDPageContentStream c = new PDPageContentStream(doc, pagina)) {
                    // Pages 1 and 5 skip the loop and stay empty. Pages 2 to 4 each get 40000
                    // filled 3x3 squares, with square k at x = k % 590 and y = k / 70 % 840, so k
                    // = 140 lands at (140, 2).
                    for (int k = 0; i > 1 && i < 5 && k < 40000; k++) {
                        c.addRect(k % 590, k / 70 % 840, 3, 3);
                        c.fill();
                    }
                }
            }
            doc.save(pdf);
        }
        abrir(pdf);
        // the signed copy cannot be written where a folder has its name
        dir.resolve("carta[F].pdf").toFile().mkdir();
        comando(2003);
        Window dlg = ventanaCon(n -> n instanceof Canvas);
        esperarPagina(dlg, "1");
        Node siguiente = buscar(dlg, n -> n instanceof Button && "Adelantar 01 página".equals(((Button) n).getTooltip().getText()));
        // Four quick clicks pass over the slow pages to page 5 without waiting for each one to
        // draw.
        for (int i = 0; i < 4; i++) {
            click(siguiente);
        }
        // The ImageView with fitHeight 0 is taken as the page view, as in esperarPagina.
        ImageView pagina = (ImageView) buscar(dlg, n -> n instanceof ImageView && ((ImageView) n).getFitHeight() == 0);
        waitFor(() -> pagina.getImage().getWidth() > pagina.getImage().getHeight());
        // The pause gives any render of a slow page started earlier time to finish. The image must
        // still be page 5 afterwards.
        Thread.sleep(3000);
        assertTrue(fx(() -> pagina.getImage().getWidth() > pagina.getImage().getHeight()));
        // Exactly one running timeline of the dialog remains while the dialog shows.
        assertEquals(1, (int) fx(FirmaDesdeLaVentanaTest::relojesDeLaVentana));

        clicEnLaPagina(dlg, 0.5, 0.25);
        Window lista = ventanaCon(n -> texto(n, "Aceptar") && n.getScene().getWindow() != dlg);
        Platform.runLater(() -> ((Button) buscar(lista, n -> texto(n, "Aceptar"))).fire());
        mensaje("No se pudo realizar la firma digital.");
        waitFor(() -> !dlg.isShowing());
        // Once the dialog closes after the failure, none of its timelines may still be running.
        waitFor(() -> relojesDeLaVentana() == 0);
    }

    /** A new folder of one-page PDFs, opened as the PDF list (2011). */
    private void abrirCarpeta(String nombre, String... pdfs) throws Exception {
        // createDirectory fails if the folder already exists, so each name can be used only once
        // per test.
        Path carpeta = Files.createDirectory(dir.resolve(nombre));
        for (String pdf : pdfs) {
            Entorno.pdf(carpeta, pdf, 1, 0);
        }
        fx(() -> visor.executeCommand(2011, new Object[] {carpeta.toString()}));
    }

    /** A field the viewer's commands keep from the engine's Commands. */
    private Object campo(String nombre) throws Exception {
        // Reads a private field declared on the engine's Commands class from the viewer's commands
        // object. The tests pass these values on to executeVB.
        Field f = org.jpedal.examples.viewer.Commands.class.getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(visor);
    }

    /** Running timelines whose key frame handler belongs to the position dialog (on the FX thread). */
    private static int relojesDeLaVentana() {
        try {
            // Reads JavaFX internals by reflection: the primary timer's receivers array, its
            // receiversLength count, and the this$0 field that links Animation's inner pulse
            // receiver to its Animation.
            Object reloj = com.sun.javafx.tk.Toolkit.getToolkit().getPrimaryTimer();
            Class<?> clase = Class.forName("com.sun.scenario.animation.AbstractPrimaryTimer");
            Field receptores = clase.getDeclaredField("receivers");
            Field cuantos = clase.getDeclaredField("receiversLength");
            Field animacion = Class.forName("javafx.animation.Animation$1").getDeclaredField("this$0");
            receptores.setAccessible(true);
            cuantos.setAccessible(true);
            animacion.setAccessible(true);
            int n = 0;
            // Only the first receiversLength slots are examined. A receiver counts when its
            // Animation is a Timeline whose first key frame has an onFinished handler with a class
            // name starting with DlgFirmaConPosicion's, which also takes in its nested and
            // anonymous classes.
            for (int i = 0; i < cuantos.getInt(reloj); i++) {
                Object r = ((Object[]) receptores.get(reloj))[i];
                Object a = r.getClass() == animacion.getDeclaringClass() ? animacion.get(r) : null;
                EventHandler<?> h = a instanceof Timeline ? ((Timeline) a).getKeyFrames().get(0).getOnFinished() : null;
                n += h != null && h.getClass().getName().startsWith(DlgFirmaConPosicion.class.getName()) ? 1 : 0;
            }
            return n;
        } catch (ReflectiveOperationException e) {
            // Wrapped in an unchecked exception so the method can serve as a plain callable in fx
            // and waitFor.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void firmaLasPaginasElegidas() throws Exception {
        abrir(Entorno.pdf(dir, "libro.pdf", 12, 0));
        fx(() -> {
            ((CheckBox) buscar(ventana, n -> n instanceof CheckBox)).setSelected(true);
            return null;
        });
        comando(2004);
        Window lista = stage("LISTA DE CERTIFICADOS");
        TextField paginas = (TextField) buscar(lista, n -> n instanceof TextField);
        fx(() -> {
            // Page 13 is past the end of this 12-page file, so the range is refused.
            paginas.setText("1,13");
            return null;
        });
        elegirCertificado();
        // Closing the notice leaves the certificate list open, so the same field is edited again.
        cerrar(mensaje("Introduzca un rango de páginas válido."));
        fx(() -> {
            // The range 1,3,5-12 picks pages 1, 3 and 5 through 12. That gives the twelve per-page
            // stamp counts asserted below: 1,0,1,0 followed by eight 1s.
            paginas.setText("1,3,5-12");
            return null;
        });
        elegirCertificado();
        mensaje("El documento ha sido firmado correctamente.");
        File firmado = dir.resolve("libro[F].pdf").toFile();
        assertFirmado(firmado, "Doy V° B°", 1, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1);
        Entorno.assertSelloEn(firmado, 11, 5, 716, 80, 70);
    }

    @Test
    void firmaRapidaDeUnaCarpeta() throws Exception {
        File carpeta = dir.resolve("lote").toFile();
        carpeta.mkdir();
        for (String nombre : new String[] {"a.pdf", "b.pdf", "c.pdf"}) {
            Entorno.pdf(carpeta.toPath(), nombre, 1, 0);
        }
        fx(() -> visor.executeCommand(2011, new Object[] {carpeta.getPath()}));
        comando(2002);
        elegirCertificado();
        // A folder command brings up a progress window, which is closed with Finalizar before the
        // summary message appears.
        Window progreso = ventanaCon(n -> texto(n, "Finalizar"));
        Platform.runLater(() -> ((Button) buscar(progreso, n -> texto(n, "Finalizar"))).fire());
        mensaje("Los 3 documentos han sido firmados correctamente.");
        for (String nombre : new String[] {"a", "b", "c"}) {
            // Signed copies go into a sibling folder named lote[F], and each file is also renamed
            // with [F].
            File firmado = dir.resolve("lote[F]/" + nombre + "[F].pdf").toFile();
            assertFirmado(firmado, "Firmo por encargo", 1);
            Entorno.assertSelloEn(firmado, 0, 415, 50, 147, 32);
        }
    }

    @Test
    void cadaDocumentoDeLaCarpetaLlevaElMismoSelloDeRecepcion() throws Exception {
        abrirCarpeta("cargos", "x.pdf", "y.pdf");
        comando(2006);
        elegirCertificado();
        // The button is looked up on this thread first, so only fire runs on the FX thread.
        Button fin = (Button) buscar(ventanaCon(n -> texto(n, "Finalizar")), n -> texto(n, "Finalizar"));
        Platform.runLater(fin::fire);
        mensaje("Los 2 documentos han sido firmados correctamente.");
        Entorno.assertSelloEn(dir.resolve("cargos[F]/x[F].pdf").toFile(), 0, 4, 30, 85, 60);
        Entorno.assertSelloEn(dir.resolve("cargos[F]/y[F].pdf").toFile(), 0, 4, 30, 85, 60);
    }

    @Test
    void elVistoBuenoDeUnaCarpetaVaALaCarpetaFirmadaYSiFallaDejaLaLista() throws Exception {
        abrirCarpeta("vistos", "m.pdf", "n.pdf");
        Field certificado = JavaFxFirmas.class.getDeclaredField("certificadoSeleccionado");
        certificado.setAccessible(true);
        // Calls executeVB directly with the viewer's private engine fields. The certificate comes
        // from the static field set below, so the test answers no certificate list.
        FxScreens.Action vistoBueno = () -> JavaFxFirmas.executeVB(null, gui, (GUISearchWindow) campo("searchFrame"),
                (PropertiesFile) campo("properties"), (GUIThumbnailPanel) campo("thumbnails"), (PdfDecoderInt) campo("decode_pdf"), visor.commonValues);
        // set(null, ...) writes the static field. The certificate name goes inside square
        // brackets.
        certificado.set(null, "[" + Entorno.SIN_NO_REPUDIO + "]");
        open(vistoBueno);
        // A certificate without non-repudiation is refused, and the folder list stays as it was
        // loaded.
        cerrar(mensaje("El certificado \"" + Entorno.SIN_NO_REPUDIO + "\" no tiene el uso de clave de no repudio."));
        assertEquals("m.pdf n.pdf", fx(() -> gui.leerPdfLista().stream().map(b -> b.getNombre()).sorted().collect(Collectors.joining(" "))));
        certificado.set(null, "[" + Entorno.FIRMANTE + "]");
        Path n = dir.resolve("vistos/n.pdf");
        byte[] pdfN = Files.readAllBytes(n);
        // n.pdf is swapped for non-PDF bytes so that signing fails. The list again keeps the
        // unsigned names, and the bytes are put back for the last run.
        Files.write(n, "no es un pdf".getBytes());
        open(vistoBueno);
        cerrar(mensaje("No se pudo realizar la firma digital."));
        assertEquals("m.pdf n.pdf", fx(() -> gui.leerPdfLista().stream().map(b -> b.getNombre()).sorted().collect(Collectors.joining(" "))));
        Files.write(n, pdfN);
        open(vistoBueno);
        // On success the list is replaced by the signed copies, which shows once its first entry
        // ends in [F].pdf.
        waitFor(() -> gui.leerPdfLista().size() == 2 && gui.leerPdfLista().get(0).getNombre().endsWith("[F].pdf"));
        assertEquals(1, Entorno.firmasValidas(dir.resolve("vistos[F]/m[F].pdf").toFile()).size());
        assertEquals(1, Entorno.firmasValidas(dir.resolve("vistos[F]/n[F].pdf").toFile()).size());
    }

    @Test
    void firmaConPosicionDeUnaCarpeta() throws Exception {
        File carpeta = dir.resolve("expedientes").toFile();
        carpeta.mkdir();
        // uno.pdf has 2 pages and dos.pdf has 3, so page 3 exists only in dos.pdf and is refused
        // further down.
        Entorno.pdf(carpeta.toPath(), "uno.pdf", 2, 0);
        Entorno.pdf(carpeta.toPath(), "dos.pdf", 3, 0);
        fx(() -> visor.executeCommand(2011, new Object[] {carpeta.getPath()}));
        comando(2003);
        Stage masiva = stage("btnSelPosicion");
        Node posicion = node(masiva, "btnSelPosicion");
        waitFor(() -> !posicion.isDisabled());
        click(posicion);
        Window dlg = ventanaCon(n -> n instanceof Canvas);
        esperarPagina(dlg, "1");
        click(buscar(dlg, n -> n instanceof Button && "Ir a la última página".equals(((Button) n).getTooltip().getText())));
        esperarPagina(dlg, "3");
        clicEnLaPagina(dlg, 0.5, 0.5);
        cerrar(mensaje("Debe seleccionar una página que exista en todos los documentos."));
        click(buscar(dlg, n -> n instanceof Button && "Retroceder 01 página".equals(((Button) n).getTooltip().getText())));
        esperarPagina(dlg, "2");
        // Page 2 exists in both files, so this click is accepted and the dialog closes.
        clicEnLaPagina(dlg, 0.5, 0.5);
        waitFor(() -> !dlg.isShowing());
        click(node(masiva, "btnIniciaFirmaMultiple"));
        elegirCertificado();
        TextArea resultado = node(masiva, "taResultado");
        // The result area is polled until it reports completion. It must then name the signed
        // folder with a trailing separator.
        waitFor(() -> resultado.getText().startsWith("Completado!"));
        assertTrue(resultado.getText().contains("Directorio de firma: " + dir.resolve("expedientes[F]") + File.separator), resultado.getText());
        click(node(masiva, "btnCerrar"));
        // After closing, the viewer opens a file from the signed folder.
        waitFor(() -> JavaFXOpenFile.file != null && JavaFXOpenFile.file.getParentFile().getName().equals("expedientes[F]"));
        for (String nombre : new String[] {"uno", "dos"}) {
            File firmado = dir.resolve("expedientes[F]/" + nombre + "[F].pdf").toFile();
            assertEquals(1, Entorno.firmasValidas(firmado).size());
            Entorno.assertSelloEn(firmado, 1, 297, 413, 147, 32);
        }
    }

    @Test
    void sinCertificadoOConLaComprobacionDetenidaNoSeFirma() throws Exception {
        File pdf = abrir(Entorno.pdf(dir, "memo.pdf", 1, 0));
        comando(2006);
        Window lista = stage("LISTA DE CERTIFICADOS");
        // Aceptar with no certificate selected brings up the notice. Both the notice and the list
        // are closed before the second run.
        Platform.runLater(() -> ((Button) buscar(lista, n -> texto(n, "Aceptar"))).fire());
        cerrar(mensaje("Debe seleccionar un certificado digital."));
        cerrar(lista);

        comando(2006);
        // The second run is found through its stop button. The verifier panel must be visible
        // before Stop is pressed.
        Stage comprobacion = stage("btnStop");
        Node panel = node(comprobacion, "panelVerificador");
        waitFor(panel::isVisible);
        click(node(comprobacion, "btnStop"));
        mensaje("El proceso de firma ha sido detenido.");
        // Stopping leaves no signed copy, and the viewer stays on the unsigned file.
        assertFalse(dir.resolve("memo[F].pdf").toFile().exists());
        assertEquals(pdf, JavaFXOpenFile.file);
    }
}
