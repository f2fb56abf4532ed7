/*
 * Mutable set of inputs for one signing call: source and target paths, certificate alias, type and
 * id of the signature, page, and float geometry for the stamp box, its image and its text. Until
 * set, the stamp is visible, tipoFirmaLogo is 1, the page is 0, and every position and size is 0.
 * Per the class rules, those zeros mean position and size are taken from the configuration.
 */
package pe.gob.galrarel.firma.pe.bean;

import java.util.ArrayList;

/**
 * Parámetros de una firma. Las posiciones son puntos PDF desde la esquina superior izquierda de la página;
 * 0,0 toma la posición de la firma en CONFIG_FIRMA_PERU.xml, y un ancho o alto 0 su tamaño. pagina_firma
 * empieza en 0 y siPages en 1; tipoFirmaLogo 2 pone el sello en las páginas de siPages (todas si está vacía).
 */
public class BeanParametrosFirma {

    private String ruta_origen_pdf;
    private String ruta_destino_pdf;
    private String alias_certificado;
    private String tipo_firma;
    private String idFirma;
    private String tipoFirmaXML;
    /**
     * Starts as an empty list rather than null, so with tipoFirmaLogo 2 an untouched bean means
     * every page. The setter keeps the caller's list itself, so later changes to that list show
     * through.
     */
    private ArrayList<Integer> siPages = new ArrayList<>();
    private float pos_x;
    private float pos_y;
    /**
     * Zero-based, unlike siPages: the third page is 2 here but 3 in siPages.
     */
    private int pagina_firma;
    private float ancho_firma;
    private float alto_firma;
    /**
     * The offsets for the image and the text are separate from pos_x and pos_y. Nothing in this
     * bean relates them, and they default to 0.
     */
    private float pos_x_imagen;
    private float pos_y_imagen;
    private float pos_x_texto;
    private float pos_y_texto;
    /**
     * Defaults to 1. Only the value 2 has a meaning stated here: the stamp goes on the siPages
     * pages.
     */
    private int tipoFirmaLogo = 1;
    /**
     * Defaults to true, so a caller that never sets it gets a visible signature.
     */
    private boolean firma_visible = true;

    public String getRuta_origen_pdf() {
        return ruta_origen_pdf;
    }

    public void setRuta_origen_pdf(String ruta_origen_pdf) {
        this.ruta_origen_pdf = ruta_origen_pdf;
    }

    public String getRuta_destino_pdf() {
        return ruta_destino_pdf;
    }

    public void setRuta_destino_pdf(String ruta_destino_pdf) {
        this.ruta_destino_pdf = ruta_destino_pdf;
    }

    public String getAlias_certificado() {
        return alias_certificado;
    }

    public void setAlias_certificado(String alias_certificado) {
        this.alias_certificado = alias_certificado;
    }

    public String getTipo_firma() {
        return tipo_firma;
    }

    public void setTipo_firma(String tipo_firma) {
        this.tipo_firma = tipo_firma;
    }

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

    public ArrayList<Integer> getSiPages() {
        return siPages;
    }

    public void setSiPages(ArrayList<Integer> siPages) {
        this.siPages = siPages;
    }

    public float getPos_x() {
        return pos_x;
    }

    public void setPos_x(float pos_x) {
        this.pos_x = pos_x;
    }

    public float getPos_y() {
        return pos_y;
    }

    public void setPos_y(float pos_y) {
        this.pos_y = pos_y;
    }

    public int getPagina_firma() {
        return pagina_firma;
    }

    public void setPagina_firma(int pagina_firma) {
        this.pagina_firma = pagina_firma;
    }

    public float getAncho_firma() {
        return ancho_firma;
    }

    public void setAncho_firma(float ancho_firma) {
        this.ancho_firma = ancho_firma;
    }

    public float getAlto_firma() {
        return alto_firma;
    }

    public void setAlto_firma(float alto_firma) {
        this.alto_firma = alto_firma;
    }

    public float getPos_x_imagen() {
        return pos_x_imagen;
    }

    public void setPos_x_imagen(float pos_x_imagen) {
        this.pos_x_imagen = pos_x_imagen;
    }

    public float getPos_y_imagen() {
        return pos_y_imagen;
    }

    public void setPos_y_imagen(float pos_y_imagen) {
        this.pos_y_imagen = pos_y_imagen;
    }

    public float getPos_x_texto() {
        return pos_x_texto;
    }

    public void setPos_x_texto(float pos_x_texto) {
        this.pos_x_texto = pos_x_texto;
    }

    public float getPos_y_texto() {
        return pos_y_texto;
    }

    public void setPos_y_texto(float pos_y_texto) {
        this.pos_y_texto = pos_y_texto;
    }

    public int getTipoFirmaLogo() {
        return tipoFirmaLogo;
    }

    public void setTipoFirmaLogo(int tipoFirmaLogo) {
        this.tipoFirmaLogo = tipoFirmaLogo;
    }

    public boolean isFirma_visible() {
        return firma_visible;
    }

    public void setFirma_visible(boolean firma_visible) {
        this.firma_visible = firma_visible;
    }
}
