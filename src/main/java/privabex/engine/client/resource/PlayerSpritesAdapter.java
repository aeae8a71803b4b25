/*
 * Adapts a wrapped PlayerSprites set to different character types. Many animation getters forward
 * to the wrapped base. Others rescale what base returns or attach velocity profiles to it. The
 * position getters answer from fixed per-orientation tables and never ask base. Most westward
 * positions are built from their eastern partner by reflecting x as 100 - x, and the muzzle tables
 * also consult the global ImageManager.useMirrorSprites flag. Three nested subclasses refine this:
 * a pedestrian variant that falls back to standing for most armed and idle animations, a further
 * pedestrian variant with its own death and walking tuning, and a police variant with death
 * profiles and extra scaling. Several getters call each other through this, so overriding one in a
 * subclass also changes the getters that route through it.
 */
package privabex.engine.client.resource;

import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteOrientations;

/**
 * Implements PlayerSprites by wrapping another PlayerSprites. Animation getters either return
 * base's value as is or adjust it before returning. Each adjustment runs on every call, on
 * whatever object base hands back.
 */
public abstract class PlayerSpritesAdapter implements PlayerSprites {

	/**
	 * The wrapped sprite set that animation getters delegate to. It is protected so subclasses can
	 * read it directly and skip an intermediate override, as the middle-and-upper-class shotgun
	 * death and the final walking overrides do.
	 */
	protected PlayerSprites base;
	/**
	 * Walking speed that feeds the scale factor of every getWalking in this file. It is
	 * package-private.
	 */
	float speedWalking;

	/**
	 * Neither argument is checked here. A null base fails with NullPointerException only when a
	 * delegating getter is first called.
	 */
	public PlayerSpritesAdapter(final PlayerSprites base, float speedWalking) {
		this.base = base;
		this.speedWalking = speedWalking;
	}

	/**
	 * Shared weapon dispatch used by the instance getMuzzle. It calls the muzzle getter on s, so
	 * overrides in s's class decide the result. Any WeaponType other than GUN, SHOTGUN and
	 * MACHINEGUN reaches the throw, including null, and the message is the type's string form
	 * ("null" for null).
	 */
	public static Position getMuzzle(PlayerSprites s, WeaponType weaponType, Orientation orientation) {

		// Calling equals on the constant means a null weaponType throws no NullPointerException
		// here and falls through to the explicit exception.
		if (WeaponType.GUN.equals(weaponType))
			return s.getMuzzlePistol(orientation);
		if (WeaponType.SHOTGUN.equals(weaponType))
			return s.getMuzzleShotgun(orientation);
		if (WeaponType.MACHINEGUN.equals(weaponType))
			return s.getMuzzleMachinegun(orientation);

		throw new UnsupportedOperationException("" + weaponType);
	}

	/**
	 * Fixed table with one puddle centre per compass orientation. A null orientation matches no
	 * branch, because each test calls equals on the constant, and ends in IllegalStateException
	 * naming "null".
	 */
	@Override
	public Position getBloodPuddleCenter(Orientation orientation) {
		if (Orientation.EAST.equals(orientation))
			return new Position(54, 51);
		if (Orientation.NORTH.equals(orientation))
			return new Position(40, 62);
		if (Orientation.NORTHEAST.equals(orientation))
			return new Position(43, 55);
		if ((Orientation.NORTHWEST.equals(orientation)))
			return new Position(40, 70);
		if ((Orientation.SOUTH.equals(orientation)))
			return new Position(61, 65);
		if ((Orientation.SOUTHEAST.equals(orientation)))
			return new Position(60, 57);
		if ((Orientation.SOUTHWEST.equals(orientation)))
			return new Position(56, 72);
		if ((Orientation.WEST.equals(orientation)))
			return new Position(45, 75);

		throw new IllegalStateException("Unknown orientation '" + orientation + "'");
	}

	/**
	 * Alternate puddle table, again with no mirroring between sides.
	 * PlayerSpritesAdapterPedestrian returns it from getBloodPuddleCenter.
	 */
	@Override
	public Position getBloodPuddleCenter2(Orientation orientation) {
		if (Orientation.EAST.equals(orientation))
			return new Position(38, 66);
		if (Orientation.NORTH.equals(orientation))
			return new Position(49, 71);
		if (Orientation.NORTHEAST.equals(orientation))
			return new Position(43, 71);
		if ((Orientation.NORTHWEST.equals(orientation)))
			return new Position(55, 68);
		if ((Orientation.SOUTH.equals(orientation)))
			return new Position(49, 56);
		if ((Orientation.SOUTHEAST.equals(orientation)))
			return new Position(42, 60);
		if ((Orientation.SOUTHWEST.equals(orientation)))
			return new Position(51, 62);
		if ((Orientation.WEST.equals(orientation)))
			return new Position(56, 64);

		throw new IllegalStateException("Unknown orientation '" + orientation + "'");
	}

