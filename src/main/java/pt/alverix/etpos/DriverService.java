/*
 * Keeps the device table, keyed by id, that native code sees through two native callbacks, and
 * forwards per-id calls to each device's DriverInfo. enumerate marks every known device
 * unconnected, re-adds the built-in devices chosen by Build.MODEL and, for most models, creates a
 * BTDDiscovery that adds Bluetooth printers. endDiscovery then drops the devices not added again
 * and reports the result. discoveryFlag stays set from enumerate until endDiscovery or end, so an
 * overlapping enumerate only resends the current list.
 */
package pt.alverix.etpos;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pt.alverix.etpos.drivers.Aclas.AclasLcd;
import pt.alverix.etpos.drivers.Aclas.AclasPrinter;
import pt.alverix.etpos.drivers.ETBLUE.ETBLUEPrinter;
import pt.alverix.etpos.drivers.Premier.PT80KM_A_Printer;
import pt.alverix.etpos.drivers.Sunmi.SunmiScale;
import pt.alverix.etpos.drivers.Sunmi.SunmiScanner;
import pt.alverix.etpos.drivers.Sunmi.T2MiniLcd;
import pt.alverix.etpos.drivers.Sunmi.T2MiniPrinter;
import pt.alverix.etpos.drivers.TSA2180.A2180Printer;
import pt.alverix.etpos.drivers.Wide.M8Lcd;
import pt.alverix.etpos.drivers.Wide.M8Printer;
import pt.alverix.etpos.drivers.casio.VR100Display;
import pt.alverix.etpos.drivers.casio.VR100Printer;
import pt.alverix.etpos.drivers.generic.Serial;
import pt.alverix.etpos.drivers.x701.X701Printer;
import pt.alverix.etpos.drivers.x701.X701iccard;
import pt.alverix.etpos.drivers.x701.X701mcr;
import pt.alverix.etpos.drivers.x701.X701nfc;

public class DriverService {

	 /*** Identifies a device with input or otput capabilities ***/
	public static final int IO_CAP_SERIAL     =    1;			// device is a serial port
	/**
	 * Capabilities are bits combined with OR; the V-R100 COM ports carry IO_CAP_SERIAL |
	 * IO_CAP_INPUT = 3.
	 */
	public static final int IO_CAP_INPUT      =    2;			// device with possible read operations
	public static final int IO_CAP_REMOVABLE  =    4;			// hot pluggable
	public static final int IO_CAP_PRINTER    =   16;			// possible write operations
	
	/**
	 * Bit tested in the flags passed to enumerate; when it is set, BTDDiscovery lists bonded
	 * devices instead of scanning.
	 */
	private static final int FLAG_BT_ONLYPAIRED       = 0x01;		// for bluetooth only list preivously paired devices



	/**
	 * One entry per id; adding an existing id replaces the old entry.
	 */
	private final HashMap<String, DeviceInfo> deviceMap = new HashMap<>();
	
	private BTDDiscovery mBTDDiscovery;
	private SunmiScanner scanner;
	private boolean discoveryFlag;
	private boolean BTPairedOnly;
	
	
	static final String TAG= "ETLOGS";
	
	public DriverService() {
		mBTDDiscovery = null;	scanner = null; 
		discoveryFlag=false;
		BTPairedOnly = false;
	}
	

/** Following methods are implemented in native code **/
	
	// DeviceInfo[] list!= null, list.len >= 0
	public native void deviceListAddCallback(DeviceInfo[] list);
	/**
	 * Called only from removeUnconnectedDevices, and only when at least one device was removed.
	 */
	public native void deviceListRemoveCallback(DeviceInfo[] list);
	

	private void clearDeviceConnectFlag()
	{
		for (Map.Entry<String, DeviceInfo> deviceEntry : deviceMap.entrySet()) {
		    
			DeviceInfo device = deviceEntry.getValue();
			device.setConnected(false);	
		}	
	}
	
