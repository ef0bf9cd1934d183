/*
 * Exercises the vx Drawer and IButton end to end: exclusive-open conflicts, per-unit drawer
 * status, and iButton reads and presence events. Drawer state is changed from the far side through
 * DeviceClient.closeDrawer, and a key is presented or removed with DeviceClient.presentIButton.
 * The test also checks cleanup. A unit opened separately through DeviceCommon blocks the drawer's
 * open until that unit is released, and a closed IButton stops reporting events.
 */
package jp.co.dradania.vx.framework.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

// The vx Drawer and IButton over DeviceCommon and the device service.
@RunWith(RobolectricTestRunner.class)
public class DrawerIButtonTest {

    @Test
    public void drawerAndIButton() {
        Drawer drawer = new Drawer();
        assertEquals(0, drawer.open(Drawer.OPENMODE_EXCLUSIVE, "localhost"));
        // A second instance asking for exclusive use is refused while the first holds it.
        assertEquals(Drawer.Response.ERR_OPENCONFLICT, new Drawer().open(Drawer.OPENMODE_EXCLUSIVE, null));
        // Preset to true so that the assertion proves getStatus actually wrote the value.
        boolean[] open = {true};
        assertEquals(0, drawer.getStatus(2, open));
        assertFalse(open[0]);
        // Only unit 2 is opened; unit 1 still reads closed below.
        assertEquals(0, drawer.setOpen(2));
        drawer.getStatus(2, open);
        assertTrue(open[0]);
        drawer.getStatus(1, open);
        assertFalse(open[0]);
        // Plays someone pushing drawer 2 shut, so its status goes back to false.
        DeviceClient.closeDrawer(2);
        drawer.getStatus(2, open);
        assertFalse(open[0]);
        assertEquals(0, drawer.close());
        // Once closed, calls fail with ERR_NOTOPEN instead of reaching the device.
        assertEquals(Drawer.Response.ERR_NOTOPEN, drawer.setOpen(1));
        // A unit held elsewhere fails the open; the units that did open are released again.
        DeviceCommon unit3 = new DeviceCommon();
        assertEquals(0, unit3.open(DeviceCommon.DEVICE_CMD_COM_OPEN, DeviceCommon.DEVICE_TYPE_DRAWER, 3, Drawer.OPENMODE_EXCLUSIVE, null));
        // Unit 3 held exclusively elsewhere makes the whole drawer open fail.
        assertEquals(Drawer.Response.ERR_OPENCONFLICT, drawer.open(Drawer.OPENMODE_EXCLUSIVE, null));
        assertEquals(0, unit3.close(0x02));
        // With unit 3 released, the same open succeeds; the earlier failed attempt left no unit
        // held.
        assertEquals(0, drawer.open(Drawer.OPENMODE_EXCLUSIVE, null));
        assertEquals(0, drawer.close());

        IButton ib = new IButton();
        assertEquals(0, ib.open(IButton.OPENMODE_EXCLUSIVE, null));
        assertEquals(IButton.Response.ERR_OPENCONFLICT, new IButton().open(IButton.OPENMODE_EXCLUSIVE, null));
        List<Boolean> events = new ArrayList<>();
        // The callback records only the presence flag of each event.
        assertEquals(0, ib.setCallback((on, data) -> events.add(on)));
        byte[] data = new byte[IButton.IBUTTON_LEN_DATA];
        boolean[] present = {true};
        assertEquals(0, ib.readData(data, present));
        assertFalse(present[0]);

        byte[] rom = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
        DeviceClient.presentIButton(rom);
        assertEquals(0, ib.readData(data, present));
        assertTrue(present[0]);
        // The 8 ROM bytes come back at data[1..8].
        assertArrayEquals(rom, Arrays.copyOfRange(data, 1, 9));
        DeviceClient.presentIButton(null);
        // Presenting then removing the key gives exactly one arrival and one removal event, in
        // that order.
        assertEquals(Arrays.asList(true, false), events);
        assertEquals(0, ib.close());
        // A closed IButton no longer watches: the next key raises no event.
        DeviceClient.presentIButton(rom);
        DeviceClient.presentIButton(null);
        assertEquals(2, events.size());
    }
}
