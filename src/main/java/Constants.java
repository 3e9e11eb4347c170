/*
 * Shared constants: the exit command and the default font's line height in pixels.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/** 全局常量. */
final class Constants {
	static final Command exitCommand = new Command("退出", Command.EXIT, 0);
	static final int fontHeight = Font.getDefaultFont().getHeight();
}
