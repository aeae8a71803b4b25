package privabex.engine.client.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.AccessibleCharacter;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.EnemyGang;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.MapState;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.domain.map.InitialEnemy;
import privabex.engine.client.domain.map.InitialMapRestriction;
import privabex.engine.client.domain.map.InitialProperty;
import privabex.engine.client.domain.map.InitialVehicle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapAreaUtil;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.domain.map.RouteGraphNode;
import privabex.engine.client.domain.map.RouteGraphRoute;
import privabex.engine.client.domain.map.VehicleBodyDamageLevel;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.domain2.DealerSpotInstance;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.pathfinder.GraphForMap;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.CharacterSpawn;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Holder;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.Transformer;
import privabex.engine.client.util.collection.CollectionUtil;
import privabex.engine.client.domain.RemoteMapState;

public abstract class MapInstanceAbstract
{
	
	/**
	 * Carries the workers and vehicle that travel with the player into another sector. When
	 * present, the vehicle and the workers are taken from here rather than from the saved state,
	 * and no restrictions are created.
	 */
	static class CrossSectorSettings
	{
		List<Gangster> accompanyingWorkers;
		VehicleInstance playerVehicle;
		
		public CrossSectorSettings(List<Gangster> accompanyingWorkers, VehicleInstance playerVehicle)
		{
			this.accompanyingWorkers = accompanyingWorkers;
			this.playerVehicle = playerVehicle;
		}
	}
	
	private Gangster primaryGangster;
	private Gangster secondaryGangster;
	
	private List<String> pedestrianRouteIds;
	
	@Deprecated private boolean legacyFlag;
	
	private List<MapQueryAbstract.ElevationAreaAndShape> elevationAreas;
	private List<MapQueryAbstract.ElevationAreaAndShape> elevationShapes;
	
	private MapQueryAbstract mapQuery;
	
	private boolean active;
	
	/**
	 * Starts out as an unmodifiable empty map.
	 */
	private Map<Long, RemotePlayerAbstract> remotePlayers = Collections.unmodifiableMap(new HashMap<Long, RemotePlayerAbstract>());
	
	private Set<EnemyGangInstance> enemyGangs;
	private Map<EnemyGangInstance, Map<EnemyGangInstance.EnemyGangRelationshipAction, Long>> gangRelationships;
	
	private Object lock;
	
	private MapMetadata metadata;
	
	protected MapSectorData sectorData;
	
	MultiplayerSession multiplayerSession;
	
	private boolean initialized;

	private HumanPlayer humanPlayer;
	
	private Rectangle bounds;
	
	{
		enemyGangs = new HashSet<EnemyGangInstance>();
		gangRelationships = new HashMap<EnemyGangInstance, Map<EnemyGangInstance.EnemyGangRelationshipAction,Long>>();
		
		lock = new Object();
	}
	
