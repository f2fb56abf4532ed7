package gob.pe.contraloria.verify.core;

import java.io.File;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Lista de confianza (TSL, ETSI TS 119 612): los certificados X509Certificate de sus servicios,
 * guardados como texto base64.
 */
public class TSLCore {

	private final Set<String> certificadosTSL = new HashSet<>();

	public TSLCore(String tslFilePath) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// no se resuelven entidades externas
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(new File(tslFilePath));
		NodeList nodos = doc.getElementsByTagNameNS("*", "X509Certificate");
		for (int i = 0; i < nodos.getLength(); i++) {
			certificadosTSL.add(nodos.item(i).getTextContent().replaceAll("\\s", ""));
		}
	}

	/**
	 * true cuando el certificado (DER) figura en la TSL.
	 */
	public boolean findCertificateInTSL(byte[] derCert) {
		return certificadosTSL.contains(Base64.getEncoder().encodeToString(derCert));
	}
}
