/*
 * Shows a small non-modal dialog, centered on its parent frame, whose label reports initialization
 * progress through setProgress.
 */
package jp.gr.java_conf.sol.basic.mz700;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;

/**
 * 初期化の進行状況を表示するダイアログ
 */
public class DialogLoadingFont extends Dialog {

	Label message;

	/**
	 * @param f
	 */
	public DialogLoadingFont(Frame f) {
		super(f, "Initializing", false);

		setLayout(new FlowLayout());

		message = new Label("init");
		add(message);
		pack();
		moveToCenter();
		setVisible(true);
	}

	/**
	 * Progress Message
	 */
	public void setProgress(String progress) {
		message.setText(progress);
	}

	/**
	 * The parent must be showing on screen, since getLocationOnScreen needs it. Example: a 400 by
	 * 300 parent at (100,100) and a 200 by 50 dialog put the dialog at (200,225).
	 */
	void moveToCenter() {
		Component c = getParent();
		Point p = c.getLocationOnScreen();

		Dimension d = c.getSize();

		int cx = p.x + (d.width / 2);
		int cy = p.y + (d.height / 2);
		setLocation(
			cx - (getSize().width / 2),
			cy - (getSize().height / 2));
	}
}
