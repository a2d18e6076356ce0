/*
 * Command that makes the client switch to the named channel when executed.
 */
package Chat.Common;

public class SelectChannelCmd extends ClientCommand {
        private String channel;

        public SelectChannelCmd(String channel_) {
                channel = channel_;
        }

        public void executeOn(ClientInterface client) {
                client.selectChannel(channel);
        }
}
