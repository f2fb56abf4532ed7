/*
 * Routes numbered viewer commands to their JavaFX and JPedal handler classes, and opens a PDF
 * whose path is already held in the shared values. In executeCommand, a JPedal action handler
 * registered for the ID takes over completely. Otherwise, in JavaFX mode, the method refreshes
 * page data for navigation IDs, resets the per-command signature fields, and updates the
 * signature-visible flag from the signature XML configuration. It then dispatches through a
 * switch, where unmatched IDs are looked up as configurable signatures. Command state is shared
 * through commonValues, the inherited mouseMode and extractingAsImage fields, and the static file
 * fields of JavaFXOpenFile that the open, close, verifier and info commands read and write. The
 * GUI's executing-command flag is set at the start and cleared on normal return unless the GUI
 * reports the command runs in its own thread.
 */
package com.galrarel.firmaperu.viewer;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import org.jpedal.examples.viewer.commands.ChangeLineArt;
import org.jpedal.examples.viewer.commands.Continuous;
import org.jpedal.examples.viewer.commands.ContinuousFacing;
import org.jpedal.examples.viewer.commands.CurrentPage;
import org.jpedal.examples.viewer.commands.DeSelectAll;
import org.jpedal.examples.viewer.commands.Find;
import org.jpedal.examples.viewer.commands.NavigateDocuments;
import org.jpedal.examples.viewer.commands.NextResults;
import org.jpedal.examples.viewer.commands.PageCount;
import org.jpedal.examples.viewer.commands.PreviousResult;
import org.jpedal.examples.viewer.commands.Rotation;
import org.jpedal.examples.viewer.commands.RotationLeft;
import org.jpedal.examples.viewer.commands.RotationRight;
import org.jpedal.examples.viewer.commands.SaveForm;
import org.jpedal.examples.viewer.commands.SelectAll;
import org.jpedal.examples.viewer.commands.SetEnhanceFractionalLines;
import org.jpedal.examples.viewer.commands.SetPageColor;
import org.jpedal.examples.viewer.commands.SetReplacementThreshold;
import org.jpedal.examples.viewer.commands.SetTextColor;
import org.jpedal.examples.viewer.commands.VisitWebsite;
import org.jpedal.examples.viewer.commands.generic.Snapshot;
import org.jpedal.examples.viewer.commands.generic.ZoomIn;
import org.jpedal.examples.viewer.commands.generic.ZoomOut;
import com.galrarel.firmaperu.viewer.commands.javafx.JavaFXConfiguracion;
import org.jpedal.examples.viewer.commands.javafx.JavaFXCopy;
import org.jpedal.examples.viewer.commands.javafx.JavaFXDocInfo;
import org.jpedal.examples.viewer.commands.javafx.JavaFXExit;
import org.jpedal.examples.viewer.commands.javafx.JavaFXExtractSelectionAsImage;
import org.jpedal.examples.viewer.commands.javafx.JavaFXExtractText;
import org.jpedal.examples.viewer.commands.javafx.JavaFXFullScreen;
import org.jpedal.examples.viewer.commands.javafx.JavaFXHelp;
import com.galrarel.firmaperu.viewer.commands.javafx.JavaFXIdiomas;
import org.jpedal.examples.viewer.commands.javafx.JavaFXInfo;
import org.jpedal.examples.viewer.commands.javafx.JavaFXMouseModeCommand;
import com.galrarel.firmaperu.viewer.commands.javafx.JavaFXOpenFile;
import org.jpedal.examples.viewer.commands.javafx.JavaFXPageNavigator;
import com.galrarel.firmaperu.viewer.commands.javafx.JavaFXPanMode;
import org.jpedal.examples.viewer.commands.javafx.JavaFXPreferences;
import com.galrarel.firmaperu.viewer.commands.javafx.JavaFXPrint;
import org.jpedal.examples.viewer.commands.javafx.JavaFXRSSyndication;
import org.jpedal.examples.viewer.commands.javafx.JavaFXSaveFile;
import org.jpedal.examples.viewer.commands.javafx.JavaFXScaling;
import com.galrarel.firmaperu.viewer.commands.javafx.JavaFXTextSelect;
import org.jpedal.examples.viewer.commands.javafx.JavaFXTipOfTheDay;
import com.galrarel.firmaperu.viewer.commands.javafx.JavaFxFirmas;
import org.jpedal.examples.viewer.gui.generic.GUISearchWindow;
import org.jpedal.examples.viewer.utils.PropertiesFile;

