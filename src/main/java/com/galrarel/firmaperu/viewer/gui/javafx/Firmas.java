/*
 * Verifies the document's signatures and shows the result as a tree: a root with the verification
 * time, signature count and optional overall status, then one node per signer holding state,
 * signing time, hash algorithm, optional remark and TSA time. The whole tree is built off-screen
 * and handed to the view at the end.
 */
package com.galrarel.firmaperu.viewer.gui.javafx;

import com.galrarel.firmaperu.viewer.commands.javafx.JavaFxFirmas;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javafx.application.Platform;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.bouncycastle.tsp.TSPException;

import pe.gob.galrarel.firma.pe.bean.BeanCertificado;
import pe.gob.galrarel.firma.pe.bean.BeanVerificacionFirmas;
import pe.gob.galrarel.firma.pe.cert.CertificateVerificationException;

class Firmas {

    int obtieneFirmas(TreeView<String> signatureTree) throws IOException, GeneralSecurityException,
            TSPException, CertificateVerificationException {

        // Queued before the final setRoot, and runLater keeps submission order, so the old tree is
        // cleared first; if verification throws, the view stays empty and the exception reaches
        // the caller.
        Platform.runLater(() -> signatureTree.setRoot(null));

        TreeItem<String> root = new TreeItem<String>("Firmas");
        BeanVerificacionFirmas beanVerificacionFirmas = JavaFxFirmas.verificarFirmas();

        TreeItem<String> fechaVerificacion = new TreeItem<String>("Fecha y hora de verificación: "
                + beanVerificacionFirmas.getFechaHoraVerificacion());

        TreeItem<String> cantidadFirmasEncontrada = new TreeItem<String>(
                "Cantidad de firmas encontradas: "
                        + beanVerificacionFirmas.getNumeroFirmas());

        root.getChildren().add(fechaVerificacion);
        root.getChildren().add(cantidadFirmasEncontrada);

        // Status and remark lines are added only when their text is non-empty, so a result without
        // messages shows fewer nodes.
        if (!beanVerificacionFirmas.getMensajeGeneral().equals("")) {
            TreeItem<String> mensajeGeneral = new TreeItem<String>("Estado de las(s) Firma(s): "
                    + beanVerificacionFirmas.getMensajeGeneral());
            root.getChildren().add(mensajeGeneral);
        }

        // The list size is read once; each pass re-fetches entry i, and every entry must carry a
        // TSA bean because its date is read without a check.
        int listaCert = beanVerificacionFirmas.getListaBeanDatosFirma().size();
        for (int i = 0; i < listaCert; i++) {

            TreeItem<String> firmas = new TreeItem<String>("Firmante: "
                    + beanVerificacionFirmas.getListaBeanDatosFirma().get(i).getNombreFirma());
            root.getChildren().add(firmas);

            TreeItem<String> estado = new TreeItem<String>("Estado de la Firma: "
                    + beanVerificacionFirmas.getListaBeanDatosFirma().get(i).getEstadoFirma());
            firmas.getChildren().add(estado);

            TreeItem<String> fecha = new TreeItem<String>("Fecha y hora de la firma: "
                    + beanVerificacionFirmas.getListaBeanDatosFirma().get(i).getFechaHoraFirma());
            firmas.getChildren().add(fecha);

            TreeItem<String> hash = new TreeItem<String>("Hash: "
                    + beanVerificacionFirmas.getListaBeanDatosFirma().get(i).getAlgoritmoHash());
            firmas.getChildren().add(hash);

            if (!beanVerificacionFirmas.getListaBeanDatosFirma().get(i).getObservacion().equals("")) {
                TreeItem<String> observacion = new TreeItem<String>("Observación: "
                        + beanVerificacionFirmas.getListaBeanDatosFirma().get(i).getObservacion());
                firmas.getChildren().add(observacion);
            }

            BeanCertificado beanTsa =
                    beanVerificacionFirmas.getListaBeanDatosFirma().get(i).getBeanTSA();

            TreeItem<String>
                    fechaTsa = new TreeItem<>("Fecha y Hora TSA: " + beanTsa.getFechaFirmaTsa());
            firmas.getChildren().add(fechaTsa);
        }
        // The root is attached only once it is complete, so the view never shows a partial tree. This
        // runs on MiHilo's thread, so the shown tree is changed on the FX thread.
        Platform.runLater(() -> signatureTree.setRoot(root));
        // Every path that returns gives 0; failures surface only as the declared exceptions.
        return 0;
    }
}
