package privabex.engine.client.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.LineUtil;
import privabex.engine.client.domain.geometry.OrthogonalPolygon;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.PropInstance;
import privabex.engine.client.util.Callable;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.clipper.Path;
import privabex.engine.client.util.clipper.Paths;

public abstract class MapInstanceAbstract {
	public static class AreaIntersection{
		public AreaIntersection(MapArea area, Position intersection, Integer elevation) {
			this.area = area;
			this.intersection = intersection;
			this.elevation = elevation;
		}
		public MapArea area;
		public Position intersection;
		public Integer elevation;
	}

/**
 * Each query method clears and refills its own field and returns it. A returned list is only valid
 * until the next call of the same method.
 */
public abstract static class MapQueryAbstract{
	List<AreaIntersection> _intersectingAreas3;
	private List<Rectangle> _overlapping;
	List<MapArea.DamagableArea> _intersectingRicochetAreas;
	private List<ElevationAreaAndShape> _elevationAreasIntersectingSlopes;
	RectangleMutable _ricochetTemp = new RectangleMutable();
	List<AbstractPlayer> _charactersInViewport;
	List<MapArea> _containingOutOfBoundsAreas;
	List<VehicleInstance.OutOfBoundsAreaVehicle> _containingVehicleOutOfBoundsAreas;
	public static class ElevationAreaAndShape{
		public ElevationAreaAndShape(MapArea.ElevationArea elevationArea, Rectangle shape) {
			this.elevationArea = elevationArea;
			this.shape = shape;
		}
		public MapArea.ElevationArea elevationArea;
		public Rectangle shape;
	}
	/**
	 * The sections of elevation areas north of horizontal slopes "high" end (first render section)
	 */
	static class ElevationAreaSectionNorthOfHorizontalSlopeHighEnd extends Rectangle{
		public ElevationAreaSectionNorthOfHorizontalSlopeHighEnd(Rectangle rect) {
			super(rect);
		}
		private static final long serialVersionUID = 1L;
	}
	/**
	 * Holds the vehicle lock while scanning. The vehicle's bounds are tested first, then only the
	 * shape of its current out-of-bounds area.
	 */
	private List<VehicleInstance.OutOfBoundsAreaVehicle> getContainingVehicleOutOfBoundsAreas(int x, int y, int width, int height, boolean firstOnly){
		if(_containingVehicleOutOfBoundsAreas == null){
			_containingVehicleOutOfBoundsAreas = new ArrayList<VehicleInstance.OutOfBoundsAreaVehicle>();
		}
		else{
			_containingVehicleOutOfBoundsAreas.clear();
		}
		synchronized (getMap().sectorData.lockVehicles) {
			for(VehicleInstance vehicle: getMap().sectorData.vehicles){
				if(RectangleUtil.overlaps(vehicle.getX(), vehicle.getY(), vehicle.getWidth(), vehicle.getHeight(), x, y, width, height)){
					MapArea currentAreaRoad = vehicle.getOutOfBoundsAreas().get(vehicle.getCurrentAreaKey());
					if(currentAreaRoad.getShape().intersects(x, y, width, height)){
						_containingVehicleOutOfBoundsAreas.add((VehicleInstance.OutOfBoundsAreaVehicle) currentAreaRoad);
						if(firstOnly){
							break;
						}
					}
				}
			}
		}
		return _containingVehicleOutOfBoundsAreas;
	}
	/**
	 * Linear elevation along the trajectory. For example, start (0,0) at 0, end (100,0) at 50, and
	 * a position at (40,0) give a factor of 0.4 and an elevation of 20.
	 */
	private static int getElevationAtTrajectoryPoint(int startX, int startY, int startElevation, int endX, int endY, int endElevation, Position position){	
		float x = startX;
		float y = startY;
		float distXY = GeometryUtil.getDistance(x, y, endX, endY);
		float distXYGrid = (float) GeometryUtil.getDistanceToPosition(position, x, y);
		float factor = distXYGrid / distXY;
		return (startElevation + Math.round(factor * (endElevation - startElevation)));
	}

