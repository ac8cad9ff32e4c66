/*
 * Checks that CommandPlugger registers folders and commands, takes their labels from the named
 * label resource and keeps them through Java serialization. The Plugger subclass exposes the
 * protected registration calls; its constructor sets up two nested folders and one command. The
 * tests either read that setup back or try to extend it with invalid folders.
 */
package beldetia.marvin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class CommandPluggerTest {

    public static class Plugger extends CommandPlugger {
        Plugger() {
            init("PluggerLabels");
            // The parent folder is added first, since a sub-folder without its parent is refused.
            addFolder("/tools", Plugger.class);
            addFolder("/tools/calc", Plugger.class);
            addCommand("charge", "ChargeModule", null, "/tools/calc", Plugger.class);
        }

        void add(String command, String folder) {
            addCommand(command, "Module", null, folder, Plugger.class);
        }

        void addFolder(String folder) {
            addFolder(folder, Plugger.class);
        }
    }

    @Test
    public void registersWithLabelsAndSurvivesSerialization() throws Exception {
        Plugger plugger = new Plugger();
        assertEquals("Calculations", plugger.getFolderLabel("/tools/calc"));
        assertEquals("Charge", plugger.getCommandLabel(0));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(plugger);
        // The deserialized copy is checked item by item: folders, labels, the command, its module
        // name and the null icon passed at registration.
        CommandPlugger read = (CommandPlugger) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(2, read.getFolderCount());
        assertEquals("/tools", read.getFolderName(0));
        assertEquals("Tools", read.getFolderLabel(0));
        assertEquals("charge", read.getCommand(0));
        assertEquals("Charge", read.getCommandLabel(0));
        assertEquals("/tools/calc", read.getCommandFolder("charge"));
        assertEquals("ChargeModule", read.getModuleName("charge"));
        assertNull(read.getCommandIcon(0));
        assertEquals("Calculations", read.getFolderPluggerRC("/tools/calc").getString("/tools/calc"));
    }

    @Test
    public void refusesUnknownFolders() {
        Plugger plugger = new Plugger();
        try {
            plugger.add("other", "/unknown");
            fail("command in an unknown folder");
        } catch (IllegalArgumentException e) {
        }
        try {
            plugger.addFolder("/missing/sub");
            fail("sub-folder without its parent");
        } catch (IllegalArgumentException e) {
        }
        // The refused calls leave only the one command and two folders from the constructor.
        assertEquals(1, plugger.getCommandCount());
        assertEquals(2, plugger.getFolderCount());
    }
}
