/*
 * Toolkit-neutral combo box contract keyed by a numeric ID, with selection by index or item and
 * visibility control.
 */
package com.galrarel.firmaperu.viewer.gui.generic;

import javafx.beans.property.ObjectProperty;

/**
 * Interface takes any kind of combo box and standardises the api
 */
public interface GUICombo {

    public void setSelectedIndex(int i);

    public void setEditable(boolean b);

    public void setID(int i);

    public void setToolTipText(String currentRawPage);

    public void setEnabled(boolean b);

    public int getSelectedIndex();

    public void setSelectedItem(Object itemAt);

    public Object getSelectedItem();

    public int getID();

    public void setVisibility(boolean visible);

    public void setName(String name);

    /**
     * Exposes the JavaFX value property so callers can bind or listen to the selected text.
     */
    public ObjectProperty<String> getValueProperty();
}
