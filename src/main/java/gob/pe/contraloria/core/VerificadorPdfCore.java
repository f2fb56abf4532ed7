/*
 * Verifies the signatures in a PDF file with two verifiers, one built on PDFBox and one on iText,
 * and then picks one of their two reports. buildReport runs both verifiers on separate threads and
 * later hands the chosen report to the IMensaje callback on the JavaFX application thread.
 * buildReportSyncronized runs them one after the other on the caller's thread and returns the
 * chosen report, and the iText step reuses the caches the PDFBox step filled. Both paths pass an
 * optional trust list path found by getTSLFile. Both paths also write the same report_pdfBox and
 * report_iText fields, which the selection methods then read.
 */
package gob.pe.contraloria.core;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import com.google.gson.Gson;

import gob.pe.galrarel.beans.reporte.ReportInputDataBean;
import gob.pe.galrarel.beans.reporte.ReportVerifyPdfBean;
import gob.pe.galrarel.core.PdfValidacionCore;
import gob.pe.contraloria.interfaces.IMensaje;
import gob.pe.contraloria.interfaces.IProgreso;
import gob.pe.contraloria.verify.core.PdfBoxVerify;
import gob.pe.galrarel.verify.core.PdfItextVerify;

import java.io.File;

import javafx.application.Platform;

import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.utils.UtilsLibCore;

public class VerificadorPdfCore {

    public static String TAG = "VerificadorPdfCore";
    /**
     * Holds the latest report from each verifier. Null means that verifier threw an exception or
     * has not finished. In buildReport these fields are written by worker threads and read later
     * on the JavaFX thread.
     */
    ReportVerifyPdfBean report_pdfBox = null, report_iText = null;

    /**
     * Each worker thread sets its flag under the instance lock, and analizarReporte moves on only
     * when both flags are true.
     */
    boolean terminoReportePdfbox = false;
    boolean terminoReporteiText = false;

    IMensaje iMensaje;

    public File pdfFile;

    /**
     * Chooses between the in-process PdfBoxVerify/PdfItextVerify classes and the PdfValidacionCore
     * calls in generateReports. Only the threaded path reads this flag.
     */
    boolean USAR_LIBRERIA_VERIFICACION_METODO_LOCAL = true;

    IProgreso iProgreso;


    /**
     * Returns as soon as the two threads have started, and the result arrives later through
     * iMensaje.onSuccess. If both verifiers fail, no callback is made at all.
     */
    public void buildReport(File pdfFile, IMensaje iMensaje) {
        LogCore.d(TAG, "buildReport()");
        this.pdfFile = pdfFile;
        this.iMensaje = iMensaje;
        // A new run waits for both of its own threads, not for flags left by an earlier run.
        terminoReportePdfbox = false;
        terminoReporteiText = false;

        // A missing trust list or a failed lookup only logs a warning, and verification goes on
        // with a null path.
        String tslPath = null;
        try {
            tslPath = getTSLFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tslPath == null) {
            LogCore.w(TAG, "No se pudo obtener el archivo de TSL, la tsl es opcional no obligatoria.");
        }

        generateReports(tslPath);
    }


