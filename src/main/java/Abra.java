/*
 * Draws a rectangle outline with its "width x height" caption on a transparent label sized to the
 * whole screen, used as a selection overlay. The constructor stores the rectangle in static
 * fields, so every instance paints the values given to the most recently built one. paintComponent
 * hands the graphics to drawShapes.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;

import javax.swing.JLabel;

public class Abra extends JLabel {

  static final BasicStroke wideStroke = new BasicStroke(2.0f);
  static final BasicStroke lightStroke = new BasicStroke(0.5f);
  Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

  //Paint of shape
  static  int wi;
  static  int hi;
  static int beginX;
  static int beginY;

  public Abra(int beginX, int beginY, int wi, int hi) {
    Abra.hi=hi;
    Abra.wi=wi;
    Abra.beginX=beginX;
    Abra.beginY=beginY;
    

    setSize (screenSize.width, screenSize.height);
  }

  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    drawShapes((Graphics2D)g);
  }
  void drawShapes(Graphics2D g2) {
    g2.setFont(new Font("Veranda",Font.PLAIN,11));

    // A wide white pass goes first, with the caption one pixel further out. A thin black pass is
    // then drawn over it, so the outline and text show on both light and dark backgrounds.
    g2.setColor(Color.white);
    g2.setStroke(wideStroke);
    g2.drawRect(beginX, beginY, wi, hi);
    g2.drawString(Integer.toString(wi)+" x "+Integer.toString(hi), beginX+wi+6, beginY+hi+6);
    
    g2.setColor(Color.black);

    g2.setStroke(lightStroke);
    g2.drawRect(beginX, beginY, wi, hi);
    g2.drawString(Integer.toString(wi)+" x "+Integer.toString(hi), beginX+wi+5, beginY+hi+5);
    
  }
}
