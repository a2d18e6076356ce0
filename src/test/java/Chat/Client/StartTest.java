/*
 * Tests startup: the widgets shown after login, and the error texts the applet shows as labels
 * when a parameter, the username, the password or the server is wrong. It also covers redirects to
 * ERROR_URL, users joining and leaving, and logout when the page closes. A failed start is read
 * through AppletHost.labels, which lists the applet's Label texts one per line.
 */
package Chat.Client;

import static Chat.Client.AppletHost.field;
import static Chat.Client.AppletHost.items;
import static Chat.Client.AppletHost.labels;
import static Chat.Client.AppletHost.open;
import static Chat.Client.AppletHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Choice;
import java.awt.Frame;
import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** Avvio, errori di avvio, utenti che arrivano e se ne vanno, uscita dalla pagina. */
public class StartTest extends HostedTest
{
    @Test
    public void loginShowsTheChatScreen() throws Exception
    {
        final AppletHost anna = open(server, "anna");
        final Choice channels = (Choice)field(anna.applet, "cChannels");
        assertTrue(anna.applet.isAncestorOf(channels));
        assertTrue(anna.applet.isAncestorOf(anna.applet.lUsers));
        assertTrue(anna.applet.isAncestorOf(anna.area()));
        assertTrue(anna.applet.isAncestorOf(anna.applet.tfMessage));
        // After login the user is in Piazza, and the list shows only that user.
        assertEquals("Piazza", channels.getSelectedItem());
        assertEquals(3, channels.getItemCount()); // Musica, Piazza, Sport: "-" e` solo la palette
        assertEquals("[anna]", items(anna.applet.lUsers).toString());
        // la grafica viene dal code base: lo sfondo e` grande quanto l'applet
        assertEquals(700, ((Image)field(anna.applet, "backgroundImage")).getWidth(null));
        assertFalse(((Boolean)field(anna.applet, "debugEnabled")).booleanValue()); // il debug e` solo per sampleuser
    }

    @Test
    public void startErrorsShowTheirText() throws Exception
    {
        // Each row gives the parameter to remove, the username to log in with, and the text that
        // must appear among the labels.
        final String [][] cases = {
            // parametro tolto, username, testo mostrato
            { "SCROLLBAR_BUTTON_HEIGHT", "anna", "Manca parametro SCROLLBAR_BUTTON_HEIGHT" },
            { "SCROLLBAR_CURSOR_HEIGHT", "anna", "Manca parametro SCROLLBAR_CURSOR_HEIGHT" },
            { "", "---anna", "Username non valido" },
            { "", " ", "Username vuoto" },
            { "PASSWORD", "anna", "Manca parametro password" },
        };
        for (int i = 0; i < cases.length; i++)
        {
            // Every row uses the password "anna"; only the row's parameter and username vary.
            final AppletHost h = new AppletHost(server.getPort(), cases[i][1], "anna");
            h.params.remove(cases[i][0]);
            h.start();
            // The labels are passed as the failure message, so a mismatch shows what was actually
            // displayed.
            assertTrue(labels(h.applet), labels(h.applet).contains(cases[i][2]));
        }

        final ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The port comes from a ServerSocket that has already been closed, so the connection
        // attempt must fail with the connection error.
        final AppletHost h = new AppletHost(closed.getLocalPort(), "anna", "anna").start();
        assertTrue(labels(h.applet).contains("Impossibile collegarsi al server"));

        // il collegamento riesce ma il login non ha risposta
        final ServerSocket mute = new ServerSocket(0);
        // The peer exchanges object stream headers, reading the applet's header, writing its own
        // and flushing. It then closes without answering the login.
        new Thread(() -> {
            try
            {
                final Socket s = mute.accept();
                new ObjectInputStream(s.getInputStream());
                new ObjectOutputStream(s.getOutputStream()).flush();
                s.close();
            }
            catch (final IOException e) {}
        }).start();
        final AppletHost noAnswer = new AppletHost(server.getPort(), "anna", "anna"); // la grafica dal sostituto
        // Only PORT is redirected. The code base keeps the real server's port, so the graphics
        // still load.
        noAnswer.params.put("PORT", "" + mute.getLocalPort());
        noAnswer.start();
        // Exactly one label, with the connection error.
        assertEquals("Impossibile collegarsi al server\n", labels(noAnswer.applet));

        // all'altro capo non c'e` il server della chat: ogni tentativo fallito chiude il suo socket
        final ServerSocket other = new ServerSocket(0);
        final Vector closedByApplet = new Vector();
        new Thread(() -> {
            try
            {
                // Three connections are accepted. Each receives the bytes "HTTP" and is then read
                // until the applet closes it. A socket is recorded only when end of stream arrives
                // within 2 s, and a timeout skips it.
                for (int i = 0; i < 3; i++)
                {
                    final Socket s = other.accept();
                    s.getOutputStream().write("HTTP".getBytes());
                    s.setSoTimeout(2000);
                    try
                    {
                        while (s.getInputStream().read() != -1);
                        closedByApplet.addElement(s);
                    }
                    catch (final IOException e) {}
                }
            }
            catch (final IOException e) {}
        }).start();
        final AppletHost notChat = new AppletHost(server.getPort(), "anna", "anna");
        notChat.params.put("PORT", "" + other.getLocalPort());
        notChat.start();
        // All three attempts must be closed within waitFor's 15 s.
        waitFor("i tre tentativi chiusi", () -> closedByApplet.size() == 3);
    }

