/*
 * Exercises CRLCore, OSCPCore and CertChainCore against the local PKI from preparar. revocado
 * wraps isRevokedCert, where TRUE means revoked, FALSE not revoked, and null is what the tests
 * expect when no answer can be had. CRL tests steer the outcome by changing archivosPki or the
 * cache folder. The OCSP test runs its own responder on a free port.
 */
package gob.pe.contraloria.core;

import static gob.pe.contraloria.core.EntornoVerificacion.*;
import static org.junit.jupiter.api.Assertions.*;

import gob.pe.contraloria.verify.core.CRLCore;
import gob.pe.contraloria.verify.core.CertChainCore;
import gob.pe.galrarel.verify.core.OSCPCore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.utils.UtilsLibCore;

/**
 * Reglas de la ruta de certificación: CRL por UrlManagerCore (descarga directa, luego el servicio
 * de caché), CRL caducada en caché, cadena por AIA que nunca lanza.
 */
class RevocacionYCadenaTest {

    @BeforeEach
    void entorno() throws Exception {
        preparar();
    }

    /**
     * Passes the encoded certificate, the temp folder from Parametros, a new WebResouceManagerCore
     * on each call, and whether the cache service may be asked.
     */
    private Boolean revocado(X509Certificate cert, boolean servicioActivo) throws Exception {
        return new CRLCore().isRevokedCert(cert.getEncoded(), Parametros.getRuta_temp(), new WebResouceManagerCore(), servicioActivo);
    }

    @Test
    void crlQueSoloTieneElServicioDeCache() throws Exception {
        // la descarga directa falla (404): sin servicio no se sabe, con servicio la CRL lo revoca
        assertNull(revocado(respaldo, false));
        // With the service allowed, the CRL from the service lists respaldo. A copy is then left
        // in the local cache under the encoded URL.
        assertEquals(Boolean.TRUE, revocado(respaldo, true));
        assertTrue(new File(Parametros.getRuta_cache() + UtilsLibCore.encodeUrlName(pki + "respaldo.crl")).exists());
    }

    @Test
    void crlCaducadaEnCacheSeDescargaDeNuevo() throws Exception {
        // Named like the encoded URL pki+ca.crl, so the CRL core finds it in the cache.
        File enCache = new File(Parametros.getRuta_cache() + UtilsLibCore.encodeUrlName(pki + "ca.crl"));
        // una CRL ya caducada que sí revocaría al firmante
        Files.write(enCache.toPath(), crl(new Date(System.currentTimeMillis() - 60000L), firmante));
        // The planted CRL expired a minute ago and lists firmante. FALSE shows it was not used,
        // and estaVigenteCRL turning true shows the cache file was replaced by the served CRL,
        // which is in force for a day.
        assertFalse(new CRLCore().estaVigenteCRL(enCache));
        assertEquals(Boolean.FALSE, revocado(firmante, true));
        assertTrue(new CRLCore().estaVigenteCRL(enCache));
    }

    @Test
    void crlCaducadaNoDecide() throws Exception {
        // el punto de distribución sirve una CRL que ya caducó y no lista al certificado
        archivosPki.put("/pki/caducada.crl", crl(new Date(System.currentTimeMillis() - 60000L)));
        assertNull(revocado(certificado("CN=Caducada Prueba,C=PE", clave(), "ca.crt", "caducada.crl", false), false));
    }

    /**
     * Takes the issuer name from emisor and a serial from the shared counter. The certificate is
     * valid from now for one day, has exactly one non-critical extension, and is signed by
     * firmador, so any issuer and key can be used, unlike certificado.
     */
    private static X509Certificate emitido(X509Certificate emisor, ContentSigner firmador, String dn, PublicKey clave, ASN1ObjectIdentifier extension, ASN1Encodable valor) throws Exception {
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(emisor, BigInteger.valueOf(serie++), new Date(), new Date(System.currentTimeMillis() + 86400000L), new X500Name(dn), clave);
        return new JcaX509CertificateConverter().getCertificate(b.addExtension(extension, false, valor).build(firmador));
    }

