// Plays the browser's part for MZ700Applet, since no applet host runs on Java 17 here: an
// AppletStub whose code base is the working directory, then init() and start().
// After the build, from the project root: java -cp target/classes examples/AppletHost.java

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

import jp.gr.java_conf.sol.basic.mz700.MZ700Applet;

@SuppressWarnings("removal")
public class AppletHost {
  public static void main(String[] args) throws Exception {
    final URL base = new File(System.getProperty("user.dir")).toURI().toURL();
    MZ700Applet applet = new MZ700Applet();
    applet.setStub(new AppletStub() {
      public boolean isActive() {
        return true;
      }

      public URL getDocumentBase() {
        return base;
      }

      public URL getCodeBase() {
        return base;
      }

      public String getParameter(String name) {
        return null;
      }

      public AppletContext getAppletContext() {
        return null;
      }

      public void appletResize(int width, int height) {
      }
    });
    applet.init();
    applet.start();
  }
}
