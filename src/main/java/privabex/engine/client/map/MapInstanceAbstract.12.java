package privabex.engine.client.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapArea.BlockingFootprintArea;
import privabex.engine.client.domain.map.MapArea.ElevationArea;
import privabex.engine.client.domain.map.MapArea.HasElevationHeight;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.PropInstance;

public abstract class MapInstanceAbstract{
	
	/**
	 * Result of a trajectory test: the area hit, the point of contact, and the elevation there.
	 */
	public static class AreaIntersection{
		public Position intersection;
		public Integer elevation;
		public MapArea area;
		public AreaIntersection(final MapArea area, final Position intersection, final Integer elevation){
			this.area = area;
			this.intersection = intersection;
			this.elevation = elevation;
		}
	}
	
	/**
	 * Holds scratch lists and rectangles reused across queries to avoid allocation. Returned lists
	 * stay valid only until the next call of the same method.
	 */
	public abstract static class MapQueryAbstract{
		
		List<MapArea.BlockingFootprintArea> _containingVehicleBlockingAreas;
		List<MapArea.BlockingFootprintArea> _containingPlayerAreas;
		List<MapArea.BlockingFootprintArea> _containingPropAreas;
		List<MapArea.BlockingFootprintArea> _blockingAreas;
		RectangleMutable _blockingTemp = new RectangleMutable();
		List<AreaIntersection> _blockingIntersecting;
		List<MapArea.BlockingFootprintArea> _blockingAreasResult;
		
