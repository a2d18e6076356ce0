/*
 * Holds one chat channel: its name, a flag saying whether it is persistent, and its member
 * usernames. addUser keeps the members in case-insensitive alphabetical order and refuses
 * duplicates. Being Serializable, the name, flag and list travel together when the channel is
 * written to an object stream. users() enumerates the live list, while clonedUsers() hands out a
 * separate Vector.
 */
package Chat.Common;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class Channel implements Serializable {
    private String name;
    private boolean persistent;
    /**
     * Usernames stored as Strings; the sorted order only holds if every insertion goes through
     * addUser.
     */
    private Vector users;

    /**
     * Channels built this way are not persistent.
     */
    public Channel(String name_) {
        this(name_, false);
    }
    
    public Channel(String name_, boolean persistent_) {
        users = new Vector();
        name = name_;
        persistent = persistent_;
    }

    /**
     * Walks the sorted list and inserts before the first name that sorts after the new one,
     * ignoring case. Example: with ["alice","Carl"], adding "bob" passes "alice" and stops at
     * "carl" > "bob", giving ["alice","bob","Carl"].
     */
    public void addUser(String user) {
        int size = users.size();
        String lcUsername = user.toLowerCase();

        for (int i = 0; i < size; i++) {
            String u = (String) users.elementAt(i);
            // Because the list is sorted, an equal name is always met before any greater one, so
            // this check sees every possible duplicate; the new name is then dropped.
            if (u.toLowerCase().equals(lcUsername)) {
                // C'è un utente gia' con lo stesso nome...
                System.out.println("addUser: Utente duplicato : " + user);
                return;
            }
            if (u.toLowerCase().compareTo(lcUsername) > 0) {
                users.insertElementAt(user, i);
                return;
            }
        }
        // Reached when the list is empty or every existing name sorts before the new one, so it
        // goes at the end.
        users.addElement(user);
    }
    

    /**
     * Matching uses String.equals, so unlike addUser this is case-sensitive: removing "Bob" leaves
     * "bob" in place. Returns false when nothing matched.
     */
    public boolean removeUser(String user) {
        return users.removeElement(user);
    }

    public int nUsers() {
        return users.size();
    }

    public boolean isPersistent() {
        return persistent;
    }

    public Enumeration users() {
        return users.elements();
    }

    /**
     * Shallow copy: a new Vector sharing the same String elements, so callers can add or remove
     * without changing the channel.
     */
    public Vector clonedUsers() {
        return (Vector) users.clone();
    }

    public String name() {
        return name;
    }
}
