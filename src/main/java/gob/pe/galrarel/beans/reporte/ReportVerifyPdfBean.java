/*
 * Holds the outcome of verifying one PDF as a serializable bean: document-level counts and flags
 * plus one ReportInformacionFirmaBean per signature. None of the fields has an initializer, so
 * each starts as null until its setter runs. HtmlReport.getReport reads the bean to render the
 * report page.
 */
package gob.pe.galrarel.beans.reporte;

import java.io.Serializable;
import java.util.List;

public class ReportVerifyPdfBean implements Serializable{
	
	String  rutaPdf;  
	/**
	 * HtmlReport appends this string to the page unchanged, without escaping.
	 */
	String  fechaVerificacion; 		 
	/**
	 * Must be set before HtmlReport.getReport, which unboxes it with intValue(). A value of 0
	 * makes the report print a no-signatures line instead of the document state.
	 */
	Integer numeroFirmas;      		 
	/**
	 * HtmlReport also unboxes this, so it needs a value. Values below 10 print with a leading
	 * zero, for example 3 as 03.
	 */
	Integer numeroFirmasValidas;     		 
	Integer numeroRevisiones;  		 
	Boolean integridadDocumento;     	
	Boolean elDocTieneCambiosNoFirmados;
	String  deIntegridadDocumento;
	Boolean todasLasFirmasEstanEnLaTSL;
	Boolean existeAlgunaFirmaRevocadaPorCRL;
	/**
	 * HtmlReport reads this only when numeroFirmas is not 0, and in that case it must be non-null:
	 * true prints VÁLIDO and false prints NO VÁLIDO.
	 */
	Boolean resultadoReporte;
	String  deResultadoReporte;
	/**
	 * HtmlReport walks this list in order and writes one section per entry. It must be non-null
	 * even when there are no signatures; an empty list simply adds no sections.
	 */
	List<ReportInformacionFirmaBean> listaInformacionFirmas;
	/**
	 * @return the rutaPdf
	 */
	public String getRutaPdf() {
		return rutaPdf;
	}
	/**
	 * @param rutaPdf the rutaPdf to set
	 */
	public void setRutaPdf(String rutaPdf) {
		this.rutaPdf = rutaPdf;
	}
	/**
	 * @return the fechaVerificacion
	 */
	public String getFechaVerificacion() {
		return fechaVerificacion;
	}
	/**
	 * @param fechaVerificacion the fechaVerificacion to set
	 */
	public void setFechaVerificacion(String fechaVerificacion) {
		this.fechaVerificacion = fechaVerificacion;
	}
	/**
	 * @return the numeroFirmas
	 */
	public Integer getNumeroFirmas() {
		return numeroFirmas;
	}
	/**
	 * @param numeroFirmas the numeroFirmas to set
	 */
	public void setNumeroFirmas(Integer numeroFirmas) {
		this.numeroFirmas = numeroFirmas;
	}
	 
	/**
	 * @return the numeroRevisiones
	 */
	public Integer getNumeroRevisiones() {
		return numeroRevisiones;
	}
	/**
	 * @param numeroRevisiones the numeroRevisiones to set
	 */
	public void setNumeroRevisiones(Integer numeroRevisiones) {
		this.numeroRevisiones = numeroRevisiones;
	}
	 
	/**
	 * @return the integridadDocumento
	 */
	public Boolean getIntegridadDocumento() {
		return integridadDocumento;
	}
	/**
	 * @param integridadDocumento the integridadDocumento to set
	 */
	public void setIntegridadDocumento(Boolean integridadDocumento) {
		this.integridadDocumento = integridadDocumento;
	}	 
	/**
	 * @return the listaInformacionFirmas
	 */
	public List<ReportInformacionFirmaBean> getListaInformacionFirmas() {
		return listaInformacionFirmas;
	}
	/**
	 * @param listaInformacionFirmas the listaInformacionFirmas to set
	 */
	public void setListaInformacionFirmas(List<ReportInformacionFirmaBean> listaInformacionFirmas) {
		// Stores the caller's list reference itself, so later changes made through that list show
		// up when the report is rendered.
		this.listaInformacionFirmas = listaInformacionFirmas;
	}
	public String getDeIntegridadDocumento() {
		return deIntegridadDocumento;
	}
	public void setDeIntegridadDocumento(String deIntegridadDocumento) {
		this.deIntegridadDocumento = deIntegridadDocumento;
	}
	public Boolean getTodasLasFirmasEstanEnLaTSL() {
		return todasLasFirmasEstanEnLaTSL;
	}
	public void setTodasLasFirmasEstanEnLaTSL(Boolean todasLasFirmasEstanEnLaTSL) {
		this.todasLasFirmasEstanEnLaTSL = todasLasFirmasEstanEnLaTSL;
	}
	public Boolean getExisteAlgunaFirmaRevocadaPorCRL() {
		return existeAlgunaFirmaRevocadaPorCRL;
	}
	public void setExisteAlgunaFirmaRevocadaPorCRL(Boolean existeAlgunaFirmaRevocadaPorCRL) {
		this.existeAlgunaFirmaRevocadaPorCRL = existeAlgunaFirmaRevocadaPorCRL;
	}
	public Integer getNumeroFirmasValidas() {
		return numeroFirmasValidas;
	}
	public void setNumeroFirmasValidas(Integer numeroFirmasValidas) {
		this.numeroFirmasValidas = numeroFirmasValidas;
	}
	public Boolean getResultadoReporte() {
		return resultadoReporte;
	}
	public void setResultadoReporte(Boolean resultadoReporte) {
		this.resultadoReporte = resultadoReporte;
	}
	public String getDeResultadoReporte() {
		return deResultadoReporte;
	}
	public void setDeResultadoReporte(String deResultadoReporte) {
		this.deResultadoReporte = deResultadoReporte;
	}
	public Boolean getElDocTieneCambiosNoFirmados() {
		return elDocTieneCambiosNoFirmados;
	}
	public void setElDocTieneCambiosNoFirmados(Boolean elDocTieneCambiosNoFirmados) {
		this.elDocTieneCambiosNoFirmados = elDocTieneCambiosNoFirmados;
	}
	 
	 
}
