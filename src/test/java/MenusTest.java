import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start, menus, text pages and settings (J1-J4) in the headless emulator.
 */
public class MenusTest {
	static GameScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		screen = Emulator.start("");
	}

	@Test
	public void startShowsTheMainMenuAfterLoading() {
		assertEquals("Play\nLoad\nGame\nSettings\nHelp\nAbout\nExit\n",
				Emulator.texts(screen.levelListScreen));
		assertEquals(100, ((byte[]) screen.progressBar.data)[0]);
		assertNotNull(MenuScreen.background);
		assertNull("the splash is dropped", GMIDlet.images[1]);
	}
}