	/**
	 * Appends to result without clearing it. A cheap bounding-box test, widened by the gun size,
	 * comes before the exact intersection.
	 */
	private List<AreaIntersection> getIntersectingAreas(MapArea[] areas, int startX, int startY, int startElevation, int endX, int endY, int endElevation, int machineGunWidth, int machineGunHeight, boolean proximityMode, boolean areaPropHeightMode, boolean nearestOnly, List<AreaIntersection> result, RectangleMutable ric1){
		AreaIntersection resultPrevious = null;
		int shortestDistance = Integer.MAX_VALUE;
		for(int i = 0; i < areas.length; i++){
			MapArea area = areas[i];
			AreaIntersection intersection = null;
			if(area.getShape().intersects(Math.min(startX, endX), Math.min(startY, endY), Math.abs(startX - endX) + machineGunWidth, Math.abs(startY - endY) + machineGunHeight)){
				intersection = getAreaIntersection(areas, area, startX, startY, startElevation, endX, endY, endElevation, machineGunWidth, machineGunHeight, proximityMode, ric1);
				if(intersection != null){
					if(nearestOnly){
						int distance = GeometryUtil.getDistance(startX, startY, intersection.intersection.getX(), intersection.intersection.getY());
						// Strictly less, so on equal 2D distance the earlier area in the array
						// wins.
						if(distance < shortestDistance){
							shortestDistance = distance;
							resultPrevious = intersection;
						}
					}
					else{
						result.add(intersection);
					}
					// This returns the first hit in array order, not the nearest.
					if(areaPropHeightMode){ // stop at the first intersection found
						return result;
					}
				}
			}
		}
		if(nearestOnly && resultPrevious != null){
			result.add(resultPrevious); // just keep the nearest one on result
		}
		return result;
	}
	

	/**
	 * Index 0 is the nearest only if intersections was empty on entry.
	 */
	private AreaIntersection getIntersectingAreaNearest(MapArea[] areas, int startX, int startY, int startElevation, int endX, int endY, int endElevation, int machineGunWidth, int machineGunHeight, boolean proximityMode, List<AreaIntersection> intersections, RectangleMutable ric1){
		getIntersectingAreas(areas, startX, startY, startElevation, endX, endY, endElevation, machineGunWidth, machineGunHeight, proximityMode, false, true, intersections, ric1);
		if(!intersections.isEmpty()){
			return intersections.get(0);
		}
		return null;
	}

	private List<AreaIntersection> getIntersectingRicochetAreas(int startX, int startY, int startElevation, int endX, int endY, int endElevation, boolean damagableAreasRemoved, boolean propsRemoved){
		if(_intersectingAreas3 == null){
			_intersectingAreas3 = new ArrayList<AreaIntersection>();
		}
		else{
			_intersectingAreas3.clear();
		}
		if(_intersectingRicochetAreas == null){
			_intersectingRicochetAreas = new ArrayList<MapArea.DamagableArea>();
		}
		else{
			_intersectingRicochetAreas.clear();
		}		
		// An empty array lets the prop and vehicle steps just append.
		MapArea.DamagableArea[] areas = new MapArea.DamagableArea[]{};
		if(!damagableAreasRemoved){
			// prepare pool of areas to search
			areas = getMap().getDamagableAreas().toArray(new MapArea.DamagableArea[getMap().getDamagableAreas().size()]);
		}
		if(!propsRemoved){
			Rectangle bounds = new Rectangle(Math.min(startX, endX), Math.min(startY, endY), Math.abs(startX-endX), Math.abs(startY-endY));
			List<PropInstance> props = getProps(bounds, false, false);
			if(!props.isEmpty()){
				// Map areas are copied first, because areas is replaced by the combined list.
				_intersectingRicochetAreas.addAll(Arrays.asList(areas)); // copy damagable map areas
				for(PropInstance prop: props){
					_intersectingRicochetAreas.addAll(prop.getDamagableAreas());
				}
				areas = _intersectingRicochetAreas.toArray(new MapArea.DamagableArea[_intersectingRicochetAreas.size()]);
			}
			synchronized (getMap().sectorData.lockVehicles) {
				for(VehicleInstance vehicle: getMap().sectorData.vehicles){
					if(bounds.intersects(vehicle.getX(), vehicle.getY(), vehicle.getWidth(), vehicle.getHeight())){
						List<VehicleInstance.DamagableAreaVehicle> damagableAreas = vehicle.getDamagableAreaMap().get(vehicle.getCurrentAreaKey());
						if(damagableAreas != null){
							// The list is cleared before re-adding, because areas already holds
							// everything collected so far; this avoids duplicates.
							_intersectingRicochetAreas.clear();
							_intersectingRicochetAreas.addAll(Arrays.asList(areas)); // copy damagable map areas/props
							_intersectingRicochetAreas.addAll(damagableAreas);						
							areas = _intersectingRicochetAreas.toArray(new MapArea.DamagableArea[_intersectingRicochetAreas.size()]);
						}
					}
				}
			}
		}
		getIntersectingAreas(areas, startX, startY, startElevation, endX, endY, endElevation, 1, 1, false, false, false, _intersectingAreas3, _ricochetTemp);
		if(!_intersectingAreas3.isEmpty()){
			Iterator<AreaIntersection> iter = _intersectingAreas3.iterator();
			while(iter.hasNext()){
				// The cast holds because every area in the pool is a DamagableArea. Ground areas
				// are not ricochet targets.
				boolean isGround = ((MapArea.DamagableArea)iter.next().area).isGround();
				if(isGround){
					iter.remove();
				}	
			}
		}
		return _intersectingAreas3;
	}

