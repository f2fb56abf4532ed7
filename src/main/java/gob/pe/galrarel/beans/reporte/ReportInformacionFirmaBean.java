package gob.pe.galrarel.beans.reporte;

import java.io.Serializable;
import java.util.List;

/**
 * One signature's details as rendered by HtmlReport. Most String fields start as "--" so a value
 * never set still prints as a dash placeholder instead of "null".
 */
public class ReportInformacionFirmaBean implements Serializable {

    String firmadoPor="--"; 		
    String integridad="--"; 
    String algoritmo="--"; 
    String fechaFirma="--";
    String marcaTiempo="--";
    /**
     * No default, so this must be set before rendering. HtmlReport unboxes it and pads values
     * below 10 with a zero, e.g. 3 becomes "03".
     */
    Integer numeroFirma;
    String fechaEmision="--";
    String fechaExpiracion="--";
    /**
     * The Boolean and Integer fields below start as null, not false or 0, so "not evaluated" stays
     * distinguishable from a negative result.
     */
    Boolean firmaCubreTodoDocumento;
    Integer revision;			 
	Boolean laCadenaCertificadosEstaEnlaTSL;
	Boolean elCertificadoEstaRevocadoPorOCSP;
	String motivo="--";
	String lugar="--";
	/**
	 * Must be non-null before rendering. HtmlReport unboxes it to choose between VÁLIDO and NO
	 * VÁLIDO.
	 */
	Boolean firmaValida;
	/**
	 * Has no "--" default, unlike the other strings, so it stays null until set.
	 */
	String deEstadoFirma;
	String base64Signature;
	
	/**
	 * Must be non-null before rendering because HtmlReport iterates it directly. An empty list
	 * prints the "Ruta de certificación" heading with no certificates under it.
	 */
	List<ReportRutaCertificacionBean> listaRutaCertificacionBean;
	
	/**
	 * @return the firmadoPor
	 */
	public String getFirmadoPor() {
		return firmadoPor;
	}
	/**
	 * @param firmadoPor the firmadoPor to set
	 */
	public void setFirmadoPor(String firmadoPor) {
		this.firmadoPor = firmadoPor;
	}
	/**
	 * @return the integridad
	 */
	public String getIntegridad() {
		return integridad;
	}
	/**
	 * @param integridad the integridad to set
	 */
	public void setIntegridad(String integridad) {
		this.integridad = integridad;
	}
	/**
	 * @return the algoritmo
	 */
	public String getAlgoritmo() {
		return algoritmo;
	}
	/**
	 * @param algoritmo the algoritmo to set
	 */
	public void setAlgoritmo(String algoritmo) {
		this.algoritmo = algoritmo;
	}
	/**
	 * @return the fechaFirma
	 */
	public String getFechaFirma() {
		return fechaFirma;
	}
	/**
	 * @param fechaFirma the fechaFirma to set
	 */
	public void setFechaFirma(String fechaFirma) {
		this.fechaFirma = fechaFirma;
	}
	/**
	 * @return the marcaTiempo
	 */
	public String getMarcaTiempo() {
		return marcaTiempo;
	}
	/**
	 * @param marcaTiempo the marcaTiempo to set
	 */
	public void setMarcaTiempo(String marcaTiempo) {
		this.marcaTiempo = marcaTiempo;
	}
	
	/**
	 * @return the listaRutaCertificacionBean
	 */
	public List<ReportRutaCertificacionBean> getListaRutaCertificacionBean() {
		return listaRutaCertificacionBean;
	}
	/**
	 * @param listaRutaCertificacionBean the listaRutaCertificacionBean to set
	 */
	public void setListaRutaCertificacionBean(
			List<ReportRutaCertificacionBean> listaRutaCertificacionBean) {
		this.listaRutaCertificacionBean = listaRutaCertificacionBean;
	}
	/**
	 * @return the numeroFirma
	 */
	public Integer getNumeroFirma() {
		return numeroFirma;
	}
	/**
	 * @param numeroFirma the numeroFirma to set
	 */
	public void setNumeroFirma(Integer numeroFirma) {
		this.numeroFirma = numeroFirma;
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
	 * @return the firmaCubreTodoDocumento
	 */
	public Boolean getFirmaCubreTodoDocumento() {
		return firmaCubreTodoDocumento;
	}
	/**
	 * @param firmaCubreTodoDocumento the firmaCubreTodoDocumento to set
	 */
	public void setFirmaCubreTodoDocumento(Boolean firmaCubreTodoDocumento) {
		this.firmaCubreTodoDocumento = firmaCubreTodoDocumento;
	}
	/**
	 * @return the revision
	 */
	public Integer getRevision() {
		return revision;
	}
	/**
	 * @param revision the revision to set
	 */
	public void setRevision(Integer revision) {
		this.revision = revision;
	}
	/**
	 * @return the laCadenaCertificadosEstaEnlaTSL
	 */
	public Boolean getLaCadenaCertificadosEstaEnlaTSL() {
		return laCadenaCertificadosEstaEnlaTSL;
	}
	/**
	 * @param laCadenaCertificadosEstaEnlaTSL the laCadenaCertificadosEstaEnlaTSL to set
	 */
	public void setLaCadenaCertificadosEstaEnlaTSL(Boolean laCadenaCertificadosEstaEnlaTSL) {
		this.laCadenaCertificadosEstaEnlaTSL = laCadenaCertificadosEstaEnlaTSL;
	}
	/**
	 * @return the elCertificadoEstaRevocadoPorOCSP
	 */
	public Boolean getElCertificadoEstaRevocadoPorOCSP() {
		return elCertificadoEstaRevocadoPorOCSP;
	}
	/**
	 * @param elCertificadoEstaRevocadoPorOCSP the elCertificadoEstaRevocadoPorOCSP to set
	 */
	public void setElCertificadoEstaRevocadoPorOCSP(Boolean elCertificadoEstaRevocadoPorOCSP) {
		this.elCertificadoEstaRevocadoPorOCSP = elCertificadoEstaRevocadoPorOCSP;
	}
	/**
	 * @return the motivo
	 */
	public String getMotivo() {
		return motivo;
	}
	/**
	 * @param motivo the motivo to set
	 */
	public void setMotivo(String motivo) {
		this.motivo = motivo;
	}
	/**
	 * @return the lugar
	 */
	public String getLugar() {
		return lugar;
	}
	/**
	 * @param lugar the lugar to set
	 */
	public void setLugar(String lugar) {
		this.lugar = lugar;
	}
	/**
	 * @return the firmaValida
	 */
	public Boolean getFirmaValida() {
		return firmaValida;
	}
	/**
	 * @param firmaValida the firmaValida to set
	 */
	public void setFirmaValida(Boolean firmaValida) {
		this.firmaValida = firmaValida;
	}
	public String getDeEstadoFirma() {
		return deEstadoFirma;
	}
	public void setDeEstadoFirma(String deEstadoFirma) {
		this.deEstadoFirma = deEstadoFirma;
	}
	public String getBase64Signature() {
		return base64Signature;
	}
	public void setBase64Signature(String base64Signature) {
		this.base64Signature = base64Signature;
	}
	
		
	
	
}
