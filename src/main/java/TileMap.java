import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's grid of cells; draws the visible part from a buffer that is redrawn as it scrolls.
 */
public final class TileMap {
	/** Pixels of a cell's side. */
	public static final int CELL_SIZE = 16;
	private static int viewWidth;
	private static int viewHeight;
	public Sprite player;
	/** Where the player comes back after losing a life. */
	public int spawnX;
	public int spawnY;
	/** Size of the map in pixels. */
	public int width;
	public int height;
	private int columns;
	private int rows;
	/** Colour and collision bits (1 wall, 2 hurts) of each cell value. */
	private int[] colors;
	private byte[] bits;
	private byte[] cells;
	/** The visible cells, from firstColumn and firstRow. */
	private Image buffer;
	private int firstColumn;
	private int firstRow;

	public TileMap(int viewWidth, int viewHeight) {
		setViewSize(viewWidth, viewHeight);
	}

	public static void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Reads columns and rows, the count of cell values with each one's colour and collision
	 * bits, then a value for each cell, row by row.
	 */
	public void load(DataInputStream in) throws IOException {
		columns = in.readShort();
		rows = in.readShort();
		width = columns * CELL_SIZE;
		height = rows * CELL_SIZE;
		colors = new int[in.readByte()];
		bits = new byte[colors.length];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = in.readInt();
			bits[i] = in.readByte();
		}
		cells = new byte[columns * rows];
		in.readFully(cells);
	}

	private static int cellOf(int pixel) {
		return (pixel >= 0 ? pixel : pixel - CELL_SIZE + 1) / CELL_SIZE;
	}

	/**
	 * Moves the buffer so that it starts at the cell under the point; a move redraws it.
	 */
	public void scrollTo(int x, int y) {
		int column = cellOf(x);
		int row = cellOf(y);
		if (buffer == null) {
			buffer = Image.createImage((viewWidth / CELL_SIZE + 2) * CELL_SIZE,
					(viewHeight / CELL_SIZE + 2) * CELL_SIZE);
			firstColumn = column + 1;
		}
		if (column != firstColumn || row != firstRow) {
			firstColumn = column;
			firstRow = row;
			invalidate(column, row, viewWidth / CELL_SIZE + 2, viewHeight / CELL_SIZE + 2);
		}
	}

	/**
	 * Redraws the cells of an area that the buffer holds.
	 */
	public void invalidate(int column, int row, int width, int height) {
		if (buffer == null)
			return;
		Graphics g = buffer.getGraphics();
		for (int r = row; r < row + height; r++)
			for (int c = column; c < column + width; c++) {
				g.setColor(c < 0 || r < 0 || c >= columns || r >= rows ? 0
						: colors[cells[r * columns + c]]);
				g.fillRect((c - firstColumn) * CELL_SIZE, (r - firstRow) * CELL_SIZE, CELL_SIZE,
						CELL_SIZE);
			}
	}

	/**
	 * Draws the map with the point at the view's top-left corner.
	 */
	public void draw(int x, int y) {
		scrollTo(x, y);
		GMIDlet.graphics.drawImage(buffer, firstColumn * CELL_SIZE - x,
				firstRow * CELL_SIZE - y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Changes a cell and plays the extra tile effect on it.
	 */
	public void setCell(int column, int row, byte value) {
		cells[row * columns + column] = value;
		invalidate(column, row, 1, 1);
		Layer cell = new Layer();
		cell.x = column * CELL_SIZE + (CELL_SIZE >> 1);
		cell.y = row * CELL_SIZE + (CELL_SIZE >> 1);
		GameEngine.copyPosition(GameEngine.extraTile, cell);
	}

	/**
	 * Collects the collision bits of the cells that the layer covers; for the player, it also
	 * sets off the triggers under it.
	 * @param actor true for anything but the player
	 */
	public int collide(Layer layer, boolean actor) {
		int found = 0;
		int lastColumn = Math.min(columns - 1, (layer.x + (layer.width >> 1) - 1) / CELL_SIZE);
		int lastRow = Math.min(rows - 1, (layer.y + (layer.height >> 1) - 1) / CELL_SIZE);
		for (int r = Math.max(0, cellOf(layer.y - (layer.height >> 1))); r <= lastRow; r++)
			for (int c = Math.max(0, cellOf(layer.x - (layer.width >> 1))); c <= lastColumn; c++)
				found |= bits[cells[r * columns + c]];
		if (!actor && Trigger.all != null)
			for (int i = 0; i < Trigger.all.length; i++)
				Trigger.all[i].check(Trigger.all[i].player);
		return found;
	}
}
