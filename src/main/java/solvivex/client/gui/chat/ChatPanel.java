/*
 * Chat tab: a message display sits above an input pane in a split, with option checkboxes and
 * buttons underneath. Sending formats a line as "[HH:MM UTC] name : text", broadcasts it through
 * the frame's messenger as a chatMessage, then empties the input. Antialiasing and smiley decoding
 * on the display start from Configuration. The checkboxes change them live, and
 * saveChatConfiguration writes them back. appendMessage is the way text is added to the display.
 */
package solvivex.client.gui.chat;

import solvivex.client.gui.MainFrame;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.TimeZone;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class ChatPanel extends JPanel {
	private MainFrame mainFrame;

	private Action clearAction;
	private Action sendAction;
	
	private AntialiasedTextPane messageDisplay;
	private JTextPane inputMessage;

	/**
	 * Actions are created first because the input key binding and the buttons refer to them.
	 */
	public ChatPanel(MainFrame mainFrame) {
		super(new BorderLayout(5, 5));
		this.mainFrame = mainFrame;
		
		initializeActions();
		initializeComponents();
	}

	private void initializeActions() {
		clearAction = new AbstractAction(I18n.getString("ChatPanel.2")) {
			public void actionPerformed(ActionEvent actionEvent) {
				clearAction();
			}
		};
		clearAction.setEnabled(true);

		sendAction = new AbstractAction(I18n.getString("ChatPanel.1")) {
			public void actionPerformed(ActionEvent actionEvent) {
				sendAction();
			}
		};
		sendAction.setEnabled(true);
	}

	private void initializeComponents() {
		JPanel messagePanel = new JPanel(new BorderLayout(1, 1));

		// Freenet key and smiley decoding start off. Smiley decoding is then set from the stored
		// property.
		MessageDecoder messageDecoder = new MessageDecoder();
		messageDecoder.setFreenetKeysDecode(false);
		messageDecoder.setSmileyDecode(false);
		messageDisplay = new AntialiasedTextPane(messageDecoder);
		// Boolean.parseBoolean treats any value other than "true" (ignoring case) as false.
		messageDisplay.setAntiAliasEnabled(Boolean.parseBoolean(Configuration.getProperty("client.chat.antialiased", "false")));
		((MessageDecoder)messageDisplay.getDecoder()).setSmileyDecode(Boolean.parseBoolean(Configuration.getProperty("client.chat.smiley", "false")));
		
		inputMessage = new JTextPane();
		inputMessage.setEditable(true);
		// Ctrl+Enter sends the message
		inputMessage.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
				KeyEvent.CTRL_MASK), "sendAction");
		inputMessage.getActionMap().put("sendAction", sendAction);

		// Vertical split between the message display and the input field
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
		splitPane.setDividerLocation(0.5);
		messagePanel.add(splitPane, BorderLayout.CENTER);
		splitPane.setTopComponent(new JScrollPane(messageDisplay));
		splitPane.setBottomComponent(new JScrollPane(inputMessage));
		// A resize weight of 0.9 gives 90% of any extra height to the message display.
		splitPane.setResizeWeight(0.9);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 5, 5));
		buttonPanel.setBorder(new EmptyBorder(-5, -5, -5, -5)); // FlowLayout use 5 screen pixels to its own internal workings...
		JCheckBox antialiased =new JCheckBox(I18n.getString("ChatPanel.0"));
		antialiased.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.DESELECTED)
					messageDisplay.setAntiAliasEnabled(false);
				else
					messageDisplay.setAntiAliasEnabled(true);
			}
		});
		// The checkbox state is set after the listener is attached and from the display's current
		// value. If this fires the listener, it only reapplies the same setting.
		antialiased.setSelected(messageDisplay.isAntiAliasEnabled());
		JCheckBox smiley = new JCheckBox(I18n.getString("ChatPanel.3"));
		smiley.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.DESELECTED)
					((MessageDecoder)messageDisplay.getDecoder()).setSmileyDecode(false);
				else
					((MessageDecoder)messageDisplay.getDecoder()).setSmileyDecode(true);
			}
		});
		smiley.setSelected(((MessageDecoder)messageDisplay.getDecoder()).getSmileyDecode());
		buttonPanel.add(antialiased);
		buttonPanel.add(smiley);
		buttonPanel.add(new JButton(clearAction));
		buttonPanel.add(new JButton(sendAction));

		setBorder(new EmptyBorder(5, 5, 5, 5));
		add(messagePanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.PAGE_END);
	}

	public void appendMessage(String message) {
		messageDisplay.addMessage(message);
	}
	
	public void saveChatConfiguration() {
		Configuration.setProperty("client.chat.antialiased", Boolean.toString(messageDisplay.isAntiAliasEnabled()));
		Configuration.setProperty("client.chat.smiley", Boolean.toString(((MessageDecoder)messageDisplay.getDecoder()).getSmileyDecode()));
	}

	private void clearAction() {
		// Clearing installs a fresh empty document from the pane's editor kit instead of deleting
		// text from the old one.
		messageDisplay.setDocument(messageDisplay.getEditorKit().createDefaultDocument());
	}

	private void sendAction() {
		// Example: at 09:05 UTC with name "bob" and input "hi", the message becomes "[09:05 UTC]
		// bob : hi\n".
		String message = "[" + getCurrentTimestamp() + " UTC] " + Configuration.getProperty("app.client.name") + " : ";
		message += inputMessage.getText() + "\n";

		mainFrame.getMessenger().sendall(new Message(solvivex.messenger.MessageTypes.chatMessage, message));
		inputMessage.setText("");
	}

	/**
	 * Returns hour and minute in UTC, each padded to two digits. For example, 9 and 5 give
	 * "09:05". The buffer capacity of 5 fits that HH:MM shape.
	 */
	private String getCurrentTimestamp() {
		Calendar calendar = Calendar.getInstance(
				TimeZone.getTimeZone("GMT-00:00"));
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		StringBuffer result = new StringBuffer(5);
		if (hour < 10)
			result.append('0');
		result.append(hour).append(':');
		if (minute < 10)
			result.append('0');
		result.append(minute);
		return result.toString();
	}
}
