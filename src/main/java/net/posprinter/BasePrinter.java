package net.posprinter;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Common part of the printers: commands go out over the connection as they are built.
 */
public class BasePrinter {
    protected IDeviceConnection connection;

    /**
     * How images become one bit per dot (BitmapToByteData): 0 sets a dot where the pixel is dark.
     */
    protected int bitmapConvertMode = 0;

    /**
     * Text goes to the printer in its own code page, GBK.
     */
    private static final Charset CHARSET = Charset.forName("GBK");

    public BasePrinter(IDeviceConnection connection) {
        this.connection = connection;
    }

    public BasePrinter sendData(byte[] data) {
        this.connection.sendData(data);
        return this;
    }

    public BasePrinter sendData(List<byte[]> data) {
        for (byte[] bytes : data) {
            this.connection.sendData(bytes);
        }
        return this;
    }

    protected byte[] strToBytes(String str) {
        return str.getBytes(CHARSET);
    }
}
