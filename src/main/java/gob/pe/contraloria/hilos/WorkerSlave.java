/*
 * Verifies the files of one job in order, as a JavaFX Task run on a thread supplied by its owner.
 * For each file it builds a report and stores it with JOB_DONE and the elapsed time. It passes
 * both the verifier's own progress and a per-file count report to the owner's callback. After an
 * uncancelled pass it marks the job finished and calls succededWorkerSlave. SUB_WORKER_ARE_DONE
 * and subWorkerStoped are the flags the owner polls.
 */
package gob.pe.contraloria.hilos;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import gob.pe.galrarel.beans.ConstantesBean;
import gob.pe.galrarel.beans.FileReport;
import gob.pe.galrarel.beans.Job;
import gob.pe.galrarel.beans.reporte.ReportVerifyPdfBean;
import gob.pe.contraloria.core.VerificadorPdfCore;
import gob.pe.contraloria.interfaces.IProgreso;
import gob.pe.contraloria.interfaces.IProgresoWokerSlave;

import javafx.concurrent.Task;

public class WorkerSlave extends Task<Void> {

    private static String TAG = "WorkerSlave";
    public Job job;
    public boolean SUB_WORKER_ARE_DONE = false;
    IProgresoWokerSlave iProgresoWokerSlave;
    public boolean subWorkerStoped = false;

    public WorkerSlave(Job job, IProgresoWokerSlave iProgresoWokerSlave) {
        this.job = job;
        this.iProgresoWokerSlave = iProgresoWokerSlave;
    }

    @Override
    protected void cancelled() {
        LogCore.d(TAG,"cancelled! WorkerSlave");
    }

    @Override
    protected Void call() throws Exception {
        // Runs one pass: afterwards either the done flag is set or the task is cancelled.
        while (!isCancelled() && !SUB_WORKER_ARE_DONE) {
            try {
                Thread.sleep(50);
                int totalJobsFiles = job.getJobFiles().size();
                for (int i = 0; i < totalJobsFiles; i++) {
                    // Checked between files, so a file already being verified completes before the
                    // cancel takes effect.
                    if (isCancelled()) {
                        LogCore.i(TAG, "SubWorker is cancelled!");
                        subWorkerStoped=true;
                        break;
                    }
                    long init = System.currentTimeMillis();
                    FileReport item = job.getJobFiles().get(i);
                    VerificadorPdfCore verificadorPdfCore = new VerificadorPdfCore();
                    ReportVerifyPdfBean report = verificadorPdfCore.buildReportSyncronized(item.getFile(), new IProgreso() {
                        @Override
                        public void reportarProgreso(int current, int total) {
                            // Forwards the verifier's in-file progress unchanged to the owner.
                            iProgresoWokerSlave.reportarProgresoWorkerSlave(current,total);
                        }
                    });
                    long endt = System.currentTimeMillis() - init;
                    job.getJobFiles().get(i).setReport(report);
                    job.getJobFiles().get(i).JOB_STATE = ConstantesBean.JOB_DONE;
                    job.getJobFiles().get(i).setTimeInMs(endt);
                    // Sends the job's file count as both current and total, for example 3 and 3
                    // for a three-file job.
                    iProgresoWokerSlave.reportarProgresoWorkerSlave(totalJobsFiles,totalJobsFiles);
                    LogCore.d(TAG, "report-> " + item.getFile().getName() + " done.");
                }
                // A cancelled pass leaves files unverified, so the job is neither finished nor
                // reported as a success.
                if (!isCancelled()) {
                    job.setFinishJob(true);
                    SUB_WORKER_ARE_DONE = true;
                    iProgresoWokerSlave.succededWorkerSlave();
                }
            } catch (InterruptedException e) {
                LogCore.d(TAG, "Thread SubWoker was interrupted with reason : " + e.getMessage());
                // Marks the task cancelled so the while condition ends the loop after an
                // interrupted sleep.
                cancel();
            }
        }
        LogCore.d(TAG,Thread.currentThread().getName()+" Stopped sw");
        // Set on both the finished and the cancelled path; the owner waits for it on every listed
        // slave before calling its stop listener.
        subWorkerStoped=true;
        return null;
    }
}
