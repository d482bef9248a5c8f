/*
 * Draws a file's block states as a row of coloured segments inside a table cell. The table calls
 * getTableCellRendererComponent for a cell, which stores that cell's block statuses and background
 * in this one shared component and returns it; the table then paints it, and paintComponent reads
 * only that stored state.
 */
package solvivex.client.gui.util;

import solvivex.core.service.object.BlockStatus;
import solvivex.messenger.message.FreenetFile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the blocks of a file side by side, one colour per block status.
 */
public class FileProgressBar extends JComponent implements TableCellRenderer {

	/**
	 * Sized by the number of BlockStatus values and indexed by a status's ordinal.
	 */
	private static final Color[] COLORS = new Color[BlockStatus.values().length];
	static {
		COLORS[BlockStatus.notAvailable.ordinal()] = Color.LIGHT_GRAY;
		COLORS[BlockStatus.available.ordinal()] = new Color(0, 160, 0);
		COLORS[BlockStatus.requesting.ordinal()] = Color.YELLOW;
		COLORS[BlockStatus.saving.ordinal()] = Color.BLUE;
		COLORS[BlockStatus.error.ordinal()] = Color.RED;
	}

	private BlockStatus[] blocksStatus = new BlockStatus[0];

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		FreenetFile file = (FreenetFile) value;
		// A null file or a null status array becomes an empty array, so paintComponent draws one
		// grey bar instead of failing.
		blocksStatus = file == null || file.blocksStatus == null ? new BlockStatus[0] : file.blocksStatus;
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		return this;
	}

	@Override
	protected void paintComponent(Graphics g) {
		int width = getWidth() - 2;
		int height = getHeight() - 2;
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		if (blocksStatus.length == 0) {
			g.setColor(COLORS[BlockStatus.notAvailable.ordinal()]);
			g.fillRect(1, 1, width, height);
			return;
		}
		for (int i = 0; i < blocksStatus.length; i++) {
			// Integer division spreads the rounding over the segments, and each segment ends where
			// the next begins; with width 100 and 3 blocks the lefts are 1, 34, 67 and the rights
			// 34, 67, 101.
			int left = 1 + i * width / blocksStatus.length;
			int right = 1 + (i + 1) * width / blocksStatus.length;
			g.setColor(COLORS[blocksStatus[i].ordinal()]);
			// With more blocks than pixels a segment can get width 0, so it is widened to one
			// pixel and later blocks paint over earlier ones.
			g.fillRect(left, 1, Math.max(1, right - left), height);
		}
	}
}
