/*
 * Modal dialog base that places Okay and/or Cancel buttons, aligned to the trailing edge, at the
 * bottom of a fixed outer panel. Subclasses pass their content through setContentPane. Instead of
 * replacing the outer panel, that content goes into its centre. Both buttons, and closing the
 * window, call okayAction or cancelAction, which only hide the dialog unless a subclass overrides
 * them. pack also centres the dialog on the screen.
 */
package solvivex.client.gui.util;

import solvivex.i18n.I18n;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public abstract class OkayCancelDialog
										extends JDialog
{
	/**
	 * These are bit flags combined with |; the two-argument constructor passes both.
	 */
	public static final int	OKAY_BUTTON					= 0x01;
	public static final int	CANCEL_BUTTON				= 0x02;
	
	private JComponent			contentPane;
	
	private Action					actionOkay					= new AbstractAction(I18n.getString("OkayCancelDialog.0"))
	{
		public void actionPerformed(ActionEvent actionEvent)
		{
			okayAction();
		}
	};
	
	private Action					actionCancel				= new AbstractAction(I18n.getString("OkayCancelDialog.1"))
	{
		public void actionPerformed(ActionEvent actionEvent)
		{
			cancelAction();
		}
	};
	
	
	
	
	//*** CONSTRUCTOR
	public OkayCancelDialog(JFrame frame, String title)
	{
		this(frame, title, OKAY_BUTTON | CANCEL_BUTTON);
	}
	
	
	public OkayCancelDialog(JFrame frame, String title, int buttons)
	{
		super(frame, title, true);
		
		contentPane = new JPanel(new BorderLayout(12, 12));
		contentPane.setBorder(new EmptyBorder(12, 12, 12, 12));
		
		JPanel innerPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 12, 12));
		// The negative border cancels the flow layout's 12-pixel outer gaps, so the buttons line
		// up with the 12-pixel outer border.
		innerPanel.setBorder(new EmptyBorder(-12, -12, -12, -12));
		
		if ((buttons & CANCEL_BUTTON) > 0)
		{
			JButton cancelButton = new JButton(actionCancel);
			innerPanel.add(cancelButton);
			getRootPane().setDefaultButton(cancelButton);
		}
		
		// Okay is added after Cancel, so it comes last in the row. Its setDefaultButton call
		// overrides Cancel's, so Enter triggers Okay when both buttons are present.
		if ((buttons & OKAY_BUTTON) > 0)
		{
			JButton okayButton = new JButton(actionOkay);
			innerPanel.add(okayButton);
			getRootPane().setDefaultButton(okayButton);
		}
		
		contentPane.add(innerPanel, BorderLayout.PAGE_END);
		
		// super is called because this class's own setContentPane adds to the centre instead of
		// replacing the content pane.
		super.setContentPane(contentPane);
		
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent windowEvent)
			{
				// Closing from the title bar takes the same path as the Cancel button.
				cancelAction();
			}
		});
	}
	
	
	
	
	//*** INTERFACE
	@Override
	public void pack()
	{
		super.pack();
		
		Dimension	size = this.getSize();
		Dimension	screen = Toolkit.getDefaultToolkit().getScreenSize();
		
		// Centres the dialog. A dialog larger than the screen gets a negative offset.
		setLocation((screen.width - size.width)/2, (screen.height - size.height)/2);
	}
	
	
	@Override
	public void setContentPane(Container container)
	{
		contentPane.add(container, BorderLayout.CENTER);
	}
	
	
	protected void okayAction()
	{
		setVisible(false);
	}
	
	
	protected void cancelAction()
	{
		setVisible(false);
	}
}
