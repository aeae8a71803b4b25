/*
 * Builds a repeatable text snapshot of a player's profile from a GamestateUpdateRequest, covering
 * ammo, vehicles, houses, map enemies, map restrictions, weapons and workers, then single profile
 * values, and ends with the String hashCode of all the text before it. Each collection is copied
 * and sorted by an id first, so the same profile content gives the same string whatever order its
 * collections iterate in. enemyKey encodes one enemy and is reused for map enemies and for
 * workers. SnapshotFormat keeps one instance in its format table and finds it through code().
 */
package privabex.engine.client.util.snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import privabex.engine.client.domain.entity.AmmoCount;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.House;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.WeaponCount;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.message.command.GamestateUpdateRequest;
import privabex.engine.client.domain.message.command.Request;

class GamestateSerializer extends SnapshotFormat
{
	/**
	 * Joins the enemy's id, accuracy, cash, drugs, group, health and weapon id, each behind its
	 * own fixed label and followed by a fixed one-character delimiter, so the values stay apart in
	 * the result.
	 */
	private String enemyKey(Enemy enemy)
	{
		String key = new String(new char[0]) + new String(new char[]{(char) (int) Math.abs(105L),
			(char) (int) Math.abs(100.0), (char) (int) Math.abs(95.0F)});
		key += enemy.resolveId() + new String(new char[]{(char) (int) Math.abs(95L)});
		key += new String(new char[]{'a', (char) Math.abs(99), 'c', (char) (int) Math.abs(117.0F),
			(char) (int) Math.abs(114L), 'a', 'c', (char) (int) Math.abs(121.0), '_'})
			+ enemy.getAccuracyPercent() + new String(new char[]{(char) (int) Math.abs(95L)});
		key += new String(new char[]{'c', (char) (int) Math.abs(97L), (char) (int) Math.abs(115L), 'h',
			(char) (int) Math.abs(95.0F)}) + enemy.getCash() + new String(new char[]{(char) Math.abs(95)});
		key += new String(new char[]{'p', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0F),
			(char) (int) Math.abs(100.0), 'u', (char) Math.abs(99), (char) (int) Math.abs(116.0F), '_'})
			+ enemy.getDrugs() + new String(new char[]{(char) (int) Math.abs(95L)});
		key += new String(new char[]{(char) (int) Math.abs(103.0F), (char) (int) Math.abs(114L), 'o', 'u',
			(char) (int) Math.abs(112.0F), (char) (int) Math.abs(95L)}) + enemy.getGroup()
			+ new String(new char[]{(char) (int) Math.abs(95.0F)});
		key += new String(new char[]{(char) (int) Math.abs(104.0), (char) Math.abs(101), (char) Math.abs(97),
			(char) (int) Math.abs(108.0F), (char) (int) Math.abs(116.0), (char) Math.abs(104), '_'})
			+ enemy.getHealth() + new String(new char[]{(char) (int) Math.abs(95.0F)});
		// A null weapon writes a fixed one-character placeholder in place of an id, so enemyKey
		// does not throw when the enemy has no weapon.
		key += new String(new char[]{(char) Math.abs(119), (char) (int) Math.abs(101.0F),
			(char) (int) Math.abs(97L), (char) (int) Math.abs(112L), (char) Math.abs(111), 'n',
			(char) (int) Math.abs(95.0)})
			+ (enemy.getWeapon() == null ? new String(new char[]{(char) (int) Math.abs(45L)})
				: String.valueOf(enemy.getWeapon().getId()))
			+ new String(new char[]{(char) Math.abs(95)});
		
		// Add in any worker description.
		if (enemy.getWorkerStatus() != null)
		{
			// Only enemies with a worker status get this block, which adds the resolved ids of the
			// boss and of the worker; without a status the key ends after the weapon.
			key += new String(new char[]{(char) (int) Math.abs(119.0), (char) (int) Math.abs(111.0F),
				(char) (int) Math.abs(114L), 'k', (char) (int) Math.abs(101.0F), 'r', 'b', (char) Math.abs(111),
				's', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(95.0)})
				+ enemy.getWorkerStatus().getBoss().resolveId()
				+ new String(new char[]{(char) Math.abs(95)});
			key += new String(new char[]{(char) (int) Math.abs(119L), (char) (int) Math.abs(111.0), 'r',
				(char) (int) Math.abs(107.0), (char) (int) Math.abs(101.0), 'r', '_'})
				+ enemy.getWorkerStatus().getWorker().resolveId()
				+ new String(new char[]{(char) (int) Math.abs(95.0F)});
		}
		
