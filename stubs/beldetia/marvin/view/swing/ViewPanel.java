/*
 * Stand-in for the host program's structure grid renderer (not the original): it draws no
 * structures. Each cell shows its structure as SMILES with the cell's text and label; a
 * click selects a cell.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ViewPanel extends MolPanel {

    private Cell[] cells = new Cell[0];
    private int selected = -1;
    private int borderWidth = 0;
    private Color molbg = Color.white;

    public ViewPanel(Component parent, int dim, Properties params) {
        setLayout(new GridLayout(1, 1));
    }

    /**
     * Sets the view properties (keys are case-insensitive) and lays out rows x cols cells,
     * each sized by the "M" part of the "param" property.
     */
    public void setProperties(Properties properties) {
        Properties props = new Properties();
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            props.put(((String) entry.getKey()).toLowerCase(), entry.getValue());
        }
        int rows = Integer.parseInt(props.getProperty("rows", "1"));
        int cols = Integer.parseInt(props.getProperty("cols", "1"));
        String param = props.getProperty("param", ":M:200:200");
        int size = Integer.parseInt(param.substring(param.indexOf("M:") + 2).split(":")[0]);
        removeAll();
        setLayout(new GridLayout(rows, cols));
        cells = new Cell[rows * cols];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new Cell(i, size);
            add(cells[i]);
        }
        applyColors();
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        applyColors();
    }

    public void setMolbg(Color color) {
        molbg = color;
        applyColors();
    }

    public void setEditable(int editable) {
    }

    public void setDetachable(boolean detachable) {
    }

    /**
     * Sets the text of a cell, rendered as HTML when it starts with "&lt;html&gt;".
     */
    public void setT(int cell, String text) {
        cells[cell].text.setText(text.startsWith("<html>") ? text
                : "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>"));
    }

    public void setL(int cell, String label) {
        cells[cell].label.setText(label);
    }

    /**
     * Puts structures into a cell; several are the frames of an animation, of which the
     * first is shown.
     */
    public void molLoaded(Molecule[] mols, long cell) {
        Cell c = cells[(int) cell];
        c.mol = mols[0];
        c.struc.setText(mols[0].toSmiles() + (mols.length > 1 ? "  (1/" + mols.length + ")" : ""));
    }

    /**
     * Returns the structure of the selected cell, or null when no cell is selected.
     */
    public Molecule getSelectedMol() {
        return selected >= 0 ? cells[selected].mol : null;
    }

    public ViewHandler getViewHandler() {
        return new ViewHandler();
    }

    private void select(int index) {
        selected = index;
        applyColors();
    }

    private void applyColors() {
        for (int i = 0; i < cells.length; i++) {
            cells[i].setBackground(molbg);
            cells[i].setBorder(BorderFactory.createLineBorder(i == selected ? Color.blue : Color.gray,
                    i == selected ? borderWidth + 2 : borderWidth));
        }
    }

    /**
     * The view's handler, giving access to its storage.
     */
    public class ViewHandler {
        public Storage getStorage() {
            return new Storage();
        }
    }

    /**
     * The storage of the view's structures.
     */
    public class Storage {
        /**
         * Fills the cells in order from the source, as many records as there are cells,
         * each labelled by the source. This stand-in does not use i and j.
         */
        public void setDocSource(MDocSource source, int i, int j) {
            try {
                MDocument doc;
                for (int k = 0; k < cells.length && (doc = source.nextDoc()) != null; k++) {
                    molLoaded(new Molecule[] {doc.getMainMoleculeGraph()}, k);
                    String label = source.getDocLabel(k, doc);
                    if (label != null) {
                        setL(k, label);
                    }
                }
            } catch (IOException e) {
                getErrorDisplay().error("Cannot read structures", e);
            }
        }
    }

    private class Cell extends JPanel {
        Molecule mol = null;
        JLabel label = new JLabel();
        JLabel struc = new JLabel();
        JLabel text = new JLabel();

        Cell(final int index, int size) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            struc.setPreferredSize(new Dimension(size, size / 2));
            add(label);
            add(struc);
            add(text);
            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    select(index);
                }
            });
        }
    }
}
