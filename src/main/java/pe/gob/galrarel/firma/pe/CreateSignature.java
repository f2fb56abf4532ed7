/*
 * Lists signing certificates from the Windows user store and signs PDFs with them. firmarDoc
 * checks the parameters, picks the signature profile with buscarFirma, and takes the reason text
 * from the active language file. It then loads the key and chain and registers a signature whose
 * CMS bytes firmarCMS produces when PDFBox saves. It can also draw seals through ponerSellos,
 * rectanguloEnPagina and crearSello, and it writes the result after the document is closed.
 * obtieneParametrosPDF reports page geometry, and the language methods read or rewrite which
 * IDIOMA entry is active, which later signatures then use.
 */
package pe.gob.galrarel.firma.pe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.Matrix;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pe.gob.galrarel.firma.pe.bean.BeanCertificado;
import pe.gob.galrarel.firma.pe.bean.BeanParametrosFirma;
import pe.gob.galrarel.firma.pe.bean.BeanParametrosPaginaPDF;
import pe.gob.galrarel.firma.pe.bean.BeanResultadoFirma;
import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.utils.FaltaPropiedadException;
import pe.gob.galrarel.firma.pe.utils.UtilXML_ConfigFirmaPe;
import pe.gob.galrarel.firma.pe.utils.UtilXML_ConfigIdioma;

/**
 * Fachada de la librería: certificados del almacén del usuario, firma de PDFs, datos de páginas e idiomas.
 * <p>
 * La firma es CMS/PKCS#7 separada con SHA-256 y la cadena del firmante, agregada como revisión incremental
 * del PDF (las firmas anteriores siguen válidas), sin sello de tiempo. El sello visible (logo de la firma,
 * CN del firmante, motivo en el idioma activo y fecha) se dibuja con el tamaño y en la posición de la firma de
 * CONFIG_FIRMA_PERU.xml, o en la posición dada, medida desde la esquina superior izquierda de la página tal
 * como se ve. El documento firmado es &lt;carpeta del destino&gt;/&lt;nombre&gt;[F].pdf.
 */
public class CreateSignature {

    private static final Logger LOGGER = Logger.getLogger("pe.gob.galrarel.firma.pe");

    /** El almacén de certificados del usuario de Windows. */
    private static final String ALMACEN = "Windows-MY";
    /**
     * SunMSCAPI comes with Windows JDKs; on other systems KeyStore.getInstance throws
     * NoSuchProviderException.
     */
    private static final String PROVEEDOR = "SunMSCAPI";

