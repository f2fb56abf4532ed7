/*
 * Base class for tests that drive the real main window. Before each test it installs the
 * configuration, the verification resources and a certificate store in the temporary folder. It
 * then builds the viewer on the FX thread and keeps its Stage, GUI and commands object. Helpers
 * post commands, wait for the open file, find nodes and windows by predicate, click the signing
 * page and check a signed file.
 */
package com.galrarel.firmaperu.viewer;

import static org.junit.jupiter.api.Assertions.*;

import com.galrarel.firmaperu.viewer.commands.javafx.JavaFXOpenFile;
import com.galrarel.firmaperu.viewer.gui.JavaFxGUIFirmaPeru;

import gob.pe.contraloria.core.EntornoVerificacion;
import gob.pe.galrarel.views.FxScreens;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import pe.gob.galrarel.firma.pe.Entorno;
import pe.gob.galrarel.firma.verificador.VerificadorDeFirmas;

/**
 * The main window under Xvfb with the configuration, the verification resources and a certificate store, and the
 * helpers that drive its commands and dialogs as a user would (dialogs found through Window.getWindows()).
 */
public abstract class VentanaPrincipal extends FxScreens {

    /**
     * A new folder for each test. The certificate store is installed into it, and the tests write
     * their PDFs there.
     */
    @TempDir
    protected Path dir;
    protected JavaFXCommands visor;
    protected JavaFxGUIFirmaPeru gui;
    protected Stage ventana;

    @BeforeEach
    protected void abrirVentana() throws Exception {
        Entorno.instalarConfiguracion();
        EntornoVerificacion.preparar();
        Entorno.instalarAlmacen(dir);
        // ventana and gui are set inside the FX-thread lambda, and the commands object is what fx
        // returns.
        visor = fx(() -> {
            ventana = new Stage();
            OpenViewerFX v = new OpenViewerFX(ventana, new String[0]);
            v.setupViewer();
            gui = (JavaFxGUIFirmaPeru) v.getSwingGUI();
            return (JavaFXCommands) gui.getCommand();
        });
    }

    protected File abrir(File pdf) throws Exception {
        fx(() -> visor.executeCommand(Commands.OPENFILE, new Object[] {pdf.getPath()}));
        // Waits until the viewer's open file equals this one, comparing File paths as given.
        waitFor(() -> pdf.equals(JavaFXOpenFile.file));
        return pdf;
    }

    protected void comando(int id) {
        // Returns at once, unlike fx, so commands that open modal dialogs do not block the caller.
        Platform.runLater(() -> visor.executeCommand(id, null));
    }

    /** The first certificate of the list, and Aceptar. */
    protected static void elegirCertificado() throws Exception {
        Window lista = stage("LISTA DE CERTIFICADOS");
        // Selection and Aceptar run in one FX task, so the first row is selected before the button
        // fires.
        Platform.runLater(() -> {
            ((ListView<?>) buscar(lista, n -> n instanceof ListView)).getSelectionModel().select(0);
            ((Button) buscar(lista, n -> texto(n, "Aceptar"))).fire();
        });
    }

    protected static void esperarPagina(Window dlg, String pagina) throws Exception {
        // True once the dialog's first TextField shows the page number and a page ImageView
        // (fitHeight 0) has an image. buscar gives null while nothing matches.
        waitFor(() -> pagina.equals(((TextField) buscar(dlg, n -> n instanceof TextField)).getText())
                && ((ImageView) buscar(dlg, n -> n instanceof ImageView && ((ImageView) n).getImage() != null && ((ImageView) n).getFitHeight() == 0)) != null);
    }

    protected static void cerrar(Window w) throws Exception {
        fx(() -> {
            w.hide();
            return null;
        });
    }

    /** A click on the page of DlgFirmaConPosicion, at fractions of its width and height. */
    protected static void clicEnLaPagina(Window dlg, double fx, double fy) {
        Canvas c = (Canvas) buscar(dlg, n -> n instanceof Canvas);
        Platform.runLater(() -> {
            // The fractions apply to the canvas's own size and are then mapped to scene
            // coordinates. For a 600 by 800 canvas, 0.25 and 0.5 give the local point (150, 400).
            Point2D p = c.localToScene(c.getWidth() * fx, c.getHeight() * fy);
            // Fired straight at the canvas as a single primary-button click that stayed still
            // since the press, with screen coordinates 0 and no pick result.
            Event.fireEvent(c, new MouseEvent(MouseEvent.MOUSE_CLICKED, p.getX(), p.getY(), 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, true, null));
        });
    }

    /** The signature verifies, with the motive, and stamps on the pages as given (count per page). */
    protected static void assertFirmado(File firmado, String motivo, Integer... sellos) throws Exception {
        assertEquals(motivo, Entorno.firmasValidas(firmado).get(0).getReason());
        // The verifier must also count exactly one signature in the file.
        assertEquals(1, new VerificadorDeFirmas().verificarFirmas(new String[] {"", firmado.getPath()}).getNumeroFirmas());
        // The stamp counts are compared in page order, so one value is given for each page.
        assertEquals(List.of(sellos), Entorno.sellosPorPagina(firmado));
    }

    protected static boolean texto(Node n, String t) {
        // && binds tighter than ||, so a Labeled or a Text node matches when its text equals t.
        return n instanceof Labeled && t.equals(((Labeled) n).getText()) || n instanceof Text && t.equals(((Text) n).getText());
    }

    protected static Node buscar(Window w, Predicate<Node> p) {
        return buscar(w.getScene().getRoot(), p);
    }

    /**
     * Searches depth-first, testing each node before its children, and returns the first match or
     * null.
     */
    protected static Node buscar(Node n, Predicate<Node> p) {
        if (p.test(n)) {
            return n;
        }
        if (n instanceof Parent) {
            for (Node h : ((Parent) n).getChildrenUnmodifiable()) {
                Node r = buscar(h, p);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The showing window with a node that matches. */
    protected static Window ventanaCon(Predicate<Node> p) throws Exception {
        Window[] w = new Window[1];
        // Scans every window on each poll and keeps the last match. The one-slot array lets the
        // lambda store that match, and once set it is not cleared by later polls.
        waitFor(() -> {
            for (Window v : Window.getWindows()) {
                if (v.isShowing() && v.getScene() != null && buscar(v, p) != null) {
                    w[0] = v;
                }
            }
            return w[0] != null;
        });
        return w[0];
    }

    /** The message dialog with this text. */
    protected static Window mensaje(String texto) throws Exception {
        return ventanaCon(n -> texto(n, texto));
    }
}
