/*
 * Converts an S-BASIC program stored in MZT form into plain BASIC text. The constructor reads the
 * whole input at once through convert, which takes the 128-byte header and then decodes each line
 * record into a byte buffer. After that, the read methods serve that buffer instead of the wrapped
 * stream. Keyword bytes become words through SBasicCode, while hexadecimal and 5-byte numeric
 * constants are rebuilt as text.
 */
package jp.gr.java_conf.sol.basic.mz700;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.gr.java_conf.sol.basic.SBasicCode;

/**
 * S-BASICのMZT形式をテキスト形式に変換するストリーム
 */
public class CVSBasicStream extends FilterInputStream {

	/**
	 * 変換されたデータが格納されたストリーム
	 */
	private ByteArrayInputStream bStream;

	/**
	 * MZTHeader
	 */
	private MZTHeader header = null;

	/**
	 * ストリーム操作はByteArrayInputStreamで行う。
	 * @param is 入力ストリーム
	 */
	CVSBasicStream(InputStream is) {
		super(is);
		StringOutputStream out = new StringOutputStream();
		try {
			// On an IOException the header stays null and the text holds whatever was decoded so
			// far plus the error message.
			header = CVSBasicStream.convert(is, out);
			is.close();
			out.flush();
			out.close();
		} catch (IOException ex) {
			try {
				out.write("Can not convert. IOExcetption.");
			} catch (IOException ex2) {
				ex2.printStackTrace();
			}
		}

		bStream = new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * ヘッダ情報を返す。
	 * @return MZTヘッダ。変換に失敗した場合はnullが返る。
	 */
	public MZTHeader getHeader() {
		return header;
	}

	public int read() throws IOException {
		return bStream.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return bStream.read(b, off, len);
	}

	/**
	 * MZT形式のプログラムを読み込み、テキストにして out に書き出す。
	 * @param in
	 * @param out
	 * @throws java.io.IOException 入出力に異常が発生
	 */
	private static MZTHeader convert(InputStream in, StringOutputStream out)
		throws IOException {

		//ヘッダ
		byte[] headerBytes = new byte[128];
		in.read(headerBytes);
		MZTHeader header = new MZTHeader(headerBytes);

		boolean finish = false;
		// Each record is a 2-byte length, a 2-byte line number, then length - 4 token bytes. A
		// length of 0 ends the program, and so does -257, which readInt gives when both bytes hit
		// the end of the stream.
		while (!finish) {
			//行長
			int length = readInt(in);

			//0のとき、またはストリームの終わり(負)のときはプログラム終了
			if (length <= 0) {
				finish = true;
				break;
			}

			//行番号
			int lineNumber = readInt(in);
			out.write(String.valueOf(lineNumber) + " ");

			//行
			for (int i = 0, state = 0; i < (length - 4); i++) {
				// i counts token bytes, so each branch that reads operand bytes adds them to i:
				// one for a 0xFE/0xFF two-byte keyword, two for a hex value and five for a
				// constant.
				int ch = in.read();
				switch (state) {
					//コード
					case 0 :
						if (ch == 0x22) {
							//"
							out.write(ch);
							state = 1;
						} else if (ch >= 0xfe) {
							//2バイトコード
							int ch2 = in.read();
							i++;
							out.write(SBasicCode.getKeyWord(ch * 256 + ch2));
						} else if (ch >= 0x80) {
							//キーワード
							out.write(SBasicCode.getKeyWord(ch));
						} else if (ch == 0x11) {
							//16進数
							String hexValue = readHexValue(in);
							i += 2;
							out.write(hexValue);
						} else if (ch == 0x05) {
							//数字の始まり(7)
						} else if (ch == 0x15) {
							//定数(5)
							String constants = readConstants(in);
							i += 5;
							out.write(constants);
						} else if ((ch == 0x0b) // フラグ(3)
						|| (ch == 0x0c) // フラグ(5)
						|| (ch == 0x03)) { //フラグ(31)
							//処理なし
						} else {
							//文字
							out.write(ch);
						}
						break;

					//文字列
					case 1 :
						// Inside a quoted string bytes are copied raw, so values of 0x80 and above
						// are not expanded to keywords until the closing quote returns to state 0.
						if (ch == 0x22) {
							//"
							out.write(ch);
							state = 0;
						} else {
							out.write(ch);
						}
						break;

				}
			}
			// 行の終り
			out.write(System.getProperty("line.separator"));
		}

		out.flush();
		out.close();
		return header;
	}

	/**
	 * 2バイトを読み込んで数値にする。
	 * @param in 入力ストリーム
	 * @return 変換された数値（LoByte, HiByteの順に格納されている2バイトを変換）
	 *
	 * @throws java.io.IOException 入出力に異常が発生
	 */
	private static int readInt(InputStream in) throws IOException {
		int lowByte = in.read();
		int highByte = in.read();
		return highByte * 256 + lowByte;
	}

	/**
	 * 定数を読み込む。MZ-80BやMZ80Kの時代には5バイトで定数が格納されているらしい。
	 * @param in
	 * @return 定数(文字列)
	 */
	private static String readConstants(InputStream in) throws IOException {
		int exponentByte = in.read();//指数部
		int b1 = in.read(); //仮数部
		int b2 = in.read(); //仮数部
		int b3 = in.read(); //仮数部
		int b4 = in.read(); //仮数部
		// An exponent byte of 0 means zero whatever the mantissa bytes hold.
		if (exponentByte == 0) {
			return "0";
		} else {
			//指数部
			double exponent = Math.pow(2, exponentByte - 128);
			//仮数部
			int mantissa = b1 * 0x1000000 + b2 * 0x10000 + b3 * 0x100 + b4 * 0x1;
			String bits = Integer.toBinaryString(mantissa);
			bits = "00000000000000000000000000000000" + bits;
			bits =
				bits.substring(bits.length() - 32, bits.length());

			// The top mantissa bit is never read; the sum always starts at 0.5 as an implied
			// leading 1. Example: bytes 0x82 0x40 0 0 0 give 2^(130-128)=4 times 0.5+0.25, which
			// is 3.0, written as 3.
			double sum = Math.pow(2, -1);
			for (int i = 1; i < bits.length(); i++) {
				if (bits.charAt(i) == '1') {
					sum += Math.pow(2, -(i + 1));
				}
			}

			double answer = exponent * sum;
			String answerStr = String.valueOf(answer);
			if (answerStr.endsWith(".0")) {
				answerStr = answerStr.substring(0, answerStr.length() - 2);
			}
			return answerStr;
		}
	}

	/**
	 * 16進数を読み込む。
	 * @param in
	 * @return
	 */
	private static String readHexValue(InputStream in) throws IOException {
		int value = readInt(in);
		// Example: bytes 0x00 0xD0 give 0xD000 and the text $D000.
		return "$" + Integer.toHexString(value).toUpperCase();
	}

	/**
	 * 文字列を書き込めるByteArrayOutputStream
	 */
	class StringOutputStream extends ByteArrayOutputStream {
		/**
		 * getBytes converts the string with the platform's default charset.
		 */
		public void write(String str) throws IOException {
			byte b[] = str.getBytes();
			write(b);
		}
	}
}
