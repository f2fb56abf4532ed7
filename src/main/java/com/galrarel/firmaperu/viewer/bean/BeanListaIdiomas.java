/*
 * Immutable row of the signature language table, holding a language name and its state as plain
 * display strings.
 */
package com.galrarel.firmaperu.viewer.bean;

/**
 * Fila de la tabla de idiomas de firma.
 */
public class BeanListaIdiomas {

    private final String idioma;
    private final String estado;

    public BeanListaIdiomas(String idioma, String estado) {
        this.idioma = idioma;
        this.estado = estado;
    }

    public String getIdioma() {
        return idioma;
    }

    public String getEstado() {
        return estado;
    }
}
