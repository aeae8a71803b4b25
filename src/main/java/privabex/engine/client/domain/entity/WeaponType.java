/*
 * Defines three fixed weapon kinds as static instances. Each one holds a price, damage, burst
 * size, interval between shots, ammo type, sprite set, icon paths, a respect requirement and a
 * worker accuracy value. findById and getAll give access to them, and equality and hashing go by
 * id alone. The RealCashProduct methods expose the same data to the shop: the level comes from the
 * respect requirement, the icons from the item images and the stack limit from a tier of the
 * price.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

import privabex.engine.client.domain.BuyableRealCashPurchaseableCategory;
import privabex.engine.client.domain.RealCashProduct;
import privabex.engine.client.config.GameConstants;

public class WeaponType implements Serializable, RealCashProduct
{

	/**
	 * Sprite set numbers handed to each weapon; they equal the weapon ids 100, 200 and 300.
	 */
	public static int					SPRITESET_PISTOL		= 100;
	public static int					SPRITESET_SHOTGUN		= 200;
	public static int					SPRITESET_SUBMACHINEGUN	= 300;
	private static final long			serialVersionUID		= 1L;
	/**
	 * Arguments follow the private constructor's order: id 100, name, price 100, damage 20, burst
	 * 1, 200 ms between shots, no ammo type, pistol sprites, three image paths, respect 0 and
	 * worker accuracy 75.
	 */
	public static WeaponType			GUN						= new WeaponType(100, new String(new char[] { (char) Math.abs((float) '.'),
			(char) Math.abs((float) 52), ('5'), (char) Math.abs((float) ' '), ('A'), (char) Math.abs(('C')), (char) Math.abs((float) 'P'),
			(char) Math.abs((float) ' '), (char) Math.abs((float) 'P'), ('i'), (char) Math.abs(('s')), (char) Math.abs((float) 't'),
			(char) Math.abs((float) 'o'), (char) Math.abs((float) 'l') }), 100, 20, 1, 200, null, SPRITESET_PISTOL, new String(new char[] {
			(char) Math.abs((float) 'w'), (char) Math.abs((float) 'e'), (char) Math.abs((float) 'a'), (char) Math.abs((float) 'p'),
					('o'), ('n'), ('_'), ('g'), ('u'), ('n'), ('.'), (char) Math.abs((float) 'p'), ('n'), ('g') }), new String(new char[] { ('i'), ('t'),
																																														('e'),
																																														('m'),
																																														('_'),
																																														('s'),
																																														('m'),
																																														('a'),
																																														('l'),
																																														('l'),
																																														('_'),
																																														('p'),
																																														('i'),
																																														('s'),
																																														('t'),
																																														('o'),
																																														('l'),
																																														('.'),
																																														('p'),
																																														('n'),
																																														('g') }),
			new String(new char[] { ('i'), ('t'), ('e'), ('m'), ('_'), ('l'), ('a'), ('r'), ('g'), ('e'), ('_'), ('p'), ('i'), ('s'), ('t'), ('o'),
					('l'), ('.'), ('p'), ('n'), ('g') }), 0, 75);

	/**
	 * Id 200, price 1500, damage 101, burst 1, 1000 ms between shots, shotgun shells, a respect
	 * requirement from GameConstants and worker accuracy 65.
	 */
	public static WeaponType			SHOTGUN					= new WeaponType(200, new String(new char[] { ('1'), ('2'), (char) Math.abs((float) '-'),
			('G'), (char) Math.abs(('a')), (char) Math.abs(('u')), ('g'), ('e'), (char) Math.abs((float) ' '), ('S'), (char) Math.abs(('h')),
			(char) Math.abs(('o')), ('t'), ('g'), ('u'), ('n') }), 1500, 101, 1, 1000, AmmoType.SHOTGUNSHELLS, SPRITESET_SHOTGUN, new String(new char[] {
			('w'), ('e'), ('a'), ('p'), ('o'), ('n'), ('_'), ('s'), ('h'), ('o'), ('t'), ('g'), ('u'), ('n'), ('.'), ('p'), ('n'), ('g') }),
			new String(new char[] { ('i'), ('t'), ('e'), ('m'), ('_'), ('s'), ('m'), ('a'), ('l'), ('l'), ('_'), ('s'), ('h'), ('o'), ('t'), ('g'),
					('u'), ('n'), ('.'), ('p'), ('n'), ('g') }), new String(new char[] { ('i'), ('t'), ('e'), ('m'), ('_'), ('l'), ('a'), ('r'), ('g'),
							('e'), ('_'), ('s'), ('h'), ('o'), ('t'), ('g'), ('u'), ('n'), ('.'), ('p'), ('n'), ('g') }), GameConstants.SHOTGUN_RESPECT_REQUIREMENT, 65);

	/**
	 * Id 300, price 5000, damage 10 per shot in bursts of 15, 1200 ms between shots, magazine
	 * ammo, a respect requirement from GameConstants and worker accuracy 85.
	 */
	public static WeaponType			MACHINEGUN				= new WeaponType(300, new String(new char[] { (char) Math.abs((float) 'U'), ('z'),
			('i'), (char) Math.abs(32), (char) Math.abs((float) 'S'), (char) Math.abs((float) 'u'), (char) Math.abs((float) 'b'), ('m'), ('a'),
			(char) Math.abs((float) 'c'), (char) Math.abs((float) 'h'), ('i'), (char) Math.abs(('n')), ('e'), ('g'), ('u'), (char) Math.abs(('n')) }),
			5000, 10, 15, 1200, AmmoType.MACHINEGUNMAGAZINE, SPRITESET_SUBMACHINEGUN, new String(new char[] { ('w'), ('e'), ('a'), ('p'), ('o'), ('n'),
					('_'), ('m'), ('a'), ('c'), ('h'), ('i'), ('n'), ('e'), ('g'), ('u'), ('n'), ('.'), ('p'), ('n'), ('g') }), new String(new char[] {
					('i'), ('t'), ('e'), ('m'), ('_'), ('s'), ('m'), ('a'), ('l'), ('l'), ('_'), ('m'), ('a'), ('c'), ('h'), ('i'), ('n'), ('e'),
					('g'), ('u'), ('n'), ('.'), ('p'), ('n'), ('g') }),
			new String(new char[] { (char) Math.abs(('i')), ('t'), ('e'), ('m'), (char) Math.abs(('_')), ('l'), ('a'), ('r'), ('g'), ('e'), ('_'), ('m'),
					('a'), ('c'), ('h'), ('i'), ('n'), ('e'), ('g'), ('u'), ('n'), ('.'), ('p'), ('n'), ('g') }), GameConstants.MACHINEGUN_RESPECT_REQUIREMENT, 85);
	/**
	 * Interval used instead of 1200 ms when a player fires the machine gun; see getRateOfFireMS.
	 */
	private static int					MACHINEGUN_RATEOFFIRE_PLAYER	= 500;

	public static WeaponType[] getAll()
	{
		// Returns the shared array itself, not a copy, so writes to it change what later callers
		// see.
		return all;
	}

	public static WeaponType findById(long id)
	{
		// Compares against the three constants in turn; any other id, such as 400, throws
		// IllegalArgumentException with that id in its message.
		if (id == GUN.id)
		{
			return GUN;
		}

		if (id == SHOTGUN.id)
		{
			return SHOTGUN;
		}

		if (id == MACHINEGUN.id)
		{
			return MACHINEGUN;
		}

		throw new IllegalArgumentException(new String(new char[] { (char) Math.abs((float) 'W'), ('e'), ('a'), ('p'), ('o'), ('n'), (char) Math.abs(32),
				('t'), (char) Math.abs((float) 'y'), ('p'), (char) Math.abs((float) 'e'), (char) Math.abs((float) ' '), ('i'), (char) Math.abs(('d')),
				(char) Math.abs((float) ' '), '\'' }) + id + new String(new char[] { '\'', (char) Math.abs((float) ' '), ('n'), ('o'), ('t'), (char) Math.abs((float) ' '),
				('r'), ('e'), ('c'), ('o'), ('g'), ('n'), ('i'), ('z'), ('e'), ('d') }));
	}

	/**
	 * Static fields initialize in text order, so this array must stay below GUN, SHOTGUN and
	 * MACHINEGUN; placed above them, it would hold three nulls.
	 */
	private static WeaponType[]	all	= new WeaponType[] { GUN, SHOTGUN, MACHINEGUN };
	private long				id;
	private String				name;
	private int					price;
	private int					damage;
	private int					burstSize;
	private int					rateOfFireMS;
	private AmmoType			ammo;
	private int					weaponSpriteSet;
	private String				icon;
	private String				iconItemSmall;
	private String				iconItemBig;
	private int					respectRequirement;
	private int					accuracyWorker;

	/**
	 * Leaves every field at its default, with id 0.
	 */
	public WeaponType()
	{

	}

	private WeaponType(long id, String name, int price, int damage, int burstSize, int rateOfFireMS, AmmoType ammo, int weaponSpriteSet,
						String icon, String iconItemSmall, String iconItemBig, int respectRequirement, int accuracyWorker)
	{
		this.id = id;
		this.name = name;
		this.price = price;
		this.damage = damage;
		this.burstSize = burstSize;
		this.rateOfFireMS = rateOfFireMS;
		this.ammo = ammo;
		this.weaponSpriteSet = weaponSpriteSet;
		this.icon = icon;
		this.iconItemSmall = iconItemSmall;
		this.iconItemBig = iconItemBig;
		this.respectRequirement = respectRequirement;
		this.accuracyWorker = accuracyWorker;
	}

	@Override
	public BuyableRealCashPurchaseableCategory getCategory()
	{
		return BuyableRealCashPurchaseableCategory.WEAPON;
	}

	@Override
	public int getStackLimit()
	{
		// Passes the price, which getTypeId returns, to TierCalculator; for the pistol that is
		// tierOf(100).
		return TierCalculator.tierOf(getTypeId());
	}

	@Override
	public String getDescription()
	{
		// Always throws UnsupportedOperationException, so no caller can get a description from a
		// weapon.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getIconPath()
	{
		// The shop icon is the large item image, while getSpritePath below gives the small one.
		return iconItemBig;
	}

	@Override
	public String getSpritePath()
	{
		return iconItemSmall;
	}

	@Override
	public int getCount()
	{
		return 1;
	}

	@Override
	public int getTypeId()
	{
		return price;
	}

	public int getAccuracyWorker()
	{
		return accuracyWorker;
	}

	public AmmoType getAmmo()
	{
		return ammo;
	}

	public int getBurstSize()
	{
		return burstSize;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Only ids are compared, so a deserialized copy equals the constant with the same id.
		return obj instanceof WeaponType && ((WeaponType) obj).getId() == getId();
	}

	public int getDamage()
	{
		return damage;
	}

	public String getIcon()
	{
		return icon;
	}

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	public int getRateOfFireMS(boolean player)
	{
		// A player firing the machine gun waits 500 ms between shots and anyone else 1200 ms;
		// every other weapon returns its own interval, whoever fires it.
		if (player && equals(MACHINEGUN))
		{
			return MACHINEGUN_RATEOFFIRE_PLAYER;
		}

		return rateOfFireMS;
	}

	@Override
	public int getRequiredLevel()
	{
		// The required level is the respect requirement, which is 0 for the pistol.
		return respectRequirement;
	}

	@Override
	public int hashCode()
	{
		// Agrees with equals, since both use only the id.
		return (int) id;
	}

	public int getWeaponSpriteSet()
	{
		return weaponSpriteSet;
	}

	@Override
	public String toString()
	{
		// Prints the display name, so logs show the name rather than the id.
		return getName();
	}

}
