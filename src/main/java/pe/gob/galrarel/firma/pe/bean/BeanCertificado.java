/*
 * Plain holder of string fields set and read through getters and setters. No field is checked or
 * converted, so dates stay in whatever text form the filler formatted them.
 */
package pe.gob.galrarel.firma.pe.bean;

/**
 * Certificado del almacén (alias, CN, vigencia); en una verificación, descriptor del sello de tiempo.
 */
public class BeanCertificado {

    private String alias;
    private String CN;
    private String fechaEmision;
    private String fechaExpiracion;
    /**
     * In VerificadorDeFirmas this holds a sentence explaining that there is no time stamp, not a
     * date, so readers must not parse it as one.
     */
    private String fechaFirmaTsa;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getCN() {
        return CN;
    }

    public void setCN(String CN) {
        this.CN = CN;
    }

    public String getFechaEmision() {
        return fechaEmision;
    }

    public void setFechaEmision(String fechaEmision) {
        this.fechaEmision = fechaEmision;
    }

    public String getFechaExpiracion() {
        return fechaExpiracion;
    }

    public void setFechaExpiracion(String fechaExpiracion) {
        this.fechaExpiracion = fechaExpiracion;
    }

    public String getFechaFirmaTsa() {
        return fechaFirmaTsa;
    }

    public void setFechaFirmaTsa(String fechaFirmaTsa) {
        this.fechaFirmaTsa = fechaFirmaTsa;
    }
}
