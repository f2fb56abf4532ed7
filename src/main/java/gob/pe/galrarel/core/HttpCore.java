package gob.pe.galrarel.core;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class HttpCore {

	private static String TAG = "HttpCore";

	/**
	 * Descarga la url en destPath; true si el archivo quedó escrito.
	 */
	public static boolean downloadFile(String url, String destPath) {
		try (InputStream is = new URL(url).openStream()) {
			Files.copy(is, Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			LogCore.e(TAG, "No se pudo descargar->" + url);
			return false;
		}
	}
}
