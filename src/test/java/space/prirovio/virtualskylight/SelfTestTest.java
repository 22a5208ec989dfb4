/*
 * Runs the built-in self-test through a TestServer with the vsky.selftest property set. It checks
 * that the self-test halts the server and logs a PASS result to standard error.
 */
package space.prirovio.virtualskylight;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The self-test (J13), run as with -Dvsky.selftest=true, ticked without waiting between ticks. */
class SelfTestTest {
    @TempDir Path dir;

    @Test
    void selfTestPassesAndHaltsTheServer() throws Exception {
        System.setProperty("vsky.selftest", "true");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured so the result line can be searched for. The finally block
        // restores it even if starting or ticking fails.
        System.setErr(new PrintStream(log, true));
        try {
            TestServer s = TestServer.start(dir, "");
            // Ticks at most 4000 times, and the loop ends early once the self-test has halted the
            // server.
            for (int i = 0; i < 4000 && s.server.isRunning(); i++) s.tick(1);
            assertFalse(s.server.isRunning(), "halted by the self-test");
            s.server.stopServer();
        } finally {
            System.setErr(err);
        }
        String out = log.toString();
        // The captured log is echoed so that a failure shows the VSKY-SELFTEST lines.
        err.print(out);
        assertTrue(out.contains("VSKY-SELFTEST RESULT: PASS"), "see the VSKY-SELFTEST lines above");
    }
}
