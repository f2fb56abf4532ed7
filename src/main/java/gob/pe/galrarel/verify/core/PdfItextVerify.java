/*
 * Verifies the digital signatures of a PDF with iText and turns the results into a
 * ReportVerifyPdfBean. For each signature it checks integrity, the certificate's validity at the
 * signing date and the timestamp. It also checks the signer's certificate chain against the trust
 * list, OCSP and the CRLs. buildReport prepares the trust list, the CRL and OCSP helpers, the
 * caches and the cache-service flag, then calls getReport, which fills one
 * ReportInformacionFirmaBean per signature name. The chain and OCSP caches are keyed by the
 * signer's serial number and keep their entries across calls when a caller injects them, because
 * buildReport only creates them when they are null. Document-level results are derived after the
 * loop from the per-signature beans and from the revision and signature counts.
 */
package gob.pe.galrarel.verify.core;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import gob.pe.galrarel.beans.reporte.ReportInformacionFirmaBean;
import gob.pe.galrarel.beans.reporte.ReportInputDataBean;
import gob.pe.galrarel.beans.reporte.ReportRutaCertificacionBean;
import gob.pe.galrarel.beans.reporte.ReportVerifyPdfBean;
import gob.pe.galrarel.core.ChainCertCache;
import gob.pe.galrarel.core.OscpCertCache;
import gob.pe.contraloria.core.WebResouceManagerCore;
import gob.pe.contraloria.verify.core.CRLCore;
import gob.pe.contraloria.verify.core.CertChainCore;
import gob.pe.contraloria.verify.core.CertCore;
import gob.pe.galrarel.utils.UtilCore;
import gob.pe.galrarel.utils.UtilsTimeCore;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;

import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.utils.UtilXMLCache;

public class PdfItextVerify {

    private static final String TAG = "PdfItextVerify";

    /**
     * Written by getReport from the AcroFields of the document being read, and read afterwards by
     * getIntegridad and by the unsigned-changes check, so they hold the counts of the most recent
     * document.
     */
    private int totalRevisions
            ,
    totalSignatures;

    ReportInputDataBean reportInputDataBean;
    private String tempDirectory;

    /**
     * Null when the trust list could not be built; estaEnlaTSL then answers false for every
     * certificate, and the trust-list invalidation step is not applied.
     */
    private TSLTextCore tslCore;

    private CRLCore crlCore;
    private OSCPCore oscpCore;


    /**
     * Public so a caller can inject shared instances before buildReport; buildReport creates a new
     * one only while the field is still null.
     */
    public WebResouceManagerCore webResouceManagerCore;

    /**
     * Both caches are keyed by the signer certificate's serial number in decimal form: the first
     * stores the chain with the signer at index 0, the second stores the OCSP revocation answer.
     */
    public ChainCertCache chainCertCache;
    public OscpCertCache oscpCertCache;

    String END_POINT_SERVICE_FIRMA_PERU="cache/itsavailableservice";
    boolean serviceFirmaPeruActivo=false;




    /**
     * Call this rather than getReport directly, because getReport relies on reportInputDataBean,
     * tslCore, crlCore, oscpCore and the caches, which are only set here.
     */
    public ReportVerifyPdfBean buildReport(ReportInputDataBean reportInputDataBean)
            throws Exception {


        LogCore.d(TAG,"buildReport()itext");


        this.reportInputDataBean = reportInputDataBean;
        getTempDirectory();
        getTsl();

        crlCore = new CRLCore();
        oscpCore = new OSCPCore();

        if(webResouceManagerCore==null)
            webResouceManagerCore=new WebResouceManagerCore();
        if(chainCertCache==null)
            chainCertCache=new ChainCertCache();
        if(oscpCertCache==null)
            oscpCertCache=new OscpCertCache();

        // The flag stays true unless the cache service URL is null or empty; it is passed on to
        // the chain download and to every CRL check.
        serviceFirmaPeruActivo=true;
        String cacheService= UtilXMLCache.getUrlServiceCache();
        if(cacheService==null||cacheService.equals("")){
            serviceFirmaPeruActivo=false;
        }


        LogCore.d(TAG,"ini itext repo");
        ReportVerifyPdfBean reportVerifyPdfBean=getReport();
        LogCore.d(TAG,"end itext repo");

        return reportVerifyPdfBean;
    }


    private void getTsl() {
         try{
             // Any exception while building the trust list leaves tslCore null instead of stopping
             // the report.
             tslCore = new TSLTextCore(reportInputDataBean.getTslFilePath());
         }catch(Exception ex){
             tslCore=null;
         }

    }

