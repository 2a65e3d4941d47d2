/*
 * Stand-in for the servers the app calls (the crossword server, the podcast feed, the info XML and
 * the solution form), which can't be reached here. It runs on loopback and does their work from
 * the files in a data folder (stubs/server/data):
 *   games.txt          one line per game: id, date (yyyy-MM-dd), name and 90-letter solution,
 *                      separated by tabs
 *   games/<id>.xml     the game's layout, served as it is
 *   info.xml           the info screen's texts and links, served as it is
 * The files are read anew on every request, so a game added to the folder shows on the next fetch.
 * Start it with: java stubserver.CrosswordServer <port, 0 picks a free one> [data folder]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class CrosswordServer {
	/** How many solutions one e-mail address may send for one crossword. */
	public static final int ALLOWED_SOLUTIONS = 3;

	private final Path data;
	private final HttpServer http;
	/** Accepted solutions: game id, then e-mail, then the grids sent. */
	private final Map<String, Map<String, List<String>>> solutions = new HashMap<>();

	public CrosswordServer(Path data, int port) throws IOException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/game/getlist", ex -> reply(ex, 200, getList()));
		http.createContext("/gamedata/", this::gameData);
		http.createContext("/api/rssfeed/rssfeed.aspx", ex -> reply(ex, 200, feed(ex)));
		http.createContext("/nyamedier/diverse/appdata/mobilapp/melodikryssinfo_v1.xml",
				ex -> reply(ex, 200, read("info.xml")));
		http.createContext("/game/savegame", this::saveGame);
		http.start();
	}

	/** The base address to put in the app's "server" setting. */
	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The grids accepted for a game from one e-mail address. */
	public synchronized List<String> solutions(String id, String email) {
		return solutions.getOrDefault(id, new HashMap<>()).getOrDefault(email, new ArrayList<>());
	}

	/** The stored games, newest first: each is {id, date, name, solution}. */
	private List<String[]> games() throws IOException {
		List<String[]> games = new ArrayList<>();
		for (String line : Files.readAllLines(data.resolve("games.txt"), StandardCharsets.UTF_8)) {
			if (!line.isBlank()) {
				games.add(line.split("\t"));
			}
		}
		games.sort(Comparator.comparing((String[] g) -> g[1]).reversed());
		return games;
	}

	/** The newest game is the current, active one without its solution; three before it follow. */
	private String getList() throws IOException {
		List<String[]> games = games();
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < Math.min(4, games.size()); i++) {
			String[] g = games.get(i);
			String[] date = g[1].split("-");
			if (i == 0) {
				body.append("gameid=").append(g[0]).append("&gameyear=").append(date[0])
						.append("&gamemonth=").append(date[1]).append("&gameday=").append(date[2])
						.append("&gamename=").append(g[2]).append("&active=true");
			} else {
				int n = i - 1;
				body.append("&prev_gameid").append(n).append('=').append(g[0])
						.append("&prev_year").append(n).append('=').append(date[0])
						.append("&prev_month").append(n).append('=').append(date[1])
						.append("&prev_day").append(n).append('=').append(date[2])
						.append("&prev_name").append(n).append('=').append(g[2])
						.append("&prev_facit").append(n).append('=').append(g[3]);
			}
		}
		// A closing '&' keeps the line end the app reads after the body out of the last value.
		return body.append('&').toString();
	}

	/** /gamedata/<id as 8 digits>/<same>.xml */
	private void gameData(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().split("/");
		try {
			String id = String.valueOf(Long.parseLong(parts[2]));
			Path layout = data.resolve("games").resolve(id + ".xml");
			if (parts.length == 4 && parts[3].equals(parts[2] + ".xml") && Files.exists(layout)) {
				reply(ex, 200, Files.readString(layout, StandardCharsets.UTF_8));
				return;
			}
		} catch (RuntimeException e) {
			// Not a game id: not found below
		}
		reply(ex, 404, "Not found");
	}

	/** RSS with one episode per stored game date, its audio on this server. */
	private String feed(HttpExchange ex) throws IOException {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\"><channel><title>Melodikrysset</title>\n");
		for (String[] g : games()) {
			String pubDate = DateTimeFormatter.RFC_1123_DATE_TIME
					.format(LocalDate.parse(g[1]).atTime(12, 0).atOffset(ZoneOffset.UTC));
			rss.append("<item><title>Melodikrysset ").append(g[1]).append("</title><pubDate>")
					.append(pubDate).append("</pubDate><enclosure url=\"").append(base())
					.append("/audio/").append(g[1]).append(".mp3\" type=\"audio/mpeg\"/></item>\n");
		}
		return rss.append("</channel></rss>\n").toString();
	}

	/** "1" for an accepted solution, "2" once the address has sent the allowed number. */
	private void saveGame(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
			String[] nv = pair.split("=", 2);
			if (nv.length == 2) {
				form.put(URLDecoder.decode(nv[0], StandardCharsets.ISO_8859_1),
						URLDecoder.decode(nv[1], StandardCharsets.ISO_8859_1));
			}
		}
		String id = form.get("id");
		if (!"POST".equals(ex.getRequestMethod()) || id == null
				|| games().stream().noneMatch(g -> g[0].equals(id))) {
			reply(ex, 404, "Not found");
			return;
		}
		synchronized (this) {
			List<String> sent = solutions.computeIfAbsent(id, k -> new HashMap<>())
					.computeIfAbsent(form.getOrDefault("ep", ""), k -> new ArrayList<>());
			if (sent.size() >= ALLOWED_SOLUTIONS) {
				reply(ex, 200, "2");
				return;
			}
			sent.add(form.get("da"));
		}
		reply(ex, 200, "1");
	}

	private String read(String name) throws IOException {
		return Files.readString(data.resolve(name), StandardCharsets.UTF_8);
	}

	/** Gzips the body, with Content-Encoding: gzip, when the request accepts it. */
	private static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write(body);
			}
			body = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		CrosswordServer server = new CrosswordServer(
				Paths.get(args.length > 1 ? args[1] : "stubs/server/data"),
				args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Serving on " + server.base());
	}
}
