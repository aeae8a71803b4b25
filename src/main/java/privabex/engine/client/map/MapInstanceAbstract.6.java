package privabex.engine.client.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.domain2.DealerSpotInstance;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.enemies.AlternateEnemy;
import privabex.engine.client.player.enemies.DefaultEnemy;
import privabex.engine.client.player.pedestrian.Pedestrian01;
import privabex.engine.client.player.pedestrian.Pedestrian02;
import privabex.engine.client.player.pedestrian.Pedestrian03;
import privabex.engine.client.player.pedestrian.Pedestrian04;
import privabex.engine.client.player.pedestrian.PedestrianMiddleclass01;
import privabex.engine.client.player.pedestrian.PedestrianMiddleclass02;
import privabex.engine.client.player.pedestrian.PedestrianMiddleclass03;
import privabex.engine.client.player.pedestrian.PedestrianMiddleclass04;
import privabex.engine.client.player.pedestrian.PedestrianUpperclass01;
import privabex.engine.client.player.pedestrian.PedestrianUpperclass02;
import privabex.engine.client.player.pedestrian.PedestrianUpperclass03;
import privabex.engine.client.player.pedestrian.PedestrianUpperclass04;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.sprite.PropInstance;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.damage.Deformation2;
import privabex.engine.client.sprite.damage.Effect;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Holder;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.DelayedTask;

public abstract class MapInstanceAbstract {
	
	/**
	 * Static, so this cache is shared by every map instance.
	 */
	private static Map<Position, String[][]> mapDataCache = new HashMap<>();

	private Gangster primaryGangster;
	private Gangster secondaryGangster;
	private List<String> pedestrianRouteIds;
	@Deprecated
	private boolean legacyFlag;
	private List<MapQueryAbstract.ElevationAreaAndShape> elevationAreas;

	private MapQueryAbstract mapQuery;
	/**
	 * Never changed in place. removeRemotePlayer swaps in a new unmodifiable map, so a map a
	 * caller already holds stays unchanged.
	 */
	private Map<Long, RemotePlayerAbstract> remotePlayers = Collections.unmodifiableMap(new HashMap<Long, RemotePlayerAbstract>());

	private Set<EnemyGangInstance> enemyGangs = new HashSet<>();
	private Map<EnemyGangInstance, Map<EnemyGangInstance.EnemyGangRelationshipAction, Long>> gangRelationships = new HashMap<>();
	private MapMetadata metadata;

	protected MapSectorData sectorData;
	MultiplayerSession multiplayerSession;

	private boolean initialized;
	private HumanPlayer humanPlayer;
	private privabex.engine.client.domain.geometry.Rectangle bounds;

	/**
	 * Only the first prop whose damagable areas contain this area is hit. If no prop matches, a
	 * warning is logged and no sound, effect or sprite change follows.
	 */
	public void hitProp(final MapArea.PropDamagableArea area, final Position position, final int elevation) {
		MapQueryAbstract mqa = getQuery();
		PropInstance hitProp = null;
		for (PropInstance prop : mqa.getProps(null, false, false)) {
			if (prop.getDamagableAreas().contains(area)) {
				Logger2.info("Prop hit [" + this + "]");
				hitProp = prop;
				break;
			}
		}

		if (hitProp == null) {
			Logger2.warning("No prop found to hit for area [" + area + "], position [" + position + "]");
			return;
		}

		if (area.getSoundFilename() != null) {
			SoundPlayer.play(area.getSoundFilename());
		}
		if (area.getEffectFilename() != null || area.getEffectShotgunFilename() != null) {
			loadDamageEffect(area, WeaponType.GUN, new CallbackParam<Sprite>() {

				@Override
				public void perform(Sprite param) {
					// This centres the effect sprite on the hit. With x 300 and a sprite width of
					// 64, the sprite is drawn from x 268.
					int diffx = position.getX() - (param.getWidth() / 2);
					int diffy = position.getY() - (param.getHeight() / 2);
					Effect effect = new Effect(new SpriteInstance(param), diffx, diffy, Integer.valueOf(elevation));

					effect.setInFront();

					PrivabexEngineCore.getInstance().addAnimatedDrawable(effect);

				}
			});

		}

		SpriteInstance hitSprite = createDamageSprite(area, hitProp);
		if (hitSprite != null) {
			hitProp.setAnimation(hitSprite);
		}

	}
	
