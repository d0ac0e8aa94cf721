/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves here:
 * only the pixel drawing that the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

	/** Pixels as 16-bit values, 4 bits each of alpha, red, green and blue. */
	int TYPE_USHORT_4444_ARGB = 4444;

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}