    @Test
    public void missingUsernameAndRefusedLoginGoToTheErrorPage() throws Exception
    {
        // A null user leaves USERNAME absent.
        final AppletHost noUser = new AppletHost(server.getPort(), null, "anna");
        noUser.params.put("ERROR_URL", "http://localhost/errore.html");
        noUser.start();
        assertTrue(labels(noUser.applet).contains("Manca parametro <USERNAME>"));
        // Without a username, the redirect to ERROR_URL is recorded by the time start() returns.
        assertEquals("[http://localhost/errore.html]", noUser.documents.toString());

        final AppletHost refused = new AppletHost(server.getPort(), "luigi", "sbagliata");
        refused.params.put("ERROR_URL", "http://localhost/errore.html");
        refused.start();
        assertEquals("Utente o password non validi\n", labels(refused.applet));
        // A refused login shows its message first and does not redirect yet. The redirect is then
        // awaited, within waitFor's 15 s.
        assertTrue(refused.documents.isEmpty());
        waitFor("la pagina di errore dopo 5 s", () -> refused.documents.contains("http://localhost/errore.html"));
    }

    @Test
    public void usersArriveAndLeave() throws Exception
    {
        final AppletHost anna = open(server, "anna");
        open(server, "luigi");
        final AppletHost giulia = open(server, "Giulia");
        // The expected order of the list once all three users have arrived.
        waitFor("Giulia e luigi, in ordine", () -> items(anna.applet.lUsers).toString().equals("[anna, Giulia, luigi]"));

        // la pagina di Giulia sparisce senza Logout: il server la fa uscire
        ((Socket)field(giulia.applet, "connection")).close();
        waitFor("Giulia uscita", () -> items(anna.applet.lUsers).toString().equals("[anna, luigi]")
                && !((Hashtable)field(anna.applet, "hUsers")).containsKey("Giulia"));
    }

    @Test
    public void leavingThePageLogsOutAndClosesPrivateWindows() throws Exception
    {
        final AppletHost anna = open(server, "anna");
        final AppletHost luigi = open(server, "luigi");
        luigi.applet.doPost("Chat.Server.PrivateMessage", "luigi", "anna", "ciao", new Integer(-1));
        waitFor("la finestra privata di anna", () -> anna.applet.privateCommunicationsFrames.get("luigi") != null);
        final Frame window = (Frame)anna.applet.privateCommunicationsFrames.get("luigi");

        // close() waits for stop() on the event thread, so the window and the table can be checked
        // immediately.
        anna.close();
        assertFalse(window.isDisplayable());
        assertTrue(anna.applet.privateCommunicationsFrames.isEmpty());
        // The other page must see this user leave.
        waitFor("anna uscita", () -> items(luigi.applet.lUsers).toString().equals("[luigi]"));
    }
}