import gob.pe.galrarel.views.DlgAcercaDe;
import gob.pe.galrarel.views.DlgDescargaRecursos;
import gob.pe.galrarel.views.DlgInfoPdf;
import gob.pe.contraloria.views.DlgVerificador;
import gob.pe.contraloria.views.DlgVerificadorMasivo;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Cursor;
import javafx.scene.Node;

import javax.xml.parsers.ParserConfigurationException;

import org.jpedal.FileAccess;
import org.jpedal.PdfDecoderInt;
import org.jpedal.display.GUIThumbnailPanel;
import org.jpedal.display.Display;
import org.jpedal.exception.PdfException;
import org.jpedal.external.JPedalActionHandler;
import org.jpedal.external.Options;
import com.galrarel.firmaperu.viewer.gui.GUIFactory;
import org.jpedal.utils.Messages;
import org.xml.sax.SAXException;

import pe.gob.galrarel.firma.pe.utils.UtilXML_ConfigFirmaPe;

/**
 * Holds no state of its own; every collaborator it uses (commonValues, currentGUI, decode_pdf,
 * thumbnails, properties, searchFrame, mouseMode, extractingAsImage) is inherited from Commands.
 */
public class JavaFXCommands extends Commands {

    private static final Logger LOGGER = Logger.getLogger("com.galrarel.firmaperu.viewer");
    /**
     * Tag passed to every LogCore debug and error call in this class, so its log lines can be
     * filtered together.
     */
    private final static String TAG = "JavaFXCommands";

    /**
     * Forwards the six collaborators to Commands unchanged and passes null as the last constructor
     * argument.
     */
    public JavaFXCommands(Values commonValues, GUIFactory currentGUI, PdfDecoderInt decode_pdf,
                          GUIThumbnailPanel thumbnails, PropertiesFile properties, GUISearchWindow searchFrame) {

        super(commonValues, currentGUI, decode_pdf, thumbnails, properties, searchFrame, null);
    }

    /**
     * Executes the command with the given ID in the JavaFX viewer.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object executeCommand(final int ID, Object[] args) {

        /* a single null argument is treated as no arguments */
        if (args != null && args.length == 1 && args[0] == null) {
            // Lets every handler test args == null for the no-argument case; for example {null}
            // becomes null, while {null, x} or an empty array is passed on as it is.
            args = null;
        }

        // Return value of the command; only ZOOMIN, ZOOMOUT, CURRENTPAGE, PAGECOUNT and GETPDFNAME
        // assign it, so every other command returns null.
        Object status = null;

        // Marks the GUI as busy before any handler runs; each normal return below clears it again
        // unless the GUI reports that the command runs in a thread.
        currentGUI.setExecutingCommand(true);

        /* check for registered JPedal action handlers first */
        final Map jpedalActionHandlers = (Map) decode_pdf.getExternalHandler(Options.JPedalActionHandlers);

        //ensure handlers exist
        if (jpedalActionHandlers != null) {

            // The int ID is autoboxed to an Integer key, so handlers must be registered under
            // Integer keys to be found.
            final JPedalActionHandler jpedalAction = (JPedalActionHandler) jpedalActionHandlers.get(ID);

            //ensure action exists
            if (jpedalAction != null) {
                // A registered handler replaces the built-in behaviour entirely: the switch is
                // skipped, signature fields are not reset, and the method returns null.
                jpedalAction.actionPerformed(currentGUI, this);

                // Same rule as at the end of the JavaFX branch: a threaded command keeps the
                // executing flag set when this method returns.
                if (!currentGUI.isCommandInThread()) {
                    currentGUI.setExecutingCommand(false);
                }
                return null;
           }
        }

