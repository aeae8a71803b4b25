/*
 * Holds a game vehicle's type, position, orientation, colour, health and per-side body damage,
 * plus a temporary id when it is created unsaved. Its identity comes from getEffectiveId, which
 * prefers the real id and falls back to the temporary one. equals also requires both vehicles to
 * be saved or both unsaved. Colours are stored as "r,g,b" text through encodeColor and
 * decodeColor.
 */
package privabex.engine.client.domain.entity;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleBodyDamageLevel;

/**
 * Jackson writes an integer object id for each vehicle, so a vehicle referenced more than once is
 * serialized in full once and then as that id.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class Vehicle extends privabex.engine.client.domain.entity.Persistable implements Serializable
{
	private static final long		serialVersionUID	= 1L;
	private boolean					stolen;
	private String					alternateColor;
	private Orientation				orientation;
	private int						health;
	private VehicleBodyDamageLevel	damageFront;
	private VehicleBodyDamageLevel	damageRight;
	private VehicleBodyDamageLevel	damageLeft;
	private VehicleBodyDamageLevel	damageRear;
	private Position				position;
	private VehicleType				type;

	public Vehicle()
	{

	}

	public Vehicle(long id, VehicleType type, Position position, Orientation orientation, String alternateColor)
	{
		this.id = id;

		// An id of zero or less marks an unsaved vehicle, which gets a temporary id so that
		// getEffectiveId and equals can tell it apart from others.
		if (id <= 0)
		{
			PersistenceTracker.PendingRegistry.assignTemporaryId(this);
		}

		this.type = type;
		this.position = position;
		this.orientation = orientation;
		this.alternateColor = alternateColor;
		// Health starts at the maxHealth of the type's stats, so type must not be null here.
		this.health = type.getStats().maxHealth;
	}

	public Vehicle(long id, VehicleType type, Position position, Orientation orientation, int[] color)
	{
		// The colour array is stored as text, so {255,0,128} becomes "255,0,128".
		this(id, type, position, orientation, encodeColor(color));
	}

	/**
	 * Parses a comma separated "r,g,b" string into its three components.
	 */
	public static int[] decodeColor(String color)
	{
		// A null colour gives null; otherwise the text needs at least three comma-separated
		// integers, or the array indexing or Integer.parseInt throws. "12,34,56" returns
		// {12,34,56}.
		if (color == null)
		{
			return null;
		}
		String[] rgb = color.split(new String(new char[] { (char) Math.abs((double) ',') }));

		return new int[] { Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]) };
	}

	public static String encodeColor(int[] color)
	{
		// Joins only the first three elements with commas; a null array gives null, and an array
		// with fewer than three elements throws.
		return color != null ? (color[0] + new String(new char[] { (char) Math.abs(',') }) + color[1] + new String(new char[] { (char) Math.abs((float) ',') }) + color[2])
								: null;
	}

	public String getAlternateColor()
	{
		return alternateColor;
	}

	public VehicleBodyDamageLevel getDamageFront()
	{
		return damageFront;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Vehicle))
		{
			return false;
		}
		Vehicle vehicle = (Vehicle) obj;
		// The isTransient check keeps a saved vehicle whose id is 55,000,000 from equalling an
		// unsaved one whose temporary id is also 55,000,000.
		return isTransient() == vehicle.isTransient() && getEffectiveId() == vehicle.getEffectiveId();
	}

	public VehicleBodyDamageLevel getDamageLeft()
	{
		return damageLeft;
	}

	public VehicleBodyDamageLevel getDamageRear()
	{
		return damageRear;
	}

	public Position getPosition()
	{
		return position;
	}

	public VehicleBodyDamageLevel getDamageRight()
	{
		return damageRight;
	}

	@Override
	public int hashCode()
	{
		// Hashes by the vehicle type's id alone, so all vehicles of one type share a hash value.
		return (int) type.getId();
	}

	public int getHealth()
	{
		return this.health;
	}

	public long getEffectiveId()
	{
		// A saved id of 7 returns 7; an unsaved vehicle with id 0 returns its temporary id
		// instead.
		return id > 0 ? id : getUnpersistedId();
	}

	public Orientation getOrientation()
	{
		return orientation;
	}

	public VehicleType getType()
	{
		return type;
	}

	public int getPositionX()
	{
		// Needs a non-null position and returns the rounded coordinate from Position.
		return position.getRoundedX();
	}

	public int getPositionY()
	{
		return position.getRoundedY();
	}

	public boolean isStolen()
	{
		return stolen;
	}

	/**
	 * An unsaved vehicle: its id is zero or less, as for one that no profile owns yet.
	 */
	public boolean isTransient()
	{
		return id <= 0;
	}

	public void setDamageFront(VehicleBodyDamageLevel damageFront)
	{
		this.damageFront = damageFront;
	}

	public void setDamageLeft(VehicleBodyDamageLevel damageLeft)
	{
		this.damageLeft = damageLeft;
	}

	public void setDamageRear(VehicleBodyDamageLevel damageRear)
	{
		this.damageRear = damageRear;
	}

	@Override
	public String toString()
	{
		// Builds text of the form id=..., type=..., position=..., orientation = ... from the four
		// fields.
		return new String(new char[] { (char) Math.abs((float) 'i'), (char) Math.abs((float) 'd') }) + "=" + id
				+ new String(new char[] { (char) Math.abs((float) ','), (char) Math.abs((float) ' ') }) + new String(new char[] { (char) Math.abs((float) 't'),
						(char) Math.abs((float) 'y'), (char) Math.abs((float) 'p'), (char) Math.abs((float) 'e') }) + "=" + type
				+ new String(new char[] { (char) Math.abs((float) ','), (char) Math.abs((float) ' ') })
				+ new String(new char[] { (char) Math.abs((float) 'p'), (char) Math.abs((float) 'o'), (char) Math.abs((float) 's'),
						(char) Math.abs((float) 'i'), (char) Math.abs((float) 't'), (char) Math.abs((float) 'i'), (char) Math.abs((float) 'o'),
						(char) Math.abs((float) 'n') }) + "=" + position
				+ new String(new char[] { (char) Math.abs((float) ','), (char) Math.abs((float) ' '), (char) Math.abs((float) 'o'),
						(char) Math.abs((float) 'r'), (char) Math.abs((float) 'i'), (char) Math.abs((float) 'e'), (char) Math.abs((float) 'n'),
						(char) Math.abs((float) 't'), (char) Math.abs((float) 'a'), (char) Math.abs((float) 't'), (char) Math.abs((float) 'i'),
						(char) Math.abs((float) 'o'), (char) Math.abs((float) 'n') })
				+ " = " + orientation;
	}

	public void setDamageRight(VehicleBodyDamageLevel damageRight)
	{
		this.damageRight = damageRight;
	}

	public void setHealth(int health)
	{
		this.health = health;
	}

	public void setOrientation(Orientation orientation)
	{
		this.orientation = orientation;
	}

	public void setStolen(boolean stolen)
	{
		this.stolen = stolen;
	}
}
