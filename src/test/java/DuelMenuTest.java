/*
 * The jobs that need no game server: start, account, help and info, end, and ship placement up
 * to the game menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Each test starts a new Duel in the emulator and leaves the splash with key 0, so every test
 * begins at the main menu titled "Menu", where select indexes 0 to 4 pick the entries checked in
 * splashKeyOpensMainMenu.
 */
public class DuelMenuTest {

	/**
	 * The running MIDlet; tests read its form fields, commands, map and shipsPlaced directly.
	 */
	Duel duel;

	@Before
	public void startAtMenu() throws Exception {
		duel = Phone.start();
		Phone.key(Canvas.KEY_NUM0);
		Phone.waitForTitle("Menu");
	}

	@Test
	public void splashKeyOpensMainMenu() {
		List menu = (List) Phone.current();
		assertEquals(5, menu.size());
		String[] items = {" Nova hra", " Ucet", " Napoveda", " Info", " Konec"};
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], menu.getString(i));
		}
	}

	@Test
	public void accountIsSavedAndShownAgain() throws Exception {
		Phone.select(1);
		Phone.waitForTitle("Login");
		duel.nameField.setString("pepa");
		duel.pswField.setString("tajne");
		Phone.command(duel.saveButton);
		Phone.waitForTitle("Menu");
		assertEquals("pepa|tajne", new AccountStore().load());

		// The fields are cleared before Login is reopened, so the next two asserts pass only if
		// opening Login refills them from AccountStore.
		duel.nameField.setString("");
		duel.pswField.setString("");
		Phone.select(1);
		Phone.waitForTitle("Login");
		assertEquals("pepa", duel.nameField.getString());
		assertEquals("tajne", duel.pswField.getString());

		/* an empty form saves too */
		duel.nameField.setString("");
		duel.pswField.setString("");
		Phone.command(duel.saveButton);
		Phone.waitForTitle("Menu");
		// An empty name and password still save, joined by '|' as "|".
		assertEquals("|", new AccountStore().load());
	}

	@Test
	public void helpAndInfoReturnToMenu() throws Exception {
		Phone.select(2);
		Form help = (Form) Phone.waitForTitle("Napoveda");
		assertTrue(help.size() > 0);
		Phone.command(duel.menuButton);
		Phone.waitForTitle("Menu");

		Phone.select(3);
		Phone.waitForTitle("Info");
		Phone.command(duel.menuButton);
		Phone.waitForTitle("Menu");
	}

	@Test
	public void konecEndsTheMidlet() throws Exception {
		Phone.select(4);
		// Polls up to 100 times at 50 ms, about 5 seconds, for the emulator to stop reporting this
		// MIDlet as current.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == duel; i++) {
			Thread.sleep(50);
		}
		assertNotSame(duel, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void fleetPlacedOpensGameMenu() throws Exception {
		Phone.select(0);
		ShipPlacementCanvas placement = Phone.waitFor(ShipPlacementCanvas.class);

		/* an unfinished fleet: choosing a mode returns to the placement */
		Phone.key(-6);
		Phone.waitForTitle("Hra");
		Phone.select(0);
		assertSame(placement, Phone.waitFor(ShipPlacementCanvas.class));
		assertFalse(duel.shipsPlaced);

		Phone.placeFleet();
		assertTrue(duel.shipsPlaced);
		// FLEET lengths 4+3+3+2+2+2+1+1+1+1 give 20 cells, each stored as 1 in map.
		assertEquals(20, shipCells());

		Phone.key(-6);
		List mode = (List) Phone.waitForTitle("Hra");
		assertEquals(" Vyzvat ostatni", mode.getString(0));
		assertEquals(" Prijmout vyzvu", mode.getString(1));
		Phone.select(2);
		Phone.waitForTitle("Menu");
	}

	@Test
	public void placementRefusesOverlapTouchingAndEdge() throws Exception {
		Phone.select(0);
		Phone.waitFor(ShipPlacementCanvas.class);
		// The 4-long ship goes horizontally at column 0, row 0, so 4 cells.
		Phone.place(0, 0);
		assertEquals(4, shipCells());

		Phone.key(Canvas.KEY_NUM8); /* length 3 */
		Phone.key(Canvas.KEY_NUM5);
		// A second KEY_NUM5 tries to drop the length-3 ship on the cursor, still over the first
		// ship, so the count stays 4.
		Phone.key(Canvas.KEY_NUM5); /* on the first ship */
		assertEquals(4, shipCells());
		Phone.key(Canvas.KEY_NUM8);
		// One row down the ship would touch the first one side by side, and is refused too.
		Phone.key(Canvas.KEY_NUM5); /* beside it */
		assertEquals(4, shipCells());

		/* pushed to the bottom right corner, it stops at the edge and stays horizontal */
		for (int i = 0; i < 12; i++) {
			Phone.key(Canvas.KEY_NUM8);
			Phone.key(Canvas.KEY_NUM6);
		}
		Phone.key(Canvas.KEY_NUM1);
		Phone.key(Canvas.KEY_NUM5);
		assertEquals(7, shipCells());
		// map is indexed [column][row]: the length-3 ship is clamped to columns 7 to 9 of row 9,
		// bringing the count to 4+3 = 7.
		assertEquals(1, duel.map[7][9]);
		assertEquals(1, duel.map[9][9]);
	}

	/**
	 * Sums map over the 10x10 board; this counts ship cells only while placed cells hold 1 and all
	 * others 0.
	 */
	int shipCells() {
		int cells = 0;
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				cells += duel.map[x][y];
			}
		}
		return cells;
	}
}
