/*
 * Serializable login request with public fields. The constructor fills the name and password,
 * turns channels on and bold off, and leaves ip null.
 */
package Chat.Common;

import java.io.Serializable;

public class LoginInfo implements Serializable {
        public String username;
        public String password;
        public boolean useChannels;
        public String ip;
    public boolean nickBold;

        public LoginInfo(String username_, String password_) {
                username = username_;
                password = password_;
                useChannels = true;
        nickBold = false;
        }
}
