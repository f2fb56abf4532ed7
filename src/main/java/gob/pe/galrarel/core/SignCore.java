/*
 * Fills a BeanParametrosFirma with source and destination paths, certificate alias, position,
 * signature type and page choices, then passes it to CreateSignature.firmarDoc and returns that
 * call's result. The two signing methods differ only in page handling. ejecutaFirmaAvanzada always
 * uses the chosen page and sets logo type 2 only when every page is signed.
 * ejecutaFirmaAvanzadaOriginal starts at page 0 when every page is signed and sets logo type 1
 * otherwise. parserListaPaginas turns text such as "1-3, 5" into a page list of the kind both
 * methods accept.
 */
package gob.pe.galrarel.core;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import java.util.ArrayList;

import pe.gob.galrarel.firma.pe.CreateSignature;
import pe.gob.galrarel.firma.pe.bean.BeanParametrosFirma;
import pe.gob.galrarel.firma.pe.bean.BeanResultadoFirma;

public class SignCore {

    private static final String TAG = "SignCore";

	/**
	 * Only the source path has its backslashes turned into slashes, while the destination path is
	 * passed on exactly as given; paginaFirma is taken as 1-based here.
	 */
	public static BeanResultadoFirma ejecutaFirmaAvanzada(String pathFileToSign, String pathFileDest, String certificadoSeleccionado, int pos_x, int pos_y, String tipoFirma, int paginaFirma, boolean firmarTodasPaginas, ArrayList<Integer> listaPag) throws Exception {
        LogCore.d(TAG, "ejecutaFirmaAvanzada()");
		String[] argumentos = new String[11];
		argumentos[0] = pathFileToSign +"";
		argumentos[1] = "_firmado";
		String PathOld = pathFileToSign;
		// For example "C:\docs\a.pdf" becomes "C:/docs/a.pdf", and this converted form is what
		// ends up as the source path in the bean.
		String PathNew = PathOld.replace("\\", "/");
		argumentos[2] = PathNew;
		argumentos[3] = pathFileDest;
		int i = certificadoSeleccionado.length();
		String cerSelec = certificadoSeleccionado;
		argumentos[4] = cerSelec;
		argumentos[5] = pos_x+"";
		argumentos[6] = pos_y+"";
		argumentos[7] = "0";

		String miCertificado = "";
		String rutaOrigenPDF = "";
		String rutaDestinoPDF = "";
		// The bean is filled from argumentos slots 2, 3 and 4, so those slots decide the source
		// path, destination path and certificate alias.
		miCertificado = argumentos[4];
		rutaOrigenPDF =  argumentos[2];
		rutaDestinoPDF = argumentos[3];
		BeanParametrosFirma beanParametrosFirma = new BeanParametrosFirma();
		beanParametrosFirma.setRuta_origen_pdf(rutaOrigenPDF);
		beanParametrosFirma.setRuta_destino_pdf(rutaDestinoPDF);
		beanParametrosFirma.setAlias_certificado(miCertificado);
		beanParametrosFirma.setTipo_firma(tipoFirma);

        beanParametrosFirma.setPos_x(pos_x);
        beanParametrosFirma.setPos_y(pos_y);

        // Converts the 1-based page number to the 0-based index the bean receives, so page 3
        // becomes index 2.
        int indicePagina = paginaFirma -1;
        beanParametrosFirma.setPagina_firma(indicePagina);

		String idFirma = "";
		String tipoFirmaXml = "";
		// tipoFirmaXML is set to an empty string just before the check below, so its "RECEPCION"
		// test is false here and only the two tipoFirma values select the offsets.
		beanParametrosFirma.setIdFirma(idFirma);
		beanParametrosFirma.setTipoFirmaXML(tipoFirmaXml);
        beanParametrosFirma.setSiPages(listaPag);

        // Reception and notification signatures get fixed image and text offsets; any other type
        // keeps the bean's own offset values.
        if (tipoFirma.equals("FIRMA_RECEPCION") || tipoFirma.equals("FIRMA_NOTIFICACION") || beanParametrosFirma.getTipoFirmaXML().equals("RECEPCION")) {
            beanParametrosFirma.setPos_x_imagen(0.0f);
            beanParametrosFirma.setPos_y_imagen(-65f);
            beanParametrosFirma.setPos_x_texto(-90.0f);
            beanParametrosFirma.setPos_y_texto(-28.0f);
        }
        // When not every page is signed, the logo type is left at whatever value the bean already
        // holds.
        if(firmarTodasPaginas) {
            beanParametrosFirma.setTipoFirmaLogo(2);
        }
		// Any exception from the signing call reaches the caller through the throws clause.
		return CreateSignature.firmarDoc(beanParametrosFirma);
	}


