/*
 * Exercises TableSorter over a four-row model: sorting by one column and then a second, clearing
 * the sort of each column, getting a row's object through column -1, and showing rows added to the
 * model without any table-model event in sorted order. names reads column 0 through the sorter in
 * view order.
 */
package solvivex.client.gui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.junit.Test;

public class TableSorterTest {

	/** Rows of name, size and date; column -1 gives the row itself, as the panels' models do. */
	static class Model extends AbstractTableModel {
		final List<Object[]> rows = new ArrayList<Object[]>();

		/**
		 * Returns the model so model() can chain the rows.
		 */
		Model add(String name, Long size, long date) {
			rows.add(new Object[] { name, size, new Date(date) });
			return this;
		}

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return 3;
		}

		public Object getValueAt(int row, int column) {
			// Column -1 returns the whole row array, which the test compares by identity.
			return column == -1 ? rows.get(row) : rows.get(row)[column];
		}
	}

	private static Model model() {
		// Rows: beta 20 d3, Alpha null d1, gamma 10 d2, alpha 10 d4.
		return new Model().add("beta", 20L, 3).add("Alpha", null, 1).add("gamma", 10L, 2).add("alpha", 10L, 4);
	}

	private static String names(TableSorter sorter) {
		StringBuilder names = new StringBuilder();
		for (int row = 0; row < sorter.getRowCount(); row++) {
			names.append(sorter.getValueAt(row, 0)).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void sortsByAColumnAndHandsOutTheRowObjectOfTheViewRow() {
		Model model = model();
		TableSorter sorter = new TableSorter(model);
		assertEquals("beta Alpha gamma alpha", names(sorter));

		// By size ascending: Alpha (null), then gamma and alpha (both 10, model order), then beta
		// (20).
		sorter.setSortingStatus(1, TableSorter.ASCENDING);
		// null first; equal sizes keep the model's order
		assertEquals("Alpha gamma alpha beta", names(sorter));
		// View row 1 is gamma, model row 2, and the same array comes back.
		assertSame(model.rows.get(2), sorter.getValueAt(1, -1));

		sorter.setSortingStatus(2, TableSorter.DESCENDING);
		// Size stays the first key; date descending only breaks the tie between the two 10s,
		// putting alpha (4) before gamma (2).
		assertEquals("Alpha alpha gamma beta", names(sorter));

		sorter.setSortingStatus(1, TableSorter.NOT_SORTED);
		assertEquals(TableSorter.NOT_SORTED, sorter.getSortingStatus(1));
		assertEquals(TableSorter.DESCENDING, sorter.getSortingStatus(2));
		// With size cleared only date descending remains: 4, 3, 2, 1.
		assertEquals("alpha beta gamma Alpha", names(sorter));

		sorter.setSortingStatus(2, TableSorter.NOT_SORTED);
		// With no column sorted the model's order returns.
		assertEquals("beta Alpha gamma alpha", names(sorter));
	}

	@Test
	public void rowsAddedWithoutAnEventAreShownSorted() {
		Model model = model();
		TableSorter sorter = new TableSorter(model);
		sorter.setSortingStatus(0, TableSorter.DESCENDING);
		assertEquals("gamma beta Alpha alpha", names(sorter));

		model.add("delta", 5L, 5);
		assertEquals(5, sorter.getRowCount());
		// model.add fires no event, yet the sorter reports five rows and places delta between
		// gamma and beta.
		assertEquals("gamma delta beta Alpha alpha", names(sorter));
	}
}
