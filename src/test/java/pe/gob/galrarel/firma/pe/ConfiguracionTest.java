/*
 * Exercises configuration kept on disk: the folder that FXStartup restores, zip extraction, and
 * the XML and language files holding signature templates and their reason texts. The first test
 * deletes the configuration folder and calls the private startup check through reflection. It then
 * shows that a user setting survives a rerun while a changed build number reinstalls the defaults.
 * The other tests install the test configuration through Entorno and read back what they write.
 */
package pe.gob.galrarel.firma.pe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galrarel.firmaperu.viewer.FXStartup;

import gob.pe.contraloria.utils.ZipCore;
import gob.pe.galrarel.utils.UtilCore;
import pe.gob.galrarel.firma.pe.bean.BeanFirmaXML;
import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.utils.UtilXML_ConfigFirmaPe;
import pe.gob.galrarel.firma.pe.utils.UtilXML_ConfigIdioma;

class ConfiguracionTest {

    /**
     * Probe key: the test changes its value and reads it back to tell whether a rerun replaced the
     * configuration file.
     */
    private static final String CERRAR = "CERRAR_VENTANA_ONCLICK_FIRMA_POSICION";

    @TempDir
    Path dir;

    @Test
    void laCarpetaSeRestauraSiFaltaOSiCambiaLaVersion() throws Exception {
        Parametros.registrar_app("firma.peru.desktop", ".firma-peru-desktop");
        // Deleting the folder makes the first check install everything from scratch.
        UtilCore.deleteFolder(Parametros.getRuta_configuracion());

        verificarEInstalar();
        assertTrue(new File(Parametros.getRuta_images() + "01.jpg").exists());
        String fecha = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        assertTrue(new File(Parametros.getRuta_logs() + "firmaPeruDesktop - " + fecha + ".log").exists());
        // Installation leaves no extracted firmaPe folder inside the configuration folder.
        assertFalse(new File(Parametros.getRuta_configuracion() + "firmaPe").exists());
        assertEquals(UtilCore.getAppVersionInstaled(), UtilCore.getAppVersionFromXmlConfig());

        // With the version unchanged, the edited value must survive the next check.
        UtilCore.saveNodeValueInXmlConfig(CERRAR, "false");
        verificarEInstalar();
        assertEquals("false", UtilCore.getPropertivalueFromXmlConfig(CERRAR));

        // A build number of 0 makes the stored version differ from the installed one, so the next
        // check reinstalls, restoring the probe to true and the versions to equal.
        UtilCore.saveNodeValueInXmlConfig("BUILD_NUMBER", "0");
        verificarEInstalar();
        assertEquals("true", UtilCore.getPropertivalueFromXmlConfig(CERRAR));
        assertEquals(UtilCore.getAppVersionInstaled(), UtilCore.getAppVersionFromXmlConfig());
    }

    /** FXStartup.verificarEInstalarCarpetaDeConfiguracion, como la llama main desde la raíz del repositorio. */
    private void verificarEInstalar() throws Exception {
        // The method is private and static, hence setAccessible and invoke with a null target.
        Method metodo = FXStartup.class.getDeclaredMethod("verificarEInstalarCarpetaDeConfiguracion");
        metodo.setAccessible(true);
        metodo.invoke(null);
    }

    @Test
    void unaEntradaDelZipFueraDelDestinoSeRechaza() throws Exception {
        File zip = dir.resolve("malo.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Extracted under dir/a/b this entry would resolve to dir/a/fuera.txt, outside the
            // destination, so unzipFolder must throw IOException instead of writing it.
            out.putNextEntry(new ZipEntry("firmaPe/../../fuera.txt"));
            out.closeEntry();
        }

        assertThrows(IOException.class, () -> ZipCore.unzipFolder(zip.getPath(), dir.resolve("a/b/").toString()));
        assertFalse(dir.resolve("fuera.txt").toFile().exists());
    }

