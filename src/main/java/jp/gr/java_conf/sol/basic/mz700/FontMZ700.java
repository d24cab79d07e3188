package jp.gr.java_conf.sol.basic.mz700;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.gr.java_conf.sol.basic.CustomCharacter;
import jp.gr.java_conf.sol.basic.CustomFont;

/**
 * MZ-700用 フォント
 *
 * The font data has 512 lines, one glyph a line: 16 hex digits give 8 rows of 8 pixels, top row
 * first and the leftmost pixel in the high bit. Line n is page 0 code n, line 256+n page 1 code n.
 */
public class FontMZ700 implements CustomFont {

	/**
	 * グリフ数 (2ページ x 256文字)
	 */
	private static final int GLYPHS = 512;

	/**
	 * 各グリフの8行 x 8ドット
	 */
	private long[] glyphs = new long[GLYPHS];

	/**
	 * 1文字の幅と高さ(ピクセル)
	 */
	private int width;
	private int height;

	/**
	 * フォントデータを読み込む。
	 * @param c フォントを表示するコンポーネント (このクラスでは使わない)
	 * @param width 1文字の幅(ピクセル)
	 * @param height 1文字の高さ(ピクセル)
	 * @param is フォントデータ。読み込み後に閉じる。
	 * @param dlog 進行状況を表示するダイアログ
	 * @throws IOException 入出力に異常が発生した。
	 */
	public FontMZ700(Component c, int width, int height, InputStream is, DialogLoadingFont dlog)
		throws IOException {
		this.width = width;
		this.height = height;
		BufferedReader r = new BufferedReader(new InputStreamReader(is, "US-ASCII"));
		try {
			for (int i = 0; i < GLYPHS; i++) {
				if (i % 64 == 0) {
					dlog.setProgress("load font " + i + "/" + GLYPHS);
				}
				glyphs[i] = Long.parseUnsignedLong(r.readLine().trim(), 16);
			}
		} finally {
			r.close();
		}
	}

	/**
	 * 文字のページとコードのグリフを文字の色で描く。コードは下位8ビットを使う。
	 * @see jp.gr.java_conf.sol.basic.CustomFont#drawImage(CustomCharacter, Point, Graphics)
	 */
	public void drawImage(CustomCharacter character, Point point, Graphics g) {
		MZ700Character c = (MZ700Character) character;
		drawImageIndex(
			c.getPage() * 256 + (c.getCode() & 0xFF),
			c.getForeColorIndex(),
			c.getBackColorIndex(),
			point,
			g);
	}

	/**
	 * グリフ index を色インデックス infc(前景)、bgc(背景)で桁 p.x、行 p.y に描く。
	 * @see jp.gr.java_conf.sol.basic.CustomFont#drawImageIndex(int, int, int, Point, Graphics)
	 */
	public void drawImageIndex(int index, int infc, int bgc, Point p, Graphics g) {
		int x0 = p.x * width;
		int y0 = p.y * height;
		int dotWidth = width / 8;
		int dotHeight = height / 8;
		long glyph = glyphs[index];

		g.setColor(MZ700Character.getColor(bgc));
		g.fillRect(x0, y0, width, height);
		g.setColor(MZ700Character.getColor(infc));
		for (int bit = 0; bit < 64; bit++) {
			// Bit 63 is the top left pixel, bit 0 the bottom right one.
			if (((glyph >>> (63 - bit)) & 1) != 0) {
				g.fillRect(
					x0 + (bit % 8) * dotWidth,
					y0 + (bit / 8) * dotHeight,
					dotWidth,
					dotHeight);
			}
		}
	}
}
