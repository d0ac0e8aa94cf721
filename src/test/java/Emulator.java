import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless launcher, in this JVM, and drives its screen.
 */
final class Emulator {
	static GameScreen screen;

	/**
	 * Starts the MIDlet with the JAD's properties and the extra JAD lines, and waits for the main
	 * menu.
	 */
	static GameScreen start(String extraJadLines) throws Exception {
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Game, , GMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game developers\n"
				+ "MIDlet-Version: 1.0.0\nMIDlet-Jar-URL: game.jar\nMIDlet-Jar-Size: 1\n"
				+ "MicroEdition-Configuration: CLDC-1.1\n"
				+ "MicroEdition-Profile: MIDP-2.0\n" + extraJadLines);
		out.close();
		Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(),
				"GMIDlet"});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() != null && Display.getDisplay(
						MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen;
			}
		}, 10000);
		screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return current() != null && current() == screen.mainMenuScreen;
			}
		}, 20000);
		return screen;
	}

	static MenuScreen current() {
		return (MenuScreen) get(screen, "currentScreen");
	}

	static void key(int... codes) {
		for (int code : codes)
			screen.keyPressed(code);
	}

	/** Selects the item with the label on the current screen. */
	static void select(String label) {
		MenuScreen menu = current();
		for (int i = 0; i < menu.items.size(); i++)
			if (label.equals(((MenuItem) menu.items.elementAt(i)).getLabel())) {
				menu.selectedIndex = i;
				key(-5);
				return;
			}
		throw new AssertionError("no item " + label + " in " + texts(menu));
	}

	/** The text of the items of a screen, one line each. */
	static String texts(MenuScreen menu) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < menu.items.size(); i++) {
			text.append(((MenuItem) menu.items.elementAt(i)).getLabel()).append('\n');
		}
		return text.toString();
	}

	static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	static Object get(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner instanceof Class ? null : owner, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static GameEngine engine() {
		return (GameEngine) get(screen, "gameView");
	}

	static Sprite player() {
		return (Sprite) get(engine(), "player");
	}

	/**
	 * Picks a level on the current screen and waits until its start script is done.
	 */
	static void play(String level) throws Exception {
		select(level);
		started();
	}

	/** Waits until the level that is starting shows its start message, and ends its script. */
	static void started() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return engine() != null && get(engine(), "messages") != null;
			}
		}, 10000);
		key(53);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !GameEngine.isScriptRunning(GameEngine.scripts[0]);
			}
		}, 10000);
	}

	/** Ends a running level and shows the main menu. */
	static void mainMenu() {
		if (engine() != null) {
			key(-6);
			select("Quit");
		}
		screen.setScreen(screen.mainMenuScreen);
	}

	/** Picks an item of the Game menu, from the main menu. */
	static void gameMenu(String item) {
		screen.setScreen(screen.mainMenuScreen);
		select("Game");
		select(item);
	}

	/** Puts the player at a map position, standing still. */
	static void place(Sprite player, int x, int y) {
		player.dx = 0;
		player.dy = 0;
		player.x = x;
		player.y = y;
	}

	/** Puts the player, on its last hit, onto the hurting cells and waits for the result page. */
	static MenuScreen lose() throws Exception {
		player().energy = 1;
		place(player(), 232, 110);
		return result();
	}

	/** Moves the player onto the exit and waits for the result page. */
	static MenuScreen win() throws Exception {
		place(player(), 345, 265);
		return result();
	}

	private static MenuScreen result() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return engine() == null && current().rightCommand != null;
			}
		}, 10000);
		return current();
	}
}
