/*
 * Converts one value of type T into a result of type R.
 */
package privabex.engine.client.util;

public interface Mapper<T,R> {
	R perform(T param);
}
