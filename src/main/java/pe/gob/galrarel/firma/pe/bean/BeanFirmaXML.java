/*
 * Holder for one FIRMA element of the configuration XML, with every value kept as a string.
 * UtilXML_ConfigFirmaPe.escribirAtributos copies fourteen of these fields into attributes when
 * adding or editing a signature, and textoMotivo is not among them.
 */
package pe.gob.galrarel.firma.pe.bean;

/**
 * Una firma de CONFIG_FIRMA_PERU.xml; motivo es la clave MOTIVO_<name> de los archivos de idioma y textoMotivo su texto.
 */
public class BeanFirmaXML {

    /**
     * editarFirmas and eliminarFirmas find the element by exact string equality on this value. If
     * two elements share an id, those methods reach only the first one in document order.
     */
    private String id;
    private String tipo_firma;
    private String name;
    private String motivo;
    private String textoMotivo;
    private String imagen;
    /**
     * Position and size are stored as text. Nothing here parses or range-checks them, so a
     * non-numeric value reaches the XML unchanged.
     */
    private String pos_firma_x;
    private String pos_firma_y;
    private String ancho_firma;
    private String alto_firma;
    private String tamano_texto;
    private String numero_letras;
    private String formato_fecha;
    private String sufijo_doc_firmado;
    /**
     * A string here, unlike the boolean firma_visible of BeanParametrosFirma. It is written to the
     * attribute exactly as given.
     */
    private String firma_visible;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTipo_firma() {
        return tipo_firma;
    }

    public void setTipo_firma(String tipo_firma) {
        this.tipo_firma = tipo_firma;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMotivo() {
        return motivo;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }

    public String getTextoMotivo() {
        return textoMotivo;
    }

    public void setTextoMotivo(String textoMotivo) {
        this.textoMotivo = textoMotivo;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public String getPos_firma_x() {
        return pos_firma_x;
    }

    public void setPos_firma_x(String pos_firma_x) {
        this.pos_firma_x = pos_firma_x;
    }

    public String getPos_firma_y() {
        return pos_firma_y;
    }

    public void setPos_firma_y(String pos_firma_y) {
        this.pos_firma_y = pos_firma_y;
    }

    public String getAncho_firma() {
        return ancho_firma;
    }

    public void setAncho_firma(String ancho_firma) {
        this.ancho_firma = ancho_firma;
    }

    public String getAlto_firma() {
        return alto_firma;
    }

    public void setAlto_firma(String alto_firma) {
        this.alto_firma = alto_firma;
    }

    public String getTamano_texto() {
        return tamano_texto;
    }

    public void setTamano_texto(String tamano_texto) {
        this.tamano_texto = tamano_texto;
    }

    public String getNumero_letras() {
        return numero_letras;
    }

    public void setNumero_letras(String numero_letras) {
        this.numero_letras = numero_letras;
    }

    public String getFormato_fecha() {
        return formato_fecha;
    }

    public void setFormato_fecha(String formato_fecha) {
        this.formato_fecha = formato_fecha;
    }

    public String getSufijo_doc_firmado() {
        return sufijo_doc_firmado;
    }

    public void setSufijo_doc_firmado(String sufijo_doc_firmado) {
        this.sufijo_doc_firmado = sufijo_doc_firmado;
    }

    public String getFirma_visible() {
        return firma_visible;
    }

    public void setFirma_visible(String firma_visible) {
        this.firma_visible = firma_visible;
    }
}
