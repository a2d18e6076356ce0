/*
 * Command telling the client that a user has turned private messages on or off; status goes
 * unchanged to notifyPvtStatus.
 */
package Chat.Common;

/** segnalazione di un cambio di stato (privato abilitato/disabilitato).
 */
public class NotifyPvtStatus extends ClientCommand {
    private static final long serialVersionUID = 1L;
    private String username;
    private boolean status;


    public NotifyPvtStatus(String username_, boolean st) {
	username = username_;
	status = st;
    } 

    public void executeOn(ClientInterface client) {
        client.notifyPvtStatus(username, status);
    }
}
