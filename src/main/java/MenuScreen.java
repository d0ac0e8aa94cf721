import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A page of menu items with two soft key commands, drawn on the game canvas.
 */
public final class MenuScreen implements CommandListener {
	/** Display that text input switches to its editor and back. */
	public static Display display;
	/** Canvas the menus are drawn on. */
	public static GameScreen canvas;
	/** Layer drawn behind the menus. */
	public static Layer background;
	/** Layer drawn behind the current menu, none in the game view. */
	public static Layer activeLayer;
	/** Text style of the menus. */
	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** Soft key command that goes back to the screen shown before. */
	public static final MenuItem backCommand = new MenuItem(0, GameScreen.strings[15]);

	public final Vector items = new Vector();
	public int selectedIndex = -1;
	public MenuItem leftCommand;
	public MenuItem rightCommand;
	/** Screen that handles the selected items. */
	public GameScreen owner;
	/** Screen shown before this one. */
	public MenuScreen parent;
	/** Height of the page, soft keys included. */
	public final int areaHeight;
	public final int textWidth;
	public final int lineHeight;
	/** Pixels above the first item. */
	public int topOffset;
	/** Least height of an item. */
	public int minHeight;
	/** Lines that up and down scroll, 0 to move the selection instead. */
	public int scrollStep;
	/** True for menus: items centred and close together. */
	public boolean compact;
	private final int width;
	private int scroll;
	private int contentHeight;
	/** Top of each item, set by the layout. */
	private int[] tops = new int[0];
	private MenuItem editedItem;

	public MenuScreen(int width, int height) {
		this.width = width;
		areaHeight = height;
		textWidth = width - 8;
		lineHeight = font.getHeight() + 2;
		topOffset = lineHeight >> 1;
	}

	public MenuItem addItem(MenuItem item) {
		items.addElement(item);
		item.screen = this;
		return item;
	}

	public MenuItem addItem(int type, Object data) {
		return addItem(new MenuItem(type, data));
	}

	private MenuItem itemAt(int index) {
		return (MenuItem) items.elementAt(index);
	}

