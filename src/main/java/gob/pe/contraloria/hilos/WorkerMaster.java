/*
 * Verifies a batch of files as a JavaFX Task. call splits the files into jobs whose size grows
 * with the batch. Every 50 ms it either starts a WorkerSlave for the next job on a daemon thread,
 * with at most ten alive, or marks finished jobs done, until all jobs are JOB_DONE or a stop is
 * requested. Slave callbacks feed both the task's own progress and the IProgresoVerificacionMasiva
 * listener with the share of files done. cancelWorkerMaster sets a volatile stop flag, cancels
 * every started slave and polls on the JavaFX thread until all have stopped, then clears the lists
 * and calls the stop listener.
 */
package gob.pe.contraloria.hilos;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import gob.pe.galrarel.beans.ConstantesBean;
import gob.pe.galrarel.beans.FileReport;
import gob.pe.galrarel.beans.Job;
import gob.pe.contraloria.interfaces.IDetenerVerificacionMasiva;
import gob.pe.contraloria.interfaces.IProgresoVerificacionMasiva;
import gob.pe.contraloria.interfaces.IProgresoWokerSlave;
import gob.pe.galrarel.utils.UtilCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;

public class WorkerMaster extends Task<Void> {

    private static String TAG = "WorkerMaster";
    private File[] listFiles;
    int totalFiles;
    /**
     * Files per job, replaced by calculateChunkSize before any job is built.
     */
    int CHUNK_SIZE = 10;

    public List<Job> listJobs;
    int CURRENT_JOB_INDEX = 0;
    int MAX_JOBS_ALIVE = 10;
    int CURRENT_JOBS_ALIVE = 0;
    public boolean JOBS_ARE_DONE = false;
    /**
     * Slaves in start order, so entry i runs job i; additions and cancels both happen under this
     * object's lock.
     */
    List<WorkerSlave> listSubWorker;
    Integer[] jobsWorking;
    private long initProcess;
    IProgresoVerificacionMasiva iProgreso;
    IDetenerVerificacionMasiva iDetenerVerificacionMasiva;
    /**
     * Volatile because it is set by the caller of cancelWorkerMaster and read by the thread
     * running call.
     */
    private volatile boolean STOP_MAIN_WORK = false;

    public WorkerMaster(File[] listFiles, IProgresoVerificacionMasiva iProgreso) {
        this.listFiles = listFiles;
        this.iProgreso = iProgreso;
    }

    /**
     * Sets the flag first so call starts no new slave, then cancels those already listed; the stop
     * listener is stored before detenerSubWorkers posts the polling task that reads it.
     */
    public void cancelWorkerMaster(IDetenerVerificacionMasiva iDetenerVerificacionMasiva) {
        LogCore.d(TAG, "cancelWorkerMaster()");
        STOP_MAIN_WORK = true;
        this.iDetenerVerificacionMasiva = iDetenerVerificacionMasiva;
        detenerSubWorkers();
    }

    @Override
    protected void cancelled() {
        LogCore.d(TAG, "cancelled! WorkerMaster");
    }

    /**
     * Task invokes this on the JavaFX thread once call returns normally.
     */
    @Override
    protected void succeeded() {
        LogCore.f(TAG, "succeeded! WorkerMaster");
        iProgreso.verificacionSucceeded();
    }

