/*
 * Drives the main viewer through its command ids and checks what the window shows: the open file,
 * the PDF list, the title, the page count, the current page and the rotation. Each test builds its
 * own window with abrirVentana, writes blank PDFs with PDFBox and runs commands on the FX thread
 * through fx. Afterwards it reads JavaFXOpenFile.file and the GUI's PDF list. nombres reads back
 * the list, and mensajes reads the labels of the other windows. The printing tests count the
 * file's descriptors through /proc and call the print color handler directly.
 */
package com.galrarel.firmaperu.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrarel.firmaperu.handlers.ExampleColorHandler;
import com.galrarel.firmaperu.viewer.bean.BeanFirmaMasivaPDF;
import com.galrarel.firmaperu.viewer.commands.javafx.JavaFXOpenFile;
import com.galrarel.firmaperu.viewer.gui.JavaFxGUIFirmaPeru;
import gob.pe.galrarel.views.FxScreens;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.jpedal.color.PdfColor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window under Xvfb, driven through JavaFXCommands.executeCommand as its menus do.
 */
public class VisorTest extends FxScreens {

    @TempDir
    File dir;

    private Stage stage;
    private JavaFxGUIFirmaPeru gui;

    /**
     * Called at the top of each test. The Stage and GUI it stores are what the other helpers read.
     */
    private void abrirVentana() throws Exception {
        fx(() -> {
            stage = new Stage();
            OpenViewerFX viewer = new OpenViewerFX(stage, new String[0]);
            viewer.setupViewer();
            gui = (JavaFxGUIFirmaPeru) viewer.getSwingGUI();
            return null;
        });
    }

    private Object comando(int id, Object... args) throws Exception {
        // No arguments become a null array. The result is returned, so assertEquals(3, ...) passes
        // only when the command gives back an Integer equal to 3.
        return fx(() -> gui.getCommand().executeCommand(id, args.length == 0 ? null : args));
    }

