/*
 * Walks each menu: key -6 leads to the main menu, where 忙碌 must reach the server as STATUS 1 and
 * set only the busy flag, and 消息 with nothing unread gives an alert; key -7 leads to the options
 * or, once a contact row is selected, its menu, which shows the profile alert and opens the chat.
 * 打开 on the second tab opens the group chat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The main menu, the options, the contact menu and the presence choice. */
public class MenuTest extends Phone {
	@Test
	public void menusReachTheirScreensAndAct() throws Exception {
		expectServer("logged in");
		key(-6);
		choose("主菜单", "我的状态");
		choose("我的状态", "忙碌");
		assertEquals("13800000000: STATUS 1", expectServer("STATUS"));
		assertTrue(!midlet.statusFlags[0] && midlet.statusFlags[1]);
		key(-6);
		choose("主菜单", "消息");
		assertEquals("没有新消息", alert().getString());

		key(-7);
		choose("选项", "打开");
		await(() -> canvas.friendsItem.expanded);
		key(-7);
		choose("张三", "查看资料");
		assertTrue(alert().getString().contains("13800000001"));
		key(-7);
		choose("张三", "发送消息");
		back(chat("张三"));

		key(Canvas.DOWN, 2);
		key(-7);
		choose("选项", "主菜单");
		choose("主菜单", "消息");
		alert();
		key(Canvas.DOWN, 2);
		key(Canvas.FIRE, 1);
		key(Canvas.DOWN, 1);
		assertFalse(canvas.friendsItem.expanded);
		key(-7);
		choose("陌生人甲", "查看资料");
		assertTrue(alert().getString().contains("13900000001"));

		key(Canvas.RIGHT, 1);
		key(-7);
		choose("选项", "打开");
		chat("同学群");
	}
}
