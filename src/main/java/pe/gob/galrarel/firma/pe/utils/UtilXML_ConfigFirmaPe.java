/*
 * Each call reads the configuration XML into a fresh DOM from Parametros.getRuta_configXml(),
 * changes the tree, and guardarConfig writes it back over the same file. Signatures are matched by
 * their id attribute. Adding appends a FIRMA under the first FIRMAS element, editing overwrites
 * attributes in place, and deleting removes the element. Editing or deleting an unknown id leaves
 * the file untouched. Parametros must have its folder registered before any call.
 */
package pe.gob.galrarel.firma.pe.utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pe.gob.galrarel.firma.pe.bean.BeanFirmaXML;
import pe.gob.galrarel.firma.pe.bean.Parametros;

/**
 * Firmas definidas en CONFIG_FIRMA_PERU.xml: un elemento FIRMA por firma dentro de FIRMAS, con sus datos como
 * atributos (id, name, tipo_firma, motivo, imagen, pos_firma_x, ...). Los ids hasta 100 son las firmas propias
 * de la aplicación.
 */
public class UtilXML_ConfigFirmaPe {

    /**
     * Devuelve id -> (atributo -> valor) de cada firma.
     */
    public HashMap<String, HashMap> leerXMLFirmas() throws SAXException, ParserConfigurationException, IOException {
        // Values are the attribute maps built by atributos, keyed by id. If two FIRMA elements
        // share an id, only the later one is kept.
        HashMap<String, HashMap> firmas = new HashMap<>();
        NodeList nodos = leerConfig().getElementsByTagName("FIRMA");
        for (int i = 0; i < nodos.getLength(); i++) {
            Element firma = (Element) nodos.item(i);
            firmas.put(firma.getAttribute("id"), atributos(firma));
        }
        return firmas;
    }

    /**
     * Appends without checking the id. Adding an existing id creates a duplicate: editarFirmas and
     * eliminarFirmas reach only its first copy, while leerXMLFirmas keeps the last.
     */
    public void agregarFirmas(BeanFirmaXML beanFirmaXML) throws TransformerException, ParserConfigurationException, SAXException, IOException {
        Document doc = leerConfig();
        Element firma = doc.createElement("FIRMA");
        escribirAtributos(firma, beanFirmaXML);
        // Requires a FIRMAS element. Without one, item(0) is null and the append throws
        // NullPointerException before anything is saved.
        doc.getElementsByTagName("FIRMAS").item(0).appendChild(firma);
        guardarConfig(doc);
    }

    /**
     * Rewrites the fourteen attributes of escribirAtributos on the found element. Any other
     * attribute on it stays as it was.
     */
    public void editarFirmas(BeanFirmaXML beanFirmaXML) throws TransformerException, ParserConfigurationException, SAXException, IOException {
        Document doc = leerConfig();
        Element firma = buscarFirma(doc, beanFirmaXML.getId());
        // An unknown id returns silently without writing the file.
        if (firma != null) {
            escribirAtributos(firma, beanFirmaXML);
            guardarConfig(doc);
        }
    }

    public void eliminarFirmas(String id) throws TransformerException, ParserConfigurationException, SAXException, IOException {
        Document doc = leerConfig();
        Element firma = buscarFirma(doc, id);
        if (firma != null) {
            // Removes the element from whatever parent holds it, which need not be FIRMAS.
            firma.getParentNode().removeChild(firma);
            guardarConfig(doc);
        }
    }

    /**
     * Linear scan in document order that returns the first element whose id equals the argument
     * exactly, or null.
     */
    private static Element buscarFirma(Document doc, String id) {
        NodeList nodos = doc.getElementsByTagName("FIRMA");
        for (int i = 0; i < nodos.getLength(); i++) {
            // A null id matches nothing, since equals(null) is false.
            if (((Element) nodos.item(i)).getAttribute("id").equals(id)) {
                return (Element) nodos.item(i);
            }
        }
        return null;
    }

    /**
     * Copies the bean's fields one to one. textoMotivo is not written.
     */
    private static void escribirAtributos(Element firma, BeanFirmaXML b) {
        firma.setAttribute("id", b.getId());
        firma.setAttribute("name", b.getName());
        firma.setAttribute("tipo_firma", b.getTipo_firma());
        firma.setAttribute("motivo", b.getMotivo());
        firma.setAttribute("imagen", b.getImagen());
        firma.setAttribute("pos_firma_x", b.getPos_firma_x());
        firma.setAttribute("pos_firma_y", b.getPos_firma_y());
        firma.setAttribute("ancho_firma", b.getAncho_firma());
        firma.setAttribute("alto_firma", b.getAlto_firma());
        firma.setAttribute("tamano_texto", b.getTamano_texto());
        firma.setAttribute("numero_letras", b.getNumero_letras());
        firma.setAttribute("formato_fecha", b.getFormato_fecha());
        firma.setAttribute("sufijo_doc_firmado", b.getSufijo_doc_firmado());
        firma.setAttribute("firma_visible", b.getFirma_visible());
    }

    /**
     * Package-private. Copies every attribute of the element, including ones that
     * escribirAtributos does not write.
     */
    static HashMap<String, String> atributos(Element elemento) {
        HashMap<String, String> datos = new HashMap<>();
        NamedNodeMap atributos = elemento.getAttributes();
        for (int i = 0; i < atributos.getLength(); i++) {
            datos.put(atributos.item(i).getNodeName(), atributos.item(i).getNodeValue());
        }
        return datos;
    }

    /**
     * Lee CONFIG_FIRMA_PERU.xml sin resolver entidades externas.
     */
    public static Document leerConfig() throws SAXException, ParserConfigurationException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Rejecting any DOCTYPE keeps the parser from reading external entities. A configuration
        // file that has a DOCTYPE fails with SAXException.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // The file is parsed again on every call, so hand edits made between calls are picked up.
        return factory.newDocumentBuilder().parse(new File(Parametros.getRuta_configXml()));
    }

    /**
     * Escribe CONFIG_FIRMA_PERU.xml sangrado; se quitan antes los espacios entre elementos para que no se
     * acumulen líneas en blanco.
     */
    public static void guardarConfig(Document doc) throws TransformerException {
        try {
            // Matches whitespace-only text anywhere in the document, including inside elements
            // that hold only spaces, not just between tags.
            NodeList vacios = (NodeList) XPathFactory.newInstance().newXPath()
                    .evaluate("//text()[normalize-space()='']", doc, XPathConstants.NODESET);
            for (int i = 0; i < vacios.getLength(); i++) {
                Node vacio = vacios.item(i);
                vacio.getParentNode().removeChild(vacio);
            }
        } catch (XPathExpressionException e) {
            // Wraps the XPath error so callers handle a single TransformerException type.
            throw new TransformerException(e);
        }
        TransformerFactory factory = TransformerFactory.newInstance();
        // Restricts access to external DTDs while writing.
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Sets four spaces per level through the Apache output key, which INDENT alone does not
        // fix.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        // Writes to the same path it was read from, replacing the file's whole content.
        transformer.transform(new DOMSource(doc), new StreamResult(new File(Parametros.getRuta_configXml())));
    }
}
