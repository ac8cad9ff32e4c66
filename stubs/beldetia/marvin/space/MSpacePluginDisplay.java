/*
 * Stand-in for the 3D space display of plugin results (not rebuilt: it is a renderer).
 * Instead of a 3D scene its dialog lists, per molecule, the SMILES, the property text and
 * the per-atom values, hydrogens included.
 */
package beldetia.marvin.space;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.openscience.cdk.config.Elements;

public class MSpacePluginDisplay implements CallbackIface {

    private String title = null;
    private Molecule[] molecules = new Molecule[0];
    private List resultValues = null;
    private int precision = 2;
    private String[] propertyTexts = null;

    public MSpacePluginDisplay(boolean plugin, URL codeBase) {
    }

    public Object callback(String msg, Object param) {
        if (msg.equals("setTitle")) {
            title = (String) param;
        } else if (msg.equals("setMolecules")) {
            molecules = (Molecule[]) param;
        } else if (msg.equals("setResultValues")) {
            resultValues = (List) param;
        } else if (msg.equals("setPrecision")) {
            precision = ((Integer) param).intValue();
        } else if (msg.equals("setPropertyTexts")) {
            propertyTexts = (String[]) param;
        } else if (msg.equals("getMSpaceDialog")) {
            return createDialog((Component) param);
        }
        return null;
    }

    private JDialog createDialog(Component parent) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < molecules.length; i++) {
            text.append(molecules[i].toSmiles()).append('\n');
            if (propertyTexts != null && propertyTexts[i] != null) {
                text.append(propertyTexts[i]).append('\n');
            }
            List values = (List) resultValues.get(i);
            for (int a = 0; a < values.size(); a++) {
                // Values past the molecule's atoms belong to its implicit hydrogens.
                int atno = a < molecules[i].getAtomCount() ? molecules[i].getAtom(a).getAtno() : 1;
                text.append(Elements.ofNumber(atno).symbol()).append(' ')
                    .append(String.format(Locale.US, "%." + precision + "f", ((Number) values.get(a)).doubleValue()))
                    .append('\n');
            }
        }
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(parent), title);
        dialog.getContentPane().add(new JScrollPane(new JTextArea(text.toString(), 20, 40)));
        dialog.pack();
        return dialog;
    }
}
