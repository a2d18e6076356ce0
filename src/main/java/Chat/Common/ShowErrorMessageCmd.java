/*
 * Command that shows its text on the client as an error message.
 */
package Chat.Common;

public class ShowErrorMessageCmd extends ClientCommand {
    private String msg;

    public ShowErrorMessageCmd(String msg_) {
        msg = msg_;
    } 

    public void executeOn(ClientInterface client) {
        client.showErrorMessage(msg);
    }
}
