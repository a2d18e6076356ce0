/*
 * AWT list panel with double buffering, whose rows each carry their own text, color and font, with
 * at most one selected row drawn over a solid-color bar. topRow and visibleRows mark the visible
 * window, which paint recomputes and page clamps and mirrors into VBar. Keyboard and mouse input
 * in handleEvent moves the selection through select and posts a LIST_SELECT event with the row
 * index to the parent. Rows starting with "---" are refused unless setSelectChannels(true) was
 * called.
 */
package Chat.Client;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.util.Vector;

public class EnhancedList extends Panel  {
    /**
     * One row: its text, the color used when it is not selected, and the font set before drawing
     * it.
     */
    class DisplayItem {
        String text;
        Color color;
        Font font;

        public DisplayItem(Color color, String text, Font font) {
        	this.text = text;
        	this.color = color;
        	this.font = font;
	    }
    }

    /**
     * page treats these two values as one-screen steps up or down and any other argument as an
     * absolute top row.
     */
    private final static int UP = -1;
    private final static int DOWN = -2;

    public Scrollbar VBar;
    private int vbarWidth;
    private boolean vBarVisible;
    private int topRow;
    private int visibleRows;
    private Image SelectImage;
    private Vector items;
    private Font font;
    private FontMetrics fm;
    private int fontHeight;
    private int fontLeading;
    private int lastDownModifiers;
    private int lastSelected;
    /**
     * Keyboard and drag cursor; arrow and page keys move from here, and a release outside the list
     * restores the selection to it.
     */
    private int lastIndex;
    /**
     * Row under the latest press, -2 after a completed click, which MOUSE_UP then accepts for any
     * row, and -1 after a release outside the list.
     */
    private int lastTempIndex;
    /**
     * Width given to rows and to mouse hits; narrowed by vbarWidth when paint lays out the
     * scrollbar.
     */
    private int lineWidth;
    private Image oBuffer;
    private int myWidth;
    private int myHeight;
    private boolean canSelectChannels;

	public synchronized void deselect() {
		lastSelected = -1;
		repaint();
    }

    public String getItem(int i) {
	    return validIndex(i) ? ((DisplayItem)items.elementAt(i)).text : null;
	}

	private boolean drawBorder = true;
	public void drawBorder(boolean newValue) {
		drawBorder = newValue;
	}
	
	public boolean drawBorder() {
		return drawBorder;
	}

