package gob.pe.contraloria.verify.core;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import gob.pe.galrarel.beans.URLResourceCode;
import gob.pe.galrarel.core.UrlManagerCore;
import gob.pe.contraloria.core.WebResouceManagerCore;
import gob.pe.galrarel.utils.UtilCore;
import gob.pe.galrarel.utils.UtilsTimeCore;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;

import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.utils.UtilsLibCore;

/**
 * Checks whether a certificate is revoked, using the CRLs listed in its distribution points and
 * keeping downloaded CRL files for reuse.
 */
public class CRLCore {

  private String tempDirectory;
  public static String TAG="CRLCore";


  /**
   * Returns TRUE if any readable CRL lists the serial number. Returns FALSE if at least one CRL
   * was read and none lists it. Returns null if no CRL could be read or any earlier step threw.
   * Only a CRL of the certificate's issuer, signed by it and current, counts as read.
   */
  public Boolean isRevokedCert(byte[] rawCert, String tempDirectory,WebResouceManagerCore webResouceManagerCore, boolean serviceFirmaPeruActivo) {
    try {
      X509Certificate certificate = certByteToCert(rawCert);
      // Stored before the loop because delCRLFile builds its path from it.
      this.tempDirectory = tempDirectory;
      CertificateFactory cf = CertificateFactory.getInstance("X509");
      X509CRLEntry revokedCertificate = null;

      X509CRL crl = null;
      List<String> listUrlCrls = getCrlDistributionPoints(certificate);
      // The CRL must be signed by the certificate's issuer: the first certificate of its chain.
      List<X509Certificate> emisores = CertChainCore.downloadExtraCertificates(certificate, webResouceManagerCore, serviceFirmaPeruActivo);
      X509Certificate emisor = emisores.isEmpty() ? certificate : emisores.get(0);

      int contadorCertValido=0;

      for (String urlCrl : listUrlCrls) {
        // A null stream ends in the catch below, so that URL is skipped.
        DataInputStream inStream = getCRLStream2(urlCrl, webResouceManagerCore, serviceFirmaPeruActivo);
        try {
          crl = (X509CRL) cf.generateCRL(inStream);
          inStream.close();
          // A CRL of another issuer, with a bad signature or out of its validity period is skipped like an unreadable one.
          Date ahora = new Date();
          if (!crl.getIssuerX500Principal().equals(certificate.getIssuerX500Principal()) || crl.getThisUpdate().after(ahora)
              || crl.getNextUpdate() == null || !crl.getNextUpdate().after(ahora)) {
            throw new CRLException("CRL de otro emisor o fuera de vigencia");
          }
          crl.verify(emisor.getPublicKey());
        } catch (Exception e) {
        	try {
        		inStream.close();
        		// Close and delete errors are ignored, so the remaining URLs are still tried.
        		delCRLFile(urlCrl);
			} catch (Exception e2) {
			}
          continue;
        }

        // The match is by serial number only.
        revokedCertificate = crl.getRevokedCertificate(certificate.getSerialNumber());

        //es revocado.
        if (revokedCertificate != null) {
          // The first CRL listing the certificate decides; the remaining URLs are not checked.
          return Boolean.TRUE;
        }

        // Counts CRLs read successfully, not certificates.
        contadorCertValido++;
      }

      //ninguna CRL pudo leerse: no se puede determinar el estado.
      if(contadorCertValido == 0){
    	  return null;
      }else if(contadorCertValido>0){
    	  return Boolean.FALSE;
      }else{
    	  return null;
      }

    } catch (Exception e) {
      // A certificate without distribution points also ends here, so callers must read null as
      // unknown, not as not revoked.
      return null;
    }
  }


  /**
   * Convierte los bytes de un certificado a la estructura X509Certifcate.
   * @param rawCert
   * @return
   */
  private X509Certificate certByteToCert(byte[] rawCert) throws Exception {
    /**
     *Se convierte de bytes de certificado X.509 a X509Certificate.
     */
    InputStream is = new ByteArrayInputStream(rawCert);
    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
    return (X509Certificate) certificateFactory.generateCertificate(is);
  }


  /**
   * Borra el archivo de CRL Cache del hd.
   * @param urlCrl
   */
  private void delCRLFile(String urlCrl) {
    // Plain concatenation, so tempDirectory must end with a path separator.
    String path = tempDirectory + encodeUrlName(urlCrl);
    File fileCRL = new File(path);
    if(fileCRL.delete()){
    	//se elimino correctamente.
    }
  }

