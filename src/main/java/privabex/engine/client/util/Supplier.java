/*
 * Produces a value of type T on each perform call, taking no arguments.
 */
package privabex.engine.client.util;

public interface Supplier<T>{
	T perform();
}
