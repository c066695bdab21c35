/*
 * Drives the running program end to end on a real display. start lays a full-screen window of
 * seeded noise under the program, runs main, keeps the showing Andras window and then removes the
 * noise, so the program's capture holds known pixels. The robot, pattern and andras are static and
 * shared by every test, and the selection one test leaves stays behind, so each test that needs
 * one drags first. drag, click and settle move the real mouse and wait for the event queue to
 * drain before checks read the screen.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.time.Duration;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as main builds it on the display, drags and clicks with the real mouse, and
 * answers Save's modal dialogs as a user would.
 */
class AndrasTest {

  static Robot robot;
  static BufferedImage pattern;
  /**
   * The window main shows; it stays open across all tests until stop disposes it.
   */
  static Andras andras;

  @BeforeAll
  static void start() throws Exception {
    robot = new Robot();
    // A 20 ms pause after each robot event lets the toolkit deliver every move and press on its
    // own.
    robot.setAutoDelay(20);
    // A window of noise under the program, so the capture has pixels to tell apart; red stays
    // below 128, so no pixel is the magenta that the print test paints its page with.
    pattern = new BufferedImage(Andras.screenSize.width, Andras.screenSize.height,
                                BufferedImage.TYPE_INT_RGB);
    // The fixed seed gives the same noise on every run.
    Random random = new Random(1);
    for (int y = 0; y < pattern.getHeight(); y++) {
      for (int x = 0; x < pattern.getWidth(); x++) {
        pattern.setRGB(x, y, random.nextInt(0x800000));
      }
    }
    JWindow under = new JWindow();
    under.getContentPane().add(new JLabel(new ImageIcon(pattern)));
    under.setBounds(0, 0, pattern.getWidth(), pattern.getHeight());
    under.setVisible(true);
    // The noise must be on screen before main runs, so that the program captures it.
    settle();
    Andras.main(new String[0]);
    // If no showing Andras window is found, andras stays null and every test fails.
    for (Window window : Window.getWindows()) {
      if (window instanceof Andras && window.isShowing()) {
        andras = (Andras) window;
      }
    }
    // The noise window goes only after main, so whatever the screen shows afterwards comes from
    // the program's own window.
    under.dispose();
    settle();
  }

  @AfterAll
  static void stop() {
    andras.dispose();
  }

  static void settle() {
    robot.waitForIdle();
    robot.delay(300);
  }

  static void drag(int x1, int y1, int x2, int y2) {
    robot.mouseMove(x1, y1);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    // The midpoint move puts a drag event between press and release.
    robot.mouseMove((x1 + x2) / 2, (y1 + y2) / 2);
    robot.mouseMove(x2, y2);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    settle();
  }

  static void click(int x, int y, int button) {
    robot.mouseMove(x, y);
    robot.mousePress(button);
    robot.mouseRelease(button);
    settle();
  }

  static Color screen(int x, int y) {
    return robot.getPixelColor(x, y);
  }

  static Color captured(int x, int y) {
    return new Color(andras.img.getRGB(x, y));
  }

  @Test
  void startShowsTheFrozenScreen() {
    assertEquals(Andras.screenSize, andras.getSize());
    assertEquals(Cursor.CROSSHAIR_CURSOR, andras.getCursor().getType());
    // The capture holds the noise at (640, 500), and with the noise window gone the screen still
    // shows that pixel, so the window paints its capture.
    assertEquals(pattern.getRGB(640, 500), andras.img.getRGB(640, 500));
    assertEquals(captured(640, 500), screen(640, 500));
  }

  @Test
  void dragDrawsTheSelectionWhereTheMouseWent() {
    drag(100, 120, 300, 270);
    // The selection is {x, y, width, height}: the drag from (100, 120) to (300, 270) gives 200 by
    // 150.
    assertArrayEquals(new int[] {100, 120, 200, 150}, andras.selection);
    Component[] overlay = andras.imgbgpanel.getComponents();
    assertEquals(1, overlay.length);
    assertTrue(overlay[0] instanceof Abra);
    // The overlay's edges at x 100 and 300 are black, while its inside at x 200 still shows the
    // capture.
    assertEquals(Color.black, screen(100, 200));
    assertEquals(Color.black, screen(300, 200));
    assertEquals(captured(200, 200), screen(200, 200));
    // Dragging back from the far corner gives the same array, so the selection is kept from its
    // top-left corner.
    drag(300, 270, 100, 120);
    assertArrayEquals(new int[] {100, 120, 200, 150}, andras.selection);
  }

