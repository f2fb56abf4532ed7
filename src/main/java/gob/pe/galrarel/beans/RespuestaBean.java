/*
 * Plain holder for a JSON reply: a success flag, a message and an untyped data payload, each with
 * a getter and a setter.
 */
package gob.pe.galrarel.beans;

/**
 * Respuesta JSON que escriben los programas auxiliares (libs/*.jar).
 */
public class RespuestaBean {

	private boolean exito;
	private String mensaje;
	private Object data;

	public boolean isExito() {
		return exito;
	}

	public void setExito(boolean exito) {
		this.exito = exito;
	}

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
