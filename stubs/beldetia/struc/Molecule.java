/*
 * Replacement over CDK for the maker's chemistry core (not the original): a molecule with
 * string properties. Only 2D cleaning is done (CDK's structure diagram generator); the 3D
 * cleaner is not rebuilt, so other dimensions keep their coordinates.
 * A molecule serializes itself as CXSMILES with coordinates.
 */
package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class Molecule extends CGraph implements Cloneable {

    private PropertyContainer properties = new PropertyContainer();
    private int dim = 0;
    MDocument document = null;

    public Molecule() {
        this(new AtomContainer(), 0);
    }

    Molecule(IAtomContainer container, int dim) {
        this.container = container;
        this.dim = dim;
    }

    /**
     * Creates a molecule with 2D coordinates from SMILES; a reaction SMILES gives an
     * RxnMolecule.
     *
     * @throws IllegalArgumentException if the SMILES cannot be read
     */
    public static Molecule fromSmiles(String smiles) {
        if (smiles.indexOf('>') >= 0) {
            return RxnMolecule.fromReactionSmiles(smiles);
        }
        Molecule mol = new Molecule(parse(smiles), 0);
        mol.clean(2, null);
        return mol;
    }

    /**
     * Returns the molecule as SMILES with its stereo; a reaction gives reaction SMILES.
     */
    public String toSmiles() {
        return smiles(container, SmiFlavor.Isomeric);
    }

    static IAtomContainer parse(String smiles) {
        try {
            return new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
        } catch (CDKException e) {
            throw new IllegalArgumentException("Cannot read SMILES: " + smiles, e);
        }
    }

    static String smiles(IAtomContainer container, int flavor) {
        try {
            return new SmilesGenerator(flavor).create(container);
        } catch (CDKException e) {
            throw new IllegalStateException(e);
        }
    }

    static IAtomContainer copy(IAtomContainer container) {
        try {
            return container.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isReaction() {
        return false;
    }

    /**
     * Returns the connected components as separate molecules with their coordinates.
     */
    public Molecule[] convertToFrags() {
        IAtomContainerSet frags = ConnectivityChecker.partitionIntoMolecules(container);
        Molecule[] mols = new Molecule[frags.getAtomContainerCount()];
        for (int i = 0; i < mols.length; i++) {
            mols[i] = new Molecule(copy(frags.getAtomContainer(i)), dim);
        }
        return mols;
    }

    /**
     * Adds explicit hydrogens in place of the implicit ones, appended after the
     * existing atoms, or folds explicit hydrogens back into counts.
     */
    public void hydrogenize(boolean add) {
        if (add) {
            AtomContainerManipulator.convertImplicitToExplicitHydrogens(container);
        } else {
            container = AtomContainerManipulator.suppressHydrogens(container);
        }
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public PropertyContainer properties() {
        return properties;
    }

    public String getProperty(String key) {
        return (String) properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * Returns a deep copy with the properties, not belonging to any document.
     */
    public Molecule cloneMolecule() {
        try {
            Molecule mol = (Molecule) super.clone();
            mol.container = copy(container);
            mol.properties = (PropertyContainer) properties.clone();
            mol.document = null;
            return mol;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns a deep copy in a copy of the document of this molecule.
     */
    public Molecule cloneMoleculeWithDocument() {
        Molecule mol = cloneMolecule();
        if (document != null) {
            new MDocument(mol);
        }
        return mol;
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public MDocument getDocument() {
        return document;
    }

    /**
     * Computes new coordinates in 2D; other dimensions are left as they are.
     */
    public void clean(int dim, String options) {
        if (dim != 2) {
            return;
        }
        try {
            new StructureDiagramGenerator().generateCoordinates(container);
        } catch (CDKException e) {
            throw new IllegalStateException(e);
        }
        this.dim = 2;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(smiles(container, SmiFlavor.Isomeric | SmiFlavor.CxCoordinates));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        container = parse((String) in.readObject());
    }
}
