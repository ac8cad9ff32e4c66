package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Properties;

import org.openscience.cdk.config.Elements;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * Calculates the molecular formula (in Hill order) and the average molecular mass of a
 * molecule, and the mass of each atom and of its implicit hydrogens.
 */
public class ElementalAnalyserPlugin extends CalculatorPlugin {

    private int precision = 2;
    private String formula = null;
    private double mass = 0;

    /**
     * Reads the "precision" parameter: the number of decimal places, 0 to 8.
     */
    public void setParameters(Properties params) throws PluginException {
        // A missing key gives the default of 2 places.
        String value = params.getProperty("precision", "2");
        try {
            precision = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // A non-number becomes -1, so the range check below rejects it with the raw text. For
            // example, "abc" and "9" both throw.
            precision = -1;
        }
        if (precision < 0 || precision > 8) {
            throw new PluginException("Invalid precision: " + value);
        }
    }

    public boolean run() throws PluginException {
        IMolecularFormula f = MolecularFormulaManipulator.getMolecularFormula(mol.getAtomContainer());
        // The formula is kept as text, so getResultMolecule needs no second calculation.
        formula = MolecularFormulaManipulator.getString(f);
        // MolWeight gives the average mass from natural abundances, not the mass of one isotope.
        mass = MolecularFormulaManipulator.getMass(f, MolecularFormulaManipulator.MolWeight);
        return true;
    }

    /**
     * Returns a copy of the input with the "formula" and "mass" properties.
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule result = mol.cloneMolecule();
        result.setProperty("formula", formula);
        // The mass is stored as text, already rounded to getDoublePrecision() places.
        result.setProperty("mass", format(mass));
        return result;
    }

    public String getTypeString(String key) {
        if ("formula".equals(key)) {
            return "Formula";
        }
        // "atomicmass" gets null, so that result has no shown type text.
        return "mass".equals(key) ? "Mass" : null;
    }

    public Object[] getResultTypes() throws PluginException {
        return new Object[] {"formula", "mass", "atomicmass"};
    }

    /**
     * "atomicmass" is an atomic result.
     */
    public int getResultDomain(Object type) throws PluginException {
        // "formula" and "mass" are molecule results (0).
        return "atomicmass".equals(type) ? 1 : 0;
    }

    /**
     * Returns the mass of atom <code>index</code> for "atomicmass", the total mass of its
     * implicit hydrogens for "implh", as a Double.
     */
    public Object getResult(Object type, int index) throws PluginException {
        try {
            // Reading the isotope data can fail with an IOException, which is passed on as a
            // PluginException.
            Isotopes isotopes = Isotopes.getInstance();
            if ("atomicmass".equals(type)) {
                return new Double(isotopes.getNaturalMass(mol.getAtomContainer().getAtom(index)));
            }
            if ("implh".equals(type)) {
                // For example, 2 implicit hydrogens give 2 times about 1.008, about 2.016.
                return new Double(mol.getAtom(index).getImplicitHcount() * isotopes.getNaturalMass(Elements.HYDROGEN));
            }
            // Any other type gives null.
            return null;
        } catch (IOException e) {
            throw new PluginException(e);
        }
    }

    public int getDoublePrecision() {
        return precision;
    }
}
