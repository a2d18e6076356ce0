/*
 * Serializable pair of a channel name and a second string, pal, both set once in the constructor.
 */
package Chat.Common;

import java.io.Serializable;

public class ChannelDesc implements Serializable {
    public String name;
    public String pal;

    public ChannelDesc(String name_, String pal_) {
        name = name_;
        pal = pal_;
    }
}
