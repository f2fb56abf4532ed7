/*
 * Runs a DlgFirmaMasiva for the stored directory, the sign-all-pages choice and the given
 * signature type, and returns what its show() returns. outPath holds the dialog's outDir only
 * after inicia runs; before that it is null.
 */
package gob.pe.galrarel.core;

import gob.pe.galrarel.views.DlgFirmaMasiva;

import java.io.File;

public class FirmaMasivaCore {

	File dirPath;
	public String outPath = null;
	private boolean checkBoxSignAllPages;

	public FirmaMasivaCore(File dirPath, boolean checkBoxSignAllPages) {
		this.dirPath = dirPath;
		this.checkBoxSignAllPages = checkBoxSignAllPages;
	}

	public boolean inicia(final String tipoFirma) throws Exception {
		DlgFirmaMasiva dlgFirmaMasiva = new DlgFirmaMasiva(dirPath, tipoFirma,
				checkBoxSignAllPages);
		boolean ejecutoFirmaMasiva = dlgFirmaMasiva.show();
		outPath = dlgFirmaMasiva.outDir;
		return ejecutoFirmaMasiva;
	}

}
