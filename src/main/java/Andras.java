/*
 * Captures the whole screen at start-up and shows it in a borderless, screen-sized window, where
 * the user drags a rectangle to select a region. A mouse press records the start corner. Each drag
 * rebuilds the selection array and replaces the Abra overlay. A popup menu offers Print, Save and
 * Exit. Save writes the selected sub-image as PNG, or as JPEG after a modal slider dialog sets the
 * compression quality. Print scales the sub-image to the page. The captured image, the selection
 * and the quality are instance state shared by the listeners and the inner classes.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JWindow;

public class Andras extends JWindow {

  /**
   * Non-null while the quality dialog is open. The OK button sets it back to null, which is how
   * the save handler tells OK apart from closing the window.
   */
  JDialog qualityDialog;

  BufferedImage img;

  ImageBgPanel imgbgpanel;

  Container contentPane;

  JPopupMenu popup;

  /**
   * Mouse position at the last press, the fixed corner of the drag.
   */
  int pressX;
  int pressY;
  /**
   * Selected region as {x, y, width, height} in captured-image coordinates. It is null until the
   * first drag.
   */
  int selection[];

  /**
   * JPEG compression quality from 0 to 1, set by the slider as value / 100, so 75 gives 0.75.
   */
  float quality;

  FileDialog fd;

  public Andras() {
    try {
      // The full screen is captured before this window is shown, so the window itself is not in
      // the image. A failed capture is swallowed here and img stays null.
      img = new Robot().createScreenCapture(new Rectangle(0, 0, screenSize.width, screenSize.height));
    }
    catch (Exception ignored) {
    }

    setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));

    // The panel tiles the captured image, so the window looks like the frozen desktop. Its null
    // layout leaves each Abra overlay at the origin with the screen size it sets for itself.
    imgbgpanel=new ImageBgPanel(this, img);
    imgbgpanel.setLayout(null);
    contentPane = getContentPane();
    contentPane.add(imgbgpanel);

    //Create the popup menu.
    popup = new JPopupMenu();
    popup.setCursor(new Cursor(Cursor.HAND_CURSOR));

    JMenuItem menuItem = new JMenuItem("Print");
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        popup.setVisible(false);
        // Nothing is selected before the first drag, and a drag along one line selects no area,
        // so there is nothing to print.
        if (selection == null || selection[2] == 0 || selection[3] == 0) return;
        PrinterJob printJob = PrinterJob.getPrinterJob();
        // The user picks a page format first. The Book holds the single PaintBill page, which cuts
        // its sub-image from the selection as it is constructed here.
        PageFormat pageFormat = printJob.pageDialog(printJob.
                                                    defaultPage());
        Book book = new Book();
        book.append(new PaintBill(), pageFormat);
        printJob.setPageable(book);
        // Printing only goes ahead if the print dialog is confirmed. A failure is reported in a
        // message dialog.
        if (printJob.printDialog())
          try {
            printJob.print();
          }
          catch (Exception ex) {
            JOptionPane.showMessageDialog(imgbgpanel, ex, "Print", JOptionPane.ERROR_MESSAGE);
          }
      }
    });
    popup.add(menuItem);

    menuItem = new JMenuItem("Save");
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Nothing is selected before the first drag, and a drag along one line selects no area,
        // so there is nothing to save.
        if (selection == null || selection[2] == 0 || selection[3] == 0) return;

        File file = null;

        JFileChooser chooser=new JFileChooser();
        chooser.addChoosableFileFilter(new ImageFilter());

        int returnVal = chooser.showSaveDialog(imgbgpanel);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
          file = chooser.getSelectedFile();
          // When Utils.getExtension reports no extension, or one other than jpg, jpeg or png,
          // ".jpg" is appended to the chosen name.
          String ext = Utils.getExtension(file);
          if ( (ext == null) ||
              (!ext.equals("jpg") && !ext.equals("png") && !ext.equals("jpeg"))) {
            file = new File(file.getParent(), file.getName() + ".jpg");
          }

          //output jpg file
          if (Utils.getExtension(file).equals("jpg") ||
              Utils.getExtension(file).equals("jpeg")) {

            // Blocks on the modal quality dialog until OK sets quality and clears qualityDialog;
            // closing the dialog another way cancels the save.
            createSlider();
            if (qualityDialog != null) return;

            // Buffered image for JPG format:
            BufferedImage myImage = img.
                getSubimage(selection[0], selection[1], selection[2], selection[3]);
            try {
              ImageOutputStream output;

              try {
                // Any existing file is deleted first. An IOException while opening the stream is
                // rethrown as IIOException and reaches the error dialog below.
                file.delete();
                output = ImageIO.createImageOutputStream(file);
              }
              catch (IOException ioe)
              {
                throw new IIOException("Can't create output stream!", ioe);
              }

              // Create an ImageWriter instance
              ImageWriter writer=null;
              ImageTypeSpecifier imageTypeSpecifier =
                  ImageTypeSpecifier.createFromRenderedImage(myImage);
              // Takes the first JPEG writer that can encode this image type.
              Iterator<ImageWriter> iter = ImageIO.getImageWriters(imageTypeSpecifier, "jpeg");
              if(iter.hasNext()) {
                writer = iter.next();
              }

              // Prepare output file
              writer.setOutput(output);

              // Set the compression quality
              ImageWriteParam iwparam = writer.getDefaultWriteParam();
              // setCompressionQuality only takes effect in explicit mode.
              iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
              iwparam.setCompressionQuality(quality);

              // Get the image metadata
              IIOMetadata streamMetadata =
                  writer.getDefaultImageMetadata(imageTypeSpecifier, iwparam);

              // Write the image
              writer.write(new IIOImage(myImage, null, streamMetadata));

              // Cleanup
              output.flush();
              writer.dispose();
              output.close();
            }
            catch (Exception ex) {
              JOptionPane.showMessageDialog(imgbgpanel, ex, "Save", JOptionPane.ERROR_MESSAGE);
            }
          }

          //output png file
          if (Utils.getExtension(file).equals("png")) {
            BufferedImage myImage = img.
                getSubimage(selection[0], selection[1], selection[2], selection[3]);
            try {
              ImageIO.write(myImage, "png", file);
            }
            catch (Exception ex) {
              JOptionPane.showMessageDialog(imgbgpanel, ex, "Save", JOptionPane.ERROR_MESSAGE);
            }

          }
        }
      }

    });
    popup.add(menuItem);

    menuItem = new JMenuItem("Exit");
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        System.exit(0);
      }
    });
    popup.add(menuItem);

    //Add listener to the panel so the popup menu can come up.
    MouseListener popupListener = new PopupListener(this);
    imgbgpanel.add(popup);
    imgbgpanel.addMouseListener(popupListener);

    //Draw the selection rectangle while dragging.
    imgbgpanel.addMouseMotionListener(new MouseMotionListener() {
      public void mouseMoved(MouseEvent e) {}

      public void mouseDragged(MouseEvent e) {
        // Each drag event drops the previous overlay, so only the current rectangle is shown.
        imgbgpanel.removeAll();
        int paintEndX = e.getX();
        int paintEndY = e.getY();
        // The selection is kept with its top-left corner and a positive size, whichever way the
        // drag went.
        selection = new int[] {
            Math.min(pressX, paintEndX), Math.min(pressY, paintEndY),
            Math.abs(paintEndX - pressX), Math.abs(paintEndY - pressY)};
        // Abra gets the signed size measured from the press point, while selection keeps the
        // normalised form. Example: press at (100,100) and drag to (40,160) gives a selection of
        // {40,100,60,60}, while Abra gets (100,100,-60,60).
        Abra abra = new Abra(pressX, pressY, paintEndX - pressX, paintEndY - pressY);
        abra.setOpaque( false);
        imgbgpanel.add(abra);
        imgbgpanel.repaint();
        show();
      }
    }
    );

    //Record the selection start point; a click clears the selection.
    imgbgpanel.addMouseListener(new MouseListener() {
      // A click with no drag clears the drawn overlay, but the last selection stays for Save and
      // Print.
      public void mouseClicked(MouseEvent e) {
        imgbgpanel.removeAll();
        imgbgpanel.repaint();
        show();
      }

      public void mousePressed(MouseEvent e) {
        pressX = e.getX();
        pressY = e.getY();

      }

      public void mouseEntered(MouseEvent e) {}

      public void mouseExited(MouseEvent e) {}

      public void mouseReleased(MouseEvent e) {}
    }
    );

  }

  /**
   * The capture already happened in the constructor. This only sizes and shows the window.
   */
  public static void main(String[] args) {
    Andras snap = new Andras();
    snap.setSize(screenSize.width, screenSize.height);
    snap.setVisible(true);
  }

  /**
   * Image observer whose imageUpdate always returns true. It is passed to drawImage when printing.
   */
  class MyImgOb
      implements ImageObserver {
    public boolean imageUpdate(Image it, int pi, int x, int y, int w, int m) {
      return true; }}

  /**
   * Static nested class that reaches the window's popup through an explicit reference.
   */
  static class PopupListener extends MouseAdapter {

    private final Andras outer;

    PopupListener(Andras andras) {
      outer = andras;
    }
    public void mousePressed(MouseEvent e) {
      maybeShowPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
      maybeShowPopup(e);
    }

    private void maybeShowPopup(MouseEvent e) {
      if (e.isPopupTrigger()) {
        outer.popup.show(e.getComponent(),
                   e.getX(), e.getY());
      }
    }
  }

  /**
   * Static, so main and the constructor can use it. It is read once, when the class loads.
   */
  static Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

  /**
   * Printable for the one page holding the selected region. The sub-image is cut in the field
   * initialiser when the object is created, so later drags don't change what gets printed.
   */
  class PaintBill implements Printable {

    int szelesseg;
    int magassag;
    BufferedImage selectedImage = img.
        getSubimage(selection[0], selection[1], selection[2], selection[3]);

    public PaintBill() {
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) throws
        PrinterException {

      double ratio = 0;

      szelesseg = selectedImage.getWidth();
      magassag = selectedImage.getHeight();

      // Fits the width first, keeping the aspect ratio. Example: a 1000x500 image on a
      // 500-point-wide area gives ratio 0.5 and 500x250.
      if (selectedImage.getWidth() > pf.getImageableWidth()) {
        ratio = pf.getImageableWidth() / selectedImage.getWidth();
        szelesseg = (int) Math.round(pf.getImageableWidth());
        magassag = (int) Math.round(selectedImage.getHeight() * ratio);

      }

      // Then fits the height as well. Example: 500x1000 on a 700-point-high area gives ratio 0.7
      // and 350x700, taken from the width fitted above.
      if (magassag > pf.getImageableHeight()) {
        ratio = pf.getImageableHeight() / magassag;
        szelesseg = (int) Math.round(szelesseg * ratio);
        magassag = (int) Math.round(pf.getImageableHeight());

      }

      // Draws at the imageable origin, rounded up to whole points. The Book supplies a single
      // page, so pageIndex is not checked.
      g.drawImage(selectedImage, (int) Math.ceil(pf.getImageableX()),
                  (int)
                  Math.ceil(pf.getImageableY()), szelesseg, magassag, new MyImgOb());

      return Printable.PAGE_EXISTS;
    }
  }

  /**
   * Panel that paints the captured screen as its background.
   */
  static class ImageBgPanel extends JPanel {
    TexturePaint texture;

    ImageBgPanel(Andras andras, BufferedImage img) {
      outer = andras;
      // The anchor equals the image size at the origin. A screen-sized panel therefore shows the
      // capture once, unscaled and aligned with the screen.
      texture=new TexturePaint(img, new Rectangle(0,0,img.getWidth(),img.getHeight()));
    }
    public void paintComponent(Graphics g) {
      Graphics2D g2=(Graphics2D)g;
      g2.setPaint(texture);
      g2.fillRect(0,0,getSize().width,getSize().height);
    }

    private final Andras outer;
  }

  /**
   * Builds the modal quality dialog and blocks in show() until the dialog closes. Closing it with
   * the window's own control disposes it but leaves qualityDialog set, and the caller reads that
   * as a cancel.
   */
  public void createSlider() {
    qualityDialog = new JDialog();
    qualityDialog.setTitle("JPEG image quality (worst -> best) :");
    qualityDialog.setModal(true);
    qualityDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    // Ranges from 0 to 100, starting at 75 and snapping to whole steps. OK maps the value onto 0.0
    // to 1.0.
    JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, 100, 75);
    slider.setMajorTickSpacing(10);
    slider.setMinorTickSpacing(1);
    slider.setPaintTicks(true);
    slider.setPaintLabels(true);
    slider.setSnapToTicks(true);
    slider.setPreferredSize(new Dimension(460, 80));
    qualityDialog.getContentPane().add(slider);
    qualityDialog.pack();

    // Center the window on the screen
    // Centres the dialog using its packed size.
    qualityDialog.setLocation(screenSize.width / 2 - qualityDialog.getSize().width / 2,
                              screenSize.height / 2 - qualityDialog.getSize().height / 2);
    JButton bt = new JButton("OK");
    bt.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The value must be stored before the dialog is disposed and nulled, because the save
        // handler reads quality right after show() returns.
        quality = slider.getValue() / 100F;
        qualityDialog.dispose();
        qualityDialog = null;
      }
    }
    );

    JPanel pn = new JPanel();
    pn.add(bt);
    qualityDialog.getContentPane().add(pn, BorderLayout.SOUTH);
    qualityDialog.show();
  }

}
