/*
 * Contract for a recent-documents list: stepping to previous and next entries, recording opened
 * file names, enabling, clearing through a PropertiesFile, and building menu items from the
 * viewer's GUI, values and decoder.
 */
package com.galrarel.firmaperu.viewer;

import org.jpedal.examples.viewer.utils.PropertiesFile;

import org.jpedal.PdfDecoderInt;
import org.jpedal.gui.GUIFactory;

public interface RecentDocumentsFactory {

    String getPreviousDocument();

    String getNextDocument();

    /** add to recently used files */
    void updateRecentDocuments(String[] fileName);

    /** enable or disable recent documents **/
    void enableRecentDocuments(boolean flag);

    /** clear recent documents **/
    void clearRecentDocuments(PropertiesFile properties);

    void addToFileList(String fileName);

    void createMenuItems(String userDir, int multiViewerVal, GUIFactory currentGUI, Values commonValues,
                                PdfDecoderInt decode_pdf);
}