    public void paint(Graphics g) {	
        Dimension myDim = getSize();
        if (oBuffer == null || oBuffer.getWidth(null) != myDim.width || oBuffer.getHeight(null) != myDim.height) {
            if (myDim.width == 0 || myDim.height == 0)
                return;
            oBuffer = createImage(myDim.width, myDim.height);
        }
	
        Graphics myGC = oBuffer.getGraphics();
        Rectangle rectangle = bounds();
        // Row spacing comes from this Graphics font, not from each row's own font, so a larger row
        // font can overlap its neighbours.
        font = g.getFont();
        fm = g.getFontMetrics(font);
        fontHeight = fm.getHeight();
        fontLeading = fm.getLeading();
        // Each row takes fontHeight + leading + 1 pixels inside 4-pixel margins: a 100-pixel panel
        // with height 14 and leading 2 gives (100 - 8) / 17 = 5 rows.
        visibleRows = (rectangle.height - 8) / (fontHeight + fontLeading + 1);
        myGC.clipRect(0, 0, rectangle.width, rectangle.height);
        myGC.setColor(getBackground());
        myGC.fillRect(1, 1, rectangle.width - 2, rectangle.height - 2);
    	if (drawBorder) {
        	myGC.setColor(Color.black);
        	myGC.drawRect(0, 0, rectangle.width - 1, rectangle.height - 1);
        }
        int i = items.size();
        if (i <= visibleRows) {
            topRow = 0;
            lineWidth = rectangle.width;
	    } else {
            if (visibleRows > 0) {
                VBar.reshape(rectangle.width - vbarWidth, 0, vbarWidth, rectangle.height);
                // The last argument is items.size() - visibleRows + 1, e.g. 16 for 20 items in 5
                // rows, one more than the largest topRow page allows.
                VBar.setValues(topRow, 1, 0, items.size() - visibleRows + 1);
                lineWidth = rectangle.width - vbarWidth;
            } else {
                lineWidth = rectangle.width;
            }
            if (!vBarVisible) {
                VBar.show();
                vBarVisible = true;
            }
	    }
        // On the first paint the bar is laid out and shown even when all items fit.
        if (!vBarVisible ) {
        	VBar.reshape(rectangle.width - vbarWidth, 0, vbarWidth, rectangle.height);
	 		VBar.setValues(topRow, 1, 0, items.size() - visibleRows + 1);
            lineWidth = rectangle.width - vbarWidth;
            VBar.show();
            vBarVisible = true;
        }
        int y = 4;
        int j = topRow;
        Font lFont = null;
		for (int l = Math.min(topRow + visibleRows, i); j < l; j++) {
            DisplayItem displayitem = (DisplayItem)items.elementAt(j);
            if (j == lastSelected) {
                myGC.drawImage(SelectImage, 2, y+2, rectangle.width - 7, fontHeight + fontLeading + 1, this);
                myGC.setColor(Color.white);
	        } else
                myGC.setColor(displayitem.color);
            if (lFont != displayitem.font) {
				myGC.setFont(displayitem.font);
				lFont =  displayitem.font;
			}
            myGC.drawString(displayitem.text, 6, y + fontHeight + fontLeading);
            y += fontHeight + fontLeading + 1;
	    }
        g.drawImage(oBuffer, 0, 0, null);
        myGC.setFont(font);
        myGC.dispose();
    }

    public synchronized String getSelectedItem() {
		return lastSelected < 0 ? null : getItem(lastSelected);
    } 
	
    public int getItemCount() {
		return items.size();
    }

    public Dimension minimumSize() {
		return preferredSize();
    }
	
    /**
     * Does nothing for an invalid index or the row already selected; otherwise the old selection
     * is cleared first, so a refused "---" row leaves none selected.
     */
    public synchronized void select(int i) {
		if (validIndex(i) && lastSelected != i) {
            deselect();
            DisplayItem displayitem = (DisplayItem)items.elementAt(i);
            if (!displayitem.text.startsWith("---") || canSelectChannels) {
            	lastSelected = i;
            	repaint();
            }
	    }
    }
	
    /**
     * The Integer index travels as the event argument; the modifiers are those of the last press,
     * not of this event.
     */
    private void notifyParent(Event event, int i) {
		Container container = getParent();
		if (container != null)
			container.postEvent(new Event(this, event.when, Event.LIST_SELECT, event.x, event.y, event.key, lastDownModifiers, new Integer(i))); 
    }

    private boolean isHexDigit(char c) {
        return ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'));
    }
	
    public synchronized void add(String s, Font f, Color color, int index) {
        add(new DisplayItem(color, s, f), index);
    }
	
    public synchronized void add(String s, Font f, int index) {
        add(s, f, getForeground(), index);
    }
	
    public synchronized void add(String s, Font f) {
        add(s, f, getForeground());
    }
	
    public synchronized void add(String s, Font f, Color color) {
        add(new DisplayItem(color, s, f), -1);
    }
	
    /**
     * Inserting keeps the same item selected: with row 3 selected, inserting at 2 moves it to 4,
     * inserting at 5 leaves it on 3. An index above the item count makes insertElementAt throw
     * after the selection was cleared.
     */
    private void add(DisplayItem displayitem, int index) {
        if (index == -1) {
            items.addElement(displayitem);
        } else {
            int id = lastSelected;
            deselect();
            items.insertElementAt(displayitem, index);
            if (index <= id)
            	select(id + 1);
            else
            	select(id);
        }
        VBar.setValues(topRow, 1, 0, items.size() - visibleRows + 1);
        repaint();
    }
	
