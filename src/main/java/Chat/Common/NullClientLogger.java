/*
 * ClientLogger whose methods all do nothing, for places that need a logger but want no output;
 * dispose has nothing to release.
 */
package Chat.Common;

/** ClientLogger che non logga nulla */
public final class NullClientLogger implements ClientLogger {

    public void privateMessage(String from, String msg, Integer face, Integer type) {
    }

    public void message(String from, String msg, Integer face) {
    }

    public void infoMessage(String msg) {
    }

    public void errorMessage(String msg) {
    }

    public void dispose() {
    }
}
