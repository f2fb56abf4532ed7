package gob.pe.contraloria.core;

import static gob.pe.contraloria.core.EntornoVerificacion.*;
import static org.junit.jupiter.api.Assertions.*;

import gob.pe.contraloria.verify.core.CRLCore;
import gob.pe.contraloria.verify.core.CertChainCore;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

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

    private Boolean revocado(X509Certificate cert, boolean servicioActivo) throws Exception {
        return new CRLCore().isRevokedCert(cert.getEncoded(), Parametros.getRuta_temp(), new WebResouceManagerCore(), servicioActivo);
    }

    @Test
    void crlQueSoloTieneElServicioDeCache() throws Exception {
        // la descarga directa falla (404): sin servicio no se sabe, con servicio la CRL lo revoca
        assertNull(revocado(respaldo, false));
        assertEquals(Boolean.TRUE, revocado(respaldo, true));
        assertTrue(new File(Parametros.getRuta_cache() + UtilsLibCore.encodeUrlName(pki + "respaldo.crl")).exists());
    }

    @Test
    void crlCaducadaEnCacheSeDescargaDeNuevo() throws Exception {
        File enCache = new File(Parametros.getRuta_cache() + UtilsLibCore.encodeUrlName(pki + "ca.crl"));
        // una CRL ya caducada que sí revocaría al firmante
        Files.write(enCache.toPath(), crl(new Date(System.currentTimeMillis() - 60000L), firmante));
        assertFalse(new CRLCore().estaVigenteCRL(enCache));
        assertEquals(Boolean.FALSE, revocado(firmante, true));
        assertTrue(new CRLCore().estaVigenteCRL(enCache));
    }

    @Test
    void cadenaPorAiaSinEmisorAlcanzable() throws Exception {
        assertEquals(List.of(ca), CertChainCore.downloadExtraCertificates(firmante, new WebResouceManagerCore(), true));
        archivosPki.put("/pki/roto.crt", "no es un certificado".getBytes());
        for (String crt : new String[] {"roto.crt", "ausente.crt"}) {
            X509Certificate huerfano = certificado("CN=Huerfano " + crt + ",C=PE", clave(), crt, "ca.crl", false);
            List<X509Certificate> cadena = CertChainCore.downloadExtraCertificates(huerfano, new WebResouceManagerCore(), true);
            assertTrue(cadena.isEmpty());
            cadena.add(0, huerfano);
        }
        assertTrue(CertChainCore.downloadExtraCertificates(ca, new WebResouceManagerCore(), true).isEmpty());
    }
}
