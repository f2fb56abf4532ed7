/*
 * Every static field is filled by crearPki on the first call to preparar and then shared by the
 * verification tests. Later calls only point the config XML at the local services again and
 * rewrite the cached TSL. The public builders certificado and crl read ca, claveCA and pki, so
 * they work only after preparar has run. Tests can put new paths into archivosPki at run time to
 * change what the local server answers. The PDF helpers write signed, altered, unsigned or non-PDF
 * files for the verifiers.
 */
package gob.pe.contraloria.core;

import com.sun.net.httpserver.HttpServer;

import gob.pe.galrarel.views.FxScreens;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.w3c.dom.Document;

import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.utils.UtilsLibCore;
import stubs.ServicioCacheFirmaPeru;

/**
 * Entorno de las pruebas de verificación, hecho una vez por JVM: una CA con su CRL y su TSL,
 * certificados de firmante (vigente, revocado, y uno cuya CRL solo tiene el servicio de caché)
 * servidos por un HttpServer en 127.0.0.1, el stand-in del servicio de caché y el XML de
 * configuración que apunta a él. Las direcciones de fuera van a un proxy cerrado de esta máquina.
 */
public final class EntornoVerificacion {

    /**
     * Used as the key under which the TSL is written into the local cache.
     */
    public static final String URL_TSL = "https://iofe.indecopi.gob.pe/TSL/tsl-pe.xml";

    /**
     * These fields are set by crearPki. A null ca means the PKI has not been built yet.
     */
    public static KeyPair claveCA, claveFirmante, claveRevocado, claveRespaldo;
    public static X509Certificate ca, firmante, revocado, respaldo;
    /**
     * crl revokes revocado and respaldo. tsl lists only ca.
     */
    public static byte[] crl, tsl;
    /**
     * pki is the base URL of the local file server, ending in /pki/. servicio is the base URL of
     * the cache service, including its CONTEXTO.
     */
    public static String pki, servicio;
    public static File carpetaServicio;
    /**
     * Keyed by the full request path, for example /pki/ca.crl. It is read on the server's thread
     * while tests write to it, hence the concurrent map.
     */
    public static final Map<String, byte[]> archivosPki = new ConcurrentHashMap<>();

