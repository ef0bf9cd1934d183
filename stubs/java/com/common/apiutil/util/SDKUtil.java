// Stand-in for the Wide/Telpo device SDK's entry point (com.common.apiutil.util.SDKUtil): the
// printer, drawer and sub-display calls of com.common.apiutil work only after initSDK().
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
