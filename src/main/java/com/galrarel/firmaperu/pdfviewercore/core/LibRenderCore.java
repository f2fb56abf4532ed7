package com.galrarel.firmaperu.pdfviewercore.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import gob.pe.galrarel.beans.RenderRequest;
import gob.pe.galrarel.beans.RespuestaBean;
import gob.pe.galrarel.utils.UtilCore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.imageio.ImageIO;

import pe.gob.galrarel.firma.pe.bean.Parametros;

public class LibRenderCore {

    private static final String LIB_PDF_RENDER = "render-pdfbox-1.0.0.jar";

    /**
     * Renders one page by running the bundled render jar in a separate JVM. Returns null when the
     * jar is missing, when the child reports no success, or when any step throws (its stack trace
     * is printed).
     */
    public static BufferedImage rederPage(String pdfPath,int page, Float currentScale) {
        BufferedImage bufferedImage = null;

        RenderRequest renderRequest = new RenderRequest();
        renderRequest.setPageNumber(page);
        renderRequest.setPdfPath(pdfPath);
        renderRequest.setScale(currentScale);

        // The request goes out as JSON. executeJar then Base64-encodes it so it travels as a
        // single command-line argument.
        String inputData = new Gson().toJson(renderRequest);
        String libPath = getLibPath(LIB_PDF_RENDER);
        String mainClassName = "RenderBox";

        try {
            // The child's standard output is read as the path of a temp file that holds the JSON
            // response.
            String tempFilePath = executeJar(libPath, inputData, mainClassName);
            String data = UtilCore.readTempFile(tempFilePath);

            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.serializeNulls();
            Gson gson = gsonBuilder.create();

            RespuestaBean respuestaBean = new Gson().fromJson(data, RespuestaBean.class);

            String tempPathImage = "";
            if (respuestaBean.isExito()) {
                // On success, data holds the path of the rendered image file.
                tempPathImage = String.valueOf(respuestaBean.getData());
                bufferedImage = ImageIO.read(new File(tempPathImage));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bufferedImage;
    }


    /**
     * The jar is expected under "libs" inside the configured directory. If the lookup throws,
     * executeJar receives "errorLibPath" as the jar path.
     */
    private static String getLibPath(String nameLib) {
        try {

            String ri = Parametros.getRuta_configuracion();
            return ri + "libs" + File.separator + nameLib;
        } catch (Exception e) {
            return "errorLibPath";
        }
    }

    /**
     * Runs mainClassName from the jar, passing inputData as Base64 of its UTF-8 bytes. Returns the
     * child's standard output as text and throws when the jar file does not exist.
     */
    private static String executeJar(String filePathJar, String inputData, String mainClassName) throws Exception {
        String s = "";
        File file = new File(filePathJar);
        if (file.exists()) {
            inputData = UtilCore.ByteArrayToBase64String(
                    inputData.getBytes(Charset.forName("UTF-8"))
            );
            // construye el comando
            String[] cmd = {"java", "-cp", filePathJar, mainClassName, inputData};

            // Ejecutar Jar. Its error output is not read, so it is discarded rather than left to
            // fill the pipe and block the child.
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            // Espera a la ejecuccion del comando
            p.waitFor();

            try (InputStream is = p.getInputStream()) {
                byte b[] = new byte[is.available()];
                is.read(b, 0, b.length);
                s = new String(b);
            }
            return s;
        } else {
            throw new Exception("Archivo no existe");
        }
    }

}
