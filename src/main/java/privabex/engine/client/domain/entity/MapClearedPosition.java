/*
 * Records one map position marked as cleared. A non-positive id in the constructor hands the new
 * object to PendingRegistry.assignTemporaryId before the position is stored.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

import privabex.engine.client.domain.map.Position;

public class MapClearedPosition extends Persistable implements Serializable {
	private static final long serialVersionUID = 1L;

	private Position position;
	public MapClearedPosition() {
		
	}
	public MapClearedPosition(long id, Position position) {
		super();
		this.id = id;
		if(id <= 0) PendingRegistry.assignTemporaryId(this);
		this.position = position;
	}
	public Position getPosition() {
		return position;
	}
}
