/*
 * Drives a printer over a Bluetooth RFCOMM serial-port link identified by a MAC address. open()
 * checks that the local adapter is enabled, drops any earlier link, connects a socket and keeps
 * its output stream; write() pushes raw bytes to that stream; close() pauses, then flushes and
 * releases both. bluetoothIsConnected tracks the socket and the inherited deviceIsReady gates
 * writes, so bytes are sent only after open() has returned true. A failed connect or write calls
 * close(), which leaves the driver ready to be opened again.
 */
package pt.alverix.etpos.drivers.generic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import pt.alverix.etpos.DriverInfo;

public class BluetoothPrinterDriver extends DriverInfo {

    static final String TAG = "ETLOGS";

    public BluetoothPrinterDriver(String mac) {
        super();
        msMAC = mac;
    }

    @Override
    public boolean open() {
        if (!mBT.isEnabled()) {
            Log.e(TAG, "----------------- BluetoothPrinterDriver::open: mBT.isEnabled()=false");
            return false;
        }
        // Reopening tears down the previous socket first, so only one RFCOMM link is held at a
        // time.
        if (bluetoothIsConnected) {
            close();
        }
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(msMAC);
        UUID uuid = UUID.fromString(UUID_SPP);
        try {
            // From API level 10 the insecure variant is used, which connects without requiring
            // authentication or encryption; earlier levels only offer the authenticated call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                mbsSocket = device.createInsecureRfcommSocketToServiceRecord(uuid);
            } else {
                mbsSocket = device.createRfcommSocketToServiceRecord(uuid);
            }
            // connect() blocks until the link is up or throws; the catch block closes the
            // half-built socket so no stale socket or stream is kept.
            mbsSocket.connect();
            mosOut = mbsSocket.getOutputStream();
            bluetoothIsConnected = true;
        }
        catch (Exception e) {
            Log.e(TAG, "----------------- BluetoothPrinterDriver::open error:" + e.toString());
            close();
            return false;
        }
        // Readiness is set only once the socket is connected and its output stream obtained.
        deviceIsReady = true;
        return true;
    }

    @Override
    public void close() {
        // Clearing readiness first makes write() refuse new data during teardown; the ten 100 ms
        // sleeps that follow add about one second before the stream is flushed.
        deviceIsReady = false;
        // allow things to finish...
        for(int i=0;i<10;i++)
            SystemClock.sleep(100);
        // A socket is closed whether or not it connected, and even when flushing fails.
        if (mbsSocket != null) {
            try {
                if (mosOut!=null) {
                    mosOut.flush();
                    mosOut.close();
                }
            }
            catch (IOException ioe) {
                Log.e(TAG, getClass().getName() + ":" + ioe.toString());
            }
            try {
                mbsSocket.close();
            }
            catch (IOException ioe) {
                Log.e(TAG, getClass().getName() + ":" + ioe.toString());
            }
            mosOut = null;
            mbsSocket = null;
            bluetoothIsConnected = false;
        }
    }


    @Override
    public int write(byte[] data) {
        // Returns -1 without touching the stream unless open() completed, and -1 when the write
        // fails.
        if (!deviceIsReady || !bluetoothIsConnected)
            return DEVICE_NOT_READY;
        try {
            mosOut.write(data);
        }
        catch (IOException ioe) {
            Log.e(TAG, getClass().getName() + ":" + ioe.toString());
            // After a failed write the link is treated as dead and the socket is released, so
            // open() must be called again before further writes.
            close();
            deviceIsReady=false;
            return -1;
        }
        // OutputStream.write either writes the whole array or throws, so the full length is
        // reported as sent.
        return data.length;
    }

    private boolean bluetoothIsConnected = false;

    private final String msMAC;
    /**
     * Captured at construction; open() checks that this adapter is enabled before connecting.
     */
    private final BluetoothAdapter mBT = BluetoothAdapter.getDefaultAdapter();
    private BluetoothSocket mbsSocket = null;
    private OutputStream mosOut = null;

    private static final String UUID_SPP = "00001101-0000-1000-8000-00805F9B34FB";//SerialPortServiceClass_UUID


}
