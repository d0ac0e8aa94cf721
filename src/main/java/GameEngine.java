import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the gameplay loop: loads levels, moves sprites, draws the level.
 */
public final class GameEngine implements Runnable {
	/** Frames a hurt animation stays on before turning off. */
	private static final int HIT_FLASH_FRAMES = 15;

	/** Owning MIDlet. */
	public final GMIDlet gameMidlet;
	/** Screen that owns this engine. */
	private final GameScreen host;
	/** Tile map for the level. */
	private TileMap map;
	/** Sprite the player controls. */
	private Sprite player;
	/** Sprites that live in the level. */
	private Sprite[] actors;
	/** Item layers, one group for each weapon. */
	private Layer[][] itemLayers;
	/** Ammunition for each weapon. */
	private static byte[] weaponAmmo;
	/** Value given to the player with each weapon. */
	private static short[] weaponDelays;
	/** Hit effect for each weapon. */
	public static Layer[] hitEffects;
	/** Script-driven events in the level. */
	private Trigger[] triggers;
	/** True while the game is paused. */
	private boolean paused;
	/** True while the player's input is ignored. */
	private boolean inputLocked;
	/** Pixels the camera moves per frame. */
	private static int cameraSpeed = 3;
	/** True while the camera centers on the player. */
	private boolean cameraFollows = true;
	/** Position the camera will move to. */
	private int cameraTargetX;
	private int cameraTargetY;
	/** Position of the camera in the map. */
	private int cameraX;
	private int cameraY;
	/** Largest camera values allowed. */
	private int maxCameraX;
	private int maxCameraY;
	/** Smallest camera values allowed. */
	private int minCameraX = 0;
	private int minCameraY = 0;
	/** Player position before the last move. */
	private int savedX;
	private int savedY;
	/** Shift that keeps the camera ahead of the player. */
	private final int cameraMarginX = screenWidth
			/ 4;
	/**
	 * These margins read the static screen size when the engine is built, so setScreenSize must
	 * run before the constructor.
	 */
	private final int cameraMarginY = -screenHeight / 4;
	/** Off-screen image used for double buffering. */
	private static Image buffer = null;
	/** Animation played where the player lost a life. */
	private Layer lostLifeEffect;
	/** Spare layer for an extra tile effect. */
	public static Layer extraTile;
	/** Score earned this playthrough. */
	private long score;
	/** Index of the level being played. */
	private int levelId;
	/** Actors not yet removed from play. */
	private int pendingCount;
	/** Current time in milliseconds. */
	public static int now;
	/** Frames drawn since the level started. */
	public static int frameCount;
	/** Number of actor slots drawn and updated. */
	private int drawCount;
	/** Next actor slot to use. */
	private int nextActor;
	/** Actors in play. */
	private int liveCount;
	/** Most actors that may be handled at once. */
	private int maxActive = 5;
	/** Pixel offsets of the screen from the top-left corner. */
	public static int offsetX;
	public static int offsetY;
	/** Size of the game screen. */
	public static int screenWidth;
	public static int screenHeight;
	/** Title of the level. */
	private String levelName;
	/** Key waiting to be processed. */
	private int pendingKey;
	/** True while a queued key waits. */
	private boolean keyPending;
	/** Thread running this engine. */
	private Thread worker;
	/** True when the screen must be redrawn. */
	private boolean redraw;
	/** Time the level began. */
	private int startTime;
	/** Time the game was last paused, 0 if unpaused. */
	private int pauseStart;
	/** Time bonus and how much it falls per second. */
	private int timeLimit = 2000;
	private int stepTime = 20;
	/** Frames of invulnerability left. */
	private int invulnerableTicks;
	private boolean blinking;
	/** True when the player must respawn at the start point. */
	private boolean retrying;
	/** Values used to size the message box. */
	private final int cols = 3;
	private final int rows = 10;
	/** Pixels between message lines. */
	private final int spacing = 2;
	/** Text style for messages. */
	private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** Pixel height of the message box. */
	private final int messageBoxHeight = (font.getHeight() + spacing)
			* (rows / cols) + spacing;
	/** Text shown for the active message. */
	private String[] messages;
	/** Vertical scroll offset of the active message. */
	private int messageScroll;
	/** True while the player's speed wears off on its own. */
	private boolean autoRun;
	/** Index of the script to run at game start. */
	private int startScriptIndex = -1;
	/** Layers that show props in the level. */
	private Layer[] decorations;
	/** Save data for every level. */
	public static byte[] saveData;
	/** Removal times recorded for this level, up to four. */
	private int recordCount = 0;
	/** Level data waiting to be loaded. */
	private DataInputStream input;
	/** True while the message stays only until the next script step. */
	private boolean messageHold = false;

	/**
	 * Sizes buffers and screen bounds from the display.
	 * @param displayWidth width of the display in pixels
	 * @param displayHeight height of the display in pixels
	 * @param cooperative true when drawing to the screen directly
	 * @param levelCount number of levels
	 */
	public static void setScreenSize(int displayWidth, int displayHeight,
			boolean cooperative, int levelCount) {
		// Each level owns 24 bytes of save data. Byte 0 holds script score, byte 1 the pause
		// count, bytes 2-5 the score, and bytes 6-7 the time. onActorDone writes from byte 8 on,
		// two bytes per record, and bytes 16-23 hold the settings written in resetLevel.
		saveData = new byte[24 * levelCount];
		screenWidth = displayWidth;
		screenHeight = displayHeight;
		screenHeight -= offsetY + GMIDlet.imageHeight(5);
		TileMap.setViewSize(screenWidth, screenHeight);
		if (!cooperative)
			buffer = Image.createImage(displayWidth, displayHeight);
	}

