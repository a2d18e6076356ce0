/*
 * Runs a ChatApplet inside a Frame against a local chat server, acting as both its AppletStub and
 * its AppletContext. The constructor reads the parameters from web/chat.jnlp and overrides the
 * port and the credentials; start() attaches the stub and runs init() and start() on the event
 * dispatch thread. close() and closeAll() undo that, and closeAll() also disposes every remaining
 * Frame. The static helpers deliver user actions as AWT events through invokeAndWait, read private
 * fields by reflection to show what the applet displays, and poll conditions with waitFor.
 * showDocument calls are recorded as strings in documents, so tests can assert on them.
 */
package Chat.Client;

import Chat.Server.ChatServer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fa la parte dell'host (javaws): i parametri della pagina web/chat.jnlp, il code base,
 *  showDocument, l'applet in un Frame, init() e start() sul thread degli eventi. */
class AppletHost implements AppletStub, AppletContext
{
    /**
     * Hosts that have been started and not yet closed. It is static, so it is shared by every test
     * in the JVM, and closeAll drains it after each test.
     */
    private static final Vector opened = new Vector();

    /**
     * The applet reads these through getParameter. init() only runs inside start(), so a test may
     * add or remove entries between construction and start().
     */
    final Hashtable params = new Hashtable();
    final Vector documents = new Vector();
    final ChatApplet applet = new ChatApplet();
    private final Frame frame = new Frame("Chat");
    private URL codeBase;

    AppletHost(final int port, final String user, final String password) throws Exception
    {
        // Each match captures the name and the value of one self-closing param tag, and the value
        // may be empty. The file path is relative to the working directory. A name that appears
        // twice keeps its last value, because put replaces it.
        final Matcher m = Pattern.compile("<param name=\"([^\"]+)\" value=\"([^\"]*)\"/>")
                .matcher(new String(Files.readAllBytes(new File("web/chat.jnlp").toPath()), "UTF-8"));
        while (m.find())
            params.put(m.group(1), m.group(2));
        // The port always replaces the value from the file. USERNAME and PASSWORD from the file
        // are always dropped, so a null argument leaves that parameter absent, which the
        // start-error tests rely on.
        params.put("PORT", "" + port);
        params.remove("USERNAME");
        params.remove("PASSWORD");
        if (user != null)
            params.put("USERNAME", user);
        if (password != null)
            params.put("PASSWORD", password);
        codeBase = new URL("http://localhost:" + port + "/");
    }

    /** Un utente collegato, con la schermata della chat pronta. */
    static AppletHost open(final ChatServer server, final String user) throws Exception
    {
        // The password is the lower-cased user name, so "Marco" logs in with "marco". The host
        // counts as logged in once the user appears in their own list, which is awaited for up to
        // 15 s.
        final AppletHost h = new AppletHost(server.getPort(), user, user.toLowerCase()).start();
        waitFor(user + " nella sua lista", () -> items(h.applet.lUsers).contains(user));
        return h;
    }

    AppletHost start() throws Exception
    {
        // The host is registered before init runs, so closeAll still closes a page whose init
        // failed.
        opened.addElement(this);
        applet.setStub(this);
        frame.add(applet);
        frame.setSize(700, 400);
        frame.setVisible(true);
        try
        {
            // invokeAndWait blocks until both init() and start() return on the event thread. An
            // exception thrown inside reaches the catch below wrapped in
            // InvocationTargetException, so start() still returns the host and tests can read the
            // error labels.
            EventQueue.invokeAndWait(() -> { applet.init(); applet.start(); });
        }
        catch (final Exception e)
        {
            e.printStackTrace(); // come l'host, che scrive l'errore e tiene l'applet
        }
        return this;
    }

    /** Chiude la pagina: stop() e via la finestra. */
    void close() throws Exception
    {
        // The host is removed before stop() runs. That way each call from closeAll shrinks the
        // list, even though closeAll always picks element 0.
        opened.removeElement(this);
        // close() waits for stop() on the event thread. Windows that stop() closes are therefore
        // already gone when close() returns.
        EventQueue.invokeAndWait(() -> applet.stop());
        frame.dispose();
    }

    static void closeAll() throws Exception
    {
        while (opened.size() > 0)
            ((AppletHost)opened.elementAt(0)).close();
        // Frame.getFrames also returns frames the applet opened, such as dialogs and private
        // windows. They are all disposed so the next test starts with none shown.
        final Frame [] all = Frame.getFrames();
        for (int i = 0; i < all.length; i++)
            all[i].dispose();
    }

    // Azioni dell'utente, consegnate come le consegna AWT.

