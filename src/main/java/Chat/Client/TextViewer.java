/*
 * Displays scrolling chat text as a panel holding a drawing canvas and a scrollbar. Append calls
 * add word, space and image boxes to the last of up to 256 logical lines and set the cached width
 * to -1. On its next paint the canvas wraps each logical line into physical rows of its width,
 * measures them, scrolls to the bottom and draws the visible rows through an offscreen image.
 * Scrollbar events change only the scroll position and repaint without rewrapping. The constructor
 * and clear both end by adding an empty logical line, because every append writes to the last one.
 */
package Chat.Client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.util.Enumeration;
import java.util.Vector;

public class TextViewer extends Panel {

  private Font currentFont;
  
  /**
   * Maximum number of logical lines kept; newline drops the oldest once this is exceeded, so
   * wrapped physical rows can outnumber it.
   */
  private static final int HISTORY_LENGTH=256;
  /**
   * Pixel offset from the top of all wrapped text to the top of the view; set to the bottom on
   * rewrap and from the scrollbar otherwise.
   */
  private int currentPosition;

  /**
   * Canvas width the physical rows were built for; -1 forces the next paint to rewrap, remeasure
   * and scroll to the bottom.
   */
  private int cachedWidth=-1;

  private Vector logicalLines=new Vector();
  /**
   * Wrapped rows of all logical lines in logical order, rebuilt by createPhysicalLines.
   */
  private Vector physicalLines=new Vector();

  static private final boolean USE_PARENT_BACKGROUND=true;

  /**
   * Extra pixels added to text and space heights, giving the gap between rows.
   */
  static private final int VGAP=3;

  private Scrollbar scrollbar;
  public Scrollbar scrollbar() { return scrollbar; }

  private class PhysicalLine {

    private Vector boxes=new Vector();
    private int lastHeight=0;

    void add(Box box) { boxes.addElement(box); }

    /**
     * The row height is that of the tallest box, or 0 for an empty row; it is stored so painting
     * can use lastHeight without remeasuring.
     */
    int height(Graphics g) {
      int h=0;
      for ( Enumeration e=boxes.elements(); e.hasMoreElements(); ) {
        Box b=(Box)e.nextElement();
        h=Math.max(h,b.height(g));
      }
      lastHeight=h;
      return h;
    }

    int lastHeight() { return lastHeight; }

    /**
     * Each box gets its own width and the shared row height, so boxes can align themselves
     * vertically within the row.
     */
    void paint(Graphics g,int y,int height) {
      int x=0;
      for ( Enumeration e=boxes.elements(); e.hasMoreElements(); ) {
        Box b=(Box)e.nextElement();
        int w=b.width(g);
        b.paint(g,x,y,w,height);
        x+=w;
      }
    }

  }

  private class LogicalLine {

    /**
     * Width this line was last wrapped for; add resets it, so only changed lines are rewrapped
     * while the others reuse their rows.
     */
    private int cachedWidth=-1;
    private Vector physicalLines=new Vector();
    private Vector boxes=new Vector();

    void add(Box box) {
      boxes.addElement(box);
      cachedWidth=-1;
    }

    // Wraps the boxes into physical lines of the given width; separators at a line start are skipped.
    void addPhysicalLinesToVector(Vector v,Graphics g,int width) {
      // A logical line with no boxes yields no rows, so consecutive newlines render no blank row.
      if ( cachedWidth!=width ) {
        cachedWidth=width;
        physicalLines.removeAllElements();
        int currentWidth=0;
        PhysicalLine pl=null;
        for ( Enumeration e=boxes.elements(); e.hasMoreElements(); ) {
          Box b=(Box)e.nextElement();
          int w=b.width(g);
          if ( currentWidth==0 && b.isSeparator() ) continue;
          // Example with width 100: boxes of widths 60, 5 (a space) and 50 put 60 and 5 on one
          // row, then 50 starts a new row; a box wider than the width still gets a row of its own.
          if ( pl==null || currentWidth+w>width ) {
            pl=new PhysicalLine();
            physicalLines.addElement(pl);
            currentWidth=0;
          }
          // A separator that overflowed the row is dropped instead of starting the new row, which
          // stays open for the next box.
          if ( currentWidth==0 && b.isSeparator() ) continue;
          pl.add(b);  
          currentWidth+=w;
        }
      }
      // The cached rows are appended every time, whether or not they were rebuilt.
      for ( Enumeration e=physicalLines.elements(); e.hasMoreElements(); ) {
        PhysicalLine pl=(PhysicalLine)e.nextElement();
        v.addElement(pl);
      }
    }

  }

