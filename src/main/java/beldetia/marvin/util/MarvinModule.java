package beldetia.marvin.util;

import beldetia.marvin.common.swing.MolPanel;

/**
 * Loads the optional modules of the program by name. A name such as
 * "view.swing.MolsView" stands for the class
 * <code>beldetia.marvin.view.swing.modules.MolsView</code>.
 */
public class MarvinModule
{
	/**
	 * Creates a module with its no-argument constructor.
	 *
	 * @param name the module name
	 * @param panel the panel the module is loaded for
	 */
	public static Object load(String name, MolPanel panel)
	{
		return(load(name, new Class[0], new Object[0], panel));
	}

	/**
	 * Creates a module with the constructor taking the given types.
	 *
	 * @param name the module name
	 * @param types the constructor's parameter types
	 * @param args the constructor's arguments
	 * @param panel the panel the module is loaded for
	 * @throws IllegalArgumentException if the module cannot be created
	 */
	public static Object load(String name, Class[] types, Object[] args, MolPanel panel)
	{
		int	dot = name.lastIndexOf('.');
		// substring(dot) keeps the dot: "view.swing.MolsView" becomes "view.swing." + "modules" +
		// ".MolsView". The name must contain a dot, since substring(-1) throws.
		String	className = "beldetia.marvin." + name.substring(0, dot + 1) + "modules" + name.substring(dot);

		try
		{
			// An exception thrown by the constructor is also reported as IllegalArgumentException.
			return(Class.forName(className).getConstructor(types).newInstance(args));
		}
		catch (ReflectiveOperationException e)
		{
			throw(new IllegalArgumentException("Cannot load module: " + name, e));
		}
	}
}
