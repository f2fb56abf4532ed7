package com.galrarel.firmaperu.viewer;

/**
 * Base del visor; isFX indica que el visor en uso es el de JavaFX.
 */
public abstract class SharedViewer extends org.jpedal.examples.viewer.SharedViewer {

    static boolean isFX;

    public static boolean isFX() {
        return isFX;
    }
}
