package com.galrarel.firmaperu.viewer.gui.javafx;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.bouncycastle.tsp.TSPException;

import pe.gob.galrarel.firma.pe.cert.CertificateVerificationException;

//METODO DE LA CLASE Firmas: obtieneFirmas(signatureTree)-invocado en el Hilo con un TreeView de parametro
class MiHilo implements Runnable {

	Thread hilo;
	/**
	 * One Firmas instance is shared by every MiHilo, so threads started together call
	 * obtieneFirmas on the same object.
	 */
	static Firmas firmas = new Firmas();
	TreeView<String> signatureTree;
	int resp;

	//CONSTRUCTOR Y METODO QUE CONTROLA LA CONCURRENCIA
	MiHilo(TreeView<String> signatureTree) {
		this.signatureTree=signatureTree;
		hilo = new Thread(this, "Hilo-01");
	}
	/**
	 * Returns as soon as the thread starts; resp holds the result only after hilo finishes.
	 */
	public static MiHilo creaEInicia(TreeView<String> signatureTree) {
		MiHilo miHilo = new MiHilo(signatureTree);
		miHilo.hilo.start();
		return miHilo;
	}

	//METODO RUN
	//Todo lo referente a la codificacion a realiza debe estar dentro de este metodo
	public void run() {
		try {
			System.out.println("HILO-HILO " + hilo.getName() + " iniciando.");
			Thread.sleep(0);
			//SECCION DE LA CODIFICACION DEL HILO
			//invocacion del metodo obtieneFirmas() que se encuentra en la clase Firmas
			resp = firmas.obtieneFirmas(signatureTree);
		} catch (IOException | GeneralSecurityException | TSPException | CertificateVerificationException | InterruptedException ex) {
			// On any of these errors resp is -1, the tree shows the error and nothing is rethrown.
			Logger.getLogger(MiHilo.class.getName()).log(Level.SEVERE, null, ex);
			resp = -1;
			Platform.runLater(() -> signatureTree.setRoot(new TreeItem<String>("Error: " + ex.getMessage())));
		}
	}
}
