/*
 * Checks two behaviours of the shared-directories preference table: text typed into a directory
 * cell survives when editing moves to another row, and DirectoryTableModel reports an added
 * directory with an event covering exactly its row.
 */
package solvivex.client.gui.preference;

import static org.junit.Assert.assertEquals;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.Test;

import solvivex.core.service.filelist.shared.SharedDirectory;

public class SharedDirectoriesPanelTest {

	@Test
	public void anEditIsKeptWhenTheNextDirectoryCellIsClicked() throws Exception {
		List<SharedDirectory> directories = new ArrayList<SharedDirectory>();
		directories.add(new SharedDirectory("/a", false));
		directories.add(new SharedDirectory("/b", true));
		SharedDirectoriesPanel panel = new SharedDirectoriesPanel(null, directories);
		// The table is reached through the scroll pane at child 0 of the panel.
		JTable table = (JTable) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
		SwingUtilities.invokeAndWait(() -> {
			// Runs on the event thread; the editor's first child is its text field, and starting
			// an edit on row 1 must commit "/typed" to row 0.
			table.editCellAt(0, 0);
			((JTextField) ((Container) table.getEditorComponent()).getComponent(0)).setText("/typed");
			table.editCellAt(1, 0);
		});
		SwingUtilities.invokeAndWait(() -> {
			// Ends any edit still open on row 1 so the model is read after every edit has landed.
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
		});
		assertEquals("/typed", panel.getSharedDirectories().get(0).getDirectory());
		assertEquals("/b", panel.getSharedDirectories().get(1).getDirectory());
	}

	@Test
	public void aDirectoryAddedToTheListTableIsAnnouncedAtItsRow() {
		DirectoryTableModel model = new DirectoryTableModel();
		List<TableModelEvent> events = new ArrayList<TableModelEvent>();
		model.addTableModelListener(events::add);
		model.addSharedDirectory(new SharedDirectory("/a", false));
		// The first directory in an empty model sits at row 0, so the event's first and last row
		// are both 0.
		assertEquals(0, events.get(0).getFirstRow());
		assertEquals(0, events.get(0).getLastRow());
	}
}
