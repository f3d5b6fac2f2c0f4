// Stand-in for the applet host (a browser or an applet viewer), which JDK 17 no longer ships: it
// takes name=value arguments as the page's <param> values and runs Ray2 as an applet in a frame.
// Run: java -cp target/classes stubs/AppletViewer.java param0=7 param1=3

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

public class AppletViewer {

  // ------------------------------------------------------------------
  public static void main(String[] args) {
    Map<String, String> params = new HashMap<>();
    for (String arg : args) {
      int k = arg.indexOf('=');
      params.put(arg.substring(0, k), arg.substring(k + 1));
    }
    Ray2 applet = new Ray2();
    applet.setStub(new AppletStub() {
      @Override
      public boolean isActive() {
        return true;
      }

      @Override
      public URL getDocumentBase() {
        return null;
      }

      @Override
      public URL getCodeBase() {
        return null;
      }

      @Override
      public String getParameter(String name) {
        return params.get(name);
      }

      @Override
      public AppletContext getAppletContext() {
        return null;
      }

      @Override
      public void appletResize(int width, int height) {
      }
    });
    JFrame frame = new JFrame("AppletViewer: Ray2");
    frame.getContentPane().add(applet);
    frame.setSize(780, 650);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    applet.init();
    applet.start();
    frame.setVisible(true);
  }
}