	/**
	 * A failing pause, or a null driver, is only logged, and the loop goes on to the remaining
	 * devices.
	 */
	public void onPause()
	{
		for (Map.Entry<String, DeviceInfo> deviceEntry : deviceMap.entrySet()) {
		    
			DeviceInfo device = deviceEntry.getValue();
			
			try {
				device.getDriver().pause();
			}catch (Exception e) {
				Log.e(TAG, e.getMessage());
		    }
		}
	}
	
	public void onResume()
	{
		for (Map.Entry<String, DeviceInfo> deviceEntry : deviceMap.entrySet()) {
		    
			DeviceInfo device = deviceEntry.getValue();
			
			try {
				device.getDriver().resume();
			}catch (Exception e) {
				Log.e(TAG, e.getMessage());
		    }
		}
	}

	public void setDiscoveryFlag(boolean aFlag)
	{
		discoveryFlag=aFlag;
	}

	/**
	 * Every call sends the whole list to native code. A model with three built-in devices
	 * therefore reports three times when the map started empty: with one, two and then three
	 * entries.
	 */
	public void addDevice(String id, String name, int caps, DriverInfo driver) {
	    DeviceInfo device = new DeviceInfo(id, name, caps, driver);
	    deviceMap.put(device.getId(), device);
	    sendDeviceArray();
	}

	/**
	 * Removing through the iterator is what allows entries to be deleted while the map is being
	 * walked.
	 */
	public void removeUnconnectedDevices() {
		ArrayList<DeviceInfo> removed = new ArrayList<DeviceInfo>();

		Iterator<Map.Entry<String, DeviceInfo>> it = deviceMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, DeviceInfo> deviceEntry = it.next();
    		DeviceInfo device = deviceEntry.getValue();
    		
    		if (!device.isConnected()) {		// Device's not connected 
    	        removed.add(device);
    			it.remove();  		// 	-> remove
    		} 
    	} 
	    
