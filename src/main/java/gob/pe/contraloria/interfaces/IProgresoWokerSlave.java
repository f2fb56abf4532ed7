/*
 * Callback pair: reportarProgresoWorkerSlave with current and total counts, and the no-argument
 * succededWorkerSlave.
 */
package gob.pe.contraloria.interfaces;

public interface IProgresoWokerSlave {

	void reportarProgresoWorkerSlave(int current, int total);

	void succededWorkerSlave();
}
