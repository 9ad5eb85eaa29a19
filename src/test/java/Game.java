/*
 * Gives the test classes a running game. start launches SMIDlet in MicroEmulator's Headless host,
 * waits for the main menu and keeps the canvas in kernel. press and command go in through the
 * host's event thread, and settle waits until they are handled. get, set, num and call reach
 * Kernel's private members by reflection on that kernel, so start must run before any of them.
 * Tests change fields only between hide and show, while the loop thread is out. until and step
 * poll with time limits and fail with the state they last saw.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts SMIDlet in MicroEmulator's Headless host, gives keys as the host does and reads the
 * game's own fields.
 */
class Game {

	/**
	 * Raw key codes as the host hands them to keyPressed.
	 */
	static final int FIRE = -5, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static Kernel kernel;
	/** The states passed through while the game started. */
	static Vector seen = new Vector();

	static void start(String... hostArgs) {
		seen = new Vector();
		// Four default arguments, the test's own and the class name last. start("--rms", "file")
		// gives: --rms memory --appclassloader system --rms file SMIDlet.
		String[] args = new String[hostArgs.length + 5];
		System.arraycopy(new String[] { "--rms", "memory", "--appclassloader", "system" }, 0, args, 0, 4);
		System.arraycopy(hostArgs, 0, args, 4, hostArgs.length);
		args[args.length - 1] = "SMIDlet";
		Headless.main(args);
		until("the main menu", () -> {
			// A state is recorded only when it differs from the last one, so seen holds
			// transitions, not one entry per 5 ms poll; a state shorter than a poll can be missed.
			if (seen.isEmpty() || !seen.lastElement().equals(Kernel.state))
				seen.addElement(Kernel.state);
			return atMainMenu();
		});
		kernel = (Kernel) SMIDlet.disp.getCurrent();
	}

	static void until(String what, BooleanSupplier done) {
		// 15 seconds in all, polling every 5 ms.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + " (state " + Kernel.state + ")");
			pause(5);
		}
	}

	/** True once the loop has run a pass of the main menu. */
	static boolean atMainMenu() {
		return Kernel.state == 3 && num("oldstate") == 3;
	}

	/** Waits until the note or dialog on screen takes keys, then gives it one. */
	static void dismiss(int key) {
		until("a dialog that waits for a key", () -> (Boolean) get("wait_key"));
		press(key);
	}

	/**
	 * Presses key until done holds. The loop thread reads keys once a frame and drops the ones that
	 * come while it is mid-frame or revealing a screen, as a phone does; a player presses again.
	 */
	static void step(int key, String what, BooleanSupplier done) {
		// Up to 15 presses with one second each, about the same 15 seconds that until allows.
		for (int n = 0; n < 15; n++) {
			press(key);
			long end = System.currentTimeMillis() + 1000;
			while (System.currentTimeMillis() < end) {
				if (done.getAsBoolean())
					return;
				pause(5);
			}
		}
		fail("no " + what + " (state " + Kernel.state + ")");
	}

	/** Moves the cursor of a list that the loop reads onto entry. */
	static void moveTo(int key, int entry) {
		// menusel is read again on each pass, and step waits only for a change. So a move that
		// wraps or skips an entry is still followed until the cursor rests on entry.
		while (num("menusel") != entry) {
			int from = num("menusel");
			step(key, "cursor move", () -> num("menusel") != from);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static DisplayAccess host() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	/** A key as the host gives it: pressed and released on its event thread. */
	static void press(int key) {
		host().keyPressed(key);
		host().keyReleased(key);
		settle();
	}

	/** A command of the name box, as the host gives it. */
	static void command(String name) {
		// name is a Kernel field that holds the Command, such as CmdOK or CmdCancel.
		host().commandAction((Command) get(name), nameBox());
		settle();
	}

	/** Waits until the host's event thread has handled what was given to it so far. */
	static void settle() {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially is serialised with the host's events, so the count drops only once the
		// events given before it have been handled.
		SMIDlet.disp.callSerially(done::countDown);
		try {
			if (!done.await(15, TimeUnit.SECONDS))
				fail("the host's event thread is stuck");
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(String name) {
		try {
			// Looks only at fields declared in Kernel itself.
			Field f = Kernel.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(kernel);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static int num(String name) {
		// Through Number, byte, short and int fields all read as int.
		return ((Number) get(name)).intValue();
	}

	static byte[] bytes(String name) {
		return (byte[]) get(name);
	}

	static void set(String name, Object value) {
		try {
			Field f = Kernel.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(kernel, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(String name) {
		try {
			Method m = Kernel.class.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(kernel);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The colour of one pixel of the screen the host shows. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	static String text() {
		StringBuffer all = new StringBuffer();
		// Lines are joined with no separator, so a wrapped text compares as one string.
		for (int i = 0; i < Kernel.InfoLines.size(); i++)
			all.append(Kernel.InfoLines.elementAt(i));
		return all.toString();
	}

	/** Hides the canvas as an incoming call would, and waits until the loop thread is out. */
	static void hide() {
		// Any other Displayable makes the canvas not shown; act_stop then tells that the loop
		// thread has left Kernel.run.
		SMIDlet.disp.setCurrent(new Form("call"));
		until("the loop to stop", () -> SMIDlet.act_stop);
	}

	static void show() {
		SMIDlet.disp.setCurrent(kernel);
		// Both are needed: shown alone can be true before the new loop has cleared act_stop.
		until("the loop to go on", () -> kernel.isShown() && !SMIDlet.act_stop);
	}

	/** From the main menu: 开始游戏, the level, the name, and the intro skipped. */
	static void newGame(int level, String name) {
		step(FIRE, "difficulty menu", () -> Kernel.state == 21);
		moveTo(DOWN, level);
		step(FIRE, "name box", Game::nameBoxUp);
		nameBox().setString(name);
		command("CmdOK");
		until("the intro", () -> Kernel.state == 16);
		// RIGHT_SOFT skips the intro; the field must also have ClipIn back at 0 before tests give
		// it keys.
		step(RIGHT_SOFT, "field", () -> Kernel.state == 40 && num("ClipIn") == 0);
	}

	static TextBox nameBox() {
		return (TextBox) get("TopText");
	}

	/** The name box is shown and the loop thread, which set it up, has stopped behind it. */
	static boolean nameBoxUp() {
		return SMIDlet.disp.getCurrent() == nameBox() && SMIDlet.act_stop;
	}

	/** Back to the main menu from wherever a test left the game. */
	static void mainMenu() {
		// At most 200 tries 150 ms apart, about 30 seconds.
		for (int n = 0; n < 200 && !(atMainMenu() && kernel.isShown()); n++) {
			// State 11 is the name box, which hides the canvas: show would put the canvas over it,
			// so its Cancel is used instead.
			if (!kernel.isShown() && Kernel.state != 11)
				show();
			else if (Kernel.state == 11)
				command("CmdCancel");
			else if (Kernel.state == 22)
				press(num("menusel") == 5 ? FIRE : UP);
			else
				press(RIGHT_SOFT);
			pause(150);
		}
		set("menusel", 0);
	}
}
