/*
 * Paints a header bar at y = top: the panel image, a border red when focused and blue otherwise,
 * and the label prefixed - when expanded, + when collapsed.
 */
import javax.microedition.lcdui.Graphics;

/** 好友/陌生人列表的标题行, 高21像素. */
final class FriendItem {
	boolean expanded;
	boolean focused;
	int top;
	private final String label;

	FriendItem(String label) {
		this.label = label;
	}

	void paint(Graphics graphics) {
		FetionCanvas.drawImageClipped(FetionCanvas.panelImage, 0, 0, 176, 21, 0, top, graphics);
		graphics.setColor(focused ? 0xFF0000 : 0x5B86BB);
		graphics.drawRect(0, top, 175, 20);
		graphics.setColor(0);
		graphics.drawString((expanded ? "- " : "+ ") + label, 4, top + 2, Graphics.LEFT | Graphics.TOP);
	}
}