    private void getTempDirectory() {
        tempDirectory = Parametros.getRuta_temp();
    }

    /**
     * Example: with no invalid signatures, 3 revisions and 3 signatures give true, 3 revisions and
     * 2 signatures give false, and 0 revisions with 0 signatures give true; one or more invalid
     * signatures always give false.
     */
    private Boolean getIntegridad(int invalidSignsCount) {

        if(invalidSignsCount > 0 ) return false;

        if(totalRevisions==0 && totalSignatures==0)
            return  true;

        if(totalRevisions>0 && totalRevisions==totalSignatures)
            return true;

        return false;
    }

    public ReportVerifyPdfBean getReport() throws Exception {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        // Registers Bouncy Castle before the signatures are parsed; if the provider is already
        // installed, the JDK leaves the provider list unchanged.
        java.security.Security.addProvider(provider);

        PdfReader reader = new PdfReader( reportInputDataBean.getFileToVerify() );
        // The finally block closes the reader on every exit, including an exception thrown while a
        // signature is processed.
        try {
        AcroFields fields = reader.getAcroFields();

        ArrayList<String> names = fields.getSignatureNames();

        totalRevisions = fields.getTotalRevisions();
        totalSignatures = names.size();

        ReportVerifyPdfBean report = new ReportVerifyPdfBean();

        report.setFechaVerificacion(  UtilsTimeCore.getCurrentTimeWithZone()  ) ;
        report.setNumeroFirmas(totalSignatures);
        report.setNumeroRevisiones(totalRevisions);
        report.setRutaPdf(reportInputDataBean.getLocalClientFilePath()==null ?  "" : reportInputDataBean.getLocalClientFilePath() );

        List<ReportInformacionFirmaBean> listaInformacionFirmas = new ArrayList<>();
        int numeroFirmas=names.size();
        int numeroFirmasValidas=0;
        int invalidIntegrityCount = 0;
        // One-based signature number shown in the report, advanced after each signature is
        // numbered.
        int cFirmas=1;

        for (int i = 0; i < names.size(); i++) {

            String name = names.get(i);

            ReportInformacionFirmaBean reportInformacionFirmaBean=new ReportInformacionFirmaBean();


            PdfPKCS7 pkcs7 = verifySignature(fields, name);


            // the digest field of PdfPKCS7 is private, so it is read by reflection
            Field field = pkcs7.getClass().getDeclaredField("digest");
            field.setAccessible(true);
            byte[] digest = (byte[]) field.get(pkcs7);


            // The digest bytes read above are stored in Base64 as the signature value of the
            // report.
            String base64Signature = UtilCore.ByteArrayToBase64String(digest);
            reportInformacionFirmaBean.setBase64Signature(base64Signature);



                String cnSigner= CertCore.getCnName(pkcs7);


                String algorithm = pkcs7.getDigestAlgorithm();

                // A false result marks the signature as NO CONFORME and is counted in
                // invalidIntegrityCount, which decides document integrity.
                Boolean integrityCheck = pkcs7.verify();

                String reason = pkcs7.getReason() != null ? pkcs7.getReason() : "";

                String location = pkcs7.getLocation() != null ? pkcs7.getLocation() : "";

                Calendar sigendAt = pkcs7.getSignDate();

                // Without a signing date the report shows "--".
                String fechaFirma= sigendAt != null ? UtilsTimeCore.formatDate( sigendAt.getTime()  ) : "--";

                X509Certificate pkc = pkcs7.getSigningCertificate();

                // the certificate must have been valid at the signing date
                boolean vigenteAlFirmar = true;
                // The check is skipped when there is no signing date, leaving vigenteAlFirmar
                // true; expired and not-yet-valid certificates both raise CertificateException
                // subclasses and end up here.
                try {
                    if (sigendAt != null)
                        pkc.checkValidity(sigendAt.getTime());
                } catch (CertificateException e) {
                    vigenteAlFirmar = false;
                }

                Principal issuerDN = pkc.getIssuerDN();
                // The decimal serial number is the key for both the chain cache and the OCSP
                // cache.
                String singerCertificateSerialNumber=pkc.getSerialNumber().toString();


                String issuerName=issuerDN.getName();

                Principal subjectDN = pkc.getSubjectDN();
                String subjectName = subjectDN.getName();





                String fechaEmision=UtilsTimeCore.formatDate(pkc.getNotBefore());
                String fechaExpiracion=UtilsTimeCore.formatDate(pkc.getNotAfter());

            if(!integrityCheck)
                invalidIntegrityCount++;

                boolean signatureCoverWholeDoc = signatureCoversWholeDocument(fields, name);
                int revision = fields.getRevision(name);

                reportInformacionFirmaBean.setFirmadoPor(cnSigner);

                reportInformacionFirmaBean.setIntegridad(integrityCheck? "CONFORME":"NO CONFORME");


                // At this point validity depends only on integrity and validity at signing;
                // invalidarSiRevocadaOFueraDeLaTSL may still lower it after the chain checks.
                reportInformacionFirmaBean.setFirmaValida(integrityCheck && vigenteAlFirmar );
                reportInformacionFirmaBean.setDeEstadoFirma( integrityCheck && vigenteAlFirmar ? "VÁLIDO":"NO VÁLIDO" );

                reportInformacionFirmaBean.setAlgoritmo(algorithm);
                reportInformacionFirmaBean.setFechaFirma(fechaFirma);
                reportInformacionFirmaBean.setLugar(location);

                reportInformacionFirmaBean.setMotivo(reason);


                reportInformacionFirmaBean.setFechaEmision(fechaEmision);
                reportInformacionFirmaBean.setFechaExpiracion(fechaExpiracion);

                reportInformacionFirmaBean.setFirmaCubreTodoDocumento( signatureCoverWholeDoc );

                reportInformacionFirmaBean.setRevision(revision);


                // A timestamp date means the signature carries a TSA token; otherwise the time
                // comes from the signer's clock.
                if (pkcs7.getTimeStampDate() != null) {

                    TimeStampToken ts = pkcs7.getTimeStampToken();

                    String tsServiceName = null;

                    // Any failure while reading the TSA name is swallowed, which leaves
                    // tsServiceName null and selects the message without a service name.
                    try {
                        tsServiceName = ts.getTimeStampInfo().getTsa().getName().toString();
                    }
                    catch(Exception e){ }

                    // Checks that the token's message imprint matches the signature; the result
                    // only changes the wording (SI or NO), not the signature's validity.
                    boolean tsVerificado = pkcs7.verifyTimestampImprint();

                    String estadoTs = tsVerificado ? "SI" : "NO";

                    if( tsServiceName != null ){
                        reportInformacionFirmaBean.setMarcaTiempo("La hora procede sel servicio tsa "
                                + tsServiceName +
                                ", y " + estadoTs + " esta verificado.");
                    }else{
                        reportInformacionFirmaBean.setMarcaTiempo("La hora procede de un servicio tsa y " + estadoTs + " esta verificado.");
                    }


                }else{
                    reportInformacionFirmaBean.setMarcaTiempo("La hora procede del reloj del equipo firmante");
                }

               reportInformacionFirmaBean.setNumeroFirma(cFirmas++);

               List<ReportRutaCertificacionBean> listaRutaCertificacionBean=new ArrayList<>();

               int cNumeroCertCadena=1;

               List<X509Certificate > chainCert=null;
                // On a cache miss the extra certificates are downloaded and the signer is inserted
                // at index 0, so a cached chain always begins with the signer certificate.
                chainCert=chainCertCache.get(singerCertificateSerialNumber);
                if(chainCert==null) {
                    chainCert = CertChainCore.downloadExtraCertificates(pkc, webResouceManagerCore, serviceFirmaPeruActivo);
                    chainCert.add(0, pkc);
                    chainCertCache.put(singerCertificateSerialNumber, chainCert);
                }


               Boolean certificadoRevocadoPorOCSP=null;

               // OCSP is queried once per signer serial number; later signatures by the same
               // certificate reuse the stored answer.
               if(!oscpCertCache.keyExist(singerCertificateSerialNumber)){
                   certificadoRevocadoPorOCSP = oscpCore.verifyRevocatedCert(pkc, getChain(chainCert));
                   oscpCertCache.put(singerCertificateSerialNumber,certificadoRevocadoPorOCSP);
               }else{
                   certificadoRevocadoPorOCSP= oscpCertCache.get(singerCertificateSerialNumber);
               }


               reportInformacionFirmaBean.setElCertificadoEstaRevocadoPorOCSP(certificadoRevocadoPorOCSP);


               // Adds one row per chain certificate in chain order, numbered from 1; each row is
               // checked separately against the trust list and its CRL.
               for(X509Certificate cer:chainCert) {

                   ReportRutaCertificacionBean reportRutaCertificacionBean = null;


                     Principal issuerDN1 = cer.getIssuerDN();

                     String numeroSerie=cer.getSerialNumber().toString();

                     String issuerName1 = issuerDN1.getName();

                     Principal subjectDN1 = cer.getSubjectDN();
                     String subjectName1 = subjectDN1.getName();

                     String fechaEmision1=UtilsTimeCore.formatDate(cer.getNotBefore());
                     String fechaExpiracion1=UtilsTimeCore.formatDate(cer.getNotAfter());


                     Boolean estaEnlaTSL = estaEnlaTSL(cer.getEncoded());

                     //falta verificar que no este expirado el certificado


                     Boolean elCertificadoEstaRevocadoPorCRL = crlCore.isRevokedCert(cer.getEncoded(), tempDirectory,webResouceManagerCore,serviceFirmaPeruActivo);



                   reportRutaCertificacionBean=new ReportRutaCertificacionBean();

                   reportRutaCertificacionBean.setNumeroCertificado(cNumeroCertCadena++);


                   reportRutaCertificacionBean.setSubjectName(subjectName1);
                   reportRutaCertificacionBean.setEmisor(issuerName1);
                   reportRutaCertificacionBean.setNumeroSerie(numeroSerie);
                   reportRutaCertificacionBean.setFechaEmision(fechaEmision1);
                   reportRutaCertificacionBean.setFechaExpiracion(fechaExpiracion1);
                   reportRutaCertificacionBean.setSeEncuentraEnLaTSL(estaEnlaTSL);
                   reportRutaCertificacionBean.setSeEncuentraRevocadoPorCRL(elCertificadoEstaRevocadoPorCRL);

                   listaRutaCertificacionBean.add(reportRutaCertificacionBean);

               }


              // True when at least one certificate of the chain, the signer included, is found in
              // the trust list.
              Boolean respuesta= laCadenaDeCertEstaEnLaTSL(  listaRutaCertificacionBean  );
              reportInformacionFirmaBean.setLaCadenaCertificadosEstaEnlaTSL(respuesta);

              // The last argument is true only when the trust list was loaded, so a missing trust
              // list does not by itself make a signature invalid; revocation still does.
              invalidarSiRevocadaOFueraDeLaTSL(reportInformacionFirmaBean, certificadoRevocadoPorOCSP, listaRutaCertificacionBean, tslCore != null);


              // Counted after the revocation and trust-list step, so a revoked signature is not
              // counted as valid.
              if( reportInformacionFirmaBean.getFirmaValida() ){
                  numeroFirmasValidas++;
              }


               reportInformacionFirmaBean.setListaRutaCertificacionBean( listaRutaCertificacionBean  );


               listaInformacionFirmas.add(reportInformacionFirmaBean);

           }


        Boolean integridad =  getIntegridad(  invalidIntegrityCount  );
        report.setIntegridadDocumento(  integridad  );

        String deIntegridad = integridad ? "La integridad del documento es conforme." : "Error de integridad del documento.";

        report.setDeIntegridadDocumento(  deIntegridad  );
        report.setListaInformacionFirmas(listaInformacionFirmas);



        // False when there are no signatures, otherwise true only if each signature's chain passed
        // the trust-list check.
        Boolean resultadoTSL = todasLasFirmasEstanEnLaTSL(report.getListaInformacionFirmas());
        report.setTodasLasFirmasEstanEnLaTSL(resultadoTSL);


        // True if any row of any signature's chain is flagged as revoked by CRL.
        Boolean resultadoCRL = algunaFirmaEstaRevocadaPorCRL(report.getListaInformacionFirmas());
        report.setExisteAlgunaFirmaRevocadaPorCRL(resultadoCRL);




        report.setNumeroFirmasValidas(numeroFirmasValidas);

        // A document without signatures is reported as a positive result; otherwise the result is
        // positive only if every signature remained valid.
        if( numeroFirmas == 0 ){

            report.setDeResultadoReporte(  "El documento no tiene firmas. ");
            report.setResultadoReporte( true );

        }else if( numeroFirmas == numeroFirmasValidas ){

            report.setDeResultadoReporte("Todas las firmas son válidas. ");
            report.setResultadoReporte( true );

        }else{

            report.setDeResultadoReporte(  "No todas las firmas son válidas. ");
            report.setResultadoReporte( false );

        }


        if( numeroFirmas>0 ){

            // Example: 2 valid signatures but 3 revisions give "Todas las firmas son válidas."
            // followed by the unsigned-changes sentence, and the result becomes false.
            if(  numeroFirmas !=  totalRevisions){
                report.setElDocTieneCambiosNoFirmados(true);
                report.setResultadoReporte( false );
                report.setDeResultadoReporte(  report.getDeResultadoReporte() +  " El documento tiene cambios que no han sido firmados"   );
            }else{
                report.setElDocTieneCambiosNoFirmados(false);
            }

        }else{

            report.setElDocTieneCambiosNoFirmados(false);

        }



        return  report;
        } finally {
            reader.close();
        }
    }

