/*
 * Static logging helpers used across the viewer: each level method prints a timestamped, tagged
 * line to standard output and, when isProductionLogs reports production, also sends the message to
 * one shared java.util.logging logger. initFirmaDesktopLogs is meant to run first, because it
 * attaches the console and daily file handlers to that logger. Each call to it attaches another
 * pair of handlers. The production check is redone on every log call, so creating or deleting the
 * marker file changes behaviour at once.
 */
package com.galrarel.firmaperu.pdfviewercore;

import gob.pe.galrarel.utils.UtilsTimeCore;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import pe.gob.galrarel.firma.pe.bean.Parametros;

/**
 * Logging helpers that print to the console and, in production, also write
 * to the application logger.
 */
public class LogCore {

	/**
	 * Holds the last result of isProductionLogs; every call recomputes it, so the initial value is
	 * never returned.
	 */
	private static boolean productionLogs = true;

	/**
	 * Named logger shared by all methods; it only gains its own handlers once initFirmaDesktopLogs
	 * runs.
	 */
	private static final Logger LOGGER = Logger.getLogger("gob.pe.galrarel");

	/**
	 * Creates the logs folder if needed and attaches console and daily file
	 * handlers to the logger.
	 */
	public static void initFirmaDesktopLogs() {

		System.out.println("initLog()");

		try {
			
			String pathLogs =  Parametros.getRuta_logs();
			
	        File folderLogs = new File(pathLogs);
	    	
	    	// The result of mkdirs is ignored; if the folder cannot be created, the FileHandler
	    	// below throws and the catch only prints the trace, leaving no handlers attached.
	    	if( !folderLogs.exists() ) {
	    		folderLogs.mkdirs();
	    	}
			
			DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

			// Day-month-year stamp, so each day writes to its own file.
			String nombreLog = dateFormat.format(new Date());

			// The folder and name are joined directly, so getRuta_logs must end with a path
			// separator.
			String ruta_local_log = Parametros.getRuta_logs() + "firmaPeruDesktop - " + nombreLog + ".log";
			
			
			Handler consoleHandler = new ConsoleHandler();
			// Append mode keeps earlier entries written the same day.
			Handler fileHandler = new FileHandler(ruta_local_log, true);

			

			SimpleFormatter simpleFormatter = new SimpleFormatter();
			fileHandler.setFormatter(simpleFormatter);

			// Handlers are added, not replaced, and parent handlers stay active, so records can
			// also reach the root logger's console output.
			LOGGER.addHandler(consoleHandler);
			LOGGER.addHandler(fileHandler);

			// log levels on console
			consoleHandler.setLevel(Level.ALL);
			// log levels for file
			fileHandler.setLevel(Level.ALL);

			LOGGER.log(Level.INFO, "Se inicializo los logs correctamente.");
			
			System.out.println("inicio logs correctamente.");
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	

	/**
	 * Debug messages are sent to the logger at INFO, not at a debug level.
	 */
	public static void d(String TAG, String mensaje) {
		String hora = now();
		System.out.println(hora + " [DEBUG] " + TAG + " : " + mensaje);
		if (isProductionLogs())
			LOGGER.log(Level.INFO, (TAG + " : " + mensaje));
	}

	public static void e(String TAG, String mensaje) {
		String hora = now();
		System.out.println(hora + " [ERROR] " + TAG + " : " + mensaje);
		if (isProductionLogs())
			LOGGER.log(Level.SEVERE, (TAG + " : " + mensaje));
	}

	/**
	 * The stack trace is captured as text through a StringWriter, so it can be printed and logged
	 * as one message.
	 */
	public static void e(String TAG, Exception e) {
		String timeInfo = UtilsTimeCore.getCurrentTime2();
		String out = "ERROR -  " + TAG + ": " + timeInfo + ": Exception:\r\n";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String sStackTrace = sw.toString();
		String hora = now();
		System.out.println(hora + " [ERROR] " + TAG + " : " + out + sStackTrace);
		if (isProductionLogs())
			LOGGER.log(Level.SEVERE, out + sStackTrace);
	}

	/**
	 * The tag and the starred banner go to the logger as two separate INFO records.
	 */
	public static void t(String TAG, String mensaje) {
		String log = "";
		log += "*************************************\n";
		log += "* " + mensaje + " \n";
		log += "*************************************\n";
		String hora = now();
		System.out.println(hora + " " + TAG);
		System.out.println(log);
		if (isProductionLogs()) {
			LOGGER.log(Level.INFO, TAG);
			LOGGER.log(Level.INFO, "\n" + log);
		}
	}

	public static void i(String TAG, String mensaje) {
		String hora = now();
		System.out.println(hora + " [INFO] " + TAG + " : " + mensaje);
		if (isProductionLogs())
			LOGGER.log(Level.INFO, (TAG + " : " + mensaje));
	}

	public static void f(String TAG, String mensaje) {
		String hora = now();
		System.out.println(hora + " [FINE] " + TAG + " : " + mensaje);
		// With default logging settings the logger passes only INFO and above, so these FINE
		// records reach the handlers only if the logger level is lowered.
		if (isProductionLogs())
			LOGGER.log(Level.FINE, (TAG + " : " + mensaje));
	}

	public static void w(String TAG, String mensaje) {
		String hora = now();
		System.out.println(hora + " [WARNING] " + TAG + " : " + mensaje);
		if (isProductionLogs())
			LOGGER.log(Level.WARNING, (TAG + " : " + mensaje));
	}

	private static String now() {
		return UtilsTimeCore.getCurrentTime4();
	}

	/**
	 * Alerts have no level of their own and are logged as WARNING.
	 */
	public static void a(String TAG, String mensaje) {
		String hora = now();
		System.out.println(hora + " [ALERT] " + TAG + " : " + mensaje);
		if (isProductionLogs())
			LOGGER.log(Level.WARNING, (TAG + " : " + mensaje));
	}

	// production mode unless a buildNumber.properties file exists in the working directory
	public static boolean isProductionLogs() {

		// The marker file is looked up in the working directory, and the filesystem is checked on
		// every call.
		String userDir = System.getProperty("user.dir");

		File builNumberFile = new File(userDir + File.separator + "buildNumber.properties");

		if (builNumberFile.exists())
			productionLogs = false;
		else
			productionLogs = true;

		return productionLogs;
	}

}
