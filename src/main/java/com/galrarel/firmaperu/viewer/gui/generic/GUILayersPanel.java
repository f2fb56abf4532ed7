/*
 * Contract for the PDF layers panel: rebuilding it from a document's layer list, rescanning layers
 * and resetting them.
 */
package com.galrarel.firmaperu.viewer.gui.generic;

import org.jpedal.PdfDecoderInt;
import org.jpedal.objects.layers.PdfLayerList;

public interface GUILayersPanel {


    public void reinitialise(PdfLayerList layersObject, PdfDecoderInt decode_pdf, Object pdfData, int maxWidth);

    public void rescanPdfLayers();

    public void resetLayers();

}
