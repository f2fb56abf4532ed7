/*
 * Shows a PDF in a modal JavaFX dialog where the user places a signature box with the mouse, then
 * either records the position or goes on to pick a certificate and sign the file in place. show()
 * builds the stage and blocks until it closes. Once the stage is visible, the document is opened
 * on a separate thread. Each page is rendered on a single worker thread and handed to the FX
 * thread, which draws the image and the signature overlay. The box position is kept as percentages
 * of the canvas size so it carries over across zoom and page changes. On accept it is converted to
 * page units through the page dimensions and exposed, with the outcome, in public fields.
 */
package com.galrarel.firmaperu.viewer.commands.javafx;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import com.galrarel.firmaperu.pdfviewercore.UtilsCore;
import com.galrarel.firmaperu.pdfviewercore.core.LibRenderCore;
import com.galrarel.firmaperu.pdfviewercore.core.PdfRenderCore;
import com.galrarel.firmaperu.pdfviewercore.core.ZoomCore;
import org.jpedal.examples.viewer.gui.SwingCursor;

import gob.pe.galrarel.core.SignCore;
import gob.pe.galrarel.utils.UtilCore;
import gob.pe.galrarel.views.DlgSelectCert;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import pe.gob.galrarel.firma.pe.CreateSignature;
import pe.gob.galrarel.firma.pe.bean.BeanParametrosPaginaPDF;
import pe.gob.galrarel.firma.pe.bean.BeanResultadoFirma;

/**
 * start() does nothing. The dialog is opened through show(), which creates a Stage and so must be
 * called on the FX application thread.
 */
public class DlgFirmaConPosicion extends Application {
    private static final String TAG = "DlgFirmaConPosicion";

    /**
     * When true, acceptarPosicion requires the current page to exist in every path of
     * listFilesToSign, so that list must be set. The flag is also handed to DlgSelectCert as the
     * bulk-signing option.
     */
    public boolean veriSiPagSelExisteEnTodosLosDocsFirmaMasiva = false;
    public List<String> listFilesToSign = null;
    ZoomCore zoomCore = ZoomCore.getInstance();
    /**
     * Null until the loader thread has opened the document. dibujaRectanguloFirma checks for this
     * before drawing.
     */
    PdfRenderCore pdfRenderCore;

    //Tipo de visualizacion
    private boolean isFitHeight = true;
    /**
     * As initialized, only height fitting runs in showPdfPage. currentZoom is read only by
     * fitZoomValue.
     */
    private boolean isFitWidth = false;
    private boolean isFitZoom = false;
    private float currentZoom = 1.0f;

    //Area donde el pdf se mostrara
    double cacheContainerH = 0;
    /**
     * Last stage size seen. It is seeded in decodificaPagina and compared by the resize poll in
     * verificaSiCambioTamanoVentana.
     */
    double cacheContainerW = 0;

    boolean isOpenFilePdf = false;
    //Paneles
    double paneWidth = 1280;
    /**
     * These defaults are replaced in show() by 80% of the screen width and 90% of its height. For
     * example, a 1920x1080 screen gives 1536x972.
     */
    double paneHeigth = 1024;

    Label lbltotalPaginas;
    TextField textFieldPagina;
    ImageView imageView;
    Scene scene;
    Stage stage;
    /**
     * Transparent overlay stacked above the page image. drawPage resizes it to each rendered image
     * so that canvas pixels match page pixels.
     */
    Canvas canvas;
    GraphicsContext gc;
    /**
     * Top-left corner of the signature box as a percentage of canvas width and height. It is
     * written by setCoordenadasEnPorcentaje or the public setters, and read again after every page
     * draw.
     */
    double xFirmaPorcentaje = 0.0;
    double yFirmaPorcentaje = 0.0;

    String pdfPath = "";

    double altoFirma = 90;
    /**
     * Signature size in page units. dibujaRectanguloFirma scales it to canvas pixels using the
     * ratio of canvas size to page size.
     */
    double anchoFirma = 90;

    public double xFirma = 0;
    /**
     * Signature position in page units. It is computed only when a position is accepted.
     */
    public double yFirma = 0;
    /**
     * Set to true on every accepted position, including the close-only paths, so the caller can
     * tell an accept from a plain window close.
     */
    public boolean btnAceptarPressed = false;

    /**
     * Passed to UtilCore for the title suffix, the box label and the Y offset, and passed to the
     * signer.
     */
    public String tipoFirma;
    public boolean firmarEnTodasPaginas = false;

    CheckBox checkBoxCerrarVentana;
    /**
     * Key in the XML config under which the checkbox state is stored as "true" or "false".
     */
    private static String XML_CERRAR_VENTANA_ONCLICK = "CERRAR_VENTANA_ONCLICK_FIRMA_POSICION";
    /**
     * Overwritten in getControls from the stored setting, so a value set before show() does not
     * survive. When true, accepting closes the dialog without signing.
     */
    public boolean cerrarAlHacerClick = true;
    /**
     * When true, accepting always closes after computing the coordinates. It takes precedence over
     * cerrarAlHacerClick.
     */
    public boolean recuperarCoordenadasYCerrarDlg = false;

