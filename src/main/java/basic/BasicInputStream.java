package basic;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads lines of character codes from the console or from a tape.
 */
public class BasicInputStream extends FilterInputStream {

  public BasicInputStream(InputStream in) {
    super(in);
  }

  /**
   * Reads one line ended by LF; a CR is dropped. Each byte becomes one code.
   *
   * @return the line without its end, or null at the end of the stream
   */
  public BasicString readLine() throws IOException {
    StringBuffer sb = new StringBuffer();
    int c;
    while ((c = read()) != '\n') {
      if (c == -1) {
        return (sb.length() == 0) ? null : new BasicString(sb.toString());
      }
      if (c != '\r') {
        sb.append((char) c);
      }
    }
    return new BasicString(sb.toString());
  }
}
