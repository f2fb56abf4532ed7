package gob.pe.galrarel.views;

import static gob.pe.contraloria.core.EntornoVerificacion.*;
import static org.junit.jupiter.api.Assertions.*;

import gob.pe.galrarel.core.RecursosVerificacion;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.utils.UtilsLibCore;

/**
 * Descarga de los recursos de verificación como la hace DlgDescargaRecursos al pulsar "Iniciar":
 * en esta máquina la descarga directa falla y el servicio de caché los entrega.
 */
class DescargaRecursosTest {

    @BeforeAll
    static void fx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException yaIniciado) {
            // otra prueba ya inició el toolkit
        }
    }

    private static <T> T enFx(java.util.concurrent.Callable<T> accion) throws Exception {
        AtomicReference<T> valor = new AtomicReference<>();
        CountDownLatch hecho = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                valor.set(accion.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                hecho.countDown();
            }
        });
        assertTrue(hecho.await(20, TimeUnit.SECONDS));
        return valor.get();
    }

    @Test
    @SuppressWarnings("unchecked")
    void losRecursosBasicosLleganAlCache() throws Exception {
        preparar();
        String[] urls = new RecursosVerificacion().getBasicResouces();
        assertEquals(8, urls.length);
        for (String url : urls) {
            new File(Parametros.getRuta_cache() + UtilsLibCore.encodeUrlName(url)).delete();
            guardarEnServicio(url, url.endsWith(".xml") ? tsl : url.endsWith(".crt") ? ca.getEncoded() : crl);
        }
        // una CRL caducada en el caché se reemplaza
        Files.write(new File(Parametros.getRuta_cache() + UtilsLibCore.encodeUrlName(urls[2])).toPath(), crl(new Date(System.currentTimeMillis() - 60000L)));

        DlgDescargaRecursos dlg = new DlgDescargaRecursos();
        dlg.labelNombreRecurso = new Label();
        dlg.labelCompletadoRecursos = new Label();
        Constructor<?> tarea = Class.forName(DlgDescargaRecursos.class.getName() + "$DownloadTask").getDeclaredConstructor(DlgDescargaRecursos.class, String[].class);
        tarea.setAccessible(true);
        Task<Void> task = (Task<Void>) tarea.newInstance(dlg, urls);
        task.run();
        task.get();

        for (String url : urls) {
            byte[] esperado = url.endsWith(".xml") ? tsl : url.endsWith(".crt") ? ca.getEncoded() : crl;
            assertArrayEquals(esperado, Files.readAllBytes(new File(Parametros.getRuta_cache() + UtilsLibCore.encodeUrlName(url)).toPath()), url);
        }
        assertEquals("Recurso 08 Completado: 100%", enFx(() -> dlg.labelNombreRecurso.getText() + " " + dlg.labelCompletadoRecursos.getText()));
        Stage alerta = null;
        for (int i = 0; i < 100 && alerta == null; i++) {
            alerta = enFx(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (Stage) w).findFirst().orElse(null));
            Thread.sleep(50);
        }
        Stage fin = alerta;
        assertEquals("Finalizó la descarga.", enFx(() -> ((DialogPane) fin.getScene().getRoot()).getHeaderText()));
        enFx(() -> { fin.close(); return null; });
    }
}
