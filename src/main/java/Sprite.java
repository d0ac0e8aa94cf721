import java.io.DataInputStream;
import java.io.IOException;

/**
 * A layer with energy that moves by itself: the player and the actors.
 */
public final class Sprite extends Layer {
	/** Item layers of each tool, shared by the sprites that fire. */
	public static Layer[][] itemLayers;
	/** The eight aims, clockwise from right. */
	private static final int[] AIM_X = {1, 1, 0, -1, -1, -1, 0, 1};
	private static final int[] AIM_Y = {0, 1, 1, 1, 0, -1, -1, -1};
	public int startX;
	public int startY;
	/** Distance within which the sprite chases its target. */
	public int range;
	/** Score for hitting the sprite. */
	public int points;
	public Sprite target;
	/** Map whose walls stop the sprite when it moves by itself. */
	public TileMap map;
	/** Item fired last while it flies. */
	public Layer shot;
	/** Current tool, its ammunition (negative is unlimited), its time between shots and the time it was last used. */
	public short weapon;
	public byte ammo;
	public int weaponDelay;
	public int weaponTime;
	/** Aim of the next shot, an index into AIM_X and AIM_Y. */
	public int aim;
	/** 1 when facing right, 0 when facing left. */
	private int direction = 1;
	private Trigger[] triggers;

	/**
	 * Reads the layer, then energy, range and points.
	 */
	public void load(DataInputStream in) throws IOException {
		super.load(in);
		energy = in.readByte();
		range = in.readShort();
		points = in.readShort();
		startX = x;
		startY = y;
	}

	/** Speeds the sprite up in a direction, to its speed at most. */
	public void move(int moveX, int moveY) {
		dx = Math.max(-speed, Math.min(speed, dx + moveX));
		dy = Math.max(-speed, Math.min(speed, dy + moveY));
		face(moveX, moveY);
	}

	/** Sets the sprite's movement. */
	public void walk(int moveX, int moveY) {
		dx = moveX;
		dy = moveY;
		face(moveX, moveY);
	}

	private void face(int moveX, int moveY) {
		if (moveX != 0)
			direction = moveX > 0 ? 1 : 0;
		for (int i = 0; i < AIM_X.length; i++)
			if (AIM_X[i] == sign(moveX) && AIM_Y[i] == sign(moveY))
				aim = i;
	}

	private static int sign(int value) {
		return value > 0 ? 1 : value < 0 ? -1 : 0;
	}

	public int getDirection() {
		return direction;
	}

	/** Stands still on the first frame. */
	public void idle() {
		frame = 0;
		animating = false;
	}

	/**
	 * Fires a free item of the current tool in the aim's direction.
	 * @return the item, or null without ammunition, before the tool is ready or with no item free
	 */
	public Layer fire(int aim) {
		if (ammo == 0 || GameEngine.now - weaponTime < weaponDelay)
			return null;
		Layer[] items = itemLayers[weapon];
		for (int i = 0; i < items.length; i++) {
			Layer item = items[i];
			if (!item.active) {
				GameEngine.copyPosition(item, this);
				item.owner = this;
				item.dx = AIM_X[aim] * item.speed;
				item.dy = AIM_Y[aim] * item.speed;
				if (ammo > 0)
					ammo--;
				weaponTime = GameEngine.now;
				return shot = item;
			}
		}
		return null;
	}

	/**
	 * Chases the target within range, moves, turns back at walls and sets off the triggers it
	 * was handed.
	 */
	public void update() {
		if (target != null && target.active && Math.abs(target.x - x) < range
				&& Math.abs(target.y - y) < range)
			walk(sign(target.x - x) * speed, sign(target.y - y) * speed);
		int oldX = x;
		int oldY = y;
		super.update();
		if (map != null && (map.collide(this, true) & 1) != 0) {
			x = oldX;
			y = oldY;
			dx = -dx;
			dy = -dy;
		}
		if (triggers != null)
			for (int i = 0; i < triggers.length; i++)
				triggers[i].check(this);
	}

	public boolean isAlive() {
		return energy > 0;
	}

	/** True while the sprite is in play. */
	public boolean isBusy() {
		return inUse;
	}

	public void setTriggers(Trigger[] triggers) {
		this.triggers = triggers;
	}

	/** Offset from the centre to the sprite's base. */
	public int getBaseOffset() {
		return height >> 1;
	}
}