    /**
     * Certificados con clave privada del almacén; con el filtro "NO_REPUDIO" solo los que tienen el uso de
     * clave de no repudio.
     */
    public static ArrayList<BeanCertificado> obtenerCertificados(String filtro) throws KeyStoreException,
            NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore almacen = abrirAlmacen();
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
        ArrayList<BeanCertificado> lista = new ArrayList<>();
        for (String alias : Collections.list(almacen.aliases())) {
            Certificate certificado = almacen.getCertificate(alias);
            // Certificate-only entries cannot sign, so only entries that hold a private key and an
            // X.509 certificate are listed.
            if (!almacen.isKeyEntry(alias) || !(certificado instanceof X509Certificate)) {
                continue;
            }
            X509Certificate x509 = (X509Certificate) certificado;
            // Any other filter value, including null, keeps every key entry.
            if ("NO_REPUDIO".equals(filtro) && !tieneNoRepudio(x509)) {
                continue;
            }
            BeanCertificado bean = new BeanCertificado();
            bean.setAlias(alias);
            bean.setCN(obtenerCN(x509));
            // Dates use the JVM default time zone and only day precision.
            bean.setFechaEmision(formato.format(x509.getNotBefore()));
            bean.setFechaExpiracion(formato.format(x509.getNotAfter()));
            lista.add(bean);
        }
        return lista;
    }

    /**
     * Firma el PDF. Un certificado que no está en el almacén o sin no repudio da estado false con el motivo
     * en el mensaje, y no se escribe nada.
     */
    public static BeanResultadoFirma firmarDoc(BeanParametrosFirma parametros) throws SAXException,
            ParserConfigurationException, IOException, GeneralSecurityException, FaltaPropiedadException,
            TransformerException {
        BeanResultadoFirma resultado = new BeanResultadoFirma();
        String alias = parametros.getAlias_certificado();
        // These three values are required; a missing destination is allowed and falls back to the
        // source path.
        if (parametros.getRuta_origen_pdf() == null || alias == null || parametros.getTipo_firma() == null) {
            throw new FaltaPropiedadException("Faltan el documento, el certificado o el tipo de firma.");
        }
        HashMap<String, String> firma = buscarFirma(parametros);
        // The profile's motivo is a key into the active language file, and the text shown is that
        // key's value; a missing key stops signing before the store is opened.
        String motivo = UtilXML_ConfigIdioma.leerArchivoIdioma(archivoIdiomaActivo()).get(firma.get("motivo"));
        if (motivo == null) {
            throw new FaltaPropiedadException("Falta el texto " + firma.get("motivo") + " en el idioma activo.");
        }

        KeyStore almacen = abrirAlmacen();
        Key clave = almacen.getKey(alias, null);
        Certificate[] cadena = almacen.getCertificateChain(alias);
        // An unknown alias gives a null key or chain, so the method returns with only a message
        // set and writes nothing.
        if (!(clave instanceof PrivateKey) || cadena == null) {
            resultado.setMensaje("No se encontró el certificado \"" + alias + "\" en el almacén de certificados.");
            return resultado;
        }
        // The chain's first element is the signer; the whole chain goes into the CMS so that
        // verifiers can build the path.
        X509Certificate certificado = (X509Certificate) cadena[0];
        if (!tieneNoRepudio(certificado)) {
            resultado.setMensaje("El certificado \"" + alias + "\" no tiene el uso de clave de no repudio.");
            return resultado;
        }

        String origen = parametros.getRuta_origen_pdf().replace("\\", "/");
        // Backslashes become '/', so Windows paths work either way; with no destination, the
        // signed file goes beside the source.
        String destino = parametros.getRuta_destino_pdf() == null ? origen : parametros.getRuta_destino_pdf().replace("\\", "/");
        // With sufijo "[F]", a destination of C:\docs\informe.pdf gives C:/docs/informe[F].pdf.
        File destinoFirmado = rutaFirmado(destino, firma.get("sufijo_doc_firmado"));
        String cn = obtenerCN(certificado);
        // One Calendar feeds both the signature dictionary and the visible date, so the two show
        // the same moment.
        Calendar fecha = Calendar.getInstance();

        // The result is built in memory and written only after the source is closed, so the
        // destination may equal the source and a failure leaves no partial file.
        ByteArrayOutputStream firmado = new ByteArrayOutputStream();
        try (PDDocument documento = PDDocument.load(new File(origen))) {
            List<Integer> paginas = paginasDelSello(parametros, documento.getNumberOfPages());
            // principal is the 0-based page of the signature widget: pagina_firma if it is among
            // the seal pages, otherwise the first of them. With tipoFirmaLogo 2, siPages [2, 3]
            // and pagina_firma 0, paginas is [1, 2] and principal is 1.
            int principal = paginas.contains(parametros.getPagina_firma()) ? parametros.getPagina_firma() : paginas.get(0);

            PDSignature firmaPdf = new PDSignature();
            firmaPdf.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            firmaPdf.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            firmaPdf.setName(cn);
            firmaPdf.setReason(motivo);
            firmaPdf.setSignDate(fecha);
            SignatureOptions opciones = new SignatureOptions();
            // The signature must fit the space reserved for /Contents; doubling the default leaves
            // room for a CMS that carries the full chain.
            opciones.setPreferredSignatureSize(SignatureOptions.DEFAULT_SIGNATURE_SIZE * 2);
            // setPage takes a 0-based index.
            opciones.setPage(principal);
            // PDFBox calls the lambda during saveIncremental with the bytes to be signed, and
            // places the returned CMS in the reserved space.
            documento.addSignature(firmaPdf, contenido -> firmarCMS(contenido, (PrivateKey) clave, cadena), opciones);

            // A visible seal is drawn only when both the caller and the profile ask for it;
            // otherwise no appearance is drawn.
            if (parametros.isFirma_visible() && Boolean.parseBoolean(firma.get("firma_visible"))) {
                SimpleDateFormat formatoFecha = new SimpleDateFormat(firma.get("formato_fecha"));
                // las fechas de las firmas son de la hora de Perú (el formato lleva -05:00)
                formatoFecha.setTimeZone(TimeZone.getTimeZone("America/Lima"));
                // Each element is wrapped separately by crearSello and starts on a line of its
                // own.
                String[] textos = {cn, "Motivo: " + motivo, "Fecha: " + formatoFecha.format(fecha.getTime())};
                ponerSellos(documento, firmaPdf, parametros, firma, textos, paginas, principal);
            }
            // saveIncremental appends a revision after the original bytes, so only objects marked
            // for update are written; ponerSellos marks the pages it changes.
            documento.saveIncremental(firmado);
        }
        // Files.write replaces any existing file at the destination.
        Files.write(destinoFirmado.toPath(), firmado.toByteArray());
        LOGGER.log(Level.INFO, "Documento firmado: " + destinoFirmado);
        resultado.setEstado(true);
        resultado.setMensaje("El documento ha sido firmado correctamente.");
        return resultado;
    }

    /**
     * Tamaño y rotación de cada página, por número de página (desde 1).
     */
    public static HashMap<Integer, BeanParametrosPaginaPDF> obtieneParametrosPDF(String rutaPdf) throws IOException {
        HashMap<Integer, BeanParametrosPaginaPDF> paginas = new HashMap<>();
        try (PDDocument documento = PDDocument.load(new File(rutaPdf))) {
            // Keys are 1-based page numbers. Width and height come from the crop box before
            // rotation, so a page rotated 90 degrees reports its unrotated size.
            for (int i = 0; i < documento.getNumberOfPages(); i++) {
                PDPage pagina = documento.getPage(i);
                BeanParametrosPaginaPDF bean = new BeanParametrosPaginaPDF();
                bean.setAncho(pagina.getCropBox().getWidth());
                bean.setAlto(pagina.getCropBox().getHeight());
                bean.setRotacion(pagina.getRotation());
                paginas.put(i + 1, bean);
            }
        }
        return paginas;
    }

    /**
     * Idiomas de la firma: [2] nombre, [5] estado (ACTIVO o INACTIVO).
     */
    public static ArrayList<String[]> leerListaIdiomas() throws SAXException, ParserConfigurationException, IOException {
        return UtilXML_ConfigIdioma.leerXMLTodo();
    }

    /**
     * Deja activo el idioma nombreIdioma para los textos de las firmas y los demás inactivos.
     */
    public static void actualizarIdiomaActivo(String nombreIdioma) throws SAXException, ParserConfigurationException, IOException {
        Document doc = UtilXML_ConfigFirmaPe.leerConfig();
        NodeList idiomas = doc.getElementsByTagName("IDIOMA");
        for (int i = 0; i < idiomas.getLength(); i++) {
            Element idioma = (Element) idiomas.item(i);
            // Only the entry whose nombre equals nombreIdioma becomes ACTIVO; if none matches, all
            // turn INACTIVO and archivoIdiomaActivo falls back to the first language.
            idioma.setAttribute("estado", idioma.getAttribute("nombre").equals(nombreIdioma) ? "ACTIVO" : "INACTIVO");
        }
        try {
            // A TransformerException from saving is logged here rather than passed to the caller.
            UtilXML_ConfigFirmaPe.guardarConfig(doc);
        } catch (TransformerException e) {
            LOGGER.log(Level.SEVERE, "No se pudo guardar el idioma activo", e);
        }
    }

    private static KeyStore abrirAlmacen() throws KeyStoreException, NoSuchProviderException, IOException,
            NoSuchAlgorithmException, CertificateException {
        KeyStore almacen = KeyStore.getInstance(ALMACEN, PROVEEDOR);
        // For the Windows store, load takes no stream or password and reads the current user's
        // certificates.
        almacen.load(null, null);
        return almacen;
    }

    private static boolean tieneNoRepudio(X509Certificate certificado) {
        boolean[] usos = certificado.getKeyUsage();
        // getKeyUsage gives null when the extension is absent, which counts as no non-repudiation;
        // index 1 is the nonRepudiation bit.
        return usos != null && usos[1];
    }

    private static String obtenerCN(X509Certificate certificado) {
        X500Name nombre = X500Name.getInstance(certificado.getSubjectX500Principal().getEncoded());
        RDN[] cn = nombre.getRDNs(BCStyle.CN);
        // The first CN value is returned; a subject without a CN yields the whole distinguished
        // name.
        return cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : nombre.toString();
    }

    /**
     * La firma de CONFIG_FIRMA_PERU.xml: la del id dado o, sin id, la de nombre igual al tipo de firma.
     */
    private static HashMap<String, String> buscarFirma(BeanParametrosFirma parametros) throws SAXException,
            ParserConfigurationException, IOException, FaltaPropiedadException {
        HashMap<String, HashMap> firmas = new UtilXML_ConfigFirmaPe().leerXMLFirmas();
        String id = parametros.getIdFirma();
        // HashMap iteration order is not fixed, so if several profiles match, which one is
        // returned is not defined.
        for (HashMap firma : firmas.values()) {
            // A non-empty idFirma selects the profile by id and ignores tipo_firma; otherwise the
            // profile's name must equal tipo_firma.
            if (id != null && !id.isEmpty() ? id.equals(firma.get("id")) : parametros.getTipo_firma().equals(firma.get("name"))) {
                return firma;
            }
        }
        throw new FaltaPropiedadException("No se encontró la firma " + parametros.getTipo_firma() + " en CONFIG_FIRMA_PERU.xml.");
    }

    private static String archivoIdiomaActivo() throws SAXException, ParserConfigurationException, IOException {
        ArrayList<String[]> idiomas = UtilXML_ConfigIdioma.leerXMLTodo();
        for (String[] idioma : idiomas) {
            // Field 5 holds the state and field 3 the value passed to leerArchivoIdioma; with no
            // ACTIVO entry, the first language is used.
            if ("ACTIVO".equals(idioma[5])) {
                return idioma[3];
            }
        }
        return idiomas.get(0)[3];
    }

    /**
     * &lt;carpeta del destino&gt;/&lt;nombre sin extensión&gt;&lt;sufijo&gt;.pdf
     */
    private static File rutaFirmado(String destino, String sufijo) {
        File archivo = new File(destino);
        String nombre = archivo.getName();
        int punto = nombre.lastIndexOf('.');
        // Only the last extension is dropped, and a name whose only dot comes first, such as .pdf,
        // keeps it; getAbsoluteFile resolves a relative destination against the working directory.
        return new File(archivo.getAbsoluteFile().getParentFile(), (punto > 0 ? nombre.substring(0, punto) : nombre) + sufijo + ".pdf");
    }

    /**
     * Índices (desde 0) de las páginas con sello: con tipoFirmaLogo 2 las de siPages (desde 1) o todas si
     * está vacía; si no, la página de la firma.
     */
    private static List<Integer> paginasDelSello(BeanParametrosFirma parametros, int numeroPaginas) {
        List<Integer> paginas = new ArrayList<>();
        if (parametros.getTipoFirmaLogo() == 2) {
            if (parametros.getSiPages() == null || parametros.getSiPages().isEmpty()) {
                for (int i = 0; i < numeroPaginas; i++) {
                    paginas.add(i);
                }
            } else {
                for (int pagina : parametros.getSiPages()) {
                    // siPages are 1-based, and each must lie in 1..numeroPaginas for getPage to
                    // find it.
                    paginas.add(pagina - 1);
                }
            }
        } else {
            // pagina_firma is clamped to a valid 0-based index: 7 in a 5-page file gives 4, and -1
            // gives 0.
            paginas.add(Math.min(Math.max(parametros.getPagina_firma(), 0), numeroPaginas - 1));
        }
        return paginas;
    }

    /**
     * Pone el sello en el widget de la firma (página principal) y, como anotación de sello, en las demás
     * páginas.
     */
    private static void ponerSellos(PDDocument documento, PDSignature firmaPdf, BeanParametrosFirma parametros,
            HashMap<String, String> firma, String[] textos, List<Integer> paginas, int principal) throws IOException {
        float x = parametros.getPos_x();
        float y = parametros.getPos_y();
        // Only both coordinates at 0 mean no position was given; a single 0 coordinate is kept as
        // it is.
        if (x == 0 && y == 0) {
            x = Float.parseFloat(firma.get("pos_firma_x"));
            y = Float.parseFloat(firma.get("pos_firma_y"));
        }
        // A width or height of 0 or less falls back to the profile's value.
        float ancho = parametros.getAncho_firma() > 0 ? parametros.getAncho_firma() : Float.parseFloat(firma.get("ancho_firma"));
        float alto = parametros.getAlto_firma() > 0 ? parametros.getAlto_firma() : Float.parseFloat(firma.get("alto_firma"));
        // The logo must be a JPEG. Its path joins the images folder and the profile's imagen as
        // plain strings, and one image object serves every seal.
        PDImageXObject logo = JPEGFactory.createFromByteArray(documento,
                Files.readAllBytes(new File(Parametros.getRuta_images() + firma.get("imagen")).toPath()));

        for (int indice : paginas) {
            PDPage pagina = documento.getPage(indice);
            PDAppearanceDictionary apariencia = new PDAppearanceDictionary();
            // Each page gets its own appearance because rotation can differ between pages.
            apariencia.setNormalAppearance(crearSello(documento, pagina.getRotation(), logo, firma, textos, ancho, alto));
            PDAnnotation anotacion;
            // The signature page reuses the widget PDFBox created for the signature field; the
            // other pages get rubber-stamp annotations, which are not form fields.
            if (indice == principal) {
                anotacion = widgetDeFirma(documento, firmaPdf);
            } else {
                anotacion = new PDAnnotationRubberStamp();
                anotacion.setPrinted(true);
                // The printed flag makes the stamp appear in print; the locked flag keeps viewers
                // from moving or deleting it.
                anotacion.setLocked(true);
                anotacion.setPage(pagina);
                List<PDAnnotation> anotaciones = pagina.getAnnotations();
                anotaciones.add(anotacion);
                // setAnnotations attaches the list in case the page had no Annots array before.
                pagina.setAnnotations(anotaciones);
                // la revisión incremental escribe la página si ella y sus padres están marcados
                for (COSDictionary nodo = pagina.getCOSObject(); nodo != null;
                        nodo = (COSDictionary) nodo.getDictionaryObject(COSName.PARENT)) {
                    nodo.setNeedToBeUpdated(true);
                }
            }
            anotacion.setRectangle(rectanguloEnPagina(pagina, x, y, ancho, alto));
            anotacion.setAppearance(apariencia);
        }
    }

    private static PDAnnotation widgetDeFirma(PDDocument documento, PDSignature firmaPdf) throws IOException {
        for (PDSignatureField campo : documento.getSignatureFields()) {
            // The field is matched by object identity of its /V with this signature, which tells
            // it apart from the fields of earlier signatures.
            if (campo.getCOSObject().getDictionaryObject(COSName.V) == firmaPdf.getCOSObject()) {
                return campo.getWidgets().get(0);
            }
        }
        throw new IOException("No se encontró el campo de la firma.");
    }

    /**
     * Rectángulo en el espacio de la página de un recuadro dado desde la esquina superior izquierda de la
     * página como se ve (con su rotación).
     */
    private static PDRectangle rectanguloEnPagina(PDPage pagina, float x, float y, float ancho, float alto) {
        PDRectangle caja = pagina.getCropBox();
        float w = caja.getWidth();
        float h = caja.getHeight();
        PDRectangle r;
        // Trace on a 612x792 page with x 10, y 20 and a 100x50 box: rotation 0 gives lower-left
        // (10, 722). At 90 the seen axes map to the page's y and x, so the box is (20, 10) with
        // width and height swapped.
        switch (pagina.getRotation()) {
            case 90:
                r = new PDRectangle(y, x, alto, ancho);
                break;
            case 180:
                r = new PDRectangle(w - x - ancho, y, ancho, alto);
                break;
            case 270:
                r = new PDRectangle(w - y - alto, h - x - ancho, alto, ancho);
                break;
            default:
                r = new PDRectangle(x, h - y - alto, ancho, alto);
                break;
        }
        // Crop box offsets are added because a crop box need not start at the origin.
        return new PDRectangle(caja.getLowerLeftX() + r.getLowerLeftX(), caja.getLowerLeftY() + r.getLowerLeftY(),
                r.getWidth(), r.getHeight());
    }

    /**
     * Apariencia del sello (ancho x alto como se ve la página): logo a la izquierda y textos a la derecha, o
     * logo arriba y textos debajo para los tipos VISTO y RECEPCION. Las líneas de texto tienen hasta
     * numero_letras caracteres, cortadas entre palabras.
     */
    private static PDAppearanceStream crearSello(PDDocument documento, int rotacion, PDImageXObject logo,
            HashMap<String, String> firma, String[] textos, float ancho, float alto) throws IOException {
        PDAppearanceStream sello = new PDAppearanceStream(documento);
        sello.setBBox(new PDRectangle(ancho, alto));
        sello.setResources(new PDResources());
        // The rotation matrix turns the drawing by the page rotation, and the transformed box is
        // fitted into the annotation rectangle, so the seal reads upright on a rotated page.
        sello.setMatrix(Matrix.getRotateInstance(Math.toRadians(rotacion), 0, 0).createAffineTransform());
        float letra = Float.parseFloat(firma.get("tamano_texto"));
        // Both values come from the profile as text; a missing or non-numeric value throws.
        int letras = Integer.parseInt(firma.get("numero_letras"));
        boolean vertical = "VISTO".equals(firma.get("tipo_firma")) || "RECEPCION".equals(firma.get("tipo_firma"));
        float escala = vertical ? Math.min(ancho / logo.getWidth(), alto * 0.45f / logo.getHeight())
                : Math.min(ancho * 0.35f / logo.getWidth(), alto / logo.getHeight());
        float anchoLogo = logo.getWidth() * escala;
        float altoLogo = logo.getHeight() * escala;
        try (PDPageContentStream cs = new PDPageContentStream(documento, sello)) {
            float xTexto;
            float yTexto;
            if (vertical) {
                cs.drawImage(logo, (ancho - anchoLogo) / 2, alto - altoLogo, anchoLogo, altoLogo);
                xTexto = 1;
                // The first baseline sits one font size below the logo's bottom edge.
                yTexto = alto - altoLogo - letra;
            } else {
                cs.drawImage(logo, 0, (alto - altoLogo) / 2, anchoLogo, altoLogo);
                xTexto = anchoLogo + 2;
                // Text starts 2 units right of the logo, with its first baseline one font size
                // below the top.
                yTexto = alto - letra;
            }
            cs.beginText();
            // Helvetica is a standard 14 font with WinAnsi encoding, so showText throws for
            // characters outside that encoding.
            cs.setFont(PDType1Font.HELVETICA, letra);
            cs.setLeading(letra * 1.15f);
            cs.newLineAtOffset(xTexto, yTexto);
            for (String texto : textos) {
                StringBuilder linea = new StringBuilder();
                for (String palabra : texto.split(" ")) {
                    // Wrapping with numero_letras 10: "Motivo: Soy el autor" gives "Motivo:", "Soy
                    // el" and "autor". A word longer than the limit stays whole on a line of its
                    // own.
                    if (linea.length() > 0 && linea.length() + 1 + palabra.length() > letras) {
                        cs.showText(linea.toString());
                        cs.newLine();
                        linea.setLength(0);
                    }
                    linea.append(linea.length() > 0 ? " " : "").append(palabra);
                }
                cs.showText(linea.toString());
                // Each text ends with a new line, so the next one starts on its own line.
                cs.newLine();
            }
            cs.endText();
        }
        return sello;
    }

    private static byte[] firmarCMS(InputStream contenido, PrivateKey clave, Certificate[] cadena) throws IOException {
        try {
            CMSSignedDataGenerator generador = new CMSSignedDataGenerator();
            generador.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(clave), (X509Certificate) cadena[0]));
            generador.addCertificates(new JcaCertStore(Arrays.asList(cadena)));
            // false leaves the content out of the CMS, which gives the detached signature that the
            // PDF's subfilter declares.
            return generador.generate(new CMSProcessableByteArray(IOUtils.toByteArray(contenido)), false).getEncoded();
        } catch (GeneralSecurityException | OperatorCreationException | CMSException e) {
            // Failures are wrapped in IOException because PDFBox's signing callback declares only
            // that exception.
            throw new IOException(e);
        }
    }
}