  @Test
  void clickClearsTheOverlayAndKeepsTheSelection() {
    drag(100, 120, 300, 270);
    click(500, 500, InputEvent.BUTTON1_DOWN_MASK);
    assertEquals(0, andras.imgbgpanel.getComponentCount());
    assertArrayEquals(new int[] {100, 120, 200, 150}, andras.selection);
    // The former edge pixel shows the capture again once the overlay is gone.
    assertEquals(captured(100, 200), screen(100, 200));
  }

  @Test
  void rightClickShowsTheMenu() throws Exception {
    click(400, 300, InputEvent.BUTTON3_DOWN_MASK);
    assertTrue(andras.popup.isVisible());
    assertEquals(new Point(400, 300), andras.popup.getLocationOnScreen());
    // Hiding the menu on the event thread keeps it from taking the next test's clicks.
    SwingUtilities.invokeAndWait(() -> andras.popup.setVisible(false));
  }

  /**
   * Depth first in component order; returns the first match, or null when there is none.
   */
  static <T extends Component> T find(Container container, Class<T> type) {
    for (Component child : container.getComponents()) {
      if (type.isInstance(child)) {
        return type.cast(child);
      }
      if (child instanceof Container) {
        T found = find((Container) child, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Waits for a showing window that holds a component of the type. */
  static <T extends Component> T waitFor(Class<T> type) {
    // Polls 100 times at 100 ms, about ten seconds, before failing.
    for (int i = 0; i < 100; i++) {
      for (Window window : Window.getWindows()) {
        T found = window.isShowing() ? find(window, type) : null;
        if (found != null) {
          return found;
        }
      }
      robot.delay(100);
    }
    throw new AssertionError("no dialog with a " + type.getSimpleName());
  }

  /** Picks Save from the menu, approves the file in the chooser and, for a JPEG, presses OK at the quality. */
  static void save(File file, int quality) throws Exception {
    // The test takes index 1 of the menu as Save.
    JMenuItem item = (JMenuItem) andras.popup.getComponent(1);
    CountDownLatch done = new CountDownLatch(1);
    // Save opens modal dialogs that hold the event thread until answered, so the click runs there
    // later while this thread answers them; the latch falls only once the whole save has returned.
    SwingUtilities.invokeLater(() -> {
      item.doClick();
      done.countDown();
    });
    JFileChooser chooser = waitFor(JFileChooser.class);
    SwingUtilities.invokeAndWait(() -> {
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
    // A negative quality stands for a PNG, where no slider dialog appears.
    if (quality >= 0) {
      JSlider slider = waitFor(JSlider.class);
      // The first button found in the slider's window is taken as OK.
      JButton ok = find(SwingUtilities.getWindowAncestor(slider), JButton.class);
      SwingUtilities.invokeAndWait(() -> {
        slider.setValue(quality);
        ok.doClick();
      });
    }
    assertTrue(done.await(10, TimeUnit.SECONDS));
  }

  @Test
  void saveAsPngWritesTheSelectedPixels(@TempDir File dir) throws Exception {
    // Before any drag there is nothing to save, and Save returns without a dialog.
    andras.selection = null;
    JMenuItem item = (JMenuItem) andras.popup.getComponent(1);
    // With no selection the click must return within five seconds; a modal dialog would block
    // invokeAndWait and time out.
    assertTimeoutPreemptively(Duration.ofSeconds(5),
                              () -> SwingUtilities.invokeAndWait(() -> item.doClick()));
    drag(100, 120, 300, 270);
    save(new File(dir, "shot.png"), -1);
    BufferedImage saved = ImageIO.read(new File(dir, "shot.png"));
    assertEquals(200, saved.getWidth());
    assertEquals(150, saved.getHeight());
    // Every saved pixel equals the noise offset by the selection origin (100, 120), which PNG's
    // lossless writing allows.
    for (int y = 0; y < 150; y++) {
      for (int x = 0; x < 200; x++) {
        assertEquals(pattern.getRGB(100 + x, 120 + y), saved.getRGB(x, y));
      }
    }
  }

  @Test
  void saveAsJpegWritesAtTheSliderQuality(@TempDir File dir) throws Exception {
    drag(100, 120, 300, 270);
    save(new File(dir, "best.jpg"), 90);
    save(new File(dir, "worst.jpeg"), 10);
    // The last slider value, 10, is kept as 0.1f.
    assertEquals(0.1f, andras.quality);
    assertEquals(Set.of("best.jpg", "worst.jpeg"), Set.of(dir.list()));
    BufferedImage saved = ImageIO.read(new File(dir, "worst.jpeg"));
    assertEquals(200, saved.getWidth());
    assertEquals(150, saved.getHeight());
    // The lower quality gives the smaller file.
    assertTrue(new File(dir, "worst.jpeg").length() < new File(dir, "best.jpg").length());
  }

  @Test
  void saveUnderAnotherOrNoExtensionAppendsJpg(@TempDir File dir) throws Exception {
    drag(100, 120, 300, 270);
    save(new File(dir, "shot.gif"), 75);
    save(new File(dir, "shot"), 75);
    // A name ending in .gif keeps it and gains .jpg, and a name without a dot gains .jpg too.
    assertEquals(Set.of("shot.gif.jpg", "shot.jpg"), Set.of(dir.list()));
  }

  @Test
  void saveDialogOffersTheImageFilter(@TempDir File dir) throws Exception {
    drag(100, 120, 300, 270);
    JMenuItem item = (JMenuItem) andras.popup.getComponent(1);
    SwingUtilities.invokeLater(() -> item.doClick());
    JFileChooser chooser = waitFor(JFileChooser.class);
    // Index 1 is the filter checked here.
    FileFilter filter = chooser.getChoosableFileFilters()[1];
    // Cancelling first closes the modal chooser so the clicked item returns; the filter works on
    // its own afterwards.
    SwingUtilities.invokeAndWait(() -> chooser.cancelSelection());
    assertTrue(filter.accept(dir));
    assertTrue(filter.accept(new File("a.png")));
    assertTrue(filter.accept(new File("a.jpeg")));
    assertFalse(filter.accept(new File("a.gif")));
    // A bare "png" has no dot, so it has no extension and is refused.
    assertFalse(filter.accept(new File("png")));
  }

  /** Drags a selection of the size, prints it as the Print item builds it and gives where it was drawn. */
  static int[] printed(int width, int height, PageFormat page) throws Exception {
    // The drag starts at (50, 50), so the selection's size equals the arguments.
    drag(50, 50, 50 + width, 50 + height);
    BufferedImage sheet = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = sheet.createGraphics();
    g.setColor(Color.magenta);
    g.fillRect(0, 0, 400, 300);
    assertEquals(Printable.PAGE_EXISTS, andras.new PaintBill().print(g, page, 0));
    // The box starts inverted so the first drawn pixel sets all four bounds.
    int[] box = {400, 300, -1, -1};
    for (int y = 0; y < 300; y++) {
      for (int x = 0; x < 400; x++) {
        if (sheet.getRGB(x, y) != Color.magenta.getRGB()) {
          box[0] = Math.min(box[0], x);
          box[1] = Math.min(box[1], y);
          box[2] = Math.max(box[2], x);
          box[3] = Math.max(box[3], y);
        }
      }
    }
    // Gives x, y, width and height; the bounds are inclusive, hence the plus one.
    return new int[] {box[0], box[1], box[2] - box[0] + 1, box[3] - box[1] + 1};
  }

  @Test
  void printFitsTheSelectionInsideThePrintableArea() throws Exception {
    Paper paper = new Paper();
    paper.setSize(400, 300);
    paper.setImageableArea(20, 30, 300, 200);
    PageFormat page = new PageFormat();
    page.setPaper(paper);
    // The printable area is 300 by 200 at (20, 30). 100 by 50 fits and prints unscaled; 600 by 100
    // scales by 300/600 = 0.5 to 300 by 50; 600 by 500 scales by the smaller of 0.5 and 200/500 =
    // 0.4 to 240 by 200, always at the area's top-left corner.
    assertArrayEquals(new int[] {20, 30, 100, 50}, printed(100, 50, page));
    assertArrayEquals(new int[] {20, 30, 300, 50}, printed(600, 100, page));
    assertArrayEquals(new int[] {20, 30, 240, 200}, printed(600, 500, page));
  }
}
