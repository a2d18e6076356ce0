/*
 * Tests public messages and their limits, channel changes and channel creation, the user list with
 * channel headers, face selection, and per-channel colour palettes. It also checks two drawing
 * behaviours, the scrollbar limit and the list repaint, and the getColor parser. Pages are opened
 * through AppletHost and start in the Piazza channel, with Sport and Musica as the other channels
 * used here.
 */
package Chat.Client;

import static Chat.Client.AppletHost.action;
import static Chat.Client.AppletHost.click;
import static Chat.Client.AppletHost.colorOf;
import static Chat.Client.AppletHost.field;
import static Chat.Client.AppletHost.find;
import static Chat.Client.AppletHost.frame;
import static Chat.Client.AppletHost.items;
import static Chat.Client.AppletHost.open;
import static Chat.Client.AppletHost.shown;
import static Chat.Client.AppletHost.text;
import static Chat.Client.AppletHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** Messaggi pubblici, canali, elenco utenti, facce e colori. */
public class PublicChatTest extends HostedTest
{
    @Test
    public void publicMessageReachesTheChannel() throws Exception
    {
        final AppletHost anna = open(server, "anna");
        final AppletHost luigi = open(server, "luigi");
        final AppletHost paolo = open(server, "Paolo");
        paolo.choose("Sport");
        // Moving one user to Sport is confirmed when another user's Piazza list holds only the two
        // remaining users.
        waitFor("Paolo in Sport", () -> items(anna.applet.lUsers).toString().equals("[anna, luigi]"));

        AppletHost.type(anna.applet.tfMessage, "ciao a tutti");
        assertTrue(text(anna.area()).contains("anna: ciao a tutti"));
        // The text is set on the event thread, and the send button is then clicked instead of
        // pressing Enter.
        EventQueue.invokeAndWait(() -> anna.applet.tfMessage.setText("e col bottone"));
        click(anna.part("bSendMessage"));
        // The trailing "\n" makes each check match a whole line, not a prefix of a longer message.
        waitFor("i due messaggi da luigi", () -> text(luigi.area()).contains("anna: ciao a tutti\n")
                && text(luigi.area()).contains("anna: e col bottone\n"));
        // This is checked only after the Piazza user has received both messages, so the Sport user
        // has had time to receive them too.
        assertFalse(text(paolo.area()).contains("anna"));
    }

    @Test
    public void publicMessageRules() throws Exception
    {
        final AppletHost anna = open(server, "anna");
        final AppletHost luigi = open(server, "luigi");
        // A message made only of spaces must add nothing to the area and must still clear the
        // input field.
        final String empty = text(anna.area());
        AppletHost.type(anna.applet.tfMessage, "   ");
        assertEquals(empty, text(anna.area()));
        assertEquals("", anna.applet.tfMessage.getText());

        final StringBuffer longText = new StringBuffer();
        // Fifty repetitions of "abcde" make a 250-character message.
        while (longText.length() < 250)
            longText.append("abcde");
        AppletHost.type(anna.applet.tfMessage, longText.toString());
        AppletHost.type(anna.applet.tfMessage, "doppio");
        AppletHost.type(anna.applet.tfMessage, "doppio");
        // The sender's own area shows the repeated message twice.
        assertTrue(text(anna.area()).contains("anna: doppio\nanna: doppio"));
        // minTimeBetweenMessages (500 ms): un messaggio subito dopo l'altro aspetta
        final long before = System.currentTimeMillis();
        AppletHost.type(anna.applet.tfMessage, "fine");
        // Sending straight after another message must be delayed. The test accepts 400 ms or more
        // against the 500 ms interval.
        assertTrue(System.currentTimeMillis() - before >= 400);

        waitFor("fine da luigi", () -> text(luigi.area()).contains("anna: fine\n"));
        final String received = text(luigi.area());
        // The receiver sees only the first 200 of the 250 characters, followed by the end of the
        // line.
        assertTrue(received.contains("anna: " + longText.substring(0, 200) + "\n"));
        // split with limit -1 yields two pieces only when the line occurs exactly once, so the
        // duplicate reaches the receiver a single time.
        assertEquals(2, received.split("anna: doppio\n", -1).length);
    }

