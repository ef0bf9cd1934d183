// Stand-in for the SDL engine's Java side (org.libsdl.app.SDLActivity), which no registry serves.
// A plain host: onCreate loads the libraries that getLibraries() names (a no-op under Robolectric
// with the app's packages instrumented) and keeps the running activity for getContext(). The
// engine itself (its native thread, surface and input) is not rebuilt.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    public static Context getContext() {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        for (String lib : getLibraries()) {
            System.loadLibrary(lib);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSingleton == this) {
            mSingleton = null;
        }
    }
}
