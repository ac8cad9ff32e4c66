/*
 * Checks that the MolsView module, loaded by name and driven only through callbacks, lays out
 * molecules or a document source as a grid of cells whose text is each structure's SMILES. Each
 * createViewPanel call builds a new panel from the module's current molecules or source.
 */
package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.Windows;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Container;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MolsViewTest {

    @Test
    public void buildsAGridOfTheMolecules() {
        String[] smiles = {"C", "CC", "CCC", "CCCC", "CCCCC"};
        Molecule[] mols = new Molecule[smiles.length];
        for (int i = 0; i < mols.length; i++) {
            mols[i] = Molecule.fromSmiles(smiles[i]);
        }
        CallbackIface view = (CallbackIface) MarvinModule.load("view.swing.MolsView", null);
        view.callback("setMols", mols);
        view.callback("setCols", new Integer(2));
        ViewPanel panel = (ViewPanel) view.callback("createViewPanel", null);

        // Five molecules in two columns need three rows, so the grid holds six cells, one more
        // than there are molecules.
        assertEquals(6, panel.getComponentCount());
        for (int i = 0; i < smiles.length; i++) {
            assertEquals(smiles[i], Windows.text((Container) panel.getComponent(i)).trim());
        }
        // Setting new molecules and building again shows them from the first cell.
        view.callback("setMols", new Molecule[] {Molecule.fromSmiles("O"), Molecule.fromSmiles("N")});
        panel = (ViewPanel) view.callback("createViewPanel", null);
        assertEquals("O", Windows.text((Container) panel.getComponent(0)).trim());
    }

    @Test
    public void buildsAGridOfASourceWithNoLimitOrNoRecords() {
        CallbackIface view = (CallbackIface) MarvinModule.load("view.swing.MolsView", null);
        List docs = Arrays.asList(new MDocument[] {new MDocument(Molecule.fromSmiles("CO"))});
        // A limit of -1 reads every record; a limit of 0 gives a source with no records and a grid
        // with no cells.
        view.callback("setDocSource", new PluginMDocSource(docs.iterator(), -1));
        ViewPanel panel = (ViewPanel) view.callback("createViewPanel", null);
        assertEquals("CO", Windows.text((Container) panel.getComponent(0)).trim());
        view.callback("setDocSource", new PluginMDocSource(docs.iterator(), 0));
        assertEquals(0, ((ViewPanel) view.callback("createViewPanel", null)).getComponentCount());
    }
}
