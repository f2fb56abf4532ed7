package pe.gob.galrarel.firma.pe.utils;

/**
 * Falta un parámetro o una propiedad de la configuración necesaria para firmar.
 */
public class FaltaPropiedadException extends Exception {

    public FaltaPropiedadException(String mensaje) {
        super(mensaje);
    }
}