	/**
	 * Builds the sector. Spots and vehicle routes are derived only before initialization. Vehicles
	 * and AI come from the initial metadata on a first visit, from the saved profile otherwise, or
	 * from the multiplayer session. The pathfinding graph is rebuilt every time.
	 */
	final void initializeMap(boolean firstTime, final CrossSectorSettings crossSectorSettings)
	{
		MapQueryAbstract mapQuery = getMapQuery();
		
		if (!isInitialized())
		{
			pedestrianRouteIds = new ArrayList<String>();
			
			for (Route route : sectorData.metadataObjects.pedestrianRoutes)
			{
				pedestrianRouteIds.add(route.getPedestrianRouteId());
			}
			
			createPedestrianRoutes(sectorData.metadataObjects.pedestrianRoutes, sectorData.metadataObjects.pedestrianGraph,
					new Transformer<InitialProperty, PropertyMetadata>()
							{
								@Override
								public PropertyMetadata perform(InitialProperty ip)
								{
									return getPropertyMetadata(ip.getType(), ip.getOrientation());
								}
							});
			
			validateRouteWaypoints(sectorData.metadataObjects.pedestrianRoutes);
			
			// The existing spots are copied, then the list is cleared and refilled from the copy.
			// The proximity check below also sees spots generated earlier in this loop, so no two
			// spots come within 300 on both axes.
			List<DealerSpot> drugSpots = new ArrayList<DealerSpot>(sectorData.metadataObjects.dealerSpots);
			
			sectorData.metadataObjects.dealerSpots.clear();
			
			RectangleMutable rect = new RectangleMutable();
			for (Route route : getPedestrianRoutes())
			{
				if (containsKey(route.getPedestrianRouteId())) continue;
				
				// The first and last waypoints are skipped. A route with fewer than three
				// waypoints gets no generated spots.
				for (int i=1; i<route.getWaypoints().size()-1; i++)
				{
					Route.WayPoint wp = route.getWaypoints().get(i);
					
					List<MapArea> sidewalkAreas = mapQuery.getSidewalkAreas(new Rectangle(wp.getX(), wp.getY(), 1, 1));
					
					if (!sidewalkAreas.isEmpty())
					{
						//First sidewalk found
						MapArea sidewalk = sidewalkAreas.get(0);
						
						boolean tooClose = false;
						
						for (DealerSpot drugSpot : drugSpots)
						{
							if (Math.abs(drugSpot.getPosition().getX()-wp.getX()) < 300 &&
									Math.abs(drugSpot.getPosition().getY()-wp.getY()) < 300)
							{
								tooClose = true;
								break;
							}
						}
						
						if (!tooClose)
						{
							// Grows the sidewalk rectangle by 20 on both sides across its narrow
							// dimension, so a road that touches it overlaps. For example x=100,
							// w=60 becomes x=80, w=100.
							boolean sidewalkIsHorizontal = (sidewalk.getShapeHeight() > sidewalk.getShapeWidth());
							
							// Sidewalk shapes must be Rectangle, or this cast throws
							// ClassCastException.
							rect.set((Rectangle) sidewalk.getShape());
							if (sidewalkIsHorizontal)
							{
								rect.setX(rect.getX()-20);
								rect.setWidth(rect.getWidth()+40);
							}
							else
							{
								rect.setY(rect.getY()-20);
								rect.setHeight(rect.getHeight()+40);
							}
							
							List<MapArea> roadAreas = mapQuery.getRoadAreas(rect);
							
							if (roadAreas.isEmpty())
							{
								Logger2.warn("No road found adjacent to sidewalk, skipping waypoint for dealer position ["+sidewalk+"]");
								// Skips only this waypoint; the rest of the route is still tried.
								continue;
							}
							
							MapArea road = roadAreas.get(0);
							
							Position pos = new Position(wp.getPosition());
							// This is the sidewalk depth left over once a character's bounds are
							// taken off. The spot is pushed away from the road by a random 0 to
							// half of it, and it faces the road. For example, with an area depth
							// of 80 and a character depth of 30, the offset is 0 to 25.
							int sidewalkDepth = MapAreaUtil.getAreaDepth(sidewalk, sidewalkIsHorizontal)
									-MapAreaUtil.getShapeDepth(HumanPlayer.DEFAULT_BOUNDS, sidewalkIsHorizontal);
							Orientation orientation;
							if (sidewalkIsHorizontal)
							{
								if (road.getShapeX() < sidewalk.getShapeX())
								{
									orientation = Orientation.WEST;
									pos.offset((int) Math.round(Math.random()*(sidewalkDepth/2.0f)), 0);
								}
								else
								{
									orientation = Orientation.EAST;
									pos.offset(-(int) Math.round(Math.random()*(sidewalkDepth/2.0f)), 0);
								}
							}
							else
							{
								if (road.getShapeY() < sidewalk.getShapeY())
								{
									orientation = Orientation.NORTH;
									pos.offset(0, (int) Math.round(Math.random()*(sidewalkDepth/2.0f)));
								}
								else
								{
									orientation = Orientation.SOUTH;
									pos.offset(0, -(int)Math.round(Math.random()*(sidewalkDepth/2.0f)));
								}
							}
							
							int elevation = mapQuery.getElevationAbsoluteForPoint(pos.getX(), pos.getY());
							
							drugSpots.add(new DealerSpot(pos, elevation, orientation, false));
						}
					}
				}
			}
			
			sectorData.metadataObjects.dealerSpots.addAll(drugSpots);
			
			Logger2.info(sectorData.metadataObjects.dealerSpots.size()+" dealer spots added");
			
			if (!sectorData.metadataObjects.dealerSpots.isEmpty()) setDrugSpots(sectorData.metadataObjects.dealerSpots);
			
			//Add vehicle routes
			
			for (Route route : sectorData.metadataObjects.vehicleRoutes.values())
			{
				// Only ids of vehicle routes already present are recorded here. The routes built
				// in the loop below are added afterwards.
				pedestrianRouteIds.add(route.getPedestrianRouteId());
			}
			
			for (final RouteGraphRoute routeGraphRoute : sectorData.metadataObjects.vehicleGraph.getRoutes())
			{
				final List<Route.WayPoint> waypoints = new ArrayList<Route.WayPoint>();
				final Holder<Route.WayPoint> hwp = new Holder<Route.WayPoint>();
				final List<Route.WayPoint> wpsReverse = new ArrayList<Route.WayPoint>();
				final Holder<Route.WayPoint> hwpReverse = new Holder<Route.WayPoint>();
				routeGraphRoute.forEachNode(new CallbackParam<RouteGraphNode>()
				{
					RouteGraphNode n1;
					RouteGraphNode n2;
					
					// Offsets a node by 60 on the x axis and 45 on the y axis. The direction picks
					// which side each offset goes to, so a route and its reverse end up on
					// different lanes. reverse flips the offset along the axis of travel, which
					// moves a corner waypoint to the other side of the corner.
					private Route.WayPoint createWaypoint(RouteGraphNode n1, Orientation orientation, boolean reverse)
					{
						if (orientation.equals(Orientation.EAST))
						{
							return new Route.WayPoint(n1.getX()+(reverse?1:-1)*60, n1.getY()+45);
						}
						else if (orientation.equals(Orientation.NORTH))
						{
							return new Route.WayPoint(n1.getX()+60, n1.getY()-(reverse?1:-1)*45);
						}
						else if (orientation.equals(Orientation.SOUTH))
						{
							return new Route.WayPoint(n1.getX()-60, n1.getY()+(reverse?1:-1)*45);
						}
						else if (orientation.equals(Orientation.WEST))
						{
							return new Route.WayPoint(n1.getX()-(reverse?1:-1)*60, n1.getY()-45);
						}
						else
						{
							throw new UnsupportedOperationException("Unsupported orientation "+orientation);
						}
					}
					
					@Override
					public void perform(RouteGraphNode n3)
					{
						// n2, n1 and n3 slide over the graph nodes as oldest, middle and newest.
						// Nothing is produced until three nodes have been seen, so a graph route
						// needs at least three nodes to fill waypoints and hwp.
						if (n1 != null && n2 != null)
						{
							Orientation toN1  = Orientation.fromPoints(n2.getX(), n2.getY(), n1.getX(), n1.getY(), null);
							Orientation fromN3 = Orientation.fromPoints(n3.getX(), n3.getY(), n1.getX(), n1.getY(), null);
							
							boolean n1Special = false;
							boolean n3Special = false;

							if (waypoints.isEmpty())
							{
								waypoints.add(createWaypoint(n2, toN1, false));
								wpsReverse.add(createWaypoint(n2, toN1.rotate(4), false));
							}
							
							// Only straight runs (0) and right-angle turns (90 or 270) are
							// accepted, and the test is exact double equality. Routes must
							// therefore be axis-aligned with square corners. A U-turn, a diagonal
							// or any rounding in the angle throws and stops the whole map
							// initialization.
							double turnAngle = GeometryUtil.normalizeDegrees(GeometryUtil.getAngleDegrees(n1.getPosition(), n2.getPosition())-GeometryUtil.getAngleDegrees(n3.getPosition(), n1.getPosition()));
							
							if (turnAngle == 270.0)
							{
								n1Special = false;
								n3Special = true;
							}
							else if (turnAngle == 90.0)
							{
								n1Special = true;
								n3Special = false;
							}
							else if (turnAngle == 0.0)
							{
								n1Special = false;
								n3Special = false;
							}
							else
							{
								throw new RuntimeException("Unexpected angle ("+turnAngle+") between three points of vehicle route ["+n2.getPosition()+"], ["+n1.getPosition()+"], ["+n3.getPosition()+"]");
							}
							
							// At a 90 turn the middle waypoint of the forward route is shifted. At
							// a 270 turn the matching waypoint of the reverse route is shifted
							// instead. The reverse list is built by inserting at the front, so it
							// ends up in opposite order.
							waypoints.add(createWaypoint(n1, toN1, n1Special));
							wpsReverse.add(0, createWaypoint(n1, fromN3, n3Special));
							
							// Overwritten on every step, so after the traversal only the last
							// node's waypoints remain. They are then appended to close both
							// routes.
							hwp.value = createWaypoint(n3, Orientation.fromPoints(n1.getX(), n1.getY(), n3.getX(), n3.getY(), null), false);
							hwpReverse.value = createWaypoint(n3, Orientation.fromPoints(n3.getX(), n3.getY(), n1.getX(), n1.getY(), null), false);
						}
						
						n2 = n1;
						n1 = n3;
						
					}
				});
				
				waypoints.add(hwp.value);
				
				// The id is "first -> last" position. Map.put replaces an entry, so two graph
				// routes with the same endpoints keep only the later one.
				String routeId = waypoints.get(0).getPosition().toString()+" -> "+waypoints.get(waypoints.size()-1).getPosition().toString();
				Route route = new Route(waypoints);
				route.setPedestrianRouteId(routeId);
				
				sectorData.metadataObjects.vehicleRoutes.put(routeId, route);
				
				
				wpsReverse.add(0, hwpReverse.value);
				
				String routeIdReverse = wpsReverse.get(0).getPosition().toString()+" -> "+wpsReverse.get(wpsReverse.size()-1).getPosition().toString();
				Route routeReverse = new Route(wpsReverse);
				routeReverse.setPedestrianRouteId(routeIdReverse);
				
				sectorData.metadataObjects.vehicleRoutes.put(routeIdReverse, routeReverse);
			}
		}
		
		Profile profile = humanPlayer.getProfile(); 
		
		// Initial vehicles are placed on a first visit, or when the saved state holds none. Each
		// one is also written into the map state.
		if (firstTime || profile.getMapState().getVehicles().isEmpty())
		{
			Logger2.info("Adding initial vehicles for new map");
			for (InitialVehicle iv : sectorData.metadataObjects.initialVehicles)
			{
				VehicleMetaData vmd = getMapMetadata().getVehicleMetadata(iv.getModel());
				
				Shape oobArea = vmd.outOfBounds.get(iv.getOrientation());

				// The stored position is where the out-of-bounds area begins, so the shape offset
				// is taken off. For example, (500, 300) with the shape at (20, 40) places the
				// vehicle at (480, 260).
				Position p = new Position(iv.getPosition().getX()-oobArea.getShapeX(), iv.getPosition().getY()-oobArea.getShapeY());
				
				Vehicle v = new Vehicle(0, iv.getModel(), p, iv.getOrientation(), Vehicle.parseColor(iv.getColor()));
				
				profile.getMapState().getVehicles().add(v);
				
				VehicleInstance vi = new VehicleInstance(v, vmd, this);
				
				sectorData.vehicles.add(vi);
				
				Logger2.info("Added initial vehicle ["+iv+"]");
			}
		}
		
		if (!firstTime)
		{
			if (multiplayerSession == null)
			{
				for (Vehicle v : profile.getMapState().getVehicles())
				{
					// The vehicle the player arrives in is skipped here. The existing instance is
					// added after this block instead.
					if (crossSectorSettings != null && crossSectorSettings.playerVehicle != null
							&& v.getId() == crossSectorSettings.playerVehicle.getVehicle().getId()) continue;
					
					VehicleInstance vi = new VehicleInstance(v, getMapMetadata().getVehicleMetadata(v.getModel()), this);
					
					// Vehicles the profile does not own are restored to full health and no body
					// damage on each load. Owned ones are only unlocked.
					if (!profile.getOwnedVehicles().contains(v))
					{
						v.setHealth(v.getModel().getStats().health);
						v.setBodyDamageFront(VehicleBodyDamageLevel.NONE);
						v.setBodyDamageRear(VehicleBodyDamageLevel.NONE);
						v.setBodyDamageLeft(VehicleBodyDamageLevel.NONE);
						v.setBodyDamageRight(VehicleBodyDamageLevel.NONE);
					}
					
					if (profile.getOwnedVehicles().contains(v))
					{
						vi.setLocked(false);
					}
					
					Logger2.info("Adding vehicle from existing map state ["+vi+"]");
					
					sectorData.vehicles.add(vi);
				}
			}
			else
			{
				for (Vehicle v : multiplayerSession.getRemoteMapState().getVehicles())
				{
					sectorData.vehicles.add(new VehicleInstance(v, getMapMetadata().getVehicleMetadata(v.getModel()), this));
				}
			}
		}
		
		if (crossSectorSettings != null && crossSectorSettings.playerVehicle != null)
		{
			sectorData.vehicles.add(crossSectorSettings.playerVehicle);
		}
		
		// This setting unlocks every vehicle on the map, including the one brought from the
		// previous sector.
		if (PrivabexEngineCoreLoader.getSettings().initialVehiclesUnlocked)
		{
			Logger2.warn("Unlocking initial vehicles");
			for (VehicleInstance vi : sectorData.vehicles)
			{
				vi.setLocked(false);
			}
		}
		
		Logger2.info(sectorData.vehicles.size()+" vehicle(s) on map, "+profile.getMapState().getVehicles().size()+" in map state");
		
		// On the peaceful map everything below is skipped: the sprite table, AI placement, cement
		// terrain and damagable areas.
		if (!getMapMetadata().mapName.equals(GameConstants.PEACEFUL_MAP_NAME))
		{
		
			// This table is rewritten on every call. Every weapon that can be drawn for an enemy,
			// including MACHINEGUN and SHOTGUN for leaders, needs at least one sprite here.
			// Otherwise the lookup by weapon finds no list.
			sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.put("enemy01", Arrays.asList(WeaponType.GUN));
			sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.put("enemy02d", Arrays.asList(WeaponType.GUN));
			sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.put("enemy03a", Arrays.asList(WeaponType.GUN, WeaponType.MACHINEGUN));
			sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.put("enemy04d", Arrays.asList(WeaponType.GUN));
			sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.put("enemy05", Arrays.asList(WeaponType.GUN, WeaponType.SHOTGUN));
			sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.put("enemy05b", Arrays.asList(WeaponType.GUN, WeaponType.SHOTGUN));
			
			if (!isInitialized())
			{
				if (multiplayerSession == null)
				{
					MapState mapState = profile.getMapState();
					
					if (firstTime)
					{
						Logger2.info("Populating new map state with initial AI positions");
						
						List<Gangster> gangsters = new ArrayList<Gangster>();
						Map<String, List<Gangster>> initialGangsters = new HashMap<String, List<Gangster>>();
						Map<String, Gangster> bossesMap = new HashMap<String, Gangster>();
						
						Map<Integer, List<Enemy>> dtoGroups = new HashMap<Integer, List<Enemy>>();
						
						List<WeaponType> availableWeapons = Arrays.asList(WeaponType.getEnemyWeapons());
						
						Map<WeaponType, List<String>> availableSpritesForWeapons = new HashMap<WeaponType, List<String>>();
						for (Map.Entry<String, List<WeaponType>> e : sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.entrySet())
						{
							for (WeaponType w : e.getValue())
							{
								List<String> l = availableSpritesForWeapons.get(w);
								if (l == null)
								{
									l = new ArrayList<String>();
									availableSpritesForWeapons.put(w, l);
								}
								l.add(e.getKey());
							}
						}
						
						for (MapArea.NeighborhoodArea neighborhood : sectorData.metadataObjects.neighborhoods)
						{
							Logger2.info("Adding initial gang for neighborhood ["+neighborhood+"]");
							
							// A neighborhood that already holds any hand-placed initial enemy gets
							// no generated gang.
							boolean legacyArea = false;
							for (InitialEnemy ie : sectorData.metadataObjects.initialEnemies)
							{
								if (neighborhood.getShape().contains(ie.getPosition().getX(), ie.getPosition().getY()))
								{
									legacyArea = true;
									break;
								}
							}
							
							if (legacyArea)
							{
								Logger2.info("Neighborhood is a legacy area, skipping gang creation");
								continue;
							}
							
							List<DealerSpotInstance> dealerSpots = mapQuery.getDrugSpots(neighborhood.getShape());
							
							if (dealerSpots.isEmpty())
							{
								Logger2.warn("No spots found for neighborhood");
								continue;
							}
							
							List<DealerSpotInstance> remainingDealerSpots = new ArrayList<DealerSpotInstance>(dealerSpots);
							List<DealerSpotInstance> selectedDealerSpots = new ArrayList<DealerSpotInstance>();
							
							String gangKey = Math.random()+"";
							
							List<Gangster> gangMembers = new ArrayList<Gangster>();
							initialGangsters.put(gangKey, gangMembers);
							
							// Asks for 2 to 5 spots. Math.round(random*3) yields 0 to 3, and the
							// end values 0 and 3 are half as likely as 1 and 2.
							int specifiedNumberOfSpots = ((int)Math.round(Math.random()*3))+2;
							
							while (selectedDealerSpots.size() < specifiedNumberOfSpots && !remainingDealerSpots.isEmpty())
							{
								DealerSpotInstance ds = CollectionUtil.random(remainingDealerSpots);
								
								boolean candidateSpotOk = true;
								
								// A candidate must be at least 700 from every spot already chosen,
								// and its nearest chosen spot must be no farther than 1200. The
								// gang stays spread out but connected.
								if (!selectedDealerSpots.isEmpty())
								{
									int distanceToClosestSpot = Integer.MAX_VALUE;
									
									for (DealerSpot dsOther : selectedDealerSpots)
									{
										int distance = GeometryUtil.getDistance(ds.getPosition(), dsOther.getPosition());
										
										if (distance < 700)
										{
											candidateSpotOk = false;
											break;
										}
										
										distanceToClosestSpot = Math.min(distance, distanceToClosestSpot);
									}
									
									if (distanceToClosestSpot > 1200) candidateSpotOk = false;
								}

								// Each pass either rejects one spot or accepts one. Accepting
								// refills the pool with all spots not yet chosen, so earlier
								// rejects are tried again against the larger set. The loop ends
								// once the target is met or the pool runs out.
								remainingDealerSpots.remove(ds);
								
								if (candidateSpotOk)
								{
									selectedDealerSpots.add(ds);
									
									remainingDealerSpots.clear();
									remainingDealerSpots.addAll(dealerSpots);
									remainingDealerSpots.removeAll(selectedDealerSpots);
								}
							}
							
							// A gang needs at least two spots. Failing that throws, and the map is
							// not initialized.
							if (selectedDealerSpots.size()<2)
							{
								throw new IllegalStateException("Could not find enough gang dealer spots for neighborhood ["+neighborhood+"]");
							}
							
							Logger2.info("Found "+selectedDealerSpots.size()+" gang dealer spots (wanted "+specifiedNumberOfSpots+")");
							
							// After the shuffle, index 0 becomes the leading group: 3 to 4
							// members, each with a machine gun (33%) or a shotgun. Other groups
							// have 1 to 4 members with any enemy weapon.
							new CollectionUtil<DealerSpotInstance>().shuffle(selectedDealerSpots);
							
							for (int i=0; i<selectedDealerSpots.size(); i++)
							{
								boolean isLeader = (i==0);
								
								DealerSpotInstance ds = selectedDealerSpots.get(i);
								
								// round(random*1) adds 0 or 1 and round(random*3) adds 0 to 3, so
								// the sizes are 3 to 4 or 1 to 4.
								int groupSize = isLeader?
										(int)(3+Math.round(Math.random()*1)):
										(int)(1+Math.round(Math.random()*3));
								
								CharacterSpawn cs = (groupSize == 1)?null:new CharacterSpawn();
								// A lone member gets no shared CharacterSpawn and uses only the
								// spot itself. Larger groups put the spot first, ahead of the
								// extra positions.
								List<Position> npPositions = (groupSize == 1)?new ArrayList<Position>():findSecondaryEnemyPositions(ds, mapQuery);
								
								npPositions.add(0, ds.getPosition());
								
								for (int j=0; j<groupSize; j++)
								{
									boolean isLeaderOfGroup = (j==0);
									
									WeaponType weapon;
									if (isLeader)
									{
										if (Math.random() < 0.33)
										{
											weapon = WeaponType.MACHINEGUN;
										}
										else
										{
											weapon = WeaponType.SHOTGUN;
										}
									}
									else
									{
										weapon = CollectionUtil.random(availableWeapons);
									}
									
									int health;
									int weaponHealth;
									
									if (isLeader)
									{
										// Leaders start at 75 to 90 health and others at 65 to 90.
										// The weapon then costs 25 for a machine gun or 20 for a
										// shotgun. For example, a leader at 80 with a machine gun
										// ends at 55.
										health = (int) (75+Math.random()*15);
										
										if (weapon.equals(WeaponType.MACHINEGUN))
										{
											weaponHealth = 25;
										}
										else if (weapon.equals(WeaponType.SHOTGUN))
										{
											weaponHealth = 20;
										}
										else
										{
											weaponHealth = 0;
										}
									}
									else
									{
										health = (int) (65+Math.random()*25);
										
										if (weapon.equals(WeaponType.MACHINEGUN))
										{
											weaponHealth = 25;
										}
										else if (weapon.equals(WeaponType.SHOTGUN))
										{
											weaponHealth = 20;
										}
										else
										{
											weaponHealth = 0;
										}
									}
									
									health -= weaponHealth;
									
									String initialEnemySprite = CollectionUtil.random(availableSpritesForWeapons.get(weapon));
									
									// The modulo wraps when there are fewer positions than
									// members, so several members can share a position.
									Position pos = new Position(npPositions.get(j%npPositions.size()));
									// The stored position is the centre of the character bounds;
									// this turns it into the sprite origin. For example, bounds
									// x=10 and width 20 shift x by -20.
									pos.offset(-GameConstants.CHARACTER_BOUNDS.getX()-(GameConstants.CHARACTER_BOUNDS.getWidth()/2), -GameConstants.CHARACTER_BOUNDS.getY()-(GameConstants.CHARACTER_BOUNDS.getHeight()/2));
									Orientation orientation = ds.getOrientation();
									
									if (j > 0)
									{
										// Members other than the first face left or right a third
										// of the time each, and the spot's direction otherwise.
										double r = Math.random();
										if (r < 0.33) orientation = orientation.turnLeft();
										else if (r < 0.66) orientation = orientation.turnRight();
									}
									
									privabex.engine.client.player.Enemy enemy = Gangster.createEnemy(initialEnemySprite, pos.getX(), pos.getY(), weapon, health, orientation, cs, this);
									enemy.setNeverIdle(false);
									enemy.getDTO().setPersistent(true);
									
									gangMembers.add(enemy);
									
									if (isLeaderOfGroup)
									{
										bossesMap.put(gangKey, enemy);
									}
									
								}
								
								Logger2.info("Created group with "+groupSize+" member(s) around spot ["+ds.getPosition()+"]");
							}
							
							Logger2.info("Added "+gangMembers.size()+" members for gang");
							
							gangsters.addAll(gangMembers);
						}
						
						//Now create the standalone drug spots
						
						for (Route route : getPedestrianRoutes())
						{
							// Routes for which containsKey holds get no independent dealers, the
							// same rule as when spots were generated.
							if (containsKey(route.getPedestrianRouteId())) continue;
							
							List<DealerSpotInstance> dealerSpots = mapQuery.getDrugSpots(route);
							
							// This is (route length / 1000) spread over the route's candidate
							// spots, so each spot is taken with that chance. For example, length
							// 3000 with 6 spots gives 0.5. With no spots the float division throws
							// nothing, because the loop has nothing to visit.
							float spotChance = (float) (route.getLength() / 1000) / dealerSpots.size(); 
							
							int spotsAdded = 0;
							for (DealerSpotInstance dsi : dealerSpots)
							{
								if (Math.random() < spotChance)
								{
									if (!getGangsAt(dsi.getPosition()).isEmpty()) continue;
									
									boolean canAdd = true;
									
									// Stays 700 away on both axes from every enemy placed so far,
									// including independent dealers added on earlier routes.
									for (AbstractPlayer p : gangsters)
									{
										if (Math.abs(p.getFootLocationX()-dsi.getPosition().getX()) < 700 &&
												Math.abs(p.getFootLocationY()-dsi.getPosition().getY()) < 700)
										{
											canAdd = false;
											break;
										}
									}
									
									if (!canAdd) continue;
									
									int groupSize = Math.random() < 0.2 ? 2 : 1;
									
									CharacterSpawn cs = (groupSize == 1)?null:new CharacterSpawn();
									
									List<Position> npPositions = (groupSize == 1)?new ArrayList<Position>():findSecondaryEnemyPositions(dsi, mapQuery);
									
									npPositions.add(0, dsi.getPosition());
									
									for (int i=0; i<groupSize; i++)
									{
										WeaponType weapon = CollectionUtil.random(availableWeapons);
										
										int health = (int) (65+Math.random()*25);
										
										int weaponHealth;
										if (weapon.equals(WeaponType.MACHINEGUN))
										{
											weaponHealth = 25;
										}
										else if (weapon.equals(WeaponType.SHOTGUN))
										{
											weaponHealth = 20;
										}
										else
										{
											weaponHealth = 0;
										}
										
										health -= weaponHealth;
										
										String initialEnemySprite = CollectionUtil.random(availableSpritesForWeapons.get(weapon));
										
										Position pos = new Position(npPositions.get(i%npPositions.size()));
										pos.offset(-GameConstants.CHARACTER_BOUNDS.getX()-(GameConstants.CHARACTER_BOUNDS.getWidth()/2), -GameConstants.CHARACTER_BOUNDS.getY()-(GameConstants.CHARACTER_BOUNDS.getHeight()/2));
										Orientation orientation = dsi.getOrientation();
										
										double r = Math.random();
										if (r < 0.2) orientation = orientation.turnLeft();
										else if (r < 0.4) orientation = orientation.turnRight();
										
										privabex.engine.client.player.Enemy enemy = Gangster.createEnemy(initialEnemySprite, pos.getX(), pos.getY(), weapon, health, orientation, cs, this);
										enemy.setNeverIdle(false);
										enemy.getDTO().setPersistent(true);
										
										gangsters.add(enemy);
										
										// Counts enemies rather than spots, so a pair adds 2.
										spotsAdded++;
									}
								}
							}
							
							Logger2.info("Added "+spotsAdded+" auto-generated initial independent dealers");
						}
						
						for (InitialMapRestriction imp : sectorData.metadataObjects.initialMapRestrictions)
						{
							boolean set = true;
							for (InitialEnemy ie : sectorData.metadataObjects.initialEnemies)
							{
								if (ie.getRestrictionId() == imp.getId())
								{
									set = false;
									break;
								}
							}
							
							if (set)
							{
								Logger2.info("Dynamically setting enemies for map restriction "+imp.getId());
							}
						}
						
						Map<Integer, List<InitialEnemy>> initialEnemyGroupings = new HashMap<Integer, List<InitialEnemy>>();
						
						for (InitialEnemy ie : sectorData.metadataObjects.initialEnemies)
						{
							List<InitialEnemy> enemies = initialEnemyGroupings.get(ie.getGroupId());
							if (enemies == null)
							{
								enemies = new ArrayList<InitialEnemy>();
								
								initialEnemyGroupings.put(ie.getGroupId(), enemies);
							}
							
							enemies.add(ie);
						}
						
						Logger2.info("Creating initial enemies list");
						
						for (Map.Entry<Integer, List<InitialEnemy>> e : initialEnemyGroupings.entrySet())
						{
							// A HashMap accepts a null group id. Enemies with no group id, or
							// alone in their group, get no shared spawn.
							CharacterSpawn characterSpawn = (e.getKey() != null && e.getValue().size() > 1)?new CharacterSpawn():null;
							
							for (InitialEnemy ie : e.getValue())
							{
								privabex.engine.client.player.Enemy enemy = Gangster.createEnemy(ie.getSpriteName(), ie.getPosition().getX(), ie.getPosition().getY(), ie.getWeaponType(), ie.getHealth(), ie.getOrientation(), characterSpawn, this);
								enemy.setNeverIdle(false);
								
								enemy.getDTO().setBehavior(ie.getBehavior());
								enemy.getDTO().setPersistent(true);
								
								gangsters.add(enemy);
								
								if (ie.getGangKey() != null)
								{
									List<Gangster> gang = initialGangsters.get(ie.getGangKey());
									
									if (gang == null)
									{
										gang = new ArrayList<Gangster>();
										initialGangsters.put(ie.getGangKey(), gang);
									}
									gang.add(enemy);
								}
								
								// Only positive restriction ids collect enemies. Their DTOs become
								// the enemy set of the matching restriction below.
								if (ie.getRestrictionId() > 0)
								{
									List<Enemy> dtoGroup = dtoGroups.get(ie.getRestrictionId());
									
									if (dtoGroup == null)
									{
										dtoGroup = new ArrayList<Enemy>();
										dtoGroups.put(ie.getRestrictionId(), dtoGroup);
									}
									
									dtoGroup.add(enemy.getDTO());
								}
							}
						}
						
						// Restrictions are only created on a fresh entry; a sector crossing does
						// not create them. They are sorted so they are added in ascending id
						// order.
						if (crossSectorSettings == null)
						{
							Logger2.info("Creating initial map restrictions");
							
							Collections.sort(sectorData.metadataObjects.initialMapRestrictions, new Comparator<InitialMapRestriction>()
									{
										@Override
										public int compare(InitialMapRestriction imp1,
												InitialMapRestriction imp2)
										{
											return imp1.getId()-imp2.getId();
										}
									
									});
							
							for (InitialMapRestriction imp : sectorData.metadataObjects.initialMapRestrictions)
							{
								Logger2.info("Adding map restriction "+imp.getArea());
								
								List<Enemy> myDtoGroup = dtoGroups.get(imp.getId());
								
								MapRestriction restriction = createMapRestriction(0, imp.getId(),
										imp.getArea(),
										(imp.getId() < 0 || myDtoGroup == null)?null:new HashSet<Enemy>(myDtoGroup),
												null,
												imp.getConditions());
								
								addRestriction(restriction);
							}
						}
						
						Set<AccessibleCharacter> accessibleCharacters = new HashSet<AccessibleCharacter>();
						
						Shape presidioSouth = getBounds();
						
						for (Gangster g : gangsters)
						{
							
							// Only gangsters whose position rectangle lies wholly inside the map
							// bounds count as accessible characters.
							if (presidioSouth.contains(g.getPositionRectangle()))
							{
								accessibleCharacters.add(new AccessibleCharacter(0, g.getSpriteName(), g.getWeapon()));
							}
							
						}
						
						mapState.setAccessibleCharacters(accessibleCharacters);

						addAis(gangsters);
						
						for (Gangster gangster : gangsters)
						{
							// The cast holds because every entry in gangsters was built by
							// Gangster.createEnemy.
							mapState.getEnemies().add(((privabex.engine.client.player.Enemy) gangster).getDTO());
						}
						
						for (Map.Entry<String, List<Gangster>> e : initialGangsters.entrySet())
						{
							List<Gangster> gangsterGroup = e.getValue();
							
							Gangster boss = bossesMap.get(e.getKey());
							
							if (boss != null && !gangsterGroup.contains(boss))
							{
								throw new IllegalStateException("Gang boss is not in members list");
							}
							
							// With no recorded boss, the loop takes a member of higher level or
							// one whose current pick has no group. It also takes one whose group
							// is larger when both have groups. A non-empty list always yields a
							// boss.
							if (boss == null)
							{
								for (Gangster newBoss : gangsterGroup)
								{
									if (boss == null || boss.getDTO().getLevel() < newBoss.getDTO().getLevel() ||
											boss.getGroup() == null ||
											(newBoss.getGroup() != null && boss.getGroup().getMembers().size() < newBoss.getGroup().getMembers().size()))
									{
										boss = newBoss;
									}
								}
							}
							
							if (boss == null)
							{
								throw new IllegalStateException("Boss not found for new initial gang");
							}
							
							Logger2.info("Created initial enemy gang '"+createEnemyGang(gangsterGroup, boss).getName()+"' with "+gangsterGroup.size()+" members (boss = "+boss+")");
						}
						
						for (Enemy enemy : mapState.getEnemies())
						{
							// Enemies tied to a restriction that have no home position, or one at
							// (0, 0), also get a never-idle AI copy.
							if (enemy.getMapRestriction() != null &&
									(enemy.getHomePosition() == null || (enemy.getHomePosition().getX() == 0 && enemy.getHomePosition().getY() == 0)))
							{
								privabex.engine.client.player.Enemy aiEnemy = Gangster.copy(enemy, null, this);
								aiEnemy.setNeverIdle(true);
								addAi(aiEnemy);
							}
						}
						
					}
					else
					{
						Logger2.info("Restoring saved map state");
						
						Map<String, List<Enemy>> enemyGroups = new HashMap<String, List<Enemy>>();
						
						List<Enemy> singleEnemies = new ArrayList<Enemy>();
						
						Transformer<Enemy, Boolean> accompanyingThing = new Transformer<Enemy, Boolean>()
								{

									@Override
									public Boolean perform(Enemy e)
									{
										// Workers crossing with the player are matched by
										// multiplayer id against the saved enemy id. They are
										// skipped here and re-added as the existing instances
										// further down.
										if (crossSectorSettings == null) return false;
										
										for (Gangster _e : crossSectorSettings.accompanyingWorkers)
										{
											if (((privabex.engine.client.player.Enemy) _e).getMultiplayerId() == e.getId())
											{
												return true;
											}
										}
										
										return false;
									}
							
								};
						
						for (Enemy enemy : mapState.getEnemies())
						{
							if (accompanyingThing.perform(enemy)) continue;
							
							// The home position is used only when its x is above 0. An
							// unrestricted enemy whose position is outside this sector, tested as
							// a 100 by 100 box, is not loaded.
							Position pos = (enemy.getHomePosition() != null && enemy.getHomePosition().getX() > 0)?enemy.getHomePosition():enemy.getPosition();
							
							if (enemy.getMapRestriction() == null &&
									!sectorData.intersectsWithSectors(pos.getX(), pos.getY(), 100, 100)) continue;
							
							if (!StringUtil.isEmpty(enemy.getGroupId()))
							{
								List<Enemy> groupEnemies = enemyGroups.get(enemy.getGroupId());
								if (groupEnemies == null)
								{
									groupEnemies = new ArrayList<Enemy>();
									enemyGroups.put(enemy.getGroupId(), groupEnemies);
								}
								
								groupEnemies.add(enemy);
							}
							else
							{
								singleEnemies.add(enemy);
							}
						}
						
						for (Enemy enemy : singleEnemies)
						{
							privabex.engine.client.player.Enemy aiEnemy = Gangster.copy(enemy, null, this);
							aiEnemy.setNeverIdle(!enemy.isIdleAllowed());
							
							addAi(aiEnemy);
						}
						
						for (Map.Entry<String, List<Enemy>> e : enemyGroups.entrySet())
						{
							List<Enemy> initialEnemies = e.getValue();
							
							CharacterSpawn characterSpawn = new CharacterSpawn();
							
							// Saved group ids are parsed as numbers. A group id that is not
							// numeric throws NumberFormatException.
							characterSpawn.setGroupId(Double.valueOf(e.getKey()));
							
							for (Enemy enemy : initialEnemies)
							{
								privabex.engine.client.player.Enemy aiEnemy = Gangster.copy(enemy, characterSpawn, this);
								aiEnemy.setNeverIdle(!enemy.isIdleAllowed());
								addAi(aiEnemy);
							}
						}	
						
						if (crossSectorSettings != null)
						{
							for (Gangster enemy : crossSectorSettings.accompanyingWorkers)
							{
								addAi((privabex.engine.client.player.Enemy) enemy);
							}
						}
						
						// True when there are no restrictions, or when every restriction is
						// cleared.
						boolean missingRestrictions = getRestrictions() == null || getRestrictions().isEmpty();
						
						if (!missingRestrictions)
						{
							missingRestrictions = true;
							
							for (MapRestriction mr : getRestrictions())
							{
								if (!mr.isCleared())
								{
									missingRestrictions = false;
									break;
								}
							}
						}
						
						// The table above yields 9 entries (1+1+2+1+2+2). An empty set, or fewer
						// than 9 on a map with nothing left to clear, is replaced by every sprite
						// with each of its default weapons.
						if (mapState.getAccessibleCharacters() == null || mapState.getAccessibleCharacters().isEmpty() ||
								(missingRestrictions && mapState.getAccessibleCharacters().size()<9))
						{
							//No accessible characters yet, or a map without uncleared restrictions that has too few of them
							
							if (missingRestrictions)
							{
								PrivabexEngineCoreLoader.logEvent("Correcting accessible characters for cleared map");
							}
							
							Logger2.notice("Setting accessible enemies on legacy mapstate");
							
							Set<AccessibleCharacter> enemies = new HashSet<AccessibleCharacter>();
							
							for (Map.Entry<String, List<WeaponType>> e : sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.entrySet())
							{
								for (WeaponType w : e.getValue())
								{
									enemies.add(new AccessibleCharacter(0, e.getKey(), w));
								}
							}
							
							mapState.setAccessibleCharacters(enemies);
						}
					}
					
					Logger2.info("Added AI positions");
					
					// Clears and unlocks every restriction, including those just created.
					if (PrivabexEngineCore.getParameters().noMapRestrictions)
					{
						Logger2.info("====================");
						Logger2.info("No map restrictions!");
						Logger2.info("====================");
						for (MapRestriction restriction : getRestrictions())
						{
							restriction.setCleared(true);
							restriction.setUnlocked(true);
						}
					}
					
					if (profile.getMapState().getEnemyGangs() != null)
					{
						for (EnemyGang gangDTO : profile.getMapState().getEnemyGangs())
						{
							List<Gangster> gangMembers = new ArrayList<Gangster>();
							Gangster bossUncast = null;
							
							for (AI ai : getAis())
							{
								if (ai instanceof Gangster)
								{
									Gangster gangster = (Gangster) ai;
									
									if (gangster.getDTO().getGang() != null && gangster.getDTO().getGang().equals(gangDTO))
									{
										gangMembers.add(gangster);
										
										// Each saved gang's boss must be among the loaded AIs,
										// matched by DTO equality, or loading throws.
										if (gangDTO.getBoss().equals(gangster.getDTO()))
										{
											bossUncast = gangster;
										}
									}
								}
							}
							
							if (bossUncast == null)
							{
								throw new IllegalStateException("No boss found for gang ["+gangDTO+"]");
							}
							
							EnemyGangInstance gangInstance =
									new EnemyGangInstance(gangDTO, this, bossUncast);
							
							for (Gangster gangster : gangMembers)
							{
								gangster.addToGang(gangInstance);
							}
							
							enemyGangs.add(gangInstance);
						}
					}
				}
				else
				{
					for (Enemy enemy : multiplayerSession.getEnemies())
					{
						addAi(Gangster.copy(enemy, null, this));
					}
					
					// In a multiplayer session the local restrictions and owned properties are
					// dropped. The remote state supplies the restriction and the accessible
					// characters instead.
					profile.getMapState().getMapRestrictions().clear();
					
					RemoteMapState rms = multiplayerSession.getRemoteMapState();
					
					if (rms.getMapRestriction() != null)
					{
						Logger2.info("Adding map restriction ["+rms.getMapRestriction()+"] to multiplayer map");
						addRestriction(rms.getMapRestriction());							
					}
					
					getHumanPlayer().getProfile().getMapState().getOwnedProperties().clear();
					
					Set<AccessibleCharacter> accessibleCharacters = new HashSet<AccessibleCharacter>();
					
					for (Map.Entry<WeaponType, ArrayList<String>> e : rms.getAccessibleCharacters().entrySet())
					{
						for (String s : e.getValue())
						{
							accessibleCharacters.add(new AccessibleCharacter(0, s, e.getKey()));
						}
					}
					profile.getMapState().setAccessibleCharacters(accessibleCharacters);
				}
			}
			
		
			//Add cement terrain for roads and sidewalks
			
			for (MapArea roadArea : sectorData.metadataObjects.roadAreas)
			{
				sectorData.metadataObjects.terrainTypeAreas.add(new MapArea.TerrainTypeArea(roadArea.getShape(), MapArea.TerrainTypeArea.TerrainType.CEMENT, roadArea.getElevation()));
			}
			
			for (MapArea.Sidewalk sidewalk : sectorData.metadataObjects.sidewalks)
			{
				// Only sidewalks of these two types become cement terrain.
				if (sidewalk.getType().equals(MapArea.SidewalkType.NORTHORWEST))
				{
					sectorData.metadataObjects.terrainTypeAreas.add(new MapArea.TerrainTypeArea(sidewalk.getShape(),
							MapArea.TerrainTypeArea.TerrainType.CEMENT, sidewalk.getElevation()));
				}
				else if (sidewalk.getType().equals(MapArea.SidewalkType.SOUTHOREAST))
				{
					sectorData.metadataObjects.terrainTypeAreas.add(new MapArea.TerrainTypeArea(sidewalk.getShape(),
							MapArea.TerrainTypeArea.TerrainType.CEMENT, sidewalk.getElevation()));
				}
			}
			
			// Every terrain area, roads and sidewalks included, gets a damagable area built on a
			// copy of its shape.
			for (MapArea.TerrainTypeArea tt : sectorData.metadataObjects.terrainTypeAreas)
			{
				sectorData.metadataObjects.damagableAreas.add(tt.getTerrainType().createDamagableArea(tt.getShape().duplicate(0, 0), tt.getElevation()));
			}
		}
		
		// The graph is rebuilt on every call, after vehicles and AI have been placed.
		sectorData.graph = new GraphForMap(this, GameConstants.CHARACTER_BOUNDS.getWidth(), GameConstants.CHARACTER_BOUNDS.getHeight());
		addOutOfBoundsAreasToGraph(null);
	}
	
}