    /**
     * Copies the chain into an array in the same order, so the signer stays at index 0 for the
     * OCSP call.
     */
    private Certificate[] getChain(List<X509Certificate> chainCert) {

        Certificate[] chain=new Certificate[chainCert.size()] ;
        for(int i=0;i<chainCert.size();i++){
            chain[i]= chainCert.get(i);
        }

        return  chain;
    }

    /**
     * Returns at the first chain row whose CRL flag is TRUE; null flags count as not revoked.
     */
    private Boolean algunaFirmaEstaRevocadaPorCRL(List<ReportInformacionFirmaBean> listaInformacionFirmas) {

        ReportInformacionFirmaBean aux;
        ReportRutaCertificacionBean item;

        List<ReportRutaCertificacionBean> lista;


        for( int i=0; i<listaInformacionFirmas.size(); i++){
            aux = listaInformacionFirmas.get(i);

            lista = aux.getListaRutaCertificacionBean();


            for( int j=0; j < lista.size(); j++){

                item = lista.get(j);
                if((item.getSeEncuentraRevocadoPorCRL()!=null && item.getSeEncuentraRevocadoPorCRL() ))
                    return true;

            }

        }

        return  false;

    }

    /**
     * An empty list gives false; otherwise the first signature whose chain failed the trust-list
     * check gives false.
     */
    private Boolean todasLasFirmasEstanEnLaTSL(List<ReportInformacionFirmaBean> listaInformacionFirmas) {

         if( listaInformacionFirmas.size() == 0  )
             return false;

         ReportInformacionFirmaBean aux;

         for( int i=0; i<listaInformacionFirmas.size(); i++){

             aux = listaInformacionFirmas.get(i);

             if(!aux.getLaCadenaCertificadosEstaEnlaTSL())
                 return false;

         }

        return  true;

    }

