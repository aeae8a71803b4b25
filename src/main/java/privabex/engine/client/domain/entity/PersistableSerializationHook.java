/*
 * On the client side, each new instance adds itself to a shared list. addPersistentIds later moves
 * ids from a map keyed by temporary id into the waiting objects and drops each resolved one. The
 * constructor casts this to Persistable, so only Persistable subclasses may extend this class.
 */
package privabex.engine.client.domain.entity;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PersistableSerializationHook {

	public static class UnpersistedMapper {

		private static List<Persistable> persistables = new LinkedList<Persistable>();
		public static boolean clientSide = false;

		public static void addPersistentIds(Map<Long, Long> mapUnpersistedToPersistentIds) {
			synchronized (persistables) {
				Iterator<Persistable> it = persistables.iterator();
				while (it.hasNext()) {
					Persistable p = it.next();
					// Objects that already have a positive id leave the list without a lookup.
					if (p.getId() > 0) {
						it.remove();
					} else if (p.getUnpersistedId() > 0) {
						Long persistentId = mapUnpersistedToPersistentIds.get(p.getUnpersistedId());
						if (persistentId != null) {
							p.id = persistentId;
							p.unpersistedId = 0;
							it.remove();
						}
					}
				}
			}
		}

		public static void clear() {
			synchronized (persistables) {
				persistables.clear();
			}
		}

		public static void setUnpersistedId(Persistable p) {
			// Random eight-digit id.
			p.unpersistedId = 10000000 + Math.round(Math.random() * (99999999 - 10000000));
		}

	}

	public PersistableSerializationHook() {
		// clientSide must be set before objects are built; instances created earlier are never
		// registered.
		if (UnpersistedMapper.clientSide) {
			UnpersistedMapper.persistables.add((Persistable)this);
		}
	}

}
