package pe.gob.galrarel.firma.pe;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import gob.pe.galrarel.utils.UtilCore;
import pe.gob.galrarel.firma.pe.bean.Parametros;
import stubs.windowsmy.WindowsMyProvider;

/**
 * Configuración, almacén de certificados y PDFs que los tests hacen al vuelo.
 */
public final class Entorno {

    public static final String FIRMANTE = "firmante";
    public static final String SIN_NO_REPUDIO = "sin no repudio";

    private Entorno() {
    }

    /** Carpeta de configuración nueva, copiada de la plantilla firmaPe/. */
    public static void instalarConfiguracion() throws Exception {
        Parametros.registrar_app("firma.peru.desktop", ".firma-peru-desktop");
        UtilCore.deleteFolder(Parametros.getRuta_configuracion());
        UtilCore.copyDirectoryJavaNIO(Paths.get("firmaPe"), Paths.get(Parametros.getRuta_configuracion()));
    }

    /**
     * Almacén "Windows-MY" del stand-in con un certificado con no repudio y otro sin él.
     */
    public static void instalarAlmacen(Path carpeta) throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(null, null);
        agregar(p12, FIRMANTE, "PEREZ RAMOS Juan Carlos FAU 20000000001 soft", KeyUsage.nonRepudiation | KeyUsage.digitalSignature);
        agregar(p12, SIN_NO_REPUDIO, "Otra Persona", KeyUsage.digitalSignature);
        File archivo = carpeta.resolve("windows-my.p12").toFile();
        try (FileOutputStream out = new FileOutputStream(archivo)) {
            p12.store(out, new char[0]);
        }
        System.setProperty("windows.my.p12", archivo.getPath());
        if (Security.getProvider("SunMSCAPI") == null) {
            Security.addProvider(new WindowsMyProvider());
        }
    }

    private static void agregar(KeyStore p12, String alias, String cn, int usos) throws Exception {
        KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
        generador.initialize(2048);
        KeyPair par = generador.generateKeyPair();
        X500Name nombre = new X500Name("CN=" + cn + ", C=PE");
        Date desde = new Date(System.currentTimeMillis() - 86_400_000L);
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(nombre, BigInteger.valueOf(System.nanoTime()), desde,
                new Date(desde.getTime() + 365 * 86_400_000L), nombre, par.getPublic())
                .addExtension(Extension.keyUsage, true, new KeyUsage(usos))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(par.getPrivate()));
        X509Certificate certificado = new JcaX509CertificateConverter().getCertificate(holder);
        p12.setKeyEntry(alias, par.getPrivate(), new char[0], new X509Certificate[] {certificado});
    }

    /** PDF de páginas A4 con la rotación dada. */
    public static File pdf(Path carpeta, String nombre, int paginas, int rotacion) throws IOException {
        File archivo = carpeta.resolve(nombre).toFile();
        try (PDDocument documento = new PDDocument()) {
            for (int i = 0; i < paginas; i++) {
                PDPage pagina = new PDPage(PDRectangle.A4);
                pagina.setRotation(rotacion);
                documento.addPage(pagina);
            }
            documento.save(archivo);
        }
        return archivo;
    }

    /**
     * Comprueba con BouncyCastle cada firma del PDF contra los bytes que cubre y las devuelve.
     */
    public static List<PDSignature> firmasValidas(File pdf) throws Exception {
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        try (PDDocument documento = PDDocument.load(bytes)) {
            List<PDSignature> firmas = documento.getSignatureDictionaries();
            for (PDSignature firma : firmas) {
                CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(firma.getSignedContent(bytes)), firma.getContents(bytes));
                SignerInformation firmante = cms.getSignerInfos().getSigners().iterator().next();
                X509CertificateHolder certificado = (X509CertificateHolder) cms.getCertificates().getMatches(firmante.getSID()).iterator().next();
                assertTrue(firmante.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificado)), firma.getName());
            }
            return firmas;
        }
    }
}
