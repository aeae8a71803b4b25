/*
 * Represents the player's profile: weapon and ammo sets, cars, houses, workers, properties, map
 * state and counters, layered on the character state of BaseCharacter. respect and lives are
 * guarded by valueManager: their setters store the value and register a supplier for it under a
 * key, and their getters verify that key under the manager's lock before returning. refreshValues
 * re-registers both from the current fields. Reading cars in getTotalValue is synchronized on
 * lockCars, which is transient and recreated in readObject. Firepower, total value and the worker
 * lists are recomputed from the collections on every call.
 */
package privabex.engine.client.domain.entity;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.util.Supplier;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class Profile extends BaseCharacter implements Serializable {
	private static final long serialVersionUID = 1L;

	private Set<AmmoCount> ammo;
	private Set<WeaponCount> weapons;
	private Job currentJob;
	private String name;
	private int respect;
	private int lives;
	private long missionsForceApplied;
	private List<Vehicle> cars;
	private List<WorkerStatus> workers;
	private long created;
	private List<House> houses;
	private List<PropertyOwnership> properties;
	private long lastMissionStart;
	private boolean onlineDealer;
	private MapState mapState;
	private long lastSaved;
	/**
	 * Time played with this profile in earlier sessions, in ms; the loader's play-time clock starts
	 * from it.
	 */
	private long playTime;
	private List<ProfileNameChange> nameChanges;
	private Long userId;
	/**
	 * Transient, so Java deserialization leaves it null; readObject replaces it with a fresh lock
	 * object.
	 */
	private transient Object lockCars = new Object();

	public Profile() {
	}

	/**
	 * Assigns respect and lives directly rather than through their setters; workers and properties
	 * start as new empty lists, nameChanges and userId stay null, and created records construction
	 * time in epoch milliseconds.
	 */
	public Profile(long id, String name, int cash, int respect, Set<WeaponCount> weapons, Set<AmmoCount> ammo,
			MapState mapState, Position pos, Orientation orientation, List<Vehicle> cars, List<House> houses,
			int drugs, int health, int lives, WeaponType weapon) {
		super(id, pos, weapon, orientation, cash, drugs);
		this.name = name;
		this.respect = respect;
		this.lives = lives;
		this.weapons = weapons;
		this.ammo = ammo;
		this.mapState = mapState;
		this.cars = cars;
		this.houses = houses;
		workers = new ArrayList<>();
		properties = new ArrayList<>();

		created = System.currentTimeMillis();
	}
	
	/**
	 * Keeps workers of type SOLDIER; with noZeroLifePoints true it also drops those whose worker
	 * health is 0 or below. For soldiers with health 30 and 0, false returns both and true returns
	 * only the first.
	 */
	private List<WorkerStatus> filterSoldiers(boolean noZeroLifePoints) {
		List<WorkerStatus> res = new ArrayList<WorkerStatus>();
		for (WorkerStatus workerStatus : getWorkers()) {
			boolean isCorrectType = workerStatus.getType().equals(WorkerType.SOLDIER);
			if (isCorrectType && (!noZeroLifePoints || workerStatus.getWorker().getHealth() > 0)) {
				res.add(workerStatus);
			}
		}
		return res;
	}

	/**
	 * Adds the single highest calculateDamage(weapon, 80) among owned weapons to the summed
	 * effective accuracy of every SOLDIER worker, including soldiers with no health. Weapons
	 * scoring 12 and 25 plus soldiers of accuracy 40 and 35 give 25 + 40 + 35 = 100; with no
	 * weapons the weapon part is 0.
	 */
	public int getFirepower() {
		int fp = 0;

		int foundWeaponDamage = 0;
		for (WeaponCount currentWeapon : this.getWeapons()) {
			foundWeaponDamage = Math.max(BaseCharacter.calculateDamage(currentWeapon.getWeapon(), 80),
					foundWeaponDamage);
		}

		fp = fp + foundWeaponDamage;

		for (WorkerStatus worker : this.getWorkers()) {
			if (worker.getType().equals(WorkerType.SOLDIER)) {
				int workerFp = worker.getWorker().getEffectiveAccuracy();

				fp = fp + workerFp;
			}

			
		}

		return fp;
	}

	public Set<AmmoCount> getAmmo() {
		return ammo;
	}

	public List<Vehicle> getCars() {
		return cars;
	}

	public long getCreated() {
		return created;
	}

	public Job getCurrentJob() {
		return currentJob;
	}

	/**
	 * Returns the first map-state property flagged as the player's home, or null when mapState is
	 * null or no property has the flag.
	 */
	public Property getPlayerHomeProperty() {
		if (this.mapState != null) {
			for (Property property : this.getMapState().getProperties()) {
				if (property.isPlayerHome()) {
					return property;
				}
			}
		}
		return null;
	}

	public List<House> getHouses() {
		return houses;
	}

	public long getLastMissionStart() {
		return lastMissionStart;
	}

	public long getPlayTime() {
		return playTime;
	}

	public long getLastSaved() {
		return lastSaved;
	}

	public int getLives() {
		// The lock makes the check and the read one step, so a concurrent setLives cannot replace
		// the value between verify and return.
		synchronized (valueManager.getLock()) {
			// checks the stored value against its registered copy before reading it
			valueManager.verify(new String(new char[]{(char) (int) Math.abs(108.0), 'i', (char) (int) Math.abs(118L),
					(char) Math.abs(101), (char) Math.abs(115)}));
			return lives;
		}
	}

	public Object getLockCars() {
		return lockCars;
	}

	/**
	 * Runs default deserialization first, then rebuilds the transient lock that getTotalValue
	 * synchronizes on.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		lockCars = new Object();
	}

	public MapState getMapState() {
		return mapState;
	}

	public List<ProfileNameChange> getNameChanges() {
		return nameChanges;
	}

	public List<PropertyOwnership> getProperties() {
		return properties;
	}

	public int getRespect() {
		// Locked for the same reason as getLives: the verification and the returned value see the
		// same state.
		synchronized (valueManager.getLock()) {
			valueManager.verify(new String(new char[]{(char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(115.0F), (char) (int) Math.abs(112.0), (char) Math.abs(101), 'c',
					(char) (int) Math.abs(116.0F)}));
			return respect;
		}
	}

	/**
	 * Sums the type ids of all houses, the prices of all car types, and a fixed bonus when the
	 * home property is middle-class or upper-class, then adds respect. Houses with type ids 2 and
	 * 3, one car priced 500 and no bonus, plus respect 10, give 515. Cars are read under lockCars.
	 */
	public int getTotalValue() {
		int totalValue = 0;
		for (House house : getHouses()) {
			totalValue += house.getType().getTypeId();
		}
		synchronized (lockCars) {
			for (Vehicle car : getCars()) {
				totalValue += car.getType().getPrice();
			}
		}

		// a home in a better neighbourhood adds a fixed bonus
		Property playerHome = getPlayerHomeProperty();
		if (playerHome != null) {
			if (playerHome.getType().getLevel().equals(PropertyType.PropertyLevel.MIDDLECLASS)) {
				totalValue += GameConstants.MIDDLECLASS_HOME_VALUE;
			} else if (playerHome.getType().getLevel().equals(PropertyType.PropertyLevel.UPPERCLASS)) {
				totalValue += GameConstants.UPPERCLASS_HOME_VALUE;
			}
		}
		// Reads the respect field directly, without the valueManager verification that getRespect
		// performs.
		return respect + totalValue;
	}

	public Long getUserId() {
		return userId;
	}

	public Set<WeaponCount> getWeapons() {
		return weapons;
	}
	
	/**
	 * Linear search over the workers by resolveId; returns the first match or null when none
	 * matches.
	 */
	public WorkerStatus getWorkerById(long workerId) {
		for (WorkerStatus workerStatus : this.getWorkers()) {
			if (workerStatus.getWorker().resolveId() == workerId) {
				return workerStatus;
			}
		}
		return null;
	}

	/**
	 * Collects every worker whose hasAmmo() is true, keeping list order; the result is a new list,
	 * so changing it does not affect workers.
	 */
	public List<WorkerStatus> getFreeWorkers() {
		List<WorkerStatus> freeWorkers = new ArrayList<WorkerStatus>();
		for (WorkerStatus worker : this.getWorkers()) {
			if (worker.hasAmmo()) {
				freeWorkers.add(worker);
			}
		}
		return freeWorkers;
	}

	public String getName() {
		return name;
	}

	public List<WorkerStatus> getSoldiers() {
		return filterSoldiers(false);
	}

	/**
	 * Returns soldiers whose worker health is above 0.
	 */
	public List<WorkerStatus> getArmedSoldiers() {
		return filterSoldiers(true);
	}

	public List<WorkerStatus> getWorkers() {
		return workers;
	}

	public boolean isOnlineDealer() {
		return onlineDealer;
	}

	public void setCurrentJob(Job currentJob) {
		this.currentJob = currentJob;
	}

	public void setLastMissionStart(long lastMissionStart) {
		this.lastMissionStart = lastMissionStart;
	}

	public void setLastSaved(long lastSaved) {
		this.lastSaved = lastSaved;
	}

	/**
	 * Calls the base refresh first, then writes respect and lives through their setters so each
	 * gets a new supplier registered, then refreshes every ammo count.
	 */
	@Override
	public void refreshValues() {
		super.refreshValues();
		setRespect(this.respect);
		setLives(this.lives);
		for (AmmoCount ammoType : this.getAmmo()) {
			ammoType.refreshCount();
		}
	}

	/**
	 * Assignment and registration happen under the manager's lock, so getLives never verifies
	 * against a registration made for a different value. The supplier reads the field when it
	 * runs, not a copy taken here.
	 */
	public void setLives(int lives) {
		synchronized (valueManager.getLock()) {
			this.lives = lives;
			valueManager.register(new String(new char[]{(char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0F),
					'v', (char) (int) Math.abs(101L), (char) Math.abs(115)}), new Supplier<String>() {
				@Override
				public String perform() {
					return String.valueOf(Profile.this.lives);
				}
			});
		}
	}

	public void setMapState(MapState mapState) {
		this.mapState = mapState;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNameChanges(List<ProfileNameChange> nameChanges) {
		this.nameChanges = nameChanges;
	}

	/**
	 * Concatenates resolveId(), name, getPosition(), getHealth() and getCash() between label text
	 * built from character arrays on each call.
	 */
	@Override
	public String toString() {
		char[] Profile_ = { (char) Math.abs(91), (char) Math.abs(105), (char) Math.abs(100), (char) Math.abs(61), };
		char[] username = { (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(110), (char) Math.abs(97),
				(char) Math.abs(109), (char) Math.abs(101), (char) Math.abs(61), };
		char[] Position = { (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(112), (char) Math.abs(111),
				(char) Math.abs(115), (char) Math.abs(105), (char) Math.abs(116), (char) Math.abs(105),
				(char) Math.abs(111), (char) Math.abs(110), (char) Math.abs(32), (char) Math.abs(61), (char) Math.abs(32), };
		char[] health = { (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(104), (char) Math.abs(101),
				(char) Math.abs(97), (char) Math.abs(108), (char) Math.abs(116), (char) Math.abs(104),
				(char) Math.abs(32), (char) Math.abs(61), (char) Math.abs(32), };
		char[] cash = { (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(99), (char) Math.abs(97),
				(char) Math.abs(115), (char) Math.abs(104), (char) Math.abs(32), (char) Math.abs(61), (char) Math.abs(32), };
		char[] _93 = { (char) Math.abs(93), };
		
		return new String(Profile_) + resolveId() + new String(username) + name + new String(Position) + getPosition()
				+ new String(health) + getHealth() + new String(cash) + getCash() + new String(_93);
	}

	public void setOnlineDealer(boolean onlineDealer) {
		this.onlineDealer = onlineDealer;
	}

	/**
	 * Same pattern as setLives: the value is stored and its supplier registered under one lock,
	 * and the supplier reads the current field.
	 */
	public void setRespect(int respect) {
		synchronized (valueManager.getLock()) {
			this.respect = respect;
			valueManager.register(new String(new char[]{'r', 'e', (char) (int) Math.abs(115.0F),
					(char) (int) Math.abs(112L), 'e', 'c', 't'}), new Supplier<String>() {
				@Override
				public String perform() {
					return String.valueOf(Profile.this.respect);
				}
			});
		}
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
