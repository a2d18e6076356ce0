package Chat.Client;

class ChatAppletClosure extends Thread {
    private final ChatApplet applet;

    ChatAppletClosure(ChatApplet chatapplet) {
        super();
        applet = chatapplet;
    }


	public void run() {
	    try {
	    	Thread.sleep(5000L);
		    applet.loadFaces();
	    } catch (InterruptedException e) {
	    }
	}
}
