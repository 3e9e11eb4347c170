/*
 * Draws the phone's main contact screen on a 176x220 full-screen canvas and turns key, pointer and
 * command input into focus, expand and tab changes. Key presses are only queued by keyPressed and
 * keyRepeated; paint handles the queued key before drawing, so input handling and drawing happen
 * in the same call. A render thread started by the constructor repaints every frameDelay ms while
 * any bit of pendingFlags is set and waits otherwise: bit 1 animates the loading screen, bit 2
 * scrolls down and bit 4 scrolls up. In screenState 0 two collapsible group headers sit above
 * friendsPage and strangersPage, while states 1 and 2 show fixed tab pages. The static images are
 * unpacked from one bundled resource only while panelImage is still null.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Runnable for the render thread and CommandListener for the platforms that expose soft
 * keys as LCDUI commands.
 */
final class FetionCanvas extends Canvas implements Runnable, CommandListener {
	
	/**
	 * Entry 1 of the bundled resource; a non-null value tells later instances that the static
	 * images are already loaded.
	 */
	public static Image panelImage;
	/**
	 * Holds three stacked tab strips of equal height. drawTabs shows one third of it chosen by
	 * screenState, and every layout offset adds one third of its height.
	 */
	public static Image headerImage; // 头部切换标签
	/**
	 * A row of 16x16 icons picked by x offset, for example 160 when disconnected, or 176 or 192
	 * while the connection is busy.
	 */
	public static Image iconSheet;   // 图标条
	public static Image footerImage; // 底部条
	public static Image backgroundImage; // 主界面背景
	/**
	 * Holds five soft-key labels stacked vertically. Row 0 is the left label and row 1, 3 or 4 the
	 * right one.
	 */
	public static Image buttonImage; // 软键图片
	
	/** 加载界面的Logo. */
	public Image logoImage;
	
	/** 加载界面的动画. */
	Sprite animSprite;

	/**
	 * Bit set read by run(): 1 animates loading, 2 auto-scrolls down, 4 auto-scrolls up. Change it
	 * through setFlag and clearFlag, which notify the waiting render thread.
	 */
	public int pendingFlags = 0;
	/**
	 * Last pointer position, used by drawTabs and drawToolbar to outline the zone under a held
	 * pointer.
	 */
	public int pointerX, pointerY;

	/**
	 * Set when a key is queued and cleared by paint after handling it. keyReleased clears it early
	 * only if paint has already run.
	 */
	boolean keyPending = false;
	boolean pointerDown = false;
	/**
	 * Only one key is queued, so a second press before the next paint replaces the first.
	 */
	private int pendingKey;

	/* Screen state */
	private int screenState = 0;
	/**
	 * The page that receives up, down and select and is drawn by drawPage. In states 1 and 2,
	 * paint forces it to the matching tab page.
	 */
	Page currentPage;

	/**
	 * Recomputed on every toolbar draw: 1 when a usable contact is selected on the main screen,
	 * otherwise 3. handleRightSoftkey acts on the value from the last painted frame.
	 */
	byte softKeyMode = 0;

	/**
	 * Calendar, date and buffer are reused by drawHeader on every frame instead of being created
	 * per frame.
	 */
	static Calendar calendar = Calendar.getInstance();
	static Date now = new Date();
	static StringBuffer timeText = new StringBuffer(5);

	private MMIDlet midlet;
	private Command menuCommand = new Command("主菜单", Command.OK, 0);
	private Command exitCommand = new Command("退出", Command.EXIT, 0);
	/**
	 * True only on the command-listener platforms other than the two kept on the full layout. It
	 * switches the right label to row 4.
	 */
	private boolean compactLayout = false;
	/**
	 * Makes drawStatus show only a red error text instead of the logo and the progress bar.
	 */
	private boolean imageLoadFailed = false;
	/**
	 * Lets keyReleased tell whether paint has already handled the queued key.
	 */
	private boolean keyConsumed = false;

	/**
	 * Headers of the two collapsible groups on the main screen; each has its own expanded, focused
	 * and top state.
	 */
	FriendItem friendsItem;
	FriendItem strangersItem;

	String errorMessage = null;

	/**
	 * drawError reads errorMessage and exception only when hasError is set, and both then need
	 * values because the text is drawn from them.
	 */
	Exception exception = null;
	boolean hasError = false;
	
	/**
	 * Page saved by actionRight when leaving state 0. paint restores it when state 0 is shown
	 * again, since states 1 and 2 overwrite currentPage.
	 */
	Page pendingPage;

	/** 启动时为true, initLayout() 后置为false. */
	boolean loading = true;
	
	/**
	 * Milliseconds between repaints of the render thread. startAutoScroll raises it to 1000, which
	 * gives one scrolled row per second.
	 */
	int frameDelay = 100;
	
	/**
	 * Enters full-screen mode, loads the shared images when needed, creates the two group headers
	 * and starts the render thread, which idles until a flag is set.
	 */
	public FetionCanvas(MMIDlet midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		try {
			if (panelImage == null) {
				loadImages();
			}
		} catch (IOException ex) {
			// On a read failure the loading screen shows an error text, and the static images may
			// stay null.
			imageLoadFailed = true;
		}
		friendsItem = new FriendItem("好友");
		strangersItem = new FriendItem("陌生人");
		// The thread is started last, after every field it touches has been assigned.
		new Thread(this).start();

	}
	
	long frameStartTime = 0;
	/**
	 * paint measures frameTime and run() subtracts it from frameDelay, so a slow frame shortens
	 * the sleep that follows.
	 */
	long frameTime = 0;

