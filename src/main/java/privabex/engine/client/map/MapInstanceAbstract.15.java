package privabex.engine.client.map;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain2.DealerSpotInstance;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.ClippingArea;
import privabex.engine.client.sprite.CoverAreaInstance;
import privabex.engine.client.sprite.Powerline;
import privabex.engine.client.sprite.PropInstance;
import privabex.engine.client.util.Logger2;

public abstract class MapInstanceAbstract {
    public static class AreaIntersection {
        public MapArea area;
        public Position intersection;
        public Integer elevation;

        public AreaIntersection(MapArea area, Position intersection, Integer elevation) {
            this.area = area;
            this.intersection = intersection;
            this.elevation = elevation;
        }
    }

    /**
     * Query methods reuse per-instance scratch lists. Each call clears and refills the same list
     * it returned last time, so a caller that keeps a result across a second call of that method
     * must copy it. Concurrent queries on one instance would share these lists.
     */
    public abstract static class MapQueryAbstract {
        List<MapArea.BlockingFootprintArea> _pathObstructedAreas;
        List<MapArea.BlockingFootprintArea> _pathObstructedAreasResult;
        List<AreaIntersection> _pathObstructedIntersecting;
        List<MapArea> _containingOutOfBoundsAreas3;
        private List<MapArea.ElevationArea> _elevationAreas;
        private List<VehicleInstance> _vehiclesWithProjectedPosition;
        List<MapArea.BlockingFootprintArea> _pathObstructedCurrentlyAreas;
        List<MapArea.BlockingFootprintArea> _pathObstructedCurrentlyAreasResult;
        List<AreaIntersection> _pathObstructedCurrentlyIntersecting;
        private List<MapArea.ZebraCrossing> _zebraCrossings;
        List<DealerSpotInstance> _drugspotsArea;
        private List<VehicleInstance> _vehicles2;
        private List<VehicleInstance> _vehicles;
        private List<Gangster> _soldiers;
        RectangleMutable _pathObstructedCurrentlyTemp = new RectangleMutable();
        /**
         * The two path checks each have their own scratch rectangle, so one check does not
         * overwrite the other's working state.
         */
        RectangleMutable _pathObstructedTemp = new RectangleMutable();

        public List<VehicleInstance> getVehiclesWithProjectedPositionsIntersecting(int x, int y, int width, int height) {
            if (_vehiclesWithProjectedPosition == null) {
                _vehiclesWithProjectedPosition = new ArrayList<VehicleInstance>();
            } else {
                _vehiclesWithProjectedPosition.clear();
            }

            // The vehicles lock is held while scanning, but the caller reads the returned list
            // after the lock is released.
            synchronized (getMap().sectorData.lockVehicles) {
                for (VehicleInstance vehicle : getMap().sectorData.vehicles) {
                    Rectangle projectedPosition = vehicle.getProjectedPositionArea();
                    // Vehicles without a projected position are skipped rather than matched.
                    if (projectedPosition == null) {
                        continue;
                    }
                    if (RectangleUtil.intersects(
                            projectedPosition.getX(),
                            projectedPosition.getY(),
                            projectedPosition.getWidth(),
                            projectedPosition.getHeight(),
                            x, y,
                            width, height)) {
                        _vehiclesWithProjectedPosition.add(vehicle);
                    }
                }
            }

            return _vehiclesWithProjectedPosition;
        }

        public List<Gangster> getWorkerSoldiers(HumanPlayer player) {
            if (_soldiers == null) {
                _soldiers = new ArrayList<Gangster>();
            } else {
                _soldiers.clear();
            }

            // There is one entry per worker status, in profile order. Each AI is cast to Gangster,
            // so an AI of another type throws ClassCastException.
            for (WorkerStatus workerStatus : player.getProfile().getWorkerStatuses()) {
                _soldiers.add((Gangster)getMap().getAIForCharacter(workerStatus.getCharacterId()));
            }
            return _soldiers;
        }

        public List<MapArea.ZebraCrossing> getZebraCrossings(Rectangle area, boolean firstMatchOnly) {
            if (_zebraCrossings == null) {
                _zebraCrossings = new ArrayList<MapArea.ZebraCrossing>();
            } else {
                _zebraCrossings.clear();
            }

            for (MapArea.ZebraCrossing zebraCrossing : getMap().sectorData.metadataObjects.zebraCrossings) {
                // A null area matches nothing, so the result is empty. With firstMatchOnly the
                // list holds at most one crossing.
                if (area != null && zebraCrossing.getShape().intersects(
                        area.getX(),
                        area.getY(),
                        area.getWidth(),
                        area.getHeight())) {
                    _zebraCrossings.add(zebraCrossing);
                    if (firstMatchOnly) {
                        break;
                    }
                }
            }

            return _zebraCrossings;
        }

