/*
 * Action handler that closes the face selector frame without touching applet.currentFace, so the
 * earlier choice stays in effect.
 */
package Chat.Client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatAppletFaceSelectorFrameCancelListener implements ActionListener {
    private final ChatApplet.FaceSelectorFrame frame;

    ChatAppletFaceSelectorFrameCancelListener(ChatApplet.FaceSelectorFrame faceselectorframe) {
        super();
        frame = faceselectorframe;
    }


	public void actionPerformed(ActionEvent e) {
		frame.dispose();
    }
}
