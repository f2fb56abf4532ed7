/*
 * Callback pair: a Double overall value with current and total counts, plus the no-argument
 * verificacionSucceeded.
 */
package gob.pe.contraloria.interfaces;

public interface IProgresoVerificacionMasiva {

	void reportarProgreso(Double progresoGeneral, int curretFirma, int totalFirmas);

	void verificacionSucceeded();
}