	/** 初始化页面布局. */
	public final void initLayout() {
		// Resets to state 0 with both groups collapsed and the friends header focused. It reads
		// headerImage, so the images must already be loaded.
		screenState = 0;
		currentPage = MMIDlet.friendsPage;

		// 20 px title bar plus one tab strip. For example, a 72 px header gives a 24 px strip, so
		// yOffset is 44, the headers sit at 44 and 65, and the pages start at 65 and 86.
		int yOffset = 20 + headerImage.getHeight() / 3;
		// Each page starts one 21 px header row below its own header.
		MMIDlet.friendsPage.setTop(21 + yOffset);
		MMIDlet.strangersPage.setTop(42 + yOffset);

		MMIDlet.secondTabPage.setTop(yOffset);
		MMIDlet.thirdTabPage.setTop(yOffset);

		MMIDlet.friendsPage.visible = false;
		MMIDlet.friendsPage.focused = false;
		MMIDlet.strangersPage.visible = false;
		MMIDlet.strangersPage.focused = false;

		/* Prepare menu items. */
		/* Friends item */
		this.strangersItem.expanded = friendsItem.expanded = false;
		friendsItem.focused = true;
		this.strangersItem.focused = false;
		friendsItem.top = yOffset;
		this.strangersItem.top = yOffset + 21;

		// On a fixed set of platform identifiers the soft keys arrive as LCDUI commands, so both
		// commands are registered with this canvas.
		if (-1 != MMIDlet.platform.indexOf("NEC_N850") || -1 != MMIDlet.platform.indexOf("NEC_NQ")
				|| -1 != MMIDlet.platform.indexOf("NEC_AG") || -1 != MMIDlet.platform.indexOf("NEC_NK")
				|| -1 != MMIDlet.platform.indexOf("SAM_I858") || -1 != MMIDlet.platform.indexOf("PAN_VS6")) {
			this.setCommandListener(this);
			this.addCommand(menuCommand);
			this.addCommand(exitCommand);

			if (-1 == MMIDlet.platform.indexOf("SAM_I858") && -1 == MMIDlet.platform.indexOf("PAN_VS6")) {
				compactLayout = true;
			}
		}

		// The logo is needed only by the loading screen, which paint no longer draws once loading
		// is false.
		logoImage = null;

		// Clearing loading turns on key and pointer handling and the normal paint path. A key
		// queued during loading is dropped.
		loading = false;
		keyPending = false;

	}
	
