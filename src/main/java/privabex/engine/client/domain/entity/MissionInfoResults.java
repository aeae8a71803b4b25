/*
 * Extends MissionInfo with a mission's outcome. This covers a result that may be unset, abort and
 * defeat flags, and the number of workers defeated. It also covers cash, product and respect
 * gained, start and force times, beef flags and a murder target.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

import privabex.engine.client.domain.TargetInfo;

public class MissionInfoResults extends MissionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private Boolean result;
	private boolean aborted;
	private boolean playerDefeated;
	private int workersDefeated;
	private int jackedCash;
	private int jackedProduct;
	private int respectEarned;
	private long timeStarted;
	private long timeForceApplied;
	private boolean beefCreated;
	private boolean beefSettled;
	private WorkerStatus murderTarget;

	public MissionInfoResults() {
	}
	
	public MissionInfoResults(long id, TargetInfo owner, TargetInfo target, MissionType type, long timeCreated) {
		super(id, owner, target, type, timeCreated);
	}

	
	@Override
	public boolean equals(Object obj) {
		// A plain MissionInfo is never equal to this object, even with the same id.
		if (!(obj instanceof MissionInfoResults)) return false;
		return ((MissionInfoResults) obj).getId() == this.getId();
	}

	public int getJackedCash() {
		return jackedCash;
	}
	
	@Override
	public int hashCode() {
		return (int) getId();
	}

	public int getJackedProduct() {
		return jackedProduct;
	}
	public WorkerStatus getMurderTarget() {
		return murderTarget;
	}
	public int getRespectEarned() {
		return respectEarned;
	}
	public Boolean getResult() {
		return result;
	}
	public int getWorkersDefeated() {
		return workersDefeated;
	}
	public boolean isAborted() {
		return aborted;
	}
	public boolean isBeefCreated() {
		return beefCreated;
	}

	public boolean isBeefSettled() {
		return beefSettled;
	}

	public boolean isPlayerDefeated() {
		return playerDefeated;
	}

	/**
	 * True once the server has decided the mission in the player's favour.
	 */
	public boolean isCompleted() {
		// Boolean.TRUE.equals treats an unset null result the same as false.
		return Boolean.TRUE.equals(result);
	}

	/**
	 * How many kinds of reward (cash, product, respect) the mission brought.
	 */
	public int getRewardCount() {
		// Counts each positive amount once, so cash 500, product 0 and respect 20 give 2. Zero or
		// negative amounts add nothing.
		return (jackedCash > 0 ? 1 : 0) + (jackedProduct > 0 ? 1 : 0) + (respectEarned > 0 ? 1 : 0);
	}

	public void setJackedCash(int jackedCash) {
		this.jackedCash = jackedCash;
	}

	public void setResult(Boolean result) {
		this.result = result;
	}

	public void setWorkersDefeated(int workersDefeated) {
		this.workersDefeated = workersDefeated;
	}
	
	
	
}
