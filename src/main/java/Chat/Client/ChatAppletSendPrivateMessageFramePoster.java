/*
 * Runnable that posts a Chat.Server.PrivateMessage from the applet's username to frame.toUsername,
 * with the text and the applet's currentFace as it is when run executes.
 */
package Chat.Client;

class ChatAppletSendPrivateMessageFramePoster implements Runnable {
	private final String msg;
    private final ChatApplet.SendPrivateMessageFrame frame;

    ChatAppletSendPrivateMessageFramePoster(ChatApplet.SendPrivateMessageFrame sendprivatemessageframe, String s) {
        super();
        frame = sendprivatemessageframe;
        msg = s;
    }


	public void run() {
	    frame.applet.doPost("Chat.Server.PrivateMessage", frame.applet.username, frame.toUsername, msg, frame.applet.currentFace);
	}
}
