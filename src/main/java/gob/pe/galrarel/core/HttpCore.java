package gob.pe.galrarel.core;

import gob.pe.galrarel.utils.UtilCore;

public class HttpCore {

	/**
	 * Descarga la url en destPath; true si el archivo quedó escrito.
	 */
	public static boolean downloadFile(String url, String destPath) {
		return UtilCore.downloadExternalFile(url, destPath);
	}
}
