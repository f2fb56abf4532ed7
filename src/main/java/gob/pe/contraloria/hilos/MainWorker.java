/*
 * Splits an array of files into jobs of up to ten files and verifies them on a pool of SubWorker
 * threads, with at most ten alive at once. A single coordinating thread, launched by start, drives
 * the work. The run loop wakes every 50 ms and either starts the next job, if the cap allows, or
 * marks finished jobs done. It stops once every entry of jobsWorking is JOB_DONE. Each sub
 * worker's per-file callback recounts the finished files across all jobs and forwards the fraction
 * to the progress listener. stopMainWorker interrupts the coordinator; the sub workers are then
 * stopped and polled on the JavaFX thread until all have stopped, after which the stop listener is
 * notified.
 */
package gob.pe.contraloria.hilos;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import gob.pe.galrarel.beans.ConstantesBean;
import gob.pe.galrarel.beans.FileReport;
import gob.pe.galrarel.beans.Job;
import gob.pe.contraloria.interfaces.IDetenerVerificacionMasiva;
import gob.pe.contraloria.interfaces.IProgresoSubWorker;
import gob.pe.contraloria.interfaces.IProgresoVerificacionMasiva;
import gob.pe.galrarel.utils.UtilCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

public class MainWorker implements Runnable {

    private String TAG = "MainWorker";
    private File[] listFiles;
    private Thread worker;
    /**
     * Number of input files, the denominator of every progress fraction.
     */
    int totalFiles;
    /**
     * Files per job; 25 files give jobs of 10, 10 and 5.
     */
    int chunkSize = 10;

    public List<Job> listJobs;
    /**
     * Index of the next job to hand to a SubWorker; it equals the number of jobs started so far.
     */
    int CURRENT_JOB_INDEX = 0;
    int MAX_JOBS_ALIVE = 10;
    /**
     * Sub workers started but not yet seen as done, kept below MAX_JOBS_ALIVE before a new one
     * starts.
     */
    int CURRENT_JOBS_ALIVE = 0;
    public boolean JOBS_ARE_DONE = false;
    /**
     * Sub workers in start order, so entry i runs job i.
     */
    List<SubWorker> listSubWorker;
    /**
     * Per-job state, one slot per entry of listJobs: JOB_NO_ASSIGNED, then JOB_IN_PROGRESS, then
     * JOB_DONE.
     */
    Integer[] jobsWorking;
    private long initProcess;
    IProgresoVerificacionMasiva iProgreso;
    IDetenerVerificacionMasiva iDetenerVerificacionMasiva;

    public MainWorker(File[] listFiles) {
        this.listFiles = listFiles;
    }

