/*
 * Turns dates into text with fixed SimpleDateFormat patterns. Every method goes through format,
 * which returns "--" for a null date. The getCurrentTime methods format the present moment in the
 * JVM's default time zone.
 */
package gob.pe.galrarel.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fechas y horas formateadas. No usa LogCore, que la llama en cada línea.
 */
public class UtilsTimeCore {

	private static String format(String pattern, Date date) {
		if (date == null) {
			return "--";
		}
		// A new formatter is made on each call so that no SimpleDateFormat is shared, since that
		// class is not thread-safe.
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String formatDate(Date date) {
		return format("dd/MM/yyyy HH:mm:ss", date);
	}

	public static String formatDate2(Date date) {
		return format("yyyy-MM-dd HH:mm:ss.SSS", date);
	}

	public static String getCurrentTime() {
		return formatDate(new Date());
	}

	public static String getCurrentTimeWithZone() {
		return format("dd/MM/yyyy HH:mm:ss XXX", new Date());
	}

	public static String getCurrentTime2() {
		return formatDate2(new Date());
	}

	public static String getCurrentTime4() {
		return format("HH:mm:ss.SSS", new Date());
	}
}