		Position _getAreaIntersectionResult = new Position(0, 0);
		RectangleMutable temp2 = new RectangleMutable();
		List<MapArea.ElevationArea> _getAreaIntersectionAreas = new ArrayList<>();
		private RectangleMutable _rectangleContainingPlayerAreas = new RectangleMutable();
		/**
		 * Returns where a trajectory from the start point and elevation to the end point and
		 * elevation meets the area, with the elevation there, or null if it does not. Flat areas
		 * only count edge crossings. Areas with a height are also tested against their vertical
		 * span.
		 */
		private AreaIntersection getAreaIntersection(final MapArea[] allAreas, final MapArea area, final int fromX, final int fromY, final int fromElevationAtStart, final int toX, final int toY, final int toElevationAtEnd, final int objectWidth, final int objectHeight, final boolean isVehicle, final RectangleMutable rectangle1){
			final Position intersection = getIntersection(fromX, fromY, toX, toY, objectWidth, objectHeight, area, this.temp2);
			// No edge crossing and neither end inside means the trajectory misses the area
			// entirely.
			if (intersection == null && !area.getShape().contains(fromX, fromY) && !area.getShape().contains(toX, toY)){
				return null;
			}
			else{
				final boolean isElevationHeight = area instanceof HasElevationHeight;
				if (!isElevationHeight){
					if (intersection != null){
						final int elevationAtIntersection = getElevationAtTrajectoryPoint(fromX, fromY, fromElevationAtStart, toX, toY, toElevationAtEnd, intersection);
						return (new AreaIntersection(area, intersection, elevationAtIntersection));
					}
					else{
						return null;
					}
				}
				else{
					final ElevationArea slopingAreaToIgnore;
					// A footprint whose elevation area slopes down has a top that varies with
					// position, so its top is read off the slope at the point in question.
					if (area instanceof BlockingFootprintArea && ((BlockingFootprintArea)area).isElevationArea() != null && ((BlockingFootprintArea)area).isElevationArea().getSlopeDownTo() != null){
						slopingAreaToIgnore = ((BlockingFootprintArea)area).isElevationArea();
					}
					else{
						slopingAreaToIgnore = null;
					}
					if (!area.getShape().contains(fromX, fromY) && intersection != null){
						final int areaElevationTop;
						if (slopingAreaToIgnore != null){
							areaElevationTop = slopingAreaToIgnore.getElevationAbsoluteForPointOnSlope(intersection.getX(), intersection.getY());
						}
						else{
							areaElevationTop = ((HasElevationHeight)area).getElevationHeight() + area.getElevation();
						}
						final int elevationAtIntersection = getElevationAtTrajectoryPoint(fromX, fromY, fromElevationAtStart, toX, toY, toElevationAtEnd, intersection);
						// The top is exclusive, so an object exactly at the top height is not
						// blocked and can walk over the area.
						if ((elevationAtIntersection >= area.getElevation() && elevationAtIntersection < areaElevationTop)){
							final HasElevationHeight heightArea = ((HasElevationHeight)area);
							// The crossing counts only if the elevation area found in a 2x2 box
							// around the edge point is this area's own one. An area without an
							// elevation area always counts.
							if (heightArea.isElevationArea() == null || heightArea.isElevationArea().equals(MapMetadata.getElevationAreaForPosition(getAreaIntersectionPopulateList(allAreas), intersection.getX() - 1, intersection.getY() - 1, 2, 2))){
								return (new AreaIntersection(area, intersection, elevationAtIntersection));
							}
						}
						if (slopingAreaToIgnore == null){
							// If a non-sloping area is passed over while rising or under while
							// falling from outside, it is not hit at all.
							final boolean areaHit = elevationAtIntersection >= areaElevationTop && fromElevationAtStart < toElevationAtEnd || elevationAtIntersection < area.getElevation() && fromElevationAtStart > toElevationAtEnd;
							if (areaHit && !area.getShape().contains(fromX, fromY)){
								return null;
							}
						}
					}
					// The point where the object ends up inside the area: the destination if it
					// lies inside, otherwise the crossing nearest the destination, found by
					// tracing backwards.
					Position objectEnd;
					if (area.getShape().contains(toX, toY)){
						objectEnd = new Position(toX, toY);
					}
					else{
						objectEnd = getIntersection(toX, toY, fromX, fromY, objectWidth, objectHeight, area, rectangle1);
						if (objectEnd == null){
							PrivabexEngineCoreLoader.logException(new RuntimeException("Did not find trajectory end within area, from=" + fromX + "/" + fromY + ", to=" + toX + "/" + toY + ", area=[" + area + "] (w/h = " + objectWidth + "/" + objectHeight + "), logging stacktrace and trying again with synchronization"));
							// Falls back to the destination so that the elevation checks below
							// still have a point.
							objectEnd = new Position(toX, toY);
						}
					}
					
					final int areaElevationTop;
					if (slopingAreaToIgnore != null){
						areaElevationTop = slopingAreaToIgnore.getElevationAbsoluteForPointOnSlope(objectEnd.getX(), objectEnd.getY());
					}
					else{
						areaElevationTop = ((HasElevationHeight)area).getElevationHeight() + area.getElevation();
					}
					
					final int elevationAtIntersection = getElevationAtTrajectoryPoint(fromX, fromY, fromElevationAtStart, toX, toY, toElevationAtEnd, objectEnd);
					
					// isElevationHeight is always true in this branch, so a level trajectory only
					// reaches the vertical test for a sloping area.
					if (fromElevationAtStart != toElevationAtEnd && isElevationHeight || slopingAreaToIgnore != null){
						final boolean goingDown;
						if (slopingAreaToIgnore == null){
							// Falling from at or above the top to below it by the exit point means
							// the object drops onto or into the area from above.
							goingDown = fromElevationAtStart > toElevationAtEnd && fromElevationAtStart >= areaElevationTop && elevationAtIntersection < areaElevationTop;
						}
						else{
							goingDown = elevationAtIntersection < areaElevationTop;
						}
						
						// Rising from below the base to above it at the exit point means the area
						// is entered from underneath.
						final boolean goingUp = fromElevationAtStart < toElevationAtEnd && fromElevationAtStart < area.getElevation() && elevationAtIntersection > area.getElevation();
						if (goingUp || goingDown){
							if (slopingAreaToIgnore != null && !goingUp){
								// Intersect the trajectory with the slope along its axis, then interpolate the other coordinate along the trajectory
								if (slopingAreaToIgnore.getSlopeDirectionHighToLow().equals(Orientation.EAST) || slopingAreaToIgnore.getSlopeDirectionHighToLow().equals(Orientation.WEST)){
									final int fromX1 = area.getShapeX();
									final int fromElevation = slopingAreaToIgnore.getElevationAbsolute();
									final int toX1 = area.getShapeX() + area.getShapeWidth();
									final int toElevation = slopingAreaToIgnore.getSlopeDownTo().getElevationAbsolute();
									
									final int fromElevationUsed;
									final int toElevationUsed;
									// WEST means high at the east edge, so the elevations are
									// swapped to keep fromX1, the west edge, paired with the lower
									// end.
									if (slopingAreaToIgnore.getSlopeDirectionHighToLow().equals(Orientation.WEST)){
										fromElevationUsed = toElevation;
										toElevationUsed = fromElevation;
									}
									else{
										fromElevationUsed = fromElevation;
										toElevationUsed = toElevation;
									}
									// Works in a 2D plane of (axis coordinate, elevation): the
									// slope surface runs edge to edge, and the trajectory runs
									// from start to the exit point. The result's X is the axis
									// coordinate and its Y is the elevation.
									GeometryUtil.computeSlopeIntersection(fromX1, fromElevationUsed, toX1, toElevationUsed, fromX, fromElevationAtStart, toX, elevationAtIntersection, this._getAreaIntersectionResult);
									final int resultElevation = this._getAreaIntersectionResult.getY();
									final int resultX = this._getAreaIntersectionResult.getX();
									// Pairs the axis hit with the other coordinate by the
									// trajectory's slope dy/dx. For example, from (0,0) to (10,5)
									// with resultX 4, howFarAlong is 0.5 and resultY is round(4 *
									// 0.5) + 0 = 2.
									final float howFarAlong = ((float)toY - fromY) / (toX - fromX);
									final int resultY = Math.round((resultX - fromX) * howFarAlong) + fromY;
									return (new AreaIntersection(area, new Position(resultX, resultY), resultElevation));
								}
								else if (slopingAreaToIgnore.getSlopeDirectionHighToLow().equals(Orientation.SOUTH) || slopingAreaToIgnore.getSlopeDirectionHighToLow().equals(Orientation.NORTH)){
									final int fromX1 = area.getShapeY();
									final int fromElevation = slopingAreaToIgnore.getElevationAbsolute();
									final int toX1 = area.getShapeY() + area.getShapeHeight();
									final int toElevation = slopingAreaToIgnore.getSlopeDownTo().getElevationAbsolute();
									
									final int fromElevationUsed;
									final int toElevationUsed;
									if (slopingAreaToIgnore.getSlopeDirectionHighToLow().equals(Orientation.NORTH)){
										fromElevationUsed = toElevation;
										toElevationUsed = fromElevation;
									}
									else{
										fromElevationUsed = fromElevation;
										toElevationUsed = toElevation;
									}
									// Same as the east/west case with Y as the slope axis; the
									// returned Position's X therefore holds a Y coordinate.
									GeometryUtil.computeSlopeIntersection(fromX1, fromElevationUsed, toX1, toElevationUsed, fromY, fromElevationAtStart, toY, elevationAtIntersection, this._getAreaIntersectionResult);
									final int resultElevation = this._getAreaIntersectionResult.getY();
									final int resultY = this._getAreaIntersectionResult.getX();
									final float howFarAlong = ((float)toX - fromX) / (toY - fromY);
									final int resultX = Math.round((resultY - fromY) * howFarAlong) + fromX;
									return (new AreaIntersection(area, new Position(resultX, resultY), resultElevation));
								}
								else{
									throw new UnsupportedOperationException("TODO slope orientation " + slopingAreaToIgnore.getSlopeDirectionHighToLow());
								}
							}
							// The plane crossed is the base when rising and the top when falling.
							final int ceiling;
							if (fromElevationAtStart <= toElevationAtEnd){
								ceiling = area.getElevation();
							}
							else{
								ceiling = areaElevationTop;
							}
							// Fraction of the elevation change at which the ceiling is reached.
							// For example, 0 to 20 with ceiling 5 gives 0.25 of the ground
							// distance. The divisor is never zero here, because goingUp needs
							// rising and the non-slope goingDown needs falling.
							final float howFarUp = ((float)ceiling - fromElevationAtStart) / (toElevationAtEnd - fromElevationAtStart);
							final float distance = howFarUp * GeometryUtil.distanceBetween(fromX, fromY, toX, toY);
							final Position intersect = new Position(0, 0);
							final float angle = GeometryUtil.angleBetween(toX, toY, fromX, fromY);
							GeometryUtil.projectPoint(fromX, fromY, angle, distance, intersect);
							final HasElevationHeight heightArea = ((HasElevationHeight)area);
							if (heightArea.isElevationArea() != null && heightArea.isElevationArea().equals(MapMetadata.getElevationAreaForPosition(getAreaIntersectionPopulateList(allAreas), intersect.getX(), intersect.getY()))){
								return (new AreaIntersection(area, intersect, ceiling));
							}
							else{
								return (null);
							}
						}
					}
					final ElevationArea elevationArea = ((HasElevationHeight)area).isElevationArea();
					// Handles an area stacked above the base that the trajectory leaves. The
					// blocking is judged against the elevation area underneath the exit point.
					if (intersection != null && elevationArea != null && elevationArea.getStackNumberFromBase() != 0 && !area.getShape().contains(toX, toY) && elevationArea.getSlopeFrom() == null){
						// This is the shared scratch list, refilled on every call, so removing an
						// element affects only this call.
						final List<ElevationArea> shapes = getAreaIntersectionPopulateList(allAreas);
						shapes.remove(elevationArea);
						final ElevationArea intersectingElevationArea = MapMetadata.getElevationAreaForPosition(shapes, objectEnd.getX(), objectEnd.getY());
						if (intersectingElevationArea == null){
							throw new RuntimeException("No surrounding elevation area found for area [" + area + "] at intersection [" + objectEnd + "]");
						}
						else if (intersectingElevationArea.equals(area)){
							throw new RuntimeException("Intersection was not at edge for area [" + area + "] at intersection [" + intersection + "]");
						}
						else{
							// Leaving onto the top of a slope is never blocked.
							if (intersectingElevationArea.getSlopeDownTo() != null){
								return (null);
							}
							else{
								final BlockingFootprintArea footprintAreaForAreaThatStartedIn = intersectingElevationArea.getBlockingFootprintArea();
								// Blocked only if the elevation at the exit lies in the
								// surrounding area's footprint span, with the base inclusive and
								// the top exclusive.
								if (elevationAtIntersection < footprintAreaForAreaThatStartedIn.getElevation() + footprintAreaForAreaThatStartedIn.getElevationHeight() && elevationAtIntersection >= footprintAreaForAreaThatStartedIn.getElevation()){
									return (new AreaIntersection(area, new Position(objectEnd.getX(), objectEnd.getY()), elevationAtIntersection));
								}
								else{
									return (null);
								}
							}
						}
					}
					else{
						return (null);
					}
				}
			}
		}
		
