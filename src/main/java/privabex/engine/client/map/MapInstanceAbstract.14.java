package privabex.engine.client.map;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain2.DealerSpotInstance;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.PropInstance;
import privabex.engine.client.util.Logger2;

/**
 * Game map
 */
public abstract class MapInstanceAbstract {

	public static class AreaIntersection {
		
		public MapArea area;
		public Position intersection;
		public Integer elevation;

		public AreaIntersection(MapArea area, Position intersection, Integer elevation) {
			super();
			this.area = area;
			this.intersection = intersection;
			this.elevation = elevation;
		}
	}

	public static class CharacterAndHitPosition {
		private AbstractPlayer hit;
		private Position hitPositionMap;
		private int hitElevation;
		private CharacterAndHitPosition(AbstractPlayer hit, Position hitPositionMap, int hitElevation) {
			super();
			this.hit = hit;
			this.hitPositionMap = hitPositionMap;
			this.hitElevation = hitElevation;
		}
	}
	public static class RouteAndWaypoint {
		public Route route;
		public Route.WayPoint waypoint;
		public RouteAndWaypoint(Route route, Route.WayPoint waypoint) {
			this.route = route;
			this.waypoint = waypoint;
		}
	}

	/**
	 * Whole-map elevation areas, filled on first use by getElevationAreasForRendering.
	 */
	private List<MapQueryAbstract.ElevationAreaAndShape> elevationAreas;
	protected MapSectorData sectorData;

	public abstract static class MapQueryAbstract {

		/**
		 * Each query method below fills one of these lazily created scratch lists or rectangles
		 * and returns it. The next call to the same method clears and refills it, so callers must
		 * copy a result they need to keep, and one MapQueryAbstract must not serve two queries at
		 * once.
		 */
		RectangleMutable _shieldPositionTemp = new RectangleMutable();
		List<MapArea> _shieldAreas;
		List<AreaIntersection> _shieldPositionIntersecting;
		MapQueryAbstract mapQuery;
		private MapInstanceAbstract mapInternal;
		MapQueryAbstract mapQuery2;
		List<Pedestrian> _pedestrians;
		List<DealerSpotInstance> _drugspotsRoute;
		List<MapArea.DamagableArea> _damageableAreasHardGround;

		List<AreaIntersection> _intersectingAreas1;
		List<AreaIntersection> _intersectingAreas2;
		RectangleMutable _intersectingTemp = new RectangleMutable();
			
		private List<ElevationAreaAndShape> _elevationAreasForRendering;
		List<MapArea.DamagableArea> _damageableAreasPreferCustomDamage;
		
		List<AbstractPlayer.CharacterTargetableAreaMapArea> _intersectingCharacters;
		private RectangleMutable _rectangleIntersectingCharacters = new RectangleMutable();
		private List<RemotePlayer> _remotePlayersHuman;
		private List<MapArea.Driveway> _driveways;
		private RectangleMutable _elevationAreasWithSurfaceIntersectingRectangle;
		
		public static class ElevationAreaAndShape {
			public MapArea.ElevationArea elevationArea;
			public Rectangle shape;

			public ElevationAreaAndShape(MapArea.ElevationArea elevationArea, Rectangle shape) {
				super();
				this.elevationArea = elevationArea;
				this.shape = shape;
			}
		}