    /**
     * Removes every row whose text equals s; the index only advances when nothing was removed, so
     * adjacent duplicates are all caught.
     */
    public synchronized void remove(String s) {
		int n = getItemCount();
		for (int a = 0; a < n; ) {
			if (getItem(a).equals(s)) {
				delItem(a);
				n--;
			} else
				a++;
		}
   	}

    /**
     * The selection follows its item: with row 5 selected, deleting row 2 selects row 4.
     * page(topRow) re-clamps the window, and the explicit repaint covers an unchanged topRow.
     */
    public synchronized void delItem(int i) {
		if (validIndex(i)) {
            items.removeElementAt(i);
            if (lastSelected == i)
                deselect();
            else if (i < lastSelected)
            	select(lastSelected - 1);
            page(topRow);
            repaint();
	    }
    }
    /**
     * With rows 17 pixels high, y = 40 gives (40 - 6) / 17 = 2 rows below topRow. Points above y =
     * 6 pick the row before topRow, clamped to 0; points past the last item give -1.
     */
    private int mouseCalcIndex(int y) {
		int j;
		if (y < 6)
            j = topRow - 1;
		else
            j = (y - 6) / (fontHeight + fontLeading + 1) + topRow;
		if(j >= items.size())
            j = -1;
		else if(j < 0)
            j = 0;
		return j;
    }
	
    private boolean validIndex(int i) {
		return i >= 0 && i < items.size();
    }
	
    /**
     * Sets or shifts the keyboard cursor and clamps it into the list; on an empty list it yields
     * -1, which handleEvent treats as no move.
     */
    private int keyCalcIndex(int i, boolean absolute) {
		if (absolute)
            lastIndex = i;
		else
			lastIndex += i;
		if (lastIndex >= items.size())
            lastIndex = items.size() - 1;
		else if (lastIndex < 0)
            lastIndex = 0;
		return lastIndex;
    }
	
    public Dimension preferredSize() {
        return new Dimension(myWidth, myHeight);
    }

    public synchronized void clear() {
        items = new Vector();
        topRow = 0;
        lastDownModifiers = 0;
        lastSelected = -1;
        lastIndex = -1;
        lastTempIndex = -1;
        VBar.setValues(1, 1, 0, 1);
        repaint();
    }
	
    /**
     * Example: 20 items, 5 visible rows, topRow 14: DOWN gives 19, clamped to 15. Scrollbar and
     * screen update only when topRow changes.
     */
    private void page(int i) {
		int j = topRow;
		switch(i) {
		case DOWN: 
            j += visibleRows;
            break;
	
		case UP: 
            j -= visibleRows;
            break;
	
		default:
            j = i;
	    }
		if (j < 0)
			j = 0;
		else
		if (j > items.size() - visibleRows)
			j = items.size() - visibleRows;
		if (topRow != j) {
			topRow = j;
			VBar.setValue(j);
			repaint();
		}
    }
	
