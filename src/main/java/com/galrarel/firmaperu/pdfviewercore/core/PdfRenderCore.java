/*
 * Opens a PDF with PDFBox and keeps it open as shared state for page-size lookups, page rendering
 * and page navigation. abrirDocumento must run first: it sets the document, page count, an empty
 * one-entry cache and current page 1, which the other methods read; cerrarDocumento closes the
 * document and drops the cache, so it must be opened again before rendering to a buffer. Callers
 * pass 1-based page numbers, which are turned into PDFBox's 0-based index. Rendering either writes
 * a PNG file or returns an image sized by the shared ZoomCore scale. The navigation methods only
 * move currentPage and return it; they render nothing.
 */
package com.galrarel.firmaperu.pdfviewercore.core;

import com.galrarel.firmaperu.pdfviewercore.LogCore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.debugger.ui.ImageUtil;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

public class PdfRenderCore {
    private static final String TAG = "PdfRenderCore";
    public PDDocument document;
    public int totalPages;
    /**
     * 1-based number of the page being viewed, moved only by the navigation methods and reset by
     * abrirDocumento.
     */
    public int currentPage = 1;
    public String pathDoc;
    private ZoomCore zoomCore = ZoomCore.getInstance();
    private float versionPdf;
    /**
     * Holds at most one entry after any render, because grabarEnCache clears it before adding; it
     * is null after cerrarDocumento.
     */
    List<PageCache> listaPaginasCache;

    /**
     * Size in PDF points of the page last passed to loadPageDimensions, already swapped for 90 and
     * 270 degree rotation; both stay 0 until then.
     */
    public float currentPageWidth = 0;
    public float currentPageHeight = 0;

    /**
     * pathDoc is assigned before loading, so if PDDocument.load throws, it names the new file
     * while document and the other fields keep their earlier values.
     */
    public void abrirDocumento(String pathDoc) throws Exception {
        this.pathDoc= pathDoc;
        File file = new File(this.pathDoc);
        this.document = PDDocument.load(file);
        this.totalPages = this.document.getNumberOfPages();
        this.listaPaginasCache = new ArrayList<PageCache>();
        this.currentPage = 1;
        this.versionPdf = this.document.getVersion();
    }

    public void loadPageDimensions(int page) {
        PageDimentions pd = getPageDimentions(page);
        this.currentPageWidth = (float)pd.getPageWidth();
        this.currentPageHeight = (float)pd.getPageHeight();
    }


    /**
     * Width and height come from the page's bounding box, and the page's rotation decides whether
     * they are swapped.
     */
    public PageDimentions getPageDimentions(int page) {
        int indexPage = page - 1;
        PDPage pdpage = this.document.getPage(indexPage);
        PDRectangle pdRectangle = pdpage.getBBox();
        PageDimentions pageDimentions = new PageDimentions();
        int rotation = pdpage.getRotation();
        pageDimentions.setRotation(rotation);
        pageDimentions.setNumPage(page);
        pageDimentions.setIndexPage(indexPage);
        // A 595 x 842 page rotated 90 or 270 is reported as 842 wide and 595 high, as it appears
        // on screen; any other rotation value, including 180, keeps the box as it is.
        switch (rotation) {
            case 90:
            case 270:
                pageDimentions.setPageHeight(pdRectangle.getWidth());
                pageDimentions.setPageWidth(pdRectangle.getHeight());
                break;
            default:
                pageDimentions.setPageHeight(pdRectangle.getHeight());
                pageDimentions.setPageWidth(pdRectangle.getWidth());
                break;
        }

        return pageDimentions;
    }

    /**
     * Scale 3 renders at three times 72 dpi, so a 595 x 842 point page becomes a 1785 x 2526 pixel
     * image, written as a PNG in the system temp directory; the returned path is that file.
     */
    public String renderImage(int page) throws Exception {
        int indexPage = page - 1;
        float scale = 3;
        PDFRenderer renderer = new PDFRenderer(this.document);
        BufferedImage buff = renderer.renderImage(indexPage, scale);
        BufferedImage image = ImageUtil.getRotatedImage(buff, 0);
        int width = image.getWidth();
        int height = image.getHeight();
        String tmpdir = System.getProperty("java.io.tmpdir");
        // The file name joins the current time in milliseconds, "_pdfpage_" and the page number,
        // for example "<millis>_pdfpage_2.png".
        String estampa = String.valueOf(new Date().getTime());
        String pathImagePage = new File(tmpdir, estampa + "_pdfpage_" + page + ".png").getPath();

        ImageIOUtil.writeImage(buff, pathImagePage, 100);
        return pathImagePage;
    }

    /**
     * Same rendering as above but with the caller's scale and output path; ImageIOUtil picks the
     * image format from the path's extension.
     */
    public void renderImage(int page, float scale, String pagePath) throws Exception {
        int indexPage = page - 1;
        PDFRenderer renderer = new PDFRenderer(this.document);
        BufferedImage buff = renderer.renderImage(indexPage, scale);
        BufferedImage image = ImageUtil.getRotatedImage(buff, 0);
        int width = image.getWidth();
        int height = image.getHeight();
        ImageIOUtil.writeImage(buff, pagePath, 100);
    }

