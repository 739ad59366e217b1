/*
 * Test helper: starts Duel in MicroEmulator's Headless device in this JVM and drives it through
 * the display, as the phone's keys and soft keys would.
 */
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

public class Phone {

	/* length, column, row of each ship of the fleet, all horizontal */
	static final int[][] FLEET = {{4, 0, 0}, {3, 0, 2}, {3, 5, 2}, {2, 0, 4}, {2, 4, 4}, {2, 8, 4},
			{1, 0, 6}, {1, 2, 6}, {1, 4, 6}, {1, 6, 6}};

	/* starts the MIDlet, with the JAD when one is given, and waits for its splash screen */
	public static Duel start(String... jad) throws Exception {
		Headless.main(jad.length == 0 ? new String[] {"--rms", "memory", "--appclassloader", "system", "Duel"}
				: new String[] {"--rms", "memory", "--appclassloader", "system", "Duel", "--propertiesjad", jad[0]});
		waitFor(SplashCanvas.class);
		return (Duel) MIDletBridge.getCurrentMIDlet();
	}

	/* on the placement canvas: places the whole FLEET */
	public static void placeFleet() throws InterruptedException {
		for (int i = 0; i < FLEET.length; i++) {
			if (i > 0 && FLEET[i][0] < FLEET[i - 1][0]) {
				key(Canvas.KEY_NUM8); /* next shorter length */
			}
			place(FLEET[i][1], FLEET[i][2]);
		}
	}

	/* picks the ship under the selector and places it horizontally at (x, y) */
	public static void place(int x, int y) throws InterruptedException {
		key(Canvas.KEY_NUM5);
		move(x, y);
		key(Canvas.KEY_NUM5);
	}

	/* moves a cursor by x columns and y rows, negative to the left and up */
	public static void move(int x, int y) throws InterruptedException {
		for (int i = 0; i < Math.abs(x); i++) {
			key(x > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
		}
		for (int i = 0; i < Math.abs(y); i++) {
			key(y > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
		}
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/* presses a key and waits until the MIDlet has handled it */
	public static void key(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		final CountDownLatch handled = new CountDownLatch(1);
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				handled.countDown();
			}
		});
		handled.await(5, TimeUnit.SECONDS);
	}

	public static void command(Command cmd) {
		display().commandAction(cmd, current());
	}

	/* picks an entry of the shown list */
	public static void select(int index) {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		command(List.SELECT_COMMAND);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/* waits until the condition holds, for up to 20 seconds */
	public static void waitUntil(String what, Condition condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			if (condition.holds()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("waited in vain for " + what);
	}

	/* waits until a screen of that class is shown, for up to 20 seconds */
	public static <T> T waitFor(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			Displayable shown = MIDletBridge.getMIDletAccess() == null ? null : current();
			if (type.isInstance(shown)) {
				return type.cast(shown);
			}
			Thread.sleep(50);
		}
		fail("no " + type.getName() + " shown, but " + current());
		return null;
	}

	/* waits until the shown screen has that title */
	public static Displayable waitForTitle(String title) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			Displayable shown = current();
			if (shown != null && title.equals(shown.getTitle())) {
				return shown;
			}
			Thread.sleep(50);
		}
		fail("no screen titled " + title + ", but " + current().getTitle());
		return null;
	}
}
