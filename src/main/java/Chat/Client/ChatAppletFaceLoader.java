/*
 * Thread that waits five seconds and then calls applet.loadFaces(); if the sleep is interrupted,
 * the faces are not loaded.
 */
package Chat.Client;

class ChatAppletFaceLoader extends Thread {
    private final ChatApplet applet;

    ChatAppletFaceLoader(ChatApplet chatapplet) {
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
