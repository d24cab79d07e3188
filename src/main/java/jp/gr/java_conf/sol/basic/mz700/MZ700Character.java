/*
 * Represents one MZ-700 screen character: a character code plus a font page and foreground and
 * background color indices from 0 to 7. Static helpers translate between those indices and colors
 * through a table. The row number of the table is the index, and each row holds an ARGB value and
 * the matching Color.
 */
package jp.gr.java_conf.sol.basic.mz700;

import java.awt.Color;

import jp.gr.java_conf.sol.basic.CustomCharacter;

/**
 * MZ-700用 文字
 */
public class MZ700Character extends CustomCharacter {
	/**
	 * 色インデックス
	 */
	public static final int COLOR_BLACK = 0;
	public static final int COLOR_BLUE = 1;
	public static final int COLOR_RED = 2;
	public static final int COLOR_MAGENTA = 3;
	public static final int COLOR_GREEN = 4;
	public static final int COLOR_SKYBLUE = 5;
	public static final int COLOR_YELLOW = 6;
	public static final int COLOR_WHITE = 7;

	/**
	 * Row order must match the COLOR_ constants, since getColor and getRGB use the index as the
	 * row; an index outside 0 to 7 throws ArrayIndexOutOfBoundsException.
	 */
	private static final Object[][] colorTable = {
		{ new Integer(0xff000000), Color.black },
		{ new Integer(0xff0000ff), Color.blue },
		{ new Integer(0xffff0000), Color.red },
		{ new Integer(0xffff00ff), Color.magenta },
		{ new Integer(0xff00ff00), Color.green },
		{ new Integer(0xff00ffff), new Color(0, 255, 255)},
		{ new Integer(0xffffff00), Color.yellow },
		{ new Integer(0xffffffff), Color.white }
	};

	/**
	 * ページ
	 * 0: UpperCase
	 * 1: LowerCase
	 */
	private int page;

	/**
	 * 前景色インデックス
	 * 前景色 0-7 の8色
	 */
	private int foreColorIndex;

	/**
	 * 背景色インデックス
	 * 背景色 0-7 の8色
	 */
	private int backColorIndex;

	/**
	 * 文字 + ページ
	 * @param chrCode 文字
	 * @param page ページ。CharacterImage用。
	 * @param fgColorIndex 前景色 0-7 の8色
	 * @param bgColorIndex 背景色 0-7 の8色
	 */
	public MZ700Character(int chrCode, int page, int fgColorIndex, int bgColorIndex) {
		super(chrCode);
		setPage(page);
		setForeColorIndex(fgColorIndex);
		setBackColorIndex(bgColorIndex);
	}

	public void setPage(int v) {
		page = v;
	}

	public int getPage() {
		return page;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Colors are left out of the text, so two characters that differ only in color print the
		// same.
		return "jp.gr.java_conf.sol.basic.MZ700Character["
			+ getCode()
			+ ","
			+ getPage()
			+ "]";
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Mixes the code with the page and both color indices, each multiplied by a different
		// prime, so a change of color or page usually changes the hash.
		return getCode()
			^ (page * 37)
			^ (foreColorIndex * 43)
			^ (backColorIndex * 47);
	}

	/**
	 * インデックスに対応する色を返す。
	 */
	public static Color getColor(int number) {
		return (Color) colorTable[number][1];
	}

	/**
	 * インデックスに対応するRGB値を返す。
	 */
	public static int getRGB(int number) {
		return ((Integer) colorTable[number][0]).intValue();
	}

	/**
	 * 色からインデックス値を取得する。
	 * @param c 色
	 * @return 色のインデックス値0-7
	 */
	public static int getColorIndex(Color c) {
		// Matching is by Color.equals, that is by RGB and alpha value. The sky-blue entry matches
		// any color built as (0,255,255), and any unlisted color falls back to white, index 7.
		if (c.equals(Color.black))
			return MZ700Character.COLOR_BLACK;
		if (c.equals(Color.blue))
			return MZ700Character.COLOR_BLUE;
		if (c.equals(Color.red))
			return MZ700Character.COLOR_RED;
		if (c.equals(Color.magenta))
			return MZ700Character.COLOR_MAGENTA;
		if (c.equals(Color.green))
			return MZ700Character.COLOR_GREEN;
		if (c.equals(new Color(0, 255, 255)))
			return MZ700Character.COLOR_SKYBLUE;
		if (c.equals(Color.yellow))
			return MZ700Character.COLOR_YELLOW;
		if (c.equals(Color.white))
			return MZ700Character.COLOR_WHITE;
		return MZ700Character.COLOR_WHITE;
	}

	/**
	 * @param newForeColorIndex The foreColorIndex to set.
	 */
	public void setForeColorIndex(int newForeColorIndex) {
		foreColorIndex = newForeColorIndex;
	}

	/**
	 * @return Returns the foreColorIndex.
	 */
	public int getForeColorIndex() {
		return foreColorIndex;
	}
	/**
	 * @param newBackColorIndex The backColorIndex to set.
	 */
	public void setBackColorIndex(int newBackColorIndex) {
		backColorIndex = newBackColorIndex;
	}

	/**
	 * @return Returns the backColorIndex.
	 */
	public int getBackColorIndex() {
		return backColorIndex;
	}
}
