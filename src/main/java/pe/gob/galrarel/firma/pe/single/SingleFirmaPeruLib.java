package pe.gob.galrarel.firma.pe.single;

/**
 * Fachada única de la librería de firma. No depende del registro de la aplicación.
 */
public class SingleFirmaPeruLib {

    private static final SingleFirmaPeruLib INSTANCE = new SingleFirmaPeruLib();

    private SingleFirmaPeruLib() {
    }

    public static SingleFirmaPeruLib getInstance() {
        return INSTANCE;
    }
}