	/**
	 * East, north, northeast, south and southeast come straight from the table. The three westward
	 * facings reflect their eastern partner's x as 100 - x and keep its y. Example: NORTHWEST
	 * takes NORTHEAST (57, 42) and returns (43, 42).
	 */
	@Override
	public Position getChamberPositionMachinegun(Orientation orientation) {
		if (Orientation.EAST.equals(orientation))
			return new Position(56, 47);
		if (Orientation.NORTH.equals(orientation))
			return new Position(53, 38);
		if (Orientation.NORTHEAST.equals(orientation))
			return new Position(57, 42);
		// The recursive call goes through virtual dispatch, so a subclass override that changes
		// NORTHEAST also moves NORTHWEST. It is made twice, once for x and once for y.
		if ((Orientation.NORTHWEST.equals(orientation)))
			return new Position(100 - getChamberPositionMachinegun(Orientation.NORTHEAST).getX(),
					getChamberPositionMachinegun(Orientation.NORTHEAST).getY());
		if ((Orientation.SOUTH.equals(orientation)))
			return new Position(47, 51);
		if ((Orientation.SOUTHEAST.equals(orientation)))
			return new Position(52, 51);
		if ((Orientation.SOUTHWEST.equals(orientation)))
			return new Position(100 - getChamberPositionMachinegun(Orientation.SOUTHEAST).getX(),
					getChamberPositionMachinegun(Orientation.SOUTHEAST).getY());
		if ((Orientation.WEST.equals(orientation)))
			return new Position(100 - getChamberPositionMachinegun(Orientation.EAST).getX(),
					getChamberPositionMachinegun(Orientation.EAST).getY());

		throw new IllegalStateException("Unknown orientation '" + orientation + "'");
	}

	/**
	 * Uses the same mirroring scheme as the machine gun table, listed in a different order.
	 * Example: WEST reflects EAST (83, 47) into (17, 47), and SOUTHWEST reflects SOUTHEAST (68,
	 * 67) into (32, 67).
	 */
	@Override
	public Position getChamberPositionPistol(Orientation orientation) {
		if (Orientation.SOUTH.equals(orientation))
			return new Position(41, 70);
		if (Orientation.EAST.equals(orientation))
			return new Position(83, 47);
		if (Orientation.NORTH.equals(orientation))
			return new Position(57, 15);
		if (Orientation.NORTHEAST.equals(orientation))
			return new Position(77, 26);
		if ((Orientation.NORTHWEST.equals(orientation)))
			return new Position(100 - getChamberPositionPistol(Orientation.NORTHEAST).getX(),
					getChamberPositionPistol(Orientation.NORTHEAST).getY());
		if ((Orientation.SOUTHEAST.equals(orientation)))
			return new Position(68, 67);
		if ((Orientation.SOUTHWEST.equals(orientation)))
			return new Position(100 - getChamberPositionPistol(Orientation.SOUTHEAST).getX(),
					getChamberPositionPistol(Orientation.SOUTHEAST).getY());
		if ((Orientation.WEST.equals(orientation)))
			return new Position(100 - getChamberPositionPistol(Orientation.EAST).getX(),
					getChamberPositionPistol(Orientation.EAST).getY());

		throw new IllegalStateException("Unknown orientation '" + orientation + "'");
	}

	/**
	 * Mirrors as the other chamber tables do. For instance, SOUTHWEST reflects SOUTHEAST (46, 48)
	 * into (54, 48).
	 */
	@Override
	public Position getChamberPositionShotgun(Orientation orientation) {
		if (Orientation.EAST.equals(orientation))
			return new Position(50, 48);
		if (Orientation.NORTH.equals(orientation))
			return new Position(57, 41);
		if (Orientation.NORTHEAST.equals(orientation))
			return new Position(55, 46);
		if ((Orientation.NORTHWEST.equals(orientation)))
			return new Position(100 - getChamberPositionShotgun(Orientation.NORTHEAST).getX(),
					getChamberPositionShotgun(Orientation.NORTHEAST).getY());
		if ((Orientation.SOUTH.equals(orientation)))
			return new Position(41, 42);
		if ((Orientation.SOUTHEAST.equals(orientation)))
			return new Position(46, 48);
		if ((Orientation.SOUTHWEST.equals(orientation)))
			return new Position(100 - getChamberPositionShotgun(Orientation.SOUTHEAST).getX(),
					getChamberPositionShotgun(Orientation.SOUTHEAST).getY());
		if ((Orientation.WEST.equals(orientation)))
			return new Position(100 - getChamberPositionShotgun(Orientation.EAST).getX(),
					getChamberPositionShotgun(Orientation.EAST).getY());

		throw new IllegalStateException("Unknown orientation '" + orientation + "'");
	}

	/**
	 * Plain deaths pass through unchanged. The pointing variants below reroute instead of asking
	 * base for an animation of their own.
	 */
	@Override
	public SpriteOrientations getDeath() {
		return base.getDeath();
	}

	@Override
	public SpriteOrientations getDeathArmed() {
		return base.getDeathArmed();
	}

	@Override
	public SpriteOrientations getDeathArmedMachinegun() {
		return base.getDeathArmedMachinegun();
	}

	/**
	 * Routes through this.getDeathArmed rather than base, so it picks up any subclass override of
	 * getDeathArmed. Under the police class, the velocity profile is set once inside getDeathArmed
	 * and again by the police getDeathArmedPointing.
	 */
	@Override
	public SpriteOrientations getDeathArmedPointing() {
		return this.getDeathArmed();
	}

	/**
	 * Returns base's non-pointing machine gun death. base.getDeathArmedPointingMachinegun is never
	 * asked.
	 */
	@Override
	public SpriteOrientations getDeathArmedPointingMachinegun() {
		return base.getDeathArmedMachinegun();
	}

	/**
	 * Reuses base's plain armed-shotgun death as the pointing variant in the same way.
	 */
	@Override
	public SpriteOrientations getDeathArmedPointingShotgun() {
		return base.getDeathArmedShotgun();
	}

	@Override
	public SpriteOrientations getDeathArmedShotgun() {
		return base.getDeathArmedShotgun();
	}

	@Override
	public SpriteOrientations getDeathByShotgun() {
		return base.getDeathByShotgun();
	}

	@Override
	public SpriteOrientations getDeathByShotgunArmed() {
		return base.getDeathByShotgunArmed();
	}

	@Override
	public SpriteOrientations getDeathByShotgunArmedMachinegun() {
		return base.getDeathByShotgunArmedMachinegun();
	}

