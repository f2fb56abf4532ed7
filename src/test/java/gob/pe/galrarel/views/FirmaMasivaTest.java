/*
 * Drives batch signing against a test environment that Entorno installs before each test: the
 * configuration plus a certificate store in the temporary folder. The core opens the batch window
 * and lists a folder's readable PDFs. The start button opens the certificate list, and accepting
 * it signs each document into a sibling folder carrying the [F] suffix and writes a summary to the
 * result area. Other tests use DlgSelectCert alone to show that a bad page range keeps the list
 * open and does not carry into the next list. They also show that one unwritable output does not
 * stop the batch, and that a folder without readable PDFs shows a warning and closes.
 */
package gob.pe.galrarel.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gob.pe.galrarel.core.FirmaMasivaCore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pe.gob.galrarel.firma.pe.Entorno;

/** Batch signing with position (DlgFirmaMasiva) and the certificate list (DlgSelectCert). */
class FirmaMasivaTest extends FxScreens {

    @TempDir
    Path dir;

    /**
     * Runs before every test, so the configuration and certificate store exist before any window
     * reads them.
     */
    @BeforeEach
    void entorno() throws Exception {
        Entorno.instalarConfiguracion();
        Entorno.instalarAlmacen(dir);
    }

    /**
     * Looks up by CSS selector rather than by id, for windows such as the certificate list whose
     * nodes are matched by style class.
     */
    private static Node buscar(Stage stage, String selector) throws Exception {
        return fx(() -> stage.getScene().getRoot().lookup(selector));
    }

    @Test
    void firmaLaCarpetaConElCertificadoElegido() throws Exception {
        Path lote = Files.createDirectories(dir.resolve("lote"));
        Entorno.pdf(lote, "a.pdf", 2, 0);
        Entorno.pdf(lote, "b.pdf", 1, 0);
        // Text saved under a .pdf name is left out of the list, so only a.pdf and b.pdf are
        // offered.
        Files.writeString(lote.resolve("c.pdf"), "no es un pdf");
        FirmaMasivaCore core = new FirmaMasivaCore(lote.toFile(), false);
        // A one-element array lets the lambda record what inicia returns; it is read only after
        // the batch window has closed.
        boolean[] firmo = {false};
        open(() -> firmo[0] = core.inicia("FIRMA_TITULAR"));

        Stage stage = stage("cmbDocumentos");
        assertEquals("Firma Masiva con Posición - FIRMA TITULAR", stage.getTitle());
        assertEquals("FIRMA TITULAR", FxScreens.<Label>node(stage, "labelTipoFirmaTexto").getText());
        ComboBox<Object> documentos = node(stage, "cmbDocumentos");
        // The document combo box stays disabled until the folder has been scanned.
        waitFor(() -> !documentos.isDisabled());
        assertEquals(2, documentos.getItems().size());
        // The converter shows a two-digit index, a dot, a dash and the file name, such as "01.-
        // a.pdf"; the pattern accepts either file as the first one shown.
        assertTrue(documentos.getConverter().toString(documentos.getValue()).matches("0\\d\\.- [ab]\\.pdf"));

        click(node(stage, "btnIniciaFirmaMultiple"));
        // The certificate list is found by its window title rather than by a node id.
        Stage certificados = stage("LISTA DE CERTIFICADOS");
        @SuppressWarnings("unchecked")
        ListView<String> lista = (ListView<String>) buscar(certificados, ".list-view");
        // only the certificate with non-repudiation
        assertEquals(1, lista.getItems().size());
        // The entry's lines are joined with the platform line separator, so the expectation uses
        // System.lineSeparator rather than a literal newline.
        assertTrue(lista.getItems().get(0).startsWith(Entorno.FIRMANTE + System.lineSeparator()
                + "PEREZ RAMOS Juan Carlos FAU 20000000001 soft" + System.lineSeparator() + "Vigencia: del "));
        // lookup returns the first node with the button style class, which the tests treat as the
        // accept action.
        click(buscar(certificados, ".button"));

        TextArea resultado = node(stage, "taResultado");
        waitFor(() -> resultado.getText().startsWith("Completado!"));
        // Signed output goes beside the batch folder, in a folder named after it with [F]
        // appended, and each file gets [F] before its extension.
        File firmados = new File(dir.toFile(), "lote[F]");
        assertTrue(resultado.getText().contains("Directorio de firma: " + firmados.getPath() + File.separator));
        assertEquals("Procesados: 02 de 02 documentos.", FxScreens.<Label>node(stage, "lblProcesandoDocumentos").getText());
        // Once the batch is complete, the start button remains disabled.
        assertTrue(node(stage, "btnIniciaFirmaMultiple").isDisabled());
        for (String nombre : List.of("a[F].pdf", "b[F].pdf")) {
            assertEquals(1, Entorno.firmasValidas(new File(firmados, nombre)).size());
        }

        click(node(stage, "btnCerrar"));
        waitFor(() -> !stage.isShowing());
        assertTrue(firmo[0]);
        assertEquals(firmados.getPath() + File.separator, core.outPath);
    }

