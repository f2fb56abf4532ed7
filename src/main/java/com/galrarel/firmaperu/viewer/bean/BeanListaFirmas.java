package com.galrarel.firmaperu.viewer.bean;

/**
 * Fila de la tabla de configuración de firmas.
 */
public class BeanListaFirmas {

    private final String id;
    private final String firma;

    public BeanListaFirmas(String id, String firma) {
        this.id = id;
        this.firma = firma;
    }

    public String getId() {
        return id;
    }

    public String getFirma() {
        return firma;
    }
}
