/*
 * Replacement over CDK for the maker's chemistry core (not the original): a document
 * holding a molecule.
 */
package beldetia.struc;

import java.io.Serializable;

public class MDocument implements Serializable {
    private Molecule mainGraph;

    public MDocument(Molecule mol) {
        mainGraph = mol;
        mol.document = this;
    }

    public Molecule getMainMoleculeGraph() {
        return mainGraph;
    }
}
