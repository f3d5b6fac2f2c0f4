/*
 * Tests a ray-tracing lens simulator by starting it as a desktop program or as an applet, then
 * driving it through its controls. The tests type into its lens table and beam fields, click its
 * buttons, send mouse presses and wheel turns, and read back its public fields. Every step on the
 * component runs on the Swing event thread through edt. Modal dialogs are started with invokeLater
 * and found by polling open windows from the test thread, because such a dialog blocks the event
 * thread until it closes. Expected values come from the constants F1 and H1, from image1 or from
 * geometry worked out in each test.
 */
import static java.lang.Math.*;
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Drives Ray2 as main joins it, through its controls. Expected values come from the lens-maker
 * and imaging equations, Snell's law and plain geometry.
 */
class Ray2Test {

  // Example 1: R 100/-100, thickness 20, n 1.5.
  // Lens-maker: 1/f = (n-1)(1/R1 - 1/R2 + (n-1)d/(n R1 R2)).
  static final double F1 = 1.0 / (0.5 * (0.01 + 0.01 + 0.5 * 20.0 / (1.5 * 100.0 * -100.0)));
  // Back principal plane: f (n-1) d / (n R1) inside the back vertex at x 10; the front one
  // likewise inside the front vertex at -10.
  static final double H1 = F1 * 0.5 * 20.0 / (1.5 * 100.0);
  /**
   * The component under test, set by show; every helper reads it, so show must have run first.
   */
  Ray2 r;

  // ------------------------------------------------------------------
  void start(int param0, int param1) throws Exception {
    // Desktop mode plus the two start parameters: param0 picks the example loaded into the table,
    // and param1 2 also casts a beam at start (test 1).
    Ray2.appletMode = 0;
    Ray2.param0 = param0;
    Ray2.param1 = param1;
    edt(() -> show(new Ray2("Win")));
    // Waits for the start flag, then for the worker thread th (at most 5 s), then flushes the
    // event queue so everything the start posted has run before any assertion.
    waitFor(() -> r.startFlag == 1);
    r.th.join(5000);
    edt(() -> { });
  }

  /**
   * Runs on the event thread; the 780 × 650 frame fixes the panel size that press, wheel and
   * grayPixels depend on.
   */
  void show(Ray2 applet) {
    r = applet;
    JFrame frame = new JFrame();
    frame.getContentPane().add(r);
    frame.setSize(780, 650);
    frame.setVisible(true);
  }

  /**
   * Disposes every window, including dialogs a failed test left open, so the next test's window
   * scans find only its own.
   */
  @AfterEach
  void close() throws Exception {
    edt(() -> {
      for (Window w : Window.getWindows()) {
        w.dispose();
      }
    });
  }

  static void edt(Runnable action) throws Exception {
    // An exception thrown by the action comes back wrapped in InvocationTargetException and fails
    // the test.
    SwingUtilities.invokeAndWait(action);
  }

