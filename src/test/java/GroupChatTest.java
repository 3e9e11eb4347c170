import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** A group row on tab 2 opens its chat; a group message lands in its chat on tab 3. */
public class GroupChatTest extends Phone {
	@Test
	public void groupChatsOpenFromTab2AndTab3() throws Exception {
		key(Canvas.RIGHT, 1);
		key(Canvas.DOWN, 1);
		key(Canvas.FIRE, 1);
		ChatHandler chat = chat("同事群");
		ChatTest.send(chat, "大家好");
		expectServer("13800000000: MSG 10002 大家好");
		back(chat);

		serverIn.println("10001 开会");
		await(() -> ChatHandler.unreadCount == 1);
		key(Canvas.RIGHT, 1);
		key(Canvas.DOWN, 1);
		key(Canvas.FIRE, 1);
		ChatHandler group = chat("同学群");
		assertEquals("开会", ((StringItem) group.get(0)).getText());
		assertEquals(0, ChatHandler.unreadCount);
	}
}
