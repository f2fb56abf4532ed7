/*
 * Displays a small borderless, transparent, always-on-top modal box with a title and a message.
 * showDialog and closeDialog queue show and close on the JavaFX application thread through
 * Platform.runLater, so they can be called from a worker thread. runLater runs tasks in submission
 * order, so a closeDialog issued after showDialog closes the stage that show created. close needs
 * stage to exist, so it must come after show.
 */
package gob.pe.galrarel.views;

import org.jpedal.examples.viewer.gui.SwingCursor;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;

public class DlgLoading {
	private static String TAG="DlgLoading";
	Stage stage;
	Parent root;
	Label lblTitulo,lblMensaje;
	
	
	public void show(String titulo,String mensaje) {
		try {
			root = FXMLLoader.load(getClass().getClassLoader().getResource("views/dlg_loading.fxml"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		stage=new Stage();
		// Fixed 350 x 187 scene. The FXML must contain labels with ids lblTitulo and lblMensaje,
		// which are looked up and cast below.
		Scene scene = new Scene(root, 350, 187);
		
		stage.setScene(scene);
		stage.initStyle(StageStyle.TRANSPARENT);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.getIcons().add(getIcon());
		lblTitulo=(Label)root.lookup("#lblTitulo");
		lblMensaje=(Label)root.lookup("#lblMensaje");
		lblTitulo.setText(titulo);
		lblMensaje.setText(mensaje);
		// A transparent scene fill together with StageStyle.TRANSPARENT means only what the layout
		// itself paints is visible.
		stage.getScene().setFill(Color.TRANSPARENT);
		stage.setAlwaysOnTop(true);
		stage.show();
		// Centered after stage.show() because the stage's width and height are known only once it
		// is displayed.
		centarVentana();
	}
	private void centarVentana() {
		Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
		
		stage.setX((primScreenBounds.getWidth() - stage.getWidth()) / 2); 
		stage.setY((primScreenBounds.getHeight() - stage.getHeight()) / 2);
		
	  }

	public void showDialog(String titulo,String mensaje) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				show(titulo,mensaje);
			}
		});
	}

	public void closeDialog() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
	}

	public void close() {
		stage.close();
	}
	/**
	 * Returns null if the icon cannot be found or read, because the exception is swallowed.
	 */
	private WritableImage getIcon() {
		WritableImage fontIcon=null;
		try {
			SwingCursor guiCursor=new SwingCursor();
			URL path=guiCursor.getURLForImage("icon.png");
		    BufferedImage bi = ImageIO.read(path);
			fontIcon=new WritableImage(bi.getWidth(), bi.getHeight());
			fontIcon=SwingFXUtils.toFXImage(bi, fontIcon);
			bi=null;
		}catch (Exception e) {
		}
		return fontIcon;
	}
}
