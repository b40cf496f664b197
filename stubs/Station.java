/*
 * Stand-in for the internet radio station and web server that the app's live and remote playlist
 * entries point at, so the app can be run and tried here. It is not part of the app.
 *
 * Run:  java stubs/Station.java [port] [folder]     (defaults: 8765 and stubs/station)
 *
 * It listens on 127.0.0.1 only and serves:
 *   GET /stream   a SHOUTcast v1 style live stream (HTTP/1.0 200 OK with icy-* headers) of the
 *                 folder's stream.* file (not stream.txt), sent over and over at about its byte
 *                 rate; each connection is a listener while connected, up to MAX_LISTENERS.
 *                 A WAV's header goes once, marked as of unknown length, then its data loops.
 *   GET /7.html   the SHOUTcast v1 status line from the station's state:
 *                 CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *                 (the title is stream.txt's first line, else the stream file's name)
 *   GET /other    a plain file from the folder
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class Station {
	static final int MAX_LISTENERS = 32;

	final Path folder;
	final Path streamFile;
	final byte[] header;
	final byte[] loop;
	final int byteRate;
	int listeners;
	int peak;
	final Set<String> unique = new HashSet<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String folder = args.length > 1 ? args[1] : "stubs/station";
		Station station = new Station(Paths.get(folder));
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("station on http://127.0.0.1:" + port + "/ serving " + folder);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> station.handle(socket)).start();
		}
	}

	Station(Path folder) throws IOException {
		this.folder = folder.toAbsolutePath().normalize();
		Path found = null;
		if (Files.isDirectory(this.folder)) {
			try (DirectoryStream<Path> files = Files.newDirectoryStream(this.folder, "stream.*")) {
				for (Path p : files) {
					if (!p.getFileName().toString().equals("stream.txt") && (found == null || p.compareTo(found) < 0)) {
						found = p;
					}
				}
			}
		}
		streamFile = found;
		byte[] bytes = found == null ? new byte[0] : Files.readAllBytes(found);
		int fmtAt = wavChunk(bytes, "fmt ");
		int dataAt = wavChunk(bytes, "data");
		if (fmtAt > 0 && dataAt > 0) {
			// A live WAV has no end: the header goes once with its sizes marked unknown, the data loops.
			header = Arrays.copyOf(bytes, dataAt);
			putInt(header, 4, -1);
			putInt(header, dataAt - 4, -1);
			int size = getInt(bytes, dataAt - 4);
			loop = Arrays.copyOfRange(bytes, dataAt, size < 0 ? bytes.length : Math.min(bytes.length, dataAt + size));
			byteRate = Math.max(1, getInt(bytes, fmtAt + 8));
		} else {
			header = new byte[0];
			loop = bytes;
			// Without a header to read, estimate 128 kbps, the usual rate of a compressed stream.
			byteRate = 128000 / 8;
		}
	}

	// Offset of the given chunk's data in a RIFF/WAVE file, or -1.
	static int wavChunk(byte[] b, String id) {
		if (b.length < 12 || !text(b, 0, 4).equals("RIFF") || !text(b, 8, 4).equals("WAVE")) {
			return -1;
		}
		for (int at = 12; at + 8 <= b.length; ) {
			int size = getInt(b, at + 4);
			if (text(b, at, 4).equals(id)) {
				return at + 8;
			}
			if (size < 0 || size > b.length) {
				break;
			}
			at += 8 + size + (size & 1);
		}
		return -1;
	}

	static String text(byte[] b, int at, int length) {
		return new String(b, at, length, StandardCharsets.ISO_8859_1);
	}

	static int getInt(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}

	static void putInt(byte[] b, int at, int value) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (value >> (8 * i));
		}
	}

	void handle(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = String.valueOf(in.readLine()).split(" ");
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				// The headers are not used.
			}
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			boolean headOnly = request[0].equals("HEAD");
			if (request.length < 2 || !(headOnly || request[0].equals("GET"))) {
				answer(out, "405 Method Not Allowed", "text/plain", "only GET and HEAD\n".getBytes(), false);
				return;
			}
			String path = URLDecoder.decode(request[1].replaceFirst("[?#].*", "").replace("+", "%2B"), "UTF-8");
			if (path.equals("/stream")) {
				stream(s, out, headOnly);
			} else if (path.equals("/7.html")) {
				answer(out, "200 OK", "text/html", status().getBytes(StandardCharsets.UTF_8), headOnly);
			} else if (Arrays.asList(path.split("/")).contains("..")) {
				answer(out, "403 Forbidden", "text/plain", "no way out of the folder\n".getBytes(), headOnly);
			} else {
				Path file = folder.resolve(path.substring(1)).normalize();
				if (file.startsWith(folder) && Files.isRegularFile(file)) {
					answer(out, "200 OK", type(file), Files.readAllBytes(file), headOnly);
				} else {
					answer(out, "404 Not Found", "text/plain", "not found\n".getBytes(), headOnly);
				}
			}
		} catch (IOException | RuntimeException e) {
			// The client went away or sent no request; nothing more to do for it.
		}
	}

	static void answer(OutputStream out, String status, String type, byte[] body, boolean headOnly) throws IOException {
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		if (!headOnly) {
			out.write(body);
		}
		out.flush();
	}

	static String type(Path file) {
		String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
		String ext = name.substring(name.lastIndexOf('.') + 1);
		switch (ext) {
		case "xml": case "rss": return "application/rss+xml";
		case "wav": return "audio/wav";
		case "mp3": return "audio/mpeg";
		case "ogg": return "audio/ogg";
		case "html": return "text/html";
		default: return "application/octet-stream";
		}
	}

	String title() {
		if (streamFile == null) {
			return "";
		}
		try {
			List<String> lines = Files.readAllLines(folder.resolve("stream.txt"));
			if (!lines.isEmpty() && !lines.get(0).trim().isEmpty()) {
				return lines.get(0).trim();
			}
		} catch (IOException e) {
			// No stream.txt: the file's name is the title.
		}
		String name = streamFile.getFileName().toString();
		return name.substring(0, name.lastIndexOf('.'));
	}

	synchronized String status() {
		int online = streamFile == null ? 0 : 1;
		// For any stream file that is not a WAV, this is always 128, from the fixed estimate,
		// whereas a real SHOUTcast server reports the bitrate declared by the source feeding it.
		int kbps = byteRate * 8 / 1000;
		return "<html><body>" + listeners + "," + online + "," + peak + "," + MAX_LISTENERS + "," + unique.size()
				+ "," + kbps * online + "," + title().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</body></html>";
	}

	synchronized boolean join(String address) {
		if (listeners >= MAX_LISTENERS) {
			return false;
		}
		listeners++;
		peak = Math.max(peak, listeners);
		unique.add(address);
		return true;
	}

	synchronized void leave() {
		listeners--;
	}

	void stream(Socket s, OutputStream out, boolean headOnly) throws IOException {
		if (streamFile == null || loop.length == 0) {
			answer(out, "404 Not Found", "text/plain", "no stream file\n".getBytes(), headOnly);
			return;
		}
		if (headOnly) {
			out.write(icyHeaders().getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return;
		}
		if (!join(s.getInetAddress().getHostAddress())) {
			answer(out, "503 Service Unavailable", "text/plain", "server full\n".getBytes(), false);
			return;
		}
		try {
			out.write(icyHeaders().getBytes(StandardCharsets.ISO_8859_1));
			out.write(header);
			out.flush();
			long start = System.currentTimeMillis();
			long sent = 0;
			// Pacing uses the same byteRate, so a compressed file whose real bitrate is not 128
			// kbps reaches the listener faster or slower than it plays, unlike a real station,
			// which relays its source at the source's own pace.
			int piece = Math.max(1, byteRate / 10);
			int at = 0;
			while (true) {
				int n = Math.min(piece, loop.length - at);
				out.write(loop, at, n);
				out.flush();
				at = (at + n) % loop.length;
				sent += n;
				long wait = sent * 1000 / byteRate - (System.currentTimeMillis() - start);
				if (wait > 0) {
					Thread.sleep(wait);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			leave();
		}
	}

	String icyHeaders() {
		return "HTTP/1.0 200 OK\r\nicy-name: Stand-in station\r\nicy-br: " + byteRate * 8 / 1000 + "\r\nicy-pub: 0\r\n"
				+ "Content-Type: " + type(streamFile) + "\r\n\r\n";
	}
}
