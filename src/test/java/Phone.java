import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the stand-in server and the MIDlet as MicroEmulator's headless mode does, and drives it.
 * Each test class runs in its own JVM, so each gets a freshly started MIDlet.
 */
public abstract class Phone {
	static Process server;
	static PrintStream serverIn;
	static final BlockingQueue<String> serverOut = new LinkedBlockingQueue<>();
	static MMIDlet midlet;
	static FetionCanvas canvas;

	static void start(boolean withServer) throws Exception {
		if (withServer) {
			server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChatServer.java", "7890",
					"stubs/lists.txt").redirectErrorStream(true).start();
			serverIn = new PrintStream(server.getOutputStream(), true, "UTF-8");
			new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))
					.lines().forEach(serverOut::add)).start();
			expectServer("listening");
		}
		Headless.main(new String[] { "--appclassloader", "system", "MMIDlet", "--propertiesjad", "MMIDlet.jad" });
		await(() -> MMIDlet.chatContext != null && MMIDlet.chatContext.canvas != null);
		midlet = MMIDlet.chatContext;
		canvas = midlet.canvas;
		await(() -> !canvas.loading || canvas.hasError);
	}

	@BeforeClass
	public static void startWithServer() throws Exception {
		start(true);
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.destroy();
		}
	}

	/** Waits for the server to print a line holding the text, and returns it. */
	static String expectServer(String text) throws InterruptedException {
		for (String line; (line = serverOut.poll(15, TimeUnit.SECONDS)) != null;) {
			if (line.contains(text)) {
				return line;
			}
		}
		throw new AssertionError("the server did not print " + text);
	}

	/** Runs the event on the event thread, as the emulator runs key and command events, and waits for it. */
	static void serially(Runnable event) {
		AtomicBoolean done = new AtomicBoolean();
		Display.getDisplay(midlet).callSerially(() -> {
			event.run();
			done.set(true);
		});
		await(done::get);
	}

	/** Presses a key on the canvas and waits for the paint that handles it. */
	static void key(int code) {
		serially(() -> canvas.keyPressed(code));
		await(() -> !canvas.keyPending);
	}

	static void key(int gameAction, int times) {
		for (int i = 0; i < times; i++) {
			key(canvas.getKeyCode(gameAction));
		}
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the chat with that title is on screen. */
	static ChatHandler chat(String title) {
		await(() -> current() instanceof ChatHandler && current().getTitle().equals(title) && current().isShown());
		return (ChatHandler) current();
	}

	/** Waits for the menu with that title and chooses the item. */
	static void choose(String title, String item) {
		await(() -> current() instanceof List && current().getTitle().equals(title));
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
			}
		}
		serially(() -> midlet.commandAction(List.SELECT_COMMAND, list));
	}

	/** Waits for an alert and dismisses it to the main screen. */
	static Alert alert() {
		await(() -> current() instanceof Alert);
		Alert alert = (Alert) current();
		Display.getDisplay(midlet).setCurrent(canvas);
		await(() -> current() == canvas);
		return alert;
	}

	static void back(ChatHandler chat) {
		serially(() -> chat.commandAction(ChatHandler.backCommand, chat));
		await(() -> current() == canvas);
	}

	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