    private static File pdf(File carpeta, String nombre, int paginas) throws Exception {
        // mkdirs creates the folder on first use. The pages are blank default pages.
        carpeta.mkdirs();
        File f = new File(carpeta, nombre);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < paginas; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(f);
        }
        return f;
    }

    private String nombres() throws Exception {
        // Names are sorted and comma-joined, so the list's order does not matter, and an empty
        // list gives an empty string.
        return fx(() -> gui.leerPdfLista().stream().map(BeanFirmaMasivaPDF::getNombre).sorted().collect(Collectors.joining(",")));
    }

    /** Texts of the labels of the other windows (the message dialogs). */
    private String mensajes() throws Exception {
        // Looks only at showing windows other than the main one that have a scene. Nodes with the
        // label style class are cast to Labeled, and their texts are joined by |.
        return fx(() -> Window.getWindows().stream().filter(w -> w != stage && w.isShowing() && w.getScene() != null)
                .flatMap(w -> w.getScene().getRoot().lookupAll(".label").stream())
                .map(n -> ((Labeled) n).getText()).collect(Collectors.joining("|")));
    }

    @Test
    public void abreNavegaYCierraUnPdf() throws Exception {
        abrirVentana();
        File pdf = pdf(dir, "informe.pdf", 3);

        comando(Commands.OPENFILE, pdf.getAbsolutePath());
        assertEquals(pdf.getAbsolutePath(), JavaFXOpenFile.file.getAbsolutePath());
        assertEquals("informe.pdf", nombres());
        assertTrue(fx(stage::getTitle).endsWith("informe.pdf"), fx(stage::getTitle));
        assertEquals(3, comando(Commands.PAGECOUNT));

        comando(Commands.FORWARDPAGE);
        assertEquals(2, comando(Commands.CURRENTPAGE));
        comando(Commands.LASTPAGE);
        assertEquals(3, comando(Commands.CURRENTPAGE));
        comando(Commands.GOTO, "1");
        assertEquals(1, comando(Commands.CURRENTPAGE));

        // the toolbar's rotate buttons turn the page
        comando(Commands.ROTATERIGHT);
        // A right turn gives 90. Two left turns then go from 90 to 0 to 270.
        assertEquals(90, fx(gui::getRotation));
        comando(Commands.ROTATELEFT);
        comando(Commands.ROTATELEFT);
        assertEquals(270, fx(gui::getRotation));

        comando(2013);
        // After this command no file is open, the list is empty, the title drops the name and the
        // signatures panel is hidden.
        assertNull(JavaFXOpenFile.file);
        assertEquals("", nombres());
        assertFalse(fx(stage::getTitle).contains("informe.pdf"), fx(stage::getTitle));
        assertFalse(fx(() -> stage.getScene().getRoot().lookup("#arbolFirmas").getParent().isVisible()));

        // With nothing open, this command shows a notice. It runs through open, and the test waits
        // for a second window.
        open(() -> gui.getCommand().executeCommand(2010, null));
        waitFor(() -> Window.getWindows().size() > 1);
        assertTrue(mensajes().contains("Debe seleccionar un documento pdf"), mensajes());
    }

    @Test
    public void elDocumentoRecienteAbiertoEsElQueUsanLosComandos() throws Exception {
        abrirVentana();
        File a = pdf(dir, "a.pdf", 1);
        File b = pdf(dir, "b.pdf", 2);
        comando(Commands.OPENFILE, a.getAbsolutePath());
        comando(Commands.OPENFILE, b.getAbsolutePath());

        // the File menu's recent entry calls open(path) on the main window
        fx(() -> {
            // a is already loaded. Opening it again this way must switch the file, the list and
            // the page count back from b.
            gui.open(a.getAbsolutePath());
            return null;
        });
        assertEquals(a.getAbsolutePath(), JavaFXOpenFile.file.getAbsolutePath());
        assertEquals("a.pdf", nombres());
        assertEquals(1, comando(Commands.PAGECOUNT));
    }

    @Test
    public void abreUnaCarpetaYMuestraElPdfDeLaFilaPulsada() throws Exception {
        abrirVentana();
        File carpeta = new File(dir, "lote");
        File uno = pdf(carpeta, "uno.pdf", 1);
        File dos = pdf(carpeta, "dos.pdf", 2);

        comando(2011, carpeta.getAbsolutePath());
        assertEquals("dos.pdf,uno.pdf", nombres());
        assertEquals(carpeta.getAbsolutePath(), JavaFXOpenFile.file.getParent());

        TableView<?> lista = node(stage, "listaPdfs");
        // Picks the row holding dos.pdf, whichever position the list gives it.
        int fila = fx(() -> gui.leerPdfLista().get(0).getNombre().equals("uno.pdf") ? 1 : 0);
        fx(() -> {
            lista.getSelectionModel().select(fila);
            return null;
        });
        // The click on the table shows the selected row's file.
        click(lista);
        assertEquals(dos.getAbsolutePath(), JavaFXOpenFile.file.getAbsolutePath());
        assertEquals(2, comando(Commands.PAGECOUNT));

        // a folder holding a file that is not a PDF is refused and the list stays as it was
        File mixta = new File(dir, "mixta");
        pdf(mixta, "tres.pdf", 1);
        Files.write(new File(mixta, "nota.txt").toPath(), "x".getBytes());
        // A folder holding nota.txt is refused. The notice shows, and the earlier list and files
        // are left untouched.
        open(() -> gui.getCommand().executeCommand(2011, new Object[]{mixta.getAbsolutePath()}));
        waitFor(() -> Window.getWindows().size() > 1);
        assertTrue(mensajes().contains("Todos los documentos deben ser PDFs."), mensajes());
        assertEquals("dos.pdf,uno.pdf", nombres());
        assertTrue(uno.exists());
    }

    @Test
    public void abreElPdfSoltadoYLeeLaCasillaDeFirmarTodasLasPaginas() throws Exception {
        abrirVentana();
        File pdf = pdf(dir, "soltado.pdf", 1);

        fx(() -> {
            // Opens the file as a drop onto the window would.
            gui.getCommand().handleTransferedFile(pdf.getAbsolutePath());
            return null;
        });
        assertEquals("soltado.pdf", nombres());
        assertEquals(pdf.getAbsolutePath(), JavaFXOpenFile.file.getAbsolutePath());

        // Takes the first node with the check-box style class that is a CheckBox.
        CheckBox casilla = fx(() -> (CheckBox) ((javafx.scene.Parent) stage.getScene().getRoot()).lookupAll(".check-box")
                .stream().filter(n -> n instanceof CheckBox).findFirst().orElseThrow());
        // Unchecked at first, and checking it must flip isTrueCheckBox.
        assertFalse(fx(gui::isTrueCheckBox));
        fx(() -> {
            casilla.setSelected(true);
            return null;
        });
        assertTrue(fx(gui::isTrueCheckBox));
    }

    /** Descriptors of this JVM open on the file. */
    private static long abiertos(File f) throws Exception {
        // Works on Linux only. Each entry in /proc/self/fd is a link to what the process has open,
        // and it is compared with the file's real path.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            Path real = f.toPath().toRealPath();
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void imprimirNoDejaElPdfAbierto() throws Exception {
        abrirVentana();
        File pdf = pdf(dir, "imprimir.pdf", 2);
        comando(Commands.OPENFILE, pdf.getAbsolutePath());
        // The count taken after opening is the baseline, so descriptors the viewer already holds
        // do not fail the test.
        long antes = abiertos(pdf);

        // the print dialog (or, with no printer, the notice that there is none) is closed unanswered
        open(() -> gui.getCommand().executeCommand(2012, null));
        // Polls up to 600 times at 50 ms intervals, about 30 seconds, for any AWT window to show.
        for (int i = 0; i < 600 && Arrays.stream(java.awt.Window.getWindows()).noneMatch(java.awt.Window::isShowing); i++) {
            Thread.sleep(50);
        }
        // Closes every AWT window on the event thread without answering it.
        EventQueue.invokeAndWait(() -> Arrays.stream(java.awt.Window.getWindows()).forEach(java.awt.Window::dispose));
        // A round trip through the FX thread lets the work already queued there run before the
        // count.
        fx(() -> null);
        assertEquals(antes, abiertos(pdf));
    }

    @Test
    public void alImprimirElTextoRojoYNaranjaSaleNegro() {
        Graphics2D g2 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        ExampleColorHandler colores = new ExampleColorHandler();
        // Each row is red, green, blue and the expected paint. Red, orange and dark grey must
        // print black, while white and light grey (marked 1) print white.
        for (int[] c : new int[][]{{255, 0, 0, 0}, {255, 140, 0, 0}, {40, 40, 40, 0}, {255, 255, 255, 1}, {200, 200, 200, 1}}) {
            colores.setPaint(g2, new PdfColor(c[0], c[1], c[2]), 1, true);
            assertEquals(c[3] == 1 ? Color.WHITE : Color.BLACK, g2.getPaint(), Arrays.toString(c));
        }
    }
}