	/**
	 * The resource holds a count byte followed by that many entries, each a 2-byte big-endian
	 * length and then that many bytes of image data. Entry positions 0 to 7 decide which field
	 * each image fills.
	 */
	private void loadImages() throws IOException {
		InputStream stream = getClass().getResourceAsStream("/res/i.png");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			byte[] chunk = new byte[1024];
			for (int n; (n = stream.read(chunk)) != -1;) {
				data.write(chunk, 0, n);
			}
		} finally {
			stream.close();
		}
		byte[] bytes = data.toByteArray();
		Image animImage = null;
		int offset = 0;
		// The count is a signed byte. Entries past index 7 are skipped, but their length still
		// advances the offset.
		byte count = bytes[offset++];
		for (int i = 0; i < count; i++) {
			// The two bytes are read as an unsigned big-endian length, so 0x01 then 0x2C gives
			// 300.
			int size = (bytes[offset] & 0xFF) << 8 | bytes[offset + 1] & 0xFF;
			offset += 2;
			if (0 == i) {
				iconSheet = Image.createImage(bytes, offset, size);
			} else if (1 == i) {
				panelImage = Image.createImage(bytes, offset, size);
			} else if (2 == i) {
				footerImage = Image.createImage(bytes, offset, size);
			} else if (3 == i) {
				headerImage = Image.createImage(bytes, offset, size);
			} else if (4 == i) {
				animImage = Image.createImage(bytes, offset, size);
			} else if (5 == i) {
				logoImage = Image.createImage(bytes, offset, size);
			} else if (6 == i) {
				backgroundImage = Image.createImage(bytes, offset, size);
			} else if (7 == i) {
				buttonImage = Image.createImage(bytes, offset, size);
			}
			offset += size;
		}
		// The animation image holds two frames side by side, so each frame is half its width, and
		// the sequence alternates between them.
		animSprite = new Sprite(animImage, animImage.getWidth() / 2, animImage.getHeight());
		animSprite.setFrameSequence(new int[]{0, 1});
		animSprite.setPosition(55, 30);
	}

	/**
	 * Ignored while loading. Fixed key codes are checked first, and only unmatched keys are mapped
	 * to game actions.
	 */
	private void handleKey(int keyCode) {
		if (loading) {
			return;
		}

		/* Key input processing */
		switch (keyCode) {
		// The key code -7 is the right soft key and -6 the left one, the main menu. On SAM_I858 and
		// PAN_VS6 the menu is opened from commandAction instead.
		case -7:
			handleRightSoftkey();
			return;
		case -6:
			if (-1 == MMIDlet.platform.indexOf("SAM_I858") && -1 == MMIDlet.platform.indexOf("PAN_VS6")) {
				midlet.showMainMenu();
			}
			return;
		// Digit and star or hash keys page or jump only while focus is inside a list, not on a
		// header. '5' opens the active chat from any screen.
		case '2':
			if (currentPage != null && currentPage.focused) {
				currentPage.pageUp();
			}
			return;
		case '5':
			ChatHandler chat = MMIDlet.getActiveChat();
			if (chat != null) {
				chat.open(MMIDlet.chatContext);
			}
			return;
		case '8':
			if (currentPage != null && currentPage.focused) {
				currentPage.pageDown();
			}
			return;
		case '*':
			if (currentPage != null && currentPage.focused) {
				currentPage.scrollToTop();
			}
			return;
		case '#':
			if (currentPage != null && currentPage.focused) {
				currentPage.scrollToBottom();
			}
			return;
		default:
			break;
		}

		/* Game action processing */
		switch (getGameAction(keyCode)) {
		// Keys matched above never reach here, so on devices that map '2', '8' or '5' to game
		// actions those keys still page or open a chat.
		case Canvas.UP:
			actionUp();
			return;
		case Canvas.DOWN:
			actionDown();
			return;
		case Canvas.FIRE:
			actionSelect();
			return;
		case Canvas.LEFT:
			actionLeft();
			return;
		case Canvas.RIGHT:
			actionRight();
			return;
		default:
			return;
		}
	}

	/**
	 * Draws the message at the top, then the exception text one character per line, 10 px apart,
	 * down the left edge. Callers swallow anything it throws.
	 */
	private void drawError(Graphics graphics) throws Exception {
		if (!hasError) {
			return;
		}
		graphics.setColor(150, 0, 0);
		graphics.drawString(errorMessage, 5, 0, Graphics.LEFT | Graphics.TOP);
		int yOffset = 10;
		for (int i = 0; i < exception.toString().length(); i++) {
			graphics.drawString("" + exception.toString().charAt(i), 5, yOffset, Graphics.LEFT | Graphics.TOP);
			yOffset += 10;
		}
	}

	/**
	 * In states 1 and 2 it moves one tab to the left. In state 0 it collapses whichever group has
	 * its list focused and returns focus to that group's header.
	 */
	private void actionLeft() {
		if (screenState > 0) {
			screenState--;
		} else if (screenState == 0) {
			if (strangersItem.expanded && !friendsItem.focused) {
				strangersItem.expanded = false;
				MMIDlet.strangersPage.visible = false;

				currentPage = MMIDlet.strangersPage;
				strangersItem.focused = true;
			} else if (friendsItem.expanded && !strangersItem.focused) {
				friendsItem.expanded = false;
				currentPage = MMIDlet.friendsPage;
				MMIDlet.friendsPage.visible = false;

				// Collapsing friends pulls the strangers header and page back up 110 px.
				// actionSelect adds the same 110 when friends opens, so both places must change
				// together.
				strangersItem.top -= 110;
				MMIDlet.strangersPage.setTop(MMIDlet.strangersPage.getTop() - 110);

				friendsItem.focused = true;
			}
		}
	}

	/**
	 * Capped at state 2. The page in use is saved only when leaving state 0, so going from 1 to 2
	 * keeps the main-screen page.
	 */
	private void actionRight() {
		if (screenState < 2) {
			if (screenState == 0) {
				pendingPage = currentPage;
			}
			screenState++;
		}
	}

	/**
	 * Focus order on the main screen: friends header, friends list, strangers header, strangers
	 * list. An empty list is skipped, and the last strangers row does not wrap.
	 */
	private void actionDown() {
		if (screenState == 0) { // 主屏: friendsItem 或 strangersItem 激活.
			if (friendsItem.focused) {
				friendsItem.focused = false;
				if (friendsItem.expanded) {
					/* 好友列表栏被打开 */
					if (MMIDlet.friendsPage.getItemCount() > 0) {
						// Down from an open, non-empty friends header enters the list at its
						// current selection.
						currentPage = MMIDlet.friendsPage;
						MMIDlet.friendsPage.focused = true;
					} else {
						this.strangersItem.focused = true;
					}
				} else {
					this.strangersItem.focused = true;
				}
			} else if (strangersItem.focused) {
				if (strangersItem.expanded) {
					/* 陌生人列表栏被打开 */
					if (MMIDlet.strangersPage.getItemCount() > 0) {
						strangersItem.focused = false;
						MMIDlet.strangersPage.focused = true;
					}
				}
			} else if (currentPage == MMIDlet.strangersPage) {
				/* 焦点在陌生人列表上. */
				currentPage.moveDown();
			} else if (currentPage == MMIDlet.friendsPage) {
				/* 焦点在好友列表上,到达底部时方向键“下”将跳出列表框. */
				if (currentPage.isAtBottom()) {
					// At the bottom of the friends list, focus drops to the strangers header.
					this.strangersItem.focused = true;
					MMIDlet.friendsPage.focused = false;
				} else {
					currentPage.moveDown();
				}
			}
		} else { // 非主屏: 左右列表页面.
			// On tab pages up and down only move inside the page.
			if (currentPage == null) {
				return;
			}
			currentPage.moveDown();
		}
	}

	/**
	 * Mirror of actionDown: up from a list's top row returns to its header, and the friends header
	 * is the top stop.
	 */
	private void actionUp() {
		if (screenState == 0) { // 主屏: friendsItem 或 strangersItem 激活.
			if (friendsItem.focused) {
				return;
			}
			if (strangersItem.focused) {
				strangersItem.focused = false;

				// Up from the strangers header lands in the friends list only when it is open and
				// not empty, otherwise on the friends header.
				if (friendsItem.expanded && MMIDlet.friendsPage.getItemCount() > 0) {
					currentPage = MMIDlet.friendsPage;
					MMIDlet.friendsPage.focused = true;
				} else {
					friendsItem.focused = true;
				}
			} else if (currentPage == MMIDlet.strangersPage) {
				if (currentPage.isAtTop()) {
					/* 焦点在陌生人列表上,方向键“上”将跳出列表框. */
					this.strangersItem.focused = true;
					MMIDlet.strangersPage.focused = false;
				} else {
					currentPage.moveUp();
				}
			} else if (currentPage == MMIDlet.friendsPage) {
				/* 焦点在好友列表上,方向键“上”将跳出列表框. */
				if (currentPage.isAtTop()) {
					friendsItem.focused = true;
					MMIDlet.friendsPage.focused = false;
				} else {
					currentPage.moveUp();
				}
			}
		} else { // 非主屏: 左右列表页面.
			if (currentPage == null) {
				return;
			}
			currentPage.moveUp();
		}
	}

	/**
	 * On a focused header it toggles that group; otherwise, including in states 1 and 2, it opens
	 * the selected entry.
	 */
	private void actionSelect() {
		if (screenState == 0) { // 主屏: friendsItem 或 strangersItem 激活.
			if (friendsItem.focused) {
				friendsItem.expanded = !friendsItem.expanded;
				MMIDlet.friendsPage.visible = friendsItem.expanded;
				if (friendsItem.expanded) {
					// The list takes focus only when it has items. With an empty list the header
					// keeps focus, so up and down still move.
					MMIDlet.friendsPage.focused = MMIDlet.friendsPage.getItemCount() > 0;
					if (MMIDlet.friendsPage.focused) {
						friendsItem.focused = false;
					}
					currentPage = MMIDlet.friendsPage;

					/* 关闭陌生人列表 */
					this.strangersItem.expanded = false;
					MMIDlet.strangersPage.visible = false;

					// Opening friends also closes strangers and pushes its header 110 px down to
					// make room for the friends list.
					this.strangersItem.top += 110;
					MMIDlet.strangersPage.setTop(MMIDlet.strangersPage.getTop() + 110);
				} else {
					this.strangersItem.top -= 110;
					MMIDlet.strangersPage.setTop(MMIDlet.strangersPage.getTop() - 110);
				}
				return;
			} else if (this.strangersItem.focused) {
				this.strangersItem.expanded = !this.strangersItem.expanded;
				MMIDlet.strangersPage.visible = this.strangersItem.expanded;
				if (this.strangersItem.expanded) {
					currentPage = MMIDlet.strangersPage;

					if (friendsItem.expanded) {
						/* 关闭好友列表 */
						friendsItem.expanded = false;
						MMIDlet.friendsPage.visible = false;

						// Only one list is open at a time: opening strangers closes friends and
						// pulls strangers back up the 110 px that friends had added.
						this.strangersItem.top -= 110;
						MMIDlet.strangersPage.setTop(MMIDlet.strangersPage.getTop() - 110);
					}
				}
				// After the toggle the header keeps focus. actionDown moves focus into the list.
				currentPage.focused = false;
				return;
			}
		}
		openCurrentItem();
	}

	/**
	 * Stores the selection in the shared MMIDlet.selectedEntry and then opens a contact or a
	 * group. A null selection or any other type does nothing.
	 */
	private void openCurrentItem() {
		if (currentPage != null) {
			MMIDlet.selectedEntry = currentPage.getSelectedEntry();
			if (MMIDlet.selectedEntry != null) {
				if (MMIDlet.selectedEntry.type == ActionType.CONTACT) {
					midlet.openContact(MMIDlet.selectedEntry.contact);
				} else if (MMIDlet.selectedEntry.type == ActionType.GROUP) {
					midlet.openGroup(MMIDlet.selectedEntry.group);
				}
			}
		}
	}

	/**
	 * Title bar: a 176x20 band with an icon, the name and the time as H:MM. The hour is not padded
	 * and the minutes are, so 9:05 is shown as "9:05".
	 */
	private static void drawHeader(Graphics graphics) {
		// 绘制头部背景色
		graphics.setColor(0x487AE9);
		graphics.fillRect(0, 0, 176, 20);
		// 绘制飞信图标
		drawImageClipped(iconSheet, 0, 0, 16, 16, 1, 0, graphics);
		// 绘制文字
		graphics.setColor(0xFFFFFF);
		graphics.drawString("Fetion", 18, 0, Graphics.LEFT | Graphics.TOP);

		now.setTime(System.currentTimeMillis());
		calendar.setTime(now);
		// The shared buffer is emptied before it is filled again, since it persists between
		// frames.
		timeText.delete(0, timeText.length());
		timeText.append(calendar.get(Calendar.HOUR_OF_DAY)).append(':');

		int minutes = calendar.get(Calendar.MINUTE);

		if (minutes < 10) {
			timeText.append('0');
		}
		timeText.append(minutes);

		// When a right-side indicator is shown, the time moves left to make room for it, to x 151,
		// or to x 126 on one platform.
		if (MMIDlet.rightIndicatorShown || MMIDlet.rightBadgeShown) {
			if (-1 != MMIDlet.platform.indexOf("SE_M608C")) {
				graphics.drawString(timeText.toString(), 126, 0, Graphics.RIGHT | Graphics.TOP);
			} else {
				graphics.drawString(timeText.toString(), 151, 0, Graphics.RIGHT | Graphics.TOP);
			}
		} else {
			// 绘制时间
			graphics.drawString(timeText.toString(), 175, 0, Graphics.RIGHT | Graphics.TOP);
		}
	}

	/**
	 * Draws a w x h region from (srcX, srcY) at (dstX, dstY) by clipping and offsetting the whole
	 * image. For example, an icon at source x 160 placed at x 48 draws the sheet at x -112. The
	 * clip is then reset to the full screen, so earlier clips do not carry over.
	 */
	public static void drawImageClipped(Image image, int srcX, int srcY, int w, int h, int dstX, int dstY, Graphics graphics) {
		graphics.setClip(dstX, dstY, w, h);
		graphics.drawImage(image, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(0, 0, 176, 220);
	}

	protected final void paint(Graphics graphics) {
		frameStartTime = System.currentTimeMillis();
		/* Process key events. */
		if (keyPending) {
			// The queued key is handled before drawing so this frame already shows its effect.
			handleKey(pendingKey);
		}

		graphics.setColor(0xE7EBFF);
		graphics.fillRect(0, 0, 176, 220);

		// The background is vertically centred on y 110, the middle of the 220 px screen.
		graphics.drawImage(backgroundImage, 0, 110, Graphics.LEFT | Graphics.VCENTER);

		drawHeader(graphics);

		// While loading, only the progress screen and any error are drawn; tabs, pages and toolbar
		// are skipped.
		if (loading) {
			drawStatus(graphics);
			try {
				drawError(graphics);
			} catch (Exception ex) {
			}
			return;
		}

		// Returning to state 0 restores the page saved by actionRight; states 1 and 2 always
		// show their fixed tab page.
		switch (screenState) {
		case 0:
			if (pendingPage != null) {
				currentPage = pendingPage;
				pendingPage = null;
			}
			drawItems(graphics);
			break;
		case 1:
			currentPage =  MMIDlet.secondTabPage;
			break;
		case 2:
			currentPage =  MMIDlet.thirdTabPage;
			break;
		default:
			break;
		}

		// 绘制当前页面.
		drawPage(graphics);

		// 绘制顶部的切换标签
		drawTabs(graphics);

		// 绘制底部工具栏
		drawToolbar(graphics);
		// One queued key is handled per frame. keyConsumed tells keyReleased that the key has been
		// handled.
		keyPending = false;
		keyConsumed = true;
		
		frameTime = System.currentTimeMillis() - frameStartTime;
		try {
			// Drawn last so the error text sits on top of everything else.
			drawError(graphics);
		} catch (Exception ex) {
		}
	}

	private void drawItems(Graphics graphics) {
		friendsItem.paint(graphics);
		strangersItem.paint(graphics);
	}

	/**
	 * Shows the version, the logo, the animation and, while flag 1 is set, a step caption and a
	 * progress bar.
	 */
	private void drawStatus(Graphics graphics) {
		if (imageLoadFailed) {
			graphics.setColor(0xFF0000);
			graphics.drawString("加载图片失败", 1, 1, Graphics.LEFT | Graphics.TOP);
			return;
		}
		
		int yOffset = 0;
		int h = 120;
		try {
			// If the logo is missing, the caught exception leaves yOffset at 0, so the bar is
			// drawn near the top.
			h += logoImage.getHeight() + Constants.fontHeight + 1;
			yOffset = h;
		} catch (Exception e) {
			// ignore
		}
		int step = 0;

		if (isFlagSet(1)) {
			animSprite.nextFrame();
			graphics.setColor(0x487AE9);
			// Progress 0 to 3 gives step 0, 4 to 7 step 1, 8 step 2 and 9 or more step 3. The bar
			// fills loadProgress*11 px of a 110 px outline, so progress 5 shows step 1 and 55 px.
			if (midlet.loadProgress < 4) {
				step = 0;
			} else if (midlet.loadProgress < 8) {
				step = 1;
			} else if (midlet.loadProgress < 9) {
				step = 2;
			} else {
				step = 3;
			}
			graphics.drawString(Strings.loadingSteps[step], 3, yOffset - Constants.fontHeight - 1,
					Graphics.LEFT | Graphics.TOP);
			graphics.setColor(0x487AE9);
			graphics.fillRoundRect(10, yOffset, midlet.loadProgress * 11, 10, 4, 4);
			graphics.drawRoundRect(10, yOffset, 110, 10, 4, 4);
			graphics.setColor(0x5B86BB);
			graphics.drawRoundRect(11, yOffset + 1, 108, 8, 3, 3);
		}
		// The sprite changes frame only while flag 1 is set; otherwise the same frame is redrawn.
		animSprite.paint(graphics);
		graphics.drawImage(logoImage, 10, 120, Graphics.LEFT | Graphics.TOP);
		graphics.setColor(0x487AE9);
		graphics.drawString("版本号:" + MMIDlet.version, 3, 22, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Bottom bar at y 200 with both soft-key labels, a connection icon, a status icon, the unread
	 * count and an outline of the zone under a held pointer.
	 */
	private void drawToolbar(Graphics graphics) {
		// 绘制底部条
		drawImageClipped(footerImage, 0, 0, 176, footerImage.getHeight(), 0, 200, graphics);
		int labelHeight = buttonImage.getHeight() / 5;
		int rightLabelRow = 3;
		
		// Default mode 3. Mode 1 is chosen only when focus is inside a list whose selection is a
		// contact that is neither blocked nor pending.
		softKeyMode = 3;

		// 绘制左右软键
		if (screenState == 0) {
			if (!friendsItem.focused && !strangersItem.focused && currentPage != null) {
				MMIDlet.selectedEntry = currentPage.getSelectedEntry();
				if (MMIDlet.selectedEntry != null) {
					// Right soft key mode 1, the contact menu, only applies to a contact that is
					// neither blocked nor pending; handleRightSoftkey relies on this.
					if (MMIDlet.selectedEntry.type == ActionType.CONTACT
							&& !MMIDlet.selectedEntry.contact.isBlocked()
							&& !MMIDlet.selectedEntry.contact.isPending()) {
						rightLabelRow = 1;
						softKeyMode = 1;
					}
				}
			}
		}
		
		// The compact layout overrides the right label row even when mode 1 was chosen.
		if (compactLayout) {
			rightLabelRow = 4;
		}
		// When the soft keys are swapped, the two labels trade sides. Each label is centred in the
		// 20 px bar, so a 12 px label is drawn at y 204.
		if (MMIDlet.softKeysSwapped) {
			drawImageClipped(buttonImage, 0, rightLabelRow * labelHeight, buttonImage.getWidth(), labelHeight, 5, 200 + (20 - labelHeight) / 2, graphics);
			drawImageClipped(buttonImage, 0, 0, buttonImage.getWidth(), labelHeight, 176 - (5 + buttonImage.getWidth()), 200 + (20 - labelHeight) / 2, graphics);
		} else {
			drawImageClipped(buttonImage, 0, 0, buttonImage.getWidth(), labelHeight, 5, 200 + (20 - labelHeight) / 2, graphics);
			drawImageClipped(buttonImage, 0, rightLabelRow * labelHeight, buttonImage.getWidth(), labelHeight, 176 - (5 + buttonImage.getWidth()), 200 + (20 - labelHeight) / 2, graphics);
		}
		
		// The base icon appears when connected; while the connection is busy, icon 176 or 192 is
		// drawn over it, chosen by isReceiving.
		if (MMIDlet.connection.isConnected()) {
			drawImageClipped(iconSheet, 0, 0, 16, 16, 48, 200, graphics);
			if (!MMIDlet.connection.isIdle()) {
				if (MMIDlet.connection.isReceiving()) {
					drawImageClipped(iconSheet, 176, 0, 16, 16, 48, 200, graphics);
				} else {
					drawImageClipped(iconSheet, 192, 0, 16, 16, 48, 200, graphics);
				}
			}
		} else {
			drawImageClipped(iconSheet, 160, 0, 16, 16, 48, 200, graphics);
		}
		
		if (midlet.statusFlags[0]) {
			drawImageClipped(iconSheet, 48, 0, 16, 16, 65, 200, graphics);
		} else if (midlet.statusFlags[1]) {
			drawImageClipped(iconSheet, 32, 0, 16, 16, 65, 200, graphics);
		} else {
			drawImageClipped(iconSheet, 48, 0, 16, 16, 65, 200, graphics);
			drawImageClipped(iconSheet, 112, 0, 16, 16, 65, 200, graphics);
		}
		drawImageClipped(iconSheet, 96, 0, 16, 16, 95, 200, graphics);
		graphics.setColor(0);
		graphics.drawString(String.valueOf(ChatHandler.unreadCount), 128, 200, Graphics.RIGHT | Graphics.TOP);
		
		// The early returns only end the method; a zone is outlined only while the pointer is down
		// on the bar.
		if (pointerDown && pointerY < 216 && pointerY > 200) {
			if (pointerX < (5 + buttonImage.getWidth()) && pointerX > 5) {
				graphics.setColor(255, 0, 0);
				graphics.drawRect(5, 200, buttonImage.getWidth(), 16);
			} else if (pointerX < 171 && pointerX > (176 - (5 + buttonImage.getWidth()))) {
				graphics.setColor(255, 0, 0);
				graphics.drawRect((176 - (5 + buttonImage.getWidth())), 200, buttonImage.getWidth(), 16);
			} else if (pointerX < 64 && pointerX > 48) {
				graphics.setColor(255, 0, 0);
				graphics.drawRect(48, 200, 16, 16);
			} else if (pointerX < 81 && pointerX > 65) {
				graphics.setColor(255, 0, 0);
				graphics.drawRect(65, 200, 16, 16);
			} else if (pointerX < 139 && pointerX > 95) {
				graphics.setColor(255, 0, 0);
				graphics.drawRect(95, 200, 44, 16);
			} else {
				return;
			}
		} else {
			return;
		}
	}

	/**
	 * 绘制顶部切换标签.
	 * @param graphics 绘图句柄
	 */
	private void drawTabs(Graphics graphics) {
		// The source row follows screenState. With a 24 px strip, state 2 reads from y 48.
		drawImageClipped(headerImage, 0, headerImage.getHeight() / 3 * screenState,
				176, headerImage.getHeight() / 3, 0, 20, graphics);
		
		// These zones cover the tab headers that pointerReleased acts on in each state.
		if (pointerDown) {
			if (screenState == 0) {
				if (pointerX < 140 && pointerX > 40 && pointerY < 45
						&& pointerY > 24) {
					graphics.setColor(255, 0, 0);
					graphics.drawRect(40, 24, 100, 21);
				} else if (pointerX < 202 && pointerX > 180 && pointerY < 45
						&& pointerY > 24) {
					graphics.setColor(255, 0, 0);
					graphics.drawRect(180, 24, 22, 21);
				} else if (pointerX < 235 && pointerX > 212 && pointerY < 45
						&& pointerY > 24) {
					graphics.setColor(255, 0, 0);
					graphics.drawRect(212, 24, 23, 21);
				} else {
					return;
				}
			} else if (screenState == 1) {
				if (pointerX < 27 && pointerX > 5 && pointerY < 45
						&& pointerY > 24) {
					graphics.setColor(255, 0, 0);
					graphics.drawRect(5, 24, 22, 21);
				} else if (pointerX < 180 && pointerX > 60 && pointerY < 45
						&& pointerY > 24) {
					graphics.setColor(255, 0, 0);
					graphics.drawRect(60, 24, 120, 21);
				} else if (pointerX < 235 && pointerX > 212 && pointerY < 45
						&& pointerY > 24) {
					graphics.setColor(255, 0, 0);
					graphics.drawRect(212, 24, 23, 21);
				} else {
					return;
				}
			} else if (screenState == 2) {
				if (pointerX < 27 && pointerX > 5 && pointerY < 45
						&& pointerY > 24) {
					graphics.setColor(255, 0, 0);
					graphics.drawRect(5, 24, 22, 21);
				} else if (pointerX < 62 && pointerX > 39 && pointerY < 45
						&& pointerY > 24) {
					graphics.setColor(255, 0, 0);
					graphics.drawRect(39, 24, 23, 21);
				} else if (pointerX < 203 && pointerX > 103 && pointerY < 45
						&& pointerY > 24) {
					graphics.setColor(255, 0, 0);
					graphics.drawRect(103, 24, 100, 21);
				} else {
					return;
				}
			} else {
				return;
			}
		} else {
			return;
		}
	}

	/**
	 * All bits of flag must be set, so isFlagSet(6) is true only when both scroll bits are set.
	 */
	private boolean isFlagSet(int flag) {
		if ((pendingFlags & flag) == flag) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * While a scroll bit is set, each frame moves one row until the page reaches its edge, and
	 * then clears the bit so the thread can go idle.
	 */
	private void drawPage(Graphics graphics) {
		if (currentPage != null) {
			if (isFlagSet(2)) {
				currentPage.moveDown();
				if (currentPage.isAtBottom()) {
					clearFlag(2);
				}
			} else if (isFlagSet(4)) {
				currentPage.moveUp();
				if (currentPage.isAtTop()) {
					clearFlag(4);
				}
			}
			currentPage.paint(graphics);
		}
		// The side and bottom border lines start just below the tab strip.
		int top = 20 + headerImage.getHeight() / 3;
		
		graphics.setColor(0x5B86BB);
		graphics.drawLine(0, top, 0, 200);
		graphics.drawLine(175, top, 175, 200);
		graphics.drawLine(0, 199, 175, 199);
	}

	/**
	 * Drops queued input and clears both scroll bits (6 is 2 plus 4) when the canvas is hidden.
	 */
	protected final void hideNotify() {
		keyPending = false;
		pointerDown = false;
		clearFlag(6);
	}

	protected final void keyPressed(int keyCode) {
		keyPending = true;
		pendingKey = keyCode;
		keyConsumed = false;
		repaint();
	}

	protected final void keyReleased(int keyCode) {
		if (keyConsumed) {
			keyPending = false;
		}
	}

	/**
	 * Behaves like keyPressed, so holding a key keeps moving.
	 */
	protected final void keyRepeated(int keyCode) {
		keyPending = true;
		pendingKey = keyCode;
		keyConsumed = false;
		repaint();
	}

	/**
	 * Moves focus to whatever lies under the pointer and sets the page selection. Dragging onto
	 * the first or fifth visible row starts auto-scrolling.
	 */
	protected final void pointerDragged(int x, int y) {
		if (loading) {
			return;
		}

		pointerX = x;
		pointerY = y;
		pointerDown = true;
		
		boolean autoScrollStarted = false;

		int yOffset = 20 + headerImage.getHeight() / 3;
		int itemHeight = Page.ROW_HEIGHT;
		int maxY;
		// Hit bands cover only the rows that can be seen, at most Page.ROWS.
		int visibleRows = currentPage.getItemCount();
		if (visibleRows > Page.ROWS) {
			visibleRows = Page.ROWS;
		}
		// One header row plus the visible rows. With yOffset 44, ROW_HEIGHT 20 and 3 items, maxY
		// is 44 + 20*4 = 124.
		maxY = yOffset + itemHeight * (visibleRows + 1);
		if (screenState == 0) { // 主屏: friendsItem 或 strangersItem 激活.
			if (!friendsItem.expanded && !strangersItem.expanded) {
				// 两个项都是关闭的
				if (pointerY > yOffset && pointerY < yOffset + 23) {
					friendsItem.focused = true;
					strangersItem.focused = false;
					MMIDlet.friendsPage.focused = false;
				} else if (pointerY > yOffset + 23 && pointerY < yOffset + 46) {
					friendsItem.focused = false;
					strangersItem.focused = true;
					MMIDlet.friendsPage.focused = false;
				}
			} else if (friendsItem.expanded && !strangersItem.expanded) {
				// 好友列表栏被打开，陌生人列表没有
				if (pointerY > yOffset && pointerY < yOffset + 23) {
					strangersItem.focused = false;
					friendsItem.focused = true;
					MMIDlet.friendsPage.focused = false;
				} else if (pointerY > yOffset + 23 && pointerY < maxY) {
					if (MMIDlet.friendsPage.getItemCount() > 0) {
						strangersItem.focused = false;
						friendsItem.focused = false;
						MMIDlet.friendsPage.focused = true;
						currentPage = MMIDlet.friendsPage;
						// The row is measured from just below the 23 px header band. With yOffset
						// 44, a 20 px row and pointerY 90, (90-44-23)/20 gives row 1, and the
						// selection adds the scroll offset.
						currentPage.cursorRow = (pointerY - yOffset - 23) / itemHeight;
						currentPage.selectedIndex = currentPage.cursorRow + currentPage.scrollOffset;
						autoScrollStarted = startAutoScroll();
					}
				} else if (pointerY > (yOffset + 132) && pointerY < (yOffset + 132 + 23)) {
					friendsItem.focused = false;
					strangersItem.focused = true;
					MMIDlet.friendsPage.focused = false;
				}
			} else if (!friendsItem.expanded && strangersItem.expanded) {
				// 陌生人列表栏被打开，好友列表没有
				if (pointerY > yOffset && pointerY < yOffset + 23) {
					strangersItem.focused = false;
					friendsItem.focused = true;
					MMIDlet.strangersPage.focused = false;
				} else if (pointerY > yOffset + 23 && pointerY < yOffset + 46) {
					strangersItem.focused = true;
					friendsItem.focused = false;
					MMIDlet.strangersPage.focused = false;
				} else if (pointerY > yOffset + 46
						&& pointerY < yOffset + 46 + visibleRows * itemHeight) {
					if (MMIDlet.strangersPage.getItemCount() > 0) {
						strangersItem.focused = false;
						friendsItem.focused = false;
						MMIDlet.strangersPage.focused = true;
						currentPage = MMIDlet.strangersPage;
						currentPage.cursorRow = (pointerY - yOffset - 46) / itemHeight;
						currentPage.selectedIndex = currentPage.cursorRow + currentPage.scrollOffset;
						autoScrollStarted = startAutoScroll();
					}
				}
			}
		} else if (screenState == 1) {
			/* Pick the currently-hovered item. */
			if (pointerY > yOffset && pointerY < yOffset + visibleRows * itemHeight) {
				// Tab pages have no header rows, so rows are measured directly from yOffset.
				currentPage = MMIDlet.secondTabPage;
				currentPage.cursorRow = (pointerY - yOffset) / itemHeight;
				currentPage.selectedIndex = currentPage.cursorRow + currentPage.scrollOffset;
				autoScrollStarted = startAutoScroll();
			}
		} else if (screenState == 2) {
			/* Pick the currently-hovered item. */
			if (pointerY > yOffset && pointerY < yOffset + visibleRows * itemHeight) {
				currentPage = MMIDlet.thirdTabPage;
				currentPage.cursorRow = (pointerY - yOffset) / itemHeight;
				currentPage.selectedIndex = currentPage.cursorRow + currentPage.scrollOffset;
				autoScrollStarted = startAutoScroll();
			}
		}
		
		// Once scrolling has started, the render thread repaints. Otherwise repaint now and clear
		// both scroll bits, so moving off an edge row stops scrolling.
		if (!autoScrollStarted) {
			repaint();
			clearFlag(6);
		}
	}

	/**
	 * Row 0 starts scrolling up (bit 4) and row 4 scrolls down (bit 2), one row per second. It
	 * returns true only when that bit was not already set.
	 */
	private boolean startAutoScroll() {
		if (currentPage.cursorRow == 0 && !isFlagSet(4)) {
			frameDelay = 1000;
			setFlag(4);
			return true;
		} else if (currentPage.cursorRow == 4 && !isFlagSet(2)) {
			frameDelay = 1000;
			setFlag(2);
			return true;
		}
		
		return false;
	}

	/**
	 * A press is handled like a drag, so focus follows the first touch.
	 */
	protected final void pointerPressed(int x, int y) {
		pointerDragged(x, y);
	}

	protected final void pointerReleased(int x, int y) {
		if (loading) {
			// While loading, a tap is passed on as a '5' key press.
			keyPressed('5');
			return;
		}
		
		// Releasing the pointer ends any auto-scroll.
		if (isFlagSet(2)) {
			clearFlag(2);
		} else if (isFlagSet(4)) {
			clearFlag(4);
		}

		pointerX = x;
		pointerY = y;
		pointerDown = false;

		int yOffset = 20 + headerImage.getHeight() / 3;
		int itemHeight = Page.ROW_HEIGHT;
		int maxY;
		int visibleRows = currentPage.getItemCount();
		if (visibleRows > Page.ROWS) {
			visibleRows = Page.ROWS;
		}
		maxY = yOffset + itemHeight * (visibleRows + 1);
		// Taps on the bottom bar are matched by x band: main menu, right soft key, status,
		// messages or active chat.
		if ((pointerY < 220) && (pointerY > 200)) {
			if (pointerX < 50 && pointerX > 0 ) {
				midlet.showMainMenu();
			} else if (pointerX < 240 && pointerX > 190) {
				handleKey(-7);
			} else if (pointerX < 100 && pointerX > 80) {
				midlet.onStatusTapped();
			} else if (pointerX < 120 && pointerX > 100) {
				midlet.onMessagesTapped();
			} else if (pointerX < 190 && pointerX > 145) {
				ChatHandler chat = MMIDlet.getActiveChat();
				if (chat != null) {
					chat.open(MMIDlet.chatContext);
				}
			}
		} else if (screenState == 0) { // 主屏: friendsItem 或 strangersItem 激活.
			// Taps on the tab strip move right one or two states.
			if (pointerY > 20 && pointerY < yOffset) {
				// 点在标签头上
				if (pointerX < 202 && pointerX > 180) {
					actionRight();
				} else if (pointerX < 235 && pointerX > 212) {
					actionRight();
					actionRight();
				}
			} else {
				if (!friendsItem.expanded && !strangersItem.expanded) {
					// 两个项都是关闭的
					if (pointerY > yOffset && pointerY < yOffset + 46) {
						// A tap in either header band selects the header focused by the preceding
						// press.
						actionSelect();
					}
				} else if (friendsItem.expanded && !strangersItem.expanded) {
					// 好友列表栏被打开，陌生人列表没有
					if (pointerY > yOffset && pointerY < maxY) {
						actionSelect();
					} else if (pointerY > yOffset + 132 && pointerY < yOffset + 132 + 23) {
						actionSelect();
					}
				} else if (!friendsItem.expanded && strangersItem.expanded) {
					// 陌生人列表栏被打开，好友列表没有
					if ((pointerY > yOffset) && (pointerY < (yOffset + 46 + visibleRows * itemHeight))) {
						actionSelect();
					}
				}
			}
		} else if (screenState == 1) {
			// From state 1, the left tab goes back one state and the right tab goes forward one.
			if (pointerY > 20 && pointerY < yOffset) {
				// 点在标签头上
				if (pointerX < 27 && pointerX > 5) {
					actionLeft();
				} else if (pointerX < 235 && pointerX > 212) {
					actionRight();
				}
			} else if (pointerY > yOffset && pointerY < (yOffset + visibleRows * itemHeight)) {
				/* Pick the currently-hovered item. */
				actionSelect();
			}
		} else if (screenState == 2) {
			// From state 2, the first tab goes back two states and the second tab goes back one.
			if (pointerY > 20 && pointerY < yOffset) {
				// 点在标签头上
				if (pointerX < 27 && pointerX > 5) {
					actionLeft();
					actionLeft();
				} else if (pointerX < 62 && pointerX > 39) {
					actionLeft();
				}
			} else if (pointerY > yOffset && pointerY < (yOffset + visibleRows * itemHeight)) {
				/* Pick the currently-hovered item. */
				actionSelect();
			}
		}
		
		// Repaints so focus changes and the removed pointer outline show at once.
		repaint();
	}

	/**
	 * Mode 1 opens the contact menu for the current selection; any other mode opens the options.
	 */
	private void handleRightSoftkey() {
		if (1 == softKeyMode) {
			if (currentPage != null) {
				MMIDlet.selectedEntry = currentPage.getSelectedEntry();
				// drawToolbar sets softKeyMode 1 only when the current page has a usable contact selected.
				midlet.selectedContact = MMIDlet.selectedEntry.contact;
				midlet.showContactMenu();
				return;
			}
		} else {
			midlet.showOptions();
		}
	}

	/**
	 * Waits while pendingFlags is 0. Once a flag is set, it repaints and then sleeps frameDelay
	 * minus the measured frame time before checking again.
	 */
	public final void run() {
		// 有标志位被设置时循环重绘, 否则等待.
		for (;;) {
			synchronized (this) {
				// The loop re-checks the flags after every wake-up, so a notify after clearing the
				// last bit sends the thread back to waiting.
				while (pendingFlags == 0) {
					try {
						wait();
					} catch (InterruptedException ex) {
						// ignore
					}
				}
			}
			
			frameTime = 0;
			this.repaint();

			if (frameTime < frameDelay) {
				try {
					Thread.sleep(frameDelay - frameTime);
				} catch (Exception ex) {
					// ignore
				}
			}
		}
	}

	public final synchronized void setFlag(int flag) {
		pendingFlags |= flag;
		// 唤醒等待中的绘制线程.
		notify();
	}

	/**
	 * Clearing bit 1 also drops the loading sprite.
	 */
	public final synchronized void clearFlag(int flag) {
		pendingFlags &= ~flag;
		if ((flag & 1) == 1) { // 清除标志1时同时释放animSprite.
			animSprite = null;
		}
		// 唤醒等待中的绘制线程.
		notify();
	}

	/**
	 * The menu command goes through the key queue as -6, which handleKey maps to the main menu on
	 * all platforms except two; those two open the menu here. Exit is forwarded to the midlet.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == menuCommand) {
			keyPressed(-6);
			
			if (-1 != MMIDlet.platform.indexOf("SAM_I858") || -1 != MMIDlet.platform.indexOf("PAN_VS6")) {
				midlet.showMainMenu();
			}
		} else if (c == exitCommand) {
			midlet.commandAction(Constants.exitCommand, this);
		}
	}

	/**
	 * If strangers is open, focus returns from its list to its header.
	 */
	public final void deselectStrangers() {
		if (strangersItem.expanded) {
			strangersItem.focused = true;
			MMIDlet.strangersPage.focused = false;
		}
	}

	public final void deselectFriends() {
		if (friendsItem.expanded) {
			friendsItem.focused = true;
			MMIDlet.friendsPage.focused = false;
		}
	}
}
