/*
 * Runs the native etcloud routine on a background thread with the zip path, terminal ID and type
 * given at construction. The native library loads when the class is initialized, and a load
 * failure ends the process.
 */
package pt.alverix.etpos;

import android.util.Log;

public class EtcloudService {

    static {
        try {
            System.loadLibrary("etcloud");
        } catch (UnsatisfiedLinkError e) {
            Log.e(EtcloudService.ETLOGS, "EcloudService loading library error: " + e);
            System.exit(1);
        }
    }

    private static final String ETLOGS = "ETLOGS";
    private Thread      etcloudThread = null;
    private String      zipFile;
    private String      termID;
    private String      type;



    public EtcloudService(String zipPath, String termID, String type){
        this.zipFile = zipPath;
        this.termID = termID;
        this.type = type;
    }

    /**
     * A later call returns at once because etcloudThread is never cleared, so the native routine
     * starts at most once per instance.
     */
    public void StartETCLOUD()
    {
        if ( etcloudThread != null) {
            return;
        }

        Runnable r = new Runnable() {
            public void run() {
                nativeETCLOUD(zipFile,termID,type);
            }
        };

        this.etcloudThread = new Thread(r);
        this.etcloudThread.start();
    }

    public native void nativeETCLOUD(String zipPath, String termID, String type);
}
