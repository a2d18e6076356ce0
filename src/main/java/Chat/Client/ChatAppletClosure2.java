package Chat.Client;

class ChatAppletClosure2 extends Thread {
    private final ChatApplet applet;

    ChatAppletClosure2(ChatApplet chatapplet) {
        super();
        applet = chatapplet;
    }


	public void run() {
		try {
			Thread.sleep(5000);
		} catch (Exception e) {
		}
		applet.getAppletContext().showDocument(applet.errURL);
	}
}