		/**
		 * Returns the same list object every time. Each call clears it and overwrites the previous
		 * result.
		 */
		private List<MapArea.ElevationArea> getAreaIntersectionPopulateList(final MapArea[] allAreas){
			this._getAreaIntersectionAreas.clear();
			for (int a = 0; a < allAreas.length; a++){
				if (allAreas[a] instanceof HasElevationHeight){
					final HasElevationHeight area = (HasElevationHeight)allAreas[a];
					if (area.isElevationArea() != null){
						this._getAreaIntersectionAreas.add(area.isElevationArea());
					}
				}
			}
			return this._getAreaIntersectionAreas;
		}

		/**
		 * Finds the nearest blocking area along the trajectory. Non-vehicles are checked against
		 * the static map footprints plus vehicles. Vehicles are checked against the static
		 * footprints only.
		 */
		private AreaIntersection getBlockingArea(final int fromX, final int fromY, final int fromElevationAtStart, final int toX, final int toY, final int toElevationAtEnd, final VehicleInstance[] ignoreVehicles, final boolean isVehicle, final int objectWidth, final int objectHeight){
			if (this._blockingIntersecting == null){
				this._blockingIntersecting = new ArrayList<>();
			}
			if (this._blockingAreasResult == null){
				this._blockingAreasResult = new ArrayList<>();
			}
			if (this._blockingAreas == null){
				this._blockingAreas = new ArrayList<>();
			}
			final MapArea.BlockingFootprintArea[] array;
			final List<MapArea.BlockingFootprintArea> allAreas = this._blockingAreas;
			synchronized (allAreas){
				this._blockingIntersecting.clear();
				this._blockingAreas.clear();
				this._blockingAreasResult.clear();
				this._blockingAreas.addAll(getMap().sectorData.metadataObjects.blockingFootprintAreas);
				if (!isVehicle){
					// This is the bounding box of the trajectory. Width or height is zero for a
					// move along one axis.
					final int x = Math.min(fromX, toX);
					final int y = Math.min(fromY, toY);
					final int width = Math.abs(fromX - toX);
					final int height = Math.abs(fromY - toY);
					final List<MapArea.BlockingFootprintArea> containingVehicles = getContainingVehicleBlockingAreas(x, y, width, height, false, ignoreVehicles);
					this._blockingAreas.addAll(containingVehicles);
				}
				filterBlockingAreasWithElevation(this._blockingAreas, this._blockingAreasResult, fromX, fromY, fromElevationAtStart, toX, toY, toElevationAtEnd);
				// Snapshots the filtered areas inside the lock, so the nearest-hit search below
				// runs on the copy without holding it.
				array = this._blockingAreasResult.toArray(new MapArea.BlockingFootprintArea[this._blockingAreasResult.size()]);
			}
			return (getIntersectingAreaNearest(array, fromX, fromY, fromElevationAtStart, toX, toY, toElevationAtEnd, objectWidth, objectHeight, false, this._blockingIntersecting, this._blockingTemp));
		}

