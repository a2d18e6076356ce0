/*
 * SOSTITUTO (stand-in) del server della chat, che questo progetto non contiene: non e` il server
 * vero, ma quanto basta perche' l'applet Chat.Client.ChatApplet funzioni davvero.
 * Su una sola porta risponde:
 *  - alle GET/HEAD HTTP con i file di web/ (la pagina chat.jnlp, il jar, la grafica), perche' la
 *    sandbox dell'applet permette connessioni solo all'host e alla porta da cui viene la pagina;
 *  - alle connessioni della chat: ogni richiesta e` il nome del servlet (Chat.Server.Login, ...)
 *    seguito da quattro dati serializzati, la risposta un solo oggetto.
 * Utenti, canali e limiti vengono da un file di dati (stubs/dati-chat.txt).
 * Avvio: java -cp target/classes:target/test-classes Chat.Server.ChatServer [porta] [cartella web] [file dati]
 */
package Chat.Server;

import Chat.Common.Channel;
import Chat.Common.ChannelDesc;
import Chat.Common.CompressedCC;
import Chat.Common.GlobalUserInfo;
import Chat.Common.KillCmd;
import Chat.Common.LoginCmd;
import Chat.Common.LoginInfo;
import Chat.Common.LoginStatus;
import Chat.Common.LogoutCmd;
import Chat.Common.NewChannelCmd;
import Chat.Common.NewUserCmd;
import Chat.Common.NotifyJoinCmd;
import Chat.Common.NotifyPvtStatus;
import Chat.Common.PrivateMessageCmd;
import Chat.Common.RemoveChannelCmd;
import Chat.Common.SelectChannelCmd;
import Chat.Common.ShowErrorMessageCmd;
import Chat.Common.ShowInfoMessageCmd;
import Chat.Common.ShowMessageCmd;
import Chat.Common.ClientCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ChatServer extends Thread
{
    private final ServerSocket serverSocket;
    private final File webDir;
    private final File dataFile;

    // Dal file di dati
    private Hashtable passwords;
    private Hashtable users;        // nome -> GlobalUserInfo
    private Vector vChannels;       // ChannelDesc, compreso "-"
    private Hashtable hChannels;    // nome -> Channel
    private String defaultChannel;
    private int minTimeBetweenMessages;
    private int maxCharsForMessage;

    // Utenti collegati
    private Hashtable queues;       // nome -> Vector di ClientCommand in attesa del Poll
    private Hashtable userChannels; // nome -> canale in cui si trova
    private Vector connections = new Vector();

    public ChatServer(final int port, final File webDir, final File dataFile) throws IOException
    {
        this.webDir = webDir;
        this.dataFile = dataFile;
        load();
        serverSocket = new ServerSocket(port);
        setDaemon(true);
    }

    public static void main(final String [] args) throws IOException
    {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final ChatServer server = new ChatServer(port, new File(args.length > 1 ? args[1] : "web"),
                new File(args.length > 2 ? args[2] : "stubs/dati-chat.txt"));
        System.out.println("Server sostitutivo della chat su http://localhost:" + port + "/chat.jnlp");
        server.run();
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    public void run()
    {
        while (true)
        {
            final Socket s;
            try { s = serverSocket.accept(); } catch (final IOException e) { return; }
            final Thread t = new Thread() {
                public void run()
                {
                    serve(s);
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    private void load() throws IOException
    {
        passwords = new Hashtable();
        users = new Hashtable();
        vChannels = new Vector();
        hChannels = new Hashtable();
        queues = new Hashtable();
        userChannels = new Hashtable();

        final BufferedReader r = new BufferedReader(new FileReader(dataFile));
        String line;
        while ((line = r.readLine()) != null)
        {
            final StringTokenizer st = new StringTokenizer(line);
            if (!st.hasMoreTokens() || line.startsWith("#"))
                continue;
            final String key = st.nextToken();
            if (key.equals("utente"))
            {
                final String name = st.nextToken();
                final GlobalUserInfo ui = new GlobalUserInfo(name);
                passwords.put(name, st.nextToken());
                ui.setModeratore(st.nextToken().equals("1"));
                ui.setVip(st.nextToken().equals("1"));
                ui.setNickBold(st.nextToken().equals("1"));
                ui.setDbId(Integer.parseInt(st.nextToken()));
                users.put(name, ui);
            }
            else if (key.equals("canale"))
            {
                final String name = st.nextToken();
                final boolean persistent = st.nextToken().equals("1");
                vChannels.addElement(new ChannelDesc(name, st.hasMoreTokens() ? st.nextToken() : ""));
                if (!name.equals("-"))
                    hChannels.put(name, new Channel(name, persistent));
            }
            else if (key.equals("default"))
                defaultChannel = st.nextToken();
            else if (key.equals("minTimeBetweenMessages"))
                minTimeBetweenMessages = Integer.parseInt(st.nextToken());
            else if (key.equals("maxCharsForMessage"))
                maxCharsForMessage = Integer.parseInt(st.nextToken());
        }
        r.close();
    }

    //////////////////////////////////////////////////////////////////////////
    // Connessioni: HTTP per i file di web/, oppure la chat.
    //

    private void serve(final Socket s)
    {
        String user = null;
        try
        {
            final PushbackInputStream in = new PushbackInputStream(s.getInputStream());
            final int first = in.read();
            if (first == -1)
                return;
            in.unread(first);
            if (first != 0xAC)
            {
                serveFile(in, s.getOutputStream());
                return;
            }
            connections.addElement(s);
            final ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
            oos.flush();
            final ObjectInputStream ois = new ObjectInputStream(in);
            while (true)
            {
                final String servlet = (String)ois.readObject();
                final Object data1 = ois.readObject();
                final Object data2 = ois.readObject();
                final Object data3 = ois.readObject();
                final Object data4 = ois.readObject();
                final Object answer = post(servlet, data1, data2, data3, data4);
                if (answer instanceof LoginStatus && ((LoginStatus)answer).loginOk)
                    user = ((LoginInfo)data1).username;
                else if (servlet.equals("Chat.Server.Logout"))
                    user = null;
                oos.writeObject(answer);
                oos.flush();
                oos.reset();
            }
        }
        catch (final Exception e)
        {
        }
        finally
        {
            connections.removeElement(s);
            try { s.close(); } catch (final IOException e) {}
            // una connessione chiusa senza Logout fa uscire il suo utente
            if (user != null)
                logout(user);
        }
    }

    private void serveFile(final InputStream in, final OutputStream out) throws IOException
    {
        final BufferedReader r = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
        final StringTokenizer st = new StringTokenizer(r.readLine());
        final String method = st.nextToken();
        String path = st.nextToken();
        String line;
        while ((line = r.readLine()) != null && line.length() > 0)
            ;
        if (path.indexOf('?') != -1)
            path = path.substring(0, path.indexOf('?'));
        final File f = new File(webDir, path);
        if (path.indexOf("..") != -1 || !f.isFile())
        {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
            out.flush();
            return;
        }
        String type = "application/octet-stream";
        if (path.endsWith(".jnlp")) type = "application/x-java-jnlp-file";
        else if (path.endsWith(".jar")) type = "application/java-archive";
        else if (path.endsWith(".gif")) type = "image/gif";
        else if (path.endsWith(".jpg")) type = "image/jpeg";
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + f.length()
                + "\r\nLast-Modified: " + new java.util.Date(f.lastModified()).toGMTString()
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        if (method.equals("GET"))
        {
            final InputStream fin = new FileInputStream(f);
            final byte [] buf = new byte[8192];
            int n;
            while ((n = fin.read(buf)) > 0)
                out.write(buf, 0, n);
            fin.close();
        }
        out.flush();
    }

    //////////////////////////////////////////////////////////////////////////
    // I servlet.
    //

    synchronized Object post(final String servlet, final Object data1, final Object data2, final Object data3, final Object data4)
    {
        if (servlet.equals("Chat.Server.Login"))
            return login((LoginInfo)data1);
        if (servlet.equals("Chat.Server.Poll"))
        {
            final Vector q = (Vector)queues.get(data1);
            if (q == null || q.size() == 0)
                return null;
            queues.put(data1, new Vector());
            return q;
        }
        if (!queues.containsKey(data1))
            return null;
        final String username = (String)data1;
        if (servlet.equals("Chat.Server.JoinChannel"))
        {
            if (hChannels.get(data2) == null)
                queue(username, new NotifyJoinCmd(username, (String)data2, (String)userChannels.get(username)));
            else
                move(username, (String)data2);
        }
        else if (servlet.equals("Chat.Server.SendMessage"))
        {
            final Enumeration e = ((Channel)hChannels.get(userChannels.get(username))).users();
            while (e.hasMoreElements())
            {
                final String u = (String)e.nextElement();
                if (!u.equals(username))
                    queue(u, new ShowMessageCmd(username, (String)data2, (Integer)data3));
            }
        }
        else if (servlet.equals("Chat.Server.PrivateMessage"))
        {
            final String to = (String)data2;
            if (!queues.containsKey(to))
                queue(username, new PrivateMessageCmd(to, to + " non e` collegato.", new Integer(-1), new Integer(2)));
            else if (!((GlobalUserInfo)users.get(to)).getPrivateMsgs())
                queue(username, new PrivateMessageCmd(to, to + " non accetta messaggi privati.", new Integer(-1), new Integer(2)));
            else
                queue(to, new PrivateMessageCmd(username, (String)data3, (Integer)data4, new Integer(0)));
        }
        else if (servlet.equals("Chat.Server.NewChannel"))
            newChannel(username, (String)data2);
        else if (servlet.equals("Chat.Server.SetPrivateMessage"))
        {
            final boolean status = "1".equals(data2);
            ((GlobalUserInfo)users.get(username)).setPrivateMsgs(status);
            queueAll(new NotifyPvtStatus(username, status));
        }
        else if (servlet.equals("Chat.Server.Kill"))
        {
            final String user = (String)data2;
            if (!queues.containsKey(user))
                queue(username, new ShowErrorMessageCmd(user + " non e` un utente collegato."));
            else
            {
                queue(user, new KillCmd(user));
                queue(username, new ShowInfoMessageCmd(user + " e` stato disconnesso."));
            }
        }
        else if (servlet.equals("Chat.Server.Restart"))
            restart();
        else if (servlet.equals("Chat.Server.Logout"))
            logout(username);
        return null;
    }

    private LoginStatus login(final LoginInfo info)
    {
        final GlobalUserInfo ui = (GlobalUserInfo)users.get(info.username);
        if (ui == null || !passwords.get(info.username).equals(info.password))
            return new LoginStatus("Utente o password non validi", false);

        queues.put(info.username, new Vector());
        final Hashtable hUsers = new Hashtable();
        final Enumeration e = queues.keys();
        while (e.hasMoreElements())
        {
            final String u = (String)e.nextElement();
            hUsers.put(u, users.get(u));
            if (!u.equals(info.username))
                queue(u, new LoginCmd(info.username, ui));
        }
        queue(info.username, new CompressedCC(new NewUserCmd(defaultChannel, vChannels, hChannels, hUsers)));
        return new LoginStatus("", true, ui, minTimeBetweenMessages, maxCharsForMessage);
    }

    private synchronized void logout(final String username)
    {
        if (queues.remove(username) == null)
            return;
        move(username, null);
        queueAll(new LogoutCmd(username));
    }

    // Sposta l'utente nel canale indicato; con null esce dalla chat.
    private void move(final String username, final String channel)
    {
        final String old = (String)userChannels.remove(username);
        final Channel c = old == null ? null : (Channel)hChannels.get(old);
        if (c != null)
            c.removeUser(username);
        if (channel != null)
        {
            ((Channel)hChannels.get(channel)).addUser(username);
            userChannels.put(username, channel);
        }
        queueAll(new NotifyJoinCmd(username, channel, old));

        if (c != null && !c.isPersistent() && c.nUsers() == 0)
        {
            hChannels.remove(old);
            for (int i = 0; i < vChannels.size(); i++)
                if (((ChannelDesc)vChannels.elementAt(i)).name.equals(old))
                    vChannels.removeElementAt(i);
            queueAll(new RemoveChannelCmd(old));
        }
    }

    private void newChannel(final String username, final String name)
    {
        final Enumeration e = hChannels.keys();
        while (e.hasMoreElements())
        {
            if (((String)e.nextElement()).equalsIgnoreCase(name))
            {
                queue(username, new ShowErrorMessageCmd("Il canale \"" + name + "\" esiste gia`."));
                return;
            }
        }
        hChannels.put(name, new Channel(name, false));
        vChannels.addElement(new ChannelDesc(name, ""));
        queueAll(new NewChannelCmd(name));
        queue(username, new SelectChannelCmd(name));
    }

    // Chiude tutte le connessioni della chat e riparte dal file di dati.
    private void restart()
    {
        final Enumeration e = ((Vector)connections.clone()).elements();
        while (e.hasMoreElements())
            try { ((Socket)e.nextElement()).close(); } catch (final IOException ioe) {}
        try { load(); } catch (final IOException ioe) { ioe.printStackTrace(); }
    }

    private void queue(final String username, final ClientCommand cmd)
    {
        final Vector q = (Vector)queues.get(username);
        if (q != null)
            q.addElement(cmd);
    }

    private void queueAll(final ClientCommand cmd)
    {
        final Enumeration e = queues.elements();
        while (e.hasMoreElements())
            ((Vector)e.nextElement()).addElement(cmd);
    }
}