	    if (removed.size() > 0)
	    	deviceListRemoveCallback(removed.toArray(new DeviceInfo[removed.size()]));

	}
	
	/**
	 * Builds a fresh array in HashMap iteration order, not the order devices were added. An empty
	 * map gives a zero-length array, never null.
	 */
	public DeviceInfo[] getDeviceArray() {
	    ArrayList<DeviceInfo> devs = new ArrayList<DeviceInfo>(deviceMap.values());
	    return devs.toArray(new DeviceInfo[devs.size()]);
	}



	public int getDeviceCount() {
		return deviceMap.size();
	}

		
	public void sendDeviceArray() {
	    synchronized (this) {	
	    	DeviceInfo[] devices= getDeviceArray();	// Callback needs "non-null" array
	 		if(devices != null) deviceListAddCallback(devices);
	    }
	
	}
	
	/**
	 * Pruning comes first, so the removal callback lists the stale devices and the add callback
	 * that follows sends only the survivors. The flag is cleared last.
	 */
	public void endDiscovery()
	{	
		removeUnconnectedDevices();
	    sendDeviceArray();
	    setDiscoveryFlag(false);
		
	}

    public void enumerate(int flags) {
		
		 // A second enumerate while discovery runs only resends the list; the flags passed are
		 // then ignored.
		 if(discoveryFlag == true){ sendDeviceArray();  return;}		// somebody else is already discovering
		 discoveryFlag= true;
	
		if((flags & FLAG_BT_ONLYPAIRED) > 0) setBTPairedOnly(true);
		else setBTPairedOnly(false);
  
		// From here every known device counts as stale until addDevice re-creates its entry. Those
		// not added again are removed by endDiscovery.
		if (!deviceMap.isEmpty())
			clearDeviceConnectFlag();
		
    	// Cases that return skip the manufacturer switch below; M8, S2, C356602 and the default
    	// case break and reach it. msm8916_32 creates no BTDDiscovery and adds only its three
    	// built-in devices.
    	switch(Build.MODEL) {
    		case "msm8916_32":{
    			addDevice("Aclas-56mm-Printer", "AND-GEN-PRN", IO_CAP_PRINTER, new AclasPrinter(EtposActivity.getContext(), 0));
	    		addDevice("Aclas-lcd", "LCD1", IO_CAP_SERIAL, new AclasLcd(EtposActivity.getContext(), 0));
	    		addDevice("Aclas-80mm-Printer", "AND-GEN-PRN-80MM", IO_CAP_PRINTER , new AclasPrinter(EtposActivity.getContext(), 1));
			    	
	    		
			    return;}	
			case "rk3188":
			case "M7":{
				addDevice("ZQ-M7-printer", "ZQ-M7-PRN", IO_CAP_PRINTER , new ETBLUEPrinter(EtposActivity.getContext()));
				mBTDDiscovery = new BTDDiscovery(this);
				return;}	
			case "rk3288":{
	    		addDevice("ETPLUSe lcd0", "LCD1", IO_CAP_SERIAL, new AclasLcd(EtposActivity.getContext(), 1));
	    		
	    		addDevice("ETPLUSe printer", "PRN", IO_CAP_PRINTER , new AclasPrinter(EtposActivity.getContext(),0));
			}
			// falls through: the PT80KM-A printer is added as well
			case "rk3568_r":{
				addDevice("PT80KM-A-printer", "PT80KM-A-PRN", IO_CAP_PRINTER , new PT80KM_A_Printer(EtposActivity.getContext()));
				mBTDDiscovery = new BTDDiscovery(this);				
				return;}
			case "AOB":
			case "Aclas_POV":
			case "ACLAS POS":{		// TODO need to confirm other POS terminal names
				addDevice("a0bx-lcd0", "LCD1", IO_CAP_SERIAL, new AclasLcd(EtposActivity.getContext(), 1));
				addDevice("a0bx-printer", "A0BX-PRN", IO_CAP_PRINTER, new AclasPrinter(EtposActivity.getContext(), 0));
				mBTDDiscovery = new BTDDiscovery(this);
				return;}
	    	case "M8":{
	    		addDevice("Wide M8 Printer", "AND-GEN-PRN", IO_CAP_PRINTER , new M8Printer(EtposActivity.getContext()));				
	    		addDevice("M8 LCD", "LCD", IO_CAP_SERIAL, new M8Lcd(EtposActivity.getContext()));
				mBTDDiscovery = new BTDDiscovery(this);
			    break;}
			case "S2":{
				addDevice("S2 Scale", "SC1", IO_CAP_SERIAL, new SunmiScale(EtposActivity.getContext()));
				mBTDDiscovery = new BTDDiscovery(this);
			    break;}
			case "T2mini":
			case "T2mini_s":{
				addDevice("T2Mini Printer", "AND-GEN-PRN", IO_CAP_PRINTER , new T2MiniPrinter(EtposActivity.getContext()));
				addDevice("T2Mini Lcd", "LCD", IO_CAP_SERIAL, new T2MiniLcd(EtposActivity.getContext()));
				mBTDDiscovery = new BTDDiscovery(this);
			    return;}
			case "X701":{
				addDevice("x701-printer0001", "x701-printer", IO_CAP_PRINTER, new X701Printer());				
				addDevice("x701-nfc0001", "x701-nfc", IO_CAP_INPUT, new X701nfc());	
				addDevice("x701-mcr0001", "x701-mcr", IO_CAP_INPUT, new X701mcr());	
				addDevice("x701-icc0001", "x701-icc", IO_CAP_INPUT, new X701iccard());
				
				sendDeviceArray();
				
				mBTDDiscovery = new BTDDiscovery(this);
			    return;}
			case "V-R100":{
				addDevice("casio-prn0", "PRN0", IO_CAP_PRINTER,new VR100Printer());
		    	addDevice("casio-lcd0", "LCD1", IO_CAP_SERIAL, new VR100Display());
		    			
				addDevice("casio-com0", "COM1", IO_CAP_SERIAL | IO_CAP_INPUT, new Serial(1));
			    addDevice("casio-com1", "COM2", IO_CAP_SERIAL | IO_CAP_INPUT, new Serial(2));
			    addDevice("casio-com2", "COM3", IO_CAP_SERIAL | IO_CAP_INPUT, new Serial(3));
				
			    // Casio has no BT devices; send devices and leave
		    	sendDeviceArray();			// send static devices list anyways to app
			    // No BTDDiscovery is created for this model, so the flag is cleared here. Unlike
			    // endDiscovery, this path removes no devices left unconnected from an earlier
			    // enumeration.
			    setDiscoveryFlag(false);
		    	sendDeviceArray();           // sent non-static discovery devices list.
		    	
		    	return ;
		    	}
				
			case "C356602" :{
				addDevice("A2180 Printer", "AND-GEN-PRN", IO_CAP_PRINTER , new A2180Printer(EtposActivity.getContext()));

    	        mBTDDiscovery = new BTDDiscovery(this);						
				break;}

			default: mBTDDiscovery = new BTDDiscovery(this);
    	} 
    	/*
    	 *  Manufacturer specific devices
    	 */
    	
    	switch (Build.MANUFACTURER) {
        // SUNMI devices also get the scanner singleton, which is closed in end and is not added to
        // the device table.
        case "SUNMI":{
       		scanner = SunmiScanner.getInstance(EtposActivity.getContext());
        	break;}

    	default:;
    	}
    }
    

    
    /**
     * For an unknown id, each forwarding method returns a fixed result instead of reaching a
     * driver: open, has_data, device_ready, set_serial and ctrl give false, write gives -1, read
     * gives 0, and close does nothing.
     */
    public boolean open(String id) {
    	DeviceInfo device = deviceMap.get(id);
    	if (device == null) return false;
    	
    	return device.getDriver().open();
    }
    
    public void close(String id) {
    	DeviceInfo device = deviceMap.get(id);
    	if (device == null) return;
    	
    	device.getDriver().close();
    }

    public int write(String id, byte[] buffer) {
    	DeviceInfo device = deviceMap.get(id);
    	if (device == null) return -1;
    	
    	return device.getDriver().write(buffer);
    }

    public int read(String id, byte[] buffer) {
    	DeviceInfo device = deviceMap.get(id);
    	if (device == null) return 0;
    	
    	return device.getDriver().read(buffer);
    }

    public boolean has_data(String id) {
    	DeviceInfo device = deviceMap.get(id);
    	if (device == null) return false;
    	
    	return device.getDriver().has_data();
    }

    public boolean device_ready(String id) {
    	DeviceInfo device = deviceMap.get(id);
    	if (device == null) return false;
    	
    	return device.getDriver().device_ready();
    }

    public boolean set_serial(String id, int baudrate, int databits, int parity, int stopbits, int flowctrl) {
    	DeviceInfo device = deviceMap.get(id);
    	if (device == null) return false;
    	
    	return device.getDriver().set_serial(baudrate, databits, parity, stopbits, flowctrl);
    }

    public boolean ctrl(String id, int op, byte[] arg) {
    	DeviceInfo device = deviceMap.get(id);
    	if (device == null) return false;
    	
    	return device.getDriver().ctrl(op, arg);
    }
	/**
	 *  End service
	 */
	public void end()
	{
		// Destroys every driver, logging failures, then empties the table without calling
		// deviceListRemoveCallback. It then stops any Bluetooth scan and clears the discovery
		// flag, so a later enumerate can run.
		if (deviceMap != null) {
            for (Map.Entry<String, DeviceInfo> deviceEntry : deviceMap.entrySet()) {
    		    
				DeviceInfo device = deviceEntry.getValue();
				
				try {
					device.getDriver().destroy();
					
				}catch (Exception e) {
					Log.e(TAG, e.getMessage());
 			    }
			}
			deviceMap.clear();
	    }
		
		if(mBTDDiscovery != null) { mBTDDiscovery.end(); }
		
		 
		setDiscoveryFlag(false);
		
		if (scanner != null) {
			scanner.close();
		}
	}
	
	public boolean isBTPairedOnly() {
		return BTPairedOnly;
	}


	public void setBTPairedOnly(boolean btPairedOnly) {
		BTPairedOnly = btPairedOnly;
	}


	/**
	 * mBTDDiscovery exists only after an enumerate that created it. Before that, and for models
	 * that never create one, this does nothing.
	 */
	public void enableBTAdapter() {
		if(mBTDDiscovery != null) { mBTDDiscovery.enableBTAdapter(); }
	}
	
}
