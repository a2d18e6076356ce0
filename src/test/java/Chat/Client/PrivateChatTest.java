/*
 * Tests private messages, the user information link, the moderator's disconnect command and the
 * server restart notice. Each test uses applets logged in through AppletHost against the server
 * that HostedTest starts. Private windows are found in the applet's privateCommunicationsFrames
 * table, keyed by the other user's name, and their text is read from the window's messageArea
 * field.
 */
package Chat.Client;

import static Chat.Client.AppletHost.action;
import static Chat.Client.AppletHost.click;
import static Chat.Client.AppletHost.field;
import static Chat.Client.AppletHost.find;
import static Chat.Client.AppletHost.frame;
import static Chat.Client.AppletHost.items;
import static Chat.Client.AppletHost.open;
import static Chat.Client.AppletHost.shown;
import static Chat.Client.AppletHost.text;
import static Chat.Client.AppletHost.type;
import static Chat.Client.AppletHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Chat.Common.GlobalUserInfo;

import java.awt.TextField;
import java.util.Hashtable;

import org.junit.Test;

/** Messaggi privati, informazioni utente, strumenti del moderatore, avvisi del server. */
public class PrivateChatTest extends HostedTest
{
    private static TextViewer area(final ChatApplet.PrivateCommunicationsFrame f) throws Exception
    {
        // Reads the window's message area by reflection, as AppletHost.area does for the main
        // page.
        return (TextViewer)field(f, "messageArea");
    }

    private static ChatApplet.PrivateCommunicationsFrame privateWindow(final AppletHost h, final String with) throws Exception
    {
        // Polls until the table holds an entry keyed by the other user, then returns that window.
        waitFor("la finestra privata con " + with, () -> h.applet.privateCommunicationsFrames.get(with) != null);
        return (ChatApplet.PrivateCommunicationsFrame)h.applet.privateCommunicationsFrames.get(with);
    }

    @Test
    public void privateMessagesBothWays() throws Exception
    {
        final AppletHost anna = open(server, "anna");
        final AppletHost luigi = open(server, "luigi");
        anna.select("luigi");
        click(anna.part("bSendPrivateMessage"));
        // The send button opens a frame titled after the recipient. Its first TextField is filled
        // in and Enter is simulated.
        type((TextField)find(frame("Messaggio privato per luigi"), TextField.class, null), "ciao luigi");

        final ChatApplet.PrivateCommunicationsFrame atLuigi = privateWindow(luigi, "anna");
        assertEquals("anna: comunicazione privata", atLuigi.getTitle());
        waitFor("il messaggio di anna", () -> text(area(atLuigi)).contains("anna: ciao luigi"));
        type(atLuigi.tfMessage, "ciao anna");
        // This is checked without waiting, so the sender's own line must appear while the action
        // event is handled.
        assertTrue(text(area(atLuigi)).contains("luigi: ciao anna"));

        final ChatApplet.PrivateCommunicationsFrame atAnna = privateWindow(anna, "luigi");
        waitFor("la risposta di luigi", () -> text(area(atAnna)).contains("luigi: ciao anna"));

        // After the recipient's page closes, a further message must produce the server's "###"
        // error in the sender's private window.
        luigi.close();
        type(atAnna.tfMessage, "ci sei?");
        waitFor("l'errore", () -> text(area(atAnna)).contains("### luigi non e` collegato."));
    }

    @Test
    public void privateWindowWaitsWhileTheUserTypes() throws Exception
    {
        final AppletHost anna = open(server, "anna");
        final AppletHost luigi = open(server, "luigi");
        // While the main input field holds unsent text, an incoming private message must not open
        // a window. After clearing the field, the window is expected within waitFor's 15 s.
        luigi.applet.tfMessage.setText("sto scriv");
        anna.applet.doPost("Chat.Server.PrivateMessage", "anna", "luigi", "psst", new Integer(-1));
        Thread.sleep(3000);
        assertNull(luigi.applet.privateCommunicationsFrames.get("anna"));
        luigi.applet.tfMessage.setText("");
        privateWindow(luigi, "anna");
    }

