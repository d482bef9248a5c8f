package solvivex.client.gui.search;

import solvivex.client.gui.MainFrame;
import solvivex.i18n.I18n;
import solvivex.messenger.Message;
import solvivex.messenger.MessageTypes;
import solvivex.messenger.message.SearchComments;
import solvivex.messenger.message.SearchFileName;
import solvivex.messenger.message.SearchQuery;
import solvivex.messenger.message.SearchResult;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * Panel for searching files and showing search results.
 */
public class SearchPanel extends JPanel {
	/**
	 * Main frame.
	 */
	private MainFrame mainFrame;

	/**
	 * Action of search button.
	 */
	private Action searchAction;

	/**
	 * Action of close tab button.
	 */
	private Action closeTabAction;

	/**
	 * Text field for search pattern.
	 */
	private JTextField searchTextField;

	/**
	 * Text field for minimal size of files.
	 */
	private JTextField searchMinimumSizeTextField;

	/**
	 * Text field for maximum size of files.
	 */
	private JTextField searchMaximumSizeTextField;

	/**
	 * Check box specifying whether the search is case sensitive.
	 */
	private JCheckBox searchCaseSensitive;

	/**
	 * Check box specifying whether minimal size is described in textbox.
	 */
	private JCheckBox searchMinimumSize;

	/**
	 * Check box specifying whether maximum size is described in textbox.
	 */
	private JCheckBox searchMaximumSize;

	/**
	 * Specifies whether search pattern is extended also to comments.
	 */
	private JCheckBox extendsInComment;

	/**
	 * Button for search.
	 */
	private JButton searchButton;

	/**
	 * Tabbed pane for each search result.
	 */
	private JTabbedPane searchTabbedPane;

	/**
	 * Constructor of panel.
	 * 
	 * @param mainFrame
	 *            main frame
	 */
	public SearchPanel(MainFrame mainFrame) {
		super(new BorderLayout(5, 5));

		this.mainFrame = mainFrame;

		// The actions must exist before the components, because the search field and the search
		// button are built from searchAction and would otherwise get null.
		initializeActions();
		initializeComponents();
		initializeLayout();
	}

	/**
	 * Initialize components.
	 */
	private void initializeComponents() {
		searchTextField = new JTextField();
		// Pressing Enter in the field runs the same search as the button.
		searchTextField.addActionListener(searchAction);
		extendsInComment = new JCheckBox(I18n.getString("SearchPanel.0"));
		searchCaseSensitive = new JCheckBox(I18n.getString("SearchPanel.1"));
		searchMinimumSize = new JCheckBox(I18n.getString("SearchPanel.2"));
		searchMinimumSizeTextField = new JTextField(7);
		searchMaximumSize = new JCheckBox(I18n.getString("SearchPanel.3"));
		searchMaximumSizeTextField = new JTextField(7);
		searchButton = new JButton(searchAction);
		searchTabbedPane = new JTabbedPane();
	}

	/**
	 * Initialize layout of components.
	 */
	private void initializeLayout() {
		setBorder(new EmptyBorder(5, 5, 5, 5));
		add(createTopPanel(), BorderLayout.PAGE_START);
		add(searchTabbedPane, BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.PAGE_END);
	}

	/**
	 * Create top panel.
	 * 
	 * @return top panel
	 */
	private JComponent createTopPanel() {
		Box topPanel = new Box(BoxLayout.PAGE_AXIS);
		topPanel.add(createSearchTextPanel());
		topPanel.add(Box.createVerticalStrut(5));
		topPanel.add(createOptionsPanel());
		return topPanel;
	}

	/**
	 * Create search text box panel.
	 * 
	 * @return search text panel.
	 */
	private JComponent createSearchTextPanel() {
		JPanel searchTextPanel = new JPanel(new BorderLayout(5, 5));
		searchTextPanel.add(new JLabel(I18n.getString("SearchPanel.4")), BorderLayout.LINE_START);
		searchTextPanel.add(searchTextField, BorderLayout.CENTER);
		searchTextPanel.add(searchButton, BorderLayout.LINE_END);
		return searchTextPanel;
	}

