/*
 * Runs one model's built-in printer, customer display and first serial port through the activity's
 * DriverService calls. The device library's static hooks capture what reaches the hardware: the
 * printer's received bytes, the lines and backlight shown, and a far-end sink for the serial port.
 * Printer checks cover plain text, logo registration and printing, the cash drawer, and a failure
 * under the driver. The finally block closes every device and clears the hooks so later tests
 * start clean.
 */
package pt.alverix.etpos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.co.dradania.caios.framework.device.LineDisplay;
import jp.co.dradania.caios.framework.device.LinePrinter;
import jp.co.dradania.caios.framework.device.lineprintertools.BuildinEx840;
import jp.co.dradania.vx.framework.device.DeviceClient;
import jp.co.dradania.vx.framework.device.Drawer;

import static org.junit.Assert.*;

// The Casio V-R100's printer, customer display and COM1 through EtposActivity's DriverService.
@RunWith(RobolectricTestRunner.class)
public class CasioVR100Test {

    @Test
    public void vr100PrinterDisplayAndSerial() {
        ShadowBuild.setModel("V-R100");
        ActivityController<EtposActivity> controller = Robolectric.buildActivity(EtposActivity.class).setup();
        EtposActivity a = controller.get();
        ByteArrayOutputStream farEnd = new ByteArrayOutputStream();
        // Far-end sink for serial port 1: every byte the port sends is appended to farEnd.
        DeviceClient.setSerialFarEnd(1, (port, data) -> farEnd.write(data, 0, data.length));
        Drawer sensor = new Drawer();
        try {
            a.DriverServiceEnumerate(0);
            Set<String> ids = new HashSet<>();
            for (DeviceInfo d : a.DriverServiceGetDeviceArray()) ids.add(d.getId());
            assertTrue(ids.containsAll(Arrays.asList("casio-prn0", "casio-lcd0", "casio-com0", "casio-com1", "casio-com2")));

            // Printer: opening sends the ESC/POS initialisation, text goes out as it is.
            BuildinEx840.takeReceived();
            assertTrue(a.DriverServiceOpen("casio-prn0"));
            byte[] init = BuildinEx840.takeReceived();
            assertArrayEquals(new byte[] {0x1B, 0x40}, Arrays.copyOf(init, 2));
            assertEquals(11, a.DriverServiceWrite("casio-prn0", "TOTAL 1,50\n".getBytes()));
            assertEquals("TOTAL 1,50\n", new String(BuildinEx840.takeReceived()));
            // A control call with code 1 and no data returns false for this printer.
            assertFalse(a.DriverServiceCtrl("casio-prn0", 1, new byte[0]));

            // Logo 16x2 dots (pixels (0,0) and (15,1) black): registered in all six NV slots (FS q 6).
            byte[] logo = {0x1B, 0x7C, 0x7C, 'L', 0, 16, 0, 2, (byte) 0x80, 0, 0, 1};
            assertEquals(12, a.DriverServiceWrite("casio-prn0", logo));
            byte[] nv = BuildinEx840.takeReceived();
            // Each image is 4 header bytes (72 and 21 as low-high pairs) plus 72 x 8 x 21 = 12096
            // data bytes; the command is FS q 6 (3 bytes) followed by six images.
            int image = 4 + 72 * 8 * 21;
            assertEquals(3 + 6 * image, nv.length);
            assertArrayEquals(new byte[] {0x1C, 0x71, 6, 72, 0, 21, 0, (byte) 0x80}, Arrays.copyOf(nv, 8));
            // Data runs column by column, 21 bytes per column, with the top dot in the high bit.
            // Column 0's first byte is 0x80 for dot (0,0), and column 15's first byte holds rows 0
            // to 7, where row 1 is 0x40.
            assertEquals(0x40, nv[3 + 4 + 15 * 21]);
            // Column 1 is blank.
            assertEquals(0, nv[3 + 4 + 1 * 21]);
            // One byte more than the 12 the header implies: nothing goes to the printer, yet all
            // 13 are reported written.
            byte[] wrong = Arrays.copyOf(logo, 13);
            assertEquals(13, a.DriverServiceWrite("casio-prn0", wrong));
            assertEquals(0, BuildinEx840.takeReceived().length);
            // ESC | t L prints the registered logo (FS p 1 0), the rest goes as text.
            assertEquals(7, a.DriverServiceWrite("casio-prn0", "\u001b|tLHI\n".getBytes()));
            assertArrayEquals(new byte[] {0x1C, 0x70, 1, 0, 'H', 'I', '\n'}, BuildinEx840.takeReceived());

            // ESC | | D 0 opens drawer 1, whose sensor then reads open.
            boolean[] open = {false};
            // A second client opened on the drawer to read its sensors.
            assertEquals(0, sensor.open(Drawer.OPENMODE_COMMON, "localhost"));
            assertEquals(5, a.DriverServiceWrite("casio-prn0", new byte[] {0x1B, 0x7C, 0x7C, 'D', '0'}));
            assertEquals(0, sensor.getStatus(1, open));
            assertTrue(open[0]);
            sensor.getStatus(2, open);
            assertFalse(open[0]);

            // The printer fails under the driver: text it could not print is not reported as written.
            DriverInfo prn = null;
            for (DeviceInfo d : a.DriverServiceGetDeviceArray())
                if (d.getId().equals("casio-prn0")) prn = d.getDriver();
            ((LinePrinter) ReflectionHelpers.getField(prn, "_printer")).close();
            assertEquals(0, a.DriverServiceWrite("casio-prn0", "TOTAL 1,50\n".getBytes()));

            // Display: a first single line goes on top and the next below it; two lines at once,
            // then a single line scrolls the bottom one up.
            assertTrue(a.DriverServiceOpen("casio-lcd0"));
            // Opening sets the backlight to 3, and closing sets it back to 0.
            assertEquals(3, LineDisplay.getShownBacklight());
            // Each string fills a 20-column line.
            String top = "CAFE          0,80  ", bottom = "TOTAL         1,50  ", next = "CHANGE        0,50  ";
            a.DriverServiceWrite("casio-lcd0", next.getBytes());
            a.DriverServiceWrite("casio-lcd0", top.getBytes());
            assertEquals(next, new String(LineDisplay.getShownLine(1)));
            assertEquals(top, new String(LineDisplay.getShownLine(2)));
            // Forty bytes are taken as two lines written at once.
            assertEquals(40, a.DriverServiceWrite("casio-lcd0", (top + bottom).getBytes()));
            assertEquals(top, new String(LineDisplay.getShownLine(1)));
            assertEquals(bottom, new String(LineDisplay.getShownLine(2)));
            // A single line now scrolls: the bottom line moves up and the new one goes below it.
            a.DriverServiceWrite("casio-lcd0", next.getBytes());
            assertEquals(bottom, new String(LineDisplay.getShownLine(1)));
            assertEquals(next, new String(LineDisplay.getShownLine(2)));
            a.DriverServiceClose("casio-lcd0");
            assertEquals(0, LineDisplay.getShownBacklight());

            // COM1: settings, bytes out to the far end and back from it.
            assertTrue(a.DriverServiceOpen("casio-com0"));
            // The settings as the library records them for port 1.
            assertTrue(a.DriverServiceSetSerial("casio-com0", 19200, 8, 1, 'N', 1));
            assertArrayEquals(new byte[] {4, 8, 0, 0, 2}, DeviceClient.getSerialSettings(1));
            assertEquals(4, a.DriverServiceWrite("casio-com0", "ping".getBytes()));
            assertEquals("ping", farEnd.toString());
            assertFalse(a.DriverServiceHasData("casio-com0"));
            DeviceClient.sendFromFarEnd(1, "pong".getBytes());
            assertTrue(a.DriverServiceHasData("casio-com0"));
            byte[] buf = new byte[16];
            assertEquals(4, a.DriverServiceRead("casio-com0", buf));
            assertEquals("pong", new String(buf, 0, 4));
            // Once the data is drained, a read returns 0.
            assertEquals(0, a.DriverServiceRead("casio-com0", buf));
        } finally {
            // Runs whether or not a check failed: closes every device opened and unhooks the
            // drawer and the far end.
            for (String id : new String[] {"casio-prn0", "casio-lcd0", "casio-com0"}) a.DriverServiceClose(id);
            sensor.close();
            DeviceClient.closeDrawer(1);
            DeviceClient.setSerialFarEnd(1, null);
            controller.pause().stop().destroy();
        }
    }
}
