package beldetia.marvin.util;

import java.io.InputStream;

/**
 * Facts about the environment the program runs in.
 */
public class Environment
{
	/**
	 * True when a security manager forbids reading the local file system, so that
	 * no settings are read from or written to it.
	 */
	public static final boolean UNTRUSTED = isUntrusted();

	private static boolean isUntrusted()
	{
		// Without a security manager the program is never untrusted. The check runs once, when the
		// class loads.
		SecurityManager	sm = System.getSecurityManager();

		try
		{
			if (sm != null)
				sm.checkRead(System.getProperty("user.dir"));
			return(false);
		}
		catch (SecurityException e)
		{
			return(true);
		}
	}

	/**
	 * Returns a resource as a stream, looked up relative to the given class, or null
	 * if there is no such resource.
	 */
	public static InputStream getResourceAsStream(Class c, String name)
	{
		// A name with a leading "/" is looked up from the root of the class path, not from the
		// class's package.
		return(c.getResourceAsStream(name));
	}
}
