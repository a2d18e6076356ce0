/*
 * ClientLogger that writes each message as a line of text into a read-only text area in its own
 * window. Each message kind gets its own prefix, and the face and type values are ignored.
 */
package Chat.Common;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.TextArea;

public final class WinClientLogger extends Frame implements ClientLogger {
    private TextArea text;
    private Button copy;

    /**
     * Creating one opens the window at once: pack sizes the frame around the 20-row, 50-column
     * area, and show makes it visible.
     */
    public WinClientLogger() {
        super("Chat Log");
        text = new TextArea(20, 50);
        copy = new Button("Copia tutto il testo");
        setLayout(new BorderLayout());
        text.setBackground(Color.white);
        text.setEditable(false);
        add(text, "Center");
	      pack();
        show();
    }

    public void privateMessage(String from, String msg, Integer face, Integer type) {
        // A private "hi" from "u1" appears as "[pvt] u1: hi"; public messages have no prefix, info
        // lines start with "***" and errors with "###".
        text.append("[pvt] "+from+": "+msg+"\n");
    }
    
    public void message(String from, String msg, Integer face) {
        text.append(from+": "+msg+"\n");
    }

    public void infoMessage(String msg) {
        text.append("*** "+msg+"\n");
    }

    public void errorMessage(String msg) {
        text.append("### "+msg+"\n");
    }

    /**
     * One method serves both ClientLogger.dispose and Frame.dispose, releasing the window.
     */
    public void dispose() {
        super.dispose();
    }


}
