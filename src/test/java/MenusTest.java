/*
 * Drives the main menu, text pages and settings with emulated keys, then checks the texts,
 * selections and option flags shown. One GameScreen serves the whole class, so before each test
 * the main menu is put back with the cursor at the top. The negative codes act as arrows and soft
 * keys, as the test messages bear out. 50, 53 and 56 are the number keys 2, 5 and 8, used as up,
 * pick and down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start, menus, text pages and settings in the headless emulator.
 */
public class MenusTest {
	static GameScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		screen = Emulator.start("");
	}

	@Before
	public void mainMenu() {
		screen.setScreen(screen.mainMenuScreen);
		screen.mainMenuScreen.selectedIndex = 0;
	}

	@Test
	public void startShowsTheMainMenuAfterLoading() {
		assertEquals("Play\nLoad\nGame\nSettings\nHelp\nAbout\nExit\n",
				Emulator.texts(screen.mainMenuScreen));
		assertEquals(100, ((byte[]) screen.progressBar.data)[0]);
		assertNotNull(MenuScreen.background);
		assertNull("the splash is dropped", GMIDlet.images[1]);
	}

	@Test
	public void keysMoveTheSelectionPickAndGoBack() {
		MenuScreen menu = screen.mainMenuScreen;
		Emulator.key(-1);
		assertEquals("the top stays", 0, menu.selectedIndex);
		// Down, 8 and down step from Play at 0 to Settings at 3; 2 then goes up to Game and 5
		// opens it.
		Emulator.key(-2, 56, -2);
		assertEquals("Settings", ((MenuItem) menu.items.elementAt(menu.selectedIndex)).getLabel());
		Emulator.key(50);
		Emulator.key(53);
		MenuScreen game = Emulator.current();
		assertTrue(Emulator.texts(game).startsWith("Scores\nTop scores\n"));
		// the right soft key is a link back
		Emulator.key(-7);
		assertSame(menu, Emulator.current());
	}

	@Test
	public void helpAboutAndStoryShowTheirTextAndGoBack() {
		Emulator.select("Help");
		MenuScreen help = Emulator.current();
		assertTrue(Emulator.texts(help).startsWith("Arrows or 2, 4, 6, 8 move;"));
		Emulator.key(-2, -2);
		// Each down press scrolls by one line height.
		assertEquals("down scrolls two lines", 2 * help.lineHeight, Emulator.get(help, "scroll"));
		Emulator.key(-1, -1, -1);
		assertEquals("up stops at the top", 0, Emulator.get(help, "scroll"));
		Emulator.key(-7);
		assertSame(screen.mainMenuScreen, Emulator.current());
		Emulator.select("About");
		assertTrue(Emulator.texts(Emulator.current()).endsWith("\nVersion: 1.0.0\n"));
		Emulator.key(-7);
		Emulator.select("Game");
		MenuScreen game = Emulator.current();
		Emulator.select("Help");
		assertTrue(Emulator.texts(Emulator.current()).startsWith("Deep under the sea,"));
		Emulator.key(-7);
		assertSame(game, Emulator.current());
	}

	@Test
	public void settingsSkipLabelsAndWrapTheirChoices() {
		Emulator.select("Settings");
		MenuScreen settings = Emulator.current();
		assertEquals("Vibration\n< Off >\nSound\n< Off >\nMusic\n< Off >\nEffects\n< Off >\n",
				Emulator.texts(settings));
		// The cursor opens on the first choice row, index 1, not on a label.
		assertEquals(1, settings.selectedIndex);
		Emulator.key(-2);
		assertEquals("the label is skipped", 3, settings.selectedIndex);
		// Left on the Sound row sets flag 1, a second left clears it, and right sets it again.
		Emulator.key(-3);
		assertTrue("left from Off wraps to On", GMIDlet.isOptionSet(1));
		Emulator.key(-3);
		assertFalse(GMIDlet.isOptionSet(1));
		Emulator.key(-4);
		assertTrue(GMIDlet.isOptionSet(1));
		Emulator.key(-7);
		assertSame(screen.mainMenuScreen, Emulator.current());
	}

	@Test
	public void confirmedSettingsSurviveARestart() throws Exception {
		GMIDlet.options = 0;
		Emulator.select("Settings");
		// Right on Vibration, three downs to Effects, then right again: flags 16 and 8 must now be
		// set.
		Emulator.key(-4, -2, -2, -2, -4);
		assertTrue(GMIDlet.isOptionSet(16));
		assertTrue(GMIDlet.isOptionSet(8));
		Emulator.key(-7);
		// With the flags cleared in memory, only what the new screen reads back can set them.
		GMIDlet.options = 0;
		// a second screen reads the profile as a new start does
		GameScreen restarted = new GameScreen(screen.midlet);
		restarted.run();
		try {
			assertTrue(GMIDlet.isOptionSet(16));
			assertTrue(GMIDlet.isOptionSet(8));
			assertFalse(GMIDlet.isOptionSet(1));
		} finally {
			// The shared screen goes back in as canvas and display for later tests.
			MenuScreen.canvas = screen;
			Display.getDisplay(screen.midlet).setCurrent(screen);
		}
	}
}
