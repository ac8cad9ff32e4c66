/*
 * Runs the Stereoisomers plugin through the Tools manager and checks the windows it opens as a
 * user would see them. The first test reads the isomer grid in the result frame, clicks one cell
 * and presses Select, which must load that isomer into the host panel and close the frame. The
 * second test drives the plugin directly and reads the display's remark for an input with too many
 * isomers. Windows are closed after each test, so later lookups of showing windows find only new
 * ones.
 */
package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.Windows;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginFactory;
import beldetia.marvin.plugin.PluginManager;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.MolsFrame;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class StereoisomerTest {

    @After
    public void close() {
        Windows.closeAll();
    }

    @Test
    public void showsTheIsomersAndSelectsOne() {
        Windows.Host panel = new Windows.Host();
        PluginManager manager = (PluginManager) new PluginManager().callback("init", panel);
        manager.callback("runPlugin", new Object[] {"Stereoisomers", Molecule.fromSmiles("CC(O)C(N)C(=O)O"), new Integer(0)});

        MolsFrame frame = (MolsFrame) Windows.showing(MolsFrame.class).get(0);
        ViewPanel view = (ViewPanel) Windows.find(frame, ViewPanel.class);
        // Two stereocentres give 2 x 2 = 4 isomers, one cell each; the pattern accepts @ or @@ at
        // both centres, and the set proves that all four differ.
        assertEquals(4, view.getComponentCount());
        Set isomers = new HashSet();
        for (int i = 0; i < 4; i++) {
            String smiles = Windows.text((Container) view.getComponent(i)).trim();
            assertTrue(smiles, smiles.matches("C\\[C@@?H\\]\\(O\\)\\[C@@?H\\]\\(N\\)C\\(=O\\)O"));
            isomers.add(smiles);
        }
        assertEquals(4, isomers.size());

        Component cell = view.getComponent(2);
        // A single click at (5, 5) inside the third cell selects it before Select is pressed.
        cell.dispatchEvent(new MouseEvent(cell, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
        Windows.button(frame, "Select").doClick();
        assertEquals(Windows.text((Container) cell).trim(), panel.getMol().toSmiles());
        assertFalse(frame.isShowing());
    }

    @Test
    public void warnsAboutTooManyIsomers() throws Exception {
        String chain = "OC";
        // Seventeen C(O) units give 2^17 = 131072 combinations, which is above the limit of 100000
        // named in the expected remark.
        for (int i = 0; i < 17; i++) {
            chain += "C(O)";
        }
        PluginFactory factory = new PluginFactory();
        factory.load();
        int index = factory.getPluginIndex("Stereoisomers");
        CalculatorPlugin plugin = factory.getPlugin(index);
        plugin.setMolecule(Molecule.fromSmiles(chain + "C(=O)O"), true, false);
        plugin.run();
        assertTrue(factory.getDisplay(index).getRemark().startsWith("The number of structures (131072) exceeds 100000."));
    }
}