	/**
	 * Wraps the text and places the items; selects the first item that can be selected.
	 */
	public void layout() {
		int y = topOffset;
		tops = new int[items.size()];
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = itemAt(i);
			if (item.type == 2)
				item.lines = wrapText((String) item.data, textWidth, font);
			y += item.gap;
			tops[i] = y;
			y += Math.max(item.getHeight(), minHeight) + (compact ? 0 : 2);
		}
		contentHeight = y;
		if (selectedIndex < 0 || selectedIndex >= items.size()
				|| !itemAt(selectedIndex).isSelectable())
			selectedIndex = next(-1, 1);
	}

	/**
	 * Shows the page from its top.
	 */
	public void reset() {
		activeLayer = background;
		scroll = 0;
		showSelected();
	}

	/** The next selectable item from the index in the step's direction, else the index itself. */
	private int next(int index, int step) {
		for (int i = index + step; i >= 0 && i < items.size(); i += step)
			if (itemAt(i).isSelectable())
				return i;
		return index;
	}

	private int viewHeight() {
		return areaHeight - lineHeight - 2;
	}

	private void scrollBy(int pixels) {
		scroll = Math.max(0, Math.min(scroll + pixels, contentHeight - viewHeight()));
	}

	private void showSelected() {
		if (selectedIndex < 0 || selectedIndex >= tops.length)
			return;
		MenuItem item = itemAt(selectedIndex);
		int top = tops[selectedIndex];
		if (top < scroll)
			scroll = top;
		else if (top + item.getHeight() > scroll + viewHeight())
			scroll = top + item.getHeight() - viewHeight();
	}

	public void paint(Graphics g) {
		g.setClip(-3, 0, width + 6, areaHeight);
		if (activeLayer != null)
			activeLayer.draw(width / 2 - activeLayer.x, areaHeight / 2 - activeLayer.y);
		g.setFont(font);
		g.clipRect(0, 0, width, viewHeight());
		for (int i = 0; i < tops.length; i++) {
			MenuItem item = itemAt(i);
			int y = tops[i] - scroll;
			if (y + item.getHeight() >= 0 && y <= viewHeight())
				paintItem(g, item, y, i == selectedIndex);
		}
		g.setClip(-3, 0, width + 6, areaHeight);
		g.setColor(0xffffff);
		int y = areaHeight - lineHeight;
		if (leftCommand != null)
			g.drawString(leftCommand.getLabel(), 0, y, Graphics.LEFT | Graphics.TOP);
		if (rightCommand != null)
			g.drawString(rightCommand.getLabel(), width, y, Graphics.RIGHT | Graphics.TOP);
	}

	private void paintItem(Graphics g, MenuItem item, int y, boolean selected) {
		int x = compact ? width >> 1 : 0;
		int anchor = (compact ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP;
		g.setColor(selected ? 0xffff00 : item.color);
		switch (item.type) {
			case 2 :
				for (int i = 0; i < item.lines.length; i++)
					g.drawString(item.lines[i], x, y + i * lineHeight, anchor);
				break;
			case 3 : {
				String text = item.data.toString();
				if ((item.inputMode & 2) != 0)
					text = "**********".substring(0, Math.min(10, text.length()));
				g.drawRect(0, y, width - 1, item.getHeight() - 1);
				g.drawString(text, 2, y + 2, Graphics.LEFT | Graphics.TOP);
				break;
			}
			case 6 : {
				byte[] image = (byte[]) item.data;
				GMIDlet.drawImage(image[0], width >> 1, y, image[1]);
				break;
			}
			case 7 : {
				byte[] bar = (byte[]) item.data;
				if (bar.length > 3) {
					// while waiting, the bar runs round by itself
					bar[0] = (byte) (System.currentTimeMillis() / 100 * bar[3] % 100);
					canvas.repaint();
				}
				int left = (width - bar[1]) >> 1;
				g.drawRect(left, y, bar[1], bar[2]);
				g.fillRect(left, y, bar[1] * bar[0] / 100, bar[2]);
				break;
			}
			default :
				g.drawString(item.getLabel(), x, y, anchor);
		}
	}

	/**
	 * Moves the selection, changes choices, selects items and runs the soft key commands.
	 */
	public void handleKey(int keyCode) {
		if (keyCode == -6)
			run(leftCommand);
		else if (keyCode == -7)
			run(rightCommand);
		else {
			MenuItem item = selectedIndex < 0 ? null : itemAt(selectedIndex);
			int action = GameScreen.gameActionFor(keyCode);
			if (action == 3 || action == 4) {
				int step = action == 3 ? -1 : 1;
				int index = scrollStep > 0 ? selectedIndex : next(selectedIndex, step);
				if (index != selectedIndex) {
					selectedIndex = index;
					showSelected();
				} else
					scrollBy(step * Math.max(1, scrollStep) * lineHeight);
			} else if (item != null && item.data instanceof String[]
					&& (action == 1 || action == 2 || action == 5)) {
				int count = ((String[]) item.data).length;
				item.setValue((item.getValue() + (action == 1 ? count - 1 : 1)) % count);
				run(item);
			} else if (item != null && action == 5) {
				if (item.type == 3)
					edit(item);
				else
					run(item);
			}
		}
		canvas.repaint();
	}

	private void run(MenuItem command) {
		if (command == null)
			return;
		if (command == backCommand)
			canvas.setScreen(parent);
		else if (command.type == 5)
			canvas.setScreen((MenuScreen) ((Object[]) command.data)[1]);
		else if (owner != null)
			owner.onItemSelected(command, this);
	}

	/**
	 * Opens the phone's text editor for a text input.
	 */
	private void edit(MenuItem item) {
		editedItem = item;
		StringBuffer text = (StringBuffer) item.data;
		TextBox editor = new TextBox(null, text.toString(),
				Math.max(text.capacity(), text.length()),
				((item.inputMode & 4) != 0 ? TextField.NUMERIC : TextField.ANY)
						| ((item.inputMode & 2) != 0 ? TextField.PASSWORD : 0));
		editor.addCommand(new Command(GameScreen.strings[0], Command.OK, 1));
		editor.addCommand(new Command(GameScreen.strings[45], Command.BACK, 1));
		editor.setCommandListener(this);
		display.setCurrent(editor);
	}

	public void commandAction(Command command, Displayable editor) {
		if (command.getCommandType() == Command.OK) {
			StringBuffer text = (StringBuffer) editedItem.data;
			text.setLength(0);
			text.append(((TextBox) editor).getString());
		}
		display.setCurrent(canvas);
	}

	/**
	 * Breaks text into lines that fit the width; a newline starts a new line.
	 */
	public static String[] wrapText(String text, int width, Font font) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int start = 0;
		while (start <= text.length()) {
			int end = start;
			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n')
				end++;
			String word = text.substring(start, end);
			if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0)
				line.append(' ');
			line.append(word);
			if (end == text.length() || text.charAt(end) == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
