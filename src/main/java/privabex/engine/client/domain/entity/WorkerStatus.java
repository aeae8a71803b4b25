/*
 * Records one worker assigned to a boss profile: the worker's enemy object, its job type, the last
 * collection time and two flags. Like the other entities, it takes a temporary id when built
 * unsaved, and equality goes by effective id alone.
 */
package privabex.engine.client.domain.entity;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class WorkerStatus extends Persistable implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	private long				lastCollection;
	private Enemy				worker;
	private Profile				boss;
	private WorkerType			type;
	/**
	 * Set by the server when this worker is the target of the running mission.
	 */
	private boolean				target;
	/**
	 * Set by the server while this worker takes part in a running timed mission.
	 */
	private boolean				active;

	public WorkerStatus()
	{

	}

	public WorkerStatus(long id, Enemy worker, Profile owner, WorkerType type)
	{
		this.id = id;

		// Zero or less means unsaved, so a temporary id is drawn for getEffectiveId.
		if (id <= 0)
		{
			PersistenceTracker.PendingRegistry.assignTemporaryId(this);
		}

		this.worker = worker;
		this.boss = owner;
		this.type = type;
	}

	public Profile getBoss()
	{
		return boss;
	}

	public long getEffectiveId()
	{
		return id > 0 ? id : getUnpersistedId();
	}

	public WorkerType getType()
	{
		return type;
	}

	public Enemy getWorker()
	{
		return worker;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof WorkerStatus))
		{
			return false;
		}
		else
		{
			// Unlike Vehicle, no saved-or-unsaved check is made here; only the effective ids are
			// compared.
			return ((WorkerStatus) obj).getEffectiveId() == getEffectiveId();
		}
	}

	public boolean hasAmmo()
	{
		// True only when the worker has a home position whose rounded x is above zero; a missing
		// home gives false rather than a NullPointerException.
		return getWorker().getPositionHome() != null && getWorker().getPositionHome().getRoundedX() > 0;
	}

	public boolean isTarget()
	{
		return target;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setBoss(Profile boss)
	{
		this.boss = boss;
	}

	public void setLastCollection(long lastCollection)
	{
		this.lastCollection = lastCollection;
	}

	@Override
	public int hashCode()
	{
		// Hashes through the worker, so worker must be non-null.
		return worker.hashCode();
	}

	public void setType(WorkerType type)
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		return "Worker (" + type + ") = [" + worker + "], boss = [" + boss + "]";
	}
}
