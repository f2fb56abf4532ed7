/*
 * Reads the whole PDF into memory once, opens it with PDFBox using the given password, and checks
 * each signature dictionary by rebuilding its CMS from the signed byte ranges of that same array.
 * Results go into a BeanVerificacionFirmas whose message counts the signatures not marked Válida.
 * Only integrity against the certificate embedded in the CMS is checked; the chain, revocation and
 * time stamps are not examined here.
 */
package pe.gob.galrarel.firma.verificador;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.OperatorCreationException;

import pe.gob.galrarel.firma.pe.bean.BeanCertificado;
import pe.gob.galrarel.firma.pe.bean.BeanDatosFirma;
import pe.gob.galrarel.firma.pe.bean.BeanVerificacionFirmas;

/**
 * Verifica la integridad de las firmas de un PDF: el CMS de cada firma contra los bytes que cubre.
 */
public class VerificadorDeFirmas {

    /**
     * SimpleDateFormat is not thread-safe, so one instance must not verify from several threads at
     * once.
     */
    private final SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * args[0] es la contraseña del PDF y args[1] su ruta.
     */
    public BeanVerificacionFirmas verificarFirmas(String[] args) throws IOException, GeneralSecurityException {
        BeanVerificacionFirmas resultado = new BeanVerificacionFirmas();
        resultado.setFechaHoraVerificacion(formato.format(new Date()));
        // The same bytes feed PDFBox and both getSignedContent and getContents, so the byte ranges
        // point into exactly what is checked.
        byte[] pdf = Files.readAllBytes(new File(args[1]).toPath());
        int invalidas = 0;
        // A wrong password makes load throw an IOException, and no result is returned.
        try (PDDocument documento = PDDocument.load(pdf, args[0])) {
            for (PDSignature firma : documento.getSignatureDictionaries()) {
                BeanDatosFirma datos = verificar(firma, pdf);
                if (!"Válida".equals(datos.getEstadoFirma())) {
                    invalidas++;
                }
                resultado.getListaBeanDatosFirma().add(datos);
            }
        }
        // Counted after the loop. A PDF with no signatures gives 0 and leaves the message empty.
        resultado.setNumeroFirmas(resultado.getListaBeanDatosFirma().size());
        // Example: three signatures with one marked No válida give "1 firma(s) no válida(s)."
        if (invalidas > 0) {
            resultado.setMensajeGeneral(invalidas + " firma(s) no válida(s).");
        }
        return resultado;
    }

    private BeanDatosFirma verificar(PDSignature firma, byte[] pdf) throws IOException, GeneralSecurityException {
        BeanDatosFirma datos = new BeanDatosFirma();
        datos.setNombreFirma(firma.getName());
        // The date the signer wrote into the dictionary, formatted. It is blank when absent.
        datos.setFechaHoraFirma(firma.getSignDate() == null ? "" : formato.format(firma.getSignDate().getTime()));
        BeanCertificado tsa = new BeanCertificado();
        // This class never reads time-stamp tokens, so every result carries this note.
        tsa.setFechaFirmaTsa("Sin sello de tiempo: la hora procede del reloj del equipo firmante.");
        datos.setBeanTSA(tsa);
        try {
            // Detached CMS: the content is the bytes covered by ByteRange, and the signature blob
            // comes from /Contents.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(firma.getSignedContent(pdf)), firma.getContents(pdf));
            // Only the first signer is examined. A CMS with no signers throws
            // NoSuchElementException, which escapes the catch below.
            SignerInformation firmante = cms.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder certificado = (X509CertificateHolder) cms.getCertificates().getMatches(firmante.getSID()).iterator().next();
            // Replaces the dictionary name with the first CN of the certificate subject. A subject
            // without a CN throws ArrayIndexOutOfBoundsException.
            datos.setNombreFirma(IETFUtils.valueToString(certificado.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()));
            datos.setAlgoritmoHash(new DefaultAlgorithmNameFinder().getAlgorithmName(firmante.getDigestAlgorithmID()));
            // Checks the digest in the signed attributes against the content and the signature
            // against the certificate's key. A mismatch returns false; other problems throw
            // CMSException.
            boolean valida = firmante.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificado));
            datos.setEstadoFirma(valida ? "Válida" : "No válida");
            int[] rango = firma.getByteRange();
            // ByteRange is start1, length1, start2, length2. If the second range ends before the
            // file does, bytes were appended after signing. For example, a range ending at 9000 in
            // a 12000-byte file triggers the note.
            if (rango[2] + rango[3] < pdf.length) {
                datos.setObservacion("El documento tiene cambios posteriores a esta firma.");
            }
        } catch (CMSException | OperatorCreationException e) {
            datos.setEstadoFirma("No válida");
            datos.setObservacion(e.getMessage());
        }
        return datos;
    }
}
