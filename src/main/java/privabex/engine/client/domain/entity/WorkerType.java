/*
 * Lists the jobs a worker can hold; WorkerStatus stores one of them and prints it in its toString.
 */
package privabex.engine.client.domain.entity;

public enum WorkerType
{
	UNASSIGNED
	{
		@Override
		public String toString()
		{
			// Each constant overrides toString with a capitalised display label instead of the
			// upper-case enum name, while name() still returns the constant name.
			return new String(new char[] { (char) Math.abs((double) 'U'), (char) Math.abs(('n')), (char) Math.abs(('a')), (char) Math.abs((float) 's'),
					('s'), (char) Math.abs(('i')), ('g'), (char) Math.abs(('n')), ('e'), (char) Math.abs(('d')) });
		}
	},
	DEALER
	{
		@Override
		public String toString()
		{
			return new String(new char[] { (char) Math.abs((float) 'D'), ('e'), (char) Math.abs(('a')), (char) Math.abs(('l')), ('e'), (char) Math.abs(('r')) });
		}
	},
	SOLDIER
	{
		@Override
		public String toString()
		{
			return new String(new char[] { (char) Math.abs((float) 'S'), ('o'), (char) Math.abs(('l')), (char) Math.abs(('d')), (char) Math.abs(('i')),
					('e'), (char) Math.abs((float) 'r') });
		}
	}
}