		/**
		 * A spot fits when the area centred on (zX, zY) is neither blocked nor out of bounds.
		 * There must also be no road 50 pixels from the front right wheel after turning the
		 * orientation twice anticlockwise, or, if checkForRightSide is set, twice clockwise.
		 */
		public boolean getVehicleParkingSpotCheckSpot(VehicleInstance vehicleInstance, Orientation orientation,
				MapArea vehicleSpotArea, int zX, int zY, boolean checkForRightSide) {
			int rectX = zX - vehicleSpotArea.getShapeWidth() / 2;
			int rectY = zY - vehicleSpotArea.getShapeHeight() / 2;
			if (!getMap().isAreaBlocked(rectX, rectY, vehicleSpotArea.getShapeWidth(), vehicleSpotArea.getShapeHeight())
					&& !isInOutOfBoundsArea(rectX , rectY , vehicleSpotArea.getShapeWidth(), vehicleSpotArea.getShapeHeight(), true, null, vehicleInstance)
					) {
				Position rightSidePosition = vehicleInstance.getModel().doorPositions.get(orientation).wheelFrontRight;
				int vehicleRectY = zY - vehicleInstance.getHeight() / 2;
				int vehicleRectX = zX - vehicleInstance.getWidth() / 2;
				Position position = new Position(vehicleRectX + rightSidePosition.getX(), vehicleRectY + rightSidePosition.getY());
				Position posCheckLeft = GeometryUtil.getPointAtDistance(position, orientation.rotateAntiClockwise().rotateAntiClockwise().getAngle(), 50.0);
				List<MapArea> fromPointC = getRoadAreas(new Rectangle(posCheckLeft.getX(), posCheckLeft.getY(), 1, 1));
				if (fromPointC.isEmpty()) {
					return true;
				} else if (checkForRightSide) {
					Position posCheckRight = GeometryUtil.getPointAtDistance(position, orientation.rotateClockwise().rotateClockwise().getAngle(), 50.0);
					List<MapArea> fromPointCRight = getRoadAreas(new Rectangle(posCheckRight.getX(), posCheckRight.getY(), 1, 1));
					if (fromPointCRight.isEmpty()) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Looks at a 2 by 2 box around the point. A custom deformation area wins on its own: the
		 * first one found is returned alone and any areas collected before it are dropped.
		 */
		public List<MapArea.DamagableArea> getDamagableAreaPreferCustomDamage(int damageXScreen, int damageYScreen) {
			List<MapArea.DamagableArea> _damageableAreas;
			if (_damageableAreasPreferCustomDamage == null) {
				_damageableAreasPreferCustomDamage = new ArrayList<>();
			} else {
				_damageableAreasPreferCustomDamage.clear();
			}
			_damageableAreas = _damageableAreasPreferCustomDamage;
			_damageableAreas.clear();
			for(MapArea.DamagableArea area : getMap().getDamagableAreas()) {
				if (area.getShape().intersects(damageXScreen-1, damageYScreen-1, 2, 2)) {
					if (area instanceof MapArea.DamagableAreaCustomDeformation) {
						_damageableAreas.clear();
						_damageableAreas.add(area);
						return _damageableAreas;
					}
					_damageableAreas.add(area);
				}
			}
			return _damageableAreas;
		}
		
		/**
		 * Get damageable areas that are likely to produce a richochet (typically hard ground)
		 */
		public List<MapArea.DamagableArea> getDamagableAreasHardGround(int absoluteX, int absoluteY) {
			
			List<MapArea.DamagableArea> _damageableAreas;
			if (_damageableAreasHardGround == null) {
				_damageableAreasHardGround = new ArrayList<>();
			} else {
				_damageableAreasHardGround.clear();
			}
			_damageableAreas = _damageableAreasHardGround;
			_damageableAreas.clear();
			for(MapArea.DamagableArea area : getMap().getDamagableAreas()) {
				if (area.getShape().contains(absoluteX, absoluteY)) {
					if (
							(area.getEffectFilename() != null && area.getEffectFilename().contains("ricochet_cement"))
							|| (area.getEffectShotgunFilename() != null && area.getEffectShotgunFilename().contains("ricochet_cement"))
							|| (area.getEffectFilename() != null && area.getEffectFilename().contains("ricochet_steel"))
							|| (area.getEffectShotgunFilename() != null && area.getEffectShotgunFilename().contains("ricochet_steel"))
							) {
						_damageableAreas.add(area);
					}
				}
			}
			return _damageableAreas;
		}

		/**
		 * The driveway list may be absent and may hold null entries; both yield no match.
		 */
		public List<MapArea.Driveway> getDriveways(Rectangle rectangle) {
			List<MapArea.Driveway> _driveways;
			if (this._driveways == null) {
				this._driveways = new ArrayList<>();
			} else {
				this._driveways.clear();
			}
			_driveways = this._driveways;
			
			if (getMap().getSectorData().metadataObjects.driveways != null) {
				for(MapArea.Driveway driveway : getMap().getSectorData().metadataObjects.driveways) {
					if (driveway == null) {
						continue;
					}
					
					if (RectangleUtil.intersects(rectangle, driveway.getImageArea())) {
						_driveways.add(driveway);
					}
				}
			}
			return _driveways;
		}

		public List<DealerSpotInstance> getDrugSpots(Route route) {
			List<DealerSpotInstance> _dealerSpotInstanceAreas;
			if (_drugspotsRoute == null) {
				_drugspotsRoute = new ArrayList<>();
			} else {
				_drugspotsRoute.clear();
			}
			_dealerSpotInstanceAreas = _drugspotsRoute;

			getDrugSpots(route,null, _dealerSpotInstanceAreas );
			return _dealerSpotInstanceAreas;
		}

		/**
		 * 0 is the elevation wherever no elevation area covers the point.
		 */
		public int getElevationAbsoluteForPoint(int gameXScreen, int gameYScreen) {
			List<MapArea.ElevationArea> elevationAreas = getElevationAreas(gameXScreen, gameYScreen );
			if (!elevationAreas.isEmpty()) {
				return MapMetadata.getElevationAbsoluteForPoint(elevationAreas, gameXScreen, gameYScreen);
			}
			return 0;
		}

		public List<MapArea.ElevationArea> getElevationAreas(int mapXScreen, int mapYScreen) {
			return getElevationAreas(mapXScreen, mapYScreen, 1, 1);
		}

		/**
		 * Built once per map and shared with every query; it is not rebuilt here if the map's
		 * elevation areas change.
		 */
		public List<ElevationAreaAndShape> getElevationAreasForClipping() {
			if (getMap().elevationShapes == null) {
				getMap().elevationShapes = new ArrayList<>();
				populateElevationAreasForRendering(getMap().elevationShapes, true);
			}
			return getMap().elevationShapes;
		}

		/**
		 * The elevation areas of the whole map are stored in the map once and reused
		 * @param left
		 * @param top
		 * @param right
		 * @param bottom
		 */
		public List<ElevationAreaAndShape> getElevationAreasForRendering(int left, int top, int right, int bottom ) {
			// Each cached area is converted to its visual rectangle before the test, reusing one
			// mutable rectangle, so the result reflects where the area is drawn.
			if (getMap().elevationAreas == null) {
				getMap().elevationAreas = new ArrayList<ElevationAreaAndShape>();
				// check whole map once, then we save this
				populateElevationAreasForRendering(getMap().elevationAreas, false);
			}

			if (_elevationAreasForRendering == null) {
				_elevationAreasForRendering = new ArrayList<>();
			} else {
				_elevationAreasForRendering.clear();
			}
			
			for (ElevationAreaAndShape elevationAreaAndShape : getMap().elevationAreas) {
				if (_elevationAreasWithSurfaceIntersectingRectangle == null) {
					_elevationAreasWithSurfaceIntersectingRectangle = new RectangleMutable();
				}
				
				MapMetadata.convertElevationAreaFromMetadataToVisual(elevationAreaAndShape.elevationArea, elevationAreaAndShape.shape, _elevationAreasWithSurfaceIntersectingRectangle);
				
				if (_elevationAreasWithSurfaceIntersectingRectangle.intersects(left, top, right, bottom )) {
					_elevationAreasForRendering.add(elevationAreaAndShape);
				}
			}
			return _elevationAreasForRendering;
		}

		/**
		 * Returns the first entry getIntersectingAreas produced, or null when none.
		 */
		public AreaIntersection getIntersectingAreaAny(MapArea[] areas, int x, int y, int zX, int zY, int areaCentreX,
				int areaCentreY, int width, int height) {
			List<AreaIntersection> _areas;
			if (_intersectingAreas1 == null) {
				_intersectingAreas1 = new ArrayList<AreaIntersection>();
			} else {
				_intersectingAreas1.clear();
			}
			_areas = _intersectingAreas1;
			
			getIntersectingAreas(areas, x, y, zX, zY, areaCentreX, areaCentreY, width, height, false, true, false, _areas, _intersectingTemp );
			if (!_areas.isEmpty()) {
				return _areas.get(0);
			}
			return null;
		}

		/**
		 * The candidates are the characters given, or all AIs when the list is null, and the
		 * shooting player is never one of them. Returns the character whose targetable area the
		 * line meets, with the hit point and elevation, or null.
		 */
		public CharacterAndHitPosition getIntersectingCharacter(int x, int y, int elevation, int targetX, int targetY,
				int targetElevation, AbstractPlayer player, List<AbstractPlayer> characters) {
			List<AreaIntersection> _areas;
			if (_intersectingAreas2 == null) {
				_intersectingAreas2 = new ArrayList<AreaIntersection>();
			} else {
				_intersectingAreas2.clear();
			}
			_areas = _intersectingAreas2;
			
			List<AbstractPlayer.CharacterTargetableAreaMapArea> targetableAreasFromCharactersNearRectangle;
			if (_intersectingCharacters == null) {
				targetableAreasFromCharactersNearRectangle = new ArrayList<>();
				_intersectingCharacters = targetableAreasFromCharactersNearRectangle;
			} else {
				targetableAreasFromCharactersNearRectangle = _intersectingCharacters;
				targetableAreasFromCharactersNearRectangle.clear();
			}
			{
				// This box spans the shot line only to pre-filter characters by bounding box. A
				// purely horizontal or vertical shot gives it zero width or height. It is then
				// handed to getIntersectingAreas like the scratch rectangle in
				// getIntersectingAreaAny, so the filter loop has to finish first.
				RectangleMutable line = _rectangleIntersectingCharacters;
				line.setBounds(
						Math.min(x, targetX),
						Math.min(y, targetY),
						Math.abs(targetX-x),
						Math.abs(targetY-y) );
				for(AbstractPlayer character : characters != null ? characters : getMap().getAis()) {
					AbstractPlayer.CharacterTargetableAreaMapArea mapArea = character.getPositionRectangleTargetableAreaAsMapArea();
					if (mapArea.getShape().getBoundingBox().intersectsWith(line)) {
						if (!character.equals(player)) {
							targetableAreasFromCharactersNearRectangle.add(mapArea);
						}
					}
				}
			}
			
			AbstractPlayer.CharacterTargetableAreaMapArea[] areas = targetableAreasFromCharactersNearRectangle.toArray( new AbstractPlayer.CharacterTargetableAreaMapArea[ targetableAreasFromCharactersNearRectangle.size() ] );
			
			getIntersectingAreas(areas, x, y, elevation, targetX, targetY, targetElevation, 1, 1, false, true, false, _areas, _rectangleIntersectingCharacters );

			if (!_areas.isEmpty()) {
				Logger2.log("Trajectory hit detected");
				AreaIntersection areaIntersection = _areas.get(0);
				// The cast holds because only character targetable areas were passed in as
				// candidates.
				return new CharacterAndHitPosition(
						((AbstractPlayer.CharacterTargetableAreaMapArea) areaIntersection.area).getPlayer(),
						areaIntersection.intersection, areaIntersection.elevation );
			}
			return null;
		}

		/**
		 * Prefers the map set on this query. Otherwise it uses the engine's current map and throws
		 * IllegalStateException if the engine or its map is not initialised.
		 */
		MapInstanceAbstract getMap() {

			if (mapInternal != null) {
				return mapInternal;
			}
			if (PrivabexEngineCore.getInstance() == null) {
				throw new IllegalStateException("Game instance is not initialized");
			} else if (PrivabexEngineCore.getInstance().getMap() == null) {
				throw new IllegalStateException("Game map is not initialized");
			}
			return PrivabexEngineCore.getInstance().getMap();
			
		}

		/**
		 * This refills the list getPedestrians last returned.
		 */
		public int getPedestrianCount(Route route) {
			return getPedestrians(route).size();
		}

		public List<Pedestrian> getPedestrians(Route route) {
			List<Pedestrian> _pedestrians;
			if (this._pedestrians == null) {
				this._pedestrians = new ArrayList<>();
			} else {
				this._pedestrians.clear();
			}
			_pedestrians = this._pedestrians;
			
			for (AI npc : getMap().getAis()) {
				if (npc instanceof Pedestrian) {
					Pedestrian pedestrian = (Pedestrian)npc;
					// Pedestrians are matched by the route they started on, so route must not be
					// null.
					if (route.equals(pedestrian.getOriginalRoute())) {
						_pedestrians.add(pedestrian);
					}
				}
			}
			return _pedestrians;
		}

		public List<RemotePlayer> getRemotePlayersHuman() {
			List<RemotePlayer> _remotePlayers;
			if (_remotePlayersHuman == null) {
				_remotePlayersHuman = new ArrayList<RemotePlayer>();
			} else {
				_remotePlayersHuman.clear();
			}
			_remotePlayers = _remotePlayersHuman;
			
			for(RemotePlayerAbstract rem : getMap().remotePlayers.values()) {
				if (rem instanceof RemotePlayer) {
					RemotePlayer remPlayer = (RemotePlayer)rem;
					if (remPlayer.getProfile() != null) // players without a profile aren't human
						_remotePlayers.add(remPlayer);
				}
			}
			return _remotePlayers;
		}

		/**
		 * Only waypoints within 500 on both axes, and with a clear path from the waypoint at its
		 * ground elevation to (x, y), are considered. Returns null if none qualify.
		 */
		public RouteAndWaypoint getRouteWaypointNearest(int x, int y, int elevation) {
			Route nearestRoute = null;
			Route.WayPoint nearestWaypoint = null;
			int minDistance = Integer.MAX_VALUE;
			for(Route route : getMap().getPedestrianRoutes()) {
				for(Route.WayPoint waypoint : route.getWaypoints()) {
					int distX = Math.abs(x - waypoint.getX());
					int distY = Math.abs(y - waypoint.getY());
					// A waypoint is skipped before the costlier distance and obstruction checks
					// only when both axis gaps already reach the best distance, since its
					// straight-line distance can then not beat it.
					if (distX < 500 && distY < 500 && (distX < minDistance || distY < minDistance)) {
						int distance = GeometryUtil.getDistance(x, y, waypoint.getX(), waypoint.getY());
						if (mapQuery2 == null) {
							mapQuery2 = getMap().getMapQuery();
						}
						if (distance < minDistance
								&& !isPathObstructed(waypoint.getX(), waypoint.getY(), mapQuery2.getElevationAbsoluteForPoint(waypoint.getX(), waypoint.getY()), x, y, elevation, 1, 1, true)
								) {
							minDistance = distance;
							nearestRoute = route;
							nearestWaypoint = waypoint;
						}
					}
				}
			}
			if (nearestRoute != null) {
				return new RouteAndWaypoint(nearestRoute, nearestWaypoint);
			}
			return null;
		}


		/**
		 * Collects the shield areas from the sector metadata plus the map areas of props inside
		 * the box spanned by the two points. It returns the nearest one the path from (x, y) to
		 * the target crosses, or null.
		 */
		public AreaIntersection getShieldPosition(int x, int y, int elevation, int targetX, int targetY,
				int targetElevation) {
			List<MapArea> _shieldAreas;
			if (this._shieldAreas == null) {
				this._shieldAreas = new ArrayList<>();
			} else {
				this._shieldAreas.clear();
			}
			_shieldAreas = this._shieldAreas;
			
			if (this._shieldPositionIntersecting == null) {
				this._shieldPositionIntersecting = new ArrayList<>();
			} else {
				this._shieldPositionIntersecting.clear();
			}
			

			_shieldAreas.addAll(getMap().sectorData.metadataObjects.shieldAreas);
			Rectangle rect = new Rectangle(Math.min(x, targetX), Math.min(y,  targetY), Math.abs(x-targetX), Math.abs(y-targetY));
			if (mapQuery == null) {
				mapQuery = getMap().getMapQuery();
			}
			List<PropInstance> props = mapQuery.getProps(rect, false, false);
			for(PropInstance prop : props) {
				MapArea mapArea = prop.getMapArea();
				if (mapArea != null) {
					_shieldAreas.add(mapArea);
				}
			}
			
			// Ignore shield areas near the starting position
			Iterator<MapArea> iterator = _shieldAreas.iterator();
			while (iterator.hasNext()) {
				MapArea shieldArea = iterator.next();
				if (MapInstanceAbstract.isNearArea(x, y, shieldArea)) {
					iterator.remove();
				}
			}

			AreaIntersection intersect = getIntersectingAreaNearest(_shieldAreas.toArray( new MapArea[ _shieldAreas.size() ] ), x, y, elevation, targetX, targetY, targetElevation, 1, 1, false, _shieldPositionIntersecting, _shieldPositionTemp );
			if (intersect != null) {
				// A new Position is built rather than moving the old one, and the returned
				// intersection is then 29 pixels higher on screen than the geometric hit point.
				intersect.intersection = new Position(intersect.intersection.getX(), intersect.intersection.getY() - 29);
			}
			return intersect;
		}

		/**
		 * Id 0 is rejected. The search holds the sector vehicle lock and returns null when no
		 * vehicle has the id.
		 */
		public VehicleInstance getVehicle(long vehicleId) {
			if (vehicleId == 0)
				throw new IllegalArgumentException();
			synchronized(getMap().sectorData.lockVehicles) {
				for(VehicleInstance vehicle : getMap().sectorData.vehicles) {
					if (vehicle.getVehicle().getId() == vehicleId) {
						return vehicle;
					}
				}
			}
			return null;
		}

		/**
		 * The route needs at least one waypoint. Otherwise get(0) throws, while a single waypoint
		 * yields 0. Each leg must be axis-aligned within a margin of 60 for pedestrian routes and
		 * 1 otherwise; a leg off in both axes throws UnsupportedOperationException.
		 */
		public int getVehicleCount(Route route) {
			int carCount = 0;
			synchronized (route.getLockWaypoints()) {
				
				Route.WayPoint prevWaypoint = route.getWaypoints().get(0);
				int margin;
				if (getMap().isPedestrianRoute(route.getPedestrianRouteId())) {
					margin = 60;
				} else {
					margin = 1;
				}

				for(int idx = 1;idx < route.getWaypoints().size(); idx++) {
					Route.WayPoint waypoint = route.getWaypoints().get(idx);
					if (Math.abs(waypoint.getX() - prevWaypoint.getX()) > margin && Math.abs(waypoint.getY() - prevWaypoint.getY()) > margin) {
						throw new UnsupportedOperationException("Expected route waypoints to be axis-aligned, were " + prevWaypoint.getPosition() + " and " + waypoint.getPosition() );
					}
					// Each leg becomes a box at least 1 wide. For example, (100,200) to (100,500)
					// gives left 100, top 200, 1 by 300.
					List<VehicleInstance> vehicles = getVehicles(
							Math.min(waypoint.getX(), prevWaypoint.getX() ),
							Math.min(waypoint.getY(), prevWaypoint.getY() ),
							Math.max(1, Math.abs(waypoint.getX() - prevWaypoint.getX() ) ),
							Math.max(1, Math.abs(waypoint.getY() - prevWaypoint.getY() ) ) 
							);
					carCount += vehicles.size();
					prevWaypoint = waypoint;
				}
			}

			return carCount;
		}

		public PositionAndOrientation getVehicleParkingSpot(VehicleInstance vehicleInstance, Rectangle sectionPlacement) {
			return getVehicleParkingSpot(vehicleInstance, sectionPlacement, null, 0);
		}

		public PositionAndOrientation getVehicleParkingSpotForRoute(VehicleInstance vehicle) {
			return getVehicleParkingSpot(vehicle, vehicle.getParkingRectangle(), vehicle.getParkingOrientation(), (int)25);
		}

		public List<VehicleInstance> getVehicles(int left, int top, int right, int bottom ) {
			return getVehicles(left, top, right, bottom, false);
		}

		/**
		 * Get the road area that the vehicle is on
		 */
		public MapArea getVehiclesCurrentRoadSection(Rectangle sectionPlacement,
				Orientation vehicleOrientation) {
			MapArea roadArea = null;
			for(MapArea roadMapArea : getRoadAreas(sectionPlacement)) {
				if (getVehiclesCurrentRoadSectionChooseRoad(roadArea,roadMapArea,vehicleOrientation)) {
					roadArea = roadMapArea;
				}
			}
			return roadArea;
		}

		/**
		 * Same as getVehicles, but with the flag for positioning images set.
		 */
		public List<VehicleInstance> getVehiclesIncludePositioningImages(int left, int top, int right, int bottom ) {
			return getVehicles(left, top, right, bottom, true);
		}

	}

}
