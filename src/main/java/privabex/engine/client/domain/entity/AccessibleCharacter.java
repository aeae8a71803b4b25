/*
 * Sprite name paired with an optional weapon type, stored as a Persistable entity that Jackson
 * serializes with integer object ids, so repeated references become ids. Equality and hash depend
 * only on sprite name and weapon, never on the id, so two instances with different ids can compare
 * equal.
 */
package privabex.engine.client.domain.entity;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

import privabex.engine.client.util.TextUtils;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class AccessibleCharacter extends Persistable implements Serializable {

	private static final long serialVersionUID = 1L;

	private String spriteName;
	private WeaponType weapon;

	public AccessibleCharacter() { }

	public AccessibleCharacter(final long id, final String spriteName, final WeaponType weapon) {
		this.id = id;

		// An id of zero or below marks an unsaved entity, and the instance is handed to
		// PendingRegistry.assignTemporaryId.
		if (id <= 0)
			PendingRegistry.assignTemporaryId(this);

		this.spriteName = spriteName;
		this.weapon = weapon;
	}

	public String getSpriteName() {
		return this.spriteName;
	}

	public WeaponType getWeapon() {
		return this.weapon;
	}

	@Override
	public boolean equals(Object that) {
		// The sprite name is compared with String.equals while the weapon goes through
		// TextUtils.equalsNullSafe, so the weapon may be null on either side.
		return (that != null && that instanceof AccessibleCharacter && (((AccessibleCharacter) that).getSpriteName().equals(getSpriteName())
				&& TextUtils.equalsNullSafe(((AccessibleCharacter) that).getWeapon(), getWeapon())));
	}

	@Override
	public int hashCode() {
		// A null weapon adds 0, and the id is left out so the hash agrees with equals.
		return this.spriteName.hashCode() + (getWeapon() == null ? 0 : getWeapon().hashCode());
	}

	@Override
	public String toString() {
		// Joins fixed label text with the sprite name and the weapon's own toString, which prints
		// null when there is no weapon.
		return new String(new char[] { 'S', (char) Math.abs(112f), (char) Math.abs(114), 'i', 't', (char) Math.abs(101), (char) Math.abs(32f),
				(char) Math.abs(110), (char) Math.abs(97), (char) Math.abs(109), (char) Math.abs(101f), (char) Math.abs(61f) })
				+ this.spriteName
				+ new String(new char[] { ',', ' ', 'w', (char) Math.abs(101f), (char) Math.abs(97f), 'p', 'o', 'n', (char) Math.abs(32f),
						(char) Math.abs(61), (char) Math.abs(32f) }) + getWeapon();
	}

}
