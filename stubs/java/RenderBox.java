/*
 * Stand-in for the page-render helper libs/render-pdfbox-1.0.0.jar (main class RenderBox) that
 * LibRenderCore runs in a child JVM when PdfRenderCore cannot render a page. The build packs it with
 * PDFBox and Gson into firmaPe/libs/render-pdfbox-1.0.0.jar, so the configuration folder restored
 * from firmaPe/ holds it.
 *
 * Argument: Base64 of the JSON of gob.pe.galrarel.beans.RenderRequest {pdfPath, pageNumber (1-based), scale}.
 * Output: the path of a temp file holding {"exito":true,"data":"<png path>"} (or exito false and a mensaje).
 */

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class RenderBox {

    public static void main(String[] args) throws Exception {
        JsonObject respuesta = new JsonObject();
        try {
            String json = new String(Base64.getDecoder().decode(args[0]), StandardCharsets.UTF_8);
            JsonObject pedido = new Gson().fromJson(json, JsonObject.class);
            float scale = pedido.has("scale") ? pedido.get("scale").getAsFloat() : 1f;
            try (PDDocument document = PDDocument.load(new File(pedido.get("pdfPath").getAsString()))) {
                BufferedImage image = new PDFRenderer(document).renderImage(pedido.get("pageNumber").getAsInt() - 1, scale);
                File png = File.createTempFile("renderbox", ".png");
                ImageIO.write(image, "png", png);
                respuesta.addProperty("exito", true);
                respuesta.addProperty("data", png.getAbsolutePath());
            }
        } catch (Exception e) {
            respuesta.addProperty("exito", false);
            respuesta.addProperty("mensaje", String.valueOf(e.getMessage()));
        }
        File salida = File.createTempFile("renderbox", ".json");
        Files.write(salida.toPath(), respuesta.toString().getBytes(StandardCharsets.UTF_8));
        System.out.print(salida.getAbsolutePath());
    }
}
