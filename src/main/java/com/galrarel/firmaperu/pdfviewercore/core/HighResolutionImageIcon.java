/*
 * Paints a BufferedImage stretched into a fixed w by h box as a Swing Icon. It asks Java2D for
 * bicubic interpolation, quality rendering and antialiasing, and always reports w and h as the
 * icon size, whatever the size of the image itself.
 */
package com.galrarel.firmaperu.pdfviewercore.core;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Icono que pinta una imagen escalada a w x h con renderizado de alta calidad.
 */
public class HighResolutionImageIcon implements Icon {

    private final BufferedImage image;
    private final int w;
    private final int h;

    public HighResolutionImageIcon(BufferedImage image, int w, int h) {
        this.image = image;
        this.w = w;
        this.h = h;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Draws on a copy of the graphics so that the hints set below don't leak into the caller's
        // Graphics. The copy is disposed once the image is drawn.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.drawImage(image, x, y, w, h, null);
        g2d.dispose();
    }

    @Override
    public int getIconWidth() {
        return w;
    }

    @Override
    public int getIconHeight() {
        return h;
    }
}
