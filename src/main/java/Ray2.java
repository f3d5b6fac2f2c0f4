/*
 * Simulates how light rays refract through up to five coaxial lenses and aperture stops in a 2D
 * plane, and draws the rays, lenses and a grid in a Swing applet that can also run as a desktop
 * window. getLensData and getBeamData read the table fields into the dat array and the object
 * point. Each hit method then calls hitBeam once per ray, and hitBeam walks every element's
 * surfaces through checkBarrier, cpLinCir or cpLinLin and calcRefractAng, storing polyline points
 * in qall. calcFocus and calcImagePos read the last segment of complete rays to place the focal
 * point and the image, and paintP22 draws everything through the scale-and-anchor mapping of
 * convGtoS2. The first paint fixes the view and h0, loads a preset and releases the startup
 * thread; one nested dialog edits tracing parameters and another plots distortion.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Arc2D;
import java.text.DecimalFormat;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import static java.lang.Math.*;

/**
 * Runs as an applet through init, or as an application where main builds an instance whose
 * constructor calls init itself; the Runnable part is the startup thread started at the end of
 * init.
 */
public class Ray2 extends JApplet implements Runnable {

  static String version = "[Ver 1.4]";
  /**
   * main sets this to 0 before constructing the panel, so init skips the applet-parameter block.
   */
  static int appletMode = 1; //1: Applet , 0: Application
  Ray2 pf = this;
  JFrame jfr = new JFrame();
  Thread th;
  /**
   * Stays 0 until the first paintP22 has sized the view and loaded data; mouse handlers ignore
   * input and run() keeps waiting while it is 0, and volatile lets run() see the change made on
   * the event thread.
   */
  volatile int startFlag = 0;
  /**
   * param0 is the preset index passed to setTestData on first paint (0 loads nothing); param1
   * picks which of hit1 to hit4 run() fires after startup, and other values fire none.
   */
  static int param0 = 1, param1 = 0;
  JPanel p1 = new JPanel();
  JLabel labNo = new JLabel("レンズNo.", SwingConstants.CENTER);
  JLabel labR1 = new JLabel("R1", SwingConstants.CENTER);
  JLabel labX1 = new JLabel("X1", SwingConstants.CENTER);
  JLabel labR2 = new JLabel("R2", SwingConstants.CENTER);
  JLabel labX2 = new JLabel("X2", SwingConstants.CENTER);
  JLabel labNi = new JLabel("屈折率 n", SwingConstants.CENTER);
  JLabel labAi = new JLabel("入射角αi", SwingConstants.CENTER);
  JLabel labAr = new JLabel("屈折角αr", SwingConstants.CENTER);
  int NL = 5;
  JLabel[] labN1 = new JLabel[NL];
  /**
   * Columns 0 to 4 are typed inputs (R1, X1, R2, X2, n); columns 5 and 6 are overwritten by paint
   * with the entry and refraction angles of the last traced ray.
   */
  JTextField[][] tfD = new JTextField[NL][7];
  JLabel labAng = new JLabel("光投射角", SwingConstants.CENTER);
  JLabel labAx = new JLabel("物体位置Ax", SwingConstants.CENTER);
  JLabel labAy = new JLabel("物体位置Ay", SwingConstants.CENTER);
  JLabel labBx = new JLabel("像位置Bx", SwingConstants.CENTER);
  JLabel labBy = new JLabel("像位置By", SwingConstants.CENTER);
  JLabel labFo = new JLabel("焦点距離ｆ", SwingConstants.CENTER);
  JButton btnLC = new JButton("ﾃﾞｰﾀ消去");
  /**
   * The selected index goes straight to setTestData, so index 0 must stay the no-op placeholder
   * and entries 1 to 7 must match its cases.
   */
  Object[] itemT = {"ﾃﾞｰﾀ選択", "1: 凸ﾚﾝｽﾞの例", "2: 凹ﾚﾝｽﾞの例", "3: 組合せﾚﾝｽﾞ",
    "4: 絞りの例1", "5: 絞りの例2", "6: 貼合せﾚﾝｽﾞ", "7: 写真ﾚﾝｽﾞ"};
  JComboBox cbT = new JComboBox(itemT);
  JTextField tfAng = new JTextField(), tfAx = new JTextField();
  JTextField tfAy = new JTextField(), tfBx = new JTextField();
  JTextField tfBy = new JTextField(), tfFo = new JTextField();
  JButton btnD = new JButton("Gra表示更新");
  JButton btnP = new JButton("param変更");
  JRadioButton rbP0 = new JRadioButton("投射点設定");
  JRadioButton rbPa = new JRadioButton("投射角設定", true);
  JCheckBox chkG = new JCheckBox("grid on/off", true);
  JButton btnC = new JButton("光路消去");
  JButton btnH1 = new JButton("光線投射"), btnH2 = new JButton("平行光線投射");
  JButton btnH3 = new JButton("放射光線投射"), btnH4 = new JButton("物体投射");
  JPanel p2 = new JPanel();
  JPanel p22;
  /**
   * NQ1 ray slots; a complete ray has 2*nl2+2 points (start, two per refracting lens, end), which
   * NQ2 = NL*2+5 covers. iq1 is both the next slot to fill and the number of rays paintP22 draws.
   */
  int NQ1 = 101, NQ2 = NL * 2 + 5, iq1 = 0;
  int[] iq2 = new int[NQ1];
  /**
   * qall[ray][point] holds world x, y, z; all geometry is done in x and y.
   */
  double[][][] qall = new double[NQ1][NQ2][3];
  /**
   * q0 is the object or start point; q is the running trace point, which setInit resets to q0 and
   * hitBeam advances.
   */
  double[] q0 = new double[3];
  double[] q = new double[3];
  int[] qs2 = new int[2];
  /**
   * qc/qcs2 hold the last mouse click in world and screen coordinates; qa/qas2 mark a point along
   * the beam direction.
   */
  double[] qc = new double[3];
  int[] qcs2 = new int[2];
  double[] qa = new double[3];
  int[] qas2 = new int[2];
  int rb = 5;
  Random rand = new Random();
  double ang, angI, angR;
  /**
   * nl counts the table rows read (lenses and stops alike), nl2 only those with n > 0.
   */
  int nl, nl2;
  // per lens: R1, X1, R2, X2, n, incident angle, refraction angle, half aperture
  double[][] dat = new double[NL][8];
  /**
   * Refractive index of the element hitBeam is tracing, read by calcRefractAng. A value of 0 or
   * less marks an aperture stop, whose row holds the opening half-height in column 0 and gets X2
   * set equal to X1.
   */
  double nr;
  /**
   * w and h are the drawing panel size, written by its paint before paintP22 runs; col2 indexes
   * the background colour in col.
   */
  int slp = 20, w, h, col2 = 0;
  Color[] col = {Color.WHITE, Color.BLACK};
  /**
   * wc, hc is the screen pixel where resetView pins the world origin: a third of the width from
   * the left, two fifths of the height from the top. dx, dy are 10-pixel axis margins.
   */
  int wc, hc, dx = 10, dy = 10;
  /**
   * h0 caps every lens half aperture and defaults to h/10. drawCordSys sets xmin, where the first
   * paint places the object, and xmax, the x that every unblocked ray is extended to.
   */
  double h0 = 0.0, xmin, xmax, ymin, ymax;
  double posAx, posAy, posBx, posBy, focus;
  /**
   * Focal point on the axis; only the x entry is ever written, so it is drawn at y 0.
   */
  double[] qqf = new double[3];
  /**
   * paramF selects the focal-length formula in calcFocus and paramI the ray pair in calcImagePos,
   * both 0 or 1.
   */
  int paramF = 0, paramI = 0;
  /**
   * Number of rays per fan in hit2, hit3 and hit4; hit4D raises it to NQ1-1 for its pass.
   */
  int nd = 11;
  /**
   * NB is the capacity of qb and qbr, nb the number of object points hit4 splits the object into,
   * and ib the number of image points paintP22 joins into a curve.
   */
  int NB = 50, nb = 10, ib = 0;
  double[][] qb = new double[NB][3];
  double[] qbr = new double[NB];
  /**
   * sf is pixels per world unit; the world point zmc is pinned to screen pixel zmcs, and both
   * conversion methods use this pair.
   */
  double sf = 1.0;
  int[] zmcs = new int[2];
  double[] zmc = new double[3];
  DecimalFormat df = new DecimalFormat(".000");

  // ------------------------------------------------------------------
  public static void main(String[] args) {
    // Set before the constructor runs so init does not read applet parameters, which only an
    // applet host supplies.
    appletMode = 0;
    // Optional command-line arguments carry the same meaning as the applet parameters.
    if (args.length > 0) param0 = Integer.parseInt(args[0]);
    if (args.length > 1) param1 = Integer.parseInt(args[1]);
    JFrame frame = new JFrame("iRay Lens: 光の屈折（レンズによる）　" + version);

    frame.getContentPane().add(new Ray2("Win"));

    frame.setSize(780, 650);
    frame.setVisible(true);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  }

  // -------------------------------------------------------------------
  public Ray2() {
  }

  //---- -- --- ---- -- --- ---- -- --- ---- -- --- -- --- ---- -- -
  public Ray2(String title) {
    // An application has no applet lifecycle, so this constructor runs init itself; the
    // no-argument constructor leaves that to the applet host.
    init();
  }
// --------------------------------------------------------------------

