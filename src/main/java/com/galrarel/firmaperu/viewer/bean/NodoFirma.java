package com.galrarel.firmaperu.viewer.bean;

/**
 * Tamaño de la caja de una firma en unidades de página.
 */
public class NodoFirma {

    private double ancho;
    private double alto;

    public double getAncho() {
        return ancho;
    }

    public void setAncho(double ancho) {
        this.ancho = ancho;
    }

    public double getAlto() {
        return alto;
    }

    public void setAlto(double alto) {
        this.alto = alto;
    }
}
