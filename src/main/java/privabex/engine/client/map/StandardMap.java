/*
 * Builds a single-player map whose AIs and restrictions come from ImageManager. These are either
 * recorded as the profile's new map state or replaced by AIs rebuilt from the state already saved.
 * On a fresh build each map enemy is unpaused and stored in the profile's enemy list, and the
 * restrictions are applied. On a rebuild, saved enemies are regrouped by their group key and start
 * paused unless marked initial. Either way the map-defined enemies end up marked initial, which
 * decides their paused state in a later rebuild. getAccessibleEnemySprites lazily gathers gangster
 * sprite names per weapon from saved enemies and workers.
 */
package privabex.engine.client.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.defaults.MapDefaults;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.MapState;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.PlayerGroup;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;

@Deprecated
public class StandardMap extends LoadedMapInstance {

	// Reading these values forces MapDefaults to be initialized together with this class
	static {
		String label = MapDefaults.LABEL;
		Position position = MapDefaults.POSITION;
		Orientation orientation = MapDefaults.ORIENTATION;
	}

	/**
	 * Built on the first getAccessibleEnemySprites call and cached. Enemies or workers added later are not
	 * reflected.
	 */
	private HashMap<WeaponType, ArrayList<String>> weaponNames;
	/**
	 * Every AI the map itself defines, filled by loadAis. In the fresh branch ais is a copy of it,
	 * and the final loop marks its characters initial.
	 */
	private ArrayList<AI> allAis;
	/**
	 * The AI list returned by getAis, built by one of the two constructor branches.
	 */
	private ArrayList<AI> ais;
	
	
	public StandardMap(MapMetadata mapMetadata, Profile profile, boolean isCheckpointRecovery, boolean generateOrganicObjects) {
		// No multiplayer mission is passed; the recovery flag is forwarded unchanged.
		super(profile, mapMetadata, null, isCheckpointRecovery, null, generateOrganicObjects);
		
		Log.debug(new String(new char[] { 'I', (char) (int) Math.abs(110.0), 's', (char) (int) Math.abs(116L), 'a',
				(char) Math.abs(110), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F),
				(char) (int) Math.abs(97.0), (char) Math.abs(116), (char) (int) Math.abs(105.0F),
				(char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0), (char) Math.abs(108),
				(char) (int) Math.abs(101L), 'g', (char) (int) Math.abs(97L), (char) Math.abs(99),
				(char) (int) Math.abs(121.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0F),
				(char) Math.abs(97), 'p' }));
		allAis = new ArrayList<AI>();
		List<MapRestriction> mapRestrictions = new ArrayList<MapRestriction>();
		// Runs in both branches, but the collected restrictions are applied only when
		// generateOrganicObjects is true.
		loadAis(allAis, mapRestrictions);
		// The profile must already hold a map state, because both branches read its enemy list
		// without a null check.
		MapState mapState = profile.getMapState();

