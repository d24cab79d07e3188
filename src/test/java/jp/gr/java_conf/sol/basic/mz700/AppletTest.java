/*
 * Runs MZ700Applet as a browser would, with an AppletStub proxy in place of the browser. It checks
 * that the frame the applet opens takes its font from the code base, reaches READY and lists the
 * demo item, and that Exit disposes it.
 */
package jp.gr.java_conf.sol.basic.mz700;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;

import jp.gr.java_conf.sol.basic.AppletFileDialog;

import org.junit.Test;

/**
 * The applet started as a browser starts it, with the project root as its code base.
 */
public class AppletTest {

	@Test
	public void appletOpensTheFrameWithTheFontFromItsCodeBase() throws Exception {
		URL base = new File(".").getCanonicalFile().toURI().toURL();
		// Methods whose names end in Base, the code and document bases, return the project root;
		// isActive returns true; every other method returns null.
		AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {AppletStub.class},
			(proxy, method, args) -> method.getName().endsWith("Base") ? base
				: method.getName().equals("isActive") ? Boolean.TRUE : null);
		MZ700Applet applet = new MZ700Applet();
		applet.setStub(stub);
		// Frames that are already open, such as one left by other tests in this JVM, are set aside
		// so that only the applet's new frame is picked.
		Frame[] before = Frame.getFrames();
		applet.init();
		applet.start();

		MZ700Frame frame = null;
		for (Frame f : Frame.getFrames()) {
			if (f instanceof MZ700Frame && !Arrays.asList(before).contains(f)) {
				frame = (MZ700Frame) f;
			}
		}
		assertEquals(new URL(base, "MZ700Fon.txt"), frame.fontURL);
		assertNull(frame.fontFile);
		ConsoleMZ700 console = frame.getConsole();
		// Row 9 starts with R once READY is printed under the banner, which shows the interpreter
		// thread is running.
		Screen.waitUntil(() -> console.get(new java.awt.Point(0, 9)).getCode() == 'R');
		assertEquals(Arrays.asList("demo.txt"),
			new AppletFileDialog(applet, frame).getDemoItems(applet));

		MZ700Frame appletFrame = frame;
		EventQueue.invokeAndWait(() -> appletFrame.menuItemExit_actionPerformed(null));
		assertFalse(frame.isDisplayable());
	}
}
