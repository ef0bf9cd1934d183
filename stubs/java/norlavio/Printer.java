// Stand-in for the Aclas printer SDK's norlavio.Printer, which no registry serves. What it computes
// is real: Write passes ESC/POS data on to the printer as given (standard Epson mode) and
// SetContrast sends the ESC/POS print-density command. The printer on the port is the host's part:
// "port" is the attached printer (null while none is attached) and receives every byte.
package norlavio;

import java.io.IOException;
import java.io.OutputStream;

public class Printer {

    /** The attached printer, set by the host's part; it receives every byte sent. */
    public static OutputStream port;

    private OutputStream out;
    private int type;

    /** Opens the printer of the type (0: 56 mm, 1: 80 mm): 1 when one is attached, -1 if not. */
    public int Open(int type, Object callback) {
        if (port == null)
            return -1;
        this.type = type;
        out = port;
        return 1;
    }

    /** The SDK's print mode: data is sent as written in every mode here. */
    public void SetPrintMode(int mode) {
    }

    /** Standard Epson (ESC/POS) mode, in which Write passes the data on as it is. */
    public void SetStdEpsonMode(byte mode) {
    }

    /** Dots in a raster line: 384 on 56 mm paper, 576 on 80 mm. */
    public int GetDotWidth() {
        return type == 0 ? 384 : 576;
    }

    public int Write(byte[] data) {
        return send(data);
    }

    /** GS ( K fn 49: print density. */
    public int SetContrast(int level) {
        return send(new byte[]{0x1D, 0x28, 0x4B, 0x02, 0x00, 0x31, (byte) level});
    }

    /** Ends the job in progress: what was written goes out. */
    public void Stop() {
        try {
            if (out != null)
                out.flush();
        } catch (IOException e) {
            out = null;
        }
    }

    public void Close() {
        out = null;
    }

    private int send(byte[] b) {
        if (out == null)
            return -1;
        try {
            out.write(b);
            return b.length;
        } catch (IOException e) {
            return -1;
        }
    }
}
