package privabex.engine.client.domain.geometry.bezier;

/** Returns the integer bit representation of a float via {@link Float#floatToIntBits(float)}. */
public final class FloatBits {

	/**
	 * All NaN inputs map to one canonical bit pattern.
	 */
	public static int toIntBits(float value) {
		return Float.floatToIntBits(value);
	}

}
