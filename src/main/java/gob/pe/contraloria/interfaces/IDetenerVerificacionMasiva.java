/*
 * Single no-argument callback, verificacionDetenida, for a listener to implement.
 */
package gob.pe.contraloria.interfaces;

public interface IDetenerVerificacionMasiva {

	void verificacionDetenida();
}
