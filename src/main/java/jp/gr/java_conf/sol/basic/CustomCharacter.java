/*
 * Holds one integer character code that can be changed; ConsoleDefault treats codes below 0x20 as
 * control codes and all others as printable.
 */
package jp.gr.java_conf.sol.basic;

public class CustomCharacter {
  private int code;

  public CustomCharacter() {
    this(0);
  }

  public CustomCharacter(int c) {
    setCode(c);
  }

  public int getCode() {
    return code;
  }

  public void setCode(int newCode) {
    code = newCode;
  }

  public String toString() {
    return "jp.gr.java_conf.sol.basic.CustomCharacter["+getCode()+"]";
  }
}