    @Test
    public void receivedMessageShowsFaceAndVipColour() throws Exception
    {
        final AppletHost anna = open(server, "anna");
        final AppletHost giulia = open(server, "Giulia");
        // Faces load in the background, so the test waits until the faces field is set.
        waitFor("le facce caricate", () -> anna.applet.faces != null);
        // Face 3 is set directly on the sender, without using the selection dialog.
        giulia.applet.currentFace = new Integer(3);
        AppletHost.type(giulia.applet.tfMessage, "sono vip");
        // The face is drawn as an ImageBox, which text() renders as "[img]" before the name.
        waitFor("il messaggio di Giulia", () -> text(anna.area()).contains("[img] Giulia: sono vip"));
        // This sender's name is expected in green, 0x00a000, that is (0, 160, 0).
        assertEquals(new Color(0x00a000), colorOf(anna.area(), "Giulia"));

        // scorrendo in giu` l'area si ferma all'ultima riga, non oltre
        final Scrollbar sb = anna.area().scrollbar();
        EventQueue.invokeAndWait(() -> {
            sb.setValues(140, 100, 0, 250); // posizione, altezza visibile, 0, altezza del testo
            // With a visible height of 100 and a maximum of 250, a request for 170 must stop at
            // 150 (250 - 100), the last value where the visible span still fits.
            sb.setValue(170);
        });
        assertEquals(150, sb.getValue());
    }

    @Test
    public void changingChannelMovesTheUser() throws Exception
    {
        final AppletHost anna = open(server, "anna");
        final AppletHost luigi = open(server, "luigi");
        AppletHost.type(anna.applet.tfMessage, "prima");
        anna.choose("Musica");
        waitFor("anna in Musica", () -> items(anna.applet.lUsers).toString().equals("[anna]")
                && text(anna.area()).trim().length() == 0 && anna.part("cChannels").isEnabled());
        waitFor("anna uscita da Piazza", () -> items(luigi.applet.lUsers).toString().equals("[luigi]"));
        // The expected background of Musica, from the page's parameters.
        assertEquals(new Color(0xfff8ec), anna.area().getBackground());
    }

    @Test
    public void usersOfAllChannelsWithHeaders() throws Exception
    {
        final AppletHost anna = open(server, "anna");
        final AppletHost luigi = open(server, "luigi");
        luigi.choose("Sport");
        waitFor("luigi in Sport", () -> items(anna.applet.lUsers).toString().equals("[anna]"));
        click(anna.part("cbShowAll"));
        // Each channel's header comes before its users, with Piazza listed before Sport.
        waitFor("tutti i canali", () -> items(anna.applet.lUsers).toString().equals("[--- Piazza ---, anna, --- Sport ---, luigi]"));
        open(server, "Paolo");
        // A user who joins later is inserted among the users under their channel's header.
        waitFor("Paolo sotto Piazza", () -> items(anna.applet.lUsers).toString().equals("[--- Piazza ---, anna, Paolo, --- Sport ---, luigi]"));
        click(anna.part("cbShowCurrentChannel"));
        waitFor("il canale corrente", () -> items(anna.applet.lUsers).toString().equals("[anna, Paolo]"));

        // la lista ingrandita dopo il primo disegno si ridisegna tutta
        final BufferedImage shot = new BufferedImage(200, 300, BufferedImage.TYPE_INT_ARGB);
        EventQueue.invokeAndWait(() -> {
            anna.applet.lUsers.paint(shot.getGraphics());
            anna.applet.lUsers.setSize(200, 300);
            // The list is painted at its first size, enlarged to 200 by 300, and painted again
            // into the same image. The pixel at (198, 298) must then carry the list's background
            // colour.
            anna.applet.lUsers.paint(shot.getGraphics());
        });
        assertEquals(anna.applet.lUsers.getBackground().getRGB(), shot.getRGB(198, 298));
    }

