package beldetia.marvin.plugin;

import beldetia.marvin.util.ExternalFileLoader;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Base class of the calculator plugins. A plugin takes an input molecule, runs
 * its calculation and answers its results by type and index.
 */
public abstract class CalculatorPlugin
{
	/**
	 * The loader the plugin was created with. It is null unless set by create; Class.forName with
	 * a null loader then searches only the bootstrap classes.
	 */
	private ClassLoader	classLoader = null;
	protected String	licenseEnvironment = "";
	protected MProgressMonitor	progressMonitor = null;
	protected Molecule	mol = null;

	/**
	 * Creates a plugin. The class is loaded from the plugin jar <I>jarName</I> found in
	 * the "xjars" folder of the program's directory, or from the class path when
	 * <I>jarName</I> is null.
	 */
	public static CalculatorPlugin create(String className, String jarName) throws PluginException
	{
		// The class loader of this class is the parent, so classes in the jar can see the plugin
		// API.
		ClassLoader	loader = CalculatorPlugin.class.getClassLoader();

		try
		{
			if (jarName != null)
				loader = new URLClassLoader(new URL[] {findJar(jarName).toURI().toURL()}, loader);
			// Initializing the class runs its static initializers here, and any failure in them
			// surfaces at this point.
			Class	pluginClass = Class.forName(className, true, loader);

			// This is checked before any instance is made, so the constructor of a class that is
			// not a plugin never runs.
			if (!CalculatorPlugin.class.isAssignableFrom(pluginClass))
				throw(new PluginException("Not a calculator plugin: " + className));
			// The class needs a public no-argument constructor. A missing one, or an exception
			// thrown by it, is reported as "Cannot create plugin".
			CalculatorPlugin	plugin = (CalculatorPlugin)pluginClass.getConstructor().newInstance();

			// The loader is kept so that loadClass also finds the other classes of the jar.
			plugin.classLoader = loader;
			return(plugin);
		}
		catch (ReflectiveOperationException e)
		{
			throw(new PluginException("Cannot create plugin: " + className, e));
		}
		catch (IOException e)
		{
			throw(new PluginException("Cannot read plugin jar: " + jarName, e));
		}
	}

	/**
	 * Returns the main attribute <I>name</I> of the manifest of the plugin jar, or null.
	 */
	public static String readAttribute(String name, String jarName) throws PluginException
	{
		// The jar is closed on every path. A jar without a manifest, or without the attribute,
		// gives null.
		try (JarFile jar = new JarFile(findJar(jarName)))
		{
			Manifest	manifest = jar.getManifest();

			return(manifest != null ? manifest.getMainAttributes().getValue(name) : null);
		}
		catch (IOException e)
		{
			throw(new PluginException("Cannot read plugin jar: " + jarName, e));
		}
	}

	private static File findJar(String jarName) throws PluginException
	{
		// The path is relative to the working directory, for example xjars/a.jar.
		File	file = new ExternalFileLoader("xjars/" + jarName).getFileOutJar();

		if (file == null)
			throw(new PluginException("Plugin jar not found: " + jarName));
		return(file);
	}

	/**
	 * Loads a class through the class loader of this plugin. Returns null if there
	 * is no such class.
	 */
	public Class loadClass(String name)
	{
		try
		{
			return(Class.forName(name, true, classLoader));
		}
		catch (ClassNotFoundException e)
		{
			return(null);
		}
	}

	public void setLicenseEnvironment(String env)
	{
		licenseEnvironment = env;
	}

	public void setProgressMonitor(MProgressMonitor pm)
	{
		progressMonitor = pm;
	}

	/**
	 * Sets the calculation parameters. Subclasses read their keys.
	 */
	public void setParameters(Properties params) throws PluginException
	{
	}

	/**
	 * Throws a PluginException if the plugin cannot take the molecule.
	 */
	public void checkMolecule(Molecule mol) throws PluginException
	{
		// Precondition: mol is not null. An empty molecule is rejected.
		if (mol.getAtomCount() == 0)
			throw(new PluginException("The molecule has no atoms."));
	}

	/**
	 * Sets the input molecule.
	 *
	 * @param mol the molecule
	 * @param clone whether to keep a copy instead of the molecule itself
	 * @param hydrogenize whether to add explicit hydrogens
	 */
	public void setMolecule(Molecule mol, boolean clone, boolean hydrogenize) throws PluginException
	{
		// Without clone, hydrogenize changes the caller's molecule.
		this.mol = clone ? mol.cloneMolecule() : mol;
		if (hydrogenize)
			this.mol.hydrogenize(true);
	}

	/**
	 * Runs the calculation. Returns true if there is a result to store.
	 */
	public abstract boolean run() throws PluginException;

	/**
	 * Returns true if the last run left no error message.
	 */
	public boolean isOK()
	{
		// Subclasses report failure through getErrorMessage. The default "" always counts as OK.
		return(getErrorMessage().length() == 0);
	}

	public boolean handlesMultiFragmentMolecules()
	{
		return(false);
	}

	public Molecule getResultMolecule() throws PluginException
	{
		return(null);
	}

	/**
	 * Returns the result structures. This plugin has none.
	 */
	public PluginMDocSource getResultSource() throws PluginException
	{
		// Only plugins that override this method have result structures. Callers must not call it
		// on the others.
		throw(new PluginException("The plugin has no result structures."));
	}

	public Object[] getResultTypes() throws PluginException
	{
		return(new Object[0]);
	}

	/**
	 * Returns the domain of a result type: 1 for atomic results, 0 otherwise.
	 */
	public int getResultDomain(Object type) throws PluginException
	{
		return(0);
	}

	/**
	 * Returns the result of the given type, for the given atom index in the atomic domain.
	 */
	public Object getResult(Object type, int index) throws PluginException
	{
		return(null);
	}

	public String getErrorMessage()
	{
		return("");
	}

	public String getWarningMessage()
	{
		return("");
	}

	public String getRemark() throws PluginException
	{
		return(null);
	}

	/**
	 * Returns the pH the results belong to, or NaN.
	 */
	public double getpH()
	{
		return(Double.NaN);
	}

	/**
	 * Returns the text shown for the result property <I>key</I>, or null to hide it.
	 */
	public String getTypeString(String key)
	{
		return(null);
	}

	public int getDoublePrecision()
	{
		return(2);
	}

	public int getInputMolDim()
	{
		// setMolecule must be called first, since mol is null until then.
		return(mol.getDim());
	}

	/**
	 * Formats a number with <CODE>getDoublePrecision()</CODE> decimals.
	 */
	public String format(double x)
	{
		return(format(x, getDoublePrecision()));
	}

	/**
	 * Formats a number with <I>decimals</I> decimals and '.' as the decimal point.
	 */
	public String format(double x, int decimals)
	{
		// Locale.US keeps '.' as the decimal point in any default locale. For example, (180.157,
		// 2) gives "180.16". A negative decimals value makes the format string invalid.
		return(String.format(Locale.US, "%." + decimals + "f", x));
	}
}
