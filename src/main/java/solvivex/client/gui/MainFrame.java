/*
 * Main Swing window of the client. It builds the actions, six switchable panels, the toolbar, the
 * menu and a timestamped message log, and talks to the daemon only by sending Message objects
 * through the owning Client. run() must execute first, because it creates every panel that
 * parseMessage and actionQuit later use. Incoming daemon messages enter through parseMessage,
 * which routes each one by its type to a panel, to the log or to the connect and disconnect state.
 * Window size and position are restored from Configuration in run() and written back, together
 * with each panel's table, in actionQuit just before the JVM exits.
 */
package solvivex.client.gui;

import solvivex.client.Client;
import solvivex.client.gui.chat.ChatPanel;
import solvivex.client.gui.client.KnownClientsPanel;
import solvivex.client.gui.download.DownloadFilesPanel;
import solvivex.client.gui.preference.PreferencesDialog;
import solvivex.client.gui.search.SearchPanel;
import solvivex.client.gui.shared.SharedFilesPanel;
import solvivex.client.gui.upload.UploadFilesPanel;
import solvivex.client.gui.util.IconLoader;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.main.Version;
import solvivex.messenger.Message;
import solvivex.messenger.MessageTypes;
import solvivex.messenger.Messenger;
import solvivex.messenger.message.ConfigResult;
import solvivex.messenger.message.DownloadFile;
import solvivex.messenger.message.FreenetFileBlockUpdate;
import solvivex.messenger.message.KnownClient;
import solvivex.messenger.message.SearchResult;
import solvivex.messenger.message.Stats;
import solvivex.messenger.message.UploadFile;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * GUI Client.
 *
 */
public class MainFrame extends JFrame implements Runnable {

	/**
	 * Shared by all frames; used for a FINEST trace of every incoming message type and for a
	 * warning when an icon resource is missing.
	 */
	private static Logger logger = Logger.getLogger(MainFrame.class.getName());

    /**
     * The client this frame is for.
     *
     */
    private Client parent;

    //Action objects.
    private Action aboutAction;
    /**
     * Each Action is added to both the menu bar and the toolbar, so enabling or disabling one
     * Action updates both controls at once.
     */
    private Action clearMessagesAction;
    private Action connectAction;
    private Action disconnectAction;
    private Action preferencesAction;
    private Action quitAction;

    //Components.
    private JPanel mainPanel;

    /**
     * These stay null until createComponents runs inside run(), so parseMessage and actionQuit
     * depend on run() having been called first.
     */
    private DownloadFilesPanel downloadFilesPanel;
    private KnownClientsPanel knownClientsPanel;
    private SearchPanel searchPanel;
    private SharedFilesPanel sharedFilesPanel;
    private UploadFilesPanel uploadFilesPanel;
    private ChatPanel chatPanel;

    /**
     * Card names used by mainPanel.add and cardLayout.show: 1 known clients, 2 downloads, 3
     * uploads, 4 search, 5 shared files, 6 chat. A card name changed in one place but not the
     * other makes show() do nothing for that card.
     */
    private CardLayout cardLayout;
    private final String NUMBER1 = "1";
    private final String NUMBER2 = "2";
    private final String NUMBER3 = "3";
    private final String NUMBER4 = "4";
    private final String NUMBER5 = "5";
    private final String NUMBER6 = "6";

    /**
     * Icon-only buttons that switch the visible card; their text is empty, so the tooltip is their
     * only label.
     */
    private JButton knownClientsPanelBtn;
    private JButton downloadFilesPanelBtn;
    private JButton uploadFilesPanelBtn;
    private JButton searchPanelBtn;
    private JButton sharedFilesPanelBtn;
    private JButton chatPanelBtn;

    /**
     * The model also serves as the lock that actionClearMessages and addMessageToGUI synchronize
     * on.
     */
    private JList messageList;
    private DefaultListModel messageListModel;

    /**
     * Create a new GUI Client GUI.
     *
     */
    public MainFrame(Client parent) {
        //Superclass.
        super("SolviVex " + Version.getVersion());
        //Parent.
        this.parent = parent;
    }

    /**
     * Returns this same frame object, typed as a JFrame.
     */
    public JFrame getFrame() {
        return this;
    }

