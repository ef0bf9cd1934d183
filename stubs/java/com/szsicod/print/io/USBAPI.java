// Stand-in for the Icod printer SDK's USB port (com.szsicod.print.io.USBAPI) used by the PT80KM-A
// printer. The port is the host's part: "device" is the attached printer (null when none is
// plugged) and records every byte it is sent.
package com.szsicod.print.io;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;

public class USBAPI implements InterfaceAPI {

    /** The printer on the USB port, set by the host's part. */
    public static OutputStream device;

    private OutputStream out;

    public USBAPI(Context context) {
    }

    @Override
    public int openDevice() {
        out = device;
        return out == null ? -1 : 0;
    }

    @Override
    public int closeDevice() {
        out = null;
        return 0;
    }

    @Override
    public int writeBuffer(byte[] buffer, int offset, int length) {
        if (out == null)
            return -1;
        try {
            out.write(buffer, offset, length);
            return length;
        } catch (IOException e) {
            return -1;
        }
    }
}
