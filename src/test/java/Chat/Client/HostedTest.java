package Chat.Client;

import Chat.Server.ChatServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;

/** Ogni test ha un server sostitutivo nuovo; alla fine le sue pagine si chiudono. */
public abstract class HostedTest
{
    protected ChatServer server;

    @Before
    public void startServer() throws Exception
    {
        // Port 0; AppletHost reads the actual port through getPort().
        server = new ChatServer(0, new File("web"), new File("stubs/dati-chat.txt"));
        server.start();
    }

    @After
    public void closePages() throws Exception
    {
        // Closes every applet and window, so no test sees another test's frames.
        AppletHost.closeAll();
    }
}
