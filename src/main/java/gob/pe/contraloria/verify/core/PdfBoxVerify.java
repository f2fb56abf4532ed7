/*
 * Verifies every digital signature in a PDF file and builds a report bean with one entry per
 * checked signature, an overall verdict, and a flag for bytes added after the last signature.
 * PDFBox parses the file and supplies each signature's signed byte ranges, and Bouncy Castle
 * checks the CMS signature value against the signer certificate. buildReport prepares the
 * collaborators (TSL, CRL, OCSP, web resources, chain and OCSP caches) and must run before
 * getReport, which reads them for each signature through verifyPKCS7. Certificate chains and OCSP
 * answers are cached by the signer's serial number, so repeated signers within one run reuse
 * earlier lookups.
 */
package gob.pe.contraloria.verify.core;

import com.galrarel.firmaperu.pdfviewercore.LogCore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import gob.pe.galrarel.beans.reporte.ReportInformacionFirmaBean;
import gob.pe.galrarel.beans.reporte.ReportInputDataBean;
import gob.pe.galrarel.beans.reporte.ReportRutaCertificacionBean;
import gob.pe.galrarel.beans.reporte.ReportVerifyPdfBean;
import gob.pe.galrarel.core.ChainCertCache;
import gob.pe.galrarel.core.OscpCertCache;
import gob.pe.contraloria.core.WebResouceManagerCore;
import gob.pe.contraloria.interfaces.IProgreso;
import gob.pe.galrarel.utils.UtilCore;
import gob.pe.galrarel.utils.UtilsTimeCore;
import gob.pe.galrarel.verify.core.OSCPCore;
import gob.pe.galrarel.verify.core.PdfItextVerify;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.RandomAccessBufferedFileInputStream;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.SecurityProvider;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.AlgorithmNameFinder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

import pe.gob.galrarel.firma.pe.bean.Parametros;
import pe.gob.galrarel.firma.pe.signature.SigUtils;
import pe.gob.galrarel.firma.pe.utils.UtilXMLCache;

public class PdfBoxVerify {

	private static String TAG = "PdfBoxVerify";
	/**
	 * Set by buildReport; getTsl reads the TSL path from it and getReport reads the file to
	 * verify.
	 */
	ReportInputDataBean reportInputDataBean;
	/**
	 * Null when the TSL could not be loaded; estaEnlaTSL then answers false and verifyPKCS7 passes
	 * that state to PdfItextVerify.
	 */
	private TSLCore tslCore;
	private CRLCore crlCore;
	private OSCPCore oscpCore;
	private String tempDirectory;
	/**
	 * This field and the two caches below are public so a caller can inject shared instances
	 * before buildReport; buildReport only creates them when they are still null.
	 */
	public WebResouceManagerCore webResouceManagerCore;
	public ChainCertCache chainCertCache;
	public OscpCertCache oscpCertCache;
	String END_POINT_SERVICE_FIRMA_PERU = "cache/itsavailableservice";
	/**
	 * True only when UtilXMLCache gives a non-empty cache service URL; it is passed to chain
	 * download and CRL checks.
	 */
	boolean serviceFirmaPeruActivo = false;

	Gson gson = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * May be null, in which case repoProgress does nothing; the one-argument buildReport keeps
	 * whatever callback an earlier call stored.
	 */
	IProgreso iProgreso;

	/**
	 * Stores the callback first so the shared buildReport path can report progress while it walks
	 * the signatures.
	 */
	public ReportVerifyPdfBean buildReport(ReportInputDataBean reportInputDataBean, IProgreso iProgreso) throws Exception {
		this.iProgreso = iProgreso;
		return buildReport(reportInputDataBean);
	}

	/**
	 * Called before each signature with a zero-based index, so three signatures report 0/3, 1/3
	 * and 2/3.
	 */
	public void repoProgress(int actual, int total) {
		if (iProgreso == null) {
			return;
		}
		iProgreso.reportarProgreso(actual, total);
	}

