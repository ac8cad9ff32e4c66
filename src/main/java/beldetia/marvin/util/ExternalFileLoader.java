package beldetia.marvin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finds a file outside the program's jar, in the directory the program runs in
 * (the "user.dir" system property). A leading "/" of the name is dropped.
 */
public class ExternalFileLoader
{
	private File	file;

	public ExternalFileLoader(String name)
	{
		// "/xjars/a.jar" and "xjars/a.jar" name the same file. The directory is read at
		// construction, so a later change of it is not seen.
		file = new File(System.getProperty("user.dir"), name.startsWith("/") ? name.substring(1) : name);
	}

	/**
	 * Returns the file if it exists and can be read, null otherwise.
	 */
	public File getFileOutJar()
	{
		// A directory or an unreadable file gives null.
		return(file.isFile() && file.canRead() ? file : null);
	}

	/**
	 * Opens the file for reading. Returns null if it cannot be opened.
	 */
	public InputStream openFileOutJar()
	{
		try
		{
			// Opening can still fail after the check, for example if the file is removed. That
			// also gives null.
			return(getFileOutJar() != null ? new FileInputStream(file) : null);
		}
		catch (IOException e)
		{
			return(null);
		}
	}
}
