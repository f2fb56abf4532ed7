package com.galrarel.firmaperu.viewer.gui.generic;

import java.net.URL;

/**
 * Interface takes any kind of button and standardises the api
 */
public interface GUIButton {

    /**
     * A null path leaves the button without an icon in the JavaFX implementation.
     */
    public void init(URL path, int ID, String toolTip);

    public void setVisible(boolean visible);

    public void setEnabled(boolean b);

    public void setIcon(URL iconLocation);

    public int getID();

    public void setName(String name);
}
