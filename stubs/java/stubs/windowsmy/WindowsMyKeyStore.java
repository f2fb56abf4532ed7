/*
 * Serves Windows-MY from a PKCS#12 file; the real SunMSCAPI store reads the Windows certificate
 * store instead.
 */
package stubs.windowsmy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the "Windows-MY" key store of SunMSCAPI. load(null, null) reads the PKCS#12 file named by the
 * system property windows.my.p12 (password: windows.my.password, empty by default); without it the store is
 * empty. Keys are asked for with no password, as in the Windows store. Writing is not supported.
 */
public final class WindowsMyKeyStore extends KeyStoreSpi {

    private KeyStore almacen;
    private char[] clave;

    @Override
    public void engineLoad(InputStream stream, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        String archivo = System.getProperty("windows.my.p12");
        clave = System.getProperty("windows.my.password", "").toCharArray();
        try {
            almacen = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
        if (archivo == null) {
            almacen.load(null, null);
        } else {
            try (InputStream in = new FileInputStream(archivo)) {
                almacen.load(in, clave);
            }
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return almacen.getKey(alias, clave);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return llamar(() -> almacen.getCertificateChain(alias));
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return llamar(() -> almacen.getCertificate(alias));
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return llamar(() -> almacen.getCreationDate(alias));
    }

    @Override
    public Enumeration<String> engineAliases() {
        return llamar(() -> almacen.aliases());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return llamar(() -> almacen.containsAlias(alias));
    }

    @Override
    public int engineSize() {
        return llamar(() -> almacen.size());
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return llamar(() -> almacen.isKeyEntry(alias));
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return llamar(() -> almacen.isCertificateEntry(alias));
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return llamar(() -> almacen.getCertificateAlias(cert));
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        // This and the other write methods always throw here, whereas the real SunMSCAPI
        // Windows-MY store accepts new entries and deletions.
        throw new UnsupportedOperationException("Windows-MY stand-in is read-only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("Windows-MY stand-in is read-only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException("Windows-MY stand-in is read-only");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException("Windows-MY stand-in is read-only");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("Windows-MY stand-in is read-only");
    }

    private interface Llamada<T> {
        T ejecutar() throws KeyStoreException;
    }

    private static <T> T llamar(Llamada<T> llamada) {
        try {
            return llamada.ejecutar();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }
}
