package gob.pe.contraloria.core;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Lectura del XML de configuración.
 */
public class XmlCore {

    /**
     * Dirección de la TSL: el texto del elemento URL_TSL.
     */
    public static String readTSLUrl(String xmlConfigPath) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // no se resuelven entidades externas
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(new File(xmlConfigPath));
        return doc.getElementsByTagName("URL_TSL").item(0).getTextContent().trim();
    }
}
