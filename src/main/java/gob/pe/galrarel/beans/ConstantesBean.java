/*
 * Shared constants for PDF signature verification: accepted PDF version, a cancellation message
 * text, job state codes and verification result keys.
 */
package gob.pe.galrarel.beans;

public class ConstantesBean {
	
	
	public static final float VERSION_PDF_ACEPTADA = 1.7f;
	public static final String USUARIO_CANCELO_CLAVE_FIRMA = "exception obtaining signature: El usuario ha cancelado la operación.";
	/**
	 * Job state codes; JOB_NO_ASSIGNED (-1) is the initial value of FileReport.JOB_STATE.
	 */
	public static int JOB_NO_ASSIGNED = -1;
	public static int JOB_IN_PROGRESS = 0;
	public static int JOB_DONE = 1;
	
	public static String VERIFICACION_VALIDO = "VERIFICACION_VALIDO";
	public static String VERIFICACION_NO_VALIDO = "VERIFICACION_NO_VALIDO";
	public static String VERIFICACION_NO_ARCHIVO_PDF = "VERIFICACION_NO_ARCHIVO_PDF";
	/**
	 * The value uses the NO_FIRMAS spelling rather than the constant's name, so code matching on
	 * the string must use that text.
	 */
	public static String VERIFICACION_SIN_FIRMAS_DIGITALES = "VERIFICACION_NO_FIRMAS_DIGITALES";
	
	


}
