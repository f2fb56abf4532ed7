package gob.pe.galrarel.views;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import pe.gob.galrarel.firma.pe.bean.Parametros;

/**
 * Base of the screen tests: starts JavaFX once per test JVM, registers the app as FXStartup does,
 * opens and reads the screens on the FX thread and closes every window after each test.
 */
public abstract class FxScreens {

    private static boolean started;

    public interface Action {
        void run() throws Exception;
    }

    @BeforeAll
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException yaIniciado) {
            // another test class started the toolkit
        }
        Platform.setImplicitExit(false);
        Parametros.registrar_app("firma.peru.desktop", ".firma-peru-desktop");
        // The repository's template, or a minimal configuration until it lands.
        File xml = new File(Parametros.getRuta_configXml());
        File plantilla = new File("firmaPe/CONFIG_FIRMA_PERU.xml");
        if (!xml.exists()) {
            xml.getParentFile().mkdirs();
            if (plantilla.exists()) {
                Files.copy(plantilla.toPath(), xml.toPath());
            } else {
                Files.write(xml.toPath(), ("<CONFIG><BUILD_NUMBER>7</BUILD_NUMBER><URL_TSL>-</URL_TSL>"
                        + "<URL_SERVICE_CACHE>-</URL_SERVICE_CACHE></CONFIG>").getBytes(StandardCharsets.UTF_8));
            }
        }
        started = true;
    }

    /** Runs a blocking show method on the FX thread, as the menu commands do. */
    public static void open(Action show) {
        Platform.runLater(() -> {
            try {
                show.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(call.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public static void waitFor(BooleanSupplier onFx) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!fx(onFx::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** The showing window whose content has a node with this id, or with this title. */
    public static Stage stage(String id) throws Exception {
        Stage[] found = new Stage[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Stage && w.isShowing()
                        && (id.equals(((Stage) w).getTitle()) || w.getScene().getRoot().lookup("#" + id) != null)) {
                    found[0] = (Stage) w;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static <T extends Node> T node(Stage stage, String id) throws Exception {
        return fx(() -> {
            @SuppressWarnings("unchecked")
            T n = (T) stage.getScene().getRoot().lookup("#" + id);
            return n;
        });
    }

    /**
     * Clicks (mouse click, and the action of a button) without waiting for what the click opens;
     * the next FX call runs after the handlers.
     */
    public static void click(Node node) throws Exception {
        Platform.runLater(() -> {
            Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, true, null));
            if (node instanceof ButtonBase) {
                ((ButtonBase) node).fire();
            }
        });
        fx(() -> null);
    }

    @AfterEach
    public void closeAll() throws Exception {
        fx(() -> {
            for (Window w : Window.getWindows().toArray(new Window[0])) {
                w.hide();
            }
            return null;
        });
    }
}