    /**
     * The scale comes from the shared ZoomCore, so the output size follows the last
     * setPageZoomScale call. This also updates the current page dimensions, and every call replaces
     * the cache's entry with this render, so the cache holds the last rendered page only.
     */
    public BufferedImage renderImageAsBuffer(int page) throws Exception {
        this.loadPageDimensions(page);
        int indexPage = page - 1;
        float scale = zoomCore.getPageZoomScale();
        LogCore.d(TAG, "scale->"+scale);

        PDFRenderer renderer = new PDFRenderer(this.document);
        BufferedImage buff = renderer.renderImage(indexPage, scale);
        BufferedImage image = ImageUtil.getRotatedImage(buff, 0);

        this.grabarEnCache(image, page);

        return image;

    }

    /**
     * Linear search by page number that returns the stored entry, or null when no entry has that
     * page.
     */
    private PageCache recuperarEnCache(int page) {
        for (int i = 0; i < this.listaPaginasCache.size(); i++) {
            PageCache item = this.listaPaginasCache.get(i);
            int itemPage = item.getPage();
            if (page == itemPage) {
                return item;
            }
        }

        return null;
    }

    /**
     * Clearing before adding keeps the cache at a single entry holding the most recent render.
     */
    private void grabarEnCache(BufferedImage bufferedImage, int page) {
        PageCache pageCache = new PageCache();
        pageCache.setPage(page);
        pageCache.setBufferedImage(bufferedImage);
        listaPaginasCache.clear();
        listaPaginasCache.add(pageCache);
    }

    /**
     * Wraps around: with 5 pages, moving on from page 5 returns page 1.
     */
    public int nextPage() {
        // A one-page document returns 1 without changing currentPage.
        if (this.totalPages == 1) {
            return 1;
        }
        int aux = this.currentPage + 1;
        if (aux <= this.totalPages) {
            this.currentPage = aux;
            return this.currentPage;
        } else {
            this.currentPage = 1;
            return this.currentPage;
        }
    }

    /**
     * Wraps the other way: from page 1 it returns the last page, e.g. 5 of 5.
     */
    public int previusPage() {
        if (this.totalPages == 1) {
            return 1;
        }
        int aux = this.currentPage - 1;
        if (aux >= 1) {
            this.currentPage = aux;
            return this.currentPage;
        } else {
            this.currentPage = this.totalPages;
            return this.currentPage;
        }

    }

    public int firstPage() {

        this.currentPage = 1;
        return this.currentPage;
    }

    /**
     * For a document with no pages this sets currentPage to 0.
     */
    public int lastPage() {

        this.currentPage = this.totalPages;
        return this.currentPage;
    }

    public float getCurrentPageHeight() {
        return currentPageHeight;
    }

    public float getCurrentPageWidth() {
        return currentPageWidth;
    }

    /**
     * Inner, not static, so each instance is tied to a PdfRenderCore; getPageDimentions creates
     * them. indexPage is 0-based and numPage 1-based.
     */
    public class PageDimentions {
        public double pageWidth;
        public double pageHeight;
        public int rotation;
        public int indexPage;
        public int numPage;

        public double getPageWidth() {
            return pageWidth;
        }

        public void setPageWidth(double pageWidth) {
            this.pageWidth = pageWidth;
        }

        public double getPageHeight() {
            return pageHeight;
        }

        public void setPageHeight(double pageHeight) {
            this.pageHeight = pageHeight;
        }

        public int getRotation() {
            return rotation;
        }

        public void setRotation(int rotation) {
            this.rotation = rotation;
        }

        public int getIndexPage() {
            return indexPage;
        }

        public void setIndexPage(int indexPage) {
            this.indexPage = indexPage;
        }

        public int getNumPage() {
            return numPage;
        }

        public void setNumPage(int numPage) {
            this.numPage = numPage;
        }

        /**
         * Only width and height appear in the text; rotation and page numbers are left out.
         */
        @Override
        public String toString() {
            return "PageDimentions{" +
                    "pageWidth=" + pageWidth +
                    ", pageHeight=" + pageHeight +
                    '}';
        }
    }


    /**
     * One rendered image together with the 1-based page it came from.
     */
    class PageCache {
        BufferedImage bufferedImage;
        int page;

        public PageCache() {
        }

        public BufferedImage getBufferedImage() {
            return bufferedImage;
        }

        public void setBufferedImage(BufferedImage bufferedImage) {
            this.bufferedImage = bufferedImage;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }
    }

    /**
     * Any exception is printed and gives false, including the NullPointerException from calling
     * this before abrirDocumento.
     */
    public boolean cerrarDocumento() {
        try {
            this.document.close();
            this.listaPaginasCache.clear();
            this.listaPaginasCache = null;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * PDF version read from the document when it was opened, e.g. 1.7.
     */
    public float getVersionPdf() {
        return versionPdf;
    }

    public void setVersionPdf(float versionPdf) {
        this.versionPdf = versionPdf;
    }
}
