/*
 * Thread that shows the users popup menu over the user list at the x and y of the stored event.
 */
package Chat.Client;

import java.awt.Event;

class ChatAppletPopupOpener extends Thread {
    private final Event event;
    private final ChatApplet applet;

    ChatAppletPopupOpener(ChatApplet chatapplet, Event event1) {
        super();
        applet = chatapplet;
        event = event1;
    }


	public void run() {
		applet.lUsersPopup.show(applet.lUsers, event.x, event.y);
	}
}
