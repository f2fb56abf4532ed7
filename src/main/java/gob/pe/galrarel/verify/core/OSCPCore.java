/*
 * Decides whether an X.509 certificate has been revoked by asking the OCSP responder named in its
 * Authority Information Access extension. The public entry point converts the chain, picks the
 * issuer and hands both to a timed query. The query runs as a JavaFX Task on a daemon thread while
 * a scheduler releases a latch after a fixed delay. Whatever status the task has stored by then is
 * mapped to a three-way Boolean.
 */
package gob.pe.galrarel.verify.core;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import com.itextpdf.text.pdf.security.OcspClientBouncyCastle;
import com.itextpdf.text.pdf.security.OCSPVerifier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PolicyNode;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Task;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;

public class OSCPCore {

    /**
     * Log tag passed to every LogCore call in this class.
     */
    private static String TAG = "OSCPCore";
    /**
     * Replaced on each consultarOcsp call and read after the wait, so two overlapping calls on one
     * instance would share whichever task was stored last.
     */
    ConsultaOscp consultaOscp = null;

    /**
     * Returns true for revoked, false for good, and null when the answer is unknown, late or
     * failed.
     */
    public Boolean verifyRevocatedCert(X509Certificate certificate, Certificate[] certificateChain) {

      try {
        // Each chain entry is re-encoded and parsed again so that all entries are X509Certificate.
        // With a chain [leaf, intermediate, root], n is 3 and index 1 is picked. With n equal to 1
        // the certificate is used as its own issuer.
        int n = certificateChain.length;
        List<X509Certificate> listCerts = new ArrayList();
        for (int i = 0; i < n; i++) {
          listCerts.add(byteCertToCert509(certificateChain[i].getEncoded()));
        }
        // The chain starts with the certificate; its issuer, which the OCSP request names, comes next
        X509Certificate trustedRootCert = listCerts.get(Math.min(1, n-1));

          Boolean revocadoPorOCSP = null;

          LogCore.d(TAG,"init Check status ocsp");
          CertificateStatus status = consultarOcsp(certificate, trustedRootCert);
          LogCore.d(TAG, "endt Check status ocsp");
          // A null status means the task did not store an answer within the wait or hit an
          // exception; it is reported as undecided, like UnknownStatus.
          if (status == null) {
              revocadoPorOCSP = null;
          } else if (status == CertificateStatus.GOOD) {
              revocadoPorOCSP = false;
          } else if (status instanceof RevokedStatus) {
              revocadoPorOCSP = true;
          } else if (status instanceof UnknownStatus) {
              revocadoPorOCSP = null;
          }

          return revocadoPorOCSP;
      } catch (Exception e) {
          return null;
      }
    }

    /**
     * Runs a PKIX path check anchored only at trustedCert, with revocation checking that goes
     * through the given OCSP URL.
     */
    private void validate(List certList, X509Certificate trustedCert,
        String responderUrl) throws Exception {

    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    CertPath cp = cf.generateCertPath(certList);

    CertPathValidator cpv = CertPathValidator.getInstance("PKIX");

    TrustAnchor anchor = new TrustAnchor(trustedCert, null);
    KeyStore keyStore = KeyStore.getInstance("JKS");
    keyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
    keyStore.load(null, null);

    PKIXParameters params = new PKIXParameters(Collections.singleton(anchor));
    //Enable revocation checks
    params.setRevocationEnabled(true);

    //Enable OCSP
    Security.setProperty("ocsp.enable", "true");

    //Set explicit OCSP responder
    Security.setProperty("ocsp.responderURL", responderUrl);

    //Verify the trust path using specified validator (PKIX)
    PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) cpv.validate(cp, params);

    //Get the resulting Policy Tree
    PolicyNode policyTree = result.getPolicyTree();