    public boolean handleEvent(Event event) {
		int i = -1;
		switch (event.id) {
		case Event.KEY_ACTION:
            // Key actions with any modifier beyond Shift are left to other handlers.
            if (event.modifiers > 1)
                break;
            switch (event.key) {
	
			case Event.HOME:
        		i = keyCalcIndex(0, true);
				page(0);
                break;
	
            case Event.END:
        		i = keyCalcIndex(items.size() - 1, true);
				page(items.size() - 1);
                break;
	
            case Event.PGUP:
        		i = keyCalcIndex(-visibleRows, false);
				page(i);
                break;
	
			case Event.PGDN:
        		i = keyCalcIndex(visibleRows, false);
				page(i);
                break;
	
			case Event.UP:
        		i = keyCalcIndex(-1, false);
				if (i < topRow)
					page(topRow - 1);
                break;
	
			case Event.DOWN:
        		i = keyCalcIndex(1, false);
        		if (i >= topRow + visibleRows)
        			page(topRow + 1);
                break;
	
			default:
                break;
			}
			if (i != -1) {
        		select(i);
        		repaint();
        		notifyParent(event, i);
        		return true;
			}
			break;
	
    	case Event.MOUSE_DOWN:
        	// Presses reported as meta, the right button in this event model, are not consumed, so
        	// containers still see them; the selection still moves.
        	boolean downConsumed = !event.metaDown();
        	lastDownModifiers = event.modifiers;
		    if(event.x > -1 && event.x < lineWidth) {
				i = mouseCalcIndex(event.y);
            	if(i == -1)
            		return downConsumed;
        		if (lastSelected == i) {
        			lastTempIndex = i;	
		        	return downConsumed;
        		}
        		select(i);
        		lastTempIndex = i;
        		repaint();
	        }
			return downConsumed;
	    	
		case Event.MOUSE_UP:
	        boolean upConsumed = !event.metaDown();
	        // A release inside the list completes a click only on the pressed row or after
	        // lastTempIndex -2; only then is lastIndex updated and the parent notified.
	        if(event.x >= 0 && event.x < lineWidth && event.y >= 0 && event.y <= bounds().height) {
	            int j = mouseCalcIndex(event.y);
				if(j != -1 && (lastTempIndex == -2 || j == lastTempIndex)) {
		            	if (lastSelected != j) {
		            		select(j);
		            		repaint();
		            	}
        			lastTempIndex = -2;
					lastIndex = j;
	        		notifyParent(event, j);
		            return upConsumed;
				}
		    	return upConsumed;
	        }
		    // Releasing outside the list moves the selection back to lastIndex.
		    deselect();
        	lastTempIndex = -1;
        	select(lastIndex);
	        return upConsumed;
		    
		case Event.MOUSE_DRAG:
		    if(event.x > -1 && event.x < lineWidth) {
				i = mouseCalcIndex(event.y);
				if(i != -1 && i != lastIndex) {
        			select(i);
	        		lastIndex = i;
    	    		notifyParent(event, i);
				}
		    }
	        break;
	
		case Event.SCROLL_LINE_UP:
			page(VBar.getValue());
	        break;
	
    	case Event.SCROLL_LINE_DOWN:
			page(VBar.getValue());
	        break;
	
	    case Event.SCROLL_PAGE_UP:
			page(UP);
    	    break;
	    	
		case Event.SCROLL_PAGE_DOWN:
			page(DOWN);
	        break;
	    	
		case Event.SCROLL_ABSOLUTE:
			page(VBar.getValue());
			break;
	    }
		return false;
   	}

    /**
     * The selection image starts as one fixed color until setSelectionColor is called; the null
     * layout lets paint position VBar itself.
     */
    public EnhancedList(int w, int h, Image scrollbarImage, int buttonSize, int cursorSize) {
		// scrollbarImage, buttonSize and cursorSize are passed on to the scrollbar
	    
		myWidth = w;
        myHeight = h;
        visibleRows = -1;
        lastSelected = -1;
        lastIndex = -1;
        lastTempIndex = -1;
        items = new Vector();
        int pixels[] = new int[400];
        for (int i = 0; i < pixels.length; i++)
        	pixels[i] = 0xffff0080;
        SelectImage = createImage(new MemoryImageSource(20, 20, pixels, 0, 20));
        setLayout(null);
        setBackground(Color.white);
        VBar = new Scrollbar(scrollbarImage, buttonSize, cursorSize);
		vbarWidth = scrollbarImage.getWidth(null);
        add(VBar);
    }

    /**
     * Takes effect on the next repaint; none is requested here.
     */
    void setSelectionColor(Color selcolor) {
        int pixels[] = new int[400];
        for (int i = 0; i < pixels.length; i++)
        	pixels[i] = selcolor.getRGB();
        SelectImage = createImage(new MemoryImageSource(20, 20, pixels, 0, 20));
   	}

    void setSelectChannels(boolean val) {
        canSelectChannels = val;
   	}

    /**
     * Skips AWT's default clear, since paint covers the whole panel from the buffer.
     */
    public void update(Graphics g) {
		paint(g);
   	}
}
