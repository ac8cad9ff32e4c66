/*
 * Opens a window holding a structure panel loaded with the molecule parsed from the first
 * argument, and builds a Tools menu from the callback object that the plugin manager returns for
 * "init". Each menu entry's key, group, label and mnemonics are asked of that object by index.
 * Choosing an entry sends "runPlugin" with the entry's key and the panel's current molecule.
 * Closing the window asks the object to save parameter settings and then exits.
 */
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.PluginManager;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The host's part: a window with a structure panel and the Tools menu of the
 * calculator plugins. The argument is a SMILES or reaction SMILES.
 */
public class ToolsExample
{
	public static void main(String[] args)
	{
		final MolPanel	panel = new MolPanel();
		// The returned object may be null; the menu state, the entry count and the closing handler
		// all check for that.
		final CallbackIface	tools = (CallbackIface)new PluginManager().callback("init", panel);
		JMenu	toolsMenu = new JMenu("Tools");
		Map	groups = new HashMap();
		JFrame	frame = new JFrame("Tools example");

		// With no argument the panel gets an empty molecule, at index 0 of a one-element array.
		panel.molLoaded(new Molecule[] {args.length > 0 ? Molecule.fromSmiles(args[0]) : new Molecule()}, 0);
		panel.setTools(tools);
		toolsMenu.setMnemonic('T');
		toolsMenu.setEnabled(tools != null);
		// A null object gives zero entries, so the loop below never calls it.
		int	count = tools != null ? ((Integer)tools.callback("getCount", null)).intValue() : 0;

		for (int i = 0; i < count; i++)
		{
			Integer	index = new Integer(i);
			final String	key = (String)tools.callback("getKey", index);
			String	group = (String)tools.callback("getGroup", index);
			// An entry with no group goes straight into Tools; a group seen for the first time
			// gives null here, and a submenu is created below.
			JMenu	menu = group != null ? (JMenu)groups.get(group) : toolsMenu;
			JMenuItem	item = new JMenuItem((String)tools.callback("getMenu", index));

			if (menu == null)
			{
				menu = new JMenu(group);
				// The submenu's mnemonic comes from the first entry of that group; later entries
				// of the group don't change it.
				menu.setMnemonic(((Character)tools.callback("getGroupMnemonic", index)).charValue());
				groups.put(group, menu);
				toolsMenu.add(menu);
			}
			item.setMnemonic(((Character)tools.callback("getMnemonic", index)).charValue());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					// The molecule is read when the item is chosen, so the plugin gets whatever
					// the panel shows at that moment.
					tools.callback("runPlugin", new Object[] {key, panel.getMol(), new Integer(0)});
				}
			});
			menu.add(item);
		}
		frame.setJMenuBar(new JMenuBar());
		frame.getJMenuBar().add(toolsMenu);
		frame.getContentPane().add(panel);
		// Closing is left to the listener, so settings are saved before System.exit ends the
		// program.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				if (tools != null)
					tools.callback("saveParameterSettings", null);
				System.exit(0);
			}
		});
		frame.setSize(500, 200);
		frame.setVisible(true);
	}
}
