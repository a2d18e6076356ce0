package Chat.Client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatAppletFaceSelectorFrameClosure implements ActionListener {
    private final ChatApplet applet;
    private final ChatApplet.FaceSelectorComponent component;
    private final ChatApplet.FaceSelectorFrame frame;

    ChatAppletFaceSelectorFrameClosure(ChatApplet.FaceSelectorFrame faceselectorframe, ChatApplet chatapplet, ChatApplet.FaceSelectorComponent faceselectorcomponent) {
        super();
        frame = faceselectorframe;
        applet = chatapplet;
        component = faceselectorcomponent;
    }


    public void actionPerformed(ActionEvent e) {
    	frame.applet.currentFace = new Integer(component.getSelection());
    	frame.dispose();
    }
}