	/**
	 * Wires the engine to its host screen.
	 */
	public GameEngine(GameScreen host) {
		this.host = host;
		gameMidlet = host.midlet;
	}

	/**
	 * Reads the level data.
	 * @param input level data reader
	 */
	public final void load(DataInputStream input) throws IOException {
		// read the logic scripts
		scripts = new short[input.readShort()][];
		scriptData = new Object[scripts.length];
		for (int i = 0; i < scripts.length; i++) {
			// Each script keeps three run-state words before its data: 0 is the index of the next
			// command word (0 means stopped), 1 is the wait counter, and 2 is the repeat count.
			// The length read is in bytes, so 3 + bytes/2 words are allocated, and data fills from
			// index 3. Index 3 holds the repeat limit, and commands start at 4.
			short[] script = new short[3 + input.readShort() / 0x2];
			for (int j = 3; j < script.length; j++)
				script[j] = input.readShort();
			scripts[i] = script;
		}

		// read the info
		map = new TileMap(screenWidth, screenHeight);
		map.load(input);
		map.invalidate(0, 0, 1, 1);
		((byte[]) host.progressBar.data)[0] += 20;
		host.repaint();
		for (short parameters = input.readShort(); --parameters >= 0; )
			switch (input.readByte()) {
				case 0x0 :
					maxActive = input.readByte();
					break;
				case 0x2 :
					timeLimit = 1000 * input.readByte();
					break;
				case 0x3 :
					// This divides the time limit as read so far, so parameter 2 must come before
					// parameter 3. For example, limit 2 gives 2000, and a byte of 10 gives
					// 2000/100 = 20 points lost per second, so the bonus runs out after 100
					// seconds.
					stepTime = timeLimit / (10 * input.readByte());
					break;
				case 0x4 :
					startScriptIndex = input.readByte();
					break;
			}
		((byte[]) host.progressBar.data)[0] += 10;
		host.repaint();
		Layer.viewWidth = screenWidth;
		Layer.viewHeight = screenHeight;
		player = new Sprite();
		player.load(input);
		player.setActive(true);
		player.frame = 0;
		if (host.lastEnergy >= 0)
			player.energy = (byte) host.lastEnergy;
		score = host.lastScore;
		host.repaint();
		map.player = player;
		map.spawnX = player.startX;
		// The 24 pixels and base offset added here are subtracted again on respawn.
		map.spawnY = player.startY
				+ player.getBaseOffset()
				+ 24;
		decorations = new Layer[input.readShort()];
		for (int i = 0; i < decorations.length; i++) {
			Layer decoration = new Layer();
			decoration.load(input);
			decoration.frame = 0;
			decorations[i] = decoration;
		}
		pendingCount = input.readShort();
		actors = new Sprite[pendingCount];
		// Levels must hold at least one actor. The 40 progress points are split over them, so 8
		// actors add 5 each, while 3 actors add 13 each for 39 in total.
		int step = 40 / pendingCount;
		for (short i = 0; i < pendingCount; i++) {
			Sprite npc = new Sprite();
			npc.load(input);
			if (npc.range > 0
					&& npc.speed > 0)
				npc.target = player;
			npc.map = map;
			npc.frame = 0;
			actors[i] = npc;
			((byte[]) host.progressBar.data)[0] += step;
			host.repaint();
		}
		lostLifeEffect = new Layer();
		lostLifeEffect.load(input);
		lostLifeEffect.mode = 0x6;
		Layer.mapWidth = map.width;
		Layer.mapHeight = map.height;
		extraTile = new Layer();
		extraTile.load(input);
		extraTile.mode = 0x6;
		short count = input.readShort();
		weaponAmmo = new byte[count];
		weaponDelays = new short[count];
		itemLayers = new Layer[count][];
		hitEffects = new Layer[count];
		for (int i = 0; i < count; i++) {
			// Tool 0 gets one item slot; every other tool gets the tile plus one copy.
			Layer[] group = new Layer[i == 0 ? 0x1 : 0x2];
			Layer tile = new Layer();
			short properties = input.readShort();
			while (--properties >= 0)
				switch (input.readByte()) {
					case 0 :
						weaponAmmo[i] = input.readByte();
						break;
					case 0x1 :
						weaponDelays[i] = (short) (100 * input.readByte());
						break;
					case 0x2 :
						tile.energy = input.readByte();
						break;
				}
			tile.load(input);
			tile.frame = 0;
			hitEffects[i] = new Layer();
			hitEffects[i].load(input);
			hitEffects[i].mode = 0x6;
			// fill the rest of the group with copies of the tile
			group[0] = tile;
			for (int j = group.length - 1; j > 0; j--)
				group[j] = new Layer(tile);
			itemLayers[i] = group;
		}
		Sprite.itemLayers = itemLayers;
		// The ammo must be loaded before setWeapon, because setWeapon first stores the player's ammo
		// back into the slot of its current weapon.
		player.ammo = weaponAmmo[player.weapon];
		setWeapon(0);
		((byte[]) host.progressBar.data)[0] += 10;
		host.repaint();
		short triggerCount = input.readShort();
		triggers = new Trigger[triggerCount];
		Trigger.all = triggers;
		for (int i = 0; i < triggerCount; i++) {
			Trigger trigger = new Trigger();
			trigger.load(input);
			trigger.player = player;
			triggers[i] = trigger;
		}
		((byte[]) host.progressBar.data)[0] += 10;
		host.repaint();

		// determine the level borders
		minCameraX = screenWidth >> 1;
		minCameraY = screenHeight >> 1;
		// The camera holds the view centre, so these limits keep the view inside the map. With a
		// 176 pixel screen and a 640 pixel map, x stays within 88 to 552.
		maxCameraX = map.width - (screenWidth >> 1);
		maxCameraY = map.height - (screenHeight >> 1);
	}

