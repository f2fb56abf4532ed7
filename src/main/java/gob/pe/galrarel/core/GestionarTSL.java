package gob.pe.galrarel.core;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import gob.pe.galrarel.utils.UtilCore;

import java.io.File;

public class GestionarTSL {

	public static final String TSL_NAME = "tsl.xml";
	public static final String TSL_NAME_BACKUP = "tsl_backup.xml";
	public static final String TSL_NAME_TEMP = "tsl_temp.xml";
	private static String TAG = "GestionarTSL";

	/**
	 * Se encargara de descargar y actualizar el TSL
	 * 
	 * 1.- El TSL se descarga a una carpeta temporal 2.- Si todo fue bien en
	 * la descarga copiamos de temp al tsl.xml y tambien al tsl_backup.xml
	 * (funciona como respaldo); si el tsl_backup.xml ya existe se reemplaza.
	 * 3.- Si hubo error en la descarga y el tsl_backup.xml existe lo
	 * restaura en el tsl.xml
	 * 
	 * @param cachePath
	 *            . el path para el archivo final
	 * @param tempPath
	 *            . el path para el urlTSL temporal
	 * @param urlTSL
	 *            la direccion desde donde se descargara el archivo tsl
	 * @throws Exception 
	 */
	public static void gestionar(final String cachePath, final String tempPath,
			final String urlTSL) throws Exception {
		
		LogCore.d(TAG,"gestionar()");
		LogCore.d(TAG,"cachePath->"+cachePath);
		LogCore.d(TAG,"tempPath->"+tempPath);
		LogCore.d(TAG,"urlTSL->"+urlTSL);
		
		// Names are joined by plain concatenation, so both directories must end with a separator.
		// For example, "/cache/" + "tsl.xml" gives "/cache/tsl.xml".
		String tslPath = cachePath + TSL_NAME;
		String tslBackup = cachePath + TSL_NAME_BACKUP;
		String tslTemp = tempPath + TSL_NAME_TEMP;

		File fTsl = new File(tslPath);
		File fTslBackup = new File(tslBackup);

		// 1.descargo el Archivo temporalmente
		if (HttpCore.downloadFile(urlTSL, tslTemp)) {
			LogCore.d(TAG, "Se descargo el tsl temporal");
			// si existe elimino el tsl
			if (fTsl.exists() ) {
				LogCore.d(TAG, "Elimino el tsl");
				fTsl.delete();
			}
			if (fTslBackup.exists() ) {
				LogCore.d(TAG, "Elimino el backup tsl");
				fTslBackup.delete();
			}
			boolean generoTsl = UtilCore.copyFile(tslTemp, tslPath);
			LogCore.d(TAG, "generoTsl->"+generoTsl);
			boolean generoTslBackup = UtilCore.copyFile(tslTemp, tslBackup);
			LogCore.d(TAG, "generoTslBackup->"+generoTslBackup);
			
		} else {// No se pudo descargar el archivo TSL temporal
			LogCore.d(TAG, "No pudo descargar el tsl temporal");
			// Restoring happens only when a backup exists. Otherwise tsl.xml is left exactly as it
			// was.
			if (fTslBackup.exists()) {
				LogCore.d(TAG, "Respaldaremos del backup al tsl principal");
				
				//1ero eliminamos el tsl
				if (fTsl.exists() ) {
					LogCore.d(TAG, "Elimino el tsl");
					fTsl.delete();
				}
				
				//Luego copiamos del  backup al tsl
				boolean generoTsl = UtilCore.copyFile(tslBackup, tslPath);
				LogCore.d(TAG,"se restauro correctamente->"+generoTsl);
			}
			else{
				LogCore.d(TAG,"no existe el backup del TSL, no se puede restaurar, recomendación ejecute una verificación de un pdf para forzar la descarga del tsl");
				
			}
		}
	}

	/**
	 * Descarga el TSL solo si aun no existe en tslPath.
	 * 
	 * @param tslPath
	 * 		La ruta donde se almacenara el tsl descargado
	 * @param urlTSL
	 * 		La url donde se descargara el tsl
	 */
	public static void gestionarSimple(String tslPath,String urlTSL) {
		LogCore.d(TAG, "gestionarSimple()");
		LogCore.d(TAG, "Verifico si existe el archivo TSL->"+tslPath);
		File  tsl = new File (tslPath);
		// An existing file is never refreshed here. The download result is not checked, so the
		// method returns the same way whether or not it succeeded.
		if (!tsl.exists()){
			LogCore.d(TAG, "El archivo TSL no existe, lo envio a descargar...");
			HttpCore.downloadFile(urlTSL, tslPath);
		}else{
			LogCore.d(TAG, "El archivo TSL si existe.");
		}
		
	}
}
