/*
 * Shows a dialog listing names read from a text file called demolist beside the applet's code and
 * lets the user pick one. The two-argument constructor makes the dialog modal. The constructor
 * lays out the list and OK button, records the applet's code base, fills the list from
 * getDemoItems and then packs the window. OK only hides the dialog, so getURL can still resolve
 * the selected name against the code base afterwards. Closing the window disposes the dialog
 * instead.
 */
package jp.gr.java_conf.sol.basic;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public class AppletFileDialog extends Dialog {
  Panel panelContent = new Panel();
  BorderLayout borderLayout1 = new BorderLayout();
  Panel panelButtons = new Panel();
  Button buttonOK = new Button();
  List listTapes = new List();
  URL codeBase;

  public AppletFileDialog(Applet applet, Frame frame, String title, boolean modal) {
    super(frame, title, modal);

    // Without this mask, processWindowEvent would not receive window events, because no window
    // listener is registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
      add(panelContent);

      // Must be set before getDemoItems runs, since that method builds the demolist URL from
      // codeBase.
      codeBase = applet.getCodeBase();

      //demolist の項目を listbox に追加する
      Vector items = getDemoItems(applet);
      for (int i = 0; i < items.size(); i++) {
        listTapes.add((String)items.elementAt(i));
      }


      // Packing after the list is filled sizes the window to fit the entries.
      pack();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  public AppletFileDialog(Applet applet, Frame frame) {
    this(applet, frame, "Tape chooser", true);
  }

  /**
   * Reads the demolist file character by character and returns one entry per line.
   */
  public Vector getDemoItems(Applet applet) {
    Vector items = new Vector();

    try {
      URL u = new URL(codeBase, "demolist");
      URLConnection uc = u.openConnection();
      BufferedReader r = new BufferedReader(new InputStreamReader(uc.getInputStream()));
      
      StringBuffer sb = new StringBuffer();
      int c;
      while ((c=r.read())!=-1) {
        // Each CR or LF ends the current item, so a line ended by CR LF also adds an empty item,
        // and text after the last line break is not added.
        if (c==0xa || c==0xd) {
          items.addElement(sb.toString());
          sb.setLength(0);
        } else {
          sb.append((char)c);
        }
      }
      r.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // On any read or connection failure, returns whatever was collected so far, which may be an
    // empty Vector.
    return items;
  }

  public URL getURL() {
    String selected = listTapes.getSelectedItem();

    URL url=null;
    try {
      // The selected name is taken as relative to the code base; a malformed result is turned into
      // a null return.
      url = new URL(codeBase, selected);
    } catch (MalformedURLException e) {
      url = null;
    }
    System.out.println("url:"+url);
    
    return url;
  }

  void jbInit() throws Exception {
    panelContent.setLayout(borderLayout1);
    buttonOK.setLabel("OK");
    buttonOK.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        buttonOK_actionPerformed(e);
      }
    });
    panelContent.add(panelButtons, BorderLayout.SOUTH);
    panelButtons.add(buttonOK, null);
    panelContent.add(listTapes,  BorderLayout.CENTER);
  }

  protected void processWindowEvent(WindowEvent e) {
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      cancel();
    }

    super.processWindowEvent(e);
  }

//キャンセルボタンが暫く未実装です．
  void cancel() {
    dispose();
  }

  void buttonOK_actionPerformed(ActionEvent e) {
    // Hiding rather than disposing keeps the selection available to getURL.
    setVisible(false);
  }
}
