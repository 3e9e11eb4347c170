/*
 * send puts text into the chat's last item, its input field, and runs the send command on the
 * event thread. After two FIRE presses the test expects 张三's chat, then checks that an empty send
 * adds nothing, that the server logs the real line, and that its echo becomes item 0 and the
 * active chat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** FIRE on a contact row opens its chat; 发送 sends text, but no empty text, to the server. */
public class ChatTest extends Phone {
	static void send(ChatHandler chat, String text) {
		((TextField) chat.get(chat.size() - 1)).setString(text);
		serially(() -> chat.commandAction(ChatHandler.sendCommand, chat));
	}

	@Test
	public void contactChatSendsNonEmptyTextToTheServer() throws Exception {
		expectServer("logged in");
		key(Canvas.FIRE, 2);
		ChatHandler chat = chat("张三");
		send(chat, "");
		assertEquals(1, chat.size());
		send(chat, "你好");
		assertEquals("13800000000: MSG 13800000001 你好", serverOut.poll(15, TimeUnit.SECONDS));
		assertEquals("你好", ((StringItem) chat.get(0)).getText());
		assertSame(MMIDlet.getActiveChat(), chat);
		back(chat);
	}
}