	/**
	 * Like getDeathArmedPointing, this dispatches through this. The police class's profile-setting
	 * getDeathByShotgunArmed therefore applies there, while the pedestrian class overrides this
	 * method directly.
	 */
	@Override
	public SpriteOrientations getDeathByShotgunArmedPointing() {
		return this.getDeathByShotgunArmed();
	}

	@Override
	public SpriteOrientations getDeathByShotgunArmedPointingMachinegun() {
		return base.getDeathByShotgunArmedMachinegun();
	}

	@Override
	public SpriteOrientations getDeathByShotgunArmedPointingShotgun() {
		return base.getDeathByShotgunArmedShotgun();
	}

	@Override
	public SpriteOrientations getDeathByShotgunArmedShotgun() {
		return base.getDeathByShotgunArmedShotgun();
	}

	/**
	 * Scales the object base returns, on every call. The police subclass calls this and then
	 * scales by 1.5, so two scale calls reach the same object.
	 */
	@Override
	public SpriteOrientations getDrawAndPoint() {
		SpriteOrientations o = base.getDrawAndPoint();
		o.scale(1.2f);
		return o;
	}

	/**
	 * The in-vehicle draw, holster and shoot variants pass through unscaled here, and none of the
	 * nested classes overrides them.
	 */
	@Override
	public SpriteOrientations getDrawAndPointInVehicle() {
		return base.getDrawAndPointInVehicle();
	}

	@Override
	public SpriteOrientations getDrawAndPointMachinegun() {
		SpriteOrientations o = base.getDrawAndPointMachinegun();
		o.scale(1.3f);
		return o;
	}

	@Override
	public SpriteOrientations getDrawAndPointMachinegunInVehicle() {
		return base.getDrawAndPointMachinegunInVehicle();
	}

	@Override
	public SpriteOrientations getDrawAndPointShotgun() {
		SpriteOrientations o = base.getDrawAndPointShotgun();
		o.scale(1.5f);
		return o;
	}

	@Override
	public SpriteOrientations getDrawAndPointShotgunInVehicle() {
		return base.getDrawAndPointShotgunInVehicle();
	}

	/**
	 * Every holster animation gets 0.9 here. The police class adds a second scale of 0.4, and the
	 * pedestrian class swaps all holsters for standing.
	 */
	@Override
	public SpriteOrientations getHolster() {
		SpriteOrientations o = base.getHolster();
		o.scale(0.9f);
		return o;
	}

	@Override
	public SpriteOrientations getHolsterInVehicle() {
		return base.getHolsterInVehicle();
	}

	@Override
	public SpriteOrientations getHolsterMachinegun() {
		SpriteOrientations o = base.getHolsterMachinegun();
		o.scale(0.9f);
		return o;
	}

	@Override
	public SpriteOrientations getHolsterMachinegunInVehicle() {
		return base.getHolsterMachinegunInVehicle();
	}

	@Override
	public SpriteOrientations getHolsterShotgun() {
		SpriteOrientations o = base.getHolsterShotgun();
		o.scale(0.9f);
		return o;
	}

	@Override
	public SpriteOrientations getHolsterShotgunInVehicle() {
		return base.getHolsterShotgunInVehicle();
	}

	/**
	 * Idle getters pass through. The pedestrian class replaces all eight with standing, and the
	 * police class rescales two of them and one of the transitions out of idle.
	 */
	@Override
	public SpriteOrientations getIdle1() {
		return base.getIdle1();
	}

	@Override
	public SpriteOrientations getIdle1Alt() {
		return base.getIdle1Alt();
	}

	@Override
	public SpriteOrientations getIdle1ToIdle2() {
		return base.getIdle1ToIdle2();
	}

	@Override
	public SpriteOrientations getIdle1ToStanding() {
		return base.getIdle1ToStanding();
	}

	@Override
	public SpriteOrientations getIdle2() {
		return base.getIdle2();
	}

	@Override
	public SpriteOrientations getIdle2Alt() {
		return base.getIdle2Alt();
	}

	@Override
	public SpriteOrientations getIdle2ToIdle1() {
		return base.getIdle2ToIdle1();
	}

	@Override
	public SpriteOrientations getIdle2ToStanding() {
		return base.getIdle2ToStanding();
	}

	/**
	 * Shared profile set by every injured getter in this class. It differs from
	 * VELOCITY_INJURED_BYSHOTGUN only in the first argument, -10 against -15. As one static
	 * instance, the same profile object goes to every SpriteOrientations these getters return.
	 */
	public static final Sprite.SpriteVelocityProfile VELOCITY_INJURED = new Sprite.SpriteVelocityProfile(-10.0f, 0.0f,
			0, 25, true);
	public static final Sprite.SpriteVelocityProfile VELOCITY_INJURED_BYSHOTGUN = new Sprite.SpriteVelocityProfile(
			-15.0f, 0.0f, 0, 25, true);
	/**
	 * Outer-class rectangle spelled TARGETABLE_AREA. The nested classes declare separate
	 * TARGETABLEAREA constants, so the two names refer to different fields with different values.
	 */
	public static Rectangle TARGETABLE_AREA = new Rectangle(37, 37, 27, 27);

	/**
	 * Each call sets VELOCITY_INJURED and then scales by 1.8, on the object from base. All seven
	 * injured getters repeat this pair in the same order.
	 */
	@Override
	public SpriteOrientations getInjured() {
		SpriteOrientations o = base.getInjured();
		o.setVelocityProfiles(VELOCITY_INJURED);
		o.scale(1.8f);
		return o;
	}

	@Override
	public SpriteOrientations getInjuredArmed() {
		SpriteOrientations o = base.getInjuredArmed();
		o.setVelocityProfiles(VELOCITY_INJURED);
		o.scale(1.8f);
		return o;
	}

