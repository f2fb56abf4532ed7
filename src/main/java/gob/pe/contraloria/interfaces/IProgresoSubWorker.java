/*
 * Callback that receives a current count and a total through reportarProgresoSubWorker.
 */
package gob.pe.contraloria.interfaces;

public interface IProgresoSubWorker {

	void reportarProgresoSubWorker(int current, int total);
}
