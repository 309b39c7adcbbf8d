/*
 * Checks ConfigRegistry against properties files in a temporary folder. It uses the shared
 * instance, so each test loads its own file before it reads any key.
 */
package dsic.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigRegistryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsKeysAndGivesDefaultsForAbsentOnes() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "server.ip=127.0.0.1\nserver.port=9099\nexecution.run_once=true\n".getBytes());
        ConfigRegistry config = ConfigRegistry.getInstance();
        // load replaces the whole property set, so keys from files loaded by other tests do not
        // carry over.
        config.load(file.getPath());

        assertEquals("127.0.0.1", config.getStringProp("server.ip"));
        assertEquals(9099, config.getIntProp("server.port"));
        assertTrue(config.getBooleanProp("execution.run_once"));
        // timeout.socket and monitor.logging are not in the file, so they read as null, 0 and
        // false.
        assertNull(config.getStringProp("timeout.socket"));
        assertEquals(0, config.getIntProp("timeout.socket"));
        assertFalse(config.getBooleanProp("monitor.logging"));
    }

    @Test
    public void noFileLeavesTheRegistryEmpty() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "server.port=9099\n".getBytes());
        ConfigRegistry config = ConfigRegistry.getInstance();

        config.load(file.getPath());
        // A null path, and below it a missing file, each discard the keys just loaded, so
        // server.port falls back to 0.
        config.load(null);
        assertEquals(0, config.getIntProp("server.port"));

        config.load(file.getPath());
        config.load(new File(folder.getRoot(), "missing.properties").getPath());
        assertEquals(0, config.getIntProp("server.port"));
    }
}