    @Test
    public void createdChannelIsJoinedAndRemovedWhenLeft() throws Exception
    {
        final AppletHost anna = open(server, "anna");
        final AppletHost luigi = open(server, "luigi");
        // The two Choices are kept so the test can poll their items.
        final Choice annaChannels = (Choice)anna.part("cChannels");
        final Choice luigiChannels = (Choice)luigi.part("cChannels");

        click(anna.part("bNewChannel"));
        final Frame f = frame("Crea nuovo canale");
        final Button ok = (Button)find(f, Button.class, "Ok");
        EventQueue.invokeAndWait(() -> {
            ((TextField)find(f, TextField.class, null)).setText("Cinema");
            ok.postEvent(new Event(ok, Event.GOT_FOCUS, null)); // il clic da` il fuoco al bottone, poi l'azione
        });
        // Focus alone must not create the channel: the dialog stays open until the Ok action
        // arrives.
        assertTrue(f.isDisplayable());
        action(ok, "Ok");
        waitFor("Cinema per luigi", () -> text(luigi.area()).contains("*** E` stato creato il canale \"Cinema\".")
                && luigiChannels.getItem(0).equals("Cinema"));
        waitFor("anna in Cinema", () -> "Cinema".equals(annaChannels.getSelectedItem())
                && items(anna.applet.lUsers).toString().equals("[anna]"));

        anna.choose("Piazza");
        // Once its last user leaves, the created channel is removed, and both clients are back to
        // 3 channels.
        waitFor("Cinema rimosso", () -> luigiChannels.getItemCount() == 3 && annaChannels.getItemCount() == 3);
        assertFalse(text(anna.area()).contains("###"));

        click(anna.part("bNewChannel"));
        final Frame again = frame("Crea nuovo canale");
        AppletHost.type((TextField)find(again, TextField.class, null), "piazza");
        // The lower-case name is refused, and the error names the channel as already existing.
        waitFor("l'errore", () -> text(anna.area()).contains("### Il canale \"piazza\" esiste gia`."));
    }

    @Test
    public void chooseFace() throws Exception
    {
        final AppletHost anna = open(server, "anna");
        click(anna.part("bModifyFace"));
        assertNull(shown("Selezione icona")); // abilitato solo quando facc-chat.jpg e` caricato
        waitFor("le facce caricate", () -> anna.applet.faces != null);

        click(anna.part("bModifyFace"));
        Frame f = frame("Selezione icona");
        // The point (2 * 36 + 10, 36 + 10) = (82, 46) falls in column 2 of row 1 with 36-pixel
        // cells, so the expected face is nFacesCol * 1 + 2.
        click(find(f, ChatApplet.FaceSelectorComponent.class, null), 2 * 36 + 10, 36 + 10);
        action(find(f, Button.class, "Ok"), "Ok");
        // Ok applies the choice and closes the dialog.
        assertFalse(f.isDisplayable());
        assertEquals(new Integer(anna.applet.nFacesCol + 2), anna.applet.currentFace);

        click(anna.part("bModifyFace"));
        action(find(frame("Selezione icona"), Button.class, "Annulla"), "Annulla");
        // Annulla keeps the face chosen before.
        assertEquals(new Integer(anna.applet.nFacesCol + 2), anna.applet.currentFace);

        click(anna.part("bModifyFace"));
        action(find(frame("Selezione icona"), Button.class, "Nessuna"), "Nessuna");
        // Nessuna clears the face, which is stored as -1.
        assertEquals(new Integer(-1), anna.applet.currentFace);
    }

    @Test
    public void channelPalettes() throws Exception
    {
        // The host is built by hand so that color_Musica can be set before start() runs init().
        final AppletHost anna = new AppletHost(server.getPort(), "anna", "anna");
        anna.params.put("color_Musica", "10,20,30");
        anna.start();
        waitFor("anna collegata", () -> items(anna.applet.lUsers).contains("anna"));
        assertEquals(Color.white, anna.area().getBackground()); // Piazza non ha palette: vale "-"

        anna.choose("Musica");
        waitFor("la palette di Musica", () -> new Color(10, 20, 30).equals(anna.area().getBackground()));
        // The input field takes the same palette background as the message area.
        assertEquals(new Color(10, 20, 30), anna.applet.tfMessage.getBackground());
        // The foreground expected with the custom Musica background.
        assertEquals(new Color(0x202020), anna.area().getForeground());
    }

    @Test
    public void getColorReadsBothNotations()
    {
        final ChatApplet applet = new ChatApplet();
        // A "#rrggbb" value is read as hexadecimal: ff, 80 and 00 give 255, 128 and 0.
        assertEquals(new Color(255, 128, 0), applet.getColor("#ff8000"));
        // Comma-separated values may have spaces around them. The test expects 300 to become 44,
        // that is 300 - 256.
        assertEquals(new Color(44, 20, 5), applet.getColor("300, 20 ,5"));
        // A list with fewer than three numbers gives black.
        assertEquals(Color.black, applet.getColor("1,2"));
        assertEquals(new Color(255, 128, 0), applet.getColor("#ff8000 ")); // uno spazio dopo, come in un parametro
    }
}
