/*
 * Four JUnit tests on classes in the Chat.Common package, each building its own objects: a
 * CompressedCC crunch and decrunch round trip, the order and uniqueness of users in a Channel, the
 * text a WinClientLogger writes into its first component, and string replacement in
 * GlobalUserInfo.
 */
package Chat.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.TextArea;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

/** Le classi in comune tra applet e server. */
public class CommonTest
{
    @Test
    public void compressedCommandRefusesClassesOutsideItsList()
    {
        final Vector v = new Vector();
        v.addElement("canale");
        v.addElement(new Integer(3));
        assertEquals(v, CompressedCC.decrunch(CompressedCC.crunch(v)));
        // A Date is expected to come back as null, so decrunch has to refuse it rather than
        // rebuild it.
        assertNull(CompressedCC.decrunch(CompressedCC.crunch(new Date())));
    }

    @Test
    public void channelKeepsUsersInOrderWithoutDuplicates()
    {
        final Channel c = new Channel("Piazza");
        c.addUser("luigi");
        c.addUser("Marco");
        c.addUser("anna");
        // "ANNA" differs from "anna" only in case and is expected to be dropped. The expected
        // order puts "Marco" last, which plain String order would put first, so the ordering must
        // ignore case too.
        c.addUser("ANNA");
        assertEquals("[anna, luigi, Marco]", c.clonedUsers().toString());
    }

    @Test
    public void winClientLoggerRecordsEveryLine()
    {
        final WinClientLogger log = new WinClientLogger();
        log.privateMessage("anna", "psst", new Integer(-1), new Integer(0));
        log.message("luigi", "ciao", new Integer(2));
        log.infoMessage("avviso");
        log.errorMessage("errore");
        // The expected text gives each kind of line its prefix: "[pvt] " for private, none for
        // plain messages, "*** " for info and "### " for errors. Every line ends in a newline.
        assertEquals("[pvt] anna: psst\nluigi: ciao\n*** avviso\n### errore\n", ((TextArea)log.getComponent(0)).getText());
        log.dispose();
    }

    @Test
    public void replaceChangesEveryOccurrence()
    {
        final GlobalUserInfo ui = new GlobalUserInfo("anna");
        assertEquals("a--b----c", ui.replace("a+b++c", "+", "--"));
        // Scanning resumes after each match, so the overlapping "abxa" at index 3 is left alone:
        // "x" + "bxa" = "xbxa".
        assertEquals("xbxa", ui.replace("abxabxa", "abxa", "x"));
        // With no occurrence of the pattern, the input comes back unchanged.
        assertEquals("ciao a", ui.replace("ciao a", "ab", "!"));
    }
}
