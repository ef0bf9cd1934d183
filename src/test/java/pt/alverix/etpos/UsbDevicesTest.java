/*
 * Drives the activity's USB entry points under Robolectric, with a shadow USB manager and shadow
 * device connections, so that a plugged-in storage stick and a plugged-in hardware lock reach the
 * app as real devices would. Each test plugs a device in and answers its permission request
 * through the shadow manager. It then calls the activity's methods and checks their return codes
 * and data. The storage test follows one stick from permission through mount, file and folder
 * work, copies, unmount and detach. The lock test follows the lock through attach, permission,
 * reads, detach and the activity's timed rescans. Every broadcast and answer is followed by idling
 * the main looper, because the test's next checks rely on the activity having handled them.
 */
package pt.alverix.etpos;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import host.FtdiHardlock;
import host.MassStorageStick;
import host.UsbDeviceConnectionShadow;
import host.UsbManagerShadow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UsbDevicesTest {

    /**
     * Holds the stick's disk image and the plain files that copies write to; the rule deletes them
     * after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reaches the shadow behind the application's USB service, where devices are added and removed
     * and permission answers are given.
     */
    private static UsbManagerShadow usb() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    /**
     * Registers the given object with the connection shadow before listing the device with the
     * manager. No broadcast is sent here; callers send one where they need it.
     */
    private static void plugIn(UsbDevice device, UsbDeviceConnectionShadow.Device standIn) {
        UsbDeviceConnectionShadow.plug(device, standIn);
        usb().addOrUpdateUsbDevice(device, false);
    }

    /**
     * Sends the broadcast the system would send, with the device as its extra. It then runs the
     * main looper so the receivers have run before the next assertion.
     */
    private static void broadcast(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
    }

    /** The user answers the permission dialog; the answer reaches the app as its USB_PERMISSION broadcast. */
    private static void answer(UsbDevice device, boolean granted) {
        // Fails the test when no request for this device is pending, so each answer also checks
        // that the activity asked.
        assertTrue(usb().answer(device, granted));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the file, reads once into a 256-byte buffer and closes it. A negative count becomes an
     * empty string, and only files of at most 256 bytes come back whole.
     */
    private static String readUsb(EtposActivity a, String path) {
        int fd = a.openUsbInputFile(path);
        byte[] buf = new byte[256];
        int n = a.usbReadInputFile(fd, buf);
        a.closeFile(fd);
        return new String(buf, 0, Math.max(n, 0));
    }

    @Test
    public void usbStorageThroughActivity() throws Exception {
        // The device name is the bus path that the activity lists and that mount takes.
        UsbDevice stick = MassStorageStick.usbDevice("/dev/bus/usb/001/003", "SanDisk", "4C5300012301");
        File image = MassStorageStick.format(tmp.newFile("stick.img"), 48, "ETSTICK");
        plugIn(stick, new MassStorageStick(image, "SanDisk", "Cruzer Blade"));
        // The activity is built after the stick is plugged in, so it finds the stick when it
        // starts, with no attach broadcast.
        ActivityController<EtposActivity> controller = Robolectric.buildActivity(EtposActivity.class).setup();
        EtposActivity a = controller.get();
        String bus = stick.getDeviceName();

        // found at start, asked for; until allowed it has no size and is not listed
        assertEquals("", a.getUsbStorageDevices());
        answer(stick, true);
        // Once permission is granted the bus path is listed, each entry followed by a newline.
        assertEquals(bus + "\n", a.getUsbStorageDevices());
        // An unknown bus path fails with -1. A mount point with a doubled slash and a trailing
        // slash is accepted, and later paths reach it as /mnt/usb0.
        assertEquals(-1, a.usbStorageMount("/dev/bus/usb/009/009", "/mnt/usb0"));
        assertEquals(0, a.usbStorageMount(bus, "/mnt//usb0/"));

        // Both missing levels are made in one call.
        assertEquals(0, a.usbMkDirRecursive("/mnt/usb0/data/sub"));
        assertEquals(1, a.usbCheckPathExists("/mnt/usb0/data/sub"));
        String text = "first line\nsecond\n";
        int fd = a.openUsbOutputFile("/mnt/usb0/data/sub/a.txt");
        // The write returns the byte count: 11 + 7 = 18 here.
        assertEquals(text.length(), a.usbWriteOutputFile(fd, text.getBytes()));
        a.closeFile(fd);
        assertEquals(1, a.usbCheckPathExists("/mnt/usb0/data/sub/a.txt"));
        assertEquals(0, a.usbCheckPathExists("/mnt/usb0/data/none/a.txt"));
        // The first element is 32768 for a file, 16384 for a folder and -1 for a missing path. The
        // second element is the size, 18 bytes.
        long[] stat = a.usbFileStat("/mnt/usb0/data/sub/a.txt");
        assertEquals(32768L, stat[0]);
        assertEquals(text.length(), stat[1]);
        assertTrue(stat[3] > 0);
        assertEquals(16384L, a.usbFileStat("/mnt/usb0/data")[0]);
        assertEquals(16384L, a.usbFileStat("/mnt/usb0")[0]);
        assertEquals(-1L, a.usbFileStat("/mnt/usb0/data/none")[0]);
        // A listing names only the direct children, each followed by a newline. A file or a
        // missing path gives null.
        assertEquals("sub\n", a.usbListDir("/mnt/usb0/data"));
        assertNull(a.usbListDir("/mnt/usb0/data/sub/a.txt"));
        assertNull(a.usbListDir("/mnt/usb0/data/none"));
        assertEquals(text, readUsb(a, "/mnt/usb0/data/sub/a.txt"));

        // a line at a time, the newline kept; a short buffer keeps its last byte for the 0
        fd = a.openUsbInputFile("/mnt/usb0/data/sub/a.txt");
        byte[] line = new byte[32];
        assertEquals(11, a.usbReadLineFromFile(fd, line));
        assertEquals("first line\n", new String(line, 0, 11));
        byte[] small = new byte[4];
        // With 4 bytes, 4 - 1 = 3 bytes of "second\n" are returned.
        assertEquals(3, a.usbReadLineFromFile(fd, small));
        assertEquals("sec", new String(small, 0, 3));
        assertEquals(0, small[3]);
        a.closeFile(fd);
        assertEquals(-1, a.usbReadInputFile(fd, line));   // closed

        // closing one handle leaves a later one in place
        int in = a.openUsbInputFile("/mnt/usb0/data/sub/a.txt");
        fd = a.openUsbOutputFile("/mnt/usb0/data/sub/d.txt");
        a.closeFile(in);
        assertEquals(2, a.usbWriteOutputFile(fd, "ok".getBytes()));
        a.closeFile(fd);
        assertEquals("ok", readUsb(a, "/mnt/usb0/data/sub/d.txt"));

        // copies: stick to disk, disk to disk, disk to stick, stick to stick
        File disk = new File(tmp.getRoot(), "a.txt"), disk2 = new File(tmp.getRoot(), "b.txt");
        // CopyFile returns 0 or -1 and takes stick paths and local paths on either side.
        assertEquals(0, a.CopyFile("/mnt/usb0/data/sub/a.txt", disk.getPath()));
        assertEquals(text, new String(Files.readAllBytes(disk.toPath())));
        assertEquals(0, a.CopyFile(disk.getPath(), disk2.getPath()));
        assertEquals(text, new String(Files.readAllBytes(disk2.toPath())));
        assertEquals(0, a.CopyFile(disk2.getPath(), "/mnt/usb0/b.txt"));
        assertEquals(0, a.CopyFile("/mnt/usb0/b.txt", "/mnt/usb0/data/c.txt"));
        assertEquals(text, readUsb(a, "/mnt/usb0/data/c.txt"));
        assertEquals(-1, a.CopyFile("/mnt/usb0/none.txt", disk.getPath()));
        // a missing source, on the stick or on the disk, leaves the destination as it was
        assertEquals(-1, a.CopyFile("/mnt/usb0/none.txt", "/mnt/usb0/data/c.txt"));
        assertEquals(-1, a.CopyFile(new File(tmp.getRoot(), "none.txt").getPath(), "/mnt/usb0/data/c.txt"));
        // a missing or file name in the middle of a path resolves nothing: no file is made, none deleted
        assertEquals(-1, a.openUsbOutputFile("/mnt/usb0/none/x.txt"));
        assertEquals(-1, a.usbUnlinkFile("/mnt/usb0/data/c.txt/x"));
        // a folder is no file to write
        assertEquals(-1, a.openUsbOutputFile("/mnt/usb0/data"));
        assertEquals(-1, a.CopyFile(disk2.getPath(), "/mnt/usb0/data"));
        // c.txt still holds the text copied in earlier, so none of the failed calls above changed
        // it.
        assertEquals(text, readUsb(a, "/mnt/usb0/data/c.txt"));
        // Names come in the order they were made: data before b.txt.
        assertEquals("data\nb.txt\n", a.usbListDir("/mnt/usb0"));

        // Unlink refuses a folder. removeDir below refuses a file and the mount point itself.
        assertEquals(-1, a.usbUnlinkFile("/mnt/usb0/data"));
        assertEquals(0, a.usbUnlinkFile("/mnt/usb0/b.txt"));
        assertEquals(0, a.usbCheckPathExists("/mnt/usb0/b.txt"));
        assertEquals(-1, a.usbRemoveDir("/mnt/usb0/data/c.txt"));
        assertEquals(-1, a.usbRemoveDir("/mnt/usb0/data/none"));   // not its parent
        assertEquals(-1, a.usbRemoveDir("/mnt/usb0"));
        // data still holds sub (with a.txt and d.txt) and c.txt. Removal still succeeds and leaves
        // the root empty, so the contents go with the folder.
        assertEquals(0, a.usbRemoveDir("/mnt/usb0/data"));
        assertEquals("", a.usbListDir("/mnt/usb0"));

        // Size is asked for by bus path and free space by any path on the mounted stick; free
        // stays below size.
        long size = a.getUsbStorageSize(bus);
        long free = a.usbOsVfsFree("/mnt/usb0/data");
        assertTrue(size > 40_000_000L && free > 40_000_000L && free < size);
        assertEquals("SanDisk", a.getUsbStorageVendor(bus));
        assertTrue(a.isUsbStorageDevice("/mnt/usb0/x"));
        assertFalse(a.isUsbStorageDevice("/mnt/usb01/x"));   // a mount point is a whole path component

        // off any mounted stick
        assertEquals(0, a.usbStorageUmount("/mnt/usb0"));
        assertEquals(-1, a.usbStorageUmount("/mnt/usb0"));
        // After unmount, paths under the old mount point are no longer stick paths, and file
        // calls, existence checks and free space all fail.
        assertFalse(a.isUsbStorageDevice("/mnt/usb0/x"));
        assertEquals(-1, a.openUsbOutputFile("/mnt/usb0/x.txt"));
        assertEquals(-1, a.usbMkDirRecursive("/mnt/usb0/x"));
        assertEquals(0, a.usbCheckPathExists("/mnt/usb0"));
        assertEquals(-1L, a.usbOsVfsFree("/mnt/usb0"));

        // detached: no longer listed
        usb().removeUsbDevice(stick);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, stick);
        assertEquals("", a.getUsbStorageDevices());
        assertEquals(-1, a.usbStorageMount(bus, "/mnt/usb0"));
        controller.pause().stop().destroy();
    }

    /**
     * Turns count 16-bit words from start into bytes, low byte first. For example, 0x3B72 becomes
     * 0x72, 0x3B. The byte casts drop any bits above 16.
     */
    private static byte[] le(int[] words, int start, int count) {
        byte[] b = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            b[2 * i] = (byte) words[start + i];
            b[2 * i + 1] = (byte) (words[start + i] >> 8);
        }
        return b;
    }

    @Test
    public void etlockThroughActivity() {
        ActivityController<EtposActivity> controller = Robolectric.buildActivity(EtposActivity.class).setup();
        EtposActivity a = controller.get();
        // 128 words, each (i * 0x3B1D + 0x55) kept to 16 bits: 0x0055 for i = 0 and 0x3B72 for i =
        // 1.
        int[] words = new int[128];
        for (int i = 0; i < words.length; i++)
            words[i] = (i * 0x3B1D + 0x55) & 0xFFFF;
        // The second argument is the serial that FtdiSerial later reports as a number.
        UsbDevice lock = FtdiHardlock.usbDevice("/dev/bus/usb/001/002", "20240117");

        plugIn(lock, new FtdiHardlock(words));
        // The attach broadcast makes the activity request permission; nothing is counted until the
        // answer.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, lock);
        assertTrue(UsbManagerShadow.isAsked(lock));
        assertEquals(0, a.FtdiCount());
        answer(lock, true);
        // After the grant the device is read. The chip id is words 0x43 and 0x44, the EE data area
        // is the first 16 words, and an EEPROM read returns the words asked for as little-endian
        // bytes.
        assertEquals(1, a.FtdiCount());
        assertEquals(20240117L, a.FtdiSerial());
        assertArrayEquals(le(words, 0x43, 2), a.FtdiChipId());
        assertArrayEquals(le(words, 0, 16), a.FtdiEedataArea());
        assertArrayEquals(le(words, 0x20, 6), a.FtdiReadEeprom16(0x20, 6));
        // 0x7E + 4 = 0x82 goes past the 0x80 words, and the read gives null.
        assertNull(a.FtdiReadEeprom16(0x7E, 4));   // runs past the EEPROM

        usb().removeUsbDevice(lock);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, lock);
        // After detach every query returns its empty value: count 0, serial 0 and null arrays.
        assertEquals(0, a.FtdiCount());
        assertEquals(0L, a.FtdiSerial());
        assertNull(a.FtdiChipId());
        assertNull(a.FtdiEedataArea());
        assertNull(a.FtdiReadEeprom16(0x20, 6));

        // back on the bus without an attach broadcast: a rescan asks again; a refusal leaves it
        // out, and with no attach or detach for 3 s the activity rescans and asks once more
        usb().addOrUpdateUsbDevice(lock, false);
        a.rescanEtlock();
        answer(lock, false);
        assertEquals(0, a.FtdiCount());
        // Moving the looper 3 seconds on runs the delayed rescan. Its new request is what lets the
        // next answer pass its pending check.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        answer(lock, true);
        assertEquals(1, a.FtdiCount());
        assertEquals(20240117L, a.FtdiSerial());

        // refused once more, then the activity is gone before the 3 s rescan
        usb().revokePermission(lock, a.getPackageName());
        a.rescanEtlock();
        answer(lock, false);
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // With the looper 3 seconds on, nothing is pending, so the destroyed activity made no
        // further request.
        assertFalse(UsbManagerShadow.isAsked(lock));
    }
}
