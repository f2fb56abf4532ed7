/*
 * Builds the viewer's menu bar on top of the engine's JavaFX menus. After the engine's
 * createMainMenu runs, it adds entries to the engine's File and Help menus, then adds new tools,
 * signature, verification and configuration menus. Engine commands use the Commands constants, and
 * application commands use numbers in the 2000s. The two signature menus hold fixed entries plus
 * those read from the signature configuration XML, and calling mostrarFirmas or mostrarMasFirmas
 * again rebuilds them.
 */
package com.galrarel.firmaperu.viewer.gui.generic;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import org.jpedal.examples.viewer.Commands;
import org.jpedal.examples.viewer.Values;
import org.jpedal.examples.viewer.gui.CommandListener;
import org.jpedal.examples.viewer.gui.generic.GUIButtons;
import org.jpedal.examples.viewer.gui.javafx.JavaFXMenuItems;
import org.jpedal.examples.viewer.utils.PropertiesFile;

import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.scene.control.Menu;
import javafx.scene.control.SeparatorMenuItem;

import org.jpedal.utils.Messages;

import pe.gob.galrarel.firma.pe.utils.UtilXML_ConfigFirmaPe;

/**
 * Menus del visor: los del motor mas los de abrir carpeta, imprimir y cerrar, las herramientas, la
 * firma, la verificacion y la configuracion. Cada opcion envia su ID a Commands.executeCommand.
 */
public class GUIMenuItems extends JavaFXMenuItems {

    private static final String TAG = "GUIMenuItems";

    /**
     * Firma basica: las firmas fijas y "2" + id de cada firma del XML de configuracion.
     */
    private final Menu firmas = new Menu("Firmas");
    /**
     * Firma con posicion: las firmas fijas y "3" + id de cada firma del XML.
     */
    private final Menu masFirmas = new Menu("Más Firmas");

    public GUIMenuItems(PropertiesFile properties) {
        super(properties);
    }

    @Override
    public void createMainMenu(boolean includeAll, CommandListener currentCommandListener, boolean isSingle,
                               Values commonValues, Commands currentCommands, GUIButtons buttons) {
        super.createMainMenu(includeAll, currentCommandListener, isSingle, commonValues, currentCommands, buttons);

        // Looks up the File menu by its localized title. If the title is not found, a new menu is
        // appended instead, so these three entries end up in a separate menu at the end of the
        // bar.
        Menu archivo = menuDelMotor("PdfViewerFileMenu.text");
        // Positions 1 to 3 place the entries right after the engine's first File item, in this
        // order.
        insertar(archivo, 1, "Abrir carpeta...", 2011);
        insertar(archivo, 2, "Imprimir...", 2012);
        insertar(archivo, 3, "Cerrar documento", 2013);

        Menu herramientas = new Menu("Herramientas");
        addMenuItem(herramientas, "Acercar", Commands.ZOOMIN);
        addMenuItem(herramientas, "Alejar", Commands.ZOOMOUT);
        addMenuItem(herramientas, "Retroceder 10 páginas", Commands.FBACKPAGE);
        addMenuItem(herramientas, "Avanzar 10 páginas", Commands.FFORWARDPAGE);
        herramientas.getItems().add(new SeparatorMenuItem());
        addMenuItem(herramientas, "Cambiar modo del ratón", Commands.MOUSEMODE);
        addMenuItem(herramientas, "Capturar área", Commands.SNAPSHOT);
        addMenuItem(herramientas, "Extraer texto", Commands.EXTRACTTEXT);
        addMenuItem(herramientas, "Guardar selección como imagen", Commands.EXTRACTASIMAGE);
        herramientas.getItems().add(new SeparatorMenuItem());
        addMenuItem(herramientas, "Resultado anterior", Commands.PREVIOUSRESULT);
        addMenuItem(herramientas, "Resultado siguiente", Commands.NEXTRESULT);
        addToMainMenu(herramientas);

        // The menus are added to the bar while still empty and filled right after. Because the
        // Menu objects are fields, later rebuilds update the same menus in place.
        addToMainMenu(firmas);
        addToMainMenu(masFirmas);
        mostrarFirmas();
        mostrarMasFirmas();

        Menu verificar = new Menu("Verificar");
        addMenuItem(verificar, "Verificar firmas", 2010);
        addMenuItem(verificar, "Verificación masiva", 2040);
        addMenuItem(verificar, "Información del PDF", 2020);
        addToMainMenu(verificar);

        Menu configuracion = new Menu("Configuración");
        addMenuItem(configuracion, "Configurar firmas", 2021);
        addMenuItem(configuracion, "Idioma de la firma", 2022);
        addMenuItem(configuracion, "Recursos de verificación", 2050);
        addMenuItem(configuracion, "Preferencias del visor", Commands.PREFERENCES);
        addToMainMenu(configuracion);

        Menu ayuda = menuDelMotor("PdfViewerHelpMenu.text");
        addMenuItem(ayuda, "Noticias", Commands.RSS);
        addMenuItem(ayuda, "Acerca de la aplicación", 2030);
    }

