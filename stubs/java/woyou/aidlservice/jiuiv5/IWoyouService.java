// Stand-in for the Sunmi print service's interface (woyou.aidlservice.jiuiv5.IWoyouService), which
// no registry serves. On the device the service runs in another app and drives the built-in
// printer, the cash drawer and the customer display. Here Stub is that service's end: the host's
// part binds an instance of it for the intent the drivers send, and it records each call it gets
// and the bitmaps it is given.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IWoyouService extends IInterface {

    void printerInit(ICallback callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

    void openDrawer(ICallback callback) throws RemoteException;

    void cutPaper(ICallback callback) throws RemoteException;

    /** Customer display: 1 initialise, 2 wake up, 3 sleep, 4 clear. */
    void sendLCDCommand(int flag) throws RemoteException;

    /** Customer display: shows the bitmap (128 x 40 dots). */
    void sendLCDBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

    class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        /** Each call received, by name ("sendLCDCommand 1" for a display command). */
        public final List<String> calls = new ArrayList<>();
        /** The bitmaps last given to the printer and to the customer display. */
        public Bitmap printed, shown;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service's binder as the interface; the service runs in this process here. */
        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            return (IWoyouService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void printerInit(ICallback callback) {
            calls.add("printerInit");
        }

        @Override
        public void printBitmap(Bitmap bitmap, ICallback callback) {
            calls.add("printBitmap");
            printed = bitmap;
        }

        @Override
        public void openDrawer(ICallback callback) {
            calls.add("openDrawer");
        }

        @Override
        public void cutPaper(ICallback callback) {
            calls.add("cutPaper");
        }

        @Override
        public void sendLCDCommand(int flag) {
            calls.add("sendLCDCommand " + flag);
        }

        @Override
        public void sendLCDBitmap(Bitmap bitmap, ICallback callback) {
            calls.add("sendLCDBitmap");
            shown = bitmap;
        }
    }
}
