/*
 * Callback that receives a current count and a total through reportarProgreso.
 */
package gob.pe.contraloria.interfaces;

public interface IProgreso {

	void reportarProgreso(int current, int total);
}
