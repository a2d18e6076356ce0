package Chat.Client;

class ChatAppletPrivateCommunicationsFrameClosure implements Runnable {
	private final String msg;
    private final ChatApplet.PrivateCommunicationsFrame frame;

    ChatAppletPrivateCommunicationsFrameClosure(ChatApplet.PrivateCommunicationsFrame privatecommunicationsframe, String s) {
        super();
        frame = privatecommunicationsframe;
        msg = s;
    }


	public void run() {
	    frame.applet.doPost("Chat.Server.PrivateMessage", frame.applet.username, frame.otherUser, msg, frame.applet.currentFace);
	}
}
