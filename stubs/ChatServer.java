/*
 * Stand-in for the messaging server, which can't be had here. It accepts the login of any
 * number, sends the lines of the data file as the lists, then "END", prints each line a client
 * sends, and sends each line typed on standard input ("<id> <text>") to every logged-in client
 * as "MSG <id> <text>". Run: java stubs/ChatServer.java <port> <data file>
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatServer {
	static final List<PrintStream> clients = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws IOException {
		List<String> lists = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("listening on " + server.getLocalPort());
		new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			try {
				for (String line; (line = in.readLine()) != null;) {
					if (line.indexOf(' ') < 1) {
						System.out.println("type: <id> <text>");
						continue;
					}
					for (PrintStream client : clients) {
						client.print("MSG " + line + "\n");
						client.flush();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		for (;;) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket, lists)).start();
		}
	}

	static void serve(Socket socket, List<String> lists) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintStream out = new PrintStream(s.getOutputStream(), true, "UTF-8");
			String login = in.readLine();
			if (login == null || !login.startsWith("LOGIN ")) {
				return;
			}
			String number = login.substring(6);
			System.out.println(number + " logged in");
			for (String line : lists) {
				out.print(line + "\n");
			}
			out.print("END\n");
			out.flush();
			clients.add(out);
			for (String line; (line = in.readLine()) != null;) {
				System.out.println(number + ": " + line);
			}
			clients.remove(out);
			System.out.println(number + " logged out");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
