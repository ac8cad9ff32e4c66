package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.Windows;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Container;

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

        assertEquals(6, panel.getComponentCount());
        for (int i = 0; i < smiles.length; i++) {
            assertEquals(smiles[i], Windows.text((Container) panel.getComponent(i)).trim());
        }
    }
}
