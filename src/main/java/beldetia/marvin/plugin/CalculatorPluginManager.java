package beldetia.marvin.plugin;

import beldetia.license.LicenseException;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The purpose of this class to present GUI for <code>CalculatorPlugin</code>s
 * to the <code>MolPanel</code>. This means:
 * <ul>
 * <li>Getting the OptionsPane from the PluginFactory.</li>
 * <li>Showing the OptionsPane.</li>
 * <li>Running the plugin.</li>
 * <li>Showing the result of the plugin through its display.</li>
 * </ul>
 */
public class CalculatorPluginManager implements CallbackIface {

    /** The line separator of the current platform. */
    private static final String lineSeparator = System.getProperty("line.separator");

    /** <code>MolPanel</code> object. */
    private MolPanel molPanel = null;
	/** <code>PluginFactory</code> object. */
    private PluginFactory pluginFactory = null;
	/** Plugin <code>Properties</code> object. */
    private Properties properties = new Properties();

        /**
         * Creates a <code>CalculatorPluginManager</code> object for
         * <code>CalculatorPlugin</code>s.
         *
         * @param pluginFactory the <code>PluginFactory</code> used by the
         * the current <code>MolPanel</code>.
         * @param molPanel the current <code>MolPanel</code>.
         */
        public CalculatorPluginManager(PluginFactory pluginFactory,
                MolPanel molPanel) {
            // The panel is also handed to the factory below as the OK action listener and the
            // parent component for plugin windows.
            this.pluginFactory = pluginFactory;
            this.molPanel = molPanel;

            pluginFactory.setOKActionListener(molPanel);
            pluginFactory.setParentComponent(molPanel);
        }

        /**
         * The method displays the error message.
         *
         * @param title short description of the error
         * @param e <code>Throwable</code> for the error
         */
        private void showError(String title, Throwable e) {
            molPanel.getErrorDisplay().error(title, e);
        }

        /**
         * Only "runPlugin" is handled; other messages are ignored, and the result is always null.
         * The param array holds the plugin name, the Molecule and an Integer cell index, with an
         * optional fourth String for the license environment that defaults to "".
         */
        public Object callback(String msg, Object param) {
            if (msg.equals("runPlugin")) {
                Object[] args = (Object[])param;
                String pluginName = (String)args[0];
                runPlugin(pluginFactory.getPluginIndex(pluginName),
                        (Molecule)args[1], ((Integer)args[2]).intValue(),
                        (args.length > 3) ? (String)args[3] : "");
            }
            return null;
        }

	/**
     * Runs a <code>CalculatorPlugin</code> through its
     * <code>CalculatorPluginDisplay</code>. At first runs the
     * <code>OptionsPane</code> through the <code>PluginFactory</code>
     * if it exists already.
     *
     * @param index index of the <code>CalculatorPlugin</code>.
     * @param mol the molecule to run the <code>CalculatorPlugin</code> on.
     * @param cellIndex the cell index set on the display.
     * @param licenseEnvironment the license environment of the plugin.
     */
    private void runPlugin(int index, Molecule mol, int cellIndex, String licenseEnvironment) {
        CalculatorPluginDisplay display = null;
        OptionsPane optionsPane = null;

		// maybe optionsPane already exists
        try {
            // If an options pane already exists but is hidden or unfocused, it is only brought
            // forward and nothing runs. A run goes ahead only when there is no pane or the pane is
            // already visible and focused.
            optionsPane = pluginFactory.getOptionsPane(index);
            if (optionsPane != null) {
            	// bring it to front if it's lost
            	if (!optionsPane.isVisible() || !optionsPane.isFocused()) {
	                optionsPane.setVisible(true);
	                optionsPane.toFront();
	                return;
            	}
            }
        } catch (PluginException e) {
            // Failing to get the pane is reported, but the run still goes on without one.
            showError("Cannot get OptionsPane: " +
                    pluginFactory.getKey(index), e.getException());
        }

        try {
            if (optionsPane != null) {
                optionsPane.setVisible(true);
                optionsPane.toFront();
            }

            if (mol != null) {
                CalculatorPlugin plugin = pluginFactory.getPlugin(index);
                plugin.setLicenseEnvironment(licenseEnvironment);
                display = pluginFactory.getDisplay(index);
                display.setCellIndex(cellIndex);
                if (optionsPane != null) {
                    // Pane values are written into the shared properties field, so keys from
                    // earlier runs stay unless the pane overwrites them.
                    optionsPane.getParameters(properties);
                    // Actions are disabled during the run; the finally block turns them back on
                    // and clears the display even when the run fails.
                    optionsPane.setActionsEnabled(false);
                }
                runWithDisplay(properties, plugin, display, mol);
            }
        } catch (LicenseException e) {
            showError(e.getMessage(), e);
        } catch (PluginException e) {
            showError("Cannot run plugin: " + pluginFactory.getMenu(index) +
                    lineSeparator +
                    e.getMessage(), e.getException());
        } finally {
            if (display != null) {
                display.clear();
            }
            if (optionsPane != null) {
                optionsPane.setActionsEnabled(true);
            }
        }
    }

