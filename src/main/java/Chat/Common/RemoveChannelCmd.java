/*
 * Command that makes the client drop the named channel when executed.
 */
package Chat.Common;

public class RemoveChannelCmd extends ClientCommand {
        private String channel;

        public RemoveChannelCmd(String channel_) {
                channel = channel_;
        }

        public void executeOn(ClientInterface client) {
                client.removeChannel(channel);
        }
}
