// Stand-in for the Wide/Telpo device SDK's entry point (com.common.apiutil.util.SDKUtil): the
// printer (UsbThermalPrinter.start) works only after initSDK(); the drawer and sub-display do not
// check it.
package com.common.apiutil.util;

import android.content.Context;

public class SDKUtil {

    private static SDKUtil instance;

    private boolean initialised;

    private SDKUtil() {
    }

    public static synchronized SDKUtil getInstance(Context context) {
        if (instance == null)
            instance = new SDKUtil();
        return instance;
    }

    public void initSDK() {
        initialised = true;
    }

    /** Whether initSDK() has run. */
    public static boolean isInitialised() {
        return instance != null && instance.initialised;
    }
}
