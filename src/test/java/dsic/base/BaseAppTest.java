/*
 * Drives BaseApp through a subclass whose messageReceived counts its calls, can stop the client
 * and can throw, with each app built from a properties file written to a temporary folder. The
 * tests fix the loop's exit rules: run_once ends after one pass even when that pass throws,
 * startClient(false) lets the first exception out, stopClient inside a pass ends the loop, and
 * execution.interval is clamped to the range 5 to 43200.
 */
package dsic.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaseAppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Counts its passes and throws the given exception on each, when there is one. */
    static class CountingApp extends BaseApp {
        int passes = 0;
        Exception failure;
        boolean stopOnPass;

        CountingApp(String configPath) {
            super(configPath);
        }

        @Override
        public Object messageReceived(Object message) throws Exception {
            // Counted before stopping or throwing, so a pass that ends the loop or fails still
            // shows in passes.
            passes++;
            if (stopOnPass)
                stopClient();
            if (failure != null)
                throw failure;
            return null;
        }
    }

    String config(String text) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes());
        return file.getPath();
    }

    @Test
    public void runOnceMakesOnePassEvenWhenItFails() throws Exception {
        CountingApp app = new CountingApp(config("execution.run_once=true\n"));
        app.failure = new Exception("logged, not thrown");
        app.startClient();
        assertEquals(1, app.passes);
    }

    @Test
    public void intervalIsClampedToItsBounds() throws Exception {
        // 1 is raised to the floor of 5, 99999 is lowered to the ceiling of 43200, and 60 lies
        // inside the range, so it is kept as given.
        assertEquals(5, new CountingApp(config("execution.interval=1\n")).executionInterval);
        assertEquals(43200, new CountingApp(config("execution.interval=99999\n")).executionInterval);
        assertEquals(60, new CountingApp(config("execution.interval=60\n")).executionInterval);
    }

    @Test
    public void firstExceptionEndsTheLoopWhenNotIgnored() throws Exception {
        CountingApp app = new CountingApp(config("execution.run_once=false\n"));
        app.failure = new IllegalStateException("stop");
        try {
            // With false, the exception of the first failing pass leaves startClient as the same
            // object; the no-argument call in the run_once test does not throw.
            app.startClient(false);
            fail();
        } catch (IllegalStateException ex) {
            assertSame(app.failure, ex);
        }
        assertEquals(1, app.passes);
    }

    @Test
    public void stopClientEndsTheLoop() throws Exception {
        // With run_once absent the loop would keep making passes, so a count of one shows that the
        // stopClient call inside the pass ended it.
        CountingApp app = new CountingApp(config("execution.interval=5\n"));
        app.stopOnPass = true;
        app.startClient();
        assertEquals(1, app.passes);
    }
}
