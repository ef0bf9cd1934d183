/*
 * Checks TSC label output over a USB connection in Robolectric. attachUsbPrinter registers a
 * shadow USB printer with permission already granted. POSConnect lists that printer and opens a
 * connection to it by device name. TSCPrinter's chained commands are then compared, as text, with
 * what the simulated printer received, including the BITMAP row encoding. Finally printerStatus is
 * checked once with a queued reply and once without one. That second call must time out and report
 * -1.
 */
package net.posprinter;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TSCPrinterTest {

    /** The host's part: a USB printer (one printer-class interface) attached, permission granted. */
    public static String attachUsbPrinter() {
        // A single configuration with one interface of the printer class; POSConnect's device list
        // finds the printer through this interface.
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 50);
        config.setInterfaces(new Parcelable[]{new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2)});
        // The serial reader below answers null, so the device has no serial number.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/004", 0x0fe6, 0x811e, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[]{config}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return null;
                    }
                });
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // The true flag grants permission, so connect needs no permission dialog.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        // This device name is the address passed to connect and used to look up the simulated
        // printer.
        return device.getDeviceName();
    }

    @Test
    public void labelCommandsBitmapAndStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = attachUsbPrinter();
        POSConnect.init(app);
        assertEquals(Collections.singletonList(name), POSConnect.getUsbDevices(app));
        IDeviceConnection connection = POSConnect.createDevice(POSConnect.DEVICE_TYPE_USB);
        int[] code = {0};
        connection.connect(name, (c, msg) -> code[0] = c);
        // The connect result reaches the callback through the main looper; idling it runs the
        // callback so code[0] is set.
        ShadowLooper.idleMainLooper();
        assertEquals(POSConnect.CONNECT_SUCCESS, code[0]);

        // The 10-pixel width needs 2 bytes a row. Row 0 has pixel 0 black, giving 0x7F then 0xFF
        // with padding bits set. Row 1 has pixel 9 black, which is bit 6 of its second byte,
        // giving 0xFF then 0xBF.
        Bitmap bmp = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(9, 1, Color.BLACK);
        TSCPrinter tsc = new TSCPrinter(connection);
        // box takes a width and height: 10,20 plus 100,50 is printed as corners 110,70. gapInch
        // writes no unit, and text, barcode and qrcode fill in their fixed extra fields.
        tsc.sizeMm(60, 40).gapMm(2, 0).gapInch(0.12, 0).blineMm(3, 1).cls().text(10, 20, "3", "A1").barcode(10, 50, "128", 40, "123")
                .qrcode(10, 100, 4, 0, "Q").box(10, 20, 100, 50, 2).bitmap(5, 6, 0, 200, bmp).print();
        assertEquals("SIZE 60.0 mm,40.0 mm\r\nGAP 2.0 mm,0.0 mm\r\nGAP 0.12,0.0\r\nBLINE 3.0 mm,1.0 mm\r\nCLS\r\nTEXT 10,20,\"3\",0,1,1,\"A1\"\r\n"
                        + "BARCODE 10,50,\"128\",40,1,0,2,2,\"123\"\r\nQRCODE 10,100,L,4,A,0,\"Q\"\r\nBOX 10,20,110,70,2\r\n"
                        // 10 dots give 2 bytes a row, a printed dot is a 0 bit
                        + "BITMAP 5,6,2,2,0,\u007f\u00ff\u00ff\u00bf\r\nPRINT 1\r\n",
                new String(UsbConnection.printer(name).received(), ISO_8859_1));

        BlockingQueue<Integer> status = new LinkedBlockingQueue<>();
        // The answer is queued before the query, so the 1000 ms wait gets its first byte, 0x12.
        UsbConnection.printer(name).answer(new byte[]{0x12, 0x00});
        tsc.printerStatus(1000, status::add);
        assertEquals(0x12, (int) status.poll(5, SECONDS));
        // With nothing queued, the 100 ms timeout passes -1 to the callback.
        tsc.printerStatus(100, status::add); // nothing comes back
        assertEquals(-1, (int) status.poll(5, SECONDS));
        String all = new String(UsbConnection.printer(name).received(), ISO_8859_1);
        // Each printerStatus call sends one ESC ! ? query, whether or not it is answered.
        assertEquals("\u001b!?\u001b!?", all.substring(all.length() - 6));
    }
}
