/*
 * Serializable state of a pedestrian: its character, route id and remaining waypoints, direction,
 * an optional overriding route, speeds, running flag, property level and drug-buy details.
 * Identity follows the wrapped BaseCharacter: equals and hashCode both delegate to it. The Jackson
 * identity annotation writes an instance in full the first time it appears in a serialized graph,
 * and writes later references to it as a generated integer id.
 */
package privabex.engine.client.domain;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.PropertyType;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class RemotePedestrianInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private BaseCharacter pedestrian;
	private String pedestrianRouteId;
	private int pedestrianRouteWaypointsLeft;
	private boolean routeReversed;
	private Route overridingRoute;
	private float speedWalking;
	private float speedRunning;
	private boolean drugbuyer;
	private boolean drugbuyCompleted;
	private boolean drugbuyRejected;
	private int drugbuyAmount;
	private long drugbuyerPreferredDealerId;
	private boolean running;
	private PropertyType.PropertyLevel level;
	
	@Deprecated
	public RemotePedestrianInfo() {
		
	}
	
	/**
	 * The drug-buy fields are not constructor parameters. They start at false and zero and are set
	 * afterwards through their setters.
	 */
	public RemotePedestrianInfo(BaseCharacter pedestrian, String pedestrianRouteId,
			int pedestrianRouteWaypointsLeft, boolean routeReversed, Route overridingRoute, float speedWalking,
			float speedRunning, boolean running, PropertyType.PropertyLevel level) {
		this.pedestrian = pedestrian;
		this.pedestrianRouteId = pedestrianRouteId;
		this.pedestrianRouteWaypointsLeft = pedestrianRouteWaypointsLeft;
		this.routeReversed = routeReversed;
		this.overridingRoute = overridingRoute;
		this.speedWalking = speedWalking;
		this.speedRunning = speedRunning;
		this.running = running;
		this.level = level;
	}

	public int getDrugbuyAmount() {
		return drugbuyAmount;
	}

	public long getDrugbuyerPreferredDealerId() {
		return drugbuyerPreferredDealerId;
	}

	public PropertyType.PropertyLevel getLevel() {
		return level;
	}

	/**
	 * Uses the persisted id when it is positive, else the unpersisted id. For example, id 0 with
	 * unpersisted id 17 returns 17, while id 42 returns 42. Throws NullPointerException if no
	 * pedestrian is set.
	 */
	public long getPedestrianId() {
		return (getPedestrian().getId() > 0) ? 
				getPedestrian().getId() : getPedestrian().getUnpersistedId();
	}

	public Route getOverridingRoute() {
		return this.overridingRoute;
	}

	/**
	 * Equality ignores route, speed and drug-buy state, so two infos wrapping equal characters are
	 * equal even when their waypoints differ.
	 */
	public boolean equals(Object obj) {
		return (obj instanceof RemotePedestrianInfo) && (this.pedestrian.equals(((RemotePedestrianInfo)obj).pedestrian));
	}

	public BaseCharacter getPedestrian() {
		return this.pedestrian;
	}

	public String getPedestrianRouteId() {
		return this.pedestrianRouteId;
	}

	public int getPedestrianRouteWaypointsLeft() {
		return this.pedestrianRouteWaypointsLeft;
	}

	public int hashCode() {
		return this.pedestrian.hashCode();
	}

	public float getSpeedRunning() {
		return this.speedRunning;
	}

	public float getSpeedWalking() {
		return this.speedWalking;
	}

	public boolean isDrugbuyCompleted() {
		return this.drugbuyCompleted;
	}

	public boolean isDrugbuyRejected() {
		return this.drugbuyRejected;
	}

	public boolean isDrugbuyer() {
		return this.drugbuyer;
	}

	public boolean isRouteReversed() {
		return this.routeReversed;
	}

	public boolean isRunning() {
		return this.running;
	}

	public void setDrugbuyAmount(int drugbuyAmount) {
		this.drugbuyAmount = drugbuyAmount;
	}

	/**
	 * Only true is stored, so once the flag is set it cannot be cleared; passing false leaves it
	 * as it was.
	 */
	public void setDrugbuyCompleted(boolean drugbuyCompleted) {
		if (drugbuyCompleted) {
			this.drugbuyCompleted = drugbuyCompleted;
		}
	}

	/**
	 * Same one-way rule as completion: a rejection, once recorded, stays recorded.
	 */
	public void setDrugbuyRejected(boolean drugbuyRejected) {
		if (drugbuyRejected) {
			this.drugbuyRejected = drugbuyRejected;
		}
	}

	public void setDrugbuyer(boolean drugbuyer) {
		this.drugbuyer = drugbuyer;
	}

	public void setDrugbuyerPreferredDealerId(long drugbuyerPreferredDealerId) {
		this.drugbuyerPreferredDealerId = drugbuyerPreferredDealerId;
	}

	/**
	 * Shows the route id, waypoints left, overriding route and running flag. The pedestrian itself
	 * and the drug-buy state are left out.
	 */
	public String toString() {
		return "R" + "e".substring(0) + "m" + "o".substring(0) + "t" + "e" + " " + "p" + "e" + "d" + "e" + "s" + "t" + "r" + "i" + "a" + "n" + ", " + "r" + "o" + "u" + "t" + "e" + " " + "i" + "d" + " " + "=" + " " + this.pedestrianRouteId + ", " + "r" + "e" + "m" + "a" + "i" + "n" + "i" + "n" + "g".substring(0) + " " + "w" + "a" + "y" + "p" + "o" + "i" + "n" + "t" + "s" + " " + "=" + " " + this.pedestrianRouteWaypointsLeft + ", " + "o" + "v" + "e" + "r" + "r" + "i" + "d" + "i" + "n" + "g".substring(0) + " " + "r" + "o" + "u" + "t" + "e".substring(0) + "=" + this.overridingRoute + ", " + "r" + "u" + "n" + "n" + "i" + "n" + "g".substring(0) + "=" + this.running;
	}
}
