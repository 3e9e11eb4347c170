/*
 * Shows one chat as a form whose last item is always the input field, with messages inserted above
 * it. Unread counts are kept per chat and in a static total: receive raises both only while the
 * form is off screen, and open subtracts this chat's share before showing it. Sending goes through
 * the shared MMIDlet connection.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/** 与一个联系人或群的会话: 已有消息, 输入框, 发送和返回. */
final class ChatHandler extends Form implements CommandListener {
	/** 所有会话的未读消息数. */
	static int unreadCount;

	static final Command sendCommand = new Command("发送", Command.OK, 1);
	static final Command backCommand = new Command("返回", Command.BACK, 2);

	final String id;
	int unread;
	private final TextField input = new TextField(null, "", 200, TextField.ANY);

	ChatHandler(String id, String name) {
		super(name);
		this.id = id;
		append(input);
		addCommand(sendCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	/** 显示会话, 其未读消息不再计数. */
	synchronized void open(MMIDlet context) {
		unreadCount -= unread;
		unread = 0;
		MMIDlet.activeChat = this;
		Display.getDisplay(context).setCurrent(this);
	}

	/** 收到对方的消息; 会话不在屏幕上时计为未读. */
	synchronized void receive(String text) {
		if (!isShown()) {
			unread++;
			unreadCount++;
		}
		add(getTitle(), text);
	}

	private void add(String from, String text) {
		// size() - 1 is the input field's index, so each message lands just above it, oldest
		// first.
		insert(size() - 1, new StringItem(from + ":", text));
		MMIDlet.activeChat = this;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			Display.getDisplay(MMIDlet.chatContext).setCurrent(MMIDlet.chatContext.canvas);
			return;
		}
		String text = input.getString();
		// Empty text is never sent; the line is echoed and the field cleared only when send
		// reports success.
		if (text.length() > 0 && MMIDlet.connection.send("MSG " + id + " " + text)) {
			add("我", text);
			input.setString("");
		}
	}
}