    private String certificadoSeleccionado = null;
    public BeanResultadoFirma resultadoFirma = null;

    private Integer numPages;
    private Timeline timeline;
    /**
     * A single thread runs render tasks one by one in submission order. After shutdown in show(),
     * queued tasks still finish but no new ones are accepted.
     */
    private final ExecutorService renderService = Executors.newSingleThreadExecutor();

    DlgSelectCert dlgSelectCert;
    /**
     * Pages chosen in DlgSelectCert, copied here just before signing.
     */
    public ArrayList<Integer> listPages;
    /**
     * Page the document opens on when loaded. After an accept it holds the page the position was
     * chosen on.
     */
    public int currentPage = 1;

    /**
     * Constructor *
     */
    public DlgFirmaConPosicion(String pdfPath, double altoFirma, double anchoFirma) {
        this.pdfPath = pdfPath;
        this.altoFirma = altoFirma;
        this.anchoFirma = anchoFirma;
    }

    @Override
    public void start(Stage primaryStage) throws Exception {

    }

    /**
     * Muestra el documento *
     */
    public void show() {
        // APPLICATION_MODAL with no owner blocks input to every other window of the application
        // while this one is open.
        stage = new Stage(StageStyle.DECORATED);
        stage.initOwner(null);
        stage.initModality(Modality.APPLICATION_MODAL);
        //Vamos a obtener las dimensiones de la resolucion de la pantalla
        //Primary screen
        Rectangle2D screenBounds = Screen.getPrimary().getBounds();
        System.out.println(screenBounds);
        //para ajustar el pdf al tamaño de la ventana al 80% del ancho y 90% del alto de la pantalla
        boolean ajustarAlaVentana = true;
        // Both pane sizes become the initial scene and canvas size. The canvas is later resized to
        // each page image.
        if (ajustarAlaVentana) {
            paneWidth = (screenBounds.getWidth() * 80) / 100;
            paneHeigth = (screenBounds.getHeight() * 90) / 100;
        }
        BorderPane borderPane = new BorderPane();
        borderPane.setTop(getControls());
        StackPane root = new StackPane();
        root.setBackground(new Background(new BackgroundFill(
                Color.rgb(32, 32, 32),
                CornerRadii.EMPTY,
                Insets.EMPTY)
        ));
        borderPane.setCenter(root);
        scene = new Scene(borderPane, paneWidth, paneHeigth, Color.BLACK);
        canvas = new Canvas(paneWidth, paneHeigth);
        gc = canvas.getGraphicsContext2D();
        // This tint shows until the first clearRect in dibujaRectanguloFirma wipes it.
        gc.setFill(Color.rgb(250, 255, 255, 0.1));
        gc.fillRect(0, 0, paneWidth, paneHeigth);
        imageView = new ImageView();


        canvas.setOnMouseMoved(mouseMoved);
        canvas.setOnMouseClicked(mouseClick);
        // The canvas is added after the image view so it sits on top and receives the mouse events
        // over the page.
        root.getChildren().addAll(imageView, canvas);


        stage.setTitle("Firma con Posición" + getTipoFirmaEnTexto());
        stage.getIcons().add(getIcon());

        stage.setScene(scene);

        // Loading waits until the stage is shown, so decodificaPagina reads real stage sizes and
        // fitZoomHeight sees the actual scene height.
        stage.setOnShown((event) -> {
            decodificaPagina();
        });
        // Blocks until the stage closes. JavaFX allows this only on the FX thread and not during
        // animation or layout processing.
        stage.showAndWait();
        renderService.shutdown();
    }

    /**
     * Adds the " - " separator only when the type text is non-empty, so the title never ends in a
     * lone dash.
     */
    private String getTipoFirmaEnTexto() {
        String r = UtilCore.getTipoFirmaEnTexto(tipoFirma);
        if (!r.equals("")) {
            r = " - " + r;
        }
        return r;
    }

    /**
     * Returns null if the icon resource cannot be read, because any exception is swallowed.
     */
    private WritableImage getIcon() {
        WritableImage fontIcon = null;
        try {
            SwingCursor guiCursor = new SwingCursor();
            URL path = guiCursor.getURLForImage("icon.png");

            BufferedImage bi = ImageIO.read(path);
            fontIcon = new WritableImage(bi.getWidth(), bi.getHeight());
            // The preallocated WritableImage has the source size, so toFXImage fills it instead of
            // allocating another image.
            fontIcon = SwingFXUtils.toFXImage(bi, fontIcon);
            bi = null;
        } catch (Exception ex) {

        }
        return fontIcon;
    }

    private void exit() {
        stage.close();
    }

