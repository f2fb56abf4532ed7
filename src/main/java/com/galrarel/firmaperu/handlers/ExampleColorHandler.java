package com.galrarel.firmaperu.handlers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.jpedal.color.PdfPaint;
import org.jpedal.external.ColorHandler;

/** custom class to handle PDF painting */
public class ExampleColorHandler implements ColorHandler {

	/**
	 * called to set the paint colour for drawing. When printing, colours above
	 * the threshold are painted white and the rest black.
	 * 
	 * @param col
	 *            color to be set
	 */
	@Override
	public void setPaint(final Graphics2D g2, final PdfPaint col, final int pageNumber, final boolean isPrinting) {


		// When printing, every colour is reduced to pure white or pure black; on screen the paint
		// is passed through unchanged.
		if (isPrinting) {
			final Color rgb = new Color(col.getRGB());
			// Each colour channel is compared with the threshold, so only light colours print white.
			if (rgb.getRed() >= 128 && rgb.getGreen() >= 128 && rgb.getBlue() >= 128) {
				g2.setPaint(Color.WHITE);
			} else {
				g2.setPaint(Color.BLACK);
			}
		}else{
			g2.setPaint(col);
		}

	}

	/**
	 * called to convert an image - When printing, the image is drawn onto a
	 * white black-and-white image; otherwise null is returned
	 * 
	 * @param image
	 *            image to be converted
	 */
	@Override
	public BufferedImage processImage(final BufferedImage image, final int pageNumber, final boolean isPrinting) {
		BufferedImage newImage = null;

		/** amend color and return */
		if (isPrinting) {
			newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
			final Graphics2D newG2bw = newImage.createGraphics();
			// A new binary image starts out black, so it is filled white first; otherwise areas
			// the source leaves transparent would print black.
			newG2bw.setPaint(Color.WHITE);
			newG2bw.fillRect(0, 0, image.getWidth(), image.getHeight());
			newG2bw.drawImage(image, 0, 0, null);
		}

		// Always null when not printing.
		return newImage;
	}
}
