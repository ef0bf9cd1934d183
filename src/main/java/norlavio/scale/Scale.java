package norlavio.scale;

/**
 * A scale on a port. The reader side polls getWeight, the requester side sends a weight request
 * every getRequestInterval milliseconds; either may hand a reading to the listener.
 */
public interface Scale {
	/**
	 * Writes one weight request. Returns a reading to publish now, or null when there is none.
	 */
	ScaleData sendWeightRequest();

	/**
	 * Reads what the scale sent. Returns a reading, or null when no complete frame arrived.
	 */
	ScaleData getWeight();

	void sendZeroRequest();

	int getRequestInterval();

	void close();

	/**
	 * Makes a running getWeight return, so its thread can end.
	 */
	void stopRead();
}
