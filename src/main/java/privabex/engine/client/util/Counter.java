/*
 * Integer counter starting at zero, where increment returns the count after adding one.
 */
package privabex.engine.client.util;

public class Counter {
	public int getCount(){
		return this.count;
	}
	public int increment(){
		return ++this.count;
	}
	private int count;
}
