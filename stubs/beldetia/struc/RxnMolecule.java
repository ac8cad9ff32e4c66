/*
 * Replacement over CDK for the maker's chemistry core (not the original): a reaction, held
 * as one molecule of all its components and an arrow. Components left of the arrow's
 * midpoint are reactants, those right of it products.
 */
package beldetia.struc;

import org.openscience.cdk.geometry.GeometryUtil;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.smiles.SmiFlavor;

public class RxnMolecule extends Molecule {

    private DPoint3[] arrow = null;

    public RxnMolecule() {
    }

    /**
     * Returns the molecule if it is a reaction, null otherwise.
     */
    public static RxnMolecule getReaction(Molecule mol) {
        return mol instanceof RxnMolecule ? (RxnMolecule) mol : null;
    }

    /**
     * Reads reaction SMILES, laying the components out left to right with the arrow
     * between the reactants and the products.
     */
    static RxnMolecule fromReactionSmiles(String smiles) {
        String[] sides = smiles.split(">", -1);
        RxnMolecule rxn = new RxnMolecule();
        double x = place(rxn, sides[0], 0);
        rxn.arrow = new DPoint3[] {new DPoint3(x, 0, 0), new DPoint3(x + 2, 0, 0)};
        place(rxn, sides[sides.length - 1], x + 3);
        rxn.setDim(2);
        return rxn;
    }

    /**
     * Adds the components of SMILES to the reaction from x on; returns where they end.
     */
    private static double place(RxnMolecule rxn, String smiles, double x) {
        if (smiles.length() == 0) {
            return x;
        }
        Molecule mol = fromSmiles(smiles);
        double[] minmax = GeometryUtil.getMinMax(mol.container);
        GeometryUtil.translate2D(mol.container, x - minmax[0], -(minmax[1] + minmax[3]) / 2);
        rxn.container.add(mol.container);
        return x + minmax[2] - minmax[0] + 1;
    }

    public boolean isReaction() {
        return true;
    }

    public DPoint3[] getReactionArrow() {
        return arrow;
    }

    public void setReactionArrow(DPoint3[] arrow) {
        this.arrow = arrow;
    }

    public String toSmiles() {
        double middle = (arrow[0].x + arrow[1].x) / 2;
        IAtomContainer reactants = new AtomContainer();
        IAtomContainer products = new AtomContainer();
        for (IAtomContainer part : ConnectivityChecker.partitionIntoMolecules(container).atomContainers()) {
            (GeometryUtil.get2DCenter(part).x < middle ? reactants : products).add(part);
        }
        return smiles(reactants, SmiFlavor.Isomeric) + ">>" + smiles(products, SmiFlavor.Isomeric);
    }
}
