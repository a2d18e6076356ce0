/*
 * Serializable login reply holding a message, a success flag, the user's GlobalUserInfo and two
 * message limits.
 */
package Chat.Common;

import java.io.Serializable;

public class LoginStatus implements Serializable, Cloneable {
    public String msg;
    public boolean loginOk;
    public GlobalUserInfo userInfo;
    public int maxCharsForMessage,minTimeBetweenMessages;

    /**
     * Leaves userInfo null and both limits at 0.
     */
    public LoginStatus(String msg, boolean status) {
        this(msg, status, null, 0, 0);
    }

    /**
     * Mind the order: time sets minTimeBetweenMessages and chars sets maxCharsForMessage.
     */
    public LoginStatus(String msg_, boolean status_, GlobalUserInfo info_, int time, int chars) {
        msg = msg_;
        userInfo = info_;
        loginOk = status_;
        maxCharsForMessage = chars;
        minTimeBetweenMessages = time;
    }
}
