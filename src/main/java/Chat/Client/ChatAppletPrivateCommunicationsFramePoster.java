/*
 * Runnable that posts a Chat.Server.PrivateMessage from the applet's username to the frame's
 * otherUser, with the text and the applet's currentFace as it is when run executes.
 */
package Chat.Client;

class ChatAppletPrivateCommunicationsFramePoster implements Runnable {
	private final String msg;
    private final ChatApplet.PrivateCommunicationsFrame frame;

    ChatAppletPrivateCommunicationsFramePoster(ChatApplet.PrivateCommunicationsFrame privatecommunicationsframe, String s) {
        super();
        frame = privatecommunicationsframe;
        msg = s;
    }


	public void run() {
	    frame.applet.doPost("Chat.Server.PrivateMessage", frame.applet.username, frame.otherUser, msg, frame.applet.currentFace);
	}
}