	/**
	 * Create button panel.
	 * 
	 * @return button panel
	 */
	private JComponent createButtonPanel() {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 5, 5));
		// The negative insets cancel the 5 pixel gaps of the FlowLayout, so the close button lines
		// up with the edges of the tab pane above it.
		buttonPanel.setBorder(new EmptyBorder(-5, -5, -5, -5));

		buttonPanel.add(new JButton(closeTabAction));

		return buttonPanel;
	}

	/**
	 * Create panel for options.
	 * 
	 * @return option panel
	 */
	private JComponent createOptionsPanel() {
		JPanel optionsPanel = new JPanel(new BorderLayout(5, 5));
		optionsPanel.add(new JLabel(I18n.getString("SearchPanel.5")), BorderLayout.LINE_START);
		optionsPanel.add(createOptionsField(), BorderLayout.CENTER);
		return optionsPanel;
	}

	/**
	 * Create field for options.
	 * 
	 * @return option field.
	 */
	private JComponent createOptionsField() {
		Box optionsField = Box.createVerticalBox();
		optionsField.setBorder(new EtchedBorder());
		Box firstLine = Box.createHorizontalBox();

		optionsField.add(firstLine);
		firstLine.add(Box.createHorizontalStrut(5));
		firstLine.add(searchCaseSensitive);
		firstLine.add(Box.createHorizontalStrut(5));
		firstLine.add(extendsInComment);
		optionsField.add(Box.createVerticalStrut(5));

		Box secondLine = Box.createHorizontalBox();
		optionsField.add(secondLine);
		secondLine.add(searchMinimumSize);
		secondLine.add(searchMinimumSizeTextField);
		secondLine.add(Box.createHorizontalStrut(5));
		secondLine.add(searchMaximumSize);
		secondLine.add(searchMaximumSizeTextField);
		optionsField.add(Box.createVerticalStrut(5));

		return optionsField;
	}

	/**
	 * Initialize actions for buttons and menus.
	 */
	private void initializeActions() {
		searchAction = new AbstractAction(I18n.getString("SearchPanel.6")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionSearch();
			}
		};

		closeTabAction = new AbstractAction(I18n.getString("SearchPanel.7")) {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				actionCloseTab();
			}
		};
		// Close stays disabled until addResult creates a tab, and actionCloseTab disables it again
		// when the last tab goes.
		closeTabAction.setEnabled(false);
	}

	/**
	 * Send search query.
	 */
	protected void actionSearch() {
		// Sizes are parsed whether or not their check box is ticked; the check box states are sent
		// as separate flags.
		long minimumSize = 0, maximumSize = 0;

		try {
			// An empty or non-numeric field gives 0 instead of an exception, so "", "abc" and
			// "1.5" all send 0.
			minimumSize = Long.parseLong(searchMinimumSizeTextField.getText());
		} catch (NumberFormatException e) {
			minimumSize = 0;
		}

		try {
			maximumSize = Long.parseLong(searchMaximumSizeTextField.getText());
		} catch (NumberFormatException e) {
			maximumSize = 0;
		}

		// The text is wrapped in % on both sides, so "foo" is sent as "%foo%" and an empty field
		// as "%%". The query goes to every receiver, and results arrive later through addResult.
		mainFrame.getMessenger().sendall(new Message(MessageTypes.searchQuery, new SearchQuery("%"
				+ searchTextField.getText() + "%", searchCaseSensitive.isSelected(), extendsInComment.isSelected(),
				searchMinimumSize.isSelected(), minimumSize, searchMaximumSize.isSelected(), maximumSize)));
	}

	/**
	 * Close tab.
	 */
	protected void actionCloseTab() {
		// The index is -1 when there are no tabs, so closing with nothing open does nothing.
		int selectedTab = searchTabbedPane.getSelectedIndex();

		if (selectedTab != -1) {
			((SearchResultPanel) searchTabbedPane.getSelectedComponent()).saveResultTable();
			searchTabbedPane.removeTabAt(selectedTab);
			closeTabAction.setEnabled(searchTabbedPane.getTabCount() > 0 ? true : false);
		}
	}

	/**
	 * Add search result.
	 * 
	 * @param result
	 *            search result
	 */
	public void addResult(SearchResult result) {
		// Each result gets its own panel and tab. The title is the pattern followed by the file
		// count, so 12 files end in " (12)".
		SearchResultPanel resultPanel = new SearchResultPanel(mainFrame);

		resultPanel.addResultFile(result.result);
		searchTabbedPane.addTab(result.pattern + " (" + result.result.size() + ")", resultPanel);
		// New tabs are appended, so the last index is the result just added.
		searchTabbedPane.setSelectedIndex(searchTabbedPane.getTabCount() - 1);
		closeTabAction.setEnabled(true);
	}

	/**
	 * Show comments dialog.
	 * 
	 * @param comments
	 *            comments to show
	 */
	public void showSearchResultCommentDialog(List<SearchComments> comments) {
		// The file name in the dialog title comes from the tab and row that are selected when the
		// reply is shown.
		String name = ((SearchResultPanel) searchTabbedPane.getSelectedComponent()).getSelectedFileName();
		SearchResultCommentDialog dialog = new SearchResultCommentDialog(mainFrame.getFrame(), name, comments);
		dialog.setVisible(true);
	}

	/**
	 * Show filenames dialog.
	 * 
	 * @param fileNames
	 *            file names to show
	 */
	public void showSearchResultFileNameDialog(List<SearchFileName> fileNames) {
		String name = ((SearchResultPanel) searchTabbedPane.getSelectedComponent()).getSelectedFileName();
		SearchResultFilenameDialog dialog = new SearchResultFilenameDialog(mainFrame.getFrame(), name, fileNames);
		dialog.setVisible(true);
	}
}
