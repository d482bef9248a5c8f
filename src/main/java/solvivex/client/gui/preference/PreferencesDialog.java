/*
 * Preferences window that pairs a navigation tree with a CardLayout of five settings panels. It
 * works on a clone of the given Properties, shared by the application, client, server and timeout
 * panels, so cancelling just hides the window and leaves the caller's object unchanged. On okay,
 * those four panels write their widgets into the clone, then the clone and the shared directory
 * list are sent to every messenger recipient as a configUpdate message. Selecting a tree leaf
 * switches the visible card by matching the node's label.
 */
package solvivex.client.gui.preference;

import solvivex.client.gui.MainFrame;
import solvivex.client.gui.util.OkayCancelDialog;
import solvivex.core.service.filelist.shared.SharedDirectory;
import solvivex.i18n.I18n;
import solvivex.messenger.Message;
import solvivex.messenger.MessageTypes;
import solvivex.messenger.message.ConfigResult;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

public class PreferencesDialog extends OkayCancelDialog implements TreeSelectionListener
{
	private MainFrame mainFrame;
	
	private JTree tree;
	private JPanel optionPanel;
	
	private Properties config;
	
	private ApplicationPanel appPanel;
	private ClientPanel clientPanel;
	private ServerPanel serverPanel;
	private SharedDirectoriesPanel sharedDirPanel;
	private TimeOutPanel timeOutPanel;
	
	
	public PreferencesDialog(MainFrame owner, Properties config, boolean isRunning, List<SharedDirectory> sharedDirectories)
	{
		super(owner.getFrame(), I18n.getString("PreferencesDialog.0"));
		
		this.mainFrame = owner;
		// A shallow clone is enough: Properties values are immutable Strings and setProperty
		// replaces them rather than changing them, so edits never reach the caller's object.
		this.config = (Properties)config.clone();
		
		createActions();
		initialize(isRunning, sharedDirectories);
		
		pack();
		
		setResizable(false);
	}
	
	private void initialize(boolean isRunning, List<SharedDirectory> sharedDirectories)
	{	
		setContentPane(createContentPane(isRunning, sharedDirectories));
	}
	
	private Container createContentPane(boolean isRunning, List<SharedDirectory> sharedDirectories)
	{	
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("SolviVex");
		createNodes(top);
		tree = new JTree(top);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// Row 0 is the root, so row 1 is Application; the listener is added afterwards and gets no
		// event, and the CardLayout already shows its first card, the application panel.
		tree.addSelectionRow(1);
		tree.addTreeSelectionListener(this);
		
		
		appPanel = new ApplicationPanel(config, isRunning);
		appPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Application"));
		
		clientPanel = new ClientPanel(config, mainFrame.getFrame());
		clientPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Client GUI"));
		
		serverPanel = new ServerPanel(config);
		serverPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Server"));
		
		// This panel works from the directory list rather than config, and its result is read
		// separately in okayAction.
		sharedDirPanel = new SharedDirectoriesPanel(mainFrame.getFrame(), sharedDirectories);
		sharedDirPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Shared directories"));
		
		timeOutPanel = new TimeOutPanel(config);
		timeOutPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "Timeout"));
		
		//create layout
		optionPanel = new JPanel(new CardLayout());
		optionPanel.add(appPanel, "Application");
		optionPanel.add(clientPanel, "Client");
		optionPanel.add(serverPanel, "Server");
		optionPanel.add(sharedDirPanel, "SharedDir");
		optionPanel.add(timeOutPanel, "Timeout");
		
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.LINE_AXIS));
		
		JScrollPane spTree = new JScrollPane(tree);
		spTree.setMinimumSize(new Dimension(150, 200));
		
		contentPane.add(spTree);
		contentPane.add(optionPanel);
		
		return contentPane;
	}
	
	private void createActions()
	{
		
	}
	
	/**
	 * Node labels double as keys in valueChanged; renaming one here without changing the matching
	 * string there leaves that card unreachable.
	 */
	private void createNodes(DefaultMutableTreeNode top)
	{
		DefaultMutableTreeNode	application = new DefaultMutableTreeNode("Application"),
								client = new DefaultMutableTreeNode("Client GUI"),
								server = new DefaultMutableTreeNode("Server"),
								shared = new DefaultMutableTreeNode("Shared Directories"),
								timeout = new DefaultMutableTreeNode("Timeout");
		
		top.add(application);
		top.add(client);
		top.add(server);
		top.add(shared);
		top.add(timeout);
	}
	
	public void valueChanged(TreeSelectionEvent e)
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
		if (node == null)
		{
			return;
		}
		
		Object nodeInfo = node.getUserObject();
		// The root is not a leaf, so selecting it keeps the current card.
		if (node.isLeaf())
		{
			CardLayout cl = (CardLayout)(optionPanel.getLayout());
			
			if(((String)nodeInfo).equals("Application"))
			{
				cl.show(optionPanel, "Application");
			}
			else if(((String)nodeInfo).equals("Client GUI"))
			{
				cl.show(optionPanel, "Client");
			}
			else if(((String)nodeInfo).equals("Server"))
			{
				cl.show(optionPanel, "Server");
			}
			else if(((String)nodeInfo).equals("Shared Directories"))
			{
				cl.show(optionPanel, "SharedDir");
			}
			else if(((String)nodeInfo).equals("Timeout"))
			{
				cl.show(optionPanel, "Timeout");
			}
			
		}
		
	}
	
	@Override
	protected void cancelAction()
	{
		setVisible(false);
	}

	@Override
	protected void okayAction()
	{
		// Panels write first so the config passed to ConfigResult below already holds the edits;
		// the shared-directories panel has no setConfig and is read directly.
		appPanel.setConfig();
		clientPanel.setConfig();
		serverPanel.setConfig();
		timeOutPanel.setConfig();
		
		//send updated configuration
		mainFrame.getMessenger().sendall(
			new Message(
				MessageTypes.configUpdate,
				new ConfigResult(sharedDirPanel.getSharedDirectories(), config)
			)
		);
		
		setVisible(false);
	}
	
}
