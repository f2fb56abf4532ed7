/*
 * Runs a signature check in a separate Java process and turns its answer into a
 * ReportVerifyPdfBean. Each public method packs the file to check, the client path and the trust
 * list path into JSON, picks a verification jar under the configuration folder, and passes the
 * JSON to executeJar. The child prints the path of a temporary file; that file's content is read
 * and parsed as a RespuestaBean. Only a successful answer becomes the report; otherwise the raw
 * text is logged and null is returned. The methods differ only in the jar constant they pass, and
 * getReporteVerificacion and getReporteVerificacionPdfBox both use LIB_PDFBOX.
 */
package gob.pe.galrarel.core;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import gob.pe.galrarel.beans.RespuestaBean;
import gob.pe.galrarel.beans.reporte.ReportInputDataBean;
import gob.pe.galrarel.beans.reporte.ReportVerifyPdfBean;
import gob.pe.galrarel.utils.UtilCore;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;

import pe.gob.galrarel.firma.pe.bean.Parametros;

public class PdfValidacionCore {

    private static final String TAG = "PdfValidacionCore";
    /**
     * Jar file names, looked up in the libs folder under the configuration path.
     */
    private static final String LIB_PDFBOX = "PdfVerify-1.0.6.jar";
    private static final String LIB_ITEXT = "verify-signer-1.0.0.jar";

    public static ReportVerifyPdfBean getReporteVerificacion(String fileToVerify, String localClientFilePath, String tslFilePath) throws Exception {
        ReportInputDataBean reportInputDataBean = new ReportInputDataBean();
        reportInputDataBean.setFileToVerify(fileToVerify); //SignFile
        reportInputDataBean.setLocalClientFilePath(localClientFilePath);
        reportInputDataBean.setTslFilePath(tslFilePath);
        String inputData = new Gson().toJson(reportInputDataBean);
        // Class name passed to the child's java command; the same name is used with both jars.
        String mainClassName = "PdfVerify";
        LogCore.d(TAG, "Envio a generar reporte de verificación");
        String libVerifyPath = getLibVerifyPath(LIB_PDFBOX);
        LogCore.d(TAG, "libVerifyPath->" + libVerifyPath);
        // Blocks until the child exits; its standard output is taken as the path of the temporary
        // file that holds the answer.
        String tempFilePath = executeJar(libVerifyPath, inputData, mainClassName);
        LogCore.d(TAG, "Termine de generar el reporte de verificación");
        LogCore.d(TAG, "Temp file->" + tempFilePath);
        String data = UtilCore.readTempFile(tempFilePath);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();
        // The answer is parsed with a plain Gson; the null-serializing gson built above is used
        // only for the second step.
        RespuestaBean respuestaBean = new Gson().fromJson(data, RespuestaBean.class);
        ReportVerifyPdfBean report = null;
        if (respuestaBean.isExito()) {
            // getData() comes back as a generic Gson structure. Writing it to JSON and reading it
            // again maps it onto the typed report bean, and serializeNulls keeps null fields in
            // the JSON in between.
            report = gson.fromJson(gson.toJson(respuestaBean.getData()), ReportVerifyPdfBean.class);
        } else {
            LogCore.d(TAG, "No se pudo crear el reporte pdf =" + data);
        }
        return report;
    }
    
    
    /**
     * Same steps and the same jar as getReporteVerificacion.
     */
    public static ReportVerifyPdfBean getReporteVerificacionPdfBox(String fileToVerify, String localClientFilePath, String tslFilePath) throws Exception {
        ReportInputDataBean reportInputDataBean = new ReportInputDataBean();
        reportInputDataBean.setFileToVerify(fileToVerify); //SignFile
        reportInputDataBean.setLocalClientFilePath(localClientFilePath);
        reportInputDataBean.setTslFilePath(tslFilePath);
        String inputData = new Gson().toJson(reportInputDataBean);
        String mainClassName = "PdfVerify";
        LogCore.d(TAG, "Envio a generar reporte de verificación");
        String libVerifyPath = getLibVerifyPath(LIB_PDFBOX);
        LogCore.d(TAG, "libVerifyPath->" + libVerifyPath);
        String tempFilePath = executeJar(libVerifyPath, inputData, mainClassName);
        LogCore.d(TAG, "Termine de generar el reporte de verificación");
        LogCore.d(TAG, "Temp file->" + tempFilePath);
        String data = UtilCore.readTempFile(tempFilePath);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();
        RespuestaBean respuestaBean = new Gson().fromJson(data, RespuestaBean.class);
        ReportVerifyPdfBean report = null;
        if (respuestaBean.isExito()) {
            report = gson.fromJson(gson.toJson(respuestaBean.getData()), ReportVerifyPdfBean.class);
        } else {
            LogCore.d(TAG, "No se pudo crear el reporte pdf =" + data);
        }
        return report;
    }
    
    
    /**
     * Same steps as getReporteVerificacion, but runs the LIB_ITEXT jar.
     */
    public static ReportVerifyPdfBean getReporteVerificacionItext(String fileToVerify, String localClientFilePath, String tslFilePath) throws Exception {
        ReportInputDataBean reportInputDataBean = new ReportInputDataBean();
        reportInputDataBean.setFileToVerify(fileToVerify); //SignFile
        reportInputDataBean.setLocalClientFilePath(localClientFilePath);
        reportInputDataBean.setTslFilePath(tslFilePath);
        String inputData = new Gson().toJson(reportInputDataBean);
        String mainClassName = "PdfVerify";
        LogCore.d(TAG, "Envio a generar reporte de verificación");
        String libVerifyPath = getLibVerifyPath(LIB_ITEXT);
        LogCore.d(TAG, "libVerifyPath->" + libVerifyPath);
        String tempFilePath = executeJar(libVerifyPath, inputData, mainClassName);
        LogCore.d(TAG, "Termine de generar el reporte de verificación");
        LogCore.d(TAG, "Temp file->" + tempFilePath);
        String data = UtilCore.readTempFile(tempFilePath);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();
        RespuestaBean respuestaBean = new Gson().fromJson(data, RespuestaBean.class);
        ReportVerifyPdfBean report = null;
        if (respuestaBean.isExito()) {
            report = gson.fromJson(gson.toJson(respuestaBean.getData()), ReportVerifyPdfBean.class);
        } else {
            LogCore.d(TAG, "No se pudo crear el reporte pdf =" + data);
        }
        return report;
    }
    
    

