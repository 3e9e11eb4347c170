/*
 * Presses key -6, picks 退出 from the main menu, then waits for the server to log the logout and the
 * emulator to drop the MIDlet.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出 closes the connection and ends the MIDlet. */
public class ExitTest extends Phone {
	@Test
	public void exitClosesTheConnectionAndEndsTheMidlet() throws Exception {
		expectServer("logged in");
		key(-6);
		choose("主菜单", "退出");
		expectServer("13800000000 logged out");
		assertFalse(MMIDlet.connection.isConnected());
		await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