	/**
	 * Returns the intersection nearest to (x0,y0) in 2D, or null when the line misses the shape.
	 * On a tie, the first point wins.
	 */
	private Position getIntersection(int x0, int y0, int z0, int x1, int y1, int z1, MapArea area, RectangleMutable ric1){
		int[][] vector = LineUtil.createLine(x0, y0, z0, x1, y1, z1);
		int[][] ric = area.getShape().getIntersections(vector, ric1);
		int[][] intersection = null;
		Position pos = null;
		if(ric != null){
			int shortestDistance = Integer.MAX_VALUE;
			for(int i = 0; i < ric.length; i++){
				int distance = GeometryUtil.getDistance(x0, y0, ric[i][0], ric[i][1]);
				if(distance < shortestDistance){
					intersection = new int[][]{{ric[i][0], ric[i][1]}};
					shortestDistance = distance;
				}
			}
			pos = new Position(intersection[0][0], intersection[0][1]);
		}
		return pos;
	}

	private List<Rectangle> getOverlappingHigherAreaForRendering(ElevationAreaAndShape elevationArea, ElevationAreaAndShape elevationAreaOverlap, List<ElevationAreaAndShape> allAreas, int currentIndex){
		if(_overlapping == null){
			_overlapping = new ArrayList<Rectangle>();
		}
		else{
			_overlapping.clear();
		}
		if(_elevationAreasIntersectingSlopes == null){
			_elevationAreasIntersectingSlopes = new ArrayList<ElevationAreaAndShape>();
		}
		else{
			_elevationAreasIntersectingSlopes.clear();
		}
		boolean slopesFlatOverlapping = elevationArea.elevationArea.getSlopeDirectionHighToLow() != null && elevationAreaOverlap.elevationArea.getElevationAbsolute() == elevationArea.elevationArea.getElevationAbsolute();
		// The areas must overlap on x, and on y after each is shifted up by its own elevation, as
		// it appears on screen.
		if(elevationArea.shape.getX() < elevationAreaOverlap.shape.getX2()
			&& elevationAreaOverlap.shape.getX() < elevationArea.shape.getX2()
			&& elevationAreaOverlap.shape.getY()-elevationAreaOverlap.elevationArea.getElevationAbsolute() < ((Rectangle)elevationArea.elevationArea.getShape()).getY2() - elevationArea.elevationArea.getElevationAbsolute()
			&& elevationAreaOverlap.shape.getY2()-elevationAreaOverlap.elevationArea.getElevationAbsolute() > ((Rectangle)elevationArea.elevationArea.getShape()).getY()-elevationArea.elevationArea.getElevationAbsolute()){
			// The wall is the height difference. For example, an overlap at 30 over an area at 10
			// gives 20.
			int elevationWall = elevationAreaOverlap.elevationArea.getElevationAbsolute() - elevationArea.elevationArea.getElevationAbsolute();
			if(slopesFlatOverlapping){
				// A ramp next to a flat area at its own elevation uses the ramp's own drop as the
				// wall.
				elevationWall = elevationArea.elevationArea.getSlopeElevationDifference();
			}
			Rectangle rectOverlap;
			RectangleMutable ric1 = new RectangleMutable();
			if(slopesFlatOverlapping && elevationAreaOverlap.elevationArea.getShape().contains(elevationArea.elevationArea.getShape())){
				rectOverlap = RectangleUtil.union((Rectangle)elevationArea.elevationArea.getShape(), (Rectangle)elevationArea.elevationArea.getSlopeDownTo().getShape(), ric1);
			}
			else{
				rectOverlap = RectangleUtil.intersection((Rectangle)elevationArea.elevationArea.getShape(), elevationAreaOverlap.shape, ric1);						
			}
			int x = rectOverlap.getX();
			int y = 0;
			int width = rectOverlap.getWidth();
			// Cap the strip at the wall height. For example, an overlap 50 high with a wall of 20
			// gives 20.
			int height = Math.min(rectOverlap.getHeight(), elevationWall);
			if(elevationAreaOverlap.shape.contains(elevationArea.shape) || slopesFlatOverlapping){
				y = ((Rectangle)elevationArea.elevationArea.getShape()).getY2();
			}
			else{
				{
					// Push a strip shorter than the wall down by the difference. For example, a
					// wall of 20 and a height of 12 place it 8 below the overlap's top.
					y = elevationAreaOverlap.elevationArea.getShape().getShapeY() + (elevationWall - height);
				}
			}
			Rectangle rect = new Rectangle(x, y, width, height);
			boolean overlappingIntersections = false;
			_elevationAreasIntersectingSlopes.clear();
			// Look only at later areas that are ramps, other than the overlap itself, and that
			// cross the strip without lying wholly inside it.
			for(int i = currentIndex; i < allAreas.size(); i++){
				ElevationAreaAndShape elevationAreaNext = allAreas.get(i);
				if(elevationAreaNext.elevationArea.getSlopeDirectionHighToLow() == null){
					continue;
				} // not interested in non-ramps
				if(elevationAreaNext.elevationArea.equals(elevationAreaOverlap.elevationArea)){
					continue;
				} // not interested in itself
				if(elevationAreaNext.elevationArea.getShape().intersects(rect)){
					if(!rect.contains(elevationAreaNext.elevationArea.getShape())){
						_elevationAreasIntersectingSlopes.add(elevationAreaNext);
						overlappingIntersections = true;
					}
				}
			}
			if(overlappingIntersections){
				// the ramps intersecting the overlap are cut out of it
				int shapeResolution = 1;
				Paths pathsClip = new Paths();
				pathsClip.add(Callable.toPath(rect));
				Paths pathsSubject = new Paths();
				for(ElevationAreaAndShape elevationAreaNext: _elevationAreasIntersectingSlopes){
					// A ramp that covers the whole strip is not subtracted; otherwise nothing of
					// the strip would be left.
					if(elevationAreaNext.shape.contains(rect)){
						continue;
					}
					pathsSubject.add(Callable.toPath(elevationAreaNext.shape));
				}				
				Paths result = Callable.difference(pathsClip, pathsSubject);
				for(Path path: result){
					Path pathSimplified = Callable.simplify(path, false);
					OrthogonalPolygon poly = new OrthogonalPolygon(pathSimplified);
					for(Rectangle rectResult: poly.getRectangles()){
						// The rectangles from getRectangles are shifted by the polygon's bounding
						// box origin before use.
						rectResult.offset(poly.getBoundingBox().getX(), poly.getBoundingBox().getY());
						for(ElevationAreaAndShape rampWithOverlap: _elevationAreasIntersectingSlopes){
							if(!rampWithOverlap.elevationArea.getSlopeDirectionHighToLow().equals(Orientation.EAST) && !rampWithOverlap.elevationArea.getSlopeDirectionHighToLow().equals(Orientation.WEST)){
								continue; // only horizontal slopes
							}
							// The piece ends at or above the ramp's top, and moved down one unit
							// it touches the ramp. Its bottom edge therefore meets a horizontal
							// ramp's top.
							if(rectResult.getY2() <= rampWithOverlap.shape.getY() && rampWithOverlap.shape.intersects(rectResult.getX(), rectResult.getY()+shapeResolution, rectResult.getWidth(), rectResult.getHeight())){
								// The subclass acts as a tag for the first render section; its
								// geometry is unchanged.
								rectResult = new ElevationAreaSectionNorthOfHorizontalSlopeHighEnd(rectResult);
								break;
							}
						}
						_overlapping.add(rectResult);
					}
				}
			}
			else{
				_overlapping.add(rect);
			}
		}
		return _overlapping;
	}