    /**
     * Joins the configuration path, "libs" and the jar name. No separator is added before "libs",
     * so the configuration path must already end with one: "/app/conf/" gives "/app/conf/libs/"
     * followed by nameLib.
     */
    private static String getLibVerifyPath(String nameLib) {
        String rutaConfiguracion = null;
        try {
            rutaConfiguracion = Parametros.getRuta_configuracion();
            return rutaConfiguracion + "libs" + File.separator + nameLib;
        } catch (Exception e) {
            // If reading the configuration path fails, the literal "errorLibPath" is returned, and
            // executeJar treats it like any other path: if no such file exists, it throws.
            return "errorLibPath";
        }
    }

    private static String executeJar(String filePathJar, String inputData, String mainClassName) throws Exception {
        String salida = "";
        // The jar is checked before launch, so a missing library gives the "Archivo no existe"
        // exception instead of a failed child process.
        File file = new File(filePathJar);
        if (file.exists()) {
            // Se pasa la clase principal y la data en base64 como argumentos; la salida es la ruta del temporal
            inputData = UtilCore.ByteArrayToBase64String(inputData.getBytes(Charset.forName("UTF-8")));
            // Base64 turns the JSON into one argument with no quotes or spaces that could split
            // it; "java" is resolved through the system PATH.
            String[] cmd = {"java", "-cp", filePathJar, mainClassName, inputData};
            // The child's log and error text is discarded, so a full pipe never blocks it.
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Closing stdin tells the child that no input will follow.
            p.getOutputStream().close();
            // The output is read to its end before waiting for the child to exit. Decoded with the
            // platform default charset.
            try (InputStream inputStream = p.getInputStream()) {
                salida = new String(inputStream.readAllBytes());
            }
            // The exit status is not read; the caller gets whatever the child printed.
            p.waitFor();
            return salida;
        } else {
            throw new Exception("Archivo no existe");
        }
    }

}
