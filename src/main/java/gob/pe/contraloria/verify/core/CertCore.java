package gob.pe.contraloria.verify.core;

import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.security.cert.X509Certificate;

public class CertCore {

  /**
   * Obtiene el CN del certificado firmante.
   *
   * @param cert
   * @return
   */
  public static String getCnName(PdfPKCS7 cert) {
    try {
      X509Certificate signer = cert.getSigningCertificate();
      String rawString = signer.getSubjectDN().toString();
      String cn = null;
      String cadenas[] = rawString.split(",");
      for (int i = 0; i < cadenas.length; i++) {
        String cadena = cadenas[i];
        if (cadena.contains("CN=")) {
          // Surrounding spaces are trimmed. For example, "O=X, CN=Name" gives "Name". A comma inside a
          // value splits that value.
          cn = cadena.replaceAll("CN=", "").trim();
          break;
        }
      }

      if (cn == null) {
        String signerName = cert.getSignName();
        signerName = (signerName == null) ? "Desconocido" : signerName;
        cn = signerName;
      }

      return cn;
    } catch (Exception e) {

    }
    return "Desconocido";
  }
}
