/*
 * Replacement for a utility library of the maker (not the original): files in the user's
 * settings folder ".beldetia" under the "user.home" directory.
 */
package beldetia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DotfileUtil {

    /**
     * Returns the named file in the settings folder; it may not exist.
     */
    public static File getDotFile(String name) {
        return new File(new File(System.getProperty("user.home"), ".beldetia"), name);
    }

    /**
     * Creates or overwrites the named file in the settings folder, creating the folder
     * if needed.
     */
    public static OutputStream create(String name) throws IOException {
        File file = getDotFile(name);
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }
}
