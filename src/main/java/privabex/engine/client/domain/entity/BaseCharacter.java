/*
 * Game character entity holding a sprite, weapon, position, orientation, health, vehicle and seat,
 * plus two guarded amounts, cash and drugs. The guarded amounts follow the same pattern as
 * AmmoCount: each setter stores the value and registers a supplier with the transient
 * ChecksumRegistry under a fixed key, each getter verifies that key while holding the registry
 * lock, and readObject rebuilds the registry and re-registers both through refreshValues. Identity
 * comes from resolveId, which falls back to an unpersisted id when the stored one is not positive.
 * A static helper turns a weapon and accuracy into damage per second.
 */
package privabex.engine.client.domain.entity;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.util.Supplier;
import privabex.engine.client.util.v.ChecksumRegistry;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class BaseCharacter extends Persistable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Example: damage 10, burst 3 and a 250 ms rate give 4 rounds per second and 10 * 3 * 4 = 120
	 * at accuracy 100, or 60 at accuracy 50; the result is truncated toward zero. A rate of 0
	 * makes the float infinite, and the int cast then yields Integer.MAX_VALUE.
	 */
	public static int calculateDamage(WeaponType weapon, int accuracy) {
		final float roundsPerSecond = 1000f / weapon.getRateOfFireMS(false);
		return (int) ((weapon.getDamage() * weapon.getBurstSize()) * roundsPerSecond * (accuracy / 100f));
	}

	private String spriteName;
	private WeaponType weapon;
	private Position position;
	private Orientation orientation;
	/**
	 * Guarded by the registry; read through getCash, not the field.
	 */
	private int cash;
	/**
	 * Guarded the same way as cash.
	 */
	private int drugs;
	/**
	 * Unlike cash and drugs, health is plain and never checked.
	 */
	private int health;

	private Vehicle vehicle;

	private SeatPosition vehicleSeat;

	/**
	 * Package-private and transient; readObject replaces it after deserialization.
	 */
	transient ChecksumRegistry valueManager = new ChecksumRegistry();

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Field initializers do not run during Java deserialization, so without this the registry
		// would be null; refreshValues then registers the restored cash and drugs.
		this.valueManager = new ChecksumRegistry();
		refreshValues();
	}

	public BaseCharacter() {

	}

	public BaseCharacter(final long id, final Position position, final WeaponType weapon, final Orientation orientation, final int cash, final int drugs) {
		// Checked before the id is set, so a rejected character never gets a temporary id.
		if (orientation == null)
			throw new IllegalArgumentException(new String(new char[] { 'O', (char) Math.abs(114d), 'i', (char) Math.abs(101), (char) Math.abs(110d), 't',
					'a', 't', (char) Math.abs(105), 'o', (char) Math.abs(110), (char) Math.abs(32), 'c', (char) Math.abs(97), (char) Math.abs(110), (char) Math.abs(110),
					(char) Math.abs(111d), (char) Math.abs(116), (char) Math.abs(32f), (char) Math.abs(98d), 'e', (char) Math.abs(32d), (char) Math.abs(110f),
					(char) Math.abs(117f), 'l', (char) Math.abs(108d) }));

		this.id = id;

		// Ids of zero or below mark an unsaved character that receives a temporary id.
		if (id <= 0)
			PendingRegistry.assignTemporaryId(this);

		this.position = position;
		this.weapon = weapon;
		this.orientation = orientation;
		this.cash = cash;
		this.drugs = drugs;
	}

	public void setVehicleSeat(SeatPosition vehicleSeat) {
		this.vehicleSeat = vehicleSeat;
	}

	public int getCash() {
		synchronized (this.valueManager.getLock()) {
			// Verifying and returning under one lock keeps a concurrent setCash from slipping in
			// between.
			this.valueManager.verify(new String(new char[] { 'c', (char) Math.abs(97f), 's', (char) Math.abs(104d) }));
			return this.cash;
		}
	}

	@Override
	public boolean equals(Object that) {
		// Compares resolved ids, so two unsaved characters are equal only when their temporary ids
		// match.
		return that != null && that instanceof BaseCharacter && ((BaseCharacter) that).resolveId() == resolveId();
	}

	public ChecksumRegistry getValueManager() {
		return this.valueManager;
	}

	public int getDrugs() {
		synchronized (this.valueManager.getLock()) {
			this.valueManager.verify(new String(new char[] { (char) Math.abs(100L), 'r', 'u', 'g', (char) Math.abs(115) }));
			return this.drugs;
		}
	}

	public Position getPosition() {
		return this.position;
	}

	public int getHealth() {
		return this.health;
	}

	@Override
	public int hashCode() {
		// A constant hash stays consistent with equals, which compares resolved ids, also when an
		// unsaved character later gains its id. Hashed collections then scan linearly.
		return 1;
	}

	public long resolveId() {
		// Ids of zero or below count as unsaved, and the inherited unpersisted id is used in their
		// place.
		return (this.id > 0) ? this.id : getUnpersistedId();
	}

	public Orientation getOrientation() {
		return this.orientation;
	}

	public String getSpriteName() {
		return this.spriteName;
	}

	public Vehicle getVehicle() {
		return this.vehicle;
	}

	public SeatPosition getVehicleSeat() {
		return this.vehicleSeat;
	}

	public WeaponType getWeapon() {
		return this.weapon;
	}

	/**
	 * Re-registers both current values, which is needed whenever the registry has been replaced.
	 */
	public void refreshValues() {
		setCash(this.cash);
		setDrugs(this.drugs);
	}

	public void setCash(int cash) {
		synchronized (this.valueManager.getLock()) {
			this.cash = cash;
			this.valueManager.register(new String(new char[] { (char) Math.abs(99f), (char) Math.abs(97), (char) Math.abs(115L), 'h' }), new Supplier<String>() {

				@Override
				public String perform() {
					// Reads the field when called, so verification compares against the cash
					// current at that moment.
					return String.valueOf(BaseCharacter.this.cash);
				}
			});
		}
	}

	public void setDrugs(final int drugs) {
		synchronized (this.valueManager.getLock()) {
			this.drugs = drugs;
			this.valueManager.register(new String(new char[] { 'd', 'r', (char) Math.abs(117f), (char) Math.abs(103), (char) Math.abs(115) }),
					new Supplier<String>() {

						@Override
						public String perform() {
							// Reads the field when called, as the cash supplier does.
							return String.valueOf(BaseCharacter.this.drugs);
						}
					});
		}
	}

	public void setHealth(int health) {
		// No lock or registration, unlike cash and drugs.
		this.health = health;
	}

	@Override
	public String toString() {
		// Joins fixed labels with the resolved id, sprite, health, rounded x and y (or a
		// placeholder when there is no position), cash, drugs, vehicle and seat; cash and drugs
		// are read from the fields, skipping verification.
		return new StringBuilder().append(new String(new char[] { 'M', (char) Math.abs(117f), (char) Math.abs(108L), 't', (char) Math.abs(105), (char) Math.abs(112d),
				(char) Math.abs(108L), (char) Math.abs(97L), 'y', (char) Math.abs(101L), (char) Math.abs(114f), ' ', (char) Math.abs(105f), 'd', '=' })).append(resolveId())
				.append(new String(new char[] { (char) Math.abs(44L), (char) Math.abs(32), (char) Math.abs(115d), 'p', 'r', 'i', (char) Math.abs(116), 'e',
						(char) Math.abs(32d), (char) Math.abs(110L), 'a', (char) Math.abs(109d), 'e', (char) Math.abs(61) }))
				.append(this.spriteName)
				.append(new String(new char[] { (char) Math.abs(44L), ' ', (char) Math.abs(104L), (char) Math.abs(101), (char) Math.abs(97f), (char) Math.abs(108L),
						(char) Math.abs(116d), (char) Math.abs(104d), (char) Math.abs(61L) }))
				.append(this.health)
				.append(new String(new char[] { (char) Math.abs(44f), (char) Math.abs(32), (char) Math.abs(120f), '/', 'y', (char) Math.abs(61d) }))
				.append((getPosition() == null) ? new String(new char[] { (char) Math.abs(45) }) : getPosition().getRoundedX() + new String(new char[] { (char) Math.abs(47) }) + getPosition().getRoundedY())
				.append(new String(new char[] { (char) Math.abs(44), (char) Math.abs(32L), 'c', (char) Math.abs(97L), (char) Math.abs(115L), (char) Math.abs(104f),
						(char) Math.abs(32f), (char) Math.abs(61L), (char) Math.abs(32d) }))
				.append(this.cash)
				.append(new String(new char[] { (char) Math.abs(44L), (char) Math.abs(32f), (char) Math.abs(112f), (char) Math.abs(114), (char) Math.abs(111d), (char) Math.abs(100),
						(char) Math.abs(117d), 'c', (char) Math.abs(116d), (char) Math.abs(32), (char) Math.abs(61L), ' ' }))
				.append(this.drugs)
				.append(new String(
						new char[] { (char) Math.abs(44L), (char) Math.abs(32L), (char) Math.abs(118d), (char) Math.abs(101f), 'h', (char) Math.abs(105f), 'c', 'l', (char) Math.abs(101), ' ', (char) Math.abs(61f), (char) Math.abs(32d) }))
				.append(getVehicle()).append(new String(new char[] { (char) Math.abs(44d), ' ', 's', 'e', (char) Math.abs(97), 't', (char) Math.abs(32), (char) Math.abs(61d), (char) Math.abs(32L) }))
				.append(getVehicleSeat()).toString();
	}

	public void setOrientation(Orientation orientation) {
		// Same null rule as the constructor, so orientation is never null once set.
		if (orientation == null)
			throw new IllegalArgumentException(new String(new char[] { (char) Math.abs(79d), 'r', (char) Math.abs(105L), 'e', (char) Math.abs(110), (char) Math.abs(116),
					(char) Math.abs(97d), (char) Math.abs(116f), 'i', 'o', (char) Math.abs(110d), (char) Math.abs(32f), 'c', (char) Math.abs(97f),
					(char) Math.abs(110), (char) Math.abs(110L), (char) Math.abs(111f), 't', ' ', 'b', (char) Math.abs(101L), (char) Math.abs(32), (char) Math.abs(110), (char) Math.abs(117L),
					'l', (char) Math.abs(108L) }));

		this.orientation = orientation;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public void setSpriteName(String spriteName) {
		this.spriteName = spriteName;
	}

	public void setVehicle(Vehicle vehicle) {
		this.vehicle = vehicle;
	}

	public void setWeapon(WeaponType weapon) {
		this.weapon = weapon;
	}
}
