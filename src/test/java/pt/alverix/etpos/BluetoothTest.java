/*
 * Drives the activity's Bluetooth side: the permission requests and rationale dialog, paired and
 * full discovery that build the device list, a printer driver writing over an RFCOMM socket, and
 * the location settings check made as discovery starts. Two shadows model the remote device and
 * the socket link. Their static fields carry the newest socket and the fault switches across
 * calls, so a test that sets a switch clears it again. Each test builds the activity through
 * activity(), which keeps the controller so the test can destroy it at the end.
 */
package pt.alverix.etpos;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothTest.RfcommDevice.class, BluetoothTest.Link.class})
public class BluetoothTest {

    /** The remote device's end: keeps the RFCOMM socket the app opens to it, a new one each time. */
    @Implements(BluetoothDevice.class)
    public static class RfcommDevice extends ShadowBluetoothDevice {
        /**
         * Holds the newest socket; each open creates a new one, so checks after a reopen see the
         * latest.
         */
        static BluetoothSocket socket;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return socket = Shadow.newInstanceOf(BluetoothSocket.class);
        }
    }

    /** The link: connecting fails while out of range; once dropped, writes and flushes fail. */
    @Implements(BluetoothSocket.class)
    public static class Link extends ShadowBluetoothSocket {
        /**
         * Static switches read by every socket. A test that sets one must clear it before the next
         * test runs.
         */
        static boolean outOfRange, dropped;

        @Implementation
        protected void connect() throws IOException {
            if (outOfRange)
                throw new IOException("out of range");
            super.connect();
        }

        @Implementation
        protected OutputStream getOutputStream() {
            // FilterOutputStream's array writes go through write(int) one byte at a time, so a
            // dropped link fails bulk writes too.
            return new FilterOutputStream(super.getOutputStream()) {
                @Override
                public void write(int b) throws IOException {
                    if (dropped)
                        throw new IOException("link dropped");
                    super.write(b);
                }

                @Override
                public void flush() throws IOException {
                    if (dropped)
                        throw new IOException("link dropped");
                    super.flush();
                }
            };
        }
    }

    // The two runtime permissions the activity asks for together, under request code 3 as checked
    // below.
    private static final String[] BT = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ActivityController<EtposActivity> c;

    @Before
    public void start() {
        // A model with no built-in devices, so the list holds only what Bluetooth finds.
        ShadowBuild.setModel("Pixel");
        shadowOf(adapter).setEnabled(true);
    }

    private EtposActivity activity() {
        c = Robolectric.buildActivity(EtposActivity.class).setup();
        return c.get();
    }

    private BluetoothDevice device(String mac, String name, int cls) {
        BluetoothDevice d = adapter.getRemoteDevice(mac);
        shadowOf(d).setName(name);
        // BluetoothClass's int constructor is not public, so it is called through reflection with
        // the raw class value.
        shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, cls)));
        return d;
    }

    private static String names(EtposActivity a) {
        // Sorted by id so the printed list does not depend on the order the activity keeps its
        // devices in.
        TreeMap<String, String> m = new TreeMap<>();
        for (DeviceInfo d : a.DriverServiceGetDeviceArray())
            m.put(d.getId(), d.getName());
        return m.toString();
    }

    @Test
    public void permissionRequestsAndRationale() {
        EtposActivity a = activity();
        // granted before any enumerate: there is no discovery yet to start
        a.onRequestPermissionsResult(3, BT, new int[]{0, 0});
        assertFalse(adapter.isDiscovering());
        // The permissions are not yet granted to the app, so enumerate requests them instead of
        // discovering.
        a.DriverServiceEnumerate(0);
        PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(3, req.requestCode);
        assertArrayEquals(BT, req.requestedPermissions);
        assertFalse(adapter.isDiscovering());

        // refused: nothing starts; granted: discovery starts
        a.onRequestPermissionsResult(3, BT, new int[]{-1, -1});
        assertFalse(adapter.isDiscovering());
        // The grant is made in the app as well as in the result array; with both in place, the
        // answer now starts discovery.
        shadowOf(app).grantPermissions(BT);
        a.onRequestPermissionsResult(3, BT, new int[]{0, 0});
        assertTrue(adapter.isDiscovering());

        // with a rationale to give, a dialog comes first and its button asks for BLUETOOTH_ADMIN
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_ADMIN, true);
        a.requestBT_AdminPermission();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.BTADMIN_RATIONALE_MESSAGE), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's work finish before the last request is read.
        ShadowLooper.idleMainLooper();
        req = shadowOf(a).getLastRequestedPermission();
        // Request code 2 keeps this request apart from the code 3 request for scan and connect.
        assertEquals(2, req.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, req.requestedPermissions);
        c.pause().stop().destroy();
    }

    @Test
    public void discoveryAddsPrintersAndPrinterDriverWritesOverRfcomm() throws IOException {
        shadowOf(app).grantPermissions(BT);
        BluetoothDevice printer = device("00:11:22:33:44:01", "P58", 0x680);
        BluetoothDevice unnamed = device("00:11:22:33:44:03", null, 0x1f00);
        // Insertion order is kept, so the paired list is built the same way on every run.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(printer,
                device("00:11:22:33:44:02", "Mi Band 4", 0x1f00), unnamed,
                device("00:11:22:33:44:04", "Phone", 0x20c))));
        EtposActivity a = activity();

        // paired only: the printer-class devices, the excluded name left out, the unnamed numbered
        a.DriverServiceEnumerate(1);
        assertEquals("{00:11:22:33:44:01=P58, 00:11:22:33:44:03=Printer-3}", names(a));

        // full: found devices are added as they come; at the end those not found again are dropped
        a.DriverServiceEnumerate(0);
        assertTrue(adapter.isDiscovering());
        BluetoothDevice other = device("00:11:22:33:44:05", "PT-210", 0);
        for (BluetoothDevice d : new BluetoothDevice[]{unnamed, other})
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        ShadowLooper.idleMainLooper();
        // Three rather than four. The paired printer and the unnamed device were already listed,
        // and the unnamed one is not added twice; the newly found device makes the third.
        assertEquals(3, a.DriverServiceGetDeviceArray().length);
        adapter.cancelDiscovery();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        // The paired printer was not found during this run, so it is dropped; the two found
        // devices remain.
        assertEquals("{00:11:22:33:44:03=Printer-3, 00:11:22:33:44:05=PT-210}", names(a));
        // The found-device receiver is unregistered once discovery finishes.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());

        // the printer driver: bytes written reach the RFCOMM socket
        String mac = other.getAddress();
        // Writing to a device that has not been opened returns -1.
        assertEquals(-1, a.DriverServiceWrite(mac, new byte[]{1}));
        assertTrue(a.DriverServiceOpen(mac));
        assertEquals(3, a.DriverServiceWrite(mac, "abc".getBytes()));
        byte[] got = new byte[3];
        // Robolectric's socket keeps the written bytes in a sink the test reads back.
        assertEquals(3, shadowOf(RfcommDevice.socket).getOutputStreamSink().read(got));
        assertArrayEquals("abc".getBytes(), got);
        a.DriverServiceClose(mac);
        // Closing disconnects the socket, and a later write returns -1 again.
        assertFalse(RfcommDevice.socket.isConnected());
        assertEquals(-1, a.DriverServiceWrite(mac, new byte[]{1}));

        // printer out of range: the open fails and its socket is closed, so it cannot connect later
        Link.outOfRange = true;
        // The connect throws, so open returns false.
        assertFalse(a.DriverServiceOpen(mac));
        Link.outOfRange = false;
        // The failed socket was closed, so connecting it again throws even in range.
        assertThrows(IOException.class, RfcommDevice.socket::connect);
        // the link drops: the write fails and the socket is closed although flushing fails
        assertTrue(a.DriverServiceOpen(mac));
        Link.dropped = true;
        // The first byte's write throws, so the write reports -1.
        assertEquals(-1, a.DriverServiceWrite(mac, "abc".getBytes()));
        assertFalse(RfcommDevice.socket.isConnected());
        // Cleared so the static switch does not leak into other tests.
        Link.dropped = false;
        c.pause().stop().destroy();
    }

    @Test
    public void gpsSwitchOnRequestedAsDiscoveryStarts() {
        shadowOf(app).grantPermissions(BT);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        EtposActivity a = activity();
        // GPS on: no request
        a.DriverServiceEnumerate(1);
        // Tag of the fragment that carries the settings answer back to the activity; its absence
        // means no check was sent.
        assertNull(a.getFragmentManager().findFragmentByTag("LifecycleFragmentImpl"));
        // GPS off: the location settings check is sent, its answer to come back to this activity
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        a.DriverServiceEnumerate(1);
        // Idling runs the check's posted work, which adds the fragment.
        ShadowLooper.idleMainLooper();
        assertNotNull(a.getFragmentManager().findFragmentByTag("LifecycleFragmentImpl"));
        c.pause().stop().destroy();
    }
}