    @Test
    void ocspConCaIntermedia() throws Exception {
        KeyPair claveIntermedia = clave(), claveRespondedor = clave();
        X509Certificate intermedia = certificado("CN=Intermedia Prueba,C=PE", claveIntermedia, "ca.crt", "ca.crl", false);
        ContentSigner firmadorIntermedia = new JcaContentSignerBuilder("SHA256withRSA").build(claveIntermedia.getPrivate());
        // The responder certificate is issued by the intermediate with only the OCSP signing
        // purpose. It is sent inside each response so the client can tie the signature back to the
        // intermediate.
        X509CertificateHolder respondedor = new JcaX509CertificateHolder(emitido(intermedia, firmadorIntermedia, "CN=OCSP Intermedia,C=PE",
                claveRespondedor.getPublic(), Extension.extendedKeyUsage, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning)));
        // el respondedor de la intermedia revoca lo que ella emitió y no conoce lo demás
        HttpServer ocsp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ocsp.createContext("/", ex -> {
            try {
                // Only the first request entry is read. Its status is REVOKED when its issuer
                // hashes match the intermediate and UNKNOWN otherwise. Any parse or build failure
                // answers 500.
                CertificateID id = new OCSPReq(ex.getRequestBody().readAllBytes()).getRequestList()[0].getCertID();
                BasicOCSPRespBuilder respuesta = new BasicOCSPRespBuilder(new RespID(respondedor.getSubject()));
                respuesta.addResponse(id, id.matchesIssuer(new JcaX509CertificateHolder(intermedia), new JcaDigestCalculatorProviderBuilder().build())
                        ? new RevokedStatus(new Date(), CRLReason.keyCompromise) : new UnknownStatus());
                byte[] datos = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, respuesta.build(
                        new JcaContentSignerBuilder("SHA256withRSA").build(claveRespondedor.getPrivate()), new X509CertificateHolder[] {respondedor}, new Date())).getEncoded();
                ex.getResponseHeaders().add("Content-Type", "application/ocsp-response");
                ex.sendResponseHeaders(200, datos.length);
                ex.getResponseBody().write(datos);
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
        ocsp.start();
        // The certificate carries only an OCSP access URL to the local responder and no CRL point,
        // so its status can come only from OCSP.
        X509Certificate cert = emitido(intermedia, firmadorIntermedia, "CN=Ocsp Prueba,C=PE", clave().getPublic(), Extension.authorityInfoAccess,
                new AuthorityInformationAccess(X509ObjectIdentifiers.ocspAccessMethod, new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:" + ocsp.getAddress().getPort() + "/")));
        // Leaf first, then the intermediate, then the root.
        Certificate[] cadena = {cert, intermedia, ca};
        // la consulta tiene 600 ms: la primera solo carga las clases
        new OSCPCore().verifyRevocatedCert(cert, cadena);
        assertEquals(Boolean.TRUE, new OSCPCore().verifyRevocatedCert(cert, cadena));
        ocsp.stop(0);
    }

    @Test
    void cadenaPorAiaSinEmisorAlcanzable() throws Exception {
        // firmante's caIssuers URL points at ca.crt, which is served directly, so exactly ca comes
        // back.
        assertEquals(List.of(ca), CertChainCore.downloadExtraCertificates(firmante, new WebResouceManagerCore(), true));
        archivosPki.put("/pki/roto.crt", "no es un certificado".getBytes());
        // roto.crt is served bytes that are not a certificate, and ausente.crt is not served at
        // all (404). Both must give an empty list without throwing. The add at index 0 also shows
        // the returned list can be modified.
        for (String crt : new String[] {"roto.crt", "ausente.crt"}) {
            X509Certificate huerfano = certificado("CN=Huerfano " + crt + ",C=PE", clave(), crt, "ca.crl", false);
            List<X509Certificate> cadena = CertChainCore.downloadExtraCertificates(huerfano, new WebResouceManagerCore(), true);
            assertTrue(cadena.isEmpty());
            cadena.add(0, huerfano);
        }
        // ca was built with esCA true and so has no AIA extension, which leaves nothing to
        // download.
        assertTrue(CertChainCore.downloadExtraCertificates(ca, new WebResouceManagerCore(), true).isEmpty());
    }
}
