/*
 * Holds one stream connection for line-based traffic; open must succeed before readLine or send.
 * During login the MIDlet's loader thread reads lines itself, and start then hands reading to a
 * background thread that passes each line to MMIDlet.received until connected drops or a read
 * fails, which closes the connection and repaints the canvas. The receiving and sending flags
 * report a read or write in progress.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * 与服务器的连接. 协议为UTF-8文本行: 客户端发送 "LOGIN 号码", "MSG 对方 内容", "STATUS 0|1|2";
 * 服务器发送 "FRIEND|STRANGER 号码 状态 名字", "GROUP 号码 0 名字", "END" 和 "MSG 对方 内容".
 */
final class Connection implements Runnable {
	private StreamConnection socket;
	private InputStream in;
	private OutputStream out;
	private boolean connected;
	private boolean receiving;
	private boolean sending;
	private MMIDlet midlet;

	void open(String url) throws IOException {
		socket = (StreamConnection) Connector.open(url);
		in = socket.openInputStream();
		out = socket.openOutputStream();
		connected = true;
	}

	boolean isConnected() {
		return connected;
	}

	boolean isIdle() {
		return !receiving && !sending;
	}

	boolean isReceiving() {
		return receiving;
	}

	String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// The flag is raised only after the first byte arrives, so blocking while waiting for a
		// new line does not count as receiving.
		int b = in.read();
		receiving = true;
		try {
			for (; b != '\n'; b = in.read()) {
				if (b < 0) {
					throw new EOFException();
				}
				line.write(b);
			}
		} finally {
			receiving = false;
		}
		// Bytes are gathered raw and decoded once, so multi-byte UTF-8 characters come out whole;
		// the newline itself is dropped.
		return new String(line.toByteArray(), "UTF-8");
	}

	/** 发送一行, 失败时断开连接并返回false. */
	synchronized boolean send(String line) {
		sending = true;
		try {
			out.write((line + "\n").getBytes("UTF-8"));
			out.flush();
			return true;
		} catch (Exception e) {
			close();
			return false;
		} finally {
			sending = false;
		}
	}

	/** 登录后在后台接收服务器的消息. */
	void start(MMIDlet midlet) {
		this.midlet = midlet;
		new Thread(this).start();
	}

	public void run() {
		try {
			while (connected) {
				midlet.received(readLine());
			}
		} catch (IOException e) {
			close();
			midlet.canvas.repaint();
		}
	}

	void close() {
		connected = false;
		try {
			if (socket != null) {
				in.close();
				out.close();
				socket.close();
			}
		} catch (IOException e) {
			// ignore
		}
	}
}