	/**
	 * Always reads the tutorial start orientation, whatever isTutorialActive returns.
	 */
	public Orientation getPlayerStartOrientation2() {
		return getMetadata().playerStartPositionTutorial.getOrientation();
	}
	
	public Position getPlayerStartPosition() {
		if (isTutorialActive()) {
			return getMetadata().playerStartPositionTutorial.getPosition();
		} else {
			return getMetadata().playerStartPosition.getPosition();
		}
	}

	/**
	 * @param scale Use negative number to reduce hostility. 
	 */
	public boolean changeGangHostility(EnemyGangInstance gang, EnemyGangInstance.EnemyGangRelationshipAction action, int scale) {
		// Hostility is capped to 0..100. The same action counts again only after its grace period;
		// an earlier repeat returns false and changes nothing.
		Map<EnemyGangInstance.EnemyGangRelationshipAction, Long> gangEvents = gangRelationships.get(gang);
		if (gangEvents == null) {
			gangEvents = new HashMap<>();
			gangRelationships.put(gang, gangEvents);
		}
		synchronized (this) {
			Long lastEventTime = gangEvents.get(action);
			if (lastEventTime != null && System.currentTimeMillis() - lastEventTime <= action.getGracePeriodMS()) {
				return false;
			}
			gangEvents.put(action, System.currentTimeMillis());
			// With an effect of 10 percent and scale -2, the amount is -20, so hostility drops by
			// 20 before clamping.
			float effectAmount = action.getEffectPercent() * scale;
			float newHostilityPercent = Math.max(0, Math.min(100, gang.getGang().getHostilityPercent() + effectAmount));
			
			// Trend-towards-neutral actions can move hostility toward 50 but never past it.
			// Hostility 40 with +20 becomes 50, not 60, and hostility 55 with +20 stays 55. The
			// branch follows the sign of getEffectPercent alone, not of the scaled amount.
			if (action.isTrendTowardsNeutral()) {
				if (action.getEffectPercent() > 0) {
					if (gang.getGang().getHostilityPercent() >= 50) {
						newHostilityPercent = gang.getGang().getHostilityPercent();
					} else {
						newHostilityPercent = Math.min(50, newHostilityPercent);
					}
				}
				if (action.getEffectPercent() < 0) {
					if (gang.getGang().getHostilityPercent() <= 50) {
						newHostilityPercent = gang.getGang().getHostilityPercent();
					} else {
						newHostilityPercent = Math.max(50, newHostilityPercent);
					}
				}
			}
			
			Logger2.info("Changing enemy gang hostility percent for gang [" + gang.getGang().getName() + "] from " + gang.getGang().getHostilityPercent() + " to " + newHostilityPercent + " due to action [" + action + "]");
			EnemyGangInstance.EnemyGangRelationshipStatus oldStatus = gang.getRelationshipStatus();

			gang.getGang().setHostilityPercent(newHostilityPercent);

			EnemyGangInstance.EnemyGangRelationshipStatus newStatus = gang.getRelationshipStatus();
			// A save is scheduled 1.5 seconds later, and only when the relationship status
			// changes. Small shifts within one status are not marked for saving here.
			if (!oldStatus.equals(newStatus)) {
				Logger2.info("Enemy gang changed attitude level from " + oldStatus + " to " + gang.getRelationshipStatus());
				new DelayedTask() {
					
					@Override
					public void doRun() {
						PrivabexEngineCore.getInstance().markPendingSave();						
					}
				}.schedule(1500);
			}
			return true;
		}
	}

