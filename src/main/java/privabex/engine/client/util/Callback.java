package privabex.engine.client.util;

/**
 * Encapsulates a callback with no params or return result. 
 */
public interface Callback {
	/**
	 * Run with no arguments; TransformationOld calls it when it finishes.
	 */
	void perform();
}
