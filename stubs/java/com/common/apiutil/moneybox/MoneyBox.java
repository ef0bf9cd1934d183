// Stand-in for the Wide/Telpo SDK's cash drawer control (com.common.apiutil.moneybox.MoneyBox):
// the drawer's output line is the device end; "sent" records each {box, state} it is set to.
package com.common.apiutil.moneybox;

import java.util.ArrayList;
import java.util.List;

public class MoneyBox {

    /** Every {box, state} written to the drawer outputs, in order. */
    public static final List<int[]> sent = new ArrayList<>();

    /** Sets drawer box's output on (1) or off (0). */
    public static synchronized void boxControl(int box, int state) {
        sent.add(new int[]{box, state});
    }
}