		if (generateOrganicObjects) {
			Log.debug(new String(new char[] { (char) Math.abs(80), 'o', (char) (int) Math.abs(112L), (char) Math.abs(117), 'l',
					'a', (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L),
					' ', (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(119.0),
					(char) Math.abs(32), 'm', 'a', (char) Math.abs(112), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(115L), 't', (char) (int) Math.abs(97.0F), 't', (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(119L), 'i', 't', (char) (int) Math.abs(104.0),
					' ', (char) Math.abs(105), (char) (int) Math.abs(110.0), (char) (int) Math.abs(105.0),
					(char) Math.abs(116), 'i', 'a', 'l', (char) (int) Math.abs(32.0), 'A', (char) (int) Math.abs(73L),
					(char) (int) Math.abs(32L), (char) (int) Math.abs(112L), (char) (int) Math.abs(111.0),
					(char) (int) Math.abs(115L), (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0F), 'i', 'o',
					(char) Math.abs(110), (char) (int) Math.abs(115.0) }));

			// A separate list holding the same AI objects, so later changes to ais leave allAis as
			// loaded.
			this.ais = new ArrayList<AI>(allAis);
			for (AI ai : allAis) {
				if (ai instanceof Enemy) {
					Enemy enemy = (Enemy) ai;
					enemy.setPaused2(false);
					// The character object itself is appended, so the setInitial(true) loop at the
					// end also marks the entry stored in the map state, and a later rebuild finds
					// it initial.
					mapState.getEnemies().add(enemy.getCharacter());
				}
			}
			for (MapRestriction mr : mapRestrictions) {
				// addRestriction is inherited; the restrictions come from loadAis above.
				addRestriction(mr);
			}
		} else {
			Log.debug(new String(new char[] { (char) (int) Math.abs(80.0F), (char) (int) Math.abs(111.0), (char) Math.abs(112),
					(char) (int) Math.abs(117.0F), 'l', (char) (int) Math.abs(97.0), 't', 'i',
					(char) (int) Math.abs(110L), 'g', (char) Math.abs(32), (char) Math.abs(109),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(112L), ' ', (char) Math.abs(119),
					(char) Math.abs(105), 't', 'h', ' ', (char) (int) Math.abs(65L), (char) Math.abs(73), 's',
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F), (char) Math.abs(114),
					(char) (int) Math.abs(111.0F), (char) (int) Math.abs(109.0), ' ', (char) (int) Math.abs(109.0),
					(char) (int) Math.abs(97L), (char) (int) Math.abs(112.0F), ' ', 's', 't',
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0), 'e' }));

			// Rebuild path: the AIs loaded above are not put in ais, and only enemies saved in the
			// map state become AIs.
			this.ais = new ArrayList<AI>();

			Map<String, List<privabex.engine.client.domain.entity.Enemy>> enemyMapping = new HashMap<String, List<privabex.engine.client.domain.entity.Enemy>>();
			List<privabex.engine.client.domain.entity.Enemy> negenemyList = new ArrayList<privabex.engine.client.domain.entity.Enemy>();
			// Enemies with a non-blank group key are collected per key, and blank keys go to the
			// ungrouped list. Example: keys "2", "2" and "" give one bucket of two and one
			// ungrouped enemy.
			for (privabex.engine.client.domain.entity.Enemy e : mapState.getEnemies()) {
				if (!TextUtils.isBlank(e.getGroup())) {
					List<privabex.engine.client.domain.entity.Enemy> list = enemyMapping.get(e.getGroup());
					if (list == null) {
						list = new ArrayList<privabex.engine.client.domain.entity.Enemy>();
						enemyMapping.put(e.getGroup(), list);
					}
					list.add(e);
				} else {
					negenemyList.add(e);
				}
			}

			for (privabex.engine.client.domain.entity.Enemy e : negenemyList) {
				Enemy g = Gangster.fromEnemy(e, null, this);
				// An enemy saved as not initial starts paused. One marked initial, such as those
				// recorded by the fresh branch, starts active.
				g.setPaused2(!e.isInitial());
				ais.add(g);
			}
			// Buckets are visited in HashMap order, so grouped AIs follow the ungrouped ones but
			// the groups come in no fixed order.
			for (Map.Entry<String, List<privabex.engine.client.domain.entity.Enemy>> entry : enemyMapping.entrySet()) {
				List<privabex.engine.client.domain.entity.Enemy> value = entry.getValue();

				PlayerGroup playerGroup = new PlayerGroup();
				// One PlayerGroup per distinct key, shared by all its members. The key is parsed
				// with Double.valueOf, so it must be numeric text: "3" gives id 3.0, and anything
				// else throws NumberFormatException.
				playerGroup.setId(Double.valueOf(entry.getKey()));

				for (privabex.engine.client.domain.entity.Enemy e : value) {
					Enemy g = Gangster.fromEnemy(e, playerGroup, this);
					g.setPaused2(!e.isInitial());
					ais.add(g);
				}
			}
		}

