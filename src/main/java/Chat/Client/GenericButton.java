package Chat.Client;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

/**
 * This class can simulate a simple push button, a checkbox or a radio button,
 * depending on the constructor, and the optional use of a
 * <code>GenericButtonGroup</code>. It is useful when you need to change a button
 * appearance.
 *
 */
class GenericButton extends Canvas {

  /**
   * Constant that indicates that a simple push button has to be created.
   */
  public static final int K_BUTTON = 0;

  /**
   * Constant that indicates that a checkbox has to be created.
   */
  public static final int K_CHECKBOX = 1;

  /**
   * Constant that indicates that a radio button has to be created.
   */
  public static final int K_RADIO = 2;

  private final int kind;

  private static final int S_NORMAL = 0;
  private static final int S_DISABLED = 1;
  private static final int S_HOVERED = 2;
  private static final int S_PRESSED = 3;

  private int status = S_NORMAL;

  private final Image images;

  private final Dimension origDim;
  private Dimension dim;

  private final int nImages;

  private GenericButtonGroup group;

  private final int btWidth;
  private final int btHeight;

  private boolean value;

  /**
   * Creates a simple push button, a checkbox or a radio button, depending on
   * the value of parameter <code>k</code>, using the specified
   * <code>Image</code> object.
   *
   * @param k must be one of K_BUTTON, K_CHECKBOX or K_RADIO.
   * @param images the Image representing the button.
   */
  GenericButton (int k, Image images) {
    this (k, images, null);
  }

  /**
   * Creates a simple push button, a checkbox or a radio button, depending on
   * the value of parameter <code>k</code>, using the specified
   * <code>Image</code> object. If a group is given, the button is
   * added to the specified <code>GenericButtonGroup</code> object.
   *
   * @param k must be one of K_BUTTON, K_CHECKBOX or K_RADIO.
   * @param images the Image representing the button.
   * @param group the <code>GenericButtonGroup</code> the button will be
   *              added to, or null.
   */
  GenericButton (int k, Image images, GenericButtonGroup group) {
    this.kind = k;
    // The image is a vertical strip of equal frames: four for a push button, and eight for a
    // checkbox or radio button, with the second four showing the selected state.
    this.nImages = (k==K_BUTTON) ? 4 : 8;
    this.images = images;
    this.group = group;
    if (group != null)
      group.add (this);

    this.btWidth = images.getWidth (null);
    // Integer division, so the image height should be a multiple of nImages. For example, a
    // 96-pixel checkbox strip gives 12-pixel frames.
    this.btHeight = images.getHeight (null) / nImages;

    origDim = dim = new Dimension (btWidth, btHeight);
    setBackground (null);
    setForeground(Color.black);
  }

  public void reshape (int x, int y, int width, int height) {
    dim = new Dimension (width, height);
    super.reshape (x, y, width, height);
  }

  public Dimension minimumSize() { return preferredSize(); }

  public Dimension preferredSize() { return origDim; }

  public synchronized boolean mouseDown (Event e, int x, int y) {
    if (status != S_DISABLED)
      setStatus (S_PRESSED);
    return true;
  }

  public synchronized boolean mouseExit (Event e, int x, int y) {
    if (status != S_DISABLED)
      setStatus (S_NORMAL);
    return true;
  }

  public synchronized boolean mouseMove (Event e, int x, int y) {
    if (status != S_DISABLED)
      setStatus (S_HOVERED);
    return true;
  }

  public synchronized boolean mouseUp (Event e, int x, int y) {
    if (status != S_DISABLED) {
      // An action fires only when the release follows a press on this button. mouseExit resets the
      // status to normal, so dragging off the button cancels the action.
      if (status == S_PRESSED) {
        if (kind == K_CHECKBOX)
          value = !value;
        // Radio buttons change value only through their group, so a radio button without a group
        // never becomes selected.
        if (group != null && kind == K_RADIO) {
          group.select (this);
        }
        postEvent(new Event(this, Event.ACTION_EVENT, null));
      }
      setStatus (S_HOVERED);
    }
    return true;
  }

  private synchronized void setStatus (int s) {
    // Returning early avoids a repaint and a new cursor on every mouseMove.
    if (s==status)
      return;

    if (s==S_HOVERED)
      setCursor(new Cursor(Cursor.HAND_CURSOR));
    else
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

    status = s;
    repaint();
  }

  public synchronized void paint (Graphics g) {
    // The frame row is the status plus 4 when the value is set. For example, a hovered, checked
    // box draws row 6, starting at 6 * btHeight.
    int sy = (status + ((value) ? 4 : 0)) * btHeight;
    g.drawImage (images, 0, 0, btWidth, btHeight, 0, sy, btWidth, sy+btHeight, null);
  }

  /**
   * Overridden so the default background clear is skipped before the image is drawn.
   */
  public void update (Graphics g) {
    paint (g);
  }

  /**
   * Enables the button.
   */
  public void enable() {
    // Sets the status directly, without the cursor change that setStatus makes.
    status = S_NORMAL;
    repaint();
  }

  /**
   * Disables the button.
   */
  public void disable() {
    status = S_DISABLED;
    repaint();
  }

  /**
   * Gets the value of the checkbox or radio button.
   *
   * @return the value of the checkbox or radio button.
   */
  public boolean getValue() {
    return value;
  }

  /**
   * Sets the value of a checkbox or radio button.
   *
   * @param newValue the new value of the button.
   */
  public void setValue (boolean newValue) {
    if (value == newValue) return;
    value = newValue;
    repaint();
  }
}
