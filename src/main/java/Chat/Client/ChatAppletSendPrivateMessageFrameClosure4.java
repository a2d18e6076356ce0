package Chat.Client;

class ChatAppletSendPrivateMessageFrameClosure4 implements Runnable {
	private final String msg;
    private final ChatApplet.SendPrivateMessageFrame frame;

    ChatAppletSendPrivateMessageFrameClosure4(ChatApplet.SendPrivateMessageFrame sendprivatemessageframe, String s) {
        super();
        frame = sendprivatemessageframe;
        msg = s;
    }


	public void run() {
	    frame.applet.doPost("Chat.Server.PrivateMessage", frame.applet.username, frame.toUsername, msg, frame.applet.currentFace);
	}
}
