package com.galrarel.firmaperu.viewer.gui;

import com.galrarel.firmaperu.viewer.bean.BeanFirmaMasivaPDF;
import com.galrarel.firmaperu.viewer.gui.generic.GUIMenuItems;

import java.util.ArrayList;

/**
 * La ventana principal del visor: la del motor mas la lista de PDFs, la casilla "firmar todas las
 * paginas", el panel de firmas y los menus de firma.
 */
public interface GUIFactory extends org.jpedal.gui.GUIFactory {

    @Override
    GUIMenuItems getMenuItems();

    /** vacia la lista de PDFs */
    void eliminarPdfLista();

    /** agrega una fila al final de la lista de PDFs */
    void agregarPdfALista(String nombre, String ultimaModificacion, String tamano, String fechaCreacion, String firma);

    /** filas de la lista de PDFs, en el orden en que se muestran */
    ArrayList<BeanFirmaMasivaPDF> leerPdfLista();

    /** estado de la casilla de firmar todas las paginas */
    boolean isTrueCheckBox();

    /** vacia y cierra el panel de firmas */
    void cerrarPanelFirmas();
}
