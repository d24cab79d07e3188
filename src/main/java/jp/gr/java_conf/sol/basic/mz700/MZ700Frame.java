/*
 * Builds the emulator's main AWT window, with the console component in the centre and a menu bar
 * whose items call handlers on this frame. The handlers switch keyboard modes, set tape load and
 * save sources through the static Tape holder, reset the console, or rebuild the screen at another
 * scale. The font file or URL passed to initScreen is remembered so that the size handler can
 * reload glyphs at a new scale. The applet mode flag selects the tape-load dialog (applet URL or
 * native file) and decides whether closing the window ends the process.
 */
package jp.gr.java_conf.sol.basic.mz700;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import jp.gr.java_conf.sol.basic.AppletFileDialog;
import jp.gr.java_conf.sol.basic.KeyBoard;

/**
 * Listens to its own window events so that opening, restoring or activating the window hands
 * keyboard focus back to the console.
 */
public class MZ700Frame extends Frame implements WindowListener
{
	BorderLayout borderLayout1 = new BorderLayout();
	/**
	 * The single emulated screen and keyboard: every enabled menu action works on it, and
	 * getConsole exposes it to the code that drives the emulator.
	 */
	private ConsoleMZ700 console = new ConsoleMZ700();

	/**
	 * Selects the tape-load dialog and whether closing exits the JVM; it is false until
	 * setAppletMode is called.
	 */
	private boolean appletMode;
	/**
	 * Used only to build the AppletFileDialog when appletMode is true.
	 */
	private Applet applet;

	MenuBar menuBar1 = new MenuBar();
	Menu menuFile = new Menu();
	Menu menuScreen = new Menu();
	Menu menuKeyboard = new Menu();
	Menu menuKeyMode = new Menu();
	Menu menuAbout = new Menu();
	MenuItem menuItemKeyModeNormal = new MenuItem();
	MenuItem menuItemKeyModeGraph = new MenuItem();
	MenuItem menuItemKeyModeKana = new MenuItem();
	MenuItem menuItemKeyModeHirakana = new MenuItem();
	MenuItem menuItemOpen = new MenuItem();
	MenuItem menuItemLoadTape = new MenuItem();
	MenuItem menuItemSaveTape = new MenuItem();
	MenuItem menuItemPCG700Sw = new MenuItem();
	MenuItem menuItemReset = new MenuItem();
	MenuItem menuItemExit = new MenuItem();
	MenuItem menuItemAbout = new MenuItem();
	MenuItem menuItem101US = new MenuItem();
	Menu menuSize = new Menu();
	MenuItem menuItemSize11 = new MenuItem();
	MenuItem menuItemSize22 = new MenuItem();
	Menu menuFontSet = new Menu();
	MenuItem menuItemFontJapan = new MenuItem();
	MenuItem menuItemFontEurope = new MenuItem();
	/**
	 * Last font source given to initScreen; the size handler reloads from it, and prefers it when
	 * fontURL is also set.
	 */
	File fontFile;
	URL fontURL;
	MenuItem menuItemSize33 = new MenuItem();
	MenuItem menuItemSize44 = new MenuItem();