	/**
	 * Puts the level objects into their starting state.
	 */
	public final void resetLevel() {
		redraw = true;
		for (int i = 0; i < decorations.length; i++) {
			Layer decoration = decorations[i];
			if (decoration.active)
				decoration.start();
			decoration.reset();
			decoration.animate();
		}
		player.start();
		for (int i = 0; i < actors.length; i++)
			if (actors[i].active) {
				actors[i].start();
				actors[i].setTriggers(triggers);
				actors[i].animate();
				// Only the first maxActive actors flagged active start. nextActor points past the
				// last one started, for onActorDone to continue from.
				nextActor = i + 1;
				if (++liveCount == maxActive)
					break;
			}
		drawCount = nextActor;
		player.reset();
		player.dx = 0;
		player.dy = 0;
		cameraX = player.x
				+ cameraMarginX - 20;
		cameraY = player.y + cameraMarginY - 20;
		paused = true;

		// clear the game status
		for (int i = 0; i < scripts.length; i++) {
			short[] script = scripts[i];
			script[0] = 0;
			script[1] = 0;
			script[2] = 0;
		}
		// This clears the record of this level and of every level after it.
		for (int i = levelId * 24; i < saveData.length; i++)
			saveData[i] = 0;

		// store the game settings
		int i = levelId * 24 + 16;
		saveData[i++] = (byte) (timeLimit >>> 8 & 0xff);
		saveData[i++] = (byte) (timeLimit >>> 0 & 0xff);
		saveData[i++] = (byte) (stepTime >>> 8 & 0xff);
		saveData[i++] = (byte) (stepTime >>> 0 & 0xff);
		int total = 0;
		for (int j = 0; j < this.actors.length; j++)
			total += this.actors[j].points;
		saveData[i++] = (byte) (total >>> 24 & 0xff);
		saveData[i++] = (byte) (total >>> 16 & 0xff);
		saveData[i++] = (byte) (total >>> 8 & 0xff);
		saveData[i++] = (byte) (total >>> 0 & 0xff);
	}

	/**
	 * Stops the game, stores the result and shows the statistics.
	 */
	private void showStats() {
		// stop the game
		worker = null;
		int time = now - startTime;
		time /= 1000;
		boolean won = player.isAlive();
		if (won) {
			// For example, with limit 2000, step 20 and 37 seconds, the bonus is 2000 - 740 =
			// 1260. No bonus is given after 100 seconds.
			int bonus = timeLimit - time * stepTime;
			if (bonus > 0)
				score = score + bonus;
		}
		int offset = levelId * 24 + 2;
		saveData[offset++] = (byte) (score >>> 24 & 0xff);
		saveData[offset++] = (byte) (score >>> 16 & 0xff);
		saveData[offset++] = (byte) (score >>> 8 & 0xff);
		saveData[offset++] = (byte) (score >>> 0 & 0xff);
		saveData[offset++] = (byte) (time >>> 8 & 0xff);
		saveData[offset++] = (byte) (time >>> 0 & 0xff);

		// create the stats menu
		MenuScreen menu = new MenuScreen(host.getWidth() - 6,
				host.getHeight() - host.topMargin);
		menu.addItem(1, levelName + ":");
		if (!GameScreen.savedLevelMode)
			menu.addItem(1, GameScreen.strings[11]
					+ " " + levelId);
		menu.addItem(1, won ? GameScreen.strings[12]
				: GameScreen.strings[13]);
		menu.addItem(1, GameScreen.strings[29] + ": " + score);
		menu.addItem(1, GameScreen.strings[30] + ": "
				+ (actors.length - pendingCount));
		int seconds = time % 60;
		menu.addItem(1, GameScreen.strings[16] + ": "
				+ (time / 60) + ":" + (seconds < 10 ? "0" : "")
				+ seconds + ":" + (now - startTime) / 100 % 10);
		menu.layout();
		host.showResult(menu, won, score, player.energy);
	}

	/**
	 * Lets the player give commands.
	 */
	public final void resume() {
		redraw = true;
		paused = false;
		if (pauseStart > 0) {
			// Moving the start time by the paused span keeps pauses out of the level time.
			startTime += now - pauseStart;
			pauseStart = 0;
		}
	}

	/**
	 * Pauses the game and stops the player.
	 */
	public final void pause() {
		paused = true;
		saveData[1 + levelId * 24]++;
		pauseStart = now;

		if (player != null) {
			player.dx = 0;
			player.dy = 0;
		}
	}

	/**
	 * Reacts to pressing a key.
	 * @param key unique key code
	 */
	public final void queueKey(int key) {
		// Because && binds tighter than ||, locked input still lets a key through while a holding
		// message is shown. That is the only way such a message can be dismissed.
		if (paused || inputLocked
				&& (messages == null
						|| messageHold))
			return;
		pendingKey = key;
		keyPending = true;
	}