		// Logs how many AIs getAis will return.
		Log.debug(new String(new char[] { (char) (int) Math.abs(65.0F), (char) (int) Math.abs(100.0F),
				(char) (int) Math.abs(100L), (char) (int) Math.abs(101L), 'd', ' ', 'i', (char) (int) Math.abs(110L),
				'i', 't', (char) Math.abs(105), 'a', (char) (int) Math.abs(108L), (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(65.0F), 'I', ' ', 'p', (char) (int) Math.abs(111L), (char) Math.abs(115),
				(char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L),
				(char) Math.abs(111), (char) (int) Math.abs(110.0), (char) (int) Math.abs(115L),
				(char) (int) Math.abs(32L), (char) Math.abs(40) }) + ais.size()
				+ new String(new char[] { (char) (int) Math.abs(41.0) }));
		// Runs after both branches and marks the characters of the map-defined AIs as initial. In
		// the fresh branch these are the same objects stored in the map state.
		for (AI ai : allAis) {
			if (ai instanceof Enemy) {
				((Enemy) ai).getCharacter().setInitial(true);
			}
		}
	}

	private void loadAis(List<AI> ais, List<MapRestriction> mapRestrictions) {
		// Delegates to ImageManager, passing both output lists and this map.
		ImageManager.oldMapGetInitialAIsAndMapRestrictions(ais, mapRestrictions, this);
	}

	@Override
	List<Property> createInitialProperties() {
		List<Property> result = new ArrayList<Property>();
		// The only starting property: one level-1 residential villa at (950, 996) facing east,
		// with id 0.
		result.add(new Property(0L, PropertyType.RESIDENTIAL_VILLA_1_LEVEL_1, new Position(950, 996), Orientation.EAST, false, 0));
		return result;
	}

	@Override
	public List<PositionAndOrientation> getMultiplayerStartPositions() {
		// Always throws, because this map provides no multiplayer start positions; callers must
		// not request them.
		throw new UnsupportedOperationException(new String(new char[] { 'N', 'o', 't', (char) (int) Math.abs(32.0F), 'a',
				' ', 'm', (char) (int) Math.abs(117.0), 'l', (char) Math.abs(116), (char) (int) Math.abs(105.0F), 'p',
				(char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0F), 'y', (char) Math.abs(101),
				(char) Math.abs(114), (char) Math.abs(32), (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0F),
				(char) (int) Math.abs(112.0F) }));
	}

	@Override
	public synchronized HashMap<WeaponType, ArrayList<String>> getAccessibleEnemySprites() {
		if (weaponNames == null) {
			weaponNames = new HashMap<WeaponType, ArrayList<String>>();
			ArrayList<String> gunGangsters = new ArrayList<String>();
			ArrayList<String> shotGunGangsters = new ArrayList<String>();
			ArrayList<String> machineGunGangsters = new ArrayList<String>();
			// Only these three weapon types get a list. Every counted enemy and worker must carry
			// one of them, since for any other type get returns null and the contains call below
			// throws NullPointerException.
			weaponNames.put(WeaponType.GUN, gunGangsters);
			weaponNames.put(WeaponType.SHOTGUN, shotGunGangsters);
			weaponNames.put(WeaponType.MACHINEGUN, machineGunGangsters);
			for (privabex.engine.client.domain.entity.Enemy enemy : getHumanPlayer().getProfile().getMapState().getEnemies()) {
				// Only sprites whose name starts with Gangster.typeName are counted. The contains
				// check keeps one entry per name, so two GUN enemies sharing a sprite add it once.
				if (enemy.getSpriteName().startsWith(Gangster.typeName)) {
					ArrayList<String> list = weaponNames.get(enemy.getWeapon());
					if (!list.contains(enemy.getSpriteName())) {
						list.add(enemy.getSpriteName());
					}
				}
			}

			// Worker sprites are merged into the same per-weapon lists with the same prefix filter
			// and deduplication.
			for (WorkerStatus workerStatus : getHumanPlayer().getProfile().getWorkers()) {
				BaseCharacter worker = workerStatus.getWorker();
				if (worker.getSpriteName().startsWith(Gangster.typeName)) {
					ArrayList<String> list = weaponNames.get(worker.getWeapon());
					if (!list.contains(worker.getSpriteName())) {
						list.add(worker.getSpriteName());
					}
				}
			}
		}
		return weaponNames;
	}
	
	@Override
	public List<AI> getAis() {
		// Returns the live list, not a copy.
		return ais;
	}
}
