/*
 * Operations a chat client offers to incoming commands. Each ClientCommand subclass in this
 * package calls exactly one of them from executeOn: for example KillCmd calls killUser, LoginCmd
 * calls addUser and NewUserCmd calls setChannels. CompressedCC forwards to the command it wraps.
 */
package Chat.Common;

import java.util.Hashtable;
import java.util.Vector;

public interface ClientInterface {
    void killUser(String username); 

    void addUser(String username, GlobalUserInfo info);
    
    void removeUser(String username); 

    String username();
    
    void showPrivateMessage(String from, String msg, Integer face, Integer type); 

    void showMessage(String from, String msg, Integer face); 

    void showInfoMessage(String msg);

    void showErrorMessage(String msg);

    void setChannels(Vector vChannels, Hashtable hChannels, Hashtable hUsers, String defaultChannel);

    void newChannel(String channel);

    void selectChannel(String channel);

    void removeChannel(String channel);

    void userJoinedChannel(String user, String channel, String oldChannel);

    void notifyPvtStatus(String username, boolean status);
}