    /**
     * Revoked by OCSP or by a CRL of its chain, or, when a trust list was read, a chain outside it:
     * the signature is not valid. Used by both verifiers.
     */
    public static void invalidarSiRevocadaOFueraDeLaTSL(ReportInformacionFirmaBean reportInformacionFirmaBean, Boolean revocadoPorOCSP,
            List<ReportRutaCertificacionBean> listaRutaCertificacionBean, boolean seLeyoLaTSL) {
        // A null OCSP answer counts as not revoked; each CRL flag of the chain is then OR-ed in,
        // so a single revoked certificate anywhere in the chain is enough.
        boolean revocado = Boolean.TRUE.equals(revocadoPorOCSP);
        for (ReportRutaCertificacionBean ruta : listaRutaCertificacionBean)
            revocado |= Boolean.TRUE.equals(ruta.getSeEncuentraRevocadoPorCRL());
        // When a trust list was read, a chain with no certificate in it makes the signature
        // invalid even if nothing is revoked.
        if (revocado || (seLeyoLaTSL && !laCadenaDeCertEstaEnLaTSL(listaRutaCertificacionBean))) {
            reportInformacionFirmaBean.setFirmaValida(false);
            reportInformacionFirmaBean.setDeEstadoFirma("NO VÁLIDO");
        }
    }

