/*
 * Mutable holder that VerificadorDeFirmas fills once per signature dictionary and adds to a
 * BeanVerificacionFirmas list. Every field starts null except observacion.
 */
package pe.gob.galrarel.firma.pe.bean;

/**
 * Datos de una firma encontrada en un PDF.
 */
public class BeanDatosFirma {

    /**
     * The verifier first sets this to the dictionary's name, then replaces it with the
     * certificate's CN when the CMS parses.
     */
    private String nombreFirma;
    /**
     * The verifier compares this with the exact text "Válida" to count failures, so any other
     * value, including null, counts as not valid.
     */
    private String estadoFirma;
    private String fechaHoraFirma;
    private String algoritmoHash;
    /**
     * Starts as "" rather than null, so callers can print it without a null check. The verifier
     * replaces it only for bytes added after signing or for a CMS error.
     */
    private String observacion = "";
    private BeanCertificado beanTSA;

    public String getNombreFirma() {
        return nombreFirma;
    }

    public void setNombreFirma(String nombreFirma) {
        this.nombreFirma = nombreFirma;
    }

    public String getEstadoFirma() {
        return estadoFirma;
    }

    public void setEstadoFirma(String estadoFirma) {
        this.estadoFirma = estadoFirma;
    }

    public String getFechaHoraFirma() {
        return fechaHoraFirma;
    }

    public void setFechaHoraFirma(String fechaHoraFirma) {
        this.fechaHoraFirma = fechaHoraFirma;
    }

    public String getAlgoritmoHash() {
        return algoritmoHash;
    }

    public void setAlgoritmoHash(String algoritmoHash) {
        this.algoritmoHash = algoritmoHash;
    }

    public String getObservacion() {
        return observacion;
    }

    public void setObservacion(String observacion) {
        this.observacion = observacion;
    }

    public BeanCertificado getBeanTSA() {
        return beanTSA;
    }

    public void setBeanTSA(BeanCertificado beanTSA) {
        this.beanTSA = beanTSA;
    }
}
