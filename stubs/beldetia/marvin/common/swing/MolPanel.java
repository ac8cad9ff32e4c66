/*
 * Stand-in for the host program's structure panel (not the original): it shows its
 * structure as SMILES text, answers the host's parameters from the system properties and
 * runs the Tools plugin whose options pane's OK it listens to.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class MolPanel extends JPanel implements ActionListener, CallbackIface {

    private Molecule mol = new Molecule();
    private CallbackIface tools = null;
    private JLabel smilesLabel = new JLabel(" ");
    private ErrorDisplay errorDisplay = new ErrorDisplay();

    public MolPanel() {
        super(new BorderLayout());
        add(smilesLabel, BorderLayout.CENTER);
    }

    /**
     * Puts a structure into the panel; the cell index is that of the host's grid.
     */
    public void molLoaded(Molecule[] mols, long cell) {
        mol = mols[0];
        smilesLabel.setText(mol.toSmiles());
    }

    public Molecule getMol() {
        return mol;
    }

    /**
     * Sets the Tools menu manager that runs the plugins.
     */
    public void setTools(CallbackIface tools) {
        this.tools = tools;
    }

    /**
     * Answers "getParameter" with the system property of that name.
     */
    public Object callback(String msg, Object param) {
        return msg.equals("getParameter") ? System.getProperty((String) param) : null;
    }

    /**
     * The OK of a plugin's options pane: runs the plugin named by the action command.
     */
    public void actionPerformed(ActionEvent e) {
        tools.callback("runPlugin", new Object[] {e.getActionCommand(), mol, new Integer(0)});
    }

    public ErrorDisplay getErrorDisplay() {
        return errorDisplay;
    }

    /**
     * Reports errors on System.err and in a message window.
     */
    public static class ErrorDisplay {

        public void error(String title, Throwable e) {
            show(title, e);
        }

        public void firewallError(SecurityException e, String message) {
            show(message != null ? message : "Blocked by security settings", e);
        }

        private void show(String text, Throwable e) {
            System.err.println(text);
            if (e != null) {
                e.printStackTrace();
            }
            String reason = e != null && e.getMessage() != null && text.indexOf(e.getMessage()) < 0 ? "\n" + e.getMessage() : "";
            JDialog dialog = new JOptionPane(text + reason, JOptionPane.ERROR_MESSAGE).createDialog("Error");
            dialog.setModal(false);
            dialog.setVisible(true);
        }
    }
}
