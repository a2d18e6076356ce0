/*
 * Command giving a newly joined client the full channel and user state, handed to setChannels
 * together with the default channel.
 */
package Chat.Common;

import java.util.Hashtable;
import java.util.Vector;

public class NewUserCmd extends ClientCommand {
    private String defaultChannel;
    private Vector vChannels;
    private Hashtable hChannels;
    private Hashtable hUsers;

    /**
     * Vector.clone and Hashtable.clone make shallow copies, so later changes to the caller's
     * collections do not reach this command, though the elements are shared.
     */
    public NewUserCmd(String defaultChannel_, Vector vChannels_, Hashtable hChannels_, Hashtable users_) {
        vChannels = (Vector) vChannels_.clone();
        hChannels = (Hashtable) hChannels_.clone();
        defaultChannel = defaultChannel_;
	hUsers = (Hashtable) users_.clone();
    }

    public void executeOn(ClientInterface client) {
        client.setChannels(vChannels, hChannels, hUsers, defaultChannel);
    }
}
