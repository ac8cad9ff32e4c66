/*
 * Finds the tetrahedral stereocentres of the input molecule in run, then serves its stereoisomers
 * lazily through a result source. Each isomer is a clone whose tetrahedral stereo elements are
 * replaced by new ones chosen from the bits of the isomer's index. The centre index array filled
 * by run is shared with the iterator and createIsomer, so run must come before getResultSource.
 * With n centres the source yields 2^n documents; zero centres gives exactly one clone with its
 * tetrahedral elements removed.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.stereo.Stereocenters;
import org.openscience.cdk.stereo.TetrahedralChirality;

/**
 * Generates the stereoisomers of a molecule: with n tetrahedral stereocentres there
 * are 2^n of them, built one at a time as the result source is read.
 */
public class StereoisomerPlugin extends CalculatorPlugin {

    /**
     * Atom indices of the centres in ascending order; still empty before run.
     */
    private int[] centres = new int[0];

    /**
     * Finds the tetrahedral stereocentres of the input.
     */
    public boolean run() throws PluginException {
        IAtomContainer container = mol.getAtomContainer();
        Stereocenters stereocenters = Stereocenters.of(container);
        ArrayList list = new ArrayList();
        for (int i = 0; i < container.getAtomCount(); i++) {
            // Stereocentres of any element type other than tetracoordinate are left out.
            if (stereocenters.isStereocenter(i)
                    && stereocenters.elementType(i) == Stereocenters.Type.Tetracoordinate) {
                list.add(new Integer(i));
            }
        }
        centres = new int[list.size()];
        for (int i = 0; i < centres.length; i++) {
            centres[i] = ((Integer) list.get(i)).intValue();
        }
        return true;
    }

    /**
     * Returns the stereoisomers; isomer k gives centre i the one or the other
     * configuration by bit i of k.
     */
    public PluginMDocSource getResultSource() throws PluginException {
        // The iterator keeps the molecule set at this call, even if the plugin's input is replaced
        // later.
        final Molecule input = mol;
        Iterator isomers = new Iterator() {
            private int k = 0;

            public boolean hasNext() {
                // With 3 centres the bound is 1 << 3 = 8, so k runs from 0 to 7.
                return k < 1 << centres.length;
            }

            public Object next() {
                // Isomer k is built from the current k, which is then advanced.
                return new MDocument(createIsomer(input, k++));
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
        // The count given here matches the bound that hasNext checks.
        return new PluginMDocSource(isomers, 1 << centres.length);
    }

    private Molecule createIsomer(Molecule input, int k) {
        Molecule isomer = input.cloneMolecule();
        IAtomContainer container = isomer.getAtomContainer();
        List elements = new ArrayList();
        // Existing tetrahedral elements are dropped so that each centre ends up with only the
        // configuration added below; stereo elements of other kinds are kept.
        for (IStereoElement element : container.stereoElements()) {
            if (!(element instanceof ITetrahedralChirality)) {
                elements.add(element);
            }
        }
        container.setStereoElements(elements);
        for (int i = 0; i < centres.length; i++) {
            IAtom focus = container.getAtom(centres[i]);
            List neighbours = container.getConnectedAtomsList(focus);
            // An implicit hydrogen is stood for by the centre itself.
            if (neighbours.size() == 3) {
                neighbours.add(focus);
            }
            IAtom[] ligands = (IAtom[]) neighbours.toArray(new IAtom[4]);
            // Bit i of k picks the configuration of centre i: k = 5 (binary 101) makes centres 0
            // and 2 anticlockwise and centre 1 clockwise.
            container.addStereoElement(new TetrahedralChirality(focus, ligands,
                    (k >> i & 1) == 0 ? ITetrahedralChirality.Stereo.CLOCKWISE : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
        }
        return isomer;
    }
}
