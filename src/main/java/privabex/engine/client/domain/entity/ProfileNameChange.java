/*
 * Records one earlier profile name and the time it was changed as a saved entity; a non-positive
 * id makes the constructor request a temporary id from PendingRegistry.
 */
package privabex.engine.client.domain.entity;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class ProfileNameChange extends Persistable implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private long changed;
	private String changedFrom;
	
	/**
	 * Leaves id at 0 without requesting a temporary id.
	 */
	public ProfileNameChange() {
	}
	
	public ProfileNameChange(long id, long changed, String changedFrom) {
		super();
		this.id = id;
		if (id <= 0) {
			PendingRegistry.assignTemporaryId(this);
		}
		this.changed = changed;
		this.changedFrom = changedFrom;
	}

	public long getChanged() {
		return changed;
	}

	public String getChangedFrom() {
		return changedFrom;
	}
}
