package basic;

/**
 * A string of MZ-700 character codes (0-255), not Unicode text. Each char holds one code.
 */
public class BasicString {
  private char[] data;

  public BasicString(String str) {
    this(str.toCharArray());
  }

  public BasicString(char[] codes) {
    setData(codes);
  }

  public int length() {
    return data.length;
  }

  public char charAt(int index) {
    return data[index];
  }

  /**
   * Adds the codes of s to the end of this string.
   */
  public void append(BasicString s) {
    char[] joined = new char[data.length + s.data.length];
    System.arraycopy(data, 0, joined, 0, data.length);
    System.arraycopy(s.data, 0, joined, data.length, s.data.length);
    data = joined;
  }

  public char[] getData() {
    return data;
  }

  public void setData(char[] codes) {
    data = codes;
  }

  /**
   * One char a code, so String methods can compare and cut the codes.
   */
  public String toString() {
    return new String(data);
  }
}
