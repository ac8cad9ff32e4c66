/*
 * Collects the result molecules of a calculator plugin and builds a Swing component that displays
 * them. The component is either a grid of molecule cells or, when the "mspace" parameter is on, a
 * MarvinSpace dialog loaded by reflection. store appends the plugin's current result molecule to
 * resultMolList and, in MarvinSpace mode, a list of per-atom values to resultValues; pop and clear
 * undo this, and getResultComponent turns the collected lists into the panel. The parent, title,
 * cell index and reaction arrow are kept in fields and must be set before display. The parameter
 * panel is created on first request, and its enclosing window owns the result views and molecule
 * frames.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.NameConverter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

public class CalculatorPluginDisplay {

  /**
   * Pixel size written into the cell param string as both width and height; used for every cell
   * that createViewPanel lays out.
   */
  protected static final int CELLSIZE = 380;

  /**
   * Decoration types used by createViewPanel: NONE shows molecules only, LABEL fills the label
   * field through setL, and TEXT and HTML fill the text field through setT, HTML after superscript
   * conversion.
   */
  protected static final int NONE = 0;
  protected static final int LABEL = 1;
  protected static final int TEXT = 2;
  protected static final int HTML = 3;

  /**
   * Separators and line width passed to StringUtil.convertToMultiLine when getPropertyText wraps
   * long property values.
   */
  protected static final String WORD_SEPARATORS = "- ";
  protected static final int MAX_LINE_LENGTH = 50;

  private CalculatorPlugin plugin = null;
  protected Component parent = null;
  protected String title = null;
  protected int icell = 0;
  /**
   * Set from the "mspace" parameter and cleared when the Java version check fails or
   * createSpacePanel cannot load its classes; it also decides whether store collects per-atom
   * values.
   */
  protected boolean displayInMarvinSpace = false;
  private ParameterPanelHandler parameterPanel = null;
  /**
   * Both lists are allocated together in store on the first non-null result molecule, and entries
   * at the same index belong to the same molecule.
   */
  protected ArrayList resultMolList = null;
  protected ArrayList resultValues = null;
  /**
   * When set, createViewPanel fuses the molecules into one reaction drawn with this arrow; pop and
   * clear reset it to null.
   */
  protected DPoint3[] reactionArrow = null;


  public synchronized void setPlugin(CalculatorPlugin plugin){
    this.plugin = plugin;
  }

  protected final CalculatorPlugin getPlugin(){
    return plugin;
  }

  public final synchronized void setParent(Component parent){
    this.parent = parent;
  }

  final synchronized Component getParentComponent(){
    return parent;
  }

  public final synchronized void setCellIndex(int cellIndex){
    icell = cellIndex;
  }


  /**
   * Only the "mspace" key is read, and Boolean.valueOf treats any value other than "true"
   * (ignoring case) as false.
   */
  public void setParameters(Properties props){
    if (props.get("mspace") != null){
      displayInMarvinSpace = Boolean.valueOf((String)props.get("mspace"));
      if (displayInMarvinSpace){
        String version = System.getProperty("java.version");
        // Prefix test on java.version: "1.4.1_02" turns the flag off and shows the error dialog,
        // while "1.4.2" or "1.5.0" keeps it on.
        displayInMarvinSpace = !version.startsWith("1.4.1") && !version.startsWith("1.4.0")
            && !version.startsWith("1.3") && !version.startsWith("1.2")
            && !version.startsWith("1.1") && !version.startsWith("1.0");
        if (!displayInMarvinSpace){
          JOptionPane.showMessageDialog(parent, "MarvinSpace requires Java 1.4.2 or later.", "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }

  public synchronized void setTitle(String title){
    this.title = title;
  }

  public String getTitle(){
    return title;
  }

  public void setReactionArrow(DPoint3[] reactionArrow){
    this.reactionArrow = reactionArrow;
  }


  /**
   * Always returns null here, whatever parent is passed.
   */
  public MProgressMonitor getProgressMonitor(Component parent){
    return null;
  }


  /**
   * Lazy creation under the instance lock, so concurrent callers receive the same handler; if
   * createParameterPanel throws, the field stays null and the next call tries again.
   */
  public final synchronized ParameterPanelHandler getParameterPanel() throws PluginException{
    if (parameterPanel == null){
      parameterPanel = createParameterPanel();
    }
    return parameterPanel;
  }


  /**
   * Replaces the cached handler directly, so later getParameterPanel calls return it without
   * creating a default one.
   */
  void setParameterPanel(ParameterPanelHandler handler){
    parameterPanel = handler;
  }


	/**
	 * Creates the default parameter panel for the plugin.
	 */
	protected ParameterPanelHandler createParameterPanel() throws PluginException {
		return PluginFactory.createDefaultParameterPanel(plugin.getClass(),(plugin.getClass()).getName(),parent);
	}


  public boolean isMultipleDisplay(){
    return true;
  }


  /**
   * Removes the newest entry from each list, mirroring one store call; a list that is unallocated
   * or already empty is skipped.
   */
  public void pop(){
    if (resultMolList != null && resultMolList.size() > 0){
      resultMolList.remove(resultMolList.size()-1);
    }
    if (resultValues != null && resultValues.size() > 0){
      resultValues.remove(resultValues.size()-1);
    }
    reactionArrow = null;
  }

  /**
   * Empties the lists but keeps the list objects, so the next store call reuses them.
   */
  public void clear(){
    if (resultMolList != null){
      resultMolList.clear();
    }
    if (resultValues != null){
      resultValues.clear();
    }
    reactionArrow = null;
  }



  /**
   * A null result molecule is not added. Outside MarvinSpace mode only the molecule is kept and
   * resultValues receives nothing.
   */
  public void store() throws PluginException {
    Molecule mol = plugin.getResultMolecule();
    if (mol != null){
      if (resultMolList == null){
        resultMolList = new ArrayList();
        resultValues = new ArrayList();
      }
      resultMolList.add(mol);
    }
    if (!displayInMarvinSpace){
      return;
    }
    storeResults(mol);
  }

  /**
   * Builds one Float per atom for the first result type whose domain is 1. A result that is not a
   * Number is stored as 0.
   */
  public void storeResults(Molecule mol) throws PluginException {
    Object[] resultTypes = plugin.getResultTypes();
    for ( int type = 0; type < resultTypes.length; type++ ){
      // domain 1: atomic results
      if ( plugin.getResultDomain( resultTypes[type] ) == 1 ){
        int receptNat = mol.getAtomCount();
        ArrayList values = new ArrayList();
        // With no implicit hydrogens, atom indexes in mol match the plugin's result indexes one to
        // one.
        if (mol.getImplicitHcount() == 0){
          for ( int i = 0; i < receptNat; i++ ){
            Object result = plugin.getResult( resultTypes[type], i );
            if ( result instanceof Number ){
              values.add(new Float( ((Number)result).floatValue() ) );
            } else {
              values.add(new Float( 0 ) );
            }
          }
          resultValues.add(values);
          // Returns after the first atomic result type, here and on the hydrogenized branch, so
          // any later atom-domain types are not stored and one list is added per molecule.
          return;
        } else {
          // Hydrogenizes a clone, so the stored molecule keeps its implicit hydrogens while the
          // value list gets one entry per explicit atom.
          Molecule explicit = mol.cloneMolecule();
          explicit.hydrogenize(true);
          int explicitNat = explicit.getAtomCount();
          for ( int i = 0; i < explicitNat; i++ ){
            // Atoms past the original count that are hydrogens were added by hydrogenize. Each
            // takes an equal share of the getHResult value of its parent atom, which is ligand 0;
            // for example, 0.9 on a parent atom with 3 implicit hydrogens gives 0.3 each.
            if (i >= receptNat && explicit.getAtom(i).getAtno() == 1){
              int ia = explicit.indexOf(explicit.getAtom(i).getLigand(0));
              Object result = getHResult(ia);
              if ( result instanceof Number ){
                double r = ((Number)result).doubleValue()/mol.getAtom(ia).getImplicitHcount();
                values.add(new Float(r));
                continue;
              } else {
                values.add(new Float( 0 ) );
              }
            } else {
              Object result = plugin.getResult( resultTypes[type], i );
              if ( result instanceof Number ){
                values.add(new Float( ((Number)result).floatValue() ) );
              } else {
                values.add(new Float( 0 ) );
              }
            }
          }
          resultValues.add(values);
          return;
        }
      }
    }
    // Both atomic branches return, so this is reached only when the plugin has no atomic results;
    // a placeholder empty list keeps resultValues aligned one-to-one with resultMolList.
    resultValues.add(new ArrayList());
  }


  /**
   * Reads the "implh" result for the heavy atom ia; storeResults divides this value among that
   * atom's added hydrogens.
   */
  protected Object getHResult(int ia) throws PluginException {
    return plugin.getResult("implh", ia);
  }


  /**
   * Returns null when nothing has been stored; otherwise the stored molecules are copied into an
   * array and shown either in MarvinSpace or in a view panel.
   */
  public Component getResultComponent() throws PluginException {
    if (resultMolList == null || resultMolList.isEmpty()) {
      return null;
    }
    Molecule[] molecules = new Molecule[resultMolList.size()];
    resultMolList.toArray(molecules);
    if (displayInMarvinSpace){
      return createSpacePanel(molecules);
    }
    return createViewPanel(molecules);
  }



  /**
   * Creates a view frame where molecules in viewPanel are displayed.
   * @return View frame.
   */
  protected ResultView createResultView(String title, MolPanel viewPanel) throws PluginException {
    // Walks up from the parameter panel to its enclosing window. A Dialog becomes the view's
    // owner; anything else, including null when no window is found, goes to the Frame constructor.
    Component component = getParameterPanel().getComponent();
    while (component != null && !(component instanceof Window)) {
      component = component.getParent();
    }
    ResultView view;
    if (component instanceof Dialog) {
      view = new ResultView((Dialog)component, title, viewPanel);
    }
    else {
      view = new ResultView((Frame)component, title, viewPanel);
    }
    view.setLocationRelativeTo(component);
    return view;
  }

  /**
   * Loads the molecule frame through MarvinModule, choosing the Dialog or Frame constructor to
   * match the enclosing window and passing parent cast to MolPanel. Any Throwable during loading
   * yields null.
   */
  protected CallbackIface createMolsFrame() throws PluginException {
    Component component = getParameterPanel().getComponent();
    while (component != null && !(component instanceof Window)) {
      component = component.getParent();
    }
    try {
      if (component instanceof Dialog) {
        return (CallbackIface)MarvinModule.load(
            "view.swing.MolsFrame",
            new Class[]{Dialog.class},
            new Object[]{component},
            (MolPanel)parent
        );
      }
      return (CallbackIface)MarvinModule.load(
          "view.swing.MolsFrame",
          new Class[]{Frame.class},
          new Object[]{component},
          (MolPanel)parent
      );
    }
    catch (Throwable throwable) {
      return null;
    }
  }


  /**
   * The error message takes precedence over the warning, and null is returned only when both are
   * empty. Either message is shown in a warning-type pane.
   */
  public Component getErrorComponent() throws PluginException {
    String errorMessage = plugin.getErrorMessage();
    if (errorMessage.length() == 0) {
      errorMessage = plugin.getWarningMessage();
    }
    if (errorMessage.length() == 0) {
      return null;
    }
    return new JOptionPane(errorMessage, JOptionPane.WARNING_MESSAGE);
  }

  public String getRemark() throws PluginException {
    return plugin.getRemark();
  }

  /**
   * If any molecule has properties, every molecule gets its own cell in a single column with one
   * visible row, decorated with property text. HTML is chosen when that first molecule's property
   * text contains a superscript; otherwise TEXT is used.
   */
  protected ViewPanel createViewPanel(Molecule[] molecules) throws PluginException {
    if (molecules == null || molecules.length == 0) {
      return null;
    }
    for (int i = 0; i < molecules.length; i++) {
      if (molecules[i].getPropertyCount() > 0) {
        return createViewPanel(
            molecules,
            1,
            1,
            CELLSIZE,
            NameConverter.containsSuperscript( getPropertyText(molecules[i]) ) ? HTML : TEXT
        );
      }
    }
    // Clones with documents before fusing, so the stored result molecules are not changed. All
    // molecules end up in one undecorated cell.
    Molecule mol = molecules[0].cloneMoleculeWithDocument();
    for (int i = 1; i < molecules.length; i++) {
      mol.fuse(molecules[i].cloneMoleculeWithDocument());
    }
    if (reactionArrow != null){
      RxnMolecule rxn = new RxnMolecule();
      // The reaction takes the fused molecule's dimension before the arrow is set and the molecule
      // is fused in.
      rxn.setDim(mol.getDim());
      rxn.setReactionArrow(reactionArrow);
      rxn.fuse(mol);
      mol = rxn;
    }
    return createViewPanel(new Molecule[]{mol}, 1, 1, CELLSIZE, NONE);
  }

  protected ViewPanel createViewPanel(Molecule[] molecules, int maxRows, int maxCols, int cellSize, int decorationType) {
    if (molecules == null || molecules.length == 0) {
      return null;
    }
    int dim = molecules[0].getDim();
    Color molbg = dim == 3 ? Color.black : Color.white;
    String molbgString = dim == 3 ? "#000000" : "#ffffff";
    String rendering = dim == 3 ? "ballstick" : "wireframe";
    // Rounds up the number of rows: 5 molecules with maxCols 1 give 5 rows, and with maxRows 1
    // only 1 row is visible, which selects the scrolling layouts below.
    int rows = (molecules.length + maxCols - 1) / maxCols;
    int visibleRows = Math.min(maxRows, rows);
    ViewPanel viewPanel = new ViewPanel(null, dim, null);
    Properties props = new Properties();
		props.put("rendering", rendering);
		props.put("extrabonds", "arom,wedge");
		props.put("molbg", molbgString);
		props.put("viewmolbg2d", molbgString);
		props.put("viewmolbg3d", molbgString);
    props.put("rows", "" + rows);
    props.put("cols", "" + maxCols);
    props.put("visibleCols", "" + maxCols);
    // When the plugin has a pH value, an undecorated panel is switched to LABEL so the pH can be
    // shown under each molecule.
    if (!Double.isNaN(this.plugin.getpH()) && decorationType == NONE){
      decorationType = LABEL;
    }
    String layoutString = null;
    String paramString = null;
    // The two switches differ only in layout strings: the first is used when more rows exist than
    // are visible, and only that branch sets the visibleRows property.
    if (rows > visibleRows) {
      switch (decorationType) {
        case TEXT:
          layoutString = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
          paramString = ":M:" + cellSize + ":" + cellSize + ":T:12b";
          break;
        case HTML:
          layoutString = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
          paramString = ":M:" + cellSize + ":" + cellSize + ":T:12b:0";
          break;
        case LABEL:
          layoutString = ":2:1:M:0:0:1:1:c:b:1:1:L:1:0:1:1:c:n:0:1";
          paramString = ":M:" + cellSize + ":" + cellSize + ":L:12b";
          break;
        default:
          layoutString = ":1:1:M:0:0:1:1:c:b:1:1";
          paramString = ":M:" + cellSize + ":" + cellSize;
      }
      props.put("visibleRows", "" + visibleRows);
    }
    else {
      switch (decorationType) {
        case TEXT:
          layoutString = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1";
          paramString = ":M:" + cellSize + ":" + cellSize + ":T:12b";
          break;
        case HTML:
          layoutString = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1";
          paramString = ":M:" + cellSize + ":" + cellSize + ":T:12b:0";
          break;
        case LABEL:
          layoutString = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
          paramString = ":M:" + cellSize + ":" + cellSize + ":L:12b";
          break;
        default:
          layoutString = ":1:1:M:0:0:1:1:c:b:1:1";
          paramString = ":M:" + cellSize + ":" + cellSize;
      }
    }
    props.put("layout", layoutString);
    props.put("param", paramString);
    viewPanel.setProperties(props);
    viewPanel.setBorderWidth(1);

    // LABEL cells get a grey panel background; the other types use the molecule background, which
    // is black for 3D and white for 2D.
    if (decorationType == LABEL){
      viewPanel.setBackground(new Color(0xcccccc));
    } else {
      viewPanel.setBackground(molbg);
    }
    viewPanel.setMolbg(molbg);

    viewPanel.setEditable(0);
    viewPanel.setDetachable(false);
    for (int i = 0; i < molecules.length; i++) {
      Molecule mol = molecules[i];
      if (decorationType != NONE){
        // The message is null when the molecule has no property known to the plugin and no pH is
        // set; in that case the cell keeps no text.
        String message = appendpHText(getPropertyText(mol));
        if (message != null){
          switch (decorationType) {
            case TEXT:
              viewPanel.setT(i, message);
              break;
            case HTML:
              viewPanel.setT(i, NameConverter.convertToSuperscriptedString(message));
              break;
            case LABEL:
              viewPanel.setL(i, message);
              break;
          }
        }
      }
      viewPanel.molLoaded(new Molecule[]{mol}, i);
    }
    return viewPanel;
  }


  /**
   * Only keys for which the plugin returns a type string contribute, one line each as "type =
   * value". For example, two matching keys give "A = 1\nB = 2". An empty value leaves just the
   * type, and null is returned when no key matches.
   */
  protected String getPropertyText(Molecule mol){
    String messageText = null;
    String[] propertyKeys = mol.properties().getKeys();
    String propertyKey;
    String propertyType;
    String propertyValue;
    for (int iprop = 0; iprop < propertyKeys.length; iprop++){
      propertyKey = propertyKeys[iprop];
      propertyType = plugin.getTypeString(propertyKey);
      if (propertyType != null){
        propertyValue = StringUtil.convertToMultiLine(mol.getProperty(propertyKey), WORD_SEPARATORS, MAX_LINE_LENGTH);
        messageText = (messageText == null?"":messageText + "\n") + propertyType;
        if (propertyValue.length() > 0){
          messageText += " = " +  propertyValue;
        }
      }
    }
    return messageText;
  }


  /**
   * A NaN pH returns rootText unchanged. A null root gives " pH = " plus the formatted pH;
   * otherwise the root gets an extra "\n at pH ..." line.
   */
  protected String appendpHText(String rootText){
    double pH = plugin.getpH();
    if (Double.isNaN(pH)){
      return rootText;
    }
    String pHText = plugin.format(pH);
    String messageText;
    if (rootText == null){
      messageText = " pH = " + pHText;
    } else {
      messageText = rootText + "\n at pH " + pHText;
    }
    return messageText;
  }

  /**
   * One label per value, each formatted by the plugin with 3 passed as the precision argument.
   */
  public final String[] getLabels(double[] values){
    String[] labels = new String[values.length];
    for (int i = 0; i < values.length; i++){
      labels[i] = plugin.format(values[i], 3);
    }
    return labels;
  }

  /**
   * The first character of rowHeader is the token separator, so "|pH|A" yields the headers "pH"
   * and "A". Each header is padded to the width of that column's first cell: classifications[0]
   * for the leading column, and the formatted resultValues[i][0] for column i. resultValues is
   * indexed as [column][classification].
   */
  protected final String getTableText(String rowHeader, String[] classifications, double[][] resultValues){
    StringBuffer tableText = new StringBuffer();
    StringTokenizer htok = new StringTokenizer(rowHeader, String.valueOf(rowHeader.charAt(0)));
    String rowStart;
    String headerItem;
    // Stops when either the columns or the header tokens run out, so extra tokens are ignored.
    for (int i = -1; i < resultValues.length && htok.hasMoreTokens(); i++){
      rowStart = (i < 0 ? classifications[0] : plugin.format(resultValues[i][0], 3));
      int sl = rowStart.length();
      headerItem = htok.nextToken();
      if (i >= 0){
        tableText.append('\t');
      }
      // Leading spaces or minus signs of the first cell become spaces before the header, aligning
      // it with the numbers below.
      int si = 0;
      while (si < sl &&
          (rowStart.charAt(si) == ' ' || rowStart.charAt(si) == '-')){
        tableText.append(' ');
        si++;
      }
      tableText.append(headerItem);
      int skipCount = si +  headerItem.length();
      while (skipCount < sl){
        tableText.append(' ');
        skipCount++;
      }
    }
    // One line per classification, followed by tab-separated formatted values taken from the same
    // index of every column.
    for (int i = 0; i < classifications.length; i++){
      tableText.append("\n" + classifications[i]);
      for (int j = 0; j < resultValues.length; j++){
        tableText.append("\t" + plugin.format(resultValues[j][i], 3));
      }
    }
    return new String(tableText);
  }


  /**
   * Checks that the MarvinSpace and Jogl classes are present and that the display can be
   * constructed. On any failure it clears the flag and returns an error pane instead of null.
   */
  protected Component createSpacePanel(Molecule[] molecules) throws PluginException {
    if (molecules == null || molecules.length == 0) {
      return null;
    }
    try {
      Class.forName("beldetia.marvin.space.gui.MSpace");
    } catch (ClassNotFoundException ex){
      displayInMarvinSpace = false;
      return new JOptionPane("MarvinSpace is not available", JOptionPane.ERROR_MESSAGE);
    }
    try {
      Class.forName("com.sun.opengl.impl.NativeLibLoader");
    } catch (ClassNotFoundException ex){
      displayInMarvinSpace = false;
      return new JOptionPane("Jogl is not available", JOptionPane.ERROR_MESSAGE);
    }
    CallbackIface callbackIface;
    try {
      callbackIface = (CallbackIface)Class.forName("beldetia.marvin.space.MSpacePluginDisplay").getConstructor(new Class[]{Boolean.TYPE, URL.class}).newInstance(new Object[]{Boolean.TRUE, null});
    } catch (Throwable th){
      displayInMarvinSpace = false;
      return new JOptionPane("Error opening MarvinSpace", JOptionPane.ERROR_MESSAGE);
    }
    // Data reaches the display only through named callbacks; resultValues holds one per-atom list
    // per molecule, in the same order as molecules.
    callbackIface.callback("setTitle", title);
    callbackIface.callback("setMolecules", molecules);
    callbackIface.callback("setResultValues", resultValues);
    callbackIface.callback("setPrecision", new Integer(plugin.getDoublePrecision()));
    callbackIface.callback("setPalette", "Red to Blue");

    String[] messages = new String[molecules.length];
    for (int imol = 0; imol < molecules.length; imol++){
      messages[imol] = getPropertyText(molecules[imol]);
    }
    callbackIface.callback("setPropertyTexts", messages);
    // The returned dialog is created with the parameter panel component as its argument.
    return (Component)callbackIface.callback("getMSpaceDialog", getParameterPanel().getComponent());
  }

}
