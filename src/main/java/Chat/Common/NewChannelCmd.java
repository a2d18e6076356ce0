/*
 * Command that tells the client a channel with the given name now exists.
 */
package Chat.Common;

public class NewChannelCmd extends ClientCommand {
    private String channel;

    public NewChannelCmd(String channel_) {
        channel = channel_;
    } 

    public void executeOn(ClientInterface client) {
        client.newChannel(channel);
    }
}
