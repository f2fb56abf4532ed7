/*
 * Checks whether a PDF's pages share the same size or rotation, lists each page's rotation as
 * text, and tests whether a page is inside a list of pages chosen for signing. Each method that
 * takes a file opens it with a new PdfRenderCore and turns getPageDimentions into PageInfo
 * records, with sizes truncated to whole points and already swapped for 90 and 270 degree
 * rotation. Each page is compared against a reference page, the first one: sizes may differ by up
 * to rangoAceptacion points each way, while rotations must match exactly. An empty page-number
 * list means all pages and is filled in place, so the caller's list is changed.
 */
package com.galrarel.firmaperu.pdfviewercore.core;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class VerificarPaginasCore {

    private static final String TAG = "VerificarPaginasCore";
    /**
     * Tolerance in points, applied separately to width and height.
     */
    private static int rangoAceptacion = 15;

    /**
     * Starts at true, so if verificarPaginas throws, for example on an unreadable file or a PDF
     * with no pages, the exception is printed and the answer is true.
     */
    public static boolean todasLasPaginasSonUniformes(File pdfFile) {
        boolean r = true; // Se presume que todas las páginas son uniformes
        try {
            r = verificarPaginas(pdfFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return r;
    }

    /**
     * Returns null when the file cannot be opened; otherwise every page's size and rotation is
     * included with the verdict, so callers can show them.
     */
    public static RotacionInfo elDocPoseeLaMismaRotacionEnTodasLasPaginas(File pdfFile) {

        Boolean r = false;
        // open pdf
        PdfRenderCore pdfRenderCore = new PdfRenderCore();

        try {
            pdfRenderCore.abrirDocumento(pdfFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            LogCore.e(TAG, e);
            return null;
        }

        int n = pdfRenderCore.totalPages;
        List<PageInfo> listPages = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int page = i + 1;
            PdfRenderCore.PageDimentions dim = pdfRenderCore.getPageDimentions(page);
            int w = (int) dim.getPageWidth();
            int h = (int) dim.getPageHeight();
            listPages.add(new PageInfo(w, h, dim.getRotation(), i, page));
        }

        // A single page always agrees with itself.
        if (listPages.size() == 1) {
            RotacionInfo rotacionInfo = new RotacionInfo();
            rotacionInfo.elDocPoseeLaMismaRotacionEnTodasLasPaginas = true;
            rotacionInfo.listPages = listPages;
            return rotacionInfo;
        }

        // se toma la rotación de la primera página como referencia
        PageInfo pageInfoReferencia = listPages.get(0);
        // Counts pages whose rotation equals the first page's; the result is true only when every
        // page counts, e.g. rotations 0, 0, 90 give 2 of 3 and false.
        int c = 0;
        for (int i = 0; i < listPages.size(); i++) {
            PageInfo item = listPages.get(i);

            if (item.rotation == pageInfoReferencia.rotation) {
                c++;
            }
        }
        if (c == listPages.size()) {
            r = true;
        } else {
            r = false;
        }


        RotacionInfo rotacionInfo = new RotacionInfo();
        rotacionInfo.elDocPoseeLaMismaRotacionEnTodasLasPaginas = r;
        rotacionInfo.listPages = listPages;
        return rotacionInfo;
    }

    /**
     * Exceptions from opening or reading the file reach the caller, todasLasPaginasSonUniformes.
     */
    private static boolean verificarPaginas(File pdfFile)  throws Exception{

        PdfRenderCore pdfRenderCore = new PdfRenderCore();
        pdfRenderCore.abrirDocumento(pdfFile.getAbsolutePath());
        int n = pdfRenderCore.totalPages;
        List<PageInfo> listPages = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int page = i + 1;
            PdfRenderCore.PageDimentions dim = pdfRenderCore.getPageDimentions(page);
            int w = (int) dim.getPageWidth();
            int h = (int) dim.getPageHeight();
            listPages.add(new PageInfo(w, h, dim.getRotation(), i, page));
        }

        // se toma el tamaño de la primera página como referencia
        PageInfo template = listPages.get(0);
        // Reference size; a document with no pages makes the get call above throw.
        int altoFijo = template.h;
        int anchoFijo = template.w;

        int c = 0;
        for (int i = 0; i < n; i++) {
            PageInfo pagina = listPages.get(i);
            int alto = pagina.h;
            int ancho = pagina.w;
            // A page counts only when both its height and width are within tolerance of the first
            // page's.
            if (
                    estaEnRango(
                            rangoAceptacion,
                            altoFijo,
                            alto
                    )
                            &&
                            estaEnRango(
                                    rangoAceptacion,
                                    anchoFijo,
                                    ancho
                            )
            ) {
                c++;
            }
        }
        if (c == n) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Bounds are inclusive: with value 842 and range 15, anything from 827 to 857 passes and 858
     * fails.
     */
    private static boolean estaEnRango(int rango, int valorFijo, int valorAEvaluar) {
        boolean r = false;
        int min = valorFijo - rango;
        int max = valorFijo + rango;
        if (
                valorAEvaluar >= min
                        &&
                        valorAEvaluar <= max) {
            r = true;
        }
        return r;
    }

    /**
     * Verdict of the rotation check together with the per-page data it was based on.
     */
    public static class RotacionInfo {
        public Boolean elDocPoseeLaMismaRotacionEnTodasLasPaginas;
        public List<PageInfo> listPages;
    }

    /**
     * Width and height in whole points, rotation in degrees, indexPage 0-based and numPage
     * 1-based.
     */
    public static class PageInfo {
        public int w;
        public int h;
        public int rotation;
        public int indexPage;
        public int numPage;


        public PageInfo(int w, int h, int rotation, int indexPage, int numPage) {
            this.w = w;
            this.h = h;
            this.rotation = rotation;
            this.indexPage = indexPage;
            this.numPage = numPage;
        }
    }

    /**
     * One line per page, joined by newlines, with page numbers padded to two digits, e.g. page 7
     * at 90 becomes "Página: 07 Rotación: 90°"; an empty list gives an empty string.
     */
    public static String getHumanRotationPage(List<PageInfo> listPages) {
        StringJoiner sj = new StringJoiner("\n");
        for (int i = 0; i < listPages.size(); i++) {
            PageInfo item = listPages.get(i);
            int nPag = item.numPage;
            int r = item.rotation;
            String nroPag = nPag < 10 ? "0" + nPag : "" + nPag;
            String rotacion = "" + r + "°";
            String row = "Página: " + nroPag + " Rotación: " + rotacion;
            sj.add(row);
        }
        return sj.toString();
    }

    /**
     * Compares rotations only among the selected page numbers, using the first selected page that
     * was found as the reference.
     */
    public static boolean verificarPaginasSeleccionadasPoseenLaMismaRotacion(List<PageInfo> listPages, ArrayList<Integer> listaPag) {

        /**
         * Verificar si se seleccionó sólo una pag
         */
        if (listaPag.size() == 1) {
            return true;
        }

        // An empty selection becomes every page number in listPages, added to the caller's list.
        if (listaPag.size() == 0) {
            for (int i = 0; i < listPages.size(); i++) {
                listaPag.add(listPages.get(i).numPage);
            }
        }

        // Each selected number is matched to its PageInfo; numbers with no page are dropped and
        // repeated numbers are kept.
        List<PageInfo> listaPagSeleccionadas = new ArrayList<>();
        for (int i = 0; i < listaPag.size(); i++) {
            Integer pagina = listaPag.get(i);
            for (int j = 0; j < listPages.size(); j++) {
                PageInfo item = listPages.get(j);
                if (item.numPage == pagina) {
                    listaPagSeleccionadas.add(item);
                    break;
                }
            }
        }

        boolean r = false;
        int c = 0;
        // If no selected number matched any page, the list is empty and this get throws
        // IndexOutOfBoundsException.
        PageInfo pagReferencia = listaPagSeleccionadas.get(0);
        for (int i = 0; i < listaPagSeleccionadas.size(); i++) {
            PageInfo item = listaPagSeleccionadas.get(i);
            if (pagReferencia.rotation == item.rotation) {
                c++;
            }
        }

        if (c == listaPagSeleccionadas.size()) {
            r = true;
        } else {
            r = false;
        }

        return r;
    }

    /**
     * Opens the file only to learn the page count; an opening failure is rethrown as a
     * RuntimeException.
     */
    public static boolean laPaginaSeleccionadaEstaDentroDelRangoDePaginasAFirmar(Integer currentPage, ArrayList<Integer> listaPag, String filePath) {
        // open pdf
        PdfRenderCore pdfRenderCore = new PdfRenderCore();

        try {
            pdfRenderCore.abrirDocumento(filePath);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        int n = pdfRenderCore.totalPages;

        // An empty selection is filled with 1 to n in the caller's list, so any page in that range
        // then returns true.
        if(listaPag.size() == 0){
            for (int i = 0; i < n; i++) {
                int pagina = i + 1;
                listaPag.add(pagina);
            }
        }

        // Returns true on the first entry equal to currentPage, false when none match.
        for (int i = 0; i < listaPag.size(); i++) {
            Integer pagina =  listaPag.get(i);
            int comparacion = Integer.compare(pagina,currentPage);
            if(comparacion == 0){
                return true;
            }
        }

        return false;
    }

}
