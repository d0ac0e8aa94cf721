import java.io.DataInputStream;
import java.io.IOException;

/**
 * An area of the map whose script starts when a sprite comes into it.
 */
public final class Trigger {
	/** Triggers of the level being played. */
	public static Trigger[] all;
	/** Sprite the map checks against the trigger. */
	public Sprite player;
	private int script;
	private int column;
	private int row;
	private int columns;
	private int rows;

	/**
	 * Reads the script index, the first column and row of the area, and its columns and rows.
	 */
	public void load(DataInputStream in) throws IOException {
		script = in.readShort();
		column = in.readShort();
		row = in.readShort();
		columns = in.readByte();
		rows = in.readByte();
	}

	/**
	 * Starts the script when the sprite's centre is in the area, and hands it the cell.
	 */
	public void check(Sprite sprite) {
		int c = sprite.x / TileMap.CELL_SIZE;
		int r = sprite.y / TileMap.CELL_SIZE;
		if (sprite.active && c >= column && c < column + columns && r >= row && r < row + rows)
			GameEngine.startScript(script, new short[] {(short) c, (short) r});
	}
}
