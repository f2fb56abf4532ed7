/*
 * Shows the certification path of one signature as a scrollable list of rows, one per certificate,
 * with the signer's name above it. show loads the FXML, finds the scroll pane, close button and
 * signer label, and blocks in showAndWait. When the window appears, iniciar fills the signer label
 * and builds the rows. The first row starts selected. Clicking a row stores its certificate number
 * in idSelected and restyles every row registered in listaFilaHbox, so only rows with the clicked
 * number are highlighted. idSelected and existenCertificados are public, so they stay readable
 * after the window closes.
 */
package gob.pe.galrarel.views;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import com.galrarel.firmaperu.pdfviewercore.UtilsCore;
import org.jpedal.examples.viewer.gui.SwingCursor;

import gob.pe.galrarel.beans.FilaVistaBean;
import gob.pe.galrarel.beans.reporte.ReportInformacionFirmaBean;
import gob.pe.galrarel.beans.reporte.ReportRutaCertificacionBean;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

public class DlgRutaCert {
	private static final String TAG = "DlgRutaCert";
	Stage stage;
	Parent root;
	double w = 575;
	double h = 733;
	
	/**
	 * Shared colors. A selected row has the dark background with light text, and an unselected row
	 * has the reverse, so the two pairs simply swap.
	 */
	public static String FILA_COLOR_BACKGROUND_SELECCIONADA="#455660";
	public static String FILA_COLOR_BACKGROUND_NO_SELECCIONADA="#ededed";
	public static String COLOR_TEXT_SELECTED="#ededed";
	public static String COLOR_TEXT_NOT_SELECTED="#455660";
	
	/**
	 * Certificate number of the highlighted row. It is set to the first certificate's number when
	 * the rows are built, and to the clicked row's number afterwards. It stays 1 if no rows are
	 * built.
	 */
	public int idSelected=1;
	ScrollPane spContenedorRutaCert;
	Button btnCerrar;
	Label lblFirmante;
	/**
	 * The rows of this dialog; selection restyles all of them.
	 */
	List<FilaVistaBean> listaFilaHbox=new ArrayList<>();
	/**
	 * buildRutaCertList sets this to false both for a null firma and for a signature whose
	 * certificate list is empty; otherwise it stays true.
	 */
	public boolean existenCertificados=true;
	ReportInformacionFirmaBean firma;
	/**
	 * firma may be null. Every method here checks it before use except getTSLInfo, which runs only
	 * for rows built from a non-null firma.
	 */
	public DlgRutaCert(ReportInformacionFirmaBean firma) {
		this.firma = firma;
	}

	public void show() throws Exception {
			// The layout must contain nodes with ids spContenedorRutaCert, btnCerrar and
			// lblFirmante, which initControls looks up and casts.
			root = FXMLLoader.load(getClass().getClassLoader().getResource("views/dlg_ruta_cert.fxml"));
			initControls();
			setEvents();
			stage=new Stage();
			Scene scene = new Scene(root, w, h);
			stage.setMaxWidth(w);
			stage.setMaxHeight(h + 20);
			stage.setMinWidth(w);
			stage.setMinHeight(h + 20);
			stage.setScene(scene);
			stage.centerOnScreen();
			stage.getIcons().add(getIcon());
			stage.setTitle("Ruta de certificación");
			// Filling the window is deferred to onShown. show returns only after the window
			// closes, because it uses showAndWait.
			stage.setOnShown(e -> iniciar());
			stage.showAndWait();
	}

	

	private void setEvents() {
		this.btnCerrar.setOnMouseClicked(e->{btnCerrar();});
	}
	private void btnCerrar() {
		LogCore.d(TAG, "btnCerrar()");
		stage.close();
	}

	private void initControls() {
		spContenedorRutaCert=(ScrollPane)root.lookup("#spContenedorRutaCert");
		btnCerrar=(Button)root.lookup("#btnCerrar");
		lblFirmante=(Label)root.lookup("#lblFirmante");
	}