	@Override
	public SpriteOrientations getInjuredArmedMachinegun() {
		SpriteOrientations o = base.getInjuredArmedMachinegun();
		o.setVelocityProfiles(VELOCITY_INJURED);
		o.scale(1.8f);
		return o;
	}

	@Override
	public SpriteOrientations getInjuredArmedPointing() {
		SpriteOrientations o = base.getInjuredArmedPointing();
		o.setVelocityProfiles(VELOCITY_INJURED);
		o.scale(1.8f);
		return o;
	}

	@Override
	public SpriteOrientations getInjuredArmedPointingMachinegun() {
		SpriteOrientations o = base.getInjuredArmedPointingMachinegun();
		o.setVelocityProfiles(VELOCITY_INJURED);
		o.scale(1.8f);
		return o;
	}

	@Override
	public SpriteOrientations getInjuredArmedPointingShotgun() {
		SpriteOrientations o = base.getInjuredArmedPointingShotgun();
		o.setVelocityProfiles(VELOCITY_INJURED);
		o.scale(1.8f);
		return o;
	}

	@Override
	public SpriteOrientations getInjuredArmedShotgun() {
		SpriteOrientations o = base.getInjuredArmedShotgun();
		o.setVelocityProfiles(VELOCITY_INJURED);
		o.scale(1.8f);
		return o;
	}

	/**
	 * Muzzle tables mirror differently from the chamber tables. For westward facings,
	 * ImageManager.useMirrorSprites picks either a reflected x with a fixed y of its own or a
	 * fully fixed position. Example for NORTHWEST: with the flag on, (100 - 60, 45) = (40, 45);
	 * with it off, (40, 35).
	 */
	@Override
	public Position getMuzzleMachinegun(Orientation orientation) {
		if (Orientation.EAST.equals(orientation))
			return new Position(63, 46);
		if (Orientation.NORTH.equals(orientation))
			return new Position(51, 31);
		if (Orientation.NORTHEAST.equals(orientation))
			return new Position(60, 37);
		// The flag is read on every call, so changing it at run time changes later results with
		// nothing rebuilt here.
		if ((Orientation.NORTHWEST.equals(orientation)))
			return ImageManager.useMirrorSprites
					? new Position(100 - getMuzzleMachinegun(Orientation.NORTHEAST).getX(), 45) : new Position(40, 35);
		if ((Orientation.SOUTH.equals(orientation)))
			return new Position(48, 57);
		if ((Orientation.SOUTHEAST.equals(orientation)))
			return new Position(59, 54);
		if ((Orientation.SOUTHWEST.equals(orientation)))
			return ImageManager.useMirrorSprites
					? new Position(100 - getMuzzleMachinegun(Orientation.SOUTHEAST).getX(), 63) : new Position(38, 53);
		if ((Orientation.WEST.equals(orientation)))
			return ImageManager.useMirrorSprites ? new Position(100 - getMuzzleMachinegun(Orientation.EAST).getX(), 53)
					: new Position(35, 43);

		throw new IllegalStateException("Unknown orientation '" + orientation + "'");
	}

	/**
	 * Example with the flag on: WEST reflects EAST's x of 88 into 12 and uses y 44 rather than
	 * east's 47, giving (12, 44). With the flag off the result is (11, 34).
	 */
	@Override
	public Position getMuzzlePistol(Orientation orientation) {
		if (Orientation.EAST.equals(orientation))
			return new Position(88, 47);
		if (Orientation.NORTH.equals(orientation))
			return new Position(57, 10);
		if (Orientation.NORTHEAST.equals(orientation))
			return new Position(81, 22);
		if ((Orientation.NORTHWEST.equals(orientation)))
			return ImageManager.useMirrorSprites
					? new Position(100 - getMuzzlePistol(Orientation.NORTHEAST).getX(), 25) : new Position(28, 15);
		if ((Orientation.SOUTH.equals(orientation)))
			return new Position(41, 76);
		if ((Orientation.SOUTHEAST.equals(orientation)))
			return new Position(73, 71);
		if ((Orientation.SOUTHWEST.equals(orientation)))
			return ImageManager.useMirrorSprites
					? new Position(100 - getMuzzlePistol(Orientation.SOUTHEAST).getX(), 70) : new Position(16, 60);
		if ((Orientation.WEST.equals(orientation)))
			return ImageManager.useMirrorSprites ? new Position(100 - getMuzzlePistol(Orientation.EAST).getX(), 44)
					: new Position(11, 34);

		throw new IllegalStateException("Unknown orientation '" + orientation + "'");
	}

	/**
	 * Example with the flag on: SOUTHWEST reflects SOUTHEAST's x of 57 into 43 with y 63. With the
	 * flag off the result is (31, 53).
	 */
	@Override
	public Position getMuzzleShotgun(Orientation orientation) {
		if (Orientation.EAST.equals(orientation))
			return new Position(68, 52);
		if (Orientation.NORTH.equals(orientation))
			return new Position(57, 30);
		if (Orientation.NORTHEAST.equals(orientation))
			return new Position(68, 39);
		if ((Orientation.NORTHWEST.equals(orientation)))
			return ImageManager.useMirrorSprites
					? new Position(100 - getMuzzleShotgun(Orientation.NORTHEAST).getX(), 41) : new Position(42, 31);
		if ((Orientation.SOUTH.equals(orientation)))
			return new Position(42, 62);
		if ((Orientation.SOUTHEAST.equals(orientation)))
			return new Position(57, 63);
		if ((Orientation.SOUTHWEST.equals(orientation)))
			return ImageManager.useMirrorSprites
					? new Position(100 - getMuzzleShotgun(Orientation.SOUTHEAST).getX(), 63) : new Position(31, 53);
		if ((Orientation.WEST.equals(orientation)))
			return ImageManager.useMirrorSprites ? new Position(100 - getMuzzleShotgun(Orientation.EAST).getX(), 49)
					: new Position(31, 39);

		throw new IllegalStateException("Unknown orientation '" + orientation + "'");
	}