		/**
		 * Collects the footprints of living players overlapping the rectangle, skipping
		 * ignorePlayer. With returnFirstFound set, it stops at the first hit in the order AIs,
		 * remote players, then the human player.
		 */
		private List<BlockingFootprintArea> getContainingPlayerAreas(final int x, final int y, final int width, final int height, final AbstractPlayer ignorePlayer, final boolean returnFirstFound){
			if (this._containingPlayerAreas == null){
				this._containingPlayerAreas = new ArrayList<>();
			}
			else{
				this._containingPlayerAreas.clear();
			}
			for (final AI ai : getMap().getAis()){
				if (!ai.equals(ignorePlayer) && !ai.isDead()){
					final Rectangle footprint = ai.getPositionRectangleFootprint();
					this._rectangleContainingPlayerAreas.set(x, y, width, height);
					if (footprint.intersectsWith(this._rectangleContainingPlayerAreas)){
						this._containingPlayerAreas.add(new MapAreaWithPlayer(ai.getX() + ai.getFootprint().getX(), ai.getY() + ai.getFootprint().getY(), ai.getFootprint().getWidth(), ai.getFootprint().getHeight(), ai));
						if (returnFirstFound){
							return (this._containingPlayerAreas);
						}
					}
				}
			}
			for (final RemotePlayerAbstract player : getMap().getRemotePlayers().values()){
				if (!player.equals(ignorePlayer) && !player.isDead()){
					final Rectangle footprint = player.getPositionRectangleFootprint();
					this._rectangleContainingPlayerAreas.set(x, y, width, height);
					if (footprint.intersectsWith(this._rectangleContainingPlayerAreas)){
						this._containingPlayerAreas.add(new MapAreaWithPlayer(player.getX() + player.getFootprint().getX(), player.getY() + player.getFootprint().getY(), player.getFootprint().getWidth(), player.getFootprint().getHeight(), player));
						if (returnFirstFound){
							return (this._containingPlayerAreas);
						}
					}
				}
			}
			// Any HumanPlayer passed as ignorePlayer excludes the map's human player.
			if (!(ignorePlayer instanceof HumanPlayer) && getMap().humanPlayer != null && !getMap().humanPlayer.isDead()){
				final Rectangle footprint = getMap().humanPlayer.getPositionRectangleFootprint();
				this._rectangleContainingPlayerAreas.set(x, y, width, height);
				if (footprint.intersectsWith(this._rectangleContainingPlayerAreas)){
					this._containingPlayerAreas.add(new MapAreaWithPlayer(footprint.getX(), footprint.getY(), footprint.getWidth(), footprint.getHeight(), getMap().humanPlayer));
				}
			}
			return (this._containingPlayerAreas);
		}

