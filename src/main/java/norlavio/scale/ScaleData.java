package norlavio.scale;

/**
 * One reading as the listener receives it. The net weight is in grams (kilograms times 1000).
 */
public interface ScaleData {
	int getNetWeight();

	boolean isStable();

	boolean isOverweight();

	boolean isUnderweight();

	boolean isError();
}
