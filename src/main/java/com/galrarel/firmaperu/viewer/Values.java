package com.galrarel.firmaperu.viewer;

/**
 * Valores compartidos del visor, con los datos de la firma configurable que se esta ejecutando.
 */
public class Values extends org.jpedal.examples.viewer.Values {

    /**
     * Id de la firma del XML de configuracion que se esta ejecutando.
     */
    private String idFirma = "";

    /**
     * tipo_firma del XML: ESTANDAR, VISTO, NUMERADA o RECEPCION; "" cuando no hay firma del XML.
     */
    public String tipoFirmaXML = "";

    /**
     * firma_visible del XML.
     */
    private boolean firmaVisible;

    public String getIdFirma() {
        return idFirma;
    }

    public void setIdFirma(String idFirma) {
        this.idFirma = idFirma;
    }

    public String getTipoFirmaXML() {
        return tipoFirmaXML;
    }

    public void setTipoFirmaXML(String tipoFirmaXML) {
        this.tipoFirmaXML = tipoFirmaXML;
    }

    public boolean isFirmaVisible() {
        return firmaVisible;
    }

    public void setFirmaVisible(boolean firmaVisible) {
        this.firmaVisible = firmaVisible;
    }
}