    public static BeanResultadoFirma ejecutaFirmaAvanzadaOriginal(String fileToSign, String fileDest, String certificadoSeleccionado, int pos_x, int pos_y, String tipoFirma, int paginaFirma, boolean firmarTodasPaginas, ArrayList<Integer> listsPages) throws Exception {
        LogCore.d(TAG, "ejecutaFirmaAvanzada()");
        String[] argumentos = new String[11];
        argumentos[0] = fileToSign +"";
        argumentos[1] = "_firmado";
        String PathOld = fileToSign;
        String PathNew = PathOld.replace("\\", "/");
        argumentos[2] = PathNew;
        argumentos[3] = fileDest;

        String cerSelec = certificadoSeleccionado;
        argumentos[4] = cerSelec;
        argumentos[5] = pos_x+"";
        argumentos[6] = pos_y+"";
        argumentos[7] = "0";

        String miCertificado = "";
        String rutaOrigenPDF = "";
        String rutaDestinoPDF = "";
        miCertificado = argumentos[4];
        rutaOrigenPDF =  argumentos[2];
        rutaDestinoPDF = argumentos[3];
        BeanParametrosFirma beanParametrosFirma = new BeanParametrosFirma();
        beanParametrosFirma.setRuta_origen_pdf(rutaOrigenPDF);
        beanParametrosFirma.setRuta_destino_pdf(rutaDestinoPDF);
        beanParametrosFirma.setAlias_certificado(miCertificado);
        beanParametrosFirma.setTipo_firma(tipoFirma);
        beanParametrosFirma.setPos_x(pos_x);
        beanParametrosFirma.setPos_y(pos_y);

        // With firmarTodasPaginas set, paginaFirma is ignored and signing starts from index 0;
        // otherwise page 4 becomes index 3.
        int indicePagina = paginaFirma -1;
        //SE FIRMAN TODAS LAS PÁGINAS A PARTIR DE LA PRIMERA
        if(firmarTodasPaginas) {
            beanParametrosFirma.setPagina_firma(0);
        //SE FIRMA SOLO LA PAGINA SELECCIONADA
        }else {
            beanParametrosFirma.setPagina_firma(indicePagina);
        }
        String idFirma = "";
        String tipoFirmaXml = "";
        beanParametrosFirma.setIdFirma(idFirma);
        beanParametrosFirma.setTipoFirmaXML(tipoFirmaXml);

        if (tipoFirma.equals("FIRMA_RECEPCION") || tipoFirma.equals("FIRMA_NOTIFICACION") || beanParametrosFirma.getTipoFirmaXML().equals("RECEPCION")) {
            beanParametrosFirma.setPos_x_imagen(0.0f);
            beanParametrosFirma.setPos_y_imagen(-65f);
            beanParametrosFirma.setPos_x_texto(-90.0f);
            beanParametrosFirma.setPos_y_texto(-28.0f);
        }
        //SE FIRMA TODAS LAS PÁGINAS DEL PDF
        if(firmarTodasPaginas) {
            beanParametrosFirma.setTipoFirmaLogo(2);
        //SE FIRMA SOLO LA PAGINA SELECCIONADA
        }else {
            // Unlike ejecutaFirmaAvanzada, the single-page case sets logo type 1 explicitly.
            beanParametrosFirma.setTipoFirmaLogo(1);
        }

        // The page list is set last, just before signing, and is passed on as received.
        beanParametrosFirma.setSiPages(listsPages);
        return CreateSignature.firmarDoc(beanParametrosFirma);
    }

    /**
     * Convierte la cadena de páginas seleccionadas (ej. "1-3, 5, 9") en la lista de números de página.
     * Lanza una excepción si la sintaxis de pagSelecionadas no es válida, para mostrarla al usuario.
     * @param pagSelecionadas
     * @return
     */
    public static ArrayList<Integer> parserListaPaginas(String pagSelecionadas) throws  Exception, NumberFormatException {
        ArrayList<Integer> listaPag = new ArrayList<Integer>();
        // An empty or all-blank input skips parsing and returns an empty list without throwing.
        String cadenaPaginas = pagSelecionadas.trim();

        if(cadenaPaginas.length()>0) {
            // String.split drops trailing empty pieces, so "1,2," parses as [1, 2]; an empty piece
            // in the middle, as in "1,,2", reaches parseInt("") and throws NumberFormatException.
            String[] sepComas = cadenaPaginas.split(",");

            for (int i = 0; i < sepComas.length; i++) {
                String[] sepGuion = sepComas[i].split("-");

                // "1-3" adds 1, 2 and 3; a leading dash, as in "-3", gives an empty first part and
                // throws NumberFormatException.
                if (sepGuion.length == 2) {//rango de pag
                    int iniPag = Integer.parseInt(sepGuion[0].trim());
                    int finPag = Integer.parseInt(sepGuion[1].trim());
                    // Duplicates are kept, so "1-2, 2" yields [1, 2, 2].
                    if (finPag > iniPag) {
                        for (int j = iniPag; j <= finPag; j++) {
                            listaPag.add(j);
                        }
                    }else{
                        if (finPag == iniPag) {
                            listaPag.add(iniPag);
                        }else{
                            // A reversed range is added in ascending order, so "5-3" adds 3, 4 and
                            // 5.
                            for (int j = finPag; j <= iniPag; j++) {
                                listaPag.add(j);
                            }
                        }
                    }
                } else if (sepGuion.length == 1) { //unica pag
                    // A non-numeric piece such as "a" throws NumberFormatException instead of the
                    // message exceptions below.
                    int unoPag = Integer.parseInt(sepGuion[0].trim());
                    listaPag.add(unoPag);
                } else if (sepGuion.length > 2) { // error
                    throw new Exception("Introduzca un rango de páginas válido.");
                }else{ //lenth = 0
                    throw new Exception("Sin páginas seleccionadas.");
                }
            }
        }
        return listaPag;
    }

}
