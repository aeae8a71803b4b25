/*
 * Mutable boolean box that defaults to false; the public field and its accessors read and write
 * the same value.
 */
package privabex.engine.client.util;

public class BooleanHolder {
	public boolean value;
	
	public BooleanHolder(){}
	public BooleanHolder(boolean value){
		this.value = value;
	}
	public boolean getValue(){
		return this.value;
	}
	public void setValue(boolean value){
		this.value = value;
	}
}
