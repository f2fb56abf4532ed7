package com.galrarel.firmaperu.viewer;

import static org.junit.jupiter.api.Assertions.*;

import com.galrarel.firmaperu.viewer.commands.javafx.JavaFXOpenFile;
import com.galrarel.firmaperu.viewer.gui.JavaFxGUIFirmaPeru;

import gob.pe.contraloria.core.EntornoVerificacion;
import gob.pe.galrarel.views.FxScreens;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pe.gob.galrarel.firma.pe.Entorno;

/**
 * Signing from the main window, as the menus do it: JavaFXCommands.executeCommand with the command ids.
 */
class FirmaDesdeLaVentanaTest extends FxScreens {

    @TempDir
    Path dir;
    JavaFXCommands visor;
    Stage ventana;

    @BeforeEach
    void abrirVentana() throws Exception {
        Entorno.instalarConfiguracion();
        EntornoVerificacion.preparar();
        Entorno.instalarAlmacen(dir);
        visor = fx(() -> {
            ventana = new Stage();
            OpenViewerFX v = new OpenViewerFX(ventana, new String[0]);
            v.setupViewer();
            return (JavaFXCommands) ((JavaFxGUIFirmaPeru) v.getSwingGUI()).getCommand();
        });
    }

    @Test
    void firmaRapidaTitular() throws Exception {
        File pdf = Entorno.pdf(dir, "informe.pdf", 2, 0);
        fx(() -> visor.executeCommand(10, new Object[] {pdf.getPath()}));
        waitFor(() -> pdf.equals(JavaFXOpenFile.file));
        comando(2001);
        Window lista = ventanaCon(n -> texto(n, "Aceptar"));
        assertEquals("LISTA DE CERTIFICADOS", ((Stage) lista).getTitle());
        captura(lista, "lista");
        ListView<?> certs = (ListView<?>) buscar(lista, n -> n instanceof ListView);
        Platform.runLater(() -> { certs.getSelectionModel().select(0); ((Button) buscar(lista, n -> n instanceof Button)).fire(); });
        Window aviso = ventanaCon(n -> texto(n, "El documento ha sido firmado correctamente."));
        captura(aviso, "aviso");
        captura(ventana, "firmado");
        File firmado = dir.resolve("informe[F].pdf").toFile();
        assertEquals(firmado, JavaFXOpenFile.file);
        assertEquals(1, Entorno.firmasValidas(firmado).size());
        assertEquals(java.util.List.of(1, 0), Entorno.sellosPorPagina(firmado));
        Entorno.assertSelloEn(firmado, 0, 415, 12, 147, 32);
    }

    void comando(int id, Object... args) {
        Platform.runLater(() -> visor.executeCommand(id, args.length == 0 ? null : args));
    }

    static boolean texto(Node n, String t) {
        return n instanceof Labeled && t.equals(((Labeled) n).getText()) || n instanceof Text && t.equals(((Text) n).getText());
    }

    static Node buscar(Window w, Predicate<Node> p) {
        return buscar(w.getScene().getRoot(), p);
    }

    static Node buscar(Node n, Predicate<Node> p) {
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

    static Window ventanaCon(Predicate<Node> p) throws Exception {
        Window[] w = new Window[1];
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

    static void captura(Window w, String nombre) throws Exception {
        File f = new File("target/capturas/" + nombre + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(SwingFXUtils.fromFXImage(fx(() -> w.getScene().snapshot(null)), null), "png", f);
    }
}
