/*
 * Command that removes the named user from the client when executed.
 */
package Chat.Common;

public class LogoutCmd extends ClientCommand {
    private String username;

    public LogoutCmd(String username_) {
        username = username_;
    } 

    public void executeOn(ClientInterface client) {
        client.removeUser(username);
    }
}
