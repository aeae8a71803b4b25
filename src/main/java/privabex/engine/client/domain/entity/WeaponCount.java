/*
 * Pairs a weapon type with how many of it are held, as a persistable entity that takes a temporary
 * id when created unsaved.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

public class WeaponCount extends Persistable implements Serializable
{

	private static final long	serialVersionUID	= 1L;

	private WeaponType			weapon;
	private int					count;

	public WeaponCount()
	{

	}

	public WeaponCount(long id, WeaponType weapon, int count)
	{
		this.id = id;

		// Zero or less means unsaved; the temporary id drawn here is the key that
		// resolvePendingIds looks up.
		if (id <= 0)
		{
			PersistenceTracker.PendingRegistry.assignTemporaryId(this);
		}

		this.weapon = weapon;
		this.count = count;
	}

	public int getCount()
	{
		return count;
	}

	public WeaponType getWeapon()
	{
		return weapon;
	}

	public WeaponType getWeaponType()
	{
		return getWeapon();
	}

	public void setCount(int count)
	{
		this.count = count;
	}

}