	/**
	 * The CRL and OCSP cores are rebuilt on every call, while the web manager and both caches
	 * survive across calls once set.
	 */
	public ReportVerifyPdfBean buildReport(ReportInputDataBean reportInputDataBean) throws Exception {

		this.reportInputDataBean = reportInputDataBean;

		// tempDirectory must be set before getReport because every CRL lookup in verifyPKCS7
		// passes it.
		getTempDirectory();
		getTsl();
		crlCore = new CRLCore();
		oscpCore = new OSCPCore();
		if (webResouceManagerCore == null) {
			webResouceManagerCore = new WebResouceManagerCore();
		}

		if (chainCertCache == null) {
			chainCertCache = new ChainCertCache();
		}

		if (oscpCertCache == null) {
			oscpCertCache = new OscpCertCache();
		}

		serviceFirmaPeruActivo = true;
		String cacheService = UtilXMLCache.getUrlServiceCache();
		if (cacheService == null || cacheService.equals("")) {
			serviceFirmaPeruActivo = false;
		}

		LogCore.d(TAG, "init pdfbox repo getReport()");
		ReportVerifyPdfBean res = getReport();
		LogCore.d(TAG, "endt pdfbox repo getReport()");
		return res;
	}

	/**
	 * Any failure while loading the TSL is swallowed and leaves tslCore null, so a missing or
	 * broken TSL file does not stop verification.
	 */
	private void getTsl() {
		try {
			tslCore = new TSLCore(reportInputDataBean.getTslFilePath());
		} catch (Exception ex) {
			tslCore = null;
		}
	}

	private void getTempDirectory() throws Exception {
		tempDirectory = Parametros.getRuta_temp();
	}

