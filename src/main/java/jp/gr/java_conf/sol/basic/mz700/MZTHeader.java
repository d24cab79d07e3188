/*
 * Reads a tape header's file name: bytes from index 1 up to the first 0x0d become characters, so
 * {x,'A','B',0x0d} gives "AB".
 */
package jp.gr.java_conf.sol.basic.mz700;

import basic.BasicString;

/**
 * MZTヘッダ情報
 */
public class MZTHeader
{
	/** ファイル名 */
	private BasicString fileName;

	public MZTHeader(byte[] b)
	{
		analyze(b);
	}

	protected void analyze(byte[] b)
	{
		StringBuffer sb = new StringBuffer();
		int ch = 0;
		int index = 1;
		while ((ch = b[index++]) != 0x0d)
		{
			sb.append((char) ch);
		}
		this.setFileName(sb.toString());
	}

	public BasicString getFileName()
	{
		return fileName;
	}

	public void setFileName(String newFileName)
	{
		this.fileName = new BasicString(newFileName);
	}

}
