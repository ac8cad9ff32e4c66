/*
 * Replacement over CDK for the maker's chemistry core (not the original): a graph of atoms
 * and bonds, held in a CDK atom container.
 */
package beldetia.struc;

import java.io.Serializable;

import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

public abstract class CGraph implements Serializable {

    /** The atoms and bonds; Molecule writes them for serialization. */
    protected transient IAtomContainer container;

    /**
     * Returns the CDK atom container holding the graph.
     */
    public IAtomContainer getAtomContainer() {
        return container;
    }

    public int getAtomCount() {
        return container.getAtomCount();
    }

    public MolAtom getAtom(int i) {
        return new MolAtom(container, container.getAtom(i));
    }

    /**
     * Returns the index of an atom, or -1 if it is not in this graph.
     */
    public int indexOf(MolAtom atom) {
        return container.indexOf(atom.atom);
    }

    /**
     * Returns the number of connected components.
     */
    public int getFragCount() {
        return ConnectivityChecker.partitionIntoMolecules(container).getAtomContainerCount();
    }

    /**
     * Returns the sum of the implicit hydrogen counts of the atoms.
     */
    public int getImplicitHcount() {
        int count = 0;
        for (IAtom atom : container.atoms()) {
            count += MolAtom.implicitHcount(atom);
        }
        return count;
    }

    /**
     * Adds copies of the atoms and bonds of another graph.
     */
    public void fuse(CGraph graph) {
        container.add(Molecule.copy(graph.container));
    }
}