    /**
     * Builds the toolbar and wires its handlers. It also loads the stored close-on-click setting
     * into both the checkbox and cerrarAlHacerClick.
     */
    private HBox getControls() {

        //Iconos personalizados de los botones
        String nav_first = "/imgs/nav_first.png";
        String nav_last = "/imgs/nav_last.png";
        String nav_forward = "/imgs/nav_forward.png";
        String nav_fforward = "/imgs/nav_fforward.png";
        String nav_back = "/imgs/nav_back.png";
        String nav_fback = "/imgs/nav_fback.png";

        //Buttones de navegacion entre paginas
        Button btnPrimeraPag = buildButton(nav_first, "Ir a la primera página");
        Button btnSig = buildButton(nav_forward, "Adelantar 01 página");
        Button btnAnt = buildButton(nav_back, "Retroceder 01 página");
        Button btnUltimaPag = buildButton(nav_last, "Ir a la última página");
        Button btnIr = new Button("Ir");
        btnIr.setTooltip(new Tooltip("Ir al número de página ingresado en la caja de texto"));
        Label sepBtn = new Label("   ");

        //Boton para aceptar una pagina y revisar la posicion de firma s
        Button btnAceptar = new Button("Aceptar");
        btnAceptar.setTooltip(new Tooltip("Aceptar la posición seleccionada y continuar con la firma digital del documento"));
        Label lblNroPagina = new Label(" Página ");

        lbltotalPaginas = new Label(" 01 Páginas ");
        lbltotalPaginas.setTooltip(new Tooltip("Muestra el número total de páginas que tiene el documento"));
        //el campo donde cambias el valor de la pagina
        textFieldPagina = new TextField("1");
        textFieldPagina.setTooltip(new Tooltip("Muestra el número de la página actual, puede ingresar el número de pagina que desea ver y presionar el botón de Ir "));
        textFieldPagina.setAlignment(Pos.CENTER);
        textFieldPagina.setPrefWidth(40);

        Button btnTenBack = buildButton(nav_fback, "Retroceder 10 páginas");
        Button btnTenFordward = buildButton(nav_fforward, "Adenlantar 10 páginas");

        // Incrementar pagina
        btnSig.setOnMouseClicked(onClickBtnSiguiente);

        // Retroceder pagina
        btnAnt.setOnMouseClicked(onClickBtnAnterior);

        // Click en ir
        btnIr.setOnMouseClicked(onClickBtnIr);

        // Ir ala primera pagina
        btnPrimeraPag.setOnMouseClicked(onClickBtnPrimeraPag);

        //Ir a la ultima pagina
        btnUltimaPag.setOnMouseClicked(onClickBtnUltimaPag);

        //Aceptar la posioncion actual de la firma
        btnAceptar.setOnMouseClicked(onClickBtnAceptar);

        btnTenBack.setOnMouseClicked(onClickBtn10B);
        btnTenFordward.setOnMouseClicked(onClickBtn10F);

        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);

