/*
 * Shows a borderless, transparent, always-on-top debug window built from the dlg_debug FXML
 * layout, whose close button always closes it. showDialog and closeDialog queue their work on the
 * JavaFX application thread. show loads the layout, finds the controls by fx:id, wires the close
 * click, displays the stage and then centres it on the primary screen.
 */
package gob.pe.galrarel.views;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;

/**
 * Dialogo de depuracion.
 *
 */
public class DlgDebug {

    private static String TAG = "DlgDebug";
    Stage stage;
    Parent root;
    Label lblVersion;
    Button btnCerrar;

    private void show() {
        try {
            // Load root layout from fxml file.
            root = FXMLLoader.load(
                    getClass().getClassLoader().getResource("views/dlg_debug.fxml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        stage = new Stage();
        // The scene is fixed at 545 by 482 pixels; the transparent style and fill let the layout's
        // own shapes form the visible window.
        Scene scene = new Scene(root, 545, 482);
        stage.setScene(scene);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.getIcons().add(getIcon());

        lblVersion = (Label) root.lookup("#lblVersion");
        btnCerrar = (Button) root.lookup("#btnCerrar");

        // The close handler is wired every time, while the button's visibility stays as the FXML
        // sets it.
        btnCerrar.setOnMouseClicked(event -> onClickCerrar());
        stage.getScene().setFill(Color.TRANSPARENT);
        stage.setAlwaysOnTop(true);
        stage.show();
        // Runs after show so that the stage's width and height are known.
        centarVentana();
    }


    private void onClickCerrar() {
        stage.close();
    }

    private void centarVentana() {
        Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
        stage.setX((primScreenBounds.getWidth() - stage.getWidth()) / 2);
        stage.setY((primScreenBounds.getHeight() - stage.getHeight()) / 2);

    }

    /**
     * Muestra el dialogo.
     */
    public void showDialog() {
        // Defers show to the JavaFX thread, where stages must be created.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }


    /**
     * Cierra el dialogo.
     */
    public void closeDialog() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    /**
     * Cierra el dialogo.
     */
    public void close() {
        // Must run on the JavaFX thread after show; closeDialog is the version for other threads.
        stage.close();
    }

    /**
     * Returns null when the icon cannot be read or converted, since every exception is swallowed.
     */
    private WritableImage getIcon() {
        org.jpedal.examples.viewer.gui.SwingCursor guiCursor;
        URL path;
        WritableImage fontIcon = null;
        try {
            guiCursor = new org.jpedal.examples.viewer.gui.SwingCursor();
            path = guiCursor.getURLForImage("icon.png");
            BufferedImage bi = ImageIO.read(path);
            fontIcon = new WritableImage(bi.getWidth(), bi.getHeight());
            fontIcon = SwingFXUtils.toFXImage(bi, fontIcon);
            bi = null;
        } catch (Exception e) {
        }
        return fontIcon;

    }

    /**
     * Solicita mostrar el boton cerrar.
     */
    public void showCloseButton() {
        // Works only after show has assigned btnCerrar.
        btnCerrar.setVisible(true);

    }
}