  static void waitFor(BooleanSupplier condition) throws Exception {
    // Polls up to 200 times at 50 ms, about 10 s, and then fails with "timed out".
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean(), "timed out");
  }

  /** Starts the action on the EDT and returns the modal dialog it shows. */
  static JDialog dialog(Runnable action, Predicate<JDialog> kind) throws Exception {
    // Uses invokeLater, because the action stays inside the modal dialog and invokeAndWait would
    // not return.
    SwingUtilities.invokeLater(action);
    JDialog[] found = new JDialog[1];
    waitFor(() -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && kind.test((JDialog) w)) {
          // Uses an array slot because the lambda can only capture effectively final locals; if
          // several showing dialogs match, the last one in window order wins.
          found[0] = (JDialog) w;
        }
      }
      return found[0] != null;
    });
    return found[0];
  }

  /** Starts the action, reads the message it shows and closes it. */
  static String message(Runnable action) throws Exception {
    JDialog d = dialog(action, w -> w.getContentPane().getComponentCount() > 0
            && w.getContentPane().getComponent(0) instanceof JOptionPane);
    // Concatenation turns the option pane's message object into text.
    String text = "" + ((JOptionPane) d.getContentPane().getComponent(0)).getMessage();
    edt(d::dispose);
    // Disposing lets the blocked action go on; this empty task queues behind the rest of that
    // action, so its state changes are done before the caller asserts.
    edt(() -> { });
    return text;
  }

  static void type(JTextField tf, Object value) {
    // Ints become "5" and doubles become "5.0", which matches how the table shows loaded values.
    tf.setText("" + value);
  }

  /** Types the beam, then presses the button, in one EDT step so no repaint overwrites the text. */
  void cast(double ang, double ax, double ay, Runnable press) throws Exception {
    edt(() -> {
      type(r.tfAng, ang);
      type(r.tfAx, ax);
      type(r.tfAy, ay);
      press.run();
    });
  }

  void lenses(Object[][] rows) throws Exception {
    edt(() -> {
      // Clears the table first so rows not given stay empty; each row is R1, X1, R2, X2, n, and an
      // empty R2 and X2 with n 0 gives a one-surface row.
      r.btnLC.doClick();
      for (int i = 0; i < rows.length; i++) {
        for (int j = 0; j < 5; j++) {
          type(r.tfD[i][j], rows[i][j]);
        }
      }
    });
  }

  /** Thick-lens image of an object at x for example 1: returns the image x and magnification. */
  static double[] image1(double x) {
    // For x -300: F1 ≈ 103.45 and H1 ≈ 6.90, so s ≈ 296.90 from the front principal plane and s1 ≈
    // 158.77, giving an image at x ≈ 161.87 with magnification ≈ -0.535.
    double s = (-10.0 + H1) - x;
    double s1 = 1.0 / (1.0 / F1 - 1.0 / s);
    return new double[]{10.0 - H1 + s1, -s1 / s};
  }

  // ---- 1 ---------------------------------------------------------------
  @Test
  void desktopStartLoadsExampleAndCastsParallelBeam() throws Exception {
    start(1, 2);
    assertEquals("100.0", r.tfD[0][0].getText());
    assertEquals("-100.0", r.tfD[0][2].getText());
    // A traced beam gives one ray path per ray, so iq1 equals nd.
    assertEquals(r.nd, r.iq1);
    // The focal field reads ".000" until the traced result is written.
    waitFor(() -> !r.tfFo.getText().equals(".000"));
    // F1 ≈ 103.45; the 10 % tolerance allows for the beam-based estimate.
    assertEquals(F1, Double.parseDouble(r.tfFo.getText()), 0.1 * F1);
  }

  // ---- 2 ---------------------------------------------------------------
  @Test
  void appletStartReadsPageParameters() throws Exception {
    Map<String, String> page = Map.of("param0", "3", "param1", "0");
    Ray2.appletMode = 1;
    edt(() -> {
      Ray2 applet = new Ray2();
      // The proxy answers getParameter from the page map and returns null for every other call, so
      // init reads param0 3 and param1 0.
      applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
              new Class<?>[]{AppletStub.class},
              (p, m, a) -> m.getName().equals("getParameter") ? page.get(a[0]) : null));
      applet.init();
      show(applet);
    });
    waitFor(() -> r.startFlag == 1);
    assertEquals(3, Ray2.param0);
    assertEquals(0, Ray2.param1);
    assertEquals("-80.0", r.tfD[1][0].getText());
    assertEquals(2, r.nl);
  }

  // ---- 3 ---------------------------------------------------------------
  @Test
  void selectorLoadsExample() throws Exception {
    start(0, 0);
    // Choosing entry 4 loads that example, and the selector then shows entry 0 again.
    edt(() -> r.cbT.setSelectedIndex(4));
    assertEquals(0, r.cbT.getSelectedIndex());
    assertEquals("20.0", r.tfD[0][0].getText());
    assertEquals("0.0", r.tfD[0][4].getText());
    assertEquals(2, r.nl);
    assertEquals(1, r.nl2);
    assertEquals(20.0, r.dat[0][7], 1e-9);
    // dat[i][7] holds the half aperture: spheres meeting give sqrt(80² - 70²) ≈ 38.73, capped by
    // h0.
    assertEquals(min(r.h0, sqrt(80.0 * 80.0 - 70.0 * 70.0)), r.dat[1][7], 1e-9);
  }

  // ---- 4 ---------------------------------------------------------------
  @Test
  void clearButtonEmptiesTable() throws Exception {
    start(7, 0);
    edt(() -> r.btnLC.doClick());
    for (int i = 0; i < r.NL; i++) {
      for (int j = 0; j < 5; j++) {
        assertEquals("", r.tfD[i][j].getText());
      }
    }
    assertEquals(0, r.nl);
  }

  // ---- 5 ---------------------------------------------------------------
  @Test
  void redrawReadsTypedLensesAndBeamAtStandardScale() throws Exception {
    start(0, 0);
    lenses(new Object[][]{{50, 0, -50, 10, 1.6}, {10, 30, "", "", 0}});
    // The zoom set here shows that a redraw resets the scale to 1.
    edt(() -> r.sf = 3.0);
    cast(5, -100, 10, r.btnD::doClick);
    assertEquals(1.0, r.sf);
    assertEquals(2, r.nl);
    assertEquals(1, r.nl2);
    assertEquals(1.6, r.dat[0][4]);
    // Table columns and dat columns differ: row 2's X1 30 is stored at dat[1][3].
    assertEquals(30.0, r.dat[1][3]);
    assertEquals(5.0, r.ang);
    assertEquals(-100.0, r.q0[0]);
    assertEquals(10.0, r.q0[1]);
  }

  @Test
  void badLensPositionOrNumberIsRefused() throws Exception {
    start(1, 0);
    // An X2 of -20 puts lens 1's back vertex in front of its X1 of -10, which the redraw refuses
    // with a message.
    edt(() -> type(r.tfD[0][3], -20));
    assertEquals("レンズNo.1の位置X1, X2が不正", message(r.btnD::doClick));
    // A stop at x 0 lies between lens 1's vertices at -10 and 10 and is refused for lens 2.
    lenses(new Object[][]{{100, -10, -100, 10, 1.5}, {10, 0, "", "", 0}});
    assertEquals("レンズNo.2の位置X1, X2が不正", message(r.btnD::doClick));
    edt(() -> r.btnLC.doClick());
    // The letter O in place of zeros is a format error; iq1 0 shows that no ray was traced.
    edt(() -> type(r.tfD[0][0], "1OO"));
    assertEquals("レンズNo.1のデータフォーマットが不正", message(r.btnH1::doClick));
    assertEquals(0, r.iq1);
  }

  // ---- 6 ---------------------------------------------------------------
  @Test
  void singleAxisParallelRayGivesFocalLength() throws Exception {
    start(1, 0);
    // With paramF 1 the focus equals F1; with paramF 0 it is the focal point's x, 10 + 103.45 -
    // 6.90 ≈ 106.55.
    r.paramF = 1;
    cast(0, -100, 2, r.btnH1::doClick);
    assertEquals(1, r.iq1);
    // One ray through one lens gives four points: start, front surface, back surface and end.
    assertEquals(4, r.iq2[0]);
    assertEquals(F1, r.focus, 0.3);
    // The back focal point lies f - H1 behind the back vertex; paramF 0 measures it from x 0.
    assertEquals(10.0 + F1 - H1, r.qqf[0], 0.3);
    r.paramF = 0;
    cast(0, -100, 2, r.btnH1::doClick);
    assertEquals(10.0 + F1 - H1, r.focus, 0.3);
    // For a ray tilted 10° the focus reads 0.0.
    cast(10, -100, 2, r.btnH1::doClick);
    assertEquals(0.0, r.focus);
  }

  // ---- 7 ---------------------------------------------------------------
  @Test
  void parallelBeamCoversFirstLensAndGivesFocalLength() throws Exception {
    start(1, 0);
    r.paramF = 1;
    cast(0, -100, 5, r.btnH2::doClick);
    assertEquals(r.nd, r.iq1);
    for (int i = 0; i < r.nd; i++) {
      // With the default 11 rays the heights run from -4.0 to 4.0 in steps of 0.8, and the first
      // two points share a height, so each ray starts parallel to the axis.
      assertEquals(-4.0 + 0.8 * i, r.qall[i][0][1], 1e-9);
      assertEquals(r.qall[i][0][1], r.qall[i][1][1], 1e-9);
    }
    assertEquals(F1, r.focus, 0.3);
  }

  // ---- 8 ---------------------------------------------------------------
  @Test
  void radialFanGivesImagePosition() throws Exception {
    start(1, 0);
    double[] img = image1(-300.0);
    // 99 rays; the image position and magnification must match image1 under both paramI settings.
    r.nd = 99;
    for (int paramI = 0; paramI <= 1; paramI++) {
      r.paramI = paramI;
      cast(0, -300, 1, r.btnH3::doClick);
      assertEquals(99, r.iq1);
      assertEquals(img[0], r.posBx, 0.2);
      assertEquals(img[1], r.posBy, 0.005);
    }
  }

  // ---- 9 ---------------------------------------------------------------
  @Test
  void objectProjectionDrawsImageCurve() throws Exception {
    start(1, 0);
    double[] img = image1(-300.0);
    r.nd = 99;
    cast(0, -300, 2, r.btnH4::doClick);
    assertEquals(r.nb, r.ib);
    for (int i = 0; i < r.nb; i++) {
      assertEquals(img[0], r.qb[i][0], 0.2);
      // Object point i sits at height 2i/(nb-1) and must image at x ≈ 161.87, scaled by ≈ -0.535,
      // so the top point lands near -1.07.
      assertEquals(img[1] * 2.0 * i / (r.nb - 1), r.qb[i][1], 0.005);
    }
  }

  // ---- 10 --------------------------------------------------------------
  @Test
  void rightClickOnObjectButtonShowsDistortionChart() throws Exception {
    start(1, 0);
    // A right click built by hand; the predicate waits for the distortion chart window.
    MouseEvent right = new MouseEvent(r.btnH4, MouseEvent.MOUSE_CLICKED, 0,
            InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON3);
    JDialog d = dialog(() -> {
      type(r.tfAx, -300);
      type(r.tfAy, 2);
      r.btnH4.dispatchEvent(right);
    }, w -> w instanceof Ray2.MyDialogDist);
    // lab1v reads "0" until the chart has computed its value.
    waitFor(() -> !((Ray2.MyDialogDist) d).lab1v.getText().equals("0"));
    double percent = Double.parseDouble(((Ray2.MyDialogDist) d).lab1v.getText());
    // A small object near the axis is imaged without distortion, its heights scaled by the
    // magnification.
    assertEquals(0.0, percent, 1.0);
    // qbr's last entry is the top point's image height, 0.535 × 2 ≈ 1.07.
    assertEquals(abs(image1(-300.0)[1]) * 2.0, r.qbr[r.nb - 1], 0.1);
    edt(d::dispose);
    edt(() -> { });
    // After the chart closes, nd is back to its default of 11 and the curve still has nb points.
    assertEquals(11, r.nd);
    assertEquals(r.nb, r.ib);
  }

  // ---- 11 --------------------------------------------------------------
  @Test
  void clearButtonHidesRayPaths() throws Exception {
    start(1, 0);
    cast(0, -100, 5, r.btnH2::doClick);
    assertEquals(r.nd, r.iq1);
    edt(() -> r.btnC.doClick());
    assertEquals(0, r.iq1);
  }

  // ---- 12 --------------------------------------------------------------
  int grayPixels() throws Exception {
    // Paints the panel offscreen and counts the pixels that exactly equal Color.GRAY.
    BufferedImage img = new BufferedImage(r.p22.getWidth(), r.p22.getHeight(),
            BufferedImage.TYPE_INT_RGB);
    edt(() -> r.p22.paint(img.getGraphics()));
    int n = 0;
    for (int x = 0; x < img.getWidth(); x++) {
      for (int y = 0; y < img.getHeight(); y++) {
        n += img.getRGB(x, y) == Color.GRAY.getRGB() ? 1 : 0;
      }
    }
    return n;
  }

  @Test
  void gridCheckBoxTogglesGridLines() throws Exception {
    start(0, 0);
    int on = grayPixels();
    // Unticks the grid, so the second count measures the panel without grid lines.
    edt(() -> r.chkG.doClick());
    int off = grayPixels();
    // Grid lines span the panel; without the grid only 5-pixel ticks on the axes remain.
    assertTrue(on > r.p22.getWidth() * 5, "grid on: " + on);
    assertTrue(off < 400, "grid off: " + off);
  }

  // ---- 13 --------------------------------------------------------------
  @Test
  void parameterDialogClampsValuesAndRejectsBadNumber() throws Exception {
    start(0, 0);
    Ray2.MyDialogParam d = (Ray2.MyDialogParam) dialog(r.btnP::doClick,
            w -> w instanceof Ray2.MyDialogParam);
    // A non-numeric first entry brings up a message, and the dialog stays open with nd unchanged.
    edt(() -> type(d.tf3[0], "x"));
    assertEquals("parameter No.1のデータフォーマットが不正", message(d.btnE::doClick));
    assertTrue(d.isShowing());
    assertEquals(11, r.nd);
    // Out-of-range entries are adjusted: 200 rays become 100, h0 0.5 becomes 1.0, nb 3 becomes 5,
    // and paramF 7 and paramI -2 both end as 1.
    String[] values = {"200", "0.5", "3", "7", "-2", "1"};
    edt(() -> {
      for (int i = 0; i < values.length; i++) {
        type(d.tf3[i], values[i]);
      }
      d.btnE.doClick();
    });
    waitFor(() -> !d.isShowing());
    assertEquals(100, r.nd);
    assertEquals(1.0, r.h0);
    assertEquals(5, r.nb);
    assertEquals(1, r.paramF);
    assertEquals(1, r.paramI);
    assertEquals(1, r.col2);
  }

  // ---- 14 --------------------------------------------------------------
  void press(double x, double y) {
    // After a redraw the world origin sits at (w/3, 2h/5) at one pixel per unit.
    int px = (int) round(r.p22.getWidth() / 3 + x), py = (int) round(r.p22.getHeight() * 2 / 5 - y);
    // Y grows upward in world units but downward in pixels, hence the minus sign.
    r.p22.dispatchEvent(new MouseEvent(r.p22, MouseEvent.MOUSE_PRESSED, 0, 0, px, py, 1, false));
  }

  @Test
  void clickSetsAngleOrStartPoint() throws Exception {
    start(1, 0);
    cast(0, -100, 10, r.btnD::doClick);
    // From the start point (-100, 10), a press at (50, 40) aims along (150, 30), so ang becomes
    // atan2(30, 150) ≈ 11.31°.
    edt(() -> press(50, 40));
    assertEquals(toDegrees(atan2(30, 150)), r.ang, 1e-9);
    // A press behind the start point, at x -150, is refused and ang stays as it was.
    assertEquals("光の投射方向未指定または不正", message(() -> press(-150, 40)));
    assertEquals(toDegrees(atan2(30, 150)), r.ang, 1e-9);

    // rbP0 makes presses set the start point instead; the tolerance of 1 covers pixel rounding.
    edt(() -> r.rbP0.doClick());
    edt(() -> press(-120, 15));
    assertEquals(-120.0, r.q0[0], 1.0);
    assertEquals(15.0, r.q0[1], 1.0);
    // A start point at x 0, between example 1's vertices, is refused and the old point is kept.
    assertEquals("光の投射点指定が不正", message(() -> press(0, 15)));
    assertEquals(-120.0, r.q0[0], 1.0);
  }

  // ---- 15 --------------------------------------------------------------
  void wheel(int x, int y) {
    r.p22.dispatchEvent(new MouseWheelEvent(r.p22, MouseEvent.MOUSE_WHEEL, 0, 0, x, y, 0, false,
            MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
  }

  @Test
  void wheelZoomsAboutCursorWithinLimits() throws Exception {
    start(1, 0);
    // Screen position of the world point (100, 50) at the starting scale of 1.
    int x = r.p22.getWidth() / 3 + 100, y = r.p22.getHeight() * 2 / 5 - 50;
    edt(() -> wheel(x, y));
    // One notch multiplies the scale by 1.1.
    assertEquals(1.1, r.sf, 1e-9);
    // The world point (100, 50) stays under the cursor; the origin moves 1.1 times as far away.
    assertArrayEquals(new int[]{x, y}, r.convGtoS2(100.0, 50.0, 0.0));
    int[] o = r.convGtoS2(0.0, 0.0, 0.0);
    // The origin sits 100 × 1.1 = 110 pixels left of the cursor and 50 × 1.1 = 55 below it.
    assertEquals(x - 110, o[0], 1);
    assertEquals(y + 55, o[1], 1);
    edt(() -> {
      r.sf = 95.0;
      wheel(x, y);
    });
    // At 95 another notch would give 104.5; the scale stays exactly 95, so that step is refused
    // rather than capped.
    assertEquals(95.0, r.sf);
  }

  // ---- rules ------------------------------------------------------------
  static double sinToNormal(double[] from, double[] at, double[] to, double cx) {
    // Sine of the angle between the ray direction (at - from or to - at) and the normal at 'at'
    // of the sphere centred at (cx, 0).
    double dx = to[0] - from[0], dy = to[1] - from[1];
    double nx = at[0] - cx, ny = at[1];
    // |d × n| / (|d| |n|) is the sine of the angle between direction and normal, with the sign
    // dropped.
    return abs(dx * ny - dy * nx) / hypot(dx, dy) / hypot(nx, ny);
  }

  @Test
  void refractionFollowsSnellsLawAtBothSurfaces() throws Exception {
    start(1, 0);
    cast(8, -100, 3, r.btnH1::doClick);
    double[][] v = r.qall[0];
    // The front R 100 at vertex -10 puts the centre at 90; passing 'at' twice picks the incoming
    // v[1] - v[0] or the refracted v[2] - v[1].
    double sinIn = sinToNormal(v[0], v[1], v[1], 90.0);
    double sinGlass = sinToNormal(v[1], v[1], v[2], 90.0);
    // Air to glass of n 1.5: sin in = 1.5 sin refracted; dat[0][5] and dat[0][6] hold these two
    // angles in degrees.
    assertEquals(sinIn, 1.5 * sinGlass, 1e-9);
    assertEquals(sinIn, sin(toRadians(r.dat[0][5])), 1e-9);
    assertEquals(sinIn, 1.5 * sin(toRadians(r.dat[0][6])), 1e-9);
    // Toward the normal: the ray inside bends downward from its 8° start.
    assertTrue(v[2][1] - v[1][1] < tan(toRadians(8)) * (v[2][0] - v[1][0]));
    // The back R -100 at vertex 10 gives centre -90; going from glass to air, 1.5 sin inside = sin
    // outside.
    double sinBack = sinToNormal(v[1], v[2], v[2], -90.0);
    double sinOut = sinToNormal(v[2], v[2], v[3], -90.0);
    assertEquals(1.5 * sinBack, sinOut, 1e-9);
  }

  @Test
  void totalInternalReflectionStopsRay() throws Exception {
    start(0, 0);
    // Flat front at 0, back sphere centred at -10 with radius 20: a ray at height y meets the
    // back at sin(αi) = y/20, past the critical 1/1.5 for y 15 but not for y 12.
    lenses(new Object[][]{{0, 0, -20, 10, 1.5}});
    cast(0, -100, 12, r.btnH1::doClick);
    // At y 12 the sine is 0.6, under 1/1.5, so the ray leaves and runs to xmax.
    assertEquals(r.xmax, r.qall[0][3][0]);
    cast(0, -100, 15, r.btnH1::doClick);
    double[] hit = r.qall[1][2], end = r.qall[1][3];
    // At y 15 the ray meets the back at x = -10 + sqrt(175) ≈ 3.23, where the sine is 0.75.
    assertEquals(-10.0 + sqrt(400.0 - 225.0), hit[0], 1e-6);
    // The ray is drawn on 5 units along its mirror image d - 2(d·n)n about the normal n.
    double nx = (hit[0] + 10.0) / 20.0, ny = hit[1] / 20.0;
    // Inside, the ray runs along (1, 0), so its mirror direction is (1 - 2nx², -2 nx ny), scaled
    // by 5 here.
    assertEquals(hit[0] + 5.0 * (1.0 - 2.0 * nx * nx), end[0], 1e-6);
    assertEquals(hit[1] - 10.0 * nx * ny, end[1], 1e-6);
  }

  @Test
  void stopPassesRayInsideOpeningAndEndsRayOutside() throws Exception {
    start(0, 0);
    // R1 10 at X1 0 with n 0 acts as a stop: height 5 passes and height 15 is blocked.
    lenses(new Object[][]{{10, 0, "", "", 0}});
    cast(0, -100, 5, r.btnH1::doClick);
    // Each ray has two points: a passing ray goes straight to xmax, and a blocked one ends on the
    // stop at (0, 15).
    assertEquals(2, r.iq2[0]);
    assertEquals(r.xmax, r.qall[0][1][0]);
    cast(0, -100, 15, r.btnH1::doClick);
    assertEquals(2, r.iq2[1]);
    assertEquals(0.0, r.qall[1][1][0], 1e-9);
    assertEquals(15.0, r.qall[1][1][1], 1e-9);
  }

  @Test
  void rayBeyondHalfApertureMissesLens() throws Exception {
    start(1, 0);
    // One unit above the half aperture the ray misses the lens; it is drawn as two points ending 5
    // units on, at x -95.
    cast(0, -100, r.dat[0][7] + 1.0, r.btnH1::doClick);
    assertEquals(2, r.iq2[0]);
    assertEquals(-95.0, r.qall[0][1][0], 1e-9);
  }

  @Test
  void halfApertureRule() throws Exception {
    start(0, 0);
    lenses(new Object[][]{{100, -10, -100, 10, 1.5}, {0, 20, 0, 30, 1.5},
      {0, 40, -50, 50, 1.5}, {50, 60, 30, 70, 1.5}});
    // Setting h0 to 100 lifts the cap so each row's own limit shows.
    r.h0 = 100.0;
    edt(() -> r.btnD.doClick());
    // Spheres meeting at x 0: sqrt(100² - 90²); two flats: h0; one flat: |R| of the other;
    // the last pair (centres 110 and 100, radii 50 and 30) never meet: the smaller |R|.
    assertEquals(sqrt(1900.0), r.dat[0][7], 1e-9);
    assertEquals(100.0, r.dat[1][7]);
    assertEquals(50.0, r.dat[2][7]);
    assertEquals(30.0, r.dat[3][7]);
    r.h0 = 40.0;
    edt(() -> r.btnD.doClick());
    // With h0 at 40 the cap applies to rows 0 and 1 (43.59 and 100 become 40), while row 3 keeps
    // its 30.
    assertEquals(40.0, r.dat[0][7]);
    assertEquals(40.0, r.dat[1][7]);
    assertEquals(30.0, r.dat[3][7]);
  }
}
