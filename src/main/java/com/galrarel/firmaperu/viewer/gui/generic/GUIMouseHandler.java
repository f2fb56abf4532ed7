/*
 * Contract for installing mouse handling on the viewer and releasing it.
 */
package com.galrarel.firmaperu.viewer.gui.generic;

public interface GUIMouseHandler {

    public void setupMouse();

    public void dispose();
}
