package jp.gr.java_conf.sol.basic.mz700;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * P5-030バイナリ形式ファイルのプログラム部分をテキスト形式にして取り出す。
 * 64KB以上の長さのプログラムには対応していない。
 */
public class CVSP5030 {

	/**
	 * P5-030バイナリ形式ファイルのプログラム部分 in をテキスト形式のBASICの文字列にして writer に書き出す。
	 * @param in
	 * @param writer
	 * @throws java.io.IOException
	 */
	public static void convert(InputStream in, Writer writer)
		throws IOException {

		//ヘッダ ファイル名(12) ファイルコード(1) サイズ低位(1) サイズ高位(1) 実行位置低位(1) 実行位置高位(1) 開始位置低位(1) 開始位置高位(1) 実行アドレス低位(1) 実行アドレス高位(1) 実行アドレス高位(1) 残り(105)
		in.skip(128);

		//コード参照 0x80未満なら文字、0x80以上ならキーワード
		int ch = 0;

		//行の状態 1,2:読み飛ばし 3:行番号低位 4:行番号高位 5:コード 6:文字列 7:REM
		int stage = 1;

		//行番号
		int lnum = 0;

		// A record starts with two skipped bytes, then the line number low byte first, and ends at
		// 0x0D in the code, string or REM stage.
		while ((ch = in.read()) != -1) {

			switch (stage) {
				case 1 :
					stage++;
					break;
				case 2 :
					stage++;
					break;
				case 3 :
					lnum = ch;
					stage++;
					break;
				case 4 :
					// Bytes 0x0A, 0x00 give line 10.
					lnum = (lnum + ch * 256);
					writer.write(String.valueOf(lnum) + " ");
					stage++;
					break;
				case 5 :
					switch (ch) {
						// A carriage return ends the line even inside an unclosed string or REM
						// and returns to stage 1.
						case 0x0d :
							writer.write(System.getProperty("line.separator"));
							stage = 1;
							break;
						case 0x22 :
							writer.write(ch);
							stage = 6;
							break;
						default :
							// Bytes 0x80 to 0xDB index sp5030word at ch - 0x80; a higher byte, such
							// as a graphic character, is written as it is.
							if (ch > 0x7f && ch - 0x80 < sp5030word.length) {
								writer.write(sp5030word[ch - 0x80]);
								// A quote inside a REM doesn't end it: stage 7 keeps it to the end
								// of the line.
								if (ch == 0x80) {
									//REM文はそのまま文字列扱い
									stage = 7;
								}
							} else {
								writer.write(ch);
							}
							break;
					}
					break;
				case 6 :
				case 7 :
					switch (ch) {
						case 0x0d :
							writer.write(System.getProperty("line.separator"));
							stage = 1;
							break;
						case 0x22 :
							writer.write(ch);
							if (stage == 6) {
								stage = 5;
							}
							break;
						default :
							writer.write(ch);
							break;
					}
					break;
			}

		}

	}

	//P5030 BASIC キーワードテーブル
	private static final String[] sp5030word =
		{
			// 0x80
			"REM",
			"DATA",
			"LIST",
			"RUN",
			"NEW",
			"PRINT",
			"LET",
			"FOR",
			"IF",
			"GOTO",
			"READ",
			"GOSUB",
			"RETURN",
			"NEXT",
			"STOP",
			"END",
			"ON",
			"LOAD",
			"SAVE",
			"VERIFY",
			"POKE",
			"DIM",
			"DEF FN",
			"INPUT",
			"RESTORE",
			"CLR",
			"MUSIC",
			"TEMPO",
			"USR(",
			"WOPEN",
			"ROPEN",
			"CLOSE",
			"BYE",
			"LIMIT",
			"CONT",
			"SET",
			"RESET",
			"GET",
			"INP#",
			"OUT#",
			"CURSOR",
			"N/A",
			"N/A",
			"N/A",
			"N/A",
			"THEN",
			"TO",
			"STEP",
			"><",
			"<>",
			"=<",
			"<=",
			"=>",
			">=",
			"=",
			">",
			"<",
			"AND",
			"OR",
			"NOT",
			"+",
			"-",
			"*",
			"/",
			"LEFT$(",
			"RIGHT$(",
			"MID$(",
			"LEN(",
			"CHR$(",
			"STR$(",
			"ASC(",
			"VAL(",
			"PEEK(",
			"TAB(",
			"SPC(",
			"SIZE",
			"N/A",
			"N/A",
			"N/A",
			"^",
			//0xd0
			"RND(",
			"SIN(",
			"COS(",
			"TAN(",
			"ATN(",
			"EXP(",
			"INT(",
			"LOG(",
			"LN(",
			"ABS(",
			"SGN(",
			"SQR(" };

}
