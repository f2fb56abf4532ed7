package gob.pe.galrarel.beans;

import gob.pe.galrarel.beans.reporte.ReportVerifyPdfBean;

import java.io.File;

/**
 * Tracks one file in a verification job: the file, its verification report, the time taken in
 * milliseconds and a job state that starts as ConstantesBean.JOB_NO_ASSIGNED.
 */
public class FileReport {
	File file;
	ReportVerifyPdfBean report;
	/**
	 * Public and without accessors; it is meant to hold the JOB_* codes from ConstantesBean.
	 */
	public int JOB_STATE = ConstantesBean.JOB_NO_ASSIGNED;
	long timeInMs;
	
	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public ReportVerifyPdfBean getReport() {
		return report;
	}
	public void setReport(ReportVerifyPdfBean report) {
		this.report = report;
	}
	public long getTimeInMs() {
		return timeInMs;
	}
	public void setTimeInMs(long timeInMs) {
		this.timeInMs = timeInMs;
	}
	
}
