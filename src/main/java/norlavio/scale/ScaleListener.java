/*
 * Receives each reading that a scale's reader or requester side publishes.
 */
package norlavio.scale;

public interface ScaleListener {
	void onWeightReceived(ScaleData data);
}
