package com.galrarel.firmaperu.viewer.gui.javafx;

import javafx.scene.control.Label;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Panel lateral con las firmas del documento abierto.
 */
public class JavaFXPanelFirmas extends VBox {

    private final TreeView<String> signatureTree = new TreeView<>();

    public JavaFXPanelFirmas() {
        super(new Label("Firmas del documento"));
        signatureTree.setId("arbolFirmas");
        getChildren().add(signatureTree);
        VBox.setVgrow(signatureTree, Priority.ALWAYS);
        setPrefWidth(320);
        cerrar();
    }

    /**
     * Abre el panel y lo llena en otro hilo con las firmas del documento abierto.
     */
    public void mostrar() {
        setVisible(true);
        setManaged(true);
        MiHilo.creaEInicia(signatureTree);
    }

    /**
     * Vacia y oculta el panel.
     */
    public void cerrar() {
        signatureTree.setRoot(null);
        setVisible(false);
        setManaged(false);
    }
}
