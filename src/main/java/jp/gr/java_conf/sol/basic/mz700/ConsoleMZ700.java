/*
 * Provides the MZ-700 console: a 40 by 25 grid of 8 by 8 pixel characters that echoes keys, edits
 * the screen and hands entered lines to the key buffer. initScreen must run before any drawing or
 * typing, since it creates the screen buffer, the offscreen image, the keyboard map and the font.
 * Each character carries a font page. print switches the page when it meets code 5 or 6, and
 * convert4MZ700Code inserts those codes so that a line read back from the screen keeps its pages.
 * Drawing goes both to the offscreen image and to the visible component.
 */
package jp.gr.java_conf.sol.basic.mz700;

import basic.BasicString;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import jp.gr.java_conf.sol.basic.ConsoleDefault;
import jp.gr.java_conf.sol.basic.CustomCharacter;
import jp.gr.java_conf.sol.basic.KeyBoard;
import jp.gr.java_conf.sol.basic.Ref;

/**
 *  MZ-700専用コンソール
 */
public class ConsoleMZ700 extends ConsoleDefault {

	/**
	 * KeyBoard
	 */
	private KeyBoard keyBoard;

	/**
	 * 0 : CAPS_LOCK 1 : SHIFT_LOCK 2 : UPPER 4 : LOWER
	 */
	private int keyboardMode;

	/**
	 * page 0 or page 1
	 */
	private int fontPage;

	/**
	 * 前景色インデックス
	 */
	private int foreColorIndex;

	/**
	 * 背景色インデックス
	 */
	private int backColorIndex;

	/**
	 * MZ-700シミュレータ用のコンソールを作成する。
	 */
	public ConsoleMZ700() {
		super();

		// With 8 by 8 fonts, the offscreen image built in initScreen is 320 by 200 pixels.
		setScreenWidth(40);
		setScreenHeight(25);
		setFontWidth(8);
		setFontHeight(8);
	}

	/**
	 * コンソールを初期状態に戻す。
	 */
	public void reset() {
		// reset needs initScreen to have created screenBuffer first.
		screenBuffer.clear();
		setCursorPoint(new Point(0, 0));
		printStartupMsg();
		repaintOffscreen();
		repaint();
	}

	/**
	 * MZ専用の初期化を行う。
	 * 
	 * @param dlog
	 *            DialogFontLoadingダイアログ
	 * @param fontFile フォントファイル
	 * @throws java.io.IOException
	 *             入出力に異常が発生した。
	 */
	public void initScreen(File fontFile, DialogLoadingFont dlog)
		throws IOException {
		InputStream is = new FileInputStream(fontFile);
		initScreen(is, dlog);
	}

	/**
	 * MZ専用の初期化を行う。
	 * 
	 * @param dlog
	 *            DialogFontLoadingダイアログ
	 * @param fontURL フォントリソース
	 * @throws java.io.IOException
	 *             入出力に異常が発生した。
	 */
	public void initScreen(URL fontURL, DialogLoadingFont dlog)
		throws IOException {
		URLConnection uc = fontURL.openConnection();
		initScreen(uc.getInputStream(), dlog);
	}

