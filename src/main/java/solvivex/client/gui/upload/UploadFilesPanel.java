/*
 * Shows the upload list in a sortable table, with a summary line beneath it. The constructor
 * builds the table, its sorter and renderers, lays them out, and then restores column order,
 * widths and sort state from Configuration; saveUploadFilesTable writes the same keys back. Upload
 * messages are forwarded to UploadFilesTableModel. When the model cannot apply an add or remove,
 * the panel broadcasts an uploadQuery message to ask for the list again. updateInfoField rebuilds
 * the summary from the row count and two averaged rates taken from a Stats message.
 */
package solvivex.client.gui.upload;

import solvivex.client.gui.MainFrame;
import solvivex.client.gui.util.DateRenderer;
import solvivex.client.gui.util.FileProgressBar;
import solvivex.client.gui.util.SizeRenderer;
import solvivex.client.gui.util.TableColumnOrderManager;
import solvivex.client.gui.util.TableSorter;
import solvivex.client.gui.util.Transfer;
import solvivex.client.gui.util.TransferRenderer;
import solvivex.core.formatter.NumberFormatter;
import solvivex.i18n.I18n;
import solvivex.main.Configuration;
import solvivex.messenger.Message;
import solvivex.messenger.MessageTypes;
import solvivex.messenger.message.FreenetFileBlockUpdate;
import solvivex.messenger.message.Stats;
import solvivex.messenger.message.UploadFile;

