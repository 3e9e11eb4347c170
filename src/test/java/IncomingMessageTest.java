/*
 * Sends two server messages, then tracks the unread total: key 5 opens the group chat and clears
 * its one unread, a further message to that open chat adds none, and onMessagesTapped opens the
 * other chat, then with nothing left shows an alert.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** A message from the server counts as unread until its chat is opened. */
public class IncomingMessageTest extends Phone {
	@Test
	public void messageCountsUntilKey5OpensItsChat() {
		serverIn.println("13800000002 在吗");
		serverIn.println("10001 开会");
		await(() -> ChatHandler.unreadCount == 2);
		assertEquals(2, MMIDlet.thirdTabPage.getItemCount());
		key('5');
		ChatHandler group = chat("同学群");
		assertEquals("开会", ((StringItem) group.get(0)).getText());
		assertEquals(1, ChatHandler.unreadCount);
		serverIn.println("10001 现在");
		await(() -> group.size() == 3);
		assertEquals(1, ChatHandler.unreadCount);

		serially(midlet::onMessagesTapped);
		chat("李四");
		assertEquals(0, ChatHandler.unreadCount);
		serially(midlet::onMessagesTapped);
		alert();
	}
}
