/*
 * Verifies the files of one job in order on a thread of its own. For each file it stores the
 * report, the JOB_DONE state and the elapsed time, then calls the progress callback. The owner
 * polls SUB_WORKER_ARE_DONE to learn that the job finished and subWorkerStoped to learn that the
 * thread ended. stop interrupts the thread, and the interrupt flag is checked before each file.
 */
package gob.pe.contraloria.hilos;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import gob.pe.galrarel.beans.ConstantesBean;
import gob.pe.galrarel.beans.FileReport;
import gob.pe.galrarel.beans.Job;
import gob.pe.galrarel.beans.reporte.ReportVerifyPdfBean;
import gob.pe.contraloria.core.VerificadorPdfCore;
import gob.pe.contraloria.interfaces.IProgreso;
import gob.pe.contraloria.interfaces.IProgresoSubWorker;

public class SubWorker implements Runnable {

    private Thread worker;
    private static String TAG = "SubWorker";
    public Job job;

    /**
     * Set only after a full pass that was not interrupted.
     */
    public boolean SUB_WORKER_ARE_DONE = false;
    IProgresoSubWorker iProgresoSubWorker;
    /**
     * Set as the last step of run on either path, finished or stopped.
     */
    public boolean subWorkerStoped = false;

    public void start(Job job, IProgresoSubWorker iProgresoSubWorker) {
        this.job = job;
        this.iProgresoSubWorker = iProgresoSubWorker;
        worker = new Thread(this);
        worker.start();
    }

    public void stop() {
        worker.interrupt();
    }

    @Override
    public void run() {
        // Runs one pass: afterwards either the done flag or the interrupt flag is set.
        while (!Thread.currentThread().isInterrupted() && !SUB_WORKER_ARE_DONE) {
            try {
                Thread.sleep(50);

                for (int i = 0; i < job.getJobFiles().size(); i++) {
                    // Checked between files, so a file already in verification finishes before the
                    // stop takes effect.
                    if (Thread.currentThread().isInterrupted()){
                        LogCore.i(TAG,"SubWorker is stoped");
                        break;
                    }
                    long init = System.currentTimeMillis();
                    FileReport item = job.getJobFiles().get(i);
                    VerificadorPdfCore verificadorPdfCore = new VerificadorPdfCore();
                    ReportVerifyPdfBean report = verificadorPdfCore.buildReportSyncronized(item.getFile(), new IProgreso() {
                        @Override
                        public void reportarProgreso(int current, int total) {
                        }
                    });
                    long endt = System.currentTimeMillis() - init;
                    job.getJobFiles().get(i).setReport(report);
                    job.getJobFiles().get(i).JOB_STATE = ConstantesBean.JOB_DONE;
                    job.getJobFiles().get(i).setTimeInMs(endt);
                    // Passes the file index, not a count; MainWorker's callback ignores both
                    // values.
                    iProgresoSubWorker.reportarProgresoSubWorker(i, job.getJobFiles().size());
                    LogCore.d(TAG, "report-> " + item.getFile().getName() + " done.");
                }
                // A stopped pass leaves files unverified, so the job is not marked finished.
                if (!Thread.currentThread().isInterrupted()) {
                    job.setFinishJob(true);
                    SUB_WORKER_ARE_DONE = true;
                }
            } catch (InterruptedException e) {
                // Restores the flag cleared by the throw so the while condition ends the loop.
                Thread.currentThread().interrupt();
                System.out.println("Thread SubWoker was interrupted with reason : " + e.getMessage());
            }
        }
        System.out.println(Thread.currentThread().getName()+" Stopped sw");
        subWorkerStoped=true;
    }
}