    /**
     * Vuelve a construir el menu "Firmas" desde el XML de configuracion.
     */
    public void mostrarFirmas() {
        firmas.getItems().clear();
        addMenuItem(firmas, "Firma titular", 2001);
        addMenuItem(firmas, "Firma por encargo", 2002);
        addMenuItem(firmas, "Visto bueno", 2004);
        addMenuItem(firmas, "Firma de recepción", 2006);
        addMenuItem(firmas, "Firma de notificación", 2008);
        agregarFirmasXML(firmas, "2");
    }

    /**
     * Vuelve a construir el menu "Más Firmas" desde el XML de configuracion.
     */
    public void mostrarMasFirmas() {
        masFirmas.getItems().clear();
        addMenuItem(masFirmas, "Firma titular con posición", 2003);
        addMenuItem(masFirmas, "Visto bueno con posición", 2005);
        addMenuItem(masFirmas, "Firma de recepción con posición", 2007);
        addMenuItem(masFirmas, "Firma de notificación con posición", 2009);
        agregarFirmasXML(masFirmas, "3");
    }

    /**
     * Agrega una opcion por firma del XML, en el orden de sus ids, con el ID prefijo + id.
     */
    @SuppressWarnings("unchecked")
    private void agregarFirmasXML(Menu menu, String prefijo) {
        try {
            // A read failure goes to the catch below, which leaves only the fixed entries already
            // added.
            HashMap<String, HashMap> firmasXML = new UtilXML_ConfigFirmaPe().leerXMLFirmas();
            // Sorts the keys as strings, so key "10" comes before "2".
            SortedSet<String> keys = new TreeSet<>(firmasXML.keySet());
            if (!keys.isEmpty()) {
                menu.getItems().add(new SeparatorMenuItem());
            }
            for (String key : keys) {
                // Concatenation turns a missing name or id into "null". A null id makes parseInt
                // fail, and the catch then stops any further XML entries from being added.
                String nombre = "" + firmasXML.get(key).get("name");
                String id = "" + firmasXML.get(key).get("id");
                // The command ID is the prefix digit followed by the XML id; for example, prefix
                // "3" and id "15" give 315. Underscores in the name show as spaces.
                addMenuItem(menu, nombre.replace('_', ' '), Integer.parseInt(prefijo + id));
            }
        } catch (Exception e) {
            LogCore.e(TAG, "No se pudo leer las firmas del XML de configuracion.");
            LogCore.e(TAG, e);
        }
    }

    /**
     * Menu del motor con el titulo de la clave dada.
     */
    private Menu menuDelMotor(String clave) {
        // Matching is on the localized title text, so it depends on the same Messages bundle the
        // engine used for its menus.
        String titulo = Messages.getMessage(clave);
        for (Menu menu : getCurrentMenuFX().getMenus()) {
            if (titulo.equals(menu.getText())) {
                return menu;
            }
        }
        Menu menu = new Menu(titulo);
        addToMainMenu(menu);
        return menu;
    }

    /**
     * Agrega la opcion en la posicion dada del menu.
     */
    private void insertar(Menu menu, int posicion, String texto, int id) {
        addMenuItem(menu, texto, id);
        // addMenuItem appends the item; it is then taken off the end and reinserted at posicion,
        // clamped to the last slot. Example: a menu with 4 items gets a fifth, and posicion 1
        // moves it to index 1. In a menu that was empty, the item stays at index 0.
        menu.getItems().add(Math.min(posicion, menu.getItems().size() - 1), menu.getItems().remove(menu.getItems().size() - 1));
    }
}
