/*
 * Every half second, moves queued private messages into the frame of each sender, unless the main
 * message field or any private frame's field holds text. Held-back messages are forced out after
 * 30 blocked rounds, about 15 seconds. The loop runs while applet.checkQueue still refers to this
 * thread, so pointing checkQueue elsewhere ends it after the current pass.
 */
package Chat.Client;

import java.util.Enumeration;

class ChatAppletQueueChecker extends Thread {
    private final ChatApplet applet;

    ChatAppletQueueChecker(ChatApplet chatapplet) {
        super();
        applet = chatapplet;
    }


    public void run() {
    	applet.checkQueue = this;
    	int uselessIterations = 0;
    	while (applet.checkQueue == this) {
    		boolean canPrint = applet.tfMessage.getText().length() == 0;
			if (canPrint) {
    			Enumeration e = applet.privateCommunicationsFrames.elements();
    			while (e.hasMoreElements())
    				if (((ChatApplet.PrivateCommunicationsFrame)e.nextElement()).tfMessage.getText().length() != 0) {
    					canPrint = false;
    					break;
    				}
    		}
    		// don't hold queued messages back forever while the user is typing
    		if (!canPrint)
    			if (++uselessIterations >= 30)
    				canPrint = true;
    		if (canPrint) {
    			uselessIterations = 0;
    			// Delivery and clearing both happen under the queue's lock, so nothing added by
    			// code holding that lock slips in between.
    			synchronized (applet.messageQueue) {
    				for (Enumeration e = applet.messageQueue.elements(); e.hasMoreElements(); ) {
        				Object m[] = (Object[])e.nextElement();
	    				String from = (String)m[0];
	    				ChatApplet.PrivateCommunicationsFrame f = applet.getPrivateCommunicationsFrame(from);
	    				f.appendMessage(from, (String)m[1], (Integer)m[2], (Integer)m[3]);
    				}
    				applet.messageQueue.removeAllElements();
    			}
    		}
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ie) {
			}
        }
    }
}