  private abstract class Box {

    protected Font font;
    protected Color foreColor, backColor;

    /**
     * Font and colors are copied from the viewer when the box is made, so later changes apply only
     * to boxes appended afterwards.
     */
    Box() {
      font = getFont();
      foreColor=getForeground();
      backColor=getBackground();
    }

    boolean isSeparator() { return false; }
    abstract int width(Graphics g);
    abstract int height(Graphics g);
    abstract void paint(Graphics g,int x,int y,int width,int height);
  }

  private class SpaceBox extends Box {

    private int width;

    /**
     * Fixed-width gap with the font's line height; it is not a separator, so it is kept even at
     * the start of a row.
     */
    SpaceBox(int pixelWidth) { super(); width=pixelWidth; }

    boolean isSeparator() { return false; }

    int width(Graphics g) { return width; }

    int height(Graphics g) {
      FontMetrics fm=g.getFontMetrics(font);
      return fm.getHeight()+VGAP;
    }

    void paint(Graphics g,int x,int y,int width,int height) { }

  }

  private class ImageBox extends Box {

    private Image image;

    ImageBox(Image img) { super(); image=img; }

    int width(Graphics g) { return image.getWidth(null); }

    int height(Graphics g) { return image.getHeight(null); }

    void paint(Graphics g,int x,int y,int width,int height) {
      // Centers the image vertically in the row: with row height 24 and image height 16 it is
      // drawn 4 pixels down.
      g.drawImage(image,x,y+(height-height(g))/2,null);
    }
  }
  
  private class WordBox extends Box {

    private String word;

    WordBox(String wordText) { super(); word=wordText; }

    /**
     * Only single-space words, which appendWords creates for each whitespace character, are
     * dropped at the start of a row.
     */
    boolean isSeparator() { return word.equals(" "); }

    int width(Graphics g) {
      FontMetrics fm=g.getFontMetrics(font);
      return fm.stringWidth(word);
    }

    int height(Graphics g) {
      FontMetrics fm=g.getFontMetrics(font);
      return fm.getHeight()+VGAP;
    }

    void paint(Graphics g,int x,int y,int width,int height) {
      FontMetrics fm=g.getFontMetrics(font);
      g.setFont(font);
      g.setColor(foreColor);
      // Puts the baseline at the bottom of the row less the descent and one pixel, so the VGAP
      // space falls above the text.
      y+=height-fm.getDescent()-1;
      g.drawString(word,x,y);
    }
  }

  /**
   * Rebuilds the flat row list; each logical line rewraps only if its own cached width differs.
   */
  private void createPhysicalLines(Graphics g,int width) {
    physicalLines.removeAllElements();
    for ( Enumeration e=logicalLines.elements(); e.hasMoreElements(); ) {
      LogicalLine ll=(LogicalLine)e.nextElement();
      ll.addPhysicalLinesToVector(physicalLines,g,width);
    }
  }

  /**
   * Draws the rows; as a static class it reaches the viewer's state through the viewer field.
   */
  private static class TextCanvas extends Component {

    private int totalHeight;

    /**
     * Skips the default clear, since paint fills the whole offscreen image before copying it.
     */
    public void update(Graphics g) { paint(g); }

