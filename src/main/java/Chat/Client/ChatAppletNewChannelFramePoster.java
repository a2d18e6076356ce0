/*
 * Thread that posts a Chat.Server.NewChannel request with the username and channel name, then sets
 * applet.pollDelay to 200 and calls doPoll at once, in that order.
 */
package Chat.Client;

class ChatAppletNewChannelFramePoster extends Thread {
    private final String name;
    private final ChatApplet.NewChannelFrame frame;

    ChatAppletNewChannelFramePoster(ChatApplet.NewChannelFrame newchannelframe, String s) {
        super();
        frame = newchannelframe;
        name = s;
    }


	public void run() {
        frame.applet.doPost("Chat.Server.NewChannel", frame.applet.username, name);

        frame.applet.pollDelay = 200;
        frame.applet.doPoll();
	}
}
