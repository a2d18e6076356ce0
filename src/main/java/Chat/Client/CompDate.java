/*
 * Constant holder for a build timestamp string and a build number.
 */
package Chat.Client;

public final class CompDate {

    public static final String compDate = "25/05/2007 10:11";
    public static final String build = "155";
}
