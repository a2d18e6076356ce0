/*
 * Command carrying a username and its GlobalUserInfo; when executed, it adds that user to the
 * client.
 */
package Chat.Common;

public class LoginCmd extends ClientCommand {
	private String username;
	private GlobalUserInfo uInfo;

	public LoginCmd(String username_, GlobalUserInfo info_) {
		uInfo = info_;
		username = username_;
	}

	public void executeOn(ClientInterface client) {
		client.addUser(username, uInfo);
	}
}
