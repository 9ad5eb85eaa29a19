import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/**
 * Starts SMIDlet in MicroEmulator's Headless host, gives keys as the host does and reads the
 * game's own fields.
 */
class Game {

	static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3,
			RIGHT = -4;

	static Kernel kernel;
	/** The states passed through while the game started. */
	static Vector seen = new Vector();

	static void start(String... hostArgs) {
		seen = new Vector();
		String[] args = new String[hostArgs.length + 5];
		System.arraycopy(new String[] { "--rms", "memory", "--appclassloader", "system" }, 0, args, 0, 4);
		System.arraycopy(hostArgs, 0, args, 4, hostArgs.length);
		args[args.length - 1] = "SMIDlet";
		Headless.main(args);
		until("the main menu", () -> {
			if (seen.isEmpty() || !seen.lastElement().equals(Kernel.state))
				seen.addElement(Kernel.state);
			return Kernel.state == 3 && num("oldstate") == 3;
		});
		kernel = (Kernel) SMIDlet.disp.getCurrent();
	}

	static void until(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + " (state " + Kernel.state + ")");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void press(int key) {
		kernel.keyPressed(key);
		kernel.keyReleased(key);
	}

	static Object get(String name) {
		try {
			Field f = Kernel.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(kernel);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static int num(String name) {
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

	static String text() {
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < Kernel.InfoLines.size(); i++)
			all.append(Kernel.InfoLines.elementAt(i));
		return all.toString();
	}

	/** Hides the canvas as an incoming call would, and waits until the loop thread is out. */
	static void hide() {
		SMIDlet.disp.setCurrent(new Form("call"));
		until("the loop to stop", () -> SMIDlet.act_stop
				|| (Boolean) get("WaitPaint") && !kernel.isShown());
	}

	static void show() {
		SMIDlet.disp.setCurrent(kernel);
		until("the loop to go on", () -> kernel.isShown() && !SMIDlet.act_stop);
	}

	/** From the main menu: 开始游戏, the level, the name, and the intro skipped. */
	static void newGame(int level, String name) {
		press(FIRE);
		until("the difficulty menu", () -> Kernel.state == 21);
		for (int n = 1; n <= level; n++) {
			final int sel = n;
			press(DOWN);
			until("level " + n, () -> num("menusel") == sel);
		}
		press(FIRE);
		until("the name box", () -> SMIDlet.disp.getCurrent() instanceof TextBox);
		nameBox().setString(name);
		kernel.commandAction((Command) get("CmdOK"), nameBox());
		until("the intro", () -> Kernel.state == 16);
		press(RIGHT_SOFT);
		until("the field", () -> Kernel.state == 40 && num("ClipIn") == 0);
	}

	static TextBox nameBox() {
		return (TextBox) get("TopText");
	}

	/** Back to the main menu from wherever a test left the game. */
	static void mainMenu() {
		for (int n = 0; n < 200 && !(Kernel.state == 3 && kernel.isShown()); n++) {
			if (!kernel.isShown() && Kernel.state != 11)
				show();
			else if (Kernel.state == 11)
				kernel.commandAction((Command) get("CmdCancel"), nameBox());
			else if (Kernel.state == 22)
				press(num("menusel") == 5 ? FIRE : UP);
			else
				press(RIGHT_SOFT);
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		set("menusel", 0);
	}
}
