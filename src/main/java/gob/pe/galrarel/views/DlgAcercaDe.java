/*
 * Shows a borderless, transparent, always-on-top about window built from the dlg_acercade FXML
 * layout, with labels filled from the application version and the signing component version.
 * showDialog and closeDialog pass their work to the JavaFX application thread. show loads the
 * layout, finds controls by fx:id, fills the labels, displays the stage and then centres it. The
 * stage and control fields are set only in show, so the other methods need it to have run.
 */
package gob.pe.galrarel.views;

import gob.pe.galrarel.utils.UtilCore;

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
 * Dialogo para mostrar datos de la verion actual.
 *
 */
public class DlgAcercaDe {

    private static String TAG = "DlgAcercaDe";
    Stage stage;
    Parent root;
    Label lblVersion;
    Label lblVersionComomenteFirma;
    Button btnCerrar;
    /**
     * Read only inside show: when true, the close button becomes visible and closes the stage on
     * click.
     */
    boolean showCloseBtn = true;

    private void show() {
        try {
            // Load root layout from fxml file.
            root = FXMLLoader.load(
                    getClass().getClassLoader().getResource("views/dlg_acercade.fxml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        stage = new Stage();
        Scene scene = new Scene(root, 545, 482);
        stage.setScene(scene);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.getIcons().add(getIcon());

        // Controls are found by fx:id, and lookup returns null for an id the layout lacks.
        lblVersion = (Label) root.lookup("#lblVersion");
        lblVersionComomenteFirma = (Label) root.lookup("#lblVersionComomenteFirma");
        btnCerrar = (Button) root.lookup("#btnCerrar");
        if (showCloseBtn) {
            btnCerrar.setVisible(true);
            btnCerrar.setOnMouseClicked(event -> onClickCerrar());
        }
        // A null version leaves that label with its FXML text.
        setVersion();
        setVersionComponenteFirma();

        stage.getScene().setFill(Color.TRANSPARENT);
        stage.setAlwaysOnTop(true);
        stage.show();
        getVersionFirmaPeru();
        // Centring follows show so that the stage size is that of the displayed window.
        centarVentana();
    }

    /**
     * Muestra en el label la version del componente de firma.
     */
    private void setVersionComponenteFirma() {
        String versionFirmaPeruLib = UtilCore.getFirmaPeruLibVersion();
        System.out.println("versionFirmaPeruLib->" + versionFirmaPeruLib);
        if (versionFirmaPeruLib != null) {
            lblVersionComomenteFirma.setText("Versión de Componente de Firma Perú: " + versionFirmaPeruLib);
        }
    }

    private void onClickCerrar() {
        stage.close();
    }

    private void setVersion() {
        String version = getVersionFirmaPeru();
        if (version != null) {
            lblVersion.setText("Versión: " + version);
        }
    }

    private String getVersionFirmaPeru() {
        return UtilCore.getAppVersionFromXmlConfig();
    }

    /**
     * With a 1920-pixel visual width and a 545-pixel stage, x is (1920 - 545) / 2 = 687.5.
     */
    private void centarVentana() {
        Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
        stage.setX((primScreenBounds.getWidth() - stage.getWidth()) / 2);
        stage.setY((primScreenBounds.getHeight() - stage.getHeight()) / 2);

    }

    /**
     * Muestra el dialogo.
     */
    public void showDialog() {
        // Stages must be created on the JavaFX thread, so show is queued there and this method can
        // be called from any thread.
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
        stage.close();
    }

    /**
     * Reads icon.png from the URL given by the jpedal SwingCursor helper and converts it to a
     * JavaFX image; on any exception it returns null.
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
        // Needs show to have run, because btnCerrar is assigned only there.
        btnCerrar.setVisible(true);

    }
}
