import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class LoadTest extends Phone {
	@Test
	public void startFillsThePagesAndShowsTheMainScreen() throws Exception {
		Phone.expectServer("13800000000 logged in");
		assertFalse(Phone.canvas.hasError);
		assertEquals(10, Phone.midlet.loadProgress);
		assertEquals(4, MMIDlet.friendsPage.getItemCount());
		assertEquals(1, MMIDlet.strangersPage.getItemCount());
		assertEquals(2, MMIDlet.secondTabPage.getItemCount());
		assertEquals("同学群", MMIDlet.secondTabPage.getSelectedEntry().group.name);
		assertTrue(MMIDlet.connection.isConnected());
		assertSame(Phone.canvas, Display.getDisplay(Phone.midlet).getCurrent());
	}

	@Test
	public void keysBrowseTheLists() {
		FetionCanvas canvas = Phone.canvas;
		FriendItem friends = canvas.friendsItem;
		FriendItem strangers = canvas.strangersItem;
		Page page = MMIDlet.friendsPage;
		int up = canvas.getKeyCode(Canvas.UP);
		int down = canvas.getKeyCode(Canvas.DOWN);
		int fire = canvas.getKeyCode(Canvas.FIRE);
		int strangersTop = strangers.top;

		Phone.key(down);
		assertTrue(strangers.focused);
		Phone.key(up);
		assertTrue(friends.focused);

		Phone.key(fire);
		assertTrue(friends.expanded && page.visible && page.focused);
		assertEquals(strangersTop + 110, strangers.top);
		Phone.key('#');
		assertEquals(3, page.selectedIndex);
		Phone.key(down);
		assertTrue(strangers.focused && !page.focused);
		Phone.key(up);
		assertTrue(page.focused);
		Phone.key('2');
		assertEquals(0, page.selectedIndex);
		Phone.key('8');
		assertEquals(3, page.selectedIndex);
		Phone.key('*');
		assertEquals(0, page.selectedIndex);
		Phone.key(down);
		assertEquals("李四", page.getSelectedEntry().contact.name);
		Phone.key(up);
		Phone.key(up);
		assertTrue(friends.focused && !page.focused);

		Phone.key(fire);
		assertFalse(friends.expanded || page.visible);
		assertEquals(strangersTop, strangers.top);

		Phone.key(down);
		Phone.key(fire);
		assertTrue(strangers.expanded && MMIDlet.strangersPage.visible);
		Phone.key(down);
		assertTrue(MMIDlet.strangersPage.focused);
		assertSame(MMIDlet.strangersPage, canvas.currentPage);

		Phone.key(canvas.getKeyCode(Canvas.RIGHT));
		assertSame(MMIDlet.secondTabPage, canvas.currentPage);
		Phone.key(canvas.getKeyCode(Canvas.RIGHT));
		assertSame(MMIDlet.thirdTabPage, canvas.currentPage);
		Phone.key(canvas.getKeyCode(Canvas.LEFT));
		Phone.key(canvas.getKeyCode(Canvas.LEFT));
		assertSame(MMIDlet.strangersPage, canvas.currentPage);
		Phone.key(canvas.getKeyCode(Canvas.LEFT));
		assertTrue(strangers.focused && !strangers.expanded);
	}
}