	/**
	 * Builds the menus and layout and sizes the frame; an exception from jbInit is only printed,
	 * leaving the frame partly built.
	 */
	public MZ700Frame()
	{
		// Windowイベントを有効にする
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		try
		{
			jbInit();
			// This registration is what drives the focus requests in windowOpened,
			// windowDeiconified and windowActivated.
			addWindowListener(this);
			pack();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 画面初期化
	 * @param f フォントファイル
	 * @throws IOException 読み込み失敗
	 */
	public void initScreen(File f) throws IOException
	{
		// The file is stored before loading, so it stays remembered even if reading throws, and a
		// later size change will try it again.
		fontFile = f;
		DialogLoadingFont dlog = new DialogLoadingFont(this);
		// 読み込み
		try
		{
			// The dialog is handed to the console for the duration of the load; the finally block
			// disposes it whether loading succeeds or throws.
			console.initScreen(fontFile, dlog);
		}
		finally
		{
			dlog.dispose();
		}
	}

	/**
	 * 画面初期化
	 * @param f フォントURL
	 * @throws IOException 読み込み失敗
	 */
	public void initScreen(URL f) throws IOException
	{
		// Nothing here clears fontFile, so if both sources have been set, the size handler still
		// uses the file.
		fontURL = f;
		DialogLoadingFont dlog = new DialogLoadingFont(this);
		// 読み込み
		try
		{
			console.initScreen(fontURL, dlog);
		}
		finally
		{
			dlog.dispose();
		}
	}

	public ConsoleMZ700 getConsole()
	{
		return console;
	}

	/**
	 * Call this before the user can choose Load Tape or close the window, since both of those read
	 * these fields.
	 */
	public void setAppletMode(Applet applet, boolean f)
	{
		this.applet = applet;
		this.appletMode = f;
	}

	/**
	 * Configures each item and attaches its listener first, then puts the console in the centre
	 * and assembles the menu tree; the final pack sizes the frame to the console's preferred size.
	 */
	private void jbInit() throws Exception
	{
		setLayout(borderLayout1);
		setMenuBar(menuBar1);
		setTitle("BASIC Frame");

		menuFile.setLabel("File");
		menuScreen.setLabel("Screen");
		menuKeyboard.setLabel("Keyboard");
		menuKeyMode.setLabel("KeyMode");
		menuAbout.setLabel("About");
		menuItemKeyModeNormal.setLabel("Normal");
		menuItemKeyModeNormal.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				menuItemKeyModeNormal_actionPerformed(e);
			}
		});
		menuItemKeyModeGraph.setLabel("Graph");
		menuItemKeyModeGraph.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				menuItemKeyModeGraph_actionPerformed(e);
			}
		});
		menuItemKeyModeKana.setLabel("Kana");
		menuItemKeyModeKana.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				menuItemKeyModeKana_actionPerformed(e);
			}
		});
		menuItemKeyModeHirakana.setLabel("Hirakana");
		menuItemKeyModeHirakana.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				menuItemKeyModeHirakana_actionPerformed(e);
			}
		});
		menuItemOpen.setLabel("Open");
		// Open and PCG700-Sw are shown disabled and get no listener.
		menuItemOpen.setEnabled(false);
		menuItemLoadTape.setLabel("Set Load Tape");
		menuItemLoadTape.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				menuItemLoadTape_actionPerformed(e);
			}
		});
		menuItemSaveTape.setLabel("Set Save Tape");
		menuItemSaveTape.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				menuItemSaveTape_actionPerformed(e);
			}
		});
		menuItemPCG700Sw.setLabel("PCG700-Sw");
		menuItemPCG700Sw.setEnabled(false);
		menuItemReset.setLabel("Reset");
		menuItemReset.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				menuItemReset_actionPerformed(e);
			}
		});
		menuItemExit.setLabel("Exit");
		menuItemExit.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				menuItemExit_actionPerformed(e);
			}
		});
		menuItemAbout.setLabel("About...");
		menuItemAbout.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				menuItemAbout_actionPerformed(e);
			}
		});
		menuItem101US.setLabel("101 US");
		menuItem101US.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				menuItem101US_actionPerformed(e);
			}
		});
		menuSize.setLabel("Size");
		menuItemSize11.setLabel("1:1");
		menuItemSize11.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Each size item passes its scale factor; for example, 2 gives 16-pixel font
				// cells.
				menuItemSize_actionPerformed(1);
			}
		});
		menuItemSize22.setLabel("2:2");
		menuItemSize22.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				menuItemSize_actionPerformed(2);
			}
		});

		menuFontSet.setLabel("FontSet");
		// The whole FontSet submenu is disabled, so its Japan item can't be chosen even though it
		// has a listener.
		menuFontSet.setEnabled(false);
		menuItemFontJapan.setLabel("Japan");
		menuItemFontJapan.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				menuItemFontJapan_actionPerformed(e);
			}
		});
		menuItemFontEurope.setLabel("Europe");
		menuItemFontEurope.setEnabled(false);
		menuItemSize33.setLabel("3:3");
		menuItemSize33.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				menuItemSize_actionPerformed(3);
			}
		});
		menuItemSize44.setLabel("4:4");
		menuItemSize44.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				menuItemSize_actionPerformed(4);
			}
		});
		this.add(console, BorderLayout.CENTER);

		menuBar1.add(menuFile);
		menuBar1.add(menuScreen);
		menuBar1.add(menuKeyboard);
		menuBar1.add(menuKeyMode);
		menuBar1.add(menuAbout);

		menuKeyMode.add(menuItemKeyModeNormal);
		menuKeyMode.add(menuItemKeyModeGraph);
		menuKeyMode.add(menuItemKeyModeKana);
		menuKeyMode.add(menuItemKeyModeHirakana);

		menuFile.add(menuItemOpen);
		menuFile.add(menuItemLoadTape);
		menuFile.add(menuItemSaveTape);
		menuFile.add(menuItemPCG700Sw);
		menuFile.addSeparator();
		menuFile.add(menuItemReset);
		menuFile.addSeparator();
		menuFile.add(menuItemExit);
		menuAbout.add(menuItemAbout);

		menuKeyboard.add(menuItem101US);

		menuScreen.add(menuSize);
		menuScreen.add(menuFontSet);

		menuSize.add(menuItemSize11);
		menuSize.add(menuItemSize22);
		menuSize.add(menuItemSize33);
		menuSize.add(menuItemSize44);

		menuFontSet.add(menuItemFontJapan);
		menuFontSet.add(menuItemFontEurope);
		pack();
	}

	// Windowイベントを受信するメソッド
	@Override
	protected void processWindowEvent(WindowEvent e)
	{
		// Calling super first delivers the event to registered listeners before the frame is
		// hidden and disposed.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			setVisible(false);
			dispose();
			// In applet mode only the window is disposed and the JVM keeps running; otherwise
			// closing ends the process with status 0.
			if (!appletMode)
				System.exit(0);
		}
	}

	void menuItemKeyModeNormal_actionPerformed(ActionEvent e)
	{
		// Each KeyMode item only passes its KeyBoard mode constant to the console.
		console.setKeyboardMode(KeyBoard.KEYBOARD_NORMAL);
	}

	void menuItemKeyModeGraph_actionPerformed(ActionEvent e)
	{
		console.setKeyboardMode(KeyBoard.KEYBOARD_GRAPH);
	}

	void menuItemKeyModeKana_actionPerformed(ActionEvent e)
	{
		console.setKeyboardMode(KeyBoard.KEYBOARD_KANA);
	}

	void menuItemKeyModeHirakana_actionPerformed(ActionEvent e)
	{
		console.setKeyboardMode(KeyBoard.KEYBOARD_HIRAKANA);
	}

	void menuItemLoadTape_actionPerformed(ActionEvent e)
	{
		if (appletMode)
		{
			// A null URL from the dialog leaves the current load tape unchanged.
			AppletFileDialog dlog = new AppletFileDialog(applet, this);
			dlog.setVisible(true);
			URL url = dlog.getURL();
			dlog.dispose();
			if (url != null)
			{
				System.out.println("url set:" + url);
				// Setting a URL clears any file path held by Tape, so the latest choice wins.
				Tape.setTape4Load(url);
			}
		}
		else
		{
			FileDialog dlog = new FileDialog(this, "Set Tape file - Select file image",
					FileDialog.LOAD);
			dlog.setVisible(true);
			// FileDialog is modal, so these reads happen after the user closes it; getFile is null
			// on cancel, and otherwise the parts are joined, e.g. "/tapes/" + "game.mzt" gives
			// "/tapes/game.mzt".
			String path = dlog.getDirectory();
			String name = dlog.getFile();
			dlog.dispose();

			if (name != null)
			{
				Tape.setTape4Load(path + name);
			}
		}
		// Focus returns to the console so that typing reaches the emulator after the dialog.
		console.requestFocus();
	}

	void menuItemSaveTape_actionPerformed(ActionEvent e)
	{
		// The save tape uses the native file dialog in both modes; cancelling keeps the previous
		// save path.
		FileDialog dlog = new FileDialog(this, "Set Tape file(Save) - Select file image",
				FileDialog.SAVE);
		dlog.setVisible(true);
		String path = dlog.getDirectory();
		String name = dlog.getFile();
		dlog.dispose();

		if (name != null)
		{
			Tape.setTape4Save(path + name);
		}
	}

	void menuItemExit_actionPerformed(ActionEvent e)
	{
		// Exit goes through processWindowEvent, so it follows the same hide, dispose and exit path
		// as the window's close box.
		WindowEvent ev = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
		processWindowEvent(ev);
	}

	void menuItemAbout_actionPerformed(ActionEvent e)
	{
		// pack sizes the dialog before it is shown; dispose releases it once setVisible returns.
		DialogAbout dlog = new DialogAbout(this);
		dlog.pack();
		dlog.setVisible(true);
		dlog.dispose();
	}

	void menuItemFontJapan_actionPerformed(ActionEvent e)
	{

	}

	/**
	 * Rebuilds the screen at the new size from the remembered font, preferring the file over the
	 * URL. With neither set, only the width and height change. pack() then resizes the frame to
	 * the new console size. A font that can't be read keeps the old size.
	 */
	void menuItemSize_actionPerformed(int size)
	{
		// The old sizes are kept so the catch block can restore them; with size 3, both cell
		// dimensions become 24 before the reload.
		int oldWidth = console.getFontWidth();
		int oldHeight = console.getFontHeight();
		console.setFontWidth(size * 8);
		console.setFontHeight(size * 8);
		DialogLoadingFont dlog = new DialogLoadingFont(this);
		try
		{
			//フォントに合わせて画面作成
			if (fontFile != null)
			{
				console.initScreen(fontFile, dlog);
			}
			else if (fontURL != null)
			{
				console.initScreen(fontURL, dlog);
			}
			// pack runs only when initScreen didn't throw, so a failed reload leaves the frame at
			// its previous size.
			pack();
		}
		catch (Exception ex)
		{
			console.setFontWidth(oldWidth);
			console.setFontHeight(oldHeight);
			ex.printStackTrace();
		}
		dlog.dispose();
	}

	void menuItem101US_actionPerformed(ActionEvent e)
	{

	}

	void menuItemReset_actionPerformed(ActionEvent e)
	{
		// The frame only delegates here; what a reset clears is up to ConsoleMZ700.
		console.reset();
	}

	/*********** WindowEvent ***************/
	@Override
	public void windowOpened(WindowEvent e)
	{
		// Each of these focus requests sends key events to the console rather than to the frame.
		console.requestFocus();
	}

	@Override
	public void windowClosing(WindowEvent e)
	{

	}

	@Override
	public void windowClosed(WindowEvent e)
	{

	}

	@Override
	public void windowIconified(WindowEvent e)
	{

	}

	@Override
	public void windowDeiconified(WindowEvent e)
	{
		console.requestFocus();
	}

	@Override
	public void windowActivated(WindowEvent e)
	{
		console.requestFocus();
	}

	@Override
	public void windowDeactivated(WindowEvent e)
	{

	}
}