		// The key has no extra wrapper; serialize adds the enemy tag and delimiter around it.
		return key;
	}
	
	/**
	 * Each section is a fixed label followed by its items in sorted order, so the output depends
	 * on section order: moving or removing a section changes every later character and the final
	 * hash.
	 */
	@Override
	public String serialize(Request request)
	{
		// Any request other than a GamestateUpdateRequest gets back just this one-character start,
		// not an exception.
		String snapshot = new String(new char[]{(char) (int) Math.abs(95.0F)});
		
		if (!(request instanceof GamestateUpdateRequest))
		{
			return snapshot;
		}
		
		Profile profile = ((GamestateUpdateRequest)request).getProfile();
		snapshot += new String(new char[]{(char) Math.abs(97), 'm', (char) Math.abs(109), 'o', '_'});
		// Sorting a new list reorders only the copy; the profile's own ammo collection keeps its
		// order.
		List<AmmoCount> ammoCounts
			= new ArrayList<AmmoCount>(profile.getAmmo());
		Collections.sort(ammoCounts, new Comparator<AmmoCount>()
		{
			@Override
			public int compare(AmmoCount thisAmmo, AmmoCount thatAmmo)
			{
				// Ascending by ammo id: for ids 7 and 3 this gives 4, so id 3 is written first.
				return (int)(thisAmmo.getAmmo().getId() - thatAmmo.getAmmo()
					.getId());
			}
		});
		
		for (AmmoCount count : ammoCounts)
		{
			// Each ammo entry writes two values, the ammo id and then its count, each with a
			// delimiter.
			snapshot += count.getAmmo().getId() + new String(new char[]{(char) Math.abs(95)});
			snapshot += count.getCount() + new String(new char[]{(char) (int) Math.abs(95L)});
		}
		
		snapshot += new String(new char[]{'c', 'a', 'r', (char) Math.abs(115), (char) (int) Math.abs(95.0F)});
		List<Vehicle> vehicles;
		// The copy is taken while holding the profile's car lock, so it is not made while other
		// code holding that same lock changes the cars; the sort below runs on the copy outside
		// the lock.
		synchronized (profile.getLockCars())
		{
			vehicles = new ArrayList<Vehicle>(profile.getCars());
		}
		
		Collections.sort(vehicles, new Comparator<Vehicle>()
		{
			@Override
			public int compare(Vehicle thisVehicle, Vehicle thatVehicle)
			{
				return (int)(thisVehicle.getId() - thatVehicle.getId());
			}
		});
		for (Vehicle vehicle : vehicles)
		{
			// Vehicles are ordered by vehicle id, but only each vehicle's type id is written.
			snapshot += vehicle.getType().getId() + new String(new char[]{(char) (int) Math.abs(95L)});
		}
		
		snapshot += new String(new char[]{(char) Math.abs(104), 'o', (char) Math.abs(117), 's',
			(char) (int) Math.abs(101L), (char) Math.abs(115), (char) (int) Math.abs(95.0F)});
		List<House> houses = new ArrayList<House>(profile.getHouses());
		Collections.sort(houses, new Comparator<House>()
		{
			
			@Override
			public int compare(House thisHouse, House thatHouse)
			{
				return (int)(thisHouse.getId() - thatHouse.getId());
			}
		});
		for (House house : houses)
		{
			// As with vehicles, the order comes from the house id and the written value is the
			// type id.
			snapshot += house.getType().getId() + new String(new char[]{(char) (int) Math.abs(95L)});
		}
		
		snapshot += new String(new char[]{'e', 'n', (char) (int) Math.abs(101.0F), 'm',
			(char) (int) Math.abs(105.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), '_'});
		// Sort the enemies so we get them the same everytime.
		List<Enemy> enemyList
			= new ArrayList<Enemy>(profile.getMapState().getEnemies());
		Collections.sort(enemyList, new Comparator<Enemy>()
		{
			
			@Override
			public int compare(Enemy thisEnemy, Enemy thatEnemy)
			{
				// Enemies are ordered by resolveId, the same id that enemyKey writes first.
				return (int)(thisEnemy.resolveId() - thatEnemy.resolveId());
			}
		});
		for (Enemy enemy : enemyList)
		{
			// Each enemy gets a fixed tag before its key and a delimiter after it, so adjacent
			// keys stay apart.
			snapshot += new String(new char[]{'e', (char) Math.abs(110), (char) (int) Math.abs(101.0),
				(char) Math.abs(109), (char) Math.abs(121), (char) (int) Math.abs(95.0)}) + enemyKey(enemy)
				+ new String(new char[]{(char) (int) Math.abs(95.0F)});
		}
		
		snapshot += new String(new char[]{(char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0),
			(char) (int) Math.abs(112.0F), (char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(115L), 't',
			(char) Math.abs(114), 'i', (char) (int) Math.abs(99.0), 't', (char) (int) Math.abs(105L),
			(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), 's', (char) (int) Math.abs(95.0)});
		List<MapRestriction> restrictions = new ArrayList<MapRestriction>(
			profile.getMapState().getMapRestrictions());
		Collections.sort(restrictions, new Comparator<MapRestriction>()
		{
			
			@Override
			public int compare(MapRestriction thisRestriction,
				MapRestriction thatRestriction)
			{
				// Restrictions are ordered by their effective id, but that id is not itself
				// written.
				return (int)(thisRestriction.getEffectiveId() - thatRestriction
					.getEffectiveId());
			}
		});
		for (MapRestriction restriction : restrictions)
		{
			snapshot += new String(new char[]{'r', 'e', 's', (char) (int) Math.abs(116.0), 'r', 'i', 'c',
				(char) (int) Math.abs(116.0F), 'i', 'o', (char) (int) Math.abs(110L), '_'});
			// The restriction's shape is written as the text from MapRestriction.serializePoints.
			snapshot += MapRestriction.serializePoints(restriction.getShape()
				.getPoints())
				+ new String(new char[]{(char) (int) Math.abs(95.0F)});
			// Only the sum of the enemy ids is written: enemies 4 and 9 give 13 in any order, and
			// a restriction with no enemies gives 0. This sum uses getId, not resolveId.
			int enemyId = 0;
			for (Enemy enemy : restriction.getEnemies())
			{
				enemyId += enemy.getId();
			}
			snapshot += new String(new char[]{(char) (int) Math.abs(101.0F), 'n', (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(109.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(101L), 's', '_'})
				+ enemyId + new String(new char[]{(char) (int) Math.abs(95L)});
		}
		
		snapshot += new String(new char[]{(char) (int) Math.abs(119.0F), (char) (int) Math.abs(101L),
			(char) Math.abs(97), (char) (int) Math.abs(112.0), 'o', (char) Math.abs(110), (char) Math.abs(115),
			(char) (int) Math.abs(95.0)});
		List<WeaponCount> weapons
			= new ArrayList<WeaponCount>(profile.getWeapons());
		Collections.sort(weapons, new Comparator<WeaponCount>()
		{
			
			@Override
			public int compare(WeaponCount thisWeapon, WeaponCount thatWeapon)
			{
				// Like ammo, weapons are ordered by weapon id and each writes its id and count.
				return (int)(thisWeapon.getWeapon().getId() - thatWeapon
					.getWeapon().getId());
			}
		});
		for (WeaponCount weapon : weapons)
		{
			snapshot += weapon.getWeapon().getId() + new String(new char[]{(char) (int) Math.abs(95.0F)});
			snapshot += weapon.getCount() + new String(new char[]{(char) (int) Math.abs(95.0)});
		}
		
		snapshot += new String(new char[]{'w', 'o', (char) Math.abs(114), (char) (int) Math.abs(107.0F), 'e',
			(char) (int) Math.abs(114.0), 's', (char) Math.abs(95)});
		List<WorkerStatus> workers
			= new ArrayList<WorkerStatus>(profile.getWorkers());
		Collections.sort(workers, new Comparator<WorkerStatus>()
		{
			@Override
			public int compare(WorkerStatus thisWorker, WorkerStatus thatWorker)
			{
				// Workers are ordered by effective id, which is then not written.
				return (int)(thisWorker.getEffectiveId() - thatWorker
					.getEffectiveId());
			}
		});
		for (WorkerStatus worker : workers)
		{
			// Each worker writes its boss's plain id and then the full enemyKey of the worker; if
			// that worker has its own worker status, enemyKey appends that block too.
			snapshot += new String(new char[]{(char) (int) Math.abs(119.0F), (char) Math.abs(111), 'r',
				(char) (int) Math.abs(107.0F), (char) Math.abs(101), (char) (int) Math.abs(114.0),
				(char) Math.abs(98), (char) (int) Math.abs(111L), (char) (int) Math.abs(115L), (char) Math.abs(115),
				(char) (int) Math.abs(95.0)}) + worker.getBoss().getId()
				+ new String(new char[]{(char) (int) Math.abs(95L)}) + enemyKey(worker.getWorker())
				+ new String(new char[]{(char) Math.abs(95)});
		}
		
		// The single profile values follow the collections in a fixed order: cash, drugs, health,
		// lives, respect and the current weapon's id.
		snapshot += new String(new char[]{'c', (char) (int) Math.abs(97.0), 's', 'h', '_'}) + profile.getCash()
			+ new String(new char[]{(char) (int) Math.abs(95.0F)});
		snapshot += new String(new char[]{'p', (char) (int) Math.abs(114.0), 'o', 'd',
			(char) (int) Math.abs(117.0F), 'c', (char) (int) Math.abs(116.0), (char) (int) Math.abs(95.0)})
			+ profile.getDrugs() + new String(new char[]{(char) (int) Math.abs(95.0F)});
		snapshot += new String(new char[]{(char) (int) Math.abs(104.0F), (char) (int) Math.abs(101.0F), 'a', 'l',
			(char) Math.abs(116), 'h', (char) (int) Math.abs(95.0)}) + profile.getHealth()
			+ new String(new char[]{(char) (int) Math.abs(95.0F)});
		snapshot += new String(new char[]{(char) Math.abs(108), (char) (int) Math.abs(105L),
			(char) (int) Math.abs(118.0), 'e', 's', '_'}) + profile.getLives()
			+ new String(new char[]{(char) (int) Math.abs(95.0)});
		snapshot += new String(new char[]{'r', (char) Math.abs(101), 's', (char) Math.abs(112),
			(char) (int) Math.abs(101.0F), 'c', 't', (char) Math.abs(95)}) + profile.getRespect()
			+ new String(new char[]{(char) Math.abs(95)});
		snapshot += new String(new char[]{'w', 'e', (char) Math.abs(97), (char) (int) Math.abs(112.0),
			(char) Math.abs(111), 'n', (char) (int) Math.abs(99L), 'u', (char) (int) Math.abs(114L), 'r',
			(char) (int) Math.abs(101.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(116.0),
			(char) Math.abs(95)}) + profile.getWeapon().getId() + new String(new char[]{(char) (int) Math.abs(95.0F)});
		// Every occurrence of a fixed three-character sequence is replaced by a fixed single
		// character before the hash is taken, so the hash covers the text after replacement.
		snapshot = snapshot.replace(new String(new char[]{(char) (int) Math.abs(78L), (char) (int) Math.abs(97L),
			(char) (int) Math.abs(78L)}), new String(new char[]{(char) (int) Math.abs(48.0F)}));
		
		// Append the hash code of the string built so far.
		snapshot += new String(new char[]{(char) (int) Math.abs(95L)}) + snapshot.hashCode();
		
		// The last part is the hashCode of all text before the final delimiter, so it can be
		// checked by splitting there and hashing again; it may be negative.
		return snapshot;
	}
	
	@Override
	int code()
	{
		// The static protocolVersion is read on every call, so if that value is changed, forCode
		// finds this serializer under the new code.
		return SnapshotFormat.protocolVersion;
	}
}