	/**
	 * True when there is no current road, or when the next road reaches further in the heading.
	 * For example, heading EAST with a current right edge of 100 and a next right edge of 130
	 * gives true. A non-cardinal heading gives false.
	 */
	private boolean getVehiclesCurrentRoadSectionChooseRoad(MapArea currentRoad, MapArea nextRoad, Orientation heading){
		boolean startOfRoadSectionChange = true;
		if(currentRoad == null){
			return true;
		}
		if(heading.equals(Orientation.EAST)){
			int right = nextRoad.getShapeX() + nextRoad.getShapeWidth();
			int currentRight = currentRoad.getShapeX() + currentRoad.getShapeWidth();			
			if(right <= currentRight){
				startOfRoadSectionChange = false;
			}
		}
		else if(heading.equals(Orientation.SOUTH)){
			int bottom = nextRoad.getShapeY() + nextRoad.getShapeHeight();
			int currentBottom = currentRoad.getShapeY() + currentRoad.getShapeHeight();			
			if(bottom <= currentBottom){
				startOfRoadSectionChange = false;
			}
		}
		else if(heading.equals(Orientation.WEST)){
			int left = nextRoad.getShapeX();
			int currentLeft = currentRoad.getShapeX();			
			if(left >= currentLeft){
				startOfRoadSectionChange = false;
			}
		}
		else if(heading.equals(Orientation.NORTH)){		
			int top = nextRoad.getShapeY();
			int currentTop = currentRoad.getShapeY();			
			if(top >= currentTop){
				startOfRoadSectionChange = false;
			}
		}
		else{
			return false;
		}
		return startOfRoadSectionChange;
	}
	
