/*
 * Serializable per-user settings sent over the network. It holds flags for private messages, bold
 * nickname, moderator and VIP status, plus a database id. The constructor sets the defaults, and
 * each flag has a plain setter and getter. The two replace methods are general string helpers that
 * do not read or change these fields.
 */
package Chat.Common;

import java.io.Serializable;

/** variabili non persistenti relative all'utente, trasportabili per rete */
public class GlobalUserInfo implements Serializable {
	
    /**
     * Fixed serialVersionUID, so streams stay readable across builds as long as the fields remain
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private boolean canReceivePrivateMsgs;
    private boolean nickBold;
    private String username;
    private int dbId;
    private boolean isModeratore;
    private boolean isVip;

    
    // sostituisce tutte le occorrenze di replace con replaceWith
    public StringBuffer replace(char[] string, char[] replace, char[] replaceWith) {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<string.length; i++) {
            boolean found = false;
            if (string[i] == replace[0]) {
                found = true;
                for (int j=0; j<replace.length; j++) {
                    // A match that would run past the end of string counts as no match.
                    if (i+j >= string.length || string[i+j] != replace[j]) {
                        found = false;
                        break;
                    }
                }
            }
            if (found) {
                sb.append(replaceWith);
                // Skips the remaining matched chars; the loop's own i++ then moves past the last
                // one.
                i+=replace.length-1;
            } else {
                sb.append(string[i]);
            }
        }
        return sb;
    }

    public String replace(String string, String replace, String replaceWith) {
        return replace(string.toCharArray(), replace.toCharArray(), replaceWith.toCharArray()).toString();
    }


    public GlobalUserInfo(String username_) {
        username = username_;
        // Private messages are allowed and every role flag is off until a setter changes them.
        canReceivePrivateMsgs = true;
        // dbId stays -1 until setDbId is called.
        dbId = -1;
        nickBold = false;
        isModeratore = false;
        isVip = false;
    }

    public void setVip(boolean isvip) {
        isVip = isvip;
    }
    
    public void setModeratore(boolean ismod) {
        isModeratore = ismod;
    }


    public void setPrivateMsgs(boolean canrec) {
        canReceivePrivateMsgs = canrec;
    }

    public void setDbId(int id) {
        dbId = id;
    }

    public void setNickBold(boolean isBold) {
        nickBold = isBold;
    }
    public boolean getNickBold() {
        return nickBold;
    }

    public int getDbId() {
        return dbId;
    }

    public boolean getPrivateMsgs() {
        return canReceivePrivateMsgs;
    }

    public boolean getModeratore() {
        return isModeratore;
    }
    
    public boolean getVip() {
        return isVip;
    }
}