	/**
	 * Steers the player with the given action.
	 */
	private void handleKey(int action) {
		action = GameScreen.gameActionFor(action);
		if (!player.isAlive()
			|| lostLifeEffect.isAnimating())
			return;
		switch (action) {
			case 0x1 :
				player.move(-1, 0);
				autoRun = false;
				break;
			case 0x2 :
				player.move(1, 0);
				autoRun = false;
				break;
			case 0x3 :
				player.move(0, -1);
				autoRun = false;
				break;
			case 0x4 :
				player.move(0, 1);
				autoRun = false;
				break;
			case 0x5 :
				if (player.fire(player.aim)
						!= null) {
					redraw = true;
					GMIDlet.playSound(4);
				}
				if (player.ammo == 0) {
					// When ammo runs out, this looks back for a tool with ammo first, then
					// forward, without wrapping.
					cycleWeapon(false, false);
					if (player.ammo == 0)
						cycleWeapon(true, false);
				}
				break;
			case 0x6 :
				player.move(-1, -1);
				autoRun = false;
				break;
			case 0x7 :
				player.move(1, -1);
				autoRun = false;
				break;
			case 0x8 :
				player.move(-1, 1);
				autoRun = false;
				break;
			case 0x9 :
				player.move(1, 1);
				autoRun = false;
				break;
			case 0xa :
			case 0xb :
				cycleWeapon(action != 0xa, true);
				break;
			case 0xc :
				// let the player's speed wear off
				autoRun = true;
				break;
		}
	}

