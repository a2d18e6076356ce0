package Chat.Client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatAppletFaceSelectorFrameClosure3 implements ActionListener {
    private final ChatApplet.FaceSelectorFrame frame;

    ChatAppletFaceSelectorFrameClosure3(ChatApplet.FaceSelectorFrame faceselectorframe) {
        super();
        frame = faceselectorframe;
    }


	public void actionPerformed(ActionEvent e) {
		frame.dispose();
    }
}
