/*
 * Starts the game, picks Exit on the main menu and expects the current MIDlet to stop being a
 * GMIDlet.
 */
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit on the main menu ends the MIDlet.
 */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Emulator.start("");
		Emulator.select("Exit");
		// Exit may finish after select returns, so this polls for up to 5000 ms.
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet);
			}
		}, 5000);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet);
	}
}
