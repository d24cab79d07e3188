/*
 * Draws a grid of character cells, 40 by 25 by default, into an offscreen image using a CustomFont
 * and a ScreenBuffer, and copies that image to the canvas. Output goes through
 * print(CustomCharacter): printable codes advance the cursor and wrap, and control codes trigger
 * line feed, home or clear. doLF and doScroll move the cursor and shift both the buffer and the
 * image. Keys reach readers through setKeyBuffer, which queues them and wakes the
 * ConsoleInputStream blocked in read. The font, the font size and initScreen must all be in place
 * before printing, because drawing and the buffer depend on them.
 */
package jp.gr.java_conf.sol.basic;

import basic.BasicString;
import basic.CommandInterpreter;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * スクリーンへの入出力、キー入力を行うためのクラスです。
 */

public class ConsoleDefault extends Canvas
    implements Console, Runnable, KeyListener {

  /**
   * The screen width and height count character cells, not pixels.
   */
  private int screenWidth;
  private int screenHeight;
  /**
   * The font width and height are pixels per cell; the offscreen image size and the preferred size
   * are cells times these values.
   */
  private int fontWidth;
  private int fontHeight;
  protected CustomFont c_font;
  protected ScreenBuffer screenBuffer;

  protected Image offscreen;
  /**
   * The same Point object is changed in place by print and doLF rather than replaced.
   */
  private Point cursorPoint;
  protected boolean cursorFlag;
  protected Thread blinkThread;

  /**
   * Holds CustomCharacter objects that are waiting to be read by ConsoleInputStream.
   */
  protected Vector keyBuffer = new Vector();
  protected InputStream inputStream;
  protected CommandInterpreter interpreter;

  public ConsoleDefault() {
    setScreenWidth(40);
    setScreenHeight(25);

    addKeyListener(this);

    cursorFlag = false;
    setCursorPoint(new Point(0, 0));
  }

  public void finalize() {
    offscreen.flush();
    blinkThread.stop();
    offscreen = null;
    blinkThread = null;
  }

  /**
   * Call this after the font size is set, because the image dimensions are computed from it.
   */
  protected void initScreen() {
    screenBuffer = new ScreenBuffer(getScreenWidth(), getScreenHeight(), 0);
    offscreen = createImage(getScreenWidth() * getFontWidth(), getScreenHeight() * getFontHeight());
  }

  public void setInterpreter(CommandInterpreter interpreter) {
    this.interpreter = interpreter;
  }

  /**
   * Created lazily and then reused, so setKeyBuffer and read synchronize on the same object.
   */
  public InputStream getInputStream() {
    if (inputStream == null) {
      setInputStream(new ConsoleInputStream(this));
    }
    return inputStream;
  }

  public OutputStream getOutputStream() {
    return new ConsoleOutputStream(this);
  }

  public void setInputStream(InputStream is) {
    inputStream = is;
  }

  /**
   * getInputStream must have been called first, since this method notifies on inputStream and
   * synchronizing on a null inputStream throws NullPointerException.
   */
  protected void setKeyBuffer(Vector buffer) {
    if (buffer != null) {
      for (int i = 0; i < buffer.size(); i++) {
        keyBuffer.addElement(buffer.elementAt(i));
      }
    }
    synchronized(inputStream) {
      inputStream.notify();
    }
  }

  protected Vector getKeyBuffer() {
    return keyBuffer;
  }

  // Runnable
  public void run() {
    // Runs forever, toggling the cursor every 500 ms.
    while (true) {
      blink();
      try {
        Thread.sleep(500);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Alternating the flag draws the cursor on one tick and erases it on the next, giving a
   * one-second cycle of 500 ms on and 500 ms off.
   */
  protected void blink() {
      cursorFlag = !cursorFlag;
      Point p = getCursorPoint();
      if (cursorFlag) {
        drawCursor(p);
      } else {
        eraseCursor(p);
      }
  }

  /**
   * Only the offscreen image is copied here, so the screen content lives in that image; until a
   * font exists, nothing is drawn.
   */
  public void paint(Graphics g) {
    if (c_font==null) {
      return;
    }
    if (offscreen==null) {
      offscreen = createImage(getScreenWidth() * getFontWidth(), getScreenHeight() * getFontHeight());
    }
    g.drawImage(offscreen, 0, 0, null);
  }

  /**
   * Redraws rows from to to, inclusive, into both the offscreen image and the live canvas, which
   * keeps the two identical.
   */
  public void repaintLine(Integer fromLine, Integer toLine) {
    int from = fromLine.intValue();
    int to = toLine.intValue();
  
    Graphics g = getGraphics();
    Graphics g2 = offscreen.getGraphics();
    for (int y = from; y <= to; y++) {
      for (int x = 0; x < getScreenWidth(); x++) {
        CustomCharacter value = screenBuffer.get(x, y);
        c_font.drawImage(value, new Point(x, y), g2);
        c_font.drawImage(value, new Point(x, y), g);
      }
    }
    g.dispose();
    g2.dispose();
  }

  /**
   * Draws straight onto the canvas and not into the offscreen image, so eraseCursor can restore
   * the cell from screenBuffer.
   */
  public void drawCursor(Point p) {
    Graphics g = getGraphics();
    c_font.drawImageIndex(239, -1, Color.black.getRGB(), p, g);
    g.dispose();
  }

  /**
   * Redraws the buffered character at p over the cursor; it skips the drawing when there is no
   * font or the cell is empty.
   */
  public void eraseCursor(Point p) {
    Graphics g = getGraphics();
    if (c_font != null) {
      CustomCharacter ch = screenBuffer.get(p.x, p.y);
      if (ch != null) {
        c_font.drawImage(ch, p, g);
      }
    }
    g.dispose();
  }

  /**
   * For example, an 8 by 8 pixel font with 40 by 25 cells gives 320 by 200 pixels.
   */
  public Dimension getPreferredSize() {
    return new Dimension(
      getFontWidth() * getScreenWidth(),
      getFontHeight() * getScreenHeight());
  }

  public void setScreenWidth(int newScreenWidth) {
    this.screenWidth = newScreenWidth;
  }

  public void setScreenHeight(int newScreenHeight) {
    this.screenHeight = newScreenHeight;
  }

  public int getScreenWidth () {
    return screenWidth;
  }

  public int getScreenHeight() {
    return screenHeight;
  }

  public BasicString getStartupMsg() {
    String msg =
      "------------------------------------------\n" +
      "default basic\n" +
      "------------------------------------------\n";

    return new BasicString ( msg );
  }

  /**
   * Each character goes through print(char), and so through the same control-code handling as any
   * other output.
   */
  public void printStartupMsg() {
    BasicString msg = getStartupMsg();
    for (int i = 0; i < msg.length(); i++) {
      print(msg.charAt(i));
    }
  }

  public void setCursorPoint(Point newCursorPoint) {
    this.cursorPoint = newCursorPoint;
  }

  public Point getCursorPoint() {
    return cursorPoint;
  }

  /**
   * Writes only to the offscreen image; a repaint is needed before the change shows on screen.
   */
  protected void repaintOffscreen() {
    Graphics g2 = offscreen.getGraphics();
    for (int y = 0; y < getScreenHeight(); y++) {
      for (int x = 0; x < getScreenWidth(); x++) {
        c_font.drawImage(screenBuffer.get(x, y), new Point(x, y), g2);
      }
    }
    g2.dispose();
  }

  /**
   * Does nothing in this class, so here a printable character only advances the cursor.
   */
  protected void printChar2Screen(Point p, CustomCharacter character) {
  }

  public CustomCharacter get(Point p) {
    return screenBuffer.get(p.x, p.y);
  }

  public void print(CustomCharacter character) {
    int code = character.getCode();
    if (code>=0x20) { //制御コードでない
      Point p = getCursorPoint();
      printChar2Screen(p, character);
      // Width 40 example: printing at x = 39 makes x 40, so the row is joined to the next one in
      // the buffer and the cursor wraps to column 0 of the next line.
      if (++p.x>=getScreenWidth()) {
        screenBuffer.connectLine(p.y);
        doLF();
      }
    } else {
      // Codes below 0x20 are never drawn, and any code not listed here, such as 0xd, is ignored.
      switch(code) {
        case 0x8: //tab
          print("        ");
          break;
        case 0xa: //改行
          doLF();
          break;
        case 0x15: //cursor to home
          setCursorPoint(new Point(0, 0));
          break;
        // The buffer is cleared first, then the offscreen image is redrawn from it, then the
        // canvas is repainted, and finally the cursor is homed.
        case 0x16: //cls
          screenBuffer.clear();
          repaintOffscreen();
          repaint();
          setCursorPoint(new Point(0, 0));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Each byte is turned into a character by the screen buffer and then printed.
   */
  public void print(byte[] bytes) {
    for (int i = 0; i < bytes.length; i++) {
      print(screenBuffer.createCharacter(bytes[i]));
    }
  }

  public void print(char c) {
    print(screenBuffer.createCharacter(c));
  }

  public void print(String str) {
    for (int i = 0; i < str.length(); i++) {
      print(str.charAt(i));
    }
  }

  public void println(String str) {
    print(str);
    doLF();
  }

  public void doLF() {
    Point p = getCursorPoint();
    // The cursor is erased before it moves so that its glyph is not left behind on the old cell.
    eraseCursor(p);
    p.x = 0;
    // Height 25 example: from y = 24 the cursor would move to 25, so it is held at 24 and the
    // screen scrolls one row.
    if (++p.y >= getScreenHeight()) {
      p.y = getScreenHeight() - 1;
      doScroll();
    }
  }

  public void doScroll() {
    screenBuffer.scroll();

    Graphics g2 = offscreen.getGraphics();
    // Copies pixel rows from one cell height down to the bottom, placing them one cell height
    // higher.
    g2.drawImage(offscreen, 0, 0,
      getScreenWidth() * getFontWidth(), (getScreenHeight() - 1) * getFontHeight(),
      0, getFontHeight(),
      getScreenWidth() * getFontWidth(), getScreenHeight() * getFontHeight(),
      null);
    // Blanks the bottom cell row with the background colour, and then the updated image is copied
    // to the canvas.
    g2.setColor(getBackground());
    g2.fillRect(0, (getScreenHeight() - 1) * getFontHeight(),
      getScreenWidth() * getFontWidth(), getScreenHeight() * getFontHeight());
    g2.dispose();
    Graphics g = getGraphics();
    g.drawImage(offscreen, 0, 0, null);
    g.dispose();
  }

  public void setFontWidth(int newFontWidth) {
    this.fontWidth = newFontWidth;
  }

  public int getFontWidth() {
    return fontWidth;
  }

  public void setFontHeight(int newFontHeight) {
    this.fontHeight = newFontHeight;
  }

  public int getFontHeight() {
    return fontHeight;
  }

  // KeyListener
  public void keyTyped(KeyEvent e) {
  }

  /**
   * Key events are ignored here; keys arrive only through setKeyBuffer.
   */
  public void keyPressed(KeyEvent e) {
  }

  public void keyReleased(KeyEvent e) {
  }

  /**
   * Presents the key queue as a blocking byte stream.
   */
  static class ConsoleInputStream extends InputStream {
    final ConsoleDefault console;
    ConsoleInputStream(ConsoleDefault console) {
      this.console = console;
    }

    /**
     * Returns the number of queued keys.
     */
    public int available() throws IOException {
      return console.getKeyBuffer().size();
    }

    /**
     * Because it waits until a key exists, read never returns -1 for end of stream; it returns the
     * oldest key's code and removes that key.
     */
    public int read() throws IOException {
      int answer = -1;
      // Checked and waited for under the lock that setKeyBuffer notifies with, so no key is
      // missed; rechecked after every wakeup. Keys are read oldest first.
      synchronized(this) {
        while (console.keyBuffer.size() == 0) {
          try {
            wait();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
      synchronized(console.keyBuffer) {
        answer = ((CustomCharacter)console.keyBuffer.elementAt(0)).getCode();
        console.keyBuffer.removeElementAt(0);
      }
      return answer;
    }
  }

  /**
   * Sends written bytes to the console's print methods; getOutputStream makes a new one on every
   * call.
   */
  static class ConsoleOutputStream extends OutputStream {
    final ConsoleDefault console;
    ConsoleOutputStream(ConsoleDefault console) {
      this.console = console;
    }
    public void write(byte[] b) throws IOException {
      console.print(b);
    }

    /**
     * The int is cast to char and printed through print(char).
     */
    public void write(int b) throws IOException {
      console.print((char)b);
    }
  }

  /**
   * Returning true lets the canvas take keyboard focus.
   */
  public boolean isFocusTraversable() {return true;}
}
