package beldetia.marvin.plugin.gui;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A window showing the result panel of a plugin display.
 */
public class ResultView extends JDialog
{
	public ResultView(Dialog owner, String title, MolPanel panel)
	{
		// The dialog is modeless and sized to the panel's preferred size.
		super(owner, title);
		getContentPane().add(panel);
		pack();
	}

	public ResultView(Frame owner, String title, MolPanel panel)
	{
		// The dialog is modeless and sized to the panel's preferred size.
		super(owner, title);
		getContentPane().add(panel);
		pack();
	}
}