	/**
	 * Running and shooting animations, and the trigger frames, pass straight through from base in
	 * this class.
	 */
	@Override
	public SpriteOrientations getRunning() {
		return base.getRunning();
	}

	@Override
	public SpriteOrientations getRunningArmed() {
		return base.getRunningArmed();
	}

	@Override
	public SpriteOrientations getRunningArmedMachinegun() {
		return base.getRunningArmedMachinegun();
	}

	@Override
	public SpriteOrientations getRunningArmedShotgun() {
		return base.getRunningArmedShotgun();
	}

	/**
	 * Builds a new mapping on every call from ten per-frame values that peak at 100. The
	 * middle-and-upper-class and police subclasses replace it with a sixteen-value table.
	 */
	@Override
	public FrameVelocityMappings getRunningVelocityMappings() {
		return new FrameVelocityMappings(new int[] { 50, 70, 100, 90, 50, 65, 80, 100, 90, 70 });
	}

	@Override
	public SpriteOrientations getShoot() {
		return base.getShoot();
	}

	@Override
	public SpriteOrientations getShootInVehicle() {
		return base.getShootInVehicle();
	}

	@Override
	public SpriteOrientations getShootMachinegun() {
		return base.getShootMachinegun();
	}

	@Override
	public SpriteOrientations getShootMachinegunInVehicle() {
		return base.getShootMachinegunInVehicle();
	}

	@Override
	public int getShootMachinegunTriggerFrame() {
		return base.getShootMachinegunTriggerFrame();
	}

	@Override
	public SpriteOrientations getShootShotgun() {
		return base.getShootShotgun();
	}

	@Override
	public SpriteOrientations getShootShotgunInVehicle() {
		return base.getShootShotgunInVehicle();
	}

	@Override
	public int getShootShotgunTriggerFrame() {
		return base.getShootShotgunTriggerFrame();
	}

	@Override
	public int getShootTriggerFrame() {
		return base.getShootTriggerFrame();
	}

	@Override
	public SpriteOrientations getStanding() {
		return base.getStanding();
	}

	@Override
	public SpriteOrientations getStandingArmedPointing() {
		return base.getStandingArmedPointing();
	}

	@Override
	public SpriteOrientations getStandingArmedPointingInVehicle() {
		return base.getStandingArmedPointingInVehicle();
	}

	@Override
	public SpriteOrientations getStandingArmedPointingMachinegun() {
		return base.getStandingArmedPointingMachinegun();
	}

	@Override
	public SpriteOrientations getStandingArmedPointingMachinegunInVehicle() {
		return base.getStandingArmedPointingMachinegunInVehicle();
	}

	@Override
	public SpriteOrientations getStandingArmedPointingShotgun() {
		return base.getStandingArmedPointingShotgun();
	}

	@Override
	public SpriteOrientations getStandingArmedPointingShotgunInVehicle() {
		return base.getStandingArmedPointingShotgunInVehicle();
	}

	@Override
	public SpriteOrientations getStandingToIdle1() {
		return base.getStandingToIdle1();
	}

	/**
	 * The transaction animation is scaled down by 0.6 here, and no nested class overrides it.
	 */
	@Override
	public SpriteOrientations getTransaction() {
		SpriteOrientations o = base.getTransaction();
		o.scale(0.6f);
		return o;
	}

	/**
	 * Vehicle weapon origins use chamber-style mirroring, with x reflected as 100 - x and y
	 * copied, and never read useMirrorSprites. Example: SOUTHWEST reflects SOUTHEAST (49, 54) into
	 * (51, 54).
	 */
	@Override
	public Position getVehicleWeaponOriginMachinegun(Orientation orientation) {
		if (Orientation.EAST.equals(orientation))
			return new Position(58, 52);
		if (Orientation.NORTH.equals(orientation))
			return new Position(58, 37);
		if (Orientation.NORTHEAST.equals(orientation))
			return new Position(62, 44);
		if ((Orientation.NORTHWEST.equals(orientation)))
			return new Position(100 - getVehicleWeaponOriginMachinegun(Orientation.NORTHEAST).getX(),
					getVehicleWeaponOriginMachinegun(Orientation.NORTHEAST).getY());
		if ((Orientation.SOUTH.equals(orientation)))
			return new Position(41, 50);
		if ((Orientation.SOUTHEAST.equals(orientation)))
			return new Position(49, 54);
		if ((Orientation.SOUTHWEST.equals(orientation)))
			return new Position(100 - getVehicleWeaponOriginMachinegun(Orientation.SOUTHEAST).getX(),
					getVehicleWeaponOriginMachinegun(Orientation.SOUTHEAST).getY());
		if ((Orientation.WEST.equals(orientation)))
			return new Position(100 - getVehicleWeaponOriginMachinegun(Orientation.EAST).getX(),
					getVehicleWeaponOriginMachinegun(Orientation.EAST).getY());

		throw new IllegalStateException("Unknown orientation '" + orientation + "'");
	}

