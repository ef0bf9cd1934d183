package pt.alverix.etpos.drivers.x701;

import android.pt.Ciccard;
import android.pt.Cmsr;
import android.pt.Cnfc;
import android.pt.Cprinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import pt.alverix.etpos.EtposActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class X701Test {

    @Test
    public void printerNfcMagneticStripeAndIcCard() throws InterruptedException {
        // The model is set before the activity is built, so Build.MODEL already reads X701 when
        // the activity starts.
        ShadowBuild.setModel("X701");
        ByteArrayOutputStream prnOut = new ByteArrayOutputStream();
        Cprinter.device = prnOut;
        ActivityController<EtposActivity> c = Robolectric.buildActivity(EtposActivity.class).setup();
        EtposActivity a = c.get();
        a.DriverServiceEnumerate(0);
        byte[] buf = new byte[64];

        String prn = "x701-printer0001";
        assertTrue(a.DriverServiceOpen(prn));
        assertTrue(a.DriverServiceCtrl(prn, 0x01, new byte[]{2, 3}));
        assertTrue(a.DriverServiceCtrl(prn, 0x03, new byte[]{(byte) 200}));
        assertFalse(a.DriverServiceCtrl(prn, 0x02, new byte[]{7}));
        assertEquals(3, a.DriverServiceWrite(prn, "Hi\n".getBytes()));
        // The expected bytes are: ESC @ from opening the printer; GS ! 0x12, where width 2 and
        // height 3 give (2-1)<<4 | (3-1); GS L 200 0, a 200-dot margin as low byte then high byte;
        // and then the text.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1D, 0x21, 0x12, 0x1D, 0x4C, (byte) 200, 0, 'H', 'i', '\n'},
                prnOut.toByteArray());

        // a card in the NFC field: its UID, and it answers an APDU with its P1 and 90 00
        String nfc = "x701-nfc0001", icc = "x701-icc0001";
        Cnfc.uid = new byte[]{4, (byte) 0xA1};
        // The card echoes P1 (apdu[2]) followed by 90 00, so the P1 of 7 sent below comes back as
        // the first byte.
        Cnfc.card = apdu -> new byte[]{apdu[2], (byte) 0x90, 0};
        assertTrue(a.DriverServiceOpen(nfc));
        assertTrue(a.DriverServiceDeviceReady(nfc));
        assertEquals(3, a.DriverServiceWrite(nfc, new byte[]{0, (byte) 0xB0, 7, 0}));
        assertTrue(a.DriverServiceHasData(nfc));
        assertEquals(3, a.DriverServiceRead(nfc, buf));
        assertArrayEquals(new byte[]{7, (byte) 0x90, 0}, Arrays.copyOf(buf, 3));
        Cnfc.uid = null;
        assertFalse(a.DriverServiceDeviceReady(nfc));
        // With the card gone from the field, the write is expected to fail with -4.
        assertEquals(-4, a.DriverServiceWrite(nfc, new byte[]{0, (byte) 0xB0, 7, 0}));

        String mcr = "x701-mcr0001";
        assertTrue(a.DriverServiceOpen(mcr));
        // Before any swipe, the read returns -10.
        assertEquals(-10, a.DriverServiceRead(mcr, buf));
        Cmsr.swipe("%B4111^DOE/J^2512?", ";4111=2512?", null);
        assertTrue(a.DriverServiceCtrl(mcr, 1, null));
        // The swipe data arrives asynchronously, so this polls for up to about 10 seconds.
        for (int i = 0; i < 1000 && !a.DriverServiceHasData(mcr); i++)
            Thread.sleep(10);
        assertEquals(27, a.DriverServiceRead(mcr, buf));
        // The sentinels are stripped and each track ends in a newline: 16 + 1 + 9 + 1 gives 27
        // bytes.
        assertEquals("B4111^DOE/J^2512\n4111=2512\n", new String(buf, 0, 27));
        a.DriverServiceClose(mcr);

        Ciccard.atr = new byte[]{0x3B, 0};
        Ciccard.card = apdu -> new byte[]{apdu[1], (byte) 0x90, 0};
        assertTrue(a.DriverServiceOpen(icc));
        assertTrue(a.DriverServiceCtrl(icc, 1, null));
        // The APDU is refused with -11 until control code 2 follows code 1.
        assertEquals(-11, a.DriverServiceWrite(icc, new byte[]{0, (byte) 0xA4, 4, 0}));
        assertTrue(a.DriverServiceCtrl(icc, 2, null));
        assertEquals(3, a.DriverServiceWrite(icc, new byte[]{0, (byte) 0xA4, 4, 0}));
        assertEquals(3, a.DriverServiceRead(icc, buf));
        assertArrayEquals(new byte[]{(byte) 0xA4, (byte) 0x90, 0}, Arrays.copyOf(buf, 3));
        c.pause().stop().destroy();
    }
}