		private List<BlockingFootprintArea> getContainingPropAreas(final int x, final int y, final int width, final int height, final boolean returnFirstFound){
			if (this._containingPropAreas == null){
				this._containingPropAreas = new ArrayList<>();
			}
			else{
				this._containingPropAreas.clear();
			}
			for (final PropInstance prop : getProps(null, false, false)){
				if (RectangleUtil.rectanglesOverlap(prop.getX() + prop.getFootprint().getX(), prop.getY() + prop.getFootprint().getY(), prop.getFootprint().getWidth(), prop.getFootprint().getHeight(), x, y, width, height)){
					// The prop's elevation is the gap between its plain Y and its elevated Y.
					this._containingPropAreas.add(new BlockingFootprintArea(new Rectangle(prop.getX() + prop.getFootprint().getX(), prop.getY() + prop.getFootprint().getY(), prop.getFootprint().getWidth(), prop.getFootprint().getHeight()), prop.getY() - prop.getYWithElevation()));
					if (returnFirstFound){
						return (this._containingPropAreas);
					}
				}
			}
			return (this._containingPropAreas);
		}

		private List<BlockingFootprintArea> getContainingVehicleBlockingAreas(final int x, final int y, final int width, final int height, final boolean returnFirstFound, final VehicleInstance[] ignoreVehicles){
			if (this._containingVehicleBlockingAreas == null){
				this._containingVehicleBlockingAreas = new ArrayList<>();
			}
			else{
				this._containingVehicleBlockingAreas.clear();
			}
			final Object lockVehicles = getMap().sectorData.lockVehicles;
			// The vehicle list is only walked while holding lockVehicles.
			synchronized (lockVehicles){
				for (final VehicleInstance vehicle : getMap().sectorData.vehicles){
					// A cheap bounding-box test comes first; the exact footprint shape for the
					// vehicle's current key is tested next.
					if (!contains(ignoreVehicles, vehicle) && RectangleUtil.rectanglesOverlap(vehicle.getX(), vehicle.getY(), vehicle.getWidth(), vehicle.getHeight(), x, y, width, height)){
						final MapArea.BlockingFootprintArea footprintArea = (MapArea.BlockingFootprintArea)vehicle.getAreasByKey().get(vehicle.getCurrentKey());
						if (footprintArea.getShape().intersects(x, y, width, height)){
							this._containingVehicleBlockingAreas.add(footprintArea);
							if (returnFirstFound){
								return (this._containingVehicleBlockingAreas);
							}
						}
					}
				}
			}
			return (this._containingVehicleBlockingAreas);
		}
	}

	/**
	 * A blocking footprint that also records which player it came from. Its elevation is the
	 * player's elevation at construction.
	 */
	public static class MapAreaWithPlayer extends MapArea.BlockingFootprintArea implements Serializable{

		private static final long serialVersionUID = 1L;
		private AbstractPlayer player;

		public MapAreaWithPlayer(final int x, final int y, final int width, final int height, final AbstractPlayer player){
			super(new Rectangle(x, y, width, height), player.getElevation());
			this.player = player;
		}

	}
	
}
