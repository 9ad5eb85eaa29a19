/*
 * Builds the one Kernel on the first start and only shows it again on later starts. The static
 * fields are the state that the MIDlet, Kernel's loop thread and the tests all reach without an
 * instance. BuildInfo leaves its result in Kernel.InfoLines instead of returning it. The byte
 * helpers work high byte first and come in matching pairs, so a value written by one reads back
 * through the other. readAll reads from whatever reader EasyReader set last, so EasyReader must
 * come first.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It makes the one Kernel, which shows itself and runs the game, and
 * holds the helpers that Kernel shares: text wrapping and the byte conversions of the records.
 */
public class SMIDlet extends MIDlet {

	/**
	 * Set on every startApp; the tests read the current screen through it.
	 */
	static Display disp;
	/** Set by the loop thread when it has left Kernel.run, so that showNotify may start another. */
	static boolean act_stop;
	/** Set by 退出游戏; the loop thread then ends the MIDlet. */
	static boolean goExit;

	private Kernel kernel;
	private Reader reader;

	/**
	 * A later startApp, after the host has paused the MIDlet, makes the existing canvas current
	 * again and builds no second Kernel.
	 */
	protected void startApp() {
		disp = Display.getDisplay(this);
		if (kernel == null)
			kernel = new Kernel(this);
		else
			disp.setCurrent(kernel);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Breaks text into Kernel.InfoLines at the width of the titled dialog (state 17), which draws
	 * from GAME_LEFT+9 to GAME_LEFT+GAME_WD-8.
	 */
	static void BuildInfo(String text) {
		BuildInfo(text, Kernel.GAME_WD - 17);
	}

	/**
	 * Breaks text into Kernel.InfoLines, each no wider than width pixels in Kernel.DefaultFont.
	 * '\n' forces a break.
	 */
	static void BuildInfo(String text, int width) {
		Vector lines = new Vector();
		Font font = Kernel.DefaultFont;
		int start = 0;
		// Character n is tried on the end of the current line: if start..n is wider than width,
		// the line ends before n and n begins the next line. Because of n > start, a line always
		// keeps at least one character, so one glyph wider than width still gets a line of its
		// own.
		for (int n = 0; n < text.length(); n++) {
			if (text.charAt(n) == '\n') {
				// The '\n' itself goes into neither line.
				lines.addElement(text.substring(start, n));
				start = n + 1;
			} else if (n > start && font.substringWidth(text, start, n + 1 - start) > width) {
				lines.addElement(text.substring(start, n));
				start = n;
			}
		}
		// The last line is always added, so "" gives one empty line and a trailing '\n' gives an
		// empty last line.
		lines.addElement(text.substring(start));
		// The whole Vector is replaced, not added to, so the lines of an earlier text are gone.
		Kernel.InfoLines = lines;
	}

	/** Writes value as 4 bytes, high byte first. */
	static void Int2Byte(byte[] data, int offset, int value) {
		for (int n = 0; n < 4; n++)
			data[offset + n] = (byte) (value >> (24 - (n << 3)));
	}

	static int Byte2Int(byte[] data, int offset) {
		int value = 0;
		for (int n = 0; n < 4; n++)
			value = (value << 8) | (data[offset + n] & 0xFF);
		return value;
	}

	/** Two bytes a character, high byte first. */
	static byte[] Unicode2Byte(String s) {
		byte[] data = new byte[s.length() << 1];
		for (int n = 0; n < s.length(); n++) {
			data[n << 1] = (byte) (s.charAt(n) >> 8);
			data[(n << 1) + 1] = (byte) s.charAt(n);
		}
		return data;
	}

	/** The reverse of Unicode2Byte over data[from..to], to included. */
	static String Byte2Unicode(byte[] data, int from, int to) {
		StringBuffer text = new StringBuffer();
		// Reads a pair for each start index below to: from 0 and to 3 reads bytes 0 to 3 as two
		// characters.
		for (int n = from; n < to; n += 2)
			text.append((char) (((data[n] & 0xFF) << 8) | (data[n + 1] & 0xFF)));
		return text.toString();
	}

	/**
	 * Replaces any earlier reader; the earlier one is not closed here.
	 */
	void EasyReader(InputStream in, String encoding) throws IOException {
		reader = new InputStreamReader(in, encoding);
	}

	/** Reads what EasyReader was given up to its end. */
	String readAll() throws IOException {
		StringBuffer text = new StringBuffer();
		int c;
		// Reads one char at a time until read gives -1; the reader is left open.
		while ((c = reader.read()) != -1)
			text.append((char) c);
		return text.toString();
	}
}
