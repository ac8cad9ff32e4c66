/*
 * Replacement over CDK for the maker's chemistry core (not the original): an atom of a graph.
 */
package beldetia.struc;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

public class MolAtom {
    final IAtom atom;
    private final IAtomContainer container;

    MolAtom(IAtomContainer container, IAtom atom) {
        this.container = container;
        this.atom = atom;
    }

    public int getAtno() {
        return atom.getAtomicNumber();
    }

    /**
     * Returns the k-th neighbour.
     */
    public MolAtom getLigand(int k) {
        return new MolAtom(container, container.getConnectedAtomsList(atom).get(k));
    }

    public int getImplicitHcount() {
        return implicitHcount(atom);
    }

    static int implicitHcount(IAtom atom) {
        return atom.getImplicitHydrogenCount() != null ? atom.getImplicitHydrogenCount() : 0;
    }
}
