/*
 * Pairs a resource URL with the local file path it was saved to; Test02 reads pathFile from the
 * instances it gets back.
 */
package gob.pe.galrarel.beans;

public class URLResourceCode {

	public String urlResource;
	public String pathFile;
	
	public URLResourceCode(String url, String pathFile) {
		this.urlResource = url;
		this.pathFile = pathFile;
	}
}
