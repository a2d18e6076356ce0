/*
 * Thread that waits five seconds and then has the applet context show applet.errURL; an
 * interrupted sleep just shows it sooner.
 */
package Chat.Client;

class ChatAppletErrorPageOpener extends Thread {
    private final ChatApplet applet;

    ChatAppletErrorPageOpener(ChatApplet chatapplet) {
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
