/*
 * Command delivering a public chat message; the sender, the text and the face value go unchanged
 * to the client's showMessage.
 */
package Chat.Common;

public class ShowMessageCmd extends ClientCommand {
    private String user;
    private String msg;
    private Integer face;

    public ShowMessageCmd(String user_, String msg_, Integer face_) {
        user = user_;
        msg = msg_;
        face = face_;
    } 

    public void executeOn(ClientInterface client) {
        client.showMessage(user, msg, face);
    }
}
