package jp.gr.java_conf.sol.basic.mz700;

import basic.BasicPrintStream;
import basic.BasicString;

import jp.gr.java_conf.sol.basic.Console;

/**
 *  MZ700でのASCIIと異なる部分を調整するためのPrintStream
 */
public class MZ700ProgramListPrintStream extends BasicPrintStream
{

	/** 現在のフォント面 */
	private int fontPage = 0;

	/** スタック状態該当処理有無 */
	private boolean stack = false;
	/** スタック値 */
	private int stackValue;

	/**
	 * @param out プログラムリスト出力先PrintStream
	 */
	public MZ700ProgramListPrintStream(BasicPrintStream out, Console c)
	{
		super(out, c);
	}

	/**
	 * BasicString出力
	 * @param s 文字列
	 */
	@Override
	public void write(BasicString s)
	{
		// A null string prints nothing. Each character goes through write(int), so the byte
		// mapping applies to every character.
		if (s == null) return;
		for (int i = 0; i < s.length(); i++)
		{
			write(s.charAt(i));
		}
	}

	/**
	 * 1文字出力
	 * @param b 1byte分の文字
	 */
	@Override
	public void write(int b)
	{
		// スタック状態なら先にスタックの保存情報を出力
		if (stack)
		{
			stack = false;
			super.write(stackValue);
		}
		// 処理切替
		if (b == 0x05)
		{
			// ケース切替
			b = 0x67;
		}
		if (b == 0x06)
		{
			// ケース切替
			b = 0x68;
		}
		// 通常挙動
		super.write(b);
	}
}