    /**
	 * Examines the initialization properties and performs the
	 * work of the plugin through it's display.
	 *
	 * @param properties initialization properties for the plugin
	 * @param plugin     the <code>CalculatorPlugin</code> object
	 * @param display    the <code>CalculatorPluginDisplay</code> 
	 * 					 object of the <code>CalculatorPlugin</code>.
	 * @param mol        molecule to run the plugin on
     * @throws PluginException in case of error during running of the
     *                         plugin.
	 */
	private void runWithDisplay(Properties properties,
			CalculatorPlugin plugin, CalculatorPluginDisplay display,
			Molecule mol) throws PluginException {

		if(properties != null) {
			plugin.setParameters(properties);
			display.setParameters(properties);
		}

		plugin.setProgressMonitor(display.getProgressMonitor(display.getParentComponent()));

		boolean errorShown = false;
		// Fragments are run one by one only when the plugin cannot take multi-fragment input and
		// there are at least two fragments.
		if(!plugin.handlesMultiFragmentMolecules() && mol.getFragCount() > 1) {
			// molecules are separated to parts
			if(mol.isReaction()) {
				// The arrow is passed on before splitting, because the separate fragments no
				// longer carry the reaction.
				display.setReactionArrow(RxnMolecule.getReaction(mol).getReactionArrow());
			}
			Molecule[] frags = mol.convertToFrags();
			for(int i = 0; i < frags.length; i++) {
				processMolecule(plugin, display, frags[i]);
				// A single-result display shows each fragment's result as it is produced, each
				// window offset by its index. A multiple display collects all stored results and
				// shows them once at the end.
				if(!display.isMultipleDisplay()) {
					// The flag ends up true if any fragment showed a result component.
					errorShown |= finishDisplay(display, plugin.isOK(), i);
				}
			}
			if(display.isMultipleDisplay()) {
				errorShown = finishDisplay(display, true, 0);
			}
		} else {
			// no separation
			processMolecule(plugin, display, mol);
			errorShown = finishDisplay(display, plugin.isOK(), 0);
		}

		// showResults runs only when no result component was shown above.
		if(!errorShown) {
			showResults(display);
		}
	}

	/**
	 * Runs <code>CalculatorPlugin</code> on a molecule and prepares
	 * the result for display.
	 */
	private void processMolecule(CalculatorPlugin plugin,
			CalculatorPluginDisplay display, Molecule mol)
			throws PluginException {
		// checkMolecule may throw before the molecule is set. A result is stored only when run()
		// returns true.
		plugin.checkMolecule(mol);
		plugin.setMolecule(mol, true, false);
		if (plugin.run()) {
			display.store();
		}
	}

	/**
	 * Shows the error component of a <code>CalculatorPluginDisplay</code>.
	 */
	private void showResults(CalculatorPluginDisplay display) throws PluginException {
		showDialog(display.getParameterPanel().getComponent(),
			display.getRemark(), display.getErrorComponent(), 
			display.getTitle(), 0);
	}

	/**
	 * Shows the result of a <code>CalculatorPluginDisplay</code> if the
	 * calculation succeeded, otherwise pops the stored result.
	 * Returns whether a result component was shown.
	 */
	private boolean finishDisplay(CalculatorPluginDisplay display, boolean OK,
                int componentOffset)
			throws PluginException {
		Component resultComp = null;
		if (OK) {
			resultComp = display.getResultComponent();
			showDialog(display.getParameterPanel().getComponent(),
					display.getRemark(), resultComp, display.getTitle(), componentOffset);
			display.clear();
		} else {
			// On failure the stored result is popped, and false is returned because no component
			// was shown.
			display.pop();
		}
		return (resultComp != null);
	}

	private void showDialog(Component paramComps, String remark, Component comp, String title, int componentOffset)
		 		 			throws PluginException {
		if(remark !=null) {
    		// Any remark comes first as a modal warning, even when there is no component to show.
    		JOptionPane.showMessageDialog(paramComps, remark, "Warning", JOptionPane.WARNING_MESSAGE);
		}
		if(comp == null) {
			return;
		}
		if(comp instanceof JOptionPane) {
			JDialog dialog = ((JOptionPane)comp).createDialog(paramComps, title);
			dialog.setVisible(true);
			dialog.toFront();
		} else if(comp instanceof JDialog || comp instanceof JFrame) {
			if(componentOffset > 0) {
				Point p = comp.getLocation();
				// Each offset step moves the window 30 pixels right and down; for example, offset
				// 2 moves it by (60, 60).
				comp.setLocation(p.x + componentOffset * 30, p.y + componentOffset * 30);
			}
			comp.setVisible(true);
		} else {
			try {
				JDialog dialog = null;
				// The new dialog is owned by the nearest Dialog ancestor, then the nearest Frame,
				// and is unowned if there is neither.
				Dialog parentDialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, paramComps);
				if(parentDialog != null) {
					dialog = new JDialog(parentDialog);
				} else {
					Frame parentFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, paramComps);
					if(parentFrame != null) {
						dialog = new JDialog(parentFrame);
					} else {
						dialog = new JDialog();
					}
				}
				dialog.setTitle(title);
				dialog.getContentPane().add(comp);
				dialog.pack();
				dialog.setLocationRelativeTo(paramComps);
				if(componentOffset > 0) {
					Point p = dialog.getLocation();
					dialog.setLocation(p.x + componentOffset * 30, p.y + componentOffset * 30);
				}
				dialog.show();
				dialog.toFront();
			} catch(Exception ex) {
			}
		}
	}
}
