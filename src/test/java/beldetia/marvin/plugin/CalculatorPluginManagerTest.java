/*
 * Runs calculator plugins through CalculatorPluginManager and through the shipped Tools menu. It
 * then reads the result dialogs and the host's recorded errors to check how results are labelled,
 * split per fragment, fused, popped and tabulated. TestPlugin returns copies of its input and
 * takes its pH and optional charge property from static fields, so each test sets them before a
 * run, and close resets them, along with the windows, afterwards. Two helpers drive a run: run
 * loads a two-line configuration and calls runPlugin directly, while options opens Elemental
 * Analysis and returns its focused options pane for the test to fill in and confirm.
 */
package beldetia.marvin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.Windows;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

public class CalculatorPluginManagerTest {

    /** Gives copies of its input; with "charge" set they carry that property. */
    public static class TestPlugin extends CalculatorPlugin {
        /**
         * These fields are static, so a value set by a test reaches the instance the factory
         * creates; NaN is the unset state.
         */
        static double pH = Double.NaN;
        static String charge = null;

        public boolean run() {
            return true;
        }

        public Molecule getResultMolecule() {
            Molecule result = mol.cloneMolecule();
            if (charge != null) {
                result.setProperty("charge", charge);
            }
            return result;
        }

        public String getTypeString(String key) {
            return "Charge";
        }

        public double getpH() {
            return pH;
        }

        public String getErrorMessage() {
            // One-atom molecules report an error, which is how the popping test makes one fragment
            // fail.
            return mol.getAtomCount() == 1 ? "single atom" : "";
        }
    }

    public static class PoppingPlugin extends TestPlugin {
    }

    /** Shows each fragment's result by itself. */
    public static class PoppingPluginDisplay extends CalculatorPluginDisplay {
        /**
         * Returning false gives each fragment its own result, so a failed fragment's result can be
         * removed on its own.
         */
        public boolean isMultipleDisplay() {
            return false;
        }
    }

    private final Windows.Host panel = new Windows.Host();
    private final PluginFactory factory = new PluginFactory();

    @After
    public void close() {
        Windows.closeAll();
        // Reset here because these statics outlive the test that set them.
        TestPlugin.pH = Double.NaN;
        TestPlugin.charge = null;
    }

    /** Texts of the cells of the result grids on the screen. */
    private static List cells() {
        List cells = new ArrayList();
        for (Iterator it = Windows.showing(JDialog.class).iterator(); it.hasNext();) {
            ViewPanel view = (ViewPanel) Windows.find((Container) it.next(), ViewPanel.class);
            // A dialog without a result grid gives null here and adds no cells.
            for (int i = 0; view != null && i < view.getComponentCount(); i++) {
                cells.add(Windows.text((Container) view.getComponent(i)).trim());
            }
        }
        return cells;
    }

    /** Runs a test plugin as PluginManager does and returns the cells shown. */
    private List run(String key, String smiles) throws Exception {
        Properties config = new Properties();
        // NOPARAMS marks a plugin without parameters, so the run goes straight to its results with
        // no options pane to confirm.
        config.put("T", "|" + TestPlugin.class.getName() + "||Test|T|||NOPARAMS");
        config.put("P", "|" + PoppingPlugin.class.getName() + "||Popping|P|||NOPARAMS");
        factory.load(config);
        new CalculatorPluginManager(factory, panel).callback("runPlugin", new Object[] {key, Molecule.fromSmiles(smiles), new Integer(0)});
        return cells();
    }

    /** Opens Elemental Analysis from the shipped Tools menu and returns its focused options. */
    private OptionsPane options(String smiles) throws Exception {
        PluginManager manager = (PluginManager) new PluginManager().callback("init", panel);
        // The panel needs the manager because the pane's OK reaches actionPerformed, which runs
        // the plugin again through it.
        panel.setTools(manager);
        panel.molLoaded(new Molecule[] {Molecule.fromSmiles(smiles)}, 0);
        manager.callback("runPlugin", new Object[] {"Elemental Analysis", panel.getMol(), new Integer(0)});
        OptionsPane pane = (OptionsPane) Windows.showing(OptionsPane.class).get(0);
        // Waits for focus so that the pane behaves as it does when a user types in it.
        Windows.focus(pane);
        return pane;
    }

    @Test
    public void elementalAnalysisShowsEachFragment() throws Exception {
        // Acetate and sodium appear as separate cells, each with its own formula and mass.
        Windows.button(options("CC(=O)[O-].[Na+]"), "OK").doClick();
        assertEquals(Arrays.asList(new String[] {
                "CC(=O)[O-]\n<html>Formula = [C2H3O2]-<br>Mass = 59.04",
                "[Na+]\n<html>Formula = [Na]+<br>Mass = 22.99"}), cells());
    }