	public ReportVerifyPdfBean getReport() throws Exception {

		ReportVerifyPdfBean report = new ReportVerifyPdfBean();
		report.setFechaVerificacion(UtilsTimeCore.formatDate(new Date()));
		String pdfFile = reportInputDataBean.getFileToVerify();
		File infile = new File(pdfFile);

		List<ReportInformacionFirmaBean> listaInformacionFirmas = new ArrayList<>();
		int numeroFirmas = 0;
		int numeroFirmasValidas = 0;
		// a file that is not a PDF throws here: no report rather than one without signatures
		RandomAccessBufferedFileInputStream raFile = new RandomAccessBufferedFileInputStream(infile);
		PDFParser parser = new PDFParser(raFile);
		// Strict parsing makes a malformed file fail here with an IOException instead of being
		// repaired silently.
		parser.setLenient(false);
		try {
			parser.parse();
		} catch (IOException e) {
			// The document does not exist yet on this path, so the stream has to be closed
			// directly before rethrowing.
			raFile.close();
			throw e;
		}
		// closing the document closes raFile too
		PDDocument document = parser.getPDDocument();
		try {
			document.getDocumentCatalog().getAcroForm();

			// The count is taken before any signature is checked, so signatures whose checks later
			// throw still count toward the total.
			numeroFirmas = document.getSignatureDictionaries().size();
			report.setNumeroFirmas(numeroFirmas);

			int i = 0;
			List<PDSignature> lista = document.getSignatureDictionaries();
			byte[] buffer = null;
			for (int isign = 0; isign < lista.size(); isign++) {
				repoProgress(isign, lista.size());
				PDSignature sig = lista.get(isign);
				COSDictionary sigDict = sig.getCOSObject();
				COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);

				// The file is reopened for each signature because getSignedContent reads the bytes
				// named by that signature's ByteRange from a fresh stream.
				try (FileInputStream fis = new FileInputStream(infile); InputStream buffy = new BufferedInputStream(fis)) {
					buffer = sig.getSignedContent(buffy);
				}

				String nombreFirma = "";
				if (sig.getName() != null) {
					nombreFirma = sig.getName();
				}

				Date fechaFirma = null;
				if (sig.getSignDate() != null) {
					fechaFirma = sig.getSignDate().getTime();
				}

				String subFilter = sig.getSubFilter();
				String tipoFirma = subFilter;

				// Parsing the CMS here yields the signer's raw signature value; a structurally
				// broken /Contents throws and ends the loop.
				CMSProcessable signedContent = new CMSProcessableByteArray(buffer);
				CMSSignedData signedData = null;
				signedData = new CMSSignedData(signedContent, contents.getBytes());

				Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
				if (signers.isEmpty()) {
					throw new IOException("Sin firmantes en la firma");
				}

				// Only the first SignerInfo is used, both here and in verifyPKCS7.
				SignerInformation signerInformation = signers.iterator().next();
				AlgorithmNameFinder nameFinder = new DefaultAlgorithmNameFinder();
				String messageDigestUsed = nameFinder.getAlgorithmName( signerInformation.getDigestAlgorithmID());
				String estadoFirma = "VÁLIDO";

				ReportInformacionFirmaBean repoInformacionFirma = null;
				int numeroFirma = isign + 1;
				byte[] signatureDigest = signerInformation.getSignature();
				// The Base64 signature value is attached only to entries from the detached branch.
				String base64Signature = UtilCore.ByteArrayToBase64String(signatureDigest);

				if (subFilter == null) {
					throw new IOException("Missing subfilter for cert dictionary");
				}
				// Only the two PKCS#7 branches add a report entry and can raise the valid count;
				// the other subfilters add no entry, so they keep numeroFirmasValidas below
				// numeroFirmas.
				switch (subFilter) {
					case "adbe.pkcs7.detached":
					case "ETSI.CAdES.detached": {
						repoInformacionFirma = verifyPKCS7(buffer, contents, sig);
						repoInformacionFirma.setBase64Signature(base64Signature);
						repoInformacionFirma.setNumeroFirma(numeroFirma);
						if (repoInformacionFirma.getFirmaValida()) {
							numeroFirmasValidas++;
						}
						listaInformacionFirmas.add(repoInformacionFirma);
						break;
					}
					case "adbe.pkcs7.sha1": {
						byte[] signature = contents.getBytes();

						CertificateFactory factory = CertificateFactory.getInstance("X.509");
						ByteArrayInputStream bis = new ByteArrayInputStream(signature);
						factory.generateCertificates(bis);

						// For adbe.pkcs7.sha1 the CMS content is the SHA-1 digest of the signed
						// byte ranges, so that digest, not the raw bytes, is handed to
						// verifyPKCS7.
						byte[] signed = MessageDigest.getInstance("SHA1").digest(buffer);
						repoInformacionFirma = verifyPKCS7(signed, contents, sig);
						repoInformacionFirma.setNumeroFirma(numeroFirma);
						if (repoInformacionFirma.getFirmaValida()) {
							numeroFirmasValidas++;
						}
						listaInformacionFirmas.add(repoInformacionFirma);
						break;
					}
					case "adbe.x509.rsa_sha1": {
						byte[] certData = null;
						COSString certString = (COSString) sigDict.getDictionaryObject(COSName.CERT);
						if (certString == null) {
							System.err.println("The /Cert certificate string is missing in the signature dictionary");
						}
						certData = certString.getBytes();

						CertificateFactory factory = CertificateFactory.getInstance("X.509");
						ByteArrayInputStream bis = new ByteArrayInputStream(certData);
						Collection<? extends Certificate> certs = factory.generateCertificates(bis);
						// Only the first certificate from /Cert is used, and only its validity at
						// the signing date is checked.
						X509Certificate certFromSignedData = (X509Certificate) certs.iterator().next();

						try {
							if (sig.getSignDate() != null) {
								certFromSignedData.checkValidity(sig.getSignDate().getTime());
							}
						} catch (CertificateExpiredException e) {
							estadoFirma = "NO VÁLIDO";
						} catch (CertificateNotYetValidException e) {
							estadoFirma = "NO VÁLIDO";
						}
						break;
					}
					case "ETSI.RFC3161": {
						// A document timestamp gets no report entry; a token that cannot be parsed
						// throws and ends the loop.
						verifyETSIdotRFC3161(buffer, contents);
						break;
					}
				}
				i++;

			}
		} catch (Exception e) {
			// Any failure ends the loop, so entries built for earlier signatures remain while
			// later ones are never checked; because numeroFirmas still counts them, the verdict
			// becomes not all valid.
			e.printStackTrace();
			// with no signature counted the report would say the document has none
			if (numeroFirmas == 0) {
				throw e;
			}
		} finally {
			document.close();
		}

		report.setListaInformacionFirmas(listaInformacionFirmas);
		report.setNumeroFirmasValidas(numeroFirmasValidas);

		// The verdict compares counts: 3 signatures with 2 valid gives false and "no todas las
		// firmas son válidas"; no signatures gives true.
		if (numeroFirmas == 0) {
			report.setDeResultadoReporte("El documento no tiene firmas.");
			report.setResultadoReporte(true);
		} else {
			if (numeroFirmas == numeroFirmasValidas) {
				report.setDeResultadoReporte("Todas las firmas son válidas");
				report.setResultadoReporte(true);
			} else {
				report.setDeResultadoReporte("no todas las firmas son válidas");
				report.setResultadoReporte(false);
			}
		}

