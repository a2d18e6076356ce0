/*
 * Action handler that only closes the send-private-message frame; nothing is posted, unlike the
 * send handler, which calls sendMsg first.
 */
package Chat.Client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatAppletSendPrivateMessageFrameCancelListener implements ActionListener {
    private final ChatApplet.SendPrivateMessageFrame frame;

    ChatAppletSendPrivateMessageFrameCancelListener(ChatApplet.SendPrivateMessageFrame sendprivatemessageframe) {
        super();
        frame = sendprivatemessageframe;
    }


    public void actionPerformed(ActionEvent e) {
    	frame.dispose();
    }
}