    static void type(final java.awt.TextField tf, final String text) throws Exception
    {
        // The text is set and then an ACTION_PERFORMED event is dispatched with the text as its
        // command, like pressing Enter. Listeners run synchronously on the event thread before
        // this method returns.
        EventQueue.invokeAndWait(() -> {
            tf.setText(text);
            tf.dispatchEvent(new ActionEvent(tf, ActionEvent.ACTION_PERFORMED, text));
        });
    }

    static void click(final Component c) throws Exception
    {
        // The point (2, 2) lies just inside the component's top-left corner.
        click(c, 2, 2);
    }

    static void click(final Component c, final int x, final int y) throws Exception
    {
        EventQueue.invokeAndWait(() -> {
            // Only a press and a release with button 1 and click count 1 are dispatched. No
            // MOUSE_CLICKED event follows.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
    }

    static void action(final Object source, final String command) throws Exception
    {
        EventQueue.invokeAndWait(() -> {
            final ActionEvent e = new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command);
            // MenuItem is not a Component, so it needs its own dispatchEvent. Any other source
            // must be a Component, or the cast fails on the event thread.
            if (source instanceof MenuItem)
                ((MenuItem)source).dispatchEvent(e);
            else
                ((Component)source).dispatchEvent(e);
        });
    }

    /** Seleziona una riga della lista utenti, come il clic sulla lista. */
    void select(final String item) throws Exception
    {
        // After waiting up to 15 s for the row, the index is looked up again on the event thread,
        // because the list can change in between.
        waitFor(item + " nella lista", () -> items(applet.lUsers).contains(item));
        EventQueue.invokeAndWait(() -> {
            final int i = items(applet.lUsers).indexOf(item);
            applet.lUsers.select(i);
            // The selection is announced through the old event model: a LIST_SELECT Event carrying
            // the row index is posted to the applet.
            applet.postEvent(new java.awt.Event(applet.lUsers, java.awt.Event.LIST_SELECT, new Integer(i)));
        });
    }

    /** Sceglie un canale, come la scelta fatta con il mouse. */
    void choose(final String channel) throws Exception
    {
        // The Choice is read by reflection on the test thread. The selection and its
        // ITEM_STATE_CHANGED event both run on the event thread.
        final java.awt.Choice c = (java.awt.Choice)field(applet, "cChannels");
        EventQueue.invokeAndWait(() -> {
            c.select(channel);
            c.dispatchEvent(new java.awt.event.ItemEvent(c, java.awt.event.ItemEvent.ITEM_STATE_CHANGED, channel, java.awt.event.ItemEvent.SELECTED));
        });
    }

    Component part(final String name) throws Exception
    {
        return (Component)field(applet, name);
    }

    TextViewer area() throws Exception
    {
        return (TextViewer)field(applet, "messageArea");
    }

    /**
     * Returns the first popup item whose label matches exactly, or null when there is none. Tests
     * use null to check that an entry is absent.
     */
    MenuItem menuItem(final String label)
    {
        for (int i = 0; i < applet.lUsersPopup.getItemCount(); i++)
            if (applet.lUsersPopup.getItem(i).getLabel().equals(label))
                return applet.lUsersPopup.getItem(i);
        return null;
    }

    // Quello che l'utente vede.

    static Vector items(final EnhancedList list)
    {
        // Copies the items in list order at the time of the call. Vector.toString then yields
        // strings such as "[anna, luigi]" for exact comparisons.
        final Vector v = new Vector();
        for (int i = 0; i < list.getItemCount(); i++)
            v.addElement(list.getItem(i));
        return v;
    }

    /** Il testo di un TextViewer, una riga per riga; [img] per un'immagine. */
    static String text(final TextViewer tv) throws Exception
    {
        // Boxes are visited line by line, and the null after each line becomes "\n", so any
        // non-empty result ends with a newline. Box kinds are told apart by simple class name, and
        // any other kind adds nothing.
        final StringBuffer sb = new StringBuffer();
        for (Enumeration b = boxes(tv).elements(); b.hasMoreElements(); )
        {
            final Object box = b.nextElement();
            if (box == null)
                sb.append('\n');
            else if (box.getClass().getSimpleName().equals("WordBox"))
                sb.append(field(box, "word"));
            else if (box.getClass().getSimpleName().equals("ImageBox"))
                sb.append("[img]");
        }
        return sb.toString();
    }

    /** Il colore con cui un TextViewer disegna una parola. */
    static java.awt.Color colorOf(final TextViewer tv, final String word) throws Exception
    {
        for (Enumeration b = boxes(tv).elements(); b.hasMoreElements(); )
        {
            final Object box = b.nextElement();
            // Returns the colour of the first WordBox whose word equals the argument exactly, or
            // null if no box matches.
            if (box != null && box.getClass().getSimpleName().equals("WordBox") && field(box, "word").equals(word))
                return (java.awt.Color)field(box, "foreColor");
        }
        return null;
    }

    // I riquadri delle righe di un TextViewer, null a fine riga.
    private static Vector boxes(final TextViewer tv) throws Exception
    {
        final Vector v = new Vector();
        // The copy is made while holding the viewer's monitor, so code that also synchronizes on
        // the viewer cannot change the lines mid-copy.
        synchronized (tv)
        {
            for (Enumeration l = ((Vector)field(tv, "logicalLines")).elements(); l.hasMoreElements(); )
            {
                // Each logical line's boxes are appended in order, followed by a null marker.
                v.addAll((Vector)field(l.nextElement(), "boxes"));
                v.addElement(null);
            }
        }
        return v;
    }

    static String labels(final Container c)
    {
        final StringBuffer sb = new StringBuffer();
        // Only direct Label children are listed, each followed by a newline. A single label "X"
        // yields "X\n", which some tests compare exactly.
        for (int i = 0; i < c.getComponentCount(); i++)
            if (c.getComponent(i) instanceof Label)
                sb.append(((Label)c.getComponent(i)).getText()).append('\n');
        return sb.toString();
    }

    static Frame frame(final String title) throws Exception
    {
        // After the wait, the frame is looked up again, because the condition only returns a
        // boolean.
        waitFor("la finestra " + title, () -> shown(title) != null);
        return shown(title);
    }

    static Frame shown(final String title)
    {
        final Frame [] all = Frame.getFrames();
        for (int i = 0; i < all.length; i++)
            if (all[i].isDisplayable() && all[i].getTitle().equals(title))
                return all[i];
        return null;
    }

    static Component find(final Container c, final Class type, final String label)
    {
        for (int i = 0; i < c.getComponentCount(); i++)
        {
            final Component k = c.getComponent(i);
            // The search is depth-first, and a component is tested before its children. A label is
            // compared only against a Button's label, so a non-null label never matches a
            // component of any other type.
            if (type.isInstance(k) && (label == null || label.equals(k instanceof java.awt.Button ? ((java.awt.Button)k).getLabel() : null)))
                return k;
            final Component inside = k instanceof Container ? find((Container)k, type, label) : null;
            if (inside != null)
                return inside;
        }
        return null;
    }

    static Object field(final Object o, final String name) throws Exception
    {
        // The search walks up from the object's class through its superclasses and reads the first
        // declared field with that name, private ones included. NoSuchFieldException is rethrown
        // only once the top class has been searched.
        for (Class c = o.getClass(); ; c = c.getSuperclass())
        {
            try
            {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            }
            catch (final NoSuchFieldException e)
            {
                if (c.getSuperclass() == null)
                    throw e;
            }
        }
    }

    static void waitFor(final String what, final Callable<Boolean> condition) throws Exception
    {
        // Conditions are polled every 100 ms on the calling thread with a 15-second deadline. The
        // condition is always evaluated at least once, and a timeout fails the test with an
        // AssertionError naming what was awaited.
        final long end = System.currentTimeMillis() + 15000;
        while (!condition.call().booleanValue())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("atteso: " + what);
            Thread.sleep(100);
        }
    }