	/**
	 * Touch screens get a single sprite per level. Otherwise each extra available property of a
	 * level adds one more sprite, up to four at four or more properties. A level with no available
	 * properties maps to an empty list.
	 */
	public Map<PropertyType.PropertyLevel, List<String>> getPedestriansByPropertyLevel() {
		Map<PropertyType.PropertyLevel, List<String>> map = new HashMap<>();

		if (!PrivabexEngineCore.isTouchScreen()) {
			map.put(PropertyType.PropertyLevel.LOWERCLASS, Arrays.asList(
					Pedestrian01.spriteKey,
					Pedestrian02.spriteKey,
					Pedestrian03.spriteKey,
					Pedestrian04.spriteKey));
		} else {
			map.put(PropertyType.PropertyLevel.LOWERCLASS, Arrays.asList(
					Pedestrian03.spriteKey));
		}

		int middleClassProperties = 0;
		int upperClassProperties = 0;

		for (PropertyInstance propertyInstance : getPropertyInstances()) {
			// Ignore unavailable properties
			if (propertyInstance.getProperty().isUnavailable()) {
				continue;
			}
			if (propertyInstance.getProperty().getType().getLevel().equals(PropertyType.PropertyLevel.MIDDLECLASS)) {
				middleClassProperties++;
			} else if (propertyInstance.getProperty().getType().getLevel().equals(PropertyType.PropertyLevel.UPPERCLASS)) {
				upperClassProperties++;
			}
		}

		List<String> midSprites = new ArrayList<>();
		if (middleClassProperties > 0) {
			midSprites.add(PedestrianMiddleclass02.spriteKey);
		}
		if (middleClassProperties > 1 && !PrivabexEngineCore.isTouchScreen()) {
			midSprites.add(PedestrianMiddleclass04.spriteKey);
		}
		if (middleClassProperties > 2 && !PrivabexEngineCore.isTouchScreen()) {
			midSprites.add(PedestrianMiddleclass01.spriteKey);
		}
		if (middleClassProperties > 3 && !PrivabexEngineCore.isTouchScreen()) {
			midSprites.add(PedestrianMiddleclass03.spriteKey);
		}
		map.put(PropertyType.PropertyLevel.MIDDLECLASS, midSprites);

		List<String> upperSprites = new ArrayList<>();
		if (upperClassProperties > 0) {
			upperSprites.add(PedestrianUpperclass03.spriteKey);
		}
		if (upperClassProperties > 1 && !PrivabexEngineCore.isTouchScreen()) {
			upperSprites.add(PedestrianUpperclass01.spriteKey);
		}
		if (upperClassProperties > 2 && !PrivabexEngineCore.isTouchScreen()) {
			upperSprites.add(PedestrianUpperclass04.spriteKey);
		}
		if (upperClassProperties > 3 && !PrivabexEngineCore.isTouchScreen()) {
			upperSprites.add(PedestrianUpperclass02.spriteKey);
		}
		map.put(PropertyType.PropertyLevel.UPPERCLASS, upperSprites);

		return map;

	}
	
	public Position getTutorialStartPosition() {
		return getMetadata().playerStartPositionTutorial.getPosition();
	}

	public void releaseSectorData() {
		sectorData.release(this, null);
	}

	/**
	 * Police counts are the maximum over all pedestrian routes, not the sum. Shotgun sprites are
	 * added only inside the matching gun threshold. A weapon type with no sprites is left out of
	 * the map rather than mapped to an empty list. Touch screens get at most DefaultEnemy.
	 */
	public Map<WeaponType, ArrayList<String>> getAccessibleWeaponSprites() {
		Map<WeaponType, ArrayList<String>> map = new HashMap<>();

		int maxNumOfGunPolice = 0;
		int maxNumOfShotgunPolice = 0;
		for (Route route : getPedestrianRoutes()) {
			Holder<Integer> numOfGunPolice = new Holder<>(0);
			Holder<Integer> numOfShotgunPolice = new Holder<>(0);
			applyRouteDensity(route, numOfGunPolice, numOfShotgunPolice);
			maxNumOfGunPolice = Math.max(maxNumOfGunPolice, numOfGunPolice.value);
			maxNumOfShotgunPolice = Math.max(maxNumOfShotgunPolice, numOfShotgunPolice.value);
		}

		ArrayList<String> gunSprites = new ArrayList<>();
		ArrayList<String> shotgunSprites = new ArrayList<>();
		if (maxNumOfGunPolice >= 1) {
			gunSprites.add(DefaultEnemy.spriteKey);
			if (maxNumOfShotgunPolice >= 1) {
				shotgunSprites.add(DefaultEnemy.spriteKey);
			}
		}
		if (maxNumOfGunPolice >= 2 && !PrivabexEngineCore.isTouchScreen()) {
			gunSprites.add(AlternateEnemy.spriteKey);
			if (maxNumOfShotgunPolice >= 2) {
				shotgunSprites.add(AlternateEnemy.spriteKey);
			}
		}
		if (!gunSprites.isEmpty()) {
			map.put(WeaponType.GUN, gunSprites);
		}
		if (!shotgunSprites.isEmpty()) {
			map.put(WeaponType.SHOTGUN, shotgunSprites);
		}

		Logger2.info("Accessible police sprites = [" + map + "]");
		return map;
	}

	public Gangster getPlayerGangster() {
		return primaryGangster;
	}