	private void iniciar() {
		LogCore.d(TAG, "iniciar()");
		try {
			// A null firma shows no signer; buildRutaCertList then sets existenCertificados to false.
			showSigner();
			buildRutaCertList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * With a null firma, the label keeps whatever text the FXML gave it.
	 */
	private void showSigner() {
		if (firma != null) {
			lblFirmante.setText(firma.getFirmadoPor());
		}
	}

	private void buildRutaCertList() throws Exception {
		VBox vbox=new VBox();
		// The && short-circuits, so the list is never read when firma is null.
		if(firma!=null&&firma.getListaRutaCertificacionBean().size()>0) {
				boolean selected=false;
				for (int i=0;i<(firma.getListaRutaCertificacionBean().size());i++) {
					ReportRutaCertificacionBean item =firma.getListaRutaCertificacionBean().get(i);
					// Only index 0 is built as selected, which matches the idSelected set here.
					// Every other row starts unselected.
					if(i==0) {
						selected=true;
						idSelected=item.getNumeroCertificado();
					}
					else {
						selected=false;
					}
					vbox.getChildren().add(addRowViewCert(item,selected));
				}
		}else {
			LogCore.d(TAG, "No se encontraron certificados.");
			this.existenCertificados=false;
		}
		
		// No horizontal scroll bar is shown and the vertical one appears only when needed. The
		// content is replaced even when no rows were added, which leaves an empty pane.
		spContenedorRutaCert.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		spContenedorRutaCert.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		spContenedorRutaCert.setContent(vbox);
	}
	/**
	 * Builds one row: a certificate icon on the left and a column of text labels on the right. It
	 * also registers the row with its certificate number in listaFilaHbox so it can be restyled
	 * later. The children order matters, because seleccionarVisualmenteFilaPorId reads the text
	 * column as child 1 of the row and its labels by index 0 to 5.
	 */
	public HBox addRowViewCert(ReportRutaCertificacionBean cert,boolean selected) {
	    HBox fila = new HBox();
	    fila.setPadding(new Insets(2, 0, 2, 0));
	    fila.setAlignment(Pos.CENTER_LEFT);
	    int id=cert.getNumeroCertificado();
	    FilaVistaBean filaVistaBean=new FilaVistaBean();
	    filaVistaBean.setFila(fila);
	    filaVistaBean.setId(id);
	    listaFilaHbox.add(filaVistaBean);
	    fila.setPrefHeight(70);
	    fila.setPrefWidth(833);
        
        // Chooses which of the two color pairs is applied further down.
        boolean filaSeleccionada=(selected);
 	    
 	    ImageView imageView1=null;
 	    // Loaded from the classpath path /imgs/certificado100.png and scaled to 30 x 30 pixels.
 	    imageView1 = new ImageView(new Image("/imgs/certificado100.png"));
        imageView1.setFitHeight(30);
        imageView1.setFitWidth(30);

 	   VBox vBox1=new VBox();
 	   vBox1.setPadding(new Insets(0, 10, 0, 10));
 	   vBox1.setAlignment(Pos.CENTER_LEFT);
    	vBox1.getChildren().add(imageView1);
    	
    	VBox vBox2=new VBox();
    	 Label label1 = new Label();
         label1.setText(UtilsCore.convertMaxString(cert.getSubjectName(),58));
              
         
         Label label2 = new Label();
         label2.setText("Emisor: "+cert.getEmisor());
         
         Label label3 = new Label();
         label3.setText("Fecha emisión: "+cert.getFechaEmision());
         
         Label label4 = new Label();
         label4.setText("Fecha expiración: "+cert.getFechaExpiracion());
         
         Label label5 = new Label();
         String estado = "";
		 // A null revocation flag counts as not revoked; only an explicit true shows the revoked
		 // text.
		 if(cert.getSeEncuentraRevocadoPorCRL()!=null&&cert.getSeEncuentraRevocadoPorCRL()){
			 estado = "El certificado está revocado";
		 }else{
			 estado = "El certificado no está revocado ";
		 }
         label5.setText("Estado actual: "+estado);
         
         Label label6 = new Label();
         label6.setText("Esta en la TSL: "+getTSLInfo(cert));
         
         Label label7 = new Label();
         label7.setText("Estado: ");
         
         Label label8 = new Label();
         label8.setText("TSL: ");
         
         Label label9 = new Label();
         label9.setText("Ver ruta de certificación");
         // These styles must stay identical to those in seleccionarVisualmenteFilaPorId, so a row
         // looks the same before and after a click.
         if(filaSeleccionada) {
    		 fila.setStyle("-fx-background-color: "+FILA_COLOR_BACKGROUND_SELECCIONADA);
             label1.setStyle("-fx-font-family: Consolas; -fx-font-style: italic;  -fx-font-size: 15px;-fx-text-fill: "+COLOR_TEXT_SELECTED+";");
             label2.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_SELECTED+";");
             label3.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_SELECTED+";");
             label4.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_SELECTED+";");
             label5.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_SELECTED+";");
             label6.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_SELECTED+";");
             label7.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_SELECTED+";");
             label8.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_SELECTED+";");
             label9.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_SELECTED+";");
        }else {
        	fila.setStyle("-fx-background-color: "+FILA_COLOR_BACKGROUND_NO_SELECCIONADA);
            label1.setStyle("-fx-font-family: Consolas; -fx-font-style: italic;  -fx-font-size: 15px;-fx-text-fill: "+COLOR_TEXT_NOT_SELECTED+";");
            label2.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_NOT_SELECTED+";");
            label3.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_NOT_SELECTED+";");
            label4.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_NOT_SELECTED+";");
            label5.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_NOT_SELECTED+";");
            label6.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_NOT_SELECTED+";");
            label7.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_NOT_SELECTED+";");
            label8.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_NOT_SELECTED+";");
            label9.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_NOT_SELECTED+";");
         }
         
         // The order in which labels are added fixes the child indices 0 to 5 used when restyling.
         vBox2.getChildren().add(label1);
         vBox2.getChildren().add(label2);
         vBox2.getChildren().add(label3);
         vBox2.getChildren().add(label4);
         vBox2.getChildren().add(label5);
         vBox2.getChildren().add(label6);
         
         
         fila.getChildren().add(vBox1);
         fila.getChildren().add(vBox2);
        // The handler captures this row's certificate number, so a click selects by number and not
        // by position in the list.
        fila.setOnMouseClicked (new EventHandler<MouseEvent>() {
             @Override
             public void handle(MouseEvent event) {
            	 filaClick(id);
             }
         });
        
       
        
    return fila;
	}

	/**
	 * Returns "Si" when this certificate is in the TSL. Otherwise it returns the chain message
	 * when any certificate in firma's path is listed, and "No" when none is. For example, in a
	 * path of three certificates where only the third is listed, the third row shows "Si" and the
	 * first two show "La cadena de certificación está en la TSL".
	 */
	private String getTSLInfo(ReportRutaCertificacionBean cert) {
		String r="";
		if(cert.getSeEncuentraEnLaTSL()) {
			r="Si";
			return r;
		}
		else if(!cert.getSeEncuentraEnLaTSL()) {
			boolean seEncuentraEnlaTSL=false;
			// Scans the whole path, this certificate included, and stops at the first listed
			// entry.
			for (int i=0;i<(firma.getListaRutaCertificacionBean().size());i++) {
				ReportRutaCertificacionBean item =firma.getListaRutaCertificacionBean().get(i);
				if(item.getSeEncuentraEnLaTSL()) {
					seEncuentraEnlaTSL=true;
					break;
				}
			}
			if(seEncuentraEnlaTSL) {
				r="La cadena de certificación está en la TSL";
				return r;
			}
		}
		
		if(!cert.getSeEncuentraEnLaTSL()) {
			r="No";
			return r;
		}
		r="--";
		return r;
	}

	private void filaClick(int id) {
    	LogCore.d(TAG, "Current id="+id);
    	// idSelected is updated before restyling, so the stored number matches the row that ends
    	// up highlighted.
    	idSelected=id;
    	seleccionarVisualmenteFilaPorId(id);
	}
	
	private void seleccionarVisualmenteFilaPorId(int id) {
		LogCore.d(TAG, "seleccionarVisualmenteFilaPorId");
	   // Visits every registered row. Rows whose id equals the clicked one get the selected pair
	   // and all others get the unselected pair, so rows sharing a certificate number are
	   // highlighted together.
	   for (int i=0;i<listaFilaHbox.size();i++) {
		FilaVistaBean filaVistaBean=listaFilaHbox.get(i);
		HBox fila=filaVistaBean.getFila();
		if(filaVistaBean.getId()==id) {
			fila.setStyle("-fx-background-color: "+FILA_COLOR_BACKGROUND_SELECCIONADA);
			// Relies on the layout built in addRowViewCert: child 1 of the row is the text column,
			// and it holds at least six labels at indices 0 to 5.
			VBox vBox=(VBox)fila.getChildren().get(1);
			vBox.getChildren().get(0).setStyle("-fx-font-family: Consolas; -fx-font-style: italic;  -fx-font-size: 15px;-fx-text-fill: "+COLOR_TEXT_SELECTED+";");
			vBox.getChildren().get(1).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_SELECTED+";");
			vBox.getChildren().get(2).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_SELECTED+";");
			vBox.getChildren().get(3).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_SELECTED+";");
			vBox.getChildren().get(4).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_SELECTED+";");
			vBox.getChildren().get(5).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_SELECTED+";");
		}else {
			fila.setStyle("-fx-background-color: "+FILA_COLOR_BACKGROUND_NO_SELECCIONADA);
			VBox vBox=(VBox)fila.getChildren().get(1);
			vBox.getChildren().get(0).setStyle("-fx-font-family: Consolas; -fx-font-style: italic;  -fx-font-size: 15px;-fx-text-fill: "+COLOR_TEXT_NOT_SELECTED+";");
			vBox.getChildren().get(1).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_NOT_SELECTED+";");
			vBox.getChildren().get(2).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_NOT_SELECTED+";");
			vBox.getChildren().get(3).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_NOT_SELECTED+";");
			vBox.getChildren().get(4).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_NOT_SELECTED+";");
			vBox.getChildren().get(5).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: "+COLOR_TEXT_NOT_SELECTED+";");
		}
		
	   }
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
