/*
 * Static helpers for a desktop PDF signing and verification tool. They map signature-type codes to
 * box sizes, vertical offsets, start points and display labels, and build JavaFX dialogs. They
 * also move bytes between files, streams and Base64 text, read and rewrite an XML configuration
 * file, probe URLs, run other jars in child JVMs, and tally verification results. The class keeps
 * no mutable state, and some methods are built from others: copyFile uses readFileInBytes and
 * saveArrayBytesInFile, saveNodeValueInXmlConfig goes through moficarXmlValue and
 * obtenerAccesoXML, and getAppTittleFPD uses getAppVersionFromXmlConfig, which uses
 * getBuildNumber. Many methods catch their own exceptions and return a fallback value such as "",
 * null, false or -1 instead of throwing.
 */
package gob.pe.galrarel.utils;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import com.galrarel.firmaperu.pdfviewercore.core.PdfRenderCore;
import com.galrarel.firmaperu.viewer.bean.NodoFirma;
import com.galrarel.firmaperu.viewer.bean.Punto;
import org.jpedal.examples.viewer.gui.SwingCursor;
import org.jpedal.examples.viewer.gui.javafx.dialog.FXMessageDialog;

import gob.pe.galrarel.beans.ConstantesBean;
import gob.pe.galrarel.beans.DocumentoBean;
import gob.pe.galrarel.beans.FileReport;
import gob.pe.galrarel.beans.reporte.ReportVerifyPdfBean;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.w3c.dom.Document;

import pe.gob.galrarel.firma.pe.bean.Parametros;

public class UtilCore {
	private static final String TAG = "UtilsCore";

	/**
	 * Picks the box width and height for a signature type, using the same case groups as
	 * getPosInicial, getTipoFirmaEnTexto and the no-line-break label method. For example "VISTO"
	 * and "VISTO_BUENO" both give 80 by 70, and an unlisted code gives 108 by 27. A null code
	 * throws NullPointerException, because a switch on a String dereferences it.
	 */
	public static NodoFirma getDimensionesFirma(String tipoFirma) {
		NodoFirma nodoFirma = new NodoFirma();
		switch (tipoFirma) {
		case "FIRMA_TITULAR":
		case "ESTANDAR":

			nodoFirma.setAncho(147);
			nodoFirma.setAlto(32);
			break;
		case "VISTO_BUENO":
		case "VISTO":

			nodoFirma.setAncho(80);
			nodoFirma.setAlto(70);
			break;
		case "FIRMA_RECEPCION":
		case "FIRMA_NOTIFICACION":
		case "RECEPCION":

			nodoFirma.setAncho(85);
			nodoFirma.setAlto(60);
			break;

		case "NUMERADA":
			nodoFirma.setAncho(280);
			nodoFirma.setAlto(78);
			break;
		default:
			nodoFirma.setAncho(108);
			nodoFirma.setAlto(27);
			break;
		}
		return nodoFirma;
	}

	/**
	 * Only the four long codes are matched here. The short aliases ("ESTANDAR", "VISTO",
	 * "RECEPCION") and "NUMERADA" fall to the default and get 0, just like "VISTO_BUENO" does
	 * explicitly.
	 */
	public static int getFixYFirma(String tipoFirma) {
		int fixY = 0;
		switch (tipoFirma) {
		case "FIRMA_TITULAR":

			fixY = -8;
			break;
		case "VISTO_BUENO":

			fixY = 0;
			break;
		case "FIRMA_RECEPCION":

			fixY = -2;
			break;
		case "FIRMA_NOTIFICACION":

			fixY = -2;
			break;
		default:
			break;
		}
		return fixY;
	}

	/**
	 * Returns the starting point for a new signature box. The case groups line up with
	 * getDimensionesFirma, so a type always gets its size and position from the same branch; for
	 * example "NUMERADA" gives x 10, y 10, and an unlisted code gives x 90, y 10.
	 */
	public static Punto getPosInicial(String tipoFirma) {
		Punto puntoEnPorcentaje = new Punto();

		switch (tipoFirma) {
		case "FIRMA_TITULAR":
		case "ESTANDAR":

			puntoEnPorcentaje.setX(70);
			puntoEnPorcentaje.setY(5);

			break;

		case "VISTO_BUENO":
		case "VISTO":

			puntoEnPorcentaje.setX(3);
			puntoEnPorcentaje.setY(80);
			break;

		case "FIRMA_RECEPCION":
		case "FIRMA_NOTIFICACION":
		case "RECEPCION":

			puntoEnPorcentaje.setX(3);
			puntoEnPorcentaje.setY(7);
			break;

		case "NUMERADA":

			puntoEnPorcentaje.setX(10);
			puntoEnPorcentaje.setY(10);
			break;
		default:
			puntoEnPorcentaje.setX(90);
			puntoEnPorcentaje.setY(10);
			break;
		}
		return puntoEnPorcentaje;
	}

