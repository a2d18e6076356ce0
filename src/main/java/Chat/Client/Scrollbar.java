/*
 * Draws and drives a vertical scrollbar from a single image strip holding four up-button frames,
 * four down-button frames and then the cursor frames, each chosen by a normal, disabled, hovered
 * or pressed status. Mouse handlers update per-part bit flags and the value, and paint turns flags
 * into frames through statusOf. The value stays within min and max minus visible, and cursorY
 * tracks it proportionally across the track between the two buttons. Value changes from user input
 * post AWT scroll events, while setValue and setValues change it silently. Before the first
 * reshape the size is zero and nothing is drawn.
 */
package Chat.Client;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

class Scrollbar extends Canvas {

    private static final int S_NORMAL = 0;
    private static final int S_DISABLED = 1;
    private static final int S_HOVERED = 2;
    private static final int S_PRESSED = 3;

    /**
     * Bit flags, so a part can be hovered and pressed at once; statusOf maps them to a frame
     * index.
     */
    private static final int F_DISABLED = 1;
    private static final int F_HOVERED = 2;
    private static final int F_PRESSED = 4;

    private final int buttonUpOffset = 0;
    /**
     * Frame offsets inside the strip: the down frames start after four up frames, and the cursor
     * frames after eight button frames.
     */
    private final int buttonDownOffset;
    private final int cursorOffset;

    private int min;
    private int max;
    private int value;
    private int visible;
    private int pageIncrement = 10;
    private int unitIncrement = 1;

    private Dimension preferredSize = new Dimension(20, 20);
    private Dimension dim = new Dimension(0, 0);

    /**
     * Top edge of the cursor in component pixels; both paint and the mouse hit tests read it.
     */
    private int cursorY;

    private boolean dragging;
    private int draggingOffset;

    private final Image images;
    private final int buttonHeight;
    private final int buttonWidth;

    private final int cursorHeight;
    private final int cursorWidth;

    private Color scrollAreaColor;

    private int btUpFlags;
    private int btDownFlags;
    private int cursorFlags;

    /**
     * Disabled wins over pressed, and pressed over hovered, so a part holding F_HOVERED|F_PRESSED
     * shows its pressed frame.
     */
    private int statusOf(int flags) {
        if ((flags & F_DISABLED) == F_DISABLED) return S_DISABLED;
        if ((flags & F_PRESSED) == F_PRESSED) return S_PRESSED;
        if ((flags & F_HOVERED) == F_HOVERED) return S_HOVERED;
        return S_NORMAL;
    }

    Scrollbar(Image images, int buttonSize, int cursorSize) {
        this.images   = images;
        this.buttonHeight = buttonSize;
        this.cursorHeight = cursorSize;

        buttonDownOffset = buttonHeight * 4;
        cursorOffset = buttonHeight * 8;

        buttonWidth = cursorWidth = images.getWidth(null);
        // Preferred height fits both buttons plus one cursor with no free track.
        preferredSize = new Dimension(buttonWidth, buttonHeight * 2 + cursorHeight);

        this.scrollAreaColor = null;
        setBackground(Color.white);
        setForeground(Color.black);
    }

    /** If the scroll area color is not null, the scroll area will be
        filled with the uniform color "sc", else the component's
        background color will be used. */
    public void setScrollAreaColor(Color sc) {
        this.scrollAreaColor = sc;
    }

    public Dimension minimumSize() { return preferredSize(); }

    public Dimension preferredSize() { return preferredSize; }

    /**
     * Values are stored as given, without the clamping that changeValue applies.
     */
    synchronized void setValues(int value, int visible, int min, int max) {
        this.value   = value;
        this.min     = min;
        this.max     = max;
        this.visible = visible;
        calculateCursorY();
        repaint();
    }

    void setPageIncrement(int newIncrement) { pageIncrement = newIncrement; }

    int getPageIncrement() { return pageIncrement; }

    void setUnitIncrement(int newIncrement) { unitIncrement = newIncrement; }

    int getUnitIncrement() { return unitIncrement; }

    /**
     * Skips the background clear, because paint covers the whole area with the buffer.
     */
    public void update(Graphics g) { paint(g); }

    /**
     * Maps value into the track: with height 100, buttons 10, cursor 20, min 0, max 50, visible 10
     * and value 20, the result is 10 + 60*20/40 = 40. It is skipped while dragging so that the
     * cursor stays under the mouse.
     */
    private synchronized void calculateCursorY() {
        if (dragging) return;
        cursorY = buttonHeight;
        // Returns early when the range equals the visible amount, which would otherwise divide by
        // zero.
        if (max == min + visible) return;
        cursorY += ((dim.height - buttonHeight * 2 - cursorHeight) * (value - min)) / (max - min - visible);
    }

