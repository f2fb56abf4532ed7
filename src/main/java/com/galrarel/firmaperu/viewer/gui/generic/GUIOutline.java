package com.galrarel.firmaperu.viewer.gui.generic;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;

/**
 * Interface takes any kind of Outline and standardises the api
 */
public interface GUIOutline {

    /**
     * Returned as Object so each toolkit can supply its own tree type.
     */
    public Object getTree();

    public DefaultMutableTreeNode getLastSelectedPathComponent();

    public String getPage(String ref);

    public void reset(Node root);

    /**
     * Maps a node ID to a reference that getPage can resolve.
     */
    public String convertNodeIDToRef(int ID);
}
