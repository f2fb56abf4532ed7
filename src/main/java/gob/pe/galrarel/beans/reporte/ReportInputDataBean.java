package gob.pe.galrarel.beans.reporte;

import java.io.Serializable;

/**
 * Carries three input paths as plain strings. Nothing here defaults or checks them, so each stays
 * null until set.
 */
public class ReportInputDataBean implements Serializable{
	
	String fileToVerify;
	String localClientFilePath;
	String tslFilePath;

	/**
	 * @return the fileToVerify
	 */
	public String getFileToVerify() {
		return fileToVerify;
	}

	/**
	 * @param fileToVerify the fileToVerify to set
	 */
	public void setFileToVerify(String fileToVerify) {
		this.fileToVerify = fileToVerify;
	}

	/**
	 * @return the localClientFilePath
	 */
	public String getLocalClientFilePath() {
		return localClientFilePath;
	}

	/**
	 * @param localClientFilePath the localClientFilePath to set
	 */
	public void setLocalClientFilePath(String localClientFilePath) {
		this.localClientFilePath = localClientFilePath;
	}

	/**
	 * @return the tslFilePath
	 */
	public String getTslFilePath() {
		return tslFilePath;
	}

	/**
	 * @param tslFilePath the tslFilePath to set
	 */
	public void setTslFilePath(String tslFilePath) {
		this.tslFilePath = tslFilePath;
	}
}