	/**
	 * Example: NORTHWEST reflects NORTHEAST (70, 38) into (30, 38).
	 */
	@Override
	public Position getVehicleWeaponOriginPistol(Orientation orientation) {
		if (Orientation.EAST.equals(orientation))
			return new Position(66, 51);
		if (Orientation.NORTH.equals(orientation))
			return new Position(62, 27);
		if (Orientation.NORTHEAST.equals(orientation))
			return new Position(70, 38);
		if ((Orientation.NORTHWEST.equals(orientation)))
			return new Position(100 - getVehicleWeaponOriginPistol(Orientation.NORTHEAST).getX(),
					getVehicleWeaponOriginPistol(Orientation.NORTHEAST).getY());
		if ((Orientation.SOUTH.equals(orientation)))
			return new Position(36, 54);
		if ((Orientation.SOUTHEAST.equals(orientation)))
			return new Position(53, 59);
		if ((Orientation.SOUTHWEST.equals(orientation)))
			return new Position(100 - getVehicleWeaponOriginPistol(Orientation.SOUTHEAST).getX(),
					getVehicleWeaponOriginPistol(Orientation.SOUTHEAST).getY());
		if ((Orientation.WEST.equals(orientation)))
			return new Position(100 - getVehicleWeaponOriginPistol(Orientation.EAST).getX(),
					getVehicleWeaponOriginPistol(Orientation.EAST).getY());

		throw new IllegalStateException("Unknown orientation '" + orientation + "'");
	}

	/**
	 * Example: WEST reflects EAST (43, 54) into (57, 54).
	 */
	@Override
	public Position getVehicleWeaponOriginShotgun(Orientation orientation) {
		if (Orientation.EAST.equals(orientation))
			return new Position(43, 54);
		if (Orientation.NORTH.equals(orientation))
			return new Position(59, 54);
		if (Orientation.NORTHEAST.equals(orientation))
			return new Position(50, 58);
		if ((Orientation.NORTHWEST.equals(orientation)))
			return new Position(100 - getVehicleWeaponOriginShotgun(Orientation.NORTHEAST).getX(),
					getVehicleWeaponOriginShotgun(Orientation.NORTHEAST).getY());
		if ((Orientation.SOUTH.equals(orientation)))
			return new Position(40, 38);
		if ((Orientation.SOUTHEAST.equals(orientation)))
			return new Position(38, 48);
		if ((Orientation.SOUTHWEST.equals(orientation)))
			return new Position(100 - getVehicleWeaponOriginShotgun(Orientation.SOUTHEAST).getX(),
					getVehicleWeaponOriginShotgun(Orientation.SOUTHEAST).getY());
		if ((Orientation.WEST.equals(orientation)))
			return new Position(100 - getVehicleWeaponOriginShotgun(Orientation.EAST).getX(),
					getVehicleWeaponOriginShotgun(Orientation.EAST).getY());

		throw new IllegalStateException("Unknown orientation '" + orientation + "'");
	}

	/**
	 * The factor is speedWalking divided by 1.2544802, then halved. Example: speedWalking
	 * 1.2544802 gives 0.5, and twice that gives 1.0. A speedWalking of 0 passes 0 to scale. The
	 * middle-and-upper-class and police versions use 0.55 instead of 0.5.
	 */
	@Override
	public SpriteOrientations getWalking() {
		SpriteOrientations o = base.getWalking();
		o.scale((speedWalking / 1.2544802f) * 0.5f);
		return o;
	}

	/**
	 * Builds sixteen per-frame values afresh on each call.
	 */
	@Override
	public FrameVelocityMappings getWalkingVelocityMappings() {
		return new FrameVelocityMappings(new int[] { 45, 50, 65, 85, 85, 100, 80, 50, 45, 55, 70, 80, 85, 100, 65, 40 });
	}

	/**
	 * Passes this to the static dispatcher, so subclass overrides of the three muzzle getters
	 * decide the result.
	 */
	@Override
	public Position getMuzzle(WeaponType weaponType, Orientation orientation) {
		return getMuzzle(this, weaponType, orientation);
	}

	// Animations this sprite set does not have fall back to the standing sprite.
	public static abstract class PlayerSpritesAdapterPedestrian extends PlayerSpritesAdapter {

		public PlayerSpritesAdapterPedestrian(PlayerSprites base, float speedWalking) {
			super(base, speedWalking);
		}

		/**
		 * The same-named fields of PlayerSpritesAdapterPedestrianMiddleAndUpperClass hide these
		 * static constants. Which rectangle a caller gets depends on the class name used to reach
		 * it.
		 */
		public final static Rectangle FOOTPRINT = new Rectangle(36, 54, 30, 30);
		public final static Rectangle TARGETABLEAREA = new Rectangle(36, 25, 30, 58);

		/**
		 * Uses the second puddle table for every orientation, and so also its
		 * IllegalStateException for unknown ones.
		 */
		@Override
		public Position getBloodPuddleCenter(Orientation orientation) {
			return super.getBloodPuddleCenter2(orientation);
		}

		/**
		 * Dispatches through this. For the middle-and-upper-class subclass, that class's
		 * getDeathByShotgun applies rather than the one below.
		 */
		@Override
		public SpriteOrientations getDeath() {
			return this.getDeathByShotgun();
		}

		/**
		 * Standing stands in for every armed death. Only the two unarmed deaths keep real
		 * animations.
		 */
		@Override
		public SpriteOrientations getDeathArmed() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getDeathArmedMachinegun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getDeathArmedPointing() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getDeathArmedPointingMachinegun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getDeathArmedPointingShotgun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getDeathArmedShotgun() {
			return super.getStanding();
		}

		/**
		 * Calls the outer class version, which returns base's value unchanged. It then sets a
		 * (-20, 0, 0, 75, true) profile that is built fresh on each call.
		 */
		@Override
		public SpriteOrientations getDeathByShotgun() {
			SpriteOrientations o = super.getDeathByShotgun();
			o.setVelocityProfiles(new Sprite.SpriteVelocityProfile(-20.0f, 0.0f, 0, 75, true));
			return o;
		}

		@Override
		public SpriteOrientations getDeathByShotgunArmed() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getDeathByShotgunArmedMachinegun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getDeathByShotgunArmedPointing() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getDeathByShotgunArmedPointingMachinegun() {
			return super.getStanding();

		}

