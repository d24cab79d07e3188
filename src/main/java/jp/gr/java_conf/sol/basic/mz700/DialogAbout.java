package jp.gr.java_conf.sol.basic.mz700;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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
}
