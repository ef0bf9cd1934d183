/*
 * Finds Bluetooth printers and registers each one with the DriverService passed in. The
 * constructor cancels any scan already running and calls enableBTAdapter, which checks permissions
 * and adapter state before it calls startDiscovery. In paired-only mode, bonded devices go
 * straight to addDevice and discovery ends at once. Otherwise the object registers itself as a
 * broadcast receiver: each ACTION_FOUND goes to addDevice, and ACTION_DISCOVERY_FINISHED
 * unregisters it and calls driverService.endDiscovery.
 */
package pt.alverix.etpos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.Set;

import pt.alverix.etpos.drivers.generic.BluetoothPrinterDriver;

public class BTDDiscovery extends BroadcastReceiver{
	static final String TAG = "ETLOGS";
	static final int REQUEST_ENABLE_BT = 1;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Numbers printers that report no name. It starts at the service's device count and rises by
	 * one per device of an accepted class, so with 3 registered devices the first unnamed printer
	 * becomes "Printer-4".
	 */
	private int lptnumber ;
	final DriverService driverService;
	private  GpsUtils gps;
      
    private final String[] exclusionList = new String[] {"Mi Band","Amazfit"};
    /**
     * Case-sensitive substring test: a name is excluded when any entry of exclusionList occurs
     * anywhere in it.
     */
    private boolean inExclusionList(String val) {
        for (String s : exclusionList) {
            if (val.contains(s)) {
                return true;
            }
        }
        return false;
    }
    
    public BTDDiscovery(DriverService driverService) {
    	
    	this.driverService = driverService;
    	
    	// With no activity context or no service, the adapter and GPS helper stay null and no scan
    	// is set up.
    	if(EtposActivity.getContext() == null || driverService == null)
    		return;
		
		lptnumber = driverService.getDeviceCount();
		
		gps = new GpsUtils(EtposActivity.getContext());
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		     if (mBluetoothAdapter == null) {
		    	 Log.e(TAG,"BTDDiscovery: this device does not support bluetooth\n");
		    	return;
		    }

		    // From Android 12 (S), isDiscovering and cancelDiscovery need BLUETOOTH_CONNECT;
		    // without that permission an earlier scan is left running.
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
		    	if (ActivityCompat.checkSelfPermission(EtposActivity.getContext(), android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {     
		    		if(mBluetoothAdapter.isDiscovering()){
		    			
						mBluetoothAdapter.cancelDiscovery();
						
					}
	            }
	            
		     }else {
		    	if(mBluetoothAdapter.isDiscovering()){
					
					mBluetoothAdapter.cancelDiscovery();
					
				}
	        }
		    
	        enableBTAdapter();       
    }

    /**
     * Registers a found or bonded device as a printer only when its major class is imaging,
     * uncategorized or misc. The MAC address serves as both the device id and the
     * BluetoothPrinterDriver address. On Android 12 and later nothing is added without
     * BLUETOOTH_CONNECT.
     */
    public void addDevice(BluetoothDevice device) {
    	
   	 	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
		    	if (ActivityCompat.checkSelfPermission(EtposActivity.getContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
		            return;   
		    	}
		  }

   	 	BluetoothClass btClass= device.getBluetoothClass();

  		int majorClass = btClass.getMajorDeviceClass();
  		
  		/* According to Bluetooth Assigned Numbers Specification,
  		 *  IMAGING has value 0x600, UNCATEGORIZED has value 0x1f00 and MISC has value 0
  		 */
  		
  		if(majorClass == 0x600 || majorClass == 0x1f00 ||majorClass == 0)
  		{
  			
  			String name = device.getName();
  			
  			String deviceHardwareAddress = device.getAddress(); // MAC address
  			// The counter moves before the exclusion check, so an excluded device still uses up a
  			// number.
  			lptnumber = lptnumber +1;
  			if(name == null) name ="Printer-" + Integer.toString(lptnumber);
  			
  			if (inExclusionList(name)) {
				return;
			}

  			// DriverService keys devices by id, so a device found twice replaces its earlier
  			// entry. The new entry is marked connected, which keeps it through the pruning done in
  			// endDiscovery.
  			driverService.addDevice(deviceHardwareAddress, name ,DriverService.IO_CAP_PRINTER ,new BluetoothPrinterDriver(deviceHardwareAddress));
  		}
  		
    }
    
    
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // The filter also delivers ACTION_UUID and ACTION_DISCOVERY_STARTED, which match neither
        // test and are ignored.
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Discovery has found a device. Get the BluetoothDevice
            // object and its info from the Intent.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            addDevice(device);
        } 
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
        	
       		// Unregistering before endDiscovery stops further broadcasts. endDiscovery then drops
       		// devices not found again and clears the service's discovery flag.
       		if (EtposActivity.getContext() != null) EtposActivity.getContext().unregisterReceiver(this);
       		
