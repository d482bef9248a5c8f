package solvivex.client.gui.preference;

import solvivex.client.gui.util.IconLoader;
import solvivex.core.service.filelist.shared.SharedDirectory;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;

/**
 * Panel that allows the user to manage the list of shared directories. Depending on the "client.only"
 * configuration property, directories are picked with a graphical file chooser or typed into a
 * SharedDirectoryDialog owned by the main frame.
 */
public class SharedDirectoriesPanel extends JPanel implements ListSelectionListener {
    /** Main window of the application, used as owner of the directory dialogs. */
    private JFrame mainFrame;

    /** Action which calls actionAdd(). */
    private Action addAction;

    /** Action which calls actionEdit(). */
    private Action editAction;

    /** Action which calls actionDelete(). */
    private Action deleteAction;

    /** Pop up menu containing the buttons for adding, removing, and editing a shared directory. */
    private JPopupMenu popupMenu;

    /** Table with the shared directories and the value of the recursive field for each one. */
    private JTable sharedDirectoriesTable;

    /** Model with the directories currently in the shared directories table. */
    private SharedDirectoriesModel sharedDirectoriesTableModel;

    /**
     * Constructor of the class. It initializes all its components.
     * @param mainFrame Pointer to the main window of the application.
     * @param sharedDirectories List containing the SharedDirectory objects that should be initially shown
     * in the shared directories table.
     */
    public SharedDirectoriesPanel(JFrame mainFrame, List<SharedDirectory> sharedDirectories) {
        this.mainFrame = mainFrame;

        // Actions must exist before initialize, which builds the buttons from them.
        createActions();
        initialize(sharedDirectories);
    }

    /**
     * Creates the object of the Action class required to handle mouse clicks for adding, removing, and
     * editing a shared directory.
     */
    private void createActions() {
        // 1. Put the pop up menu together.
        popupMenu = new JPopupMenu(I18n.getString("SharedDirectoriesDialog.0")); //$NON-NLS-1$

        // - Add Button
        addAction = new AbstractAction(I18n.getString("SharedDirectoriesDialog.1")) { //$NON-NLS-1$
                    public void actionPerformed(ActionEvent actionEvent) {
                        actionAdd();
                    }
                };
        addAction.putValue(Action.SMALL_ICON, IconLoader.loadIcon("/res/img/shared-add.png")); //$NON-NLS-1$

        // - Edit Button
        editAction = new AbstractAction(I18n.getString("SharedDirectoriesDialog.2")) { //$NON-NLS-1$
                    public void actionPerformed(ActionEvent actionEvent) {
                        actionEdit();
                    }
                };
        editAction.putValue(Action.SMALL_ICON, IconLoader.loadIcon("/res/img/shared-edit.png")); //$NON-NLS-1$
        // Edit and delete start disabled; valueChanged enables them once rows are selected.
        editAction.setEnabled(false);

        // - Delete Button
        deleteAction = new AbstractAction(I18n.getString("SharedDirectoriesDialog.3")) {
            public void actionPerformed(ActionEvent actionEvent) {
                actionDelete();
            }
        };
        deleteAction.putValue(Action.SMALL_ICON, IconLoader.loadIcon("/res/img/shared-delete.png")); //$NON-NLS-1$
        deleteAction.setEnabled(false);

        // 2. Add actions to the popup menu.
        popupMenu.add(addAction);
        popupMenu.add(editAction);
        popupMenu.add(deleteAction);
    }

    /**
     * Initializes the shared directories panel.
     */
    private void initialize(List<SharedDirectory> sharedDirectories) {
        // 1. Set up the main panel.
        setLayout(new BorderLayout(12, 12));

        // 2. Create the shared directories table and put it in the panel.
        // 2.1 Create a model for the shared directories list.
        sharedDirectoriesTableModel = new SharedDirectoriesModel();
        sharedDirectoriesTableModel.setSharedDirectories(sharedDirectories);

        // 2.2 Create the table.
        sharedDirectoriesTable = new JTable(sharedDirectoriesTableModel);
        // Which mouse event is the popup trigger depends on the platform (press on some, release
        // on others), so all three events are checked.
        sharedDirectoriesTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent mouseEvent) {
                if (mouseEvent.isPopupTrigger()) {
                    showPopupMenu(mouseEvent.getX(), mouseEvent.getY());
                }
            }

