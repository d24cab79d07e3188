/*
 * Starts the simulator by building and showing the frame, loading the character font from
 * MZ700Fon.txt in the working directory, then handing the frame's console to a BASIC command
 * interpreter and starting it. A font loading error is printed and startup continues; an
 * interpreter exception is printed and the program then waits for Enter on standard input.
 */
package jp.gr.java_conf.sol.basic.mz700;

import basic.BasicPrintStream;
import basic.CommandInterpreter;

import java.io.File;
import java.io.IOException;

/**
 * MZ-700シミュレータのテスト
 */
public class Application1 {
	/**
	 *バージョン
	 */
	public static final String VERSION = "0.2";

	/**
	 * フレーム
	 */
	private MZ700Frame frame = new MZ700Frame();

	/**
	 * initialize runs inside the constructor, so the constructor returns only after ci.start has
	 * returned or thrown.
	 */
	public Application1() {
		frame.pack();
		frame.setVisible(true);
		initialize();
	}

	public void initialize() {
		//フォントファイルのロード
		File fontFile;
		String sep = System.getProperty("file.separator");
		fontFile =
			new File(System.getProperty("user.dir") + sep + "MZ700Fon.txt");
		System.out.println(fontFile);
		try {
			frame.initScreen(fontFile);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ConsoleMZ700 console = frame.getConsole();
		CommandInterpreter ci = new CommandInterpreter(console);
		ci.setListPrintStream(new MZ700ProgramListPrintStream(
			new BasicPrintStream(console.getOutputStream(), console), console));

		try {
			ci.start();
		} catch (Exception e) {
			System.out.println("Caught an Exception :");
			e.printStackTrace();
			try {
				System.out.println("Press enter to continue.");
				System.in.read();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * エントリポイント
	 * @param args
	 */
	public static void main(String[] args) {
		new Application1();
	}
}
