/*
 * Callback taking two arguments of independent types and returning nothing.
 */
package privabex.engine.client.util;

public interface BiCallback <T, P>{
	void perform(T t, P p);
}
