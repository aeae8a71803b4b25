/*
 * Abstract base for messages, holding a text and a time. toString gives, for example, "id = 3,
 * text = [hello]".
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

public abstract class Message extends Persistable implements Serializable {
	private static final long serialVersionUID = 1L;

	private String text;
	private long time;
	
	public String getText() {
		return text;
	}
	
	@Override
	public String toString() {
		return new String(new char[]{'i' , 'd', ' ', '=', ' ' }) + id + new String(new char[]{',' , ' ', 't' , 'e' , 'x' , 't' , ' ', '=', ' ' , '[' }) + text + new String(new char[]{']' });
	}
}
