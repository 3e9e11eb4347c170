/*
 * Keeps one list of entries shown through a window of five 22-pixel rows starting at top. Every
 * move keeps selectedIndex = cursorRow + scrollOffset by moving the cursor until it reaches a
 * window edge, then scrolling instead. Paging and jumping to either end repeat single moves, so
 * they stop at the list ends by themselves.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** 一页列表: 行高22像素, 从getTop()起最多显示5行. */
final class Page {
	static final int ROW_HEIGHT = 22;
	static final int ROWS = 5;

	boolean visible = true;
	boolean focused = true;
	/** 选中行在可见行中的位置. */
	int cursorRow;
	/** 选中项在列表中的位置, 等于 cursorRow + scrollOffset. */
	int selectedIndex;
	/** 第一个可见行在列表中的位置. */
	int scrollOffset;
	private int top;
	private final Vector entries = new Vector();

	void add(Entry entry) {
		entries.addElement(entry);
	}

	void setTop(int top) {
		this.top = top;
	}

	int getTop() {
		return top;
	}

	int getItemCount() {
		return entries.size();
	}

	boolean isAtTop() {
		return selectedIndex <= 0;
	}

	/**
	 * On an empty list size - 1 is -1, so both isAtTop and isAtBottom hold and no move changes
	 * anything.
	 */
	boolean isAtBottom() {
		return selectedIndex >= entries.size() - 1;
	}

	void moveUp() {
		if (isAtTop()) {
			return;
		}
		selectedIndex--;
		if (cursorRow > 0) {
			cursorRow--;
		} else {
			scrollOffset--;
		}
	}

	void moveDown() {
		if (isAtBottom()) {
			return;
		}
		selectedIndex++;
		if (cursorRow < ROWS - 1) {
			cursorRow++;
		} else {
			// Example: with 8 entries at cursorRow 4 and offset 0, one more down gives
			// selectedIndex 5 and offset 1, so rows 1 to 5 are drawn.
			scrollOffset++;
		}
	}

	void pageUp() {
		for (int i = 0; i < ROWS; i++) {
			moveUp();
		}
	}

	void pageDown() {
		for (int i = 0; i < ROWS; i++) {
			moveDown();
		}
	}

	void scrollToTop() {
		while (!isAtTop()) {
			moveUp();
		}
	}

	void scrollToBottom() {
		while (!isAtBottom()) {
			moveDown();
		}
	}

	Entry getSelectedEntry() {
		// Null on an empty page, since selectedIndex then stays 0.
		if (selectedIndex < 0 || selectedIndex >= entries.size()) {
			return null;
		}
		return (Entry) entries.elementAt(selectedIndex);
	}

	void paint(Graphics graphics) {
		if (!visible) {
			return;
		}
		for (int row = 0; row < ROWS && scrollOffset + row < entries.size(); row++) {
			int y = top + row * ROW_HEIGHT;
			if (focused && row == cursorRow) {
				graphics.setColor(0xB5C7F5);
				graphics.fillRect(1, y, 174, ROW_HEIGHT);
			}
			graphics.setColor(0);
			graphics.drawString(((Entry) entries.elementAt(scrollOffset + row)).name(), 8, y + 3,
					Graphics.LEFT | Graphics.TOP);
		}
	}
}