        if (SharedViewer.isFX()) {

            // Only the checked exceptions listed in the outer catch are caught here; an unchecked
            // exception leaves the method before the executing flag is reset further down.
            try {
                // update page count before action
                if (ID >= Commands.FIRSTPAGE && ID <= Commands.GOTO) {
                    // Navigation handlers receive commonValues, so the page count and current page
                    // are copied from the decoder first; IDs outside the FIRSTPAGE to GOTO range
                    // skip this refresh.
                    commonValues.setPageCount(decode_pdf.getPageCount());
                    commonValues.setCurrentPage(decode_pdf.getPageNumber());
                }
                // Cleared for every command so an id and XML type set by an earlier configurable
                // signature cannot carry over; only the default branch sets them again.
                commonValues.setIdFirma("");
                commonValues.setTipoFirmaXML("");
                // Runs for every command ID and reads the signature XML each time; it changes the
                // visible flag only when the ID matches a configured signature.
                updateFirmaVisible(ID);

                switch (ID) {
                    /* generic options */

                    case Commands.EXIT:
                        JavaFXExit.execute(args, thumbnails, currentGUI, commonValues, decode_pdf, properties);
                        break; //store settings and exit from Viewer

                    case Commands.SAVE:
                        JavaFXSaveFile.execute(args, currentGUI, commonValues);
                        break;

                    // OPENFILE and OPENURL pass the same collaborators, but in the different
                    // parameter orders their two methods declare.
                    case Commands.OPENFILE:
                        JavaFXOpenFile.executeOpenFile(args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                        break;
                    case Commands.OPENURL:
                        JavaFXOpenFile.executeOpenURL(args, commonValues, searchFrame, currentGUI, decode_pdf, properties, thumbnails);
                        break;
                    // Uses the same collaborators as OPENFILE, but through the folder-opening
                    // entry point of JavaFXOpenFile.
                    case 2011:
                        JavaFXOpenFile.executeOpenCarpeta(args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                        break;
                    case 2013:
                    	// Closes the current document: it clears the selected file and the static
                    	// open state of JavaFXOpenFile, so commands 2010 and 2020 then report that
                    	// no PDF is selected, and it also empties the viewer list, title and
                    	// signatures panel.
                    	commonValues.setSelectedFile("");
                    	JavaFXOpenFile.pdfAbierto=false;
                    	JavaFXOpenFile.file = null;
                    	// The decoder is closed before the page listener and list are removed,
                    	// after the static file reference has already been dropped.
                    	decode_pdf.closePdfFile();
                        currentGUI.removePageListener();
                        currentGUI.eliminarPdfLista();
                        currentGUI.setViewerTitle("");
                        currentGUI.cerrarPanelFirmas();
                        commonValues.setSelectedFile("");

                        break;

                    case 2012:
                        // Printing receives the full set of collaborators, as the open commands
                        // do.
                        JavaFXPrint.execute(args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                        break;

                    case Commands.TIP:
                        JavaFXTipOfTheDay.execute(args, properties);
                        break; //show tip of the day screen

                    case Commands.RSS:
                        JavaFXRSSyndication.execute(args);
                        break; //show rssnews feedscreen

                    case Commands.PREFERENCES:
                        JavaFXPreferences.execute(args, currentGUI);

                        break;

                    case Commands.VISITWEBSITE:
                        VisitWebsite.execute(args, currentGUI);
                        break;

                    case Commands.HELP:
                        JavaFXHelp.execute(args);
                        break; //show help screen

                    case Commands.ABOUT:
                        JavaFXInfo.execute(args);
                        break; //show 'about' screen

                    case Commands.DOCINFO:
                        JavaFXDocInfo.execute(args, currentGUI, commonValues, decode_pdf);
                        break; //show file information

                    case Commands.COPY:
                        JavaFXCopy.execute(currentGUI, decode_pdf, commonValues);
                        break;
                    case Commands.SELECTALL:
                        SelectAll.execute(currentGUI, decode_pdf, commonValues);
                        break; //select all in page
                    case Commands.DESELECTALL:
                        DeSelectAll.execute(currentGUI, decode_pdf);
                        break; //deselect all in page

                    case Commands.EXTRACTTEXT:
                        JavaFXExtractText.execute(args, currentGUI, decode_pdf, commonValues);
                        break;

                    case Commands.EXTRACTASIMAGE:
                        JavaFXExtractSelectionAsImage.execute(commonValues, currentGUI, decode_pdf);
                        break;

                    case Commands.SNAPSHOT:
                        // Snapshot returns the new toggle state, which is kept in the inherited
                        // extractingAsImage field; the decoder is cast to a JavaFX Node here only
                        // to switch to the crosshair cursor when the toggle turns on.
                        extractingAsImage = Snapshot.execute(args, currentGUI, decode_pdf, extractingAsImage);
                        if (extractingAsImage == true) {
                            ((Node) decode_pdf).setCursor(Cursor.CROSSHAIR);
                        }
                        break;

                    /* viewer options */

                    case Commands.TEXTSELECT:
                        // The three mouse commands share the inherited mouseMode object, so a
                        // change made by one is seen by the others.
                        JavaFXTextSelect.execute(args, currentGUI, mouseMode, decode_pdf);
                        break;

                    case Commands.PANMODE:
                        JavaFXPanMode.execute(args, currentGUI, mouseMode, decode_pdf);
                        break;

                    case Commands.MOUSEMODE:
                        JavaFXMouseModeCommand.execute(args, currentGUI, mouseMode, decode_pdf);
                        break;

                    /* page navigation */
                    case Commands.FIRSTPAGE:
                        JavaFXPageNavigator.goFirstPage(args, commonValues, decode_pdf, currentGUI);
                        break;

                    case Commands.FBACKPAGE:
                        JavaFXPageNavigator.goFBackPage(args, commonValues, decode_pdf, currentGUI);

                        break;

                    case Commands.BACKPAGE:
                        JavaFXPageNavigator.goBackPage(args, commonValues, decode_pdf, currentGUI);
                        break;

                    case Commands.FORWARDPAGE:
                        JavaFXPageNavigator.goForwardPage(args, commonValues, decode_pdf, currentGUI);
                        break;

                    case Commands.FFORWARDPAGE:
                        JavaFXPageNavigator.goFForwardPage(args, commonValues, decode_pdf, currentGUI);
                        break;

                    case Commands.LASTPAGE:
                        JavaFXPageNavigator.goLastPage(args, commonValues, decode_pdf, currentGUI);
                        break;

                    case Commands.GOTO:
                        JavaFXPageNavigator.goPage(args, currentGUI, commonValues, decode_pdf);
                        break;

                    case Commands.CONTINUOUS_FACING:

                        ((FileAccess) decode_pdf.getExternalHandler(Options.FileAccess)).
                                setLastPageDecoded(-1);

                        ContinuousFacing.execute(args, decode_pdf, currentGUI, commonValues);

                        break;

                    case Commands.CONTINUOUS:

                        ((FileAccess) decode_pdf.getExternalHandler(Options.FileAccess)).
                                setLastPageDecoded(-1);

                        Continuous.execute(decode_pdf, currentGUI, args);

                        break;

                    case Commands.FULLSCREEN:
                        JavaFXFullScreen.execute(args, currentGUI);

                        break;

                    case Commands.ZOOMIN:
                        // Zoom handlers return a result that is passed back to the caller as
                        // status.
                        status = ZoomIn.execute(args, currentGUI, decode_pdf);
                        break;

                    case Commands.ZOOMOUT:
                        status = ZoomOut.execute(args, currentGUI, decode_pdf);
                        break;
                    case Commands.SCALING:
                        JavaFXScaling.execute(args, commonValues, decode_pdf, currentGUI);
                        break;

                    case Commands.PREVIOUSDOCUMENT:
                    	NavigateDocuments.executePrevDoc(args, currentGUI);
                        break;

                    case Commands.NEXTDOCUMENT:
                    	NavigateDocuments.executeNextDoc(args, currentGUI);
                        break;

                    case Commands.ROTATION:
                    	Rotation.execute(args, currentGUI, commonValues);
                        break;

                    case Commands.ROTATELEFT:
                        RotationLeft.execute(currentGUI, commonValues);
                        break;

                    case Commands.ROTATERIGHT:
                        RotationRight.execute(currentGUI, commonValues);
                        break;

                    case Commands.FIND:
                    	Find.execute(args, commonValues, currentGUI, decode_pdf, searchFrame);
                        break;
                    case Commands.PREVIOUSRESULT:
                    	PreviousResult.execute(args, commonValues, currentGUI, decode_pdf, searchFrame);
                        break;
                    case Commands.NEXTRESULT:
                    	NextResults.execute(args, commonValues, searchFrame, currentGUI, decode_pdf);
                        break;

                    case Commands.SINGLE:
                    case Commands.PAGEFLOW:
                        // Accepted but with no action in this viewer; they still clear the
                        // executing flag and return null.
                        break;

                    case Commands.CURRENTPAGE:
                        // Query commands: their results are returned through status rather than
                        // shown.
                        status = CurrentPage.execute(decode_pdf, currentGUI);
                        break;
                    case Commands.PAGECOUNT:
                        status = PageCount.execute(decode_pdf);
                        break;

                    case Commands.GETPDFNAME:
                        status = decode_pdf.getFileName();
                        break;

                    case 2022:
                        // A new JavaFXIdiomas is created for each call, so it keeps no state
                        // between calls.
                        JavaFXIdiomas javaFXIdiomas = new JavaFXIdiomas();
                        javaFXIdiomas.leerTiposIdioma(args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                        break;

                    /* change page colors */
                    case Commands.SETPAGECOLOR:
                    	// The colour and line-art options only pass args to the decoder-level
                    	// command classes.
                    	SetPageColor.execute(args, decode_pdf);
                        break;

                    /* change text colors */
                    case Commands.SETTEXTCOLOR:
                        SetTextColor.execute(args, decode_pdf);
                        break;

                    case Commands.CHANGELINEART:
                    	ChangeLineArt.execute(args, decode_pdf);
                        break;

                    case Commands.SETREPLACEMENTCOLORTHRESHOLD:
                    	SetReplacementThreshold.execute(args, decode_pdf);
                        break;

                    case Commands.SETENHANCEFRACTIONALLINES:
                        SetEnhanceFractionalLines.execute(args, decode_pdf);
                        break;

                    case 2001:
                        // IDs 2001 to 2009 are fixed signature commands: 2001, 2002, 2004, 2006
                        // and 2008 call executeFirmaTitular, and 2003, 2005, 2007 and 2009 call
                        // executeFirmaAvanzada, each with the label shown. A configured id whose
                        // prefixed form equals one of these numbers, for example id 001 giving
                        // 2001, is handled here and never reaches the default branch.
                        JavaFxFirmas javaFxFirmasFT = new JavaFxFirmas();
                        javaFxFirmasFT.executeFirmaTitular("FIRMA_TITULAR", args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                        break;
                    case 2003:
                        JavaFxFirmas javaFxFirmas = new JavaFxFirmas();
                        javaFxFirmas.executeFirmaAvanzada("FIRMA_TITULAR", args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                        break;
                    case 2004:
                        JavaFxFirmas javaFxFirmasVB = new JavaFxFirmas();
                        javaFxFirmasVB.executeFirmaTitular("VISTO_BUENO", args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                        break;
                    case 2005:
                        JavaFxFirmas javaFxVB = new JavaFxFirmas();
                        javaFxVB.executeFirmaAvanzada("VISTO_BUENO", args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                        break;
                    case 2002:
                        JavaFxFirmas javaFxFirmasFE = new JavaFxFirmas();
                        javaFxFirmasFE.executeFirmaTitular("FIRMA_POR_ENCARGO", args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                        break;
                    case 2006:
                        JavaFxFirmas javaFxFirmasFR = new JavaFxFirmas();
                        javaFxFirmasFR.executeFirmaTitular("FIRMA_RECEPCION", args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                        break;
                    case 2007:
                        JavaFxFirmas javaFxFR = new JavaFxFirmas();
                        javaFxFR.executeFirmaAvanzada("FIRMA_RECEPCION", args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                        break;
                    case 2008:
                        JavaFxFirmas javaFxFirmasFN = new JavaFxFirmas();
                        javaFxFirmasFN.executeFirmaTitular("FIRMA_NOTIFICACION", args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                        break;
                    case 2009:
                        JavaFxFirmas javaFxFN = new JavaFxFirmas();
                        javaFxFN.executeFirmaAvanzada("FIRMA_NOTIFICACION", args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                        break;
                    case 2010:
                        // Verifier: it needs JavaFXOpenFile.file, which is set by the open paths
                        // and by openTransferedFile and cleared by command 2013.
                        LogCore.d(TAG, "Lanzaremos el verificador");
                        try {
                            if (JavaFXOpenFile.file == null) {
                                // The literal sentence is passed to Messages.getMessage as its
                                // key.
                                currentGUI.showMessageDialog(Messages.getMessage("Debe seleccionar un documento pdf"));
                            } else {
                                DlgVerificador dlgVerificador = new DlgVerificador(JavaFXOpenFile.file);
                                dlgVerificador.show();
                                dlgVerificador = null;
                            }
                        } catch (Exception any) {
                            LogCore.e(TAG, "Error en el verificador");
                            LogCore.e(TAG, any);
                            any.printStackTrace();
                        }
                        break;
                    case 2030:
                        LogCore.d(TAG, "acerca de");
                        try {
                            // The about dialog needs no open document, so unlike 2010 and 2020 it
                            // has no file check.
                            DlgAcercaDe dlg = new DlgAcercaDe();
                            dlg.showDialog();
                        } catch (Exception any) {
                            LogCore.e(TAG, "Error en info pdf.");
                            LogCore.e(TAG, any);
                            any.printStackTrace();
                        }
                        break;
                    case 2020:
                        LogCore.d(TAG, "Lanzaremos info del pdf");
                        try {
                            // Uses the same file guard as 2010: with no open file, only the
                            // message dialog is shown.
                            if (JavaFXOpenFile.file == null) {
                                currentGUI.showMessageDialog(Messages.getMessage("Debe seleccionar un documento pdf"));
                            } else {
                                DlgInfoPdf infoPdf = new DlgInfoPdf(JavaFXOpenFile.file);
                                infoPdf.show();
                                infoPdf = null;
                            }
                        } catch (Exception any) {
                            LogCore.e(TAG, "Error en info pdf.");
                            LogCore.e(TAG, any);
                            any.printStackTrace();
                        }
                        break;
                    case 2021:
                        JavaFXConfiguracion javaFXConfiguracionExterna = new JavaFXConfiguracion();
                        // Configuration reading gets its own new JavaFXConfiguracion instance on
                        // each call.
                        javaFXConfiguracionExterna.leerConfiguracion(args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                        break;
                    case 2040:
                        LogCore.d(TAG, "Lanzaremos el verificador masivo.");
                        try {
                            LogCore.d(TAG, "Cargamos verificador masivo GUI.");
                            // The bulk verifier opens without checking for a current file, unlike
                            // the single-file verifier.
                            DlgVerificadorMasivo dlgVerificador = new DlgVerificadorMasivo();
                            dlgVerificador.show();
                            dlgVerificador = null;
                        } catch (Exception any) {
                            LogCore.e(TAG, "Error en el verificador");
                            LogCore.e(TAG, any);
                            any.printStackTrace();
                        }
                        break;
                    case 2050:
                        LogCore.d(TAG, "gestion Recursos Firma.");
                        // Unlike the neighbouring dialog cases, this one has no local catch, so
                        // its checked exceptions go to the outer catch and unchecked ones leave
                        // the method.
                        DlgDescargaRecursos descargaRecursos = new DlgDescargaRecursos();
                        descargaRecursos.show();
                        descargaRecursos = null;
                        break;
                    default:
                        // configurable signatures: "2" + id is the basic signature, "3" + id the advanced one
                        String ID_seleccion = "" + ID;
                        try {
                            UtilXML_ConfigFirmaPe utilXMLConfigFirmaPe = new UtilXML_ConfigFirmaPe();
                            HashMap<String, HashMap> firmasXML = utilXMLConfigFirmaPe.leerXMLFirmas();

                            // The keys are copied into a TreeSet so that entries are visited in
                            // ascending string order of their keys.
                            SortedSet<String> keys = new TreeSet<>(firmasXML.keySet());
                            for (String key : keys) {
                                // Concatenating with the empty string turns a missing attribute
                                // into the text null; a missing firma_visible therefore parses as
                                // false.
                                String nombre_firma = "" + firmasXML.get(key).get("name");
                                String id_firma = "" + firmasXML.get(key).get("id");
                                String tipo_firma_xml = "" + firmasXML.get(key).get("tipo_firma");
                                boolean firma_visible = Boolean.parseBoolean("" + firmasXML.get(key).get("firma_visible"));
                                String id_firma_2000 = "2" + id_firma;
                                String id_firma_3000 = "3" + id_firma;

                                commonValues.setFirmaVisible(firma_visible);

                                // The two prefixes differ in their first character, so one entry
                                // can match at most one branch. If several entries share the same
                                // id, each one runs its signature handler in key order.
                                if (id_firma_2000.equals(ID_seleccion)) {
                                    commonValues.setIdFirma(id_firma);
                                    // The id and XML type are stored on commonValues, which is the
                                    // object passed to the signature handler on the next line.
                                    commonValues.setTipoFirmaXML(tipo_firma_xml);

                                    JavaFxFirmas javaFxTConfigurable = new JavaFxFirmas();
                                    javaFxTConfigurable.executeFirmaTitular(nombre_firma, args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                                }
                                if (id_firma_3000.equals(ID_seleccion)) {
                                    commonValues.setIdFirma(id_firma);
                                    commonValues.setTipoFirmaXML(tipo_firma_xml);

                                    JavaFxFirmas javaFxAConfigurable = new JavaFxFirmas();
                                    javaFxAConfigurable.executeFirmaAvanzada(nombre_firma, args, currentGUI, searchFrame, properties, thumbnails, decode_pdf, commonValues);
                                }
                            }
                        } catch (SAXException | ParserConfigurationException | IOException ex) {
                            // The parse and read failures from this branch are logged under the
                            // JavaFXConfiguracion class name, and the command then returns null.
                            Logger.getLogger(JavaFXConfiguracion.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        break;
                }
            } catch (NoSuchProviderException | KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | SAXException | ParserConfigurationException ex) {
                // Catches the checked exceptions from the signature, configuration and open
                // handlers; after logging, the flag is cleared and the current status is returned
                // as usual.
                Logger.getLogger(JavaFXCommands.class.getName()).log(Level.SEVERE, null, ex);
            }

            // A command reported as running in a thread keeps the executing flag set when this
            // method returns.
            if (!currentGUI.isCommandInThread()) {
                currentGUI.setExecutingCommand(false);
            }

            return status;
        } else {
            // Outside JavaFX mode every command is rejected after the executing flag has been set.
            throw new RuntimeException("Swing Called JavaFXCommands");
        }
    }

    
    /**
     * Sets the signature-visible flag for configurable signature IDs using the same 2 and 3 prefix
     * rule as the default branch. For an ID that matches no entry, the flag keeps its earlier
     * value, because the local false is never written to commonValues. Example: an entry with id 7
     * and firma_visible true sets the flag to true for IDs 27 and 37.
     */
    private void updateFirmaVisible(final int ID){
        LogCore.d(TAG,"updateFirmaVisible()");
        String ID_seleccion = "" + ID;
        boolean firma_visible  = false;
            //read the signature configuration XML
        try {
                UtilXML_ConfigFirmaPe utilXMLConfigFirmaPe = new UtilXML_ConfigFirmaPe();
                // Any failure here, including a parse error, is caught below and only logged, so
                // the command itself still runs.
                HashMap<String,HashMap> firmasXML = utilXMLConfigFirmaPe.leerXMLFirmas();
                
                SortedSet<String> keys = new TreeSet<>(firmasXML.keySet());  
                    for (String key : keys) { 
                         String id_firma =  ""+firmasXML.get(key).get("id");
                         String id_firma_2000 = "2"+id_firma;
                         String id_firma_3000 = "3"+id_firma;
                        
                        // Parsed for every entry, but only copied to commonValues when that
                        // entry's id matches.
                        firma_visible = Boolean.parseBoolean(""+firmasXML.get(key).get("firma_visible"));
                         
                         // Entries are visited in key order, so if several entries share an id,
                         // the last matching one decides the flag.
                         if(id_firma_2000.equals(ID_seleccion)){
                            LogCore.d(TAG, "1. ID_seleccion encontrado se cambia la firma visible->"+firma_visible);
                            commonValues.setFirmaVisible(firma_visible);
                         }
                        
                        if(id_firma_3000.equals(ID_seleccion)){
                            LogCore.d(TAG, "2. ID_seleccion encontrado se cambia la firma visible->"+firma_visible);
                            commonValues.setFirmaVisible(firma_visible);
                        }
                    }
        } catch (Exception e) {
            LogCore.e(TAG, "error actualizando el estado de firma visible invisible");
            LogCore.e(TAG, e);
            e.printStackTrace();
        } 
    }
    
    
    /**
     * Opens the file whose path is already stored as the selected file, for example after a drop.
     * It first resets the view to single page, handles unsaved forms, and replaces the viewer's
     * list with one entry for this file.
     */
    @Override
    public void openTransferedFile() throws PdfException {
        currentGUI.removePageListener();

        currentGUI.setDisplayView(Display.SINGLE_PAGE, decode_pdf.getPageAlignment());

        // Unsaved form changes in the current document are handled before the list and the decoder
        // are reset for the new file.
        SaveForm.handleUnsaveForms(currentGUI, commonValues, decode_pdf);
        
        currentGUI.eliminarPdfLista();
        
        String archivoDrop = commonValues.getSelectedFile();
        File fileDrop = new File(archivoDrop);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        
        // The list shows the name, the last-modified time as dd/MM/yyyy HH:mm:ss, and the size
        // divided by 1000; for example, 2,500,000 bytes shows as 2500Kb. A missing file gives 0Kb
        // and the epoch date in the local time zone.
        currentGUI.agregarPdfALista("" + fileDrop.getName(), "" + sdf.format(fileDrop.lastModified()), "" + (fileDrop.length()/1000)+ "Kb","","");
        
        try {
            // The input dir receives the file's canonical path; if resolving it throws, the static
            // file reference is not updated and the exception is only logged.
            commonValues.setInputDir(fileDrop.getCanonicalPath());
            
            JavaFXOpenFile.file = fileDrop;
           
        } catch (IOException ex) {
            Logger.getLogger(JavaFXCommands.class.getName()).log(Level.SEVERE, null, ex);
        }
        commonValues.setFileIsURL(false);
        // Shifting right by 10 divides by 1024, so the stored size differs from the list label:
        // 2,500,000 bytes is stored as 2441.
        commonValues.setFileSize(new File(archivoDrop).length() >> 10);
        commonValues.setSelectedFile(archivoDrop);
        currentGUI.setViewerTitle(null);
        decode_pdf.flushObjectValues(true);
        // openFile receives commonValues after the selected file, size and URL flag have been set
        // on it and the decoder's object values have been flushed.
        JavaFXOpenFile.openFile(commonValues, searchFrame, currentGUI, decode_pdf, properties, thumbnails);
        
    }
}
