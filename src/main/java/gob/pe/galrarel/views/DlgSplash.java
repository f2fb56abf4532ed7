/*
 * Shows a borderless, transparent, always-on-top splash window built from views/dlg_splash.fxml,
 * with the application version from UtilCore and an optional close button. showDialog, closeDialog
 * and showCloseButton each post their work with Platform.runLater, so it runs on the JavaFX thread
 * in posting order. show() creates the stage and looks up the nodes that close() and
 * showCloseButton use later, so those depend on show() having run first.
 */
package gob.pe.galrarel.views;

import org.jpedal.examples.viewer.gui.SwingCursor;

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

public class DlgSplash {

    private static String TAG = "DlgLoading";

    Stage stage;
    Parent root;
    Label lblVersion;
    Button btnCerrar;

    /**
     * Read by show(); pass true to the constructor to have the close button wired when the window
     * opens.
     */
    boolean showCloseBtn = false;

    public DlgSplash(){
    }
    public DlgSplash(boolean showCloseBtn){
        this.showCloseBtn = showCloseBtn;
    }

    private void show(){
        try {
            root = FXMLLoader.load(getClass().getClassLoader().getResource("views/dlg_splash.fxml"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        stage = new Stage();
        // The scene is fixed at 545 by 482 whatever size the FXML prefers.
        Scene scene = new Scene(root, 545, 482);
        stage.setScene(scene);
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.getIcons().add(getIcon());

        // Both nodes are found by id in the loaded FXML tree.
        lblVersion = (Label) root.lookup("#lblVersion");
        btnCerrar = (Button) root.lookup("#btnCerrar");

        if (showCloseBtn) {
            btnCerrar.setVisible(true);
            btnCerrar.setOnMouseClicked(event -> this.onClickCerrar());
        }

        setVersion();

        stage.getScene().setFill(Color.TRANSPARENT);
        stage.setAlwaysOnTop(true);
        stage.show();
        getVersionFirmaPeru();

        // Centering comes after stage.show() so the stage's size is known; on a 1920-wide screen
        // the 545-wide stage gets X = (1920 - 545) / 2 = 687.5.
        centarVentana();
    }

    private void onClickCerrar() {
        stage.close();
    }


    private void setVersion(){
        String version = getVersionFirmaPeru();
        // A null version leaves the label's FXML text unchanged.
        if (version != null){
            lblVersion.setText("Versión: " + version);
        }
    }

    private String getVersionFirmaPeru(){
        return UtilCore.getAppVersionFromXmlConfig();
    }

    private void centarVentana(){

        Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
        stage.setX((primScreenBounds.getWidth() - stage.getWidth()) / 2);
        stage.setY((primScreenBounds.getHeight() - stage.getHeight()) / 2);
    }

    public void showDialog(){
        Platform.runLater( new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    public void closeDialog(){
        Platform.runLater( new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    /**
     * Touches the stage directly, so it must run on the JavaFX thread after show(); closeDialog
     * posts it there.
     */
    public void close(){
        stage.close();
    }


    /**
     * Returns null when the image cannot be found or read, because the catch swallows every
     * exception.
     */
    private WritableImage getIcon() {
        WritableImage fontIcon = null;
        try {
            SwingCursor guiCursor = new SwingCursor();
            URL path = guiCursor.getURLForImage("icon.png");
            BufferedImage bi = ImageIO.read(path);
            fontIcon = new WritableImage( bi.getWidth(), bi.getHeight() );// create a writable image of specific size as dest image
            fontIcon = SwingFXUtils.toFXImage( bi, fontIcon );
            bi = null;
        } catch (Exception e) {
        }

        return fontIcon;
    }

    /**
     * btnCerrar is only set inside show(), which showDialog runs later, so the button is shown,
     * with its click handler, from a task posted after that one.
     */
    public void showCloseButton(){
        Platform.runLater(() -> {
            btnCerrar.setVisible(true);
            btnCerrar.setOnMouseClicked(event -> this.onClickCerrar());
        });
    }

}
