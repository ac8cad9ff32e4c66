package beldetia.marvin.view.swing.modules;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.RewindableMDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.io.EOFException;
import java.io.IOException;
import java.util.Properties;

/**
 *  Marvin Bean component to display a list of molecules.
 *
 *@see ViewHandler
 */

public class MolsView implements CallbackIface {
    private static int cacheSize = 512;

    private Molecule[] molecules = null;
    private String[] labels = null;

    private int molSize = 200; // per molecule panel size
    private int cols = 2; // number of columns in matrix
    private int visibleRows = 2; // number of visible rows in matrix
    private MDocSource docSource = null;

    private int dim = 2; // dimension of the mols
    private boolean preloaded = false; // whether molecules are loaded directly into the panel instead of a docSource

    private ViewPanel buildViewPanel() {
        // With no molecules, a document source must have been set, or no panel is built.
        if (molecules == null || molecules.length == 0) {
            if (docSource == null) {
                return null;
            }
        }

        // Without a given source, the molecule array and labels are wrapped anew for each panel.
        MDocSource source = docSource;
        if (!preloaded && source == null) {
            source = new MolsSource(molecules, labels);
        }
        ViewPanel viewPanel = new ViewPanel(null, dim, null);

        // number of rows needed to show all records
        int neededRows = 1;

        int recordCountMax = 1;
        // With preloaded molecules, neededRows stays 1, so the panel gets one row and the
        // molecules are passed in directly below.
        if (!preloaded) {
            recordCountMax = source.getRecordCountMax();
            // The column count is clamped to the record count, at least 1, and stored back in the
            // field, so 1 record with 2 columns gives 1 column, and later builds keep the smaller
            // value. Without a record limit (-1) the columns stay.
            cols = recordCountMax == -1 ? cols : Math.max(1, Math.min(recordCountMax,cols));

            // Rows needed to show every record, rounded up: 5 records in 2 columns give 3 rows.
            // Without a limit, as many rows are laid out as allowed.
            neededRows = recordCountMax == -1 ? Integer.MAX_VALUE : (recordCountMax + cols - 1) / cols;
        }

        String layout = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
        String param = ":M:" + molSize + ":" + molSize + ":L:10";

        Properties viewProperties = new Properties();
        // At most twice the visible rows are laid out: 2 visible rows and 7 needed rows give 4 rows.
        viewProperties.put("rows", String.valueOf(Math.min(2 * visibleRows, neededRows)));
        viewProperties.put("cols", String.valueOf(cols));
        viewProperties.put("visiblecols", Integer.toString(cols));
        // Visible rows are set only when there are more rows than fit, so a short list is not
        // given scroll space.
        if (neededRows > visibleRows) {
            viewProperties.put("visiblerows", Integer.toString(visibleRows));
        }
        viewProperties.put("layout", layout);
        viewProperties.put("param", param);
        viewProperties.put("autoTabScale", "true");
        viewProperties.put("editable","0");
        viewProperties.put("importEnabled", "false");
        viewProperties.put("molbg", dim == 3 ? "#000000" : "#ffffff");
        viewProperties.put("rendering", dim == 3 ? "ballstick" : "wireframe");
        viewProperties.put("viewHelp","beldetia/marvin/help/view-index.html");
        viewProperties.put("viewQuickHelp","beldetia/marvin/help/view.html");

        viewPanel.setProperties(viewProperties);

        viewPanel.setBorderWidth(1);
        viewPanel.setMolbg(dim == 3 ? Color.black : Color.white);
        viewPanel.setDetachable(false);

        if (source != null) {
            // Non-rewindable sources are wrapped with a cache of cacheSize records; MolsSource
            // reports itself not rewindable, so it is always wrapped.
            viewPanel.getViewHandler().getStorage().setDocSource(
                source.isRewindable() ? source : new RewindableMDocSource(source,cacheSize), 0, 0);
        }

        if (preloaded) {
            viewPanel.molLoaded(molecules,0L);
        }

        return viewPanel;
    }

    /* Callback interface */

    /**
     * @see beldetia.marvin.util.CallbackIface
     */
    public Object callback(String message, Object args) {
        if (message.equals("setDocSource")) {
            docSource = (MDocSource)args;
        } else if (message.equals("setDim")) {
            dim = ((Integer)args).intValue();
        } else if (message.equals("setLabels")) {
            labels = (String[])args;
        } else if (message.equals("setMols")) {
            molecules = (Molecule[])args;
            // An empty array keeps the previous dimension.
            if (molecules.length != 0) {
                dim = molecules[0].getDim();
            }
        } else if (message.equals("setM")) {
            // The preloaded flag is never cleared once set.
            preloaded = true;
            molecules = (Molecule[])args;
            if (molecules.length != 0) {
                dim = molecules[0].getDim();
            }
        } else if (message.equals("setSize")) {
            molSize = ((Integer)args).intValue();
        } else if (message.equals("setCols")) {
            cols = ((Integer)args).intValue();
        } else if (message.equals("setVisibleRows")) {
            visibleRows = ((Integer)args).intValue();
        } else if (message.equals("createViewPanel")) {
            return buildViewPanel();
        }
        return null;
    }

    /**
     * @see beldetia.marvin.io.MDocSource
     */
    private static class MolsSource extends MDocSource {
        int index = 0;
        MDocument[] docs = null;
        String[] labels = null;

        MolsSource(Molecule[] mols,String[] _labels) {
            labels = _labels;
            docs = new MDocument[mols.length];
            for (int i = 0; i < docs.length; i++) {
                // A molecule's own document is reused if it has one.
                MDocument doc = mols[i].getDocument();
                if (doc == null) {
                    doc = new MDocument(mols[i]);
                }
                docs[i] = doc;
            }
        }

        public MDocument nextDoc() throws IOException {
            return index < docs.length ? docs[index++] : null;
        }
        public String getDocLabel(int i,MDocument doc) {
            return labels != null && i >= 0 && i < labels.length ? labels[i] : super.getDocLabel(i,doc);
        }
        public boolean skipRecord() throws IOException {
            if (index < docs.length) {
                index++;
            }
            // Returns whether a record remains after the skip.
            return index < docs.length;
        }
        public boolean isRewindable() { return false; }

        public void seekRecord(int index, MProgressMonitor mpm) throws EOFException, IOException {
            this.index = index;
        }
        protected void seekVisitedRecord(int i) throws IOException { }

        public boolean isEndReached() {
            return index >= docs.length;
        }
        public int getRecordCount() {
            // Counts records read so far, not the total.
            return index;
        }
        public int getRecordCountMax() {
            return docs.length;
        }
        public int estimateNumRecords() {
            return docs.length;
        }
    }
}
