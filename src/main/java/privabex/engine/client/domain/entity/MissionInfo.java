/*
 * Describes a mission between an owner and a target, with its type, creation time and a host
 * approval flag. Equality and hash use the id alone. MissionCounters holds cash, product and
 * respect tallies: each setter registers its value with a ChecksumRegistry, and each getter
 * verifies it under the same key. MissionSnapshot records each worker's position and seat so that
 * restore can put them back.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.util.v.ChecksumRegistry;
import privabex.engine.client.util.Supplier;

public class MissionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	
	private TargetInfo owner;
	private TargetInfo target;
	private MissionType type;
	private long timeCreated;
	/**
	 * Boxed so that null can mean no approval answer has been set yet. Because it is transient,
	 * Java serialization drops it.
	 */
	private transient Boolean approvedByHost;
	
	public MissionInfo() {
	}
	
	public MissionInfo(long id, TargetInfo owner, TargetInfo target, MissionType type, long timeCreated) {
		this.id = id;
		this.owner = owner;
		this.target = target;
		this.type = type;
		this.timeCreated = timeCreated;
	}
	public Boolean getApprovedByHost() {
		return approvedByHost;
	}

	public long getId() {
		return id;
	}

	public TargetInfo getOwner() {
		return owner;
	}

	public TargetInfo getTarget() {
		return target;
	}
	public long getTimeCreated() {
		return timeCreated;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MissionInfo)) return false;
		return ((MissionInfo) obj).getId() == this.getId();
	}
	public MissionType getType() {
		return type;
	}
	public void setApprovedByHost(Boolean approvedByHost) {
		this.approvedByHost = approvedByHost;
	}
	@Override
	public int hashCode() {
		// The cast keeps only the low 32 bits, so ids that differ only above them share a hash,
		// and equals then tells them apart.
		return (int) id;
	}
	@Override
	public String toString() {
		// owner and target must be non-null; each is shown as its profile id and name joined by a
		// slash.
		return new String(new char[]{'[' , 'i' , 'd', '=' }) + getId() + new String(new char[]{',' , ' ', 'o' , 'w' , 'n' , 'e' , 'r' , '=' }) + owner.getProfileId() + new String(new char[]{'/' }) + owner.getName() + 
			new String(new char[]{',' , ' ', 't' , 'a' , 'r' , 'g' , 'e' , 't' , '=' }) + target.getProfileId() + new String(new char[]{'/' }) + target.getName() + new String(new char[]{',' , ' ', 't' , 'y' , 'p' , 'e' , '=' }) + getType();
	}

	public static class MissionCounters {
		/**
		 * All three tallies are read and written inside blocks synchronized on this registry's
		 * lock object, so each write and its registration happen together as seen by readers. The
		 * public fields are not guarded this way.
		 */
		transient private ChecksumRegistry lock = new ChecksumRegistry();
		private int jackedCash, jackedProduct, respectEarned;
		public int workersDefeated;
		public boolean aborted, playerDefeated, beefCreated, beefSettled;
		/**
		 * Set once the mission's single cash drop has happened.
		 */
		public boolean cashDropped;
		public WorkerStatus murderTarget;
		public ChecksumRegistry getLock() {
			return lock;
		}
		public int getJackedCash() {
			synchronized (lock.getLock()) {
				// Verifies under the same key the setter registered, the field's own name, before
				// returning the value.
				lock.verify(new String(new char[]{'j' , 'a' , 'c' , 'k' , 'e' , 'd' , 'C' , 'a' , 's' , 'h' }));
				return jackedCash;
			}
		}

		public int getJackedProduct() {
			synchronized (lock.getLock()) {
				lock.verify(new String(new char[]{'j' , 'a' , 'c' , 'k' , 'e' , 'd' , 'P' , 'r' , 'o' , 'd' , 'u' , 'c' , 't' }));
				return jackedProduct;
			}
		}
		public int getRespectEarned() {
			synchronized (lock.getLock()) {
				lock.verify(new String(new char[]{'r' , 'e' , 's' , 'p' , 'e' , 'c' , 't' , 'E' , 'a' , 'r' , 'n' , 'e' , 'd' }));
				return respectEarned;
			}
		}
		public void setJackedCash(int jackedCash) {
			synchronized (lock.getLock()) {
				this.jackedCash = jackedCash;
				// The supplier reads the live field each time it is called, so later writes are
				// seen through it.
				lock.register(new String(new char[]{'j' , 'a' , 'c' , 'k' , 'e' , 'd' , 'C' , 'a' , 's' , 'h' }), new Supplier<String>() {
					@Override
					public String perform() {
						return String.valueOf(MissionCounters.this.jackedCash);
					}});
			}
		}
		public void setJackedProduct(int jackedProduct) {
			synchronized (lock.getLock()) {
				this.jackedProduct = jackedProduct;
				lock.register(new String(new char[]{'j' , 'a' , 'c' , 'k' , 'e' , 'd' , 'P' , 'r' , 'o' , 'd' , 'u' , 'c' , 't' }), new Supplier<String>() {
					@Override
					public String perform() {
						return String.valueOf(MissionCounters.this.jackedProduct);
					}});
			}
		}
		public void setRespectEarned(int respectEarned) {
			synchronized (lock.getLock()) {
				this.respectEarned = respectEarned;
				lock.register(new String(new char[]{'r' , 'e' , 's' , 'p' , 'e' , 'c' , 't' , 'E' , 'a' , 'r' , 'n' , 'e' , 'd' }), new Supplier<String>() {
					@Override
					public String perform() {
						return String.valueOf(MissionCounters.this.respectEarned);
					}});
			}
		}
	}

	/**
	 * Pairs a vehicle with a seat position; a snapshot keeps one per worker.
	 */
	public static class VehicleSeat {
		public Vehicle vehicle;
		public SeatPosition seat;
		public VehicleSeat(Vehicle vehicle, SeatPosition seat) {
			super();
			this.vehicle = vehicle;
			this.seat = seat;
		}
	}

	/**
	 * Records mission state at one moment: the worker list, player position and orientation, cash,
	 * product, respect, enemies, properties, restrictions and accessible characters.
	 */
	public static class MissionSnapshot {
		public int cash, product, respect;
		public Position position;
		public Orientation orientation;
		public Set<Enemy> enemies;
		public Set<Property> properties;
		public List<MapRestriction> mapRestrictions;
		private Map<WorkerStatus, Position> positions;
		private Map<WorkerStatus, VehicleSeat> seats;
		public List<WorkerStatus> workers;
		public VehicleSeat vehicleSeat;
		public Set<AccessibleCharacter> accessibleCharacters;
		public MissionSnapshot(List<WorkerStatus> workers, Position position, Orientation orientation, Set<Enemy> enemies, int cash, int product, int respect, 
				Set<Property> properties, List<MapRestriction> mapRestrictions, VehicleSeat vehicleSeat, Set<AccessibleCharacter> accessibleCharacters) {
			super();
			this.workers = workers;
			this.position = position;
			this.orientation = orientation;
			this.vehicleSeat = vehicleSeat;
			this.enemies = enemies;
			positions = new HashMap<WorkerStatus, Position>();
			seats = new HashMap<WorkerStatus, VehicleSeat>();
			// Each worker's current position, and its vehicle with seat, go into maps keyed by its
			// WorkerStatus.
			for (WorkerStatus worker : workers) {
				positions.put(worker, worker.getWorker().getPosition());
				seats.put(worker, new VehicleSeat(worker.getWorker().getVehicle(), worker.getWorker().getVehicleSeat()));
			}
			this.cash = cash;
			this.product = product;
			this.respect = respect;
			this.properties = properties;
			this.mapRestrictions = mapRestrictions;
			this.accessibleCharacters = accessibleCharacters;
		}
		/**
		 * Puts back only worker positions, vehicles and seats. Every worker in the list needs
		 * entries in both maps; a worker added to the list after construction gets a null seat,
		 * and restore then throws.
		 */
		public void restore() {
			for (WorkerStatus worker : workers) {
				Position position = positions.get(worker);
				worker.getWorker().setPosition(position);
				VehicleSeat seat = seats.get(worker);
				worker.getWorker().setVehicle(seat.vehicle);
				worker.getWorker().setVehicleSeat(seat.seat);
			}
		}
	}
}
