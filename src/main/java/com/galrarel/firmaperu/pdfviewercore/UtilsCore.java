/*
 * Small helpers for the viewer: painting an icon into an ARGB image, turning zoom text into a
 * scale factor, validating page input and fitting text to a fixed width. None of them keep state.
 */
package com.galrarel.firmaperu.pdfviewercore;

import com.galrarel.firmaperu.pdfviewercore.core.HighResolutionImageIcon;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

public class UtilsCore {
	
	private static final String TAG="UtilsCore";	
	
	
    /**
     * The result takes its size from the icon's reported width and height.
     */
    public static BufferedImage getHighResolutionImage(BufferedImage image, int w, int h){
           
        HighResolutionImageIcon icon=new HighResolutionImageIcon(image,w,h);        
        return getBufferedImageFromIcon(icon);
    }	
	
    public static BufferedImage getBufferedImageFromIcon(Icon icon){
        
        // Non-positive icon dimensions make the BufferedImage constructor throw
        // IllegalArgumentException.
        BufferedImage buffer=new BufferedImage(icon.getIconWidth(),icon.getIconHeight(),BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d=(Graphics2D)buffer.getGraphics();
        icon.paintIcon(null, g2d, 0, 0);
        g2d.dispose();
        
        return buffer;
    }    
	
	  public static float convertZoomToFloat(String sZoom) {

			  // For example, "150%" becomes "150" and returns 1.5; non-numeric text throws
			  // NumberFormatException.
			  sZoom=sZoom.replaceAll("%", "");
			  
			  return (Float.valueOf(sZoom))/100.0f;
	  }
	  
	  public static boolean isIntegerNumber(String nPagIngresado) {
			try {
				// Any failure, including null or a value outside int range, returns false.
				Integer.parseInt(nPagIngresado);
				return true;
			} catch (Exception e) {
				return false;
			}
    }
	  
	  /**
	   * Pages are 1-based and the range is inclusive; with totalPages 0 every page is rejected.
	   */
	  public static boolean isInRangeOfPages(int pagIngresada, int totalPages) {
			if(pagIngresada<=0)
				return false;
			if (pagIngresada > totalPages) {
				return false;
			} else {
				return true;
			}
	    }  
	  
	  // pads with spaces, or truncates and appends "...", so the result has max characters
	  public static String convertMaxString(String firmadoPor, int max) {
			// For example, "Ana" with max 5 gives "Ana  ", and "Alejandro" with max 6 gives
			// "Ale..."; a max below 3 makes substring throw.
			String relleno = "";
			int n = firmadoPor.length();
			StringBuilder sb = new StringBuilder();
			if (n < max) {
				int falta = max - n;
				for (int i = 0; i < falta; i++) {
					relleno = relleno + " ";
				}
				sb.append(firmadoPor);
				sb.append(relleno);
			} else if (n == max) {
				sb.append(firmadoPor);
			} else if (n > max) {
				firmadoPor = firmadoPor.substring(0, (max - 3));
				sb.append(firmadoPor);
				sb.append("...");
			} else {
				LogCore.d(TAG, "Cauistica no contrada.");
				sb.append(firmadoPor);
			}
			return sb.toString();
	} //convertMaxString  
	  
	  
}
