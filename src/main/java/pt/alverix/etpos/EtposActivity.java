/*
 * Hosts a native main library, loaded by SDLActivity through getLibraries and getMainSharedObject,
 * and gives that code public Java methods for storage permission, network state, USB storage,
 * Etlock queries, driver I/O, key sounds, display and device data, signature and version checks,
 * file import/export and updates. onCreate captures the AssetManager and lets SDLActivity start,
 * then runApp builds the helper objects in a fixed order, and onDestroy tears them down again.
 * Most helpers sit in static fields. The USB, Etlock and driver wrappers check their helper for
 * null and return a fallback such as -1, 0, false, an empty string or null instead of throwing.
 * Permission answers come back through onRequestPermissionsResult, which acts on them by request
 * code.
 */
package pt.alverix.etpos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.libsdl.app.SDLActivity;

import pt.alverix.etmonitor.Etmonitor;

public class EtposActivity extends SDLActivity {
    private static final String TAG = "ETLOGS";
    // ET Monitor instance variable
    private Etmonitor	etmonitor = null;
    // Etlock instance variable
    private static Etlock mEtlock = null;
    // UsbStorage instance variable
    private static UsbStorage mUsbStorage = null;
    // UsbPermissions instance variable
    private static UsbPermissions mUsbPermissions = null;
    // NetworkIP instance variable
    private static NetworkIP netIp = null;
    // EtdspService instance variable
    private static EtdspService etdspService = null;
    // Driver Service instance variable
    private static DriverService mDriverService = null;
    /**
     * Set by startSAFManager. importFiles, exportFiles and onActivityResult use it without a null
     * check, so they depend on runApp having run first.
     */
    private static  SAF_FileManager mSAF_FileManager = null;
    /**
     * Captured in onCreate before super.onCreate runs, and handed out unchanged by
     * getAssetManager.
     */
    private AssetManager mgr;
    private DeviceUuidFactory devUUID = null;
    /**
     * Becomes true only when the storage rationale dialog is shown. From then on,
     * getExternalStoragePermStatus stops issuing new requests and only reports permissiongranted.
     */
    private boolean permissionasked = false;
    /**
     * Set to true only in onRequestPermissionsResult for request code 1. A refusal there ends the
     * process, so false means no answer has arrived yet.
     */
    private boolean permissiongranted = false;
    /**
     * Created by UpdateApk. FinishUpdate does nothing while this is still null.
     */
    private UpdateFactory updater;
    private boolean FinishUpdate = false;

    /**
     * Uppercase hex SHA-1 fingerprint, compared case-insensitively with calcSHA1 output in
     * checkApkCertificateSignature.
     */
    private final static String CERT_FINGERPRINT_SHA1_DEBUG = "4842823EA1C88AD3463E6EAF6EBB26892DD7977D";
    private final static String CERT_FINGERPRINT_SHA1_RELEASE = "4842823EA1C88AD3463E6EAF6EBB26892DD7977D";

    /**
     * Codes that keyclick maps to AudioManager key-press effects. Any other value plays the
     * standard sound.
     */
    private final static int KEY_SOUND_RETURN = 1;
    private final static int KEY_SOUND_SPACEBAR = 2;
    private final static int KEY_SOUND_STANDARD = 3;

    // Private variables
    private int REQUEST_BTADMIN = 2;
    /**
     * Request codes for the Bluetooth permission requests. Only code 3 has a branch in
     * onRequestPermissionsResult, which enables the adapter when the first result is granted.
     */
    private int REQUEST_BTSCAN = 3;
    public static final int REQUEST_CODE_LOC = 0x100;

    /**
     * SDLActivity loads these libraries in array order, so SDL is loaded before the main library.
     */
    protected String[] getLibraries() {
        return new String[] {
    	        "SDL2-2.0",
                "etposmain",
        };
    }

    /**
     * Must be the file name of the "etposmain" entry above, with the lib prefix and .so suffix
     * added, because SDLActivity looks up the main entry point in this file.
     */
    protected String getMainSharedObject() {
        return "libetposmain.so";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "EtposActivity.onCreate ----------------------: MANUFACTURER="+Build.MANUFACTURER+"; MODEL="+Build.MODEL);
        mgr = this.getResources().getAssets();
        super.onCreate(savedInstanceState);

