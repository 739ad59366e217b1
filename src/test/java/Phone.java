/*
 * Test helper: starts Duel in MicroEmulator's Headless device in this JVM and drives it through
 * the display, as the phone's keys and soft keys would.
 */
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

public class Phone {

	/* starts the MIDlet and waits for its splash screen */
	public static Duel start() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Duel"});
		waitFor(SplashCanvas.class);
		return (Duel) MIDletBridge.getCurrentMIDlet();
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