    //Get the subject's public key
    PublicKey subjectPublicKey = result.getPublicKey();

}


    /**
     * Parses one DER-encoded certificate; a CertificateException from the factory propagates to
     * the caller.
     */
    private X509Certificate byteCertToCert509(byte[] rawCert)
            throws Exception {

        InputStream is = new ByteArrayInputStream(rawCert);
        CertificateFactory certificateFactory;
        certificateFactory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) certificateFactory.generateCertificate(is);
    }

    // Runs the OCSP query on a daemon thread and returns whatever status it has after 600 ms
    private CertificateStatus consultarOcsp(final X509Certificate certificate,
            final X509Certificate trustedRootCert) {
        // Stored in the field so the scheduled callback and the code after the wait read the same
        // task's status.
        consultaOscp = new ConsultaOscp(certificate, trustedRootCert);
        try {
            final CountDownLatch latch = new CountDownLatch(1);
            Runnable r = new Runnable() {
                public void run() {
                    // As a daemon thread, a query that never finishes does not keep the JVM from
                    // exiting.
                    Thread thread = new Thread(consultaOscp);
                    thread.setDaemon(true);
                    thread.start();

                    // The single-thread scheduler fires once. shutdown still lets that delayed
                    // task run, then lets the pool end.
                    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                    scheduler.schedule(new Runnable() {
                        public void run() {
                            LogCore.d(TAG, "se acabo el tiempo! logroResponder->" + consultaOscp.status);
                            latch.countDown();
                        }
                    }, 600, TimeUnit.MILLISECONDS);
                    scheduler.shutdown();
                }
            };

            // The starter thread returns right after scheduling; the wait itself happens on the
            // latch.
            Thread hilo = new Thread(r);
            hilo.start();

            // Blocks for the full delay even if the responder answers sooner, because only the
            // timer counts the latch down. A reply at 400 ms is returned at about 600 ms; a reply
            // at 900 ms is too late and null is returned.
            latch.await();
            // esperando a que se acabe el tiempo
            consultaOscp.cancel(true);
            return consultaOscp.status;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Wraps one OCSP request so that it can run on its own thread and be cancelled.
     */
    private class ConsultaOscp extends Task<Void> {
        X509Certificate certificate;
        X509Certificate issuerCertificate;
        /**
         * Written by the worker thread and read by the caller thread without synchronization; it
         * stays null if call throws.
         */
        public CertificateStatus status = null;

        public ConsultaOscp(X509Certificate certificate,
                X509Certificate issuerCertificate) {
            this.certificate = certificate;
            this.issuerCertificate = issuerCertificate;
        }

        @Override
        protected Void call() throws Exception {
            LogCore.d(TAG, "init ConsultaOscp");
            status = verifRevocationWithOCSP(certificate, issuerCertificate);
            LogCore.d(TAG, "endt ConsultaOscp");
            return null;
        }

        public CertificateStatus verifRevocationWithOCSP(X509Certificate certificate,
                X509Certificate issuerCertificate)
                throws Exception {
            // OCSPVerifier is built with null arguments; the client here is used only to send the
            // request and fetch the basic response.
            OcspClientBouncyCastle ocspClient = new OcspClientBouncyCastle(new OCSPVerifier(null, null));
            // May be null if the certificate names no OCSP URI.
            String urlOCSP = getOcspUrl(certificate);
            BasicOCSPResp basicOCSPResp = ocspClient.getBasicOCSPResp(certificate, issuerCertificate, urlOCSP);

            /* Get status */
            if (basicOCSPResp == null)
                throw new Exception("Error en la consulta ar servidor OCSP [" + urlOCSP + "]");

            SingleResp[] responses = basicOCSPResp.getResponses();
            // Exactly one SingleResp is required, matching the single certificate asked about;
            // zero or several are treated as an error.
            if (responses.length == 1) {
                SingleResp resp = responses[0];
                CertificateStatus status = resp.getCertStatus();

                // GOOD is a singleton constant, so identity comparison is enough; revoked and
                // unknown statuses are returned as they came.
                if (status == CertificateStatus.GOOD) {
                    return CertificateStatus.GOOD;
                } else if (status instanceof RevokedStatus) {
                    return status;
                } else if (status instanceof UnknownStatus) {
                    return status;
                } else {
                    throw new Exception("Tipo de respuesta de OCSP [" + status
                            + "] desconocido");
                }
            } else {
                throw new Exception(
                        "No se recibio ni una respuesta al consultar el OCSP para la URL ["
                                + urlOCSP + "]");
            }
        }

    }


    /**
     * Returns the first access location whose method is OCSP and whose name is a URI, or null if
     * none matches.
     */
    public String getOcspUrl(X509Certificate certificate) throws Exception {
        ASN1Primitive obj = getExtensionValue(certificate, Extension.authorityInfoAccess.getId());
        AuthorityInformationAccess authorityInformationAccess = AuthorityInformationAccess.getInstance(obj);
        AccessDescription[] accessDescriptions = authorityInformationAccess.getAccessDescriptions();
        for (AccessDescription accessDescription : accessDescriptions) {
            // Skips entries such as CA Issuers, which point to issuer certificates rather than to
            // a responder.
            boolean correctAccessMethod = accessDescription.getAccessMethod().equals(X509ObjectIdentifiers.ocspAccessMethod);
            if (!correctAccessMethod) {
                continue;
            }
            GeneralName name = accessDescription.getAccessLocation();
            if (name.getTagNo() != GeneralName.uniformResourceIdentifier) {
                continue;
            }
            // The URI is an implicitly tagged IA5String, so it is read with explicit set to false.
            DERIA5String derStr = DERIA5String.getInstance((ASN1TaggedObject) name.toASN1Primitive(), false);
            return derStr.getString();
        }
        return null;
    }

    // The extension value is an OCTET STRING wrapping the DER-encoded extension content
    private ASN1Primitive getExtensionValue(X509Certificate certificate, String oid)
            throws Exception {
        // getExtensionValue returns the DER of the outer OCTET STRING, so two reads are needed to
        // reach the AIA sequence.
        byte[] bytes = certificate.getExtensionValue(oid);
        if (bytes == null)
            return null;

        ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(bytes));
        ASN1OctetString octs = (ASN1OctetString) aIn.readObject();
        aIn = new ASN1InputStream(new ByteArrayInputStream(octs.getOctets()));
        return aIn.readObject();
    }

}
