/*
 * Checks AppUtils. executeProcess should give the exit value and stdout with each line ended by
 * CRLF, and null output for a silent command. getConfigPath should take the value of the first
 * config= argument. The small map, date and string helpers are checked too.
 */
package dsic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AppUtilsTest {

    @Test(timeout = 20000)
    public void executeProcessGivesExitValueAndCrlfLines() throws Exception {
        // Needs a Unix shell; exit 3 shows that a non-zero exit code is returned as a value and
        // not thrown.
        ProcessResult pr = AppUtils.executeProcess(new String[] { "sh", "-c", "echo a; echo b; exit 3" });
        assertEquals(3, pr.getExitValue());
        assertEquals("a\r\nb\r\n", pr.getOutputMessage());

        assertNull(AppUtils.executeProcess(new String[] { "true" }).getOutputMessage());

        // More on the error stream than a pipe holds does not stop the child.
        pr = AppUtils.executeProcess(new String[] { "sh", "-c", "head -c 100000 /dev/zero >&2; echo done" });
        assertEquals("done\r\n", pr.getOutputMessage());
    }

    @Test
    public void configPathComesFromTheFirstConfigArgument() {
        // An earlier argument that is not config= is skipped, and a later config= is ignored.
        assertEquals("a.properties", AppUtils.getConfigPath(new String[] { "x", "config=a.properties", "config=b" }));
        assertNull(AppUtils.getConfigPath(new String[] { "x" }));
        assertNull(AppUtils.getConfigPath(new String[0]));
    }

    @Test
    public void helpers() {
        assertEquals(System.getProperty("user.dir"), AppUtils.getAppDirectory());
        assertTrue(AppUtils.getSimpleDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(AppUtils.getSimpleDate("yyyy"), AppUtils.getSimpleDate().substring(0, 4));

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("Name", 7);
        map.put("Bytes", "ab".getBytes());
        map.put("Blank", " ");

        assertEquals(7, AppUtils.toLowerCaseKeyMap(map).get("name"));
        assertEquals("7", AppUtils.toStringMap(map).get("Name"));
        Map<String, Object> empty = Collections.emptyMap();
        // An empty map comes back as the same instance, not as a new map.
        assertSame(empty, AppUtils.toLowerCaseKeyMap(empty));

        // A missing key or a null map gives an empty string, not null.
        assertEquals("", AppUtils.safeGet(map, "missing"));
        assertEquals("", AppUtils.safeGet(null, "Name"));
        // A byte-array value is turned into its text.
        assertEquals("ab", AppUtils.safeGetAsString(map, "Bytes"));
        assertEquals("7", AppUtils.asString(7));

        assertTrue(AppUtils.isEmpty((String) AppUtils.safeGet(map, "Blank")));
        assertFalse(AppUtils.isEmpty("x"));
    }
}
