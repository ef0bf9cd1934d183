package pt.alverix.etmonitor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import pt.alverix.etpos.EtposActivity;

public class Etmonitor {
    //Etmonitor is the class responsible to interact with java and jni
    // this class is also responsible to control which devices are compatible with etmonitor

    private final static String TAG = "ETLOGS";
    private SecondDisplay secondDisplay = null;

    private final String[] whitelist = {"D2mini", "D2s", "T2s_LITE", "D2s_LITE_D", "S2",
            "T2s", "D2s_PLUS", "D2s_LITE_d_2nd_STGL"};
    private final String[] blacklist = new String[0];
    private DisplayManager mDisplayManager;
    private Display[] presentationDisplays;
    private Activity mainActivity;

    static {
        // Loaded once, when the class is first used. The native methods below fail if the library
        // is missing.
        System.loadLibrary("etmonitor");
    }

    /**
     * The context must be an EtposActivity, because isActiveFLG casts it before the Activity cast.
     * Otherwise a ClassCastException is thrown.
     */
    public Etmonitor(Context context) {
        //runs only if the device is not blacklisted and etmonitor is enabled in etpos.flg
        if (!isBlackListed() && isActiveFLG(context)) {
            mainActivity = (Activity) context;
            mDisplayManager = (DisplayManager) mainActivity.getSystemService(Context.DISPLAY_SERVICE);

            if (mDisplayManager != null) {
                // Get a list of presentation-capable displays.
                presentationDisplays =
                        mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
                // Only the first presentation display is used. With none, secondDisplay stays null
                // and isReady() returns false.
                if (presentationDisplays.length > 0) {
                    secondDisplay = new SecondDisplay(context, presentationDisplays[0]);
                    secondDisplay.show();
                } //else, no screen to show second screen info
            }
        }
    }

    /**
     * Each call starts a new Timer thread. The native loop runs there after 500, not on the UI
     * thread.
     */
    public void start() {
        //start jni etmonitor on a timer thread after a short delay
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                nativeETMonitor();
            }
        }, 500);
    }

    public boolean isReady() {
        return secondDisplay != null;
    }

    public SecondDisplay getSecondDisplay() {
        return secondDisplay;
    }

    //to access to second screen methods simple access
    int[] getScreenResolution() {
        if (secondDisplay != null)
            return secondDisplay.getScreenResolution();
        return new int[]{0, 0};
    }

    int[] getDisplayDPI() {
        if (secondDisplay != null)
            return secondDisplay.getDisplayDPI();
        return new int[]{0, 0};
    }

    void clearRect(int x, int y, int width, int height, int color) {
        if (secondDisplay != null)
            secondDisplay.clearRect(x, y, width, height, color);
    }

    void lineHV(int x, int y, int dx, int dy, int color) {
        if (secondDisplay != null)
            secondDisplay.lineHV(x, y, dx, dy, color);
    }

    void etmonPostInvalidate() {
        if (secondDisplay != null)
            secondDisplay.etmonPostInvalidate();
    }

    Bitmap getScreenArea() {
        if (secondDisplay != null)
            return secondDisplay.getScreenArea();
        return null;
    }


    private boolean isWhiteListed() {
        //method to check if the device is in our whitelist
        String deviceID = Build.MODEL;
        for (String device : whitelist)
            if (device.equals(deviceID)) {
                return true;
            }
        return false;
    }

    private boolean isBlackListed() {
        //method to check if the device is in our blacklist
        String deviceID = Build.MODEL;
        for (String device : blacklist)
            if (device.equals(deviceID)) {
                return true;
            }
        return false;
    }

    /**
     * Returns true only when one line contains "DSPL", "ETMON" and "|S|". A missing or unreadable
     * file gives false.
     */
    private boolean isActiveFLG(Context context) {
        //method to check if the application is to run or not
        File etposFLG = new File(((EtposActivity) context).getEtposDataDir(), "etpos.flg");
        Scanner etposFLGScanner = null;
        try {
            etposFLGScanner = new Scanner(etposFLG);
            while (etposFLGScanner.hasNextLine()) {
                String line = etposFLGScanner.nextLine();
                if (line.contains("DSPL")) {
                    Log.d(TAG, line);
                    if (line.contains("ETMON") && line.contains("|S|"))
                        return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            if (etposFLGScanner != null)
                etposFLGScanner.close();
        }
        return false;
    }

    /**
     * The native side is stopped even when no second display was shown.
     */
    public void StopEtmonitor() {
        //method for the main activity to turn off the second screen and shut down the etmonitor app
        if (secondDisplay != null)
            secondDisplay.cancel();
        stopNativeEtmonitor();
    }

    /**
     * Native call to start etmonitor
     */
    private native void nativeETMonitor();

    /**
     * Native call to stop etmonitor
     */
    private native void stopNativeEtmonitor();
}
