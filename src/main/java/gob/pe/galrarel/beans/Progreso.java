/*
 * Serializable holder for an array of job numbers currently being worked on.
 */
package gob.pe.galrarel.beans;

import java.io.Serializable;

public class Progreso implements Serializable {
	
	public Integer[] jobsWorking;
	
}
