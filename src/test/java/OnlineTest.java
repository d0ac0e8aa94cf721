/*
 * Plays accounts, score sending, score tables and level downloads against a local HTTP score
 * service, which ScoreServer starts with levels from stubs/levels. The game starts once with a
 * HiScore line pointing at a free port. Each test gets a new service on that port, stopped
 * afterwards. Requests finish in the background, so a test triggers one through the menus and then
 * calls answer, which waits until the Please wait page is gone and returns the screen that
 * replaced it. The last two tests call the level cache and the byte coding directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Online play against the score service stand-in, in the headless emulator.
 */
public class OnlineTest {
	static GameScreen screen;
	static int port;
	HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 makes the system pick a free port; the socket is closed so the service
		// can bind it, and the number is kept for every restart.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		screen = Emulator.start("HiScore: http://localhost:" + port + "/score\n");
	}

	/** A new stand-in, with nothing kept, for each test. */
	@Before
	public void freshService() throws Exception {
		server = ScoreServer.start(port, new File("stubs/levels"));
		Emulator.mainMenu();
	}

	@After
	public void stopService() {
		server.stop(0);
	}

	/** Waits for the answer to the request that the screen shows as running. */
	static MenuScreen answer() throws Exception {
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !Emulator.texts(Emulator.current()).startsWith("Please wait");
			}
		}, 10000);
		return Emulator.current();
	}

	static String text() {
		return Emulator.texts(Emulator.current());
	}

	/** Fills the login form of the Game menu and sends it. */
	static MenuScreen login(String name, String password) throws Exception {
		Emulator.gameMenu("Account");
		MenuScreen form = Emulator.current();
		// Items 1 and 3 hold the name and password buffers; each is emptied before the new text
		// goes in.
		StringBuffer nameText = (StringBuffer) ((MenuItem) form.items.elementAt(1)).data;
		nameText.setLength(0);
		nameText.append(name);
		StringBuffer passwordText = (StringBuffer) ((MenuItem) form.items.elementAt(3)).data;
		passwordText.setLength(0);
		passwordText.append(password);
		assertEquals("the password is masked", 2, ((MenuItem) form.items.elementAt(3)).inputMode);
		Emulator.select("Send");
		return answer();
	}

	@Test
	public void aNewNameRegistersAndAWrongPasswordIsRefused() throws Exception {
		// A stored score of 5 with no name, plus an empty player name, lets the test see
		// registration hand the new name to that score.
		long[] scores = (long[]) Emulator.get(screen, "highScores");
		scores[0] = 5;
		String[] names = (String[]) Emulator.get(screen, "highScoreNames");
		names[0] = "";
		Emulator.set(screen, "playerName", "");
		login("ann", "pw");
		assertTrue(text(), text().startsWith("Account ann made. Your code: "));
		// The left soft key leads from the code message to the code entry page, and pressing it
		// there ends on the registered page.
		Emulator.key(-6);
		assertTrue(text().startsWith("Enter the code of your account"));
		Emulator.key(-6);
		assertEquals("Registered as ann\n", text());
		assertEquals("ann", Emulator.get(screen, "playerName"));
		assertEquals("the unnamed score takes the name", "ann", names[0]);
		assertFalse("".equals(screen.sessionToken));
		login("ann", "wrong");
		assertEquals("Wrong name or password\n", text());
		assertEquals("Retry", Emulator.current().leftCommand.getLabel());
		Emulator.key(-6);
		assertTrue(text().startsWith("Name\nann\nPassword\n"));
	}

	@Test
	public void aGuestAccountIsSavedAndRenamedWithTheSavedAccountRequest() throws Exception {
		// An empty name and password make a guest account, after which the saved-account request
		// asks for a real name.
		login("", "");
		assertTrue(text(), text().startsWith("Account guest"));
		Emulator.key(-6, -6);
		assertTrue(text().startsWith("Choose a name and password for guest"));
		assertTrue((Boolean) Emulator.get(screen, "accountSaved"));
		Emulator.key(-6);
		MenuScreen form = Emulator.current();
		((StringBuffer) ((MenuItem) form.items.elementAt(1)).data).setLength(0);
		((StringBuffer) ((MenuItem) form.items.elementAt(1)).data).append("bob");
		((StringBuffer) ((MenuItem) form.items.elementAt(3)).data).append("pw");
		Emulator.select("Send");
		assertTrue(Emulator.texts(answer()).startsWith("Account bob made."));
		Emulator.key(-6);
		assertEquals("Registered as bob\n", text());
		assertEquals("bob", Emulator.get(screen, "playerName"));
	}

	@Test
	public void anEnteredCodeIsCheckedAndAWrongOneAskedAgain() throws Exception {
		login("cy", "pw");
		// indexOf finds "code: ", and adding 6 and 10 cuts out the four characters after it.
		String code = text().substring(text().indexOf("code: ") + 6, text().indexOf("code: ") + 10);
		Emulator.key(-6);
		MenuScreen codePage = Emulator.current();
		StringBuffer entered = (StringBuffer) ((MenuItem) codePage.items.elementAt(1)).data;
		assertEquals(4, ((MenuItem) codePage.items.elementAt(1)).inputMode);
		// A single 0 cannot match a four-character code, so this send must fail.
		entered.append("0");
		Emulator.select("Send");
		assertTrue(answer() != codePage);
		assertTrue(text(), text().startsWith("Wrong code\n"));
		// The wrong-code answer is a new page, so its own buffer is fetched before the real code
		// goes in.
		entered = (StringBuffer) ((MenuItem) Emulator.current().items.elementAt(1)).data;
		entered.append(code);
		Emulator.select("Send");
		answer();
		assertEquals("Account confirmed\n", text());
	}

	@Test
	public void levelsAreBrowsedDownloadedCachedAndPlayed() throws Exception {
		Emulator.select("Play");
		MenuScreen play = Emulator.current();
		Emulator.select("More");
		// sea opens its own list holding Wreck; each back press requests the list one level up
		// again, hence the answer calls.
		assertEquals("sea\nReef\n", Emulator.texts(answer()));
		Emulator.select("sea");
		assertEquals("Wreck\n", Emulator.texts(answer()));
		Emulator.key(-7);
		assertEquals("sea\nReef\n", Emulator.texts(answer()));
		Emulator.key(-7);
		assertEquals("Harbour\nMore\n", text());
		Emulator.select("More");
		answer();
		// Reef is downloaded and stored; OK starts it, and Restart on its result page plays it
		// again in game mode 2.
		Emulator.select("Reef");
		assertEquals("Level saved\n", Emulator.texts(answer()));
		assertEquals("OK", Emulator.current().leftCommand.getLabel());
		Emulator.key(-6);
		Emulator.started();
		MenuScreen result = Emulator.win();
		assertEquals("Reef:", Emulator.texts(result).substring(0, 5));
		assertEquals("Restart", result.leftCommand.getLabel());
		assertEquals("Main menu", result.rightCommand.getLabel());
		Emulator.key(-6);
		Emulator.started();
		assertEquals(2, GameScreen.gameMode);
		assertEquals("Reef:", Emulator.texts(Emulator.win()).substring(0, 5));
		Emulator.key(-7);
		Emulator.select("Play");
		assertEquals("Harbour\nReef\nMore\n", text());
		Emulator.play("Harbour");
		assertEquals("Harbour:", Emulator.texts(Emulator.win()).substring(0, 8));
	}

	@Test
	public void aSentScoreIsAnsweredWithAChoiceFormOrAMessage() throws Exception {
		// An empty table lets the lost game's score rank, so its page offers Send score.
		Emulator.set(screen, "highScores", new long[5]);
		Emulator.select("Play");
		Emulator.play("Harbour");
		Emulator.lose();
		assertEquals("Send score", Emulator.current().rightCommand.getLabel());
		Emulator.key(-7);
		assertEquals("Score 10 received. Rank:\n< Today >\nOK\n", Emulator.texts(answer()));
		Emulator.key(-4);
		Emulator.select("OK");
		assertEquals("Your score is #1 of all time.\n", text());
		Emulator.gameMenu("Send score");
		assertEquals("This score was received already\n", Emulator.texts(answer()));
	}

	@Test
	public void onlineTablesListScoresAndPageByFive() throws Exception {
		Emulator.gameMenu("Top scores");
		assertEquals("No scores\n", Emulator.texts(answer()));
		Emulator.set(screen, "playerName", "dee");
		for (int i = 1; i <= 6; i++) {
			// Each send gets a new score and start time; the test above shows a repeated score
			// refused.
			Emulator.set(screen, "currentScore", 100L * i);
			Emulator.set(screen, "startTime", (long) i);
			Emulator.gameMenu("Send score");
			answer();
		}
		Emulator.gameMenu("Top scores");
		assertEquals("1. dee 600\n2. dee 500\n3. dee 400\n4. dee 300\n5. dee 200\n",
				Emulator.texts(answer()));
		assertEquals("More", Emulator.current().leftCommand.getLabel());
		Emulator.key(-6);
		assertEquals("6. dee 100\n", Emulator.texts(answer()));
		Emulator.gameMenu("My rank");
		assertEquals("1. dee 600\n", Emulator.texts(answer()));
	}

	@Test
	public void aRunningRequestAbortsAndAFailedOneRetries() throws Exception {
		// With the service down, the right soft key pressed half a second in aborts the request
		// and returns to the Game menu.
		server.stop(0);
		Emulator.select("Game");
		MenuScreen game = Emulator.current();
		Emulator.select("Top scores");
		Thread.sleep(500);
		Emulator.key(-7);
		assertSame(game, answer());
		// A failing request is retried for roughly 4 s before the error page, whose left soft key
		// retries once the service is back.
		long begun = System.currentTimeMillis();
		Emulator.select("Top scores");
		assertEquals("No connection\n", Emulator.texts(answer()));
		assertTrue("retried for about 4 s", System.currentTimeMillis() - begun >= 3500);
		server = ScoreServer.start(port, new File("stubs/levels"));
		Emulator.key(-6);
		assertEquals("No scores\n", Emulator.texts(answer()));
		server.stop(0);
		Emulator.mainMenu();
		Emulator.select("Play");
		Emulator.select("More");
		assertEquals("No connection\n", Emulator.texts(answer()));
		server = ScoreServer.start(port, new File("stubs/levels"));
		Emulator.key(-6);
		assertEquals("sea\nReef\n", Emulator.texts(answer()));
	}

	@Test
	public void aRedirectIsFollowedAndFailuresEndOnTheErrorPage() throws Exception {
		// hiscoreUrl is static, so it is set on the class. The root path must reach the scores
		// through a redirect, /none gives a status other than 200, and finally restores the real
		// path.
		Emulator.set(GameScreen.class, "hiscoreUrl", "http://localhost:" + port + "/");
		try {
			Emulator.select("Game");
			Emulator.select("Top scores");
			assertEquals("No scores\n", Emulator.texts(answer()));
			Emulator.set(GameScreen.class, "hiscoreUrl", "http://localhost:" + port + "/none");
			Emulator.key(-7);
			Emulator.select("Top scores");
			assertEquals("not 200", "No connection\n", Emulator.texts(answer()));
		} finally {
			Emulator.set(GameScreen.class, "hiscoreUrl", "http://localhost:" + port + "/score");
		}
		// a request the service does not know is answered with status 300
		Emulator.set(screen, "requestType", 12345);
		// run is called on the test thread, so the request is over when it returns and the page
		// can be read at once.
		screen.run();
		assertEquals("No connection\n", text());
	}

	@Test
	public void theLevelCacheKeepsOneLevelWithItsName() throws Exception {
		// saveLevelRecord is private, so it is reached by reflection and invoked with a null
		// receiver as a static method.
		Method save = GameScreen.class.getDeclaredMethod("saveLevelRecord", String.class,
				byte[].class, byte[].class);
		save.setAccessible(true);
		assertTrue((Boolean) save.invoke(null, "one", new byte[] {1}, new byte[] {2, 3}));
		assertTrue((Boolean) save.invoke(null, "two", new byte[] {4, 5}, new byte[] {6}));
		Object[] saved = GameScreen.loadSavedLevel();
		// The second save replaces the first: the name and first array come from it, and the
		// record stream holds only its second array, 6, then end of data.
		assertEquals("two", saved[0]);
		assertEquals(2, ((byte[]) saved[1]).length);
		DataInputStream data = GameScreen.openLevelRecord();
		assertNotNull(data);
		assertEquals(6, data.read());
		assertEquals(-1, data.read());
	}

	@Test
	public void decodeReversesEncodeForEveryKey() {
		// m takes 55 values from -128 in steps of 7 and n runs from 0 to 7; every byte value must
		// survive encode then decode, 112,640 checks in all.
		for (int m = -128; m < 256; m += 7)
			for (int n = 0; n < 8; n++)
				for (int value = -128; value < 128; value++)
					assertEquals((byte) value, (byte) GameScreen.decodeByte(m, n,
							(byte) GameScreen.encodeByte(m, n, value)));
	}
}
