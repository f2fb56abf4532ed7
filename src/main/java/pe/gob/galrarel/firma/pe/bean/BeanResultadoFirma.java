package pe.gob.galrarel.firma.pe.bean;

/**
 * Resultado de una firma: estado false hasta que el documento firmado queda escrito; mensaje para el usuario.
 */
public class BeanResultadoFirma {

    private boolean estado;
    private String mensaje;

    public boolean isEstado() {
        return estado;
    }

    public void setEstado(boolean estado) {
        this.estado = estado;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }
}
