package gob.pe.galrarel.beans;

/**
 * Pedido de renderizado de una página (1-based) que se envía en JSON al programa auxiliar.
 */
public class RenderRequest {

	private String pdfPath;
	private int pageNumber;
	private Float scale;

	public String getPdfPath() {
		return pdfPath;
	}

	public void setPdfPath(String pdfPath) {
		this.pdfPath = pdfPath;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Float getScale() {
		return scale;
	}

	public void setScale(Float scale) {
		this.scale = scale;
	}
}
