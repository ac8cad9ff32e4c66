package beldetia.marvin.plugin.gui;

import beldetia.marvin.plugin.ParameterPanelHandler;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The options window of a plugin: its parameter panel above OK and Close buttons.
 * OK tells the OK listener, with the plugin key as action command, and leaves the
 * window open; Close hides it.
 */
public class OptionsPane extends JDialog
{
	private JButton	okButton = new JButton("OK");
	private ParameterPanelHandler	handler;

	public OptionsPane(Dialog owner, String key, String title, ParameterPanelHandler handler, ActionListener okListener)
	{
		// The dialog is modeless, so the host stays usable while it is open.
		super(owner, title, false);
		build(key, handler, okListener);
	}

	public OptionsPane(Frame owner, String key, String title, ParameterPanelHandler handler, ActionListener okListener)
	{
		super(owner, title, false);
		build(key, handler, okListener);
	}

	/**
	 * Creates a pane that no window owns.
	 */
	public OptionsPane(String key, String title, ParameterPanelHandler handler, ActionListener okListener)
	{
		// The cast selects the Window constructor. The dialog has no owner and is modeless.
		super((Window)null, title);
		build(key, handler, okListener);
	}

	private void build(final String key, ParameterPanelHandler handler, final ActionListener okListener)
	{
		JButton	closeButton = new JButton("Close");
		JPanel	buttons = new JPanel();

		// The handler is kept so that getParameters can read the widgets.
		this.handler = handler;
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// The pane is the source and the plugin key is the command, so one listener can
				// serve several panes and call getParameters on the source.
				okListener.actionPerformed(new ActionEvent(OptionsPane.this, ActionEvent.ACTION_PERFORMED, key));
			}
		});
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// The pane is hidden, not disposed, so reopening it shows the values entered
				// before.
				setVisible(false);
			}
		});
		buttons.add(okButton);
		buttons.add(closeButton);
		getContentPane().add(handler.getComponent(), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Packing comes after both adds so the size fits the panel and the buttons.
		pack();
	}

	/**
	 * Puts the current parameter values into <I>props</I>.
	 */
	public void getParameters(Properties props)
	{
		handler.getStoredParameters(props);
	}

	/**
	 * Enables or disables the OK button.
	 */
	public void setActionsEnabled(boolean enabled)
	{
		// Close stays enabled either way.
		okButton.setEnabled(enabled);
	}
}
