/*
 * Runs the client side of a chat server as an applet. At init it reads applet parameters, loads
 * the skin images and opens one socket with object streams to the code-base host. At start it logs
 * in and launches a Poller thread and a ChatAppletQueueChecker. Every request goes through the
 * synchronized doPost, which writes a service name and four objects and then reads one reply, so
 * requests and replies never overlap on the shared streams. Poll replies are ClientCommand objects
 * that call back into the ClientInterface methods, which update the channel Choice, the user list
 * and the message area while holding the shared lock object.
 */
package Chat.Client;

import Chat.Common.Channel;
import Chat.Common.ChannelDesc;
import Chat.Common.ClientCommand;
import Chat.Common.ClientInterface;
import Chat.Common.GlobalUserInfo;
import Chat.Common.LoginInfo;
import Chat.Common.LoginStatus;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ChatApplet extends Applet implements ClientInterface
{
	/**
	 * The single server socket. It is set by init and left null if all three connection attempts
	 * fail.
	 */
	private Socket connection;
	/**
	 * Created in init right after the socket and before serverOIS. An ObjectInputStream
	 * constructor blocks until it reads the peer's stream header, so the output header has to go
	 * out first.
	 */
	private ObjectOutputStream serverOOS;
	private ObjectInputStream serverOIS;

	/**
	 * doPost sets this to 1 on any exception. doPoll checks it and resets it, so a failure on any
	 * thread is reported at the next poll.
	 */
	private int postFailed = 0;
	private int serverPort = 8080;
	/**
	 * Taken from the "resolution" parameter; loadImages uses it to build the background image
	 * name.
	 */
	private String resolution = "?";

    private Color backColor = new Color(236, 236, 236);
    /**
     * Items are added by role: private message in the constructor, information in init, and kill
     * only for moderators in start.
     */
    PopupMenu lUsersPopup = new PopupMenu();
    private MenuItem miKillUser = new MenuItem("Sconnetti");
    private MenuItem miSendPrivateMessage = new MenuItem("Messaggio privato");
    /**
     * Null until init creates it, so setupUI checks it for null in the channel-header branch.
     */
    private MenuItem miShowInformation;

    // Memorizza i colori di tutti i canali
    private ChatPalette apPalette;
	/**
	 * Set from the login status. Only moderators can send the restart command or a kill request.
	 */
	private boolean isModerator;
	/**
	 * Chooses the user-list mode: every channel with a header line above its users, or only the
	 * channel selected in the Choice.
	 */
	private boolean showAllUsers;
	/**
	 * Seeded from the login status, flipped locally by cbPvtOnOff and sent to the server as "1" or
	 * "0".
	 */
	private boolean allowPrivateMessages = true;
	/**
	 * Guards cChannels, lUsers, hChannels and hUsers. setChannels, selectChannel and the
	 * channel-switch task take the applet monitor before this lock, always in that order.
	 */
	private Object lock = new Object();

	// Polling
	int pollDelay = 500;
	private int maxPollDelay = 900;
	private int pollIncrement = 100;

	/**
	 * Slots are addressed by fixed index elsewhere: 0 message scrollbar, 1 send button, 2 and 3
	 * the list-mode radios, 4 face, 5 new channel, 6 private message, 8 background, 10 user-list
	 * scrollbar, 11 info, 12 to 19 private-frame skin tiles, 20 private scrollbar, 21 private
	 * on/off. Slot 8 is replaced by loadImages, null slots are skipped, and any reordering breaks
	 * every index.
	 */
	private String imageNames [] = {
		"scrollbar.gif",
		"bt_invia.gif",
		"r_canale_corrente.gif",
		"r_mostra_tutti.gif",
		"bt_cambia_icona.gif",
		"bt_crea_canale.gif",
		"bt_msg_privato.gif",
		null,
		"*** background ***",
		null,
		"scrollbar-ut.gif",
		"bt_info_utente.gif",
		"cp1.gif",
		"cp2.gif",
		"cp3.gif",
		"cp4.gif",
		"cp6.gif",
		"cp7.gif",
		"cp8.gif",
		"cp9.gif",
		"scrollbar-pvt.gif",
		"bt_pvtonoff.gif",
	};

	/**
	 * Parallel to imageNames; a null name leaves its slot null.
	 */
	private Image images [] = new Image[imageNames.length];

	/**
	 * Both heights come from required parameters. An unparseable value is only printed and leaves
	 * the height at 0.
	 */
	private int scrollbarButtonHeight;
	private int scrollbarCursorHeight;
	/**
	 * Drawn by paint only after connectionOk becomes true.
	 */
	private Image backgroundImage;

	/**
	 * A null username means not logged in, and start and stop then do nothing. Every failed login
	 * sets it back to null.
	 */
	String username;
	private String password;

    /**
     * Turned on in init by one specific username.
     */
    private boolean debugEnabled = false;

    private Label lbUtenti = new Label("Utenti collegati:");
	/**
	 * Created in init once the scrollbar parameters are known. The show*Message methods
	 * synchronize on it so that style changes and appends from different threads don't interleave.
	 */
	private TextViewer messageArea;
	/**
	 * Replaced by a new field in each start. setupGraphics, run on the first setChannels, places
	 * it in the layout.
	 */
	TextField tfMessage;
    EnhancedList lUsers;

    private GenericButton bSendPrivateMessage;
    private GenericButton bShowInformation;
    private GenericButton bModifyFace;
    private GenericButton bKillUser;
    private GenericButton bSendMessage;

	/**
	 * Holds every channel name except the palette-only "-" entry. It is rebuilt wholesale whenever
	 * channels are added or removed.
	 */
	private Choice cChannels = new Choice();
	private GenericButton bNewChannel;
	/**
	 * Both list-mode radio buttons are built with this group.
	 */
	private GenericButtonGroup cbg = new GenericButtonGroup();
    private GenericButton cbShowAll;
	private GenericButton cbShowCurrentChannel;
    private GenericButton cbPvtOnOff;

	/**
	 * The Poller keeps looping only while this still refers to it. Clearing it in stop, killUser
	 * or after a failed poll ends polling, and makes handleEvent ignore all action events.
	 */
	private Thread poller;
	/**
	 * Cleared together with poller in stop and killUser.
	 */
	Thread checkQueue;

	private URL baseURL;
	/**
	 * Opened when init finds no USERNAME, and passed to initError for login failures.
	 */
	URL errURL = null;
	/**
	 * Shown after this user is disconnected by a moderator.
	 */
	private URL sconnURL = null;

    // Variabili
    private Hashtable hChannels;
    /**
     * Maps username to GlobalUserInfo, which picks each user's font and colour and private-message
     * permission. setChannels replaces it; addUser, removeUser and notifyPvtStatus update it.
     */
    private Hashtable hUsers = new Hashtable();
    /**
     * Each element is an Object[] {from, msg, face, type} added by showPrivateMessage; access is
     * synchronized on the vector itself.
     */
    Vector messageQueue = new Vector();
    private Font fontBig = new Font("Arial", Font.PLAIN, 17);
    private Font fontNormal = new Font("Arial", Font.PLAIN, 12);
    private Font fontBold = new Font("Arial", Font.BOLD, 12);
    private Font fontItalic = new Font("Arial", Font.ITALIC, 12);
    private Font inputFont = new Font("Arial", Font.PLAIN, 12);
    private Font userFontNormal = new Font("Arial", Font.PLAIN, 11);
    private Font userFontBold = new Font("Arial", Font.BOLD, 11);
    private Font userFontItalic = new Font("Arial", Font.ITALIC, 11);
    /**
     * A sheet of 36-pixel square cells. Each face is the inner 32-pixel square of a cell.
     */
    private Image iFaces;
    int nFacesCol;
    private int nFacesRow;
    /**
     * Null until loadFaces finishes successfully, so every reader checks for null first.
     */
    Image [] faces;
    /**
     * A value of -1 means no face. It is sent with every chat message.
     */
    Integer currentFace = new Integer(-1);
    /**
     * A message equal to the previous one is echoed locally but not posted again.
     */
    private String lastMessage = "";

    // Configurazione
    private Color taBackground = getColor("#eeeeee");
    private Color taForeground = getColor("#000000");
    private Color apBackground = getColor("#eeeeee");
    private Color apForeground = getColor("#000000");
    private Color tfBackground = getColor("#eeeeee");
    private Color tfForeground = getColor("#000000");
    private Color utBackground = getColor("#eeeeee");
    private Color utForeground = getColor("#000000");
    private Color fpBackground = getColor("#000000");
    private Color fpForeground = getColor("#ffffff");
    private Color errForeground = getColor("#ff0000");
    private Color infoForeground = getColor("#2020d8");
    private Color myfromForeground = getColor("#5200f7");
    private Color fromForeground = getColor("#0008f7");
    private Color userMessages;
    private Color listChannelsColor = getColor("#eeeeee");
    private Color listSelectionColor = getColor("#000000");
    private Color vipColor = getColor("#00ff00");

    private Color apUsersScrollBar = getColor("#ffff80");
    private Color apMsgScrollBar = getColor("#000080");
    private Color pvMsgScrollbar = getColor("#000080");

	/**
	 * Only the exact parameter value "no" clears it; the value is sent in LoginInfo.
	 */
	private boolean useChannels = true;
	/**
	 * Becomes true on the first setChannels. That triggers setupGraphics once and lets paint draw
	 * the background.
	 */
	private boolean connectionOk = false;
	/**
	 * Defaults that the login status replaces. Longer messages are cut to this many characters.
	 * The minimum gap is in milliseconds, since it is compared with currentTimeMillis.
	 */
	private int maxCharsForMessage = 80;
	private int minTimeBetweenMessages = 30;

	/**
	 * Validation errors found in init are stored here, and start shows them through initError
	 * instead of logging in.
	 */
	private String errMsg = null;
	/**
	 * Value of the CHANNEL parameter. When set, it overrides the default channel sent by the
	 * server in setChannels.
	 */
	private String defChannel = null;
	/**
	 * The channel this user is confirmed to be in, set only when userJoinedChannel reports the
	 * user's own move.
	 */
	private String myChannel;
    /**
     * At most one face selector exists: the frame's constructor stores itself here and its dispose
     * clears it, both under the applet's monitor.
     */
    private FaceSelectorFrame currentFaceSelectorFrame;
    private Image scrollbarImage;
    private Image pvtscrollbarImage;
    private Image listscrollbarImage;

	/**
	 * ChatPalette is an inner class, so it is built here where an enclosing instance exists. Field
	 * initializers have already run, so the colour fields hold their defaults.
	 */
	public ChatApplet(){
		lUsersPopup.add(miSendPrivateMessage);
		add(lUsersPopup);
		apPalette = new ChatPalette();
	}

	/**
	 * One conversation frame per other user, keyed by name. Access goes through
	 * getPrivateCommunicationsFrame, and the frame removes itself when its window is closed.
	 */
	Hashtable privateCommunicationsFrames = new Hashtable();
	private Hashtable sendPrivateMessageFrames = new Hashtable();
	/**
	 * Start time for the rate limit in handleEvent, updated on every send attempt.
	 */
	private long lastSentMsg = System.currentTimeMillis();

	/**
	 * The shorter overloads pad with nulls, so the server always reads a service name and exactly
	 * four payload objects.
	 */
	private Object doPost(final String servlet, final Object data1){
		return doPost(servlet, data1, null, null, null);
	}

	final Object doPost(final String servlet, final Object data1, final Object data2){
		return doPost(servlet, data1, data2, null, null);
	}

	private Object doPost(final String servlet, final Object data1, final Object data2, final Object data3){
		return doPost(servlet, data1, data2, data3, null);
	}

	/**
	 * Synchronized on the applet, so only one request and reply pair is on the stream at a time,
	 * even with the poller and worker tasks posting concurrently. On any exception it sets
	 * postFailed and returns null, so a failure looks like a null reply unless postFailed is
	 * checked.
	 */
	final synchronized Object doPost(final String servlet, final Object data1, final Object data2, final Object data3, final Object data4){
		try {
			serverOOS.writeObject(servlet);
			serverOOS.writeObject(data1);
			serverOOS.writeObject(data2);
			serverOOS.writeObject(data3);
			serverOOS.writeObject(data4);
			serverOOS.flush();
			return serverOIS.readObject();
		}
		catch (Exception e)
		{
			if(debugEnabled) System.out.println("post failed");
			e.printStackTrace();
			postFailed = 1;
		}
		return null;
	}

	/**
	 * An index range into lUsers for one channel's block of users, with low inclusive and high
	 * exclusive. The one-argument form makes an empty range, low equal to high, so orderedAdd
	 * inserts exactly at low.
	 */
	private static class Range
	{
		int low;
		int high;

		Range(final int low_, final int high_){
			low = low_;
			high = high_;
		}

		Range(final int low_)
		{
			this(low_, low_);
		}

		Range(){
			
		}
	}

	/**
	 * Accepts "#rrggbb" (hex after the '#') or "r,g,b" in decimal, each component taken modulo
	 * 256. For example, "#2020d8" becomes 0x2020d8, and "300,10,5" becomes (44,10,5). A lone "#",
	 * or text without exactly three comma-separated parts, gives black. Non-numeric parts make
	 * Integer.parseInt throw NumberFormatException.
	 */
	public final Color getColor(String scol)
	{
		int r = 0;
		int g = 0;
		int b = 0;

		scol = scol.trim();
		final int i = scol.indexOf("#");
		if (i != -1 && i + 1 != scol.length())
			return new Color(Integer.parseInt(scol.substring(i + 1), 16));

		final StringTokenizer st = new StringTokenizer(scol, ",");
		if (st.countTokens() != 3)
			return Color.black;
		r = Integer.parseInt(st.nextToken().trim()) % 256;
		g = Integer.parseInt(st.nextToken().trim()) % 256;
		b = Integer.parseInt(st.nextToken().trim()) % 256;
		return new Color(r, g, b);
	}

    /**
     * Holds per-channel colour lists in arrival order. The entry named "-" is the fallback for
     * channels with no palette of their own.
     */
    class ChatPalette {
        private int defaultPalette = -1;
        private Vector v = new Vector();

		/**
		 * Splits the palette on commas and converts each token with getColor. Because of that
		 * split, each colour must use the "#rrggbb" form, since a bare decimal token becomes
		 * black.
		 */
		class palItem {
			public palItem(final String ch, final String pal)
			{
				final StringTokenizer pst = new StringTokenizer(pal,",",false);
				colors = new Vector();
				channel = ch;
				final int tok = pst.countTokens();
				// configurePalette reads the first 14 entries without checking, so a palette needs
				// at least 14 colours. This warning only prints in debug mode.
				if(tok < 14 && debugEnabled)
					System.out.println("Attenzione palette incompleta canale "+ch+" palette: "+pal);
				for(int num = 0; num < tok; num++)
					colors.addElement(getColor(pst.nextToken()));
			}
			public Vector colors;
			public String channel;
		}


		/**
		 * Entries are only appended, and setPalette takes the first match, so the earliest palette
		 * registered for a name stays in effect.
		 */
		public void addChannel(final String ch, final String pal)
		{
			final palItem thisp = new palItem(ch,pal);
			v.addElement(thisp);
			if(ch.equals("-"))
				defaultPalette = v.indexOf(thisp);
		}

		/**
		 * Applies the first palette whose channel name matches. A "color_<channel>" applet
		 * parameter overrides entries 2 and 4 (message area and input field backgrounds); it
		 * writes into the stored vector, so the override persists. An unknown channel falls back
		 * to "-", and with no "-" entry nothing changes.
		 */
		public void setPalette(final String chan)
		{
			final Enumeration e = v.elements();
			while(e.hasMoreElements()){
				final palItem pl = (palItem)e.nextElement();
				if(chan.equals(pl.channel)){
					final String newcolor = getParameter("color_"+chan);
					if(newcolor != null){
						final Color ncol = getColor(newcolor);
						pl.colors.setElementAt(ncol,2);
						pl.colors.setElementAt(ncol,4);
					}
					configurePalette(pl.colors);
					return;
				}
			}
			if(defaultPalette != -1)
				configurePalette( ((palItem)v.elementAt(defaultPalette)).colors);
		}
	};

	/**
	 * Builds the header line shown above a channel's users, e.g. "--- lobby ---". isChannelString
	 * recognises any item starting with "---", which is why init rejects usernames with that
	 * prefix.
	 */
	private static String toChannelString(final String s)
	{
		return new StringBuffer().append("--- ").append(s).append(" ---").toString();
	}

	private static boolean isChannelString(final String s)
	{
		return s.startsWith("---");
	}

	/**
	 * Maps palette positions to colour fields: 0 to 13 are required, 14 and 15 are the list
	 * colours, 16 is VIP, and 17 to 19 are the scrollbars. It then pushes the colours onto the
	 * components, so it must run after init has created the buttons and viewers and after start
	 * has created tfMessage.
	 */
	private void configurePalette(final Vector pl)
	{
		apBackground = (Color)pl.elementAt(0);
		apForeground = (Color)pl.elementAt(1);
		taBackground = (Color)pl.elementAt(2);
		taForeground = (Color)pl.elementAt(3);
		tfBackground = (Color)pl.elementAt(4);
		tfForeground = (Color)pl.elementAt(5);
		utBackground = (Color)pl.elementAt(6);
		utForeground = (Color)pl.elementAt(7);
		fpBackground = (Color)pl.elementAt(8);
		fpForeground = (Color)pl.elementAt(9);
		errForeground = (Color)pl.elementAt(10);
		infoForeground = (Color)pl.elementAt(11);
		fromForeground = (Color)pl.elementAt(12);
		myfromForeground = (Color)pl.elementAt(13);
		if(pl.size() > 14){
			listChannelsColor = (Color)pl.elementAt(14);
			listSelectionColor = (Color)pl.elementAt(15);
			if(pl.size() > 16)
				vipColor = (Color)pl.elementAt(16);
			if(pl.size() > 17){
				apUsersScrollBar = (Color)pl.elementAt(17);
				apMsgScrollBar = (Color)pl.elementAt(18);
				pvMsgScrollbar = (Color)pl.elementAt(19);
				if(debugEnabled)
				{
					System.out.println("Users Scrollbar: "+pl.elementAt(17));
					System.out.println("Messages Scrollbar: "+pl.elementAt(18));
					System.out.println("PVMessages Scrollbar: "+pl.elementAt(19));
				}
			}
		}

		messageArea.setBackground(taBackground);
		messageArea.setForeground(taForeground);
		final Scrollbar sb = messageArea.scrollbar();
		sb.setBackground(apMsgScrollBar);
		sb.setForeground(null);

		lUsers.VBar.setScrollAreaColor(apUsersScrollBar);
		lUsers.VBar.setForeground(null);

        bSendPrivateMessage.setBackground(backColor);
        bNewChannel.setBackground(backColor);
        if(bKillUser != null)
            bKillUser.setBackground(backColor);
        bSendMessage.setBackground(backColor);
        bModifyFace.setBackground(backColor);
        cbShowCurrentChannel.setBackground(backColor);
        cbShowAll.setBackground(backColor);

        lbUtenti.setBackground(apBackground);
        lbUtenti.setForeground(apForeground);

		tfMessage.setBackground(tfBackground);
        tfMessage.setForeground(tfForeground);
        tfMessage.setFont(inputFont);

        lUsers.setBackground(utBackground);
        lUsers.setForeground(utForeground);
		lUsers.setSelectionColor(listSelectionColor);

		addChannelsComponents();

		// repaint the entire applet, which will again
		// call all other items to repaint
		setVisible(false);
		repaint();
		setVisible(true);
		repaint();

	}

	// Qualora verrano eseguiti paint() dal parente, ridisegno il background
    public void paint(final Graphics g)
    {
		// The background is skipped until connected, so the waiting and error labels added before
		// setupGraphics stay readable.
		if (connectionOk && backgroundImage != null)
			g.drawImage(backgroundImage, 0, 0, null);
		super.paint(g);
    }

    //////////////////////////////////////////////////////////////////////////
    // FaceSelector.
    //

    static class FaceSelectorComponent extends Component
	{
        private Dimension preferredDim;
        int currentSelection;
		final ChatApplet applet;

        FaceSelectorComponent(final ChatApplet applet)
        {
			this.applet = applet;
            // Reads the sheet size, so it needs iFaces loaded; the face button is enabled only
            // after loadFaces succeeds.
            preferredDim = new Dimension(applet.iFaces.getWidth(null), applet.iFaces.getHeight(null));
			final int f = applet.currentFace.intValue();
			// A current face of -1 (none) starts the highlight on face 0.
			currentSelection = f >= 0 ? f : 0;
			addMouseListener(new ChatAppletFaceSelectorComponentMouseListener(this));
        }

        public int getSelection()
        {
            return currentSelection;
        }

        public Dimension preferredSize()
        {
            return preferredDim;
        }

        public Dimension minimumSize()
        {
            return preferredDim;
        }

        /**
         * Paints directly without the default update, which would clear the area first and
         * flicker.
         */
        public void update(final Graphics g)
        {
            paint(g);
        }

        public void paint(final Graphics g)
        {
            final int r = currentSelection / applet.nFacesCol;
			final int c = currentSelection % applet.nFacesCol;
			g.setColor(Color.black);
			g.drawImage(applet.iFaces, 0, 0, null);
            g.drawRect(c * 36 + 1, r * 36 + 1, 34, 34);
		}
	}

    /**
     * Brings the existing selector forward instead of creating a second one; the new frame
     * registers itself in its constructor.
     */
    private synchronized void openFaceSelectorFrame()
    {
        if (currentFaceSelectorFrame != null)
        {
            currentFaceSelectorFrame.toFront();
        }
        else
        {
			new FaceSelectorFrame(this);
		}
    }

    /**
     * FaceSelectorFrame.dispose clears currentFaceSelectorFrame; the monitor is already held here
     * and is re-entered there.
     */
    private synchronized void closeFaceSelectorFrame()
    {
        if (currentFaceSelectorFrame != null)
        {
			currentFaceSelectorFrame.dispose();
		}
    }

    static class FaceSelectorFrame extends Frame
    {
		final ChatApplet applet;

        FaceSelectorFrame(final ChatApplet applet)
        {
            super("Selezione icona");

			this.applet = applet;
            // Registered before the frame is built, while openFaceSelectorFrame still holds the
            // applet's monitor.
            applet.currentFaceSelectorFrame = this;

            setLayout(new BorderLayout());
            final FaceSelectorComponent fsc = new FaceSelectorComponent(applet);
            add(fsc, "Center");
            final Button bOk = new Button("Ok");
            bOk.addActionListener(new ChatAppletFaceSelectorFrameOkListener(this, fsc));

            final Button bFaceless = new Button("Nessuna");
            bFaceless.addActionListener(new ChatAppletFaceSelectorFrameFacelessListener(this));

            final Button bCancel = new Button("Annulla");
            bCancel.addActionListener(new ChatAppletFaceSelectorFrameCancelListener(this));

            final Panel p = new Panel();
            final Panel p1 = new Panel();
            final Panel p2 = new Panel();
            final Panel p3 = new Panel();
            p.setLayout(new BorderLayout());
            p1.setLayout(new FlowLayout(FlowLayout.LEFT));
            p1.add(bOk);
            p2.setLayout(new FlowLayout(FlowLayout.RIGHT));
            p2.add(bCancel);
            p3.setLayout(new FlowLayout());
            p3.add(bFaceless);
            p.add(p2, "West");
            p.add(p3, "Center");
            p.add(p1, "East");
            add(p, "South");

            setResizable(false);

            pack();
            setVisible(true);
        }

        public boolean handleEvent(final Event ev)
        {
			final int id = ev.id;
            if (id == Event.WINDOW_DESTROY)
            {
                dispose();
                return true;
            }
            return super.handleEvent(ev);
        }

        /**
         * Clears the registration under the applet's monitor so openFaceSelectorFrame creates a
         * fresh frame next time.
         */
        public void dispose()
        {
            super.dispose();
            synchronized (applet)
            {
                applet.currentFaceSelectorFrame = null;
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////
    // Polling.
    //

    static class Poller extends Thread
    {
		private final ChatApplet applet;

        public Poller(final ChatApplet applet)
        {
			this.applet = applet;
			applet.poller = this;
			// The thread is started only after applet.poller is set, so the first loop test in run
			// passes.
			super.start();
        }

        public void run()
        {
			while (applet.poller == this)
            {
                applet.doPoll();
				try{
					Thread.sleep(applet.pollDelay);
                }
                catch (final InterruptedException ie) {
                }
                if (applet.pollDelay < applet.maxPollDelay)
					applet.pollDelay += applet.pollIncrement;
            }
        }
    }

    /**
     * Posts a poll for this user. On a communication failure it clears poller to end the loop and
     * reports the error in the main area and every open private window. A reply is either one
     * ClientCommand or a Vector of them, executed in order while this method holds the applet's
     * monitor.
     */
    final synchronized void doPoll()
    {
		if(debugEnabled) System.out.print(".");
        final Object o = doPost("Chat.Server.Poll", username);
		if (postFailed > 0)
		{
			postFailed = 0;
	        poller = null;
			if(debugEnabled) System.out.println("Errore comunicazione");
			showErrorMessage("Errore di comunicazione. Ricarica la pagina per ricollegarti");

			// Segnala il problema sulle finestre pvt aperte
	    	final Enumeration e = privateCommunicationsFrames.elements();
	    	while(e.hasMoreElements()){
				final PrivateCommunicationsFrame f = (PrivateCommunicationsFrame)e.nextElement();
				// Type 2 is rendered as an error line by appendMessage.
				f.appendMessage("","Errore di comunicazione. Ricarica la pagina per ricollegarti",new Integer(0),new Integer(2));
    	    }
		}
		if (o != null)
        {
            if (o instanceof ClientCommand)
            {
                ((ClientCommand) o).executeOn(this);
            }
            else
            {
                final Vector v = (Vector) o;
                final Enumeration e = v.elements();
                while (e.hasMoreElements())
                {
                    final ClientCommand cc = (ClientCommand) e.nextElement();
                    cc.executeOn(this);
                }
            }
        }
    }

    public String username()
    {
        return username;
    }

    //////////////////////////////////////////////////////////////////////////
    // New channel frame.
    //

    private void addChannelsComponents()
    {
        reshapeCChannels();
	}

    /**
     * Asks for a new channel name using old-style handleEvent dispatch; it closes before the
     * request is made.
     */
    static class NewChannelFrame extends Frame
    {
        private TextField tfName;
        private Button bOk;
        private Button bCancel;
		final ChatApplet applet;

        NewChannelFrame(final ChatApplet applet)
        {
            super("Crea nuovo canale");

			this.applet = applet;
			tfName = new TextField(30);
            bOk = new Button("Ok");
            bCancel = new Button("Annulla");

            setLayout(new BorderLayout());
            final Panel p1 = new Panel();
            p1.setLayout(new FlowLayout(FlowLayout.LEFT));
            p1.add(bCancel);
            final Panel p2 = new Panel();
            p2.setLayout(new FlowLayout(FlowLayout.RIGHT));
            p2.add(bOk);
            final Panel p = new Panel();
            p.setLayout(new BorderLayout());
            p.add(p1, "West");
            p.add(p2, "East");
            add(p, "South");
            add(tfName, "Center");

            pack();
            setVisible(true);
            tfName.requestFocus();
        }

        public boolean handleEvent(final Event ev)
        {
			final int id = ev.id;
			final Object target = ev.target;
            if ((id == Event.WINDOW_DESTROY) || (target == bCancel))
            {
                dispose();
				applet.tfMessage.requestFocus();
				return true;
            }
            else if (id == Event.ACTION_EVENT && (target == tfName || target == bOk))
            {
                dispose();
				applet.tfMessage.requestFocus();
				String chname = tfName.getText();
                // Names are cut to 25 characters, so a 30-character entry keeps its first 25. An
                // empty name just closes the dialog.
                if(chname.length() > 25){
                    chname = chname.substring(0,25);
                }
                final String name = chname;
                if(name.length() == 0)
                    return true;

                // The create request is handed to a ChatAppletNewChannelFramePoster, which is
                // started here.
                new ChatAppletNewChannelFramePoster(this, name).start();

                return true;
            }
            // Returning false lets other events go through default handling.
            return false;
        }
    }

    private void reshapeCChannels()
    {
        cChannels.reshape(160, 24, 259, 21);
    }

    /**
     * Runs once, on the first setChannels. removeAll drops the waiting label, and the null layout
     * lets every component sit at absolute pixel positions.
     */
    public void setupGraphics()
    {
		removeAll();
        setLayout(null);

		add(bNewChannel);
        add(cChannels);
        add(cbShowAll);
        add(cbShowCurrentChannel);

        add(cbPvtOnOff);
        // Reflects the private-message permission from the login status.
        cbPvtOnOff.setValue(allowPrivateMessages);
        add(bModifyFace);

        add(bSendPrivateMessage);
        add(bShowInformation);

        add(lUsers);

        add(tfMessage);
        add(messageArea);
        add(bSendMessage);

        Dimension pSize;

        reshapeCChannels();

        pSize = bNewChannel.preferredSize();
        bNewChannel.reshape(429, 26, pSize.width, pSize.height);


        pSize = cbShowAll.preferredSize();
        cbShowAll.reshape(0, 23, pSize.width, pSize.height);

        pSize = cbShowCurrentChannel.preferredSize();
        cbShowCurrentChannel.reshape(77, 23, pSize.width, pSize.height);

        lUsers.reshape(0, 52, 152, 231);

        pSize = bModifyFace.preferredSize();
        bModifyFace.reshape(0, 283, pSize.width, pSize.height);

        pSize = bSendPrivateMessage.preferredSize();
        bSendPrivateMessage.reshape(0, 309, pSize.width, pSize.height);

        pSize = bShowInformation.preferredSize();
        bShowInformation.reshape(0, 335, pSize.width, pSize.height);

        pSize = bSendMessage.preferredSize();
        bSendMessage.reshape(622, 338, pSize.width, pSize.height);

        pSize = cbPvtOnOff.preferredSize();
        cbPvtOnOff.reshape(532, 25, pSize.width, pSize.height);

        tfMessage.reshape(210, 339, 402, 21);
        messageArea.reshape(159, 51, 534, 284);
        // Clears anything written before the layout was built.
        messageArea.clear();

        validate();
		repaint();
    }

	//////////////////////////////////////////////////////////////////////////
    // Service.
    //

    public void init()
    {
		System.out.println("Startup...");
		System.out.println("Applet versione "+CompDate.build+" compilato  il "+CompDate.compDate);

		// Stays visible until setupGraphics calls removeAll.
		add(new Label("Attendi... connessione con il server in corso"));
		resolution = getParameter("resolution");

		loadImages();
		scrollbarImage = images[0];
		listscrollbarImage = images[10];
		pvtscrollbarImage = images[20];

		bSendMessage = new GenericButton(GenericButton.K_BUTTON,images[1]);

		bModifyFace = new GenericButton(GenericButton.K_BUTTON,images[4]);
		bModifyFace.setEnabled(false);

		bNewChannel = new GenericButton(GenericButton.K_BUTTON,images[5]);

		bSendPrivateMessage = new GenericButton(GenericButton.K_BUTTON,images[6]);
		miShowInformation = new MenuItem("Informazioni");
		lUsersPopup.add(miShowInformation);

		bShowInformation = new GenericButton(GenericButton.K_BUTTON,images[11]);

        cbShowCurrentChannel = new GenericButton(GenericButton.K_RADIO,images[2],cbg);
        cbShowCurrentChannel.setValue(true);
        cbShowAll = new GenericButton(GenericButton.K_RADIO,images[3],cbg);
        cbPvtOnOff = new GenericButton(GenericButton.K_CHECKBOX,images[21]);

		String tmp;
		// Returning here leaves username null, so start and stop skip everything.
		if((tmp = getParameter("SCROLLBAR_BUTTON_HEIGHT")) == null){
			add(new Label("Manca parametro SCROLLBAR_BUTTON_HEIGHT"));
			return;
		}
		try{scrollbarButtonHeight = (new Integer(tmp)).intValue();} catch(Exception e){e.printStackTrace();}

		if((tmp = getParameter("SCROLLBAR_CURSOR_HEIGHT")) == null){
			add(new Label("Manca parametro SCROLLBAR_CURSOR_HEIGHT"));
			return;
		}
		try{scrollbarCursorHeight = (new Integer(tmp)).intValue();} catch(Exception e){e.printStackTrace();}

		messageArea = new TextViewer(scrollbarImage,scrollbarButtonHeight,scrollbarCursorHeight,12);
		lUsers = new EnhancedList(100,150, listscrollbarImage, scrollbarButtonHeight, scrollbarCursorHeight);
		lUsers.drawBorder(false);
		lUsers.VBar.setScrollAreaColor(apUsersScrollBar);
		lUsers.VBar.setForeground(null);

		if ((tmp = getParameter("PORT")) != null){
			try{serverPort = (new Integer(tmp)).intValue();} catch(Exception e){e.printStackTrace();}
		}

		if ((tmp = getParameter("ERROR_URL")) != null){
			try{errURL = new URL(tmp);} catch(Exception e){e.printStackTrace();}
		}

		if ((tmp = getParameter("SCONN_URL")) != null){
			try{sconnURL = new URL(tmp);} catch(Exception e){e.printStackTrace();}
		}

		// A missing USERNAME shows a label and, if ERROR_URL is set, opens that page after a
		// one-second pause.
		if ((username = getParameter("USERNAME")) == null)
		{
			add(new Label("Manca parametro <USERNAME>"));
			if (errURL != null)
			{
				try { Thread.sleep(1000); } catch (final Exception e) {}
				getAppletContext().showDocument(errURL);
			}
			return;
        }

        // A name starting with "---" would look like a channel header in the user list.
        if(username.trim().startsWith("---"))
		{
			errMsg = "Username non valido";
            return;
        }
        if(username.trim().equals(""))
		{
			errMsg = "Username vuoto";
			return;
		}


		if ((password = getParameter("PASSWORD")) == null)
		{
			errMsg = "Manca parametro password";
			return;
		}

		if (username.equalsIgnoreCase("sampleuser"))
		{
			debugEnabled = true;
			System.out.println("Username: "+username);
		}

		defChannel = getParameter("CHANNEL");

		// Any other value, or no parameter, keeps channels enabled.
		if((tmp = getParameter("USECHANNELS")) != null && tmp.equals("no"))
			useChannels = false;

		if ((tmp = getParameter("MSGCOLORS")) != null)
			userMessages = getColor(tmp);

		connection = null;
		// Up to three attempts (tries 0, 1 and 2), 500 ms apart. After each failure any partly
		// opened socket is closed and both streams are nulled, so no half-built connection is left
		// behind.
		for(int tries = 0; tries < 3 && connection == null; tries++){
			try{
					System.out.println("Connessione in corso..");
					// The host comes from the code base, the host an unsigned applet may connect
					// back to.
					connection = new Socket(getCodeBase().getHost(), serverPort);
		            serverOOS = new ObjectOutputStream(connection.getOutputStream());
	    	        serverOIS = new ObjectInputStream(connection.getInputStream());
					System.out.println("Connessione stabilita");

			}
			catch (final Exception e) {
		          System.out.println("..connessione fallita, tentativo "+tries);
				try{
					if (connection != null) connection.close();
		          }
		          catch(final Exception ce){}
				  connection = null;
		          serverOOS = null;
	    	      serverOIS = null;
				try{
					Thread.sleep(500);
		          }
		          catch(final InterruptedException ie){}
			}
		}

		if (connection == null){
			add(new Label("Impossibile collegarsi al server"));
			return;
		}

		baseURL = getCodeBase();

        addChannelsComponents();

		// bModifyFace stays disabled until loadFaces succeeds.
		new ChatAppletFaceLoader(this).start();

		repaint();
    }

    /**
     * Loads each image one at a time and waits for it. An image that fails to load is replaced by
     * a 1x1 image created on the applet, so the slot holds that instead of a broken image.
     */
    private void loadImages()
	{
		// Slot 8 is only a placeholder. With resolution "800" it becomes "chat800.gif".
		imageNames[8] = ("chat"+resolution+".gif");

		for (int i = 0; i < images.length; i++)
		{
			if (imageNames[i] != null)
			{
				final String name = "grafica/" + imageNames[i];
				images[i] = getImage(getCodeBase(), name);
				final MediaTracker mt = new MediaTracker(this);
				mt.addImage(images[i], 0);
				try { mt.waitForAll(); } catch (final InterruptedException ie) {}
				if (mt.isErrorAny())
				{
					System.err.println("Can't load image " + name);
					images[i] = createImage(1, 1);
				}
			}
		}
		backgroundImage = images[8];
	}

    /**
     * Cuts the sheet into 36-pixel cells and crops the inner 32x32 of each, at offset 2. A 180x108
     * sheet gives 5 columns, 3 rows and 15 faces; face 7 (row 1, column 2) is cropped at (74,38).
     * Leftover pixels beyond whole cells are ignored. If either load fails it returns early,
     * leaving faces null and the face button disabled.
     */
    final void loadFaces()
	{
		iFaces = getImage(getCodeBase(), "facc-chat.jpg");
		MediaTracker mt = new MediaTracker(this);
		mt.addImage(iFaces, 0);
		try { mt.waitForAll(); } catch (final InterruptedException ie) {}
		if (mt.isErrorAny())
		{
			System.err.println("Can't load image facc-chat.jpg");
			return;
		}
		final int nCol = iFaces.getWidth(null) / 36;
		final int nRow = iFaces.getHeight(null) / 36;
		final int nFaces = nCol * nRow;

		final Image [] faces = new Image[nFaces];
		mt = new MediaTracker(this);

		for (int row = 0; row < nRow; row++)
		{
			for (int col = 0; col < nCol; col++)
			{
				final CropImageFilter crop = new CropImageFilter(col * 36 + 2, row * 36 + 2, 32, 32);
				final FilteredImageSource filtered = new FilteredImageSource(iFaces.getSource(), crop);
				final Image image = createImage(filtered);
				// Row-major order, the same as the selection index in FaceSelectorComponent and
				// the face numbers sent with messages.
				faces[row * nCol + col] = image;
				mt.addImage(image, 0);
			}
		}

		try { mt.waitForAll(); } catch (final InterruptedException ie) {}
		if (mt.isErrorAny())
		{
			System.err.println("Can't crop images");
            return;
        }

        nFacesCol = nCol;
        nFacesRow = nRow;
        this.faces = faces;
        bModifyFace.setEnabled(true);
    }

    //////////////////////////////////////////////////////////////////////////
    // Private communications.
    //

    final PrivateCommunicationsFrame getPrivateCommunicationsFrame(final String username)
    {
        PrivateCommunicationsFrame f = (PrivateCommunicationsFrame)privateCommunicationsFrames.get(username);

        if (f != null)
        {
            return f;
        }
        synchronized (privateCommunicationsFrames)
        {
            f = (PrivateCommunicationsFrame)privateCommunicationsFrames.get(username);

            if (f != null)
            {
                return f;
            }
            f = new PrivateCommunicationsFrame(this, username);
            privateCommunicationsFrames.put(username, f);
            return f;
        }
    }

    /**
     * Shows the other party's face in a private window. Before any message, or with an
     * out-of-range index or faces not yet loaded, it draws nothing.
     */
    private static class FaceComponent extends Component
	{
        private Dimension preferredDim;
        private int face;
		private final ChatApplet applet;

        private FaceComponent(final ChatApplet applet)
        {
            preferredDim = new Dimension(32, 32);
            face = -1;
			this.applet = applet;
        }

        public Dimension preferredSize()
        {
            return preferredDim;
        }

        public Dimension minimumSize()
        {
            return preferredDim;
        }

        public int getFace()
        {
            return face;
        }

        public void setFace(final int newFace)
        {
			// An unchanged face skips the repaint.
			if (face == newFace)
            {
                return;
            }
            face = newFace;
            repaint();
        }

        public void paint(final Graphics g)
        {
            if (face >= 0 && applet.faces != null && face < applet.faces.length)
            {
                g.drawImage(applet.faces[face], 0, 0, null);
            }
        }
    }

    /**
     * One conversation window per other user. Its PannelloDJ panel paints the skin from images 12
     * to 19 and places its children at absolute positions computed from the panel size. Colours
     * are copied from the applet when the window is created, so later palette changes don't reach
     * open windows.
     */
    static class PrivateCommunicationsFrame extends Frame
    {
        private TextViewer messageArea;
        TextField tfMessage;
        String otherUser;
        private FaceComponent face;
        private GenericButton bSendMessage;
		final ChatApplet applet;

		static class PannelloDJ extends Panel {
			private Dimension setupDim;
			private final PrivateCommunicationsFrame frame;

			PannelloDJ(final PrivateCommunicationsFrame frame)
            {
				this.frame = frame;
				// An impossible size, so the first paint always runs setupComponents if it hasn't
				// run yet.
				setupDim = new Dimension(2000,2000);

            }

			public void paint(final Graphics g)
            {
				// Enforces a minimum frame size of 442x264. A 400x300 frame is resized to 442x300,
				// and this paint returns without drawing; the next paint lays out and draws.
				final Dimension pd = frame.getSize();
                int pw = pd.width;
                int ph = pd.height;
                final int minPw = 442;
                final int minPh = 264;

                if(pw < minPw || ph < minPh){

                    if(pw < minPw)
                        pw = minPw;
                    if(ph < minPh)
                        ph = minPh;

                    frame.setSize(pw,ph);
                    frame.repaint();
                    return;
                }

				final Dimension d = getSize();
				// Re-lays out the children only when the panel size differs from the last layout.
				if(!setupDim.equals(d))
                {
					setupComponents();
                }

				final int w = d.width;
                final int h = d.height;
				// The fixed tiles are 310 pixels on the left, 92 on the right, 55 at the top and
				// 43 at the bottom. The banner and bottom strip stretch over w - 402 and the side
				// borders over h - 98. At w = 442 the banner is 40 wide, running from x 310 to
				// 350, where the right corner starts.
				g.drawImage(frame.applet.images[12], 0, 0, null);
				// Banner
				g.drawImage(frame.applet.images[13], 310, 0, w - 402, 55, null);
				// angolo destro alto
				g.drawImage(frame.applet.images[14], w-92, 0, null);
				// bordo sinistro
				g.drawImage(frame.applet.images[15], 0, 55, 310, h - 98,null);
				// bordo destro
				g.drawImage(frame.applet.images[16], w - 92, 55, 92, h - 98,null);
				// angolo sinistro basso
				g.drawImage(frame.applet.images[17], 0, h - 43, null);
				// riga bassa
				g.drawImage(frame.applet.images[18], 310, h - 43, w - 402, 43,null);
				// angolo destro basso
				g.drawImage(frame.applet.images[19], w - 92, h - 43, null);
				// Rendering componenti non figli diretti
                super.paint(g);
            }

            /**
             * For a 442x264 panel: the message area is at (12,51) with size 423x179, the input is
             * at (64,234) with width 287, and the send button is at (361,233).
             */
            void setupComponents()
            {
				final Dimension d = getSize();
				setupDim = d;

				final int w = d.width;
				final int h = d.height;

				// MessageArea
				frame.messageArea.reshape(12, 51, w-6-20+7, h-35-50);
				frame.messageArea.validate();

				// tfMessage
				frame.tfMessage.reshape(64, h-30, w-91-64, 21);

				// Pulsante 'invia'
				final Dimension pSize = frame.bSendMessage.preferredSize();
				frame.bSendMessage.reshape(w-81, h-31, pSize.width, pSize.height);
            }
        }

		PrivateCommunicationsFrame(final ChatApplet applet, final String otherUser_)
		{
			super(otherUser_ + ": comunicazione privata");

			this.applet = applet;

			// Uses the private scrollbar image (slot 20) with the same button and cursor heights
			// as the main viewer.
			messageArea = new TextViewer(this.applet.pvtscrollbarImage, this.applet.scrollbarButtonHeight, this.applet.scrollbarCursorHeight,12);
			tfMessage = new TextField(40);
			face = new FaceComponent(applet);

			setLayout(new BorderLayout());
			final PannelloDJ p = new PannelloDJ(this);
			add(p, "Center");
			bSendMessage = new GenericButton(GenericButton.K_BUTTON,applet.images[1]);
			otherUser = otherUser_;

			setBackground(applet.apBackground);
			setForeground(applet.apForeground);

			final Label name = new Label(otherUser);
			name.setFont(applet.fontBig);
			name.setBackground(applet.getColor("#da0000"));
			name.setForeground(Color.white);

			messageArea.setBackground(applet.getColor("#ffffff"));
			messageArea.setForeground(Color.black);
			bSendMessage.setBackground(applet.backColor);
			tfMessage.setBackground(applet.tfBackground);
			tfMessage.setForeground(applet.tfForeground);
			tfMessage.setFont(applet.inputFont);
			final Scrollbar sb = messageArea.scrollbar();

			sb.setScrollAreaColor(applet.pvMsgScrollbar);
			sb.setForeground(null);


			p.setLayout(null);
			p.add(face);
			p.add(name);
			p.add(messageArea);
			p.add(tfMessage);
			p.add(bSendMessage);

			face.reshape(12, 13, 32, 32);
			name.reshape(56, 27, 150, 18);

			// Starts at exactly the minimum size that PannelloDJ enforces.
			setSize(442, 264);
			setResizable(true);
			setVisible(true);
			// Runs after setVisible, once the frame's BorderLayout has sized the panel, so getSize
			// gives real values.
			p.setupComponents();


		}

		/**
		 * Closing the window removes it from the registry under the same lock used for lookups, so
		 * a later message creates a new window.
		 */
		public boolean handleEvent(final Event ev)
        {
            final int id = ev.id;
			final Object target = ev.target;
            if (id == Event.WINDOW_DESTROY)
            {
				synchronized (applet.privateCommunicationsFrames)
                {
					applet.privateCommunicationsFrames.remove(otherUser);
                }
                dispose();
                return true;
            }
            else if (id == Event.ACTION_EVENT && (target == tfMessage || target == bSendMessage))
            {
				// Once polling has stopped, sends are ignored.
				if(applet.poller == null)
					return true;

				final String msg = tfMessage.getText();

	            if(msg.length() != 0)
				{
					// Echoes the text locally with this user's face before the post is handed to
					// ThreadFactory.run. Empty text is not sent, but the field is still cleared.
					appendMessage(applet.username, msg, applet.currentFace, new Integer(0));
	                ThreadFactory.run(new ChatAppletPrivateCommunicationsFramePoster(this, msg));
                }
                tfMessage.setText("");
				tfMessage.requestFocus();


            }
            else if (id == Event.GOT_FOCUS && target == messageArea)
            {
				if (target == messageArea)
				{
                	// Focus never stays on the message area; it goes back to the input field.
                	tfMessage.requestFocus();
					return true;
				}
			}
            return false;
        }

		/**
		 * Raises the window and appends under this window's own messageArea lock. The face only
		 * changes for lines from the other user. Type 0 is a normal line, 1 is an info line marked
		 * "***", 2 is an error line marked "###", and any other type is ignored. Types 1 and 2
		 * restore the applet's input-field foreground afterwards.
		 */
		void appendMessage(final String from, final String msg, final Integer f, final Integer type)
        {

			toFront();
            synchronized (messageArea)
            {
                if (!from.equals( applet.username )){
                    face.setFace(f.intValue());
                }

				switch (type.intValue())
                {
					case 0:
						messageArea.setFont(applet.fontBold);
                        messageArea.appendThinSpace();
                        messageArea.appendWords(from + ": ", false);
                        messageArea.setFont(applet.fontNormal);
                        messageArea.appendLine(msg);
                        break;

					case 1:
						messageArea.setFont(applet.fontItalic);
	                    messageArea.appendThinSpace();
		                messageArea.setForeground(applet.infoForeground);
			            messageArea.appendWord("*** ");
				        messageArea.appendLine(msg);
					    messageArea.setFont(applet.fontNormal);
						messageArea.setForeground(applet.tfForeground);
						break;

					case 2:
                        messageArea.setFont(applet.fontItalic);
                        messageArea.appendThinSpace();
                        messageArea.setForeground(applet.errForeground);
                        messageArea.appendWord("### ");
                        messageArea.appendLine(msg);
                        messageArea.setFont(applet.fontNormal);
                        messageArea.setForeground(applet.tfForeground);
						break;

					default:
						break;
                }
            }
        }
    }

    /**
     * Same double-checked pattern as getPrivateCommunicationsFrame; the entry is removed in
     * SendPrivateMessageFrame.dispose.
     */
    private SendPrivateMessageFrame getSendPrivateMessageFrame(final String username)
    {
        SendPrivateMessageFrame f = (SendPrivateMessageFrame)sendPrivateMessageFrames.get(username);

        if (f != null)
        {
            return f;
        }
        synchronized (sendPrivateMessageFrames)
        {
            f = (SendPrivateMessageFrame)sendPrivateMessageFrames.get(username);

            if (f != null)
    	        return f;

            f = new SendPrivateMessageFrame(this, username);
	        sendPrivateMessageFrames.put(username, f);
			return f;
        }
    }

    /**
     * A one-line composer for a private message. Ok and Enter in the field both use a
     * ChatAppletSendPrivateMessageFrameSendListener.
     */
    static class SendPrivateMessageFrame extends Frame
    {
        private TextField tfMessage;
        String toUsername;
        private Button bOk;
        private Button bCancel;
		final ChatApplet applet;

        SendPrivateMessageFrame(final ChatApplet applet, final String toUsername_)
        {
			super("Messaggio privato per " + toUsername_);

            this.applet = applet;
			tfMessage = new TextField(80);
            bOk = new Button("Ok");
            bCancel = new Button("Annulla");

			bOk.addActionListener(new ChatAppletSendPrivateMessageFrameSendListener(this));
            bCancel.addActionListener(new ChatAppletSendPrivateMessageFrameCancelListener(this));
            tfMessage.addActionListener(new ChatAppletSendPrivateMessageFrameSendListener(this));

            toUsername = toUsername_;
            setLayout(new BorderLayout());
            final Panel p1 = new Panel();
            p1.setLayout(new FlowLayout(FlowLayout.LEFT));
            p1.add(bCancel);
            final Panel p2 = new Panel();
            p2.setLayout(new FlowLayout(FlowLayout.RIGHT));
            p2.add(bOk);
            final Panel p = new Panel();
            p.setLayout(new BorderLayout());
            p.add(p1, "West");
            p.add(p2, "East");
            add(p, "South");
			tfMessage.setBackground(applet.tfBackground);
            tfMessage.setForeground(applet.tfForeground);
            tfMessage.setFont(applet.inputFont);
            add(tfMessage, "Center");

            pack();
            setVisible(true);
            tfMessage.requestFocus();
		}

		/**
		 * Empty text is not sent. Posting is done by a ChatAppletSendPrivateMessageFramePoster
		 * passed to ThreadFactory.run.
		 */
		final void sendMsg()
		{
			final String msg = tfMessage.getText();
			if (msg.length() != 0)
            {
                ThreadFactory.run(new ChatAppletSendPrivateMessageFramePoster(this, msg));
            }
		}

		/**
		 * Only window closing is handled here; button and field actions go through the listeners.
		 */
		public boolean handleEvent(final Event ev)
        {
			final int id = ev.id;
			if (id == Event.WINDOW_DESTROY)
            {
                dispose();
                return true;
            }
            return false;
        }

		/**
		 * The window is disposed and unregistered under the table's lock, so
		 * getSendPrivateMessageFrame cannot hand out a window that is being closed.
		 */
		public void dispose()
        {
            synchronized (applet.sendPrivateMessageFrames)
            {
                super.dispose();
                applet.sendPrivateMessageFrames.remove(toUsername);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //
	// Initialization error.
    //

	public void initError(final String err, final URL url)
	{
        System.out.println("Errore : "+err);
		removeAll();
		setLayout(new FlowLayout());
		setFont(new Font("Arial", Font.PLAIN, 20));
		setForeground(Color.black);
		add(new Label(err));
		invalidate();

		if (url != null)
		{
			new ChatAppletErrorPageOpener(this).start();
		}
    }

	//////////////////////////////////////////////////////////////////////////
    // Applet start and stop.
    //

    public void start()
    {
		if(errMsg!=null){
            username = null;
		    initError(errMsg, errURL);
			return;
		}

		if (username == null)
            return;
		synchronized (lock)
        {
			cChannels.removeAll();
			lUsers.clear();
        }
        bSendPrivateMessage.setEnabled(false);
        bShowInformation.setEnabled(false);

		// Login
		System.out.println("Login: "+username);
		final LoginInfo info = new LoginInfo(username, password);
		info.useChannels = useChannels;
        info.nickBold = false;
		final LoginStatus lStatus = (LoginStatus)doPost("Chat.Server.Login", info);
        if (lStatus == null)
        {
			initError("Impossibile collegarsi al server", null);
			username = null;
            return;
        }
        if (!lStatus.loginOk)
        {
			initError(lStatus.msg, errURL);
			username = null;
            return;
        }

		if (lStatus.userInfo.getModeratore())
        {
			if (bKillUser != null)
            {
                bKillUser.setVisible(true);
            }
            lUsersPopup.add(miKillUser);
			isModerator = true;
			// Moderators can also select channel header lines in the user list (see setupUI).
			lUsers.setSelectChannels(true);
		}

		maxCharsForMessage = lStatus.maxCharsForMessage;
		minTimeBetweenMessages = lStatus.minTimeBetweenMessages;

		if(debugEnabled)
			System.out.println("CH: "+maxCharsForMessage+", TIM: "+minTimeBetweenMessages);

        allowPrivateMessages = lStatus.userInfo.getPrivateMsgs();
        tfMessage = new TextField();
		hUsers.put(username, lStatus.userInfo);

		// Polling thread
		new Poller(this);

		new ChatAppletQueueChecker(this).start();

		tfMessage.requestFocus();
	}

    /**
     * Stops the face selector and both background thread references, posts the logout (blocking
     * until the reply), and disposes every conversation window. It enumerates before clearing the
     * table, since disposing a window does not remove its entry.
     */
    public void stop()
    {
        if (username == null)
        {
	        return;
        }
        closeFaceSelectorFrame();
	    checkQueue = null;
		poller = null;
        doPost("Chat.Server.Logout", username);
        synchronized (privateCommunicationsFrames){
            final Enumeration e = privateCommunicationsFrames.elements();
            while (e.hasMoreElements())
                ((PrivateCommunicationsFrame)e.nextElement()).dispose();
            privateCommunicationsFrames.clear();
        }
    }

	///////////////////////////////////////////////////////////////////////////
    // Implementazione del ClientInterface.
    //

    public synchronized void setChannels(final Vector vChannels, final Hashtable hChannels_, final Hashtable hUsers_, String defaultChannel)
    {
		synchronized (lock)
        {
            hUsers = hUsers_;
            if(defChannel != null)
                defaultChannel = defChannel;

			hChannels = hChannels_;

            cChannels.removeAll();
			final Enumeration e = vChannels.elements();
			while (e.hasMoreElements())
			{
				final ChannelDesc ch = (ChannelDesc)e.nextElement();

				// "-" only names the default palette and is never offered as a channel.
				if(!ch.name.equals("-"))
					cChannels.add(ch.name);
				if(ch.pal.length() > 0)
					apPalette.addChannel(ch.name,ch.pal);
            }

			apPalette.setPalette(defaultChannel);
			cChannels.select(defaultChannel);
			addChannelsComponents();

			// joinChannel posts from inside this synchronized method, which works because doPost's
			// monitor is re-entrant.
			joinChannel(defaultChannel);
			reinitializeUsersList();

			if (!connectionOk)
			{
				connectionOk = true;
				setupGraphics();
			}
		}
    }

	/**
	 * The reply is ignored; the server confirms the move later through userJoinedChannel.
	 * Resetting pollDelay to 100 gets that confirmation sooner, and the back-off then climbs
	 * again.
	 */
	private void joinChannel(final String channel)
    {
		if(debugEnabled) System.out.println("joinChannel "+channel);
		doPost("Chat.Server.JoinChannel", username, channel);
		if(debugEnabled) System.out.println("joinChannel done");
        pollDelay = 100;
    }

    /**
     * Moves a user into newChannelName and out of every other channel; a null name only removes
     * the user. A channel's header line is dropped when it becomes empty. The list is then updated
     * for the current mode. For this user's own move it switches myChannel, palette and message
     * area, or puts the Choice back if the channel is unknown. It always re-enables the Choice
     * that the channel switch disabled.
     */
    public void userJoinedChannel(final String user, final String newChannelName, final String oldChannelName)
    {
		if(debugEnabled) System.out.println("User Join, user=" +user+", username="+username+", oldChannelName="+oldChannelName+", newChannelName="+newChannelName);
		synchronized (lock)
		{
			// The channel shown in the Choice, which can differ from myChannel while a switch is
			// pending.
			final Channel currChannel = (Channel)hChannels.get(cChannels.getSelectedItem());

			if (currChannel == null)
            {
				if(debugEnabled) System.out.println("User Join username="+username+", currChannel==null");
				cChannels.enable();
				tfMessage.requestFocus();
				return;
			}

			if(debugEnabled) System.out.println("User Join (2) username="+username+", currChannel.name()="+currChannel.name());

			boolean isInCurrentChannel = false;
			Channel newChannel = null;
			final Enumeration e = hChannels.elements();
			while (e.hasMoreElements())
			{
				final Channel c = (Channel)e.nextElement();
                if (newChannelName != null && c.name().equals(newChannelName))
                {
					newChannel = c;
					// True when the user joined the channel currently displayed.
					isInCurrentChannel |= c == currChannel;
                    c.addUser(user);
                }
                else if (c.removeUser(user))
                {
					if (c.nUsers() == 0)
					{
						lUsers.remove(toChannelString(c.name()));
					}
                }
			}

			if (!showAllUsers)
            {
				// The displayed channel changes with this user's own move, so the whole list is
				// rebuilt.
				if (user.equals(username))
				{
					reinitializeUsersList();
				}
				else
                {
					lUsers.remove(user);
	                if (isInCurrentChannel)
	                {
						// A null range sorts over the whole list, correct in current-channel mode
						// where there are no headers.
						orderedAdd(lUsers, null, user);
					}
				}
			}
			else
            {
				lUsers.remove(user);

				if (newChannel != null)
                {
	
					orderedAdd(lUsers, rangeOf(newChannel), user);
				}
			}

			// Refreshes the button states, since the selected entry may have been removed.
			setupUI();

			boolean gotpalette = false;

			if (user.equals(username))
            {
				if (newChannel == null)
                {
					if(debugEnabled) System.out.println("join su canale non esistente.");
					cChannels.select(myChannel);
				}
				else
                {
					myChannel = newChannelName;
					apPalette.setPalette(myChannel);
					messageArea.clear();
					if(debugEnabled) System.out.println("Cambiato canale in "+myChannel);
				}
				tfMessage.requestFocus();
			}
			cChannels.enable();
		}
    }

	/**
	 * Finds the block of users under a channel's header. If the header exists, the range runs from
	 * the next item to the next header or the end. Otherwise the header is inserted before the
	 * first header that sorts after it (case-sensitive), or at the end, and the empty range just
	 * below it is returned. With ["--- A ---","bob","--- C ---","eve"], channel A gives [1,2), and
	 * channel B inserts its header at 2 and returns [3,3).
	 */
	private Range rangeOf(final Channel c)
    {
		final String name = toChannelString(c.name());
		final int n = lUsers.getItemCount();
		int insertPosition = n;

		for (int idx = 0; idx < n; idx++)
        {

			final String s = lUsers.getItem(idx);
			if (s.equals(name))
            {
				final Range r = new Range(++idx);
                for (idx++; idx<n; idx++)
                    if(isChannelString(lUsers.getItem(idx)))
                        break;
				r.high = idx;
				return r;
			}
			if (isChannelString(s) && s.compareTo(name) > 0)
            {
				insertPosition = idx;
				break;
			}
		}

		if (isChannelString(name))
        {
			lUsers.add(name, userFontItalic, listChannelsColor, insertPosition);
		}
		else
        {
			final GlobalUserInfo ui = (GlobalUserInfo)hUsers.get(name);
			if (ui != null)
            {
				if (ui.getVip())
					lUsers.add(name, userFontNormal, vipColor, insertPosition);
				else if (ui.getNickBold())
					lUsers.add(name, userFontBold, insertPosition);
				else
					lUsers.add(name, userFontNormal, insertPosition);
			}
		}
		return new Range(++insertPosition);
    }

	/**
	 * Inserts before the first item in the range that sorts at or above the name, ignoring case,
	 * or at range.high if none does. With range [1,3) holding "alice" and "carl", "Bob" goes to
	 * index 2. Users with no entry in hUsers are not added at all.
	 */
	private void orderedAdd(final EnhancedList list, final Range range, final String string)
    {
		int low, high;
		if (range != null)
        {
			low = range.low;
			high = range.high;
		}
		else
        {
			low = 0;
			high = list.getItemCount();
		}

		int idx;
		for (idx = low; idx < high; idx++)
        {
			final String s = (list.getItem(idx)).toLowerCase();
			if (s.compareTo(string.toLowerCase()) >= 0)
            {
				break;
			}
		}
		GlobalUserInfo ui;
		if ((ui = (GlobalUserInfo)hUsers.get(string)) != null)
        {
            if (ui.getVip())
				list.add(string, userFontNormal, vipColor, idx);
			else if (ui.getNickBold())
				list.add(string, userFontBold, idx);
			else
				list.add(string, userFontNormal, idx);
		}
    }

    /**
     * Rebuilds the Choice with the new name placed alphabetically, ignoring case:
     * ["alpha","delta"] plus "Beta" gives alpha, Beta, delta. It reselects the previous channel,
     * which removeAll would otherwise lose, and registers an empty Channel for the name.
     */
    public void newChannel(final String channel)
    {
		showInfoMessage("E` stato creato il canale \"" + channel + "\".");
		synchronized (lock)
        {
			final String selected = cChannels.getSelectedItem();
	        final Vector v = new Vector();
			String s = null;
			final int n = cChannels.getItemCount();
            final String lcChannel = channel.toLowerCase();
			int idx;
			for (idx = 0; idx < n; idx++)
            {
                if ((s = cChannels.getItem(idx)).toLowerCase().compareTo(lcChannel) >= 0)
					break;
				v.addElement(s);
			}
			v.addElement(channel);
			for (; idx < n; idx++)
		        v.addElement(cChannels.getItem(idx));

		    cChannels.removeAll();
			final Enumeration e = v.elements();
			while (e.hasMoreElements())
			    cChannels.add((String)e.nextElement());

			addChannelsComponents();
			cChannels.select(selected);
            hChannels.put(channel, new Channel(channel));
		}
    }

    /**
     * Server-driven switch. It takes the applet monitor and then lock, the same order as
     * setChannels.
     */
    public synchronized void selectChannel(final String channel)
	{
		synchronized (lock)
        {
			cChannels.select(channel);
			joinChannel(channel);
		}
    }

    /**
     * Copies the names, drops the channel, rebuilds the Choice and reselects the previous channel
     * before forgetting the Channel object.
     */
    public void removeChannel(final String channel)
	{
		synchronized (lock)
        {
			final String selected = cChannels.getSelectedItem();
			final Vector v = new Vector();
			final int n = cChannels.getItemCount();
			for (int idx = 0; idx < n; idx++)
				v.addElement(cChannels.getItem(idx));
			v.removeElement(channel);
			cChannels.removeAll();
            final Enumeration e = v.elements();
			while (e.hasMoreElements())
				cChannels.add((String)e.nextElement());

			addChannelsComponents();
			cChannels.select(selected);
			hChannels.remove(channel);
		}
    }

	/**
	 * Appends users in the channel's own enumeration order without sorting; users with no entry in
	 * hUsers are skipped. A null channel does nothing.
	 */
	private void addUsersOf(final Channel c)
    {
		if (c == null)
        {
			return;
		}
		final Enumeration e = c.users();
		while (e.hasMoreElements())
		{
			final String user = (String)e.nextElement();
            final GlobalUserInfo ui = (GlobalUserInfo)hUsers.get(user);
			if (ui != null)
            {
				if (ui.getVip())
	                lUsers.add(user, userFontNormal, vipColor);
				else
					if (ui.getNickBold())
						lUsers.add(user, userFontBold);
					else 
						lUsers.add(user, userFontNormal);
			}
		}
    }

	// Deve essere chiamato quando la prima volta che viene aperto il canale 
	// oppure quando va cambiato.
    private void reinitializeUsersList()
    {
        if(debugEnabled) System.out.println("reinitializeUsersList");
        synchronized (lock)
        {
			if(debugEnabled) System.out.println("reinitializeUsersList (2)");
            lUsers.clear();
            if (showAllUsers)
            {
				int n = cChannels.getItemCount();
                for (int a = 0; a < n; a++)
                {
                    final String cname = cChannels.getItem(a);
                    final Channel c = (Channel) hChannels.get(cname);
                    if(c.nUsers() != 0){
                        lUsers.add(toChannelString(cname), userFontItalic, listChannelsColor);
                        addUsersOf(c);
                    }
                }
            }
			else
            {
				addUsersOf((Channel)hChannels.get(cChannels.getSelectedItem()));
			}
		}
	}

    /**
     * A null info is ignored. Only the user table changes here; the list is updated when a join
     * arrives.
     */
    public void addUser(final String username, final GlobalUserInfo info)
    {
		if(info != null)
			hUsers.put(username, info);
    }

    public void removeUser(final String username)
    {
		hUsers.remove(username);
    }

    /**
     * Only the kill aimed at this user has an effect. It logs out, shows a notice, stops both
     * background thread references, waits three seconds on the calling thread, then opens
     * SCONN_URL if configured.
     */
    public void killUser(final String uname)
    {
		if (username.equals(uname))
        {
			doPost("Chat.Server.Logout", username);
	        showInfoMessage("Sei stato disconnesso dal moderatore. ");
			checkQueue = null;
			poller = null;
			try
            {
				Thread.sleep(3000);
            }
            catch (final InterruptedException ie) {}
            if (sconnURL != null)
				getAppletContext().showDocument(sconnURL);
       	}
    }

    /**
     * Enables actions for the selected entry. On a channel header only kill is enabled; on another
     * user, kill, info, and private message if that user allows it; on this user's own name, only
     * info. It returns true only for a header or another user, which is when handleEvent may open
     * the popup; with no selection nothing changes.
     */
    private boolean setupUI()
    {
        final String s = lUsers.getSelectedItem();

		if (s == null){
			return false;
		}

		if (isChannelString(s))
		{
			if (bKillUser != null)
				bKillUser.setEnabled(true);
            bSendPrivateMessage.setEnabled(false);
            bShowInformation.setEnabled(false);
            miKillUser.setEnabled(true);
			miSendPrivateMessage.setEnabled(false);
			if(miShowInformation != null)
				miShowInformation.setEnabled(false);
			return true;
		}
		if (!s.equals(username))
		{
			if (bKillUser != null)
				bKillUser.setEnabled(true);
			miKillUser.setEnabled(true);
        	final GlobalUserInfo ui = (GlobalUserInfo)hUsers.get(s);
        	// Needs an hUsers entry for the selected name; list entries are only added for users
        	// that have one.
        	bSendPrivateMessage.setEnabled(ui.getPrivateMsgs());
        	miSendPrivateMessage.setEnabled(ui.getPrivateMsgs());
        	
			miShowInformation.setEnabled(true);
			bShowInformation.setEnabled(true);
			return true;
		}
		else
		{
			miSendPrivateMessage.setEnabled(false);
			miShowInformation.setEnabled(true);
			bShowInformation.setEnabled(true);
            miKillUser.setEnabled(false);
			bSendPrivateMessage.setEnabled(false);

			if (bKillUser != null)
				bKillUser.setEnabled(false);
		}
        return false;
    }

    /**
     * Only queues the message, in arrival order. Display happens wherever messageQueue is drained.
     */
    public void showPrivateMessage(final String from, final String msg, final Integer face, final Integer type)
    {
		synchronized (messageQueue)
		{
			messageQueue.addElement(new Object [] { from, msg, face, type });
		}
    }

    /**
     * Writes a "###" line in italics and the error colour, then restores the normal font and
     * foreground so the next line isn't affected.
     */
    public void showErrorMessage(final String msg)
    {
		synchronized (messageArea)
        {
			messageArea.setFont(fontItalic);
            messageArea.appendThinSpace();
            messageArea.setForeground(errForeground);
            messageArea.appendWord("### ");
            messageArea.appendLine(msg);
            messageArea.setFont(fontNormal);
            messageArea.setForeground(tfForeground);
        }
    }

    public void showInfoMessage(final String msg)
    {
		synchronized (messageArea)
        {
			messageArea.setFont(fontItalic);
            messageArea.appendThinSpace();
            messageArea.setForeground(infoForeground);
            messageArea.appendWord("*** ");
            messageArea.appendLine(msg);
            messageArea.setFont(fontNormal);
			messageArea.setForeground(tfForeground);
		}
    }

    /**
     * Adds the sender's face when it is a loaded, in-range index (-1 means none). The name is
     * coloured VIP, own or other, followed by ": " and the text in normal weight.
     */
    public void showMessage(final String from, final String msg, final Integer face)
    {
        synchronized (messageArea)
        {
			messageArea.setFont(fontBold);
            messageArea.appendThinSpace();
            final int f = face.intValue();
            if (faces != null && f != -1 && f >= 0 && f < faces.length)
            {
                messageArea.appendImage(faces[f]);
                messageArea.appendWord(" ");
            }
			final GlobalUserInfo ui = (GlobalUserInfo) hUsers.get(from);
			if (ui != null && ui.getVip())
				messageArea.setForeground(vipColor);
			else
				messageArea.setForeground(from.equals(username) ? myfromForeground : fromForeground);
			messageArea.appendWord(from);
            messageArea.setForeground(tfForeground);
            messageArea.appendWord(": ");
            messageArea.setFont(fontNormal);
            messageArea.appendLine(msg);
        }
    }

	/**
	 * Needs the user to be present in hUsers; the same info object is stored back.
	 */
	public void notifyPvtStatus(final String username, final boolean st)
    {
        final GlobalUserInfo ui = (GlobalUserInfo) hUsers.get(username);
        ui.setPrivateMsgs(st);
        hUsers.put(username, ui);
    }

    //////////////////////////////////////////////////////////////////////////
    // Eventi.
    //

    public boolean handleEvent(final Event ev)
    {
		final int id = ev.id;
		final Object target = ev.target;
        if (id == Event.ACTION_EVENT)
        {
			if(poller == null)
				return true;

	    	if (target == tfMessage || target == bSendMessage)
            {
				final String s = tfMessage.getText();
				// Text that is only whitespace is cleared without sending.
				final int sln = s.trim().length();
				if(sln == 0){
					tfMessage.setText("");
					return true;
				}

				if (isModerator){
					// A moderator typing this command, in any case, asks the server to restart
					// instead of sending a chat line.
					if(s.equalsIgnoreCase("$$restart")){
						tfMessage.setText("");
						showErrorMessage("Richiesto restart del server");
						tfMessage.requestFocus();
						ThreadFactory.run(new Runnable() {
							public void run()
	                        {
								doPost("Chat.Server.Restart", username);
	                        }
						});
	                    return true;
					}
				}
				String msg;
				// With a limit of 80, a 100-character entry is sent as its first 80 characters.
				if(s.length() > maxCharsForMessage)
					msg = s.substring(0,maxCharsForMessage);
				else
					msg = s;

				// Rate limit. With minTimeBetweenMessages 30, a last send at 1000 and now 1010,
				// tosleep is 20, and the event thread sleeps that long after handing off the post.
				// lastSentMsg is updated even when the message turns out to be a duplicate.
				long tosleep = 0;
				final long now = System.currentTimeMillis();
				tfMessage.setText("");
				if(lastSentMsg + minTimeBetweenMessages > now){
					tosleep = lastSentMsg + minTimeBetweenMessages - now;
				}
				lastSentMsg = System.currentTimeMillis();
                // The local echo happens before the post and also for duplicates.
                showMessage(username, msg, currentFace);
                if (!lastMessage.equals(msg))
				{
	                ThreadFactory.run(new Runnable() {
						public void run()
                        {
							// currentFace is read when the task runs, not when the text was
							// entered.
							doPost("Chat.Server.SendMessage", username, msg, currentFace);
                        }
                    });
					if(tosleep > 0){
						try {Thread.sleep(tosleep);} catch(Exception e){};
					}
					lastMessage = msg;
                }
                else
				{
					if(debugEnabled) System.out.println("messaggio duplicato, lo ignoro");
                }
				tfMessage.requestFocus();
				return true;
            }
            else if (target == cbShowAll || target == cbShowCurrentChannel)
            {
                // The list rebuild runs inside a task under lock; showAllUsers is set from
                // whichever radio button fired.
                ThreadFactory.run(new Runnable() {
                    public void run()
                    {
                        if (debugEnabled) System.out.println("Modificato stato lista");
                        synchronized (lock)
                        {
                            if (debugEnabled) System.out.println("Modificato stato lista (2)");
                            showAllUsers = target == cbShowAll;
							reinitializeUsersList();
						}
                    }
				});
				return true;
            }
            else if (target == bNewChannel)
            {
				new NewChannelFrame(this);
				return true;
			}
			else if (target == bModifyFace)
            {
				openFaceSelectorFrame();
                return true;
            }
			else if (target == bKillUser || target == miKillUser)
            {
                // The selection can be a channel header, and its text is sent as is. Only
                // moderators send the kill request.
                final String user = lUsers.getSelectedItem( ); 

				if (isModerator)
					ThreadFactory.run(new Runnable() {
                        public void run()
                        {
							doPost("Chat.Server.Kill", username, user);
                        }
                    });
				return true;
            }
			else if (target == miShowInformation || target == bShowInformation)
            {
				// Opens the user's profile page in a new window; the address is built from the
				// document's host and the user's database id. Headers and users without info do
				// nothing.
				final String to = lUsers.getSelectedItem();
				if (to == null)
	            {
	            	if(bShowInformation != null)
	                   bShowInformation.setEnabled(false);
	                return true;
	            }
		        final AppletContext ac = getAppletContext();
				if(ac != null)
	            {
					try{
						final GlobalUserInfo gl = (GlobalUserInfo)hUsers.get(to);
						if(gl!=null){
							final String doc = "http://"+getDocumentBase().getHost()+"/utenti/scheda.php?id_utente="+gl.getDbId();
							if(debugEnabled) System.out.println("Open: "+doc);
							ac.showDocument(new URL(doc), "_blank");
						}
					}
					catch(Throwable t)
					{
						t.printStackTrace();
					}
    	        }
				return true;
            }
			else if (target == bSendPrivateMessage || target == miSendPrivateMessage)
            {
				final String to = lUsers.getSelectedItem();
				if (to == null)
	            {
	                bSendPrivateMessage.setEnabled(false);
	                return true;
	            }
	            // Brings forward an existing composer for that user rather than opening a second
	            // one.
	            getSendPrivateMessageFrame(to).toFront();
	            return true;
		    }
			else if (target == cbPvtOnOff)
            {
                // The local flag flips before the server is told; the new state goes out as "1" or
                // "0".
                allowPrivateMessages = !allowPrivateMessages;
				System.out.println("SetPvt: " + allowPrivateMessages);
				final String newStatus = allowPrivateMessages ? "1" : "0";
			    ThreadFactory.run(new Runnable() {
                    public void run()
                    {
                        doPost("Chat.Server.SetPrivateMessage", username, newStatus);
                    }
                });
	        }
            else if (target == cChannels)
            {
                // Switches only when the selection differs from myChannel. The Choice stays
                // disabled until userJoinedChannel re-enables it. The task takes the applet
                // monitor and then lock, the same order as setChannels.
                tfMessage.requestFocus();
				ThreadFactory.run(new Runnable() {
                    public void run()
                    {

						if(debugEnabled) System.out.println("Modificato stato lista (3)");
                        synchronized (ChatApplet.this)
                        {
        					synchronized (lock)
            				{
								if(debugEnabled) System.out.println("Modificato stato lista (4)");
                                final String c = cChannels.getSelectedItem();
								if( c != null && !c.equals( myChannel ) )
                                {
                                    showInfoMessage("Cambio canale in " + c);
   									cChannels.disable();
		                            joinChannel(c);
    		                    }
                                if(debugEnabled) System.out.println("Modificato stato lista (5) c="+c);

                            }
                        }
                    }
                });
				return true;
            }
	    }
        else if (id == Event.GOT_FOCUS)
        {
			if (target == messageArea)
			{
				tfMessage.requestFocus();
				return true;
			}
	    }
		else if (id == Event.LIST_SELECT || id == Event.LIST_DESELECT)
        {
			// The popup opens only when setupUI reports a header or another user and the meta
			// flag, set by a right-click, is present.
			if (setupUI() && ev.metaDown())
            {
                new ChatAppletPopupOpener(this, ev).start();
            }
            return true;
        }

		return false;
    }
}
