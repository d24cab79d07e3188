package basic;

import java.io.OutputStream;
import java.io.PrintStream;

import jp.gr.java_conf.sol.basic.Console;

/**
 * Prints character codes as they are: each code goes out as one byte through write(int), never
 * through a charset.
 */
public class BasicPrintStream extends PrintStream {

  /**
   * @param out the stream the codes go to
   * @param c the console that shows them (not used by this stream)
   */
  public BasicPrintStream(OutputStream out, Console c) {
    super(out, true);
  }

  /**
   * Writes every code of s. A null string prints nothing.
   */
  public void write(BasicString s) {
    if (s == null) return;
    for (int i = 0; i < s.length(); i++) {
      write(s.charAt(i));
    }
  }
}