    @Test
    public void invalidPrecisionIsReported() throws Exception {
        OptionsPane pane = options("CCO");
        ((JTextField) Windows.find(pane, JTextField.class)).setText("x");
        Windows.button(pane, "OK").doClick();
        // The error title joins the plugin name and the cause with the platform line separator,
        // and no result grid opens.
        assertEquals("[Cannot run plugin: Elemental Analysis" + System.getProperty("line.separator")
                + "Invalid precision: x]", panel.errors.toString());
        assertTrue(cells().isEmpty());
    }

    @Test
    public void spaceDisplayGetsAtomAndHydrogenValues() throws Exception {
        OptionsPane pane = options("CO");
        ((JCheckBox) Windows.find(pane, JCheckBox.class)).setSelected(true);
        Windows.button(pane, "OK").doClick();
        String text = "";
        for (Iterator it = Windows.showing(JDialog.class).iterator(); it.hasNext();) {
            Component area = Windows.find((Container) it.next(), JTextArea.class);
            text += area != null ? ((JTextArea) area).getText() : "";
        }
        assertTrue(text, text.endsWith("C 12.01\nO 16.00\nH 1.01\nH 1.01\nH 1.01\nH 1.01\n"));

        // Two atomic result types still give one value list a molecule, so one pop undoes one store.
        TestPlugin plugin = new TestPlugin() {
            public Object[] getResultTypes() {
                return new Object[] {"a", "b"};
            }

            public int getResultDomain(Object type) {
                return 1;
            }
        };
        CalculatorPluginDisplay display = new CalculatorPluginDisplay();
        Properties params = new Properties();
        params.put("mspace", "true");
        display.setPlugin(plugin);
        display.setParameters(params);
        plugin.setMolecule(Molecule.fromSmiles("CO"), true, false);
        display.store();
        display.pop();
        assertTrue(display.resultValues.isEmpty());
    }

    @Test
    public void pHDecoratesTheLabel() throws Exception {
        TestPlugin.pH = 7.4;
        // The pH of 7.4 is shown with two decimals above the SMILES.
        assertEquals(Arrays.asList(new String[] {"pH = 7.40\nCCO"}), run("Test", "CCO"));
    }

    @Test
    public void superscriptIsShownAsHtml() throws Exception {
        TestPlugin.charge = "10^-3 C";
        // The caret part of the value becomes a superscript, and the label Charge comes from
        // getTypeString.
        assertEquals(Arrays.asList(new String[] {"CCO\n<html>Charge = 10<sup>-3</sup> C"}), run("Test", "CCO"));
    }

    @Test
    public void resultsWithoutPropertiesAreFused() throws Exception {
        // With no charge property set, the two fragments stay in one cell, and a reaction likewise
        // stays whole.
        assertEquals(Arrays.asList(new String[] {"CCO.CC"}), run("Test", "CCO.CC"));
        // Closing between runs keeps the first run's dialog out of the second run's cells.
        Windows.closeAll();
        assertEquals(Arrays.asList(new String[] {"CCO.CC(=O)O>>CCOC(C)=O"}), run("Test", "CCO.CC(=O)O>>CCOC(C)=O"));
    }

    @Test
    public void failedFragmentResultIsPopped() throws Exception {
        // The sodium ion is a single atom, so its result fails and is popped, leaving only
        // acetate.
        assertEquals(Arrays.asList(new String[] {"CC(=O)[O-]"}), run("Popping", "[Na+].CC(=O)[O-]"));
    }

    @Test
    public void tableTextIsAligned() throws Exception {
        run("Test", "CCO");
        CalculatorPluginDisplay display = factory.getDisplay(factory.getPluginIndex("Test"));
        // The header's leading bar gives two columns. Each inner array is one column with a value
        // per row label, formatted to three decimals, so -1.5 and 10.25 both take six characters
        // and the header pKa is padded to that width.
        assertEquals("Atom\t pKa  \na1\t-1.500\na2\t10.250",
                display.getTableText("|Atom|pKa", new String[] {"a1", "a2"}, new double[][] {{-1.5, 10.25}}));
    }

    @Test
    public void resultViewIsOwnedByTheOptions() throws Exception {
        factory.load();
        new CalculatorPluginManager(factory, panel);
        int index = factory.getPluginIndex("Elemental Analysis");
        OptionsPane pane = factory.getOptionsPane(index);
        assertSame(pane, factory.getDisplay(index).createResultView("Result", new MolPanel()).getOwner());
    }
}