    /**
     * run builds the jobs itself, so the constructor only stores the files and this call starts
     * all the work.
     */
    public void start(IProgresoVerificacionMasiva iProgreso) {
        this.iProgreso = iProgreso;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * An interrupt caught in run's sleep leads to detenerSubWorkers; the listener stored here is
     * read only by the polling task in verificarJobsFueronDetenidos.
     */
    public void stopMainWorker(IDetenerVerificacionMasiva iDetenerVerificacionMasiva){
        LogCore.d(TAG,"stopMainWorker()");
        worker.interrupt();
        this.iDetenerVerificacionMasiva=iDetenerVerificacionMasiva;
    }

    @Override
    public void run() {
        // Builds jobs and state before the loop reads jobsWorking; with no files jobsWorking is
        // empty, verifyAllJobs returns true on the first pass and no sub worker starts.
        calculateWorkersJobsAndInitialiaze();
        while (!Thread.currentThread().isInterrupted() && !JOBS_ARE_DONE) {
            try {
                Thread.sleep(50);
                JOBS_ARE_DONE = verifyAllJobs();
                if (!JOBS_ARE_DONE) {
                    // Starts at most one job per 50 ms pass, and only while fewer than ten are
                    // alive and unstarted jobs remain; otherwise it checks running jobs for
                    // completion.
                    if (CURRENT_JOBS_ALIVE < MAX_JOBS_ALIVE && CURRENT_JOB_INDEX != jobsWorking.length) {
                        SubWorker subWorker = new SubWorker();
                        subWorker.start(listJobs.get(CURRENT_JOB_INDEX),
                                new IProgresoSubWorker() {
                                    @Override
                                    public void reportarProgresoSubWorker(int current, int total) {
                                        // Runs on the sub worker's thread; the current and total
                                        // values are ignored in favour of a recount over all jobs.
                                        reportProgresoSubWorker();
                                    }
                                });
                        // Slot, counters and list are updated together so that listSubWorker index
                        // i stays paired with job i.
                        addJobInProgress(CURRENT_JOB_INDEX);
                        CURRENT_JOBS_ALIVE++;
                        CURRENT_JOB_INDEX++;
                        listSubWorker.add(subWorker);
                    } else {
                        verifyInOneJobFinish();
                    }
                } else {
                    long totalTime = System.currentTimeMillis() - initProcess;
                    LogCore.f(TAG, "Termino la VERIFICACION. total time in ms->" + totalTime);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by the throw, so the while condition ends
                // the loop once the sub workers are told to stop.
                Thread.currentThread().interrupt();
                System.out.println("Thread was interrupted with reason : " + e.getMessage());
                detenerSubWorkers();
            }
        }
        System.out.println(Thread.currentThread().getName() + "Stopped MainWorker");
    }

    /**
     * Counts every FileReport in JOB_DONE across all jobs; with 25 files and 7 done the listener
     * gets 0.28.
     */
    private void reportProgresoSubWorker() {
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
        // Double division keeps the fraction; integer division would give 0 until every file is
        // done.
        Double progreso = Double.valueOf(totalFilesDone) / totalFiles;
        reportarProgreso(progreso);
    }

    private void reportarProgreso(Double progreso) {
        // Passes zero for current and total, so only the overall fraction carries information.
        iProgreso.reportarProgreso(progreso, 0, 0);
    }

    /**
     * Interrupts each started sub worker; jobs never started have no thread in the list.
     */
    private void detenerSubWorkers() {
        LogCore.d(TAG,"detenerSubWorkers()");
        for (int i=0;i<listSubWorker.size();i++){
            SubWorker sw = listSubWorker.get(i);
            sw.stop();
        }
        verificarJobsFueronDetenidos();
    }

    // Polls on the FX thread until every sub worker has stopped, then notifies the listener
    private void verificarJobsFueronDetenidos(){
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // An empty list gives n and c both zero, so the listener is notified at once.
                int n=listSubWorker.size();
                int c= 0;
                for (int i=0;i<listSubWorker.size();i++){
                    if(listSubWorker.get(i).subWorkerStoped)
                        c++;
                }
                if (c==n){
                    LogCore.d(TAG,"Enviar se\u00f1al de detenido");
                    cerrarInfo();
                    iDetenerVerificacionMasiva.verificacionDetenida();
                }
                else{
                    // Re-posts itself instead of looping, so each check is a separate JavaFX
                    // event.
                    verificarJobsFueronDetenidos();
                }
            }
        });
    }

    private void cerrarInfo() {
        try {
            // Runs only after every listed sub worker reports stopped, and before the stop
            // listener is called.
            listJobs=null;
            listSubWorker=null;
            listFiles=null;
            System.gc();
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Relies on listSubWorker index i running job i; a job already JOB_DONE is skipped, so each
     * finished job frees exactly one slot under the cap.
     */
    private void verifyInOneJobFinish() {
        for (int i = 0; i < jobsWorking.length; i++) {
            if (jobsWorking[i] == ConstantesBean.JOB_IN_PROGRESS) {
                SubWorker sw = listSubWorker.get(i);
                if (sw.SUB_WORKER_ARE_DONE) {
                    markJobDone(i);
                    CURRENT_JOBS_ALIVE--;
                }
            }
        }
    }

    private void addJobInProgress(int indexJob) {
        jobsWorking[indexJob] = ConstantesBean.JOB_IN_PROGRESS;
    }

    private void markJobDone(int indexJob) {
        jobsWorking[indexJob] = ConstantesBean.JOB_DONE;
    }

    /**
     * True only when every slot is JOB_DONE; an empty array counts as done.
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

    /**
     * Both branches pass a start offset of i times chunkSize, which is 0 for the first job; a
     * remainder becomes one shorter final job, so 23 files give 10, 10 and 3.
     */
    private void calculateWorkersJobsAndInitialiaze() {
        totalFiles = listFiles.length;
        int nJobs = totalFiles / chunkSize;
        int mod = totalFiles % chunkSize;
        listJobs = new ArrayList<>();
        for (int i = 0; i < nJobs; i++) {
            Job job = new Job();
            if (i == 0) {
                job.jobFiles = UtilCore.splitArray(listFiles, i, chunkSize);
            } else {
                job.jobFiles = UtilCore.splitArray(listFiles, i * chunkSize, chunkSize);
            }
            listJobs.add(job);
        }
        if (mod > 0) {
            Job job = new Job();
            job.jobFiles = UtilCore.splitArray(listFiles, nJobs * chunkSize, mod);
            listJobs.add(job);
        }
        listSubWorker = new ArrayList<>();
        jobsWorking = new Integer[listJobs.size()];
        for (int i = 0; i < jobsWorking.length; i++) {
            jobsWorking[i] = ConstantesBean.JOB_NO_ASSIGNED;
        }
        // Start time for the total-time log written when all jobs are done.
        initProcess = System.currentTimeMillis();
    }
}
