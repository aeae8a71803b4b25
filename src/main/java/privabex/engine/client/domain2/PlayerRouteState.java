/*
 * Holds the mutable state of one player route. Creation time, expiry time and the active flag are
 * set once in the constructor and have no setters. The route, counts, departure time, index,
 * product, position, level, and the engaged and paused flags change through setters.
 */
package privabex.engine.client.domain2;

import java.util.Map;

import privabex.engine.client.domain.ProductType.BonusProduct;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.map.Position;

public class PlayerRouteState {

	private Map<String, Integer> counts;
	private Route route;
	private long createdTime;
	private long departureTime;
	private long expiryTime;
	/**
	 * Holds -1 until setIndex runs. The object references below stay null, and the flags stay
	 * false, until their setters run.
	 */
	private int index = -1;
	private BonusProduct product;
	private Position position;
	private int level;
	private boolean active;
	private boolean flagged;
	private boolean engaged;
	private boolean paused;
	
	public PlayerRouteState(long createdTime, long expiryTime, boolean active) {

		this.createdTime = createdTime;
		this.expiryTime = expiryTime;
		this.active = active;

	}

	/**
	 * Returns the stored map itself, so changes made through it show up in this state. It is null
	 * until setCounts is called.
	 */
	public Map<String, Integer> getCounts() {
		return counts;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public Route getRoute() {
		return route;
	}

	public long getDepartureTime() {
		return departureTime;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Reads the BonusProduct field, which setState writes.
	 */
	public BonusProduct getState() {
		return product;
	}

	public Position getPosition() {
		return position;
	}

	public int getLevel() {
		return level;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public boolean isEngaged() {
		return engaged;
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Keeps the caller's map reference without copying it.
	 */
	public void setCounts(Map<String, Integer> counts) {
		this.counts = counts;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public void setDepartureTime(long departureTime) {
		this.departureTime = departureTime;
	}

	public void setEngaged(boolean engaged) {
		this.engaged = engaged;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setState(BonusProduct product) {
		this.product = product;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public void setLevel(int level) {
		this.level = level;
	}

}
