/*
 * Command that, when executed, asks the client to kill the named user.
 */
package Chat.Common;

public class KillCmd extends ClientCommand {
    private String username;

    public KillCmd(String username_) {
        username = username_;
    } 

    public void executeOn(ClientInterface client) {
        client.killUser(username);
    }
}