	/**
	 * Draws the next level frame.
	 * Double buffers the graphics object if needed.
	 */
	public final void paint(Graphics graphics) {
		if (paused)
			return;
		// top-left corner of the view in the map
		int mapX = cameraX - (screenWidth >> 1);
		int mapY = cameraY - (screenHeight >> 1);
		Graphics destination = graphics;
		// draw the scene using double buffering if needed
		if (messages == null || redraw
				|| player.dx != 0
				|| player.dy != 0) {
			// This resets the translation to the offsets no matter what earlier calls left.
			graphics.translate(offsetX
					- graphics.getTranslateX(), offsetY - graphics
					.getTranslateY());
			if (buffer != null)
				graphics = buffer.getGraphics();
			// draw the map
			graphics.setClip(0, 0, screenWidth, screenHeight);
			map.draw(mapX, mapY);
			graphics.setClip(0, 0, screenWidth, screenHeight);

			// draw the items lower down
			for (int i = itemLayers.length - 1; i >= 0; i--)
				Layer.drawAll(itemLayers[i], -mapX, -mapY);

			// draw the actors
			for (int i = drawCount - 1; i >= 0; i--) {
				Sprite actor = actors[i];
				if (actor != null
						&& actor.active)
					actor.draw(-mapX, -mapY);
			}

			// draw the scene decorations
			Layer.drawAll(decorations, -mapX, -mapY);

			// draw the player
			if (invulnerableTicks % 3 < 1 || !blinking)
				player.draw(-mapX, -mapY);

			// draw the lost-life and extra layers
			lostLifeEffect.draw(-mapX, -mapY);
			extraTile.draw(-mapX, -mapY);

			// draw the items higher up
			Layer.drawAll(hitEffects, -mapX, -mapY);
		}

		// draw the message popup
		if (messages != null) {
			graphics.setFont(font);
			graphics.translate(offsetX
					- graphics.getTranslateX(), offsetY - graphics
					.getTranslateY());
			int textY = spacing + messageScroll;
			// put the box at the bottom when the player is in the upper half
			int speechY = player.y
					- mapY < screenHeight >> 1 ? screenHeight
					- 5 - messageBoxHeight
					: 5;
			textY += speechY;
			// draw a frame around the message
			graphics.setColor(0x8080ff);
			graphics.fillRoundRect(5, speechY, screenWidth - 0xa,
					messageBoxHeight, 0x7, 0x7);
			graphics.setColor(0xd3d3d3);
			graphics.drawRoundRect(5, speechY, screenWidth - 0xa,
					messageBoxHeight, 0x7, 0x7);
			// draw the message
			graphics.setClip(0, speechY, screenWidth, messageBoxHeight);
			graphics.setColor(0xffff00);
			for (int i = 0; i < messages.length; i++) {
				graphics.drawString(messages[i], 10, textY,
						Graphics.LEFT | Graphics.TOP);
				textY += graphics.getFont().getHeight() + spacing;
			}
		}

		/*
		 * draw the bottom bar
		 */
		if (redraw) {
			graphics.translate(-graphics.getTranslateX(),
					-graphics.getTranslateY());
			graphics.setClip(0, 0, host.getWidth(), host.getHeight());

			// clear the background
			GMIDlet.drawImage(5, 0,
					offsetY + screenHeight, Graphics.TOP
							| Graphics.LEFT);
			redraw = false;
			// draw the number of lives left
			GMIDlet.drawFrame(6, 1,
					screenHeight + offsetY, 1, 3, 0, player.energy % 3);
			// draw the remaining count
			GMIDlet.drawNumber(4, (player.energy - 1) / 3, 1,
					35, 1 + screenHeight + offsetY, 1,
					false);
			// show the ammo if the item has it
			if (player.ammo >= 0)
				GMIDlet.drawNumber(4, player.ammo > 9 ? 9 : player.ammo, 1,
						95, 1 + screenHeight + offsetY, 1,
						false);
			// show the current level
			GMIDlet.drawNumber(3, levelId, 1, 54, 2 + screenHeight
					+ offsetY, 0, false);
			// show the tool selected
			GMIDlet.drawFrame(7, 63, 2 + screenHeight + offsetY,
					1, 3, 0, player.weapon);
		}
		redraw = false;
		// copy the buffer to the screen
		if (graphics != destination)
			destination.drawImage(buffer, 0, 0, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Loads the level and runs it until stopped.
	 */
	public final void run() {
		try {
			host.serviceRepaints();
			// Trigger.all is cleared only when a previous engine's loop ends. Waiting here keeps
			// two engines from sharing the static script and layer arrays.
			while (Trigger.all
					!= null)
				Thread.sleep(0xc8);
			try {
				// generate the level
				load(input);
				input.close();
				input = null;
				((byte[]) host.progressBar.data)[0]
				                                = 0x64;
				host.repaint();
			}
			catch (Exception e) {
			}
			resetLevel();
			resume();
			host.repaint();
			// set start time after set-up
			startTime = (int) (System.currentTimeMillis()
					& 0x7fffffff);
			frameCount = 0;
			boolean firstFrame = false;
			Thread thread = Thread.currentThread();
			while (worker == thread) {
				// run the start script once the first frames are shown
				if (!firstFrame
						&& frameCount > 1) {
					firstFrame = true;
					host.setScreen(null);
					host.repaint();
					host.serviceRepaints();
					if (startScriptIndex >= 0)
						startScript(startScriptIndex, null);
				}
				// update the time
				long loopStartTime = System.currentTimeMillis();
				now = (int) (loopStartTime & 0x7fffffff);
				frameCount++;
				// only scroll the message while it holds the game
				if (!paused && messages != null
						&& !messageHold) {
					if (keyPending) {
						keyPending = false;
						// Only key 5 dismisses a holding message; other keys are dropped while
						// it shows.
						if (pendingKey == Canvas.KEY_NUM5) {
							messages = null;
							messageScroll = 0;
							continue;
						}
					}
					// scroll the message
					if (messages.length * (font.getHeight() + spacing) > messageBoxHeight) {
						messageScroll--;
						// Once the last line has scrolled above the box, the text starts again
						// from its bottom edge.
						if (messageScroll == -(font.getHeight() + spacing)
								* messages.length + spacing)
							messageScroll = messageBoxHeight;
					}
					host.repaint();
					host.serviceRepaints();
					// Frames are paced to 80 ms, about 12 frames a second. The wait is skipped
					// when the frame ran over.
					long sleepTime = loopStartTime + 0x50
							- System.currentTimeMillis();
					if (sleepTime > 0)
						synchronized (this) {
							this.wait(sleepTime);
						}
					continue;
				}
				// handle the current key
				if (keyPending) {
					handleKey(pendingKey);
					keyPending = false;
				}

				if (!paused) {
					// run the scripts unless a message holds the game
					if (messages == null || messageHold) {
						for (int i = 0; i < scripts.length; i++)
							runScript(i);
					}

					/*
					 * update the level objects
					 */
					// update the hit effects
					for (int i = hitEffects.length - 1; i >= 0; i--) {
						Layer effect = hitEffects[i];
						if (effect.active) {
							effect.update();
							// An effect that just finished releases the actor it carried.
							if (!effect.active
									&& effect.owner
									!= null) {
								onActorDone((Sprite) effect.owner);
								effect.owner = null;
							}
						}
					}
					// let the player's speed wear off
					if (autoRun
							&& (frameCount & 4) == 0) {
						if (player.dx > 0)
							player.dx--;
						else if (player.dx < 0)
							player.dx++;
						if (player.dy > 0)
							player.dy--;
						else if (player.dy < 0)
							player.dy++;
					}
					// update the player
					if (player.active) {
						// turn off the blinking animation
						if (invulnerableTicks > 0) {
							if ((--invulnerableTicks == 0 && blinking)) {
								blinking = false;
							}
						}
						// stand still or animate the walk
						if (player.dx == 0
								&& player.dy == 0)
							player.idle();
						else if (!player.isAnimating())
							player.animate();
						// save the position before moving
						savedX = player.x;
						savedY = player.y;
						// update the player position, constrained by the map
						player.update();
						int collision = map.collide(player, false);
						// bit 2 hurts the player unless invulnerable, bit 1 undoes the move
						if ((collision
								& 2) > 0) {
							if (invulnerableTicks == 0) {
								retrying = true;
								loseLife(1);
							} else {
								player.x = savedX;
								player.y = savedY;
								player.dx = 0;
								player.dy = 0;
							}
						} else if ((collision
								& 1) > 0) {
							player.x = savedX;
							player.y = savedY;
							player.dx = 0;
							player.dy = 0;
						}
						// keep the player wholly inside the map horizontally
						int mapLimit = player.width >> 1;
						if (player.x < mapLimit) {
							player.x = mapLimit;
							player.dx = 0;
							player.dy = 0;
						}
						mapLimit = map.width - mapLimit;
						if (player.x
								> mapLimit) {
							player.x = mapLimit;
							player.dx = 0;
							player.dy = 0;
						}
						// keep the player wholly inside the map vertically
						mapLimit = player.height >> 1;
						if (player.y < mapLimit) {
							player.y = mapLimit;
							player.dx = 0;
							player.dy = 0;
						}
						mapLimit = map.height - mapLimit;
						if (player.y > mapLimit) {
							player.y = mapLimit;
							player.dx = 0;
							player.dy = 0;
							// Falling off the bottom takes all hits left in the current life.
							// Energy 8 loses 2, and energy 6 loses 3, so a life is always lost.
							mapLimit = player.energy
									% 0x3;
							loseLife(mapLimit == 0 ? 3 : mapLimit);
						}

						/*
						 * Update the camera movement
						 */
						// horizontal movement
						if (cameraFollows)
							cameraTargetX = player.x
									+ (player.getDirection() == 0x1 ? cameraMarginX : -cameraMarginX);
						int distanceToTarget = cameraTargetX - cameraX;
						if (distanceToTarget != 0) {
							// The camera steps at most cameraSpeed pixels a frame and snaps once
							// the target is nearer than that.
							if (Math.abs(distanceToTarget) < cameraSpeed)
								cameraX = cameraTargetX;
							else if (distanceToTarget > 0)
								cameraX += cameraSpeed;
							else
								cameraX -= cameraSpeed;
							if (cameraX < minCameraX)
								cameraX = minCameraX;
							else if (cameraX > maxCameraX)
								cameraX = maxCameraX;
						}
						// vertical movement
						if (cameraFollows)
							cameraTargetY = player.y;
						distanceToTarget = cameraTargetY - cameraY;
						if (distanceToTarget != 0) {
							if (Math.abs(distanceToTarget) < cameraSpeed)
								cameraY = cameraTargetY;
							else if (distanceToTarget > 0)
								cameraY += cameraSpeed;
							else
								cameraY -= cameraSpeed;
							if (cameraY < minCameraY)
								cameraY = minCameraY;
							else if (cameraY > maxCameraY)
								cameraY = maxCameraY;
						}
					}
					// update the items
					for (int i = itemLayers.length - 1; i >= 0; i--)
						Layer.updateAll(itemLayers[i], map);
					extraTile.update();
					// update the scene decorations
					Layer.updateAll(decorations, null);
					// update the npcs
					for (int i = drawCount - 1; i >= 0; i--) {
						Sprite actor = actors[i];
						if (actor.active)
							actor.update();
					}

					/*
					 * draw the scene
					 */
					if (worker != thread)
						break;
					map.scrollTo(cameraX - (screenWidth >> 1), cameraY
							- (screenHeight >> 1));
					host.repaint();
					host.serviceRepaints();
					// handle actors touching the player
					if (player.active) {
						for (int i = drawCount - 1; i >= 0; i--) {
							Sprite actor = actors[i];
							if (!actor.active)
								continue;
							if (actor.intersects(player)) {
								// hurt the player if he is not invulnerable
								if (invulnerableTicks == 0)
									loseLife(1);
								// add to the score
								score += actor.points;
								redraw = true;
								// Each frame of contact costs the actor one energy and adds its
								// points again.
								actor.energy--;
								if (!actor.isAlive()) {
									// remove the actor from play
									actor.setActive(false);
									onActorDone(actor);
								}
							}
						}
					}
					// check the items against the player and the actors
					if (invulnerableTicks == 0) {
						for (int i = itemLayers.length - 1; i >= 0; i--)
							checkCollisions(itemLayers[i], player, hitEffects[i]);
					}
					for (int i = drawCount - 1; i >= 0; i--) {
						if (actors[i] != null && actors[i].active) {
							for (int j = itemLayers.length - 1; j >= 0; j--)
								checkCollisions(itemLayers[j], actors[i],
										hitEffects[j]);
						}
					}
					// once the player is out of play, end the game or bring him back
					if (!player.active) {
						lostLifeEffect.update();
						// wait for the animation to finish
						if (!lostLifeEffect.isAnimating()) {
							// find out if the player is alive
							if (!player.isAlive()) {
								player.setActive(false);
								showStats();
							} else {
								redraw = true;
								blinking = true;
								invulnerableTicks = HIT_FLASH_FRAMES;
								// move the player back, or respawn at the start point
								if (player.energy
										% 0x3 != 0
										&& !retrying) {
									player.x = savedX;
									player.y = savedY;
								} else {
									player.x = map.spawnX;
									player.y = map.spawnY
											- player.getBaseOffset() - 0x18;
									retrying = false;
								}
								player.setActive(true);
								redraw = true;
							}
						}
					}
				}
				/*
				 * wait for the rest of the frame
				 */
				long sleepTime = loopStartTime + 0x50
						- System.currentTimeMillis();
				if (sleepTime > 0)
					synchronized (this) {
						this.wait(sleepTime);
					}
			}
		} catch (InterruptedException e) {
		}

		// remove references
		player = null;
		actors = null;
		itemLayers = null;
		Sprite.itemLayers = null;
		triggers = null;
		scripts = null;
		scriptData = null;
		Trigger.all = null;
	}

	/**
	 * Takes energy from the player. Plays the lost-life animation when a
	 * life is gone, else moves the player back and makes him blink.
	 */
	private void loseLife(int value) {
		GMIDlet.vibrate(100);
		player.dx = 0;
		player.dy = 0;
		if (player.energy
				> 0) {
			player.energy -= value;
			if (player.energy
					< 0)
				player.energy = 0;
		}
		if (player.shot != null) {
			player.shot.setActive(false);
			player.shot.release();
		}
		// Energy holds three hits per life, and a life is gone whenever energy lands on a multiple
		// of 3. For example, energy 7 becomes 6 after one hit and plays the lost-life animation.
		if (player.energy % 3 == 0) {
			player.setActive(false);
			lostLifeEffect.setActive(true);
			lostLifeEffect.reset();
			lostLifeEffect.animate();
			lostLifeEffect.x = player.x;
			lostLifeEffect.y = player.y;
			lostLifeEffect.dx = 0;
			lostLifeEffect.dy = 0;
			lostLifeEffect.start();
			GMIDlet.playSound(5);
		} else {
			blinking = true;
			invulnerableTicks = HIT_FLASH_FRAMES;
			player.x = savedX;
			player.y = savedY;
			GMIDlet.playSound(5);
			redraw = true;
		}
	}

	/**
	 * Removes a finished actor, records the time and brings the next
	 * waiting actor into play.
	 */
	private void onActorDone(Sprite actor) {
		if (recordCount < 4) {
			int time = (now - startTime) / 1000;
			// record this actor's completion time
			saveData[8 + levelId * 24
									+ recordCount * 2] = (byte) (time >>> 8 & 0xff);
			saveData[9 + levelId * 24
									+ recordCount * 2] = (byte) (time >>> 0 & 0xff);
			recordCount++;
		}
		actor.release();
		// put another actor into play
		if (--pendingCount == 0
				|| --liveCount
				>= maxActive)
			return;
		// go forward through the actor list until a waiting actor is found
		Sprite next;
		do {
			if (nextActor >= actors.length)
				return;
			next = actors[nextActor];
			nextActor++;
		} while (!next.active || !next.isAlive());
		next.start();
		next.setTriggers(triggers);
		liveCount++;
		// Drawing and update loops cover slots below drawCount only, so the count must grow to
		// include the new actor.
		if (drawCount < nextActor)
			drawCount = nextActor;
	}

	/**
	 * Determines collision between the item layer and a sprite.
	 * Hurts the player or the hit actor and removes the items that hit.
	 */
	private boolean checkCollisions(Layer[] items,
			Sprite sprite, Layer hitEffect) {
		if (!sprite.active)
			return false;
		boolean found = false;
		for (int i = items.length - 1; i >= 0; i--) {
			Layer item = items[i];
			// An item never hits its owner. Enemy items hit only the player, and player items hit
			// only enemies.
			if (item.active
					&& item.owner
					!= sprite
					&& (item.owner
							== player
					|| sprite
					== player)
					&& item.intersects(sprite)) {
				// only the first hit takes effect
				if (!found) {
					found = true;
					// damage the player as directed
					if (sprite == player)
						loseLife(item.energy);
					else {
						// damage the enemy as directed
						if (sprite.energy
								> 0) {
							sprite.energy -= item.energy;
							if (sprite.energy
									< 0)
								sprite.energy = 0;
							if (!sprite.isAlive()) {
								sprite.setActive(false);
								if (hitEffect != null)
									hitEffect.owner = sprite;
								else
									onActorDone(sprite);
							}
						}
						score += sprite.points;
						redraw = true;
						GMIDlet.vibrate(100);
						GMIDlet.playSound(6);
						copyPosition(hitEffect, sprite);
					}
				}
				item.setActive(false);
				item.release();
			}
		}
		return found;
	}

	/**
	 * Starts an item at the position of another item.
	 * @param newItem item to start
	 * @param oldItem item whose position is used
	 */
	public static final void copyPosition(Layer newItem,
			Layer oldItem) {
		if (newItem == null)
			return;
		newItem.setActive(true);
		newItem.reset();
		newItem.animate();
		newItem.x = oldItem.x;
		newItem.y = oldItem.y;
		newItem.dx = 0;
		newItem.dy = 0;
		newItem.start();
	}

	/**
	 * Finds the next tool with ammunition and gives it to the player.
	 */
	private void cycleWeapon(boolean forward,
			boolean wrapAround) {
		int index = player.weapon;
		if (forward) {
			while (true) {
				index++;
				// Without wrapping, the search stops at the end of the list; with wrapping it
				// restarts once from 0.
				if (index >= itemLayers.length && !wrapAround)
					return;
				if (index == itemLayers.length) {
					index = 0;
					wrapAround = false;
				}
				if (weaponAmmo[index] != 0) {
					setWeapon(index);
					redraw = true;
					return;
				}
			}
		} else {
			while (true) {
				--index;
				if (index >= 0 || wrapAround) {
					// wrap around
					if (index == -1) {
						index = itemLayers.length - 1;
						wrapAround = false;
					}
					if (weaponAmmo[index] != 0) {
						setWeapon(index);
						redraw = true;
						break;
					}
				} else
					break;
			}
		}
	}

	/**
	 * Sets a new tool for the player.
	 * @param newWeapon new tool for the player
	 */
	private void setWeapon(int newWeapon) {
		// Storing the ammo back lets every tool keep its own count across switches.
		weaponAmmo[player.weapon]
		           	      = player.ammo;
		player.weapon = (short) newWeapon;
		player.ammo = weaponAmmo[newWeapon];
		player.weaponDelay = weaponDelays[newWeapon];
		player.weaponTime = now;
	}

	/**
	 * Starts the specified enemy.
	 * @param index slot of the waiting enemy
	 * @param mapX x-coordinate in map
	 * @param mapY y-coordinate in map
	 */
	public final void spawnActor(int index, int mapX,
			int mapY) {
		Sprite actor = actors[index];
		// Dead or busy actors are not spawned again. A spawn counts toward liveCount even past
		// maxActive.
		if (actor.isAlive() && !actor.isBusy()) {
			actor.x = mapX;
			actor.y = mapY;
			actor.setActive(true);
			actor.start();
			actor.setTriggers(triggers);
			actor.animate();
			liveCount++;
			if (drawCount <= index)
				drawCount = index + 1;
		}
	}

	/**
	 * Stops the level.
	 */
	public final void stop() {
		worker = null;
	}

	/**
	 * Starts a game level on a new thread.
	 * @param input data stream for the level
	 * @param levelName string for the level
	 * @param levelIndex level number
	 */
	public final void start(DataInputStream input, String levelName,
			int levelIndex) {
		this.input = input;
		this.levelName = levelName;
		this.levelId = levelIndex;
		// start the game thread
		worker = new Thread(this);
		worker.start();
	}

	/** Logic scripts read from the level data file. */
	public static short[][] scripts;
	/** Script parameter for run-time scripts where needed. */
	public static Object[] scriptData;

	/**
	 * Starts a script unless it is already running.
	 * The script will run in the next game tick.
	 * @param index script to start
	 * @param data parameter for the script
	 */
	public static void startScript(int index, Object data) {
		if (!isScriptRunning(scripts[index])) {
			scriptData[index] = data;
			scripts[index][0] = 4;
			scripts[index][2] = 0;
			scripts[index][1] = 0;
		}
	}

	/**
	 * Checks if a script is in progress.
	 * @param script script data
	 * @return {@code true} if the script is still running
	 */
	public static boolean isScriptRunning(short[] script) {
		return script != null && script[0] > 0;
	}

	/**
	 * Runs the steps of a script whose wait has run out.
	 */
	public final void runScript(int index) {
		short[] script = scripts[index];
		if (script != null && script[0] > 0) {
			short opcode;
			for (; ;) {
				// decrement the wait counter and execute the commands when it runs out
				if (--script[1]
				                    == -1) {
					// remove the processed messages
					if (messageHold) {
						// A message that does not hold the game lasts only until the next script
						// command runs.
						messages = null;
						messageHold = false;
					}
					// repeat the script from the start if the end has been reached
					if (script[0]
					                   == script.length) {
						// A repeat limit of 0 or less repeats the script forever.
						if (++script[2]
						                  >= script[3]
						                            && script[3] > 0)
							script[0] = 0;
						else {
							script[0] = 4;
							script[1] = 0;
						}
						return;
					}
					opcode = script[script[0]++];
					script[1] = script[script[0]++];
					// default speed
					cameraSpeed = 0x3;
					switch (opcode) {
						case 0x0 :
							// move the camera
							if (GMIDlet.isFlagSet(16)) {
								cameraFollows = false;
								cameraTargetX = script[script[0]++];
								cameraTargetY = script[script[0]++];
								cameraSpeed = script[script[0]++];
								if (cameraSpeed <= 0)
									cameraSpeed = Integer.MAX_VALUE;
							} else {
								// Without flag 16 the arguments are skipped, and the command's own
								// wait is replaced by one frame.
								script[0] += 3;
								script[1] = 1;
							}
							break;
						case 0x1 : {
							// centre the camera on the player
							cameraFollows = true;
							if (GMIDlet.isFlagSet(16)) {
								cameraSpeed = script[script[0]++];
								if (cameraSpeed <= 0)
									cameraSpeed = Integer.MAX_VALUE;
							} else {
								script[0]++;
								script[1] = 1;
							}
							break;
						}
						case 0x2 :
							// disable player input
							inputLocked = true;
							break;
						case 0x3 :
							// restore player input
							inputLocked = false;
							break;
						case 0x4 :
							// start script immediately
							startScript(script[script[0]++], null);
							break;
						case 0x5 :
							// spawn an enemy
							spawnActor(script[script[0]++],
									script[script[0]++],
									script[script[0]++]);
							break;
						case 0x6 :
							// display a message
							if (GMIDlet.isFlagSet(16)) {
								messages = MenuScreen.wrapText(
										host.scriptMessages[script[script[0]++]], screenWidth - 20, font);
								switch (script[script[0]++]) {
									case 0 :
										messageHold = false;
										break;
									case 0x1 :
										messageHold = true;
										break;
								}
							} else {
								script[0] += 2;
								script[1] = 1;
							}
							break;
						case 0x7 :
							// show the end-of-level statistics
							showStats();
							break;
						case 0x8 :
							// update background tile
							map.setCell(script[script[0]++],
									script[script[0]++],
									(byte) (script[script[0]++] + 3));
							break;
						case 0x9 :
							// This command needs startScript data of type short[] holding the cell
							// x and y.
							map.setCell(((short[]) scriptData[index])[0],
									((short[]) scriptData[index])[1],
									(byte) (script[script[0]++] + 3));
							break;
						case 0xa :
							// move the player
							short x = script[script[0]++];
							short y = script[script[0]++];
							// no movement lets the player's speed wear off
							if (x == 0
									&& y == 0) {
								autoRun = true;
								break;
							}
							player.walk(x, y);
							break;
						case 0xb :
							// add lives
							player.energy += script[script[0]++];
							redraw = true;
							GMIDlet.playSound(9);
							GMIDlet.vibrate(100);
							break;
						case 0xc :
							// update the ammunition of the given tool
							int weapon = script[script[0]++];
							int value = script[script[0]++];
							weaponAmmo[weapon] += value;
							if (weapon == player.weapon) {
								player.ammo += value;
								redraw = true;
							}
							// With no ammo left, the player switches to the tool just updated.
							if (player.ammo == 0) {
								setWeapon(weapon);
								redraw = true;
							}
							// update the panel and play a sound
							GMIDlet.playSound(8);
							GMIDlet.vibrate(100);
							break;
						case 0xd :
							value = script[script[0]++];
							score += value;
							// Only the low 8 bits of the value are added to this byte.
							saveData[levelId * 24]
							                        += value;
							// update the panel and play a sound
							GMIDlet.playSound(10);
							GMIDlet.vibrate(100);
							break;
						case 0xe : {
							// replace the tiles of an area
							int startX = script[script[0]++];
							int startY = script[script[0]++];
							int endX = script[script[0]++];
							int endY = script[script[0]++];
							int mapX, mapY;
							// The area is inclusive and filled row by row, with one value per
							// cell, so a 2 by 3 area takes 6 values.
							for (mapY = startY; mapY <= endY; mapY++)
								for (mapX = startX; mapX <= endX; mapX++)
									map.setCell(mapX, mapY,
											(byte) (script[script[0]++] + 3));
							break;
						}
						case 0xf :
							// remove a scene decoration from the level
							Layer layer = decorations[script[script[0]++]];
							if (layer != null) {
								layer.setActive(false);
								layer.release();
							}
							break;
					}
				} else // run the next command only when the previous has expired
					return;
			}
		}
	}
}
