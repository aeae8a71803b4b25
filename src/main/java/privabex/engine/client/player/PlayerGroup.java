/*
 * Keeps a set of players that act as one group, with an id used for equality, per-member
 * rectangles, a target assigner and volatile status flags that are read and written through
 * synchronized accessors. Query methods scan the member set to report whether any enemy is
 * engaged, whether every member is dead, and the latest shot or attack time across members and
 * their engagements. Removing a member clears its state, and when only one member remains that
 * member's state is cleared as well.
 */
package privabex.engine.client.player;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;

/**
 * A group of players.
 */
public class PlayerGroup {
	/**
	 * equals compares this id and hashCode truncates it; the constructor draws it from
	 * Math.random, so it lies in [0, 1) until setId replaces it.
	 */
	private double id;
	private Set<AbstractPlayer> players;
	private volatile boolean ready;
	private volatile boolean finished;
	private volatile boolean locked;
	private volatile boolean paused;
	private volatile long timestamp;
	private float maxSpeed, minSpeed;
	private Map<AbstractPlayer, Rectangle> rectangles;
	private volatile PlayerAssigner<AbstractPlayer> targets;

	public PlayerGroup() {
		this.id = Math.random();
		this.players = new HashSet<AbstractPlayer>();
		this.rectangles = new HashMap<AbstractPlayer, Rectangle>();
		this.maxSpeed = AI.randomWalkSpeed();
		this.minSpeed = AI.randomRunSpeed();
	}

	public int getPlayerCount() {
		return this.players.size();
	}

	public void addPlayer(AbstractPlayer p) {
		// A null member is logged and dropped, and a member already present is ignored by the set.
		if (p == null) {
			//this is an error
			MapScreen.logMessage(new String(new char[] {'T', 'r', 'y', 'i', 'n', 'g', ' ', 't', 'o', ' ', 'a', 'd', 'd', ' ', 'n', 'u', 'l', 'l', ' ', 't', 'o', ' ', 'g', 'r', 'o', 'u', 'p', ' ', 'm', 'e', 'm', 'b', 'e', 'r', 's'}));
			return;
		}
		this.players.add(p);
	}

	/**
	 * True while any member is an engaged (alerted) enemy.
	 */
	public boolean isEngaged() {
		for (AbstractPlayer p : this.players) {
			if (p instanceof Enemy && ((Enemy) p).isEngaged()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only when every member reports dead, and also for an empty group.
	 */
	public boolean allReady() {
		for (AbstractPlayer p : this.players) {
			if (!p.isDead()) {
				return false;
			}
		}
		return true;
	}

	public Rectangle getRectangle(AbstractPlayer p) {
		return this.rectangles.get(p);
	}

	/**
	 * Takes the maximum of each member's last shot time and of the first and last attack times of
	 * its engagements, walking each engagement list under that member's companionsLock; an empty
	 * group gives 0.
	 */
	public long getLatestTime() {
		long ret = 0;
		for (AbstractPlayer p : this.players) {
			ret = Math.max(ret, p.getLastShotTime());
			synchronized(p.companionsLock) {
				for (AbstractPlayer.Engagement d : p.getCompanions()) {
					ret = Math.max(Math.max(ret, d.getFirstAttackTime()), d.getLastAttackTime());
				}
			}
		}
		return ret;
	}

	public synchronized long getTimestamp() {
		return this.timestamp;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof PlayerGroup) {
			return ((PlayerGroup)o).id == this.id;
		}
		return false;
	}

	public PlayerAssigner<AbstractPlayer> getTargets() {
		return this.targets;
	}

	public Set<AbstractPlayer> getPlayers() {
		return this.players;
	}

	public float getMinSpeed() {
		return this.minSpeed;
	}

	@Override
	public int hashCode() {
		// Equal ids truncate to the same int, which keeps hashCode consistent with equals; any id
		// in [0, 1) gives 0.
		return (int)this.id;
	}

	public float getMaxSpeed() {
		return this.maxSpeed;
	}

	public double getId() {
		return this.id;
	}

	public synchronized boolean isReady() {
		return this.ready;
	}

	public synchronized boolean isLocked() {
		return this.locked;
	}

	/**
	 * Each member is cast to Enemy, so a member of another type makes this throw
	 * ClassCastException; allDefeated uses the same cast and returns true for an empty group.
	 */
	public boolean hasEnemyDriving() {
		for (AbstractPlayer p : this.players) {
			if (((Enemy)p).isDriving()) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isFinished() {
		return this.finished;
	}

	public synchronized boolean isPaused() {
		return this.paused;
	}

	public boolean contains(AbstractPlayer p) {
		return this.players.contains(p);
	}

	public boolean allDefeated() {
		for (AbstractPlayer p : this.players) {
			if (!((Enemy)p).isDead()) {
				return false;
			}
		}
		return true;
	}

	public void removePlayer(AbstractPlayer p) {
		synchronized(this) {
			if (!this.players.contains(p)) {
				return;
			}
			// The removed player's state is cleared; if only one member is left, its state is
			// cleared too, so no group keeps a single member's state pointing at it.
			this.players.remove(p);
			((AI.StateHolder)p).setState(null);
			if (this.players.size() == 1) {
				AbstractPlayer[] last = this.players.toArray(new AbstractPlayer[0]);
				if (last.length > 0) {
					((AI.StateHolder)last[0]).setState(null);
				}
			}
		}
	}

	public synchronized void setReady(boolean ready) {
		this.ready = ready;
	}

	public synchronized void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public String toString() {
		return new String(new char[] {'n', 'a', 'm', 'e', ' ', '=', ' '}) + this.getId() + new String(new char[] {',', ' ', 'm', 'e', 'm', 'b', 'e', 'r', 's', ' ', '=', ' '}) + this.players.size();
	}

	/**
	 * Replaces any rectangle already stored for p; getRectangle returns null for a player that has
	 * none.
	 */
	public void putRectangle(AbstractPlayer p, Rectangle r) {
		this.rectangles.put(p, r);
	}

	public synchronized void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setTargets(PlayerAssigner<AbstractPlayer> targets) {
		this.targets = targets;
	}

	public synchronized void setFinished(boolean finished) {
		this.finished = finished;
	}

	public synchronized void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setId(double id) {
		this.id = id;
	}
}
