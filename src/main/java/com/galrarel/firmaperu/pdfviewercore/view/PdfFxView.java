package com.galrarel.firmaperu.pdfviewercore.view;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import java.io.FileInputStream;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * <h1>PdfFxView</h1>
 * <p>
 * Clase que actualiza la imagen de un pdfImageView
 *
 * */
public class PdfFxView {

    /**
     * Etiqueta para la impresion de logs
     */
    private static final String TAG = "PdfFxView";

    /**
     * Imagen que se mostrará
     */
    ImageView imageView;
    /**
     * Panel que contiene la imagen del los pdf
     */
    ScrollPane sp;
    /**
     * grilla
     */
    GridPane grid;
    /**
     * borde
     */
    BorderPane pane;
    /**
     * indicador para la implementacion si es que se quiere ajustar la altura dek alto de la imagen
     */
    boolean isFitHeight = false;
    /**
     * indicador para la implementacion si es que se quiere ajustar el ancho de la imagen
     */
    boolean isFitWidth = false;
    /**
     * indicador para la implementacion si es que se quiere aplicar zoom a la imagen
     */
    boolean isFitZoom = false;

    /**
     * Last width and height passed to getViewer, kept as they were given (before the 10 px margin
     * is taken off).
     */
    double w;
    double h;


    /**
     * contructor de la clase
     */
    public PdfFxView() {
        initViewer();
    }

    /**
     * Metodo para inicar con los componentes de la vista
     */
    public void initViewer() {
        imageView = new ImageView();
        sp = new ScrollPane();
        grid = new GridPane();
        pane = new BorderPane();
    }

    /**
     * Metodo que prepara la implementación dek viewer
     *
     * @param w ancho disponible
     * @param h alto disponible
     * @param image imagen de la pagina
     * @return panel con la imagen
     */
    public BorderPane getViewer(double w, double h, Image image) {
        // Runs first, so every call builds a new image view, scroll pane, grid and border pane. A
        // pane returned by an earlier call is not updated.
        resetControls();

        this.w = w;
        this.h = h;

        imageView.setImage(image);
        imageView.setPreserveRatio(true);

        if (isFitWidth) {
            // Takes 10 px off as a margin. For example, w = 800 gives a fit width of 790.
            imageView.setFitWidth(w - 10);
        }

        if (isFitHeight) {
            imageView.setFitHeight(h - 10);
        }

        // Sets the fit width to 67% of the image's own width, for example 1000 px gives 670. It
        // runs after the fit-width step, so this value wins when both flags are set. With
        // preserveRatio, a fit height set above still bounds the result.
        if (isFitZoom) {
            //calcular el 33% para el zoom
            double iW = image.getWidth();
            double fixPorcent = 33d;
            double fixRate = fixPorcent / 100;
            double fixWidth = iW - (iW * fixRate);
            imageView.setFitWidth(fixWidth);
        }


        sp.setBackground(new Background(new BackgroundFill(Color.rgb(55, 55, 55), CornerRadii.EMPTY, Insets.EMPTY)));
        // The same dark grey is also set through CSS. The scroll pane's viewport colour comes from
        // -fx-background, which the Background object alone does not set.
        sp.setStyle("-fx-background: rgb(55,55,55);\n -fx-background-color: rgb(55,55,55)");

        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.centerShapeProperty().setValue(true);
        // Replaces the grid again. Only this grid receives the image, and centrarPagina uses this
        // one.
        grid = new GridPane();
        grid.setBackground(new Background(new BackgroundFill(Color.rgb(55, 55, 55), CornerRadii.EMPTY, Insets.EMPTY)));


        double wGrid = grid.getWidth();
        double wScrool = sp.getWidth();

        grid.getChildren().add(imageView);

        sp.setContent(grid);
        // The preferred width matches the fit width, w - 10, so the fitted image fills the pane.
        pane.setPrefSize(w - 10, h);
        pane.setCenter(sp);

        return pane;
    }


