/*
 * Describes a map property that is also a shop product: a PropertyType supplies its name, images,
 * price and respect requirement, while the property keeps its drawing area, orientation, elevation
 * and home flag. A linked PropertyOwnership holds the last collection time. getCollectionProgress
 * turns elapsed time into a percentage of the collection period, and setCollectionProgress works
 * backwards, moving the last collection time so that the given percentage has elapsed. Equality
 * uses the id when it is positive, otherwise type, orientation and image area.
 */
package privabex.engine.client.domain.entity;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.config.GameConstants;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class Property extends Persistable implements Serializable, ProductType {
	private static final long serialVersionUID = 1L;

	private long forSaleTimeLeftMS;
	private PropertyType type;
	private Position positionImageArea;
	private Orientation orientation;
	private boolean playerHome;
	private PropertyOwnership ownership;
	private int elevation;

	public Property() {
	}

	public Property(long id, PropertyType type, Position screenArea, Orientation orientation, boolean playerHome,
			int elevation) {
		this.id = id;
		if (id <= 0) {
			PendingRegistry.assignTemporaryId(this);
		}
		this.type = type;
		this.positionImageArea = screenArea;
		this.orientation = orientation;
		this.playerHome = playerHome;
		this.elevation = elevation;
	}

	/**
	 * The product icon comes from the type's image path; getSpritePath returns the type's icon
	 * path instead.
	 */
	@Override
	public String getIconPath() {
		return type.getImagePath();
	}

	/**
	 * The ProductType id reported here is the type's price, so properties whose types cost the
	 * same report the same id.
	 */
	@Override
	public int getTypeId() {
		return type.getPrice();
	}

	/**
	 * Returns 0 without ownership; otherwise the elapsed ms since the last collection divided by
	 * the period, times 100, rounded and clamped to 0..100. With a 60000 ms period, 15000 ms
	 * elapsed gives 25 and 90000 ms gives 150, clamped to 100; a last collection in the future
	 * gives a negative value, clamped to 0.
	 */
	public int getCollectionProgress() {
		if (ownership == null) {
			return 0;
		} else {
			return Math.max(0, Math.min(100, Math
					.round((float) (System.currentTimeMillis() - ownership.getLastCollection())
							/ GameConstants.PROPERTY_COLLECTION_PERIOD_MS * 100.0f)));
		}
	}

	public int getElevation() {
		return elevation;
	}

	public long getForSaleTimeLeftMS() {
		return forSaleTimeLeftMS;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	/**
	 * With a positive id, only the ids are compared; otherwise type, orientation and
	 * positionImageArea of this object are dereferenced, so they must be non-null.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof Property)) {
			return false;
		} else {
			Property otherProperty = (Property) obj;
			if (id > 0) {
				return this.id == otherProperty.id;
			} else {
				return this.type.equals(otherProperty.type) && this.orientation.equals(otherProperty.orientation)
						&& this.positionImageArea.equals(otherProperty.positionImageArea);
			}
		}
	}

	public PropertyOwnership getOwnership() {
		return ownership;
	}

	public Position getPositionImageArea() {
		return positionImageArea;
	}

	@Override
	public String getName() {
		return type.getDisplayName();
	}

	public PropertyType getType() {
		return type;
	}

	/**
	 * Uses only the type, or 1 when type is null, so every property of one type falls in the same
	 * hash bucket.
	 */
	@Override
	public int hashCode() {
		return type == null ? 1 : type.hashCode();
	}

	public boolean isPlayerHome() {
		return playerHome;
	}

	/**
	 * Throws IllegalArgumentException for values outside 0..100, with a message built from
	 * character data plus the value and this property's toString. In-range values require
	 * ownership to be set.
	 */
	public void setCollectionProgress(final int percent) {
		if (percent < 0 || percent > 100) {
			char B0 = (char) (int) Math.abs(80.0);
			char B1 = (char) (int) Math.abs(101.0);
			char B2 = (char) (int) Math.abs(114.0);
			char B3 = (char) (int) Math.abs(99);
			char B4 = (char) (int) Math.abs(101L);
			char B5 = (char) (int) Math.abs(110.0);
			char B6 = (char) (int) Math.abs(116.0F);
			char B7 = (char) (int) Math.abs(32.0);
			char B8 = (char) (int) Math.abs(105.0);
			char B9 = (char) (int) Math.abs(115);
			char B10 = (char) (int) Math.abs(32L);
			char B11 = (char) (int) Math.abs(105L);
			char B12 = (char) (int) Math.abs(110.0F);
			char B13 = (char) (int) Math.abs(118.0);
			char B14 = (char) (int) Math.abs(97.0F);
			char B15 = (char) (int) Math.abs(108.0);
			char B16 = (char) (int) Math.abs(105.0F);
			char B17 = (char) (int) Math.abs(100.0F);
			char B18 = (char) (int) Math.abs(58L);
			char B19 = (char) (int) Math.abs(32.0F);
			char B20 = (char) (int) Math.abs(44.0F);
			char B21 = (char) (int) Math.abs(32.0);
			char B22 = (char) (int) Math.abs(102.0);
			char B23 = (char) (int) Math.abs(111);
			char B24 = (char) (int) Math.abs(114.0);
			char B25 = (char) (int) Math.abs(32.0);
			char B26 = (char) (int) Math.abs(112.0F);
			char B27 = (char) (int) Math.abs(114.0F);
			char B28 = (char) (int) Math.abs(111.0F);
			char B29 = (char) (int) Math.abs(112.0);
			char B30 = (char) (int) Math.abs(101.0);
			char B31 = (char) (int) Math.abs(114L);
			char B32 = (char) (int) Math.abs(116.0);
			char B33 = (char) (int) Math.abs(121.0);
			char B34 = (char) (int) Math.abs(32);
			char B35 = (char) (int) Math.abs(91.0F);
			char B36 = (char) (int) Math.abs(93.0);

			char[] res = { B0, B1, B2, B3, B4, B5, B6, B7, B8, B9, B10, B11, B12, B13, B14, B15, B16, B17, B18, B19, };
			char[] res2 = { B20, B21, B22, B23, B24, B25, B26, B27, B28, B29, B30, B31, B32, B33, B34, B35, };
			String string = new String(res) + percent + new String(res2) + this + B36;
			throw new IllegalArgumentException(string);
		} else {
			// backdate the last collection so that the given share of the period has elapsed
			long msUntil100 = GameConstants.PROPERTY_COLLECTION_PERIOD_MS / 100 * percent;
			// Backdating from now makes the next getCollectionProgress return about the requested
			// percent, e.g. 25.
			this.ownership.setLastCollection(System.currentTimeMillis() - msUntil100);
		}
	}

	public void setForSaleTimeLeftMS(final long forSaleTimeLeftMS) {
		this.forSaleTimeLeftMS = forSaleTimeLeftMS;
	}

	public void setOwnership(PropertyOwnership newOwnership) {
		ownership = newOwnership;
	}

	public void setType(PropertyType type) {
		this.type = type;
	}

	@Override
	public String getSpritePath() {
		return type.getIconPath();
	}

	/**
	 * Joins id, type, positionImageArea and orientation between label text built from character
	 * arrays on each call.
	 */
	@Override
	public String toString() {
		char[] string = { (char) Math.abs(105), (char) Math.abs(100), (char) Math.abs(61), };
		char[] string2 = { (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(116), (char) Math.abs(121),
				(char) Math.abs(112), (char) Math.abs(101), (char) Math.abs(61), };
		char[] string3 = { (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(112), (char) Math.abs(111),
				(char) Math.abs(115), (char) Math.abs(105), (char) Math.abs(116), (char) Math.abs(105),
				(char) Math.abs(111), (char) Math.abs(110), (char) Math.abs(73), (char) Math.abs(109), (char) Math.abs(97),
				(char) Math.abs(103), (char) Math.abs(101), (char) Math.abs(65), (char) Math.abs(114), (char) Math.abs(101),
				(char) Math.abs(97), (char) Math.abs(61), };
		char[] string4 = { (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(111), (char) Math.abs(114),
				(char) Math.abs(105), (char) Math.abs(101), (char) Math.abs(110), (char) Math.abs(116),
				(char) Math.abs(97), (char) Math.abs(116), (char) Math.abs(105), (char) Math.abs(111), (char) Math.abs(110),
				(char) Math.abs(32), (char) Math.abs(61), (char) Math.abs(32), };
		
		String var = new String(string) + id + new String(string2) + type + new String(string3)
				+ positionImageArea + new String(string4) + orientation;
		return var;
	}

	/**
	 * The level reported to ProductType callers is the type's respect requirement.
	 */
	@Override
	public int getRequiredLevel() {
		return type.getRespectRequirement();
	}
}
