/*
 * Defines map areas that each pair a geometric Shape with an elevation, plus nested subclasses
 * that add data for background images, blocking footprints, sloped ground, terrain, damage
 * effects, fences, cover, clipping, driveways, sidewalks, powerline connections and plots.
 * getElevation answers from a transient DynamicElevation when one is attached and otherwise from
 * the stored elevation, and ElevationArea overrides it with its own absolute elevation. Subclasses
 * make moved copies through copyOffset, and some of them fill in extra state through the
 * copyExtrasTo hook. Several subclasses lazily compute and cache values derived from the shape,
 * such as slope direction, slope polygons and image rectangles, and ShapeAssigner can swap shapes
 * afterwards without clearing those caches.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.geometry.Polygon;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.sound.SoundFiles;

/**
 * A geometric area of the map with an elevation.
 */
public class MapArea implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so it is not serialized and is null again after deserialization; getElevation
	 * then falls back to the stored elevation. copyOffset hands the same instance to the copy, so
	 * both areas follow one source.
	 */
	private transient DynamicElevation dynamicElevation;
	/**
	 * Opaque holder with no meaning to this class; it is transient and the base copyOffset does
	 * not carry it over.
	 */
	private transient Object propertyInstance;
	private Shape shape;
	/**
	 * Boxed and may be null, because the deprecated constructor and PropDamagableArea leave it
	 * unset; getElevation unboxes it, so a null value throws NullPointerException unless a
	 * DynamicElevation is attached.
	 */
	private Integer elevation;

	/**
	 * Leaves shape and elevation null, so every accessor that delegates to the shape throws
	 * NullPointerException until ShapeAssigner.setShape supplies one.
	 */
	@Deprecated
	public MapArea() {
	}

	/**
	 * Wraps the four bounds in a Rectangle and delegates to the shape constructor.
	 */
	public MapArea(final int x, final int y, final int width, final int height, final Integer elevation) {
		this(new Rectangle(x, y, width, height), elevation);
	}

	public MapArea(final Shape shape, final Integer elevation) {
		this.shape = shape;
		this.elevation = elevation;
	}

	/**
	 * Copies this area moved by the given offset, with the given elevation.
	 */
	public MapArea copyOffset(final int offsetX, final int offsetY, final Integer elevation) {
		// The elevation argument replaces this area's stored elevation rather than being copied
		// from it, and the shape is moved by the given offset.
		final MapArea copy = new MapArea(this.shape.translated(offsetX, offsetY), elevation);
		// The copy reuses this area's DynamicElevation, so whenever one is attached the copy's
		// getElevation ignores the elevation passed to copyOffset.
		copy.dynamicElevation = this.dynamicElevation;
		// The hook runs last so that an overriding subclass such as CoverArea works on a copy
		// whose shape and elevation are already set; the base implementation does nothing.
		this.copyExtrasTo(copy, offsetX, offsetY);
		return copy;
	}

	/**
	 * Lets subclasses copy their extra state onto a copy made by
	 * {@link #copyOffset(int, int, Integer)}.
	 */
	public void copyExtrasTo(final MapArea mapArea, final int offsetX, final int offsetY) {
	}

	/**
	 * Returns a runtime elevation when one is attached and otherwise the fixed elevation;
	 * ElevationArea overrides this and uses only its absolute elevation.
	 */
	public Integer getElevation() {
		// Reads the field into a local once so that the null check and the call use the same
		// reference even if the setter runs in between.
		final DynamicElevation dynamicElevation = this.dynamicElevation;
		// The int from either branch is boxed to Integer for the return type, and intValue on a
		// null stored elevation throws NullPointerException.
		return dynamicElevation != null ? dynamicElevation.getElevation() : this.elevation.intValue();
	}

	public Object getPropertyInstance() {
		return this.propertyInstance;
	}

	public Shape getShape() {
		return this.shape;
	}

	/**
	 * Returns the shape's getMinX value; getElevationAt, getSlopeDirection and the Driveway and
	 * Sidewalk code add it to getY3 as the vertical extent of the area.
	 */
	public int getHeight2() {
		return this.shape.getMinX();
	}

	/**
	 * Returns the shape's getMinY value; the slope, driveway and sidewalk code add it to getX3 as
	 * the horizontal extent of the area.
	 */
	public int getWidth2() {
		return this.shape.getMinY();
	}

	/**
	 * Returns the shape's getMaxX value; the code in this file treats it as the starting x
	 * coordinate from which getWidth2 is measured.
	 */
	public int getX3() {
		return this.shape.getMaxX();
	}

	/**
	 * Returns the shape's getMaxY value; the code in this file treats it as the starting y
	 * coordinate from which getHeight2 is measured.
	 */
	public int getY3() {
		return this.shape.getMaxY();
	}

	/**
	 * Passing null switches getElevation back to the stored elevation.
	 */
	public void setDynamicElevation(final DynamicElevation dynamicElevation) {
		this.dynamicElevation = dynamicElevation;
	}

	public void setPropertyInstance(final Object propertyInstance) {
		this.propertyInstance = propertyInstance;
	}

	@Override
	public String toString() {
		// Joins a fixed label, the runtime class name and the shape's text, so subclasses that do
		// not override it still report their own class; a null shape throws NullPointerException
		// here.
		return new String(new char[]{'M', (char) (int) Math.abs(97.0F), (char) Math.abs(112), (char) Math.abs(32), 'a',
				(char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), 'a', ' ', (char) (int) Math.abs(116.0F),
				(char) (int) Math.abs(121.0), (char) (int) Math.abs(112.0), (char) Math.abs(101), ' ', '['})
				+ this.getClass().getName() + new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(44.0),
				(char) Math.abs(32), (char) Math.abs(115), (char) Math.abs(104), (char) Math.abs(97), 'p',
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0), '=', (char) (int) Math.abs(32.0)})
				+ this.shape.toString();
	}

	/**
	 * Sets the shapes of areas from outside their classes.
	 */
	public static final class ShapeAssigner {
		/**
		 * Writes a private field of another nested class, which Java permits because both classes
		 * sit inside MapArea; the shape is stored as given.
		 */
		public void setDeformationImageArea(final DamagableAreaCustomDeformation damagableArea, final Shape shape) {
			damagableArea.deformationImageArea = shape;
		}

		public void setShape(final MapArea mapArea, final Shape shape) {
			// Swaps the shape in place without touching anything cached from the old shape, such
			// as ElevationArea's slope polygon, Driveway's image area or Sidewalk's corner image
			// areas, and those keep returning stale values.
			mapArea.shape = shape;
		}
	}

	/**
	 * Implemented by {@link BlockingFootprintArea} and {@link PropDamagableArea}.
	 */
	public static interface ElevationProvider {
		/**
		 * Height up to which the area reaches: BlockingFootprintArea returns its configured value
		 * and PropDamagableArea returns getHeight2.
		 */
		public int getElevationHeight();

		/**
		 * The elevation area this footprint was derived from, or null; PropDamagableArea always
		 * returns null.
		 */
		public ElevationArea getSourceElevationArea();
	}

	/**
	 * Supplies the elevation of an area at runtime, in place of its fixed
	 * elevation.
	 */
	public interface DynamicElevation {
		/**
		 * Read on every MapArea.getElevation call while attached, so it can change from one frame
		 * to the next; the int is boxed by the caller.
		 */
		public int getElevation();
	}

	public static class BackgroundImageArea extends MapArea {

		private static final long serialVersionUID = 1L;
		/**
		 * Public two-dimensional array stored by reference, so callers that change its contents
		 * change this area too.
		 */
		public String[][] imageslices;

		@Deprecated
		public BackgroundImageArea() {
		}

		/**
		 * Builds a rectangular area through the MapArea bounds constructor and keeps the slice
		 * array as given.
		 */
		public BackgroundImageArea(final int x, final int y, final int width, final int height, final String[][] imageslices, final Integer elevation) {
			super(x, y, width, height, elevation);
			this.imageslices = imageslices;
		}

	}

	/**
	 * An area that blocks up to a given elevation height.
	 */
	public static class BlockingFootprintArea extends MapArea implements ElevationProvider {

		private static final long serialVersionUID = 1L;
		/**
		 * Set to Integer.MAX_VALUE by the shape constructor and left at 0 by the deprecated one,
		 * so how an area was built changes its default height.
		 */
		private int elevationHeight;
		/**
		 * Reference to the ElevationArea this footprint came from; copies share the same instance.
		 */
		private ElevationArea sourceElevationArea;

		@Deprecated
		public BlockingFootprintArea() {
		}

		public BlockingFootprintArea(final Shape shape, final Integer elevation) {
			super(shape, elevation);
			this.elevationHeight = Integer.MAX_VALUE;
		}

		@Override
		public MapArea copyOffset(final int offsetX, final int offsetY, final Integer elevation) {
			// Builds the copy directly instead of calling super.copyOffset, so the copy has no
			// DynamicElevation and copyExtrasTo is not called.
			final BlockingFootprintArea blockingFootprintArea = new BlockingFootprintArea(this.getShape().translated(offsetX, offsetY), elevation);
			// Carries the height over explicitly, because the constructor would otherwise reset it
			// to Integer.MAX_VALUE.
			blockingFootprintArea.elevationHeight = this.elevationHeight;
			blockingFootprintArea.sourceElevationArea = this.sourceElevationArea;
			return blockingFootprintArea;
		}

		@Override
		public int getElevationHeight() {
			return this.elevationHeight;
		}

		@Override
		public ElevationArea getSourceElevationArea() {
			return this.sourceElevationArea;
		}

		public void setElevationHeight(final int elevationHeight) {
			this.elevationHeight = elevationHeight;
		}

		public void setSourceElevationArea(final ElevationArea sourceElevationArea) {
			this.sourceElevationArea = sourceElevationArea;
		}

	}

	/**
	 * An area with its own elevation; as a slope it lies between the area it
	 * slopes from and the area it slopes down to.
	 */
	public static class ElevationArea extends MapArea {

		private static final long serialVersionUID = 1L;
		/**
		 * Transient back-reference set through setBlockingFootprintArea, so it is null after
		 * deserialization until set again.
		 */
		private transient BlockingFootprintArea blockingFootprintArea;

		/**
		 * Returned by getElevation and used as the reference height in getElevationAt, the slope
		 * factor math and the background polygon offset.
		 */
		private int elevationAbsolute;

		/**
		 * Compared only in getSlopeDirection against the neighbor's relative value to decide which
		 * side is downhill.
		 */
		private int elevationRelative;

		/**
		 * Lazily filled by getSlopeDirection; computeSlopeFactors and getSlopeBackgroundPolygon
		 * read this field directly, so it must already be resolved before they run or they throw
		 * NullPointerException.
		 */
		private Orientation slopeDirectionHighToLow;

		/**
		 * The lower neighbor of a slope; getSlopeDirection, getElevationAt and getStackNumber read
		 * it whenever slopeFrom is set, so the two are expected to be set together.
		 */
		private ElevationArea slopeDownTo;

		/** Cached polygon for rendering east or west slopes */
		private transient Polygon slopeEastWestRenderedSlopeBackground;

		/**
		 * A null value marks the area as flat: getSlopeDirection then returns null and
		 * getStackNumber uses stackNumberFromBase.
		 */
		private ElevationArea slopeFrom;

		/** Factors that scale movement along the slope */
		private float slopeVelocityFactorX;

		/**
		 * Computed together with slopeVelocityFactorX in computeSlopeFactors; one of the two is
		 * always 1 and the other is the cosine for the slope's axis.
		 */
		private float slopeVelocityFactorY;

		/**
		 * Only used when slopeFrom is null; slopes take their number from their neighbors instead.
		 */
		private int stackNumberFromBase;

		@Deprecated
		public ElevationArea() {
		}

		/**
		 * Sets both velocity factors to 1, then for a slope scales the factor along the slope axis
		 * by run over slope length, so movement along a steeper slope covers less ground per step.
		 */
		private void computeSlopeFactors() {
			// Throws only when both neighbors exist and both have absolute elevation 0; any other
			// combination goes on to compute factors.
			if (this.getSlopeFrom() == null || this.getSlopeFrom().getElevationAbsolute() != 0 || this.getSlopeDownTo() == null || this.getSlopeDownTo().getElevationAbsolute() != 0) {
				this.slopeVelocityFactorX = 1;
				this.slopeVelocityFactorY = 1;
				// Flat areas keep both factors at 1 and skip the slope math.
				if (this.getSlopeFrom() == null) {
					return;
				}
				// The rise of the triangle, which is the elevation difference between the two
				// neighbors regardless of which one is higher.
				final int cathetusA = Math.abs(this.getSlopeFrom().getElevationAbsolute() - this.getSlopeDownTo().getElevationAbsolute());
				// Cosine of the slope angle: run along the slope divided by the slope's length
				if (this.slopeDirectionHighToLow.equals(Orientation.SOUTH) || this.slopeDirectionHighToLow.equals(Orientation.NORTH)) {
					// North or south slopes run along the vertical extent. For example, with
					// getHeight2 300, slopeFrom at 100 and slopeDownTo at -50, the rise is 150,
					// the hypotenuse is sqrt(90000 + 22500), about 335.4, and the Y factor is
					// about 0.894.
					final int cathetusB = this.getHeight2();
					final double hypothenuse = Math.sqrt(Math.pow( cathetusB, 2) + Math.pow(cathetusA, 2));
					this.slopeVelocityFactorX = 1;
					this.slopeVelocityFactorY = cathetusB / (float) hypothenuse;
				} else if (this.slopeDirectionHighToLow.equals(Orientation.EAST) || this.slopeDirectionHighToLow.equals(Orientation.WEST)) {
					// East or west slopes run along the horizontal extent, so the same math scales
					// X and leaves Y at 1.
					final int cathetusB = this.getWidth2();
					final double hypothenuse = Math.sqrt(Math.pow( cathetusB, 2) + Math.pow(cathetusA, 2));
					this.slopeVelocityFactorX = cathetusB / (float) hypothenuse;
					this.slopeVelocityFactorY = 1;
				} else {
					// Reached only for an orientation other than the four compass directions.
					throw new UnsupportedOperationException();
				}
			} else {
				// Raised when both neighbors report absolute elevation 0, which the code treats as
				// neighbors whose elevations have not been set yet.
				throw new IllegalStateException(new String(new char[]{'S', (char) (int) Math.abs(108.0), 'o', 'p', 'e',
						(char) (int) Math.abs(32L), (char) (int) Math.abs(101L), 'l', (char) (int) Math.abs(101.0),
						(char) (int) Math.abs(118L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0F),
						(char) Math.abs(105), 'o', (char) Math.abs(110), (char) (int) Math.abs(115.0F),
						(char) (int) Math.abs(32L), (char) Math.abs(110), 'o', 't', ' ', (char) (int) Math.abs(105.0),
						(char) (int) Math.abs(110.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0), 'i',
						(char) (int) Math.abs(97.0F), (char) (int) Math.abs(108L), 'i', (char) Math.abs(122), 'e', 'd',
						(char) (int) Math.abs(32L), (char) (int) Math.abs(121.0), 'e', 't'}));
			}

		}

		@Override
		public MapArea copyOffset(final int offsetX, final int offsetY, final Integer elevation) {
			// Elevation areas cannot be copied with an offset; callers must build new instances
			// instead.
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean equals(final Object obj) {
			// Equality and hashCode both rely only on the shape, so two elevation areas with equal
			// shapes collapse to one entry in hash sets and maps whatever their elevations or
			// neighbors.
			if (!(obj instanceof ElevationArea)) {
				return false;
			} else {
				return ((ElevationArea) obj).getShape().equals(this.getShape());
			}
		}

		@Override
		public Integer getElevation() {
			// Ignores any attached DynamicElevation and the inherited elevation field; only
			// elevationAbsolute counts.
			return this.getElevationAbsolute();
		}

		@Override
		public int hashCode() {
			return this.getShape().hashCode();
		}

		public BlockingFootprintArea getBlockingFootprintArea() {
			return this.blockingFootprintArea;
		}

		public int getElevationAbsolute() {
			return this.elevationAbsolute;
		}

		/**
		 * Interpolates the elevation at a point of a slope from its position between the slope's
		 * start and end edge along the downhill direction.
		 */
		public int getElevationAt(final int x, final int y) {
			// The bounds are inclusive on both ends, from getX3 to getX3 plus getWidth2 and from
			// getY3 to getY3 plus getHeight2; any point outside throws IllegalArgumentException.
			if (x < this.getX3() || x > this.getX3() + this.getWidth2() || y < this.getY3() || y > this.getY3() + this.getHeight2()) {
				throw new IllegalArgumentException();
			}
			final float shareElevationTo;
			final int lengthOfDirection;
			// getSlopeDirection returns null for a flat area, so calling this on an area without
			// slopeFrom throws NullPointerException here.
			if (this.getSlopeDirection().equals(Orientation.EAST)) {
				// For EAST the distance from the starting x edge simplifies to x minus getX3. With
				// getX3 100, getWidth2 200 and x 150, the distance is 50 and the share is 0.25.
				final int distanceToStartCoord = this.getWidth2() - (this.getX3() + this.getWidth2() - x);
				shareElevationTo = distanceToStartCoord;
				lengthOfDirection = this.getWidth2();
			} else if (this.getSlopeDirection().equals(Orientation.WEST)) {
				// For WEST the distance is measured from the far x edge instead. With the same
				// numbers, x 150 gives a distance of 150 and a share of 0.75.
				final int distanceToStartCoord = this.getX3() + this.getWidth2() - x;
				shareElevationTo = distanceToStartCoord;
				lengthOfDirection = this.getWidth2();
			} else if (this.getSlopeDirection().equals(Orientation.SOUTH)) {
				// SOUTH mirrors EAST on the y axis: the distance is y minus getY3 over getHeight2.
				final int distanceToStartCoord = this.getHeight2() - (this.getY3() + this.getHeight2() - y);
				shareElevationTo = distanceToStartCoord;
				lengthOfDirection = this.getHeight2();
			} else if (this.getSlopeDirection().equals(Orientation.NORTH)) {
				// NORTH mirrors WEST on the y axis, measuring from the far y edge.
				final int distanceToStartCoord = this.getY3() + this.getHeight2() - y;
				shareElevationTo = distanceToStartCoord;
				lengthOfDirection = this.getHeight2();
			} else {
				throw new UnsupportedOperationException();
			}
			// Float division, so the share runs from 0.0 at the starting edge to 1.0 at the far
			// edge.
			final float elevationShare = shareElevationTo / lengthOfDirection;
			final int difference = this.getSlopeFrom().getElevationAbsolute() - this.getSlopeDownTo().getElevationAbsolute();
			// Part of the neighbor difference still left above the point. For example, a
			// difference of 100 and a share of 0.25 give round(75.0) = 75.
			final int cuttableElevation = Math.round(difference * (1 - elevationShare));
			// Subtracts what has already been descended, so with elevationAbsolute 100 the EAST
			// example yields 100 - (100 - 75) = 75, and the WEST example with share 0.75 yields
			// 100 - 75 = 25.
			final int elevation = this.getElevationAbsolute() - (difference - cuttableElevation);
			return elevation;
		}

		public int getElevationRelative() {
			return this.elevationRelative;
		}

		/**
		 * Resolves the downhill direction once from the slope's position next to a neighbor and
		 * caches it in slopeDirectionHighToLow.
		 */
		public Orientation getSlopeDirection() {
			// Flat areas have no direction, and callers that switch on the result must handle
			// null.
			if (this.slopeFrom == null) {
				return null;
			}
			if (this.slopeDirectionHighToLow == null) {
				final ElevationArea neighborIfSloping;
				// Compares against whichever neighbor does not fully contain this slope, checking
				// slopeFrom first, because only a partly overlapping neighbor shows on which side
				// the slope extends.
				if (!this.slopeFrom.getShape().containsShape(this.getShape())) {
					neighborIfSloping = this.slopeFrom;
				} else if (!this.slopeDownTo.getShape().containsShape(this.getShape())) {
					neighborIfSloping = this.slopeDownTo;
				} else {
					// Both neighbors contain this slope completely, so there is no side to
					// compare.
					throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(78.0F),
							(char) (int) Math.abs(111.0F), 't', (char) Math.abs(32), (char) (int) Math.abs(101.0),
							(char) Math.abs(120), 'p', 'e', (char) Math.abs(99), (char) (int) Math.abs(116L),
							(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
							(char) Math.abs(32), (char) (int) Math.abs(115.0), 'l', 'o', (char) (int) Math.abs(112.0),
							(char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), 'a', 'r', 'e',
							(char) Math.abs(97), (char) (int) Math.abs(32.0F), (char) Math.abs(116),
							(char) (int) Math.abs(111.0), (char) Math.abs(32), (char) Math.abs(98), 'e', ' ', 'f',
							(char) Math.abs(117), (char) (int) Math.abs(108.0), (char) Math.abs(108),
							(char) (int) Math.abs(121.0F), ' ', (char) (int) Math.abs(99L), (char) (int) Math.abs(111L),
							(char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0), (char) Math.abs(97),
							(char) (int) Math.abs(105.0), 'n', 'e', 'd', (char) (int) Math.abs(32.0),
							(char) (int) Math.abs(98L), (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0), 'b',
							(char) (int) Math.abs(111.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0),
							(char) (int) Math.abs(32.0), 'e', (char) (int) Math.abs(108.0F), 'e',
							(char) (int) Math.abs(118.0F), 'a', (char) (int) Math.abs(116.0), 'i', 'o',
							(char) Math.abs(110), (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0), 'r', 'e',
							'a', (char) Math.abs(115)}));
				}

				/**
				 * Direction from the higher to the lower elevation (the
				 * downhill side)
				 */
				final Orientation directionHighToLow;

				// This area starts before the neighbor and also ends before it on the y axis. For
				// example, with this at getY3 0 and getHeight2 100 and the neighbor at 50 and 200,
				// 0 < 50 and 100 < 250 hold; a neighbor with a lower relative elevation gives
				// SOUTH, otherwise NORTH.
				if (this.getY3() < neighborIfSloping.getY3() && this.getY3() + this.getHeight2() < neighborIfSloping.getY3() + neighborIfSloping.getHeight2()) {
					if (neighborIfSloping.elevationRelative < this.elevationRelative) {
						directionHighToLow = Orientation.SOUTH;
					} else {
						directionHighToLow = Orientation.NORTH;
					}
				} else if (this.getY3() > neighborIfSloping.getY3() && this.getY3() < neighborIfSloping.getY3() + neighborIfSloping.getHeight2() && this.getY3() + this.getHeight2() > neighborIfSloping.getY3() + neighborIfSloping.getHeight2()) {
					if (neighborIfSloping.elevationRelative < this.elevationRelative) {
						directionHighToLow = Orientation.NORTH;
					} else {
						directionHighToLow = Orientation.SOUTH;
					}
				} else if (this.getX3() < neighborIfSloping.getX3() && this.getX3() + this.getWidth2() < neighborIfSloping.getX3() + neighborIfSloping.getWidth2()) {
					if (neighborIfSloping.elevationRelative < this.elevationRelative) {
						directionHighToLow = Orientation.EAST;
					} else {
						directionHighToLow = Orientation.WEST;
					}
				} else if (this.getX3() > neighborIfSloping.getX3() && this.getX3() < neighborIfSloping.getX3() + neighborIfSloping.getWidth2() && this.getX3() + this.getWidth2() > neighborIfSloping.getX3() + neighborIfSloping.getWidth2()) {
					if (neighborIfSloping.elevationRelative < this.elevationRelative) {
						directionHighToLow = Orientation.WEST;
					} else {
						directionHighToLow = Orientation.EAST;
					}
				} else {
					// Raised when the two areas do not overlap in any of the four ways checked
					// above, for example when they share the same extent on both axes.
					throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(85.0),
							(char) Math.abs(110), 'e', (char) (int) Math.abs(120L), (char) (int) Math.abs(112L),
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(99.0), 't',
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
							(char) (int) Math.abs(32L), (char) Math.abs(99), (char) (int) Math.abs(111.0F),
							(char) (int) Math.abs(110.0F), (char) (int) Math.abs(102L),
							(char) (int) Math.abs(105L), (char) (int) Math.abs(103.0),
							(char) (int) Math.abs(117.0F), (char) (int) Math.abs(114.0F), 'a',
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0), 'o',
							(char) Math.abs(110), (char) Math.abs(32), 'o', (char) (int) Math.abs(102.0F),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0F),
							(char) (int) Math.abs(108.0), (char) Math.abs(111), (char) Math.abs(112),
							(char) Math.abs(101), '/', (char) Math.abs(101), (char) (int) Math.abs(108L),
							(char) (int) Math.abs(101.0), 'v', 'a', (char) (int) Math.abs(116.0), 'i', 'o',
							(char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0F),
							(char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0), 'e',
							(char) Math.abs(97), (char) (int) Math.abs(115.0)}));
				}
				// Cached for later calls; a shape change through ShapeAssigner does not recompute
				// it.
				this.slopeDirectionHighToLow = directionHighToLow;
			}
			return this.slopeDirectionHighToLow;
		}

		public ElevationArea getSlopeDownTo() {
			return this.slopeDownTo;
		}

		/**
		 * Builds and caches the triangle drawn behind an east or west slope, rising by the slope
		 * length across the slope's width.
		 */
		public Polygon getSlopeBackgroundPolygon() {
			// Reads the cached direction field, so getSlopeDirection must have run earlier; a
			// north or south slope throws IllegalStateException.
			if (!this.slopeDirectionHighToLow.equals(Orientation.EAST) && !this.slopeDirectionHighToLow.equals(Orientation.WEST)) {
				throw new IllegalStateException();
			}
			// The polygon is transient and cached, so it is rebuilt after deserialization but
			// never after a shape change.
			if (this.slopeEastWestRenderedSlopeBackground == null) {
				final int[][] pointsForBigSlope;

				if (Orientation.EAST.equals(this.getSlopeDirection())) {
					// For EAST the right angle sits at the far x edge: the top edge spans the full
					// width and the third point drops getSlopeLength below the far corner.
					pointsForBigSlope = new int[][] { { this.getX3(), this.getY3() }, { this.getX3() + this.getWidth2(), this.getY3() }, { this.getX3() + this.getWidth2(), this.getY3() + this.getSlopeLength() } };
				} else {
					// For WEST the triangle is mirrored, with the drop under the starting x
					// corner.
					pointsForBigSlope = new int[][] { { this.getX3() + this.getWidth2(), this.getY3() }, { this.getX3(), this.getY3() + this.getSlopeLength() }, { this.getX3(), this.getY3() } };
				}
				this.slopeEastWestRenderedSlopeBackground = new Polygon(pointsForBigSlope);
				// Two moveTo calls in this order, first by minus the slope length and then by
				// minus the lower neighbor's absolute elevation, so a negative lower elevation
				// moves the shape the other way.
				this.slopeEastWestRenderedSlopeBackground.moveTo(0, -this.getSlopeLength());
				final int slopeDownFromAbsoluteElevationUnderwaterOffset = this.getSlopeDownTo().getElevationAbsolute();
				this.slopeEastWestRenderedSlopeBackground.moveTo(0, -slopeDownFromAbsoluteElevationUnderwaterOffset);
			}
			return this.slopeEastWestRenderedSlopeBackground;
		}

		/**
		 * Gets the length in elevation, e.g. from +100 elevation to -50
		 * underwater means 150 elevation difference.
		 */
		public int getSlopeLength() {
			return Math.abs(this.getSlopeFrom().getElevationAbsolute() - this.getSlopeDownTo().getElevationAbsolute());
		}

		public ElevationArea getSlopeFrom() {
			return this.slopeFrom;
		}

		public ElevationArea getHigherElevationNeighbor() {
			// Compares magnitudes rather than signed values, so the neighbor farther from 0 wins.
			// With slopeFrom at 100 and slopeDownTo at -150 this returns slopeDownTo; a tie also
			// returns slopeDownTo.
			return Math.abs(this.getSlopeFrom().getElevationAbsolute()) > Math.abs(this.getSlopeDownTo().getElevationAbsolute()) ? this.getSlopeFrom() : this.getSlopeDownTo();
		}

		public float getSlopeVelocityFactorX() {
			// Integer.MIN_VALUE as float marks the factors as not computed yet
			if (this.slopeVelocityFactorX == -2.1474836E09F) {
				// Both getters test the X field, because computeSlopeFactors always fills both
				// factors in one pass.
				this.computeSlopeFactors();
			}
			return this.slopeVelocityFactorX;
		}

		public float getSlopeVelocityFactorY() {
			if (this.slopeVelocityFactorX == -2.1474836E09F) {
				this.computeSlopeFactors();
			}
			return this.slopeVelocityFactorY;
		}

		public int getStackNumber() {
			if (this.slopeFrom != null) {
				// Recurses through both neighbors and keeps the larger number, so a chain of
				// slopes takes the highest base number beneath it; the recursion ends only if
				// following the neighbors never leads back to this area.
				return Math.max(this.slopeFrom.getStackNumber(), this.slopeDownTo.getStackNumber());
			} else {
				return this.stackNumberFromBase;
			}
		}

		public void setBlockingFootprintArea(final BlockingFootprintArea blockingFootprintArea) {
			// Stored in a transient field, so the link has to be set again after deserialization.
			this.blockingFootprintArea = blockingFootprintArea;
		}

	}

	/**
	 * An area with a terrain type.
	 */
	public static class TerrainTypeArea extends MapArea {

		private static final long serialVersionUID = 1L;
		/**
		 * Fixed at construction; there is no setter.
		 */
		private TerrainType terrainType;

		@Deprecated
		public TerrainTypeArea() {
		}

		public TerrainTypeArea(final Shape shape, final TerrainType terrainType, final Integer elevation) {
			super(shape, elevation);
			this.terrainType = terrainType;
		}

		public TerrainType getTerrainType() {
			return this.terrainType;
		}

		/**
		 * Every constant is handled by createDamagableArea, which builds a preset DamagableArea
		 * for it.
		 */
		public enum TerrainType {
			EARTH,
			GRASS,
			CEMENT,
			METAL;

			/**
			 * Creates the damagable area that shows hits on this terrain type.
			 */
			public MapArea.DamagableArea createDamagableArea(final Shape shape, final Integer elevation) {
				// Each branch assigns area and effectShotgunFilename exactly once, which the final
				// locals enforce at compile time.
				final MapArea.DamagableArea area;
				final String effectShotgunFilename;
				// CEMENT gets an effect image, no deformation image, the cement impact sound and
				// the ground flag.
				if (this.equals(CEMENT)) {
					// The shape is passed on through a zero-offset translated call rather than
					// directly.
					area = new MapArea.DamagableArea(shape.translated(0, 0),
							new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0F),
							(char) (int) Math.abs(102.0F), (char) Math.abs(120), (char) (int) Math.abs(47L),
							(char) Math.abs(103), (char) (int) Math.abs(102.0), (char) (int) Math.abs(120L),
							(char) (int) Math.abs(95L), (char) (int) Math.abs(117.0), (char) (int) Math.abs(110L),
							(char) (int) Math.abs(112.0F), (char) Math.abs(97), (char) (int) Math.abs(99.0),
							(char) (int) Math.abs(107L), (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(47L),
							(char) (int) Math.abs(117.0F), 'n', (char) Math.abs(112), (char) (int) Math.abs(97L),
							(char) (int) Math.abs(99.0), (char) (int) Math.abs(107L), 'e', (char) (int) Math.abs(100.0),
							(char) (int) Math.abs(45.0), 'u', (char) (int) Math.abs(105.0), (char) (int) Math.abs(47L),
							(char) Math.abs(101), (char) (int) Math.abs(102L), (char) (int) Math.abs(102.0), 'e', 'c',
							(char) (int) Math.abs(116.0), (char) (int) Math.abs(115.0), (char) (int) Math.abs(47.0F),
							'r', 'i', (char) (int) Math.abs(99.0), (char) (int) Math.abs(111.0F), 'c',
							(char) (int) Math.abs(104L), (char) Math.abs(101), 't', (char) (int) Math.abs(95L),
							(char) (int) Math.abs(99L), 'e', (char) Math.abs(109), (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(110.0F), (char) (int) Math.abs(116L), (char) Math.abs(95), '_',
							(char) (int) Math.abs(95.0), (char) (int) Math.abs(119L), '7', (char) (int) Math.abs(48.0F),
							(char) Math.abs(95), (char) (int) Math.abs(104.0), (char) (int) Math.abs(55L),
							(char) (int) Math.abs(48.0F), (char) (int) Math.abs(95.0F), 'n', (char) (int) Math.abs(49L),
							'5', (char) Math.abs(46), (char) Math.abs(112), 'n', (char) (int) Math.abs(103L)}), null,
							SoundFiles.CEMENT_IMPACT, true, elevation);
					// CEMENT is the only branch that sets this value; the other terrain types keep
					// the default 0.
					area.setSoundOccurancePercent(20);
					// Shotgun effect for cement, applied to the area after the branches.
					effectShotgunFilename = new String(new char[]{'/', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102L),
							(char) Math.abs(120), '/', 'g', (char) (int) Math.abs(102L), (char) (int) Math.abs(120.0F),
							(char) (int) Math.abs(95.0F), 'u', (char) (int) Math.abs(110.0F),
							(char) (int) Math.abs(112L), (char) (int) Math.abs(97.0), 'c',
							(char) (int) Math.abs(107.0F), (char) Math.abs(101), (char) (int) Math.abs(100.0F),
							(char) (int) Math.abs(47.0F), (char) (int) Math.abs(117L), (char) (int) Math.abs(110L),
							(char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99L),
							(char) (int) Math.abs(107L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0),
							(char) (int) Math.abs(45.0), (char) Math.abs(117), (char) (int) Math.abs(105.0), '/', 'e',
							(char) (int) Math.abs(102L), 'f', (char) (int) Math.abs(101.0F), (char) Math.abs(99),
							(char) (int) Math.abs(116L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(47.0F),
							(char) Math.abs(114), 'i', (char) Math.abs(99), (char) (int) Math.abs(111.0F),
							(char) Math.abs(99), (char) (int) Math.abs(104L), 'e', (char) (int) Math.abs(116.0), '_',
							(char) (int) Math.abs(99.0), (char) (int) Math.abs(101.0F), 'm',
							(char) (int) Math.abs(101L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(116L),
							(char) (int) Math.abs(95L), (char) Math.abs(115), (char) (int) Math.abs(104.0F),
							(char) Math.abs(111), (char) (int) Math.abs(116L), (char) (int) Math.abs(103L),
							(char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(95L),
							(char) Math.abs(95), (char) (int) Math.abs(95.0F), (char) (int) Math.abs(119L), '7', '0',
							(char) (int) Math.abs(95L), (char) (int) Math.abs(104L), (char) (int) Math.abs(55L),
							(char) (int) Math.abs(48L), (char) (int) Math.abs(95.0), 'n', (char) (int) Math.abs(49.0F),
							(char) (int) Math.abs(53.0F), '.', 'p', (char) (int) Math.abs(110L),
							(char) (int) Math.abs(103L)});
				} else if (this.equals(METAL)) {
					// METAL also gets an effect image, no deformation image and the ground flag,
					// but with the metal impact sound.
					area = new MapArea.DamagableArea(shape.translated(0, 0),
							new String(new char[]{(char) (int) Math.abs(47.0), (char) Math.abs(103), 'f',
							(char) (int) Math.abs(120.0), '/', (char) (int) Math.abs(103.0F),
							(char) (int) Math.abs(102.0), (char) Math.abs(120), '_', (char) (int) Math.abs(117L),
							(char) Math.abs(110), (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0F),
							(char) (int) Math.abs(99L), (char) Math.abs(107), 'e', (char) (int) Math.abs(100L),
							(char) (int) Math.abs(47.0F), (char) (int) Math.abs(117.0), (char) (int) Math.abs(110L),
							(char) (int) Math.abs(112.0F), (char) Math.abs(97), 'c', 'k', 'e',
							(char) (int) Math.abs(100L), (char) Math.abs(45), 'u', 'i', '/',
							(char) (int) Math.abs(101.0), (char) (int) Math.abs(102.0F), 'f',
							(char) (int) Math.abs(101L), (char) Math.abs(99), 't', (char) (int) Math.abs(115.0), '/',
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(99L),
							(char) (int) Math.abs(111.0F), 'c', (char) (int) Math.abs(104.0F), (char) Math.abs(101),
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(95.0F), (char) (int) Math.abs(115.0F),
							(char) (int) Math.abs(116L), (char) Math.abs(101), 'e', (char) (int) Math.abs(108.0), '.',
							'p', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0)}), null,
							SoundFiles.METAL_IMPACT, true, elevation);
					effectShotgunFilename = new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0),
							(char) (int) Math.abs(102.0), (char) (int) Math.abs(120.0F), (char) (int) Math.abs(47L),
							'g', (char) (int) Math.abs(102.0F), (char) Math.abs(120), '_',
							(char) (int) Math.abs(117.0F), (char) Math.abs(110), (char) (int) Math.abs(112.0F),
							(char) (int) Math.abs(97L), (char) (int) Math.abs(99.0), (char) (int) Math.abs(107L), 'e',
							(char) (int) Math.abs(100.0F), (char) (int) Math.abs(47L), 'u', 'n',
							(char) (int) Math.abs(112.0F), 'a', (char) (int) Math.abs(99.0), 'k',
							(char) (int) Math.abs(101.0F), 'd', '-', (char) Math.abs(117), (char) (int) Math.abs(105L),
							(char) (int) Math.abs(47.0F), 'e', 'f', (char) (int) Math.abs(102L), 'e',
							(char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0F), 's', '/',
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(105L), (char) Math.abs(99),
							(char) Math.abs(111), (char) (int) Math.abs(99.0F), 'h', 'e', (char) (int) Math.abs(116L),
							'_', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116L), (char) Math.abs(101),
							(char) (int) Math.abs(101.0F), (char) Math.abs(108), (char) Math.abs(95),
							(char) (int) Math.abs(115.0), (char) (int) Math.abs(104.0F), (char) Math.abs(111), 't',
							(char) (int) Math.abs(103L), (char) Math.abs(117), 'n', (char) (int) Math.abs(46.0),
							(char) Math.abs(112), 'n', (char) (int) Math.abs(103.0F)});
				} else {
					// The earlier branches cover CEMENT and METAL and this check covers GRASS and
					// EARTH, so with the four current constants the throw is reached only if a new
					// constant is added without a branch.
					if (!this.equals(GRASS) && !this.equals(EARTH)) {
						throw new UnsupportedOperationException();
					}
					// GRASS and EARTH share one preset: an effect image and a deformation image,
					// but a null sound filename.
					area = new MapArea.DamagableArea(shape.translated(0, 0),
							new String(new char[]{(char) Math.abs(47), 'g', (char) (int) Math.abs(102.0),
							(char) Math.abs(120), '/', 'g', 'f', (char) Math.abs(120), '_', 'u',
							(char) (int) Math.abs(110.0), (char) (int) Math.abs(112.0), 'a', (char) (int) Math.abs(99L),
							'k', (char) Math.abs(101), 'd', (char) (int) Math.abs(47L), (char) (int) Math.abs(117.0),
							(char) Math.abs(110), 'p', (char) Math.abs(97), (char) Math.abs(99),
							(char) (int) Math.abs(107.0F), 'e', (char) (int) Math.abs(100.0F),
							(char) (int) Math.abs(45.0), (char) (int) Math.abs(117.0), 'i', (char) (int) Math.abs(47L),
							'e', 'f', (char) Math.abs(102), (char) Math.abs(101), (char) (int) Math.abs(99L),
							(char) Math.abs(116), (char) (int) Math.abs(115L), '/', 'r', (char) Math.abs(105),
							(char) (int) Math.abs(99.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(99L), 'h',
							'e', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(95.0F),
							(char) (int) Math.abs(101L), 'a', 'r', (char) (int) Math.abs(116.0),
							(char) (int) Math.abs(104.0), (char) (int) Math.abs(95L), '_', (char) (int) Math.abs(95.0),
							(char) (int) Math.abs(119L), (char) (int) Math.abs(55.0F), (char) Math.abs(48),
							(char) (int) Math.abs(95L), 'h', '7', '0', (char) (int) Math.abs(95L),
							(char) (int) Math.abs(110.0), '1', '5', (char) (int) Math.abs(46.0), 'p', 'n',
							(char) (int) Math.abs(103L)}),
							new String(new char[]{'/', (char) Math.abs(103), (char) (int) Math.abs(102.0), 'x',
							(char) (int) Math.abs(47.0), (char) Math.abs(103), 'f', 'x', '_',
							(char) (int) Math.abs(117.0), 'n', (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0),
							(char) Math.abs(99), 'k', (char) Math.abs(101), (char) (int) Math.abs(100.0F),
							(char) (int) Math.abs(47L), 'u', 'n', (char) (int) Math.abs(112.0), (char) Math.abs(97),
							(char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0), (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(100.0F), (char) (int) Math.abs(45.0), (char) (int) Math.abs(109L),
							(char) (int) Math.abs(97L), (char) Math.abs(112), (char) Math.abs(115),
							(char) (int) Math.abs(47L), (char) (int) Math.abs(100.0), 'e', (char) Math.abs(102), 'o',
							(char) Math.abs(114), (char) (int) Math.abs(109.0F), 'a', (char) (int) Math.abs(116.0), 'i',
							(char) Math.abs(111), 'n', 's', (char) (int) Math.abs(47.0F), (char) (int) Math.abs(98.0F),
							(char) (int) Math.abs(117.0), 'l', 'l', 'e', (char) Math.abs(116),
							(char) (int) Math.abs(104.0F), (char) (int) Math.abs(111.0), 'l', 'e', (char) Math.abs(95),
							(char) Math.abs(103), (char) (int) Math.abs(114L), (char) Math.abs(97),
							(char) Math.abs(115), 's', (char) Math.abs(46), (char) (int) Math.abs(112L), 'n', 'g'}),
							null, true, elevation);
					// Only the soft terrain types get a separate shotgun deformation image; the
					// other branches leave it null.
					area.setDeformationShotgunFilename(new String(new char[]{(char) Math.abs(47), 'g', 'f', 'x', (char) Math.abs(47),
							(char) (int) Math.abs(103.0), (char) Math.abs(102), (char) (int) Math.abs(120.0F),
							(char) (int) Math.abs(95.0F), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0),
							(char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99L), 'k',
							(char) (int) Math.abs(101L), (char) (int) Math.abs(100L), '/', (char) Math.abs(117), 'n',
							(char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0),
							(char) (int) Math.abs(107L), (char) (int) Math.abs(101L), (char) Math.abs(100), '-', 'm',
							(char) Math.abs(97), 'p', 's', '/', (char) (int) Math.abs(100.0),
							(char) (int) Math.abs(101.0), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0F),
							(char) (int) Math.abs(114.0), 'm', (char) (int) Math.abs(97.0),
							(char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(111.0), (char) Math.abs(110), 's',
							'/', 'b', (char) (int) Math.abs(117L), (char) (int) Math.abs(108.0), (char) Math.abs(108),
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(116L), 'h', (char) Math.abs(111), 'l',
							'e', '_', (char) (int) Math.abs(103L), (char) (int) Math.abs(114.0F),
							(char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0F),
							'_', (char) (int) Math.abs(115.0), (char) Math.abs(104), (char) (int) Math.abs(111.0F),
							(char) (int) Math.abs(116.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(117.0),
							'n', (char) (int) Math.abs(46.0), 'p', (char) (int) Math.abs(110L),
							(char) (int) Math.abs(103.0)}));
					effectShotgunFilename = new String(new char[]{(char) (int) Math.abs(47L), 'g', 'f', (char) Math.abs(120), '/', 'g',
							(char) (int) Math.abs(102L), (char) (int) Math.abs(120.0F), (char) (int) Math.abs(95L),
							(char) (int) Math.abs(117.0), 'n', (char) (int) Math.abs(112.0),
							(char) (int) Math.abs(97.0F), 'c', 'k', (char) (int) Math.abs(101.0), 'd',
							(char) (int) Math.abs(47.0), 'u', 'n', (char) (int) Math.abs(112.0F), 'a', 'c', 'k',
							(char) (int) Math.abs(101L), 'd', '-', (char) (int) Math.abs(117.0F),
							(char) (int) Math.abs(105.0F), (char) (int) Math.abs(47.0), 'e', (char) Math.abs(102),
							(char) Math.abs(102), (char) (int) Math.abs(101.0), (char) (int) Math.abs(99L), 't', 's',
							(char) (int) Math.abs(47.0), 'r', 'i', (char) (int) Math.abs(99.0F),
							(char) (int) Math.abs(111.0), (char) Math.abs(99), 'h', (char) Math.abs(101),
							(char) (int) Math.abs(116L), (char) (int) Math.abs(95.0), (char) Math.abs(101),
							(char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(116L), 'h',
							(char) (int) Math.abs(95.0F), (char) Math.abs(115), 'h', (char) (int) Math.abs(111L),
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(117.0F),
							'n', (char) (int) Math.abs(95L), (char) (int) Math.abs(95.0), (char) (int) Math.abs(95.0F),
							(char) (int) Math.abs(119L), (char) (int) Math.abs(55L), '0', '_', (char) Math.abs(104),
							(char) (int) Math.abs(55.0), '0', '_', (char) Math.abs(110), (char) (int) Math.abs(49.0F),
							(char) Math.abs(53), '.', 'p', (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0)});
				}
				// Applied after the branches so every terrain type ends up with a shotgun effect
				// filename.
				area.setEffectShotgunFilename(effectShotgunFilename);
				return area;
			}
		}

	}

	/**
	 * An area that shows an effect, a deformation and a sound when damaged.
	 */
	public static class DamagableArea extends MapArea implements Serializable {

		private static final long serialVersionUID = 1L;
		public final static String EFFECT_ALIGNMENT_EAST = new String(new char[]{(char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L)});
		public final static String EFFECT_ALIGNMENT_NORTH = new String(new char[]{(char) Math.abs(110),
				(char) (int) Math.abs(111L), 'r', (char) Math.abs(116), (char) Math.abs(104)});
		public final static String EFFECT_ALIGNMENT_WEST = new String(new char[]{(char) (int) Math.abs(119L),
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0F)});
		/**
		 * Passed in through the constructors; TerrainType presets set it to true, while
		 * PropDamagableArea and DamagableAreaCustomDeformation set it to false.
		 */
		private boolean ground;
		private String deformationFilename;
		private String deformationShotgunFilename;
		private String soundFilename;
		/**
		 * Defaults to 0 and is stored without any range check.
		 */
		private int soundOccurancePercent;
		private String effectAlignment;
		private String effectFilename;
		/**
		 * Package-private, so DamagableAreaCustomDeformation writes it directly; copyFieldsTo does
		 * not copy it and the base constructors leave it at 0.
		 */
		int effectFrameWidth;
		private String effectShotgunFilename;

		/**
		 * Leaves every field null or zero, including shape and elevation.
		 */
		public DamagableArea() {
		}

		public DamagableArea(final int x, final int y, final int width, final int height, final String effectFilename, final String deformationFilename, final String soundFilename, final boolean ground, final Integer elevation) {
			this(new Rectangle(x, y, width, height), effectFilename, deformationFilename, soundFilename, ground, elevation);
		}

		public DamagableArea(final Shape shape, final String effectFilename, final String deformationFilename, final String soundFilename, final boolean ground, final Integer elevation) {
			super(shape, elevation);
			this.effectFilename = effectFilename;
			this.deformationFilename = deformationFilename;
			this.soundFilename = soundFilename;
			this.ground = ground;
		}

		@Override
		public MapArea.DamagableArea copyOffset(final int offsetX, final int offsetY, final Integer elevation) {
			// Builds the copy directly, not through super.copyOffset, so the DynamicElevation and
			// propertyInstance are not carried over. PropDamagableArea inherits this method, so
			// its copies are plain DamagableArea instances without an animation filename.
			final MapArea.DamagableArea copy = new MapArea.DamagableArea(this.getShape().translated(offsetX, offsetY), this.effectFilename, this.deformationFilename, this.soundFilename, this.ground, elevation);
			// Carries over the fields that the constructor does not take; the deformation filename
			// is passed to the constructor and then assigned here again.
			this.copyFieldsTo(copy);
			return copy;
		}

		/**
		 * Copies five fields by reference; effectFrameWidth is not among them, so subclasses that
		 * use it copy it themselves.
		 */
		void copyFieldsTo(final MapArea.DamagableArea copyThis) {
			copyThis.effectShotgunFilename = this.effectShotgunFilename;
			copyThis.deformationFilename = this.deformationFilename;
			copyThis.deformationShotgunFilename = this.deformationShotgunFilename;
			copyThis.effectAlignment = this.effectAlignment;
			copyThis.soundOccurancePercent = this.soundOccurancePercent;
		}

		public String getDeformationFilename() {
			return this.deformationFilename;
		}

		public String getDeformationShotgunFilename() {
			return this.deformationShotgunFilename;
		}

		public String getEffectAlignment() {
			return this.effectAlignment;
		}

		public String getEffectFilename() {
			return this.effectFilename;
		}

		public int getEffectFrameWidth() {
			return this.effectFrameWidth;
		}

		public String getEffectShotgunFilename() {
			return this.effectShotgunFilename;
		}

		public String getSoundFilename() {
			return this.soundFilename;
		}

		public int getSoundOccurancePercent() {
			return this.soundOccurancePercent;
		}

		public boolean isGround() {
			return this.ground;
		}

		public void setDeformationShotgunFilename(final String deformationShotgunFilename) {
			this.deformationShotgunFilename = deformationShotgunFilename;
		}

		public void setEffectFilename(final String effectFilename) {
			this.effectFilename = effectFilename;
		}

		public void setEffectShotgunFilename(final String effectShotgunFilename) {
			this.effectShotgunFilename = effectShotgunFilename;
		}

		public void setSoundFilename(final String soundFilename) {
			this.soundFilename = soundFilename;
		}

		/**
		 * Stored as given, with no check that the value lies between 0 and 100.
		 */
		public void setSoundOccurancePercent(final int soundOccurancePercent) {
			this.soundOccurancePercent = soundOccurancePercent;
		}

	}

	/**
	 * A damagable prop that blocks up to its own height.
	 */
	public static final class PropDamagableArea extends MapArea.DamagableArea implements Serializable, ElevationProvider {

		private static final long serialVersionUID = 1L;
		/**
		 * Set only by the full constructor; there is no setter.
		 */
		private String animationFilename;

		public PropDamagableArea() {
		}

		public PropDamagableArea(final int x, final int y, final int width, final int height, final String effectFilename, final String deformationFilename, final String soundFilename, final String animationFilename) {
			// Props are never ground areas and pass a null elevation, so getElevation on a prop
			// throws NullPointerException unless a DynamicElevation is attached.
			super(x, y, width, height, effectFilename, deformationFilename, soundFilename, false, null);
			this.animationFilename = animationFilename;
		}

		public String getAnimationFilename() {
			return this.animationFilename;
		}

		@Override
		public int getElevationHeight() {
			// A prop reaches as high as its getHeight2 value, so its blocking height follows its
			// shape.
			return this.getHeight2();
		}

		@Override
		public ElevationArea getSourceElevationArea() {
			return null;
		}

		@Override
		public boolean equals(final Object obj) {
			// Like ElevationArea, equality and hashCode use only the shape, while the
			// DamagableArea base keeps identity equality.
			if (!(obj instanceof MapArea.PropDamagableArea)) {
				return false;
			}
			return ((MapArea.PropDamagableArea) obj).getShape().equals(this.getShape());
		}

		@Override
		public int hashCode() {
			return this.getShape().hashCode();
		}

	}

	/**
	 * A damagable area with its own deformation image area.
	 */
	public static class DamagableAreaCustomDeformation extends DamagableArea implements Serializable {

		private static final long serialVersionUID = 1L;
		private String alignment;
		/**
		 * Separate from the damage shape and may be null; ShapeAssigner.setDeformationImageArea
		 * can replace it later.
		 */
		private Shape deformationImageArea;
		private boolean noImage;

		public DamagableAreaCustomDeformation() {
		}

		public DamagableAreaCustomDeformation(final Shape damagableImageArea, final String filename_effect, final String filename_effect_02obj_furniture_building_51_deformation_10, final String filename_sound, final int effectFrameWidth, final Shape deformationImageArea, final Integer elevation) {
			// Custom deformation areas are always created as non-ground areas.
			super(damagableImageArea, filename_effect, filename_effect_02obj_furniture_building_51_deformation_10, filename_sound, false, elevation);
			// Written directly because effectFrameWidth is a package-private field of
			// DamagableArea with no setter.
			this.effectFrameWidth = effectFrameWidth;
			this.deformationImageArea = deformationImageArea;
		}

		@Override
		public MapArea.DamagableArea copyOffset(final int offsetX, final int offsetY, final Integer elevation) {
			// Moves both the damage shape and the deformation image area by the same offset,
			// keeping a null deformation area null, so the two stay aligned on the copy.
			final DamagableAreaCustomDeformation copy = new DamagableAreaCustomDeformation(this.getShape().translated(offsetX, offsetY), this.getEffectFilename(), this.getDeformationFilename(), this.getSoundFilename(), this.effectFrameWidth, this.deformationImageArea == null ? null : this.deformationImageArea.translated(offsetX, offsetY), elevation);
			this.copyFieldsTo(copy);
			copy.alignment = this.alignment;
			copy.effectFrameWidth = this.effectFrameWidth;
			// Carries over the flag, which the constructor does not take.
			copy.noImage = this.noImage;
			return copy;
		}

		public String getAlignment() {
			return this.alignment;
		}

		public Shape getDeformationImageArea() {
			return this.deformationImageArea;
		}

		public boolean isNoImage() {
			return this.noImage;
		}

	}

	/**
	 * The area of a neighborhood.
	 */
	public static class NeighborhoodArea extends MapArea {

		private static final long serialVersionUID = 1L;
		/**
		 * Left at 0 by the only shown constructor; there is no setter.
		 */
		private int neighborhoodId;

		@Deprecated
		public NeighborhoodArea() {
		}

		public int getNeighborhoodId() {
			return this.neighborhoodId;
		}

		@Override
		public String toString() {
			// Joins fixed label text, the id, more fixed text and the shape's text in that order.
			return new String(new char[]{(char) (int) Math.abs(78L), 'e', 'i', 'g', (char) (int) Math.abs(104L),
					(char) (int) Math.abs(98.0), 'o', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(104L),
					(char) (int) Math.abs(111.0F), (char) Math.abs(111), 'd', (char) (int) Math.abs(44.0),
					(char) (int) Math.abs(32.0), (char) (int) Math.abs(73.0F), (char) (int) Math.abs(68L),
					(char) (int) Math.abs(32.0), '=', (char) (int) Math.abs(32.0)}) + this.neighborhoodId
					+ new String(new char[]{',', ' ', (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(101.0), 'a', (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0), ' '})
					+ this.getShape();
		}

	}

	/**
	 * A vertical or horizontal zebra crossing.
	 */
	public static class ZebraCrossing extends MapArea {
		private static final long serialVersionUID = 1L;

		/**
		 * Fixed at construction; the deprecated constructor leaves it false.
		 */
		private boolean vertical;

		@Deprecated
		public ZebraCrossing() {
		}

		public ZebraCrossing(final Shape area, final boolean vertical, final Integer elevation) {
			super(area, elevation);
			this.vertical = vertical;
		}

		public boolean isVertical() {
			return this.vertical;
		}

	}

	/**
	 * A cover area that belongs to a fence.
	 */
	public static class CoverAreaFence extends CoverArea {
		private static final long serialVersionUID = 1L;

		/**
		 * Public reference to the fence this cover belongs to. CoverAreaFence does not override
		 * copyOffset, so a copy made through it is a plain CoverArea without the fence.
		 */
		public MapArea.FenceArea fence;

		public CoverAreaFence(final Shape shape, final String coverImageFilename, final MapArea.FenceArea fence, final Integer elevation) {
			// Delegates to CoverArea, which stores the cover image filename; groundLevel and
			// shadow stay false.
			super(shape, coverImageFilename, elevation);
			this.fence = fence;
		}

	}

	public static class FenceArea extends MapArea {
		private static final long serialVersionUID = 1L;
		/**
		 * Must match the shape's proportions, which the constructor checks; the field is public
		 * and can be changed afterwards without any check.
		 */
		public Orientation alignment;
		public String debugString;
		/**
		 * Initialized to empty lists; copyWithShape hands the same list objects to the copy, so
		 * adding a point to one fence's list changes the other.
		 */
		public List<Rectangle> horizontalConnectionPoints = new ArrayList<>();
		public FenceType type;

		@Deprecated
		public FenceArea() {
		}

		/**
		 * Validates the alignment against the shape before storing type and alignment.
		 */
		public FenceArea(final Shape shape, final FenceType type, final Orientation alignment, final Integer elevation) {
			super(shape, elevation);
			// If getMinY exceeds getMinX, alignment must be NORTH or SOUTH; if it is smaller, EAST
			// or WEST. For example, getMinY 10 and getMinX 200 allow only EAST or WEST. When the
			// two are equal, neither side is tested, so any alignment, even null, passes.
			if (shape.getMinY() > shape.getMinX() && !alignment.equals(Orientation.NORTH) && !alignment.equals(Orientation.SOUTH) || shape.getMinY() < shape.getMinX() && !alignment.equals(Orientation.EAST) && !alignment.equals(Orientation.WEST)) {
				throw new IllegalArgumentException(new String(new char[]{'A', (char) (int) Math.abs(108L),
						(char) (int) Math.abs(105.0), 'g', (char) (int) Math.abs(110L), (char) (int) Math.abs(109.0F),
						(char) (int) Math.abs(101L), (char) (int) Math.abs(110.0), 't', (char) (int) Math.abs(32.0F),
						(char) Math.abs(91)}) + alignment + new String(new char[]{(char) (int) Math.abs(93.0F), ' ',
						(char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0), (char) Math.abs(32), 'n',
						(char) (int) Math.abs(111L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F),
						(char) (int) Math.abs(118.0), (char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(105.0),
						(char) Math.abs(100), ' ', (char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0), 'r',
						(char) Math.abs(32), (char) (int) Math.abs(102.0), 'e', (char) (int) Math.abs(110.0),
						(char) (int) Math.abs(99.0), 'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0F),
						(char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + shape
						+ new String(new char[]{(char) (int) Math.abs(93.0F)}));
			}
			this.type = type;
			this.alignment = alignment;
		}

		@Override
		public MapArea.FenceArea copyOffset(final int offsetX, final int offsetY, final Integer elevation) {
			// Unboxes the Integer elevation for copyWithShape, so a null elevation throws
			// NullPointerException.
			return this.copyWithShape(this.getShape().translated(offsetX, offsetY), elevation);
		}

		/**
		 * Builds a fence with a new shape and this fence's type and alignment, so the
		 * constructor's alignment check runs again on the new shape.
		 */
		public MapArea.FenceArea copyWithShape(final Shape shape, final int elevation) {
			final MapArea.FenceArea mapArea = new FenceArea(shape, this.type, this.alignment, elevation);
			// Offsets of 0 because the new shape is already in place; for FenceArea the hook is
			// the base no-op.
			this.copyExtrasTo(mapArea, 0, 0);
			// The connection point lists are shared by reference, not copied.
			mapArea.horizontalConnectionPoints = this.horizontalConnectionPoints;
			mapArea.verticalConnectionPoints = this.verticalConnectionPoints;
			// The copy gets no DynamicElevation; only the fields above are carried over.
			mapArea.debugString = this.debugString;
			return mapArea;
		}

		/**
		 * Declared after the methods but still initialized before the constructor body runs, like
		 * every other instance field initializer.
		 */
		public List<Rectangle> verticalConnectionPoints = new ArrayList<>();

		@Override
		public Rectangle getShape() {
			// Narrows the return type to Rectangle; a non-Rectangle shape, for example one set
			// through ShapeAssigner, throws ClassCastException here.
			return (Rectangle) super.getShape();
		}

	}

	public static class CoverArea extends MapArea implements Serializable {

		private static final long serialVersionUID = 1L;
		/**
		 * Not copied by copyOffset or copyExtrasTo, so copies start without cropping.
		 */
		private Rectangle coverImageCropping;
		private String coverImageFilename;
		private boolean groundLevel;
		boolean shadow;
		/**
		 * Null until set; copyExtrasTo builds a new list of moved copies instead of sharing this
		 * one.
		 */
		private List<CoverArea> smallerIntersectingCoverAreas;

		public CoverArea() {
		}

		public CoverArea(final Shape shape, final String coverImageFilename, final Integer elevation) {
			super(shape, elevation);
			this.coverImageFilename = coverImageFilename;
		}

		@Override
		public MapArea.CoverArea copyOffset(final int offsetX, final int offsetY, final Integer elevation) {
			// Passes the moved shape and image filename to the constructor and leaves the rest to
			// copyExtrasTo with the same offsets.
			final MapArea.CoverArea copy = new MapArea.CoverArea(this.getShape().translated(offsetX, offsetY), this.coverImageFilename, elevation);
			this.copyExtrasTo(copy, offsetX, offsetY);
			return copy;
		}

		@Override
		public void copyExtrasTo(final MapArea mapArea, final int offsetX, final int offsetY) {
			// Runs the base hook first so any state handled above this class is copied before the
			// cover fields.
			super.copyExtrasTo(mapArea, offsetX, offsetY);
			// The target must be a CoverArea, or the cast throws ClassCastException.
			final MapArea.CoverArea coverArea = (MapArea.CoverArea) mapArea;
			coverArea.groundLevel = this.groundLevel;
			if (this.smallerIntersectingCoverAreas != null) {
				coverArea.smallerIntersectingCoverAreas = new ArrayList<>();
				for (final CoverArea intersectingCoverArea : this.smallerIntersectingCoverAreas) {
					// Each nested area is copied recursively with the same offset and its own
					// current elevation, so one with a null elevation and no DynamicElevation
					// throws NullPointerException.
					coverArea.smallerIntersectingCoverAreas.add(intersectingCoverArea.copyOffset(offsetX, offsetY, intersectingCoverArea.getElevation()));
				}
			}
			// shadow has no setter outside the package, so copying is how it reaches the copy.
			coverArea.shadow = this.shadow;
		}

		@Override
		public boolean equals(final Object obj) {
			// Two cover areas are equal when the shape's getMaxX and getMaxY and the getWidth2 and
			// getHeight2 values match, regardless of image or elevation.
			boolean equal = false;
			if (!(obj instanceof MapArea.CoverArea)) {
				return equal;
			} else {
				final MapArea.CoverArea otherCoverArea = (MapArea.CoverArea) obj;
				// Since getWidth2 and getHeight2 read getMinY and getMinX, this compares all four
				// shape bounds.
				if (this.getShape().getMaxX() == otherCoverArea.getShape().getMaxX() && this.getShape().getMaxY() == otherCoverArea.getShape().getMaxY() && this.getWidth2() == otherCoverArea.getWidth2() && this.getHeight2() == otherCoverArea.getHeight2()) {
					equal = true;
				}
			}
			return equal;

		}

		public Rectangle getCoverImageCropping() {
			return this.coverImageCropping;
		}

		public String getCoverImageFilename() {
			return this.coverImageFilename;
		}

		/**
		 * The smaller cover areas intersecting this one, or null if none were
		 * set.
		 */
		public List<CoverArea> getSmallerIntersectingCoverAreas() {
			return this.smallerIntersectingCoverAreas;
		}

		@Override
		public int hashCode() {
			// Built only from values that equals compares, so equal cover areas always have equal
			// hash codes.
			return this.getHeight2() + this.getWidth2();
		}

		public boolean isGroundLevel() {
			return this.groundLevel;
		}

		public boolean isShadow() {
			return this.shadow;
		}

		public void setCoverImageCropping(final Rectangle coverImageCropping) {
			this.coverImageCropping = coverImageCropping;
		}

		/**
		 * Changes this instance and returns it for chaining; it does not make a copy.
		 */
		public MapArea.CoverArea withGroundLevel(final boolean trueFalse) {
			this.groundLevel = trueFalse;
			return this;
		}

	}

	public static class ClippingArea extends MapArea implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Set only by withElevationSurface, and copyOffset does not copy it, so copies start with
		 * false.
		 */
		private boolean elevationSurface;
		/**
		 * The only extra flag that copyOffset carries over.
		 */
		private boolean groundLevel;

		@Deprecated
		public ClippingArea() {
		}

		public ClippingArea(final Shape shape, final Integer elevation) {
			super(shape, elevation);
		}

		@Override
		public MapArea.ClippingArea copyOffset(final int offsetX, final int offsetY, final Integer elevation) {
			// The copy gets a new moved shape and the given elevation and does not take over the
			// DynamicElevation.
			final MapArea.ClippingArea copy = new MapArea.ClippingArea(this.getShape().translated(offsetX, offsetY), elevation);
			copy.groundLevel = this.groundLevel;
			return copy;
		}

		@Override
		public boolean equals(final Object obj) {
			boolean equal = false;
			if (!(obj instanceof MapArea.ClippingArea)) {
				return equal;
			} else {
				final MapArea.ClippingArea otherClippingArea = (MapArea.ClippingArea) obj;
				// Same four-bound comparison as in CoverArea, using the shape's getMaxX and
				// getMaxY plus getWidth2 and getHeight2.
				if (this.getShape().getMaxX() == otherClippingArea.getShape().getMaxX() && this.getShape().getMaxY() == otherClippingArea.getShape().getMaxY() && this.getWidth2() == otherClippingArea.getWidth2() && this.getHeight2() == otherClippingArea.getHeight2()) {
					equal = true;
				}
			}
			return equal;

		}

		@Override
		public int hashCode() {
			// Uses only getX3, which is one of the values equals compares, so equal clipping areas
			// share a hash code.
			return this.getX3();
		}

		public boolean isElevationSurface() {
			return this.elevationSurface;
		}

		public boolean isGroundLevel() {
			return this.groundLevel;
		}

		/**
		 * One-way switch that returns this for chaining; nothing in this class turns it off again.
		 */
		public MapArea.ClippingArea withElevationSurface() {
			this.elevationSurface = true;
			return this;
		}

		public void setGroundLevel(final boolean groundLevel) {
			this.groundLevel = groundLevel;
		}

	}

	public static class Driveway extends MapArea {

		private static final long serialVersionUID = 1L;
		/**
		 * Lazily computed and never cleared, so it keeps describing the shape as it was at the
		 * first call.
		 */
		private Rectangle imageArea;
		private Orientation orientation;

		@Deprecated
		public Driveway() {
		}

		public Rectangle getImageArea() {
			// Widens the driveway across its direction by the border width on both sides.
			if (this.imageArea == null) {
				final boolean isHorizontal = this.isHorizontal();
				final int borderWidth = this.getBorderWidth();
				// For a horizontal driveway at getX3 0, getY3 100, getWidth2 400 and getHeight2
				// 60, the border is 51 and the result is Rectangle(0, 49, 400, 162); a vertical
				// one is widened in x by 53 on each side instead.
				this.imageArea = new Rectangle(this.getX3() - (isHorizontal ? 0 : borderWidth), this.getY3() - (isHorizontal ? borderWidth : 0), this.getWidth2() + (isHorizontal ? 0 : borderWidth * 2), this.getHeight2() + (isHorizontal ? borderWidth * 2 : 0));
			}
			return this.imageArea;
		}

		public Orientation getOrientation() {
			return this.orientation;
		}

		public int getBorderWidth() {
			// Horizontal driveways use 51 and vertical ones 53.
			return this.isHorizontal() ? 51 : 53;
		}

		public boolean isHorizontal() {
			// EAST and WEST count as horizontal and everything else as vertical; a null
			// orientation throws NullPointerException.
			return this.orientation.equals(Orientation.EAST) || this.orientation.equals(Orientation.WEST);
		}

	}

	public static class Sidewalk extends MapArea {

		private static final long serialVersionUID = 1L;
		/**
		 * Corner references for the ends of the street; each matching image-area getter
		 * dereferences its corner, so it must be set before that getter is called on a horizontal
		 * sidewalk.
		 */
		public SidewalkCorner endOfStreetNorthOrWestCornerNorthOrWest;
		private Rectangle endOfStreetNorthOrWestCornerNorthOrWestImageArea;
		public SidewalkCorner endOfStreetNorthOrWestCornerSouthOrEast;
		private Rectangle endOfStreetNorthOrWestCornerSouthOrEastImageArea;
		public SidewalkCorner endOfStreetSouthOrEastCornerNorthOrWest;
		private Rectangle endOfStreetSouthOrEastCornerNorthOrWestImageArea;
		public SidewalkCorner endOfStreetSouthOrEastCornerSouthOrEast;
		public Rectangle endOfStreetSouthOrEastCornerSouthOrEastImageArea;
		/**
		 * Public lane count, not read by any method in this class.
		 */
		public int lanes;
		public SidewalkCorner northEastCorner;
		public SidewalkCorner northWestCorner;
		public boolean renderHintCapEndNorthOrWest;
		public boolean renderHintCapEndSouthOrEast;
		public SidewalkCorner southEastCorner;
		public SidewalkCorner southWestCorner;
		private SidewalkType type;

		@Deprecated
		public Sidewalk() {
		}

		/**
		 * Returns a rectangle of the given image size anchored at the corner's getX3 and getY3.
		 * The result is cached, so the size passed on the first call wins and later arguments are
		 * ignored.
		 */
		public Rectangle getEndOfStreetNorthOrWestCornerNorthOrWestImageArea(final int imageWidth, final int imageHeight) {
			if (this.endOfStreetNorthOrWestCornerNorthOrWestImageArea == null) {
				final boolean isVertical = this.isVertical();
				// Vertical sidewalks are not supported by any of the four corner image getters and
				// throw UnsupportedOperationException.
				if (isVertical) {
					throw new UnsupportedOperationException(new String(new char[]{'N', (char) (int) Math.abs(111.0F),
							(char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(105.0),
							(char) (int) Math.abs(109.0), 'p', (char) (int) Math.abs(108L), (char) (int) Math.abs(101L),
							'm', (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0), 't',
							(char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0)}));
				} else {
					this.endOfStreetNorthOrWestCornerNorthOrWestImageArea = new Rectangle(this.endOfStreetNorthOrWestCornerNorthOrWest.getX3(), this.endOfStreetNorthOrWestCornerNorthOrWest.getY3(), imageWidth, imageHeight);
				}
			}
			return this.endOfStreetNorthOrWestCornerNorthOrWestImageArea;
		}

		public Rectangle getEndOfStreetNorthOrWestCornerSouthOrEastImageArea(final int imageWidth, final int imageHeight) {
			if (this.endOfStreetNorthOrWestCornerSouthOrEastImageArea == null) {
				final boolean isVertical = this.isVertical();
				if (isVertical) {
					throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(78.0F),
							(char) Math.abs(111), (char) Math.abs(116), (char) (int) Math.abs(32L), 'i', 'm', 'p',
							(char) Math.abs(108), (char) (int) Math.abs(101.0), (char) (int) Math.abs(109L),
							(char) (int) Math.abs(101L), (char) Math.abs(110), (char) (int) Math.abs(116.0),
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L)}));
				} else {
					// Moves the rectangle up so that its bottom edge lines up with the corner's
					// bottom edge: y = getY3 - (imageHeight - getHeight2).
					this.endOfStreetNorthOrWestCornerSouthOrEastImageArea = new Rectangle(this.endOfStreetNorthOrWestCornerSouthOrEast.getX3(), this.endOfStreetNorthOrWestCornerSouthOrEast.getY3() - (imageHeight - this.endOfStreetNorthOrWestCornerSouthOrEast.getHeight2()), imageWidth, imageHeight);
				}
			}
			return this.endOfStreetNorthOrWestCornerSouthOrEastImageArea;
		}

		public Rectangle getEndOfStreetSouthOrEastCornerNorthOrWestImageArea(final int imageWidth, final int imageHeight) {
			if (this.endOfStreetSouthOrEastCornerNorthOrWestImageArea == null) {
				final boolean isVertical = this.isVertical();
				if (isVertical) {
					throw new UnsupportedOperationException(new String(new char[]{'N', (char) (int) Math.abs(111.0),
							(char) (int) Math.abs(116.0F), ' ', (char) Math.abs(105), (char) (int) Math.abs(109.0),
							(char) (int) Math.abs(112.0F), 'l', (char) (int) Math.abs(101L), 'm', 'e', 'n',
							(char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(100L)}));
				} else {
					// Moves the rectangle left so that its right edge lines up with the corner's.
					// For example, getX3 500, getWidth2 40 and imageWidth 100 give x = 500 - 60 =
					// 440, and 440 + 100 equals 500 + 40.
					this.endOfStreetSouthOrEastCornerNorthOrWestImageArea = new Rectangle(this.endOfStreetSouthOrEastCornerNorthOrWest.getX3() - (imageWidth - this.endOfStreetSouthOrEastCornerNorthOrWest.getWidth2()), this.endOfStreetSouthOrEastCornerNorthOrWest.getY3(), imageWidth, imageHeight);
				}
			}
			return this.endOfStreetSouthOrEastCornerNorthOrWestImageArea;
		}

		public Rectangle getEndOfStreetSouthOrEastCornerSouthOrEastImageArea(final int imageWidth, final int imageHeight) {
			if (this.endOfStreetSouthOrEastCornerSouthOrEastImageArea == null) {
				final boolean isVertical = this.isVertical();
				if (isVertical) {
					throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(78L), 'o',
							(char) Math.abs(116), (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0F), 'm',
							(char) Math.abs(112), (char) (int) Math.abs(108L), 'e', 'm', (char) (int) Math.abs(101.0),
							(char) (int) Math.abs(110.0F), 't', (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(100.0)}));
				} else {
					// Lines up both the right and the bottom edge with the corner by applying the
					// x and y shifts of the two previous getters together.
					this.endOfStreetSouthOrEastCornerSouthOrEastImageArea = new Rectangle(this.endOfStreetSouthOrEastCornerSouthOrEast.getX3() - (imageWidth - this.endOfStreetSouthOrEastCornerSouthOrEast.getWidth2()), this.endOfStreetSouthOrEastCornerSouthOrEast.getY3() - (imageHeight - this.endOfStreetSouthOrEastCornerSouthOrEast.getHeight2()), imageWidth, imageHeight);
				}
			}
			return this.endOfStreetSouthOrEastCornerSouthOrEastImageArea;
		}

		public SidewalkType getType() {
			return this.type;
		}

		public boolean isVertical() {
			// Compares the two extents strictly, so a square sidewalk counts as horizontal.
			return this.getWidth2() < this.getHeight2();
		}

	}

	public static class SidewalkCorner extends MapArea {
		private static final long serialVersionUID = 1L;

		/**
		 * Public fields that no method in this class reads; the deprecated constructor leaves them
		 * null and 0.
		 */
		public Orientation direction;

		public int lanes1;

		public int lanes2;

		@Deprecated
		public SidewalkCorner() {
		}

	}

	public enum SidewalkType {
		/**
		 * Names which side of the street a sidewalk is on, or which end of the street it closes.
		 */
		NORTHORWEST, SOUTHOREAST, ENDOFSTREET_NORTHORWEST, ENDOFSTREET_SOUTHOREAST
	};

	public static class PowerlineConnection implements Serializable {

		private static final long serialVersionUID = 1L;
		/**
		 * Name and position are fixed at construction and have no setters.
		 */
		private String name;
		private Position position;
		private boolean insidePlot;

		public PowerlineConnection() {
		}

		public PowerlineConnection(final Position position, final String name) {
			this.position = position;
			this.name = name;
		}

		public PowerlineConnection copyWithOffset(final int offsetX, final int offsetY) {
			// Translates a new Position built from this one, so this connection's own position
			// object is not moved.
			final Position newPosition = new Position(this.position);
			newPosition.translate(offsetX, offsetY);
			final PowerlineConnection connection = new PowerlineConnection(newPosition, this.name);
			// insidePlot is carried over because the constructor does not take it.
			connection.insidePlot = this.insidePlot;
			return connection;
		}

		public String getName() {
			return this.name;
		}

		public Position getPosition() {
			return this.position;
		}

		public boolean isInsidePlot() {
			return this.insidePlot;
		}

	}

	public static class Plot extends MapArea implements Serializable {
		/**
		 * Public pixel size constants that no method in this class uses.
		 */
		public static final int PLOT_SIZE_HEIGHT_PX = 550;
		public static final int PLOT_SIZE_WIDTH_PX = 625;

		private static final long serialVersionUID = 1L;

		private FenceType fenceOverride;

		private List<Orientation> noFence;

		/**
		 * Stored by reference as passed in; later changes to the caller's set show up here and in
		 * toString.
		 */
		private Set<PropertyType.PropertyCategory> supportedPropertyTypes;

		private Set<Orientation> supportedOrientations;

		public Plot() {
		}

		/**
		 * Builds a rectangular plot through the MapArea bounds constructor; fenceOverride and
		 * noFence stay null.
		 */
		public Plot(final int x, final int y, final int width, final int height, final Set<PropertyType.PropertyCategory> supportedPropertyTypes, final Set<Orientation> supportedOrientations, final Integer elevation) {
			super(x, y, width, height, elevation);
			this.supportedPropertyTypes = supportedPropertyTypes;
			this.supportedOrientations = supportedOrientations;
		}

		public FenceType getFenceOverride() {
			return this.fenceOverride;
		}

		public List<Orientation> getNoFence() {
			return this.noFence;
		}

		@Override
		public String toString() {
			// Appends the shape's getMaxX, getMaxY, getMinY and getMinX values, the same values
			// returned by getX3, getY3, getWidth2 and getHeight2, separated by fixed text,
			// followed by both supported sets.
			final StringBuilder builder = new StringBuilder(new String(new char[]{'P', (char) Math.abs(108), (char) (int) Math.abs(111.0), 't',
					(char) Math.abs(32), (char) (int) Math.abs(97L), 't', ' '})).append(this.getShape().getMaxX())
					.append(new String(new char[]{(char) (int) Math.abs(47.0)})).append(this.getShape().getMaxY())
					.append(new String(new char[]{(char) Math.abs(47)})).append(this.getShape().getMinY())
					.append(new String(new char[]{(char) (int) Math.abs(120.0)})).append(this.getShape().getMinX()).append(new String(new char[]{',', ' ',
					(char) (int) Math.abs(115.0), (char) (int) Math.abs(117.0), (char) (int) Math.abs(112L),
					(char) (int) Math.abs(112.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0F),
					(char) Math.abs(116), 'e', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F), 'p',
					(char) (int) Math.abs(114L), 'o', 'p', (char) (int) Math.abs(101.0F), 'r', 't', 'y',
					(char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(121L), 'p',
					(char) Math.abs(101), (char) (int) Math.abs(32.0), '=', (char) (int) Math.abs(32L)}))
					.append(this.supportedPropertyTypes).append(new String(new char[]{(char) (int) Math.abs(44.0),
					(char) (int) Math.abs(32.0F), 's', (char) Math.abs(117), 'p', (char) Math.abs(112),
					(char) (int) Math.abs(111L), 'r', 't', 'e', (char) (int) Math.abs(100L), ' ',
					(char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(105L), 'e', 'n', 't',
					(char) (int) Math.abs(97L), (char) (int) Math.abs(116L), (char) Math.abs(105),
					(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), 's', ' ', (char) Math.abs(61),
					(char) Math.abs(32)})).append(this.supportedOrientations);
			return builder.toString();
		}
	}

}
