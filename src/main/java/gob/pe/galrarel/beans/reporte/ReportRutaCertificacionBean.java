package gob.pe.galrarel.beans.reporte;

import java.io.Serializable;

/**
 * One certificate in a signature's certification path, printed by HtmlReport. The String fields
 * have no default, so an unset one is rendered as the text "null".
 */
public class ReportRutaCertificacionBean implements Serializable{
	 String subjectName;    		 				 			 
	 String emisor;                 			 
	 String numeroSerie;             			  			 
	 String fechaEmision;            			  			 
	 String fechaExpiracion;         			  		 
	 /**
	  * Must be set before rendering. HtmlReport unboxes it and pads values below 10, e.g. 2
	  * becomes "02".
	  */
	 Integer numeroCertificado;      	  			 
	 /**
	  * True: Garantiza que el certificado esta en la lista de confianza. 
	  * False: El certificado no esta en la lista de confianza
	  */
	 Boolean seEncuentraEnLaTSL = Boolean.FALSE;
	 /**
	  * May stay null. HtmlReport prints "--" for null and otherwise "true" or "false".
	  */
	 Boolean seEncuentraRevocadoPorCRL;
	/**
	 * @return the subjectName
	 */
	public String getSubjectName() {
		return subjectName;
	}
	/**
	 * @param subjectName the subjectName to set
	 */
	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}
	/**
	 * @return the emisor
	 */
	public String getEmisor() {
		return emisor;
	}
	/**
	 * @param emisor the emisor to set
	 */
	public void setEmisor(String emisor) {
		this.emisor = emisor;
	}
	/**
	 * @return the numeroSerie
	 */
	public String getNumeroSerie() {
		return numeroSerie;
	}
	/**
	 * @param numeroSerie the numeroSerie to set
	 */
	public void setNumeroSerie(String numeroSerie) {
		this.numeroSerie = numeroSerie;
	}
	/**
	 * @return the fechaEmision
	 */
	public String getFechaEmision() {
		return fechaEmision;
	}
	/**
	 * @param fechaEmision the fechaEmision to set
	 */
	public void setFechaEmision(String fechaEmision) {
		this.fechaEmision = fechaEmision;
	}
	/**
	 * @return the fechaExpiracion
	 */
	public String getFechaExpiracion() {
		return fechaExpiracion;
	}
	/**
	 * @param fechaExpiracion the fechaExpiracion to set
	 */
	public void setFechaExpiracion(String fechaExpiracion) {
		this.fechaExpiracion = fechaExpiracion;
	}
	/**
	 * @return the numeroCertificado
	 */
	public Integer getNumeroCertificado() {
		return numeroCertificado;
	}
	/**
	 * @param numeroCertificado the numeroCertificado to set
	 */
	public void setNumeroCertificado(Integer numeroCertificado) {
		this.numeroCertificado = numeroCertificado;
	}
	/**
	 * @return the seEncuentraEnLaTSL
	 * True: Garantiza que el certificado esta en la lista de confianza. 
	  * False: El certificado no esta en la lista de confianza
	 */
	public Boolean getSeEncuentraEnLaTSL() {
		return seEncuentraEnLaTSL;
	}
	/**
	 * @param seEncuentraEnLaTSL the seEncuentraEnLaTSL to set
	 */
	public void setSeEncuentraEnLaTSL(Boolean seEncuentraEnLaTSL) {
		this.seEncuentraEnLaTSL = seEncuentraEnLaTSL;
	}
	/**
	 * @return the seEncuentraRevocadoPorCRL
	 */
	public Boolean getSeEncuentraRevocadoPorCRL() {
		return seEncuentraRevocadoPorCRL;
	}
	/**
	 * @param seEncuentraRevocadoPorCRL the seEncuentraRevocadoPorCRL to set
	 */
	public void setSeEncuentraRevocadoPorCRL(Boolean seEncuentraRevocadoPorCRL) {
		this.seEncuentraRevocadoPorCRL = seEncuentraRevocadoPorCRL;
	}	 	 	
	
	 
}