        // Do ET initialization...
        runApp();
    }

    /**
     * Order matters here. startDriverService must run before startUSBDevices because
     * UsbPermissions is given the current mDriverService, and it would receive null if the two
     * calls were swapped.
     */
    private void runApp() {
        devUUID = new DeviceUuidFactory(this);

        cmdTurnEtdspServiceOn();

        startNetworkIP();

        startDriverService();

        startUSBDevices();

        startSAFManager();

        startEtmonitor();
    }

    /**
     * The driver service is paused before SDLActivity's own pause handling, and resumed before
     * SDLActivity resumes.
     */
    @Override
    protected void onPause() {
        // ET Pause stuff
    	DriverServiceOnPause(); 
        super.onPause();
    }

    @Override
    protected void onResume() {
        // ET Resume stuff
    	DriverServiceOnResume();
        super.onResume();
    }

    /**
     * endUSBDevices and stopNetworkIP dereference their helpers directly, so this teardown assumes
     * runApp completed in onCreate.
     */
    @Override
    protected void onDestroy() {
        stopDriverService();

        endUSBDevices();

        stopNetworkIP();

        cmdTurnEtdspServiceOff();

        turnEtmonitorOff();

        super.onDestroy();
    }

    /**
     * Implemented in the native library; no Java code shown here calls them.
     */
    public native void OnDemandAssetManagerOnPause();

    public native void OnDemandAssetManagerOnResume();

    public AssetManager getAssetManager() {
    	return mgr;
    }

    /**
     * Returns the absolute path of the app-specific external files directory.
     */
    public String getEtposDataDir() {
        File myDir = getExternalFilesDir(null);
        String extDir = myDir.getAbsolutePath();
        
        return extDir;
    }

    /**
     * Only a positive button is offered, and it ends the whole process, so this dialog always
     * terminates the app once acknowledged.
     */
    public void StoragePermissionRefusedMessage( ) {
    	Log.d(TAG, "StoragePermissionMessage");
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	alertDialogBuilder.setMessage(R.string.storage_perm_refused_window_message).setTitle(R.string.storage_perm_refused_window_tittle);

        alertDialogBuilder.setPositiveButton( R.string.storage_perm_refused_window_posbutton, new DialogInterface.OnClickListener()
        {
          public void onClick( DialogInterface dialog, int which )
          {
            	System.exit(0);
          }
        });

        AlertDialog ad = alertDialogBuilder.create();
        ad.show();
    }

    /**
     * Positive button issues the storage permission request (answered in
     * onRequestPermissionsResult case 1). Negative button exits the process immediately.
     */
    public void StoragePermissionMessage( ) {
    	Log.d(TAG, "StoragePermissionMessage");
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	alertDialogBuilder.setMessage(R.string.storage_perm_window_message).setTitle(R.string.storage_perm_window_tittle);

    	alertDialogBuilder.setPositiveButton( R.string.storage_perm_window_posbutton, new DialogInterface.OnClickListener()
		{
		  public void onClick( DialogInterface dialog, int which )
		  {
    			EtposRequestPermissions();
		  }
		});

    	alertDialogBuilder.setNegativeButton( R.string.storage_perm_window_negbutton, new DialogInterface.OnClickListener()
    	{
    		public void onClick( DialogInterface dialog, int which )
    		{
    			Log.e(TAG, "External Storage permission refused, aborting.");
    			System.exit(0);
    		}
    	});

    	AlertDialog ad = alertDialogBuilder.create();
    	ad.show();
    }

    /**
     * Cases, in order. Below API 23 runtime permissions do not exist, so true. If already granted,
     * true. If a rationale should be shown, the dialog opens and false is returned. Otherwise a
     * request is sent and permissiongranted is returned, which is normally still false because the
     * answer arrives asynchronously, so callers are expected to poll again. Once the rationale
     * path has been taken, every later call just reports permissiongranted.
     */
    public boolean getExternalStoragePermStatus() {
    	Log.d(TAG, "getExternalStoragePermStatus");
    	if ( this.permissionasked == false  ) {
    		if ( Build.VERSION.SDK_INT >= 23) {
                if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                	return true;
                } else {
	                if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) ) {
	    	    		permissionasked = true;
	                	StoragePermissionMessage();
	                	return false;
	                } else {
	                    EtposRequestPermissions();
                	}
                	return this.permissiongranted;
	            }
	        } else {
	        	return true;
	        }    	
    	} else {
    		if ( this.permissiongranted == true) {
    			return true;
    		}
    		Log.d(TAG, "this.permissionasked=true, this.permissiongranted=false");
    		return false;
    	}
    }

    /**
     * Request code 1 must match the case 1 branch of onRequestPermissionsResult. Below API 23 no
     * request is made and no callback will come.
     */
    public void EtposRequestPermissions( ) {
    	Log.d(TAG, "EtposRequestPermissions");
        if (Build.VERSION.SDK_INT >= 23) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
        }
    }

    /**
     * An empty grantResults array means the request was cancelled. For code 1 that counts as a
     * refusal and exits. Codes other than 1 and 3 fall through the switch with no action.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Success
                	permissiongranted = true;
                } else {

                	// Permission refused end the program
                	Log.e(TAG, "External Storage Permissions refused, exiting");
                	System.exit(0);
                }
                break;
            }
            // Only the first entry, BLUETOOTH_SCAN in the scan/connect request, is checked before
            // the adapter is enabled through the driver service.
            case 3:
            	// If request is cancelled, the result array are empty
            	if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		 mDriverService.enableBTAdapter();   
            	}
        }
    }

    /**
     * Each call replaces the static service with a new started instance. The Off method stops it
     * and clears the field, so a second Off call does nothing.
     */
    private void cmdTurnEtdspServiceOn( ) {
        EtposActivity.etdspService = new EtdspService();
        EtposActivity.etdspService.StartETDSP();
    }
    private void cmdTurnEtdspServiceOff( ) {
        if ( EtposActivity.etdspService != null) {
            EtposActivity.etdspService.StopETDSP();
            EtposActivity.etdspService = null;
        }
    }

    public void startEtcloud( String user, String passwd, String dataPath ) {
        // A new EtcloudService is started on every call and no reference to it is kept.
        new EtcloudService(user, passwd, dataPath).StartETCLOUD();
    }

    private void startNetworkIP( ) {
    	netIp = new NetworkIP(this);
    	// LOLLIPOP is API 21, so devices up to API 20 use the older connectivity registration and
    	// newer ones use the API 21+ variant.
    	if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ) {
			netIp.registerConnectivityNetworkMonitorForAPI20AndDown();
    	} else {
    		netIp.registerConnectivityNetworkMonitorForAPI21AndUp();
    	}
    }

    private void stopNetworkIP( ) {
		// netIp is not null-checked, so this must follow a successful startNetworkIP.
		netIp.unregisterConnectivityNetworkMonitor();
		netIp = null;
    }

    public String getIpAddress( ) {
    	// getIpAddress passes false and getVpnIpAddress passes true to the same static lookup,
    	// which needs no started NetworkIP instance.
    	return NetworkIP.getIPAddress(false);
    }

    public String getVpnIpAddress( ) {
    	return NetworkIP.getIPAddress(true);
    }

    public int getNetworkType( ) {
    	// This method and the next two use netIp directly, so they are only valid between
    	// startNetworkIP and stopNetworkIP.
    	return netIp.getType();
    }

    public boolean isNetworkConnected( ) {
		return netIp.isNetworkConnected();
    }

    public int getWifiSignalStrength( ) {
    	return netIp.getWifiSignalStrength();
    }

    private void startUSBDevices( ) {
        // Etlock and UsbStorage are created first so UsbPermissions can be given both, together
        // with the already-started driver service, before checkPermissions runs.
        mEtlock = new Etlock();

        mUsbStorage = new UsbStorage();

        mUsbPermissions = new UsbPermissions( mEtlock, mUsbStorage, mDriverService);
        mUsbPermissions.checkPermissions();
    }

    // Etlock methods
    public long FtdiSerial( ) {
        // Each Etlock wrapper answers 0 or null when no Etlock exists, for example after
        // endUSBDevices has cleared it.
        if ( mEtlock != null ) {
            return mEtlock.getSerial();
        }
        return 0;
    }
    public byte[] FtdiChipId(  ) {
        if ( mEtlock != null ) {
            return mEtlock.getChipId();
        }
        return null;
    }
    public byte[] FtdiEedataArea(  ) {
        if ( mEtlock != null ) {
            return mEtlock.getEedataArea();
        }
        return null;
    }
    public byte[] FtdiReadEeprom16( int offset, int size) {
        if ( mEtlock != null ) {
            return mEtlock.FtdiReadEeprom16(offset, size);
        }
        return null;
    }
    public int FtdiCount( ) {
        if ( mEtlock != null ) {
            return mEtlock.getEtlockCount();
        }
        return 0;
    }
    // UsbStorage methods
    public int usbStorageMount( String in, String out ) {
        // UsbStorage wrappers use -1 as the failure value for int and long results, an empty
        // string or null for text, and false or 0 for checks, whenever no UsbStorage exists.
        if ( mUsbStorage != null ) {
            return mUsbStorage.usbStorageMount(in,out);
        }
        return -1;
    }
    public int usbStorageUmount( String in ) {
        if ( mUsbStorage != null ) {
            return mUsbStorage.usbStorageUmount(in);
        }
        return -1;
    }
    public String getUsbStorageDevices( ) {
        if ( mUsbStorage != null ) {
            return mUsbStorage.getUsbStorageDevices();
        }
        return "";
    }
    public long getUsbStorageSize( String key ) {
        if ( mUsbStorage != null ) {
            return mUsbStorage.getUsbStorageSize( key );
        }
        return 0;
    }
    public boolean isUsbStorageDevice( String key ) {
        if ( mUsbStorage != null ) {
            return mUsbStorage.isUsbStorageDevice( key );
        }
        return false;
    }
    public String getUsbStorageVendor( String key ) {
        if ( mUsbStorage != null ) {
            return mUsbStorage.getUsbStorageVendor( key );
        }
        return "";
    }
    /**
     * The int returned by the open calls is the id passed later to usbReadInputFile,
     * usbReadLineFromFile, usbWriteOutputFile and closeFile.
     */
    public int openUsbInputFile( String path ) {
        if ( mUsbStorage != null ) {
            return mUsbStorage.openUsbInputFile( path );
        }
        return -1;
    }
    public int openUsbOutputFile( String path ) {
        if ( mUsbStorage != null ) {
            return mUsbStorage.openUsbOutputFile( path );
        }
        return -1;
    }
    public void closeFile( int id ) {
        if ( mUsbStorage != null ) {
        	mUsbStorage.usbCloseFile( id );
        }
    }
    public int CopyFile( String in, String out ) {
        if ( mUsbStorage != null ) {
            return mUsbStorage.usbCopyFile(in,out);
        }
        return -1;	
}
    public int usbReadInputFile( int fd, byte[] data ) {
        if ( mUsbStorage != null ) {
            return mUsbStorage.usbReadInputFile( fd, data );
        }
        return -1;
    }

    public int usbReadLineFromFile( int fd, byte[] data ) {
        if ( mUsbStorage != null ) {
            return mUsbStorage.usbReadLineFromFile( fd, data );
        }
        return -1;
    }

    public long[] usbFileStat( String in ) {
        if ( mUsbStorage != null ) {
            return mUsbStorage.usbFileStat( in );
        }
        return null;
    }

    public String usbListDir( String file ) {
        if ( mUsbStorage != null ) {
            return mUsbStorage.usbListDir( file );
        }
        return null;
    }

    public int usbWriteOutputFile( int fd, byte[] data) {
        if ( mUsbStorage != null ) {
            return mUsbStorage.usbWriteOutputFile( fd, data );
        }
        return -1;
    }

    public int usbMkDir( String path) {
        if ( mUsbStorage != null ) {
            return mUsbStorage.usbMkDir( path );
        }
        return -1;
    }

    public int usbMkDirRecursive( String path) {
        if ( mUsbStorage != null ) {
            return mUsbStorage.usbMkDirRecursive( path );
        }
        return -1;
    }
    public long usbOsVfsFree( String path )
    {
        if (mUsbStorage != null ) {
            return mUsbStorage.usbOsVfsFree( path );
        }
        return -1;
    }
    public int usbUnlinkFile( String path )
    {
        if (mUsbStorage != null ) {
            return mUsbStorage.usbUnlinkFile( path );
        }
        return -1;
    }
    public int usbCheckPathExists( String path )
    {
        // Unlike most int wrappers here, the fallback is 0 rather than -1 when no storage helper
        // exists.
        if (mUsbStorage != null ) {
            return mUsbStorage.usbCheckPathExists( path );
        }
        return 0;
    }
    public int usbRemoveDir( String path )
    {
        if (mUsbStorage != null ) {
            return mUsbStorage.usbRemoveDir( path );
        }
        return -1;
    }

    private void endUSBDevices( ) {
        // end is called on UsbPermissions before the three static references are dropped, so it
        // can still use the objects it was given.
        mUsbPermissions.end();
        mEtlock = null;
        mUsbStorage = null;
        mUsbPermissions = null;
    }
    // Driver methods
    private void startDriverService( ) {
    	// A fresh instance replaces any previous one. Every DriverService wrapper below returns
    	// false, -1 or null, or does nothing, while this field is null.
    	mDriverService = new DriverService();
    }
    public DeviceInfo[] DriverServiceGetDeviceArray() {
    	if ( mDriverService != null ) {
    		return mDriverService.getDeviceArray();
    	}
    	return null;
    }
    public void DriverServiceEnumerate(int flags) {
    	if ( mDriverService != null ) {
    		mDriverService.enumerate(flags);
    	}
    }
    public boolean DriverServiceOpen( String device ) {
    	if ( mDriverService != null ) {
    		return mDriverService.open(device);
    	}
    	return false;
    }
    public void DriverServiceClose( String device ) {
    	if ( mDriverService != null ) {
    		mDriverService.close(device);
    	}
    }
    public int DriverServiceWrite(String device, byte[] data ) {
    	if ( mDriverService != null ) {
    		return mDriverService.write(device,data);
    	}
    	return -1;
    }
    public int DriverServiceRead(String device, byte[] data ) {
    	if ( mDriverService != null ) {
    		return mDriverService.read(device,data);
    	}
    	return -1;
    }
    public boolean DriverServiceHasData(String device) {
    	if ( mDriverService != null ) {
    		return mDriverService.has_data(device);
    	}
    	return false;
    }
    public boolean DriverServiceDeviceReady(String device) {
    	if ( mDriverService != null ) {
    		return mDriverService.device_ready(device);
    	}
    	return false;
    }
    public boolean DriverServiceSetSerial( String device, int baudrate, int wordLen, int stopBits, int parity, int flowCtrl ) {
    	if ( mDriverService != null ) {
    		return mDriverService.set_serial(device, baudrate, wordLen, parity, stopBits, flowCtrl );
    	}
    	return false;
    }
    public boolean DriverServiceCtrl(String device, int request, byte[] data ) {
    	if ( mDriverService != null ) {
    		return mDriverService.ctrl(device, request, data);
    	}
    	return false;
    }
    public void DriverServiceOnPause( ) {
    	if ( mDriverService != null ) {
    		mDriverService.onPause();
    	}
    } 
    public void DriverServiceOnResume( ) {
    	if ( mDriverService != null ) {
    		mDriverService.onResume();
    	} 
    }    
    private void stopDriverService( ) {
    	// The field is cleared even if it was already null, so later driver calls take their
    	// fallback paths.
    	if ( mDriverService != null ) {
    		mDriverService.end();
    	}
    	mDriverService = null;
    }    

    // Audio methods
   public void keyclick(int keytype) {
        // Example: keytype 2 selects FX_KEYPRESS_SPACEBAR, while 7 or 0 reach the default branch
        // and play FX_KEYPRESS_STANDARD. All sounds play at volume 1.0.
        int sound;

        switch (keytype) {
            case KEY_SOUND_RETURN:
                sound = AudioManager.FX_KEYPRESS_RETURN;
                break;
            case KEY_SOUND_SPACEBAR:
                sound = AudioManager.FX_KEYPRESS_SPACEBAR;
                break;
            case KEY_SOUND_STANDARD:
            default:
                sound = AudioManager.FX_KEYPRESS_STANDARD;
                break;
        }
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.playSoundEffect(sound, 1.0f);
    }

    // Display methods
    public int[] DisplayDpi() {
        // Physical x and y DPI of the default display, truncated toward zero, so 160.9 becomes
        // 160. Index 0 is x and index 1 is y.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int[] dpis = {(int) metrics.xdpi, (int) metrics.ydpi};
        return dpis;
    }

    // Device methods
    public String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public String getDeviceUuid() {
        // devUUID is created at the start of runApp, so this works only after onCreate.
        return devUUID.getDeviceUuid();
    }
    
    public boolean checkVersionUpgrade() {
        // Example: nothing is stored at first, so the stored value reads as the default 0. With
        // versionCode 12, 12 is stored and true is returned, and later launches return false until
        // the code changes. If the package lookup fails, -1 is stored and true is returned once.
        // commit writes synchronously before returning.
        int versionCode = -1;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(
                    "pt.alverix.etpos", 0);
            versionCode = pinfo.versionCode;
        } catch (Exception e) {
            versionCode = -1;
        }
        SharedPreferences etposreg = getSharedPreferences("pt.alverix.etpos",
                Context.MODE_PRIVATE);
        if (versionCode != etposreg.getInt("etposversion", 0)) {
            etposreg.edit().putInt("etposversion", versionCode).commit();
            return true;
        }
        return false;
    }

    public boolean checkApkCertificateSignature() {
        // Walks the signing certificates and computes the SHA-1 of each. On the first match with
        // the fingerprint constant, it parses the bytes as X.509 and checks that the current time
        // is inside the validity period. valid becomes true only when both steps succeed. Any
        // other exception is logged and leaves valid false. sha1 in the final log holds the last
        // fingerprint computed.
        boolean valid = false;
        Date expiration = null;
        String sha1 = null;
        final String TAG_PERM = "Error: ";
        final String TAG_STATUS = "Debug: ";
        final String build = "RELEASE";

        Log.d(TAG_STATUS, build + " build checking against SHA1 = " + CERT_FINGERPRINT_SHA1_RELEASE);

        try {
            Context context = getContext();
            String pkgName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName,
                    PackageManager.GET_SIGNATURES);

            // NOTE: signatures is an array but in > 99% cases has only 1 signature.
            Signature[] signatures = packageInfo.signatures;
            for (Signature signature : signatures) {
                byte[] cert = signature.toByteArray();
                InputStream input = new ByteArrayInputStream(cert);
                CertificateFactory cf = null;

                sha1 = EtposActivity.calcSHA1(cert);
                if (sha1.equalsIgnoreCase(EtposActivity.CERT_FINGERPRINT_SHA1_DEBUG)) {
                    try {
                        cf = CertificateFactory.getInstance("X509");
                    } catch (CertificateException c) {
                        c.printStackTrace();
                    }

                    try {
                        X509Certificate cert2 = (X509Certificate) cf.generateCertificate(input);
                        expiration = cert2.getNotAfter();
                        cert2.checkValidity();
                        valid = true;
                    } catch (CertificateException c) {
                        Log.e(TAG_PERM, "cert.checkValidity = KO" + " | " + c.toString());
                    }

                    // Break with first found signature
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG_PERM, "checkApkCertificateSignature = KO" + " | " + e.toString());
        }

        Log.d(TAG_STATUS, "checkApkCertificateSignature = " + ((valid == true) ? "OK" : "KO") +
                " | SHA1 calculated = " + sha1 + " | Expiration Date = " + expiration);
        return valid;
    }

    private static String calcSHA1(byte[] cert) throws NoSuchAlgorithmException {
        // Produces the 20-byte digest as 40 uppercase hex characters, the same form as the
        // fingerprint constants.
        final MessageDigest digest = MessageDigest.getInstance("SHA1");
        digest.update(cert);
        return bytesToHex(digest.digest());
    }

    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 255 turns the signed byte into 0..255 before it is split into two hex
            // digits. For example, byte -1 becomes 255 and then "FF", and byte 10 becomes "0A".
            // Without the mask, a negative byte would give a negative array index.
            v = bytes[j] & 255;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 15];
        }
        return new String(hexChars);
    }

    // ET Monitor methods
    private void startEtmonitor( ) {
		// The monitor is kept only if isReady reports true. Otherwise the field is cleared, so
		// turnEtmonitorOff skips it.
		etmonitor = new Etmonitor(this);
		if(etmonitor.isReady()) {
			etmonitor.start();
		} else {
			etmonitor = null;
		}
    }

    private void turnEtmonitorOff() {
        if ( etmonitor != null ) {
        	etmonitor.StopEtmonitor();
        	etmonitor = null;
        }
    }

    public boolean isOrientationEnabled() {
    	boolean rotationEnabled = false;
    	try {
    		// True only when auto-rotate is set to 1. A missing setting is treated as disabled.
    		rotationEnabled = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1;
    	} catch (Settings.SettingNotFoundException e) {
    		rotationEnabled = false;
    	}

    	return rotationEnabled;
    }

    public int getOrientation() {
    	// Returns the Configuration orientation constant, for example portrait or landscape.
    	return getResources().getConfiguration().orientation;
    }

    private void startSAFManager() {
    	mSAF_FileManager = SAF_FileManager.getInstance(this);
    }

    public boolean importFiles(String extStoragePrefix) {
    	// This method and exportFiles return true without reporting whether the SAF operation
    	// succeeded.
    	mSAF_FileManager.importFiles(extStoragePrefix);
    	return true;
    }

    public boolean exportFiles(String[] fileList) {
    	mSAF_FileManager.exportFiles(fileList, null);
    	return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(TAG,"---------------- MyActivity.onActivityResult");
    	// Only request codes that the SAF manager recognises are forwarded. Any other result is
    	// ignored here.
    	if( mSAF_FileManager.isSAFManagerCode(requestCode) ) {
    		mSAF_FileManager.activityResultHandler( requestCode, resultCode, data);
    	}
    }
    
	//
	// BLUETOOTH METHODS
	// 
    public void requestBT_AdminPermission() {
    	// When Android says an explanation should be shown, the dialog asks before requesting.
    	// Otherwise the request goes out directly with REQUEST_BTADMIN.
    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_ADMIN)) {
    		ShowBluetoothAdminRationale(EtposActivity.this);
    	} else { // No explanation need, simply request the permission:
         	ActivityCompat.requestPermissions(this,
                     new String[]{Manifest.permission.BLUETOOTH_ADMIN},
                     REQUEST_BTADMIN);
         } 	 
    }

    /**
     * Requests BLUETOOTH_SCAN and BLUETOOTH_CONNECT together under REQUEST_BTSCAN, whose answer
     * enables the adapter in onRequestPermissionsResult when granted.
     */
    public void requestBT_ConnAndScanPermission() {
    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_ADMIN)) {
    		ShowBluetoothAdminRationale(EtposActivity.this);
    	} else { // No explanation need, simply request the permission:
         	ActivityCompat.requestPermissions(this,
                     new String[]{
                             Manifest.permission.BLUETOOTH_SCAN,
                             Manifest.permission.BLUETOOTH_CONNECT
                     },
                     REQUEST_BTSCAN);
         }
    }

    /**
     * The positive button sends the BLUETOOTH_ADMIN request through the given activity. The
     * negative button only logs the refusal and leaves the app running. The button labels reuse
     * the storage-permission strings.
     */
    public void ShowBluetoothAdminRationale( Activity act ) {
    	Log.d(TAG, "ShowBluetoothAdminRationale");
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(R.string.BTADMIN_RATIONALE_MESSAGE).setTitle(R.string.BTADMIN_RATIONALE_TITLE);

		alertDialogBuilder.setPositiveButton( R.string.storage_perm_window_posbutton, new DialogInterface.OnClickListener()
		{
		  public void onClick( DialogInterface dialog, int which )
		  {
    		ActivityCompat.requestPermissions(act,
                    new String[]{Manifest.permission.BLUETOOTH_ADMIN},
                    REQUEST_BTADMIN);
		  }
		});
		
		alertDialogBuilder.setNegativeButton( R.string.storage_perm_window_negbutton, new DialogInterface.OnClickListener()
	    {
	    	public void onClick( DialogInterface dialog, int which )
	    	{
	    		// Refused, only log it
                Log.e(TAG, "Bluetooth Admin permission refused.");
	    	}
	    });
        
        AlertDialog ad = alertDialogBuilder.create();
        ad.show();
    }

    public void rescanEtlock() {
        if ( mEtlock != null ) {
            // Passes null to discoverDevice to make Etlock search for devices again. Does nothing
            // when USB devices are not started.
            mEtlock.discoverDevice(null);
        }
    }

    public void UpdateApk( String filename ) {
        // The update factory is fetched on every call and kept in updater so FinishUpdate can
        // reach it later.
        updater = UpdateFactory.getInstance(this);

        // If there is a filename needed, send it to UpdateFactory
        if ( !filename.isEmpty()) {
            int idx = -1;
            // Keeps only the part after the last slash. For example, "dl/etpos.apk" has its last
            // slash at index 2, so "etpos.apk" is passed on. With no slash, idx is -1 and
            // substring(0) keeps the whole name. An empty name skips setUpdateFile entirely.
            idx = filename.lastIndexOf("/");
            updater.setUpdateFile(filename.substring(idx + 1));
        }
        updater.AskForExportDir();
    }

    public void FinishUpdate() { 
        // Does nothing unless UpdateApk has already created the updater.
        if ( this.updater != null) {
            this.updater.FinishUpdate();
        }
    }
}
