/*
 * Base for saved entities, holding the stored id and a separate unpersisted id; both fields are
 * package-private, so constructors of subclasses in this package assign id directly.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

public class Persistable extends PersistenceTracker implements Serializable {
	private static final long serialVersionUID = 1L;
	long id;
	long unpersistedId;

	public long getUnpersistedId() {
		return unpersistedId;
	}

	public long getId() {
		return id;
	}
}