    private Color currentForeground;
    public void setForeground(Color c) {
        currentForeground = c;
        super.setForeground(c);
    }

    private Image offScreenBuffer;
    private Dimension offScreenBufferSize;

    public synchronized void paint(Graphics g) {
        if (dim.height==0 || dim.width==0) return;
        // The buffer is recreated only when the size has changed since it was last built.
        if (offScreenBuffer==null || !offScreenBufferSize.equals(dim)) {
            offScreenBuffer = createImage(dim.width, dim.height);
            offScreenBufferSize = dim;

            if (offScreenBuffer == null)
                return;
        }

        Graphics obg = offScreenBuffer.getGraphics();
        if (obg==null) return;

        if (scrollAreaColor != null) {
            obg.setColor(scrollAreaColor);
            // With a custom color, filling starts at x=4 rather than 0.
            obg.fillRect(4, 0, dim.width-4, dim.height);
        } else {
            obg.setColor(getBackground());
            obg.fillRect(0, 0, dim.width, dim.height);
        }

        if (currentForeground != null) {
            obg.setColor(currentForeground);
            obg.drawRect(0, 0, dim.width, dim.height);
        }

        int sy;
        int dy = cursorY;
        int dmax = dim.height - buttonHeight - cursorHeight;

        // Clamps the cursor above the down button and disables that button when the cursor sits at
        // the bottom; plain assignment also clears its hover and pressed bits.
        if (dy >= dmax) {
            dy = dmax;
            btDownFlags = F_DISABLED;
        } else
            btDownFlags &= ~F_DISABLED;

        if (dy <= buttonHeight) {
            dy = buttonHeight;
            btUpFlags = F_DISABLED;
        } else
            btUpFlags &= ~F_DISABLED;

        // When everything is visible, the cursor and the down button are disabled and the cursor
        // is pinned to the top.
        if (max-min <= visible) {
            btDownFlags = F_DISABLED;
            cursorFlags = F_DISABLED;
            dy = buttonHeight;
        } else
            cursorFlags &= ~F_DISABLED;

        sy = cursorOffset + statusOf(cursorFlags) * cursorHeight;
        // Writes the clamped position back, so the hit tests match what is drawn.
        cursorY = dy;
        obg.drawImage(images, 0, dy, cursorWidth, dy+cursorHeight, 0, sy, cursorWidth, sy+cursorHeight, null);

        sy = buttonUpOffset + statusOf(btUpFlags) * buttonHeight;
        // Buttons are drawn after the cursor, so they cover it where the two overlap.
        obg.drawImage(images, 0, 0, buttonWidth, buttonHeight, 0, sy, buttonWidth, sy+buttonHeight, null);

        sy = buttonDownOffset + statusOf(btDownFlags) * buttonHeight;
        dy = dim.height - buttonHeight;
        obg.drawImage(images, 0, dy, buttonWidth, dy+buttonHeight, 0, sy, buttonWidth, sy+buttonHeight, null);

        g.drawImage(offScreenBuffer, 0, 0, null);

        obg.dispose();
    }

    public synchronized boolean mouseDown(Event e, int x, int y) {
        // Refreshes the hover flags first, so the flag checks below see where the mouse is.
        checkMousePosition(x, y);

        if (y >= 0 && y < buttonHeight && (btUpFlags & F_DISABLED)==0) {
            btUpFlags |= F_PRESSED;
            repaint();
        }

        // A click in the track above or below the cursor pages the value; a click on the cursor
        // starts a drag that keeps the grab offset.
        if ((cursorFlags & F_DISABLED)==0)
            if ((y >= buttonHeight) && (y < cursorY)) {
                doPageUp();
            } else if (y >= cursorY && y < cursorY+cursorHeight) {
                startDragging(y-cursorY);
            } else if (y >= cursorY+cursorHeight && y < dim.height - buttonHeight) {
                doPageDown();
            }

        if (y >= dim.height - buttonHeight && y < dim.height && (btDownFlags & F_DISABLED)==0) {
            btDownFlags |= F_PRESSED;
            repaint();
        }

        return true;
    }

    public synchronized boolean mouseDrag (Event evt, int x, int y) {
        checkMousePosition(x, y);
        if ((cursorFlags & F_DISABLED) == 0) {
            // Starts a drag when the mouse is already over the cursor even though no press there
            // began one.
            if ((!dragging) && ((cursorFlags & F_HOVERED) == F_HOVERED))
                startDragging(y-cursorY);

            int newCursorY = y - draggingOffset;

            if ((dragging) && (newCursorY != cursorY)) {
                cursorY = newCursorY;
                // Inverse of calculateCursorY: with the same numbers, a cursorY of 40 gives 0 +
                // 30*40/60 = 20. Passing a delta lets changeValue clamp the result.
                int newValue= min + ((cursorY - buttonHeight) * (max - min - visible)) / (dim.height - 2 * buttonHeight - cursorHeight);
                changeValue(newValue - value, Event.SCROLL_ABSOLUTE);
            }
        }
        return true;
    }