    /**
     * Returns true at the first row marked as present in the trust list, so an empty chain gives
     * false.
     */
    private static Boolean laCadenaDeCertEstaEnLaTSL( List<ReportRutaCertificacionBean> listaRutaCertificacionBean) {
        ReportRutaCertificacionBean aux;
        for(int i=0;i<listaRutaCertificacionBean.size();i++){
            aux=listaRutaCertificacionBean.get(i);
            if(aux.getSeEncuentraEnLaTSL())
                return  true;

        }

        return  false;
    }


    /**
     * Without a loaded trust list every certificate is reported as absent.
     */
    private Boolean estaEnlaTSL(byte[] encoded) throws Exception {

        if(tslCore==null)
            return  false;

        return  tslCore.findCertificateInTSL(encoded);

    }


    /**
     * Delegates to AcroFields, which parses the named signature into a PdfPKCS7 whose digest,
     * certificate and timestamp getReport reads.
     */
    public PdfPKCS7 verifySignature(
            AcroFields fields, String name)
            throws GeneralSecurityException, IOException {
        return fields.verifySignature(name);
    }

    /**
     * Delegates to AcroFields; the result is reported per signature and does not affect validity.
     */
    public boolean signatureCoversWholeDocument(
            AcroFields fields, String name)
            throws GeneralSecurityException, IOException {
        return fields.signatureCoversWholeDocument(name);
    }


}
