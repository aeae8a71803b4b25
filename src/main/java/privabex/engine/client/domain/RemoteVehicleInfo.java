/*
 * A serializable snapshot of one vehicle: physics values, gear, colour, lock and panic flags,
 * route progress, skidmarks, and a list of occupants. Each occupant is given either by a
 * multiplayer id or by pedestrian info, together with a seat. Most setters keep the reference they
 * are given. setControl instead feeds the argument into the control instance created with this
 * object, and setSkidmarks refills a list this object owns. Getters return the stored references,
 * including that control and skidmark list, so changing what a getter returns changes the snapshot
 * itself.
 */
package privabex.engine.client.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;

// Vehicle information exchanged with remote multiplayer games.
public class RemoteVehicleInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * One occupant. Only one of the two constructors' identity sources is filled, and toString
	 * picks between them by the sign of the id.
	 */
	public static class RemoteVehicleOccupantInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Stays 0 when the pedestrian-info constructor is used; toString prints it only when it is
		 * above zero.
		 */
		private long multiplayerIdHumanOrWorker;
		private RemotePedestrianInfo pedestrianInfo;
		private SeatPosition seat;

		/**
		 * Leaves the id at 0 and both the pedestrian info and the seat null.
		 */
		@Deprecated
		public RemoteVehicleOccupantInfo() {
		}

		/**
		 * Leaves pedestrianInfo null. toString prints this id only if it is greater than zero.
		 */
		public RemoteVehicleOccupantInfo(final long multiplayerIdHumanOrWorker, final SeatPosition seat) {
			this.multiplayerIdHumanOrWorker = multiplayerIdHumanOrWorker;
			this.seat = seat;
		}

		/**
		 * Leaves the id at 0, so toString falls through to pedestrianInfo's id.
		 */
		public RemoteVehicleOccupantInfo(final RemotePedestrianInfo pedestrianInfo, final SeatPosition seat) {
			this.pedestrianInfo = pedestrianInfo;
			this.seat = seat;
		}

		public long getMultiplayerIdHumanOrWorker() {
			return multiplayerIdHumanOrWorker;
		}

		public RemotePedestrianInfo getPedestrianInfo() {
			return pedestrianInfo;
		}

		public SeatPosition getSeat() {
			return seat;
		}

		@Override
		public String toString() {
			// Builds the occupant's id, a fixed one-character separator and the seat's own string,
			// in that order.
			final StringBuilder ret = new StringBuilder();
			// An id above zero wins: id 7 prints 7. An id of 0 or below prints
			// pedestrianInfo.getPedestrianId() instead.
			ret.append(multiplayerIdHumanOrWorker > 0 ? multiplayerIdHumanOrWorker : pedestrianInfo.getPedestrianId());
			ret.append(new String(new char[]{(char) (int) Math.abs(47.0)}));
			ret.append(seat);
			return ret.toString();
		}
	}
	private float box2dAngle;
	private float box2dAngularVelocity;
	/**
	 * A velocity vector carried in a Position object, stored and returned by reference.
	 */
	private Position box2dLinearVelocityVec2;
	/**
	 * setColor stores this array reference without copying it, and getColor hands it back, so
	 * edits made through either are shared.
	 */
	private int[] color;
	/**
	 * Created together with the object and not replaced by any setter. setControl passes new state
	 * to it through copyFrom, so an instance obtained from getControl stays the live one.
	 */
	private VehicleControl control = new VehicleControl();
	private int gearCurrent;
	private int gearCurrentForward;
	private boolean locked;
	private long multiplayerId;
	/**
	 * Null until setOccupants is called. The caller's list is kept, so later edits to it show up
	 * here.
	 */
	private List<RemoteVehicleOccupantInfo> occupants;
	private Orientation orientation;
	private boolean overrideRoute;
	private boolean panicked;
	private Position position;
	private boolean remove;
	/**
	 * Null until the first setSkidmarks call. After that this object owns the list and only
	 * refills it.
	 */
	private ArrayList<Skidmark> skidmarks;
	private VehicleType type;
	private String vehicleRouteId;
	private int vehicleRouteWaypointsLeft;

	public float getBox2dAngle() {
		return box2dAngle;
	}

	public float getBox2dAngularVelocity() {
		return box2dAngularVelocity;
	}

	public Position getBox2dLinearVelocityVec2() {
		return box2dLinearVelocityVec2;
	}

	public int[] getColor() {
		return color;
	}

	public VehicleControl getControl() {
		return control;
	}

	public int getGearCurrent() {
		return gearCurrent;
	}

	public int getGearCurrentForward() {
		return gearCurrentForward;
	}

	public long getMultiplayerId() {
		return multiplayerId;
	}

	public List<RemoteVehicleOccupantInfo> getOccupants() {
		return occupants;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public Position getPosition() {
		return position;
	}

	public ArrayList<Skidmark> getSkidmarks() {
		return skidmarks;
	}

	public VehicleType getType() {
		return type;
	}

	public String getVehicleRouteId() {
		return vehicleRouteId;
	}

	public int getVehicleRouteWaypointsLeft() {
		return vehicleRouteWaypointsLeft;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isOverrideRoute() {
		return overrideRoute;
	}

	public boolean isPanicked() {
		return panicked;
	}

	public boolean isRemove() {
		return remove;
	}

	public void setBox2dAngle(final float box2dAngle) {
		this.box2dAngle = box2dAngle;
	}

	public void setBox2dAngularVelocity(final float box2dAngularVelocity) {
		this.box2dAngularVelocity = box2dAngularVelocity;
	}

	public void setBox2dLinearVelocityVec2(final Position box2dLinearVelocityVec2) {
		this.box2dLinearVelocityVec2 = box2dLinearVelocityVec2;
	}

	/**
	 * Stores the reference only; the array is not copied.
	 */
	public void setColor(final int[] color) {
		this.color = color;
	}

	/**
	 * Keeps the existing control instance and has it take the argument's state through copyFrom,
	 * rather than swapping in the caller's object.
	 */
	public void setControl(final VehicleControl control) {
		this.control.copyFrom(control);
	}

	public void setGearCurrent(final int gearCurrent) {
		this.gearCurrent = gearCurrent;
	}

	public void setGearCurrentForward(final int gearCurrentForward) {
		this.gearCurrentForward = gearCurrentForward;
	}

	public void setLocked(final boolean locked) {
		this.locked = locked;
	}

	public void setMultiplayerId(final long multiplayerId) {
		this.multiplayerId = multiplayerId;
	}

	/**
	 * Keeps the caller's list object itself, not a copy.
	 */
	public void setOccupants(final List<RemoteVehicleOccupantInfo> occupants) {
		this.occupants = occupants;
	}

	public void setOrientation(final Orientation orientation) {
		this.orientation = orientation;
	}

	public void setOverrideRoute(final boolean overrideRoute) {
		this.overrideRoute = overrideRoute;
	}

	public void setPanicked(final boolean panicked) {
		this.panicked = panicked;
	}

	public void setPosition(final Position position) {
		this.position = position;
	}

	public void setRemove(final boolean remove) {
		this.remove = remove;
	}

	/**
	 * Creates the owned list on first use, then replaces its contents with newSkidmarks. The
	 * caller's list is not retained, but the Skidmark objects in it are shared. newSkidmarks must
	 * be non-null, because addAll rejects null.
	 */
	public void setSkidmarks(final List<Skidmark> newSkidmarks) {
		if (skidmarks == null) {
			skidmarks = new ArrayList<Skidmark>();
		}
		// Clearing first makes the list hold exactly the new marks instead of adding them to
		// earlier ones.
		skidmarks.clear();
		skidmarks.addAll(newSkidmarks);
	}

	public void setType(final VehicleType type) {
		this.type = type;
	}

	public void setVehicleRouteId(final String vehicleRouteId) {
		this.vehicleRouteId = vehicleRouteId;
	}

	public void setVehicleRouteWaypointsLeft(final int vehicleRouteWaypointsLeft) {
		this.vehicleRouteWaypointsLeft = vehicleRouteWaypointsLeft;
	}

	@Override
	public String toString() {
		// Joins fixed char-array fragments with multiplayerId, type, occupants, position,
		// vehicleRouteId and vehicleRouteWaypointsLeft, in that order. A null field shows as null
		// through string concatenation, and the occupant list prints each occupant's own toString.
		return new String(new char[]{'R', (char) Math.abs(101), 'm', (char) (int) Math.abs(111.0F), 't',
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), (char) Math.abs(118), 'e',
				(char) (int) Math.abs(104L), (char) (int) Math.abs(105L), (char) (int) Math.abs(99L),
				(char) (int) Math.abs(108L), (char) (int) Math.abs(101L), (char) Math.abs(44), (char) Math.abs(32),
				(char) Math.abs(105), (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(61.0), ' '}) + multiplayerId + new String(new char[]{',', (char) Math.abs(32),
				(char) (int) Math.abs(116.0F), 'y', (char) (int) Math.abs(112L), 'e', (char) (int) Math.abs(32L),
				(char) (int) Math.abs(61L), ' '}) + type + new String(new char[]{(char) (int) Math.abs(44.0),
				(char) (int) Math.abs(32.0F), 'o', (char) Math.abs(99), (char) Math.abs(99),
				(char) (int) Math.abs(117L), (char) Math.abs(112), (char) (int) Math.abs(97.0F), 'n',
				(char) (int) Math.abs(116L), (char) Math.abs(115), (char) (int) Math.abs(32.0), '=',
				(char) (int) Math.abs(32.0), '['}) + occupants + new String(new char[]{(char) Math.abs(93), ',', ' ',
				(char) Math.abs(112), 'o', 's', 'i', (char) Math.abs(116), (char) (int) Math.abs(105.0F), 'o',
				(char) (int) Math.abs(110L), (char) Math.abs(32), (char) (int) Math.abs(61.0), ' ',
				(char) (int) Math.abs(91.0)}) + position + new String(new char[]{']', ',', ' ',
				(char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(117.0), 't', 'e', (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(105.0), (char) (int) Math.abs(100.0), ' ', (char) (int) Math.abs(61.0),
				(char) (int) Math.abs(32L)}) + vehicleRouteId + new String(new char[]{',', ' ', (char) Math.abs(114),
				(char) (int) Math.abs(101.0F), 'm', (char) (int) Math.abs(97.0), (char) (int) Math.abs(105.0F),
				(char) (int) Math.abs(110.0), (char) (int) Math.abs(105L), 'n', 'g', ' ', (char) Math.abs(119),
				(char) (int) Math.abs(97L), (char) (int) Math.abs(121L), (char) (int) Math.abs(112.0F),
				(char) Math.abs(111), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
				(char) (int) Math.abs(116.0), 's', (char) Math.abs(32), (char) (int) Math.abs(61L), ' '})
				+ vehicleRouteWaypointsLeft + new String(new char[0]);
	}
}
