/*
 * Drives the main window's signature settings dialog and language list through the inherited fx,
 * stage, click and buscar helpers, then checks what a following signature carries. Nodes are found
 * by type and text inside a window. Message dialogs are confirmed or closed before the next click.
 * Results are checked in three places: the dialog fields, the menus of the main window, and the
 * XML and language files read back with UtilXML_ConfigFirmaPe and UtilXML_ConfigIdioma. A dialog
 * must be found with stage before celda and boton can search it.
 */
package com.galrarel.firmaperu.viewer.commands.javafx;

import static org.junit.jupiter.api.Assertions.*;

import com.galrarel.firmaperu.viewer.VentanaPrincipal;
import com.galrarel.firmaperu.viewer.bean.BeanListaIdiomas;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import pe.gob.galrarel.firma.pe.Entorno;
import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.utils.UtilXML_ConfigFirmaPe;
import pe.gob.galrarel.firma.pe.utils.UtilXML_ConfigIdioma;

/**
 * Signature settings (2021) and signing language (2022) from the main window, and the next signature that uses them.
 */
class ConfiguracionDeLaFirmaTest extends VentanaPrincipal {

    /**
     * Follows a new signature entry through its whole life. An existing entry must refuse
     * deletion, the new entry is created, a PDF is signed with it, and then the entry is removed.
     */
    @Test
    void unaFirmaNuevaSeGuardaFirmaYSeElimina() throws Exception {
        // as command 2021 opens it; the test hands the form the logo that the file chooser would
        JavaFXConfiguracion conf = fx(() -> {
            JavaFXConfiguracion c = new JavaFXConfiguracion();
            // Only gui is passed and the other arguments are null. The test then expects the
            // dialog titled "CONFIGURACIÓN DE FIRMAS" to be showing.
            c.leerConfiguracion(null, gui, null, null, null, null, null);
            return c;
        });
        Window dlg = stage("CONFIGURACIÓN DE FIRMAS");
        // FIRMA_TITULAR must refuse Eliminar with a message. Closing that message with cerrar lets
        // the later clicks reach the dialog again.
        click(celda(dlg, "FIRMA_TITULAR"));
        click(boton(dlg, "Eliminar"));
        cerrar(mensaje("No es posible eliminar esta firma."));

        click(boton(dlg, "Nuevo"));
        // Nuevo fills txtIdFirma with the next id, which is 101 for the starting configuration.
        assertEquals("101", fx(conf.txtIdFirma::getText));
        File logo = dir.resolve("logo.jpg").toFile();
        // The file chooser is not driven, so a 168x84 JPEG written into dir is set directly on
        // imgFile as the chosen logo.
        ImageIO.write(new BufferedImage(168, 84, BufferedImage.TYPE_INT_RGB), "jpg", logo);
        fx(() -> {
            conf.txtNombreFirma.setText("FIRMA_JEFE");
            conf.txtMotivo.setText("Apruebo el documento");
            conf.imgFile = logo;
            return null;
        });
        click(boton(dlg, "Guardar"));
        cerrar(mensaje("Firma guardada correctamente."));
        HashMap<String, String> entrada = new UtilXML_ConfigFirmaPe().leerXMLFirmas().get("101");
        // The six fields of entry 101 are joined into one string so that a single assertion shows
        // them all: type ESTANDAR, x 415, y 12, width 158 and height 35.
        assertEquals("FIRMA_JEFE ESTANDAR 415 12 158 35", entrada.get("name") + " " + entrada.get("tipo_firma") + " "
                + entrada.get("pos_firma_x") + " " + entrada.get("pos_firma_y") + " " + entrada.get("ancho_firma") + " " + entrada.get("alto_firma"));
        // The logo is stored in the images folder under the entry id, here 101.jpg. Its width of
        // 168 shows that it kept the size of the chosen file.
        assertEquals(168, ImageIO.read(new File(Parametros.getRuta_images() + "101.jpg")).getWidth());
        // The motive must be written into each language file named by cargarListaIdiomas, under
        // the key MOTIVO_ followed by the signature name. The language is the assertion message,
        // so a failure names the file.
        for (String idioma : conf.cargarListaIdiomas()) {
            assertEquals("Apruebo el documento", UtilXML_ConfigIdioma.leerArchivoIdioma(idioma + ".txt").get("MOTIVO_FIRMA_JEFE"), idioma);
        }
        // Both menus must list the new entry, shown with a space where the name has an underscore.
        assertTrue(menu("Firmas").contains("FIRMA JEFE") && menu("Más Firmas").contains("FIRMA JEFE"));
        cerrar(dlg);

        // Opens a one-page PDF and signs it with command 2101. The output keeps the name with [F]
        // added, and its stamp must sit on page index 0 at the saved box 415,12 of size 158x35.
        abrir(Entorno.pdf(dir, "resolucion.pdf", 1, 0));
        comando(2101);
        elegirCertificado();
        mensaje("El documento ha sido firmado correctamente.");
        File firmado = dir.resolve("resolucion[F].pdf").toFile();
        assertFirmado(firmado, "Apruebo el documento", 1);
        Entorno.assertSelloEn(firmado, 0, 415, 12, 158, 35);

        // A fresh dialog from command 2021 deletes FIRMA_JEFE. That removes id 101 from the XML
        // and the entry from both menus.
        comando(2021);
        Window otra = stage("CONFIGURACIÓN DE FIRMAS");
        click(celda(otra, "FIRMA_JEFE"));
        click(boton(otra, "Eliminar"));
        mensaje("Firma eliminada correctamente.");
        assertNull(new UtilXML_ConfigFirmaPe().leerXMLFirmas().get("101"));
        assertFalse(menu("Firmas").contains("FIRMA JEFE") || menu("Más Firmas").contains("FIRMA JEFE"));
    }

