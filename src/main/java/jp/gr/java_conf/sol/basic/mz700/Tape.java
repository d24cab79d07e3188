package jp.gr.java_conf.sol.basic.mz700;

import basic.BasicString;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * テープ
 */
public class Tape
{
	/** Load時に使用するTapeファイル */
	static String tape4Load;

	/** Save時に使用するTapeファイル */
	static String tape4Save;

	/** URL指定(applet用) */
	static URL tape4LoadURL;

	/**
	 * Load sources are static, so one tape is shared by the whole program. A local file takes
	 * precedence over a URL. With neither set, or one that can't be opened, the failure is printed
	 * and null is returned.
	 */
	public static InputStream getTape4Load(BasicString fileName) throws IOException
	{
		InputStream is = null;

		// テープ指定
		try
		{
			if (tape4Load != null)
			{
				is = new FileInputStream(tape4Load);
			}
			else
			{
				if (tape4LoadURL == null)
					throw new IOException("tape is null");
				URLConnection uc = tape4LoadURL.openConnection();
				is = uc.getInputStream();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// MZT判定
		if (is != null && (isMZT(tape4Load) || (tape4LoadURL != null && isMZT(tape4LoadURL.toString()))))
		{
			is = new CVSBasicStream(is);
			MZTHeader header = ((CVSBasicStream) is).getHeader();
			fileName.setData(header.getFileName().getData());
		}
		return is;
	}

	/**
	 * @param name MZTファイル名
	 * @return MZTイメージであればtrue
	 */
	private static boolean isMZT(String name)
	{
		boolean answer = false;
		if (name == null) return false;
		// Only an all-lowercase or all-uppercase extension matches, so ".Mzt" is not taken as MZT.
		if (name.endsWith(".mzt") || name.endsWith(".MZT"))
		{
			answer = true;
		}
		return answer;
	}

	/**
	 * @param name ファイル名
	 */
	public static void setTape4Load(String name)
	{
		// Choosing a file clears any URL, so the two sources never both apply.
		tape4Load = name;
		tape4LoadURL = null;
	}

	/**
	 * @param url URL
	 */
	public static void setTape4Load(URL url)
	{
		// Choosing a URL clears any file path, so getTape4Load falls through to the URL.
		tape4LoadURL = url;
		tape4Load = null;
	}

	/**
	 * @param newTape4Save 保存先ファイルパス
	 */
	public static void setTape4Save(String newTape4Save)
	{
		tape4Save = newTape4Save;
	}

	/**
	 * @return 保存先ファイルパス
	 */
	public static String getTape4Save()
	{
		return tape4Save;
	}

}
