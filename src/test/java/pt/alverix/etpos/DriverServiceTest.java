/*
 * Checks DriverService's device list for each model the enumerate recognises, its answers for an
 * id that is not registered, and what happens when enumerate is called again while a run is still
 * open. It also tests the generic printer driver on its own. A shadow replaces the native list
 * callback, counting how often a list is sent and keeping the last one. Each list entry prints as
 * id=name:capabilities in id order: printers show 16, displays and the scale 1, serial ports 3 and
 * the card readers 2.
 */
package pt.alverix.etpos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

import java.util.TreeMap;

import pt.alverix.etpos.drivers.generic.GenPrinterDriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DriverServiceTest.NativeList.class)
public class DriverServiceTest {

    /** The native side's list callback: keeps each list it is sent. */
    @Implements(DriverService.class)
    public static class NativeList {
        /**
         * Static, so a test that counts sends resets it first.
         */
        static int sends;
        static DeviceInfo[] last;

        @Implementation
        protected void deviceListAddCallback(DeviceInfo[] list) {
            sends++;
            last = list;
        }
    }

    /**
     * The model is set before the activity is built, so enumerate picks that model's devices.
     */
    private static String list(String model) {
        ShadowBuild.setModel(model);
        ActivityController<EtposActivity> c = Robolectric.buildActivity(EtposActivity.class).setup();
        c.get().DriverServiceEnumerate(0);
        TreeMap<String, String> ids = new TreeMap<>();
        for (DeviceInfo d : c.get().DriverServiceGetDeviceArray())
            ids.put(d.getId(), d.getName() + ":" + d.getCapabilities());
        c.pause().stop().destroy();
        return ids.toString();
    }

    @Test
    public void enumerateListsEachModelsDevices() {
        assertEquals("{Aclas-56mm-Printer=AND-GEN-PRN:16, Aclas-80mm-Printer=AND-GEN-PRN-80MM:16, Aclas-lcd=LCD1:1}", list("msm8916_32"));
        assertEquals("{ZQ-M7-printer=ZQ-M7-PRN:16}", list("M7"));
        assertEquals("{ETPLUSe lcd0=LCD1:1, ETPLUSe printer=PRN:16, PT80KM-A-printer=PT80KM-A-PRN:16}", list("rk3288"));
        assertEquals("{PT80KM-A-printer=PT80KM-A-PRN:16}", list("rk3568_r"));
        assertEquals("{a0bx-lcd0=LCD1:1, a0bx-printer=A0BX-PRN:16}", list("ACLAS POS"));
        assertEquals("{M8 LCD=LCD:1, Wide M8 Printer=AND-GEN-PRN:16}", list("M8"));
        assertEquals("{S2 Scale=SC1:1}", list("S2"));
        assertEquals("{T2Mini Lcd=LCD:1, T2Mini Printer=AND-GEN-PRN:16}", list("T2mini_s"));
        assertEquals("{x701-icc0001=x701-icc:2, x701-mcr0001=x701-mcr:2, x701-nfc0001=x701-nfc:2, x701-printer0001=x701-printer:16}", list("X701"));
        assertEquals("{casio-com0=COM1:3, casio-com1=COM2:3, casio-com2=COM3:3, casio-lcd0=LCD1:1, casio-prn0=PRN0:16}", list("V-R100"));
        assertEquals("{A2180 Printer=AND-GEN-PRN:16}", list("C356602"));
        // any other model: only Bluetooth discovery, which finds nothing without its permissions
        assertEquals("{}", list("Pixel"));
    }

    @Test
    public void arrayUnknownIdsAndEnumerateDuringARun() {
        ShadowBuild.setModel("msm8916_32");
        ActivityController<EtposActivity> c = Robolectric.buildActivity(EtposActivity.class).setup();
        EtposActivity a = c.get();
        NativeList.sends = 0;
        a.DriverServiceEnumerate(0);
        // the list is sent as it grows, one device at a time
        assertEquals(3, NativeList.sends);
        assertEquals(3, NativeList.last.length);

        byte[] buf = new byte[4];
        // For an unregistered id, open is false, close does nothing, write is -1, read is 0, and
        // every status call is false.
        assertFalse(a.DriverServiceOpen("nope"));
        a.DriverServiceClose("nope");
        assertEquals(-1, a.DriverServiceWrite("nope", buf));
        assertEquals(0, a.DriverServiceRead("nope", buf));
        assertFalse(a.DriverServiceHasData("nope"));
        assertFalse(a.DriverServiceDeviceReady("nope"));
        assertFalse(a.DriverServiceSetSerial("nope", 9600, 8, 1, 0, 0));
        assertFalse(a.DriverServiceCtrl("nope", 1, buf));

        // this model has no Bluetooth, so its run stays open: another enumerate only resends
        ShadowBuild.setModel("M8");
        // Still the first model's run: the list is sent once more and is not rebuilt for the new
        // model.
        a.DriverServiceEnumerate(0);
        assertEquals(4, NativeList.sends);
        assertEquals(3, a.DriverServiceGetDeviceArray().length);
        c.pause().stop().destroy();
    }

    @Test
    public void genPrinterDriverAsWritten() {
        // A DriverService built directly, without the activity, holding one device.
        DriverService ds = new DriverService();
        ds.addDevice("gen", "GEN", DriverService.IO_CAP_PRINTER, new GenPrinterDriver());
        byte[] buf = new byte[3];
        // Before open, the driver writes and reads 0 bytes.
        assertEquals(0, ds.write("gen", buf));
        assertEquals(0, ds.read("gen", buf));
        assertTrue(ds.open("gen"));
        assertTrue(ds.device_ready("gen"));
        assertTrue(ds.set_serial("gen", 9600, 8, 0, 1, 0));
        assertEquals(3, ds.write("gen", buf));
        // Reads fill the buffer with 'a' bytes.
        assertEquals(3, ds.read("gen", buf));
        assertArrayEquals("aaa".getBytes(), buf);
        ds.close("gen");
        assertFalse(ds.device_ready("gen"));
        // After close, writes return 0 again.
        assertEquals(0, ds.write("gen", buf));
        // end removes every device.
        ds.end();
        assertEquals(0, ds.getDeviceCount());
    }
}
