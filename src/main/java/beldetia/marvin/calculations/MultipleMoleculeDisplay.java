package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.CleanedMDocSource;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;

public abstract class MultipleMoleculeDisplay extends CalculatorPluginDisplay {

    // Maximal number of structures to include on a normal display.
    private static int maxRecordCount = 100000;

    protected static final int CELLSIZE = 200;

    /**
     * Returns a warning if only a part of the result molecules are
     * displayed.
     */
    protected String getWarning() throws PluginException {
        long maxCount = getMaxCount();

        // The limit applies only to the custom display; a count equal to the limit gives no
        // warning because every structure is still shown.
        if (maxCount > maxRecordCount) {
            return "The number of structures (" + maxCount + ") exceeds " + maxRecordCount + "." +
                "\nThe display will show the first " + maxRecordCount + " structures only." +
                "\nUse batch processing to generate all structures.";
        }

        return null;
    }

    /**
     * Returns the number of molecules to be displayed.
     */
    protected long getMaxCount() throws PluginException {
        return getResultSource().getRecordCountMax();
    }

    /**
     * Overridden to add a warning about partial display.
     */
    public String getRemark() throws PluginException {
        String remark = super.getRemark();

        // In default mode the superclass handles the display, so the partial display warning would
        // not apply.
        if (isDefaultDisplay()) {
            return remark;
        }

        String warning = getWarning();
        // Either part may be null; they are joined by a blank line only when both are present.
        if (remark == null) {
            return warning;
        }

        if (warning == null) {
            return remark;
        }

        return remark + "\n\n" + warning;
    }

    /**
     * Creates a molecule array from the given source.
     */
    private static Molecule[] toMolecules(MDocSource source) throws PluginException {
        // This reads the source until it is exhausted, so all records are held in memory at once.
        ArrayList list = new ArrayList();
        MDocument doc;
        Molecule mol;

        try {
            while ((doc = source.nextDoc()) != null) {
                mol = doc.getMainMoleculeGraph();
                list.add(mol);
            }
        } catch (IOException e) {
            // Read failures are wrapped so callers only deal with PluginException.
            throw new PluginException(e);
        }

        Molecule[] molecules = new Molecule[list.size()];
        list.toArray(molecules);
        return molecules;
    }

    public boolean isMultipleDisplay() {
        return false;
    }

    /**
     * Whether to use the default plugin implementation.
     */
    protected boolean isDefaultDisplay() {
        return false;
    }

    protected boolean isCleanNeeded() {
        return false;
    }

    protected String getCleaningOptions() {
        return null;
    }

    /**
     * Whether to animate the result.
     */
    protected boolean isAnimated() {
        return false;
    }

    /**
     * The dimension to be shown by the view.
     */
    protected int getViewDim() {
        return getPlugin().getInputMolDim();
    }

    /**
     * Whether the result can be selected in a frame.
     */
    protected boolean isSelectable() {
        // An animated result is shown as a single sequence, so it offers no Select button.
        return !isAnimated();
    }

    /**
     * Overridden to store the result only in the default display mode.
     */
    public void store() throws PluginException {
        // In the custom display the results come from the result source rather than the
        // superclass, so store, pop and clear do nothing.
        if (isDefaultDisplay()) {
            super.store();
        }
    }

    /**
     * Overridden to pop only in the default display mode.
     */
    public void pop() {
        if (isDefaultDisplay()) {
            super.pop();
        }
    }

    /**
     * Overridden to clear only in the default display mode.
     */
    public void clear() {
        if (isDefaultDisplay()) {
            super.clear();
        }
    }

    /**
     * Returns the result source.
     */
    protected PluginMDocSource getResultSource() throws PluginException {
        return getPlugin().getResultSource();
    }

    /**
     * Returns the result source limited by the desired maximum record
     * count.
     */
    protected PluginMDocSource getLimitedResultSource() throws PluginException {
        PluginMDocSource psource = getResultSource();
        // This limits the source returned by the plugin itself, so later readers of the same
        // source are also capped at maxRecordCount.
        psource.limitRecordCount(maxRecordCount);
        return psource;
    }

    /**
     * Creates the display if not in default mode.
     */
    public Component getResultComponent() throws PluginException {
        if (isDefaultDisplay()) {
            return super.getResultComponent();
        }

        MDocSource source = getLimitedResultSource();

        // Cleaning wraps the source, so structures are cleaned lazily, one at a time, as the view
        // reads them.
        if (isCleanNeeded()) {
            source = new CleanedMDocSource(source, getViewDim(), getCleaningOptions());
        }

        CallbackIface view;
        ViewPanel panel;
        // Without a MolPanel parent, the bare view panel is returned instead of a frame, and a
        // SecurityException is rethrown instead of being reported.
        MolPanel parent = this.parent instanceof MolPanel ? (MolPanel) this.parent : null;

        try {
            view = (CallbackIface) MarvinModule.load("view.swing.MolsView", parent);
            view.callback("setSize", new Integer(CELLSIZE));
            view.callback("setVisibleRows", new Integer(2));
            // The column count is set before the source so that at least 2 columns are used;
            // animation then overrides it to 1.
            view.callback("setCols", new Integer(2));        // allow at least 2 cols
            view.callback("setDim", new Integer(getViewDim()));

            if (isAnimated()) {
                // Animation needs every frame in advance, so the limited source is read fully into
                // an array.
                view.callback("setM", toMolecules(source));
                view.callback("setCols", new Integer(1));
            } else {
                view.callback("setDocSource", source);
            }

            panel = (ViewPanel) view.callback("createViewPanel", null);

            if (parent == null) {
                return panel;
            }

            // The frame reuses the panel built above and gets the same cell size.
            view = createMolsFrame();
            view.callback("setParent", parent);
            view.callback("setTitle", getTitle());
            view.callback("setSize", new Integer(CELLSIZE));

            if (isSelectable()) {
                view.callback("setSelectButton", "Select");
            }

            view.callback("setSourceCell", new Integer(icell));
            view.callback("setViewPanel", panel);
            view.callback("build", null);
        } catch (SecurityException e) {
            // A firewall block is reported through the parent's error display, and null means that
            // no component was produced.
            if (parent != null) {
                parent.getErrorDisplay().firewallError(e, null);
                return null;
            }
            throw new PluginException(e);
        }

        return (Component) view;
    }

}
