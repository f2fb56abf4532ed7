/*
 * Builds the issuer chain of a certificate by following the caIssuers URLs in its Authority
 * Information Access extension. downloadExtraCertificates climbs one issuer at a time through
 * descargarEmisor. descargarEmisor takes each URL from getCaIssuersUrls, downloads it once through
 * UrlManagerCore, records the file in the WebResouceManagerCore registry, and searches that file
 * for a certificate named as the issuer. The registry is shared state: a URL that is already
 * registered is not downloaded again.
 */
package gob.pe.contraloria.verify.core;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import gob.pe.contraloria.core.WebResouceManagerCore;
import gob.pe.galrarel.core.UrlManagerCore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * Cadena de certificación de un certificado, descargando los emisores de su extensión AIA
 * (caIssuers) por medio de UrlManagerCore y del registro de recursos.
 */
public class CertChainCore {

	public static String TAG = "CertChainCore";

	/**
	 * Emisores desde el emisor directo hasta la raíz (autofirmada), sin el propio certificado.
	 * Nunca lanza: se detiene donde no pueda seguir y devuelve lo obtenido hasta ahí.
	 */
	public static List<X509Certificate> downloadExtraCertificates(X509Certificate cert, WebResouceManagerCore webResouceManagerCore, boolean serviceFirmaPeruActivo) {
		List<X509Certificate> cadena = new ArrayList<>();
		try {
			X509Certificate actual = cert;
			// A certificate whose subject equals its issuer is taken as the root and ends the
			// climb; the starting certificate itself is never added.
			while (!actual.getSubjectX500Principal().equals(actual.getIssuerX500Principal())) {
				X509Certificate emisor = descargarEmisor(actual, webResouceManagerCore, serviceFirmaPeruActivo);
				// A missing issuer or one already in the list stops the loop, so a cyclic chain
				// cannot loop forever.
				if (emisor == null || cadena.contains(emisor)) {
					break;
				}
				cadena.add(emisor);
				actual = emisor;
			}
		} catch (Exception e) {
			// Any exception ends the climb, and the certificates gathered so far are still
			// returned.
			LogCore.e(TAG, e);
		}
		return cadena;
	}

	private static X509Certificate descargarEmisor(X509Certificate cert, WebResouceManagerCore webResouceManagerCore, boolean serviceFirmaPeruActivo) throws Exception {
		for (String url : getCaIssuersUrls(cert)) {
			if (!webResouceManagerCore.isURLRegisted(url)) {
				// The flag chooses which UrlManagerCore download method is used.
				String pathFile = serviceFirmaPeruActivo ? UrlManagerCore.downloadURL(url) : UrlManagerCore.downloadURLNoServiceFirmaPeru(url);
				webResouceManagerCore.registerUrlResouce(url, pathFile);
			}
			String pathFile = webResouceManagerCore.getURLResouceCode(url).pathFile;
			// A URL whose registry entry has no file path is skipped in favour of the next one.
			if (pathFile == null) {
				continue;
			}
			try (InputStream is = new FileInputStream(pathFile)) {
				// el archivo puede ser DER, PEM o un paquete PKCS#7
				for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(is)) {
					X509Certificate candidato = (X509Certificate) c;
					// Matching is by name only: the first certificate in the file whose subject
					// equals cert's issuer wins.
					if (candidato.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
						return candidato;
					}
				}
			} catch (Exception e) {
				// A read or parse failure is logged, and the next URL is tried.
				LogCore.e(TAG, "No se pudo leer el emisor de ->" + url);
			}
		}
		return null;
	}

	private static List<String> getCaIssuersUrls(X509Certificate cert) throws Exception {
		List<String> urls = new ArrayList<>();
		// getExtensionValue returns the value wrapped in an OCTET STRING, which
		// parseExtensionValue removes; without the extension the list is empty.
		byte[] extension = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
		if (extension == null) {
			return urls;
		}
		AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extension));
		for (AccessDescription ad : aia.getAccessDescriptions()) {
			// Only caIssuers entries given as URIs are kept; OCSP entries and other name forms are
			// skipped.
			if (AccessDescription.id_ad_caIssuers.equals(ad.getAccessMethod())
					&& ad.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
				urls.add(DERIA5String.getInstance(ad.getAccessLocation().getName()).getString());
			}
		}
		return urls;
	}
}
