package beldetia.marvin.util.text;

import java.util.ResourceBundle;

/**
 * Finds localized resources.
 */
public class LocaleUtil
{
	/**
	 * Returns the resource bundle of the given name in the package of the given class.
	 *
	 * @param className the fully qualified name of a class
	 * @param bundleName the bundle name, relative to the class's package
	 */
	public static ResourceBundle getResourceBundle(String className, String bundleName)
	{
		// The prefix keeps the dot. For example, "a.b.C" with "Res" gives "a.b.Res", and a class
		// with no package gives "Res". A missing bundle throws MissingResourceException.
		return(ResourceBundle.getBundle(className.substring(0, className.lastIndexOf('.') + 1) + bundleName));
	}
}
