package norlavio.scale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScaleManagerTest {

    static void send(File port, String bytes) throws Exception {
        Files.write(port.toPath(), bytes.getBytes(ISO_8859_1), StandardOpenOption.APPEND);
    }

    static String sent(File port) throws Exception {
        return new String(Files.readAllBytes(new File(port.getPath() + ".out").toPath()), ISO_8859_1);
    }

    /** A serial port as a pair of files: the scale appends to the first, the code writes the second. */
    static File port(String name) throws Exception {
        File port = new File(Files.createTempDirectory("scale").toFile(), name);
        Files.write(port.toPath(), new byte[0]);
        Files.write(new File(port.getPath() + ".out").toPath(), new byte[0]);
        return port;
    }

    @Test
    public void weightsToListenerZeroAndStop() throws Exception {
        File port = port("ttyS3");
        ScaleManager.start(port.getPath());
        assertEquals("ACLAS", sent(port)); // the probe went unanswered: plain mode

        List<String> got = new ArrayList<>();
        ScaleManager.setListener(d -> got.add(d.getNetWeight() + (d.isStable() ? " stable" : "")));
        send(port, "\r01.250x\n");
        awaitOnMain(got, "1250 stable");
        send(port, "\u0001\u0002S 002.500kg\u0003");
        awaitOnMain(got, "2500 stable");
        for (int i = 0; i < 10; i++) { // a callback still queued while rounds bring no frame gets the last weight
            Thread.sleep(150);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(sent(port).startsWith("ACLASW"));

        int before = sent(port).length();
        ScaleManager.zero();
        ScaleManager.stop();
        String after = sent(port).substring(before);
        assertEquals("Z", after.replace("W", ""));
        Thread.sleep(700);
        assertEquals(after, sent(port).substring(before)); // no requester left

        // A scale that answers the probe is driven in Aclas mode: exit sequence, then 0xFD to zero.
        Files.write(port.toPath(), "ACLAS".getBytes(ISO_8859_1));
        Files.write(new File(port.getPath() + ".out").toPath(), new byte[0]);
        ScaleManager.start(port.getPath());
        ScaleManager.zero();
        ScaleManager.stop();
        assertEquals("ACLAS<AL>\t\u00fd", sent(port));
    }

    private static void awaitOnMain(List<String> got, String reading) throws InterruptedException {
        for (int i = 0; i < 500 && !got.contains(reading); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(got + " lacks " + reading, got.contains(reading));
    }
}
