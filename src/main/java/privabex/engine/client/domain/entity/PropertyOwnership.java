/*
 * Links an owner profile to a property and stores the last collection time that Property uses to
 * compute and set collection progress; lastProgressPercent is stored separately with plain
 * accessors. A non-positive id makes the constructor request a temporary id from PendingRegistry.
 */
package privabex.engine.client.domain.entity;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class PropertyOwnership extends Persistable implements Serializable {
	private static final long serialVersionUID = 1L;

	private Profile owner;
	private Property property;
	/**
	 * Epoch milliseconds, as Property.setCollectionProgress writes it from
	 * System.currentTimeMillis; left at 0, the elapsed time is huge and Property reports 100
	 * percent progress.
	 */
	private long lastCollection;
	private int lastProgressPercent;
	
	/**
	 * Leaves id at 0 and does not call PendingRegistry, unlike the three-argument constructor.
	 */
	public PropertyOwnership() {
	}

	public PropertyOwnership(long id, Property property, Profile owner) {
		super();
		this.id = id;
		if (id <= 0) {
			PendingRegistry.assignTemporaryId(this);
		}
		this.property =	property;
		this.owner = owner;
	}

	public long getLastCollection() {
		return lastCollection;
	}

	public int getLastProgressPercent() {
		return lastProgressPercent;
	}

	public Profile getOwner() {
		return owner;
	}

	public Property getProperty() {
		return property;
	}	
	
	public void setLastCollection(long lastCollection) {
		this.lastCollection = lastCollection;
	}

	public void setLastProgressPercent(int lastProgressPercent) {
		this.lastProgressPercent = lastProgressPercent;
	}
}
