/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	/** Wraps a MIDP Graphics in the Nokia drawing interface. */
	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				int[] rgb = new int[width * height];
				for (int row = 0; row < height; row++)
					for (int col = 0; col < width; col++) {
						// 4444 ARGB: each 4-bit channel is stretched to 8 bits
						int p = pixels[offset + row * scanlength + col];
						int argb = 0;
						for (int shift = 0; shift < 16; shift += 4)
							argb |= ((p >> shift) & 0xf) * 0x11 << (shift * 2);
						rgb[row * width + col] = argb;
					}
				graphics.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
						Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
