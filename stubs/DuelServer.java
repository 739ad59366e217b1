/*
 * Stand-in for DUEL's game server, not the real one: a small HTTP server on localhost that keeps
 * the games in memory and answers the MIDlet's pages (login.php ... gaming.php) from what the
 * clients sent. Accounts come from stubs/accounts.txt, a name and a password a line.
 * Start: java DuelServer <port> [minimum client version]
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers the pages under /duel/m/ from in-memory maps. login.php checks the name and password
 * against the accounts file and the client version against minVersion, then hands out a session
 * id. The game pages track each game's owner, its waiting takers and their status codes.
 * joingame.php, shoot.php and gaming.php store both boards, judge shots and report shots the other
 * side has not yet fetched. A single counter, lastId, numbers both sessions and games. page is
 * synchronized around all of this state, and a RuntimeException thrown from it becomes a 400
 * reply.
 */
public class DuelServer {

	static final Pattern CELL = Pattern.compile("(\\d),(\\d)");

	final Map<String, String> accounts = new HashMap<String, String>();
	final Map<Integer, String> sessions = new HashMap<Integer, String>(); /* session id -> name */
	final Map<Integer, Game> games = new LinkedHashMap<Integer, Game>();
	int minVersion;
	int lastId = 0;
	HttpServer http;

	/* one game: gtyp 1 is its owner, gtyp 2 the accepted taker */
	static class Game {
		int owner;
		int taker;
		Map<Integer, Integer> takers = new LinkedHashMap<Integer, Integer>(); /* pid -> wstatus */
		Set<String>[] boards = new Set[3];
		Set<String>[] shots = new Set[3]; /* shots taken at that side's board */
		StringBuilder[] unreported = {null, new StringBuilder(), new StringBuilder()};
		int turn = 2;
		int loser = 0;
	}

	public DuelServer(int port, int minVersion, String accountsFile) throws IOException {
		this.minVersion = minVersion;
		for (String line : Files.readAllLines(Paths.get(accountsFile))) {
			String[] account = line.trim().split("\\s+");
			if (account.length == 2) {
				accounts.put(account[0], account[1]);
			}
		}
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/duel/m/", exchange -> answer(exchange));
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	void answer(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String path = exchange.getRequestURI().getPath();
		byte[] reply;
		try {
			reply = page(path.substring(path.lastIndexOf('/') + 1), params).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
		} catch (RuntimeException e) {
			reply = String.valueOf(e).getBytes("UTF-8");
			exchange.sendResponseHeaders(400, reply.length);
		}
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	synchronized String page(String page, Map<String, String> p) {
		if (page.equals("login.php")) {
			if (Integer.parseInt(p.get("ver")) < minVersion) {
				return "9";
			}
			String name = p.get("l");
			if (name == null || !accounts.containsKey(name) || !accounts.get(name).equals(p.get("p"))) {
				return "0";
			}
			sessions.put(++lastId, name);
			return "1 " + lastId + "\n" + lastId;
		}
		int id = number(p.get("id"));
		Game game = games.get(number(p.get("gid")));
		if (page.equals("makegame.php")) {
			if (!sessions.containsKey(id)) {
				return "0";
			}
			game = new Game();
			game.owner = id;
			game.boards[1] = cells(p.get("pole"));
			games.put(++lastId, game);
			return "1" + lastId;
		}
		if (page.equals("listgames.php")) {
			StringBuilder list = new StringBuilder();
			for (Map.Entry<Integer, Game> open : games.entrySet()) {
				if (open.getValue().taker == 0 && open.getValue().owner != id) {
					list.append(open.getKey()).append(',').append(sessions.get(open.getValue().owner)).append(',');
				}
			}
			return list.toString();
		}
		if (page.equals("waitgame.php")) {
			if (game == null || game.taker != 0) {
				return "0";
			}
			for (Game other : games.values()) {
				other.takers.remove(id); /* a player waits for one game at a time */
			}
			game.takers.put(id, 0);
			return "1";
		}
		if (page.equals("showpl.php")) {
			StringBuilder list = new StringBuilder(" ");
			for (Map.Entry<Integer, Integer> taker : game.takers.entrySet()) {
				if (taker.getValue() == 0) {
					list.append(taker.getKey()).append(',').append(sessions.get(taker.getKey())).append(',');
				}
			}
			return list.toString();
		}
		if (page.equals("wstatus.php")) {
			return game == null || !game.takers.containsKey(id) ? "2" : "" + game.takers.get(id);
		}
		if (page.equals("accpl.php")) {
			int pid = number(p.get("pid"));
			for (Game own : games.values()) {
				if (own.owner == id && own.taker == 0 && Integer.valueOf(0).equals(own.takers.get(pid))) {
					for (Integer other : own.takers.keySet()) {
						own.takers.put(other, other == pid ? 1 : 3);
					}
					own.taker = pid;
					return "1";
				}
			}
			return "0";
		}
		if (page.equals("canclusr.php")) {
			if (game != null && game.takers.containsKey(number(p.get("pid")))) {
				game.takers.put(number(p.get("pid")), 2);
			}
			return "1";
		}
		if (page.equals("joingame.php")) {
			if (game == null || game.taker != id) {
				return "0";
			}
			game.boards[2] = cells(p.get("pole"));
			return "1";
		}
		int side = number(p.get("gtyp"));
		if (page.equals("shoot.php")) {
			Set<String> board = game.boards[3 - side];
			if (board == null || game.turn != side || game.loser != 0) {
				return "-"; /* not yet: the client asks again */
			}
			String cell = p.get("tx") + "," + p.get("ty");
			if (game.shots[3 - side] == null) {
				game.shots[3 - side] = new HashSet<String>();
			}
			Set<String> shots = game.shots[3 - side];
			shots.add(cell);
			game.unreported[3 - side].append('x').append(cell).append('x');
			if (!board.contains(cell)) {
				game.turn = 3 - side;
				return "0";
			}
			if (shots.containsAll(board)) {
				game.loser = 3 - side;
				return "2";
			}
			return shots.containsAll(ship(board, cell)) ? "3" : "1";
		}
		if (page.equals("gaming.php")) {
			String state = game.loser == side ? "2" : game.turn == side ? "1" : "0";
			String report = state + game.unreported[side];
			game.unreported[side].setLength(0);
			return report;
		}
		throw new IllegalArgumentException("no page " + page);
	}

	/* the cells of the ship that holds this cell: ships touch no other ship side by side */
	static Set<String> ship(Set<String> board, String cell) {
		Set<String> ship = new HashSet<String>();
		List<String> open = new ArrayList<String>();
		open.add(cell);
		while (!open.isEmpty()) {
			String next = open.remove(open.size() - 1);
			if (board.contains(next) && ship.add(next)) {
				int x = next.charAt(0) - '0';
				int y = next.charAt(2) - '0';
				open.add((x + 1) + "," + y);
				open.add((x - 1) + "," + y);
				open.add(x + "," + (y + 1));
				open.add(x + "," + (y - 1));
			}
		}
		return ship;
	}

	/* a board sent as x<row>,<col>x for each ship cell */
	static Set<String> cells(String pole) {
		Set<String> cells = new HashSet<String>();
		Matcher cell = CELL.matcher(pole == null ? "" : pole);
		while (cell.find()) {
			cells.add(cell.group());
		}
		return cells;
	}

	static int number(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int minVersion = args.length > 1 ? Integer.parseInt(args[1]) : 12;
		new DuelServer(port, minVersion, "stubs/accounts.txt");
		System.out.println("DUEL stand-in server on http://localhost:" + port + "/duel/m/");
	}
}
