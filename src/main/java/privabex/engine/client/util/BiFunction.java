/*
 * Function of two arguments of independent types that produces a result of type R.
 */
package privabex.engine.client.util;

public interface BiFunction <T, P, R>{
	R apply(T t, P p);
}