	/**
	* @param mirrorOverlaps If true, the overlapping parts of the later areas are inserted as well,
	* and the entries holding an area's whole shape are removed from the result.
	*/
	private void populateElevationAreasForRendering(List<ElevationAreaAndShape> result, boolean mirrorOverlaps){
		Logger2.log("Populating elevation areas for rendering");
		List<MapArea.ElevationArea> elevationAreas = getMap().getSectorData().metadataObjects.elevationAreas;
		// This sorts the sector's metadata list in place, so the shared list keeps the render
		// order afterwards.
		Collections.sort(elevationAreas, _elevationAreaRenderComparator);
		for(MapArea.ElevationArea elevationArea: elevationAreas){
			result.add(new ElevationAreaAndShape(elevationArea, (Rectangle)elevationArea.getShape()));
		}
		// Start at 1, because the first area has no earlier area to be overlapped by.
		for(int i = 1; i < result.size(); i++){
			ElevationAreaAndShape elevationArea = result.get(i);
			// North and south ramps are not segmented.
			if(elevationArea.elevationArea.getSlopeDirectionHighToLow() != null && !elevationArea.elevationArea.getSlopeDirectionHighToLow().equals(Orientation.EAST) && !elevationArea.elevationArea.getSlopeDirectionHighToLow().equals(Orientation.WEST)){
				continue; // only flat areas and horizontal slopes are segmented
			}
			int shiftLen = 0;
			for(int j = 0; j < i; j++){
				ElevationAreaAndShape elevationAreaCompareInner = result.get(j);
				// Disjoint x ranges cannot overlap, so the y test is not needed.
				if(elevationArea.shape.getX() >= elevationAreaCompareInner.shape.getX2()
					|| elevationAreaCompareInner.shape.getX() >= elevationArea.shape.getX2()){
					continue; // definitely no overlap
				}
				// Segment when j is higher than i, or when i is a slope at the same elevation as
				// j.
				if(elevationAreaCompareInner.elevationArea.getElevationAbsolute() > elevationArea.elevationArea.getElevationAbsolute() // j is higher than i
						|| (elevationArea.elevationArea.getSlopeDirectionHighToLow() != null 
						     && elevationAreaCompareInner.elevationArea.getElevationAbsolute() == elevationArea.elevationArea.getElevationAbsolute())){
					List<Rectangle> overlaps = getOverlappingHigherAreaForRendering(elevationArea, elevationAreaCompareInner, result, j);
					for(Rectangle r: overlaps){
						// Insert right after the current area; shiftLen counts the insertions, so
						// later pieces keep their order behind earlier ones.
						result.add(i+shiftLen+1, new ElevationAreaAndShape(elevationAreaCompareInner.elevationArea, r)); // insert overlapping part after the current area
						shiftLen++;
					}					
				}
				if(mirrorOverlaps){
					if(elevationAreaCompareInner.elevationArea.getElevationAbsolute() < elevationArea.elevationArea.getElevationAbsolute()){
						// Mirror case: when the earlier area is lower, this area's part over it is
						// inserted too.
						List<Rectangle> overlaps = getOverlappingHigherAreaForRendering(elevationAreaCompareInner, elevationArea, result, i+shiftLen);
						for(Rectangle r: overlaps){
							result.add(i+shiftLen+1, new ElevationAreaAndShape(elevationArea.elevationArea, r)); // insert overlapping part after the current area
							shiftLen++;
						}						
					}
				}
			}
			// Skip the entries just inserted after i, so overlap pieces are never treated as areas
			// of their own. The j loop is not affected, because every insertion lands after index
			// i.
			i+=shiftLen;
		}
		// Drop every entry whose shape is still the area's whole shape, so only the inserted
		// overlap pieces remain.
		if(mirrorOverlaps){
			Iterator<ElevationAreaAndShape> iter = result.iterator();
			while(iter.hasNext()){
				ElevationAreaAndShape next = iter.next();
				if(next.elevationArea.getShape().equals(next.shape)){
					iter.remove();
				}
			}
		}
	}
	
