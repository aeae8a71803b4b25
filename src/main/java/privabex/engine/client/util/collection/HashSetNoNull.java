package privabex.engine.client.util.collection;

import java.util.HashSet;

/**
 * A kind of Set that ignores attempts to add a null, returning false.
 * 
 * @param <T>
 *            The element type.
 */
public class HashSetNoNull<T> extends HashSet<T>
{
	/**
	 * A fixed value, so the serialized form of this class does not change between builds.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Rejects null before it reaches the set, so the set never holds null and contains(null) is
	 * always false.
	 */
	@Override
	public boolean add(T object)
	{
		if(object == null)
			{ return false; }
		
		return super.add(object);
	}
}