	public boolean removeAi(AI ai) {
		// The AI list is replaced, not edited in place, so a list obtained from getAis earlier
		// keeps its contents. The new list is installed only when the AI was present.
		List<AI> copy = new ArrayList<>(sectorData.ais);
		boolean isRemoved = copy.remove(ai);
		if (isRemoved) {
			sectorData.ais = Collections.unmodifiableList(copy);
		}
		return isRemoved;
	}

	public List<AI> getAis() {
		return sectorData.ais;
	}

	public void removeEnemyGang(EnemyGangInstance gang) {
		// Members are detached before the gang is dropped. Removal from the map and from the
		// profile is reported when it fails, but nothing is thrown.
		Gangster[] members = gang.getGangsters(true);
		for (Gangster member : members) {
			member.removeFromGang();
		}
		boolean removedFromMap = enemyGangs.remove(gang);
		boolean removedFromProfile = humanPlayer.getProfile().getMapState().getEnemyGangs().remove(gang.getGang());
		if (!removedFromMap || !removedFromProfile) {
			PrivabexEngineCoreLoader.reportException(new IllegalStateException("Gang removed inconsistently, [" + gang.getGang().getName() + "] (removed from map = " + removedFromMap + ", removed from profile = " + removedFromProfile + ") for profile [" + getHumanPlayer().getProfile() + "]"));
		}
	}

	public void removeSaleSign(final PropertyInstance property) {
		if (property.getPropInstance() == null) {
			Logger2.info("Property does not have a sale sign to remove, skipping [" + property + "]");
			return;
		}

		final PropInstance sign = property.getPropInstance();
		// The sign reference is cleared before removal is queued, so a second call logs and
		// returns instead of queueing the sign twice.
		property.setPropInstance(null);

		// Only a remote log; the removal is still queued.
		if (!isPropPlaceable(sign)) {
			PrivabexEngineCore.sendRemoteLog("Property sale sign not removed!");
		}

		queueSpriteRemoval(sign.getBounds(), new VoidCallback() {
			@Override
			public void perform() {
				PrivabexEngineCoreLoader.getInstance().removeProp(sign);
			}
		}, null, null, null, null, null);

	}

	public MapArea.DamagableArea getDamagableAreaAt(int x, int y, String effectFilename) {
		for (MapArea.DamagableArea damagable : getDamagableAreas()) {
			// effectFilename must not be null. The first area containing the point with the same
			// deformation file wins.
			if (damagable.getShape().contains(x, y) && effectFilename.equals(damagable.getDeformationFilename())) {
				return damagable;
			}
		}
		return null;

	}

	public RemotePlayerAbstract removeRemotePlayer(long id) {
		Map<Long, RemotePlayerAbstract> newMap = new HashMap<>(remotePlayers);
		RemotePlayerAbstract player = newMap.remove(id);
		if (player != null) {
			remotePlayers = Collections.unmodifiableMap(newMap);
		}
		return player;
	}

	public List<PropertyIconHolder> getPropertyIconHolders() {
		// Throws when no properties are set. The holder list is built once, cached in the sector
		// data, and returned as is on later calls.
		if (getPropertyInstances() == null || getPropertyInstances().isEmpty()) {
			throw new IllegalStateException("Properties not set on map object for getting property icon holders");
		}
		if (sectorData.propertyIconHolders == null) {
			sectorData.propertyIconHolders = new ArrayList<>();

			for (PropertyInstance propertyInstance : getPropertyInstances()) {
				addPropertyIconHolders(propertyInstance);
			}
			Logger2.info("Added " + sectorData.propertyIconHolders.size() + " property icon position(s)");
		}
		return sectorData.propertyIconHolders;
	}

	public void removeVehicle(final VehicleInstance vehicle) {
		// Removal from the list happens under the vehicle lock; release of the vehicle is
		// deferred.
		synchronized (sectorData.lockVehicles) {
			sectorData.vehicles.remove(vehicle);
		}

		PrivabexEngineCoreLoader.getInstance().runDeferred(new VoidCallback() {

			@Override
			public void perform() {
				vehicle.release();
			}
		});
	}

	List<Deformation2> getDeformations() {
		return sectorData.deformations;
	}

	public PropertyMetadata getPropertyMetadata(Property property) {
		return getPropertyMetadata(property.getType(), property.getOrientation());
	}

