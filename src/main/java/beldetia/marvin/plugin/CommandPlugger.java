package beldetia.marvin.plugin;

import beldetia.marvin.util.text.LocaleUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Registry of commands and folders of pluggers. It's serializable.
 */
public class CommandPlugger implements Serializable {

	private static final long serialVersionUID = 2693596825215818164L;

	/**
	 * All fields are transient and are written explicitly by writeState. The command vectors are
	 * parallel and indexed by registration order, and so are the folder vectors.
	 */
	private transient String bundleName;
	private transient Vector commandNames;
	private transient Vector moduleNames;
	private transient Vector commandFolders;
	private transient Vector commandLabels;
	private transient Vector commandIcons;
	private transient Vector commandPluggerClasses;
	private transient Vector folderNames;
	private transient Vector folderLabels;
	private transient Vector folderPluggerClasses;
	
	public CommandPlugger() {
		clear();
	}
	
	public void init(String bundleName) {
		this.bundleName = bundleName;
	}

	/**
	 * Clears all registered commands and folders.
	 */
	protected final void clear() {
		folderNames = new Vector();
		folderLabels = new Vector();
		folderPluggerClasses = new Vector();
		commandNames = new Vector();
		moduleNames = new Vector();
		commandFolders = new Vector();
		commandLabels = new Vector();
		commandIcons = new Vector();
		commandPluggerClasses = new Vector();
	}


	/**
	 * Registers a new command. Registered commands are stored in the order
	 * of their registration. One cannot add the same command twice.
	 *
	 * @param command the name of the command.
	 * @param moduleName module name of the command.
	 * @param commandIcon icon of the command. Can be null.
	 * @param folder folder of the command. Can be empty if no folder is assigned.
	 * @param pluggerClass command may find it's help file location and 
	 * any other per plugger info somewhere near the class. That is where
	 * this parameter is needed.
	 */	
	protected final void addCommand(String command, String moduleName, Object commandIcon, String folder, Class pluggerClass) {
		if (commandNames.contains(command)) {
			throw new IllegalArgumentException("Command \"" + command + "\" already added");
		}
		// A folder string of length 0 or 1 counts as no folder and is stored as "".
		if(folder.length() > 1 && !folderNames.contains(folder)) {
			throw new IllegalArgumentException("Cannot add command to unknown folder \"" + folder + "\"");
		}
		// The label is the bundle value stored under the command name, found relative to the
		// plugger class. It is looked up before anything is stored, so a missing key registers
		// nothing.
		ResourceBundle commandsRC = getResourceBundle(pluggerClass.getName(), bundleName);
		String label = commandsRC.getString(command);
		commandFolders.addElement(folder.length() > 1 ? folder : "");
		commandNames.addElement(command);
		moduleNames.addElement(moduleName);
		commandLabels.addElement(label);
		// A null icon is stored as Boolean.FALSE, and getCommandIcon turns it back into null.
		commandIcons.addElement(commandIcon != null ? commandIcon : Boolean.FALSE);
		commandPluggerClasses.addElement(pluggerClass);
	}
	
	/**
	 * Registers a new folder. Registered folders are stored in the order
	 * of their registration. Adding the same folder twice has no effect. One cannot
	 * add subfolders without adding their parent folder before that.
	 *
	 * @param folder the name of the folder. Hierarchy is decoded as
	 * concatenation of folder names, using the first character as a folder
	 * separator.
	 * @param pluggerClass folder may find it's help file location and 
	 * any other per plugger info somewhere near the class. That is where
	 * this parameter is needed.
	 *
	 * @throws IllegalArgumentException if a parent folder is not registered
	 */	
	protected final void addFolder(String folder, Class pluggerClass) throws IllegalArgumentException {
		// The first character is the separator. For "/a/b", at index 2 the parent "/a" must
		// already be registered. An empty string throws StringIndexOutOfBoundsException here.
		char separator = folder.charAt(0);
		for(int i = 1; i < folder.length(); i++) {
			if(folder.charAt(i) == separator) {
				String parent = folder.substring(0, i);
				if(!folderNames.contains(parent)) {
					throw new IllegalArgumentException("Cannot add unnamed folder \"" + folder + "\"");
				}
			}
		}
		// A duplicate folder is ignored, so its first plugger class and label remain.
		if (!folderNames.contains(folder)) {
			ResourceBundle foldersRC = getResourceBundle(pluggerClass.getName(), bundleName);
			folderLabels.addElement(foldersRC.getString(folder));
			folderNames.addElement(folder);
			folderPluggerClasses.addElement(pluggerClass);
		}
	}
	
	/**
	 * Returns number of commands.
	 */	
	public final int getCommandCount() {
		return commandNames.size();
	}

	/**
	 * Returns the name of the i-th command.
	 */
	public final String getCommand(int commandIndex) {
		return (String)commandNames.elementAt(commandIndex);
	}

	/**
	 * Returns the label of the i-th command.
	 */
	public final String getCommandLabel(int commandIndex) {
		return (String)commandLabels.elementAt(commandIndex);
	}

	/**
	 * Returns the icon of the i-th command.
	 */
	public final Object getCommandIcon(int commandIndex) {
		Object icon = commandIcons.elementAt(commandIndex);
		return icon instanceof Boolean ? null : icon;
	}

	/**
	 * Returns the folder of a command.
	 */
	public final String getCommandFolder(String command) {
		int index = commandNames.indexOf(command);
		// Returns null for an unknown command, "" for a command with no folder.
		return index >= 0 ? (String) commandFolders.elementAt(index) : null;
	}
	
