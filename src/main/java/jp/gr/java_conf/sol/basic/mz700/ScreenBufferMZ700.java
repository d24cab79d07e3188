/*
 * A screen buffer whose new cells are MZ700Character objects, coloured from the owning console's
 * current foreground and background converted to colour indexes; the one-argument createCharacter
 * uses page 0.
 */
package jp.gr.java_conf.sol.basic.mz700;

import jp.gr.java_conf.sol.basic.CustomCharacter;
import jp.gr.java_conf.sol.basic.ScreenBuffer;

public class ScreenBufferMZ700 extends ScreenBuffer
{
	private ConsoleMZ700 console;

	/**
	 * @param width 幅(文字数)
	 * @param height 高さ(文字数)
	 * @param initialValue 初期値
	 */
	public ScreenBufferMZ700(ConsoleMZ700 c,int width, int height, int initialValue)
	{
		super(width, height, initialValue);
		console = c;
	}

	@Override
	public CustomCharacter createCharacter(int value)
	{
		return createCharacter(value, 0);
	}

	@Override
	public CustomCharacter createCharacter(int value, int page)
	{
		// Colorの初期化設定
		int fgColor = MZ700Character.COLOR_WHITE;
		int bgColor = MZ700Character.COLOR_BLUE;
		// Without a console, cells get the white-on-blue defaults.
		if (console != null)
		{
			// フォアグランド
			fgColor = MZ700Character.getColorIndex(console.getForeground());
			// バックグランド
			bgColor = MZ700Character.getColorIndex(console.getBackground());
		}

		return new MZ700Character(
			value,
			page,
			fgColor,
			bgColor);
	}

}