            public void mouseReleased(MouseEvent mouseEvent) {
                if (mouseEvent.isPopupTrigger()) {
                    showPopupMenu(mouseEvent.getX(), mouseEvent.getY());
                }
            }

            public void mouseClicked(MouseEvent mouseEvent) {
                if (mouseEvent.isPopupTrigger()) {
                    showPopupMenu(mouseEvent.getX(), mouseEvent.getY());
                }
            }

        });
        sharedDirectoriesTable.getSelectionModel().addListSelectionListener(this);

        // Column 0 reports String.class, so this editor handles the directory column. The Boolean
        // column keeps the table's check box editor.
        sharedDirectoriesTable.setDefaultEditor(String.class, new SharedDirectoryCellEditor());

        // 2.3 Put the table in the panel inside a scroll pane.
        add(new JScrollPane(sharedDirectoriesTable), BorderLayout.CENTER);

        // 3. Create a panel for the buttons and put the buttons in it.
        // 3.1 Create the panel.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 12, 12));

        // Negative border that offsets the gaps of the flow layout.
        buttonPanel.setBorder(new EmptyBorder(-12, -12, -12, -12));

        // 3.2 Add button.
        buttonPanel.add(new JButton(addAction));

        // 3.3 Edit button.
        buttonPanel.add(new JButton(editAction));

        // 3.4 Delete button.
        buttonPanel.add(new JButton(deleteAction));

        // 3.5 Add a panel with the button to the dialog box.
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Asks the user how to add a new shared directory and adds it depending on the answer.
     */
    protected void actionAdd() {
        // In all three browse paths, Boolean.parseBoolean gives false for a missing "client.only"
        // property or any text other than "true" in any case. The file chooser is therefore the
        // default.
        String directory = null;

        // Ask the user for a new shared directory, depending on whether
        // the client is running in "client only" mode.
        if (!Boolean.parseBoolean(Configuration.getProperty("client.only"))) { //$NON-NLS-1$
            // The client is not running in "client only" mode. Show a graphical
            // file browse dialog box and let the user pick a directory.
            directory = browseForDirectory(""); //$NON-NLS-1$
        } else {
            // The client is running in "client only" mode. Show a simple
            // dialog to let the user write a directory path.
            SharedDirectoryDialog dialog = new SharedDirectoryDialog(mainFrame);
            dialog.setDirectory(""); //$NON-NLS-1$
            dialog.setVisible(true);
            directory = dialog.getDirectory();
        }

        // Add the new shared directory.
        if (directory != null) {
            // null means nothing was chosen, and no row is added. New rows always start with
            // recursive unchecked.
            sharedDirectoriesTableModel.addSharedDirectory(directory, false);
        }
    }

    /**
     * Allows the user to edit an already existing shared directory.
     */
    protected void actionEdit() {
        // The row is taken as valid: edit is enabled only when exactly one row is selected (see
        // valueChanged).
        int row = sharedDirectoriesTable.getSelectedRow();
        String directory = null;

        // Ask the user for the directory, depending on whether
        // the client is running in "client only" mode.
        if (!Boolean.parseBoolean(Configuration.getProperty("client.only"))) { //$NON-NLS-1$
            // The client is not running in "client only" mode. Show a graphical
            // file browser dialog box and let the user pick a directory.
            directory = browseForDirectory((String) sharedDirectoriesTableModel.getValueAt(row, 0));
        } else {
            // The client is running in "client only" mode. Show a simple
            // dialog to let the user write a directory path.
            SharedDirectoryDialog dialog = new SharedDirectoryDialog(mainFrame);
            dialog.setDirectory((String) sharedDirectoriesTableModel.getValueAt(row, 0));
            dialog.setVisible(true);
            directory = dialog.getDirectory();
        }

        if (directory != null) {
            // null means nothing was chosen, and the row keeps its directory. The recursive flag
            // is never touched here.
            sharedDirectoriesTableModel.setValueAt(directory, row, 0);
        }
    }

    /**
     * Deletes the selected shared directories.
     */
    protected void actionDelete() {
        int[] rows = sharedDirectoriesTable.getSelectedRows();

        // Rows are deleted from the highest index down, so earlier deletions do not shift rows
        // still to be deleted. With selection {1, 3}, deleting 1 first would move old row 3 to 2.
        // This relies on the selected indices coming in ascending order.
        for (int rowIndex = rows.length - 1; rowIndex >= 0; rowIndex--) {
            sharedDirectoriesTableModel.deleteSharedDirectory(rows[rowIndex]);
        }
    }

    /**
     * Shows a graphical directory chooser and returns the path of the directory chosen by the user.
     * @param directory Directory to be shown by default in the file browser dialog.
     * @return Path chosen by the user, or null if the dialog was not approved.
     */
    protected String browseForDirectory(String directory) {
        JFileChooser fileChooser = new JFileChooser(directory);
        // Only directories can be picked, so getSelectedFile is the chosen directory itself.
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        int answer = fileChooser.showDialog(this, I18n.getString("SharedDirectoriesDialog.4")); //$NON-NLS-1$
        if (answer == JFileChooser.APPROVE_OPTION) {
            return fileChooser.getSelectedFile().getPath();
        }

        return null;
    }

    /**
     * Shows the pop up menu for adding, editing, or deleting a shared directory.
     * @param x X coordinate of the pop up menu.
     * @param y Y coordinate of the pop up menu.
     */
    private void showPopupMenu(int x, int y) {
        popupMenu.show(sharedDirectoriesTable, x, y);
    }

    /**
     * Returns a synchronized copy of the list of shared directories that the panel contains.
     * @return A synchronized copy of the list of shared directories that the panel contains.
     */
    public List<SharedDirectory> getSharedDirectories() {
        return sharedDirectoriesTableModel.getSharedDirectories();
    }

    /**
     * Implementation of the valueChanged method required by the ListSelectionListener interface.
     * @param e The ListSelectionEvent object
     */
    public void valueChanged(ListSelectionEvent e) {
        int rows = sharedDirectoriesTable.getSelectedRowCount();

        // Edit works on one row only; delete accepts any non-empty selection.
        editAction.setEnabled(rows == 1);
        deleteAction.setEnabled(rows > 0);
    }

    /**
     * Table cell editor for editing the remote directory in the shared directory list.
     */
    public class SharedDirectoryCellEditor extends JPanel implements TableCellEditor {
        /** Field in which the remote directory will be written. */
        private JTextField textField;

        /** Action that triggers the browse dialog. */
        private Action browseAction;

        /** List of registered CellEditorListener that have to be notified when the table cell is edited. */
        private List<CellEditorListener> listeners;

        /**
         * Constructor of the class.
         */
        public SharedDirectoryCellEditor() {
            super();

            // The JTable registers itself here through addCellEditorListener while a cell is being
            // edited, and it learns of stop or cancel only through this list.
            listeners = new ArrayList<CellEditorListener>();

            // Create the text field with a small left border.
            textField = new JTextField();
            // A one-pixel left inset for the text inside the cell.
            textField.setBorder(new EmptyBorder(0, 1, 0, 0));

            // Create the browse button and action.
            browseAction = new AbstractAction(I18n.getString("SharedDirectoriesDialog.5")) { //$NON-NLS-1$
                public void actionPerformed(ActionEvent actionEvent) {
                    actionBrowse();
                }
            };

            // Add the text field and browse button to the cell.
            setLayout(new BorderLayout());
            add(textField, BorderLayout.CENTER);
            // The button sits at the trailing edge of the cell and runs actionBrowse.
            add(new JButton(browseAction), BorderLayout.LINE_END);
        }

        /**
         * Allows the user to browse for a new shared directory.
         */
        protected void actionBrowse() {
            String directory = null;

            // Ask the user for the directory, depending on whether
            // the client is running in "client only" mode.
            if (!Boolean.parseBoolean(Configuration.getProperty("client.only"))) { //$NON-NLS-1$
                // The client is not running in "client only" mode. Show a graphical
                // file browser dialog box and let the user pick a directory.
                directory = browseForDirectory(textField.getText());
            } else {
                // The client is running in "client only" mode. Show a simple
                // dialog to let the user write a directory path.
                SharedDirectoryDialog dialog = new SharedDirectoryDialog(mainFrame);
                dialog.setDirectory(textField.getText());
                dialog.setVisible(true);
                directory = dialog.getDirectory();
            }

            if (directory != null) {
                textField.setText(directory);
            }

            // Editing is stopped even when the user cancelled the chooser, committing whatever
            // text the field holds at that moment.
            stopCellEditing();
        }

        /**
         * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable,
         *      java.lang.Object, boolean, int, int)
         */
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
                int column) {
            // The value comes from column 0 of the model, which holds Strings.
            textField.setText((String) value);
            return this;
        }

        /**
         * @see javax.swing.CellEditor#getCellEditorValue()
         */
        public Object getCellEditorValue() {
            return textField.getText();
        }

        /**
         * @see javax.swing.CellEditor#isCellEditable(java.util.EventObject)
         */
        public boolean isCellEditable(EventObject anEvent) {
            // Every event starts editing, so a single click opens the editor.
            return true;
        }

        /**
         * @see javax.swing.CellEditor#shouldSelectCell(java.util.EventObject)
         */
        public boolean shouldSelectCell(EventObject anEvent) {
            return true;
        }

        /**
         * @see javax.swing.CellEditor#stopCellEditing()
         */
        public boolean stopCellEditing() {
            fireEditingStopped();
            // Always accepts; the text is not checked before the table takes it.
            return true;
        }

        /**
         * @see javax.swing.CellEditor#cancelCellEditing()
         */
        public void cancelCellEditing() {
            fireEditingCancelled();
        }

        /**
         * Fires a EditingStopped event to all listeners.
         */
        private void fireEditingStopped() {
            final ChangeEvent changeEvent = new ChangeEvent(this);
            // Each listener is notified before stopCellEditing returns, so the table reads
            // getCellEditorValue before it reuses the editor for another cell. A copy is
            // iterated, since the table removes itself as a listener.
            for (final CellEditorListener cellEditorListener : new ArrayList<CellEditorListener>(listeners)) {
                cellEditorListener.editingStopped(changeEvent);
            }
        }

        /**
         * Fires a EditingCancelled event to all listeners.
         */
        private void fireEditingCancelled() {
            final ChangeEvent changeEvent = new ChangeEvent(this);
            // Notified the same way as editingStopped, before this method returns.
            for (final CellEditorListener cellEditorListener : new ArrayList<CellEditorListener>(listeners)) {
                cellEditorListener.editingCanceled(changeEvent);
            }
        }

        /**
         * @see javax.swing.CellEditor#addCellEditorListener(javax.swing.event.CellEditorListener)
         */
        public void addCellEditorListener(CellEditorListener cellEditorListener) {
            listeners.add(cellEditorListener);
        }

        /**
         * @see javax.swing.CellEditor#removeCellEditorListener(javax.swing.event.CellEditorListener)
         */
        public void removeCellEditorListener(CellEditorListener cellEditorListener) {
            listeners.remove(cellEditorListener);
        }
    }
}