	protected void setDrugSpots(List<DealerSpot> dealerSpots) {
		Logger2.info("Setting drug spots");
		// Out-of-bounds areas and pedestrian routes must be set first. Routes are needed only when
		// there is at least one spot.
		if (!dealerSpots.isEmpty() && (getPedestrianRoutes() == null || getPedestrianRoutes().isEmpty())){
			throw new IllegalStateException("No pedestrians route set to match with drug spots");
		}
		
		if (getAreas().isEmpty()){
			throw new IllegalStateException("Out-of-bounds areas must be set before setting drug spots");
		}
		
		StringBuffer invalidDrugSpots = new StringBuffer();

		MapQueryAbstract mqa = createQuery(this);
		for (DealerSpot spot : dealerSpots) {
			DealerSpotInstance spotInstance = new DealerSpotInstance(spot.getPosition(), spot.getId(), spot.getName(), spot.getLevel());
			// Each spot is added before its route check, so when the check throws, spots already
			// processed stay in the sector data.
			sectorData.dealerSpots.add(spotInstance);
			
			// This placement check runs only outside production-like parameters. Invalid spots are
			// gathered and reported once after the loop rather than thrown.
			if (!PrivabexEngineCore.getParameters().isProductionLike) {
				
				Rectangle bounds1 = HumanPlayer.BOUNDING_BOX;
				int x = spotInstance.getPosition().getX() + bounds1.getX();
				int y = spotInstance.getPosition().getY() + bounds1.getY();
				// Vehicle areas are ignored; any other out-of-bounds area marks the spot as invalid
				List<MapArea> containingMapAreas = mqa.getContainingOutOfBoundsAreas(x, y, bounds1.getWidth(), bounds1.getHeight(), true, null, null, true);
				Iterator<MapArea> it = containingMapAreas.iterator();
				while (it.hasNext()) {
					MapArea area = it.next();
					if (area instanceof VehicleInstance.OutOfBoundsAreaVehicle) {
						it.remove();
						continue;
					}
				}
				
				if (!containingMapAreas.isEmpty()) {
					// Each entry is written as sub-sector index, then offset inside it. With x
					// 1250 and a sub-sector width of 500, this gives 2 and 250.
					invalidDrugSpots.append("[" + (spotInstance.getPosition().getX() / getSubSectorWidth()) + ", " + (spotInstance.getPosition().getY() / getSubSectorHeight()) + " / " + (spotInstance.getPosition().getX() % getSubSectorWidth()) + ", " + (spotInstance.getPosition().getY() % getSubSectorHeight()) + "], ");
				}
			}
			
			// A route is linked when any of its waypoints lies closer than Pedestrian.nearDistance
			// to the spot shifted by the player bounding box offset. Every spot needs at least one
			// such route or setup throws.
			for (Route route : getPedestrianRoutes()) {
				for (Route.WayPoint wayPoint : route.getWaypoints()) {
					float x1 = wayPoint.getX();
					float y1 = wayPoint.getY();
					Rectangle bounds = HumanPlayer.BOUNDING_BOX;
					float distance = GeometryUtil.distance(x1, y1, spotInstance.getPosition().getX() + bounds.getX(), spotInstance.getPosition().getY() + bounds.getY());
					if (distance < Pedestrian.nearDistance) {
						spotInstance.getRoutes().add(route);
						break;
					}
				}

			}
			if (spotInstance.getRoutes().isEmpty()) {
				throw new IllegalStateException("No pedestrian route found near drug location [" + spotInstance.getPosition() + "]");
			}
		}
		
		if (!StringUtil.isBlank(invalidDrugSpots.toString())) {
			PrivabexEngineCoreLoader.reportException(new RuntimeException("Invalid drug spot: " + invalidDrugSpots));
		}

	}

	public DealerSpot getDealerSpotNearEnemy(privabex.engine.client.player.Enemy enemy) {
		// Searches the metadata spots, not the dealer spot instances. The first spot inside a 200
		// by 200 box centred on the enemy is returned. An enemy at 500, 400 covers x 400 to 600
		// and y 300 to 500.
		for (DealerSpot spot : sectorData.metadataObjects.dealerSpots) {
		
			Rectangle enemyBounds = new Rectangle(enemy.getX() - 100, enemy.getY() - 100, 200, 200);
			Rectangle spotBounds = new Rectangle(spot.getPosition().getX(), spot.getPosition().getY(), 1, 1);
			if (enemyBounds.intersectsWith(spotBounds)) {
				return spot;
			}
		}
		return null;

	}

	public List<Position> getDealerRoutePositions(DealerSpotInstance spot) {
		return findDealerRoutePositions(spot, getQuery());

	}

}
