package jp.gr.java_conf.sol.basic.mz700;

import basic.BasicPrintStream;
import basic.CommandInterpreter;

import java.applet.Applet;
import java.io.IOException;
import java.net.URL;

/**
 * MZ-700シミュレータのアプレット
 *
 * Opens the window in applet mode, reads the font from the code base and runs the interpreter on
 * a thread of its own, so that init returns.
 */
public class MZ700Applet extends Applet {

	public void init() {
		MZ700Frame frame = new MZ700Frame();
		frame.setAppletMode(this, true);
		frame.pack();
		frame.setVisible(true);
		try {
			frame.initScreen(new URL(getCodeBase(), "MZ700Fon.txt"));
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		ConsoleMZ700 console = frame.getConsole();
		final CommandInterpreter ci = new CommandInterpreter(console);
		ci.setListPrintStream(new MZ700ProgramListPrintStream(
			new BasicPrintStream(console.getOutputStream(), console), console));
		new Thread(new Runnable() {
			public void run() {
				try {
					ci.start();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}
}
