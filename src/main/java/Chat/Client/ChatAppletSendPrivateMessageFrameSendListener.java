/*
 * Action handler that calls sendMsg on the frame and only then disposes it, so the message is
 * built while the frame is still intact.
 */
package Chat.Client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatAppletSendPrivateMessageFrameSendListener implements ActionListener {
    private final ChatApplet.SendPrivateMessageFrame frame;

    ChatAppletSendPrivateMessageFrameSendListener(ChatApplet.SendPrivateMessageFrame sendprivatemessageframe) {
        super();
        frame = sendprivatemessageframe;
    }


    public void actionPerformed(ActionEvent e) {
    	frame.sendMsg();
    	frame.dispose();
    }
}