  /**
   * 	Obtiene el archivo CRL , buscando su vigencia.
   * @param urlCrl
   * @return
   */
  private DataInputStream getCRLStream2(String urlCrl,WebResouceManagerCore webResouceManagerCore, boolean serviceFirmaPeruActivo) {
      // Any exception, including a failed download or file open, returns null.
      try {
          DataInputStream dis = null;

			/**
			 * 	-> Se hace una sola conexion al servicio y luego se cachea.
			 */
			  boolean estaEnCache = UrlManagerCore.verificarURLenCache(urlCrl);
			  if (estaEnCache) {

				  String encodeUrlName=UtilsLibCore.encodeUrlName(urlCrl);
				  String ruta_cache=Parametros.getRuta_cache();
				  String url_file_path=ruta_cache+encodeUrlName;
				  File aux=new File(url_file_path);


				  //El archivo en cache no es vigente.
				  //entonces se borra el cahce si el esta en memoria
				  //y se borra el archivo.
				  boolean vigente=estaVigenteCRL(aux);
				  if(!vigente){
					  LogCore.i(TAG, "no vigente crl -> "+vigente);
					  LogCore.w(TAG,"el archivo enta en cache y no esta vigente, se borra del cache.");
					  aux.delete();

					  // Unregistering makes the block below register the freshly downloaded path.
					  if(webResouceManagerCore.isURLRegisted(urlCrl)){
						  webResouceManagerCore.unRegisterUrl(urlCrl);
					  }
				  }

				  // If the URL is already registered and the cached file is valid, nothing is
				  // downloaded.
				  if(! webResouceManagerCore.isURLRegisted(urlCrl))
				  {

					  String pathFile =null;
					  if(vigente)
					  {
						  pathFile=url_file_path;
					  }else{

							  // serviceFirmaPeruActivo only chooses the download helper. Either
							  // result is registered as the local path.
							  if(!serviceFirmaPeruActivo){
								  pathFile = UrlManagerCore.downloadURLNoServiceFirmaPeru(urlCrl);
							  }else{
								  pathFile = UrlManagerCore.downloadURL(urlCrl);
							  }
					  }

	                  webResouceManagerCore.registerUrlResouce(urlCrl, pathFile);
	              }
	              //FIN del procedimiento : SI NO ESTA REGISTRADO.
	          }else
	          {
	              //si no esta registrada la url, se descarga y se registra.
	              if(! webResouceManagerCore.isURLRegisted(urlCrl))
	              {
	                  String pathFile =null;
	                  if(!serviceFirmaPeruActivo){
	                      pathFile = UrlManagerCore.downloadURLNoServiceFirmaPeru(urlCrl);
	                  }else{
	                      pathFile = UrlManagerCore.downloadURL(urlCrl);
	                  }
	                  webResouceManagerCore.registerUrlResouce(urlCrl, pathFile);
	              }
	          }


	          // The stream is opened from the registered path, so the registration, not
	          // url_file_path, decides which file is read.
	          URLResourceCode urlResouceCode = webResouceManagerCore.getURLResouceCode(urlCrl);
	          InputStream is=UtilCore.getFileInInputStream(urlResouceCode.pathFile);

	          dis=new DataInputStream(is);

          return dis;
      } catch (Exception e) {
    	  return null;
      }
  }







  /**
   * 	Obtiene el archivo CRL , buscando su vigencia.
   * @param urlCrl
   * @return
   */
  private DataInputStream getCRLStream(String urlCrl) {
      try {
          DataInputStream dis = null;

          String path = tempDirectory + encodeUrlName(urlCrl);
          File fileCRL = new File(path);

          //El archivo ya existe.
          if (fileCRL.exists()) {
              // If the cached file is not valid and the download fails, the old copy is opened and
              // read anyway.
              boolean vigente=estaVigenteCRL(fileCRL);
              if(vigente){
            	  /**
            	   * la CRL esta vigente.
            	   */
                  dis = new DataInputStream(new FileInputStream(fileCRL));
              }else{
            	  /**
            	   * El CRL no esta vigente
            	   */
            	  LogCore.i(TAG, "no vigente crl-> "+vigente);

            	  /**
            	   * Se intenta descargar. Si no se descarga, es porque
            	   * el servicio esta caido, entonces solo se toma
            	   * el del cache.
            	   */
            	  if(UtilCore.downloadExternalFile(urlCrl, path)){
                	  dis = new DataInputStream(new FileInputStream(fileCRL));
            	  }else{
                	  dis = new DataInputStream(new FileInputStream(fileCRL));
            	  }

              }
          }else {
        	  /**
        	   * el archivo CRL no existe.
        	   */
        	  if(UtilCore.downloadExternalFile(urlCrl, path)){
            	  dis = new DataInputStream(new FileInputStream(fileCRL));
        	  }else{
        		  // No cached file and no download gives null.
        		  dis=null;
        	  }

          }

          return dis;
      } catch (Exception e) {
    	  return null;
      }
  }