		@Override
		public SpriteOrientations getDeathByShotgunArmedPointingShotgun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getDeathByShotgunArmedShotgun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getDrawAndPoint() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getDrawAndPointMachinegun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getDrawAndPointShotgun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getHolster() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getHolsterMachinegun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getHolsterShotgun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getIdle1() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getIdle1Alt() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getIdle1ToIdle2() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getIdle1ToStanding() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getIdle2() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getIdle2Alt() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getIdle2ToIdle1() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getIdle2ToStanding() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getInjured() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getInjuredArmed() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getInjuredArmedMachinegun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getInjuredArmedPointing() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getInjuredArmedPointingMachinegun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getInjuredArmedPointingShotgun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getInjuredArmedShotgun() {
			return super.getStanding();
		}

		/**
		 * Unarmed getRunning is not overridden, so it still comes from base. Only armed running
		 * falls back to standing.
		 */
		@Override
		public SpriteOrientations getRunningArmed() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getRunningArmedMachinegun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getRunningArmedShotgun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getShoot() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getShootMachinegun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getShootShotgun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getStandingArmedPointing() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getStandingArmedPointingMachinegun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getStandingArmedPointingShotgun() {
			return super.getStanding();
		}

		@Override
		public SpriteOrientations getStandingToIdle1() {
			return super.getStanding();
		}

	}

	/**
	 * Keeps all the pedestrian standing fallbacks and retunes shotgun death, running, walking and
	 * both velocity tables.
	 */
	public static abstract class PlayerSpritesAdapterPedestrianMiddleAndUpperClass extends PlayerSpritesAdapterPedestrian {

		public PlayerSpritesAdapterPedestrianMiddleAndUpperClass(PlayerSprites base, float speedWalking) {
			super(base, speedWalking);
		}

		/**
		 * Same values as the police constants. These fields hide
		 * PlayerSpritesAdapterPedestrian.FOOTPRINT and TARGETABLEAREA for code that names this
		 * class.
		 */
		public final static Rectangle FOOTPRINT = new Rectangle(34, 50, 30, 30);
		public final static Rectangle TARGETABLEAREA = new Rectangle(36, 18, 30, 58);

		/**
		 * Reads base directly instead of super, so the pedestrian -20 profile is never set. The
		 * object is scaled by 0.8 and given a (-25, 0, 0, 90, true) profile. The inherited
		 * getDeath also lands here through this.getDeathByShotgun.
		 */
		@Override
		public SpriteOrientations getDeathByShotgun() {
			SpriteOrientations o = base.getDeathByShotgun();
			o.scale(0.8f);
			o.setVelocityProfiles(new Sprite.SpriteVelocityProfile(-25.0f, 0.0f, 0, 90, true));
			return o;
		}

		/**
		 * super.getRunning returns base's object unchanged. The 1.0 factor still goes through
		 * scale.
		 */
		@Override
		public SpriteOrientations getRunning() {
			SpriteOrientations o = super.getRunning();
			o.scale(1.0f);
			return o;
		}

		/**
		 * Running and walking use identical sixteen values in this class, and each call builds its
		 * own FrameVelocityMappings.
		 */
		@Override
		public FrameVelocityMappings getRunningVelocityMappings() {
			return new FrameVelocityMappings(new int[] { 80, 70, 50, 35, 40, 50, 70, 85, 100, 85, 50, 40, 60, 85, 100, 90 });
		}

		/**
		 * Final, so no further subclass can change walking. It reads base directly. Example:
		 * speedWalking 1.2544802 gives a factor of 0.55.
		 */
		@Override
		public final SpriteOrientations getWalking() {
			SpriteOrientations o = base.getWalking();
			o.scale((speedWalking / 1.2544802f) * 0.55f);
			return o;
		}

		@Override
		public FrameVelocityMappings getWalkingVelocityMappings() {
			return new FrameVelocityMappings(new int[] { 80, 70, 50, 35, 40, 50, 70, 85, 100, 85, 50, 40, 60, 85, 100, 90 });
		}
	}

	/**
	 * Concrete subclass that keeps the outer class's real animations and adds death velocity
	 * profiles, extra scales and different velocity tables.
	 */
	public static class PlayerSpritesAdapterPolice extends PlayerSpritesAdapter {

		public PlayerSpritesAdapterPolice(PlayerSprites base, float speedWalking) {
			super(base, speedWalking);
		}

		public final static Rectangle FOOTPRINT = new Rectangle(34, 50, 30, 30);
		public final static Rectangle TARGETABLEAREA = new Rectangle(36, 18, 30, 58);

		/**
		 * Unshot deaths get a (30, -25, 70, 100, true) profile, and shotgun deaths get a (-15, 0,
		 * 0, 75, true) one. Each call builds a new profile object.
		 */
		@Override
		public SpriteOrientations getDeath() {
			SpriteOrientations o = super.getDeath();
			o.setVelocityProfiles(new Sprite.SpriteVelocityProfile(30.0f, -25.0f, 70, 100, true));
			return o;
		}

		@Override
		public SpriteOrientations getDeathArmed() {
			SpriteOrientations o = super.getDeathArmed();
			o.setVelocityProfiles(new Sprite.SpriteVelocityProfile(30.0f, -25.0f, 70, 100, true));
			return o;
		}

		/**
		 * The pointing machine gun and pointing shotgun deaths are not overridden here, so they
		 * come from base without any profile.
		 */
		@Override
		public SpriteOrientations getDeathArmedMachinegun() {
			SpriteOrientations o = super.getDeathArmedMachinegun();
			o.setVelocityProfiles(new Sprite.SpriteVelocityProfile(30.0f, -25.0f, 70, 100, true));
			return o;
		}

