package jp.gr.java_conf.sol.basic.mz700;

import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the program once, as a user does, then types on its console with key events and reads
 * its screen through console.get(Point).
 */
class Screen {
	static MZ700Frame frame;
	static ConsoleMZ700 console;

	/** Runs Application1 on a thread of its own until its interpreter waits for a line. */
	static synchronized void start() {
		if (console != null) {
			return;
		}
		Thread main = new Thread(() -> Application1.main(new String[0]));
		main.setDaemon(true);
		main.start();
		waitUntil(() -> waitsForInput(main) && findFrame() != null);
		frame = findFrame();
		console = frame.getConsole();
	}

	static boolean waitsForInput(Thread t) {
		for (StackTraceElement e : t.getStackTrace()) {
			if (e.getClassName().endsWith("ConsoleInputStream")) {
				return t.getState() == Thread.State.WAITING;
			}
		}
		return false;
	}

	static MZ700Frame findFrame() {
		for (Frame f : Frame.getFrames()) {
			if (f instanceof MZ700Frame && f.isShowing()) {
				return (MZ700Frame) f;
			}
		}
		return null;
	}

	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out; screen:\n" + String.join("\n", rows(0, 25)));
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void key(int keyCode, char keyChar, int modifiers) {
		try {
			EventQueue.invokeAndWait(() -> console.keyPressed(new KeyEvent(console,
				KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode, keyChar)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Types text unshifted: letters show as capitals. */
	static void type(String text) {
		for (char c : text.toCharArray()) {
			key(KeyEvent.getExtendedKeyCodeForChar(c), Character.toLowerCase(c), 0);
		}
	}

	/** Types a line and Enter, which hands the row to the interpreter. */
	static void enter(String line) {
		type(line);
		key(KeyEvent.VK_ENTER, '\n', 0);
	}

	/** Enters a line and returns the rows printed below it up to READY. */
	static List<String> run(String line) {
		int from = console.getCursorPoint().y + 1;
		enter(line);
		waitUntil(() -> rows(from, 25).contains("READY"));
		List<String> rows = rows(from, 25);
		return rows.subList(0, rows.indexOf("READY"));
	}

	/** Clears the screen; the cursor goes home. */
	static void clear() {
		try {
			EventQueue.invokeAndWait(() -> console.print("\u0016"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A row up to its first empty cell; page 1 letters read as lower case. */
	static String row(int y) {
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < 40; x++) {
			MZ700Character c = (MZ700Character) console.get(new Point(x, y));
			if (c.getCode() == 0) {
				break;
			}
			char ch = (char) c.getCode();
			sb.append(c.getPage() == 1 ? Character.toLowerCase(ch) : ch);
		}
		return sb.toString();
	}

	static List<String> rows(int from, int to) {
		List<String> rows = new ArrayList<>();
		for (int y = from; y < to && console != null; y++) {
			rows.add(row(y));
		}
		return rows;
	}
}