    private BorderPane getPanePreview() throws Exception {
        BorderPane borderPane = new BorderPane();
        VBox vBox = new VBox();

        vBox.setPadding(new Insets(10d, 10d, 10d, 10d));
        vBox.setAlignment(Pos.BASELINE_CENTER);

        ImageView imgv1 = new ImageView();
        imgv1.setPreserveRatio(true);
        imgv1.setFitWidth(200);
        imgv1.setImage(new Image(new FileInputStream("C:\\Users\\usuario\\Desktop\\salida2\\1.png")));

        ImageView imgv2 = new ImageView();
        imgv2.setPreserveRatio(true);
        imgv2.setFitWidth(200);
        imgv2.setImage(new Image(new FileInputStream("C:\\Users\\usuario\\Desktop\\salida2\\3.png")));

        ImageView imgv3 = new ImageView();
        imgv3.setPreserveRatio(true);
        imgv3.setFitWidth(200);
        imgv3.setImage(new Image(new FileInputStream("C:\\Users\\usuario\\Desktop\\salida2\\2.png")));

        vBox.getChildren().add(imgv1);
        vBox.getChildren().add(new Label("Página 1"));
        vBox.getChildren().add(imgv2);
        vBox.getChildren().add(new Label("Página 2"));
        vBox.getChildren().add(imgv3);
        vBox.getChildren().add(new Label("Página 3"));


        borderPane.setCenter(vBox);

        return borderPane;
    }

    private ScrollBar getScrollBar() {
        ScrollBar scrollBar = new ScrollBar();
        scrollBar.setOrientation(Orientation.VERTICAL);
        // Value range 1 to 10, starting at 5, with a step of 1 per arrow click.
        scrollBar.setMin(1);
        scrollBar.setMax(10);
        scrollBar.setValue(5d);

        scrollBar.setUnitIncrement(1);
        scrollBar.valueProperty().addListener(observable -> {
            int currentPage = -1;
            double aux = scrollBar.getValue();
            int entera = (int) aux;
            double decimal = aux - entera;

            // Rounds to the nearest page, except that an exact .5 rounds down. For example, 4.6
            // becomes 5 and 4.5 becomes 4. The page is only logged.
            if (decimal > 0.5) {
                currentPage = entera + 1;
            } else {
                currentPage = entera;
            }

            LogCore.d(TAG, "currentPage-> " + currentPage + " value sb->" + aux + " entera -> " + entera + " decimal-> " + decimal);

        });

        return scrollBar;
    }

    /**
     * centra la pagina
     */
    public void centrarPagina() {
        // Uses the scroll pane and grid from the last getViewer call. Before layout the viewport
        // bounds are empty, so both offsets fall back to 0.
        centrarContenido(sp.getViewportBounds(), grid);
    }

    private void centrarContenido(Bounds viewPortBounds, Node node) {
        double wScrool = viewPortBounds.getWidth();
        double wGrid = node.getBoundsInLocal().getWidth();

        double hScrool = viewPortBounds.getHeight();
        double hGrid = node.getBoundsInLocal().getHeight();

        // Shifts the node by half the free space. For example, a viewport of 800 and a grid of 600
        // give a shift of 100. When the content is larger, the offset is 0 so scrolling starts at
        // the edge.
        if (wScrool > wGrid) {
            node.setTranslateX(((wScrool - wGrid) / 2));
        } else {
            node.setTranslateX(0);
        }

        if (hScrool > hGrid) {
            node.setTranslateY(((hScrool - hGrid) / 2));
        } else {
            node.setTranslateY(0);
        }

    }


    /**
     * Resetar los controles
     */
    private void resetControls() {
        // Only non-null fields are replaced. The constructor creates all four, so after
        // construction every field is always swapped for a fresh instance.
        if (imageView != null) {
            imageView = null;
            imageView = new ImageView();
        }

        if (sp != null) {
            sp = null;
            sp = new ScrollPane();
        }

        if (grid != null) {
            grid = null;
            grid = new GridPane();
        }

        if (pane != null) {
            pane = null;
            pane = new BorderPane();
        }
    }

    /**
     * Asignar ajuste al alto.
     *
     * @param fitHeight true para ajustar al alto
     */
    public void setFitHeight(boolean fitHeight) {
        isFitHeight = fitHeight;
    }

    /**
     * Asignar ajuste al ancho.
     *
     * @param fitWidth true para ajustar al ancho
     */
    public void setFitWidth(boolean fitWidth) {
        isFitWidth = fitWidth;
    }

    /**
     * Asignar zoom a la imagen.
     *
     * @param fitZoom true para aplicar zoom
     */
    public void setFitZoom(boolean fitZoom) {
        isFitZoom = fitZoom;
    }

}
