/*
 * Contract for the toolbar button set: looks up buttons by numeric ID, toggles navigation, page
 * layout and whole-bar enablement, and adjusts visibility and separators for the current GUI.
 */
package com.galrarel.firmaperu.viewer.gui.generic;

import org.jpedal.gui.GUIFactory;

public interface GUIButtons {

    public GUIButton getButton(int ID);

    public void setBackNavigationButtonsEnabled(boolean isAvailable);

    public void setForwardNavigationButtonsEnabled(boolean isAvailable);

    public void checkButtonSeparators();

    public void setVisible(boolean b);

    public void setEnabled(boolean b);

    public void hideRedundentNavButtons(GUIFactory currentGUI);

    public void alignLayoutMenuOption(int layout);

    public void setPageLayoutButtonsEnabled(boolean isAvailable);
}
