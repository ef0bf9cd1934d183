// Stand-in for the Icod printer SDK's port interface (com.szsicod.print.io.InterfaceAPI): the link
// PrinterAPI writes its commands through (USB here, see USBAPI).
package com.szsicod.print.io;

public interface InterfaceAPI {
    /** 0 when the port opened. */
    int openDevice();

    int closeDevice();

    /** Sends length bytes from offset; the count written, or -1. */
    int writeBuffer(byte[] buffer, int offset, int length);
}
