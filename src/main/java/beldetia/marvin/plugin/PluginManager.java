/*
 * Builds a PluginFactory from the property files listed, comma-separated, in the panel's
 * "toolfiles" parameter, or from the factory's default configuration when that parameter is
 * absent, and then answers string-command callbacks. Menu-listing commands are answered directly
 * from the factory. Every other command goes to a CalculatorPluginManager that is built on first
 * use. The "init" command must come first, since it sets the factory and panel that all other
 * commands rely on.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ExternalFileLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/*
 * Loads the plugin configuration for the Tools menu and dispatches callbacks
 * to the plugin factory and the calculator plugin manager.
 */

public class PluginManager implements CallbackIface
{
	private static final String TOOLFILES = "toolfiles";
	
	private PluginFactory		factory = null;
	private CalculatorPluginManager	pluginManager = null;
	private MolPanel	molPanel = null;
	
	public PluginManager()
	{}
	
	public Object callback(String cmd, Object par)
	{
		// On success "init" returns this manager; if no plugin records were loaded, it returns
		// null.
		if (cmd.equals("init"))
			return(init((MolPanel)par) ? this : null);
		else if (cmd.equals("saveParameterSettings"))
		{
			factory.saveParameterSettings();
			return(null);
		}
		else if (cmd.equals("getCount"))
			return(new Integer(factory.getCount()));
		else if (cmd.equals("getMenu"))
			return(factory.getMenu(((Integer)par).intValue()));
		else if (cmd.equals("getKey"))
			return(factory.getKey(((Integer)par).intValue()));
		else if (cmd.equals("getMnemonic"))
			return(new Character(factory.getMnemonic(((Integer)par).intValue())));
		else if (cmd.equals("getGroup"))
			return(factory.getGroup(((Integer)par).intValue()));
		else if (cmd.equals("getGroupMnemonic"))
			return(new Character(factory.getGroupMnemonic(((Integer)par).intValue())));
	
		// Built lazily from the factory and panel set by init, then reused for every later
		// command.
		if (pluginManager == null)
			pluginManager = new CalculatorPluginManager(factory, molPanel);
		return(pluginManager.callback(cmd, par));
	}
	
	public boolean init(MolPanel mp)
	{
		molPanel = mp;
		factory = new PluginFactory();
		
		String	files = (String)mp.callback("getParameter", TOOLFILES);
		
		if (files != null)
		{
			StringTokenizer	st = new StringTokenizer(files, ",");
			
			while (st.hasMoreTokens())
			{
				String	file = st.nextToken();
				
				// Names become absolute, so "tools.properties" is looked up as
				// "/tools.properties".
				if (!file.startsWith("/"))
					file = "/" + file;
				Properties	props = loadProperties(file);
				
				if (props != null)
				{
					try
					{
						// Each load merges into the records already loaded. A file that fails is
						// reported, and the remaining files still load.
						factory.load(props);
					}
					catch (PluginException ex)
					{
						mp.getErrorDisplay().error("Could not load Tools menu from: " + file, ex);
					}
				}
			}
		}
		else
		{
			try
			{
				factory.load();
			}
			catch (PluginException ex)
			{
				mp.getErrorDisplay().error("Could not load default Tools menu from:\n/xjars/" + PluginFactory.DEFAULT_CONFIG_FILE, ex);
			}
		}
		// A factory with no records is dropped, so init returns false.
		if (factory.getCount() == 0)
			factory = null;
		
		return(factory != null);
	}
	
	/**
     * Loads properties from the properties file specified by the parameter
     * <I>filename</I>. Looks for an external file first, then for a resource.
     */
    private Properties loadProperties(String filename)
    {
		Properties props = new Properties();
		// A file found outside the jar takes precedence over the bundled resource of the same
		// name.
		InputStream	inputStream = new ExternalFileLoader(filename).openFileOutJar();
		if (inputStream == null)
			inputStream = Environment.getResourceAsStream(PluginManager.class, filename);
		if (inputStream == null)
		{
			System.err.println("Config file not found: " + filename);
			return null;
		}

		try (InputStream in = inputStream)
		{
			props.load(new BufferedInputStream(in));
		}
		catch (IOException ex)
		{
			molPanel.getErrorDisplay().error("Could not load config file: " + filename, ex);
			return null;
		}

		return props;
    }
}
