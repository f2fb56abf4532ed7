/*
 * Tests downloading verification resources into the local cache. It covers the DlgDescargaRecursos
 * start button clicked once and twice, and UrlManagerCore against a local server that cuts its
 * response short. Cache files live under Parametros.getRuta_cache() and are named with
 * UtilsLibCore.encodeUrlName(url). The first test seeds the service through guardarEnServicio and
 * leaves an expired CRL in the cache, then compares every cached file byte for byte with what was
 * seeded.
 */
package gob.pe.galrarel.views;

import static gob.pe.contraloria.core.EntornoVerificacion.*;
import static org.junit.jupiter.api.Assertions.*;

import gob.pe.galrarel.core.RecursosVerificacion;
import gob.pe.galrarel.core.UrlManagerCore;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;

import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.utils.UtilsLibCore;

/**
 * Descarga de los recursos de verificación (comando 2050, botón "Iniciar" de DlgDescargaRecursos):
 * en esta máquina la descarga directa falla y el servicio de caché los entrega.
 */
class DescargaRecursosTest extends FxScreens {

    @Test
    void losRecursosBasicosLleganAlCache() throws Exception {
        preparar();
        // The expected bytes depend on the URL ending: .xml gets the TSL, .crt gets the encoded CA
        // certificate, and anything else gets the CRL.
        String[] urls = new RecursosVerificacion().getBasicResouces();
        assertEquals(8, urls.length);
        for (String url : urls) {
            // Deleting the cached copy first forces the dialog to fetch each resource again.
            new File(Parametros.getRuta_cache() + UtilsLibCore.encodeUrlName(url)).delete();
            guardarEnServicio(url, url.endsWith(".xml") ? tsl : url.endsWith(".crt") ? ca.getEncoded() : crl);
        }
        // una CRL caducada en el caché se reemplaza
        Files.write(new File(Parametros.getRuta_cache() + UtilsLibCore.encodeUrlName(urls[2])).toPath(), crl(new Date(System.currentTimeMillis() - 60000L)));

        open(() -> new DlgDescargaRecursos().show());
        Stage stage = stage("btnIniDescarga");
        click(node(stage, "btnIniDescarga"));
        DialogPane[] alerta = new DialogPane[1];
        // The end-of-download notice is the only window whose root is a DialogPane; the loop keeps
        // the last one found.
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.getScene().getRoot() instanceof DialogPane) {
                    alerta[0] = (DialogPane) w.getScene().getRoot();
                }
            }
            return alerta[0] != null;
        });
        assertEquals("Finalizó la descarga.", fx(alerta[0]::getHeaderText));
        Label recurso = node(stage, "labelNombreRecurso");
        Label completado = node(stage, "labelCompletadoRecursos");
        // Label text is read on the FX thread through fx, because the download updates it from
        // there.
        assertEquals("Recurso 08 Completado: 100%", fx(() -> recurso.getText() + " " + completado.getText()));
        for (String url : urls) {
            byte[] esperado = url.endsWith(".xml") ? tsl : url.endsWith(".crt") ? ca.getEncoded() : crl;
            assertArrayEquals(esperado, Files.readAllBytes(new File(Parametros.getRuta_cache() + UtilsLibCore.encodeUrlName(url)).toPath()), url);
        }
        // al aceptar el aviso el diálogo se cierra
        fx(() -> {
            // Hiding the alert window stands in for the user accepting it; the dialog must then
            // close by itself.
            alerta[0].getScene().getWindow().hide();
            return null;
        });
        waitFor(() -> !stage.isShowing());
    }

    @Test
    void unSegundoClicMientrasDescargaNoLanzaOtraDescarga() throws Exception {
        preparar();
        open(() -> new DlgDescargaRecursos().show());
        Stage stage = stage("btnIniDescarga");
        click(node(stage, "btnIniDescarga"));
        // The second click arrives while the first download is still running.
        click(node(stage, "btnIniDescarga"));
        waitFor(() -> avisos() > 0);
        // The pause gives a second download time to raise its own notice before windows are
        // counted.
        Thread.sleep(2000);
        assertEquals(1, fx(DescargaRecursosTest::avisos));
    }

    /**
     * Counts open windows whose scene root is a DialogPane, which here means alert notices.
     */
    private static long avisos() {
        return Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).count();
    }

    @Test
    void unaDescargaCortadaNoQuedaEnElCache() throws Exception {
        // Port 0 picks a free port; the server listens on loopback only and accepts one
        // connection.
        try (ServerSocket servidor = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = servidor.accept()) {
                    s.getInputStream().read(new byte[8192]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nel comienzo".getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            String url = "http://127.0.0.1:" + servidor.getLocalPort() + "/cortada.crl";
            // A truncated download must return null and must not leave an entry in the cache.
            assertNull(UrlManagerCore.downloadURLNoServiceFirmaPeru(url));
            assertFalse(UrlManagerCore.verificarURLenCache(url));
        }
    }
}
