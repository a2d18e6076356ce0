/*
 * Command reporting that a user has moved into a channel; it passes the user, the new channel and
 * the previous channel to userJoinedChannel.
 */
package Chat.Common;

public class NotifyJoinCmd extends ClientCommand {
    private String user;
    private String channel;
    private String oldChannel;

    public NotifyJoinCmd(String user_, String channel_, String oldChannel_) {
        user = user_;
        channel = channel_;
        oldChannel = oldChannel_;
    } 

    public void executeOn(ClientInterface client) {
        client.userJoinedChannel(user, channel, oldChannel);
    }
}
