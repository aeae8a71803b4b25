/*
 * Describes a loaded map and answers lookups on it. Size comes from fixed maxima when they are
 * set, and otherwise from section counts times section size. Static helpers pick the elevation
 * area covering a point or rectangle, read its elevation, and shift section bounds by it.
 * Procedural maps with a mapModel resolve the player home through findProperty, while hand-made
 * maps match flagged entries of customMetadataObjects.initialProperties against the properties
 * list. Lookups by type throw IllegalArgumentException on a miss rather than returning null.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.MapArea.ElevationArea;
import privabex.engine.client.domain.map.generation.model.MapModel;
import privabex.engine.client.domain.map.generation.model.Structure;
import privabex.engine.client.util.TextUtils;

public class MapMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	public String mapName;

	/**
	 * Size of one section; getMaxX and getMaxY multiply these by the section counts when no fixed
	 * maximum is set.
	 */
	public int svgWidth;

	public int svgHeight;

	public int svgHorizontalSections;

	public int svgVerticalSections;

	public Position[] backgroundImageSlices;

	/**
	 * Searched in list order by the find methods, so when types and orientations repeat, the first
	 * matching entry wins.
	 */
	public List<PropertyMetadata> properties = new ArrayList<>();

	public List<VehicleMetaData> vehicles = new ArrayList<>();

	public boolean useTilesRenderer;

	/**
	 * A non-null value sends findPlayerHomeProperty down the structure-based path, and
	 * customMetadataObjects is then ignored there.
	 */
	public MapModel mapModel; // metadata available from procedural maps

	public Map<String, MapMetadata> submaps = new HashMap<>();

	public int xFixed;

	public int yFixed;

	/**
	 * Zero or negative means no fixed maximum, so getMaxX derives one.
	 */
	public int xMaxFixed;

	public int yMaxFixed;

	public Rectangle[][] sectors;

	public MapMetadataObjects customMetadataObjects = new MapMetadataObjects(); // custom metadata objects used if map is not procedural

	public PositionAndOrientation playerStartPosition;
	
	public PositionAndOrientation playerStartPositionTutorial;

	public List<String> getLabels() {
		return null;
	}

	/**
	 * With xMaxFixed 0 and 3 sections of width 1024 this gives 3072; with xMaxFixed 2000 it gives
	 * 2000.
	 */
	public int getMaxX() {
		if (xMaxFixed <= 0) {
			return svgHorizontalSections * svgWidth;
		}

		return xMaxFixed;
	}

	public int getMaxY() {
		if (yMaxFixed <= 0) {
			return svgVerticalSections * svgHeight;
		}

		return yMaxFixed;
	}

	public int getXFixed() {
		return xFixed;
	}

	public int getYFixed() {
		return yFixed;
	}

	/**
	 * Copies sector or area bounds into sectionBounds, then adjusts their height and offset for
	 * the elevation. When pointSector is null, the area's shape must be a Rectangle or the cast
	 * fails.
	 */
	public static void applyElevationArea(final ElevationArea elevationArea, final Rectangle pointSector, final RectangleMutable sectionBounds) {
		sectionBounds.copyBounds(pointSector != null ? pointSector : (Rectangle) elevationArea.getShape());
		int dy;
		if (elevationArea.getSlopeFrom() != null) {
			// A slope uses the elevation of its higher neighbour. When a sector is given, that
			// value is scaled by the sector's share of getHeight2 and, because this is an int
			// compound assignment, truncated: 40 with sector height 16 and getHeight2 64 becomes
			// 10.
			int elevation = elevationArea.getHigherElevationNeighbor().getElevationAbsolute();
			if (pointSector != null) {
				// slope present, adjust by section
				elevation *= (float) pointSector.getHeight() / elevationArea.getHeight2();
			}

			// North slopes shrink the bounds by the elevation and shift only for a non-positive
			// value; other directions grow them and shift only for a non-negative value. A zero
			// elevation leaves the height unchanged and gives dy 0.
			if (elevationArea.getSlopeDirection().equals(Orientation.NORTH)) {
				sectionBounds.setHeight(sectionBounds.getHeight() - Math.abs(elevation));
				if (elevation > 0) {
					return;
				}
				dy = Math.abs(elevation);
			} else {
				sectionBounds.setHeight(sectionBounds.getHeight() + Math.abs(elevation));
				if (elevation < 0) {
					return;
				}
				dy = -Math.abs(elevation);
			}
		} else {
			// For a flat area dy is the negated absolute elevation, so elevation 24 gives
			// moveTo(0, -24).
			dy = -elevationArea.getElevationAbsolute();
		}

		sectionBounds.moveTo(0, dy);
	}

	/**
	 * Returns 0 when no area covers the point.
	 */
	public static int getElevationAt(final List<ElevationArea> elevationAreas, final int x, final int y) {
		final ElevationArea elevationArea = findElevationArea(elevationAreas, x, y);
		return elevationValueAt(elevationArea, x, y);
	}

	/**
	 * Slope areas are asked for the elevation at x, y; flat areas give one value everywhere.
	 */
	public static int elevationValueAt(final ElevationArea elevationArea, final int x, final int y) {
		if (elevationArea != null) {
			if (elevationArea.getSlopeFrom() != null) {
				return elevationArea.getElevationAt(x, y);
			} else {
				return elevationArea.getElevationAbsolute();
			}
		}
		return 0;
	}

	/**
	 * Tests a 1×1 rectangle at x, y, with slope areas included.
	 */
	public static ElevationArea findElevationArea(final List<ElevationArea> elevationAreas, final int x, final int y) {
		return findElevationAreaScaled(elevationAreas, x, y, 1, 1);
	}

	/**
	 * Same search over a width×height rectangle, with slope areas allowed.
	 */
	public static ElevationArea findElevationAreaScaled(final List<ElevationArea> elevationAreas, final int x, final int y, final int width, final int height) {
		return findElevationAreaMatching(elevationAreas, x, y, width, height, false);
	}

	/**
	 * @param excludeSlopeFroms
	 *            if true, won't return any elevation area that comes with a slopeFrom
	 */
	public static ElevationArea findElevationAreaMatching(final List<ElevationArea> elevationAreas, final int x, final int y, final int width,
			final int height, final boolean excludeSlopeFroms) {
		// A null or empty list yields null, as does a list where nothing intersects.
		ElevationArea area = null;
		if (elevationAreas == null) {
			return null;
		}

		for (final ElevationArea elevationArea : elevationAreas) {
			if (!elevationArea.getShape().intersectsRectangle(x, y, width, height)) {
				continue;
			}

			if (excludeSlopeFroms && elevationArea.getSlopeFrom() != null) {
				continue;
			}

			// The first intersecting slope area ends the search and wins over any flat area, even
			// one with a higher stack number found earlier.
			if (elevationArea.getSlopeFrom() != null) {
				area = elevationArea;
				break;
			}

			// Among flat areas the highest stack number wins, and the strict comparison keeps the
			// earlier area on a tie; stacks 1, 3, 3 return the first area with 3.
			if (area == null || area.getStackNumber() < elevationArea.getStackNumber()) {
				area = elevationArea;
			}
		}

		return area;
	}

	public PropertyMetadata findPlayerHomeProperty() {
		// Maps named GameConstants.MAP_NAME_NO_PLAYER_HOME skip every check below and return null.
		if (mapName.equals(GameConstants.MAP_NAME_NO_PLAYER_HOME)) {
			return null; // this map has no player home
		}
		// Both paths below search properties, so an empty list is treated as a setup error.
		if (properties == null || properties.isEmpty()) {
			throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(80.0), 'r', 'o',
                    (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101.0), 'r', 't', 'i',
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), ' ', (char) Math.abs(109),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(116L), 'a', 'd', (char) Math.abs(97),
                    (char) (int) Math.abs(116L), (char) Math.abs(97), (char) Math.abs(32), (char) (int) Math.abs(104.0),
                    (char) (int) Math.abs(97.0), (char) Math.abs(115), (char) Math.abs(32), (char) (int) Math.abs(110L),
                    (char) Math.abs(111), (char) (int) Math.abs(116L), ' ', (char) Math.abs(98),
                    (char) (int) Math.abs(101.0), 'e', 'n', (char) Math.abs(32), (char) (int) Math.abs(115.0),
                    (char) (int) Math.abs(101L), 't'}));
		}

		// For procedural maps, the player-home structure's type and orientation must match a
		// property, or findProperty throws.
		if (mapModel != null) {
			final Structure playerProperty = mapModel.playerHome.structure;
			return findProperty(playerProperty.type, playerProperty.orientation);
		} else {
			if (customMetadataObjects.initialProperties == null || customMetadataObjects.initialProperties.isEmpty()) {
				throw new IllegalStateException(new String(new char[]{'I', (char) (int) Math.abs(110.0), 'i', 't', 'i',
                    (char) (int) Math.abs(97.0), 'l', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L),
                    (char) (int) Math.abs(114.0F), 'o', 'p', (char) Math.abs(101), (char) Math.abs(114),
                    (char) (int) Math.abs(116L), (char) Math.abs(105), 'e', (char) (int) Math.abs(115L), ' ',
                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(118L),
                    (char) Math.abs(101), (char) (int) Math.abs(32.0), (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(111L), 't', ' ', (char) Math.abs(98), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101L), 't'}));
			}
			// Each flagged initial property is tried in order against properties by type and
			// orientation only, ignoring secondary orientation. A null result means either no
			// entry is flagged or no flagged entry matched.
			for (final InitialProperty metadata : customMetadataObjects.initialProperties) {
				if (metadata.isPlayerHome()) {
					for (final PropertyMetadata property : properties) {
						if (property.type.equals(metadata.getPropertyType()) && property.orientation.equals(metadata.getOrientation())) {
							return property;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Requires no secondary orientation on the first pass but allows the second pass, so a
	 * property with any secondary orientation still matches on type and orientation alone.
	 */
	public PropertyMetadata findProperty(final PropertyType type, final Orientation orientation) {
		return findPropertyMatching(type, orientation, null, false);
	}

	/**
	 * The first pass needs type, orientation and secondary orientation to agree, the last compared
	 * through TextUtils.equalsNullSafe. The second pass runs only when relaxedFallback is false,
	 * so passing true makes a first-pass miss throw at once.
	 */
	public PropertyMetadata findPropertyMatching(final PropertyType type, final Orientation orientation, final Orientation secondaryOrientation,
			final boolean relaxedFallback) {
		for (final PropertyMetadata property : properties) {
			if (property.type.equals(type) && property.orientation.equals(orientation) && TextUtils.equalsNullSafe(property.orientationSecondary, secondaryOrientation)) {
				return property;
			}
		}
		// fall back to a match that ignores the secondary orientation
		if (!relaxedFallback) {
			for (final PropertyMetadata property : properties) {
				if (property.type.equals(type) && property.orientation.equals(orientation)) {
					return property;
				}
			}
		}
		// The message appends type, orientation and secondaryOrientation, so the failed key is
		// visible.
		throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(85.0F),
                (char) (int) Math.abs(110L), (char) (int) Math.abs(114.0F), (char) Math.abs(101),
                (char) (int) Math.abs(99.0), (char) (int) Math.abs(111.0), (char) Math.abs(103), 'n',
                (char) Math.abs(105), (char) Math.abs(122), (char) (int) Math.abs(101L), 'd', ' ', 'p',
                (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0), 'p', (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(114L), (char) (int) Math.abs(116L), 'y', (char) (int) Math.abs(32.0F), 't',
                (char) (int) Math.abs(121.0), (char) Math.abs(112), 'e', ' '}) + type
                + new String(new char[]{(char) Math.abs(44), ' ', (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(114.0), 'i', (char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(116.0),
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(111L), 'n', ' '}) + orientation + new String(new char[]{',', (char) Math.abs(32),
                's', (char) (int) Math.abs(101L), 'c', 'o', 'n', (char) (int) Math.abs(100.0), 'a', 'r', 'y',
                (char) Math.abs(32), (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0F),
                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(101.0), 'n', 't', 'a',
                (char) (int) Math.abs(116.0), (char) Math.abs(105), (char) (int) Math.abs(111.0F), (char) Math.abs(110),
                (char) (int) Math.abs(32.0F)}) + secondaryOrientation + new String(new char[0]));
	}

	/**
	 * Linear search returning the first vehicle of the given type; a miss throws
	 * IllegalArgumentException whose message appends the type.
	 */
	public VehicleMetaData findVehicleMetadata(final VehicleType type) {
		for (final VehicleMetaData vehicle : vehicles) {
			if (vehicle.type.equals(type)) {
				return vehicle;
			}
		}
		throw new IllegalArgumentException(new String(new char[]{(char) Math.abs(85), (char) (int) Math.abs(110L), 'r',
                (char) Math.abs(101), (char) (int) Math.abs(99.0F), (char) Math.abs(111), (char) Math.abs(103), 'n',
                'i', (char) (int) Math.abs(122.0F), 'e', (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0), 'v',
                (char) (int) Math.abs(101.0F), 'h', (char) (int) Math.abs(105.0), 'c', 'l', (char) Math.abs(101),
                (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(121.0F), (char) (int) Math.abs(112L),
                (char) (int) Math.abs(101.0), (char) Math.abs(32)}) + type + new String(new char[0]));
	}

}
