/*
 * Wraps the native etdsp library. StartETDSP runs nativeETDSP on one background thread, and
 * StopETDSP signals that thread through stopNativeETDSP and waits for it to end. The library loads
 * at class initialization, and a load failure exits the process.
 */
package pt.alverix.etpos;

import android.util.Log;

public class EtdspService {

    static {
        try {
            System.loadLibrary("etdsp");
        } catch (UnsatisfiedLinkError e) {
            Log.e(EtdspService.ETLOGS, "EtdspService loading library error: " + e);
            System.exit(1);
        }
    }

    private static final String ETLOGS = "ETLOGS";
    private Thread etdspThread = null;



    public EtdspService(){
    }

    public void StartETDSP()
    {
        if ( this.etdspThread != null) {
            return;
        }

        Runnable r = new Runnable() {
            public void run() {
                nativeETDSP();
            }
        };

        this.etdspThread = new Thread(r);
        this.etdspThread.start();
    }

    /**
     * The native side is signalled before join so the thread can return. Clearing etdspThread
     * afterwards lets StartETDSP start a new thread. With no running thread it still signals but
     * skips the join.
     */
    public void StopETDSP(){
        stopNativeETDSP();
        if(this.etdspThread != null ){
            try {
                this.etdspThread.join();
            }catch(Exception e){
                Log.v(ETLOGS, "Problem stopping thread: " + e);
            }
            this.etdspThread = null;
        }
    }

    public native void nativeETDSP();
    public native void stopNativeETDSP();

}