    private void startDragging(int offset) {
        if (dragging) return;

        dragging = true;
        draggingOffset = offset;
        // Assignment replaces any earlier cursor flags with hovered and pressed.
        cursorFlags = F_HOVERED | F_PRESSED;
        repaint();
    }

    private void stopDragging() {
        if (!dragging) return;
        dragging = false;
        cursorFlags &= ~F_PRESSED;
        repaint();
    }

    public boolean mouseEnter(Event evt, int x, int y) {
        checkMousePosition( x, y);
        return true;
    }

    public synchronized boolean mouseExit(Event evt, int x, int y) {
        // Clears pressed on both buttons so that a release outside does not step the value; the
        // cursor keeps its pressed bit, so an active drag continues.
        btUpFlags &= ~(F_HOVERED | F_PRESSED);
        btDownFlags &= ~(F_HOVERED | F_PRESSED);
        cursorFlags &= ~F_HOVERED;
        repaint();
        return true;
    }

    public synchronized boolean mouseMove(Event evt, int x, int y) {
        checkMousePosition(x, y);
        // Motion with no button held means any drag has ended, for example after a release outside
        // the component.
        stopDragging();
        return true;
    }

    /**
     * Sets hover only when a part is neither disabled nor already hovered, which avoids repeated
     * repaints; leaving a button clears its pressed bit too, so pressing and sliding off cancels
     * the step. The x coordinate is ignored and the result is always 0.
     */
    private int checkMousePosition(int x, int y) {
        if (y >= 0 && y < buttonHeight) {
            if ((btUpFlags & (F_DISABLED | F_HOVERED)) == 0 ) {
                btUpFlags |= F_HOVERED;
                repaint();
            }
        } else if ((btUpFlags & F_HOVERED) == F_HOVERED) {
            btUpFlags &= ~(F_HOVERED | F_PRESSED);
            repaint();
        }

        if (y >= dim.height - buttonHeight && y < dim.height) {
            if ((btDownFlags & (F_DISABLED | F_HOVERED)) == 0 ) {
                btDownFlags |= F_HOVERED;
                repaint();
            }
        } else if ((btDownFlags & F_HOVERED) == F_HOVERED) {
            btDownFlags &= ~(F_HOVERED | F_PRESSED);
            repaint();
        }

        if (y >= cursorY && y < cursorY+cursorHeight) {
            if ((cursorFlags & (F_DISABLED | F_HOVERED)) == 0 ) {
                cursorFlags |= F_HOVERED;
                repaint();
            }
        } else if ((cursorFlags & F_HOVERED) == F_HOVERED) {
            cursorFlags &= ~F_HOVERED;
            repaint();
        }
        return 0;
    }

    public synchronized boolean mouseUp(Event evt, int x, int y) {
        // A unit step happens only if the button is still pressed, meaning the mouse was released
        // over it.
        if ((btUpFlags & F_PRESSED)==F_PRESSED) {
            btUpFlags &= ~F_PRESSED;
            doUnitUp();
        }
        if ((btDownFlags & F_PRESSED)==F_PRESSED) {
            btDownFlags &= ~F_PRESSED;
            doUnitDown();
        }
        // Stops the drag before recomputing hover, so the hover test uses the cursor's final
        // position.
        stopDragging();
        checkMousePosition(x, y);
        return true;
    }

    private synchronized void doUnitUp() { changeValue(-unitIncrement, Event.SCROLL_LINE_UP); }

    private synchronized void doUnitDown() { changeValue( unitIncrement, Event.SCROLL_LINE_DOWN); }

    private synchronized void doPageUp() { changeValue(-pageIncrement, Event.SCROLL_PAGE_UP); }

    private synchronized void doPageDown() { changeValue( pageIncrement, Event.SCROLL_PAGE_DOWN); }

    int getValue() { return value; }

    synchronized void setValue(int newValue) {
        changeValue( newValue-value, -1);
    }

    // An event id of -1 changes the value without posting an event.
    private void changeValue(int delta, int event) {
        // Clamps to min first and then to max minus visible: with min 0, max 50 and visible 10, a
        // value of 35 plus 10 gives 45, which becomes 40. The event is posted even when clamping
        // leaves the value unchanged.
        value += delta;
        if (value < min) value = min;
        int m = max-visible;
        if (value > m) value = m;
        calculateCursorY();
        if (event != -1) postEvent(new Event(this, event, null));
        repaint();
    }

    public void reshape(int x, int y, int width, int height) {
        // Records the size that paint and the hit tests use in place of querying the component.
        dim = new Dimension(width, height);
        super.reshape(x, y, width, height);
    }
}
