/*
 * Dialog set up through named callback messages that store the parent panel, title, cell size,
 * select-button label, source cell and view panel. The "build" message then assembles the window
 * from those stored values, so they must be sent before it; build reads the view panel's preferred
 * size, so a view panel has to be set by then. The parent is used only when the select button is
 * pressed: the selected molecule is loaded into it at the source cell and the window is disposed.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 *  Window showing a view panel of molecules, with an optional button that puts the
 *  selected molecule back into the parent panel.
 */
public class MolsFrame extends JDialog implements CallbackIface {
    /**
     * Receives the chosen molecule; read only by the select action.
     */
    private MolPanel parent = null;
    private ViewPanel viewPanel = null;
    /**
     * When still null at build time, no select button is made.
     */
    private String selectLabel = null;
    /**
     * Caps the viewport at two cells high: the default 200 gives at most 400 pixels.
     */
    private int cellSize = 200;
    /**
     * Passed as the index argument of molLoaded when a molecule is selected.
     */
    private int sourceCell = 0;

    public MolsFrame(Dialog owner) {
        super(owner);
    }

    public MolsFrame(Frame owner) {
        super(owner);
    }

    /**
     * Builds the window: the view panel in a scroll pane, showing at most two rows of
     * cells, above the Select (when set) and Close buttons.
     */
    private void build() {
        JScrollPane scrollPane = new JScrollPane(viewPanel);
        Dimension size = viewPanel.getPreferredSize();
        // The width stays at the panel's preferred width; for example, a preferred height of 650
        // with cells of 200 gives a viewport 400 high, and the rest scrolls.
        scrollPane.getViewport().setPreferredSize(new Dimension(size.width, Math.min(size.height, 2 * cellSize)));
        JPanel buttons = new JPanel();
        if (selectLabel != null) {
            JButton select = new JButton(selectLabel);
            select.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Molecule mol = viewPanel.getSelectedMol();
                    // Nothing happens until a cell is selected.
                    if (mol != null) {
                        parent.molLoaded(new Molecule[] {mol}, sourceCell);
                        dispose();
                    }
                }
            });
            buttons.add(select);
        }
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Closing leaves the parent panel untouched.
                dispose();
            }
        });
        buttons.add(close);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /* Callback interface */

    /**
     * @see beldetia.marvin.util.CallbackIface
     */
    public Object callback(String message, Object args) {
        // Unknown messages are ignored, and every message answers null; the setter messages only
        // store values until "build".
        if (message.equals("setParent")) {
            parent = (MolPanel)args;
        } else if (message.equals("setTitle")) {
            setTitle((String)args);
        } else if (message.equals("setSize")) {
            // The argument must be an Integer, or the cast throws.
            cellSize = ((Integer)args).intValue();
        } else if (message.equals("setSelectButton")) {
            selectLabel = (String)args;
        } else if (message.equals("setSourceCell")) {
            sourceCell = ((Integer)args).intValue();
        } else if (message.equals("setViewPanel")) {
            viewPanel = (ViewPanel)args;
        } else if (message.equals("build")) {
            build();
        }
        return null;
    }
}
