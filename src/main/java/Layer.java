import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An animated picture that moves in the level or behind the menus: props, items and effects.
 */
public class Layer {
	/** Templates read from /spr, whose images level layers share. */
	public static Layer[] layers;
	/** Size of the view that layers are drawn in. */
	public static int viewWidth;
	public static int viewHeight;
	/** Size of the level map; items that leave it stop. */
	public static int mapWidth;
	public static int mapHeight;
	/** Centre of the layer and its movement per frame. */
	public int x;
	public int y;
	public int dx;
	public int dy;
	/** Size of one frame. */
	public int width;
	public int height;
	/** Frame shown; -1 shows the whole image. */
	public int frame;
	/** Energy of a sprite, or the hits an item deals. */
	public byte energy;
	/** 6 plays the animation once and then turns the layer off; other modes loop it. */
	public int mode;
	public boolean active;
	/** Sprite that fired an item, or actor that a hit effect carries. */
	public Layer owner;
	/** Pixels a frame that a fired item or a chasing sprite moves. */
	public int speed;
	/** Image, as GMIDlet holds them, with its frames side by side. */
	private short[] image;
	private int frames = 1;
	protected boolean animating;
	/** True from start until release. */
	protected boolean inUse;

	public Layer() {
	}

	public Layer(Layer template) {
		image = template.image;
		frames = template.frames;
		width = template.width;
		height = template.height;
		x = template.x;
		y = template.y;
		dx = template.dx;
		dy = template.dy;
		speed = template.speed;
		mode = template.mode;
		energy = template.energy;
		active = template.active;
	}

	/**
	 * Makes the templates that /spr fills.
	 */
	public static void init(int count) {
		layers = new Layer[count];
		for (int i = 0; i < count; i++)
			layers[i] = new Layer();
	}

	/**
	 * Reads a template index, or -1 followed by an image and its frame count; then x, y, dx,
	 * dy, speed, mode and whether the layer is active.
	 */
	public void load(DataInputStream in) throws IOException {
		int template = in.readShort();
		if (template < 0) {
			image = GMIDlet.loadImage(in, -1);
			frames = in.readByte();
		} else {
			image = layers[template].image;
			frames = layers[template].frames;
		}
		width = image[0] / frames;
		height = image[1];
		x = in.readShort();
		y = in.readShort();
		dx = in.readByte();
		dy = in.readByte();
		speed = in.readByte();
		mode = in.readByte();
		active = in.readBoolean();
		frame = -1;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** Back to the first frame. */
	public void reset() {
		frame = 0;
	}

	/** Runs the animation from the current frame. */
	public void animate() {
		animating = true;
	}

	public boolean isAnimating() {
		return animating;
	}

	/** Puts the layer into use. */
	public void start() {
		inUse = true;
	}

	/** Takes the layer out of use; a fired item is no longer its sprite's shot. */
	public void release() {
		inUse = false;
		animating = false;
		if (owner instanceof Sprite && ((Sprite) owner).shot == this)
			((Sprite) owner).shot = null;
	}

	/**
	 * Moves the layer and shows its next frame.
	 */
	public void update() {
		if (!active)
			return;
		x += dx;
		y += dy;
		if (animating && ++frame >= frames) {
			if (mode == 6) {
				frame = frames - 1;
				animating = false;
				active = false;
			} else
				frame = 0;
		}
	}

	/**
	 * Draws the layer with its centre at x, y moved by the offset.
	 */
	public void draw(int offsetX, int offsetY) {
		if (!active || image == null)
			return;
		int centerX = x + offsetX;
		int centerY = y + offsetY;
		if (centerX + width < 0 || centerX - width > viewWidth || centerY + height < 0
				|| centerY - height > viewHeight)
			return;
		if (frame < 0)
			GMIDlet.drawSplash(image, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
		else
			GMIDlet.drawPart(image, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER,
					frame * width, 0, width, height);
	}

	public boolean intersects(Layer other) {
		return active && other.active && Math.abs(x - other.x) * 2 < width + other.width
				&& Math.abs(y - other.y) * 2 < height + other.height;
	}

	public static void drawAll(Layer[] list, int offsetX, int offsetY) {
		for (int i = 0; i < list.length; i++)
			if (list[i] != null)
				list[i].draw(offsetX, offsetY);
	}

	/**
	 * Updates the active layers; with a map, a layer that hits a wall or leaves the map stops.
	 */
	public static void updateAll(Layer[] list, TileMap map) {
		for (int i = 0; i < list.length; i++) {
			Layer layer = list[i];
			if (layer == null || !layer.active)
				continue;
			layer.update();
			if (map != null
					&& ((map.collide(layer, true) & 1) != 0 || layer.x < 0 || layer.y < 0
							|| layer.x > mapWidth || layer.y > mapHeight)) {
				layer.setActive(false);
				layer.release();
			}
		}
	}
}