    /**
     * Exposes the owning Client as a Messenger, so callers can send through the same channel this
     * frame uses.
     */
    public Messenger getMessenger() {
        return parent;
    }

    /**
     * The main entry point for the GUI, the thread loop.
     *
     */
    public void run() {
        //Set thread name.
        Thread.currentThread().setName("Client GUI");
        //Set the look and feel.
        setDefaultLookAndFeelDecorated(true);
        //Set layout.
        getContentPane().setLayout(new BorderLayout());
        //Set the icon image.
        setIconImage(createImageIcon("/res/img/blueBunny.png", "").getImage());
        //Create actions.
        createActions();
        //Create components.
        createComponents();
        //How to close.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // close handler
        addWindowListener(new WindowAdapter() {
			// Closing the window goes through actionQuit, so geometry and tables are saved;
			// DO_NOTHING_ON_CLOSE above stops Swing from hiding or disposing the frame first.
			public void windowClosing(WindowEvent windowEvent) {
				actionQuit();
			}
		});
        //Set menu.
        setJMenuBar(createMenuBar());
        //Set the correct size.
        pack();
        //Configuration information.
        Dimension d = getSize();
        // An empty property means no stored value, so the size from pack() is kept for that
        // dimension. For example, height "600" with an empty width gives the packed width and a
        // height of 600. A non-numeric value throws NumberFormatException, and run() then stops
        // before the frame is shown.
        if (!Configuration.getProperty("windows.height").equals("")) {
            d.height = Integer.parseInt(Configuration.getProperty("windows.height"));
        }
        if (!Configuration.getProperty("windows.width").equals("")) {
            d.width = Integer.parseInt(Configuration.getProperty("windows.width"));
        }
        setSize(d);
        // The location is restored only when both x and y are stored; otherwise the frame keeps
        // its default position.
        if (!Configuration.getProperty("windows.x").equals("") && !Configuration.getProperty("windows.y").equals("")) {
            setLocation(new Point(
                            Integer.parseInt(Configuration.getProperty("windows.x")),
                            Integer.parseInt(Configuration.getProperty("windows.y"))));
        }
        //show default card
        cardLayout.show(mainPanel, NUMBER2);
        //Show the frame itself.
        setVisible(true);
    }

    /**
     * Exit the application.
     *
     */
    protected void actionQuit() {
        //Store configuration.
        Configuration.setProperty("windows.height", getSize().height);
        Configuration.setProperty("windows.width", getSize().width);
        Configuration.setProperty("windows.x", getLocation().x);
        Configuration.setProperty("windows.y", getLocation().y);
        //Save configuration.
        chatPanel.saveChatConfiguration();
        // Each panel saves its own table, and the chat panel saves its configuration. These calls
        // must come before System.exit, since exit does not return and nothing after it runs.
        downloadFilesPanel.saveDownloadFilesTable();
        uploadFilesPanel.saveUploadFilesTable();
        sharedFilesPanel.saveSharedFilesTable();
        knownClientsPanel.saveKnownClientsTable();
        System.exit(0);
    }