	/**
	 * Returns plugger class for commands.
	 */
	public final Class getCommandPluggerClass(int commandIndex) {
		return (Class)commandPluggerClasses.elementAt(commandIndex);
	}

	/**
	 * Returns number of folders.
	 */	
	public final int getFolderCount() {
		return folderNames.size();
	}
	
	/**
	 * Returns the name of the i-th folder.
	 */
	public final String getFolderName(int folderIndex) {
		return (String)folderNames.elementAt(folderIndex);
	}
	
	/**
	 * Returns the label of the i-th folder.
	 */
	public final String getFolderLabel(int folderIndex) {
		return (String)folderLabels.elementAt(folderIndex);
	}
	
	/**
	 * Returns the label of the named folder.
	 */
	public final String getFolderLabel(String folderName) {
		int index = folderNames.indexOf(folderName);
		return index >= 0 ? getFolderLabel(index) : null;
	}
	
	/**
	 * Returns plugger class for folder.
	 */
	public final Class getFolderPluggerClass(int folderIndex) {
		return (Class)folderPluggerClasses.elementAt(folderIndex);
	}

	public final ResourceBundle getFolderPluggerRC(int folderIndex) {
		return getResourceBundle(getFolderPluggerClass(folderIndex).getName(), bundleName);
	}

	public final ResourceBundle getFolderPluggerRC(String folderName) {
		int index = folderNames.indexOf(folderName);
		return index >= 0 ? getFolderPluggerRC(index) : null;
	}

	public final ResourceBundle getCommandPluggerRC(int commandIndex) {
		return getResourceBundle(getCommandPluggerClass(commandIndex).getName(), bundleName);
	}

	/**
	 * Returns the module name of the given command.
	 */
	public final String getModuleName(String command) {
		int index = commandNames.indexOf(command);
		return index >= 0 ? (String) moduleNames.elementAt(index) : null;
	}
	
	/**
	 * Returns the resource bundle belonging to a plugger class.
	 * @param className name of the main class of plugger
	 * @param bundleName name of the resource bundle
	 */	
	public static ResourceBundle getResourceBundle(String className, String bundleName) {
		return LocaleUtil.getResourceBundle(className, bundleName);
	}


	/*
	 * Serialization code
	 */
	 
	 /*
	  * The version number to save as a leading byte in serialized objects.
	  */
	 private static final byte CURRENT_VERSION = 0;


	/**
	 * This method writes a <code>Vector</code> to the given
	 * <code>ObjectOutputStream</code>.
	 */
	private static void writeVector(Vector v, ObjectOutputStream out)
										throws IOException {
		out.writeInt(v.size());
		for(int i = 0; i < v.size(); i++) {
			out.writeObject(v.elementAt(i));
		}
	}

	/**
	 * This method reads a <code>Vector</code> from the given
	 * <code>ObjectInputStream</code>.
	 */
	private static Vector readVector(ObjectInputStream in)
										throws IOException, ClassNotFoundException {
			// The count comes from the stream; zero or a negative count gives an empty vector.
			int cnt = in.readInt();
			Vector v = new Vector();
			for(int i = 0; i < cnt; i++) {
				v.addElement(in.readObject());
			}
			return v;
	}

	/**
	 * The <code>writeState</code> method writes the current state of the
	 * CommandPlugger to a <code>ObjectOutputStream</code>.
	 * @param out the output stream to write the state of the CommandPlugger
	 * @see #readState(ObjectInputStream)
	 */
	private void writeState(ObjectOutputStream out) throws IOException {
		// The version byte comes first; readState rejects any version above CURRENT_VERSION.
		out.writeByte(CURRENT_VERSION);
		// Bit 0x01 marks that bundleName follows; a null bundleName is simply omitted.
		int options =
				(bundleName != null ? 0x01 : 0);
		out.writeInt(options);
		if((options & 0x01) != 0) {
			out.writeObject(bundleName);
		}
		// The vectors must be written in exactly the order readState reads them.
		writeVector(folderNames,out);
		writeVector(folderLabels,out);
		writeVector(folderPluggerClasses,out);
		writeVector(commandNames,out);
		writeVector(commandLabels,out);
		writeVector(commandIcons,out);
		writeVector(commandPluggerClasses,out);
		writeVector(commandFolders,out);
		writeVector(moduleNames,out);
	}

	/**
	 * The <code>readState</code> method reads the next state of the
	 * CommandPlugger from a <code>ObjectInputStream</code>.
	 * @param in the input stream to read the next state of the
	 * CommandPlugger
	 * @see #writeState(ObjectOutputStream)
	 */
	private void readState(ObjectInputStream in) throws ClassNotFoundException, IOException {
		byte futureVersionNumber = in.readByte();
		if(futureVersionNumber > CURRENT_VERSION) {
			throw new IOException("Cannot deserialize plugger with future version (" + futureVersionNumber + ")");
		}
		int options = in.readInt();
		if((options & 0x01) != 0) {
			// If the bit is clear, bundleName keeps whatever value it already had.
			bundleName = (String) in.readObject();
		}
		// The read order must match writeState field by field, or the vectors swap contents.
		folderNames = readVector(in);
		folderLabels = readVector(in);
		folderPluggerClasses = readVector(in);
		commandNames = readVector(in);
		commandLabels = readVector(in);
		commandIcons = readVector(in);
		commandPluggerClasses = readVector(in);
		commandFolders = readVector(in);
		moduleNames = readVector(in);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeState(out);
	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		readState(in);
	}

}