    @Test
    void elIdNuevoSigueAlMayorYElLogoSeCambiaAlEditar() throws Exception {
        // Raising an existing id from 05 to 99 still leaves the first new entry at 101, as its
        // logo 101.jpg shows below. After 101 is saved, the next Nuevo offers 102.
        Path xml = Path.of(Parametros.getRuta_configXml());
        Files.writeString(xml, Files.readString(xml).replace("id=\"05\"", "id=\"99\""));
        JavaFXConfiguracion conf = fx(() -> {
            JavaFXConfiguracion c = new JavaFXConfiguracion();
            c.leerConfiguracion(null, gui, null, null, null, null, null);
            return c;
        });
        Window dlg = stage("CONFIGURACIÓN DE FIRMAS");
        // Solid red and solid blue logos, so the stored image shows which one was saved last.
        File rojo = logo(0xFF0000), azul = logo(0x0000FF);
        click(boton(dlg, "Nuevo"));
        fx(() -> {
            conf.txtNombreFirma.setText("FIRMA_JEFE");
            conf.txtMotivo.setText("Apruebo el documento");
            return conf.imgFile = rojo;
        });
        click(boton(dlg, "Guardar"));
        cerrar(mensaje("Firma guardada correctamente."));
        click(boton(dlg, "Nuevo"));
        assertEquals("102", fx(conf.txtIdFirma::getText));

        // Selecting the saved row and saving it with another imgFile counts as an update, with its
        // own message.
        click(celda(dlg, "FIRMA_JEFE"));
        fx(() -> conf.imgFile = azul);
        click(boton(dlg, "Guardar"));
        cerrar(mensaje("Firma actualizada correctamente."));
        // Pixel 84,42 is the centre of the 168x84 logo. JPEG compression shifts exact colours, so
        // the check only asks for blue above 200 and red below 60. The hex value is printed on
        // failure.
        int rgb = ImageIO.read(new File(Parametros.getRuta_images() + "101.jpg")).getRGB(84, 42);
        assertTrue((rgb & 0xFF) > 200 && (rgb >> 16 & 0xFF) < 60, Integer.toHexString(rgb));
    }

    /**
     * Fills a 168x84 RGB image with one colour and writes it as dir/<rgb>.jpg, with rgb in
     * decimal. For example, 0x0000FF gives 255.jpg.
     */
    private File logo(int rgb) throws Exception {
        BufferedImage imagen = new BufferedImage(168, 84, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = imagen.getGraphics();
        g.setColor(new java.awt.Color(rgb));
        g.fillRect(0, 0, 168, 84);
        File f = dir.resolve(rgb + ".jpg").toFile();
        ImageIO.write(imagen, "jpg", f);
        return f;
    }

    /**
     * Activating INGLES through command 2022 must mark INGLES ACTIVO and ESPANOL INACTIVO. The
     * next signature, made with command 2001, then carries the English motive.
     */
    @Test
    void elIdiomaActivadoDaElMotivoDeLaSiguienteFirma() throws Exception {
        comando(2022);
        Window dlg = stage("LISTA DE IDIOMAS");
        click(celda(dlg, "INGLES"));
        click(boton(dlg, "Activar"));
        mensaje("Se ha configurado el idioma: INGLES para las firmas.");
        // Waits for the first list window to be gone, so that stage finds the new window opened by
        // the second 2022.
        waitFor(() -> !dlg.isShowing());

        comando(2022);
        Window otra = stage("LISTA DE IDIOMAS");
        @SuppressWarnings("unchecked")
        TableView<BeanListaIdiomas> tabla = (TableView<BeanListaIdiomas>) buscar(otra, n -> n instanceof TableView);
        // Items are joined as "language status" in table order, so the assertion also fixes
        // ESPANOL before INGLES.
        assertEquals("ESPANOL INACTIVO, INGLES ACTIVO", fx(() -> tabla.getItems().stream()
                .map(i -> i.getIdioma() + " " + i.getEstado()).collect(Collectors.joining(", "))));
        cerrar(otra);

        abrir(Entorno.pdf(dir, "nota.pdf", 1, 0));
        comando(2001);
        elegirCertificado();
        mensaje("El documento ha sido firmado correctamente.");
        assertFirmado(dir.resolve("nota[F].pdf").toFile(), "I am the author of the document", 1);
    }

    /**
     * Looks up, inside the given window, a TableCell whose text matches through the inherited
     * texto check.
     */
    private static Node celda(Window w, String texto) throws Exception {
        return fx(() -> buscar(w, n -> n instanceof TableCell && texto(n, texto)));
    }

    /**
     * Same lookup as celda, for a Button with the given text.
     */
    private static Node boton(Window w, String texto) throws Exception {
        return fx(() -> buscar(w, n -> n instanceof Button && texto(n, texto)));
    }

    /** The texts of the items of a menu of the main window. */
    private String menu(String nombre) throws Exception {
        // Returns the list's toString, for example "[A, B]". Callers test it with a substring
        // contains, so a text that is only part of an item also matches.
        return fx(() -> ((MenuBar) buscar(ventana, n -> n instanceof MenuBar)).getMenus().stream().filter(m -> m.getText().equals(nombre))
                .flatMap(m -> m.getItems().stream()).map(MenuItem::getText).collect(Collectors.toList()).toString());
    }
}
