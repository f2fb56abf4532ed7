package gob.pe.galrarel.beans;

import javafx.scene.layout.HBox;

/**
 * Fila seleccionable de una lista de la vista.
 */
public class FilaVistaBean {

	private HBox fila;
	private int id;

	public HBox getFila() {
		return fila;
	}

	public void setFila(HBox fila) {
		this.fila = fila;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
