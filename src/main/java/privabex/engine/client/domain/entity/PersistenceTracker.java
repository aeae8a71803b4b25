/*
 * Tracks entities created before the back end gave them ids. It keeps them in one static list that
 * all threads share, so real ids can be patched in once the back end maps each temporary id to a
 * persisted one. Building an instance adds it to the list while tracking is enabled and ids are
 * not yet resolved. resolvePendingIds then swaps in the real ids and drops the entries it has
 * finished with.
 */
package privabex.engine.client.domain.entity;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Ensures that entities are properly assigned IDs after persisting to back-end
 * database.
 */
public class PersistenceTracker
{
	public static class PendingRegistry
	{
		private static List<Persistable>	pending		= new LinkedList<Persistable>();
		public static boolean				idsResolved	= false;
		public static boolean				enabled;
		public static Object				lock		= new Object();

		public static void assignTemporaryId(Persistable persistable)
		{
			// Yields a value from 10,000,000 to 99,999,999; a random draw of 0.5 gives 10,000,000
			// + 45,000,000 = 55,000,000.
			persistable.unpersistedId = 10000000l + Math.round(Math.random() * 89999999);
		}

		public static void discardPendingExcept(Profile playerOwned)
		{
			synchronized (pending)
			{
				// A null profile empties the list; otherwise only entries equal to that profile
				// stay.
				if (playerOwned == null)
				{
					pending.clear();
				}
				else
				{
					for (Iterator<Persistable> it = pending.iterator(); it.hasNext();)
					{
						Persistable one = it.next();

						if (!one.equals(playerOwned))
						{
							it.remove();
						}
					}
				}
			}
		}

		public static void resolvePendingIds(Map<Long, Long> unpersistedMapToPersisted)
		{
			synchronized (lock)
			{
				synchronized (pending)
				{
					for (Iterator<Persistable> it = pending.iterator(); it.hasNext();)
					{
						Persistable one = it.next();

						// Entries that already hold a real id are removed at once; those with no
						// temporary id, or with no mapping yet, stay for a later call.
						if (one.getId() <= 0)
						{
							if (one.getUnpersistedId() <= 0)
							{
								continue;
							}

							Long persistedId = unpersistedMapToPersisted.get(one.getUnpersistedId());

							if (persistedId == null)
							{
								continue;
							}

							one.id = persistedId;

							one.unpersistedId = 0l;
						}

						it.remove();
					}
				}
			}
		}
	}

	public PersistenceTracker()
	{
		if (PendingRegistry.enabled)
		{
			synchronized (PendingRegistry.lock)
			{
				if (PendingRegistry.idsResolved)
				{
					return;
				}

				synchronized (PendingRegistry.pending)
				{
					PendingRegistry.pending.add((Persistable) this);
				}
			}
		}
	}
}
