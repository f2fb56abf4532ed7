/*
 * JavaFX button adapted to the GUIButton contract: it keeps a numeric ID, shows a tooltip and an
 * optional icon, and maps the generic name and enable calls onto the JavaFX id and disable flag.
 */
package com.galrarel.firmaperu.viewer.gui.javafx;

import com.galrarel.firmaperu.viewer.gui.generic.GUIButton;

import java.net.URL;

import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class JavaFXButton extends Button implements GUIButton {

    private int ID;

    @Override
    public void init(URL path, int ID, String toolTip) {

        this.ID = ID;

        super.setTooltip(new Tooltip(toolTip));

        if (path != null) {
            setIcon(path);
        }

        // Clicking the button does not move keyboard focus to it.
        super.setFocusTraversable(false);
    }

    @Override
    public int getID() {
        return ID;
    }

    @Override
    public void setName(String name) {
        super.setId(name);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setDisable(!enabled);
    }

    @Override
    public void setIcon(URL url) {

        Image img = new Image(url.toString());

        ImageView view = new ImageView(img);
        // Icons are scaled to 35 pixels tall keeping their aspect ratio, so a 64x32 image shows as
        // 70x35.
        view.setFitHeight(35);
        view.setPreserveRatio(true);

        super.setGraphic(view);
    }
}