    // AppletStub

    public boolean isActive() { return true; }
    /**
     * The document base is the same URL as the code base.
     */
    public URL getDocumentBase() { return codeBase; }
    public URL getCodeBase() { return codeBase; }
    /**
     * Returns null for absent names, which is how the applet sees a parameter a test has removed.
     */
    public String getParameter(final String name) { return (String)params.get(name); }
    public AppletContext getAppletContext() { return this; }
    /**
     * Resize requests are ignored, so the frame stays at 700 by 400.
     */
    public void appletResize(final int width, final int height) {}

    // AppletContext

    public Image getImage(final URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
    /**
     * Audio clips, applet lookup and streams are not supported: these methods return null or an
     * empty enumeration, or do nothing.
     */
    public AudioClip getAudioClip(final URL url) { return null; }
    public Applet getApplet(final String name) { return null; }
    public Enumeration getApplets() { return new Vector().elements(); }
    /**
     * Documents are recorded instead of being opened, so tests can check redirects.
     */
    public void showDocument(final URL url) { documents.addElement(url.toString()); }
    public void showDocument(final URL url, final String target) { documents.addElement(url + " " + target); }
    public void showStatus(final String status) {}
    public void setStream(final String key, final InputStream stream) {}
    public InputStream getStream(final String key) { return null; }
    public Iterator getStreamKeys() { return null; }
}
