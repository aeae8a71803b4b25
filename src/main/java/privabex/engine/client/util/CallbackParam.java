/*
 * Callback that receives one argument of type T and returns nothing.
 */
package privabex.engine.client.util;

public interface CallbackParam<T> {
	void perform(T param);
}
