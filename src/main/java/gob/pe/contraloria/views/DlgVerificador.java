/*
 * Verifies the signatures of one PDF file in a modal JavaFX dialog and shows the result. show()
 * loads the FXML layout, looks up its controls and, once the stage is on screen, builds a
 * ReportVerifyPdfBean on a background thread with VerificadorPdfCore, then hands it to the FX
 * thread through Platform.runLater; showDirectReport() skips verification and renders a report it
 * is given. showFinalReport fills the summary labels, adds one styled row per signature to the
 * scroll pane and loads an HTML version of the report into the web view. Row highlighting is
 * shared state in idSelected and listaFilaHbox, and restyling depends on the fixed child layout
 * that addRowViewCert gives each row.
 */
package gob.pe.contraloria.views;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import com.galrarel.firmaperu.pdfviewercore.UtilsCore;
import org.jpedal.examples.viewer.gui.SwingCursor;

import gob.pe.galrarel.beans.FilaVistaBean;
import gob.pe.galrarel.beans.reporte.ReportInformacionFirmaBean;
import gob.pe.galrarel.beans.reporte.ReportRutaCertificacionBean;
import gob.pe.galrarel.beans.reporte.ReportVerifyPdfBean;
import gob.pe.galrarel.core.HtmlReport;
import gob.pe.galrarel.views.DlgRutaCert;
import gob.pe.contraloria.core.VerificadorPdfCore;
import gob.pe.contraloria.interfaces.IMensaje;
import gob.pe.contraloria.interfaces.IProgreso;
import gob.pe.galrarel.utils.UtilCore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class DlgVerificador {
    private static final String TAG = "DlgVerificador";

    Stage stage;
    Parent root;

    /**
     * Scene size. initDialog pins the stage's minimum and maximum to w by h + 20, which is 960 by
     * 790, so the window cannot be resized.
     */
    double w = 960;
    double h = 770;

    // Fila HBOX
    public static String FILA_COLOR_BACKGROUND_SELECCIONADA = "#455660";
    /**
     * Selected and unselected rows swap the same two colors: the selected row gets the dark
     * background with light text, and the other rows get the reverse.
     */
    public static String FILA_COLOR_BACKGROUND_NO_SELECCIONADA = "#ededed";
    public static String COLOR_TEXT_SELECTED = "#ededed";
    public static String COLOR_TEXT_NOT_SELECTED = "#455660";
    /**
     * Signature number of the highlighted row. buildCertificatesList sets it to the first
     * signature, and filaClick sets it on each row click.
     */
    public int idSelected = 1;

    // Controls
    ScrollPane spContenedorFirmas;

    /**
     * Holds the rows of this dialog, one appended for each signature built. Selection matches
     * rows by id across the whole list.
     */
    List<FilaVistaBean> listaFilaHbox = new ArrayList<FilaVistaBean>();

    /**
     * Set to false when the report's signature list is empty. Nothing in this class sets it back
     * to true.
     */
    public boolean existenCertificados = true;

    AnchorPane panelLoading;
    AnchorPane panelCertificados;
    AnchorPane panelInforme;

    ImageView imgReporte;
    ImageView imgInforme;

    ImageView imgOk;
    ImageView imgNoOk;

    WebView wvInforme;

    Label nFirmas;
    Label nFirmasValidas;
    Label fechaVerificacion;
    Label estadoDocumento;

    Button btnCerrar;

    File pdfFile;
    /**
     * Stays null until showFinalReport builds it. showReporte treats null as "report not ready"
     * and ignores clicks until then.
     */
    String htmlReport = null;
    /**
     * Created in iniciar and set to null on the FX thread once its report has been shown.
     */
    VerificadorPdfCore verificadorPdfCore;

    public DlgVerificador(File pdfFile){
        this.pdfFile=pdfFile;
    }

    /**
     * iniciar runs from the shown event, so the stage already has its size when it is centered.
     * showAndWait blocks the caller until the dialog closes.
     */
    public void show(){
        initDialog();
        stage.setOnShown(event -> iniciar());
        stage.showAndWait();
    }

    /**
     * Reuses the same dialog setup but renders a report built elsewhere, so no verification runs.
     */
    public void showDirectReport(ReportVerifyPdfBean report){
        initDialog();
        stage.setOnShown(event -> iniciarReporteDirecto(report));
        stage.showAndWait();
    }

    private void iniciarReporteDirecto(ReportVerifyPdfBean report){
        showFinalReport(report);
    }

    /**
     * The layout is resolved through the class loader, so the path has no leading slash. An
     * IOException becomes an unchecked RuntimeException. initControls must run before setEvents,
     * because setEvents uses the controls it looks up.
     */
    private void initDialog() {
        try {
            root = FXMLLoader.load(getClass().getClassLoader().getResource("views/dlg_verificar.fxml"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        initControls();
        setEvents();

        stage = new Stage();
        Scene scene = new Scene(root, w, h);
        stage.setMaxWidth(w);
        stage.setMaxHeight(h + 20);
        stage.setMinWidth(w);
        stage.setMinHeight(h + 20);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setScene(scene);
        stage.centerOnScreen();
        stage.getIcons().add(getIcon());
        stage.setTitle("Verificador de firmas");
    }

    private void setEvents() {
        btnCerrar.setOnMouseClicked(event -> onClickCerrar());

        // Exceptions from the panel switches are printed and not passed on, so a failed click
        // leaves the current panel showing.
        imgReporte.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                try {
                    showReporte();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        imgInforme.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                try {
                    showInforme();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the informe panel without checking whether the HTML has been loaded yet.
     */
    private void showInforme() throws Exception{
        LogCore.d(TAG, "showInforme()");
        panelCertificados.setVisible(false);
        panelInforme.setVisible(true);
    }

    /**
     * Until showFinalReport has set htmlReport, a click is logged and the panels stay as they are.
     */
    private void showReporte() throws Exception{
        LogCore.d(TAG, "showReporte()");
        if (htmlReport == null) {
            LogCore.d(TAG, "El reporte html aun no ah sido generado");
            return;
        }
        panelCertificados.setVisible(true);
        panelInforme.setVisible(false);
    }

    private void onClickCerrar() {
        LogCore.d(TAG, "btnCerrar()");
        stage.close();
    }

    private void initControls() {
        // Each control is found by its CSS id in the loaded FXML. A missing id yields null, and a
        // different node type fails the cast with a ClassCastException.
        spContenedorFirmas = (ScrollPane) root.lookup("#spContenedorFirmas");
        panelLoading = (AnchorPane) root.lookup("#panelLoading");
        panelCertificados = (AnchorPane) root.lookup("#panelCertificados");
        panelInforme = (AnchorPane) root.lookup("#panelInforme");
        nFirmas = (Label) root.lookup("#nFirmas");
        nFirmasValidas = (Label) root.lookup("#nFirmasValidas");
        fechaVerificacion = (Label) root.lookup("#fechaVerificacion");
        estadoDocumento = (Label) root.lookup("#estadoDocumento");

        imgReporte = (ImageView) root.lookup("#imgReporte");
        imgInforme = (ImageView) root.lookup("#imgInforme");

        imgOk = (ImageView) root.lookup("#imgOk");
        imgNoOk = (ImageView) root.lookup("#imgNoOk");

        wvInforme = (WebView) root.lookup("#wvInforme");

        btnCerrar = (Button) root.lookup("#btnCerrar");
    }

    /**
     * Called once the stage is shown. It centers the window, then runs verification off the FX
     * thread so the loading panel stays responsive while the PDF is checked.
     */
    private void iniciar() {
        LogCore.d(TAG, "iniciar()");
        centarVentana();

        // Start time for the elapsed-time log, captured by the callbacks below.
        final long init = System.currentTimeMillis();
        verificadorPdfCore = new VerificadorPdfCore();
        LogCore.a(TAG, "Iniciamos el reporte de verificacion.");

        // Constant false, so only the thread branch below runs.
        boolean showReportLegacy =false;

        // Crea el reporte desde otro thread
        if (showReportLegacy) {
            verificadorPdfCore.buildReport(pdfFile, new IMensaje() {
                @Override
                public void onSuccess( ReportVerifyPdfBean report) {
                    long end = System.currentTimeMillis();
                    long total = end - init;
                    LogCore.t(TAG, "Finalizo la generacion del reporte en -> " + total + " ms");
                    showFinalReport(report);
                    verificadorPdfCore=null;
                }
            });
        }else{

            // buildReportSyncronized blocks this worker thread until the report exists. The
            // progress callback ignores its updates.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ReportVerifyPdfBean report = verificadorPdfCore.buildReportSyncronized(pdfFile, new IProgreso() {
                        @Override
                        public void reportarProgreso(int current, int total) {

                        }
                    });

                    long total = System.currentTimeMillis() - init;
                    LogCore.f(TAG, "Finalizo la generacion del reporte en -> " + total + " ms");

                    // JavaFX nodes must be touched only on the FX thread, so the finished report
                    // is passed back through runLater.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            showFinalReport(report);
                            verificadorPdfCore=null;
                        }
                    });
                }
            });
            thread.start();
        }


    }

    /**
     * Centers using only the width and height of the primary screen's visual bounds. For example,
     * with bounds of 1920 by 1040 and a 960 by 790 stage, x = (1920 - 960) / 2 = 480 and y = (1040
     * - 790) / 2 = 125.
     */
    private void centarVentana() {
        Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
        stage.setX((primScreenBounds.getWidth() - stage.getWidth()) / 2);
        stage.setY((primScreenBounds.getHeight() - stage.getHeight()) / 2);
    }

    /**
     * Picks the status view by signature count: zero goes to the no-signature view and any other
     * count to the full view. htmlReport is assigned right away, while the label and panel updates
     * are queued with runLater. showReporte therefore works as soon as this method returns, even
     * before those queued updates run.
     */
    private void showFinalReport(ReportVerifyPdfBean report) {
        if (report.getNumeroFirmas()==0){
            showNoFirmasEnDocumento(report);
        }else{
            showReport(report);
        }

        // The HTML report is built from the same bean plus the absolute path of the PDF.
        htmlReport = HtmlReport.getReport(report, pdfFile.getAbsolutePath());
        showHtmlReport(htmlReport);
    }

    private void showAlert(String titulo, String cabecera ,String mensaje){
        UtilCore.muestraMensajeAlerta(titulo, cabecera, mensaje);
    }

    /**
     * Queued with runLater, which defers the work to a later FX pulse even when the caller is
     * already on the FX thread.
     */
    private void showNoFirmasEnDocumento(ReportVerifyPdfBean report) {
        LogCore.d(TAG, "No se encontraron firmas en el documento");

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                showStatusReportNoFirmas(report);
                // With zero signatures the list is usually empty, so buildCertificatesList sets
                // existenCertificados to false and installs an empty VBox.
                buildReport(report);
                panelLoading.setVisible(false);
                panelCertificados.setVisible(true);
            }
        });

    }

    /**
     * loadContent takes the HTML string itself, not a URL, and it must run on the FX thread.
     */
    private void showHtmlReport(String htmlReport) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                wvInforme.getEngine().loadContent(htmlReport);
            }
        });


    }

    /**
     * Same sequence as the no-signature case, but showStatusReport also shows the valid or invalid
     * icon.
     */
    private void showReport(ReportVerifyPdfBean report){
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                showStatusReport(report);
                buildReport(report);
                panelLoading.setVisible(false);
                panelCertificados.setVisible(true);
            }
        });

    }

    /**
     * Both result icons are hidden, because with no signatures there is no verdict to show.
     */
    private void showStatusReportNoFirmas(ReportVerifyPdfBean report) {
        Integer numeroFirmas = report.getNumeroFirmas();
        Integer numeroFirmasValidas = report.getNumeroFirmasValidas();
        String fVerificacion = report.getFechaVerificacion();
        report.getResultadoReporte();

        // Datos generales
        nFirmas.setText(": " + (numeroFirmas < 10 ? "0" + numeroFirmas : numeroFirmas));
        // Counts below 10 get a leading zero: 3 becomes ": 03" and 12 stays ": 12".
        nFirmasValidas.setText(": " + (numeroFirmasValidas < 10 ? "0" + numeroFirmasValidas : numeroFirmasValidas));
        fechaVerificacion.setText(": " + fVerificacion);
        estadoDocumento.setText(": No se encontraron firmas en el documento.");

        // Estado de validez de la firma
        imgOk.setVisible(false);
        imgNoOk.setVisible(false);
    }

    private void showStatusReport(ReportVerifyPdfBean report) {
        Integer numeroFirmas = report.getNumeroFirmas();
        Integer numeroFirmasValidas = report.getNumeroFirmasValidas();
        String fVerificacion = report.getFechaVerificacion();
        Boolean resultadoReporte = report.getResultadoReporte();

        // Datos generales
        nFirmas.setText(": " + (numeroFirmas < 10 ? "0" + numeroFirmas : numeroFirmas));
        // Same zero-padding as the no-signature view, for example 7 valid signatures show as ":
        // 07".
        nFirmasValidas.setText(": " + (numeroFirmasValidas < 10 ? "0" + numeroFirmasValidas : numeroFirmasValidas));
        fechaVerificacion.setText(": " + fVerificacion);
        // On failure the status text shows the detail from getDeResultadoReporte after "NO
        // VÁLIDO", for example "NO VÁLIDO " followed by that text.
        estadoDocumento.setText(": " + (resultadoReporte ? "VÁLIDO" : "NO VÁLIDO "+report.getDeResultadoReporte()));

        // Estado de validez de la firma
        if (resultadoReporte) {
            // Only one icon is made visible here. This method never hides either icon.
            imgOk.setVisible(true);
        } else {
            imgNoOk.setVisible(true);
        }
    }

    private void buildReport(ReportVerifyPdfBean report) {
        construyeListadoFirmas(report);
    }

    /**
     * Any failure while building the rows is printed and ignored, so the caller still hides the
     * loading panel and shows the certificate panel.
     */
    private void construyeListadoFirmas(ReportVerifyPdfBean report) {
        try {
            buildCertificatesList(report);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh VBox with one row per signature and makes it the scroll pane's content. Only
     * the first row (i == 0) starts selected, and its getNumeroFirma becomes idSelected. Each call
     * appends more entries to listaFilaHbox.
     */
    private void buildCertificatesList(ReportVerifyPdfBean report) throws Exception {
        VBox vbox = new VBox();
        if (report.getListaInformacionFirmas().size() > 0) {
            boolean selected = false;
            for (int i = 0; i < report.getListaInformacionFirmas().size(); i++) {
                ReportInformacionFirmaBean firma = report.getListaInformacionFirmas().get(i);
                if (i==0){
                    selected = true;
                    idSelected=firma.getNumeroFirma();
                }else{
                    selected = false;
                }
                vbox.getChildren().add(addRowViewCert( firma, selected ));
            }

        } else {
            LogCore.d(TAG, "No se encontraron certificados.");
            existenCertificados = false;
        }

        // Rows have a fixed preferred width, so horizontal scrolling is turned off and vertical
        // scrolling appears only when the rows overflow.
        spContenedorFirmas.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        spContenedorFirmas.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        spContenedorFirmas.setContent(vbox);

    }

    /**
     * Builds one row and registers it in listaFilaHbox under the signature number. The row's
     * children must stay in this order: 0 icon box, 1 VBox with label1 to label6, 2 status HBox
     * (label7 and its icon), 3 TSL HBox (label8 and its icon), 4 VBox (label9 and the menu icon).
     * seleccionarVisualmenteFilaPorId restyles by these positions.
     */
    public HBox addRowViewCert( ReportInformacionFirmaBean firma, boolean selected) {
        HBox fila = new HBox();
        fila.setPadding(new Insets(5,0,5,0));
        fila.setAlignment(Pos.CENTER_LEFT);

        // Rows are matched by this number when selecting. Two signatures with the same number
        // would be highlighted together.
        final int id = firma.getNumeroFirma();
        FilaVistaBean filaVistaBean = new FilaVistaBean();
        filaVistaBean.setFila(fila);
        filaVistaBean.setId(id);
        listaFilaHbox.add(filaVistaBean);

        fila.setPrefHeight(70);
        fila.setPrefWidth(833);


        final boolean _selected = selected;

        // 3.1 CERTIFICADO ICON
        ImageView imageView1 = new ImageView(new javafx.scene.image.Image("/imgs/certificado100.png"));
        imageView1.setFitHeight(30);
        imageView1.setFitWidth(30);

        VBox vBox1 = new VBox();
        vBox1.setPadding(new Insets(0, 10, 0, 10));
        vBox1.setAlignment(Pos.CENTER_LEFT);
        vBox1.getChildren().add(imageView1);

        VBox vBox2 = new VBox();
        Label label1 = new Label();
        String firmadoPor = firma.getFirmadoPor();
        // The signer name goes through UtilsCore.convertMaxString with 58 before it is displayed.
        firmadoPor = UtilsCore.convertMaxString(firmadoPor, 58);

        label1.setText(firmadoPor);
        Label label2 = new Label();
        label2.setText("Razón: " + firma.getMotivo());

        Label label3 = new Label();
        label3.setText("Lugar: " + firma.getLugar());

        Label label4 = new Label();
        label4.setText("Fecha: " + firma.getFechaFirma());

        Label label5 = new Label();
        // The timestamp text is shown as returned, with no prefix like the other labels.
        label5.setText(( firma.getMarcaTiempo() ));

        Label label6 = new Label();
        label6.setText("Algoritmo: " + firma.getAlgoritmo());

        Label label7 = new Label();
        label7.setText("Estado: ");

        Label label8 = new Label();
        label8.setText("TSL: ");

        Label label9 = new Label();
        label9.setText("Ver ruta de certificación");

        // These starting styles must match the ones seleccionarVisualmenteFilaPorId applies, or a
        // row would change look after its first click.
        if (_selected) {
            fila.setStyle("-fx-background-color: " + FILA_COLOR_BACKGROUND_SELECCIONADA);
            label1.setStyle("-fx-font-family: Consolas; -fx-font-style: italic;  -fx-font-size: 15px;-fx-text-fill: " + COLOR_TEXT_SELECTED+ ";");
            label2.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");
            label3.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");
            label4.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");
            label5.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");
            label6.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");
            label7.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");
            label8.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");
            label9.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");
        } else {
            fila.setStyle("-fx-background-color: " + FILA_COLOR_BACKGROUND_NO_SELECCIONADA);
            label1.setStyle("-fx-font-family: Consolas; -fx-font-style: italic;  -fx-font-size: 15px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED+";");
            label2.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED+";");
            label3.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED+";");
            label4.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED+";");
            label5.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED+";");
            label6.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED+";");
            label7.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED+";");
            label8.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED+";");
            label9.setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED+";");
        }



        // Only label1 to label6 go into the text column. label7, label8 and label9 go into the
        // status, TSL and menu boxes below.
        vBox2.getChildren().add(label1);
        vBox2.getChildren().add(label2);
        vBox2.getChildren().add(label3);
        vBox2.getChildren().add(label4);
        vBox2.getChildren().add(label5);
        vBox2.getChildren().add(label6);

        // 3.3 ESTADO ESTADO
        ImageView imageView2 = new ImageView(new javafx.scene.image.Image(firma.getFirmaValida()
                ? "/imgs/ok.png" : "/imgs/nook.png"));
        // The status icon shows ok.png or nook.png depending on getFirmaValida for this signature.
        imageView2.setFitHeight(20);
        imageView2.setFitWidth(20);

        HBox hBox3 = new HBox();
        hBox3.setPadding(new Insets(0, 10, 0, 10));
        hBox3.setAlignment(Pos.CENTER_LEFT);

        hBox3.getChildren().add(label7);
        hBox3.getChildren().add(imageView2);

        // 3.3 ESTADO TSL
        boolean estaEnLaTSL = firmaEstaEnlaTSL(firma);
        // The TSL icon is chosen by firmaEstaEnlaTSL, which checks the signature's certification
        // path.
        ImageView imageView3 = new ImageView(new javafx.scene.image.Image(estaEnLaTSL ? "/imgs/ok.png" : "/imgs/nook.png"));
        imageView3.setFitHeight(20);
        imageView3.setFitWidth(20);

        HBox hBox4 = new HBox();
        hBox4.setPadding(new Insets(0, 10, 0, 0));
        hBox4.setAlignment(Pos.CENTER_LEFT);

        hBox4.getChildren().add(label8);
        hBox4.getChildren().add(imageView3);

        // When no certificate is in the TSL, the whole TSL box is hidden, so nook.png is never
        // visible in this slot. A hidden node stays managed, so the box still takes up its space
        // and keeps the columns aligned.
        if (!estaEnLaTSL){
            hBox4.setVisible(false);
        }

        // 3.3 Verificacion de certificado MENU
        ImageView imageView4 = new ImageView(new javafx.scene.image.Image("/imgs/menu1.png"));
        imageView4.setFitHeight(40);
        imageView4.setFitWidth(40);
        imageView4.setCursor(javafx.scene.Cursor.HAND);
        // Opens the certification path dialog for this signature. The click is not consumed, so it
        // also bubbles up to the row's handler and selects the row.
        imageView4.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                DlgRutaCert dlgRutaCert = new DlgRutaCert(firma);
                try {
                    dlgRutaCert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        VBox vBox5 = new VBox();
        vBox5.setAlignment(Pos.CENTER);
        vBox5.getChildren().add(label9);
        vBox5.getChildren().add(imageView4);

        // 4 Add Fila
        fila.getChildren().add(vBox1);
        fila.getChildren().add(vBox2);
        fila.getChildren().add(hBox3);
        fila.getChildren().add(hBox4);
        fila.getChildren().add(vBox5);

        // A click anywhere in the row, including on its child nodes, selects it by signature
        // number.
        fila.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                filaClick(id);
            }
        });

        return fila;
    }


    /**
     * Returns true as soon as any certificate in the path is flagged as found in the TSL. An empty
     * path returns false.
     */
    private boolean firmaEstaEnlaTSL(ReportInformacionFirmaBean firma) {
        for (int i=0;i<firma.getListaRutaCertificacionBean().size();i++){
            ReportRutaCertificacionBean cert = firma.getListaRutaCertificacionBean().get(i);
            if (cert.getSeEncuentraEnLaTSL())
                return true;
        }

        return false;
    }

    private void filaClick(int id) {
        LogCore.d(TAG, "Current id=" + id);
        idSelected = id;
        // Selection is visual only. Every row of this dialog is restyled, selected or not.
        seleccionarVisualmenteFilaPorId(id);
    }

    /**
     * Goes through every registered row. The row matching id gets the selected colors and every
     * other row gets the unselected colors. The casts and get(...) indices follow the child layout
     * built in addRowViewCert, so a change there must be made here too.
     */
    private void seleccionarVisualmenteFilaPorId(int id) {
        LogCore.d(TAG, "seleccionarVisualmenteFilaPorId");
        for (int i = 0; i < listaFilaHbox.size(); i++) {
            FilaVistaBean filaVistaBean = listaFilaHbox.get(i);
            HBox fila = filaVistaBean.getFila();
            if (filaVistaBean.getId() == id) {
                fila.setStyle("-fx-background-color: " + FILA_COLOR_BACKGROUND_SELECCIONADA);
                VBox vBox = (VBox) fila.getChildren().get(1);
                vBox.getChildren().get(0).setStyle("-fx-font-family: Consolas; -fx-font-style: italic;  -fx-font-size: 15px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");
                vBox.getChildren().get(1).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");
                vBox.getChildren().get(2).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");
                vBox.getChildren().get(3).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");
                vBox.getChildren().get(4).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");
                vBox.getChildren().get(5).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");

                // Index 2 is the status box and index 3 the TSL box. Only their first child, the
                // text label, is restyled and the icons are left alone.
                HBox hBox2 = (HBox) fila.getChildren().get(2);
                hBox2.getChildren().get(0).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");

                HBox hBox3 = (HBox) fila.getChildren().get(3);
                hBox3.getChildren().get(0).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");

                VBox vBox4 = (VBox) fila.getChildren().get(4);
                vBox4.getChildren().get(0).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_SELECTED + ";");

            } else {
                fila.setStyle("-fx-background-color: " + FILA_COLOR_BACKGROUND_NO_SELECCIONADA);
                VBox vBox = (VBox) fila.getChildren().get(1);
                vBox.getChildren().get(0).setStyle("-fx-font-family: Consolas; -fx-font-style: italic;  -fx-font-size: 15px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED + ";");
                vBox.getChildren().get(1).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED + ";");
                vBox.getChildren().get(2).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED + ";");
                vBox.getChildren().get(3).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED + ";");
                vBox.getChildren().get(4).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED + ";");
                vBox.getChildren().get(5).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED + ";");

                // Unselected rows get the same label positions, restyled with the not-selected
                // text color.
                HBox hBox2 = (HBox) fila.getChildren().get(2);
                hBox2.getChildren().get(0).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED + ";");

                HBox hBox3 = (HBox) fila.getChildren().get(3);
                hBox3.getChildren().get(0).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED + ";");

                VBox vBox4 = (VBox) fila.getChildren().get(4);
                vBox4.getChildren().get(0).setStyle("-fx-font-style: italic;  -fx-font-size: 12px;-fx-text-fill: " + COLOR_TEXT_NOT_SELECTED + ";");
            }
        }
    }

    /**
     * Finds icon.png through the viewer library's SwingCursor and converts the Swing BufferedImage
     * into a JavaFX WritableImage. Any failure is swallowed and the method returns null. That
     * includes a missing resource, or ImageIO.read returning null and then failing on getWidth.
     */
    private WritableImage getIcon(){
        WritableImage fontIcon = null;
        try {
            SwingCursor guiCursor = new SwingCursor ();
            java.net.URL path = guiCursor.getURLForImage("icon.png");
            BufferedImage bi = ImageIO.read(path);
            fontIcon = new WritableImage(bi.getWidth(), bi.getHeight());
            fontIcon = SwingFXUtils.toFXImage(bi, fontIcon);
            bi = null;
        } catch (Exception ex) {
        }
        return  fontIcon;
    }

}