        	driverService.endDiscovery();
        	

        }
    }

    
   /**
    * On Android 10 (Q) and later, the GPS helper is asked to turn on before either listing mode
    * runs.
    */
   private void startDiscovery(){

	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
	    	 gps.turnGPSOn();
	     	
	    // Intent filter for the discovery events
	       IntentFilter filter = new IntentFilter();
	       filter.addAction(BluetoothDevice.ACTION_FOUND);
	       filter.addAction(BluetoothDevice.ACTION_UUID);
	       filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
	       filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	       	    	
   	   
		   // Paired-only mode needs no receiver: bonded devices pass through the same addDevice
		   // filter, and endDiscovery is called in this same call.
		   if (driverService.isBTPairedOnly())
		   {
			   if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
				    	if (ActivityCompat.checkSelfPermission(EtposActivity.getContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				            return ;
				        }
			    }
			   
		   	 Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		   	 // If there are paired devices
		   	 	if (pairedDevices.size() > 0) {
		   	 		// Loop through paired devices
		   	 		for (BluetoothDevice device : pairedDevices) {
		   		    	addDevice(device);
		   		    	
		   	 		}
		   	 	}
		   		driverService.endDiscovery();
		   		Log.d(TAG ,"BT. Paired devices listed.");
		   	} else{
		   	
		   		// Registration comes before startDiscovery so that no ACTION_FOUND broadcast is
		   		// missed.
		   		EtposActivity.getContext().registerReceiver(this, filter);
			
		   		
		   		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
				    if (ActivityCompat.checkSelfPermission(EtposActivity.getContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {    
				        // Undoes the registration just made, since without BLUETOOTH_CONNECT the
				        // scan cannot be started.
				        EtposActivity.getContext().unregisterReceiver(this);
				        return ;
				    }
			    }
			    
			    // If discovery cannot start, no DISCOVERY_FINISHED will arrive. The receiver is
			    // unregistered and the service ended here, so that its discovery flag is cleared.
			    if (!mBluetoothAdapter.startDiscovery()) {
			    	Log.e(TAG ,"BT.startdiscovery failed! No Bluetooth devices will be available.");
			    	EtposActivity.getContext().unregisterReceiver(this);
			    	driverService.endDiscovery();
			    	
			    }else Log.d(TAG ,"BT.startdiscovery succeeded.");	
		   	}
   }
    
   /**
    * Returns true before Android 6 (M) or when ACCESS_FINE_LOCATION is granted. Otherwise it asks
    * the context, cast to EtposActivity, to request permissions and returns false in the same
    * call.
    */
   public boolean BTCheckPermissions() 
   {
	   Log.d(TAG ,"BTRequestPermissions");
	   if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			Context context = EtposActivity.getContext();
			if(ActivityCompat.checkSelfPermission(context,android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{		
				((EtposActivity) context).EtposRequestPermissions();
				return false;
			}
	   }

	   return true;
   }
   
   
   /**
    * Cancels the scan and unregisters only while discovery is still active; once
    * ACTION_DISCOVERY_FINISHED has arrived, onReceive has already unregistered.
    */
   public void end() {
	   if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
		    if (ActivityCompat.checkSelfPermission(EtposActivity.getContext(),
		    		android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
		    	
		        return;
		    }
		}
	   if(mBluetoothAdapter != null) {
		   if(mBluetoothAdapter.isDiscovering())
		   {
			   mBluetoothAdapter.cancelDiscovery();
			   if (EtposActivity.getContext() != null)
				   EtposActivity.getContext().unregisterReceiver(this);
		   }
	   }
   }

	/**
	 * From Android 12, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted, and each missing
	 * one calls requestBT_ConnAndScanPermission. With both granted, a disabled adapter gets an
	 * enable request instead of a scan. Discovery starts only from a later call that finds the
	 * adapter on, for example through DriverService.enableBTAdapter.
	 */
	public void enableBTAdapter() {
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
	 			boolean ok1=false; boolean ok2=false;
	 			
	 			if (ActivityCompat.checkSelfPermission(EtposActivity.getContext(), android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
	 				 ((EtposActivity)EtposActivity.getContext()).requestBT_ConnAndScanPermission();
	 			} else ok1=true;
	 			if (ActivityCompat.checkSelfPermission(EtposActivity.getContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
	 				 ((EtposActivity)EtposActivity.getContext()).requestBT_ConnAndScanPermission();
	 			} else ok2=true;
	 			
	 			if(ok1 && ok2) {	
	 		    
	 		    if (!mBluetoothAdapter.isEnabled()) {
	 		        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	 		        ((Activity)EtposActivity.getContext()).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

	 		    } else startDiscovery();
	 			}
	 	  } else {
	 		// Before Android 12, the single BLUETOOTH_ADMIN permission gates the same
	 		// enable-or-scan choice.
	 		if (ActivityCompat.checkSelfPermission(EtposActivity.getContext(),android.Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
	 		    ((EtposActivity)EtposActivity.getContext()).requestBT_AdminPermission();
	 		} else 
	 		  if (!mBluetoothAdapter.isEnabled()) {
	 		        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	 		        ((Activity)EtposActivity.getContext()).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

	 		     } else startDiscovery();
	 	   }  
		}
   

}