    public void paint(Graphics screen) {
      Dimension size=getSize();
      int height=size.height, width=size.width;
      // The offscreen image is recreated only when the canvas size changes; createImage can return
      // null while the component is not displayable, and then nothing is painted.
      if ( offscreenBuffer==null || !size.equals(offscreenBufferDimensions) ) {
	offscreenBuffer=createImage(width,height);
	offscreenBufferDimensions=size;
      }
      if ( offscreenBuffer==null ) {
        System.err.println("offscreenBuffer==null !");
	return;
      }
      Graphics g=offscreenBuffer.getGraphics();
      if ( g==null ) {
        System.err.println("g==null !");
	return;
      }
      g.setColor(getBackground());
      g.fillRect(0,0,width,height);
      if ( viewer.cachedWidth!=width ) {

        // Re-wrap all lines and scroll to the bottom.
        viewer.cachedWidth=width;
        viewer.createPhysicalLines(g,width);
	totalHeight=0;
        for ( Enumeration e=viewer.physicalLines.elements();
              e.hasMoreElements(); ) {
          PhysicalLine pl=(PhysicalLine)e.nextElement();
	  totalHeight+=pl.height(g);
        }
        // Example: rows totalling 500 pixels in a 200 pixel view start at position 300; content
        // shorter than the view starts at 0.
        viewer.currentPosition=totalHeight-height;
        if ( viewer.currentPosition<0 ) viewer.currentPosition=0;

      }

      // Find the first line visible at the current scroll position.
      int nPhysicalLines=viewer.physicalLines.size();
      int i;
      int y=0;
      // Example with row heights 20, 20, 20 and position 30: row 1 spans 20 to 40, so drawing
      // starts there at y=-10, half hidden. A position past all rows leaves i at the end and draws
      // nothing.
      for ( i=0; i<nPhysicalLines; ++i ) {
        PhysicalLine pl=(PhysicalLine)viewer.physicalLines.elementAt(i);
        int y2=y+pl.lastHeight();
        if ( viewer.currentPosition>=y && viewer.currentPosition<y2 ) {
          y-=viewer.currentPosition;
          break;
        }
        y=y2;
      }
      // Stops once the next row would start below the view.
      for ( ; i<nPhysicalLines && y<height; ++i ) {
        PhysicalLine pl=(PhysicalLine)viewer.physicalLines.elementAt(i);
        int h=pl.lastHeight();
        pl.paint(g,y,h);
        y+=h;
      }

      screen.drawImage(offscreenBuffer,0,0,null);
      g.dispose();

      // Gives the scrollbar the position, the visible height and the total height as its range, so
      // scroll events report pixel offsets.
      viewer.scrollbar.setValues(viewer.currentPosition,height,0,totalHeight);
    }

    /**
     * Page scrolling moves half the canvas height and unit scrolling a tenth of it.
     */
    public void reshape(int x,int y,int width,int height) {
      viewer.scrollbar.setPageIncrement(height/2);
      viewer.scrollbar.setUnitIncrement(height/10);
      super.reshape(x,y,width,height);
    }

    private final TextViewer viewer;
    private Image offscreenBuffer;
    private Dimension offscreenBufferDimensions;

    private TextCanvas(TextViewer viewer) {
      this.viewer=viewer;
      totalHeight=0;
    }

  }

  private TextCanvas text=new TextCanvas(this);

  /**
   * Shows one image with preferred and minimum size equal to the image's own width and height.
   */
  private static class ImgComponent extends Component {

    private Dimension dim;
    private Image img;
    private final TextViewer viewer;

    ImgComponent(TextViewer viewer,Image img) {
      this.viewer=viewer;
      this.img=img;
      dim=new Dimension(img.getWidth(null),img.getHeight(null));
      System.out.println("WIDTH: "+img.getWidth(null)+
                         ", HEIGHT: "+img.getHeight(null));
    }

    public Dimension preferredSize() { return dim; }

    public Dimension minimumSize() { return dim; }

    public void paint(Graphics g) { g.drawImage(img,0,0,null); }

  }

  public TextViewer(Image scrollbarImage,
                    int buttonSize,int cursorSize,int fontSize) {

    scrollbar=new Scrollbar(scrollbarImage,buttonSize,cursorSize);

    setLayout(new BorderLayout());
 
    add(scrollbar,"East");
    add(text,"Center");

    // Goes through the overridden setFont, so this is the font new boxes pick up.
    setFont(new Font("Arial",Font.PLAIN,fontSize));
    setForeground(Color.white);
    setBackground(Color.blue);

    // Appends need a last logical line to exist.
    newline();
  }