	/**
	* Gets the point where the input trajectory (vector3 formed from arguments with two points)
	* intersects an area with elevation greater than or equal to the interpolated trajectory point elevation
	* (barriers), if any.
	*/
	public AreaIntersection getBlockedPosition(int startX, int startY, int startElevation, int endX, int endY, int endElevation, VehicleInstance[] vehicles){
		// A 1x1 probe in non-proximity mode.
		AreaIntersection ri = getBlockingArea(startX, startY, startElevation, endX, endY, endElevation, vehicles, false, 1, 1);
		return ri;
	}

	public List<AbstractPlayer> getCharactersIntersectingViewport(){
		if(_charactersInViewport == null){
			_charactersInViewport = new ArrayList<AbstractPlayer>();
		}
		else{
			_charactersInViewport.clear();
		}
		// Order: the local player, then AIs, then remote players.
		if(PrivabexEngineCore.getInstance().isInViewport(getMap().getPlayer().getPositionRectangleTargetableArea())){
			_charactersInViewport.add(getMap().getPlayer());
		}
		for(AI ai: getMap().getAIs()){
			if(PrivabexEngineCore.getInstance().isInViewport(ai.getPositionRectangleTargetableArea())){
				_charactersInViewport.add(ai);
			}
		}
		for(RemotePlayerAbstract remotePlayer: getMap().getRemotePlayers().values()){
			if(PrivabexEngineCore.getInstance().isInViewport(remotePlayer.getPositionRectangleTargetableArea())){
				_charactersInViewport.add(remotePlayer);
			}
		}
		return _charactersInViewport;
	}

	public List<MapArea> getContainingOutOfBoundsAreas(int x, int y, int width, int height, boolean firstOnly, AbstractPlayer player, VehicleInstance vehicle, boolean vehicleEntering){
		if(_containingOutOfBoundsAreas == null){
			_containingOutOfBoundsAreas = new ArrayList<MapArea>();
		}
		else{
			_containingOutOfBoundsAreas.clear();
		}
		// The overload fills the shared list, which is reused on every call.
		List<MapArea> result = _containingOutOfBoundsAreas;
		getContainingOutOfBoundsAreas(x, y, width, height, firstOnly, player, vehicle, vehicleEntering, result);
		return result;
	}
}
}
