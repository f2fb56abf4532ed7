package com.galrarel.firmaperu.viewer.gui.javafx;

import org.jpedal.examples.viewer.gui.CommandListener;
import com.galrarel.firmaperu.viewer.gui.generic.GUIMenuItems;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ToolBar;

import org.jpedal.gui.GUIFactory;

/**
 * Adds a checkbox labelled "Firma" to the pages toolbar; of the arguments only pagesToolBar is
 * used, and each call appends another checkbox.
 */
public class JavaFXCheckBoxes {

    public void addButton(int line, String toolTip, String path, int ID,
                          GUIMenuItems fxMenuItems, GUIFactory currentGUI, CommandListener currentCommandListener,
                          ToolBar pagesToolBar, ToolBar navToolBar) {

        // No listener is attached here, so ticking the box triggers nothing from this code.
        CheckBox checkBox = new CheckBox("Firma");
        pagesToolBar.getItems().add(checkBox);

    }
}
