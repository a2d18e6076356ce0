/*
 * Command that shows its text on the client as an information message.
 */
package Chat.Common;

public class ShowInfoMessageCmd extends ClientCommand {
    private String msg;

    public ShowInfoMessageCmd(String msg_) {
        msg = msg_;
    } 

    public void executeOn(ClientInterface client) {
        client.showInfoMessage(msg);
    }
}