  public boolean handleEvent(Event ev) {
    int id=ev.id;
    Object target=ev.target;
    // Only these scroll events from the scrollbar are consumed; the canvas repaints at the new
    // position without rewrapping, as long as cachedWidth is still valid.
    if ( target==scrollbar ) {
      if ( id==Event.SCROLL_LINE_UP || id==Event.SCROLL_LINE_DOWN ||
           id==Event.SCROLL_PAGE_UP || id==Event.SCROLL_PAGE_DOWN ||
           id==Event.SCROLL_ABSOLUTE ) {
        synchronized(this) {
          currentPosition=scrollbar.getValue();
          text.repaint();
        }
        return true;
      }
    }
    return false;
  }

  public synchronized void paint(Graphics g) {
    super.paint(g);
  }

  public synchronized void update(Graphics g) { paint(g); }

  public synchronized void newline() { newline(true); }
  public synchronized void newline(boolean doRepaint) {
    logicalLines.addElement(new LogicalLine());

    // Dropping the oldest line keeps at most HISTORY_LENGTH lines; the -1 width below then makes
    // the canvas rebuild and scroll to the bottom.
    if ( logicalLines.size()>HISTORY_LENGTH )
      logicalLines.removeElementAt(0);

    cachedWidth=-1;
    if ( doRepaint ) text.repaint();
  }

  public synchronized void appendImage(Image i) { appendImage(i,true); }
  /**
   * Adds to the last logical line, which the constructor and clear guarantee exists.
   */
  public synchronized void appendImage(Image i,boolean doRepaint) {
    ( (LogicalLine)logicalLines.elementAt(logicalLines.size()-1) )
      .add(new ImageBox(i));
    cachedWidth=-1;
    if ( doRepaint ) text.repaint();
  }

  public synchronized void appendWord(String word) { appendWord(word,true); }
  public synchronized void appendWord(String word,boolean doRepaint) {
    ( (LogicalLine)logicalLines.elementAt(logicalLines.size()-1) )
      .add(new WordBox(word));
    cachedWidth=-1;
    if ( doRepaint ) text.repaint();
  }

  public synchronized void clear() { clear(true); }
  public synchronized void clear(boolean doRepaint) {
    // The newline that follows is needed, because every append reads the last element and would
    // fail on an empty list.
    logicalLines.removeAllElements();
    cachedWidth=-1;
    newline(doRepaint);
  }

  /**
   * A thin space is a 1-pixel SpaceBox.
   */
  public synchronized void appendThinSpace() { appendSpace(1); }
  public synchronized void appendSpace(int pixel) { appendSpace(pixel,true); }
  public synchronized void appendSpace(int pixel,boolean doRepaint) {
    ( (LogicalLine)logicalLines.elementAt(logicalLines.size()-1) )
      .add(new SpaceBox(pixel));
    cachedWidth=-1;
    if ( doRepaint ) text.repaint();
  }

  public synchronized void appendLine(String line) { appendLine(line,true); }
  public synchronized void appendLine(String line,boolean doRepaint) {
    // Words are added without repainting, so the whole line shows in the single repaint requested
    // by newline.
    appendWords(line,false);
    newline(doRepaint);
  }

  public synchronized void appendWords(String words) { appendWords(words,true); }
  public synchronized void appendWords(String line,boolean doRepaint) {

    int l=line.length();
    for ( int i=0; i<l; ) {
      char c=line.charAt(i);

      // Each CR or LF starts a new logical line, so a CR LF pair between two words leaves an empty
      // logical line that renders as no row.
      if ( c=='\n' || c=='\r' ) {
        ++i;
        newline(false);

      } else if ( Character.isWhitespace(c) ) {
        // Every other whitespace character becomes its own single-space word, so a tab is shown as
        // a space and a run of spaces gives several separators.
        appendWord(" ",false);
        ++i;

      } else {
        // Collects a run of non-whitespace up to the next whitespace or the end, leaving the
        // breaking character for the next pass; "hi there" yields "hi", " ", "there".
        StringBuffer sb=new StringBuffer();
        while ( true ) {
          sb.append(c);
	  if ( ++i==l ) break;
          c=line.charAt(i);
	  if ( Character.isWhitespace(c) ) break;
        }
        appendWord(sb.toString(),false);
      }

    }

    if ( doRepaint ) repaint();
  }

  /**
   * Stores the font in currentFont without calling the Panel version; boxes read it through
   * getFont.
   */
  public void setFont(Font f) { currentFont=f; }
  public Font getFont() { return currentFont; }

}
