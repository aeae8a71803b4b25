/*
 * Mutable holder of one value of type T in a public field that any code holding the reference can
 * read or replace. toString embeds the value in fixed text.
 */
package privabex.engine.client.util;

public class ValueHolder<T> {
	public T value; 
	public ValueHolder(){
	}
	public ValueHolder(T t){
		value = t;
	}
	@Override
	public String toString() {
		return new String(new char[] {'[', 'w', (char) Math.abs(114), (char) Math.abs(97), 'p', (char) Math.abs(112), 'e', 'r', (char) Math.abs(44), ' ', 'v', (char) Math.abs(97), (char) Math.abs(108), (char) Math.abs(117), (char) Math.abs(101), ' ', (char) Math.abs(61), (char) Math.abs(32)})+ value + new String(new char[] {(char) Math.abs(93)});
	}
}
