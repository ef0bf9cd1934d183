/*
 * One device entry as kept by DriverService: a fixed id and name, a capability bit mask, the
 * driver serving it and a connected flag.
 */
package pt.alverix.etpos;

public class DeviceInfo {
    private final String id;
    private final String name;
    private int capabilities;
    private DriverInfo driver;
    private boolean connected;


   public DeviceInfo() {
	   id = null;
	   name = null;
	   capabilities = 0;
	   driver = null; 
	   connected= false;
   }
	  
    public DeviceInfo(String id, String name, int capabilities) {
        this.id = id;
        this.name = name;
        this.capabilities = capabilities;
        driver = null;
        connected= false;
    }
    /**
     * Only this constructor starts with connected set to true. DriverService.addDevice uses it, so
     * a device added during an enumeration survives removeUnconnectedDevices.
     */
    public DeviceInfo(String id, String name, int capabilities,  DriverInfo driver) {
        this.id = id;
        this.name = name;
        this.capabilities = capabilities;
        this.driver = driver;
        connected= true;
    }

    /**
     * Copies field by field, so the copy shares the same driver object as the original.
     */
    public DeviceInfo(DeviceInfo other) {
    	id = other.id;
        name = other.name;
        capabilities = other.capabilities;
        driver = other.driver;
        connected= other.connected;

	}
   public void setDriver(DriverInfo driver) {
    	this.driver = driver;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public int getCapabilities() {
        return capabilities;
    }

    public DriverInfo getDriver() {
    	return driver;
    }
    
    public void setConnected(boolean value) {
    	 connected = value;
    }
    
    public boolean isConnected() {
   	 	return connected;
    }

}
