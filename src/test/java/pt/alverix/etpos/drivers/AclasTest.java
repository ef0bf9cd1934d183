/*
 * Runs the activity's driver service against two devices picked by the board model string. One is
 * a 56 mm printer whose output goes to a byte stream set as Printer.port. The other is a line
 * display written through a serial port file under a temporary root. Each test opens a device by
 * its id, writes packets whose first byte picks the action, and compares the bytes the device
 * received. Setup sets the model before building the activity and enumerates drivers. Teardown
 * clears both static hooks so that later tests start without them.
 */
package pt.alverix.etpos.drivers;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import norlavio.Printer;
import norlavio.SerialPort;
import pt.alverix.etpos.EtposActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AclasTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Collects every byte the printer sends once it is set as Printer.port.
     */
    private final ByteArrayOutputStream usb = new ByteArrayOutputStream();
    private ActivityController<EtposActivity> c;
    private EtposActivity a;

    @Before
    public void start() {
        // Set before the activity is built and enumerated, so both see this model.
        ShadowBuild.setModel("msm8916_32");
        c = Robolectric.buildActivity(EtposActivity.class).setup();
        a = c.get();
        a.DriverServiceEnumerate(0);
    }

    @After
    public void stop() {
        c.pause().stop().destroy();
        // These static hooks outlive the test; clearing them keeps one test's stream or folder
        // from reaching another.
        Printer.port = null;
        SerialPort.devRoot = null;
    }

    /**
     * Truncates each int to a byte, so expected data can be written as 0xFA instead of (byte)
     * 0xFA.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++)
            b[i] = (byte) v[i];
        return b;
    }

    private void usbEvent(String action) {
        // UsbDevice has no public constructor, so a blank instance is made and its vendor and
        // product ids are set by field name.
        UsbDevice d = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(d, "mVendorId", 0x6778);
        ReflectionHelpers.setField(d, "mProductId", 0x0112);
        a.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, d));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void printerImageDrawerFeedCutDensityAndUsb() {
        String id = "Aclas-56mm-Printer";
        assertFalse(a.DriverServiceOpen(id));          // no printer attached
        Printer.port = usb;
        // With a port set, open succeeds.
        assertTrue(a.DriverServiceOpen(id));

        // 50 raster rows of 48 bytes after the 5-byte header: GS v 0 chunks of 24, 24 and 2 rows
        byte[] image = new byte[5 + 2400];
        image[0] = 1;
        Arrays.fill(image, 5, image.length, (byte) 0x5A);
        assertEquals(image.length, a.DriverServiceWrite(id, image));
        byte[] out = usb.toByteArray();
        // Each chunk header is 8 bytes, so the total is 2400 + 3 * 8 = 2424. Twenty-four rows of
        // 48 bytes take 1152 bytes, so the second header starts at 8 + 1152 = 1160 and the third
        // at 2 * 1160 = 2320. The third header's row count is 50 - 48 = 2.
        assertEquals(2400 + 3 * 8, out.length);
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 48, 0, 24, 0), Arrays.copyOfRange(out, 0, 8));
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 48, 0, 24, 0), Arrays.copyOfRange(out, 1160, 1168));
        assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 48, 0, 2, 0), Arrays.copyOfRange(out, 2320, 2328));
        // The last byte, at 2424 - 1, is image data, so nothing follows the last chunk.
        assertEquals(0x5A, out[2423]);

        // Cleared so the next check sees only the bytes of the following writes.
        usb.reset();
        a.DriverServiceWrite(id, bytes(2));            // drawer
        a.DriverServiceWrite(id, bytes(3, 5));         // feed 5 dots and cut
        a.DriverServiceWrite(id, bytes(4, 40));        // density 40 / 20 + 1 = 3
        // Drawer 5 bytes, feed 3 bytes ending in its count 5, cut 3 bytes, and density 7 bytes
        // ending in the computed 3.
        assertArrayEquals(bytes(0x1B, 0x70, 0, 0x19, 0xFA, 0x1B, 0x4A, 5, 0x1D, 0x56, 0,
                0x1D, 0x28, 0x4B, 2, 0, 0x31, 3), usb.toByteArray());

        // unplugged, the printer is closed; plugged again, it is reopened
        usbEvent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Writes return the bytes taken: 0 while the printer is closed, and 1 once the attach
        // broadcast has reopened it.
        assertEquals(0, a.DriverServiceWrite(id, bytes(2)));
        usbEvent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertEquals(1, a.DriverServiceWrite(id, bytes(2)));
    }

    @Test
    public void lcdShowsLinesOnItsSerialPort() throws Exception {
        // the display's port /dev/ttyS0: the host's part provides it at a path of its own
        SerialPort.devRoot = tmp.getRoot();
        String id = "Aclas-lcd";
        // Open fails while the port file is missing.
        assertFalse(a.DriverServiceOpen(id));
        tmp.newFile("ttyS0");
        // The bytes sent to the display are read back from this file at the end.
        File sent = tmp.newFile("ttyS0.out");
        assertTrue(a.DriverServiceOpen(id));

        byte[] two = "TOTAL           9.99CHANGE          0.01".getBytes();
        // 40 bytes are two 20-character lines, shown top then bottom.
        assertEquals(40, a.DriverServiceWrite(id, two));
        byte[] one = "THANK YOU           ".getBytes();
        assertEquals(20, a.DriverServiceWrite(id, one));    // scrolls the bottom line up
        a.DriverServiceClose(id);

        // The expected stream is the opening bytes, the top line, then 0x1F 0x24 1 2 and the
        // bottom line. The second write adds 0x0C, the old bottom line now on top, the same four
        // bytes and the new line. A last 0x0C closes the stream.
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        want.write(bytes(0x1B, 0x40, 0x0C, 0x0C));
        want.write(two, 0, 20);
        want.write(bytes(0x1F, 0x24, 1, 2));
        want.write(two, 20, 20);
        want.write(0x0C);
        want.write(two, 20, 20);
        want.write(bytes(0x1F, 0x24, 1, 2));
        want.write(one);
        want.write(0x0C);
        assertArrayEquals(want.toByteArray(), Files.readAllBytes(sent.toPath()));
    }
}