  /**
   * Realiza la verificación de la fecha de actualizacion del CRL.
   * @param fileCRL
   * @return
   */
  public boolean estaVigenteCRL(File fileCRL) {
      boolean vigente = false;
      X509CRL crl = readCRLFromFile(fileCRL);

      try {

        if(crl!=null){
          Date fechaHoy = new Date();
          Date fechaNextUpdateCrl = crl.getNextUpdate();
          Date fechaThisUpdateCrl = crl.getThisUpdate();

          // These strings are used only in the log lines below.
          String today=UtilsTimeCore.formatDate2(fechaHoy);
          String nextUpdate=UtilsTimeCore.formatDate2(fechaNextUpdateCrl);
          String thisUpdate=UtilsTimeCore.formatDate2(fechaThisUpdateCrl);

          /**
           * La fecha actual debe estar entre
           * 		thisUpdate
           * 		y
           * 		nextUpdate.
           */
          if (fechaHoy.compareTo(fechaThisUpdateCrl)>0 && fechaHoy.compareTo(fechaNextUpdateCrl)<0) {
              vigente = true;
          } else {
        	  LogCore.d(TAG, "la fecha de CRL no esta en el rango establecido de vigente.");
              LogCore.d(TAG, "thisUpdate->"+thisUpdate);
              LogCore.d(TAG, "     today->"+today);
              LogCore.d(TAG, "nextUpdate->"+nextUpdate);

              vigente = false;
          }
        }else{
          LogCore.e(TAG, "el archivo CRL es null");
          throw new Exception("el archivo CRL es null.");
        }
      } catch (Exception e) {
      	// Every exception is logged and the method returns false; it never throws.
      	e.printStackTrace();
      	LogCore.e(TAG, e);
      }
      return vigente;
  }

  /**
   * Descarga los CRL indicados en la lista.
   *
   * @param listUrlCrls
   * @throws Exception
   */
  private void downloadCRLFiles(List<String> listUrlCrls) throws  Exception{
      String nameFile;
      for(String url : listUrlCrls){
          nameFile = encodeUrlName(url);
          // Download results are ignored. Each file is named by encodeUrlName under tempDirectory.
          UtilCore.downloadExternalFile(url, tempDirectory + nameFile);
      }
  }

  /**
   * Decodifica el nombre.
   * @param url
   * @return
   */
  private String decodeUrlName(String url){
      // Reverses encodeUrlName. A URL that already contains "[1barra]" or "[2puntos]" does not
      // come back unchanged.
      return url.replace("[1barra]","/").replace("[2puntos]",":");
  }

  /**
   * Codifica el nombre.
   * @param url
   * @return
   */
  private String encodeUrlName(String url){
      return url.replaceAll("/","[1barra]").replaceAll(":","[2puntos]");
  }

  /**
   * Obtiene lista de CRL URL dentro de extenciones del Certificado X509
   */
  private List<String> getCrlDistributionPoints(X509Certificate cert) throws Exception {
      final String crlDistributionPoints = X509Extensions.CRLDistributionPoints.getId();
      // The extension value comes wrapped in a DER OCTET STRING, hence the two decoding steps
      // below.
      byte[] crlDPExtensionValue = cert.getExtensionValue(crlDistributionPoints);
      if (crlDPExtensionValue == null) {
          throw new Exception("Certificate doesn't have CRL Distribution points");
      }

      ASN1InputStream asn1In = new ASN1InputStream(crlDPExtensionValue);

      CRLDistPoint distPoint;
      try {
          DEROctetString crlDEROctetString = (DEROctetString) asn1In.readObject();

          ASN1InputStream asn1InOctets = new ASN1InputStream(crlDEROctetString.getOctets());
          ASN1Primitive crlDERObject = asn1InOctets.readObject();

          distPoint = CRLDistPoint.getInstance(crlDERObject);
      } catch (Exception e) {
          throw new Exception("Cannot read certificate to get CRL urls",e);
      }

      List<String> crlUrls = new ArrayList<String>();

      for (DistributionPoint dp : distPoint.getDistributionPoints())
      {
          DistributionPointName dpn = dp.getDistributionPoint();
          // Look for URIs in fullName
          if (dpn != null)
          {
              // Only fullName points are used. nameRelativeToCRLIssuer points and non-URI names,
              // such as directory names, are skipped.
              if (dpn.getType() == DistributionPointName.FULL_NAME)
              {
                  GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
                  // Look for an URI
                  for (GeneralName genName : genNames)
                  {
                      if (genName.getTagNo() == GeneralName.uniformResourceIdentifier)
                      {
                          // URIs of any scheme are kept after trimming, and duplicates are not
                          // removed.
                          String url = DERIA5String.getInstance(genName.getName()).getString().trim();
                          crlUrls.add(url);
                      }
                  }
              }
          }
      }

      if (crlUrls.isEmpty()) {
          // isRevokedCert turns this into a null result.
          throw new Exception("Cant get CRL urls from certificate");
      }

      return crlUrls;
  }


  /**
   * Lee un objeto CRL desde un archivo.
   *
   * @param crlFile
   * @return
   */
  public X509CRL readCRLFromFile(File crlFile) {
      // Stays null when the file is missing or is not a CRL; the exception is printed.
      X509CRL x509CRL = null;

      try (InputStream inputstream = new FileInputStream(crlFile);
          BufferedInputStream bufferInputstream = new BufferedInputStream(inputstream)) {
          CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
          x509CRL = (X509CRL) (certificateFactory.generateCRL(bufferInputstream));
      } catch (Exception e) {
          e.printStackTrace();
      }
      return x509CRL;
  }



}