    @Test
    void paginasFueraDelDocumentoNoCierranLaLista() throws Exception {
        File pdf = Entorno.pdf(dir, "tres.pdf", 3, 0);
        DlgSelectCert dlg = new DlgSelectCert();
        // Setting firmarEnTodasPaginas makes the list show a page text field, which the test fills
        // below.
        dlg.firmarEnTodasPaginas = true;
        dlg.listFilesToSign.add(pdf.getPath());
        dlg.currentPage = 1;
        open(dlg::show);
        Stage stage = stage("LISTA DE CERTIFICADOS");
        TextField paginas = (TextField) buscar(stage, ".text-field");

        fx(() -> {
            // The text is set through fx because controls may only be changed on the FX thread.
            paginas.setText("2-5");
            return null;
        });
        click(buscar(stage, ".button"));
        // The range 2-5 runs past the three pages. The error appears in another window, so every
        // window's text nodes are searched for the message before the test checks that the list
        // stayed open and was not accepted.
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot().lookupAll(".text").stream()
                .anyMatch(t -> ((Text) t).getText().contains("Introduzca un rango de páginas válido."))));
        assertTrue(stage.isShowing());
        assertFalse(dlg.presionoBtnAceptar);

        fx(() -> {
            // A comma list inside the three pages is accepted and becomes listaPag [1, 3].
            paginas.setText("1,3");
            return null;
        });
        click(buscar(stage, ".button"));
        waitFor(() -> !stage.isShowing());
        assertTrue(dlg.presionoBtnAceptar);
        assertEquals(Entorno.FIRMANTE, dlg.certificadoSeleccionado);
        assertEquals(List.of(1, 3), dlg.listaPag);
    }

    @Test
    void unErrorDePaginasNoQuedaParaLaListaSiguiente() throws Exception {
        File pdf = Entorno.pdf(dir, "uno.pdf", 1, 0);
        DlgSelectCert[] dialogos = {new DlgSelectCert(), new DlgSelectCert()};
        for (DlgSelectCert dlg : dialogos) {
            dlg.listFilesToSign.add(pdf.getPath());
            dlg.currentPage = 1;
        }
        // la primera pide páginas y se cierra con un rango fuera del documento
        dialogos[0].firmarEnTodasPaginas = true;
        open(dialogos[0]::show);
        Stage stage = stage("LISTA DE CERTIFICADOS");
        fx(() -> {
            ((TextField) stage.getScene().getRoot().lookup(".text-field")).setText("2");
            return null;
        });
        click(buscar(stage, ".button"));
        // closeAll hides the first list together with the error window that its bad range opened.
        closeAll();

        open(dialogos[1]::show);
        Stage otra = stage("LISTA DE CERTIFICADOS");
        // The second list asks for no pages; accepting it closes it, showing that the first
        // dialog's page error was not carried over.
        click(buscar(otra, ".button"));
        waitFor(() -> !otra.isShowing());
        assertTrue(dialogos[1].presionoBtnAceptar);
    }

    @Test
    void unDocumentoQueNoSePuedeFirmarQuedaEnLaListaYElLoteSigue() throws Exception {
        Path lote = Files.createDirectories(dir.resolve("lote"));
        Entorno.pdf(lote, "a.pdf", 1, 0);
        Entorno.pdf(lote, "b.pdf", 1, 0);
        // el firmado de a.pdf no se puede escribir: hay una carpeta con su nombre
        Files.createDirectories(dir.resolve("lote[F]").resolve("a[F].pdf"));
        open(() -> new FirmaMasivaCore(lote.toFile(), false).inicia("FIRMA_TITULAR"));
        Stage stage = stage("cmbDocumentos");
        waitFor(() -> !stage.getScene().getRoot().lookup("#btnIniciaFirmaMultiple").isDisabled());
        click(node(stage, "btnIniciaFirmaMultiple"));
        click(buscar(stage("LISTA DE CERTIFICADOS"), ".button"));

        TextArea resultado = node(stage, "taResultado");
        waitFor(() -> resultado.getText().startsWith("Completado!"));
        // a.pdf is listed under the unsigned heading while b.pdf still gets a valid signature, so
        // one failed write does not stop the rest of the batch.
        assertTrue(resultado.getText().contains("LISTA DE DOCUMENTOS NO FIRMADOS\n==========================\n- a.pdf\n"));
        assertEquals(1, Entorno.firmasValidas(dir.resolve("lote[F]").resolve("b[F].pdf").toFile()).size());
    }

    @Test
    void unaCarpetaSinPdfValidosLoAvisaYCierra() throws Exception {
        Path lote = Files.createDirectories(dir.resolve("lote"));
        Files.writeString(lote.resolve("c.pdf"), "no es un pdf");
        // Starts true so the final check proves inicia returned false rather than leaving the
        // value untouched.
        boolean[] firmo = {true};
        open(() -> firmo[0] = new FirmaMasivaCore(lote.toFile(), false).inicia("FIRMA_TITULAR"));
        Stage stage = stage("cmbDocumentos");
        DialogPane[] aviso = new DialogPane[1];
        // The warning is the first window whose root is a DialogPane; it is stored in the array so
        // it can be read after the poll ends.
        waitFor(() -> (aviso[0] = Window.getWindows().stream().map(w -> w.getScene().getRoot())
                .filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r).findFirst().orElse(null)) != null);
        assertEquals("No se pudo iniciar la Firma Masiva", fx(aviso[0]::getHeaderText));
        fx(() -> {
            // After the warning is dismissed, the batch window is expected to close on its own and
            // inicia to return false.
            aviso[0].getScene().getWindow().hide();
            return null;
        });
        waitFor(() -> !stage.isShowing());
        assertFalse(firmo[0]);
    }
}
