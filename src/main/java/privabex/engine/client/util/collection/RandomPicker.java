package privabex.engine.client.util.collection;

import java.util.List;
import java.util.Set;

/**
 * Provides utilities to assist in random calculations regarding sequences,
 * arrays, etc.
 * 
 * @param <T>
 *            The type of items to randomly select from an array or sequence.
 */
public class RandomPicker <T>
{
	/**
	 * Returns a cell of a two-dimensional array.
	 * 
	 * @param mapArray
	 *            The array to read from.
	 * @param x
	 *            The first index, unless swapped.
	 * @param y
	 *            The second index, unless swapped.
	 * @param swap
	 *            True to read mapArray[y][x] instead of mapArray[x][y].
	 * @return The selected cell.
	 */
	public static <T> T pickCell(T[][] mapArray, int x, int y, boolean swap)
	{
		// With swap true the x and y roles trade places: x=2, y=5 reads mapArray[5][2] instead of
		// mapArray[2][5].
		T[] row = mapArray[swap ? y : x];
		return row[swap ? x : y];
	}
	
	/**
	 * Selects a random item from a list.
	 */
	public static <R> R randomOf(List<R> list)
	{
		// The index is truncated, so every item is equally likely: for 5 items, Math.random() * 5
		// lies in [0, 5) and truncates to 0..4. An empty list gives 0, and get throws.
		int randomIndex = (int)(Math.random()
			* list.size());		
		return list.get(randomIndex);
	}
	
	/**
	 * Selects a random item from an array.
	 */
	public static <R> R randomOf(R[] array)
	{
		int randomIndex = (int)(Math.random() * array.length);
		return array[randomIndex];
	}
	
	public T randomItem(List<T> ofThese)
	{
		int randomIndex = (int)(Math.random()
			* ofThese.size());
		return ofThese.get(randomIndex);
	}
	
	/**
	 * The pick depends on the set's iteration order; the loop walks it until the counter reaches
	 * the drawn index.
	 */
	public T randomItem(Set<T> ofThese)
	{
		int randomIndex = (int)(Math.random() * ofThese.size());
		int counter = 0;
		for(T object : ofThese)
		{
			if(counter++ == randomIndex)
				{ return object; }
		}
		
		// Only reached for an empty set.
		throw new IllegalStateException();
	}
	
	public T randomItem(T[] ofThese)
	{
		int randomIndex = (int)(Math.random() * ofThese.length);
		return ofThese[randomIndex];
	}
	
	/**
	 * Shuffles the list in place by swapping each position, from the last
	 * down, with a random position at or before it.
	 */
	public void shuffle(List<T> list)
	{
		// Goes from the last slot down; at i = 3 slot 2 trades with j in 0..2, at i = 2 slot 1
		// with j in 0..1. Lists of size 0 or 1 are left as they are.
		int collectionSize = list.size();
		for (int i = collectionSize; i > 1; --i)
		{
			int j = (int)Math.floor(Math.random() * i);
			
			// Swap the values in the i-1 and the j slot.
			swap(list, i - 1, j);
		}
	}
	
	private void swap(List<T> list, int a, int b)
	{
		T temporary = list.get(a);
		list.set(a, list.get(b));
		list.set(b, temporary);
	}
}
