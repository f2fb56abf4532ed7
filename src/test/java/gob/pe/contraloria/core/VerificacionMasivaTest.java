/*
 * Runs folder-wide verification through WorkerMaster and WorkerSlave on background threads, then
 * checks each file's outcome, the HTML batch report and stopping on request. Each test first runs
 * the shared preparar() setup and builds its PDFs with the EntornoVerificacion helpers. It then
 * starts a worker and blocks on CountDownLatch objects that the progress callbacks count down, so
 * assertions run only after the worker has reported. The first test reads workerMaster.listJobs
 * after completion, the second reads it mid-run and cancels on the FX thread, and the third drives
 * one WorkerSlave directly.
 */
package gob.pe.contraloria.core;

import static gob.pe.contraloria.core.EntornoVerificacion.*;
import static org.junit.jupiter.api.Assertions.*;

import gob.pe.contraloria.hilos.WorkerMaster;
import gob.pe.contraloria.hilos.WorkerSlave;
import gob.pe.contraloria.interfaces.IProgresoWokerSlave;
import gob.pe.contraloria.interfaces.IProgresoVerificacionMasiva;
import gob.pe.galrarel.beans.ConstantesBean;
import gob.pe.galrarel.beans.DocumentoBean;
import gob.pe.galrarel.beans.FileReport;
import gob.pe.galrarel.beans.Job;
import gob.pe.galrarel.core.HtmlReportMasivo;
import gob.pe.galrarel.utils.UtilCore;
import gob.pe.galrarel.utils.UtilsTimeCore;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Verificación masiva de una carpeta como la lanza DlgVerificadorMasivo: WorkerMaster con sus
 * WorkerSlave, el resultado de cada archivo, el informe HTML masivo y la detención a pedido.
 */
class VerificacionMasivaTest {

    @TempDir
    Path dir;

    @BeforeEach
    void entorno() throws Exception {
        preparar();
    }

    /**
     * Starts the WorkerMaster on a daemon thread, so a worker that never finishes does not keep
     * the test JVM alive. Every progress report counts down progreso, and the success callback
     * counts down fin. Callers pass a latch of count 1 for the event they wait on; further
     * countDown calls on a latch already at zero have no effect.
     */
    private WorkerMaster iniciar(File[] archivos, CountDownLatch progreso, CountDownLatch fin) {
        WorkerMaster workerMaster = new WorkerMaster(archivos, new IProgresoVerificacionMasiva() {
            @Override
            public void reportarProgreso(Double progresoGeneral, int curretFirma, int totalFirmas) {
                progreso.countDown();
            }

            @Override
            public void verificacionSucceeded() {
                fin.countDown();
            }
        });
        Thread thread = new Thread(workerMaster);
        thread.setDaemon(true);
        thread.start();
        return workerMaster;
    }

    @Test
    void carpetaConDocumentosDeTodoTipo() throws Exception {
        File firmado = pdfFirmado(dir.resolve("1_valido.pdf").toFile(), claveFirmante, firmante);
        pdfAlterado(firmado, dir.resolve("2_alterado.pdf").toFile());
        pdfSinFirmas(dir.resolve("3_sin_firmas.pdf").toFile());
        noPdf(dir.resolve("4_texto.pdf").toFile());
        File[] archivos = dir.toFile().listFiles();
        // listFiles gives no guaranteed order, so sorting makes the running row numbers 1 to 4
        // line up with the name prefixes; the "02.-" line asserted below relies on this.
        Arrays.sort(archivos);
        CountDownLatch fin = new CountDownLatch(1);
        WorkerMaster workerMaster = iniciar(archivos, new CountDownLatch(1), fin);
        // await returns false on timeout, so the test fails instead of reading jobs that are still
        // running.
        assertTrue(fin.await(60, TimeUnit.SECONDS));

        // como DlgVerificadorMasivo.mostrarResultados
        TreeMap<String, String> resultados = new TreeMap<>();
        List<DocumentoBean> documentos = new ArrayList<>();
        // Classifies every FileReport of every job the way the results view does: isRealPdf
        // decides whether the file counts as a PDF, and the text verdict comes from
        // getResultadoVerificacionEnTexto. The TreeMap keeps entries sorted by file name, so the
        // expected string does not depend on how files were split into jobs.
        for (Job job : workerMaster.listJobs) {
            for (FileReport jobFile : job.getJobFiles()) {
                boolean realPdf = UtilCore.isRealPdf(jobFile.getFile().getAbsolutePath());
                String observaciones = UtilCore.getResultadoVerificacionEnTexto(jobFile, realPdf);
                resultados.put(jobFile.getFile().getName(), observaciones);
                // The row number is the list size before adding plus one, so the first document is
                // "1" and the fourth is "4".
                documentos.add(new DocumentoBean("" + (documentos.size() + 1), jobFile.getFile().getName(), null, null, jobFile, observaciones));
            }
        }
        assertEquals("{1_valido.pdf=VÁLIDO, 2_alterado.pdf=NO VÁLIDO, 3_sin_firmas.pdf=SIN FIRMAS DIGITALES, "
                + "4_texto.pdf=NO ES UN TIPO DE ARCHIVO ADMITIDO O ESTÁ DAÑADO.}", resultados.toString());

        String html = new HtmlReportMasivo(documentos, dir.toString(), UtilsTimeCore.getCurrentTime()).getReport();
        // The report pads the document count to two digits, so 4 files appear as "04".
        assertTrue(html.contains("Número de documentos analizados: 04"), html);
        assertTrue(html.contains("Total documentos válidos: 1<br>Total documentos no válidos: 1<br>"
                + "Total documentos pdf dañados: 1<br>Total documentos sin firmas digitales: 1"), html);
        assertTrue(html.contains("<li>02.- 2_alterado.pdf RESULTADO: NO VÁLIDO</li>"), html);
    }

