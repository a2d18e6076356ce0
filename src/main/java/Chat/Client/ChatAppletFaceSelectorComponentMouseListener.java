/*
 * Turns a press on the face grid into a face index and moves the highlight by drawing directly on
 * the component: the old cell's frame goes black, the new one white.
 */
package Chat.Client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ChatAppletFaceSelectorComponentMouseListener extends MouseAdapter {
    private final ChatApplet.FaceSelectorComponent component;

    ChatAppletFaceSelectorComponentMouseListener(ChatApplet.FaceSelectorComponent faceselectorcomponent) {
        super();
        component = faceselectorcomponent;
    }


	public void mousePressed(MouseEvent e) {
    	int c = e.getX() / 36;
    	int r = e.getY() / 36;
    	// Cells are 36 pixels square: a press at (80, 40) with nFacesCol 4 gives index 1 * 4 + 2 =
    	// 6.
    	int sel = (r * component.applet.nFacesCol) + c;
    	if (sel >= 0 && sel < component.applet.faces.length && sel != component.currentSelection) {
    		Graphics g = component.getGraphics();
    		g.setColor(Color.black);
    		r = component.currentSelection / component.applet.nFacesCol;
    		c = component.currentSelection % component.applet.nFacesCol;
			g.drawRect((c * 36) + 1, (r * 36) + 1, 34, 34);
			component.currentSelection = sel;
    		g.setColor(Color.white);
    		r = component.currentSelection / component.applet.nFacesCol;
    		c = component.currentSelection % component.applet.nFacesCol;
			g.drawRect((c * 36) + 1, (r * 36) + 1, 34, 34);
			g.dispose();
    	}
    }
}
