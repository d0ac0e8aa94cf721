/*
 * Plays the built-in Harbour level through emulated keys and by setting engine fields directly,
 * then checks what the game does. Before each test the main menu starts Harbour afresh, and the
 * loading bar must reach 100 with screenState 1. Every test thus begins at the level start with
 * the start script's extras given. Changes show up asynchronously, so most checks go through
 * waitFor, which polls for up to 10 s and names the awaited event on timeout. Positions are pixels
 * and map cells are 16 pixels wide, as the wall, hazard and gate checks bear out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing the built-in levels in the headless emulator.
 */
public class PlayTest {
	static GameScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		screen = Emulator.start("");
	}

	/** Starts the built-in level from the main menu and waits until its start script is done. */
	@Before
	public void playFirstLevel() throws Exception {
		Emulator.mainMenu();
		Emulator.select("Play");
		assertEquals("Harbour\nMore\n", Emulator.texts(Emulator.current()));
		Emulator.play("Harbour");
		assertSame("the loading bar", screen.progressBar, Emulator.current().items.elementAt(1));
		assertEquals(1, state());
		assertEquals(100, ((byte[]) screen.progressBar.data)[0]);
	}

	static GameEngine engine() {
		return Emulator.engine();
	}

	static Sprite player() {
		return Emulator.player();
	}

	static int state() {
		// Reads the private screenState by reflection; the setup and resume checks expect 1 while
		// a level runs.
		return (Integer) Emulator.get(screen, "screenState");
	}

	static Object get(Object owner, String name) {
		return Emulator.get(owner, name);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		try {
			Emulator.waitFor(condition, 10000);
		} catch (AssertionError e) {
			throw new AssertionError("waiting for " + what);
		}
	}

	@Test
	public void startScriptShowsItsMessagePansAndGivesItsExtras() {
		Sprite player = player();
		// lives +3 on 9, tool 1's ammo +2 on 5, score +10, actor 3 spawned
		assertEquals(12, player.energy);
		assertEquals(7, ((byte[]) Emulator.get(GameEngine.class, "weaponAmmo"))[1]);
		assertEquals(10L, get(engine(), "score"));
		assertTrue(((Sprite[]) get(engine(), "actors"))[3].isBusy());
		assertFalse((Boolean) get(engine(), "inputLocked"));
		assertTrue((Boolean) get(engine(), "cameraFollows"));
	}

	@Test
	public void keysMoveFireAndChangeTools() throws Exception {
		final Sprite player = player();
		// 56, the 8 key, should give a downward speed of 1 and carry the player past y 45.
		Emulator.place(player, 40, 40);
		int y = player.y;
		Emulator.key(56);
		waitFor("the player to move down", new Callable<Boolean>() {
			public Boolean call() {
				return player.y > 45;
			}
		});
		assertEquals(1, player.dy);
		assertTrue(player.y > y);
		Emulator.key(48);
		waitFor("the speed to wear off", new Callable<Boolean>() {
			public Boolean call() {
				return player.dy == 0;
			}
		});
		Emulator.key(53);
		waitFor("a shot", new Callable<Boolean>() {
			public Boolean call() {
				return player.shot != null;
			}
		});
		assertEquals("tool 0 has unlimited ammo", -1, player.ammo);
		// 35, the # key, selects the next tool; tool 1 holds the level's 5 plus the start script's
		// 2.
		Emulator.key(35);
		waitFor("tool 1", new Callable<Boolean>() {
			public Boolean call() {
				return player.weapon == 1;
			}
		});
		assertEquals(7, player.ammo);
		Thread.sleep(600);
		Emulator.key(53);
		waitFor("the ammo to fall", new Callable<Boolean>() {
			public Boolean call() {
				return player.ammo == 6;
			}
		});
	}

	@Test
	public void wallsStopTheHazardHurtsAndALostLifeRespawns() throws Exception {
		final Sprite player = player();
		// a wall is at column 8, rows 3 to 6
		Emulator.place(player, 120, 72);
		// 54, the 6 key, pushes right from x 120. The wall begins at 8 × 16 = 128, so x, taken as
		// the centre, may reach at most 128 less half the width.
		Emulator.key(54, 54);
		Thread.sleep(800);
		assertTrue("stopped before the wall: " + player.x, player.x <= 128 - player.width / 2);
		// the hazard covers columns 14 and 15, rows 6 and 7
		Emulator.place(player, 232, 110);
		waitFor("the hazard to take a life", new Callable<Boolean>() {
			public Boolean call() {
				return player.energy == 11;
			}
		});
		assertFalse("11 is not a multiple of 3: no lost life", ((Layer) get(engine(), "lostLifeEffect")).active);
		// From 10 one hit gives 9, a multiple of 3, which costs a life and respawns the player at
		// 40, 40.
		player.energy = 10;
		Emulator.place(player, 232, 110);
		waitFor("the lost life", new Callable<Boolean>() {
			public Boolean call() {
				return player.energy == 9;
			}
		});
		waitFor("the respawn", new Callable<Boolean>() {
			public Boolean call() {
				return player.active && player.x == 40;
			}
		});
		assertEquals(40, player.y);
	}

	@Test
	public void reachingTheExitShowsTheStatisticsAndContinuePlaysTheNextLevel() throws Exception {
		MenuScreen stats = Emulator.win();
		String text = Emulator.texts(stats);
		assertTrue(text, text.startsWith("Harbour:\nLevel 0\nWon\nScore: "));
		long score = Long.parseLong(text.split("\n")[3].substring(7));
		assertTrue("the time bonus is added: " + score, score > 1000);
		assertTrue(text, text.contains("Removed: 0\nTime: 0:"));
		assertEquals("Continue", stats.leftCommand.getLabel());
		assertEquals("Save", stats.rightCommand.getLabel());
		Emulator.key(-6);
		waitFor("level 1", new Callable<Boolean>() {
			public Boolean call() {
				return engine() != null && get(engine(), "messages") != null;
			}
		});
		// Continue goes on to level 1 and carries the whole score, bonus included.
		assertEquals(1, get(engine(), "levelId"));
		assertEquals(score, get(engine(), "score"));
	}

	@Test
	public void losingEveryLifeEndsTheLevelAsLost() throws Exception {
		Emulator.lose();
		// the score ranks, so the high-score table follows, with the statistics a link away
		MenuScreen scores = Emulator.current();
		assertTrue(Emulator.texts(scores).startsWith("1:  "));
		// The left command's data is an array whose element 1 is the statistics page.
		MenuScreen stats = (MenuScreen) ((Object[]) scores.leftCommand.data)[1];
		assertTrue(Emulator.texts(stats).contains("\nLost\n"));
	}

	@Test
	public void pauseMenuStopsTheClockAndResumes() throws Exception {
		GameEngine engine = engine();
		Emulator.key(-6);
		assertSame(screen.pauseMenuScreen, Emulator.current());
		assertEquals("Restart\nSettings\nHelp\nQuit\n", Emulator.texts(screen.pauseMenuScreen));
		assertTrue((Boolean) get(engine, "paused"));
		// startTime moves forward by the paused time, so 500 ms in the menu must add at least 400.
		int startTime = (Integer) get(engine, "startTime");
		Thread.sleep(500);
		Emulator.key(-7);
		assertEquals(1, state());
		assertFalse((Boolean) get(engine, "paused"));
		assertTrue("paused time is taken out",
				(Integer) get(engine, "startTime") >= startTime + 400);
		// hiding the app pauses, and the menu brings it back
		screen.hideNotify();
		assertTrue((Boolean) get(engine, "paused"));
		assertSame(screen.pauseMenuScreen, Emulator.current());
		Emulator.select("Restart");
		waitFor("the restarted level", new Callable<Boolean>() {
			public Boolean call() {
				return engine() != null && get(engine(), "messages") != null;
			}
		});
		Emulator.key(-6);
		Emulator.select("Quit");
		assertNull(engine());
		assertSame(screen.mainMenuScreen, Emulator.current());
	}

	@Test
	public void aScriptWaitsThenRepeatsUpToItsLimit() {
		GameEngine engine = engine();
		// The level is paused and the test steps the script itself, one runScript call per frame.
		Emulator.key(-6);
		long score = (Long) get(engine, "score");
		// repeat twice: add 5 to the score, then wait one frame
		GameEngine.scripts[2] = new short[] {0, 0, 0, 2, 13, 1, 5};
		GameEngine.startScript(2, null);
		// Added score per frame: 5, then the wait, then the second 5. After that both repeats are
		// spent and nothing more comes.
		int[] expected = {5, 5, 10, 10, 10, 10};
		for (int i = 0; i < expected.length; i++) {
			engine.runScript(2);
			assertEquals("frame " + i, score + expected[i], get(engine, "score"));
		}
		assertFalse(GameEngine.isScriptRunning(GameEngine.scripts[2]));
	}

	@Test
	public void toolsCycleWithWrapAndAnEmptyToolFallsBackWithout() throws Exception {
		final Sprite player = player();
		byte[] ammo = (byte[]) Emulator.get(GameEngine.class, "weaponAmmo");
		// With tool 1 empty, # finds no other tool with ammo and wraps round to tool 0.
		ammo[1] = 0;
		Emulator.key(35);
		Thread.sleep(300);
		assertEquals("no other tool has ammo: the wrap comes back to tool 0", 0, player.weapon);
		ammo[1] = 1;
		// 42, the * key, steps backwards from tool 0 round to tool 1, which now holds one shot.
		Emulator.key(42);
		waitFor("backwards round to tool 1", new Callable<Boolean>() {
			public Boolean call() {
				return player.weapon == 1;
			}
		});
		Thread.sleep(600);
		// That shot empties tool 1, which then gives way to tool 0.
		Emulator.key(53);
		waitFor("the empty tool to give way to tool 0", new Callable<Boolean>() {
			public Boolean call() {
				return player.weapon == 0;
			}
		});
		assertEquals(0, ((byte[]) Emulator.get(GameEngine.class, "weaponAmmo"))[1]);
	}

	@Test
	public void touchingTheSwitchChangesCellsWithTheExtraEffect() throws Exception {
		// The 4 by 4 probe at 296, 168 lies in column 18, row 10, on the gate.
		final TileMap map = (TileMap) get(engine(), "map");
		Layer probe = new Layer();
		probe.width = 4;
		probe.height = 4;
		probe.x = 296;
		probe.y = 168;
		assertEquals("the gate is shut", 1, map.collide(probe, true));
		// Placing the player at 72, 40 touches the switch.
		Emulator.place(player(), 72, 40);
		waitFor("the extra effect", new Callable<Boolean>() {
			public Boolean call() {
				return GameEngine.extraTile.active;
			}
		});
		final Layer gate = probe;
		waitFor("the gate to open", new Callable<Boolean>() {
			public Boolean call() {
				return map.collide(gate, true) == 0;
			}
		});
		waitFor("the effect to play once and end", new Callable<Boolean>() {
			public Boolean call() {
				return !GameEngine.extraTile.active;
			}
		});
	}

	@Test
	public void mapCellsReportWallsAndHurtingCells() {
		TileMap map = (TileMap) get(engine(), "map");
		Layer probe = new Layer();
		probe.width = 4;
		probe.height = 4;
		probe.x = 136;
		probe.y = 72;
		// A wall cell at column 8, row 4 gives 1, the hazard at column 14, row 6 gives 2, and open
		// floor at column 2 gives 0.
		assertEquals(1, map.collide(probe, true));
		probe.x = 232;
		probe.y = 104;
		assertEquals(2, map.collide(probe, true));
		probe.x = 40;
		assertEquals(0, map.collide(probe, true));
	}

	@Test
	public void fallingOffTheBottomTakesTheRestOfTheLife() throws Exception {
		final Sprite player = player();
		// Falling off from 11 drops energy to 9, the next multiple of 3 below, not by one point.
		player.energy = 11;
		Emulator.place(player, 100, 400);
		waitFor("the life to go", new Callable<Boolean>() {
			public Boolean call() {
				return player.energy == 9;
			}
		});
	}

	@Test
	public void aRemovedActorLetsTheNextWaitingActorIn() throws Exception {
		final Sprite[] actors = (Sprite[]) get(engine(), "actors");
		assertFalse("actor 2 waits: two are in play at most", actors[2].isBusy());
		Sprite player = player();
		// A long invulnerability keeps the player unhurt by contact, and moving startTime back
		// 300000 ms puts the level five minutes in.
		Emulator.set(engine(), "invulnerableTicks", 1000);
		Emulator.set(engine(), "startTime", GameEngine.now - 300000);
		for (int i = 0; i < 2; i++) {
			final Sprite actor = actors[i];
			// Each of the two actors in play gets 1 energy, stops and sits on the player, so
			// contact removes it.
			actor.energy = 1;
			actor.target = null;
			actor.dx = 0;
			actor.dy = 0;
			actor.x = player.x;
			actor.y = player.y;
			waitFor("actor " + i + " to go", new Callable<Boolean>() {
				public Boolean call() {
					return !actor.active;
				}
			});
		}
		waitFor("actor 2 to come in", new Callable<Boolean>() {
			public Boolean call() {
				return actors[2].isBusy() && actors[2].active;
			}
		});
		// There is one timed record per removal, so two are expected.
		assertTrue("the removal time is recorded", (Integer) get(engine(), "recordCount") == 2);
		Emulator.win();
		// five minutes in, each record's high byte is 1, after the level time in bytes 6-7
		assertTrue(GameEngine.saveData[8] == 1 && GameEngine.saveData[10] == 1);
	}

	@Test
	public void anActorInRangeChasesAndHurtsOnContact() throws Exception {
		final Sprite player = player();
		final Sprite actor = ((Sprite[]) get(engine(), "actors"))[0];
		actor.energy = 100;
		// Actor 0 gets 100 energy so contact does not remove it. The player waits 60 pixels below,
		// so chasing shows as a positive dy.
		Emulator.place(player, actor.x, actor.y + 60);
		final int energy = player.energy;
		waitFor("the actor to reach the player", new Callable<Boolean>() {
			public Boolean call() {
				return player.energy < energy;
			}
		});
		assertTrue("it moved toward the player", actor.dy > 0);
		assertTrue("contact costs the actor energy", actor.energy < 100);
	}
}
