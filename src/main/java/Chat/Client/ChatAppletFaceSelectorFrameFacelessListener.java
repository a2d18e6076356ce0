/*
 * Action handler that stores -1 in applet.currentFace and then closes the face selector frame; the
 * mouse listener only selects indices from 0 up.
 */
package Chat.Client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatAppletFaceSelectorFrameFacelessListener implements ActionListener {
    private final ChatApplet.FaceSelectorFrame frame;

    ChatAppletFaceSelectorFrameFacelessListener(ChatApplet.FaceSelectorFrame faceselectorframe) {
        super();
        frame = faceselectorframe;
    }


    public void actionPerformed(ActionEvent e) {
    	frame.applet.currentFace = new Integer(-1);
    	frame.dispose();
    }
}