	/**
	 * showAndWait blocks until the dialog closes and may only be called on the JavaFX application
	 * thread. The result is true only when the OK button was chosen.
	 */
	public static boolean muestraConfirmacion(String titulo, String cabecera, String mensaje) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);

		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		stage.getIcons().add(getIcon());

		alert.setTitle(titulo);
		alert.setHeaderText(cabecera);
		alert.setContentText(mensaje);

		Optional<ButtonType> b = alert.showAndWait();
		if (b.get() == ButtonType.OK) {
			return true;
		}
		return false;
	}

	/**
	 * The dialog content is replaced by a scroll pane holding a label and a read-only text area.
	 * The message is therefore shown through the label, and the long text stays scrollable without
	 * resizing the dialog.
	 */
	public static void muestraMensajeInformativo(String titulo, String cabecera, String mensaje, String textoTextArea) {
		Alert alert = new Alert(Alert.AlertType.WARNING);

		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		stage.getIcons().add(getIcon());

		alert.setWidth(500);
		alert.setTitle(titulo);
		alert.setHeaderText(cabecera);
		alert.setContentText(mensaje);

		ScrollPane scroll = new ScrollPane();
		try {

			Label label = new Label(mensaje);
			TextArea ta = new TextArea(textoTextArea);

			ta.setEditable(false);

			VBox vBox = new VBox();
			vBox.getChildren().add(label);
			vBox.getChildren().add(ta);
			scroll.setContent(vBox);

		} catch (Exception e) {
			e.printStackTrace();
		}
		alert.getDialogPane().setContent(scroll);
		alert.showAndWait();
	}

	/**
	 * Unlike muestraConfirmacion, an empty result (for example when the dialog is closed without a
	 * button) is checked first and gives false.
	 */
	public static boolean muestraMensajeAlerta(String titulo, String cabecera, String mensaje) {

		Alert alert = new Alert(Alert.AlertType.INFORMATION);

		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		stage.getIcons().add(getIcon());

		alert.setTitle(titulo);
		alert.setHeaderText(cabecera);
		alert.setContentText(mensaje);

		Optional<ButtonType> b = alert.showAndWait();
		if (!b.isPresent()) {
			return false;
		}
		if (b.get() == ButtonType.OK) {
			return true;
		}
		return false;
	}

	/**
	 * The alert is never shown; it only supplies a window to act as owner for the viewer's message
	 * dialog. The dialog is queued with runLater, so this method returns before the message
	 * appears.
	 */
	public static void muestraAlerta(String mensaje) {

		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();

		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				FXMessageDialog dialog = new FXMessageDialog(stage, mensaje);
				dialog.show();
			}
		});

	}

	/**
	 * Loads the window icon from the viewer's image resources and converts it from AWT to a JavaFX
	 * image. Any failure, such as a missing resource, is swallowed and yields null, which the
	 * dialog methods above add to their stage icons unchecked.
	 */
	public static WritableImage getIcon() {
		WritableImage fontIcon = null;
		try {
			SwingCursor guiCursor = new SwingCursor();
			URL path = guiCursor.getURLForImage("icon.png");

			BufferedImage bi = ImageIO.read(path);

			fontIcon = new WritableImage(bi.getWidth(), bi.getHeight());
			fontIcon = SwingFXUtils.toFXImage(bi, fontIcon);

			bi = null;

		} catch (Exception e) {
		}

		return fontIcon;
	}

	/**
	 * Builds a modal warning whose header is a two-column grid: a fixed-width column holding a 64
	 * by 64 image and a growing column holding the label. The image is fetched from a remote
	 * address when the dialog is built. The dialog is shown and waited on inside this method, so
	 * the returned alert has already been closed.
	 */
	public static Alert createAlert(Window owner) {
		Alert alert = new Alert(Alert.AlertType.WARNING);
		alert.initModality(Modality.APPLICATION_MODAL);
		alert.initOwner(owner);
		alert.getDialogPane().setContentText("Some text");

		DialogPane dialogPane = alert.getDialogPane();

		GridPane grid = new GridPane();

		ColumnConstraints graphicColumn = new ColumnConstraints();
		graphicColumn.setFillWidth(false);
		graphicColumn.setHgrow(Priority.NEVER);

		ColumnConstraints textColumn = new ColumnConstraints();
		textColumn.setFillWidth(true);
		textColumn.setHgrow(Priority.ALWAYS);

		grid.getColumnConstraints().setAll(graphicColumn, textColumn);
		grid.setPadding(new Insets(5));

		String urlImage = "https://img2.freepng.es/20180426/avw/kisspng-paper-loose-leaf-drawing-clip-art-illustration-paper-5ae234c1905363.3689159315247740815912.jpg";
		javafx.scene.image.Image image1 = new javafx.scene.image.Image(urlImage);

		ImageView imageView = new ImageView(image1);

		imageView.setFitWidth(64);
		imageView.setFitHeight(64);

		StackPane stackPane = new StackPane(imageView);
		stackPane.setAlignment(Pos.CENTER);

		grid.add(stackPane, 0, 0);

		Label headerLabel = new Label("Warning");
		headerLabel.setWrapText(true);
		headerLabel.setAlignment(Pos.CENTER_RIGHT);
		headerLabel.setMaxWidth(Double.MAX_VALUE);
		headerLabel.setMaxHeight(Double.MAX_VALUE);

		grid.add(headerLabel, 1, 0);

		dialogPane.setHeader(grid);
		dialogPane.setGraphic(null);

		alert.showAndWait().filter(response -> response == ButtonType.OK).ifPresent(response -> System.out.println("The alert was approved"));
		return alert;
	}

	////////////////////////// convierte de array de bytes a String base 64
	public static String ByteArrayToBase64String(byte[] dataArray) {
		// The MIME encoder wraps its output with CRLF every 76 characters, and removing both
		// characters leaves a single-line string. For example, 3 input bytes give 4 characters
		// with no padding.
		return new String(Base64.getMimeEncoder().encode(dataArray), StandardCharsets.UTF_8).replaceAll("\n", "").replaceAll("\r", "");
	}

	/**
	 * Carriage returns and line feeds are stripped from the path before use, so a path that
	 * arrives with a trailing line ending still resolves. The buffer is sized from the file length
	 * cast to int, and the bytes are decoded as UTF-8.
	 */
	public static String readTempFile(String filePath) throws Exception {
		File file = new File(filePath.replaceAll("\r", "").replaceAll("\n", ""));
		byte[] fileInBytes = null;

		fileInBytes = new byte[(int) file.length()];
		InputStream is = new FileInputStream(file);
		is.read(fileInBytes);

		is.close();

		String data = new String(fileInBytes, Charset.forName("UTF-8"));
		// borra el archivo temporal, ya no se necesita al haberse leido desde Java y
		// convertido a String
		file.delete();
		return data;
	}

	/**
	 * Only tries to open the document; any exception during opening makes the result false. The
	 * page content is not checked any further.
	 */
	public static boolean isRealPdf(String pathPdf) {
		boolean sePuedeAbrir = false;
		try {
			PdfRenderCore pdfRenderCore = new PdfRenderCore();
			pdfRenderCore.abrirDocumento(pathPdf);

			// si al abrir el documento no hay excepciones, se considera hasta el momento el
			// archivo es legible
			sePuedeAbrir = true;
			pdfRenderCore = null;

		} catch (Exception e) {
			LogCore.e(TAG, "No se pudo abrir el pdf");
		}
		return sePuedeAbrir;
	}

	/**
	 * Returns -1 when the document cannot be opened, so callers can tell that case apart from a
	 * real version number.
	 */
	public static float getVersionPdf(String pathPdf) {
		float versionPdf = -1;
		try {
			PdfRenderCore pdfRenderCore = new PdfRenderCore();
			pdfRenderCore.abrirDocumento(pathPdf);
			versionPdf = pdfRenderCore.getVersionPdf();

			pdfRenderCore = null;

		} catch (Exception e) {
			LogCore.e(TAG, "No se pudo abrir el pdf");
		}
		return versionPdf;
	}

	/**
	 * A missing origin makes readFileInBytes return null, and saveArrayBytesInFile then fails
	 * while writing and reports false.
	 */
	public static boolean copyFile(String origin, String destino) {
		try {
			byte[] originBytes = readFileInBytes(new File(origin));
			return saveArrayBytesInFile(originBytes, destino);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns null both when the file does not exist and when the buffer cannot be allocated. For
	 * a read error after allocation, the partly filled array is returned.
	 */
	public static byte[] readFileInBytes(File file) {
		byte[] fileInBytes = null;
		try {
			if (!file.exists()) {
				return null;
			}
			fileInBytes = new byte[(int) file.length()];
			InputStream is = new FileInputStream(file);
			is.read(fileInBytes);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileInBytes;
	}

	/**
	 * The parent directories are created first. A bare file name has no parent, so getParentFile
	 * returns null and the resulting exception is caught, giving false.
	 */
	public static boolean saveArrayBytesInFile(byte[] fileInBytes, String pathDest) {
		LogCore.d(TAG, "saveArrayBytesInFile(");
		boolean grabo = false;
		try {

			File file = new File(pathDest);
			// creo el directorio si no existe
			file.getParentFile().mkdirs();

			if (file.exists()) {
				LogCore.d(TAG, "El archivo existe lo elimino");

				file.delete();
			}

			FileOutputStream fos = new FileOutputStream(pathDest);
			fos.write(fileInBytes);
			fos.close();

			grabo = true;

			LogCore.d(TAG, "grabo el archivo = " + file.exists());

		} catch (Exception e) {
			LogCore.d(TAG, "Error en saveArrayBytesInFile");
			e.printStackTrace();
			grabo = false;
		}
		return grabo;
	}

	/**
	 * Line breaks are removed so that MIME-wrapped text decodes with the basic decoder. Any other
	 * whitespace or non-alphabet character makes the decoder throw IllegalArgumentException.
	 */
	public static byte[] Base64StringToByte(String base64String) {
		return java.util.Base64.getDecoder().decode(base64String.replaceAll("\n", "").replaceAll("\r", ""));
	}

	/**
	 * Copies the stream in 1 KB chunks. If opening the URL fails, the method returns false without
	 * creating anything at pathDest, and parent directories are not created.
	 */
	public static boolean downloadExternalFile(String urlSource, String pathDest) {
		try {
			URL url = new URL(urlSource);
			try (InputStream in = url.openStream()) {
				try (FileOutputStream fos = new FileOutputStream(pathDest)) {
					int length = -1;
					byte[] buffer = new byte[1024];// buffer for portion of data from connection
					while ((length = in.read(buffer)) > -1) {
						fos.write(buffer, 0, length);
					}
				} catch (Exception e) {
					// A download cut short is not left at pathDest, where it would count as cached.
					new File(pathDest).delete();
					throw e;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Files.list only returns direct children, so depth comes from recursing through the wrapper.
	 * Each child maps to the same relative name under target; for example, source /a with entry
	 * /a/x/y.txt goes to target/x/y.txt by the recursive calls.
	 */
	public static void copyDirectoryJavaNIO(Path source, Path target) throws Exception {

		if (Files.isDirectory(source)) {
			if (Files.notExists(target)) {
				Files.createDirectories(target);
				System.out.println("Directory created : " + target);
			}

			try (Stream<Path> paths = Files.list(source)) {
				paths.forEach(p -> copyDirectoryJavaNIOWrapper(p, target.resolve(source.relativize(p))));
			}

		} else {

			Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
			System.out.println(String.format("Copy File from \t'%s' to \t'%s'", source, target));

		}

	}

	/**
	 * The lambda in copyDirectoryJavaNIO cannot throw checked exceptions. This wrapper catches
	 * them per entry and prints them, so a failed entry is skipped and the rest of the tree is
	 * still copied.
	 */
	public static void copyDirectoryJavaNIOWrapper(Path source, Path target) {

		try {
			copyDirectoryJavaNIO(source, target);
		} catch (Exception e) {
			System.err.println("IO errors : " + e.getMessage());

		}

	}

	/**
	 * The parent check runs outside the try block, so a path with no directory part throws
	 * NullPointerException to the caller. The file is overwritten, not appended to, and the input
	 * stream is closed only when the copy completes.
	 */
	public static void saveInputStreamInFile(InputStream inputStream, String filePath) {
		int DEFAULT_BUFFER_SIZE = 1024 * 8;
		File file = new File(filePath);
		File parent = file.getParentFile();

		if (!parent.exists()) {
			parent.mkdirs();
		}

		try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
			int read;
			byte[] bytes = new byte[DEFAULT_BUFFER_SIZE];

			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
			inputStream.close();

			inputStream = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the file cannot be opened. Otherwise the caller owns the stream and must
	 * close it.
	 */
	public static InputStream getFileInInputStream(String filePath) {
		InputStream is = null;
		try {
			is = new FileInputStream(filePath);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Returns the location of the jar or classes directory that UtilCore was loaded from. Going
	 * through toURI().getPath() decodes escapes, so %20 becomes a space.
	 */
	public static String getCurrentPath() throws Exception {
		return new UtilCore().getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
	}

	/**
	 * Same steps as getPropertivalueFromXmlConfig with the node name fixed to BUILD_NUMBER. For
	 * example, <BUILD_NUMBER>27</BUILD_NUMBER> gives "27".
	 */
	public static String getBuildNumber() {
		String rpta = "";
		try {
			// obtenemos la ubiacion del archivo "config.xml"
			String xmlConfig = Parametros.getRuta_configXml();

			// Obtenemos el archivo
			InputStream xmlFile = new FileInputStream(xmlConfig);

			// Procedemos a parsear el XML
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// no se resuelven entidades externas
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document doc;
			try {
				doc = docBuilder.parse(xmlFile);
			} finally {
				xmlFile.close();
			}
			org.w3c.dom.Node node = doc.getElementsByTagName("BUILD_NUMBER").item(0);
			rpta = node.getChildNodes().item(0).getNodeValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rpta;
	}

	public static String getPropertivalueFromXmlConfig(String XML_NODE) {
		String rpta = "";
		try {
			// obtenemos la ubiacion del archivo "config.xml"
			String xmlConfig = Parametros.getRuta_configXml();

			// Obtenemos el archivo
			InputStream xmlFile = new FileInputStream(xmlConfig);

			// Procedemos a parsear el XML
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// no se resuelven entidades externas
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document doc;
			try {
				doc = docBuilder.parse(xmlFile);
			} finally {
				xmlFile.close();
			}
			// A missing element, or an element with no child node, causes a NullPointerException
			// here, which is caught so the method returns "".
			org.w3c.dom.Node node = doc.getElementsByTagName(XML_NODE).item(0);
			rpta = node.getChildNodes().item(0).getNodeValue();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return rpta;
	}

	// ////////////////////////////////////////////////metodos para actualizar el
	// xml de configuracion///////
	public static void saveNodeValueInXmlConfig(String xmlNodeName, String value) throws Exception {
		// The node is changed and the whole document is written back to the same file.
		String ruta_local = Parametros.getRuta_configXml();
		// se modifica el valor en xml local
		moficarXmlValue(xmlNodeName, value, ruta_local);
	}

	// actualiza el archivo config.xml
	private static void moficarXmlValue(String xmlNodeName, String value, String xmlConfigPath) throws Exception {
		// The whole file is parsed into the DOM before the output stream is opened. Opening a
		// FileOutputStream truncates the file, so reversing these steps would parse an empty file.
		InputStream xmlFile = obtenerInputStream(xmlConfigPath);
		Document doc = obtenerAccesoXML(xmlFile);
		// Ubicamos el nodo a modificar
		org.w3c.dom.Node node = doc.getElementsByTagName(xmlNodeName).item(0).getFirstChild();
		// modificamos el valor del nodo
		node.setTextContent(value);

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		// sobrescribe el mismo archivo de configuracion
		FileOutputStream xmlFileOutputStream = obtenerFileOutputStream(xmlConfigPath);
		StreamResult result = new StreamResult(xmlFileOutputStream);
		// guardamos el archivo
		transformer.transform(source, result);

		xmlFileOutputStream.close();

		xmlFile.close();
	}

	private static InputStream obtenerInputStream(String ruta_local) throws Exception {
		return new FileInputStream(ruta_local);
	}

	// parsea el xml y normaliza su estructura
	private static Document obtenerAccesoXML(InputStream xmlFile) throws Exception {
		Document doc;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// no se resuelven entidades externas
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder dBuilder;
		dBuilder = factory.newDocumentBuilder();
		doc = dBuilder.parse(xmlFile);
		doc.getDocumentElement().normalize();
		return doc;
	}

	public static FileOutputStream obtenerFileOutputStream(String ruta_local) throws IOException {
		return new FileOutputStream(new File(ruta_local));
	}

	/**
	 * Reverse path order puts every entry before its parent directory, so directories are already
	 * empty when their turn comes. File.delete reports failure through its return value, which is
	 * ignored here; only errors from the walk itself are caught.
	 */
	public static void deleteFolder(String folderPath) {
		try {

			Path path = Paths.get(folderPath);
			Files.walk(path)
				.sorted(Comparator.reverseOrder())
				.map(Path::toFile)
				.forEach(File::delete);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Files.delete throws for a missing path or a non-empty directory. Both are caught and
	 * printed.
	 */
	public static void deleteFile(String filePath) {
		try {
			Path path = Paths.get(filePath);
			Files.delete(path);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean pingURL(String url, int timeout) {
		url = url.replaceFirst("^https", "http");

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("HEAD");
			int responseCode = connection.getResponseCode();
			return (200 <= responseCode && responseCode <= 399);
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Returns -1 when the request cannot be made at all. Otherwise it returns the server's status
	 * code as is, including error codes such as 500.
	 */
	public static int getCodeResponse(String url_) {
		int responseCode = -1;
		try {
			URL url = new URL(url_);
			HttpURLConnection huc = (HttpURLConnection) url.openConnection();
			huc.setRequestMethod("HEAD");
			huc.setConnectTimeout(1000);
			responseCode = huc.getResponseCode();
			return responseCode;
		} catch (Exception e) {
		}
		return responseCode;
	}

	/**
	 * When signing a single page, or when the page list is empty, the method returns paginaFirma.
	 * Otherwise the list is sorted in place and its smallest page is returned; for example, true,
	 * 4 and [5, 2, 9] give 2 and leave the list as [2, 5, 9]. A null list with
	 * firmarEnTodasPaginas set to true throws inside the try, which is caught, and gives 1.
	 */
	public static int determinarPrimeraPaginaFirmada(boolean firmarEnTodasPaginas, int paginaFirma, ArrayList<Integer> listPages) {
		Integer p = 1;
		try {
			if (!firmarEnTodasPaginas) {
				return paginaFirma;
			}
			if (listPages.size() == 0) {
				return paginaFirma;
			}
			if (firmarEnTodasPaginas && listPages.size() == 0) {
				return 1;
			}
			if (firmarEnTodasPaginas && listPages.size() > 0) {
				Collections.sort(listPages);
				return listPages.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}

	/**
	 * Copies list[initIndex] through list[initIndex + chunkSize - 1] and wraps each in a
	 * FileReport, in order. For example, initIndex 4 and chunkSize 3 take entries 4, 5 and 6. The
	 * caller must keep initIndex + chunkSize within the array length, or an
	 * ArrayIndexOutOfBoundsException escapes.
	 */
	public static List<FileReport> splitArray(File[] list, int initIndex, int chunkSize) {

		File[] res = new File[chunkSize];
		int index = 0;
		int n = initIndex + chunkSize;
		for (int i = initIndex; i < n; i++) {
			res[index++] = list[i];
		}
		List<FileReport> listFileReport = new ArrayList<>();

		for (int i = 0; i < res.length; i++) {
			FileReport item = new FileReport();
			item.setFile(res[i]);
			listFileReport.add(item);
		}
		return listFileReport;
	}

	/**
	 * Runs mainClassName from the jar in a separate JVM and returns everything the child wrote to
	 * standard output. A missing jar or any launch failure gives "".
	 */
	public static String executeJarAsLib(String filePathJar, String inputData, String mainClassName) {
		String s = "";
		try {

			File file = new File(filePathJar);
			if (!file.exists()) {
				throw new Exception("Archivo no existe");
			}
			;

			// Encoding to single-line Base64 turns the payload into one argument of plain
			// characters.
			inputData = ByteArrayToBase64String(inputData.getBytes(Charset.forName("UTF-8")));

			// comando para correr el jar, un argumento por elemento (la ruta puede tener espacios)
			String[] cmd = {"java", "-cp", filePathJar, mainClassName, inputData};

			// The child's error text is discarded and its output read to the end before waiting,
			// so a full pipe never blocks it.
			Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// Closing the child's standard input right away means a child that reads from it sees
			// end of stream instead of waiting.
			p.getOutputStream().close();

			byte[] b;
			try (InputStream is = p.getInputStream()) {
				b = is.readAllBytes();
			}

			// The exit code is not checked, so a child that fails still returns whatever output it
			// produced.
			p.waitFor();

			// The output bytes are decoded with the platform default charset, not UTF-8.
			s = new String(b);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Same as executeJarAsLib, except the jar is started with -jar, so the entry point comes from
	 * the jar's manifest.
	 */
	public static String executeJar(String filePathJar, String inputData) {
		String s = "";
		Process p = null;
		try {

			File file = new File(filePathJar);
			if (!file.exists()) {
				throw new Exception("Archivo no existe");
			}
			;

			inputData = ByteArrayToBase64String(inputData.getBytes(Charset.forName("UTF-8")));

			// comando para correr el jar, un argumento por elemento (la ruta puede tener espacios)
			String[] cmd = {"java", "-jar", filePathJar, inputData};

			// As in executeJarAsLib: error text discarded, output read to the end before waiting.
			p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			p.getOutputStream().close();

			byte[] b;
			try (InputStream is = p.getInputStream()) {
				b = is.readAllBytes();
			}

			p.waitFor();

			s = new String(b);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (p != null) {
				// Kills the child if an exception or interrupt leaves it running; after a normal
				// exit this has no effect.
				p.destroyForcibly();
			}
		}
		return s;
	}

	/**
	 * Sorts each document into one of four counters. A file that cannot be opened counts as not a
	 * PDF and is not checked further. A report or signature count that is null puts the document
	 * in no counter, and so does a negative count. For example, one unreadable file, one valid
	 * signed file and one with zero signatures give 1, 0, 1, 1 for valid, not valid, not PDF and
	 * unsigned.
	 */
	public static HashMap<String, Integer> getDocumentosValidos(List<DocumentoBean> listDocumentos) {

		int totalValidos = 0;
		int totalNoValidos = 0;
		int totalNoPdf = 0;
		int totalSinFirmas = 0;

		for (int i = 0; i < listDocumentos.size(); i++) {
			// obtenemos el objeto con que se trabaja
			DocumentoBean doc = listDocumentos.get(i);

			boolean realPdf = UtilCore.isRealPdf(doc.getJobFile().getFile().getAbsolutePath());
			if (!realPdf) {
				totalNoPdf++;
				continue;
			}

			ReportVerifyPdfBean report = doc.getJobFile().getReport();
			if (report == null || report.getNumeroFirmas() == null) {
				continue;
			}

			if (report.getNumeroFirmas() > 0) {
				// si es válido
				if (report.getResultadoReporte()) {
					totalValidos++;
				} else {
					// no es válido
					totalNoValidos++;
				}
			}

			if (report.getNumeroFirmas() == 0) {
				// es un archivo sin firmas digitales
				totalSinFirmas++;
			}

		}

		HashMap<String, Integer> respuesta = new HashMap<>();
		respuesta.put(ConstantesBean.VERIFICACION_VALIDO, totalValidos);
		respuesta.put(ConstantesBean.VERIFICACION_NO_VALIDO, totalNoValidos);
		respuesta.put(ConstantesBean.VERIFICACION_NO_ARCHIVO_PDF, totalNoPdf);
		respuesta.put(ConstantesBean.VERIFICACION_SIN_FIRMAS_DIGITALES, totalSinFirmas);

		return respuesta;
	}

	/**
	 * Uses the same ordering as getDocumentosValidos, but as text. A report with a null or
	 * negative signature count gives "", while a missing report gives the not-generated message.
	 */
	public static String getResultadoVerificacionEnTexto(FileReport jobFile, boolean realPdf) {
		String r = "";

		if (!realPdf) {
			return "NO ES UN TIPO DE ARCHIVO ADMITIDO O ESTÁ DAÑADO.";
		}
		ReportVerifyPdfBean report = jobFile.getReport();
		if (report != null && report.getNumeroFirmas() != null) {
			if (report.getNumeroFirmas() > 0) {
				if (report.getResultadoReporte()) {
					return "VÁLIDO";
				} else {
					// no es válido
					return "NO VÁLIDO";
				}
			}

			if (report.getNumeroFirmas() == 0) {
				// es un archivo sin firmas digitales
				return "SIN FIRMAS DIGITALES";
			}

		}
		if (report == null) {
			return "NO SE GENERÓ EL REPORTE.";
		}
		return r;
	}

	/**
	 * Pads only single-digit numbers: 7 gives "07" and 12 gives "12". A negative number such as -3
	 * gives "0-3".
	 */
	public static String completaCeros(int n) {
		return (n < 10 ? "0" + n : "" + n);
	}

	/**
	 * Takes the last three characters regardless of any dot, so "doc.pdf" gives "pdf" and
	 * "img.jpeg" gives "peg". A string shorter than three characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getUrlExtension(String url) {
		int n = url.length();
		return url.substring(n - 3, n);
	}

	public static String getTipoFirmaEnTexto(String tipoFirma) {

		LogCore.d(TAG, "tipoFirma->" + tipoFirma);

		String r = "";
		// Unlike getDimensionesFirma, an unknown code gives an empty string instead of a default
		// value.
		switch (tipoFirma) {
		case "FIRMA_TITULAR":
		case "ESTANDAR":
			r = "FIRMA TITULAR";
			break;
		case "VISTO_BUENO":
		case "VISTO":
			r = "VISTO BUENO";
			break;
		case "FIRMA_RECEPCION":
		case "RECEPCION":
			r = "FIRMA RECEPCIÓN";
			break;
		case "FIRMA_NOTIFICACION":
			r = "FIRMA NOTIFICACIÓN";
			break;
		case "NUMERADA":
			r = "FIRMA NUMERADA";
			break;
		default:
			r = "";
			break;
		}
		return r;
	}

	// retorna el texto del tipo de firma pero con salto de linea
	public static String getTipoFirmaEnTextoConSalto(String tipoFirma) {

		LogCore.d(TAG, "tipoFirma->" + tipoFirma);

		String r = "";
		switch (tipoFirma) {
		case "FIRMA_TITULAR":
		case "ESTANDAR":
			r = "FIRMA\nTITULAR";
			break;
		case "VISTO_BUENO":
		case "VISTO":
			r = "VISTO\nBUENO";
			break;
		case "FIRMA_RECEPCION":
		case "RECEPCION":
			r = "FIRMA\nRECEPCIÓN";
			break;
		case "FIRMA_NOTIFICACION":
			r = "FIRMA\nNOTIFICACIÓN";
			break;
		case "NUMERADA":
			r = "FIRMA\nNUMERADA";
			break;
		default:
			r = "";
			break;
		}
		return r;
	}

	/**
	 * Identical in behavior to deleteFolder.
	 */
	public static void deleteFolder2(String folderPath) {
		try {

			Path path = Paths.get(folderPath);
			Files.walk(path).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Depth-first: the children are deleted before the directory itself. For a plain file,
	 * listFiles returns null, so the file is deleted directly.
	 */
	private static void deleteDirectoryLegacyIO(File file) {
		File[] list = file.listFiles(); // may be null upon IO error
		if (list != null) {
			for (File temp : list) {
				// recursive delete
				System.out.println("Visit " + temp);
				deleteDirectoryLegacyIO(temp);
			}
		} // else, IO error

		if (file.delete()) {
			System.out.printf("Delete : %s%n", file);
		} else {
			System.err.printf("Unable to delete file or directory : %s%n", file);
		}
	}

	/**
	 * Reads a properties file in the current working directory. A missing or unreadable file gives
	 * "", and a file without the key gives null from getProperty.
	 */
	public static String getAppVersionInstaled() {
		String userDir = System.getProperty("user.dir");
		String versionInstaledPath = userDir + File.separator + "firmaperudesktop.lib";
		Properties configProperty = new Properties();
		String versionInstalled = "";
		try {
			try (FileInputStream fileIn = new FileInputStream(versionInstaledPath)) {
				configProperty.load(fileIn);
				versionInstalled = configProperty.getProperty("firmaperudesktopver");
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return versionInstalled;
	}

	public static String getAppVersionFromXmlConfig() {
		return "1.4.0." + getBuildNumber();
	}

	public static String getAppTittleFPD() {
		return "FIRMA PERÚ " + getAppVersionFromXmlConfig();
	}

	/**
	 * Returns the version declared in the pom read from the classpath. If the resource is missing,
	 * getResourceAsStream returns null and the reader throws, which is caught and gives null.
	 */
	public static String getFirmaPeruLibVersion() {
		try {
			MavenXpp3Reader reader = new MavenXpp3Reader();
			// The signing component's pom ships with the main resources, filtered with this build's version.
			Model model = reader.read(new InputStreamReader(UtilCore.class.getResourceAsStream("/META-INF/maven/pe.gob.galrarel/firma.pe/pom.xml")));
			return model.getVersion();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
