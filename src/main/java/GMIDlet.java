import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game screen and holds the images, strings, options and sound.
 */
public final class GMIDlet extends MIDlet {
	/** Graphics of the frame being painted. */
	public static Graphics graphics;
	/** Nokia drawing interface over the same graphics. */
	public static DirectGraphics directGraphics;
	/** Images as 4444 ARGB pixels, with the width and height in the first two values. */
	public static short[][] images;
	/**
	 * The player's options: 1 sound, 4 music, 8 effects, 16 vibration. It is the first byte of the
	 * profile that GameScreen saves.
	 */
	public static byte options;
	/** Game settings read from the image data; 16 lets scripts move the camera and show messages. */
	private static byte flags;
	/** Running MIDlet. */
	private static GMIDlet instance;
	/** Game canvas. */
	private GameScreen screen;

	protected void startApp() {
		if (screen == null) {
			instance = this;
			screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(screen);
			new Thread(screen).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Ends the MIDlet.
	 */
	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Reads a list of strings: a count, then each string.
	 */
	public static String[] readStrings(DataInputStream in) throws IOException {
		String[] strings = new String[in.readShort()];
		for (int i = 0; i < strings.length; i++)
			strings[i] = in.readUTF();
		return strings;
	}

	/**
	 * Reads the game settings that follow the images.
	 */
	public static void readSettings(DataInputStream in) throws IOException {
		flags = in.readByte();
	}

	public static boolean isFlagSet(int flag) {
		return (flags & flag) != 0;
	}

	public static boolean isOptionSet(int option) {
		return (options & option) != 0;
	}

	public static void setOption(int option, boolean on) {
		options = (byte) (on ? options | option : options & ~option);
	}

	public static void initImages(int count) {
		images = new short[count][];
	}

	/**
	 * Reads an image: width, height, then width * height pixels.
	 * @param index slot in images, or -1 to keep it out of the table
	 * @return the image data
	 */
	public static short[] loadImage(DataInputStream in, int index) throws IOException {
		int width = in.readShort();
		int height = in.readShort();
		short[] image = new short[2 + width * height];
		image[0] = (short) width;
		image[1] = (short) height;
		for (int i = 2; i < image.length; i++)
			image[i] = in.readShort();
		if (index >= 0)
			images[index] = image;
		return image;
	}

	public static int imageHeight(int index) {
		return images[index][1];
	}

	public static void drawImage(int index, int x, int y, int anchor) {
		drawSplash(images[index], x, y, anchor);
	}

	/**
	 * Draws image data that need not be in the table.
	 */
	public static void drawSplash(short[] image, int x, int y, int anchor) {
		drawPart(image, x, y, anchor, 0, 0, image[0], image[1]);
	}

	/**
	 * Draws one frame of an image cut into columns * rows frames.
	 */
	public static void drawFrame(int index, int x, int y, int columns, int rows, int anchor,
			int frame) {
		short[] image = images[index];
		int width = image[0] / columns;
		int height = image[1] / rows;
		drawPart(image, x, y, anchor, frame % columns * width, frame / columns * height, width,
				height);
	}

	/**
	 * Draws a number with the digit frames of an image that holds 0 to 9 side by side.
	 * @param digits least number of digits, padded with zeros
	 * @param spacing pixels between the digits
	 * @param alignRight true when x is the right edge of the number
	 */
	public static void drawNumber(int index, int value, int digits, int x, int y, int spacing,
			boolean alignRight) {
		String text = Integer.toString(value);
		while (text.length() < digits)
			text = "0" + text;
		int step = images[index][0] / 10 + spacing;
		if (alignRight)
			x -= text.length() * step;
		for (int i = 0; i < text.length(); i++)
			drawFrame(index, x + i * step, y, 10, 1, 0, text.charAt(i) - '0');
	}

	static void drawPart(short[] image, int x, int y, int anchor, int left, int top,
			int width, int height) {
		if ((anchor & Graphics.HCENTER) != 0)
			x -= width >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= width;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= height >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= height;
		directGraphics.drawPixels(image, true, 2 + top * image[0] + left, image[0], x, y, width,
				height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	/**
	 * Plays a sound effect when sound and effects are on.
	 */
	public static void playSound(int sound) {
		if (isOptionSet(1) && isOptionSet(8))
			tone(60 + sound, 100);
	}

	/**
	 * Plays the tune of a music mode (0 menu, 1 level won, 2 level lost) when sound and music are
	 * on.
	 */
	public static void playMusic(int mode) {
		if (isOptionSet(1) && isOptionSet(4))
			tone(48 + 4 * mode, 400);
	}

	private static void tone(int note, int duration) {
		try {
			Manager.playTone(note, duration, 80);
		} catch (Exception e) {
		}
	}

	public static void vibrate(int duration) {
		if (isOptionSet(16))
			Display.getDisplay(instance).vibrate(duration);
	}

	/**
	 * Frees what the loading left behind.
	 */
	public static void loadComplete() {
		System.gc();
	}
}