    @Test
    void unaFirmaAgregadaEditadaYEliminadaSeLeeDeVuelta() throws Exception {
        Entorno.instalarConfiguracion();
        UtilXML_ConfigFirmaPe xml = new UtilXML_ConfigFirmaPe();
        BeanFirmaXML firma = new BeanFirmaXML();
        for (String campo : Arrays.asList("Tipo_firma:ESTANDAR", "Name:CONFORMIDAD", "Motivo:MOTIVO_CONFORMIDAD",
                "Imagen:101.jpg", "Pos_firma_x:415", "Pos_firma_y:12", "Ancho_firma:158", "Alto_firma:35",
                "Tamano_texto:5", "Numero_letras:39", "Formato_fecha:dd-MM-yyyy", "Sufijo_doc_firmado:[F]",
                "Firma_visible:true", "Id:101")) {
            // Each "Field:value" pair calls the matching setter by reflection; for example
            // "Pos_firma_x:415" calls setPos_firma_x("415").
            BeanFirmaXML.class.getMethod("set" + campo.split(":")[0], String.class).invoke(firma, campo.split(":")[1]);
        }

        xml.agregarFirmas(firma);
        firma.setPos_firma_x("300");
        // The signature is added, then edited under the same id, so the read must show x as 300
        // and not 415.
        xml.editarFirmas(firma);

        HashMap<String, HashMap> firmas = xml.leerXMLFirmas();
        // Six entries after the add and five after the delete, so the template itself holds five
        // signatures.
        assertEquals(6, firmas.size());
        assertEquals("101", new TreeSet<>(firmas.keySet()).last());
        // Read-back keys are the lower-case forms of the setter names.
        assertEquals("300", firmas.get("101").get("pos_firma_x"));
        assertEquals("CONFORMIDAD", firmas.get("101").get("name"));
        xml.eliminarFirmas("101");
        assertFalse(xml.leerXMLFirmas().containsKey("101"));
        assertEquals(5, xml.leerXMLFirmas().size());
    }

    @Test
    void unTextoSeEscribeUnaVezEnCadaIdioma() throws Exception {
        Entorno.instalarConfiguracion();

        UtilXML_ConfigIdioma.actualizarArchivosIdiomas("MOTIVO_CONFORMIDAD", "Doy conformidad");
        // The same key is written twice; each language file must end with the second text on a
        // single line, not with two lines.
        UtilXML_ConfigIdioma.actualizarArchivosIdiomas("MOTIVO_CONFORMIDAD", "Conforme");

        for (String[] idioma : UtilXML_ConfigIdioma.leerXMLTodo()) {
            assertEquals("Conforme", UtilXML_ConfigIdioma.leerArchivoIdioma(idioma[2] + ".txt").get("MOTIVO_CONFORMIDAD"));
            assertEquals(1, Files.readAllLines(Paths.get(Parametros.getRuta_configuracion() + idioma[2] + ".txt"))
                    .stream().filter(l -> l.startsWith("MOTIVO_CONFORMIDAD=")).count());
        }
    }

    @Test
    void cadaFirmaDeLaPlantillaTieneSusDatosSuLogoYSuMotivo() throws Exception {
        Entorno.instalarConfiguracion();
        HashMap<String, HashMap> firmas = new UtilXML_ConfigFirmaPe().leerXMLFirmas();

        for (HashMap<String, String> firma : firmas.values()) {
            // Fourteen fields per template signature, as many as the setters filled in the add
            // test, and template ids stay at or below 100, under the 101 used there.
            assertEquals(14, firma.size(), firma.toString());
            assertTrue(Integer.parseInt(firma.get("id")) <= 100);
            BufferedImage logo = ImageIO.read(new File(Parametros.getRuta_images() + firma.get("imagen")));
            // RECEPCION logos must be 282x101 and all other logos 168x84, with the signature name
            // as the failure message.
            String tamano = "RECEPCION".equals(firma.get("tipo_firma")) ? "282x101" : "168x84";
            assertEquals(tamano, logo.getWidth() + "x" + logo.getHeight(), firma.get("name"));
            for (String[] idioma : UtilXML_ConfigIdioma.leerXMLTodo()) {
                // Each signature's motivo key must exist in every language file, with idioma[2] as
                // the failure message.
                assertTrue(UtilXML_ConfigIdioma.leerArchivoIdioma(idioma[3]).containsKey(firma.get("motivo")), idioma[2]);
            }
        }
    }
}