    @Override
    protected Void call() throws Exception {
        calculateWorkersJobsAndInitialiaze();
        while (!STOP_MAIN_WORK && !JOBS_ARE_DONE) {
            try {
                Thread.sleep(50);
                JOBS_ARE_DONE = verifyAllJobs();
                if (!JOBS_ARE_DONE) {
                    // Starts at most one new slave per pass, while fewer than ten are alive and
                    // jobs remain; otherwise completed slaves are collected.
                    if (CURRENT_JOBS_ALIVE < MAX_JOBS_ALIVE && CURRENT_JOB_INDEX != jobsWorking.length) {
                        WorkerSlave subWorker = new WorkerSlave(listJobs.get(CURRENT_JOB_INDEX),
                                new IProgresoWokerSlave() {
                                    @Override
                                    public void reportarProgresoWorkerSlave(int current, int total) {
                                        // Runs on the slave's thread; updateProgress is the Task
                                        // method that publishes to its progress properties on the
                                        // JavaFX thread, and current and total here are the
                                        // slave's own numbers, not the whole batch.
                                        updateProgress(current, total);
                                        reportProgresoSubWorker(current, total);
                                        try {
                                            // Pauses the reporting slave 25 ms after each report,
                                            // slowing its verification loop; an interrupt here is
                                            // rethrown unchecked from this callback.
                                            Thread.sleep(25);
                                        } catch (InterruptedException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }

                                    @Override
                                    public void succededWorkerSlave() {
                                        LogCore.d(TAG, "succededWorkerSlave().");
                                        // Sets task progress to files done over all files, for
                                        // example 14 of 40.
                                        updateProgress(countTotalJobsDone(), listFiles.length);
                                    }
                                });

                        // detenerSubWorkers cancels the listed slaves under the same lock, so a
                        // slave is started and listed only while no stop has been asked for.
                        synchronized (this) {
                            if (STOP_MAIN_WORK) {
                                break;
                            }
                            Thread thread = new Thread(subWorker);
                            // Daemon threads do not keep the JVM alive if the application exits
                            // while slaves run.
                            thread.setDaemon(true);
                            thread.start();
                            addJobInProgress(CURRENT_JOB_INDEX);
                            CURRENT_JOBS_ALIVE++;
                            CURRENT_JOB_INDEX++;
                            listSubWorker.add(subWorker);
                        }
                    } else {
                        verifyInOneJobFinish();
                    }
                } else {
                    long totalTime = System.currentTimeMillis() - initProcess;
                    LogCore.f(TAG, "Termino la VERIFICACION. total time in ms->" + totalTime);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                System.out.println("Thread was interrupted with reason : " + e.getMessage());
                detenerSubWorkers();
            }
        }
        LogCore.d(TAG, Thread.currentThread().getName() + "Stopped MainWorker");
        return null;
    }

    private void calculateWorkersJobsAndInitialiaze() {
        totalFiles = listFiles.length;
        // Must run before the division, since it replaces the default of 10.
        calculateChunkSize();

        // For example, 45 files give CHUNK_SIZE 7, six full jobs and one of 3, seven jobs in all.
        int nJobs = totalFiles / CHUNK_SIZE;
        int mod = totalFiles % CHUNK_SIZE;
        listJobs = new ArrayList<>();
        for (int i = 0; i < nJobs; i++) {
            Job job = new Job();
            if (i == 0) {
                // i is 0 here, so this passes the same offset as the general branch.
                job.jobFiles = UtilCore.splitArray(listFiles, i, CHUNK_SIZE);
            } else {
                job.jobFiles = UtilCore.splitArray(listFiles, i * CHUNK_SIZE, CHUNK_SIZE);
            }
            listJobs.add(job);
        }
        if (mod > 0) {
            Job job = new Job();
            job.jobFiles = UtilCore.splitArray(listFiles, nJobs * CHUNK_SIZE, mod);
            listJobs.add(job);
        }
        listSubWorker = new ArrayList<>();
        jobsWorking = new Integer[listJobs.size()];
        for (int i = 0; i < jobsWorking.length; i++) {
            jobsWorking[i] = ConstantesBean.JOB_NO_ASSIGNED;
        }
        int totalJobs = listJobs.size();
        LogCore.i(TAG, "CHUNK_SIZE->" + CHUNK_SIZE + " , totalJobs->" + totalJobs + " , totalFiles->" + totalFiles);
        initProcess = System.currentTimeMillis();
    }

    private void calculateChunkSize() {
        // Smaller batches get smaller jobs, so more slaves share the work. Up to 10 files means
        // one file per job, 15 files give seven jobs of 2 and one of 1, and above 100 files jobs
        // hold 10.
        if (totalFiles <= 10) {
            CHUNK_SIZE = 1;
        } else if (totalFiles > 10 && totalFiles <= 20) {
            CHUNK_SIZE = 2;
        } else if (totalFiles > 20 && totalFiles <= 30) {
            CHUNK_SIZE = 5;
        } else if (totalFiles > 30 && totalFiles <= 100) {
            CHUNK_SIZE = 7;
        } else {
            CHUNK_SIZE = 10;
        }
    }

    /**
     * True only when every slot is JOB_DONE; with no files the array is empty and call ends on its
     * first pass.
     */
    private boolean verifyAllJobs() {
        int c = 0;
        for (int i = 0; i < jobsWorking.length; i++) {
            if (jobsWorking[i] == ConstantesBean.JOB_DONE) {
                c++;
            }
        }
        if (c == jobsWorking.length)
            return true;
        else
            return false;
    }

    private void addJobInProgress(int indexJob) {
        jobsWorking[indexJob] = ConstantesBean.JOB_IN_PROGRESS;
    }

    /**
     * Relies on listSubWorker index i running job i; a job already JOB_DONE is skipped, so each
     * finished slave frees exactly one slot under the cap.
     */
    private void verifyInOneJobFinish() {
        for (int i = 0; i < jobsWorking.length; i++) {
            if (jobsWorking[i] == ConstantesBean.JOB_IN_PROGRESS) {
                WorkerSlave sw = listSubWorker.get(i);
                if (sw.SUB_WORKER_ARE_DONE) {
                    markJobDone(i);
                    CURRENT_JOBS_ALIVE--;
                }
            }
        }
    }

    private void markJobDone(int indexJob) {
        jobsWorking[indexJob] = ConstantesBean.JOB_DONE;
    }

    /**
     * The overall share of files done goes as the fraction, while current and total pass through
     * from the slave.
     */
    private void reportProgresoSubWorker(int current, int total) {
        int totalFilesDone = countTotalJobsDone();
        Double progreso = Double.valueOf(totalFilesDone) / totalFiles;
        reportarProgreso(progreso, current, total);
    }

    /**
     * Counts FileReports in JOB_DONE across all jobs, so the result is a number of files; the
     * states are written by slave threads.
     */
    private int countTotalJobsDone() {
        int totalFilesDone = 0;
        for (int i = 0; i < listJobs.size(); i++) {
            Job auxJob = listJobs.get(i);
            for (int j = 0; j < auxJob.getJobFiles().size(); j++) {
                FileReport file = auxJob.getJobFiles().get(j);
                if (file.JOB_STATE == ConstantesBean.JOB_DONE) {
                    totalFilesDone++;
                }
            }
        }
        return totalFilesDone;
    }

    private void reportarProgreso(Double progreso, int current, int total) {
        iProgreso.reportarProgreso(progreso, current, total);
    }

    /**
     * Synchronized with the block in call, so no slave is added between the cancels and the start
     * of polling; Task.cancel interrupts a slave that is running.
     */
    private synchronized void detenerSubWorkers() {
        LogCore.d(TAG, "detenerSubWorkers()");
        for (int i = 0; i < listSubWorker.size(); i++) {
            WorkerSlave sw = listSubWorker.get(i);
            sw.cancel();
        }
        verificarJobsFueronDetenidos();
    }

    // Polls on the FX thread until every slave has stopped, then notifies the listener
    private void verificarJobsFueronDetenidos() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // An empty list gives n and c both zero, so the listener is notified at once.
                int n = listSubWorker.size();
                int c = 0;
                for (int i = 0; i < listSubWorker.size(); i++) {
                    if (listSubWorker.get(i).subWorkerStoped)
                        c++;
                }
                if (c == n) {
                    LogCore.d(TAG, "Enviar se\u00f1al de detenido");
                    cerrarInfo();
                    iDetenerVerificacionMasiva.verificacionDetenida();
                } else {
                    // Re-posts rather than looping, so each check is a separate JavaFX event.
                    verificarJobsFueronDetenidos();
                }
            }
        });
    }

    private void cerrarInfo() {
        try {
            // Runs only once all listed slaves report stopped, and before the stop listener is
            // called.
            listJobs = null;
            listSubWorker = null;
            listFiles = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
