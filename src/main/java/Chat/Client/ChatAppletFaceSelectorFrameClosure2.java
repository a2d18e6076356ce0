package Chat.Client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatAppletFaceSelectorFrameClosure2 implements ActionListener {
    private final ChatApplet applet;
    private final ChatApplet.FaceSelectorFrame frame;

    ChatAppletFaceSelectorFrameClosure2(ChatApplet.FaceSelectorFrame faceselectorframe, ChatApplet chatapplet) {
        super();
        frame = faceselectorframe;
        applet = chatapplet;
    }


    public void actionPerformed(ActionEvent e) {
    	frame.applet.currentFace = new Integer(-1);
    	frame.dispose();
    }
}
