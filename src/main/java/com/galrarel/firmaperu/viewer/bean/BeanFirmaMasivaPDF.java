/*
 * Immutable row of the PDF list. The table columns read these getters by property name, so
 * renaming a getter leaves its column blank.
 */
package com.galrarel.firmaperu.viewer.bean;

/**
 * Fila de la lista de PDFs de la ventana principal.
 */
public class BeanFirmaMasivaPDF {

    private final String nombre;
    private final String ultimaModificacion;
    private final String tamano;
    private final String fechaCreacion;
    private final String firma;

    /**
     * All five values are display strings. JavaFXOpenFile passes the size as whole kilobytes, so
     * 12345 bytes becomes "12Kb", and it passes empty strings for the creation date and the
     * signature.
     */
    public BeanFirmaMasivaPDF(String nombre, String ultimaModificacion, String tamano, String fechaCreacion, String firma) {
        this.nombre = nombre;
        this.ultimaModificacion = ultimaModificacion;
        this.tamano = tamano;
        this.fechaCreacion = fechaCreacion;
        this.firma = firma;
    }

    public String getNombre() {
        return nombre;
    }

    public String getUltimaModificacion() {
        return ultimaModificacion;
    }

    public String getTamano() {
        return tamano;
    }

    public String getFechaCreacion() {
        return fechaCreacion;
    }

    public String getFirma() {
        return firma;
    }
}
