/*
 * Builds a signature report with a two-certificate chain, opens the certification path dialog and
 * inspects the rows it puts in a scroll pane. It checks one row per certificate, the label texts
 * of each row, the row selected at start, and that the highlight moves when a row is clicked. The
 * cert helper fills every bean field, varying only number, subject, TSL flag and revocation flag.
 * textos reads the labels of one row.
 */
package gob.pe.galrarel.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gob.pe.galrarel.beans.reporte.ReportInformacionFirmaBean;
import gob.pe.galrarel.beans.reporte.ReportRutaCertificacionBean;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class DlgRutaCertTest extends FxScreens {

    /**
     * revocado is a boxed Boolean so a test can pass null; in the test below null is shown as not
     * revoked.
     */
    private static ReportRutaCertificacionBean cert(int n, String sujeto, boolean enTsl, Boolean revocado) {
        ReportRutaCertificacionBean c = new ReportRutaCertificacionBean();
        c.setNumeroCertificado(n);
        c.setSubjectName(sujeto);
        c.setEmisor("CN=Raiz de pruebas");
        c.setFechaEmision("01/01/2024 00:00:00");
        c.setFechaExpiracion("01/01/2030 00:00:00");
        c.setSeEncuentraEnLaTSL(enTsl);
        c.setSeEncuentraRevocadoPorCRL(revocado);
        return c;
    }

    /**
     * The labels are read from the row's second child, a VBox. strip removes surrounding
     * whitespace so padding around the texts does not affect the comparison.
     */
    private static List<String> textos(HBox fila) {
        List<String> t = new ArrayList<>();
        for (Node n : ((VBox) fila.getChildren().get(1)).getChildren()) {
            t.add(((Label) n).getText().strip());
        }
        return t;
    }

    @Test
    void muestraUnaFilaPorCertificadoYSeleccionaAlHacerClic() throws Exception {
        ReportInformacionFirmaBean firma = new ReportInformacionFirmaBean();
        firma.setFirmadoPor("PEREZ RAMOS Juan");
        List<ReportRutaCertificacionBean> ruta = new ArrayList<>();
        ruta.add(cert(1, "CN=PEREZ RAMOS Juan", false, true));
        ruta.add(cert(2, "CN=Raiz de pruebas", true, null));
        firma.setListaRutaCertificacionBean(ruta);

        DlgRutaCert dlg = new DlgRutaCert(firma);
        open(dlg::show);
        Stage stage = stage("spContenedorRutaCert");
        assertEquals("Ruta de certificación", stage.getTitle());
        assertEquals("PEREZ RAMOS Juan", FxScreens.<Label>node(stage, "lblFirmante").getText());
        ScrollPane sp = node(stage, "spContenedorRutaCert");
        // Rows are added after the window shows, so the test waits for the scroll pane to receive
        // its content.
        waitFor(() -> sp.getContent() != null);
        List<Node> filas = ((VBox) sp.getContent()).getChildrenUnmodifiable();
        assertEquals(2, filas.size());
        // Labels in a row run subject, issuer, issue date, expiry, state and TSL, which is why the
        // state and TSL texts of the second row are read at indexes 4 and 5.
        assertEquals(List.of("CN=PEREZ RAMOS Juan", "Emisor: CN=Raiz de pruebas", "Fecha emisión: 01/01/2024 00:00:00",
                "Fecha expiración: 01/01/2030 00:00:00", "Estado actual: El certificado está revocado",
                "Esta en la TSL: La cadena de certificación está en la TSL"), textos((HBox) filas.get(0)));
        assertEquals("Estado actual: El certificado no está revocado", textos((HBox) filas.get(1)).get(4));
        assertEquals("Esta en la TSL: Si", textos((HBox) filas.get(1)).get(5));
        // idSelected holds the certificate number of the highlighted row; the first row starts
        // selected with the dark background.
        assertEquals(1, dlg.idSelected);
        assertEquals("-fx-background-color: #455660", filas.get(0).getStyle());

        // Clicking the second row gives it the dark background and returns the first to the light
        // one, so only one row is highlighted.
        click(filas.get(1));
        assertEquals(2, dlg.idSelected);
        assertEquals("-fx-background-color: #455660", filas.get(1).getStyle());
        assertEquals("-fx-background-color: #ededed", filas.get(0).getStyle());

        click(node(stage, "btnCerrar"));
        waitFor(() -> !stage.isShowing());
    }
}