    @Test
    public void privateMessagesOffDisablesTheButtonForOthers() throws Exception
    {
        final AppletHost anna = open(server, "anna");
        final AppletHost luigi = open(server, "luigi");
        // The hUsers table, read by reflection and keyed by user name, shows which users accept
        // private messages.
        final Hashtable annaUsers = (Hashtable)field(anna.applet, "hUsers");

        // The other user toggles the checkbox, and this client waits until its copy of the user's
        // flag turns false.
        click(luigi.part("cbPvtOnOff"));
        waitFor("privati spenti", () -> !((GlobalUserInfo)annaUsers.get("luigi")).getPrivateMsgs());
        anna.select("luigi");
        // While private messages are off, the popup entry is disabled and the button opens no
        // frame. Both are checked immediately.
        assertFalse(anna.menuItem("Messaggio privato").isEnabled());
        click(anna.part("bSendPrivateMessage"));
        assertNull(shown("Messaggio privato per luigi"));

        click(luigi.part("cbPvtOnOff"));
        waitFor("privati accesi", () -> ((GlobalUserInfo)annaUsers.get("luigi")).getPrivateMsgs());
        anna.select("luigi");
        click(anna.part("bSendPrivateMessage"));
        frame("Messaggio privato per luigi");
    }

    @Test
    public void userInformationOpensTheProfile() throws Exception
    {
        final AppletHost anna = open(server, "anna");
        open(server, "luigi");
        anna.select("luigi");
        click(anna.part("bShowInformation"));
        // documents must hold exactly one entry: the profile URL with the user id, followed by the
        // _blank target.
        assertEquals("[http://localhost/utenti/scheda.php?id_utente=105 _blank]", anna.documents.toString());
    }

    @Test
    public void moderatorDisconnectsAUser() throws Exception
    {
        final AppletHost marco = open(server, "Marco");
        // The host is built by hand so that SCONN_URL can be set before start() runs init().
        final AppletHost luigi = new AppletHost(server.getPort(), "luigi", "luigi");
        luigi.params.put("SCONN_URL", "http://localhost/sconnesso.html");
        luigi.start();
        waitFor("luigi da Marco", () -> items(marco.applet.lUsers).contains("luigi"));

        marco.select("luigi");
        // The popup entry's action is delivered directly to the MenuItem.
        action(marco.menuItem("Sconnetti"), "Sconnetti");
        waitFor("luigi disconnesso", () -> text(luigi.area()).contains("*** Sei stato disconnesso dal moderatore."));
        waitFor("luigi uscito", () -> items(marco.applet.lUsers).toString().equals("[Marco]"));
        assertTrue(text(marco.area()).contains("*** luigi e` stato disconnesso."));
        waitFor("la pagina di sconnessione", () -> luigi.documents.contains("http://localhost/sconnesso.html"));
        // A newly opened non-moderator page has no disconnect entry, so menuItem returns null.
        assertNull(open(server, "anna").menuItem("Sconnetti"));
    }

    @Test
    public void disconnectingAChannelHeaderGetsTheServerError() throws Exception
    {
        final AppletHost marco = open(server, "Marco");
        // With cbShowAll on, the list also shows channel header rows such as "--- Piazza ---".
        click(marco.part("cbShowAll"));
        waitFor("le intestazioni", () -> items(marco.applet.lUsers).contains("--- Piazza ---"));
        marco.select("--- Piazza ---");
        // A header row can be selected like a user row. Disconnecting it must return the server's
        // error, not a local one.
        assertEquals("--- Piazza ---", marco.applet.lUsers.getSelectedItem());
        action(marco.menuItem("Sconnetti"), "Sconnetti");
        waitFor("l'errore", () -> text(marco.area()).contains("### --- Piazza --- non e` un utente collegato."));
    }

    @Test
    public void restartBreaksEveryConnection() throws Exception
    {
        final AppletHost marco = open(server, "Marco");
        final AppletHost luigi = open(server, "luigi");
        // A private window is opened first, so the test can check that the communication error
        // also reaches private windows.
        marco.applet.doPost("Chat.Server.PrivateMessage", "Marco", "luigi", "ciao", new Integer(-1));
        final ChatApplet.PrivateCommunicationsFrame atLuigi = privateWindow(luigi, "Marco");

        type(marco.applet.tfMessage, "$$restart");
        // The restart notice is asserted without waiting, so it is written while the typed command
        // is handled.
        assertTrue(text(marco.area()).contains("### Richiesto restart del server"));
        final String lost = "### Errore di comunicazione. Ricarica la pagina per ricollegarti";
        // All three areas must show the lost-connection line: both main pages and the private
        // window.
        waitFor("l'errore per tutti", () -> text(marco.area()).contains(lost) && text(luigi.area()).contains(lost)
                && text(area(atLuigi)).contains(lost));
    }
}