import java.awt.BorderLayout;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public class UploadFilesPanel
								extends JPanel
{
	private MainFrame								mainFrame;
	private UploadFilesTableModel		uploadFilesTableModel;
	private TableSorter							uploadFilesTableSorter;
	private JTable									uploadFilesTable;
	
	private JLabel									summaryLabel;
	
	
	
	//*** CONSTRUCTOR
	public UploadFilesPanel(MainFrame mainFrame)
	{
		// Five-pixel gaps separate the table from the summary label.
		super(new BorderLayout(5, 5));
		
		this.mainFrame = mainFrame;
		
		initializeActions();
		initializeComponents();
		initializeLayout();
		
		// This must run after initializeComponents, because it reads and changes the table, the
		// sorter and the model.
		restoreUploadFilesTable();
	}
	
	
	
	
	//*** INITIALIZE
	private void initializeActions()
	{
		
	}
	
	
	private void initializeComponents()
	{
		uploadFilesTableModel = new UploadFilesTableModel();
		
		uploadFilesTableSorter = new TableSorter(uploadFilesTableModel);
		
		uploadFilesTable = new JTable(uploadFilesTableSorter);
		// Renderers are chosen by the column classes the model reports, so column 2, the
		// UploadFile itself, is drawn as a progress bar.
		uploadFilesTable.setDefaultRenderer(UploadFile.class, new FileProgressBar());
		uploadFilesTable.setDefaultRenderer(Long.class, new SizeRenderer());
		uploadFilesTable.setDefaultRenderer(Transfer.class, new TransferRenderer());
		uploadFilesTable.setDefaultRenderer(Date.class, new DateRenderer());
		
		// Giving the sorter the header lets header clicks change the sort state that is saved
		// later.
		uploadFilesTableSorter.setTableHeader(uploadFilesTable.getTableHeader());
		
		summaryLabel = new JLabel();
		summaryLabel.setBorder(new CompoundBorder(new EtchedBorder(EtchedBorder.LOWERED), new EmptyBorder(1, 1, 1, 1)));
	}
	
	
	private void restoreUploadFilesTable()
	{
		// With auto-resize off, the restored preferred widths are kept instead of being spread to
		// fill the viewport.
		uploadFilesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		// An empty value means no order was saved. The order is restored before the widths because
		// widths are saved and restored by view position, so position i must hold the same column
		// it held when saved.
		if (!Configuration.getProperty("UploadPanel.JTable.Order").equals("")) TableColumnOrderManager.setTableOrder(Configuration.getProperty("UploadPanel.JTable.Order"), uploadFilesTable);
		
		for (int i = 0; i < uploadFilesTableModel.getColumnCount(); i++)
		{
			// Widths are stored as decimal strings. A value that is not an integer makes parseInt
			// throw and stops the restore.
			if (!Configuration.getProperty("UploadPanel.JTable." +i).equals(""))									uploadFilesTable.getColumnModel().getColumn(i).setPreferredWidth(Integer.parseInt(Configuration.getProperty("UploadPanel.JTable." +i)));
			if (!Configuration.getProperty("UploadPanel.JTable.Sorted." +i).equals(""))						uploadFilesTableSorter.setSortingStatus(i, Integer.parseInt(Configuration.getProperty("UploadPanel.JTable.Sorted." +i)));
		}
	}
	
	
	public void saveUploadFilesTable()
	{
		for (int i = 0; i < uploadFilesTableModel.getColumnCount(); i++)
		{
			// The current width is saved and is later applied as the preferred width.
			Configuration.setProperty("UploadPanel.JTable." +i, Integer.toString(uploadFilesTable.getColumnModel().getColumn(i).getWidth()));
			Configuration.setProperty("UploadPanel.JTable.Sorted." +i, Integer.toString(uploadFilesTableSorter.getSortingStatus(i)));
		}
		Configuration.setProperty("UploadPanel.JTable.Order", (TableColumnOrderManager.getTableOrder(uploadFilesTable)));
	}
	
	
	private void initializeLayout()
	{
		setBorder(new EmptyBorder(5, 5, 5, 5));
		
		add(new JScrollPane(uploadFilesTable), BorderLayout.CENTER);
		
		add(summaryLabel, BorderLayout.PAGE_END);
	}
	
	
	
	
	//*** UPDATE
	public void uploadListAction(List<UploadFile> uploads)
	{
		uploadFilesTableModel.setUploads(uploads);
	}
	
	
	public void uploadAddAction(UploadFile upload)
	{
		// A false result means the model has no list yet or, in client-only mode, already holds
		// this upload. The panel then requests the upload list again with a message that has a
		// null payload.
		if (!uploadFilesTableModel.addUploads(upload))	mainFrame.getMessenger().sendall(new Message(MessageTypes.uploadQuery, null));
	}
	
	
	public void uploadRemoveAction(UploadFile upload)
	{
		// A false result means there is no list, or the upload is not in it; the list is requested
		// again.
		if (!uploadFilesTableModel.removeUploads(upload))	mainFrame.getMessenger().sendall(new Message(MessageTypes.uploadQuery, null));
	}
	
	
	public void uploadBlockUpdate(FreenetFileBlockUpdate blockUpdate)
	{
		uploadFilesTableModel.uploadBlockUpdate(blockUpdate);
	}
	
	
	public void updateInfoField(Stats stats)
	{
		String text;
		
		text = I18n.getString("UploadFilesPanel.0")+uploadFilesTableModel.getRowCount()+I18n.getString("UploadFilesPanel.1");
		// The guard prints 0 until more than 1000 time units have passed, which also keeps the
		// divisor from being zero. For example, dataGlobal 5000 with timeGlobal 2500 gives
		// 5000/(2500/1000); with integer fields that is 5000/2 = 2500.
		if (stats.timeGlobal > 1000)	text += NumberFormatter.format(stats.dataGlobal/(stats.timeGlobal/1000));
		else													text += NumberFormatter.format(0L);
		text += I18n.getString("UploadFilesPanel.2");
		// The session rate follows the same rule as the global rate, using the session counters.
		if (stats.timeSession > 1000)	text +=  NumberFormatter.format(stats.dataSession/(stats.timeSession/1000));
		else													text +=  NumberFormatter.format(0L);
		text += I18n.getString("UploadFilesPanel.3");
		
		summaryLabel.setText(text);
	}
}
