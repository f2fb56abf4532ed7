/*
 * Filled by VerificadorDeFirmas.verificarFirmas with a formatted verification time, the
 * per-signature results, their count and a summary message.
 */
package pe.gob.galrarel.firma.pe.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Resultado de verificar las firmas de un PDF.
 */
public class BeanVerificacionFirmas {

    private String fechaHoraVerificacion;
    /**
     * Set separately from the list, so it matches the list's size only when the filler sets it
     * after adding, as the verifier does.
     */
    private int numeroFirmas;
    /**
     * Starts as "" and stays so when no signature fails. For example, two valid signatures leave
     * it empty.
     */
    private String mensajeGeneral = "";
    /**
     * Starts as an empty list, and the getter returns this live list, so the verifier adds to it
     * directly.
     */
    private List<BeanDatosFirma> listaBeanDatosFirma = new ArrayList<>();

    public String getFechaHoraVerificacion() {
        return fechaHoraVerificacion;
    }

    public void setFechaHoraVerificacion(String fechaHoraVerificacion) {
        this.fechaHoraVerificacion = fechaHoraVerificacion;
    }

    public int getNumeroFirmas() {
        return numeroFirmas;
    }

    public void setNumeroFirmas(int numeroFirmas) {
        this.numeroFirmas = numeroFirmas;
    }

    public String getMensajeGeneral() {
        return mensajeGeneral;
    }

    public void setMensajeGeneral(String mensajeGeneral) {
        this.mensajeGeneral = mensajeGeneral;
    }

    public List<BeanDatosFirma> getListaBeanDatosFirma() {
        return listaBeanDatosFirma;
    }

    public void setListaBeanDatosFirma(List<BeanDatosFirma> listaBeanDatosFirma) {
        this.listaBeanDatosFirma = listaBeanDatosFirma;
    }
}