	/**
	 * MZ専用の初期化を行う。
	 * 
	 * @param dlog
	 *            DialogFontLoadingダイアログ
	 * @param is フォントデータ
	 */
	public void initScreen(InputStream is, DialogLoadingFont dlog) {

		// dlog must be non-null. The screen buffer is created only on the first call, so calling
		// initScreen again keeps the text but rebuilds the offscreen image, keyboard and font.
		dlog.setProgress("init screen buffer");
		//画面バッファ
		if (screenBuffer == null) {
			screenBuffer =
				new ScreenBufferMZ700(this, getScreenWidth(), getScreenHeight(), 0);
		}

		dlog.setProgress("init offscreen");
		//offscreenを消して作り直す
		if (offscreen != null) {
			offscreen.flush();
			offscreen = null;
			System.gc();
		}

		offscreen =
			createImage(
				getScreenWidth() * getFontWidth(),
				getScreenHeight() * getFontHeight());
		Graphics g = offscreen.getGraphics();
		g.setColor(getBackground());
		g.fillRect(0, 0, offscreen.getWidth(null), offscreen.getHeight(null));
		g.dispose();

		keyBoard = new KeyBoard_101US();
		setKeyboardMode(KeyBoard.KEYBOARD_NORMAL);

		dlog.setProgress("init font");

		try {
			c_font = new FontMZ700(this, getFontWidth(), getFontHeight(), is, dlog);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		//背景・前景色
		setBackground(Color.blue);
		// Blue and white map to color indices 1 and 7 through the setter overrides below.
		setForeground(Color.white);

		//フォントのページ
		setFontPage(0);

		//リセット
		reset();

		//カーソル点滅用スレッド
		if (blinkThread == null) {
			// The thread is started only on the first call, with this console as its Runnable.
			blinkThread = new Thread(this);
			blinkThread.setPriority(Thread.MIN_PRIORITY);
			blinkThread.start();
		}

	}

	/**
	 * @see java.awt.Component#setForeground(Color)
	 */
	public void setForeground(Color c) {
		super.setForeground(c);
		// Any color outside the eight-color table is recorded as white, index 7.
		foreColorIndex = MZ700Character.getColorIndex(c);
	}

	/**
	 * @see java.awt.Component#setBackground(Color)
	 */
	public void setBackground(Color c) {
		super.setBackground(c);
		backColorIndex = MZ700Character.getColorIndex(c);
	}

	public int getForeColorIndex() {
		return foreColorIndex;
	}

	public int getBackColorIndex() {
		return backColorIndex;
	}

	/**
	 * キーを押したときの処理
	 * @param e
	 */
	public void keyPressed(KeyEvent e) {
		int code = e.getKeyCode();
		int keyChar = e.getKeyChar(); // 文字
		int modifier = e.getModifiers();

		Ref fromLine = new Ref();
		Ref toLine = new Ref();

		Point p = getCursorPoint();
		// The cursor is erased first and redrawn at p after the key is handled, so every branch
		// ends with a fresh cursor.
		eraseCursor(p);

		switch (code) {
			case KeyEvent.VK_BACK_SPACE : {
				//Shiftキーが押されている場合は、実行を中断する。
				int shift = modifier & InputEvent.SHIFT_MASK;
				// Shift plus Backspace stops the running program; plain Backspace does nothing
				// here.
				if (shift > 0) {
					interpreter.breakExecution();
				}
				break;
			}

			case KeyEvent.VK_ENTER:
				// The whole cursor row is taken from the screen buffer, converted with page-switch
				// codes and cleaned by trimLine. It is then given to the key buffer as one input
				// line.
				Vector line = screenBuffer.getLine(p.y);
				doLF();
				line = convert4MZ700Code(line);
				trimLine(line);
				if (line.size() > 0) {
					setKeyBuffer(line);
				}
				break;

			case KeyEvent.VK_LEFT :
				if (p.x > 0) {
					p.x--;
				}
				break;

			case KeyEvent.VK_RIGHT :
				if (p.x < (getScreenWidth() - 1)) {
					p.x++;
				}
				break;

			case KeyEvent.VK_UP :
				if (p.y > 0) {
					p.y--;
				}
				break;

			case KeyEvent.VK_DOWN :
				if (p.y < (getScreenHeight() - 1)) {
					p.y++;
				}
				break;

			case KeyEvent.VK_DELETE :

				// delete and insert report the changed row range through the two Ref objects, and
				// only those rows are repainted.
				Point ap = screenBuffer.delete(p.x, p.y, fromLine, toLine);
				p.setLocation(ap);
				repaintLine(
					(Integer) fromLine.getObject(), (Integer) toLine.getObject());
				break;

			case KeyEvent.VK_INSERT :
				screenBuffer.insert(
					new MZ700Character(
						' ',
						0,
						getForeColorIndex(),
						getBackColorIndex()),
					p.x,
					p.y,
					fromLine,
					toLine);
				repaintLine(
					(Integer) fromLine.getObject(), (Integer) toLine.getObject());
				break;

			default :
				// キー入力
				if (code >= 0x20) {
					// In normal mode an upper-case key shows as its letter from page 1, and a
					// lower-case key becomes the upper-case code on page 0. For example, 'a' gives
					// code 'A' on page 0, and 'A' gives code 'A' on page 1.
					int tempKeyMode = getKeyboardMode();
					int page = 0;

					//  CAPS LOCKの場合
					if (tempKeyMode == KeyBoard.KEYBOARD_NORMAL) {
						//
						// ・A-Zの文字
						// フォントはPage1のA-Zの文字を使う。
						//
						if ((keyChar >= 'A') && (keyChar <= 'Z')) {
							page = 1;
						} else if ((keyChar >= 'a') && (keyChar <= 'z')) {
							// 小文字は大文字にする
							keyChar = 'A' + (keyChar - 'a');
						}
					} else if (
						tempKeyMode == KeyBoard.KEYBOARD_HIRAKANA) {
						//
						// ・Commodore でShift-Charで小文字の場合
						// ALFAの小文字 つまり大文字 で良い。
						//
						tempKeyMode = KeyBoard.KEYBOARD_KANA;
						// Hiragana mode uses the kana key table, drawn from page 1.
						page = 1;
					}

					//Shiftキーが押されていたらtempKeyMode+1にする。
					if (tempKeyMode == KeyBoard.KEYBOARD_KANA) {
						int shift = modifier & InputEvent.SHIFT_MASK;
						if (shift > 0) {
							// Shift selects the table whose constant follows KEYBOARD_KANA.
							tempKeyMode++;
						}
					}

					// システムコードに変換
					int mappedCode = keyChar;
					if (getKeyboardMode() != KeyBoard.KEYBOARD_NORMAL) {
						// Only non-normal modes use the key table; a key code outside it keeps the
						// typed character.
						try {
							mappedCode =
								keyBoard.getKeyCode(code, tempKeyMode);
						} catch (ArrayIndexOutOfBoundsException ex) {
						}
					}

					//文字表示
					print(
						new MZ700Character(
							mappedCode,
							page,
							getForeColorIndex(),
							getBackColorIndex()));
					
				}
				break;
		}

		//カーソル表示
		cursorFlag = true;
		drawCursor(p);
	}

	/**
	 * MZ700用のコード配列に変換する。
	 * @param line
	 * @return
	 */
	protected Vector convert4MZ700Code(Vector line) {

		if (line == null) {
			return null;
		}
		Vector cLine = new Vector();

		// Example: A on page 0, b and c on page 1, then D on page 0 become A, 5, b, c, 6, D, all
		// on page 0. A line ending on page 1 gets a final 6.
		int currentPage = 0; // フォント切替
		for (int i = 0; i < line.size(); i++) {
			MZ700Character ch = (MZ700Character) line.elementAt(i);
			if ((currentPage == 0)
				&& (ch.getPage() == 1)) {
				cLine.addElement(new MZ700Character(5, 0, getForeColorIndex(), getBackColorIndex()));
			} else if (
				(currentPage == 1)
					&& (ch.getPage() == 0)) {
				cLine.addElement(new MZ700Character(6, 0, getForeColorIndex(), getBackColorIndex()));
			}
			cLine.addElement(new MZ700Character(ch.getCode(), 0, getForeColorIndex(), getBackColorIndex()));
			currentPage = ch.getPage();
		}

		if (currentPage == 1) {
			cLine.addElement(new MZ700Character(6, 0, getForeColorIndex(), getBackColorIndex()));
		}

		return cLine;
	}

	/**
	 * lineから0・改行・復帰コードを取り除き、末尾に改行を付ける。
	 * @param line
	 */
	void trimLine(Vector line) {
		int code;

		// Walks backwards so that removing an element does not shift entries not yet checked.
		// Codes 0, LF and CR are removed anywhere in the line, not only at its end.
		for (int i = (line.size() - 1); i >= 0; i--) {
			MZ700Character ch = (MZ700Character) line.elementAt(i);
			code = ch.getCode();
			if ((code == 0) || (code == '\n') || (code == '\r')) {
				line.removeElementAt(i);
			}
		}
		//行末に改行を付ける
		line.addElement(new MZ700Character('\n', 0, getForeColorIndex(), getBackColorIndex()));
	}

	/**
	 * 表示用キャラクタを表示する。
	 * 
	 * 制御コードに対する処理は派生クラスで実装。
	 */
	public void print(CustomCharacter c) {

		MZ700Character mzc = (MZ700Character) c;
		
		int code = mzc.getCode();
		// Code 5 switches to page 1 and code 6 back to page 0, and the switch persists in fontPage
		// across calls. Each character printed while fontPage is 1 is set to page 1, including the
		// code 5 itself.
		if (code == 5) {
			fontPage = 1;
		} else if (code == 6) {
			fontPage = 0;
		}
		if (fontPage == 1) {
			mzc.setPage(1);
		}
		//通常処理を呼び出す。
		super.print(mzc);
	}

	/**
	 * 表示・スクリーン・バッファへの反映
	 * @param p 表示場所
	 * @param c キャラクタ
	 */
	public void printChar2Screen(Point p, CustomCharacter c) {
		eraseCursor(p);
		screenBuffer.set(c, p.x, p.y);
		// Drawing into the offscreen image keeps the character for later repaints; the second draw
		// shows it at once on the component.
		Graphics g = offscreen.getGraphics();
		c_font.drawImage(c, p, g);
		g.dispose();
		Graphics g2 = this.getGraphics();
		c_font.drawImage(c, p, g2);
		g2.dispose();
	}

	/**
	 * カーソル描画
	 */
	public void drawCursor(Point p) {
		// Any mode not listed below keeps the default image index 239.
		int imageIndex = 239;
		switch (keyboardMode) {
			case KeyBoard.KEYBOARD_NORMAL :
				imageIndex = 239;
				break;

			case KeyBoard.KEYBOARD_GRAPH :
				imageIndex = 255;
				break;

			case KeyBoard.KEYBOARD_KANA :
				imageIndex = 67;
				break;

			case KeyBoard.KEYBOARD_HIRAKANA :
				imageIndex = 67;
				break;

			default :
				break;
		}

		Graphics g = getGraphics();
		c_font.drawImageIndex(imageIndex, getForeColorIndex(), getBackColorIndex(), p, g);
		g.dispose();
	}

	public BasicString getStartupMsg() {

		// Both border rows are 40 characters, the screen width, with a blank first and last
		// column.
		char[] l1 = new char[40];
		char[] l2 = new char[40];
		for (int i = 1; i < 39; i++) {
			l1[i] = '\u00D8';
			l2[i] = '\u00C2';
		}
		l1[0] = ' ';
		l1[39] = ' ';
		l2[0] = ' ';
		l2[39] = ' ';

		String msg = "  S-BASIC COMPATIBLE INTERPRETER V" + Application1.VERSION + "\n\n      COPYRIGHT (C) 2000 BY A.B.       \n";

		BasicString line = new BasicString("\n");
		line.append(new BasicString(l1));
		line.append(new BasicString(msg));
		line.append(new BasicString(l2));
		line.append(new BasicString("\n"));

		// The free-memory figure comes from the Java runtime, so it changes from run to run.
		long free = Runtime.getRuntime().freeMemory();
		line.append(new BasicString(String.valueOf(free) + " BYTES FREE\n"));
		line.append(new BasicString("\n"));
		line.append(new BasicString("READY\n"));
		return line;
	}

	/* アクセサ */
	public void setKeyboardMode(int newKeyboardMode) {
		keyboardMode = newKeyboardMode;
	}
	public int getKeyboardMode() {
		return keyboardMode;
	}
	public void setFontPage(int newFontPage) {
		fontPage = newFontPage;
	}
	public int getFontPage() {
		return fontPage;
	}
}
