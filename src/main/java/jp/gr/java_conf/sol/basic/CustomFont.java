/*
 * Draws either a CustomCharacter or a glyph chosen by index with given colours at a cell position.
 */
package jp.gr.java_conf.sol.basic;

import java.awt.Graphics;
import java.awt.Point;

public interface CustomFont {
  void drawImage(CustomCharacter character, Point point, Graphics g);

  void drawImageIndex(int index, int infc, int bgc, Point p, Graphics g);
}
