package beldetia.marvin.plugin;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.plugin.gui.ParameterPanelCreator;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.util.DotfileUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * A factory class capable of loading new set of report-plugins, instantiating
 * plugins by key, storing and maintaining relations between keys and plugins.
 * Supports preloading of plugins the first time they are being created by a key
 * and storing the plugin used for a key.
 */

public class PluginFactory
{
	/**
	 * The default name of the configuration file, which stores the report-plugin list
	 * for display in the Report menu and defines the Plugin instances through which
	 * the report-plugins are accessed.
	 */
	public static final String DEFAULT_CONFIG_FILE = "plugins.properties";
	
	/** A plugin configuration key. If this key is set, the Plugin which implements this report-plugin will be preloaded. */
	public static final String PRELOAD = "PRELOAD";
	/** A plugin configuration key. If this key is set, the plugin does not have parameters. */
	public static final String NOPARAMS = "NOPARAMS";
	
	private static ParameterPanelCreator	panelCreator = null;
	
	private Component	parentComponent = null;
    private ActionListener	okListener = null;
    private PluginRecord[]	records = null;
    
  
	public PluginFactory()
    {
    }

	/**
	 * Sets an "OK" button listener. This listener will be used for all panels.
	 * Used to validate the parameters in the input panel.
	 */
    public void setOKActionListener(ActionListener listener)
    {
		okListener = listener;
    }  
 
	/**
	 * Sets a component to which all panels used in the report are
	 * relative to and which serves as a "parent component" of the
	 * panels. This is used to set the same parent component to all
	 * panels (the first time they are being created by key).
	 * 
	 * @see PluginFactory.getParameterPanel
	 * @see PluginFactory.getOptionsPane
	 */
	public void setParentComponent(Component parent)
	{
		parentComponent = parent;
	}
	
	/**
	 * Creates a default parameter panel for the report if an XML file is available in the
	 * classpath that can be parsed by a ParameterPanelCreator behind the <I>className</I>
	 * with a ".xml" extension.
	 * 
	 * @param className The report class name which is asked for the parameter panel.
	 * @param parent The parent containing the parameter panel.
	 */
	public static ParameterPanelHandler createDefaultParameterPanel(String className, Component parent)
		throws PluginException
	{
		return createDefaultParameterPanel(PluginFactory.class, className, parent);
	}
	
	public static ParameterPanelHandler createDefaultParameterPanel(Class resourceLoader, String className, Component parent)
		throws PluginException
	{
		ParameterPanelHandler	parameterPanel = null;
		// The simple class name drives the lookup; "a.b.Foo" reads "/xjars/FooParameters.xml" and
		// the dotfile "FooParameters.properties".
		String	xmlFileName = className.substring(className.lastIndexOf(".") + 1);
		InputStream	paramStream = Environment.getResourceAsStream(resourceLoader, "/xjars/" + xmlFileName + "Parameters.xml");
		
		if (paramStream != null)
		{
			try
			{
				// This is null in untrusted environments or when no saved settings exist.
				Properties	properties = loadDotfileProperties(xmlFileName + "Parameters.properties");
				
				// The single static creator is created lazily and shared by all factories; this is
				// not synchronized.
				if (panelCreator == null)
					panelCreator = new ParameterPanelCreator();		
				parameterPanel = panelCreator.createPanel(className, parent, new PositionedInputStream(paramStream), properties);
			}
			catch (IOException e)
			{
				throw(new PluginException("Could not read user settings.", e));
			}
		}
		
		return(parameterPanel);
	}
    
    /**
     * Loads the known report-plugins from the properties file specified in the
	 * resource DEFAULT_CONFIG_FILE.
     */
    public void load() throws PluginException
    {
		load("/xjars/" + DEFAULT_CONFIG_FILE, "plugins/" + DEFAULT_CONFIG_FILE);
    }
    