        public boolean isEnemyGangAmbushOngoing() {
            for (EnemyGangInstance enemyGang : getMap().getGangs()) {
                // This returns on the first gangster in an ongoing ambush. With no gangs it
                // returns false.
                for (Gangster gangster : enemyGang.getGangsters(true)) {
                    if (gangster.isPartOfAmbushOngoing()) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean isInOutOfBoundsArea(
                int x,
                int y,
                int width,
                int height,
                boolean includeShopAreas,
                AbstractPlayer player,
                VehicleInstance vehicle) {
            // Only emptiness matters, so the search stops at its first hit.
            if (_containingOutOfBoundsAreas3 == null) {
                _containingOutOfBoundsAreas3 = new ArrayList<MapArea>();
            } else {
                _containingOutOfBoundsAreas3.clear();
            }

            return !getContainingOutOfBoundsAreas(x, y, width, height, includeShopAreas, player, vehicle, true, _containingOutOfBoundsAreas3).isEmpty();
        }

        public boolean isOffAccessibleMapOrOutofBounds(
                int x,
                int y,
                int width,
                int height,
                AbstractPlayer player,
                VehicleInstance vehicle) {
            // The out-of-bounds search runs only when the accessible-map test is false. It passes
            // false for includeShopAreas, so player areas are part of that search.
            return getMap().isOffAccessibleMap(x, y, width, height) ||
                    isInOutOfBoundsArea(x, y, width, height, false, player, vehicle);
        }

        /**
         * Checks if the straight path between the given points is obstructed
         *
         * @return false if nothing in the path, true otherwise
         */
        public boolean isPathObstructed(int x1, int y1, int z1, int x2, int y2, int z2, int width, int height, boolean includePoint) {
            if (_pathObstructedAreas == null) {
                _pathObstructedAreas = new ArrayList<MapArea.BlockingFootprintArea>();
            } else {
                _pathObstructedAreas.clear();
            }
            if (_pathObstructedAreasResult == null) {
                _pathObstructedAreasResult = new ArrayList<MapArea.BlockingFootprintArea>();
            } else {
                _pathObstructedAreasResult.clear();
            }

            if (_pathObstructedIntersecting == null) {
                _pathObstructedIntersecting = new ArrayList<AreaIntersection>();
            } else {
                _pathObstructedIntersecting.clear();
            }

            // Only the sector's static blocking footprints are considered here. Props, players and
            // vehicles are ignored.
            _pathObstructedAreas.addAll(getMap().sectorData.metadataObjects.blockingFootprintAreas);

            // Elevation filtering runs before the nearest-intersection search, and only the
            // filtered list is passed on.
            filterBlockingAreasWithElevation(_pathObstructedAreas, _pathObstructedAreasResult, x1, y1, z1, x2, y2, z2);

            return getIntersectingAreaNearest(
                    _pathObstructedAreasResult.toArray(new MapArea[_pathObstructedAreasResult.size()]), x1, y1, z1, x2, y2, z2, width, height, includePoint, _pathObstructedIntersecting, _pathObstructedTemp) != null;
        }

        public boolean isPathObstructedCurrently(int x1, int y1, int z1, int x2, int y2, int z2, int width, int height, boolean includePoint, AbstractPlayer player) {
            if (_pathObstructedCurrentlyAreas == null) {
                _pathObstructedCurrentlyAreas = new ArrayList<MapArea.BlockingFootprintArea>();
            } else {
                _pathObstructedCurrentlyAreas.clear();
            }
            if (_pathObstructedCurrentlyAreasResult == null) {
                _pathObstructedCurrentlyAreasResult = new ArrayList<MapArea.BlockingFootprintArea>();
            } else {
                _pathObstructedCurrentlyAreasResult.clear();
            }
            if (_pathObstructedCurrentlyIntersecting == null) {
                _pathObstructedCurrentlyIntersecting = new ArrayList<AreaIntersection>();
            } else {
                _pathObstructedCurrentlyIntersecting.clear();
            }

            // Unlike isPathObstructed, this adds dynamic obstacles near the path on top of the
            // static blocking footprints.
            _pathObstructedCurrentlyAreas.addAll(getMap().sectorData.metadataObjects.blockingFootprintAreas);
            // Props, players and vehicles are collected only inside the box swept by the path,
            // widened by the mover's size. Example: x1 40, x2 10 and width 8 give x 10 and width
            // 38. The box reaches x 48, where the mover's far edge ends at the x1 end.
            _pathObstructedCurrentlyAreas.addAll(getContainingPropAreas(
                    Math.min(x1, x2),
                    Math.min(y1, y2),
                    width + Math.abs(x1 - x2),
                    height + Math.abs(y1 - y2),
                        false));

            _pathObstructedCurrentlyAreas.addAll(getContainingPlayerAreas(
                    Math.min(x1, x2),
                    Math.min(y1, y2),
                    width + Math.abs(x1 - x2),
                    height + Math.abs(y1 - y2), player, false));

            _pathObstructedCurrentlyAreas.addAll(getContainingVehicleBlockingAreas(
                    Math.min(x1, x2),
                    Math.min(y1, y2),
                    width + Math.abs(x1 - x2),
                    height + Math.abs(y1 - y2), false, null));

            _pathObstructedCurrentlyAreas.addAll(getContainingVehicleOutOfBoundsAreas(
                    Math.min(x1, x2),
                    Math.min(y1, y2),
                    width + Math.abs(x1 - x2),
                    height + Math.abs(y1 - y2), false));

            filterBlockingAreasWithElevation(_pathObstructedCurrentlyAreas, _pathObstructedCurrentlyAreasResult, x1, y1, z1, x2, y2, z2);

            return getIntersectingAreaNearest(
                    _pathObstructedCurrentlyAreasResult.toArray(new MapArea[_pathObstructedCurrentlyAreasResult.size()]), x1, y1, z1, x2, y2, z2, width, height, includePoint, _pathObstructedCurrentlyIntersecting, _pathObstructedCurrentlyTemp) != null;
        }

        static class ElevationAreaSectionNorthOfHorizontalSlopeHighEnd extends Rectangle {
            private static final long serialVersionUID = 1L;

            public ElevationAreaSectionNorthOfHorizontalSlopeHighEnd(Rectangle parallelsToOrientation) {
                // This adds no state; only the type marks the rectangle.
                super(parallelsToOrientation);
            }
        }

        /**
         * Looks at the current road section for the world rectangle and figures out where next to the curb the
         * vehicle can be parked, on the side given by the direction or, if the direction is null, the side nearest
         * to the rectangle's center.
         *
         * @return null if no parking position found
         */
        private PositionAndOrientation getVehicleParkingSpot(VehicleInstance vehicle, Rectangle worldArea, Orientation direction, int distanceFromCurb) {
            // When no direction is given, the vehicle's own orientation picks the road section.
            // The parking side is still chosen from the rectangle's center below.
            MapArea road = getVehiclesCurrentRoadSection(worldArea, direction == null ? vehicle.getOrientation() : direction);
            if (road == null) {
                return null; // road section not found
            }

            // the section has well defined width & height, so the road's direction follows from its shape
            boolean eastWest = road.getShapeHeight() > road.getShapeWidth();

            // determine which side of the road we'll be parking on
            Orientation parkingPositionOrientation;
            boolean northOrEast = false;
            if (eastWest) {
                // With no direction, the side follows the rectangle center compared with the road
                // center. Example: a road at x 100 with width 60 has its center at 130. A
                // rectangle centered at 140 parks NORTH, and one centered at 120 parks SOUTH.
                if ((direction == null && worldArea.getX() + worldArea.getWidth() / 2 > road.getShapeX() + road.getShapeWidth() / 2) ||
                    (direction != null && direction.isNorthward())) {
                    northOrEast = true;
                    parkingPositionOrientation = Orientation.NORTH;
                } else {
                    parkingPositionOrientation = Orientation.SOUTH;
                }
            } else {
                if ((direction == null && worldArea.getY() + worldArea.getHeight() / 2 > road.getShapeY() + road.getShapeHeight() / 2) ||
                        (direction != null && direction.isEastward())) {
                    northOrEast = true;
                    parkingPositionOrientation = Orientation.EAST;
                } else {
                    parkingPositionOrientation = Orientation.WEST;
                }
            }

            // The sprite for the parking orientation supplies the footprint used for curb
            // distances. The vehicle's current orientation is not used here.
            MapArea adjacentCarSprite = (MapArea) vehicle.getOrientationAreas().get(parkingPositionOrientation);

            int vehicleX = worldArea.getX() + worldArea.getWidth() / 2;
            int vehicleY = worldArea.getY() + worldArea.getHeight() / 2;
            int nearestPositionOnRoadTouchingCurb;
            int nearestAdjacentVehicleEdgeToParkingSpotThirdVar;
            if (eastWest) {
                if (northOrEast) {
                    nearestPositionOnRoadTouchingCurb = vehicleX + adjacentCarSprite.getShapeWidth() / 2;
                    nearestAdjacentVehicleEdgeToParkingSpotThirdVar = road.getShapeX() + road.getShapeWidth();
                } else {
                    nearestPositionOnRoadTouchingCurb = road.getShapeX();
                    nearestAdjacentVehicleEdgeToParkingSpotThirdVar = vehicleX - adjacentCarSprite.getShapeWidth() / 2;
                }
            } else {
                if (northOrEast) {
                    nearestPositionOnRoadTouchingCurb = vehicleY + adjacentCarSprite.getShapeHeight() / 2;
                    nearestAdjacentVehicleEdgeToParkingSpotThirdVar = road.getShapeY() + road.getShapeHeight();
                } else {
                    nearestPositionOnRoadTouchingCurb = road.getShapeY();
                    nearestAdjacentVehicleEdgeToParkingSpotThirdVar = vehicleY - adjacentCarSprite.getShapeHeight() / 2;
                }
            }

            // This is the gap between the vehicle edge and the curb across the road. Example:
            // center x 140, sprite width 20, road x 100 with width 60 gives |150 - 160| = 10.
            int distance = Math.abs(nearestPositionOnRoadTouchingCurb - nearestAdjacentVehicleEdgeToParkingSpotThirdVar);
            // Already within the requested distance: the current center is kept and only the
            // orientation changes. The spot is not checked for obstructions.
            if (distance < distanceFromCurb) {
                Logger2.log("Preferred parking position already close to curb");
                return new PositionAndOrientation(vehicleX, vehicleY, parkingPositionOrientation);
            }

            int parkingSpotAdjustedX;
            int parkingSpotAdjustedY;
            if (eastWest) {
                if (northOrEast) {
                    parkingSpotAdjustedX = road.getShapeX() + road.getShapeWidth() - adjacentCarSprite.getShapeWidth() / 2;
                } else {
                    parkingSpotAdjustedX = road.getShapeX() + adjacentCarSprite.getShapeWidth() / 2;
                }
                // Along the road the spot is pushed by twice the curb gap. A zero distanceFromCurb
                // always uses the north/east direction here.
                if (northOrEast || distanceFromCurb == 0) {
                    parkingSpotAdjustedY = vehicleY - (distance * 2);
                } else {
                    parkingSpotAdjustedY = vehicleY + (distance * 2);
                }
            } else {
                if (northOrEast || distanceFromCurb == 0) {
                    parkingSpotAdjustedX = vehicleX + (distance * 2);
                } else {
                    parkingSpotAdjustedX = vehicleX - (distance * 2);
                }
                if (northOrEast) {
                    parkingSpotAdjustedY = road.getShapeY() + road.getShapeHeight() - adjacentCarSprite.getShapeHeight() / 2;
                } else {
                    parkingSpotAdjustedY = road.getShapeY() + adjacentCarSprite.getShapeHeight() / 2;
                }
            }

            // With zero distance, only the cross axis is snapped to the curb. The original
            // along-road coordinate is tried first, before the shifted candidates below.
            if (distanceFromCurb == 0) {
                if (eastWest) {
                    vehicleX = parkingSpotAdjustedX;
                } else {
                    vehicleY = parkingSpotAdjustedY;
                }
                if (getVehicleParkingSpotCheckSpot(vehicle, parkingPositionOrientation, adjacentCarSprite, vehicleX, vehicleY, false)) {
                    return new PositionAndOrientation(new Position(vehicleX, vehicleY), parkingPositionOrientation);
                }
            }

            // Up to four candidates step half a vehicle width further along the road, starting at
            // offset 0. Example: width 40 gives offsets 0, 20, 40 and 60. The first candidate that
            // passes the check wins; null is returned when all fail.
            int offsetAmount = vehicle.getWidth() / 2;
            int offset;
            for (int i = 0; i < 4; i++) {
                int x, y;
                if (eastWest) {
                    if (northOrEast) {
                        offset = i * offsetAmount;
                        y = parkingSpotAdjustedY - offset;
                    } else {
                        offset = i * offsetAmount;
                        y = parkingSpotAdjustedY + offset;
                    }
                    x = parkingSpotAdjustedX;
                } else {
                    if (northOrEast) {
                        offset = i * offsetAmount;
                        x = parkingSpotAdjustedX - offset;
                    } else {
                        offset = i * offsetAmount;
                        x = parkingSpotAdjustedX + offset;
                    }
                    y = parkingSpotAdjustedY;
                }

                if (getVehicleParkingSpotCheckSpot(vehicle, parkingPositionOrientation, adjacentCarSprite, x, y, false)) {
                    return new PositionAndOrientation(new Position(x, y), parkingPositionOrientation);
                }
            }
            
            return null;
        }

        private List<VehicleInstance> getVehicles(int worldX, int worldY, int width, int height, boolean includeProjectedPositions) {
            if (_vehicles2 == null) {
                _vehicles2 = new ArrayList<VehicleInstance>();
            } else {
                _vehicles2.clear();
            }

            synchronized (getMap().sectorData.lockVehicles) {
                for (VehicleInstance vehicle : getMap().sectorData.vehicles) {
                    // A vehicle matches on its current rectangle or, when
                    // includeProjectedPositions is set, on its projected rectangle as well.
                    if (RectangleUtil.intersects(
                            vehicle.getX(),
                            vehicle.getY(),
                            vehicle.getWidth(),
                            vehicle.getHeight(),
                            worldX, worldY,
                            width, height) ||
                            // optionally also match the projected position
                            (includeProjectedPositions &&
                                vehicle.getProjectedPosition() != null &&
                                RectangleUtil.intersects(
                                        vehicle.getProjectedPosition().getX(),
                                        vehicle.getProjectedPosition().getY(),
                                        vehicle.getProjectedPosition().getWidth(),
                                        vehicle.getProjectedPosition().getHeight(),
                                        worldX, worldY,
                                        width, height))) {
                        _vehicles2.add(vehicle);
                    }
                }
            }
            return _vehicles2;
        }

        public abstract List<ClippingArea> getClippingAreas(Rectangle bounds, boolean firstMatchOnly);

        public abstract List<Powerline> getPowerlines(Rectangle bounds);

        public abstract List<PropInstance> getProps(Rectangle bounds, boolean firstMatchOnly, boolean interior);

        public abstract List<MapArea> getRoadAreas(Shape search);

        public abstract List<MapArea> getSidewalkAreas(Shape search);

        public List<MapArea.ElevationArea> getElevationAreas(int x, int y, int width, int height) {
            if (_elevationAreas == null) {
                _elevationAreas = new ArrayList<MapArea.ElevationArea>();
            } else {
                _elevationAreas.clear();
            }

            // A sector without elevation data yields an empty list, and null entries are skipped.
            if (getMap().getSectorData().metadataObjects.elevationAreas == null) {
                return _elevationAreas;
            }
            for (int i = 0; i < getMap().getSectorData().metadataObjects.elevationAreas.size(); i++) {
                MapArea.ElevationArea area = getMap().getSectorData().metadataObjects.elevationAreas.get(i);
                if (area != null &&
                    area.getShape().intersects(x, y, width, height)) {
                    _elevationAreas.add(area);
                }
            }
            return _elevationAreas;
        }

        public abstract List<CoverAreaInstance> getCoverAreas(Rectangle source, boolean firstTouchingOnly);

        /**
         * Sources are checked in a fixed order: map areas, then player areas unless
         * includeHiddenShopAreas is set, then vehicle out-of-bounds areas, then prop areas. With
         * stopAfterFirstResult the first non-empty source returns, so the list holds hits from at
         * most one source. Results are appended to the given list, which the caller must clear
         * beforehand.
         */
        private List<MapArea> getContainingOutOfBoundsAreas(int x, int y, int width, int height, boolean includeHiddenShopAreas, AbstractPlayer player, VehicleInstance vehicle, boolean stopAfterFirstResult, List<MapArea> result) {
            for (MapArea outOfBoundsArea : getMap().getAreas()) {
                if (outOfBoundsArea.getShape().intersects(x, y, width, height)) {
                    result.add(outOfBoundsArea);
                    if (stopAfterFirstResult) {
                        return result;
                    }
                }
            }

            if (!includeHiddenShopAreas) {
                List<MapArea.BlockingFootprintArea> hiddenShopAreas = getContainingPlayerAreas(x, y, width, height, player, stopAfterFirstResult);
                result.addAll(hiddenShopAreas);
                if (stopAfterFirstResult && !hiddenShopAreas.isEmpty()) {
                    return result;
                }
            }

            List<VehicleInstance.OutOfBoundsAreaVehicle> offroadingAreas = getContainingVehicleOutOfBoundsAreas(x, y, width, height, stopAfterFirstResult);
            // The tested vehicle's own areas are removed before the emptiness check, so a vehicle
            // never counts as out of bounds because of itself. The comparison uses equals, so the
            // areas of every equal vehicle are dropped.
            if (vehicle != null) {
                for (Iterator<VehicleInstance.OutOfBoundsAreaVehicle> it = offroadingAreas.iterator(); it.hasNext();) {
                    VehicleInstance.OutOfBoundsAreaVehicle oaaV = it.next();
                    if (oaaV.getVehicle().equals(vehicle)) {
                        it.remove();
                    }
                }
            }
            result.addAll(offroadingAreas);
            if (stopAfterFirstResult && !offroadingAreas.isEmpty()) {
                return result;
            }

            List<MapArea.BlockingFootprintArea> footprintAreas = getContainingPropAreas(x, y, width, height, stopAfterFirstResult);
            result.addAll(footprintAreas);
            if (stopAfterFirstResult && !footprintAreas.isEmpty()) {
            }

            return result;
        }

        public List<DealerSpotInstance> getDrugSpots(Shape bounds) {
            if (_drugspotsArea == null) {
                _drugspotsArea = new ArrayList<DealerSpotInstance>();
            } else {
                _drugspotsArea.clear();
            }
            return getDrugSpots(null, bounds, _drugspotsArea);
        }

        private List<DealerSpotInstance> getDrugSpots(Route location, Shape bounds, List<DealerSpotInstance> list) {
            for (DealerSpotInstance dealerSpot : getMap().sectorData.dealerSpots) {
                // The public overload always passes a null location, so only the bounds filter
                // applies there. A null bounds keeps every dealer spot. The bounds test uses only
                // the spot's position point, not its extent.
                if (location != null && !dealerSpot.getRoutes().contains(location)) {
                    continue;
                }
                if (bounds != null && !bounds.contains(dealerSpot.getPosition().getX(), dealerSpot.getPosition().getY())) {
                    continue;
                }
                list.add(dealerSpot);
            }
            return list;
        }

        public VehicleInstance getVehicle(int worldX, int worldY, int width, int height, boolean checkBatteryChargingArea) {
            synchronized (getMap().sectorData.lockVehicles) {
                for (VehicleInstance vehicle : getMap().sectorData.vehicles) {
                    // With checkBatteryChargingArea, the vehicle rectangle is moved up by its
                    // elevation before the test. The first match in list order is returned, or
                    // null if none matches.
                    if (RectangleUtil.intersects(
                        vehicle.getX(),
                        vehicle.getY() + (checkBatteryChargingArea ? -vehicle.getElevation() : 0),
                        vehicle.getWidth(),
                        vehicle.getHeight(),
                        worldX,
                            worldY,
                            width,
                            height)) {
                        return vehicle;
                    }
                }
                return null;
            }

        }

        public VehicleInstance getVehicle(int worldX, int worldY, boolean checkBatteryChargingArea) {
            // A 1x1 rectangle turns the area test into a point test.
            return getVehicle(worldX, worldY, 1, 1, checkBatteryChargingArea);
        }

        public List<VehicleInstance> getVehicles() {
            if (_vehicles == null) {
                _vehicles = new ArrayList<VehicleInstance>();
            } else {
                _vehicles.clear();
            }

            synchronized (getMap().sectorData.lockVehicles) {
                // The vehicles are copied under the lock so the caller can iterate without holding
                // it, but only until the next call clears this list.
                _vehicles.addAll(getMap().sectorData.vehicles);
            }

            return _vehicles;
        }
    }
}
