/*
 * Holds one scale reading as a plain mutable record: parsers call the setters as they decode each
 * part of a frame, and the listener reads it back through the ScaleData getters.
 */
package norlavio.scale;

/**
 * A reading parsed from the scale's frames. The parsers set each part as they find it.
 */
public class ScaleDataWizProtocol implements ScaleData {
	/**
	 * Volatile makes each value written on one thread visible to another, field by field, not the
	 * five as one set.
	 */
	private volatile int netWeight;
	private volatile boolean stable;
	private volatile boolean overweight;
	private volatile boolean underweight;
	private volatile boolean error;

	@Override
	public int getNetWeight() {
		return netWeight;
	}

	public void setNetWeight(int netWeight) {
		this.netWeight = netWeight;
	}

	@Override
	public boolean isStable() {
		return stable;
	}

	public void setStable(boolean stable) {
		this.stable = stable;
	}

	@Override
	public boolean isOverweight() {
		return overweight;
	}

	public void setOverweight(boolean overweight) {
		this.overweight = overweight;
	}

	@Override
	public boolean isUnderweight() {
		return underweight;
	}

	public void setUnderweight(boolean underweight) {
		this.underweight = underweight;
	}

	@Override
	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}
}