		if (numeroFirmas > 0) {
			// The file is loaded a second time by path; when unsigned changes are found, the
			// verdict turns false and the notice is appended to the existing message.
			if (elDocTieneCambiosNoFirmados(reportInputDataBean.getFileToVerify())) {
				report.setElDocTieneCambiosNoFirmados(true);
				report.setResultadoReporte(false);
				report.setDeResultadoReporte(report.getDeResultadoReporte() + " El documento tiene cambios que no han sido firmados");
			} else {
				report.setElDocTieneCambiosNoFirmados(false);
			}
		} else {
			report.setElDocTieneCambiosNoFirmados(false);
		}

		return report;

	}

	/**
	 * The length is read before loading, and the document is closed by try-with-resources even
	 * when the check throws.
	 */
	public static boolean elDocTieneCambiosNoFirmados(String pathPdf) throws Exception {
		File filePdf = new File(pathPdf);
		long currentFileLength = 0;
		currentFileLength = filePdf.length();

		try (PDDocument doc = PDDocument.load(filePdf)) {
			return hasChangesWithoutSignPDF(doc, currentFileLength);
		}
	}

	/**
	 * Only the last signature's ByteRange is examined, so a document with at least one signature
	 * is required; callers invoke this only when numeroFirmas is above zero.
	 */
	public static boolean hasChangesWithoutSignPDF(PDDocument currentDocument, long currentFileLength) throws Exception {

		boolean containsChangesWithoutSign = false;
		PDSignature lastSignature = currentDocument.getLastSignatureDictionary();
		// the ByteRange array describes the bytes in the file that are included in the
		// signature as array of 4*n integers of this sequence:
		// ( starting byte of range 1 , length of range 1 , starting byte of range 2 ,
		// length of range n, ...)
		int[] byteRange = lastSignature.getByteRange();
		COSDictionary dict = lastSignature.getCOSObject();
		COSString contents = (COSString) dict.getDictionaryObject(COSName.CONTENTS);
		// only a ByteRange with exactly two ranges is checked
		if (byteRange.length == 4) {

			// The end of the second range: a ByteRange of [0, 1000, 9194, 806] ends at 10000, so
			// the file must be exactly 10000 bytes long.
			long rangeMax = byteRange[2] + byteRange[3];

			// The gap between the ranges holds /Contents as hex, two digits per byte plus the two
			// angle brackets: 4096 bytes give 8194, so with a first range of 1000 the second must
			// start at 9194.
			int contentLen = contents.getString().length() * 2 + 2;
			// the file contains additional changes if
			// * the first range does not start at byte 0
			// * the bytes between those ranges do not consist of the content stream data
			// alone
			// * the file length does not perfectly match the end of the second range
			if (currentFileLength != rangeMax || byteRange[0] != 0 || byteRange[1] + contentLen != byteRange[2]) {
				containsChangesWithoutSign = true;
			} else {
				containsChangesWithoutSign = false;
			}
		}
		return containsChangesWithoutSign;
	}

	/**
	 * Builds one signature entry: it parses the CMS, finds the signer certificate, checks the
	 * signature value and validity at signing, then fills the certification path with TSL and CRL
	 * results and adds OCSP status. A missing certificate, signer or matching certificate throws
	 * IOException, which the caller's catch handles.
	 */
	private ReportInformacionFirmaBean verifyPKCS7(byte[] buffer, COSString contents, PDSignature sig) throws Exception {

		ReportInformacionFirmaBean reportInformacionFirmaBean = new ReportInformacionFirmaBean();

		CMSProcessable signedContent = new CMSProcessableByteArray(buffer);
		CMSSignedData signedData = null;
		signedData = new CMSSignedData(signedContent, contents.getBytes());

		Store<X509CertificateHolder> certificatesStore = signedData.getCertificates();
		if (certificatesStore.getMatches(null).isEmpty()) {
			throw new IOException("No hay certificados en la firma");
		}
		Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
		if (signers.isEmpty()) {
			throw new IOException("Sin firmantes en la firma");
		}
		SignerInformation signerInformation = signers.iterator().next();
		// The signer identifier (issuer and serial) selects the signer's certificate from those
		// embedded in the CMS.
		Collection<X509CertificateHolder> matches = certificatesStore.getMatches(signerInformation.getSID());
		if (matches.isEmpty()) {
			throw new IOException("Firmante '" + signerInformation.getSID().getIssuer() + ", serie# " + signerInformation.getSID().getSerialNumber()
					+ " no conincide con ningún certificado.");
		}
		X509CertificateHolder certificateHolder = matches.iterator().next();
		X509Certificate certFromSignedData = new JcaX509CertificateConverter().getCertificate(certificateHolder);

		String sujeto = "" + certFromSignedData.getSubjectDN();
		String emisor = "" + certFromSignedData.getIssuerDN().getName();
		String NumeroSerie = "" + certFromSignedData.getSerialNumber();
		Date fechaEmision = certFromSignedData.getNotBefore();
		Date fechaExpiracion = certFromSignedData.getNotAfter();
		// The decimal serial string is the key for both the chain cache and the OCSP cache.
		String singerCertificateSerialNumber = certFromSignedData.getSerialNumber().toString();

		if (certFromSignedData.getKeyUsage() != null) {
			boolean NoRepudio = certFromSignedData.getKeyUsage()[0];
			boolean keyUsageBit1 = certFromSignedData.getKeyUsage()[1];
		}

		// Only the presence of a timestamp token matters here; it decides the wording of the
		// time-source field.
		TimeStampToken timeStampToken = SigUtils.extractTimeStampTokenFromSignerInformation(signerInformation);
		boolean seFirmoSelloTiempo = false;
		if (timeStampToken != null) {
			seFirmoSelloTiempo = true;
		}

		// Starts true, so a signature without a signing date is never marked as out of validity.
		boolean vigenteAlFirmar = true;
		try {
			if (sig.getSignDate() != null) {
				certFromSignedData.checkValidity(sig.getSignDate().getTime());
			}
		} catch (CertificateExpiredException e) {
			vigenteAlFirmar = false;
		} catch (CertificateNotYetValidException e) {
			vigenteAlFirmar = false;
		}

		boolean validaFirma = false;
		try {
			// Aliases let the SHA1withRSA name and its OID resolve as the SHA-1 digest; the
			// provider is installed as PDFBox's global security provider on every call.
			BouncyCastleProvider bcp = new  BouncyCastleProvider(); 
			bcp.addAlgorithm("Alg.Alias.MessageDigest.SHA1WITHRSA", "SHA-1");
		    bcp.addAlgorithm("Alg.Alias.MessageDigest.1.2.840.113549.1.1.5", "SHA-1");
		    SecurityProvider.setProvider(bcp);
			// Building from the certificate also checks its validity at the CMS signing time;
			// outside that window Bouncy Castle fails with the message compared below.
			SignerInformationVerifier signerInformationVerifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(SecurityProvider.getProvider()).build(certFromSignedData);
			validaFirma = signerInformation.verify(signerInformationVerifier);
		} catch (OperatorCreationException | CMSException e) {
			e.printStackTrace();
			String mensajeVerificaHoraFecha=e.getMessage();
			String mensaje="verifier not valid at signingTime";
			// a certificate outside its validity at signing time: the signature value is still checked
			// against its public key, but the signature does not count as valid
			if (mensaje.equals(mensajeVerificaHoraFecha)){
				vigenteAlFirmar = false;
				try {
					SignerInformationVerifier publicKeyVerifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(SecurityProvider.getProvider()).build(certFromSignedData.getPublicKey());
					validaFirma = signerInformation.verify(publicKeyVerifier);
				} catch (OperatorCreationException | CMSException ex) {
					validaFirma = false;
					System.err.println("Error :" + ex.getMessage());
				}
			}else{
				String estadoFirma = "NO VÁLIDO";
				System.err.println("Error :" + e.getMessage());
			}
		}

		// A signature counts as valid only when the cryptographic check passed and the certificate
		// was valid at signing.
		validaFirma = validaFirma && vigenteAlFirmar;
		String estadoFirma = "";
		if (validaFirma) {
			estadoFirma = "VÁLIDO";
		} else {
			estadoFirma = "NO VÁLIDO";
		}

		reportInformacionFirmaBean.setFirmaValida(validaFirma);
		reportInformacionFirmaBean.setDeEstadoFirma(validaFirma ? "VÁLIDO" : "NO VÁLIDO");
		reportInformacionFirmaBean.setFirmadoPor(getCNfromDN(sujeto));
		reportInformacionFirmaBean.setAlgoritmo(certFromSignedData.getSigAlgName());
		// Missing signing date, location or reason are shown as "--".
		reportInformacionFirmaBean.setFechaFirma((sig.getSignDate() != null) ? UtilsTimeCore.formatDate(sig.getSignDate().getTime()) : "--");
		reportInformacionFirmaBean.setMarcaTiempo(seFirmoSelloTiempo ? "La hora procede de un servicio tsa" : "La hora procede del reloj del equipo firmante");
		reportInformacionFirmaBean.setFechaEmision(UtilsTimeCore.formatDate(fechaEmision));
		reportInformacionFirmaBean.setFechaExpiracion(UtilsTimeCore.formatDate(fechaExpiracion));
		reportInformacionFirmaBean.setLugar((sig.getLocation() != null) ? sig.getLocation() : "--");
		reportInformacionFirmaBean.setMotivo((sig.getReason() != null) ? sig.getReason() : "--");

		// Path entries are numbered from 1, the signer's certificate first.
		int cNumeroCertCadena = 1;

		byte[] certificadoCodificadoX509 = certFromSignedData.getEncoded();
		Boolean elCertificadoEstaRevocadoPorOCSP = null;

		List<X509Certificate> chainCert = null;
		// On a cache miss the extra certificates are downloaded and the signer's certificate is
		// put at index 0; that same list is cached and reused for later signatures by the same
		// serial.
		chainCert = chainCertCache.get(singerCertificateSerialNumber);
		if (chainCert == null) {
			chainCert = CertChainCore.downloadExtraCertificates(certFromSignedData, webResouceManagerCore, serviceFirmaPeruActivo);
			chainCert.add(0, certFromSignedData);
			chainCertCache.put(singerCertificateSerialNumber, chainCert);
		}

		List<ReportRutaCertificacionBean> listaRutaCertificacionBean = new ArrayList<>();

		// Each certificate in the path gets its own TSL and CRL lookup, and these are not cached
		// here, so they repeat for every signature.
		for (X509Certificate currentCert : chainCert) {
			byte[] certEncoded = currentCert.getEncoded();
			Principal issuerDN = currentCert.getIssuerDN();
			String serialNumber = currentCert.getSerialNumber().toString();
			String issuerDNName = issuerDN.getName();
			Principal subjectDN = currentCert.getSubjectDN();
			String subjectDNName = subjectDN.getName();
			String fechaEmisionChainCert = UtilsTimeCore.formatDate(currentCert.getNotBefore());
			String fechaExpiracionChainCert = UtilsTimeCore.formatDate(currentCert.getNotAfter());
			Boolean estaEnlaTSL = estaEnlaTSL(certEncoded);
			Boolean elCertificadoEstaRevocadoPorCRL = crlCore.isRevokedCert(certEncoded, tempDirectory, webResouceManagerCore, serviceFirmaPeruActivo);

			ReportRutaCertificacionBean reportRutaCertificacionBean = new ReportRutaCertificacionBean();
			reportRutaCertificacionBean.setNumeroCertificado(cNumeroCertCadena++);
			reportRutaCertificacionBean.setSubjectName(getCNfromDN(subjectDNName));
			reportRutaCertificacionBean.setEmisor(getCNfromDN(issuerDNName));
			reportRutaCertificacionBean.setNumeroSerie(serialNumber);
			reportRutaCertificacionBean.setFechaEmision(fechaEmisionChainCert);
			reportRutaCertificacionBean.setFechaExpiracion(fechaExpiracionChainCert);
			reportRutaCertificacionBean.setSeEncuentraEnLaTSL(estaEnlaTSL);
			reportRutaCertificacionBean.setSeEncuentraRevocadoPorCRL(elCertificadoEstaRevocadoPorCRL);

			listaRutaCertificacionBean.add(reportRutaCertificacionBean);

		}

		// OCSP is queried only once per serial; later signatures by the same certificate reuse the
		// stored answer.
		if (!oscpCertCache.keyExist(singerCertificateSerialNumber)) {
			elCertificadoEstaRevocadoPorOCSP = oscpCore.verifyRevocatedCert(certFromSignedData, getChain(chainCert));
			oscpCertCache.put(singerCertificateSerialNumber, elCertificadoEstaRevocadoPorOCSP);
		} else {
			elCertificadoEstaRevocadoPorOCSP = oscpCertCache.get(singerCertificateSerialNumber);
		}

		// Receives the entry after its validity fields are set, with the OCSP answer, the path
		// list and whether a TSL was loaded.
		PdfItextVerify.invalidarSiRevocadaOFueraDeLaTSL(reportInformacionFirmaBean, elCertificadoEstaRevocadoPorOCSP, listaRutaCertificacionBean, tslCore != null);

		reportInformacionFirmaBean.setElCertificadoEstaRevocadoPorOCSP(elCertificadoEstaRevocadoPorOCSP);
		reportInformacionFirmaBean.setListaRutaCertificacionBean(listaRutaCertificacionBean);
		return reportInformacionFirmaBean;
	}

	/**
	 * Copies the list in order, so index 0 of the array is the signer's certificate, as OSCPCore
	 * receives it.
	 */
	private Certificate[] getChain(List<X509Certificate> chainCert) {
		Certificate[] chain = new Certificate[chainCert.size()];
		for (int i = 0; i < chainCert.size(); i++) {
			chain[i] = chainCert.get(i);
		}
		return chain;
	}

	/**
	 * Without a loaded TSL every certificate is reported as not found in it.
	 */
	private Boolean estaEnlaTSL(byte[] currentCert) throws Exception {
		if (tslCore == null) {
			return false;
		}
		return tslCore.findCertificateInTSL(currentCert);
	}

	/**
	 * LdapName lists RDNs from the rightmost, so "CN=Signer, O=Example" gives "Signer" and, with
	 * two CN parts, the rightmost wins; an unparsable DN or one without CN gives an empty string.
	 */
	private String getCNfromDN(String dn) {
		LdapName ln = null;
		try {
			ln = new LdapName(dn);
		} catch (InvalidNameException e) {
			e.printStackTrace();
			return "";
		}
		String cn = "";
		for (Rdn rdn : ln.getRdns()) {
			if (rdn.getType().equalsIgnoreCase("CN")) {
				cn = rdn.getValue().toString();
				break;
			}
		}
		return cn;
	}

	/**
	 * Parses /Contents as a timestamp token and as certificates, then digests the signed bytes
	 * with the algorithm named by the token's imprint OID; any parsing failure throws to
	 * getReport.
	 */
	private void verifyETSIdotRFC3161(byte[] buffer, COSString contents) throws Exception {
		TimeStampToken timeStampToken = new TimeStampToken(new CMSSignedData(contents.getBytes()));

		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		ByteArrayInputStream bis = new ByteArrayInputStream(contents.getBytes());
		Collection<? extends Certificate> certs = factory.generateCertificates(bis);

		String hashAlgorithm = timeStampToken.getTimeStampInfo().getMessageImprintAlgOID().getId();
		if (Arrays.equals(MessageDigest.getInstance(hashAlgorithm).digest(buffer), timeStampToken.getTimeStampInfo().getMessageImprintDigest())) {
		}

		X509Certificate certFromTimeStamp = (X509Certificate) certs.iterator().next();
	}

	/**
	 * Gathers every certificate in the CMS store except the signer's into a set; X509Certificate
	 * equality compares encoded forms, so duplicate copies collapse to one.
	 */
	private void verifyCertificateChain(Store<X509CertificateHolder> certificatesStore, X509Certificate certFromSignedData, Date signDate) throws Exception {
		Collection<X509CertificateHolder> certificateHolders = certificatesStore.getMatches(null);
		Set<X509Certificate> additionalCerts = new HashSet<>();
		JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();
		for (X509CertificateHolder certHolder : certificateHolders) {
			X509Certificate certificate = certificateConverter.getCertificate(certHolder);
			if (!certificate.equals(certFromSignedData)) {
				additionalCerts.add(certificate);
			}
		}

		for (X509CertificateHolder certHolder : certificateHolders) {
			X509Certificate certificate = certificateConverter.getCertificate(certHolder);
		}

	}

}
