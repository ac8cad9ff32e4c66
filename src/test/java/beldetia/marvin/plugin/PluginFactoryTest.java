/*
 * Tests how PluginFactory and PluginManager read plugin configuration lines, tool files, saved
 * parameter settings and plugin jars. Several tests point user.dir or user.home at a temporary
 * folder so that files written there are found. The original values are kept in fields when the
 * test instance is built and restored afterwards, together with clearing toolfiles and closing
 * windows. Configuration lines are bar-separated fields; the tests read back the menu, mnemonic,
 * group and group mnemonic, and check what happens with missing classes, non-plugin classes,
 * duplicate names and too many fields.
 */
package beldetia.marvin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.Windows;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JTextField;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Read when the test instance is built, before any test changes them.
     */
    private final String userDir = System.getProperty("user.dir");
    private final String userHome = System.getProperty("user.home");

    @After
    public void restore() {
        System.setProperty("user.dir", userDir);
        System.setProperty("user.home", userHome);
        System.clearProperty("toolfiles");
        Windows.closeAll();
    }

    private static Properties config(String... lines) {
        Properties props = new Properties();
        for (int i = 0; i < lines.length; i++) {
            // Keys k0, k1 and so on let error messages name the failing line, as with k2 below.
            props.put("k" + i, lines[i]);
        }
        return props;
    }

    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // Creates sub-folders such as plugins or .beldetia first.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    @Test
    public void loadsConfigurationLines() throws Exception {
        PluginFactory factory = new PluginFactory();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Redirects System.err to capture the preload message; the finally block restores it even
        // if loading throws.
        System.setErr(new PrintStream(err));
        try {
            // The second line uses / as its field separator and still loads. The third names a
            // missing class with PRELOAD, so preloading it fails at once, but the entry stays
            // listed.
            factory.load(config("|a.Plugin|a.jar|Alpha|A|Group|G", "/b.Plugin//Beta/B///NOPARAMS",
                    "|no.Such||Broken|X|||x|PRELOAD", "|x.C||Charge", "|x.D||Charge", "|x.E||Charge", "|||Empty", "|java.lang.String||Text"));
        } finally {
            System.setErr(stderr);
        }
        int alpha = factory.getPluginIndex("Alpha");
        assertEquals("Alpha", factory.getMenu(alpha));
        assertEquals('A', factory.getMnemonic(alpha));
        assertEquals("Group", factory.getGroup(alpha));
        assertEquals('G', factory.getGroupMnemonic(alpha));
        assertTrue(factory.hasParameters(alpha));
        assertFalse(factory.hasParameters(factory.getPluginIndex("Beta")));
        assertTrue(err.toString().contains("Could not preload plugin: k2"));
        assertTrue(factory.getPluginIndex("Broken") >= 0);
        // Repeated menu names are made distinct, so Charge 1 and Charge 2 are both found.
        assertTrue(factory.getPluginIndex("Charge 1") >= 0 && factory.getPluginIndex("Charge 2") >= 0);
        try {
            factory.getPlugin(factory.getPluginIndex("Empty"));
            fail("no class and no jar");
        } catch (PluginException e) {
            assertEquals("No class specified for plugin: Empty", e.getMessage());
        }
        try {
            factory.getPlugin(factory.getPluginIndex("Text"));
            fail("not a plugin");
        } catch (PluginException e) {
            assertEquals("Not a calculator plugin: java.lang.String", e.getMessage());
        }
        try {
            // A line with nine fields is refused with PluginException.
            factory.load(config("|1|2|3|4|5|6|7|8|9"));
            fail("nine fields");
        } catch (PluginException e) {
        }
    }

    @Test
    public void initReadsToolFilesAndReportsBadOnes() throws Exception {
        System.setProperty("user.dir", tmp.getRoot().getPath());
        write("good.properties", "A=|x.A||Alpha|A\n");
        write("bad.properties", "B=|1|2|3|4|5|6|7|8|9\n");
        // Tool files are named relative to user.dir. The missing one is skipped without an error,
        // the bad one is reported with a leading slash, and the good one supplies the single
        // plugin.
        System.setProperty("toolfiles", "good.properties,missing.properties,bad.properties");
        Windows.Host panel = new Windows.Host();
        PluginManager manager = (PluginManager) new PluginManager().callback("init", panel);

        assertEquals(new Integer(1), manager.callback("getCount", null));
        assertEquals("Alpha", manager.callback("getMenu", new Integer(0)));
        assertEquals("[Could not load Tools menu from: /bad.properties]", panel.errors.toString());

        System.setProperty("toolfiles", "missing.properties");
        // When no listed file can be read, init returns null.
        assertNull(new PluginManager().callback("init", new Windows.Host()));
    }

    @Test
    public void externalConfigurationWins() throws Exception {
        System.setProperty("user.dir", tmp.getRoot().getPath());
        // A plugins/plugins.properties file under user.dir replaces the built-in menu, so only its
        // one entry is counted.
        write("plugins/plugins.properties", "X=|x.X||External|X\n");
        PluginManager manager = (PluginManager) new PluginManager().callback("init", new Windows.Host());

        assertEquals(new Integer(1), manager.callback("getCount", null));
        assertEquals("External", manager.callback("getMenu", new Integer(0)));
    }

    @Test
    public void parameterSettingsAreRestoredAndSaved() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getPath());
        // Settings saved under user.home are read back into the options pane, and
        // saveParameterSettings writes the edited value to the same file.
        File saved = write(".beldetia/ElementalAnalyserPluginParameters.properties", "precision=4\n");
        Windows.Host panel = new Windows.Host();
        PluginManager manager = (PluginManager) new PluginManager().callback("init", panel);
        manager.callback("runPlugin", new Object[] {"Elemental Analysis", Molecule.fromSmiles("C"), new Integer(0)});

        OptionsPane pane = (OptionsPane) Windows.showing(OptionsPane.class).get(0);
        JTextField precision = (JTextField) Windows.find(pane, JTextField.class);
        assertEquals("4", precision.getText());
        precision.setText("5");
        manager.callback("saveParameterSettings", null);
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(saved)) {
            props.load(in);
        }
        assertEquals("5", props.getProperty("precision"));
    }

    @Test
    public void loadsPluginFromJar() throws Exception {
        File src = write("jarplugin/JarPlugin.java",
                "package jarplugin; public class JarPlugin extends beldetia.marvin.plugin.CalculatorPlugin {"
                + " public boolean run() { return true; } }");
        File displaySrc = write("jarplugin/JarPluginDisplay.java",
                "package jarplugin; public class JarPluginDisplay extends beldetia.marvin.plugin.CalculatorPluginDisplay {}");
        File classes = tmp.newFolder("classes");
        // Compiles against the location that holds CalculatorPlugin so that the sources can extend
        // it.
        String classPath = new File(CalculatorPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", classPath, "-d", classes.getPath(), src.getPath(), displaySrc.getPath()));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Plugin-Class in the manifest names the class, since the configuration line leaves the
        // class field empty.
        manifest.getMainAttributes().putValue("Plugin-Class", "jarplugin.JarPlugin");
        // The jar goes into xjars under the folder that later becomes user.dir, which is where the
        // factory finds demo.jar.
        new File(tmp.getRoot(), "xjars").mkdir();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(tmp.getRoot(), "xjars/demo.jar")), manifest)) {
            String[] names = {"jarplugin/JarPlugin.class", "jarplugin/JarPluginDisplay.class"};
            for (int i = 0; i < names.length; i++) {
                jar.putNextEntry(new JarEntry(names[i]));
                jar.write(Files.readAllBytes(new File(classes, names[i]).toPath()));
            }
        }
        System.setProperty("user.dir", tmp.getRoot().getPath());
        PluginFactory factory = new PluginFactory();
        factory.load(config("||demo.jar|Jar|J"));

        assertEquals("jarplugin.JarPlugin", factory.getPlugin(0).getClass().getName());
        // The display class is found in the same jar without being named in the configuration.
        assertEquals("jarplugin.JarPluginDisplay", factory.getDisplay(0).getClass().getName());
    }
}
