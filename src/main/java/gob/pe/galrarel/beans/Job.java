/*
 * Groups the FileReports of a verification job with two flags, finished and stopped, both
 * initially false.
 */
package gob.pe.galrarel.beans;

import java.util.List;

public class Job {
	
	/**
	 * Public, and the setter stores the list reference it is given.
	 */
	public List<FileReport> jobFiles;
	boolean finishJob = false;
	boolean stopJob = false;

	public List<FileReport> getJobFiles() {
		return jobFiles;
	}

	public void setJobFiles(List<FileReport> jobFiles) {
		this.jobFiles = jobFiles;
	}

	public boolean isFinishJob() {
		return finishJob;
	}

	public void setFinishJob(boolean finishJob) {
		this.finishJob = finishJob;
	}

	public boolean isStopJob() {
		return stopJob;
	}

	public void setStopJob(boolean stopJob) {
		this.stopJob = stopJob;
	}
	
}
