/*
 * Maps a key code to a per-mode code using a table supplied by the subclass. Each row begins with
 * the key code, followed by the codes for the other modes, indexed by the KEYBOARD_ constants.
 */
package jp.gr.java_conf.sol.basic;

import java.util.Hashtable;

public abstract class KeyBoard {
  public static final int KEYBOARD_NORMAL = 0;
  public static final int KEYBOARD_GRAPH = 1;
  public static final int KEYBOARD_KANA = 2;
  public static final int KEYBOARD_KANA_SHIFT = 3;
  public static final int KEYBOARD_HIRAKANA = 4;
  public static final int KEYBOARD_HIRAKANA_SHIFT = 5;

  /*
   * 0～5
   * 　0:NORMAL
   * 　1:GRAPH
   * 	2:KANA
   * 　3:KANA SHIFT
   * 　4:HIRAKANA
   * 　5:HIRAKANA SHIFT
   */

  private Hashtable table = new Hashtable();

  /**
   * The constructor calls the subclass method before the subclass's own fields are set, so the
   * table must not depend on them; a later row with the same key replaces an earlier one.
   */
  public KeyBoard() {
    int array[][] = getKeyboardSetting(); //サブクラスが持つ配列を取得
    for (int i = 0; i < array.length; i++) {
      int key = array[i][0]; //0番目をキーに
      table.put(new Integer(key), array[i]); //テーブルに登録
    }
  }

  /**
   * An unknown code returns 0. Mode 0 returns element 0, which is the key code itself. A mode past
   * the end of the row throws ArrayIndexOutOfBoundsException.
   */
  public int getKeyCode(int code, int mode) throws ArrayIndexOutOfBoundsException {
    int keyCode = 0;
    int array[] = (int [])table.get(new Integer(code));
    if (array !=null) {
      keyCode = array[mode];
    }
    return keyCode;
  }

  public abstract int[][] getKeyboardSetting();
}
