/*
 * Holder for one page's width, height and rotation, all zero until set. No field is validated, so
 * the rotation may hold any int.
 */
package pe.gob.galrarel.firma.pe.bean;

/**
 * Tamaño y rotación de una página del PDF.
 */
public class BeanParametrosPaginaPDF {

    private float ancho;
    private float alto;
    private int rotacion;

    public float getAncho() {
        return ancho;
    }

    public void setAncho(float ancho) {
        this.ancho = ancho;
    }

    public float getAlto() {
        return alto;
    }

    public void setAlto(float alto) {
        this.alto = alto;
    }

    public int getRotacion() {
        return rotacion;
    }

    public void setRotacion(int rotacion) {
        this.rotacion = rotacion;
    }
}
