/*
 * Stand-in for the game's online score service, which is not rebuilt: a small HTTP server on
 * localhost that speaks the protocol GameScreen.run writes and reads. It keeps accounts and
 * scores in memory, checks account codes and serves the level files of a folder.
 *
 * java -cp target/game.jar ScoreServer <port> <levels folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class ScoreServer implements HttpHandler {
	private static final int LINES_PER_PAGE = 5;
	private final File levels;
	private final Random random = new Random();
	/** name -> password, name -> code not yet entered, session token -> name */
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** Scores received: name, score, start time of the game, best first. */
	private final List<Object[]> scores = new ArrayList<Object[]>();

	public ScoreServer(File levels) {
		this.levels = levels;
	}

	public static HttpServer start(int port, File levels) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new ScoreServer(levels));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("score service stand-in on http://localhost:" + args[0] + "/score");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] answer;
		if (!exchange.getRequestMethod().equals("POST")
				|| !path.equals("/score") && !path.equals("/")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Response out = new Response();
		if (path.equals("/")) {
			// the service moved: send the game on to its address
			out.status(302);
			out.writeUTF("http://localhost:" + exchange.getLocalAddress().getPort() + "/score");
		} else {
			try {
				answer(decode(readAll(exchange.getRequestBody())), out);
			} catch (IOException e) {
				out = new Response();
				out.status(300);
				out.writeUTF("Bad request");
			}
		}
		answer = out.toByteArray();
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream body = exchange.getResponseBody();
		body.write(answer);
		body.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	/** Undoes GameScreen.encodeByte: two key bytes, then the scrambled body. */
	static byte[] decode(byte[] encoded) {
		byte[] plain = new byte[Math.max(0, encoded.length - 2)];
		int m = encoded.length > 0 ? encoded[0] : 0;
		int n = encoded.length > 1 ? encoded[1] : 0;
		for (int i = 0; i < plain.length; i++) {
			int value = encoded[i + 2] & 0xff;
			plain[i] = (byte) (((value >> 8 - n | value << n) & 0xff) ^ m);
			m = (byte) (m + 1);
			n = (n + 1) % 8;
		}
		return plain;
	}

	private synchronized void answer(byte[] request, Response out) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
		int type = in.readInt();
		String token = "";
		for (int i = in.readShort(); i > 0; i--) {
			String key = in.readUTF();
			String value = in.readUTF();
			if (key.equals("account"))
				token = value;
		}
		String name = in.readUTF();
		String password = in.readUTF();
		in.readInt();
		in.readInt();
		in.readInt();
		in.readShort();
		for (int i = 0; i < 4; i++)
			in.readUTF();
		switch (type) {
			case 1 :
			case 257 :
				login(type, type == 1 ? new String[] {name, password}
						: new String[] {name, password, in.readUTF(), in.readUTF()}, out);
				break;
			case 4097 :
				enterCode(sessions.get(token), in.readUTF(), out);
				break;
			case 36866 :
				browse(in.readUTF(), out);
				break;
			case 73729 : {
				long score = in.readLong();
				long startTime = in.readLong();
				in.skipBytes((int) in.readLong());
				submit(name.length() > 0 ? name : "?", score, startTime, out);
				break;
			}
			case 81921 :
			case 81922 :
				table(type, name, in.readByte(), in.readByte(), out);
				break;
			default :
				out.status(300);
				out.writeUTF("Unknown request");
		}
	}

	/**
	 * Logs in or registers a name; with no name it makes a guest account. A request with a saved
	 * account (257) names the account it logs in with, then the name and password it asks for.
	 */
	private void login(int type, String[] account, Response out) throws IOException {
		String name = account[type == 257 ? 2 : 0];
		String password = account[type == 257 ? 3 : 1];
		String known = passwords.get(name);
		if (type == 257 && !account[1].equals(passwords.get(account[0]))) {
			out.status(291);
			out.writeUTF("Wrong name or password");
			return;
		}
		if (type == 257 && (known == null || name.equals(account[0]))) {
			// the saved account takes the new name and password, with its scores
			passwords.remove(account[0]);
			codes.remove(account[0]);
			for (Object[] line : scores)
				if (line[0].equals(account[0]))
					line[0] = name;
			known = null;
		} else if (known != null && !known.equals(password)) {
			out.status(291);
			out.writeUTF("Wrong name or password");
			return;
		}
		String token = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
		boolean guest = name.length() == 0;
		if (guest) {
			name = "guest" + (1000 + random.nextInt(9000));
			password = Integer.toString(random.nextInt(1000000), 36);
		}
		sessions.put(token, name);
		if (known == null) {
			passwords.put(name, password);
			String code = Integer.toString(1000 + random.nextInt(9000));
			codes.put(name, code);
			String made = "Account " + name + " made. Your code: " + code;
			// a guest account is the service's: the game keeps its name and password
			if (guest)
				out.page(4, made, name, password);
			else
				out.page(1, made);
			out.page(3, token);
			out.page(2, "Enter the code of your account");
			out.status(guest ? 294 : 292);
			out.writeUTF(guest ? "Choose a name and password for " + name : "Registered as " + name);
		} else {
			out.page(3, token);
			out.page(1, passwords.size() + " players, " + scores.size() + " scores");
			out.status(290);
			out.writeUTF("Welcome back, " + name);
		}
	}

	private void enterCode(String name, String code, Response out) throws IOException {
		if (name == null) {
			out.status(291);
			out.writeUTF("Log in first");
		} else if (code.length() == 0) {
			out.status(293);
			out.writeUTF("Enter a code");
		} else if (!code.equals(codes.get(name))) {
			out.status(288);
			out.writeUTF("Wrong code");
		} else {
			codes.remove(name);
			out.status(289);
			out.writeUTF("Account confirmed");
		}
	}

	private void browse(String path, Response out) throws IOException {
		File file = new File(levels, path);
		String[] names = file.list();
		if (path.contains("..") || !file.exists() || names != null && names.length == 0) {
			out.status(298);
			out.writeUTF("Nothing in " + path);
		} else if (names != null) {
			Arrays.sort(names);
			List<String> folders = new ArrayList<String>();
			List<String> files = new ArrayList<String>();
			for (String entry : names)
				(new File(file, entry).isDirectory() ? folders : files).add(entry);
			out.status(272);
			out.writeShort(folders.size());
			out.writeShort(files.size());
			folders.addAll(files);
			for (String entry : folders) {
				out.writeUTF(entry);
				out.writeInt(4);
				out.writeInt((int) new File(file, entry).length());
			}
		} else {
			byte[] header = path.getBytes("UTF-8");
			byte[] data = Files.readAllBytes(file.toPath());
			out.status(276);
			out.writeInt(header.length);
			out.write(header);
			out.writeInt(data.length);
			out.write(data);
			out.writeUTF(file.getName());
		}
	}

	private void submit(String name, long score, long startTime, Response out) throws IOException {
		for (Object[] line : scores)
			if (line[0].equals(name) && line[1].equals(score) && line[2].equals(startTime)) {
				out.status(266);
				out.writeUTF("This score was received already");
				return;
			}
		int rank = 0;
		while (rank < scores.size() && (Long) scores.get(rank)[1] >= score)
			rank++;
		scores.add(rank, new Object[] {name, score, startTime});
		int rankToday = 1;
		for (Object[] line : scores.subList(0, rank))
			if ((Long) line[2] / 86400000 == startTime / 86400000)
				rankToday++;
		out.status(4);
		out.writeUTF("Your score is * $.");
		out.writeUTF("Score " + score + " received. Rank:");
		out.writeShort(2);
		String[][] choices = {{"Today", "today", "#" + rankToday},
				{"All time", "of all time", "#" + (rank + 1)}};
		for (String[] choice : choices) {
			out.writeUTF(choice[0]);
			out.writeUTF(choice[1]);
			out.writeUTF(choice[2]);
			out.writeInt(0);
		}
		out.writeUTF("");
	}

	private void table(int type, String name, int page, int lines, Response out)
			throws IOException {
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < scores.size(); i++)
			if (type == 81922 || scores.get(i)[0].equals(name))
				found.add((i + 1) + ". " + scores.get(i)[0] + " " + scores.get(i)[1]);
		int from = Math.min(found.size(), page * LINES_PER_PAGE);
		List<String> shown = found.subList(from, Math.min(found.size(), from + lines));
		out.status(type == 81922 ? 270 : 299);
		out.writeInt(found.size());
		out.writeInt(page);
		out.writeInt(shown.size());
		for (String line : shown)
			out.writeUTF(line);
	}

	/** An answer: the count of pages, the pages, then the status and its fields. */
	private static final class Response extends DataOutputStream {
		private final ByteArrayOutputStream pages = new ByteArrayOutputStream();
		private int pageCount;

		Response() {
			super(new ByteArrayOutputStream());
		}

		void page(int type, String... texts) throws IOException {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			DataOutputStream text = new DataOutputStream(content);
			for (String line : texts)
				text.writeUTF(line);
			DataOutputStream page = new DataOutputStream(pages);
			page.writeShort(type);
			page.writeShort(content.size());
			content.writeTo(page);
			pageCount++;
		}

		void status(int status) throws IOException {
			writeInt(status);
		}

		byte[] toByteArray() throws IOException {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			all.write(pageCount);
			pages.writeTo(all);
			((ByteArrayOutputStream) out).writeTo(all);
			return all.toByteArray();
		}
	}
}
