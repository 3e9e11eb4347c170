/*
 * Runs the client: startApp builds the four pages and the canvas once, then a loader thread
 * connects, logs in, reads list lines up to END and files them into the pages while raising
 * loadProgress. On success the canvas switches to the main screen and the connection's receive
 * thread passes each MSG line to received, which finds or creates that id's chat. Menus are
 * throwaway Lists whose picks all return to commandAction, told apart by item text.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/** 程序入口: 显示主界面, 在后台连接服务器, 登录并加载列表. */
public final class MMIDlet extends MIDlet implements CommandListener, Runnable {
	static Page friendsPage;
	static Page strangersPage;
	/** 第二个标签: 群. */
	static Page secondTabPage;
	/** 第三个标签: 会话. */
	static Page thirdTabPage;
	static String platform;
	static String version;
	/**
	 * One connection for the whole MIDlet; ChatHandler sends through it and exit closes it.
	 */
	static final Connection connection = new Connection();
	static MMIDlet chatContext;
	static Entry selectedEntry;
	static boolean rightIndicatorShown;
	static boolean rightBadgeShown;
	static boolean softKeysSwapped;
	/**
	 * Updated whenever a chat is opened or adds a message, so it holds the chat with the latest
	 * activity.
	 */
	static ChatHandler activeChat;
	private static final Command backCommand = new Command("返回", Command.BACK, 1);

	/** 加载进度 0..10. */
	int loadProgress;
	/** [0] 在线, [1] 忙碌, 都不是为隐身. */
	boolean[] statusFlags = new boolean[2];
	Contact selectedContact;
	FetionCanvas canvas;
	/** 号码 -> 列表项. */
	private final Hashtable entries = new Hashtable();
	/** 号码 -> 会话. */
	private final Hashtable chats = new Hashtable();

	protected void startApp() {
		if (canvas != null) {
			return;
		}
		platform = System.getProperty("microedition.platform");
		if (platform == null) {
			platform = "";
		}
		version = getAppProperty("MIDlet-Version");
		chatContext = this;
		friendsPage = new Page();
		strangersPage = new Page();
		secondTabPage = new Page();
		thirdTabPage = new Page();
		canvas = new FetionCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.setFlag(1);
		new Thread(this).start();
	}

	/** 连接 (4), 登录 (8), 接收列表 (9), 填充列表 (10), 然后显示主界面. */
	public void run() {
		try {
			connection.open(getAppProperty("IM-Server"));
			loadProgress = 4;
			connection.send("LOGIN " + getAppProperty("IM-Number"));
			loadProgress = 8;
			Vector lines = new Vector();
			// Lines are buffered until END before any page is filled; an end of stream before END
			// throws EOFException into the catch.
			for (String line = connection.readLine(); !"END".equals(line); line = connection.readLine()) {
				lines.addElement(line);
			}
			loadProgress = 9;
			for (int i = 0; i < lines.size(); i++) {
				addEntry((String) lines.elementAt(i));
			}
			loadProgress = 10;
			statusFlags[0] = true;
			// 在绘制线程上换到主界面, 以免正在绘制的加载界面失去animSprite.
			Display.getDisplay(this).callSerially(new Runnable() {
				public void run() {
					canvas.initLayout();
					canvas.clearFlag(1);
					canvas.repaint();
				}
			});
			// The receive thread starts only after the lists are read, so it never competes with
			// the loop above for lines.
			connection.start(this);
		} catch (Exception e) {
			canvas.errorMessage = "连接服务器失败";
			canvas.exception = e;
			canvas.hasError = true;
			canvas.repaint();
		}
	}

	/** "FRIEND|STRANGER 号码 状态 名字" 或 "GROUP 号码 0 名字". */
	private void addEntry(String line) {
		// For "FRIEND 42 0 Li": a = 6, b = 9, c = 11, giving kind FRIEND, id 42, state "0" and
		// name Li; the name keeps any later spaces.
		int a = line.indexOf(' ');
		int b = line.indexOf(' ', a + 1);
		int c = line.indexOf(' ', b + 1);
		String kind = line.substring(0, a);
		String id = line.substring(a + 1, b);
		String name = line.substring(c + 1);
		Entry entry = kind.equals("GROUP") ? new Entry(null, new Group(id, name))
				: new Entry(new Contact(id, name, Integer.parseInt(line.substring(b + 1, c))), null);
		// A repeated id replaces the table entry but both rows stay listed; any kind besides
		// FRIEND and STRANGER goes to the second tab.
		entries.put(id, entry);
		(kind.equals("FRIEND") ? friendsPage : kind.equals("STRANGER") ? strangersPage : secondTabPage).add(entry);
	}

