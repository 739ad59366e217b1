/*
 * Online play: Duel against the stand-in server, the other player sending plain HTTP requests.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Every test starts Duel against one DuelServer shared by the class, reached through the JAD's
 * Duel-Server URL; the other players post to it directly through http().
 */
public class DuelOnlineTest {

	static DuelServer server;
	/**
	 * When set, the server subclass throws for that page, and answer turns the exception into an
	 * HTTP 400 reply.
	 */
	static volatile String failing; /* the page the server fails */
	static volatile String watched; /* the game whose showpl.php polls are counted */
	/**
	 * Times of showpl.php requests for the watched game; the server's threads add to it while the
	 * test reads it, hence a Vector.
	 */
	static final java.util.List<Long> polls = new java.util.Vector<Long>();
	static String jad;
	Duel duel;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back through getPort; minimum client
		// version 12 is raised to 13 in loginErrorsShowTheirMessages only.
		server = new DuelServer(0, 12, "stubs/accounts.txt") {
			String page(String page, java.util.Map<String, String> p) {
				if (page.equals(failing)) {
					throw new IllegalStateException(page);
				}
				if (page.equals("showpl.php") && p.get("gid").equals(watched)) {
					polls.add(System.currentTimeMillis());
				}
				return super.page(page, p);
			}
		};
		File file = File.createTempFile("duel", ".jad");
		file.deleteOnExit();
		FileWriter out = new FileWriter(file);
		// Duel reads the server's base URL from the Duel-Server property of this JAD, which start
		// passes with --propertiesjad.
		out.write("MIDlet-1: Duel, , Duel\nMIDlet-Name: Duel\nMIDlet-Vendor: Duel\nMIDlet-Version: 1.0\n"
				+ "Duel-Server: http://localhost:" + server.getPort() + "/duel/m/\n");
		out.close();
		jad = file.getPath();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/* the other player: one request to the server */
	static String http(String page, String params) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/duel/m/" + page).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		out.write(params.getBytes("UTF-8"));
		out.close();
		InputStream in = con.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1; ) {
			body.write(c);
		}
		return body.toString("UTF-8");
	}

	static String login(String name, String password) throws Exception {
		String reply = http("login.php", "l=" + name + "&p=" + password + "&ver=12");
		// A login reply is "1 <id>\n<id>", so substring(2, indexOf('\n')) keeps the session id: "1
		// 5\n5" gives "5".
		return reply.substring(2, reply.indexOf('\n'));
	}

	/* Duel with a saved account (name null: none) and its fleet placed, at the "Hra" menu */
	void ready(String name, String password) throws Exception {
		duel = Phone.start(jad);
		Phone.key(Canvas.KEY_NUM0);
		Phone.waitForTitle("Menu");
		if (name != null) {
			Phone.select(1);
			Phone.waitForTitle("Login");
			duel.nameField.setString(name);
			duel.pswField.setString(password);
			Phone.command(duel.saveButton);
			Phone.waitForTitle("Menu");
		}
		// The fleet must be placed before key code -6 leads to the "Hra" mode menu, where tests
		// pick 0 to challenge others or 1 to take a challenge.
		Phone.select(0);
		Phone.waitFor(ShipPlacementCanvas.class);
		Phone.placeFleet();
		Phone.key(-6);
		Phone.waitForTitle("Hra");
	}

	/* the newest entry of that name */
	static int indexOf(List list, String item) {
		int found = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				// found is overwritten on each match, so the last, newest entry wins.
				found = i;
			}
		}
		return found;
	}

	/* waits until the shown list holds the item, and selects it */
	static void waitAndSelect(final String title, final String item) throws Exception {
		// The title is checked with the item because polls can swap the shown list; the index is
		// then looked up again in the list shown now.
		Phone.waitUntil(item + " in " + title, () -> title.equals(Phone.current().getTitle()) && indexOf((List) Phone.current(), item) >= 0);
		((List) Phone.current()).setSelectedIndex(indexOf((List) Phone.current(), item), true);
	}

	static String status() {
		return ((StringItem) ((Form) Phone.current()).get(0)).getText();
	}

	static void waitForStatus(final String text) throws Exception {
		// The screen is checked to be a Form whose first item is a StringItem before status()
		// casts it.
		Phone.waitUntil(text, () -> Phone.current() instanceof Form && ((Form) Phone.current()).size() > 0
				&& ((Form) Phone.current()).get(0) instanceof StringItem && status().contains(text));
	}

	static void waitForAlert(String text) throws Exception {
		assertEquals(text, Phone.waitFor(Alert.class).getString());
	}

	/* another player logs in and opens a game: his session and the game's id */
	static String[] openGame(String name, String password, String pole) throws Exception {
		String sid = login(name, password);
		// makegame.php answers "1<gid>"; substring(1) drops the leading "1". A pole such as
		// "xx0,0x" lists the board's ship cells.
		return new String[] {sid, http("makegame.php", "pole=" + pole + "&id=" + sid + "&pref=1").substring(1)};
	}

	/* the newest open game of that player, as the list of open games shows it to the session */
	static String gameOf(String sid, String name) throws Exception {
		String[] games = http("listgames.php", "id=" + sid + "&pref=1").split(",");
		String gid = null;
		// listgames.php answers "gid,name,gid,name,"; split drops the trailing empty string, and
		// later pairs overwrite gid, so "7,eva,9,eva," gives "9".
		for (int i = 0; i + 1 < games.length; i += 2) {
			gid = games[i + 1].equals(name) ? games[i] : gid;
		}
		return gid;
	}

	/* Duel (karel) takes the challenge of the owner, who accepts him: the battle starts */
	String[] startBattle(String owner, String password, String pole) throws Exception {
		final String[] game = openGame(owner, password, pole);
		ready("karel", "lod");
		Phone.select(1);
		waitAndSelect("Vyzvy od :", owner);
		Phone.command(List.SELECT_COMMAND);
		// The owner polls showpl.php until karel is among the takers, as the server registers him
		// only once Duel has sent its request.
		Phone.waitUntil("karel waits", () -> http("showpl.php", "id=" + game[0] + "&gid=" + game[1]).contains(",karel,"));
		String takers = http("showpl.php", "id=" + game[0] + "&gid=" + game[1]);
		// showpl.php answers " pid,name,..." with a leading space, so substring(1, indexOf(','))
		// gives the first taker: " 14,karel," yields "14".
		assertEquals("1", http("accpl.php", "id=" + game[0] + "&pid=" + takers.substring(1, takers.indexOf(','))));
		Phone.waitFor(BoardCanvas.class);
		return game;
	}

	/* fires at the cursor, and waits for a hit to give the turn back */
	void fireAndHit() throws Exception {
		Phone.key(Canvas.KEY_NUM5);
		// The turn stays with the shooter after a hit, so turn returning to 1 marks the hit as
		// handled.
		Phone.waitUntil("the turn after a hit", () -> duel.turn == 1);
	}

	@Test
	public void challengeOthersDeclineThenAccept() throws Exception {
		ready("pepa", "tajne");
		Phone.select(0);
		Phone.waitForTitle("Prijate vyzvy");
		final String jana = login("jana", "heslo");
		final String gid = gameOf(jana, "pepa");
		// waitgame.php makes jana a taker of pepa's game, so she appears in Duel's "Prijate vyzvy"
		// list.
		assertEquals("1", http("waitgame.php", "id=" + jana + "&gid=" + gid));
		watched = gid;

		waitAndSelect("Prijate vyzvy", "jana");
		// The command goes straight to receivedList, not to the shown screen, which polls may
		// already have replaced.
		Phone.display().commandAction(duel.declineButton, duel.receivedList);
		// wstatus 2 is the declined state, the same one canclusr.php sets.
		Phone.waitUntil("declined", () -> http("wstatus.php", "id=" + jana + "&gid=" + gid).equals("2"));
		long declined = System.currentTimeMillis();
		Thread.sleep(7500);
		int after = 0;
		for (long poll : polls.toArray(new Long[0])) {
			// Only polls more than a second after the decline count, and exactly one is expected
			// during the 7.5 second wait.
			after += poll > declined + 1000 ? 1 : 0;
		}
		assertEquals("one poll after the decline", 1, after);
		// A new waitgame.php puts jana back as a waiting taker with wstatus 0, so she is listed
		// again.
		http("waitgame.php", "id=" + jana + "&gid=" + gid);
		waitAndSelect("Prijate vyzvy", "jana");
		Phone.display().commandAction(duel.takeButton, duel.receivedList); /* the newest list: polls replace it */
		Phone.waitFor(BoardCanvas.class);
		// wstatus 1 means accepted: accpl.php sets 1 for the chosen taker and 3 for the others.
		assertEquals("1", http("wstatus.php", "id=" + jana + "&gid=" + gid));
		assertEquals(99, duel.turn);
	}

	@Test
	public void acceptChallengeDeclinedThenAccepted() throws Exception {
		final String[] eva = openGame("eva", "more", "xx0,0x");
		ready("karel", "lod");
		Phone.select(1);
		waitAndSelect("Vyzvy od :", "eva");
		Phone.command(List.SELECT_COMMAND);
		waitForStatus("Cekam na potvrzeni");
		String takers = http("showpl.php", "id=" + eva[0] + "&gid=" + eva[1]);
		String pid = takers.substring(1, takers.indexOf(','));
		// Marks karel's wait as declined (2) in eva's game, which Duel reports as a refusal.
		http("canclusr.php", "pid=" + pid + "&gid=" + eva[1]);
		waitForStatus("Majitel hry odmitl pripojeni");

		waitAndSelect("Vyzvy od :", "eva");
		Phone.command(List.SELECT_COMMAND);
		Phone.waitUntil("karel waits", () -> http("showpl.php", "id=" + eva[0] + "&gid=" + eva[1]).contains(",karel,"));
		assertEquals("1", http("accpl.php", "id=" + eva[0] + "&pid=" + pid));
		Phone.waitFor(BoardCanvas.class);
		// The server gives the first shot to side 2, the taker, and Duel, as taker, holds turn 1.
		assertEquals(1, duel.turn);
	}

	@Test
	public void battleWonMarksShotsAndSunkShips() throws Exception {
		// Eva's board: a 2-ship at (0,0),(1,0), a 3-ship at (5,2),(5,3),(5,4) and a single cell at
		// (9,0), 6 cells as column,row.
		String[] eva = startBattle("eva", "more", "xx0,0xx1,0xx5,2xx5,3xx5,4xx9,0x");
		String owner = "id=" + eva[0] + "&gid=" + eva[1] + "&gtyp=1&pref=1";

		Phone.key(-6);
		List menu = (List) Phone.waitForTitle("Menu");
		// In battle the menu gains a sixth entry, " Zpet", that leads back to the board.
		assertEquals(" Zpet", menu.getString(5));
		Phone.select(5);
		Phone.waitFor(BoardCanvas.class);
		Phone.key(Canvas.KEY_STAR);
		assertEquals(1, duel.screen);
		Phone.key(Canvas.KEY_STAR);
		assertEquals(2, duel.screen);

		/* a miss passes the turn; the opponent's hit and miss show on the own board */
		Phone.move(9, 9);
		Phone.key(Canvas.KEY_NUM5);
		Phone.waitUntil("the miss", () -> duel.opMap[9][9] == 2 && duel.pollGame == 1);
		// Eva hits karel's 4-ship at (0,0) and keeps the turn ("1"), then misses at (9,9) ("0"),
		// passing it back; Duel marks 3 for the hit and 2 for the miss on its own map.
		assertEquals("1", http("shoot.php", owner + "&tx=0&ty=0"));
		assertEquals("0", http("shoot.php", owner + "&tx=9&ty=9"));
		Phone.waitUntil("the turn back", () -> duel.turn == 1);
		assertEquals(3, duel.map[0][0]);
		assertEquals(2, duel.map[9][9]);

		/* sunk ships get the water beside them marked */
		Phone.move(-9, -9);
		fireAndHit();
		Phone.move(1, 0);
		fireAndHit();
		assertEquals(1, duel.opMap[1][0]);
		assertEquals(2, duel.opMap[2][0]);
		assertEquals(2, duel.opMap[0][1]);
		assertEquals(2, duel.opMap[1][1]);
		// (1,0) plus (4,3) is (5,3), the middle of the 3-ship; (5,1) stays 0 until (5,4) sinks the
		// ship and its surroundings are marked.
		Phone.move(4, 3);
		fireAndHit();
		Phone.move(0, -1);
		fireAndHit();
		assertEquals(0, duel.opMap[5][1]);
		Phone.move(0, 2);
		fireAndHit();
		assertEquals(2, duel.opMap[5][1]);
		assertEquals(2, duel.opMap[5][5]);
		assertEquals(2, duel.opMap[4][2]);
		assertEquals(2, duel.opMap[6][3]);
		assertEquals(2, duel.opMap[4][4]);

		// (5,4) plus (4,-4) is (9,0), eva's last cell: the server answers "2" and sets eva as
		// loser, so her gaming.php state starts with "2".
		Phone.move(4, -4);
		Phone.key(Canvas.KEY_NUM5);
		waitForStatus("Zvitezil jsi !");
		assertTrue(http("gaming.php", owner).startsWith("2"));
		Phone.waitFor(BoardCanvas.class);
	}

	@Test
	public void battleLostShowsEveryShot() throws Exception {
		String[] eva = startBattle("eva", "more", "xx9,9x");
		String owner = "id=" + eva[0] + "&gid=" + eva[1] + "&gtyp=1&pref=1";
		// The cursor starts at (0,0), where eva's only cell (9,9) is not, so the miss passes the
		// turn to her.
		Phone.key(Canvas.KEY_NUM5);
		Phone.waitUntil("the miss", () -> duel.pollGame == 1);
		String last = "";
		for (int[] ship : Phone.FLEET) {
			for (int i = 0; i < ship[0]; i++) {
				last = http("shoot.php", owner + "&tx=" + (ship[1] + i) + "&ty=" + ship[2]);
			}
		}
		// Eva shoots every FLEET cell, column by column along each row; the last shot sinks the
		// fleet and gets "2".
		assertEquals("2", last);
		waitForStatus("Prohral jsi ...");
		int hits = 0;
		for (int[] ship : Phone.FLEET) {
			for (int i = 0; i < ship[0]; i++) {
				hits += duel.map[ship[1] + i][ship[2]] == 3 ? 1 : 0;
			}
		}
		assertEquals(20, hits);
	}

	@Test
	public void loginErrorsShowTheirMessages() throws Exception {
		// With no saved account, Duel refuses to log in before sending any request.
		ready(null, null);
		Phone.select(0);
		waitForAlert("Neni vyplneno login a heslo.");

		ready("pepa", "spatne");
		Phone.select(0);
		waitForAlert("Neplatny login");

		// Client version 12 is now below the minimum, so login.php answers "9"; the value is
		// restored in finally because the server outlives this test.
		server.minVersion = 13;
		try {
			ready("pepa", "tajne");
			Phone.select(0);
			waitForStatus("Vase verze je neaktualni");
			Phone.waitForTitle("Menu");
		} finally {
			server.minVersion = 12;
		}

		// The 400 reply from a failing login.php shows the same alert as a wrong password.
		failing = "login.php"; /* the request fails */
		try {
			ready("pepa", "tajne");
			Phone.select(0);
			waitForAlert("Neplatny login");
		} finally {
			failing = null;
		}
	}

	@Test
	public void playerGoneShowsError() throws Exception {
		ready("pepa", "tajne");
		Phone.select(0);
		Phone.waitForTitle("Prijate vyzvy");
		String jana = login("jana", "heslo");
		http("waitgame.php", "id=" + jana + "&gid=" + gameOf(jana, "pepa"));
		waitAndSelect("Prijate vyzvy", "jana");
		// Waiting on eva's new game removes jana from pepa's takers, since a player waits for one
		// game at a time.
		http("waitgame.php", "id=" + jana + "&gid=" + openGame("eva", "more", "xx0,0x")[1]);
		Phone.display().commandAction(duel.takeButton, duel.receivedList); /* the newest list: polls replace it */
		waitForAlert("Hrac uz neceka na spojeni.");
	}

	@Test
	public void gameGoneShowsError() throws Exception {
		String[] eva = openGame("eva", "more", "xx0,0x");
		ready("karel", "lod");
		Phone.select(1);
		waitAndSelect("Vyzvy od :", "eva");
		String jana = login("jana", "heslo");
		http("waitgame.php", "id=" + jana + "&gid=" + eva[1]);
		// Takers are keyed by session id, so jana's session serves as the pid; once eva accepts
		// her, the game has a taker and Duel's later selection fails.
		assertEquals("1", http("accpl.php", "id=" + eva[0] + "&pid=" + jana));
		Phone.command(List.SELECT_COMMAND);
		waitForAlert("Hra uz neexistuje.");
	}
}
