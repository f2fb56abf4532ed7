package pe.gob.galrarel.firma.pe.cert;

/**
 * Error al verificar un certificado o su cadena.
 */
public class CertificateVerificationException extends Exception {

    public CertificateVerificationException(String mensaje) {
        super(mensaje);
    }

    public CertificateVerificationException(String mensaje, Throwable causa) {
        super(mensaje, causa);
    }
}
