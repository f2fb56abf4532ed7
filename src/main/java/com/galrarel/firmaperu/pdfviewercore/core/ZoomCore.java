/*
 * Holds one zoom scale, starting at 1.0, shared through a single instance;
 * PdfRenderCore.renderImageAsBuffer reads it on each render.
 */
package com.galrarel.firmaperu.pdfviewercore.core;

public class ZoomCore {

    private static ZoomCore miInstancia = new ZoomCore();

    public static ZoomCore getInstance() {
        return miInstancia;
    }


    private float pageZoomScale = 1.0f;


    public void setPageZoomScale(float pageZoomValue) {
        this.pageZoomScale = pageZoomValue;
    }

    public float getPageZoomScale() {
        return this.pageZoomScale;
    }
}
