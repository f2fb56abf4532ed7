/*
 * Shows a fixed-size modal window with a read-only text report about one PDF file: its path, PDF
 * version, page count, creator, producer and creation date. show loads the FXML layout, looks up
 * the text area and close button, wires the button, and then blocks in showAndWait until the
 * window closes. Once the window is on screen, iniciar centers it, opens the file with PDFBox to
 * fill the five metadata fields, and joins them into the report text. Any field that could not be
 * read keeps its "--" default.
 */
package gob.pe.galrarel.views;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import org.jpedal.examples.viewer.gui.SwingCursor;

import gob.pe.galrarel.utils.UtilsTimeCore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.StringJoiner;

import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;

public class DlgInfoPdf {
	private static final String TAG = "DlgInfoPdf";
	Stage stage;
	Parent root;
	/**
	 * Scene size in pixels. show pins the stage to exactly this width, and to h + 20 in height, by
	 * giving it equal min and max bounds.
	 */
	double w = 960;
	double h = 655;
	TextArea txtReporte;
	Button btnCerrar;
	File pdfFile;

	/**
	 * Placeholders that appear in the report for any value getInfoPdf does not reach.
	 */
	private String nPages="--";
	private String versionPdf="--";
	private String createdBy="--";
	private String producerBy="--";
	private String dateCreated="--";
	public DlgInfoPdf(File pdfFile) {
		this.pdfFile=pdfFile;
	}

	public void show() throws Exception {
			// The layout must contain nodes with ids txtReporte and btnCerrar, because
			// initControls casts those lookups and setEvents uses the button straight after.
			root = FXMLLoader.load(getClass().getClassLoader().getResource("views/dlg_info_pdf.fxml"));
			initControls();
			setEvents();
			stage=new Stage();
			Scene scene = new Scene(root, w, h);
			stage.setMaxWidth(w);
			stage.setMaxHeight(h + 20);
			stage.setMinWidth(w);
			stage.setMinHeight(h + 20);
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setScene(scene);
			stage.centerOnScreen();
			stage.getIcons().add(getIcon());
			stage.setTitle("Información Pdf");
			// The work waits for onShown because centering needs the stage's real width and
			// height, which exist only after it is displayed.
			stage.setOnShown(e -> iniciar());
			stage.showAndWait();
	}

	private void centarVentana() {
		Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
		
		// Centers against the primary screen's visual bounds. For example, a 1920-wide area and
		// the 960-wide stage give X = (1920 - 960) / 2 = 480.
		stage.setX((primScreenBounds.getWidth() - stage.getWidth()) / 2); 
		stage.setY((primScreenBounds.getHeight() - stage.getHeight()) / 2);
		
	  }
	private void setEvents() {
		this.btnCerrar.setOnMouseClicked(e->{onClickCerrar();});
		
	}
	private void onClickCerrar() {
		LogCore.d(TAG, "btnCerrar()");
		stage.close();
	}
	private void initControls() {
		txtReporte = (TextArea) root.lookup("#txtReporte");
		txtReporte.setEditable(false);
		btnCerrar = (Button) root.lookup("#btnCerrar");
	}

	private void iniciar() {
		LogCore.d(TAG, "iniciar()");
		centarVentana();
		// Must run before buildInforReport, which only reads the fields this call fills.
		getInfoPdf();
		buildInforReport();
		
		
	}
	private void buildInforReport() {
		StringJoiner joiner=new StringJoiner("\n");
		joiner.add("Fecha reporte: "+UtilsTimeCore.formatDate(new Date()));
		joiner.add("Ruta: "+pdfFile.getAbsolutePath());
		joiner.add("Versión pdf: "+versionPdf);
		joiner.add("Número de páginas: "+nPages);
		joiner.add("Creado por: "+createdBy);
		joiner.add("Producido por: "+producerBy);
		joiner.add("Fecha creación: "+dateCreated);
		this.setReport(joiner.toString());
	}
	private void getInfoPdf() {
		// try-with-resources closes the document on both the normal and the failing path. Any
		// exception stops the reads early: fields already set keep their values and the later ones
		// stay "--". A missing creation date also counts, since getTime() then throws.
		try (PDDocument doc = PDDocument.load(this.pdfFile)) {
		    nPages=""+doc.getNumberOfPages();
		    versionPdf=""+doc.getVersion();
		    // A null creator or producer becomes an empty string rather than "--".
		    createdBy=(doc.getDocumentInformation().getCreator()!=null?doc.getDocumentInformation().getCreator():"");
		    producerBy=(doc.getDocumentInformation().getProducer()!=null?doc.getDocumentInformation().getProducer():"");
		    dateCreated=UtilsTimeCore.formatDate(doc.getDocumentInformation().getCreationDate().getTime());
		}catch (Exception e) {
		}
		
	}

	private void setReport(String report) {
		this.txtReporte.setText(report);

	}

	private WritableImage getIcon() {
		// Returns null if the image cannot be found or read, because the exception is swallowed.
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