    @Test
    void seDetieneCuandoSePide() throws Exception {
        File firmado = pdfFirmado(dir.resolve("firmado.pdf").toFile(), claveFirmante, firmante);
        // Twelve copies of one signed file give enough work for the cancel request to arrive
        // before all of them are verified.
        File[] archivos = new File[12];
        for (int i = 0; i < archivos.length; i++) {
            archivos[i] = dir.resolve("copia" + i + ".pdf").toFile();
            copiar(firmado, archivos[i]);
        }
        CountDownLatch progreso = new CountDownLatch(1);
        WorkerMaster workerMaster = iniciar(archivos, progreso, new CountDownLatch(1));
        // Waiting for the first progress report ensures the workers are already running when the
        // cancel is sent.
        assertTrue(progreso.await(60, TimeUnit.SECONDS));
        List<Job> jobs = workerMaster.listJobs;
        CountDownLatch detenida = new CountDownLatch(1);
        // cancelWorkerMaster is invoked on the JavaFX application thread, and its completion
        // callback releases the detenida latch.
        Platform.runLater(() -> workerMaster.cancelWorkerMaster(detenida::countDown));
        assertTrue(detenida.await(60, TimeUnit.SECONDS));
        // Counts the FileReport entries whose JOB_STATE is JOB_DONE across all jobs. A count below
        // 12 shows that the run stopped before covering the folder.
        long hechos = jobs.stream().flatMap(j -> j.getJobFiles().stream()).filter(f -> f.JOB_STATE == ConstantesBean.JOB_DONE).count();
        assertTrue(hechos < archivos.length, "verificados " + hechos);
    }

    /** A slave stopped after its first file neither finishes its job nor reports success. */
    @Test
    void esclavoDetenidoNoTerminaSuTrabajo() throws Exception {
        File firmado = pdfFirmado(dir.resolve("f.pdf").toFile(), claveFirmante, firmante);
        Job job = new Job();
        job.jobFiles = UtilCore.splitArray(new File[] {firmado, firmado, firmado}, 0, 3);
        AtomicBoolean exito = new AtomicBoolean();
        // A one-element array lets the anonymous callback refer to the slave, which is assigned
        // only after the callback object is created.
        WorkerSlave[] slave = new WorkerSlave[1];
        slave[0] = new WorkerSlave(job, new IProgresoWokerSlave() {
            @Override
            public void reportarProgresoWorkerSlave(int current, int total) {
                // Cancelling from inside the first progress report stops the slave after its first
                // file.
                slave[0].cancel();
            }

            @Override
            public void succededWorkerSlave() {
                exito.set(true);
            }
        });
        Thread thread = new Thread(slave[0]);
        thread.start();
        // join is bounded at 60000 ms. The flags checked below record whether the slave stopped
        // and whether it ever reported success.
        thread.join(60000);
        assertTrue(slave[0].subWorkerStoped);
        assertFalse(exito.get());
        assertFalse(job.isFinishJob());
        assertFalse(slave[0].SUB_WORKER_ARE_DONE);
    }
}