        // Enter in the page field does the same as the Ir button.
        textFieldPagina.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                    LogCore.d(TAG, "Presiono enter->" + textFieldPagina.getText());
                    goPage();
                }
            }
        });
        checkBoxCerrarVentana = new CheckBox("Cerrar al hacer Click");
        checkBoxCerrarVentana.setTooltip(new Tooltip("Al hacer click sobre el documento la ventana se cerrará."));
        // Stays true only if reading the config throws. Any value read other than "true" yields
        // false.
        cerrarAlHacerClick = getXmlConfigCerrarAlHacerClick();
        if (cerrarAlHacerClick) {
            checkBoxCerrarVentana.setSelected(true);
        } else {
            checkBoxCerrarVentana.setSelected(false);
        }
        // The setting is persisted on each click of the checkbox.
        checkBoxCerrarVentana.setOnMouseClicked(onClickCheckBoxCerrarVentana);

        String sep = " ";
        hBox.getChildren().add(btnPrimeraPag);//Ir a la primera pagina
        hBox.getChildren().add(new Label(sep));
        hBox.getChildren().add(btnTenBack);//retroceder 10 pags
        hBox.getChildren().add(new Label(sep));
        hBox.getChildren().add(btnAnt);//retroceder 01 pags
        hBox.getChildren().add(new Label(sep));
        hBox.getChildren().add(lblNroPagina);//label de la pagina
        hBox.getChildren().add(new Label(sep));
        hBox.getChildren().add(textFieldPagina);//Textd dode se ve la pgina actual
        hBox.getChildren().add(new Label(sep));
        hBox.getChildren().add(btnIr);//ir a la pagina ingresada
        hBox.getChildren().add(new Label(sep));
        hBox.getChildren().add(lbltotalPaginas);// label q dd e indica el ttal de paginas
        hBox.getChildren().add(new Label(sep));
        hBox.getChildren().add(btnSig);//adelantar 01 pag
        hBox.getChildren().add(new Label(sep));
        hBox.getChildren().add(btnTenFordward);//adelantar 10 pag
        hBox.getChildren().add(new Label(sep));
        hBox.getChildren().add(btnUltimaPag);//ir a la ultima pagina
        hBox.getChildren().add(new Label(sep));
        hBox.getChildren().add(sepBtn);
        hBox.getChildren().add(btnAceptar);//aceptar la posicion
        hBox.getChildren().add(new Label(sep));
        hBox.getChildren().add(checkBoxCerrarVentana);//cerrar al hacer click

        return hBox;
    }

    /**
     * Icon-only button scaled to 25 px high with its aspect ratio kept.
     */
    private Button buildButton(String resImg, String toolTip) {
        ImageView iv = new ImageView(resImg);
        iv.setFitHeight(25);
        iv.setPreserveRatio(true);
        Button btn = new Button("", iv);
        btn.setContentDisplay(ContentDisplay.CENTER);
        btn.setTooltip(new Tooltip(toolTip));
        return btn;
    }

    /**
     * Rejects non-integer text and pages outside the range checked by isInRangeOfPages, and puts
     * the current page number back into the field. Entering the page already shown does nothing,
     * so no render is queued.
     */
    private void goPage() {
        LogCore.d(TAG, "goPage()");
        String nPagIngresado = textFieldPagina.getText();
        if (!UtilsCore.isIntegerNumber(nPagIngresado)) {
            LogCore.d(TAG, "No es un numero entero valido");
            textFieldPagina.setText("" + pdfRenderCore.currentPage);
            return;
        }
        int pagIngresada = Integer.parseInt(nPagIngresado);
        if (!UtilsCore.isInRangeOfPages(pagIngresada, pdfRenderCore.totalPages)) {
            LogCore.d(TAG, "No esta en el rago correcto");
            textFieldPagina.setText("" + pdfRenderCore.currentPage);
            return;
        }
        if (pdfRenderCore.currentPage == pagIngresada) {
            LogCore.d(TAG, "Es la misma pagina");
            return;
        }
        // currentPage is updated before rendering so viewCurrentPage shows the new number once the
        // image arrives.
        pdfRenderCore.currentPage = pagIngresada;
        showPdfPage(pdfRenderCore.currentPage);
    }

    //EVENTOS PARA LOS BOTONES DE NAVEGACION

    private EventHandler<MouseEvent> onClickBtnSiguiente = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            LogCore.d(TAG, "onClickBtnSiguiente()");

            // Renders whatever page number nextPage returns.
            showPdfPage(pdfRenderCore.nextPage());
        }
    };
    private EventHandler<MouseEvent> onClickBtnAnterior = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {

            LogCore.d(TAG, "onClickBtnAnterior()");

            showPdfPage(pdfRenderCore.previusPage());

        }
    };
    private EventHandler<MouseEvent> onClickBtnIr = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            goPage();
            LogCore.d(TAG, "onClickBtnIr()");

        }
    };

    private EventHandler<MouseEvent> onClickBtnPrimeraPag = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            LogCore.d(TAG, "onClickBtnPrimeraPag()");

            showPdfPage(pdfRenderCore.firstPage());

        }
    };
    private EventHandler<MouseEvent> onClickBtnUltimaPag = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            LogCore.d(TAG, "onClickBtnUltimaPag()");

            showPdfPage(pdfRenderCore.lastPage());

        }
    };
    private EventHandler<MouseEvent> onClickBtnAceptar = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            acceptarPosicion();


        }
    };
    private EventHandler<MouseEvent> onClickCheckBoxCerrarVentana = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            cerrarVentanaAlRealizarClick();
        }
    };
    /**
     * Jumps only when the whole step fits. For example, on page 95 of 100, 105 > 100, so the page
     * stays at 95 rather than moving to the last page.
     */
    private EventHandler<MouseEvent> onClickBtn10F = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            LogCore.d(TAG, "onClickBtn10F()");
            int n = pdfRenderCore.totalPages;
            int cp = pdfRenderCore.currentPage;
            int aux = cp + 10;
            if (aux <= n) {
                pdfRenderCore.currentPage = aux;
                showPdfPage(pdfRenderCore.currentPage);
            }
        }
    };
    /**
     * For example, from page 7, 7 - 10 = -3 < 1, so the page does not change.
     */
    private EventHandler<MouseEvent> onClickBtn10B = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            LogCore.d(TAG, "onClickBtn10B()");
            int cp = pdfRenderCore.currentPage;
            int aux = cp - 10;
            if (aux >= 1) {
                pdfRenderCore.currentPage = aux;
                showPdfPage(pdfRenderCore.currentPage);

            }
        }
    };

    /**
     * Copies the checkbox state into cerrarAlHacerClick before saving. If saving fails, the field
     * is still updated and only the stack trace is printed.
     */
    private void cerrarVentanaAlRealizarClick() {
        LogCore.d(TAG, "cerrarVentanaAlRealizarClick()");
        try {
            boolean estaSelecionado = checkBoxCerrarVentana.isSelected();
            LogCore.d(TAG, "estaSelecionado->" + estaSelecionado);
            if (estaSelecionado) {
                cerrarAlHacerClick = true;
            } else {
                cerrarAlHacerClick = false;
            }
            setXmlConfigCerrarAlHacerClick(cerrarAlHacerClick);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setXmlConfigCerrarAlHacerClick(boolean orden) throws Exception {
        UtilCore.saveNodeValueInXmlConfig(XML_CERRAR_VENTANA_ONCLICK, String.valueOf(orden));
    }

    /**
     * Boolean.valueOf gives false for null or any text other than "true" in any case. So a missing
     * key yields false, while an exception keeps the default true.
     */
    private boolean getXmlConfigCerrarAlHacerClick() {
        boolean r = true;
        try {
            String value = UtilCore.getPropertivalueFromXmlConfig(XML_CERRAR_VENTANA_ONCLICK);
            r = Boolean.valueOf(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return r;
    }

    /**
     * Optionally checks the page against every bulk file, converts the stored percentages to page
     * units, and then either closes the dialog or continues to certificate selection and signing.
     */
    private void acceptarPosicion() {
        LogCore.d(TAG, "onClickBtnAceptar()");
        if (veriSiPagSelExisteEnTodosLosDocsFirmaMasiva) {
            int paginaActual = pdfRenderCore.currentPage;
            boolean validarPaginas = false;
            try {
                // The page count of each file is taken as the size of the parameter map. The loop
                // stops at the first file lacking the page. With an empty list validarPaginas
                // stays false and the alert below is shown.
                for (int i = 0; i < listFilesToSign.size(); i++) {
                    String ubicacionPdf = listFilesToSign.get(i);
                    ArrayList<Integer> listaPag = new ArrayList<>();
                    listaPag.add(paginaActual);

                    HashMap<Integer, BeanParametrosPaginaPDF> parametrosPDF = CreateSignature.obtieneParametrosPDF(ubicacionPdf);
                    validarPaginas = validarMaximoPaginas(listaPag, parametrosPDF.size());
                    if (!validarPaginas) {
                        break;
                    }
                }
            } catch (Exception ex) {
                UtilCore.muestraAlerta("Error al seleccionar las páginas.");
                return;
            }
            if (!validarPaginas) {
                UtilCore.muestraAlerta("Debe seleccionar una página que exista en todos los documentos.");
                return;
            }
        }

        //Obtiene el ancho y alto de la pagina
        PdfRenderCore.PageDimentions dim = pdfRenderCore.getPageDimentions(pdfRenderCore.currentPage);
        //Obtenemos el numero de pagina actual
        currentPage = pdfRenderCore.currentPage;
        //Calcular la nueva posicion en el sistema de coordenadas que esta en el viewer para firmar
        xFirma = (xFirmaPorcentaje * dim.getPageWidth()) / 100.0;
        yFirma = (yFirmaPorcentaje * dim.getPageHeight()) / 100.0;

        // Set before the branches below, so both close-only paths report an accept.
        btnAceptarPressed = true;
        if (recuperarCoordenadasYCerrarDlg) {
            LogCore.d(TAG, "el dlg firma con pos, solo capturará las coordenadas.");
            exit();
            return;
        }

        // When not closing, the dialog stays open while the certificate is chosen. firmarDocumento
        // closes it on both success and failure.
        if (cerrarAlHacerClick) {
            //debe cerrar
            exit();
        } else {
            //permitimos que seleccione el certificado
            try {
                seleccionarCertificadoYFirmar();
            } catch (Exception e) {
                // Checked exceptions from selection or signing are rethrown unchecked out of the
                // click handler.
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * True when every selected page lies in 1..totalPages, and true for an empty list. For
     * example, [3] with totalPages 2 checks pages 1 and 2, finds no match and returns false.
     */
    private static boolean validarMaximoPaginas(ArrayList<Integer> selectPages, int totalPages) {
        boolean validacion = true;
        for (Integer siPag : selectPages) {
            boolean estadoSiPage = false;
            for (int p = 0; p < totalPages; p++) {
                if ((p + 1) == siPag) {
                    estadoSiPage = true;
                    break;
                }
            }

            if (!estadoSiPage) {
                validacion = false;
                return validacion;
            }
        }
        return validacion;
    }

    /**
     * Returns without signing, and leaves this dialog open, if the certificate dialog was not
     * accepted or the certificate is an empty string. The result is read right after
     * dlgSelectCert.show() returns.
     */
    private void seleccionarCertificadoYFirmar() throws Exception {
        dlgSelectCert = new DlgSelectCert();
        dlgSelectCert.firmarEnTodasPaginas = firmarEnTodasPaginas;
        // Only this dialog's PDF is added to the certificate dialog's file list.
        dlgSelectCert.listFilesToSign.add(pdfPath);

        dlgSelectCert.estaUsandoOpcionFirmaMasiva = veriSiPagSelExisteEnTodosLosDocsFirmaMasiva;
        dlgSelectCert.currentPage = currentPage;
        dlgSelectCert.show();
        if (!dlgSelectCert.presionoBtnAceptar) {
            LogCore.d(TAG, "Cancelo la sel del cert");
            return;
        }

        LogCore.d(TAG, "cert sel->" + dlgSelectCert.certificadoSeleccionado);
        certificadoSeleccionado = dlgSelectCert.certificadoSeleccionado;
        if (dlgSelectCert.certificadoSeleccionado.equals("")) {
            LogCore.d(TAG, " No se ha seleccionado ningun certificado.");
            return;
        }
        firmarDocumento();


    }

    private void firmarDocumento() {
        LogCore.d(TAG, "firmarDocumento()");
        // Signing is queued on the FX thread after the current event finishes, so signFile runs on
        // that thread inside this task.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                listPages = dlgSelectCert.listaPag;

                resultadoFirma = signFile(listPages, firmarEnTodasPaginas);

                boolean docFirmado = resultadoFirma.isEstado();
                if (docFirmado) {
                    LogCore.d(TAG, "El doc fue firmado.");
                    btnAceptarPressed = true;
                    exit();
                } else {
                    // A failed signature shows its message and then closes the dialog.
                    cerrarMostrarMensajeError(resultadoFirma.getMensaje());
                }
            }
        });

    }

    private void cerrarMostrarMensajeError(String mensaje) {
        UtilCore.muestraAlerta(mensaje);
        exit();
    }

    /**
     * Source and destination are the same path, so the signed result replaces the file in place.
     * If the signer throws, the result is a failure with the message to show.
     */
    private BeanResultadoFirma signFile(ArrayList<Integer> listsPages, boolean firmarTodasPaginas) {
        BeanResultadoFirma resultadoFirma = null;
        try {
            String fileToSign = pdfPath;
            String fileDest = pdfPath;

            // Coordinates are truncated toward zero before use. For example, 150.9 becomes 150.
            double pos_x = (int) this.xFirma;
            double pos_y = (int) this.yFirma;
            // The per-type Y offset is added after truncation.
            pos_y += UtilCore.getFixYFirma(tipoFirma);
            resultadoFirma = SignCore.ejecutaFirmaAvanzada(fileToSign, fileDest, certificadoSeleccionado, (int) pos_x, (int) pos_y, tipoFirma, currentPage, firmarTodasPaginas, listsPages);
        } catch (Exception ex) {
            ex.printStackTrace();
            resultadoFirma = new BeanResultadoFirma();
            resultadoFirma.setMensaje("No se pudo realizar la firma digital.");
        }
        return resultadoFirma;
    }

    /**
     * Scales the signature size to canvas pixels, shifts the box left or up so it stays inside the
     * canvas, stores that shifted position as percentages and draws the box with its label.
     */
    private void dibujaRectanguloFirma(double x, double y) {
        // Mouse events that arrive before the document is loaded are ignored.
        if (pdfRenderCore == null || pdfRenderCore.document == null) {
            return;
        }
        //primero limpia el canvas
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());

        //Obtenemos el ancho y alto de la pagina
        PdfRenderCore.PageDimentions pageDimentions = pdfRenderCore.getPageDimentions(pdfRenderCore.currentPage);

        //Largo y ancho de la pagina
        double altoPagina = pageDimentions.getPageHeight();
        double anchoPagina = pageDimentions.getPageWidth();

        //CANVAS DIMENSION
        double nuevoAnchoPagina = canvas.getWidth();
        double nuevoAltoPagina = canvas.getHeight();

        //Calculamos el ancho de la firma en la misma consola
        double nuevoLargoFirma = calcularNuevaDimension(nuevoAnchoPagina, anchoFirma, anchoPagina);
        // For example, a page 600 wide shown on a 900 px canvas with anchoFirma 90 gives a box 135
        // px wide.
        double nuevoAltoFirma = calcularNuevaDimension(nuevoAltoPagina, altoFirma, altoPagina);

        // Continuing that example, a pointer at x = 800 gives 800 + 135 > 900, so x becomes 765.
        if (x + nuevoLargoFirma > nuevoAnchoPagina) {
            x = nuevoAnchoPagina - nuevoLargoFirma;
        }
        if (y + nuevoAltoFirma > nuevoAltoPagina) {
            y = nuevoAltoPagina - nuevoAltoFirma;
        }
        gc.setFill(Color.rgb(0, 255, 0, 0.5));
        // establecer x e y en porcentaje
        setCoordenadasEnPorcentaje(x, y, nuevoAnchoPagina, nuevoAltoPagina);

        gc.fillRect(x, y, nuevoLargoFirma, nuevoAltoFirma);

        String text = UtilCore.getTipoFirmaEnTextoConSalto(tipoFirma);
        Font font = new Font("Arial Bold", 12);
        Text t = new Text(text);
        t.setFont(font);
        gc.setFont(font);

        gc.setFill(Color.BLACK);
        // The label is offset 17 px right and 20 px down from the box corner.
        gc.fillText(text, x + 17, y + 20);
    }

    /**
     * Percent of canvas size. For example, x = 765 on a 900 px canvas gives 85.0.
     */
    private void setCoordenadasEnPorcentaje(double x, double y, double nuevoAnchoPagina, double nuevoAltoPagina) {
        //Calcular el valor de la ubicacion de la firma en porcentaje
        xFirmaPorcentaje = 100.0 * (x / nuevoAnchoPagina);
        yFirmaPorcentaje = 100.0 * (y / nuevoAltoPagina);
    }

    /**
     * The box follows the pointer with its top-left corner at the pointer, clamped by
     * dibujaRectanguloFirma.
     */
    EventHandler<MouseEvent> mouseMoved = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
            double x = mouseEvent.getX();
            double y = mouseEvent.getY();
            dibujaRectanguloFirma(x, y);
        }
    };

    /**
     * A click first moves the box to the click point, then accepts, exactly as the Aceptar button
     * does.
     */
    EventHandler<MouseEvent> mouseClick = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent mouseEvent) {
            double x = mouseEvent.getX();
            double y = mouseEvent.getY();
            dibujaRectanguloFirma(x, y);

            acceptarPosicion();
        }
    };

    /**
     * Records the shown stage size as the baseline for the resize poll, then starts loading the
     * document.
     */
    private void decodificaPagina() {
        isOpenFilePdf = true;
        cacheContainerH = stage.getHeight();
        cacheContainerW = stage.getWidth();
        double diferenciaAncho = cacheContainerW - paneWidth;
        double diferenciaAlto = cacheContainerH - paneHeigth;

        abrirDocumento();

    }

    private void abrirDocumento() {

        inicaAbrirDocEnAplicacion();

    }

    //Inicia la carga del documento en un hilo aparte
    private void inicaAbrirDocEnAplicacion() {
        LogCore.d(TAG, "inicaAplicacion()");
        try {
            //Iniciar un thread para abrir el documento
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadPdfDocument();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A new renderer is created on each call. It starts at this.currentPage, 1 unless set
     * beforehand, and the first render is then queued.
     */
    private void loadPdfDocument() throws Exception {
        LogCore.d(TAG, "Iniciamos la carga del documento");
        if (pdfRenderCore != null) {
            pdfRenderCore = null;
        }
        pdfRenderCore = new PdfRenderCore();
        pdfRenderCore.abrirDocumento(pdfPath);

        LogCore.d(TAG, "Finalizo la carga del documento");

        pdfRenderCore.currentPage = currentPage;
        numPages = pdfRenderCore.totalPages;
        showPdfPage(pdfRenderCore.currentPage);

    }

    /**
     * Rendering happens on one worker thread, a page at a time in the order asked, so the page
     * asked last is drawn last. Only the final image handoff and drawing go through
     * Platform.runLater, because the scene graph may only be touched on the FX thread.
     */
    private void showPdfPage(int page) {
        renderService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();

                    //Calcular las medidas de la pagina
                    pdfRenderCore.loadPageDimensions(page);
                    if (isFitHeight) {
                        fitZoomHeight();
                    }
                    if (isFitWidth) {
                        fitZoomWidth();
                    }
                    if (isFitZoom) {
                        fitZoomValue();
                    }
                    boolean errorAlRenderPage = false;
                    BufferedImage[] buff = null;
                    // Read after the fit step. It is used only by the fallback renderer below.
                    Float currentScale = zoomCore.getPageZoomScale();
                    try {
                        buff = new BufferedImage[]{pdfRenderCore.renderImageAsBuffer(page)};
                    } catch (Exception ex) {
                        LogCore.e(TAG, "No se pudo renderizar la imagen");
                        ex.printStackTrace();
                        errorAlRenderPage = true;
                    }
                    if (errorAlRenderPage) {
                        //Render alternativo de la pagina
                        BufferedImage buffer = LibRenderCore.rederPage(pdfPath, page, currentScale);
                        buff = new BufferedImage[]{buffer};
                    }

                    long end = System.currentTimeMillis();
                    long elapsedTime = end - start;
                    // The one-slot array gives the FX task an effectively final reference whose
                    // slot it can clear after conversion.
                    BufferedImage[] finalBuff = buff;
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            Image image = SwingFXUtils.toFXImage(finalBuff[0], null);
                            drawPage(image);
                            finalBuff[0] = null;
                            System.gc();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Resizes the canvas to the image so the overlay exactly covers the page and the percentages
     * map onto its pixels. It then updates the page field, redraws the box from the stored
     * percentages and restarts the resize poll.
     */
    private void drawPage(Image image) {
        canvas.setHeight(image.getHeight());
        canvas.setWidth(image.getWidth());
        //dibuja pagina
        double pHeight = canvas.getHeight();
        double pWidth = canvas.getWidth();

        imageView.setImage(image);
        viewCurrentPage();

        drawPrevFirma();
        verificaSiCambioTamanoVentana();
    }

    private void viewCurrentPage() {
        //mostrar en el text field
        textFieldPagina.setText("" + pdfRenderCore.currentPage);
        //muestra cuantas paginas hay 01 02
        int nPaginas = pdfRenderCore.totalPages;
        // For example, 7 pages shows "  de 07  " and 12 pages shows "  de 12  ".
        String sPaginas = (nPaginas < 10) ? "  de 0" + nPaginas + "  " : "  de " + nPaginas + "  ";
        lbltotalPaginas.setText(sPaginas);
    }

    /**
     * Converts the stored percentages back to pixels of the new canvas. For example, 25% of an 800
     * px canvas gives x = 200. Values set through the public setters before show() therefore place
     * the box on the first page drawn.
     */
    private void drawPrevFirma() {
        LogCore.d(TAG, "drawPrevFirma()");
        double x = xFirmaPorcentaje;
        double y = yFirmaPorcentaje;

        x = x * canvas.getWidth();
        x /= 100;

        y = y * canvas.getHeight();
        y /= 100;
        dibujaRectanguloFirma(x, y);
    }

    private void verificaSiCambioTamanoVentana() {
        // Checks the stage size every 1.5 s while the timeline runs. Width is tested first, and
        // each branch returns, so at most one re-render happens per tick.
        // Each page draw replaces the previous timeline, and the timeline stops once the dialog
        // has closed.
        if (timeline != null) {
            timeline.stop();
        }
        timeline = new Timeline(new KeyFrame(
                Duration.seconds(1.5),
                new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent actionEvent) {
                        if (!stage.isShowing()) {
                            timeline.stop();
                            return;
                        }
                        double auxW = stage.getWidth();
                        double auxH = stage.getHeight();
                        if (cacheContainerW != auxW) {
                            cacheContainerW = auxW;
                            cacheContainerH = auxH;
                            actualizaUIAncho();
                            return;
                        }
                        if (cacheContainerH != auxH) {
                            cacheContainerW = auxW;
                            cacheContainerH = auxH;
                            actualizaUIAlto();
                            return;
                        }
                    }
                }
        ));
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
    }

    /**
     * Leaves 200 px of scene height for the toolbar and margins. For example, a scene 972 high
     * gives 772, and a page 792 high gives a zoom of about 0.975. If the scene is 200 px or less,
     * the zoom is left unchanged.
     */
    private void fitZoomHeight() {
        LogCore.d(TAG, "fitZoomHeight()");
        int fixH = 200;
        int containerH = (int) scene.getHeight() - fixH;
        if (containerH > 0) {
            float currentPageHeight = pdfRenderCore.getCurrentPageHeight();
            // An int divided by a float is float division, so fractional zooms are kept.
            float zoom = containerH / currentPageHeight;
            LogCore.d(TAG, "fitZoomHeight() zoom->" + zoom);
            zoomCore.setPageZoomScale(zoom);
        }
    }

    private void setTitleDebug(final String textDebug) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                stage.setTitle(textDebug);
            }
        });
    }

    private void fitZoomWidth() {
        int fixW = 540;
        int containerW = (int) scene.getWidth() + fixW;
        if (containerW > 0) {
            float zoom = containerW / pdfRenderCore.currentPageWidth;
            zoomCore.setPageZoomScale(zoom);
        }
    }

    private void fitZoomValue() {
        float zoom = currentZoom;
        zoomCore.setPageZoomScale(zoom);
    }

    /**
     * Re-renders the current page so that the fit step uses the new window size.
     */
    private void actualizaUIAncho() {
        showPdfPage(pdfRenderCore.currentPage);
    }

    private void actualizaUIAlto() {
        showPdfPage(pdfRenderCore.currentPage);
    }

    /**
     * Cross-multiplication: a size in page units times the ratio of the new page size to the page
     * size. For example, 900 * 90 / 600 = 135.
     */
    private double calcularNuevaDimension(double nuevoDimPagina, double dimensionFirma, double dimPagina) {
        return (nuevoDimPagina * dimensionFirma) / dimPagina;
    }

    /**
     * Percentages of canvas size, in the same units that drawPrevFirma reads on each page draw.
     */
    public void setxFirmaPorcentaje(double xFirmaPorcentaje) {
        this.xFirmaPorcentaje = xFirmaPorcentaje;
    }

    public void setyFirmaPorcentaje(double yFirmaPorcentaje) {
        this.yFirmaPorcentaje = yFirmaPorcentaje;
    }

    public double getxFirmaPorcentaje() {
        return xFirmaPorcentaje;
    }

    public double getyFirmaPorcentaje() {
        return yFirmaPorcentaje;
    }
}