    /**
     * Create the actions for the menubar and toolbar.
     *
     */
    private void createActions() {
        //About.
        aboutAction = new AbstractAction(I18n.getString("MainFrame.11")) {
				// Each anonymous action only forwards to the matching action method of the frame.
				public void actionPerformed(ActionEvent actionEvent) {
					actionAbout();
				}
			};
        // Every action gets an icon, a Ctrl shortcut and a tooltip: Ctrl+A about, Ctrl+E clear
        // messages, Ctrl+R connect, Ctrl+D disconnect, Ctrl+P preferences, Ctrl+Q quit.
        aboutAction.putValue(Action.SMALL_ICON, IconLoader.loadIcon("/res/img/about.png"));
        aboutAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
        aboutAction.putValue(Action.SHORT_DESCRIPTION, I18n.getString("MainFrame.12"));

        //Erase messages.
        clearMessagesAction = new AbstractAction(I18n.getString("MainFrame.13")) {
				public void actionPerformed(ActionEvent actionEvent) {
					actionClearMessages();
				}
			};
        clearMessagesAction.putValue(Action.SMALL_ICON, IconLoader.loadIcon("/res/img/history_clear.png"));
        clearMessagesAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK));
        clearMessagesAction.putValue(Action.SHORT_DESCRIPTION, I18n.getString("MainFrame.14"));

        //Connect.
        connectAction = new AbstractAction(I18n.getString("MainFrame.3")) {
				public void actionPerformed(ActionEvent actionEvent) {
					actionConnect();
				}
			};
        connectAction.putValue(Action.SMALL_ICON, IconLoader.loadIcon("/res/img/connect_established.png"));
        connectAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
        connectAction.putValue(Action.SHORT_DESCRIPTION, I18n.getString("MainFrame.4"));

        //Disconnect.
        disconnectAction = new AbstractAction(I18n.getString("MainFrame.5")) {
				public void actionPerformed(ActionEvent actionEvent) {
					actionDisconnect();
				}
			};
        disconnectAction.putValue(Action.SMALL_ICON, IconLoader.loadIcon("/res/img/connect_no.png"));
        disconnectAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK));
        // Disconnect starts disabled and connect starts enabled; after that, only setStatus,
        // driven by status messages, changes both of them, apart from actionDisconnect disabling
        // disconnect itself.
        disconnectAction.putValue(Action.SHORT_DESCRIPTION, I18n.getString("MainFrame.6"));
        //Disable.
        disconnectAction.setEnabled(false);

        //Preferences.
        preferencesAction = new AbstractAction(I18n.getString("MainFrame.7")) {
				public void actionPerformed(ActionEvent actionEvent) {
					actionPreferences();
				}
			};
        preferencesAction.putValue(Action.SMALL_ICON, IconLoader.loadIcon("/res/img/kservices.png"));
        preferencesAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));
        preferencesAction.putValue(Action.SHORT_DESCRIPTION, I18n.getString("MainFrame.8"));

        //Quit.
        quitAction = new AbstractAction(I18n.getString("MainFrame.9")) {
				public void actionPerformed(ActionEvent actionEvent) {
					actionQuit();
				}
			};
        quitAction.putValue(Action.SMALL_ICON, IconLoader.loadIcon("/res/img/exit.png"));
        quitAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
        quitAction.putValue(Action.SHORT_DESCRIPTION, I18n.getString("MainFrame.10"));
    }

    /**
     * Builds the six cards, each with its switch button, then the message log and split pane. The
     * buttons must exist before createToolbar is called at the end, because the toolbar adds these
     * same button objects.
     */
    protected void createComponents() {
        JPanel contentPanel = new JPanel(new BorderLayout(1, 1));
        mainPanel = new JPanel();
        cardLayout = new CardLayout();
        mainPanel.setLayout(cardLayout);

        // Chat panel.
        chatPanel = new ChatPanel(this);
        chatPanel.setBorder(
            BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), I18n.getString("MainFrame.25")));
        // The empty text leaves an icon-only button; the NOI18N marker only flags the literal as
        // not translated.
        chatPanelBtn = new JButton(""); // NOI18N
        chatPanelBtn.setToolTipText(I18n.getString("MainFrame.25"));
        chatPanelBtn.setIcon(createImageIcon("/res/img/kuser.png", ""));
        chatPanelBtn.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
		            chatPanelBtnActionPerformed(evt);
	            }
            });
        // Registered under NUMBER6, which chatPanelBtnActionPerformed shows.
        mainPanel.add(chatPanel, NUMBER6);

        // Downloads.
        downloadFilesPanel = new DownloadFilesPanel(this);
        downloadFilesPanel.setBorder(
            BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), I18n.getString("MainFrame.15")));
        downloadFilesPanelBtn = new JButton("");
        downloadFilesPanelBtn.setToolTipText(I18n.getString("MainFrame.15"));
        downloadFilesPanelBtn.setIcon(createImageIcon("/res/img/downloads.png", ""));
        downloadFilesPanelBtn.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
		            downloadFilesPanelBtnActionPerformed(evt);
	            }
            });
        // The downloads card, NUMBER2, is the one run() shows at startup.
        mainPanel.add(downloadFilesPanel, NUMBER2);

        // Known clients.
        knownClientsPanel = new KnownClientsPanel(this);
        knownClientsPanel.setBorder(
            BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), I18n.getString("MainFrame.18")));
        knownClientsPanelBtn = new JButton(""); // NOI18N
        knownClientsPanelBtn.setToolTipText(I18n.getString("MainFrame.18"));
        knownClientsPanelBtn.setIcon(createImageIcon("/res/img/krfb.png", ""));
        knownClientsPanelBtn.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	               knownClientsPanelBtnActionPerformed(evt);
	            }
            });
        // Added to the cards third but placed first on the toolbar; the order of adding does not
        // matter because cards are chosen by name.
        mainPanel.add(knownClientsPanel, NUMBER1);

        // Uploads.
        uploadFilesPanel = new UploadFilesPanel(this);
        uploadFilesPanel.setBorder(
            BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), I18n.getString("MainFrame.16")));
        uploadFilesPanelBtn = new JButton(""); // NOI18N
        uploadFilesPanelBtn.setToolTipText(I18n.getString("MainFrame.16"));
        uploadFilesPanelBtn.setIcon(createImageIcon("/res/img/uploads.png", ""));
        uploadFilesPanelBtn.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
		            uploadFilesPanelBtnActionPerformed(evt);
	            }
            });
        mainPanel.add(uploadFilesPanel, NUMBER3);

        // Search.
        searchPanel = new SearchPanel(this);
        searchPanel.setBorder(
            BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), I18n.getString("MainFrame.17")));
        searchPanelBtn = new JButton(""); // NOI18N
        searchPanelBtn.setToolTipText(I18n.getString("MainFrame.17"));
        searchPanelBtn.setIcon(createImageIcon("/res/img/kview.png", ""));
        searchPanelBtn.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	               searchPanelBtnActionPerformed(evt);
	            }
            });
        mainPanel.add(searchPanel, NUMBER4);

        // Shared files.
        sharedFilesPanel = new SharedFilesPanel(this);
        sharedFilesPanel.setBorder(
            BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), I18n.getString("MainFrame.19")));
        sharedFilesPanelBtn = new JButton(""); // NOI18N
        sharedFilesPanelBtn.setToolTipText(I18n.getString("MainFrame.19"));
        sharedFilesPanelBtn.setIcon(createImageIcon("/res/img/sharedfiles32.png", ""));
        sharedFilesPanelBtn.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	               sharedFilesPanelBtnActionPerformed(evt);
	            }
            });
        mainPanel.add(sharedFilesPanel, NUMBER5);

        // Messages.
        JPanel messageListPanel = new JPanel(new BorderLayout(5, 5));
        messageListPanel.setBorder(BorderFactory.createTitledBorder(
                                       BorderFactory.createEmptyBorder(), I18n.getString("MainFrame.26")));
        // A raw DefaultListModel of the formatted log strings built in addMessageToGUI.
        messageListModel = new DefaultListModel();
        messageList = new JList(messageListModel);
        messageListPanel.add(new JScrollPane(messageList));
        //Add stuff to the panels.
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
        // With a resize weight of .9, nine tenths of any extra height goes to the card area when
        // the window grows, and the log below gets the rest.
        splitPane.setDividerLocation(.5);
        contentPanel.add(splitPane, BorderLayout.CENTER);
        splitPane.setTopComponent(mainPanel);
        splitPane.setBottomComponent(messageListPanel);
        splitPane.setResizeWeight(.9);
        //GETCONTENTPANE.
        getContentPane().add(createToolbar(), BorderLayout.NORTH);
        getContentPane().add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * Create the menubar.
     *
     */
    private JMenuBar createMenuBar() {
        // File holds connect, disconnect, preferences and quit, grouped by separators; Help holds
        // only about.
        JMenuBar menuBar = new JMenuBar();
        //File menu.
        JMenu fileMenu = new JMenu(I18n.getString("MainFrame.1")); //File
        menuBar.add(fileMenu);
        //File menu.
        fileMenu.add(connectAction);
        fileMenu.add(disconnectAction);
        fileMenu.addSeparator();
        fileMenu.add(preferencesAction);
        fileMenu.addSeparator();
        fileMenu.add(quitAction);
        //Help menu.
        JMenu helpMenu = new JMenu(I18n.getString("MainFrame.2")); //Help
        menuBar.add(helpMenu);
        //Help menu.
        helpMenu.add(aboutAction);
        return menuBar;
    }

    /**
     * Create the toolbar.
     *
     */
    private JToolBar createToolbar() {
        // Connection actions come first, then the six card buttons in card order 1 to 6, then
        // preferences, clear messages and quit.
        JToolBar toolbar = new JToolBar();
        //Connect
        toolbar.add(connectAction);
        toolbar.add(disconnectAction);
        toolbar.addSeparator();
        // Switch to main window
        toolbar.add(knownClientsPanelBtn);
        toolbar.add(downloadFilesPanelBtn);
        toolbar.add(uploadFilesPanelBtn);
        toolbar.add(searchPanelBtn);
        toolbar.add(sharedFilesPanelBtn);
        toolbar.add(chatPanelBtn);
        // Preferences
        toolbar.add(preferencesAction);
        // Clear messages.
        toolbar.add(clearMessagesAction);
        toolbar.addSeparator();
        // Quit
        toolbar.add(quitAction);
        return toolbar;
    }

    /**
     * About dialog.
     *
     */
    public void actionAbout() {
        // The text is the version wrapped between two localized strings.
        JOptionPane.showMessageDialog(this,
                                      I18n.getString("MainFrame.27") + Version.getVersion() + I18n.getString("MainFrame.28"),
                                      I18n.getString("MainFrame.20"),
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Clear out the messages in the list.
     *
     */
    protected void actionClearMessages() {
        // Locks the same model as addMessageToGUI, so a clear cannot interleave with a trim and
        // append.
        synchronized (messageListModel) {
            messageListModel.clear();
        }
    }

    /**
     * Connect to the daemon.
     *
     */
    private void actionConnect() {
        // Only sends a start request. The connect and disconnect buttons change later, when the
        // daemon answers with a status message handled by parseMessage.
        parent.sendall(new Message(MessageTypes.start, null));
    }

    /**
     * Disconnect from the daemon.
     *
     */
    private void actionDisconnect() {
        // do we really want to disconnect?
        int n =
            JOptionPane.showConfirmDialog(this,
                                          I18n.getString("MainFrame.31"),
                                          I18n.getString("MainFrame.32"),
                                          JOptionPane.YES_NO_OPTION);
        // Nothing is sent unless the user picks Yes. Disconnect is disabled at once, but connect
        // becomes enabled again only when a false status arrives.
        if (n == JOptionPane.YES_OPTION) {
            parent.sendall(new Message(MessageTypes.stop, null)); // send stop msg
            disconnectAction.setEnabled(false); // disable button
        }
    }

    /**
     * Show the preferences dialog. This has to be queried from the daemon.
     *
     */
    private void actionPreferences() {
        // The preferences dialog is not opened here; parseMessage opens it when the configResult
        // reply arrives.
        parent.sendall(new Message(MessageTypes.configQuery, null)); // query configuration to the daemon
    }

    /**
     * Show chat window.
     *
     */
    private void chatPanelBtnActionPerformed(ActionEvent evt) {
        // Each card-switch handler ignores the event and only shows its card by name.
        cardLayout.show(mainPanel, NUMBER6);
    }

    /**
     * Show download window.
     *
     */
    private void downloadFilesPanelBtnActionPerformed(ActionEvent evt) {
        cardLayout.show(mainPanel, NUMBER2);
    }

    /**
     * Show "known clients" panel
     *
     */
    private void knownClientsPanelBtnActionPerformed(ActionEvent evt) {
        cardLayout.show(mainPanel, NUMBER1);
    }

    /**
     * Show search window.
     *
     */
    private void searchPanelBtnActionPerformed(ActionEvent evt) {
        cardLayout.show(mainPanel, NUMBER4);
    }

    /**
     * Show shared files
     *
     */
    private void sharedFilesPanelBtnActionPerformed(ActionEvent evt) {
        cardLayout.show(mainPanel, NUMBER5);
    }

    /**
     * Show upload window.
     *
     */
    private void uploadFilesPanelBtnActionPerformed(ActionEvent evt) {
        cardLayout.show(mainPanel, NUMBER3);
    }

    /**
     * Sets the status of the connection. This handles the components above aswell, enabling/disabling them.
     *
     * @param status  connection status.
     */
    private void setStatus(boolean status) {
        //Check the status.
        if (status) { //Connected.
            // Connected: only disconnect is offered; disconnected: only connect is offered.
            connectAction.setEnabled(false);
            disconnectAction.setEnabled(true);
        } else { //Disconnected.
            connectAction.setEnabled(true);
            disconnectAction.setEnabled(false);
        }
    }

    /**
     * Updates the application with information.
     *
     */
    public void requestApplication() {
        // send various query messages
        parent.sendall(new Message(MessageTypes.status, null));
        // Sends five independent requests in a row and waits for no reply; any answers are handled
        // later, one by one, in parseMessage.
        parent.sendall(new Message(MessageTypes.downloadQuery, null));
        parent.sendall(new Message(MessageTypes.knownClientQuery, null));
        parent.sendall(new Message(MessageTypes.uploadQuery, null));
        parent.sendall(new Message(MessageTypes.sharedQuery, null));
    }

    /**
     * Returns a string of the current timestamp in the format HH:MM:SS.000.
     *
     */
    private String getCurrentTimestamp() {
        // Uses the default time zone and the 24-hour clock.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int millis = calendar.get(Calendar.MILLISECOND);
        // A capacity of 12 fits exactly "HH:MM:SS.mmm".
        StringBuffer result = new StringBuffer(12);
        //Pad each field with leading zeros.
        if (hour < 10) {
            result.append('0');
        }
        result.append(hour).append(':');
        if (minute < 10) {
            result.append('0');
        }
        result.append(minute).append(':');
        if (second < 10) {
            result.append('0');
        }
        result.append(second).append('.');
        // Milliseconds are padded to three digits: 7 becomes "007" and 45 becomes "045". So
        // 9:05:03 with 42 ms gives "09:05:03.042".
        if (millis < 100) {
            result.append('0');
            if (millis < 10) {
                result.append('0');
            }
        }
        result.append(millis);
        return result.toString();
    }

    /**
     * Adds a message to the user GUI message list.
     *
     */
    private void addMessageToGUI(String message) {
        // The limit is read from client.message.lines, defaulting to 10000, and is re-parsed on
        // each loop pass. With a positive limit, the oldest entries at index 0 are dropped until
        // the size is below the limit, so after the append the list holds at most that many. For
        // example, a limit of 3 with 3 entries removes one, then adds one, leaving 3.
        synchronized (messageListModel) {
            //Remove old messages.
            while (messageListModel.size() >= Integer.parseInt(Configuration.getProperty("client.message.lines", "10000"))) {
                messageListModel.remove(0);
            }
            // Each entry is a localized prefix, the timestamp, a localized separator and then the
            // text.
            messageListModel.addElement(I18n.getString("MainFrame.21") + getCurrentTimestamp() + I18n.getString("MainFrame.22") + message);
            //Make sure the message is visible.
            messageList.ensureIndexIsVisible(messageListModel.getSize() - 1);
        }
    }

    /**
     * Parses a messages coming from the daemon.
     *
     */
    public void parseMessage(Message msg) {
        // Logged only at FINEST, so by default nothing is written for each message.
        logger.log(Level.FINEST, I18n.getString("MainFrame.29") + msg.type);
        // Each case casts msg.message to the type it expects, so a payload of any other type
        // throws ClassCastException. Types without a case fall through the switch and are ignored.
        switch (msg.type) { // depending on msg type, process msg
        case chatMessage: // chat message
            chatPanel.appendMessage((String)msg.message);
            break;

        // The disconnect action's enabled state is passed as the flag telling the dialog whether
        // the daemon connection is up.
        case configResult: // configuration check: request response
            PreferencesDialog preferencesDialog =
                new PreferencesDialog(this, ((ConfigResult)msg.message).config,
                                      disconnectAction.isEnabled(), ((ConfigResult)msg.message).sharedDirectories);
                                      // send message if daemon is running or not
            preferencesDialog.setVisible(true); // dialog visible
            break;

        case downloadAdd:
            downloadFilesPanel.downloadsAddAction((List)msg.message);
            break;
        // Cancel falls through, so a cancelled download is removed from the table exactly as an
        // old one is.
        case downloadCancel:
            // no break, same as downloadRemoveOld below
        case downloadRemoveOld:
            downloadFilesPanel.downloadsRemoveAction((List)msg.message);
            break;
        case downloadResult:
            downloadFilesPanel.downloadsListAction((List)msg.message);
            break;
        case downloadResume:
            // Resume and stop are handled the same way: each DownloadFile in the list refreshes
            // its own row.
            for (DownloadFile file: (List<DownloadFile>)msg.message) {
                downloadFilesPanel.downloadUpdate(file);
            }
            break;
        case downloadStop:
            for (DownloadFile file: (List<DownloadFile>)msg.message) {
                downloadFilesPanel.downloadUpdate(file);
            }
            break;
        case downloadUpdate:
            // A single DownloadFile, not a list, unlike resume and stop above.
            downloadFilesPanel.downloadUpdate((DownloadFile)msg.message);
            break;
        case downloadBlockUpdate:
            downloadFilesPanel.downloadBlockUpdate((FreenetFileBlockUpdate)msg.message);
            break;

        case knownClientResult:
            // A result replaces the whole client list, a discovery adds or updates a single
            // client, and a remove takes out a list of clients.
            knownClientsPanel.setClients((List)msg.message);
            break;
        case knownClientDiscovery:
            knownClientsPanel.clientDiscovery((KnownClient)msg.message);
            break;
        case knownClientRemove:
            knownClientsPanel.removeClients((List)msg.message);
            break;

        case logMessage: // add message to panel
            // Log messages go to the bottom list with a timestamp and are trimmed to the
            // configured line limit.
            addMessageToGUI((String)msg.message);
            break;

        case searchCommentsResult:
            // Comment and file-name results are each given to a dialog on the search panel, while
            // a searchResult adds one result at a time.
            searchPanel.showSearchResultCommentDialog((List)msg.message);
            break;
        case searchFileNameResult:
            searchPanel.showSearchResultFileNameDialog((List)msg.message);
            break;
        case searchResult:
            searchPanel.addResult((SearchResult)msg.message);
            break;

        case sharedResult:
            // The same pattern as known clients: result sets the list, while remove and update
            // each take a list.
            sharedFilesPanel.setSharedFiles((List)msg.message);
            break;
        case sharedRemove:
            sharedFilesPanel.removeSharedFiles((List)msg.message);
            break;
        case sharedUpdate:
            sharedFilesPanel.updateSharedFiles((List)msg.message);
            break;

        case status: // connection status
            // Unboxes the payload, so a null payload throws NullPointerException; true means
            // connected.
            setStatus((Boolean)msg.message);
            break;

        case uploadAdd:
            // Add and remove take a single UploadFile, while result replaces the list with many.
            uploadFilesPanel.uploadAddAction((UploadFile)msg.message);
            break;
        case uploadRemove:
            uploadFilesPanel.uploadRemoveAction((UploadFile)msg.message);
            break;
        case uploadResult:
            uploadFilesPanel.uploadListAction((List)msg.message);
            break;
        case uploadBlockUpdate:
            uploadFilesPanel.uploadBlockUpdate((FreenetFileBlockUpdate)msg.message);
            break;

        case statsDown:
            // Download statistics go to the downloads panel's info field, and upload statistics go
            // to the uploads panel's.
            downloadFilesPanel.updateInfoField((Stats)msg.message);
            break;
        case statsUp:
            uploadFilesPanel.updateInfoField((Stats)msg.message);
            break;
        }
    }

    /**
     * Returns an ImageIcon, or null if the path was invalid.
     *
     */
    private ImageIcon createImageIcon(String path, String description) {
        // A leading slash resolves the path from the classpath root rather than this class's
        // package. A missing resource logs a warning and returns null instead of throwing.
        URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
        	logger.warning(I18n.getString("MainFrame.30") + path);
            return null;
        }
    }
}
