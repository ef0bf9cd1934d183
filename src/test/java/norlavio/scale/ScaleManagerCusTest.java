/*
 * Drives ScaleManagerCus against a fake serial port built with ScaleManagerTest's helpers.
 * Readings written into the port reach a listener as net weight, stability and error. The test
 * then checks that zero and tare write to the port, and that stop ends both polling and writing.
 */
package norlavio.scale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static java.util.concurrent.TimeUnit.SECONDS;
import static norlavio.scale.ScaleManagerTest.port;
import static norlavio.scale.ScaleManagerTest.send;
import static norlavio.scale.ScaleManagerTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScaleManagerCusTest {

    @Test
    public void weightErrorZeroTareAndStop() throws Exception {
        File port = port("ttyS0");
        ScaleManagerCus.start(port.getPath());

        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // Each reading becomes a string, so its weight, stable flag and error can be compared
        // directly.
        ScaleManagerCus.setListener(d -> got.add(d.isError() ? "error" : d.getNetWeight() + (d.isStable() ? " stable" : "")));
        // ST marks a stable reading, and 1.250 kg arrives as a net weight of 1250.
        send(port, "ST,+0001.250kg\r\n");
        assertEquals("1250 stable", got.poll(5, SECONDS));
        // An OL line is reported as an error rather than a weight.
        send(port, "OL,F\r\n");
        assertEquals("error", got.poll(5, SECONDS));
        assertTrue(sent(port).startsWith("ACLASW"));

        int before = sent(port).length();
        ScaleManagerCus.zero();
        ScaleManagerCus.tare();
        ScaleManagerCus.stop();
        String after = sent(port).substring(before);
        // With the polling W characters stripped, zero and tare each wrote one Z.
        assertEquals("ZZ", after.replace("W", ""));
        // Nothing is written during 700 ms after stop, so polling has ended.
        Thread.sleep(700);
        assertEquals(after, sent(port).substring(before)); // no requester left
        // After stop, zero writes nothing to the port.
        ScaleManagerCus.zero(); // closed: nothing more is written
        assertEquals(after, sent(port).substring(before));
    }
}