    /**
     * Synchronized, so concurrent callers see a single PKI and a single proxy setting.
     */
    public static synchronized void preparar() throws Exception {
        // registra la aplicación y deja un XML de configuración, como las pruebas de pantallas
        FxScreens.start();
        if (ca == null) {
            crearPki();
            ServerSocket cerrado = new ServerSocket(0);
            cerrado.close();
            for (String p : new String[] {"http", "https"}) {
                System.setProperty(p + ".proxyHost", "127.0.0.1");
                System.setProperty(p + ".proxyPort", "" + cerrado.getLocalPort());
            }
        }
        // The config edit and the TSL write run on every call, not only the first. A config
        // rewritten between tests is thus pointed here again.
        File config = new File(Parametros.getRuta_configXml());
        // la configuración apunta la TSL y el servicio de caché aquí
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config);
        // A missing tag is created under the root, then the first element of that name gets the
        // value. An existing element is overwritten rather than duplicated.
        for (String[] nodo : new String[][] {{"URL_TSL", URL_TSL}, {"URL_SERVICE_CACHE", servicio}}) {
            if (doc.getElementsByTagName(nodo[0]).getLength() == 0) {
                doc.getDocumentElement().appendChild(doc.createElement(nodo[0]));
            }
            doc.getElementsByTagName(nodo[0]).item(0).setTextContent(nodo[1]);
        }
        // The DOM is serialised back over the same file.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(config));
        File cache = new File(Parametros.getRuta_cache());
        cache.mkdirs();
        // The TSL goes into the cache folder under the encoded URL name. mkdirs is called first
        // because the folder may not exist.
        Files.write(new File(cache, UtilsLibCore.encodeUrlName(URL_TSL)).toPath(), tsl);
    }

    /**
     * Order matters. pki must be set before certificado writes it into the AIA and CRL URLs, and
     * ca and claveCA must exist before the signer certificates and the CRL, which take their
     * issuer name and signing key from them.
     */
    private static void crearPki() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pki/", ex -> {
            byte[] datos = archivosPki.get(ex.getRequestURI().getPath());
            // An unknown path gets 404 with length -1, meaning no body. A known path gets 200 with
            // its exact length.
            ex.sendResponseHeaders(datos == null ? 404 : 200, datos == null ? -1 : datos.length);
            if (datos != null) {
                ex.getResponseBody().write(datos);
            }
            ex.close();
        });
        server.start();
        // Port 0 asks the system for a free port, and the real port is read back from getAddress.
        pki = "http://127.0.0.1:" + server.getAddress().getPort() + "/pki/";
        carpetaServicio = Files.createTempDirectory("servicio-cache").toFile();
        // The cache service answers from files in carpetaServicio, which guardarEnServicio fills.
        HttpServer cache = ServicioCacheFirmaPeru.iniciar(0, carpetaServicio);
        servicio = "http://127.0.0.1:" + cache.getAddress().getPort() + ServicioCacheFirmaPeru.CONTEXTO;

        claveCA = clave();
        ca = certificado("CN=CA Prueba,O=Prueba,C=PE", claveCA, null, null, true);
        claveFirmante = clave();
        firmante = certificado("CN=Firmante Prueba,C=PE", claveFirmante, "ca.crt", "ca.crl", false);
        claveRevocado = clave();
        revocado = certificado("CN=Revocado Prueba,C=PE", claveRevocado, "ca.crt", "ca.crl", false);
        claveRespaldo = clave();
        respaldo = certificado("CN=Respaldo Prueba,C=PE", claveRespaldo, "ca.crt", "respaldo.crl", false);
        // The CRL stays in force for one day (86400000 ms) and lists revocado and respaldo but not
        // firmante.
        crl = crl(new Date(System.currentTimeMillis() + 86400000L), revocado, respaldo);
        tsl = tsl(ca);
        // Only ca.crt and ca.crl are served directly. respaldo's CRL path therefore answers 404
        // here.
        archivosPki.put("/pki/ca.crt", ca.getEncoded());
        archivosPki.put("/pki/ca.crl", crl);
        // respaldo.crl no está en el servidor directo: solo el servicio de caché la tiene
        guardarEnServicio(pki + "respaldo.crl", crl);
    }

    /**
     * Names the file with UtilsLibCore.encodeUrlName of the full URL, the same naming that
     * preparar uses for the local cache, so the service can answer for that URL.
     */
    public static void guardarEnServicio(String url, byte[] datos) throws Exception {
        Files.write(new File(carpetaServicio, UtilsLibCore.encodeUrlName(url)).toPath(), datos);
    }

    public static KeyPair clave() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /**
     * Starts at the current time in milliseconds and is incremented for each certificate. Every
     * certificate therefore gets its own serial, which is what CRL entries match on.
     * RevocacionYCadenaTest also draws from it.
     */
    static long serie = System.currentTimeMillis();

    public static X509Certificate certificado(String dn, KeyPair clave, String crtNombre, String crlNombre, boolean esCA) throws Exception {
        // The default validity runs from one day ago to 365 days ahead.
        return certificado(dn, clave, crtNombre, crlNombre, esCA, -1, 365);
    }

    /** Vigente de hoy+desde a hoy+hasta días. */
    public static X509Certificate certificado(String dn, KeyPair clave, String crtNombre, String crlNombre, boolean esCA, int desde, int hasta) throws Exception {
        // Only a CA certificate names itself as issuer and signs with its own key. Every other
        // certificate takes ca's subject as issuer and is signed with claveCA, so a null ca throws
        // NullPointerException here. For example, desde -1 sets notBefore 86400000 ms before now.
        X500Name emisor = esCA ? new X500Name(dn) : X500Name.getInstance(ca.getSubjectX500Principal().getEncoded());
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(emisor, BigInteger.valueOf(serie++),
                new Date(System.currentTimeMillis() + desde * 86400000L), new Date(System.currentTimeMillis() + hasta * 86400000L),
                new X500Name(dn), clave.getPublic());
        // Critical basicConstraints whose cA flag is esCA.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(esCA));
        if (!esCA) {
            // A non-CA certificate gets a caIssuers URL of pki+crtNombre and one CRL distribution
            // point at pki+crlNombre. Whether archivosPki holds those paths decides what the
            // verifiers find.
            b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_caIssuers,
                    new GeneralName(GeneralName.uniformResourceIdentifier, pki + crtNombre)));
            b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(
                    new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, pki + crlNombre))), null, null)}));
        }
        ContentSigner firmador = new JcaContentSignerBuilder("SHA256withRSA").build((esCA ? clave : claveCA).getPrivate());
        return new JcaX509CertificateConverter().getCertificate(b.build(firmador));
    }

    /** CRL de la CA, vigente hasta nextUpdate, que revoca los certificados dados. */
    public static byte[] crl(Date nextUpdate, X509Certificate... revocados) throws Exception {
        // thisUpdate is one hour (3600000 ms) in the past, so the CRL is already in effect when
        // read. Each listed certificate is revoked now with reason keyCompromise. With no
        // arguments the CRL revokes nothing.
        Date ahora = new Date();
        X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), new Date(ahora.getTime() - 3600000L));
        b.setNextUpdate(nextUpdate);
        for (X509Certificate c : revocados) {
            b.addCRLEntry(c.getSerialNumber(), ahora, CRLReason.keyCompromise);
        }
        return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(claveCA.getPrivate())).getEncoded();
    }

    /** Lista de confianza ETSI mínima con los certificados dados (base64 partido en líneas). */
    public static byte[] tsl(X509Certificate... certs) throws Exception {
        // Each certificate becomes its own TrustServiceProvider, holding only its DER bytes
        // encoded with the MIME Base64 encoder.
        StringBuilder sb = new StringBuilder("<TrustServiceStatusList xmlns=\"http://uri.etsi.org/02231/v2#\"><TrustServiceProviderList>");
        for (X509Certificate c : certs) {
            sb.append("<TrustServiceProvider><TSPServices><TSPService><ServiceInformation><ServiceDigitalIdentity><DigitalId><X509Certificate>")
                    .append(Base64.getMimeEncoder().encodeToString(c.getEncoded()))
                    .append("</X509Certificate></DigitalId></ServiceDigitalIdentity></ServiceInformation></TSPService></TSPServices></TrustServiceProvider>");
        }
        return sb.append("</TrustServiceProviderList></TrustServiceStatusList>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** PDF de una página firmado (PKCS#7 detached, SHA-256) de forma incremental con PDFBox y BC. */
    public static File pdfFirmado(File destino, KeyPair clave, X509Certificate cert) throws Exception {
        return pdfFirmado(destino, clave, cert, Calendar.getInstance());
    }

    /** Sin fecha, la firma no lleva /M. */
    public static File pdfFirmado(File destino, KeyPair clave, X509Certificate cert, Calendar fecha) throws Exception {
        // An unsigned page titled ORIGINAL is saved first, then reloaded and signed incrementally.
        // The signed byte range therefore contains the title that pdfAlterado later changes.
        ByteArrayOutputStream original = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.getDocumentInformation().setTitle("ORIGINAL");
            doc.save(original);
        }
        try (PDDocument doc = PDDocument.load(original.toByteArray())) {
            PDSignature sig = new PDSignature();
            sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            sig.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            sig.setReason("Prueba");
            sig.setLocation("Lima");
            sig.setSignDate(fecha);
            // PDFBox passes in the bytes covered by the signature. generate with false leaves the
            // content out of the CMS, so /Contents holds only the signature and the signer
            // certificate. Checked exceptions are wrapped because the callback may throw only
            // IOException.
            doc.addSignature(sig, contenido -> {
                try {
                    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                    gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(clave.getPrivate()), cert));
                    gen.addCertificates(new JcaCertStore(List.of(cert)));
                    return gen.generate(new CMSProcessableByteArray(contenido.readAllBytes()), false).getEncoded();
                } catch (Exception e) {
                    throw new java.io.IOException(e);
                }
            });
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(destino)) {
                // The incremental save writes the loaded bytes plus the signature revision into
                // destino.
                doc.saveIncremental(fos);
            }
        }
        return destino;
    }

    /** El mismo PDF con un byte firmado cambiado (el título "ORIGINAL" pasa a "ALTERADO"). */
    public static File pdfAlterado(File firmado, File destino) throws Exception {
        // ISO-8859-1 maps each byte to one char and back. "ORIGINAL" and "ALTERADO" both have
        // eight letters, so offsets and the byte range stay valid while the signed digest no
        // longer matches.
        String texto = new String(Files.readAllBytes(firmado.toPath()), StandardCharsets.ISO_8859_1);
        Files.write(destino.toPath(), texto.replace("ORIGINAL", "ALTERADO").getBytes(StandardCharsets.ISO_8859_1));
        return destino;
    }

    /**
     * A single blank page with no signature field.
     */
    public static File pdfSinFirmas(File destino) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(destino);
        }
        return destino;
    }

    /**
     * Plain text in the given file, for inputs that must be rejected as not a PDF.
     */
    public static File noPdf(File destino) throws Exception {
        Files.writeString(destino.toPath(), "esto no es un pdf");
        return destino;
    }

    /**
     * An existing destino is replaced.
     */
    public static void copiar(File origen, File destino) throws Exception {
        Files.copy(origen.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