	/** 服务器发来的一行: "MSG 对方 内容". */
	void received(String line) {
		// Lines other than MSG are ignored. For "MSG 10001 hi", space is 9, so the id is 10001 and
		// the text is hi.
		if (line.startsWith("MSG ")) {
			int space = line.indexOf(' ', 4);
			chatFor(line.substring(4, space)).receive(line.substring(space + 1));
			canvas.repaint();
		}
	}

	/** 与该号码的会话, 第一次时建立并列在第三个标签上. */
	private synchronized ChatHandler chatFor(String id) {
		// Synchronized because the receive thread and the UI thread both create chats; without it
		// one id could get two chats.
		ChatHandler chat = (ChatHandler) chats.get(id);
		if (chat == null) {
			Entry entry = (Entry) entries.get(id);
			if (entry == null) {
				// An unlisted id becomes a normal contact named by its id, shown on the third tab
				// but kept out of the id table.
				entry = new Entry(new Contact(id, id, 0), null);
			}
			chat = new ChatHandler(id, entry.name());
			chats.put(id, chat);
			thirdTabPage.add(entry);
		}
		return chat;
	}

	static ChatHandler getActiveChat() {
		return activeChat;
	}

	void openContact(Contact c) {
		chatFor(c.id).open(this);
	}

	void openGroup(Group g) {
		chatFor(g.id).open(this);
	}

	/** 显示一个菜单; 选择和返回都由 commandAction 处理. */
	private void showMenu(String title, String[] items) {
		List list = new List(title, List.IMPLICIT, items, null);
		list.addCommand(backCommand);
		list.setCommandListener(this);
		Display.getDisplay(this).setCurrent(list);
	}

	void showMainMenu() {
		showMenu("主菜单", new String[] { "我的状态", "消息", "退出" });
	}

	void showOptions() {
		showMenu("选项", new String[] { "打开", "主菜单" });
	}

	void showContactMenu() {
		showMenu(selectedContact.name, new String[] { "发送消息", "查看资料" });
	}

	void onStatusTapped() {
		showMenu("我的状态", new String[] { "在线", "忙碌", "隐身" });
	}

	/** 打开一个有未读消息的会话; 没有时提示. */
	void onMessagesTapped() {
		// Hashtable order decides which unread chat opens first; open clears its count, so
		// repeated taps reach the others.
		for (Enumeration e = chats.elements(); e.hasMoreElements();) {
			ChatHandler chat = (ChatHandler) e.nextElement();
			if (chat.unread > 0) {
				chat.open(this);
				return;
			}
		}
		Display.getDisplay(this).setCurrent(new Alert("消息", "没有新消息", null, AlertType.INFO), canvas);
	}

	public void commandAction(Command c, Displayable d) {
		Display display = Display.getDisplay(this);
		if (c == Constants.exitCommand) {
			connection.close();
			notifyDestroyed();
			return;
		}
		if (c != List.SELECT_COMMAND) {
			display.setCurrent(canvas);
			return;
		}
		List list = (List) d;
		int index = list.getSelectedIndex();
		String item = list.getString(index);
		if (item.equals("我的状态")) {
			onStatusTapped();
		} else if (item.equals("消息")) {
			onMessagesTapped();
		} else if (item.equals("退出")) {
			commandAction(Constants.exitCommand, d);
		} else if (item.equals("打开")) {
			display.setCurrent(canvas);
			// Replays a FIRE key press on the canvas, so 打开 acts as pressing that key.
			canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		} else if (item.equals("主菜单")) {
			showMainMenu();
		} else if (item.equals("发送消息")) {
			openContact(selectedContact);
		} else if (item.equals("查看资料")) {
			Contact contact = selectedContact;
			display.setCurrent(new Alert("查看资料", "姓名: " + contact.name + "\n号码: " + contact.id + "\n"
					+ (contact.isBlocked() ? "已屏蔽" : contact.isPending() ? "待验证" : "正常"), null, AlertType.INFO), canvas);
		} else if (list.getTitle().equals("我的状态")) {
			display.setCurrent(canvas);
			statusFlags[0] = index == 0;
			statusFlags[1] = index == 1;
			connection.send("STATUS " + index);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		connection.close();
	}
}
