// Stand-in for the Aclas SDK's norlavio.Drawer, which no registry serves. The cash drawer is wired
// to the printer: opening it sends the ESC/POS drawer pulse (ESC p) to the printer on the port
// (norlavio.Printer.port, the host's part).
package norlavio;

import java.io.IOException;

public class Drawer {

    /** ESC p 0 t1 t2: a pulse on pin 2, 50 ms on and 500 ms off. */
    public void open() {
        try {
            if (Printer.port != null)
                Printer.port.write(new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA});
        } catch (IOException e) {
        }
    }
}