    /**
     * Blocks until both verifications finish. Returns null when both fail or when an exception
     * escapes the outer try. For example, if PDFBox throws and iText succeeds, the iText report is
     * returned on its own.
     */
    public ReportVerifyPdfBean buildReportSyncronized(File pdfFile, IProgreso iProgreso) {
        ReportVerifyPdfBean finalReport = null;
        this.iProgreso = iProgreso;
        try {
            String tslPath = getTsl();

            String pdfPath = pdfFile.getAbsolutePath();
            ReportInputDataBean repoPdfBox = new ReportInputDataBean();
            repoPdfBox.setFileToVerify(pdfPath);
            repoPdfBox.setTslFilePath(tslPath);
            PdfBoxVerify pdfBoxVerify = new PdfBoxVerify();
            long initPdfBox = System.currentTimeMillis();
            try {
                // This overload also receives iProgreso, which the threaded path never passes.
                report_pdfBox = pdfBoxVerify.buildReport(repoPdfBox, iProgreso);
            } catch (Exception e) {
                e.printStackTrace();
                LogCore.e(TAG, e);
                report_pdfBox = null;
            }
            long endtPdfBox = System.currentTimeMillis() - initPdfBox;
            LogCore.i(TAG, "pdfBox report in " + endtPdfBox + "ms. pdf->" + pdfFile.getName());


            ReportInputDataBean repoItext = new ReportInputDataBean();
            repoItext.setFileToVerify(pdfPath);
            repoItext.setTslFilePath(tslPath);
            PdfItextVerify reportPdfCore = new PdfItextVerify();
            // reuse the caches filled by the pdfbox verification
            reportPdfCore.webResouceManagerCore = pdfBoxVerify.webResouceManagerCore;
            reportPdfCore.chainCertCache = pdfBoxVerify.chainCertCache;
            reportPdfCore.oscpCertCache = pdfBoxVerify.oscpCertCache;

            long initIText = System.currentTimeMillis();
            try {
                report_iText = reportPdfCore.buildReport(repoItext);
            } catch (Exception e) {
                e.printStackTrace();
                LogCore.e(TAG, e);
                report_iText = null;
            }
            long endtIText = System.currentTimeMillis() - initIText;
            LogCore.i(TAG, "itext report in " + endtIText + "ms.");


            // A single surviving report is returned as it is. Only when both exist does the choice
            // go through analizarReportes.
            if (report_iText == null && report_pdfBox == null) {
                return finalReport;
            } else if (report_iText != null && report_pdfBox == null) {
                return report_iText;
            } else if (report_iText == null && report_pdfBox != null) {
                return report_pdfBox;
            } else if (report_iText != null && report_pdfBox != null) {
                return analizarReportes();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return finalReport;
    }

    /**
     * Applies the same choice as analizarYReportear but returns the report instead of delivering
     * it. When the verifiers disagree, the report marked invalid wins: PDFBox true and iText false
     * returns the iText report. When both are invalid, iText is returned whatever the signature
     * counts are, so 3 against 2 signatures still gives iText. When both are valid, iText is
     * returned too.
     */
    private ReportVerifyPdfBean analizarReportes() {
        int box_n_firmas = report_pdfBox.getNumeroFirmas();
        boolean box_resultado_reporte = report_pdfBox.getResultadoReporte();
        int itext_n_firmas = report_iText.getNumeroFirmas();
        boolean itext_resultado_reporte = report_iText.getResultadoReporte();

        if (box_resultado_reporte && !itext_resultado_reporte) {
            return report_iText;
        } else if (!box_resultado_reporte && itext_resultado_reporte) {
            return report_pdfBox;
        } else if (!box_resultado_reporte && !itext_resultado_reporte) {
            if (box_n_firmas > itext_n_firmas) {
                return report_iText;
            } else if (box_n_firmas < itext_n_firmas) {
                return report_iText;
            } else if (box_n_firmas == itext_n_firmas) {
                return report_iText;
            }
        }
        if (box_resultado_reporte && itext_resultado_reporte) {
            return report_iText;
        }


        return null;
    }

    /**
     * Does the same lookup as getTSLFile, but it prints the exception and returns null instead of
     * throwing it.
     */
    public String getTsl() {

        String tslPath = null;
        try {
            tslPath = getTSLFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tslPath;
    }

    /**
     * Both threads capture tslPath and read pdfFile. Each one ends by entering the instance lock,
     * so the order in which they finish does not matter.
     */
    private void generateReports(String tslPath) {


        Thread threadBox = new Thread(new Runnable() {
            @Override
            public void run() {
                String pdfPath = pdfFile.getAbsolutePath();
                try {
                    long init = System.currentTimeMillis();
                    if (USAR_LIBRERIA_VERIFICACION_METODO_LOCAL) {
                        LogCore.d(TAG, "Libreria Verificacion box metodo local true ");
                        ReportInputDataBean reportInputDataBean = new ReportInputDataBean();
                        reportInputDataBean.setFileToVerify(pdfPath);
                        reportInputDataBean.setTslFilePath(tslPath);
                        PdfBoxVerify boxVerify = new PdfBoxVerify();
                        // Any exception from this call is caught below and leaves report_pdfBox
                        // null. The finish flag is still set afterwards, so the other thread is
                        // never left waiting.
                        report_pdfBox = boxVerify.buildReport(reportInputDataBean);
                    } else {
                        LogCore.d(TAG, "Libreria Verificacion box metodo local false ");
                        // This path passes null as the second argument, and the result is stored
                        // in the same field.
                        report_pdfBox = PdfValidacionCore.getReporteVerificacionPdfBox(pdfPath, null, tslPath);
                    }
                    long end = System.currentTimeMillis();
                    long total = end - init;
                    LogCore.d(TAG, "total box report ->" + total + "ms.");
                    LogCore.d(TAG, "Este reporte es de pdfbox");
                    // Logs the whole report serialized as JSON, which runs Gson over the
                    // report_pdfBox field, null included.
                    LogCore.d(TAG, "json pdfbox ->" + new Gson().toJson(report_pdfBox));
                } catch (Exception e) {
                    LogCore.e(TAG, "Error en generar el reporte");
                    LogCore.e(TAG, e);
                    e.printStackTrace();
                    report_pdfBox = null;
                }
                LogCore.d(TAG, "Finalizo reporte de pdfbox");
                // Setting the flag and checking both under one lock lets only the thread that
                // finishes second see both flags set, and see the other thread's report.
                synchronized (VerificadorPdfCore.this) {
                    terminoReportePdfbox = true;
                    analizarReporte();
                }

            }
        });
        threadBox.start();

        Thread threadiText = new Thread(new Runnable() {
            @Override
            public void run() {
                String pdfPath = pdfFile.getAbsolutePath();
                try {
                    long init = System.currentTimeMillis();
                    if (USAR_LIBRERIA_VERIFICACION_METODO_LOCAL) {
                        LogCore.d(TAG, "Libreria Verificacion itext metodo local true ");
                        ReportInputDataBean reportInputDataBean = new ReportInputDataBean();
                        reportInputDataBean.setFileToVerify(pdfPath);
                        reportInputDataBean.setTslFilePath(tslPath);
                        PdfItextVerify reportPdfCore = new PdfItextVerify();
                        // Mirrors the PDFBox thread: a failure here leaves report_iText null, and
                        // the finish flag is still set.
                        report_iText = reportPdfCore.buildReport(reportInputDataBean);
                    } else {
                        LogCore.d(TAG, "Libreria Verificacion itext metodo local false ");
                        report_iText = PdfValidacionCore.getReporteVerificacionItext(pdfPath, null, tslPath);
                    }

                    long end = System.currentTimeMillis();
                    long total = end - init;
                    LogCore.d(TAG, "total text report ->" + total + "ms.");
                    LogCore.d(TAG, "Este reporte es de itext");
                    LogCore.d(TAG, "json itext ->" + new Gson().toJson(report_iText));
                } catch (Exception e) {
                    LogCore.e(TAG, "Error en generar el reporte");
                    LogCore.e(TAG, e);
                    e.printStackTrace();
                    report_iText = null;
                }
                LogCore.d(TAG, "Finalizo reporte de itext");
                // Uses the same lock as the PDFBox thread, so the two flag updates and checks
                // never interleave.
                synchronized (VerificadorPdfCore.this) {
                    terminoReporteiText = true;
                    analizarReporte();
                }

            }
        });
        threadiText.start();


    }

    /**
     * Each worker calls this while holding the lock. The first caller only logs. The second
     * schedules the choice with Platform.runLater, so showFinalReport and the IMensaje callback
     * run on the JavaFX application thread.
     */
    private void analizarReporte() {
        LogCore.d(TAG, "analizarReporte()");
        if (terminoReportePdfbox && terminoReporteiText) {
            LogCore.d(TAG, "Ya tengo el resultado de los dos reportes");

            Platform.runLater(new Runnable() {
                                  @Override
                                  public void run() {
                                      // When both reports are null, only a log line is written and
                                      // iMensaje is not called.
                                      if (report_iText == null && report_pdfBox == null) {
                                          LogCore.d(TAG, "Caso No se pudo generar el reporte");
                                      } else if (report_iText != null && report_pdfBox == null) {
                                          LogCore.d(TAG, "Caso reporte solo itext");
                                          showFinalReport(report_iText);
                                      } else if (report_iText == null && report_pdfBox != null) {
                                          LogCore.d(TAG, "Caso reporte solo pdfbox");
                                          showFinalReport(report_pdfBox);
                                      } else if (report_iText != null && report_pdfBox != null) {
                                          LogCore.d(TAG, "Caso reporte pdfbox y itext");
                                          analizarYReportear();
                                      }
                                  }
                              }
            );


        } else {
            LogCore.d(TAG, "Aun no tengo los dos reportes.");
        }
    }

    /**
     * Delivers the report marked invalid when the two verifiers disagree. In case 1 PDFBox says
     * valid and iText says invalid, so iText's report is shown. In every other outcome the iText
     * report is shown. The valid-signature counts and the unsigned-change flags are read but do
     * not affect the choice, and the signature counts only split case 3 into branches that all
     * show iText.
     */
    private void analizarYReportear() {
        LogCore.d(TAG, "analizarYReportear()");
        int box_n_firmas = report_pdfBox.getNumeroFirmas();
        int box_n_validas = report_pdfBox.getNumeroFirmasValidas();
        boolean box_versioning = report_pdfBox.getElDocTieneCambiosNoFirmados();
        boolean box_resultado_reporte = report_pdfBox.getResultadoReporte();

        int itext_n_firmas = report_iText.getNumeroFirmas();
        int itext_n_validas = report_iText.getNumeroFirmasValidas();
        boolean itext_versioning = report_iText.getElDocTieneCambiosNoFirmados();
        boolean itext_resultado_reporte = report_iText.getResultadoReporte();

        if (box_resultado_reporte && !itext_resultado_reporte) {
            LogCore.d(TAG, "- Caso 1, reporte de itext no valido.");
            showFinalReport(report_iText);
            return;

        } else if (!box_resultado_reporte && itext_resultado_reporte) {
            LogCore.d(TAG, "- Caso 2, reporte de pdfbox no valido.");
            showFinalReport(report_pdfBox);
            return;

        } else if (!box_resultado_reporte && !itext_resultado_reporte) {
            LogCore.d(TAG, "- Caso 3, ambos son invalidos.");
            if (box_n_firmas > itext_n_firmas) {
                LogCore.d(TAG, "- Caso 3.1");
                showFinalReport(report_iText);
                return;
            } else if (box_n_firmas < itext_n_firmas) {
                LogCore.d(TAG, "- Caso 3.2");
                showFinalReport(report_iText);
                return;
            } else if (box_n_firmas == itext_n_firmas) {
                LogCore.d(TAG, "- Caso 3.3");
                showFinalReport(report_iText);
                return;
            }

        } else if (box_resultado_reporte && itext_resultado_reporte) {
            LogCore.d(TAG, "- Caso 4, ambos son validos.");
            showFinalReport(report_iText);
            return;
        }
    }

    /**
     * Relies on the iMensaje stored by buildReport. The synchronous path never reaches this
     * method.
     */
    private void showFinalReport(ReportVerifyPdfBean _report) {
        iMensaje.onSuccess(_report);
    }


    /**
     * Reads the trust list URL from the XML config and encodes it into a file name. It then joins
     * that name to the cache directory, for example cache directory plus encoded name. The path is
     * returned only if that file already exists there, otherwise null. Nothing is downloaded, and
     * errors from reading the config propagate to the caller.
     */
    public String getTSLFile() throws Exception {
        LogCore.d(TAG, "getTSLFile()");
        String xmlConfigPath = Parametros.getRuta_configXml();
        String urlTsl = XmlCore.readTSLUrl(xmlConfigPath);
        String nameTsl = UtilsLibCore.encodeUrlName(urlTsl);
        String tslCachePath = Parametros.getRuta_cache() + nameTsl;
        if (new File(tslCachePath).exists()) {
            return tslCachePath;
        }
        return null;
    }
}