    /**
     * Loads the known report-plugins from the properties file specified
     * by the filename <I>filename</I>.
     * Properties are read in the order of their definitions in the file.
     */
    public void load(String filename, String outFilename) throws PluginException
    {
		if (outFilename != null)
		{
			ExternalFileLoader	loader = new ExternalFileLoader(outFilename);
		
			if (loader.getFileOutJar() != null)
			{
				// An external file takes precedence; the resource is read only if the external
				// file is missing or unreadable.
				InputStream	inputStream = loader.openFileOutJar();
			
				if (inputStream != null)
				{
					try
					{
						load(loadProperties(inputStream, outFilename));
						// Return here so the external properties are not merged with the resource
						// properties.
						return;
					}
					catch (IOException e)
					{
						System.err.println("Could not load properties from " + outFilename);
					}
				}
			}
		}
		
		try
		{
			load(loadProperties(filename));
		}
		catch (IOException e)
		{
			throw(new PluginException("Could not read plugin properties: " + filename, e));
		}
    }
    
    /**
     * Loads the known report-plugins from the specified properties file.
     * Properties are read in the order of their definitions in the file.
     */
    public void load(Properties props) throws PluginException
    {
		ArrayList	list = new ArrayList();
		
		// Records from earlier loads are kept, so calling load several times adds to the list.
		if (records != null)
			list.addAll(Arrays.asList(records));
		
		for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
		{
			String	key = (String)e.nextElement();
			
			String	value = props.getProperty(key);			
			// The first character of each value is its field separator. An empty value has no
			// fields, so its record is refused for having neither class nor jar.
			char	separator = value.length() > 0 ? value.charAt(0) : ' ';
			String[]	fields = new String[8];
			int	i, j, n = 0, lineLen;
			
			lineLen = value.length();
			// Splits on the separator and also closes a field at the end of the value. For example
			// "|a|b||c" gives fields "a", "b", "" and "c", and the fields after them stay null.
			for (j = 1, i = 1; i <= lineLen; i++)
			{
				if (i == lineLen || value.charAt(i) == separator)
				{
					// At most eight fields are allowed; a ninth separator-delimited field fails
					// the whole load.
					if (n >= fields.length)
						throw(new PluginException("Too many fields in configuration\nline: " + key + "=" + value));
					fields[n++] = value.substring(j, i);
					j = i + 1;
				}
			}
			
			// Fields go in this order: class name, jar, menu, mnemonic, group, group mnemonic,
			// NOPARAMS flag, PRELOAD flag. Missing trailing fields are null, so equalsIgnoreCase
			// gives false and the plugin has parameters and is not preloaded.
			PluginRecord	record = new PluginRecord(key, fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], !NOPARAMS.equalsIgnoreCase(fields[6]));
			list.add(record);
			if (PRELOAD.equalsIgnoreCase(fields[7]))
			{
				try
				{
					// A preload failure is only reported, and the record stays in the list, so the
					// plugin is loaded again on first use.
					record.ensurePlugin();
				}
				catch (PluginException pe)
				{
					System.err.println("Could not preload plugin: " + record.key + " - " + fields[1]);
					System.err.println(pe);
					pe.printStackTrace();
				}
			}
		}
		records = new PluginRecord[list.size()];
		list.toArray(records);
		// Records are sorted by key before the menu names are made unique, so the numbering
		// follows key order rather than file order.
		Arrays.sort(records);
		// This rewrites keys, so after a load, keys no longer match the property names in the
		// file.
		makeMenuNamesUnique();
    }

	/**
	 * Creates unique names for the menu items of all records and uses them as keys.
	 * Increases the suffix number of subsequent menu items with same
	 * names. Sequence starts with 1
	 */
	private void makeMenuNamesUnique()
	{
		for (int i = 0; i < records.length; i++)
		{
			String	menu = records[i].menu;
			
			if (menu == null)
				continue;
			
			// The scan restarts from the first record after each rename, so a generated name is
			// also checked against every earlier name. For example, three "Charge" entries become
			// "Charge", "Charge 1" and "Charge 2".
			for (int j = 0, n = 1;;)
			{
				if (j < i)
				{
					if (menu.equals(records[j].menu))
					{
						menu = records[i].menu + " " + n;
						n++;
						j = 0;
						continue;
					}
				
					j++;
					continue;
				}
				
				// A record with a unique menu still gets its key replaced by its menu text.
				records[i].menu = menu;
				records[i].key = menu;
					
				break;
			}
		}
	}
    
    /**
     * Loads properties from the properties file specified by the parameter
     * <I>filename</I>. Uses the current class loader to load the resource.
     */
    private Properties loadProperties(String filename) throws IOException
    {
		return(loadProperties(Environment.getResourceAsStream(PluginFactory.class, filename), filename));
    }
	    
    /**
     * Loads properties from the input stream specified by the parameter
     * <I>inputStream</I>.
	 *
	 * @param inputStream An open input stream to read the properties from.
	 *
	 * @see InputStream, Properties
     */
	private Properties loadProperties(InputStream inputStream, String filename) throws IOException
	{
		Properties props = new Properties();

		// A missing stream gives empty properties, so load ends with no new records rather than an
		// error.
		if (inputStream != null)
		{
			try (InputStream in = inputStream)
			{
				props.load(new BufferedInputStream(in));
			}
		}
		else
			System.err.println("Config file not found: " + filename);
		return props;
	}

	/**
     * Loads properties from a dotfile.
     */
	private static Properties loadDotfileProperties(String filename) throws IOException
	{
		// In untrusted environments the local file system is never touched, and null is returned.
		if (Environment.UNTRUSTED)
			return(null);
		
		File file = DotfileUtil.getDotFile(filename);

		if (!file.exists())
			return(null);

		Properties props = new Properties();
		
		try (InputStream in = new BufferedInputStream(new FileInputStream(file)))
		{
			props.load(in);
		}
		return(props);
	}

	/**
	 * Calls the <CODE>saveParameterSettings</CODE> method of each report in the
	 * current marvin session. The reports may save their current parameter
	 * widget settings in external files this way. The meaning of this depends
	 * on the implementation of the particular reports.
	 */
	public synchronized void saveParameterSettings()
	{
		// Throws NullPointerException if called before any load.
		for (int i = 0; i < records.length; i++)
			records[i].saveParameterSettings();
	}
	
    /**
     * Returns the number of current plugin records.
     */
    public int getCount()
    {
		return(records != null ? records.length : 0);
    }

    /**
     * Returns the plugin string stored in the plugin record specified by
	 * the record <I>index</I>.
     */
    public String getMenu(int index)
    {
		return(records[index].menu);
    }    
    
    /**
     * Returns the key identifying the plugin in the plugin record specified by
	 * the record <I>index</I>. The key uniquely identifies the
	 * plugin in the factory.
     */
   public String getKey(int index)
    {
		return(records[index].key);
    }
    
    /**
     * Returns the plugin mnemonic stored in the plugin record specified
	 * by the record <I>index</I>.
     */
    public char getMnemonic(int index)
    {
        return(records[index].mnemonic);
    }

	/**
     * Returns the plugin group stored in the plugin record specified by
	 * the record <I>index</I>.
     */
    public String getGroup(int index)
    {
		return(records[index].group);
    }
    
    /**
     * Returns the plugin group mnemonic stored in the plugin record specified
	 * by the record <I>index</I>.
     */
    public char getGroupMnemonic(int index)
    {
        return(records[index].groupMnemonic);
    }     

    /**
     * Returns the parameter panel handler for the plugin referenced by
	 * the plugin record specified with <I>index</I>. Creates the panel the first
	 * time it is requested.
     * @see ParameterPanelHandler
     */
    public ParameterPanelHandler getParameterPanel(int index) throws PluginException
    {
		return(records[index].getParameterPanel());
    }
    
	/**
     * Returns the options pane for the plugin referenced by
	 * the plugin record specified with <I>index</I>. Creates the panel the first
	 * time it is requested.
     * @see OptionsPane
     */
    public OptionsPane getOptionsPane(int index) throws PluginException
    {
		return(records[index].getOptionsPane());
    }
    
    /**
     * Returns the plugin of the plugin record specified by <I>index</I>.
	 * Loads the plugin, if it has not yet been loaded.
     */
    public CalculatorPlugin getPlugin(int index) throws PluginException
    {
		return(records[index].getPlugin());
    }
    
      
    /**
     * Returns the plugin display for the plugin referenced by
	 * the plugin record specified with <I>index</I>. Creates the display the first
	 * time it is requested.
     */
    public CalculatorPluginDisplay getDisplay(int index) throws PluginException
    {
		return(records[index].getDisplay());
    }

	/**
     * Returns true if the plugin with <I>index</I> has any
	 * parameters. Returns true by default.
     */
    public boolean hasParameters(int index)
    {
		return(records[index].hasParams);
    }

	/**
     * Returns true if the options pane for the plugin with <I>index</I> has been
	 * loaded. Returns false otherwise.
     */
    public boolean isOptionsPaneLoaded(int index)
    {
		return(records[index].optionsPane != null);
    }
    
    /**
     * Returns the index stored in the plugin record which references
	 * the plugin specified with key <I>key</I>. Returns -1 if the plugin
	 * specified with the key is not in the list.
     */
    public int getPluginIndex(String key)
    {
		for (int i = 0; i < records.length; i++)
		{
			// Keys are the unique menu names after makeMenuNamesUnique, except for records without
			// a menu.
			if (key.equals(records[i].key))
				return(i);
		}
		return(-1);
    }
    
    /**
     * A record representing a user-added plugin.
     */
    public class PluginRecord implements Comparable
    {
		String	key = null;
        String	className = null;
		String	jarName = null;
		String	menu = null;
		String	group = null;
        char	mnemonic = ' ';
        char	groupMnemonic = ' ';
        boolean	hasParams = true;
	
        private CalculatorPlugin	plugin = null;
        private CalculatorPluginDisplay	display = null;
		private ParameterPanelHandler	parameterPanel = null;
		private OptionsPane	optionsPane = null;
        
        PluginRecord(String key, String className, String jarname, String menu, String mnem, String group, String groupMnem, boolean hasParams) throws PluginException        
        {
			if (className == null && jarname == null)
				throw(new PluginException("Neither class name nor jar is specified for plugin key: " + key));			
			this.key = key;
			// An empty class or jar name is treated as unspecified.
			this.className = className == null || className.length() > 0 ? className : null;
			this.jarName = jarname == null || jarname.length() > 0 ? jarname : null;
			this.menu = menu;
			mnemonic = mnem == null || mnem.length() == 0 ? ' ' : mnem.charAt(0);
			this.group = group;
			this.hasParams = hasParams;
			groupMnemonic = groupMnem == null || groupMnem.length() == 0 ? ' ' : groupMnem.charAt(0);
        }
		
		/**
		 * Records with null keys sort after all others.
		 */
		public int compareTo(Object obj)
		{
			if (key == null)
				return(1);
			PluginRecord	rec = (PluginRecord)obj;
			
			if (rec.key == null)
				return(-1);
			
			return(key.compareTo(rec.key));
		}
        
        /**
		 * Writes the parameter settings of this plugin to an external file.
		 */
		public synchronized void saveParameterSettings()
		{
			if (parameterPanel == null)
				return;
			
			if (Environment.UNTRUSTED)
				return;
			
			// className is needed here, and it is set because a parameter panel exists only after
			// className was resolved.
			String	xmlFileName = className.substring(className.lastIndexOf(".") + 1);

			try
			{
				OutputStream	out = DotfileUtil.create(xmlFileName + "Parameters.properties");
				// Stored parameters are collected into a new properties object, so only this
				// plugin's entries are written.
				Properties	settings = new Properties();
				
				parameterPanel.getStoredParameters(settings);
				settings.store(out, xmlFileName + " parameter settings");
				out.flush();
				out.close();
			}
			catch (IOException e)
			{
				System.err.println("Could not save plugin parameter settings for: " + xmlFileName);
				System.err.println(e);
			}
		}
		
        public synchronized ParameterPanelHandler getParameterPanel() throws PluginException
        {
			ensureParameterPanel();
			return(parameterPanel);
        }

        public synchronized OptionsPane getOptionsPane() throws PluginException
        {
			ensureOptionsPane();
			return(optionsPane);
        }
        
        public synchronized CalculatorPlugin getPlugin() throws PluginException
        {
			ensurePlugin();
			return(plugin);
        }
        
        public synchronized CalculatorPluginDisplay getDisplay() throws PluginException
        {
			ensureDisplay();
			return(display);
        }
        
		/**
		 * Loads the parameter panel of this plugin record, only if the parameter panel does
		 * not exists already. Loads the parameter panel only if the hasParameters property
		 * of this record has not be switched off by including "NOPARAMS" in the configuration
		 * file.
		 */
		private void ensureParameterPanel() throws PluginException
		{
			if (!hasParams)
				return;
			
			if (parameterPanel != null)
				return;
			
			// An existing display already owns a panel, so its panel is reused to keep the two in
			// step.
			if (display != null)
			{
				parameterPanel = display.getParameterPanel();
			}
			else
			{
				if (className == null)
					className = readPluginClass();
				parameterPanel = PluginFactory.createDefaultParameterPanel(className, parentComponent);
				// When no XML panel description exists, the panel comes from the display instead.
				if (parameterPanel == null)
				{
					ensureDisplay();
					parameterPanel = display.getParameterPanel();
				}
			}
			
			if (parameterPanel == null)
				throw(new PluginException("Could not load parameter panel for class: " + className));
		}
		
		/**
		 * Tries to create an options pane for this record, unless one already exists
		 * for the window of the parent component. If the plugin does not have parameters,
		 * this method does nothing.
		 */
		private void ensureOptionsPane() throws PluginException
		{
			if (!hasParams)
				return;
			
			// A pane owned by another window is discarded, so the pane follows the current parent
			// component's window.
			if (optionsPane != null)
				if (optionsPane.getOwner() == SwingUtilities.getWindowAncestor(parentComponent))
					return;
				else
					optionsPane = null;
			
			// The panel must exist before the pane is built around it.
			if (parameterPanel == null)
				ensureParameterPanel();
			
			String	title = menu != null ? menu : "";
			// A dialog ancestor is preferred over a frame, so the pane stays modal-owned by the
			// nearest dialog.
			Dialog	ownerDialog = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, parentComponent);
			
			if (ownerDialog != null)
				optionsPane = new OptionsPane(ownerDialog, key, title, parameterPanel, okListener);
			else
			{
				Frame	ownerFrame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parentComponent);
				
				if (ownerFrame != null)
					optionsPane = new OptionsPane(ownerFrame, key, title, parameterPanel, okListener);
				else
					optionsPane = new OptionsPane(key, title, parameterPanel, okListener);
			}
			
			optionsPane.setLocationRelativeTo(parentComponent);
		}

		/**
		 * Tries to load the plugin class for this record, only if the plugin object does
		 * not exists already.
		 */
		private void ensurePlugin() throws PluginException
		{
			if (plugin != null)
				return;
			
			if (className == null)
				className = readPluginClass();
			plugin = CalculatorPlugin.create(className, jarName);
		}
		
		/**
		 * Tries to load and instantiate the plugin's display class for this record, only if
		 * the display class does not exists already. Also sets the plugin, parent component,
		 * title and parameter panel of the display.
		 */
		private void ensureDisplay() throws PluginException
		{
			if (display != null)
				return;
	
			ensurePlugin();
			// The display class is looked up by the naming convention "<className>Display". The
			// base display is used when no such class exists.
			Class	displayClass = plugin.loadClass(className + "Display");
	
			if (displayClass == null)
				displayClass = CalculatorPluginDisplay.class;
			try
			{
				display = (CalculatorPluginDisplay)displayClass.newInstance();
			}
			catch (InstantiationException e)
			{
				throw(new PluginException(e));
			}
			catch (IllegalAccessException e)
			{
				throw(new PluginException(e));
			}
			catch (SecurityException e)
			{
				throw(new PluginException(e));
			}
			catch (ClassCastException e)
			{
				throw(new PluginException(e));
			}
			display.setPlugin(plugin);
			display.setParent(parentComponent);
			display.setTitle(menu);
			
			// parameterPanel may still be null when the display is created from
			// ensureParameterPanel.
			display.setParameterPanel(parameterPanel);
		}
			
		/**
		 * Reads the class name of the plugin from the manifest associated to this record.
		 */
		private String readPluginClass() throws PluginException
		{
			// The class name can only come from the jar's "Plugin-Class" manifest attribute.
			if (jarName == null)
				throw(new PluginException("No class specified for plugin: " + key));
			
			String	pluginClass = CalculatorPlugin.readAttribute("Plugin-Class", jarName);
			
			if (pluginClass == null)
				throw(new PluginException("No class specified for plugin: " + key));
			
			return(pluginClass);
		}
    }
}
