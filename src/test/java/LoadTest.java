/*
 * Checks start-up and key navigation on the main screen. The first test expects the server's login
 * line, loadProgress at 10, page sizes matching the list data, the first group selected on the
 * second tab and the canvas current. The second walks the friends and strangers headers and the
 * friends page with arrows and the 2, 8, * and # keys, then moves across the three tabs.
 */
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
		expectServer("13800000000 logged in");
		assertFalse(canvas.hasError);
		assertEquals(10, midlet.loadProgress);
		assertEquals(4, MMIDlet.friendsPage.getItemCount());
		assertEquals(1, MMIDlet.strangersPage.getItemCount());
		assertEquals(2, MMIDlet.secondTabPage.getItemCount());
		assertEquals("同学群", MMIDlet.secondTabPage.getSelectedEntry().group.name);
		assertTrue(MMIDlet.connection.isConnected());
		assertSame(canvas, Display.getDisplay(midlet).getCurrent());
	}

	@Test
	public void keysBrowseTheLists() {
		FriendItem friends = canvas.friendsItem;
		FriendItem strangers = canvas.strangersItem;
		Page page = MMIDlet.friendsPage;
		int strangersTop = strangers.top;

		key(Canvas.DOWN, 1);
		assertTrue(strangers.focused);
		key(Canvas.UP, 1);
		assertTrue(friends.focused);

		key(Canvas.FIRE, 1);
		assertTrue(friends.expanded && page.visible && page.focused);
		// Expanding the friends header pushes the strangers header down 110 pixels, five rows of
		// 22.
		assertEquals(strangersTop + 110, strangers.top);
		key('#');
		// With four friends, index 3 is the last row.
		assertEquals(3, page.selectedIndex);
		key(Canvas.DOWN, 1);
		assertTrue(strangers.focused && !page.focused);
		key(Canvas.UP, 1);
		assertTrue(page.focused);
		key('2');
		assertEquals(0, page.selectedIndex);
		key('8');
		assertEquals(3, page.selectedIndex);
		key('*');
		assertEquals(0, page.selectedIndex);
		key(Canvas.DOWN, 1);
		assertEquals("李四", page.getSelectedEntry().contact.name);
		key(Canvas.UP, 1);
		key(Canvas.UP, 1);
		assertTrue(friends.focused && !page.focused);

		key(Canvas.FIRE, 1);
		assertFalse(friends.expanded || page.visible);
		assertEquals(strangersTop, strangers.top);

		key(Canvas.DOWN, 1);
		key(Canvas.FIRE, 1);
		assertTrue(strangers.expanded && MMIDlet.strangersPage.visible);
		key(Canvas.DOWN, 1);
		assertTrue(MMIDlet.strangersPage.focused);
		assertSame(MMIDlet.strangersPage, canvas.currentPage);

		key(Canvas.RIGHT, 1);
		assertSame(MMIDlet.secondTabPage, canvas.currentPage);
		key(Canvas.RIGHT, 1);
		assertSame(MMIDlet.thirdTabPage, canvas.currentPage);
		// Two LEFT presses step back from the third tab through the second to the strangers page.
		key(Canvas.LEFT, 2);
		assertSame(MMIDlet.strangersPage, canvas.currentPage);
		key(Canvas.LEFT, 1);
		assertTrue(strangers.focused && !strangers.expanded);
	}
}
