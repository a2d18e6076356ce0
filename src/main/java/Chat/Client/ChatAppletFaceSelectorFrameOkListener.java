/*
 * Action handler that stores the selector component's getSelection() result in applet.currentFace,
 * which the private-message posters send with each message, and then closes the frame.
 */
package Chat.Client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatAppletFaceSelectorFrameOkListener implements ActionListener {
    private final ChatApplet.FaceSelectorComponent component;
    private final ChatApplet.FaceSelectorFrame frame;

    ChatAppletFaceSelectorFrameOkListener(ChatApplet.FaceSelectorFrame faceselectorframe, ChatApplet.FaceSelectorComponent faceselectorcomponent) {
        super();
        frame = faceselectorframe;
        component = faceselectorcomponent;
    }


    public void actionPerformed(ActionEvent e) {
    	frame.applet.currentFace = new Integer(component.getSelection());
    	frame.dispose();
    }
}