  @Override
  public void init() {
    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());
    Border border = BorderFactory.createLineBorder(Color.GREEN, 1);
    Border border1 = BorderFactory.createLineBorder(Color.ORANGE, 2);
    // ---- ---- -- applet関係パラメータの読み込み -- ---- ----
    if (appletMode == 1) {
      // Integer.parseInt throws when a parameter is absent, so in applet mode the host must supply
      // both.
      param0 = Integer.parseInt(this.getParameter("param0"));
      param1 = Integer.parseInt(this.getParameter("param1"));
      System.out.println("param0=" + param0 + "  param1=" + param1);
    }
    //---- ---- ----1-- ---- -- ---- ---- -- ----  ---- -- ---- ---- -- ----
    p1.setLayout(new GridLayout(NL + 4, 8));
    p1.add(labNo);
    setBF1(labNo);
    p1.add(labR1);
    setBF1(labR1);
    p1.add(labX1);
    setBF1(labX1);
    p1.add(labR2);
    setBF1(labR2);
    p1.add(labX2);
    setBF1(labX2);
    p1.add(labNi);
    setBF1(labNi);
    p1.add(labAi);
    setBF1(labAi);
    p1.add(labAr);
    setBF1(labAr);
    for (int i = 0; i < NL; i++) {
      labN1[i] = new JLabel("" + (i + 1), SwingConstants.CENTER);
      p1.add(labN1[i]);
      setBF1(labN1[i]);
      for (int j = 0; j < 7; j++) {
        tfD[i][j] = new JTextField("");
        tfD[i][j].setHorizontalAlignment(SwingConstants.CENTER);
        p1.add(tfD[i][j]);
      }
    }
    // ---- ---- ----2-- ---- -- ---- ---- -- ----  ---- -- ---- ---- -- ----
    p1.add(labAng);
    setBF1(labAng);
    p1.add(labAx);
    setBF1(labAx);
    p1.add(labAy);
    setBF1(labAy);
    p1.add(labBx);
    setBF1(labBx);
    p1.add(labBy);
    setBF1(labBy);
    p1.add(labFo);
    setBF1(labFo);
    p1.add(btnLC);
    btnLC.setBackground(Color.ORANGE);
    p1.add(cbT);
    cbT.setBorder(border);
    p1.add(tfAng);
    tfAng.setHorizontalAlignment(SwingConstants.CENTER);
    p1.add(tfAx);
    tfAx.setHorizontalAlignment(SwingConstants.CENTER);
    p1.add(tfAy);
    tfAy.setHorizontalAlignment(SwingConstants.CENTER);
    p1.add(tfBx);
    tfBx.setHorizontalAlignment(SwingConstants.CENTER);
    p1.add(tfBy);
    tfBy.setHorizontalAlignment(SwingConstants.CENTER);
    p1.add(tfFo);
    tfFo.setHorizontalAlignment(SwingConstants.CENTER);
    // ---- ---- ----3-- ---- -- ---- ---- -- ----  ---- -- ---- ---- -- ----
    p1.add(btnD);
    btnD.setBackground(Color.ORANGE);
    p1.add(btnP);
    btnP.setBackground(Color.LIGHT_GRAY);
    // The group makes the two click modes exclusive; mouseP22 reads rbPa to decide what a click on
    // the drawing sets.
    ButtonGroup group = new ButtonGroup();
    p1.add(rbP0);
    group.add(rbP0);
    rbP0.setBackground(new Color(0xccffcc));
    p1.add(rbPa);
    group.add(rbPa);
    rbPa.setBackground(new Color(0xccffcc));
    p1.add(chkG);
    chkG.setBackground(new Color(0xffcccc));
    p1.add(btnC);
    btnC.setBackground(Color.ORANGE);
    p1.add(btnH1);
    btnH1.setBackground(Color.GREEN);
    p1.add(btnH2);
    btnH2.setBackground(Color.GREEN);
    p1.add(btnH3);
    btnH3.setBackground(Color.GREEN);
    p1.add(btnH4);
    btnH4.setBackground(Color.GREEN);
    contentPane.add(p1, BorderLayout.NORTH);
    //---- ---- ----4-- ---- -- ---- ---- -- ----  ---- -- ---- ---- -- ----
    p2.setLayout(new GridLayout(1, 1));
    // Records the panel size before paintP22, since the grid, setInit and the view anchor all
    // depend on w and h.
    p22 = new JPanel() {
      @Override
      public void paint(Graphics g) {
        super.paint(g);
        w = getWidth();
        h = getHeight();
        paintP22(g);
      }
    };
    p22.setBorder(border1);
    p2.add(p22);
    p22.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        mouseP22(e);
      }
    });
    p22.addMouseWheelListener(new MouseWheelListener() {
      @Override
      public void mouseWheelMoved(MouseWheelEvent e) {
        mouseP22w(e);
      }
    });
    contentPane.add(p2, BorderLayout.CENTER);

    // One listener dispatches by source and every branch ends in repaint, so the grid checkbox
    // needs no work of its own: the repaint redraws the grid or ticks.
    ActionListener o = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Object obj = e.getSource();
        if (obj == chkG) {
        } else if (obj == btnLC) {
          setTestData(-1);
        } else if (obj == btnP) {
          new MyDialogParam();
        } else if (obj == btnD) {
          // resetView runs first so getBeamData converts the object point to screen under the
          // standard scale.
          resetView();
          getLensData();
          getBeamData();
        } else if (obj == btnC) {
          // Hides all rays, since paintP22 draws only slots below iq1; the stored points stay
          // until overwritten.
          iq1 = 0;
        } else if (obj == btnH1) {
          hit1();
        } else if (obj == btnH2) {
          hit2();
        } else if (obj == btnH3) {
          hit3();
        } else if (obj == btnH4) {
          hit4();
        }
        repaint();
      }
    };
    chkG.addActionListener(o);
    btnLC.addActionListener(o);
    btnP.addActionListener(o);
    btnD.addActionListener(o);
    btnC.addActionListener(o);
    btnH1.addActionListener(o);
    btnH2.addActionListener(o);
    btnH3.addActionListener(o);
    btnH4.addActionListener(o);

    // A right click does not fire the button's action, so this separate listener runs the dense
    // distortion pass instead of hit4.
    btnH4.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent m) {
        if (m.getButton() == MouseEvent.BUTTON3) {
          System.out.println("btnH4: BUTTON3");
          hit4D();
        }
      }
    });

    ItemListener o1 = new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // JComboBox reports the old item as DESELECTED and the new one as SELECTED; handling only
        // SELECTED loads a preset once. setTestData resets the box to index 0, which re-enters
        // here with id 0 and returns at once.
        if (e.getStateChange() == ItemEvent.DESELECTED) {
          return;
        }
        if (e.getSource() == cbT) {
          setTestData(cbT.getSelectedIndex());
        }
      }
    };
    cbT.addItemListener(o1);

    setToolTip();
    repaint();
    // The thread waits for the first paint and then fires the startup hit chosen by param1.
    th = new Thread(pf);
    th.start();
  }
  //---- -- --- ---- -- --- ---- ---- -- --- ---- ---- -- --- ---- -- --- ----

  // --------------------------------------------------------------------
  public double calcFocus(int sMode) {
    // sMode 1 reads the single ray hit1 has just traced, in slot iq1 before it advances; sMode 2
    // follows hit2, where iq1 has become nd, and picks slot nd/3, a parallel ray below the axis
    // (slot 3 of 11 by default).
    int n0 = iq1;
    if (sMode == 2) {
      n0 = iq1 / 3;
    }
    // A ray that was stopped, missed a lens or was totally reflected has fewer points, so 0 is
    // returned, which paintP22 also reads as no focal mark.
    if (iq2[n0] != 2 * nl2 + 2) {
      return 0.0;
    }
    int n1, n2;
    n1 = nl2 * 2;
    n2 = n1 + 1;
    double dx1 = qall[n0][n1][0], dy1 = qall[n0][n1][1];
    double dx2 = qall[n0][n2][0], dy2 = qall[n0][n2][1];
    // Axis crossing of the last segment, exit point to end point. Example: exit (10, 5), end
    // (1000, -45) gives 10 + 990*5/50 = 109.
    qqf[0] = dx1 + (dx2 - dx1) * dy1 / (dy1 - dy2);
    double fc;
    // paramF 0 measures from the midpoint between the X1 of the first row with n > 0 and the X2 of
    // the last such row, so stops are skipped. One lens at X1 -10, X2 10 turns the example into
    // 109 - 0 = 109.
    if (paramF == 0) {
      n1 = 0;
      while (n1 < nl && !(dat[n1][4] > 0.0)) {
        n1++;
      }
      if (n1 == nl) {
        return 0.0;
      }
      n2 = nl - 1;
      while (n2 >= 0 && !(dat[n2][4] > 0.0)) {
        n2--;
      }
      if (n2 < 0) {
        return 0.0;
      }
      fc = (dx1 + (dx2 - dx1) * dy1 / (dy1 - dy2)) - (dat[n1][1] + dat[n2][3]) / 2.0;
    } else {
      // paramF 1 multiplies the entry height (point 1, the first surface hit) by run over drop of
      // the exit segment: the x distance from where the exit ray is at the entry height to the
      // axis crossing. With entry height 5 in the example this is 5*990/50 = 99.
      fc = (dx2 - dx1) * qall[n0][1][1] / (dy1 - dy2);
    }
    return fc;
  }

  // --------------------------------------------------------------------
  // image point = intersection of two traced rays leaving the last lens
  public void calcImagePos() {
    // By default the rays on each side of the middle ray of the fan are paired, so iq1 11 gives
    // rays 4 and 6. Both must be complete, because points 2*nl2 and 2*nl2+1 are read as their last
    // exit point and end point.
    int j1 = iq1 / 2 - 1, j2 = iq1 / 2 + 1;
    // paramI 1 picks the ray whose mean height over points 1 and 2, the two surfaces of the first
    // element, is nearest the axis, with h0 as the starting bound; jmin is clamped to 1 to iq1-2
    // so both neighbours exist.
    if (paramI == 1) {
      double d = h0;
      int jmin = 0;
      for (int j = 0; j < iq1; j++) {
        double y = abs(qall[j][1][1] + qall[j][2][1]) / 2.0;
        if (y < d) {
          d = y;
          jmin = j;
        }
      }
      if (jmin == 0) {
        jmin = 1;
      }
      if (jmin == iq1 - 1) {
        jmin = iq1 - 2;
      }
      j1 = jmin - 1;
      j2 = jmin + 1;
    }
    int n1, n2;
    n1 = 2 * nl2;
    n2 = n1 + 1;
    double ax = qall[j1][n1][0], ay = qall[j1][n1][1];
    double bx = qall[j1][n2][0], by = qall[j1][n2][1];
    // Each exit segment is written as (yb-ya)x - (xb-xa)y = e and the pair is solved by Cramer's
    // rule; d is the determinant and becomes 0 when the two segments are parallel.
    double e1 = ax * (by - ay) - ay * (bx - ax);
    double cx = qall[j2][n1][0], cy = qall[j2][n1][1];
    double dx = qall[j2][n2][0], dy = qall[j2][n2][1];
    double e2 = cx * (dy - cy) - cy * (dx - cx);
    double d = -(by - ay) * (dx - cx) + (bx - ax) * (dy - cy);
    double p = -e1 * (dx - cx) + (bx - ax) * e2;
    double q = (by - ay) * e2 - e1 * (dy - cy);
    posBx = p / d;
    posBy = q / d;
  }

  // --------------------------------------------------------------------
  public double calcRefractAng(int n1, double anga, double[] q00, double[] q11) {
    // xa is the incoming direction angle. n1 0 is the front surface, air into glass with sin(ab) =
    // sin(a)/n; other values the back surface, glass into air with sin(ab) = n*sin(a). A stop (nr
    // <= 0) keeps the angle, so the ray goes straight through.
    double xa = atan2(q00[1], q00[0]);
    double an, ab;
    if (n1 == 0) {
      if (nr <= 0.0) {
        ab = anga;
      } else {
        ab = asin(sin(anga) / nr);
      }
    } else {
      double sn = nr * sin(anga);
      // Total internal reflection: the negative incidence angle is returned and q11 is left
      // holding the mirror direction from the hit test; hitBeam ends the trace on a negative
      // result. Example: n 1.5 at 45 degrees gives 1.06.
      if (sn >= 1.0) {
        return (-anga);
      }
      ab = asin(sn);
    }
    // The sign of the z cross product of incoming and mirror directions tells on which side the
    // normal lies, and so whether the direction turns by +(a-ab) or -(a-ab). Entering at 30
    // degrees with n 1.5 gives ab 19.47, a turn of 10.53 toward the normal; leaving at 30 degrees
    // gives ab 48.59, a turn of 18.59 away from it.
    double[] cp = vepd(q00, q11);
    if (cp[2] < 0.0) {
      an = xa + (anga - ab);
    } else {
      an = xa - (anga - ab);
    }
    q11[0] = cos(an);
    q11[1] = sin(an);
    return ab;
  }

  // --------------------------------------------------------------------
  public int checkBarrier(int n, int n1, double[] q00, double[] q11, double hh,
          double[] q2, double[] q22, double[] abr) {
    // n1 0 selects the front surface and 2 the back surface, so dat[n][n1] is the radius and
    // dat[n][n1+1] the vertex x.
    int jret;
    // A stop is tested as the open segment from +R1 to -R1 at x = X1: a hit means the ray passes
    // through the opening, a miss means it is blocked.
    if (dat[n][4] <= 0.0) {
      jret = cpLinLin(q00, q11, new double[]{dat[n][n1 + 1], dat[n][n1], 0.0},
              new double[]{dat[n][n1 + 1], -dat[n][n1], 0.0},
              hh, q2, q22, abr);
    } else if (dat[n][n1] == 0.0) {
      // A radius of 0 is a flat surface, tested as a vertical segment of half-height hh.
      jret = cpLinLin(q00, q11, new double[]{dat[n][n1 + 1], hh, 0.0},
              new double[]{dat[n][n1 + 1], -hh, 0.0}, hh, q2, q22, abr);
    } else {
      // A curved surface has its centre on the axis at X + R. For R > 0 the centre lies to the
      // right and the surface is the circle's left side, the nearer root (mode 0); for R < 0 it is
      // the right side, the farther root (mode 1), with the radius passed positive.
      double[] r0 = {dat[n][n1 + 1] + dat[n][n1], 0.0, 0.0};
      double rr = dat[n][n1];
      if (rr > 0.0) {
        jret = cpLinCir(0, q00, q11, r0, rr, hh, q2, q22, abr);
      } else {
        jret = cpLinCir(1, q00, q11, r0, (-rr), hh, q2, q22, abr);
      }
    }
    return (jret);
  }

  // --------------------------------------------------------------------
  public int[] convGtoS2(double[] q) {
    // Pixel = anchor pixel + (world - anchor world)*sf, with y flipped because screen y grows
    // downward. Example: anchor (260, 160) at world origin and sf 1 map world (100, 50) to (360,
    // 110); the cast truncates.
    int[] p = new int[2];
    p[0] = (int) (zmcs[0] + (q[0] - zmc[0]) * sf);
    p[1] = (int) (zmcs[1] - (q[1] - zmc[1]) * sf);
    return (p);
  }

  // --------------------------------------------------------------------
  public int[] convGtoS2(double x, double y, double z) {
    return (convGtoS2(new double[]{x, y, z}));
  }

  // --------------------------------------------------------------------
  public double[] convS2toG(int[] p) {
    double[] q = new double[3];
    // Inverse of convGtoS2 up to the pixel rounding; z is always 0.
    q[0] = zmc[0] + (p[0] - zmcs[0]) / sf;
    q[1] = zmc[1] - (p[1] - zmcs[1]) / sf;
    q[2] = 0.0;
    return (q);
  }

  // --------------------------------------------------------------------
  // hit of the ray q00 + t*q11 on a circle (centre r0, radius rr); 1 if hit
  public int cpLinCir(int n1, double[] q00, double[] q11, double[] r0,
          double rr, double hh, double[] q2, double[] q22, double[] abr) {
    // Hits more than 0.001 behind the start point are rejected; roots within that band still
    // count.
    double rl = -0.001, am1, am2, am;

    // With q11 of unit length, |q00 + t*q11 - r0|^2 = rr^2 becomes t^2 + 2bt + bc = 0 with roots
    // -b +/- sqrt(b^2 - bc); bb <= 0, a miss or a tangent touch, returns 0.
    double b = q11[0] * (q00[0] - r0[0]) + q11[1] * (q00[1] - r0[1]);
    double bc = (q00[0] - r0[0]) * (q00[0] - r0[0]) + (q00[1] - r0[1]) * (q00[1] - r0[1]) - rr * rr;
    double bb = b * b - bc;
    if (bb <= 0.0) {
      return (0);
    }
    am1 = -b + Math.sqrt(bb);
    am2 = -b - Math.sqrt(bb);
    if (am1 <= rl && am2 <= rl) {
      return (0);
    }
    // When both roots lie ahead, mode 0 takes the nearer and mode 1 the farther.
    if (am1 <= rl) {
      am = am2;
    } else if (am2 <= rl) {
      am = am1;
    } else if (n1 == 0) {
      am = min(am1, am2);
    } else {
      am = max(am1, am2);
    }
    for (int i = 0; i < 2; i++) {
      q2[i] = q00[i] + am * q11[i];
    }
    // A hit farther from the axis than the half aperture hh counts as a miss.
    if (abs(q2[1]) > hh) {
      return (0);
    }
    // di is the unit tangent at the hit point, perpendicular to the radius from r0.
    double[] cp = vect(r0, q2);
    double[] di = new double[]{cp[1], -cp[0], 0.0};
    vnrm(di);
    // Solves for q3, the foot of the perpendicular from the start point onto the tangent line
    // through q2; d is 1 because di has unit length.
    double bb0 = di[0] * q00[0] + di[1] * q00[1];
    double bb1 = -di[1] * q2[0] + di[0] * q2[1];
    double d = di[0] * di[0] - di[1] * (-di[1]);
    double[] q3 = new double[]{(bb0 * di[0] - bb1 * di[1]) / d,
      (di[0] * bb1 + di[1] * bb0) / d, 0.0
    };
    // q22 is the backward vector q00 - q2 with its tangent part reversed, the specular reflection
    // direction; calcRefractAng uses it only to learn on which side the normal lies.
    for (int i = 0; i < 3; i++) {
      q22[i] = q00[i] + 2.0 * (q2[i] - q3[i]) - q2[i];
    }
    vnrm(q22);
    // |q11.di| is the cosine of the angle to the tangent, so pi/2 minus its arccos is the
    // incidence angle from the normal, between 0 and pi/2.
    double a1 = acos(abs(vipd(q11, di)));
    abr[0] = PI / 2.0 - a1;
    abr[1] = atan2(q22[1], q22[0]);
    abr[2] = am;
    return (1);
  }

  // --------------------------------------------------------------------
  // hit of the ray q00 + t*q11 on the segment q20-q21; 1 if hit
  public int cpLinLin(double[] q00, double[] q11, double[] q20, double[] q21,
          double hh, double[] q2, double[] q22, double[] abr) {
    // The 0.001 tolerance is applied at the ray start, at both segment ends and at the aperture.
    double q0 = -1.0e-3, q1 = 1.0e-3;
    double[] q = vect(q20, q21);
    double sh = vnrm(q);
    // d is the cross product of the ray direction and the unit segment direction; 0 means
    // parallel, reported as a miss.
    double d = q11[0] * q[1] - q[0] * q11[1];
    if (d == 0.0) {
      return 0;
    }
    // Solving q00 + a0*q11 = q20 + a2*q gives a0, the distance along the ray, and a2, the distance
    // along the segment from q20; a hit needs a0 > -0.001 and a2 within -0.001 to sh+0.001.
    double a0 = ((q20[0] - q00[0]) * q[1] - q[0] * (q20[1] - q00[1])) / d;
    double a2 = -(q11[0] * (q20[1] - q00[1]) - (q20[0] - q00[0]) * q11[1]) / d;
    if (a0 <= q0) {
      return 0;
    }
    if (a2 < q0 || (a2 > sh - q0)) {
      return 0;
    }
    for (int i = 0; i < 2; i++) {
      q2[i] = q00[i] + a0 * q11[i];
    }
    if (abs(q2[1]) > hh + q1) {
      return (0);
    }
    // Same foot-of-perpendicular and mirror steps as cpLinCir, with the segment direction as the
    // tangent.
    double bb0 = q[0] * q00[0] + q[1] * q00[1];
    double bb1 = -q[1] * q20[0] + q[0] * q20[1];
    double d1 = q[0] * q[0] - q[1] * (-q[1]);
    double[] q3 = new double[]{(bb0 * q[0] - bb1 * q[1]) / d1,
      (q[0] * bb1 + q[1] * bb0) / d1, 0.0
    };
    for (int i = 0; i < 3; i++) {
      q22[i] = q00[i] + 2.0 * (q2[i] - q3[i]) - q2[i];
    }
    vnrm(q22);
    double a1 = acos(abs(vipd(q11, q)));
    abr[0] = PI / 2.0 - a1;
    abr[1] = atan2(q22[1], q22[0]);
    abr[2] = a0;
    return (1);
  }

  // --------------------------------------------------------------------
  public void drawCordSys(Graphics g) {
    // pc is the screen position of the world origin; min and max are the world coordinates of the
    // top-left and bottom-right corners.
    int[] pc = convGtoS2(0.0, 0.0, 0.0);
    double[] min = convS2toG(new int[]{0, 0});
    double[] max = convS2toG(new int[]{w, h});
    // Grid step in world units follows the scale: 50 at sf 1, 100 below 0.5, 200 below 0.2, 10
    // above 2, 5 above 10, 1 above 25.
    int da = 50;
    if (sf < 0.5) {
      da = 100;
    }
    if (sf < 0.2) {
      da = 200;
    }
    if (sf > 2.0) {
      da = 10;
    }
    if (sf > 10.0) {
      da = 5;
    }
    if (sf > 25.0) {
      da = 1;
    }
    int x0 = pc[0], y0 = pc[1];
    // Integer arithmetic on the panel size: w 780 and da 50 give -(260-10)/50*50 = -250, where the
    // first paint places the object.
    xmin = -(w * 1 / 3 - dx) / da * da;
    // Corners are truncated toward zero to multiples of da, so -260 becomes -250 and 520 becomes
    // 500.
    min[0] = (int) (min[0] / da) * da;
    xmax = (w * 2 / 3 - dx) / da * da;
    max[0] = (int) (max[0] / da) * da;
    ymin = -(h * 3 / 5 - dy) / da * da;
    min[1] = (int) (min[1] / da) * da;
    ymax = (h * 2 / 5 - dy) / da * da;
    max[1] = (int) (max[1] / da) * da;

    // Ten times the right grid edge, recomputed on every redraw so it follows zoom and pan;
    // hitBeam extends each unblocked ray to this x, past the visible edge.
    xmax = max[0] * 10.0;

    int[] p = convGtoS2(min);
    // These locals shadow the fields and hold pixel positions of the snapped corners; dx and dy
    // below count grid intervals (at least 1), while this.dx and this.dy stay the margins.
    int xmin = p[0], ymin = p[1];
    p = convGtoS2(max);
    int xmax = p[0], ymax = p[1];
    int dx = (int) ((xmax - xmin) / sf / da + 0.5);
    if (dx == 0) {
      dx = 1;
    }
    int dy = (int) ((ymax - ymin) / sf / da + 0.5);
    if (dy == 0) {
      dy = 1;
    }
    for (int i = 0; i <= dx; i++) {
      int px = xmin + (xmax - xmin) * i / dx;
      g.setColor(Color.GRAY);
      if (chkG.isSelected()) {
        g.drawLine(px, ymin, px, ymax);
      } else {
        g.drawLine(px, y0, px, y0 + 5);
      }
      g.setColor(Color.BLUE);
      int d = (int) min[0] + da * i;
      g.drawString("" + d, px, h - 5);
    }
    for (int i = 0; i <= dy; i++) {
      int py = ymin + (ymax - ymin) * i / dy;
      g.setColor(Color.GRAY);
      if (chkG.isSelected()) {
        g.drawLine(xmin, py, xmax, py);
      } else {
        g.drawLine(x0, py, x0 + 5, py);
      }
      g.setColor(Color.BLUE);

      // Labels fall going down because min is the top edge, the largest world y.
      int d = (int) min[1] - da * i;
      g.drawString("" + d, 5, py);
    }
    g.drawString("sf = " + df.format(sf), w * 7 / 8, 15);
    g.setColor(Color.BLACK);
    g.drawLine(this.dx, pc[1], w - this.dx, pc[1]);
    g.drawLine(pc[0], this.dy, pc[0], h - this.dy);
  }

  // --------------------------------------------------------------------
  public void drawLens(Graphics g) {
    double[] q = new double[3];
    int[] p0, p1, p2 = new int[2];
    int[] p6 = new int[2];
    Graphics2D g2 = (Graphics2D) g;
    int y1, y2;
    double yd, rr;
    // Filled first so the blue outlines are drawn on top.
    fillLens(g);
    g.setColor(Color.BLUE);
    for (int n = 0; n < nl; n++) {
      yd = dat[n][7];
      for (int i = 0; i <= 2; i += 2) {
        // A stop is drawn as two blades at X1, from +R1 to +2R1 for i 0 and from -R1 to -2R1 for i
        // 2, through the factor 1-i.
        if (dat[n][4] <= 0.0) {
          q[0] = dat[n][1];
          q[1] = (1 - i) * dat[n][0];
          p0 = convGtoS2(q);
          q[0] = dat[n][1];
          q[1] = 2 * (1 - i) * dat[n][0];
          p1 = convGtoS2(q);
          g.drawLine(p0[0], p0[1], p1[0], p1[1]);
        } else if (dat[n][i] == 0.0) {
          q[0] = dat[n][i + 1];
          q[1] = yd;
          p1 = convGtoS2(q);
          q[0] = dat[n][i + 1];
          q[1] = -yd;
          p2 = convGtoS2(q);
          g.drawLine(p1[0], p1[1], p2[0], p2[1]);
          p6[i / 2] = p2[0];
        } else {
          q[0] = dat[n][i + 1] + dat[n][i];
          q[1] = 0.0;
          p0 = convGtoS2(q);
          // Half-angle of the arc in degrees from the half aperture; R > 0 centres the arc on 180
          // degrees (left side), R < 0 on 0 degrees. Example: R 100, yd 40 gives 23.58, an arc
          // from 156.42 over 47.16; p6 gets the screen x of the arc end at height yd.
          double an = asin(yd / abs(dat[n][i])) * 180.0 / PI;
          rr = abs(dat[n][i]) * sf;
          if (dat[n][i] > 0.0) {
            g2.draw(new Arc2D.Double(p0[0] - rr, p0[1] - rr,
                    2.0 * rr, 2.0 * rr, 180.0 - an, an * 2.0, Arc2D.OPEN));
            p6[i / 2] = p0[0] - (int) sqrt(rr * rr - yd * yd * sf * sf);
          } else {
            g2.draw(new Arc2D.Double(p0[0] - rr, p0[1] - rr,
                    2.0 * rr, 2.0 * rr, (-an), an * 2.0, Arc2D.OPEN));
            p6[i / 2] = p0[0] + (int) sqrt(rr * rr - yd * yd * sf * sf);
          }
        }
      }
      // The top and bottom edges join the ends of the two surfaces.
      if (dat[n][4] > 0.0) {
        q[0] = 0.0;
        q[1] = -yd;
        y1 = convGtoS2(q)[1];
        q[0] = 0.0;
        q[1] = yd;
        y2 = convGtoS2(q)[1];
        g.drawLine(p6[0], y1, p6[1], y1);
        g.drawLine(p6[0], y2, p6[1], y2);
      }
    }
  }

  // --------------------------------------------------------------------
  public void fillLens(Graphics g) {
    double[] q = new double[3];
    int[] p0 = new int[2];
    int[] pc = new int[2];
    g.setColor(Color.CYAN);
    // Scanline fill: for each pixel row strictly between the top and bottom edges, the world x of
    // each surface at that row's height gives the two ends of a horizontal line.
    for (int n = 0; n < nl; n++) {
      if (dat[n][4] <= 0.0) {
        continue;
      }
      q[0] = 0.0;
      q[1] = dat[n][7];
      int ymin = convGtoS2(q)[1];
      q[0] = 0.0;
      q[1] = -dat[n][7];
      int ymax = convGtoS2(q)[1];
      for (int y = ymin + 1; y < ymax; y++) {
        for (int i = 0; i <= 2; i += 2) {
          if (dat[n][i] == 0.0) {
            q[0] = dat[n][i + 1];
            q[1] = 0.0;
          } else {
            double rr = dat[n][i];
            double cx = dat[n][i + 1] + rr;
            pc[0] = 0;
            pc[1] = y;
            q = convS2toG(pc);
            if (rr > 0.0) {
              // On a circle at height y the surface x is cx - sqrt(R^2 - y^2) for R > 0 (left
              // side) and cx + sqrt(R^2 - y^2) for R < 0.
              q[0] = cx - Math.sqrt(rr * rr - q[1] * q[1]);
            } else {
              q[0] = cx + Math.sqrt(rr * rr - q[1] * q[1]);
            }
          }
          pc = convGtoS2(q);
          p0[i / 2] = pc[0];
        }
        g.drawLine(p0[0], y, p0[1], y);
      }
    }
  }

  // --------------------------------------------------------------------
  public int getBeamData() {
    // Fields are parsed in order, so a failure returns -1 after any earlier values (the angle,
    // then posAx) are already stored.
    try {
      ang = Double.parseDouble(tfAng.getText());
    } catch (Exception e) {
      outMessage(2, 0);
      return (-1);
    }
    try {
      posAx = Double.parseDouble(tfAx.getText());
      q0[0] = posAx;
      posAy = Double.parseDouble(tfAy.getText());
      q0[1] = posAy;
    } catch (Exception e) {
      outMessage(1, 0);
      return (-1);
    }
    for (int i = 0; i < 3; i++) {
      q[i] = q0[i];
    }
    qs2 = convGtoS2(q);
    double an = ang * PI / 180.0;
    // The marker sits w/10 world units along the beam, integer division, so w 780 gives 78.
    qa[0] = posAx + w / 10 * cos(an);
    qa[1] = posAy + w / 10 * sin(an);
    qas2 = convGtoS2(qa);
    return 0;
  }

  // --------------------------------------------------------------------
  public int getLensData() {
    // setInit runs first, clearing the count of the next ray slot and copying q0 into q, which
    // hitBeam starts from.
    setInit();
    double rr = 0.0;
    nl2 = 0;
    nl = 0;
    // Rows are read until the first row with an empty R1 field and later rows are ignored; an
    // empty field in a read row counts as 0.
    for (int i = 0; i < NL; i++) {
      if (tfD[i][0].getText().trim().equals("")) {
        break;
      }
      nl++;
      for (int j = 0; j < 5; j++) {
        if (tfD[i][j].getText().trim().equals("")) {
          dat[i][j] = 0.0;
        } else {
          try {
            dat[i][j] = Double.parseDouble(tfD[i][j].getText());
          } catch (Exception e) {
            outMessage(5, i + 1);
            return (-1);
          }
        }
      }
      // A stop may not start left of the previous element's X2; X2 is set to X1 and the
      // half-opening to R1, so later overlap checks and drawing treat it as zero thickness.
      if (dat[i][4] <= 0.0) {
        if (i > 0 && dat[i][1] < dat[i - 1][3]) {
          outMessage(3, i + 1);
          return (-1);
        }
        dat[i][3] = dat[i][1];
        dat[i][7] = dat[i][0];
        continue;
      }
      nl2++;
      // A lens needs X1 < X2 and must not start left of the previous element's X2.
      if (dat[i][1] >= dat[i][3] || (i > 0 && dat[i][1] < dat[i - 1][3])) {
        outMessage(3, i + 1);
        return (-1);
      }
      if (dat[i][4] <= 0.0) {
        outMessage(4, i + 1);
        return (-1);
      }
      // Half aperture: both surfaces flat gives h0, one flat gives the other radius, both curved
      // gives the height where the two surface circles cross (the lens edge) or, without a
      // crossing, the smaller radius; the result is then capped at h0.
      double rr1 = dat[i][0], rr2 = dat[i][2];
      if (rr1 == 0.0) {
        if (rr2 == 0.0) {
          dat[i][7] = h0;
        } else {
          dat[i][7] = abs(rr2);
        }
      } else if (rr2 == 0.0) {
        dat[i][7] = abs(rr1);
      } else {
        double x1 = dat[i][1] + rr1, x2 = dat[i][3] + rr2;
        double x0 = 0.0;
        int jret = 0;
        if (x1 != x2) {
          // Subtracting the two circle equations gives the crossing x0, and rr becomes y squared.
          // Preset 1 (R1 100 at -10, R2 -100 at 10) has centres 90 and -90, so x0 0 and rr 1900, a
          // height of 43.59, capped to 40 when h0 is 40.
          x0 = ((x2 * x2 - x1 * x1) - rr2 * rr2 + rr1 * rr1) / 2.0 / (x2 - x1);
          rr = rr1 * rr1 - (x0 - x1) * (x0 - x1);
          if (rr > 0.0) {
            rr = sqrt(rr);
            jret = 1;
          }
        }
        if (jret == 0) {
          dat[i][7] = min(abs(rr1), abs(rr2));
        } else {
          dat[i][7] = rr;
        }
      }
      dat[i][7] = min(h0, dat[i][7]);
    }
    repaint();
    return 0;
  }

  // --------------------------------------------------------------------
  public void hitBeam(int iqq1, double ag) {
    // Callers must load q with the start point first; the trace advances q in place and writes the
    // polyline into qall[slot].
    double[] q00 = new double[3], q11 = new double[3];
    double[] q2 = new double[3];
    double[] abr = new double[3];
    double x01 = 0.0;
    int jret = 0;
    // Slots past the last are clamped to the last one.
    int n3 = Math.min(iqq1, NQ1 - 1);
    // Clears image and focus results; ib 0 hides the image curve until hit4 sets it again.
    ib = 0;
    focus = 0.0;
    posBy = 0.0;
    posBx = 0.0;
    double ag1 = ag * PI / 180.0;
    q00 = new double[]{cos(ag1), sin(ag1), 0.0};
    // Point 0 is the start, and iq2 holds the index of the next point to write.
    iq2[n3] = 1;
    for (int i = 0; i < 3; i++) {
      qall[n3][0][i] = q[i];
    }
    for (int n = 0; n < nl; n++) {
      nr = dat[n][4];
      x01 = dat[n][1];
      // j 0 is the front surface and 2 the back, matching the column offsets of R1/X1 and R2/X2.
      for (int j = 0; j <= 2; j += 2) {
        // q is the current point and q00 the unit direction. q2 receives the hit point, q11 the
        // new direction, and abr the values {incidence angle, reflected angle, distance}.
        jret = checkBarrier(n, j, q, q00, dat[n][7], q2, q11, abr);
        if (jret == 0) {
          break;
        }
        // Each hit point is written at iq2 but counted only for lenses, so a point at a stop is
        // overwritten by the next one; polylines bend only at lens surfaces and a complete ray has
        // 2*nl2+2 points.
        for (int i = 0; i < 3; i++) {
          q[i] = q2[i];
          qall[n3][iq2[n3]][i] = q[i];
        }
        if (nr > 0.0) {
          iq2[n3]++;
        }
        angI = abr[0];
        angR = calcRefractAng(j, abr[0], q00, q11);
        // Table angles come from the front surface in degrees, and the last traced ray wins.
        if (j == 0) {
          dat[n][5] = angI * 180.0 / PI;
          dat[n][6] = angR * 180.0 / PI;
        }

        for (int i = 0; i < 3; i++) {
          q00[i] = q11[i];
        }
        // After total internal reflection q00 holds the mirror direction, since q11 was not
        // refracted, and the trace ends.
        if (angR < 0.0) {
          jret = 0;
          break;
        }
        // A stop has only one plane, so its back surface is skipped.
        if (nr <= 0.0) {
          break;
        }
      }
      if (jret == 0) {
        break;
      }
    }
    // A ray that passed every element runs straight to x = xmax; one blocked by a stop ends at the
    // stop plane x01; one that missed a lens or was reflected gets a 5-unit stub along q00. With
    // nl 0 the loop is skipped, jret stays 0 and the choice rests on nr and angR left from the
    // previous trace.
    double x0 = xmax;
    if (angR >= 0.0 && jret == 1) {
      q[1] += (x0 - q[0]) * q00[1] / q00[0];
      q[0] = x0;
    } else if (nr <= 0.0 && jret == 0) {
      q[1] += (x01 - q[0]) * q00[1] / q00[0];
      q[0] = x01;
    } else {
      q[1] += 5.0 * q00[1];
      q[0] += 5.0 * q00[0];
    }
    for (int i = 0; i < 3; i++) {
      qall[n3][iq2[n3]][i] = q[i];
    }
    iq2[n3]++;
  }

  // --------------------------------------------------------------------
  public void hit1() {
    // getLensData runs after getBeamData, and its setInit copies the freshly read q0 into q.
    if (getBeamData() == -1 || getLensData() == -1) {
      return;
    }
    hitBeam(iq1, ang);
    // The focus is computed only for a ray exactly parallel to the axis.
    if (ang == 0.0) {
      focus = calcFocus(1);
    }
    // After 101 rays iq1 wraps to 0, and paintP22 then draws no rays until new ones are traced.
    iq1++;
    if (iq1 >= NQ1) {
      iq1 = 0;
    }
    // Clears the count of the next slot and puts q back on the object point for the red dot.
    setInit();
  }

  // --------------------------------------------------------------------
  public void hit2() {
    if (getBeamData() == -1 || getLensData() == -1) {
      return;
    }
    // Fan height is limited by the first element's half aperture and by posAy; nd rays are spaced
    // evenly from -(dy-1) to dy-1, so dy 40 and nd 11 give -39 to 39 in steps of 7.8. The start x
    // stays posAx.
    double dy = min(dat[0][7], posAy);
    for (int i = 0; i < nd; i++) {
      iq1 = i;
      // q0[1] is overwritten for each ray, so afterwards q0, and the red dot after setInit, sit at
      // the top ray's height while posAy is unchanged.
      q0[1] = 2.0 * (dy - 1.0) * i / (nd - 1) - (dy - 1.0);
      for (int j = 0; j < 3; j++) {
        q[j] = q0[j];
      }
      hitBeam(i, 0.0);
    }
    // iq1 becomes nd, so all nd slots are drawn and the last is green.
    iq1++;
    focus = calcFocus(2);
    setInit();
  }

  // --------------------------------------------------------------------
  public void hit3() {
    if (getBeamData() == -1 || getLensData() == -1) {
      return;
    }
    // The fan aims at the rim of the first element: ag1 is the angle to (X2, hh), ag2 the angle to
    // (X2, -hh) with its sign flipped. Object (-250, 20), X2 10, hh 40 give ag1 4.40 and ag2
    // 12.99, so rays run from 4.40 down to -12.99 degrees.
    double hh = dat[0][7];
    double ag1 = atan2(hh - q0[1], dat[0][3] - q0[0]) * 180.0 / PI;
    double ag2 = atan2(q0[1] + hh, dat[0][3] - q0[0]) * 180.0 / PI;
    for (int i = 0; i < nd; i++) {
      iq1 = i;
      double ag = ag1 - (ag1 + ag2) * i / (nd - 1);
      for (int j = 0; j < 3; j++) {
        q[j] = q0[j];
      }
      hitBeam(i, ag);
    }
    iq1++;
    calcImagePos();
    setInit();
  }

  // --------------------------------------------------------------------
  public void hit4() {
    double[] q3 = new double[3];
    if (getBeamData() == -1 || getLensData() == -1) {
      return;
    }
    double hh = dat[0][7], ag1, ag2;
    // nb object points are spaced evenly from the axis (i 0) up to posAy at the object's x; each
    // gets a hit3-style fan and its image point goes into qb. Only the last fan stays in qall and
    // on screen.
    for (int i = 0; i < nb; i++) {
      q3[0] = q0[0];
      q3[1] = posAy * i / (nb - 1);
      ag1 = atan2(hh - q3[1], dat[0][3] - q3[0]) * 180.0 / PI;
      ag2 = atan2(q3[1] + hh, dat[0][3] - q3[0]) * 180.0 / PI;
      for (int j = 0; j < nd; j++) {
        iq1 = j;
        double ag = ag1 - (ag1 + ag2) * j / (nd - 1);
        for (int k = 0; k < 3; k++) {
          q[k] = q3[k];
        }
        hitBeam(j, ag);
      }
      iq1++;
      calcImagePos();
      qb[i][0] = posBx;
      qb[i][1] = posBy;
      setInit();
    }
    // Set after the loop because every hitBeam call resets ib to 0.
    ib = nb;
  }

  // --------------------------------------------------------------------
  public void hit4D() {
    double[] q3 = new double[3];
    if (getBeamData() == -1 || getLensData() == -1) {
      return;
    }
    double hh = dat[0][7], ag1, ag2;
    double posx = 0.0;
    // nd is raised to NQ1-1 for denser fans and restored before hit4 redraws with the normal
    // count.
    int ndd = nd;
    nd = NQ1 - 1;
    for (int i = 0; i < nb; i++) {
      q3[0] = q0[0];
      q3[1] = posAy * i / (nb - 1);
      ag1 = atan2(hh - q3[1], dat[0][3] - q3[0]) * 180.0 / PI;
      ag2 = atan2(q3[1] + hh, dat[0][3] - q3[0]) * 180.0 / PI;
      for (int j = 0; j < nd; j++) {
        iq1 = j;
        double ag = ag1 - (ag1 + ag2) * j / (nd - 1);
        for (int k = 0; k < 3; k++) {
          q[k] = q3[k];
        }
        hitBeam(j, ag);
      }
      iq1++;
      calcImagePos();
      qb[i][0] = posBx;
      qb[i][1] = posBy;
      if (i == 0) {
        // The image of the axial point fixes the image plane x = posx for every later object
        // point.
        posx = posBx;
      }
      double ppy = 0.0;
      int ny = 0;
      // For each complete ray of this fan, the exit segment is extended to the image plane x =
      // posx.
      for (int j = 0; j < nd; j++) {
        if (iq2[j] == 2 * nl2 + 2) {
          int n1, n2;
          n1 = nl2 * 2;
          n2 = n1 + 1;
          double dx1 = qall[j][n1][0], dy1 = qall[j][n1][1];
          double dx2 = qall[j][n2][0], dy2 = qall[j][n2][1];
          // Only complete rays whose end x is exactly xmax, as assigned in hitBeam, are averaged.
          // qbr[i] is their mean height at x = posx.
          if (dx2 == xmax) {
            ny++;
            ppy += dy1 + (posx - dx1) * (dy2 - dy1) / (dx2 - dx1);
          }
        }
      }
      if (ny > 0) {
        ppy /= ny;
      }
      System.out.println("posY=" + ppy + "  ny=" + ny);
      qbr[i] = abs(ppy);

      setInit();
    }
    // The modal dialog blocks until closed; its painting reads qbr and nb.
    new MyDialogDist();
    nd = ndd;
    ib = nb;
    // hit4 redraws the rays and the image curve with the restored nd.
    hit4();
  }

  // --------------------------------------------------------------------
  public void mouseP22(MouseEvent e) {
    if (startFlag == 0) {
      return;
    }
    // setInit restores q from q0 before the click is converted and acted on.
    setInit();
    qcs2[0] = e.getX();
    qcs2[1] = e.getY();
    qc = convS2toG(qcs2);
    repaint();
    if (rbPa.isSelected()) {
      setPaP0(1);
    } else {
      setPaP0(2);
    }
  }

  // --------------------------------------------------------------------
  public void mouseP22w(MouseWheelEvent e) {
    if (startFlag == 0) {
      return;
    }
    int[] p = new int[]{e.getX(), e.getY()};
    // Zoom about the cursor: the world point under the cursor becomes the anchor pinned to that
    // pixel, so it stays fixed while each wheel notch multiplies or divides sf by 1.1. A step past
    // 100 or below 0.1 is undone.
    zmc = convS2toG(p);
    zmcs[0] = p[0];
    zmcs[1] = p[1];
    double sf0 = sf;
    sf *= Math.pow(1.1, e.getWheelRotation());
    if (sf > 100.0) {
      sf = sf0;
    }
    if (sf < 0.1) {
      sf = sf0;
    }
    // The cached screen positions of the object, beam marker and click are recomputed under the
    // new scale.
    qs2 = convGtoS2(q);
    qas2 = convGtoS2(qa);
    qcs2 = convGtoS2(qc);
    repaint();
  }

  // --------------------------------------------------------------------
  public void outMessage(int n1, int n2) {
    // n1 picks the message and n2 is the row or parameter number shown in it; an unknown n1 shows
    // an empty message. Each call beeps first.
    String str = "";
    Toolkit.getDefaultToolkit().beep();
    if (n1 == 1) {
      str = "光の投射点指定が不正";
    }
    if (n1 == 2) {
      str = "光の投射方向未指定または不正";
    }
    if (n1 == 3) {
      str = "レンズNo." + n2 + "の位置X1, X2が不正";
    }
    if (n1 == 4) {
      str = "レンズNo." + n2 + "の屈折率nが不正";
    }
    if (n1 == 5) {
      str = "レンズNo." + n2 + "のデータフォーマットが不正";
    }
    if (n1 == 10) {
      str = "parameter No." + n2 + "のデータフォーマットが不正";
    }
    JOptionPane.showMessageDialog(pf, str, "message",
            JOptionPane.PLAIN_MESSAGE);
  }

  // --------------------------------------------------------------------
  @Override
  public void paint(Graphics g) {
    // After the children paint, stored values are copied into the text fields, so every repaint
    // replaces edits in these fields that have not yet been read; angle fields are written only
    // for rows below nl.
    super.paint(g);
    for (int i = 0; i < nl; i++) {
      tfD[i][5].setText(df.format(dat[i][5]));
      tfD[i][6].setText(df.format(dat[i][6]));
    }
    tfAng.setText(df.format(ang));
    tfAx.setText(df.format(posAx));
    tfAy.setText(df.format(posAy));
    tfBx.setText(df.format(posBx));
    tfBy.setText(df.format(posBy));
    tfFo.setText(df.format(focus));
  }

  // --------------------------------------------------------------------
  public void paintP22(Graphics g) {
    int[] p3 = new int[2];
    g.setColor(col[col2]);
    g.fillRect(1, 1, w - 2, h - 2);
    // drawCordSys runs before setInit and the first-run block because it sets xmin, used for the
    // object; setInit supplies wc, hc and h0, needed by resetView and the object height.
    drawCordSys(g);
    setInit();
    if (startFlag == 0) {
      startFlag = 1;
      resetView();
      // The object starts at the left grid edge, one unit below h0, so with h0 40 at height 39.
      q0[0] = xmin;
      q0[1] = h0 - 1.0;
      q0[2] = 0.0;
      posAx = q0[0];
      posAy = q0[1];
      setTestData(param0);
    }
    drawLens(g);
    g.setColor(Color.MAGENTA);
    // Earlier rays are magenta and the newest, slot iq1-1, green; each stored point is marked by a
    // small square.
    for (int j = 0; j < iq1; j++) {
      if (j == iq1 - 1) {
        g.setColor(Color.GREEN);
      }
      for (int i = 0; i < iq2[j]; i++) {
        qs2 = convGtoS2(qall[j][i]);
        if (i > 0) {
          g.drawLine(p3[0], p3[1], qs2[0], qs2[1]);
        }
        g.drawRect(qs2[0] - 1, qs2[1] - 1, 2, 2);
        for (int k = 0; k < 2; k++) {
          p3[k] = qs2[k];
        }
      }
    }
    g.setColor(Color.BLUE);
    qs2 = convGtoS2(new double[]{posAx, 0.0, 0.0});
    // Object arrow from the axis at posAx, posAy world units high (posAy*sf pixels).
    g.drawLine(qs2[0], qs2[1], qs2[0], (int) (qs2[1] - posAy * sf));
    if (ib > 0) {
      for (int j = 0; j < ib; j++) {
        qs2 = convGtoS2(qb[j]);
        if (j > 0) {
          g.drawLine(p3[0], p3[1], qs2[0], qs2[1]);
        }
        for (int k = 0; k < 2; k++) {
          p3[k] = qs2[k];
        }
      }
    }
    // The click marker shows only while qcs2[0] > 0; setPaP0 sets it to 0 once the click is used.
    if (qcs2[0] > 0) {
      g.setColor(Color.BLACK);
      g.drawRect(qcs2[0] - 1, qcs2[1] - 1, 2, 2);
    }
    g.setColor(Color.RED);
    qs2 = convGtoS2(q);
    // Red dot at q, which equals q0 after setInit.
    g.fillOval(qs2[0] - rb, qs2[1] - rb, 2 * rb, 2 * rb);
    if (qas2[0] > 0) {
      g.setColor(Color.RED);
      g.drawRect(qas2[0] - 1, qas2[1] - 1, 2, 2);
    }
    // A focus of 0 means none was found; otherwise a small cross is drawn at qqf.
    if (focus != 0.0) {
      g.setColor(Color.BLACK);
      qs2 = convGtoS2(qqf);
      g.drawLine(qs2[0] - 1, qs2[1], qs2[0] + 1, qs2[1]);
      g.drawLine(qs2[0], qs2[1] - 1, qs2[0], qs2[1] + 1);
    }
  }

  // --------------------------------------------------------------------
  public void resetView() {
    // Standard view: sf 1 with the world origin pinned at (wc, hc); before the first setInit both
    // are 0.
    sf = 1.0;
    zmcs[0] = wc;
    zmcs[1] = hc;
    for (int i = 0; i < 3; i++) {
      zmc[i] = 0.0;
    }
  }

  // --------------------------------------------------------------------
  @Override
  public void run() {
    System.out.println("+++ run() +++");
    try {
      // The wait lasts until the first paint has set the view, xmax and lens data. param1 (1 to 4)
      // then fires hit1 … hit4 on the event thread, since paint reads the arrays they fill.
      while (startFlag == 0) {
        th.sleep(500);
      }
    } catch (InterruptedException e) {

    }
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (param1 == 1) {
          hit1();
        }
        if (param1 == 2) {
          hit2();
        }
        if (param1 == 3) {
          hit3();
        }
        if (param1 == 4) {
          hit4();
        }
        repaint();
        repaint();
      }
    });
  }

  // --------------------------------------------------------------------
  public void setBF1(JLabel label) {
    label.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
    label.setForeground(Color.BLUE);
  }

  // --------------------------------------------------------------------
  public void setBF2(JLabel label) {
    label.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
  }

  // --------------------------------------------------------------------
  public void setEnable(boolean tf) {
  }

  // --------------------------------------------------------------------
  public void setInit() {
    // View centre follows the current panel size; h0 is set only once, as h/10 in integer division
    // (h 400 gives 40), and afterwards changes only through the parameter dialog.
    wc = w / 3;
    hc = h * 2 / 5;
    if (h0 == 0.0) {
      h0 = h / 10;
    }
    // Empties the slot about to be traced so paint shows no stale points in it.
    iq2[iq1] = 0;
    for (int i = 0; i < 3; i++) {
      q[i] = q0[i];
    }
  }

  // --------------------------------------------------------------------
  public void setInitTF() {
    // Clears all 7 columns, the computed angles included.
    for (int i = 0; i < NL; i++) {
      for (int j = 0; j < 7; j++) {
        tfD[i][j].setText("");
      }
    }
  }

  // --------------------------------------------------------------------
  public void setPaP0(int np) {
    double angg;
    // Point mode reads the lens data to test the click: the object must lie left of the first
    // element's X1.
    if (np == 2) {
      getLensData();
      if (nl > 0 && qc[0] > dat[0][1]) {
        outMessage(1, 0);
        return;
      }
      for (int i = 0; i < 3; i++) {
        q0[i] = qc[i];
      }
      for (int i = 0; i < 3; i++) {
        q[i] = q0[i];
      }
      posAx = q0[0];
      posAy = q0[1];
      // The beam marker is recomputed from the current angle at the new object point.
      double an = ang * PI / 180.0;
      qa[0] = q0[0] + w / 10 * cos(an);
      qa[1] = q0[1] + w / 10 * sin(an);
      qas2 = convGtoS2(qa);
      angg = ang;
      repaint();
      if (qas2[0] == 0) {
        return;
      }
    } else {
      // Angle mode takes the direction from the object to the click and rejects 90 degrees or more
      // either way, so rays always head right.
      angg = atan2(qc[1] - q0[1], qc[0] - q0[0]) * 180.0 / PI;
      if (angg <= -90.0 || angg >= 90.0) {
        outMessage(2, 0);
        return;
      }
      for (int i = 0; i < 3; i++) {
        qa[i] = qc[i];
      }
      for (int i = 0; i < 2; i++) {
        qas2[i] = qcs2[i];
      }
    }
    ang = angg;
    // Hides the click marker after use.
    qcs2[0] = 0;
    repaint();
  }

  // --------------------------------------------------------------------
  public void setTestData(int id) {
    // Id 0 is the placeholder and does nothing; -1 from the clear button reaches the default case
    // with all fields emptied, so getLensData finds no element.
    if (id == 0) {
      return;
    }
    setInitTF();
    switch (id) {
      case 1: {
        // Five values fill columns R1, X1, R2, X2, n of row 0; R1 > 0 with R2 < 0 bulges both
        // surfaces outward, and preset 2 reverses both signs.
        double[] da = {100.0, -10.0, -100.0, 10.0, 1.5};
        for (int i = 0; i < 5; i++) {
          tfD[0][i].setText("" + da[i]);
        }
        break;
      }
      case 2: {
        double[] da = {-100.0, -10.0, 100.0, 10.0, 1.5};
        for (int i = 0; i < 5; i++) {
          tfD[0][i].setText("" + da[i]);
        }
        break;
      }
      case 3: {
        double[][] da = {{100.0, -10.0, -100.0, 10.0, 1.5},
        {-80.0, 40.0, 90.0, 50.0, 1.5}
        };
        for (int i = 0; i < 2; i++) {
          for (int j = 0; j < 5; j++) {
            tfD[i][j].setText("" + da[i][j]);
          }
        }
        break;
      }
      case 4: {
        // Rows with n 0 are stops: preset 4 puts an opening of +/-20 at x -10 ahead of a lens.
        double[][] da = {{20.0, -10.0, 20.0, -10.0, 0.0},
        {80.0, 40.0, -80.0, 60.0, 1.5}
        };
        for (int i = 0; i < 2; i++) {
          for (int j = 0; j < 5; j++) {
            tfD[i][j].setText("" + da[i][j]);
          }
        }
        break;
      }
      case 5: {
        double[][] da = {{100.0, -10.0, -100.0, 10.0, 1.5},
        {20.0, 20.0, 20.0, 20.0, 0.0}
        };
        for (int i = 0; i < 2; i++) {
          for (int j = 0; j < 5; j++) {
            tfD[i][j].setText("" + da[i][j]);
          }
        }
        break;
      }
      case 6: {
        double[][] da = {{100.0, -10.0, -100.0, 10.0, 1.5},
        {-80.0, 12.0, -400.0, 20.0, 1.5}
        };
        for (int i = 0; i < 2; i++) {
          for (int j = 0; j < 5; j++) {
            tfD[i][j].setText("" + da[i][j]);
          }
        }
        break;
      }
      case 7: {
        double[][] da = {{100.0, -20.0, -200.0, -10.0, 1.5},
        {-100.0, 0.0, 100.0, 10.0, 1.5},
        {30.0, 20.0, 30.0, 20.0, 0.0},
        {150.0, 25.0, -100.0, 35.0, 1.5}
        };
        for (int i = 0; i < 4; i++) {
          for (int j = 0; j < 5; j++) {
            tfD[i][j].setText("" + da[i][j]);
          }
        }
        break;
      }
      default:
        break;
    }
    // Resetting the box re-enters the item listener with index 0, which returns at once.
    cbT.setSelectedIndex(0);
    // The table is reread, then rays, image points, focus and view are reset.
    getLensData();
    iq1 = 0;
    ib = 0;
    focus = 0.0;
    resetView();
    repaint();
  }

  // --------------------------------------------------------------------
  public void setToolTip() {
    btnLC.setToolTipText("レンズデータを消去");
    btnD.setToolTipText("グラフィックを標準スケールに戻すとともに、レンズ配置を表示");
    btnC.setToolTipText("光路のグラフィック表示を消去");
    btnH1.setToolTipText("１点から指定方向に光を投射");
    btnH2.setToolTipText("#1レンズのほぼ全域に均等に平行光線を投射");
    btnH3.setToolTipText("１点から#1レンズのほぼ全域に均等に放射状光線を投射");
  }

  // --------------------------------------------------------------------
  public double[] vect(double[] q0, double[] q1) {
    // Vector from q0 to q1.
    double[] q = new double[3];
    for (int i = 0; i < 3; i++) {
      q[i] = q1[i] - q0[i];
    }
    return (q);
  }

  // --------------------------------------------------------------------
  public double[] vect2(double[] q0, double[] q1) {
    double[] q = new double[2];
    for (int i = 0; i < 2; i++) {
      q[i] = q1[i] - q0[i];
    }
    return (q);
  }

  // --------------------------------------------------------------------
  public double[] vepd(double[] p1, double[] p2) {
    // Cross product; with z entries 0 only cp[2] is non-zero, the value calcRefractAng tests.
    double[] cp = new double[3];
    cp[0] = p1[1] * p2[2] - p1[2] * p2[1];
    cp[1] = p1[2] * p2[0] - p1[0] * p2[2];
    cp[2] = p1[0] * p2[1] - p1[1] * p2[0];
    return (cp);
  }

  // --------------------------------------------------------------------
  public double vipd(double[] x, double[] y) {
    return x[0] * y[0] + x[1] * y[1] + x[2] * y[2];
  }

  // --------------------------------------------------------------------
  public double vlen(double[] r0) {
    return (sqrt(r0[0] * r0[0] + r0[1] * r0[1] + r0[2] * r0[2]));
  }

  // --------------------------------------------------------------------
  public double vlen(double[] r0, double[] r1) {
    return (sqrt((r0[0] - r1[0]) * (r0[0] - r1[0])
            + (r0[1] - r1[1]) * (r0[1] - r1[1])
            + (r0[2] - r1[2]) * (r0[2] - r1[2])));
  }

  // --------------------------------------------------------------------
  public double vnrm(double[] r0) {
    // Normalises in place and returns the prior length; a zero vector is left as is and 0
    // returned. cpLinLin uses the returned length as the segment length.
    double rr = sqrt(r0[0] * r0[0] + r0[1] * r0[1] + r0[2] * r0[2]);
    if (rr > 0.0) {
      for (int i = 0; i < 3; i++) {
        r0[i] /= rr;
      }
    }
    return (rr);
  }

  // --------------------------------------------------------------------
  class MyDialogParam extends JDialog {

    JLabel lab0h = new JLabel("No.", SwingConstants.CENTER);
    JLabel lab1h = new JLabel("param", SwingConstants.CENTER);
    JLabel lab2h = new JLabel("symbol & range", SwingConstants.CENTER);
    JLabel lab3h = new JLabel("value", SwingConstants.CENTER);
    /**
     * Six parameter rows of number, name, range and value.
     */
    int NP = 6;
    JLabel[] lab0 = new JLabel[NP], lab1 = new JLabel[NP];
    JLabel[] lab2 = new JLabel[NP];
    JTextField[] tf3 = new JTextField[NP];
    JButton btnE = new JButton("End");

    public MyDialogParam() {
      // Modal with jfr as owner, so the constructor blocks at setVisible until End closes the
      // dialog.
      super(jfr, "parameter設定", true);
      lab1[0] = new JLabel("光線の数");
      lab2[0] = new JLabel("nd [5～" + (NQ1 - 1) + "]");
      tf3[0] = new JTextField("" + nd);
      lab1[1] = new JLabel("レンズ口径(半径)");
      lab2[1] = new JLabel("h0 [ > 1 ]");
      tf3[1] = new JTextField("" + h0);
      lab1[2] = new JLabel("物体の分割数");
      lab2[2] = new JLabel("nb [5～" + NB + "]");
      tf3[2] = new JTextField("" + nb);
      lab1[3] = new JLabel("ｆ計算方式");
      lab2[3] = new JLabel("paramF [0, 1]");
      tf3[3] = new JTextField("" + paramF);
      lab1[4] = new JLabel("像位置計算方式");
      lab2[4] = new JLabel("paramI [0, 1]");
      tf3[4] = new JTextField("" + paramI);
      lab1[5] = new JLabel("ｸﾞﾗﾌｨｯｸ画面背景色");
      lab2[5] = new JLabel("col2 [0, 1]");
      tf3[5] = new JTextField("" + col2);
      setSize(500, 250);
      setLocationRelativeTo(pf);
      setLayout(new GridLayout(NP + 2, 4));
      add(lab0h);
      setBF1(lab0h);
      add(lab1h);
      setBF1(lab1h);
      add(lab2h);
      setBF1(lab2h);
      add(lab3h);
      setBF1(lab3h);
      for (int i = 0; i < NP; i++) {
        lab0[i] = new JLabel("" + (i + 1), SwingConstants.CENTER);
        add(lab0[i]);
        setBF1(lab0[i]);
        add(lab1[i]);
        setBF1(lab1[i]);
        add(lab2[i]);
        setBF1(lab2[i]);
        add(tf3[i]);
        tf3[i].setHorizontalAlignment(SwingConstants.CENTER);
      }
      for (int i = 0; i < 3; i++) {
        add(new JLabel());
      }
      add(btnE);
      ActionListener o = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Values are parsed in order; a failure shows a message and returns without closing,
          // keeping the values already applied.
          if (e.getSource() == btnE) {
            try {
              nd = Integer.parseInt(tf3[0].getText());
            } catch (Exception e2) {
              outMessage(10, 1);
              return;
            }
            // nd is clamped to 5 to NQ1-1 so fans fit in the ray slots.
            if (nd < 5) {
              nd = 5;
            }
            if (nd > NQ1 - 1) {
              nd = NQ1 - 1;
            }
            try {
              h0 = Double.parseDouble(tf3[1].getText());
            } catch (Exception e2) {
              outMessage(10, 2);
              return;
            }
            // h0 takes effect at the next getLensData, capping all half apertures.
            if (h0 < 1.0) {
              h0 = 1.0;
            }
            try {
              nb = Integer.parseInt(tf3[2].getText());
            } catch (Exception e2) {
              outMessage(10, 3);
              return;
            }
            if (nb < 5) {
              nb = 5;
            }
            if (nb > NB) {
              nb = NB;
            }
            try {
              paramF = Integer.parseInt(tf3[3].getText());
            } catch (Exception e2) {
              outMessage(10, 4);
              return;
            }
            // Any non-zero entry becomes 1 for these switches.
            if (paramF != 0) {
              paramF = 1;
            }
            try {
              paramI = Integer.parseInt(tf3[4].getText());
            } catch (Exception e2) {
              outMessage(10, 5);
              return;
            }
            if (paramI != 0) {
              paramI = 1;
            }
            try {
              col2 = Integer.parseInt(tf3[5].getText());
            } catch (Exception e2) {
              outMessage(10, 6);
              return;
            }
            if (col2 != 0) {
              col2 = 1;
            }
            dispose();
          }
        }
      };
      btnE.addActionListener(o);
      setVisible(true);
    }
  }

  //-----------------------------------------------------
  class MyDialogDist extends JDialog {

    int wd, hd, x, y, x0, y0, xc, yc, wh;
    JLabel lab1h = new JLabel("歪曲率 = (y - y0) / y0*100（％）", SwingConstants.CENTER);
    JLabel lab1v = new JLabel("0", SwingConstants.CENTER);

    /**
     * Modal; shown by hit4D after qbr has been filled.
     */
    public MyDialogDist() {
      super(jfr, "歪曲収差(Distortion)", true);
      setSize(500, 500);
      setLocationRelativeTo(pf);
      setLayout(new BorderLayout());
      JPanel p1 = new JPanel();
      p1.setLayout(new GridLayout(1, 2));
      p1.add(lab1h);
      setBF1(lab1h);
      p1.add(lab1v);
      setBF2(lab1v);
      add(p1, BorderLayout.NORTH);
      // Records its size before drawing, since the grid is scaled to it.
      JPanel p2 = new JPanel() {
        @Override
        public void paint(Graphics g) {
          super.paint(g);
          wd = getWidth();
          hd = getHeight();
          paintP2(g);
        }
      };
      add(p2);
      setVisible(true);
    }

    public void paintP2(Graphics g) {
      double zzb = 0.0, tt = 0.0;
      xc = wd / 2;
      yc = hd / 2;
      // wh is the grid side, four fifths of the height, and rs half of it.
      wh = hd * 4 / 5;
      double srr = sqrt(2.0);
      double rs = wh / 2;
      g.setColor(Color.GREEN);
      // Ideal grid of 2nb-1 lines each way, spaced wh/2/(nb-1) pixels.
      for (int i = -(nb - 1); i < nb; i++) {
        y = yc + wh / 2 * i / (nb - 1);
        g.drawLine(xc - wh / 2, y, xc + wh / 2, y);
      }
      for (int i = -(nb - 1); i < nb; i++) {
        x = xc + wh / 2 * i / (nb - 1);

        g.drawLine(x, yc - wh / 2, x, yc + wh / 2);
      }
      g.setColor(Color.BLACK);
      g.drawLine(dx, yc, wd - dx, yc);
      g.drawLine(xc, dy, xc, hd - dy);
      g.setColor(Color.RED);
      // Distorted rows: node (j, i) lies tt grid units from the centre, and tt/sqrt(2) maps a
      // corner (tt = (nb-1)*sqrt(2)) to index nb-1, so qbr is interpolated at that fractional
      // index, with sn kept at most nb-2. Example nb 10, tt 9: 6.36 interpolates between qbr[6]
      // and qbr[7].
      for (int i = -(nb - 1); i < nb; i++) {
        for (int j = -(nb - 1); j < nb; j++) {
          tt = sqrt(j * j + i * i);
          int sn = (int) (tt / srr);
          if (sn == nb - 1) {
            sn = sn - 1;
          }
          zzb = qbr[sn] + (qbr[sn + 1] - qbr[sn]) * (tt / srr - sn);
          // Dividing by qbr[1] scales so that, were image height proportional to object height,
          // zzb would equal tt/sqrt(2) and the red node would fall on the green one.
          zzb /= qbr[1];
          if (j == 0 && i == 0) {
            x = xc;
            y = yc;
          } else {
            x = (int) (xc + rs * zzb / (nb - 1) * j / tt * srr);
            y = (int) (yc + rs * zzb / (nb - 1) * i / tt * srr);
          }
          // The pen lifts at the first node of each row.
          if (j > -(nb - 1)) {
            g.drawLine(x0, y0, x, y);
          }
          x0 = x;
          y0 = y;
        }
      }
      // Same nodes joined column-wise, with the roles of i and j swapped.
      for (int i = -(nb - 1); i < nb; i++) {
        for (int j = -(nb - 1); j < nb; j++) {
          tt = sqrt(i * i + j * j);
          int sn = (int) (tt / srr);
          if (sn == nb - 1) {
            sn = sn - 1;
          }
          zzb = qbr[sn] + (qbr[sn + 1] - qbr[sn]) * (tt / srr - sn);
          zzb /= qbr[1];
          if (i == 0 && j == 0) {
            x = xc;
            y = yc;
          } else {
            x = (int) (xc + rs * zzb / (nb - 1) * i / tt * srr);
            y = (int) (yc + rs * zzb / (nb - 1) * j / tt * srr);
          }
          if (j > -(nb - 1)) {
            g.drawLine(x0, y0, x, y);
          }
          x0 = x;
          y0 = y;
        }
        // After column 0 the last node is (0, nb-1), the middle of an edge with tt nb-1; its
        // relative radial error in percent becomes the label, 0 when undistorted.
        if (i == 0) {
          lab1v.setText(df.format((zzb / tt * srr - 1.0) * 100.0));
        }
      }
    }
  }
}
