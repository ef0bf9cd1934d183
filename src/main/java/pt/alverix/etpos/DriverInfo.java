package pt.alverix.etpos;

/**
 * Base class for device drivers. Only open and close must be implemented. The other methods
 * default to doing nothing: 0 bytes, false, or the two flags below.
 */
public abstract class DriverInfo {

	
	/**
	 * Status codes: DEVICE_OK is 0 and every failure code is negative.
	 */
	public static final int DEVICE_OK= 0;
	public static final int DEVICE_NOT_READY=-1;
	public static final int NOT_ESTABLISHED=-2;
	public static final int CONNECTION_LOST=-3;
	public static final int DEVICE_NOT_FOUND=-4;
	public static final int DEVICE_TIMEOUT=-5;
	public static final int DEVICE_LINK_ERROR=-6;
	public static final int NO_RERUN_APDU_DATA=-7;
	public static final int INVALID_INPUT=-8;
	public static final int ACTIVATION_FAILURE=-9;
	public static final int DEVICE_NO_DATA=-10;
	public static final int OPERATION_FAILURE =-11;
	public static final int DEVICE_ERROR =-12;
	
	/**
	 * Subclasses set these flags. Unless overridden, has_data and device_ready return them as they
	 * are.
	 */
	protected boolean deviceIsReady=false;
	protected boolean dataAvailable=false;
	
	
	
    /**
     * This method is called to pause the driver. Drivers with background activity
     * must stop.
     */

    public void pause() {
    	return;
    }

    /**
     * This method is called to (re-)start the driver.
     */
    public void resume() {
    	return;
    }

    /**
     * To be called by the DriverService in order to destroy the driver.
     */
    public void destroy() {
    	return;
    }

    /**
     * Opens the device driver.
     * 
     * @return true if no issues are found.
     */
    public abstract boolean open();

    /**
     * Closes the device driver.
     */
     public abstract void close();

    /**
     * Send data to the device driver for output.
     * @param buffer Data to be sent to the device driver.
     */
    public int write(byte[] buffer) {return 0;}

    /**
     * Read data currently available from the device.
     * 
     * @return bytes read.
     */
    public int read(byte[] data) {return 0;}

    /**
     * Check if data is waiting be read from the driver.
     * @return true if there is data to be read
     */
    public boolean has_data( ) { return dataAvailable;}

    /**
     * Check if device is ready to receive output data.
     * @return true if it is
     */
    public boolean device_ready( ) { return deviceIsReady;}

    /**
     * Set new serial parameters.
     * @param baudrate baud rate
     * @param databits data bits
     * @param parity parity
     * @param stopbits stop bits
     * @param flow flow control
     * @return true if OK
     */
    public boolean set_serial(int baudrate, int databits, int parity, int stopbits, int flow) {return false;}

    /**
     * Arbitrary control messages
     * @param op Operation to perform
     * @param arg Data to pass to the device.
     * @return false if not supported or parameters are wrong.
     */
    public boolean ctrl(int op, byte[] arg) {return false;}

}
