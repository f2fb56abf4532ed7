/*
 * Row model for a document verification listing: it pairs a document's id, name and observations
 * with its FileReport, and builds two UI pieces in the constructor. The state icon is chosen from
 * a tri-state Boolean, and the detail button carries the id as user data. A single click handler
 * shared by all rows can read that id back from the clicked button to tell which document was
 * chosen.
 */
package gob.pe.galrarel.beans;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class DocumentoBean {
	private String id;
	private String nombre;
	
	private ImageView imgState;
	private Button btnDetalle;
	private String observaciones;
	
	private FileReport jobFile;
	
	/**
	 * id and nombre are assigned before setBtnInit runs, because the button's user data, node id
	 * and tooltip are built from them.
	 */
	public DocumentoBean(String id, String nombre, EventHandler<? super MouseEvent> mouseclick, Boolean isOkVerification, FileReport jobFile, String observaciones) {
		this.id = id;
		this.nombre = nombre;
		this.jobFile = jobFile;
		this.observaciones = observaciones;
		
		setIco(isOkVerification);
		setBtnInit(mouseclick);
	}

	private void setBtnInit(EventHandler<? super MouseEvent> mouseclick) {
		this.btnDetalle = new Button("D");
		btnDetalle.setOnMouseClicked(mouseclick);
		// The handler can recover the row's document id through getUserData on the event source.
		btnDetalle.setUserData(id);
		btnDetalle.setId("id->" + id);
		btnDetalle.setTooltip(new Tooltip("Ver detalle de verificación del documento: " + nombre));
		btnDetalle.setCursor(Cursor.HAND);
	}

	private void setIco(Boolean isOkVerification) {
		// null means no verification result yet: an empty ImageView is used, so getImgState never
		// returns null after construction.
		if (isOkVerification == null) {
			imgState = new ImageView();
		}else {
			if (isOkVerification) {
				// Images load from the classpath root, so the files must be packaged under /imgs.
				imgState = new ImageView(new Image("/imgs/ok.png"));
			}else {
				imgState = new ImageView(new Image("/imgs/nook.png"));
			}
		}
		// Size is fixed to 20x20 for all three cases, including the empty view.
		imgState.setFitHeight(20);
		imgState.setFitWidth(20);
	}
	
	public String getId() {
		return id;
	}
	/**
	 * Changing the id does not update the button, which keeps the id set at construction.
	 */
	public void setId(String id) {
		this.id = id;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public Button getBtnDetalle() {
		return btnDetalle;
	}
	public void setBtnDetalle(Button btnDetalle) {
		this.btnDetalle = btnDetalle;
	}

	public ImageView getImgState() {
		return imgState;
	}

	public void setImgState(ImageView imgState) {
		this.imgState = imgState;
	}

	public FileReport getJobFile() {
		return jobFile;
	}

	public void setJobFile(FileReport jobFile) {
		this.jobFile = jobFile;
	}

	public String getObservaciones() {
		return observaciones;
	}

	public void setObservaciones(String observaciones) {
		this.observaciones = observaciones;
	}
	
	
	
	
}
