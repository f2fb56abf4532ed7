package com.galrarel.firmaperu.pdfviewercore.single;

import java.io.File;

/**
 * <h1>Singleton application </h1>
 * <p>
 * Singleton con el estado compartido de la aplicacion.
 *
 */

public class SingleApp {

    /**
     * Instancia del objeto creado.
     */
    private static SingleApp ourInstance = new SingleApp();

    /**
     * Colocar true cuando el usuario abre un nuevo documento y false sino.
     */
    public boolean userOpenNewDocument = false;
    /**
     * Cambiar a true cuando se tiene que abrir un folder.
     */
    public boolean userOpenFolder = false;
    /**
     * Ruta del pdf cargado.
     */
    public String pdfPath;
    /**
     * Ruta de la carpeta cargada.
     */
    public File dirPath = null;
    /**
     * Numero de pagina para desplazarse.
     */
    public Integer numeroPaginaMostrar = null;

    /**
     * Retorna la instancia del objeto SingleApp.
     *
     * @return Instancia del objeto creado.
     */
    public static SingleApp getInstance() {
        // The instance is created eagerly when the class loads, so every caller shares these
        // public mutable fields. Nothing here synchronizes access to them.
        return ourInstance;
    }

}