		/**
		 * super.getDeathArmedPointing calls this.getDeathArmed, which is the police override, so
		 * the same profile values are set twice on one object.
		 */
		@Override
		public SpriteOrientations getDeathArmedPointing() {
			SpriteOrientations o = super.getDeathArmedPointing();
			o.setVelocityProfiles(new Sprite.SpriteVelocityProfile(30.0f, -25.0f, 70, 100, true));
			return o;
		}

		@Override
		public SpriteOrientations getDeathArmedShotgun() {
			SpriteOrientations o = super.getDeathArmedShotgun();
			o.setVelocityProfiles(new Sprite.SpriteVelocityProfile(30.0f, -25.0f, 70, 100, true));
			return o;
		}

		/**
		 * The inherited getDeathByShotgunArmedPointing routes through this.getDeathByShotgunArmed,
		 * so it also receives this profile. The pointing machine gun and pointing shotgun variants
		 * do not.
		 */
		@Override
		public SpriteOrientations getDeathByShotgun() {
			SpriteOrientations o = super.getDeathByShotgun();
			o.setVelocityProfiles(new Sprite.SpriteVelocityProfile(-15.0f, 0.0f, 0, 75, true));
			return o;
		}

		@Override
		public SpriteOrientations getDeathByShotgunArmed() {
			SpriteOrientations o = super.getDeathByShotgunArmed();
			o.setVelocityProfiles(new Sprite.SpriteVelocityProfile(-15.0f, 0.0f, 0, 75, true));
			return o;
		}

		@Override
		public SpriteOrientations getDeathByShotgunArmedMachinegun() {
			SpriteOrientations o = super.getDeathByShotgunArmedMachinegun();
			o.setVelocityProfiles(new Sprite.SpriteVelocityProfile(-15.0f, 0.0f, 0, 75, true));
			return o;
		}

		@Override
		public SpriteOrientations getDeathByShotgunArmedShotgun() {
			SpriteOrientations o = super.getDeathByShotgunArmedShotgun();
			o.setVelocityProfiles(new Sprite.SpriteVelocityProfile(-15.0f, 0.0f, 0, 75, true));
			return o;
		}

		/**
		 * Two scale calls reach the object: 1.2 in the outer class, then 1.5 here.
		 */
		@Override
		public SpriteOrientations getDrawAndPoint() {
			SpriteOrientations o = super.getDrawAndPoint();
			o.scale(1.5f);
			return o;
		}

		/**
		 * The outer class scales by 0.9 first, then 0.4 is applied here. The machine gun and
		 * shotgun holsters get the same pair.
		 */
		@Override
		public SpriteOrientations getHolster() {
			SpriteOrientations o = super.getHolster();
			o.scale(0.4f);
			return o;
		}

		@Override
		public SpriteOrientations getHolsterMachinegun() {
			SpriteOrientations o = super.getHolsterMachinegun();
			o.scale(0.4f);
			return o;
		}

		@Override
		public SpriteOrientations getHolsterShotgun() {
			SpriteOrientations o = super.getHolsterShotgun();
			o.scale(0.4f);
			return o;
		}

		/**
		 * Rescales only the two Alt idles and the two transitions between idle1 and standing: 1.8
		 * for getIdle1ToStanding and 1.6 for getStandingToIdle1.
		 */
		@Override
		public SpriteOrientations getIdle1Alt() {
			SpriteOrientations o = super.getIdle1Alt();
			o.scale(0.5f);
			return o;
		}

		@Override
		public SpriteOrientations getIdle1ToStanding() {
			SpriteOrientations o = super.getIdle1ToStanding();
			o.scale(1.8f);
			return o;
		}

		@Override
		public SpriteOrientations getIdle2Alt() {
			SpriteOrientations o = super.getIdle2Alt();
			o.scale(0.5f);
			return o;
		}

		/**
		 * Reroutes through this to the pointing variant. The outer getInjuredArmedPointing then
		 * sets VELOCITY_INJURED and scales by 1.8, so the non-pointing armed animation is never
		 * fetched from base.
		 */
		@Override
		public SpriteOrientations getInjuredArmed() {
			return this.getInjuredArmedPointing();
		}

		@Override
		public SpriteOrientations getInjuredArmedMachinegun() {
			return this.getInjuredArmedPointingMachinegun();
		}

		@Override
		public SpriteOrientations getInjuredArmedShotgun() {
			return this.getInjuredArmedPointingShotgun();
		}

		@Override
		public SpriteOrientations getRunning() {
			SpriteOrientations o = super.getRunning();
			o.scale(1.0f);
			return o;
		}

		@Override
		public FrameVelocityMappings getRunningVelocityMappings() {
			return new FrameVelocityMappings(new int[] { 80, 70, 50, 35, 40, 50, 70, 85, 100, 85, 50, 40, 60, 85, 100, 90 });
		}

		@Override
		public SpriteOrientations getStandingToIdle1() {
			SpriteOrientations o = super.getStandingToIdle1();
			o.scale(1.6f);
			return o;
		}

		/**
		 * Uses the same formula as the middle-and-upper-class version, is final and reads base
		 * directly. Example: speedWalking 2.5089604 gives a factor of 1.1.
		 */
		@Override
		public final SpriteOrientations getWalking() {
			SpriteOrientations o = base.getWalking();
			o.scale((speedWalking / 1.2544802f) * 0.55f);
			return o;
		}

		/**
		 * Running and walking again share one sixteen-value table.
		 */
		@Override
		public FrameVelocityMappings getWalkingVelocityMappings() {
			return new FrameVelocityMappings(new int[] { 80, 70, 50, 35, 40, 50, 70, 85, 100, 85, 50, 40, 60, 85, 100, 90 });
		}
	}

}
