// Stands in for the Aclas SDK's device factory: hands out the SDK's devices (AclasDevice), of which
// the project asks only for the serial one.
package norlavio;

public class AclasFactory {
	private static AclasFactory instance;

	private AclasFactory() {
	}

	public static synchronized AclasFactory getInstance() {
		if (instance == null) {
			instance = new AclasFactory();
		}
		return instance;
	}

	/**
	 * The type picks the kind of device in the SDK (the project asks for 4, its serial port); each
	 * call gives a new, unopened one.
	 */
	public AclasDevice GetAclasDevice(int type) {
		return new AclasDevice();
	}
}
