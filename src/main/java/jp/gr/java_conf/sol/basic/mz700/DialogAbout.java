/*
 * Shows the interpreter name and version in a modal dialog with an OK button. OK and the window's
 * close box both only hide it, so the dialog is never disposed here and can be shown again.
 */
package jp.gr.java_conf.sol.basic.mz700;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

/**
 * プログラム名とバージョンを表示するダイアログ
 */
public class DialogAbout extends Dialog {

	/**
	 * Modal, so showing it blocks the caller until OK hides it.
	 * @param f 親フレーム
	 */
	public DialogAbout(Frame f) {
		super(f, "About", true);
		// Needed so that processWindowEvent below receives WINDOW_CLOSING, since no WindowListener
		// is added.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		add(new Label("S-BASIC COMPATIBLE INTERPRETER V" + Application1.VERSION),
			BorderLayout.CENTER);

		Button ok = new Button("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		Panel panel = new Panel();
		panel.add(ok);
		add(panel, BorderLayout.SOUTH);
	}

	/**
	 * ウィンドウを閉じるときは OK と同じく隠す。
	 */
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			setVisible(false);
		}
		// Still passed on, so that listeners added elsewhere see the event too.
		super.processWindowEvent(e);
	}
}
