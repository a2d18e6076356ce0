package Chat.Client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatAppletSendPrivateMessageFrameClosure2 implements ActionListener {
    private final ChatApplet.SendPrivateMessageFrame frame;

    ChatAppletSendPrivateMessageFrameClosure2(ChatApplet.SendPrivateMessageFrame sendprivatemessageframe) {
        super();
        frame = sendprivatemessageframe;
    }


    public void actionPerformed(ActionEvent e) {
    	frame.dispose();
    }
}
