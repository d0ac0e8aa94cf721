/*
 * Saves games into slots and ranks scores in the local five-place table, then reads both back,
 * partly through a second GameScreen that reads them as a new start would. One screen is shared by
 * the class, and each test begins at the main menu. Tests that need an empty table put in new
 * score and name arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saved games and local high scores in the headless emulator.
 */
public class SavesTest {
	static GameScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		screen = Emulator.start("");
	}

	@Before
	public void mainMenu() {
		Emulator.mainMenu();
	}

	/** Wins the first level and saves the game in a slot; returns the saved score. */
	static long winAndSave(int slot) throws Exception {
		Emulator.select("Play");
		Emulator.play("Harbour");
		MenuScreen stats = Emulator.win();
		// The right soft key, Save, opens the five-slot list; 5 picks the slot, and the statistics
		// page comes back with Main menu in Save's place.
		Emulator.key(-7);
		MenuScreen slots = Emulator.current();
		assertEquals(5, slots.items.size());
		assertEquals(slot + ": empty", ((MenuItem) slots.items.elementAt(slot)).getLabel());
		slots.selectedIndex = slot;
		Emulator.key(53);
		assertSame(stats, Emulator.current());
		assertEquals("Main menu", stats.rightCommand.getLabel());
		return screen.lastScore;
	}

	@Test
	public void aSavedGameLoadsAtItsLevelWithItsScoreAndEnergy() throws Exception {
		long score = winAndSave(2);
		int energy = screen.lastEnergy;
		Emulator.key(-7);
		Emulator.select("Load");
		MenuScreen slots = Emulator.current();
		// The filled slot shows level 1, the one after the won level, and the saved score.
		assertEquals("0: empty\n1: empty\n2: l1 " + score + "\n3: empty\n4: empty\n",
				Emulator.texts(slots));
		assertEquals("empty slots cannot be picked", 2, slots.selectedIndex);
		Emulator.key(-1);
		assertEquals(2, slots.selectedIndex);
		Emulator.play("2: l1 " + score);
		assertEquals(1, Emulator.get(Emulator.engine(), "levelId"));
		// Level 1's start script adds 10 to the score and 3 to the energy.
		assertEquals(score + 10, Emulator.get(Emulator.engine(), "score"));
		assertEquals("the start script adds 3", energy + 3, Emulator.player().energy);
	}

	@Test
	public void slotsAndScoresSurviveARestart() throws Exception {
		long score = winAndSave(4);
		// 0 is the top place; saveProgress writes the profile that the new screen reads.
		assertEquals(0, screen.insertHighScore(score));
		screen.saveProgress();
		// a second screen reads the profile as a new start does
		GameScreen restarted = new GameScreen(screen.midlet);
		restarted.run();
		try {
			assertTrue(Emulator.texts(restarted.buildSlotList(true)).endsWith("4: l1 " + score + "\n"));
			assertEquals("1:  " + score + "\n", Emulator.texts(restarted.buildScoresScreen(-1)));
		} finally {
			MenuScreen.canvas = screen;
			Display.getDisplay(screen.midlet).setCurrent(screen);
		}
	}

	@Test
	public void highScoresKeepTheTopFiveBestFirstWithTiesBelow() {
		Emulator.set(screen, "highScores", new long[5]);
		Emulator.set(screen, "highScoreNames", new String[5]);
		// 0 does not enter; 50 and then 70 take the top; a second 50 goes below the first, at 2;
		// 10 goes to 3. After 90 takes the top the table is 90, 70, 50, 50, 10; another 10 cannot
		// beat the fifth, and 20 replaces it at 4.
		assertEquals(-1, screen.insertHighScore(0));
		assertEquals(0, screen.insertHighScore(50));
		assertEquals(0, screen.insertHighScore(70));
		assertEquals("a tie goes below", 2, screen.insertHighScore(50));
		assertEquals(3, screen.insertHighScore(10));
		assertEquals(0, screen.insertHighScore(90));
		assertEquals("not above the fifth", -1, screen.insertHighScore(10));
		assertEquals(4, screen.insertHighScore(20));
		// Row 4 is marked, so it is drawn white and the others light grey.
		MenuScreen table = screen.buildScoresScreen(4);
		assertEquals("1:  90\n2:  70\n3:  50\n4:  50\n5:  20\n", Emulator.texts(table));
		assertEquals("the new line stands out", 0xffffff,
				((MenuItem) table.items.elementAt(4)).color);
		assertEquals(0xd3d3d3, ((MenuItem) table.items.elementAt(3)).color);
	}

	@Test
	public void aRankingLostGameEntersTheTableAndOptionsResetIt() throws Exception {
		Emulator.set(screen, "highScores", new long[5]);
		Emulator.set(screen, "highScoreNames", new String[5]);
		Emulator.select("Play");
		Emulator.play("Harbour");
		Emulator.lose();
		// The lost game's 10, from the start script, enters the empty table at the top and is
		// shown at once.
		assertEquals("1:  10\n", Emulator.texts(Emulator.current()));
		Emulator.gameMenu("Scores");
		MenuScreen game = Emulator.current().parent;
		assertEquals("1:  10\n", Emulator.texts(Emulator.current()));
		Emulator.key(-7);
		Emulator.select("Options");
		// The right soft key declines the reset and the left one confirms it; both return to the
		// Game menu.
		assertEquals("Reset the scores?\n", Emulator.texts(Emulator.current()));
		Emulator.key(-7);
		assertSame(game, Emulator.current());
		Emulator.select("Options");
		Emulator.key(-6);
		assertSame(game, Emulator.current());
		Emulator.select("Scores");
		assertEquals("No scores\n", Emulator.texts(Emulator.current()));
	}
}
