/*
 * Drives the running program's MZ700Frame through its menu items and key events, then checks the
 * screen and the cursor, reading the screen back cell by cell through Screen. Screen starts one
 * program for the whole JVM, so each test starts from a cleared screen and sets back any setting
 * it changes, such as the size. Menu clicks call the item's listeners on the event thread instead
 * of going through a real menu.
 */
package jp.gr.java_conf.sol.basic.mz700;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * The window's jobs: start, screen editing, key modes, size, reset, About and Exit.
 */
public class FrameTest {
	static final String TITLE = "  S-BASIC COMPATIBLE INTERPRETER V" + Application1.VERSION;

	@Before
	public void start() {
		Screen.start();
		Screen.clear();
	}

	/**
	 * Calls each listener directly with an ActionEvent whose command is the item's label, and
	 * waits for them to finish; any failure inside comes back as a RuntimeException.
	 */
	static void click(MenuItem item) {
		try {
			EventQueue.invokeAndWait(() -> {
				for (ActionListener l : item.getActionListeners()) {
					l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rows 1 and 5 are 38 copies of one character between two spaces; the free byte count on row 7
	 * is matched as any number.
	 */
	static void assertBanner() {
		List<String> rows = Screen.rows(0, 10);
		assertEquals(" " + "\u00D8".repeat(38) + " ", rows.get(1));
		assertEquals(TITLE, rows.get(2));
		assertEquals(" " + "\u00C2".repeat(38) + " ", rows.get(5));
		assertTrue(rows.get(7), rows.get(7).matches("\\d+ BYTES FREE"));
		assertEquals("READY", rows.get(9));
	}

	@Test
	public void startShowsTheBanner() {
		Screen.clear();
		click(Screen.frame.menuItemReset);
		assertBanner();
		// After the reset the cursor sits on the row under READY.
		assertEquals(new Point(0, 10), Screen.console.getCursorPoint());
	}

	@Test
	public void resetRedrawsTheBannerInTheFont() throws Exception {
		Screen.type("JUNK");
		click(Screen.frame.menuItemReset);
		assertBanner();
		// The input row under READY is empty after the reset.
		assertEquals("", Screen.row(10));

		// The 'S' at column 2, row 2 is drawn from its line of MZ700Fon.txt, white on blue.
		BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		// At 1x each character cell is 8 by 8 pixels, so column 2, row 2 starts at pixel (16,16);
		// bit 9, for example, is checked at (17,17).
		Screen.console.paint(image.getGraphics());
		long glyph = Long.parseUnsignedLong(
			Files.readAllLines(new File("MZ700Fon.txt").toPath()).get('S'), 16);
		for (int bit = 0; bit < 64; bit++) {
			boolean set = ((glyph >>> (63 - bit)) & 1) != 0;
			assertEquals((set ? Color.white : Color.blue).getRGB(),
				image.getRGB(16 + bit % 8, 16 + bit / 8));
		}
	}

	@Test
	public void typedKeysPrintAndEditTheRow() {
		Screen.type("ab");
		Screen.key(KeyEvent.VK_C, 'C', InputEvent.SHIFT_DOWN_MASK);
		// Unshifted letters show as capitals; Shift gives the page 1 letter, which row() reads as
		// lower case.
		assertEquals("ABc", Screen.row(0));

		Screen.key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, 0);
		// With the cursor on c, Delete removes the B to its left and pulls c back to column 1.
		Screen.key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
		assertEquals("Ac", Screen.row(0));
		Screen.key(KeyEvent.VK_INSERT, KeyEvent.CHAR_UNDEFINED, 0);
		// Insert opens a blank at the cursor and leaves the cursor on that blank.
		assertEquals("A c", Screen.row(0));
		assertEquals(new Point(1, 0), Screen.console.getCursorPoint());

		Screen.key(KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, 0);
		Screen.key(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, 0);
		Screen.key(KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
		// Down followed by Up keeps the column, so only Right moves the cursor, from 1 to 2.
		assertEquals(new Point(2, 0), Screen.console.getCursorPoint());

		// After an Insert the row is still 40 wide, so Delete at the start of its wrapped next row
		// moves that row's first character to column 39.
		Screen.clear();
		Screen.type("a");
		Screen.key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, 0);
		Screen.key(KeyEvent.VK_INSERT, KeyEvent.CHAR_UNDEFINED, 0);
		// The 40 b's fill row 0, writing over the A, and c wraps to column 0 of row 1, which is
		// where Left then puts the cursor.
		Screen.type("b".repeat(40) + "c");
		Screen.key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, 0);
		Screen.key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
		assertEquals("B".repeat(39) + "C", Screen.row(0));
	}

	@Test
	public void keysAfterHomeStillPrint() {
		Screen.type("ab");
		Screen.key(KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED, 0);
		Screen.type("c");
		assertEquals("C", Screen.row(0).substring(3));
	}

	@Test
	public void keyModesChooseTheKeyTableColumn() {
		MZ700Frame frame = Screen.frame;
		click(frame.menuItemKeyModeGraph);
		Screen.key(KeyEvent.VK_A, 'a', 0);
		Screen.key(KeyEvent.VK_MINUS, '-', 0);
		click(frame.menuItemKeyModeKana);
		Screen.key(KeyEvent.VK_MINUS, '-', 0);
		Screen.key(KeyEvent.VK_MINUS, '_', InputEvent.SHIFT_DOWN_MASK);
		click(frame.menuItemKeyModeHirakana);
		Screen.key(KeyEvent.VK_A, 'a', 0);
		click(frame.menuItemKeyModeNormal);
		Screen.key(KeyEvent.VK_A, 'a', 0);

		// One code and one page per cell, in typing order: Graph A, Graph minus, Kana minus, Kana
		// shifted minus, Hirakana A, then Normal A.
		int[] codes = {0xD0, 0x7A, 0xB4, 0x8C, 0x9B, 'A'};
		int[] pages = {0, 0, 0, 0, 1, 0};
		for (int x = 0; x < codes.length; x++) {
			MZ700Character c = (MZ700Character) Screen.console.get(new Point(x, 0));
			assertEquals(codes[x], c.getCode());
			assertEquals(pages[x], c.getPage());
		}
	}

	@Test
	public void sizeRebuildsTheScreen() {
		click(Screen.frame.menuItemSize22);
		try {
			assertEquals(new Dimension(640, 400), Screen.console.getSize());
			assertBanner();
		} finally {
			// Set back to 1x in finally, because later tests share the frame and expect it at 320
			// by 200.
			click(Screen.frame.menuItemSize11);
		}
		assertEquals(new Dimension(320, 200), Screen.console.getSize());
	}

	@Test
	public void aboutShowsTheVersionUntilOk() throws Exception {
		// About is modal and click waits for its listener, so the click runs on a thread of its
		// own, which stays blocked until the dialog hides.
		Thread menu = new Thread(() -> click(Screen.frame.menuItemAbout));
		menu.start();
		Screen.waitUntil(() -> about() != null);
		DialogAbout dialog = about();
		assertTrue(((Label) dialog.getComponent(0)).getText().endsWith("V" + Application1.VERSION));

		// Component 1 is the panel in the south of the dialog, and OK is its only child.
		Button ok = (Button) ((java.awt.Container) dialog.getComponent(1)).getComponent(0);
		// The OK listener doesn't read its event, so null is passed.
		EventQueue.invokeAndWait(() -> ok.getActionListeners()[0].actionPerformed(null));
		// Hiding the dialog ends the modal wait, so the menu thread should finish well before the
		// join times out.
		menu.join(10000);
		assertFalse(menu.isAlive());
		assertFalse(dialog.isShowing());
	}

	static DialogAbout about() {
		for (Window w : Window.getWindows()) {
			if (w instanceof DialogAbout && w.isShowing()) {
				return (DialogAbout) w;
			}
		}
		return null;
	}

	@Test
	public void exitEndsTheProgram() throws Exception {
		// Exit is expected to end the whole JVM with status 0, so it runs in a child JVM that is
		// started with this class path and the main method below, which keeps the test runner
		// alive.
		String java = System.getProperty("java.home") + "/bin/java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
			FrameTest.class.getName()).inheritIO().start();
		// waitFor returns false if the child is still running after 60 seconds.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	/** Starts the program as exitEndsTheProgram's child, then chooses File > Exit. */
	public static void main(String[] args) {
		// The child JVM has none of the parent's state, so Screen starts a fresh program here.
		Screen.start();
		click(Screen.frame.menuItemExit);
	}
}
