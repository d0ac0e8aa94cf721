/**
 * One line of a menu screen.
 */
public final class MenuItem {
	/**
	 * 0 command (data a String) or choice (data a String[]), 1 label, 2 wrapped text,
	 * 3 text input (data a StringBuffer), 5 link (data {label, screen}), 6 image (data
	 * {image, anchor}), 7 progress bar (data {percent, width, height[, step while waiting]}).
	 */
	public final int type;
	public Object data;
	/** Pixels above the item. */
	public int gap;
	public int color = 0xd3d3d3;
	/** Text input: 2 masks the text, 4 takes digits only. */
	public int inputMode;
	/** Screen that holds the item. */
	public MenuScreen screen;
	/** Lines of wrapped text, set by the layout. */
	String[] lines;
	/** Index of the chosen value of a choice. */
	private int value;

	public MenuItem(int type, Object data) {
		this.type = type;
		this.data = data;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/** True for items that can be selected. */
	boolean isSelectable() {
		return type == 0 || type == 3 || type == 5;
	}

	/** Text shown for a command, choice, link or label. */
	String getLabel() {
		if (data instanceof String[])
			return "< " + ((String[]) data)[value] + " >";
		if (data instanceof Object[])
			return (String) ((Object[]) data)[0];
		return String.valueOf(data);
	}

	public int getHeight() {
		int lineHeight = MenuScreen.font.getHeight() + 2;
		switch (type) {
			case 2 :
				return lines == null ? lineHeight : lines.length * lineHeight;
			case 3 :
				return lineHeight + 4;
			case 6 :
				return GMIDlet.imageHeight(((byte[]) data)[0]);
			case 7 :
				return ((byte[]) data)[2];
			default :
				return lineHeight;
		}
	}
}
