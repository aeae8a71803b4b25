/*
 * Wraps another SpriteSheet and answers in its place. Frame geometry and most animation sets come
 * from the wrapped sheet. Some sets are fetched there and given a velocity profile or speed factor
 * before being returned. The per-orientation position offsets and the two integer tables shown
 * here come from constants in this class. Three nested decorators refine this:
 * CrouchSpriteDecorator adds profiles and speed factors on top of the base ones,
 * IdleSpriteDecorator points most sprite getters at the wrapped stand set, and
 * ReloadSpriteDecorator builds on IdleSpriteDecorator. Many west-facing offsets take 100 minus the
 * X of the matching east-facing entry and keep its Y, and several getters call sibling getters
 * virtually, so a subclass override spreads to the getters that route through it.
 */
package privabex.engine.client.resource;

import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.Sprite;

/**
 * Every sprite getter works off wrapped. Most return its answer directly. The adjusted ones call
 * scaleSpeed or setVelocity on the set wrapped returns and hand back that same object, so the
 * change lands on whatever instance wrapped produced. Offset getters never consult wrapped. Climb,
 * empty, the mirrored offsets and getWeaponOffset call this class's own methods, which lets
 * subclass overrides reach them.
 */
public abstract class EngineHolder implements SpriteSheet {
    /**
     * One shared final instance, passed to setVelocity by all seven injured getters in this class:
     * injured1, injured2, injured3 and their machinegun and shotgun variants. Every such set
     * therefore receives the same profile object rather than a fresh one per call.
     */
    public static final Sprite.SpriteVelocityProfile gentleRiseProfile = new Sprite.SpriteVelocityProfile(-10f, 0f, 0, 25, true);
    /**
     * Differs from gentleRiseProfile only in its first argument, -15 instead of -10.
     * CrouchSpriteDecorator's die2 profiles also start with -15, but they are separate new objects
     * with 75 in place of 25, so they are not this one.
     */
    public static final Sprite.SpriteVelocityProfile strongRiseProfile = new Sprite.SpriteVelocityProfile(-15f, 0f, 0, 25, true);
    /**
     * Static and not final, so one Rectangle serves every instance and any reassignment is seen by
     * all of them. The nested decorators declare their own final Rectangles alongside it.
     */
    public static Rectangle hitBounds = new Rectangle(37, 37, 27, 27);

    /**
     * Protected so CrouchSpriteDecorator and ReloadSpriteDecorator can read wrapped sets directly
     * in getWalkSprite and getDie2Sprite, skipping the adjustments the inherited getters would
     * make first.
     */
    protected SpriteSheet wrapped;
    /**
     * Package-private. Only the walk speed formulas read it, dividing it by 1.2544802 before the
     * per-class factor is applied.
     */
    float speedScale;

    /**
     * Stores both values unchecked. A null wrapped is only noticed on the first forwarding call,
     * as a NullPointerException.
     */
    public EngineHolder(SpriteSheet wrapped, float speedScale) {
        this.wrapped = wrapped;
        this.speedScale = speedScale;
    }

    /**
     * Chooses which of the sheet's offset tables serves a weapon: GUN reads the scope table,
     * SHOTGUN the shell table and MACHINEGUN the machinegun table. The comparisons start from the
     * constant, so a null type raises no NullPointerException here and falls through to the final
     * throw. Being static, it works for any SpriteSheet, but sheet must be non-null for the three
     * known types.
     */
    public static Position weaponOffsetFor(SpriteSheet sheet, WeaponType type, Orientation o) {
        if (WeaponType.GUN.equals(type)) {
            return sheet.getScopeOffset(o);
        }
        if (WeaponType.SHOTGUN.equals(type)) {
            return sheet.getShellOffset(o);
        }
        if (WeaponType.MACHINEGUN.equals(type)) {
            return sheet.getMachinegunOffset(o);
        }
        // Any other weapon type, or null, ends here. The message is the type's string form, which
        // is "null" for a null type.
        throw new UnsupportedOperationException("" + type);
    }

    @Override
    public int getColumns() {
        return wrapped.getColumns();
    }

    /**
     * Gives the wrapped injured1 set the shared gentle-rise profile, then a 1.8 speed scale. Injured3,
     * injured2machinegun, injured2, injured3machinegun, injured3shotgun and injured2shotgun receive the same pair.
     */
    @Override
    public DirectionalSprites getInjured1Sprite() {
        DirectionalSprites idleSprite = wrapped.getInjured1Sprite();
        idleSprite.setVelocity(gentleRiseProfile);
        idleSprite.scaleSpeed(1.8f);
        return idleSprite;
    }

    @Override
    public DirectionalSprites getDie1ArmedMachinegunSprite() {
        return wrapped.getDie1ArmedMachinegunSprite();
    }

    @Override
    public DirectionalSprites getInjured3Sprite() {
        DirectionalSprites runSprite = wrapped.getInjured3Sprite();
        runSprite.setVelocity(gentleRiseProfile);
        runSprite.scaleSpeed(1.8f);
        return runSprite;
    }

    @Override
    public DirectionalSprites getStandSprite() {
        // Forwarded untouched. IdleSpriteDecorator reaches this through super for nearly all of
        // its getters, so none of the base speed or velocity changes apply to those answers.
        return wrapped.getStandSprite();
    }

    @Override
    public DirectionalSprites getDie1ArmedShotgunSprite() {
        return wrapped.getDie1ArmedShotgunSprite();
    }

    @Override
    public DirectionalSprites getDie1ArmedSprite() {
        return wrapped.getDie1ArmedSprite();
    }

    /**
     * Scales holster to 0.9. Subclasses that call super get this scaling before their own.
     */
    @Override
    public DirectionalSprites getHolsterSprite() {
        DirectionalSprites deathSprite = wrapped.getHolsterSprite();
        deathSprite.scaleSpeed(0.9f);
        return deathSprite;
    }

    @Override
    public DirectionalSprites getStandArmedPointingSprite() {
        return wrapped.getStandArmedPointingSprite();
    }

    @Override
    public Position getAttackOffset(Orientation orientation) {
        // Each test is written as constant.equals(orientation), so a null orientation matches no
        // branch and reaches the IllegalStateException below instead of a NullPointerException.
        // Every offset getter in this class tests the same way.
        if (Orientation.EAST.equals(orientation)) {
            return new Position(38, 66);
        }
        if (Orientation.NORTH.equals(orientation)) {
            return new Position(49, 71);
        }
        if (Orientation.NORTHEAST.equals(orientation)) {
            return new Position(43, 71);
        }
        if (Orientation.NORTHWEST.equals(orientation)) {
            return new Position(55, 68);
        }
        if (Orientation.SOUTH.equals(orientation)) {
            return new Position(49, 56);
        }
        if (Orientation.SOUTHEAST.equals(orientation)) {
            return new Position(42, 60);
        }
        if (Orientation.SOUTHWEST.equals(orientation)) {
            return new Position(51, 62);
        }
        if (Orientation.WEST.equals(orientation)) {
            return new Position(56, 64);
        }
        // Reached for null or for any Orientation value not listed above. The message is fixed
        // text with the orientation placed inside it, and the other offset getters end the same
        // way.
        throw new IllegalStateException(new String(new char[]{(char) Math.abs(85), (char) (int) Math.abs(110.0),
                'k', 'n', 'o', (char) Math.abs(119), (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(105.0), 'e', (char) (int) Math.abs(110L),
                't', (char) (int) Math.abs(97L), 't', (char) (int) Math.abs(105L), (char) (int) Math.abs(111L),
                (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(39L)}) + orientation
                + new String(new char[]{(char) (int) Math.abs(39.0)}));
    }

    @Override
    public DirectionalSprites getRunSprite() {
        return wrapped.getRunSprite();
    }

    @Override
    public DirectionalSprites getWalkSprite() {
        DirectionalSprites directionalSprites = wrapped.getWalkSprite();
        // The factor is speedScale / 1.2544802 * 0.5. With speedScale 1.2544802 the walk set is
        // scaled by exactly 0.5. With speedScale 2.0 it is 2 / 1.2544802 ≈ 1.594, halved to about
        // 0.797. CrouchSpriteDecorator and ReloadSpriteDecorator use 0.55 in place of 0.5.
        directionalSprites.scaleSpeed(speedScale / 1.2544802F * .5f);
        return directionalSprites;
    }

    @Override
    public DirectionalSprites getIdle1Sprite() {
        return wrapped.getIdle1Sprite();
    }

    @Override
    public DirectionalSprites getDrawAndPointMachinegunSprite() {
        // Base speed factors by set are drawAndPoint 1.2, drawAndPointMachinegun 1.3,
        // drawAndPointShotgun 1.5, shootMachinegun 0.6, and 0.9 for each of the three holster
        // getters. Every in-vehicle variant is forwarded without scaling.
        DirectionalSprites reloadSprite = wrapped.getDrawAndPointMachinegunSprite();
        reloadSprite.scaleSpeed(1.3f);
        return reloadSprite;
    }

    @Override
    public DirectionalSprites getIdle2ToStandingSprite() {
        return wrapped.getIdle2ToStandingSprite();
    }

    @Override
    public Position getHeadOffset(Orientation orientation) {
        if (Orientation.SOUTH.equals(orientation)) {
            return new Position(41, 70);
        }
        if (Orientation.EAST.equals(orientation)) {
            return new Position(83, 47);
        }
        if (Orientation.NORTH.equals(orientation)) {
            return new Position(57, 15);
        }
        if (Orientation.NORTHEAST.equals(orientation)) {
            return new Position(77, 26);
        }
        if (Orientation.NORTHWEST.equals(orientation)) {
            // getHeadOffset is called twice here, virtually, once per coordinate. So when a
            // subclass override defers to this method for northwest, the subclass's own northeast
            // answer feeds the mirror.
            return new Position(100 - getHeadOffset(Orientation.NORTHEAST).getRoundedX(), getHeadOffset(Orientation.NORTHEAST).getRoundedY());
        }
        if (Orientation.SOUTHEAST.equals(orientation)) {
            return new Position(68, 67);
        }
        if (Orientation.SOUTHWEST.equals(orientation)) {
            return new Position(100 - getHeadOffset(Orientation.SOUTHEAST).getRoundedX(), getHeadOffset(Orientation.SOUTHEAST).getRoundedY());
        }
        if (Orientation.WEST.equals(orientation)) {
            return new Position(100 - getHeadOffset(Orientation.EAST).getRoundedX(), getHeadOffset(Orientation.EAST).getRoundedY());
        }
        throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(85L), 'n', (char) (int) Math.abs(107.0F), 'n', (char) (int) Math.abs(111.0),
                'w', (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(105L),
                (char) Math.abs(101), (char) (int) Math.abs(110.0), 't', (char) Math.abs(97),
                (char) (int) Math.abs(116.0), (char) Math.abs(105), 'o', 'n', ' ', (char) (int) Math.abs(39.0)}) + orientation
                + new String(new char[]{(char) (int) Math.abs(39L)}));
    }

    @Override
    public DirectionalSprites getHolsterInVehicleSprite() {
        return wrapped.getHolsterInVehicleSprite();
    }

    /**
     * Unlike the head, foot and body tables, the west-facing branches depend on
     * ImageManager.useMirrorSprites. When it is set, X is mirrored from the east-facing twin and Y is a
     * separate constant. When it is clear, both coordinates are set by hand.
     */
    @Override
    public Position getMachinegunOffset(Orientation orientation) {
        if (Orientation.EAST.equals(orientation)) {
            return new Position(63, 46);
        }
        if (Orientation.NORTH.equals(orientation)) {
            return new Position(51, 31);
        }
        if (Orientation.NORTHEAST.equals(orientation)) {
            return new Position(60, 37);
        }
        if (Orientation.NORTHWEST.equals(orientation)) {
            // The static flag is read on every call, so changing ImageManager.useMirrorSprites
            // changes later answers at once. With it set, northwest is (100 - 60, 45) = (40, 45).
            // With it clear it is (40, 35), so only Y differs for this direction.
            if (ImageManager.useMirrorSprites) {
                return new Position(100 - getMachinegunOffset(Orientation.NORTHEAST).getRoundedX(), 45);
            } else {
                return new Position(40, 35);
            }
        }
        if (Orientation.SOUTH.equals(orientation)) {
            return new Position(48, 57);
        }
        if (Orientation.SOUTHEAST.equals(orientation)) {
            return new Position(59, 54);
        }
        if (Orientation.SOUTHWEST.equals(orientation)) {
            // With the flag set, southwest is (100 - 59, 63) = (41, 63). With it clear, the
            // hand-set (38, 53) applies.
            if (ImageManager.useMirrorSprites) {
                return new Position(100 - getMachinegunOffset(Orientation.SOUTHEAST).getRoundedX(), 63);
            } else {
                return new Position(38, 53);
            }
        }
        if (Orientation.WEST.equals(orientation)) {
            // With the flag set, west is (100 - 63, 53) = (37, 53). With it clear it is (35, 43).
            // This is the table weaponOffsetFor uses for MACHINEGUN.
            if (ImageManager.useMirrorSprites) {
                return new Position(100 - getMachinegunOffset(Orientation.EAST).getRoundedX(), 53);
            } else {
                return new Position(35, 43);
            }
        }
        throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(85.0),
                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(107.0F), (char) (int) Math.abs(110.0), 'o',
                (char) Math.abs(119), (char) (int) Math.abs(110.0), ' ', 'o', (char) (int) Math.abs(114.0F),
                (char) Math.abs(105), 'e', (char) (int) Math.abs(110.0), 't', 'a', (char) Math.abs(116),
                (char) Math.abs(105), (char) (int) Math.abs(111.0), 'n', (char) (int) Math.abs(32L),
                (char) (int) Math.abs(39L)}) + orientation + new String(new char[]{(char) Math.abs(39)}));
    }

    @Override
    public DirectionalSprites getIdle2AltSprite() {
        return wrapped.getIdle2AltSprite();
    }

    @Override
    public DirectionalSprites getDrawAndPointShotgunInVehicleSprite() {
        return wrapped.getDrawAndPointShotgunInVehicleSprite();
    }

    @Override
    public Position getFootOffset(Orientation orientation) {
        if (Orientation.EAST.equals(orientation)) {
            return new Position(50, 48);
        }
        if (Orientation.NORTH.equals(orientation)) {
            return new Position(57, 41);
        }
        if (Orientation.NORTHEAST.equals(orientation)) {
            return new Position(55, 46);
        }
        if (Orientation.NORTHWEST.equals(orientation)) {
            return new Position(100 - getFootOffset(Orientation.NORTHEAST).getRoundedX(), getFootOffset(Orientation.NORTHEAST).getRoundedY());
        }
        if (Orientation.SOUTH.equals(orientation)) {
            return new Position(41, 42);
        }
        if (Orientation.SOUTHEAST.equals(orientation)) {
            return new Position(46, 48);
        }
        if (Orientation.SOUTHWEST.equals(orientation)) {
            return new Position(100 - getFootOffset(Orientation.SOUTHEAST).getRoundedX(), getFootOffset(Orientation.SOUTHEAST).getRoundedY());
        }
        if (Orientation.WEST.equals(orientation)) {
            return new Position(100 - getFootOffset(Orientation.EAST).getRoundedX(), getFootOffset(Orientation.EAST).getRoundedY());
        }
        throw new IllegalStateException(new String(new char[]{'U', (char) (int) Math.abs(110L), 'k', 'n', (char) (int) Math.abs(111L), 'w', 'n',
                (char) Math.abs(32), (char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(105.0F), 'e',
                (char) (int) Math.abs(110.0), (char) (int) Math.abs(116L), (char) Math.abs(97), 't', 'i',
                (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(39.0F)}) + orientation
                + new String(new char[]{(char) (int) Math.abs(39L)}));
    }

    @Override
    public DirectionalSprites getShootShotgunSprite() {
        return wrapped.getShootShotgunSprite();
    }

    @Override
    public DirectionalSprites getDie2Sprite() {
        return wrapped.getDie2Sprite();
    }

    /**
     * Goes through this.getDie2ArmedSprite() rather than wrapped, so a subclass override of die2armed also
     * changes climb.
     */
    @Override
    public DirectionalSprites getClimbSprite() {
        return getDie2ArmedSprite();
    }

    @Override
    public DirectionalSprites getRunArmedSprite() {
        return wrapped.getRunArmedSprite();
    }

    @Override
    public Position getBodyOffset(Orientation orientation) {
        if (Orientation.EAST.equals(orientation)) {
            return new Position(58, 52);
        }
        if (Orientation.NORTH.equals(orientation)) {
            return new Position(58, 37);
        }
        if (Orientation.NORTHEAST.equals(orientation)) {
            return new Position(62, 44);
        }
        if (Orientation.NORTHWEST.equals(orientation)) {
            return new Position(100 - getBodyOffset(Orientation.NORTHEAST).getRoundedX(), getBodyOffset(Orientation.NORTHEAST).getRoundedY());
        }
        if (Orientation.SOUTH.equals(orientation)) {
            return new Position(41, 50);
        }
        if (Orientation.SOUTHEAST.equals(orientation)) {
            return new Position(49, 54);
        }
        if (Orientation.SOUTHWEST.equals(orientation)) {
            return new Position(100 - getBodyOffset(Orientation.SOUTHEAST).getRoundedX(), getBodyOffset(Orientation.SOUTHEAST).getRoundedY());
        }
        if (Orientation.WEST.equals(orientation)) {
            return new Position(100 - getBodyOffset(Orientation.EAST).getRoundedX(), getBodyOffset(Orientation.EAST).getRoundedY());
        }
        throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(85L), 'n', 'k', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111L),
                (char) Math.abs(119), (char) (int) Math.abs(110.0F), ' ', (char) Math.abs(111), 'r',
                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(110),
                (char) (int) Math.abs(116.0F), 'a', (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0F), 'o',
                (char) (int) Math.abs(110.0), (char) Math.abs(32), (char) Math.abs(39)}) + orientation
                + new String(new char[]{(char) (int) Math.abs(39.0)}));
    }

    @Override
    public DirectionalSprites getShootSprite() {
        return wrapped.getShootSprite();
    }

    /**
     * Calls this.getDie1ArmedSprite(), so subclass changes to die1armed carry over to empty.
     */
    @Override
    public DirectionalSprites getEmptySprite() {
        return getDie1ArmedSprite();
    }

    @Override
    public int getRows() {
        return wrapped.getRows();
    }

    @Override
    public DirectionalSprites getDamagedSprite() {
        // Reads wrapped's die1ArmedMachinegun set directly rather than
        // this.getDie1ArmedMachinegunSprite(). CrouchSpriteDecorator's profile on that getter is
        // therefore not applied to damaged. IdleSpriteDecorator replaces damaged with the stand
        // set.
        return wrapped.getDie1ArmedMachinegunSprite();
    }

    @Override
    public DirectionalSprites getDrawAndPointShotgunSprite() {
        DirectionalSprites portraitSprite = wrapped.getDrawAndPointShotgunSprite();
        // Scales the wrapped drawAndPointShotgun set by 1.5. IdleSpriteDecorator answers this
        // getter with stand, so the factor never applies there.
        portraitSprite.scaleSpeed(1.5f);
        return portraitSprite;
    }

    @Override
    public DirectionalSprites getVictorySprite() {
        // Taken from wrapped's die2ArmedShotgun set, bypassing this class's getter.
        // CrouchSpriteDecorator's -15 profile for that set therefore does not reach victory.
        return wrapped.getDie2ArmedShotgunSprite();
    }

    @Override
    public DirectionalSprites getTransactSprite() {
        return wrapped.getTransactSprite();
    }

    @Override
    public DirectionalSprites getStandArmedPointingMachinegunInVehicleSprite() {
        return wrapped.getStandArmedPointingMachinegunInVehicleSprite();
    }

    @Override
    public DirectionalSprites getShootMachinegunSprite() {
        DirectionalSprites selectedSprite = wrapped.getShootMachinegunSprite();
        // None of the three nested decorators overrides this getter, so each keeps the 0.6 factor
        // on the wrapped shootMachinegun set. That includes IdleSpriteDecorator, which otherwise
        // sends most getters to stand.
        selectedSprite.scaleSpeed(0.6f);
        return selectedSprite;
    }

    @Override
    public DirectionalSprites getInjured2MachinegunSprite() {
        DirectionalSprites pressedSprite = wrapped.getInjured2MachinegunSprite();
        pressedSprite.setVelocity(gentleRiseProfile);
        pressedSprite.scaleSpeed(1.8f);
        return pressedSprite;
    }

    @Override
    public DirectionalSprites getStandArmedPointingInVehicleSprite() {
        return wrapped.getStandArmedPointingInVehicleSprite();
    }

    @Override
    public DirectionalSprites getOverlaySprite() {
        // Taken from wrapped's die2ArmedMachinegun set directly, so an override of
        // getDie2ArmedMachinegunSprite, such as CrouchSpriteDecorator's profile, does not affect
        // overlay.
        return wrapped.getDie2ArmedMachinegunSprite();
    }

    @Override
    public DirectionalSprites getHolsterMachinegunSprite() {
        DirectionalSprites iconSprite = wrapped.getHolsterMachinegunSprite();
        // Same 0.9 factor as holster and holsterShotgun. CrouchSpriteDecorator applies a further
        // 0.4 after this returns.
        iconSprite.scaleSpeed(0.9f);
        return iconSprite;
    }

    @Override
    public DirectionalSprites getDie2ArmedSprite() {
        return wrapped.getDie2ArmedSprite();
    }

    @Override
    public SpriteSheet.IntArrayBox getIndexTable() {
        return new SpriteSheet.IntArrayBox(new int[]{
                45, 50, 65, 85,
                85, 100, 80, 50,
                45, 55, 70, 80,
                85, 100, 65, 40,
        });
    }

    @Override
    public DirectionalSprites getRunArmedShotgunSprite() {
        return wrapped.getRunArmedShotgunSprite();
    }

    @Override
    public DirectionalSprites getRunArmedMachinegunSprite() {
        return wrapped.getRunArmedMachinegunSprite();
    }

    @Override
    public DirectionalSprites getShootMachinegunInVehicleSprite() {
        return wrapped.getShootMachinegunInVehicleSprite();
    }

    @Override
    public DirectionalSprites getHolsterMachinegunInVehicleSprite() {
        return wrapped.getHolsterMachinegunInVehicleSprite();
    }

    @Override
    public Position getShellOffset(Orientation orientation) {
        if (Orientation.EAST.equals(orientation)) {
            return new Position(68, 52);
        }
        if (Orientation.NORTH.equals(orientation)) {
            return new Position(57, 30);
        }
        if (Orientation.NORTHEAST.equals(orientation)) {
            return new Position(68, 39);
        }
        if (Orientation.NORTHWEST.equals(orientation)) {
            if (ImageManager.useMirrorSprites) {
                return new Position(100 - getShellOffset(Orientation.NORTHEAST).getRoundedX(), 41);
            } else {
                return new Position(42, 31);
            }
        }
        if (Orientation.SOUTH.equals(orientation)) {
            return new Position(42, 62);
        }
        if (Orientation.SOUTHEAST.equals(orientation)) {
            return new Position(57, 63);
        }
        if (Orientation.SOUTHWEST.equals(orientation)) {
            if (ImageManager.useMirrorSprites) {
                return new Position(100 - getShellOffset(Orientation.SOUTHEAST).getRoundedX(), 63);
            } else {
                return new Position(31, 53);
            }
        }
        if (Orientation.WEST.equals(orientation)) {
            if (ImageManager.useMirrorSprites) {
                return new Position(100 - getShellOffset(Orientation.EAST).getRoundedX(), 49);
            } else {
                return new Position(31, 39);
            }
        }
        throw new IllegalStateException(new String(new char[]{(char) Math.abs(85), (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(107.0F), (char) (int) Math.abs(110L), 'o', (char) (int) Math.abs(119.0F),
                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0),
                (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(101L),
                (char) Math.abs(110), 't', (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0), 'i',
                (char) (int) Math.abs(111.0), 'n', ' ', '\''}) + orientation
                + new String(new char[]{(char) Math.abs(39)}));
    }

    @Override
    public DirectionalSprites getHolsterShotgunInVehicleSprite() {
        return wrapped.getHolsterShotgunInVehicleSprite();
    }

    @Override
    public Position getSmokeOffset(Orientation orientation) {
        if (Orientation.EAST.equals(orientation)) {
            return new Position(43, 54);
        }
        if (Orientation.NORTH.equals(orientation)) {
            return new Position(59, 54);
        }
        if (Orientation.NORTHEAST.equals(orientation)) {
            return new Position(50, 58);
        }
        if (Orientation.NORTHWEST.equals(orientation)) {
            return new Position(100 - getSmokeOffset(Orientation.NORTHEAST).getRoundedX(), getSmokeOffset(Orientation.NORTHEAST).getRoundedY());
        }
        if (Orientation.SOUTH.equals(orientation)) {
            return new Position(40, 38);
        }
        if (Orientation.SOUTHEAST.equals(orientation)) {
            return new Position(38, 48);
        }
        if (Orientation.SOUTHWEST.equals(orientation)) {
            return new Position(100 - getSmokeOffset(Orientation.SOUTHEAST).getRoundedX(), getSmokeOffset(Orientation.SOUTHEAST).getRoundedY());
        }
        if (Orientation.WEST.equals(orientation)) {
            return new Position(100 - getSmokeOffset(Orientation.EAST).getRoundedX(), getSmokeOffset(Orientation.EAST).getRoundedY());
        }
        throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(85.0), (char) Math.abs(110), (char) (int) Math.abs(107L), 'n',
                (char) (int) Math.abs(111L), (char) (int) Math.abs(119.0), 'n', ' ', 'o', (char) (int) Math.abs(114.0F),
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0F), 'n', (char) (int) Math.abs(116L), 'a', 't',
                'i', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0), '\''}) + orientation
                + new String(new char[]{(char) Math.abs(39)}));
    }

    @Override
    public DirectionalSprites getIdle1ToStandingSprite() {
        return wrapped.getIdle1ToStandingSprite();
    }

    @Override
    public DirectionalSprites getInjured2Sprite() {
        DirectionalSprites trailSprite = wrapped.getInjured2Sprite();
        trailSprite.setVelocity(gentleRiseProfile);
        trailSprite.scaleSpeed(1.8f);
        return trailSprite;
    }

    @Override
    public DirectionalSprites getIdle1AltSprite() {
        return wrapped.getIdle1AltSprite();
    }

    @Override
    public DirectionalSprites getInjured3MachinegunSprite() {
        DirectionalSprites debrisSprite = wrapped.getInjured3MachinegunSprite();
        debrisSprite.setVelocity(gentleRiseProfile);
        debrisSprite.scaleSpeed(1.8f);
        return debrisSprite;
    }

    @Override
    public DirectionalSprites getInjured3ShotgunSprite() {
        DirectionalSprites sparkSprite = wrapped.getInjured3ShotgunSprite();
        sparkSprite.setVelocity(gentleRiseProfile);
        sparkSprite.scaleSpeed(1.8f);
        return sparkSprite;
    }

    @Override
    public DirectionalSprites getShootInVehicleSprite() {
        return wrapped.getShootInVehicleSprite();
    }

    @Override
    public Position getMuzzleOffset(Orientation orientation) {
        if (Orientation.EAST.equals(orientation)) {
            return new Position(56, 47);
        }
        if (Orientation.NORTH.equals(orientation)) {
            return new Position(53, 38);
        }
        if (Orientation.NORTHEAST.equals(orientation)) {
            return new Position(57, 42);
        }
        if (Orientation.NORTHWEST.equals(orientation)) {
            return new Position(100 - getMuzzleOffset(Orientation.NORTHEAST).getRoundedX(), getMuzzleOffset(Orientation.NORTHEAST).getRoundedY());
        }
        if (Orientation.SOUTH.equals(orientation)) {
            return new Position(47, 51);
        }
        if (Orientation.SOUTHEAST.equals(orientation)) {
            return new Position(52, 51);
        }
        if (Orientation.SOUTHWEST.equals(orientation)) {
            return new Position(100 - getMuzzleOffset(Orientation.SOUTHEAST).getRoundedX(), getMuzzleOffset(Orientation.SOUTHEAST).getRoundedY());
        }
        if (Orientation.WEST.equals(orientation)) {
            return new Position(100 - getMuzzleOffset(Orientation.EAST).getRoundedX(), getMuzzleOffset(Orientation.EAST).getRoundedY());
        }
        throw new IllegalStateException(new String(new char[]{(char) Math.abs(85), (char) Math.abs(110), (char) (int) Math.abs(107.0F),
                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0F), (char) Math.abs(119),
                (char) Math.abs(110), ' ', (char) (int) Math.abs(111.0F), 'r', 'i', 'e', (char) (int) Math.abs(110.0F),
                't', 'a', (char) Math.abs(116), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), 'n',
                (char) (int) Math.abs(32L), (char) (int) Math.abs(39L)}) + orientation
                + new String(new char[]{(char) (int) Math.abs(39L)}));
    }

    @Override
    public DirectionalSprites getStandArmedPointingShotgunInVehicleSprite() {
        return wrapped.getStandArmedPointingShotgunInVehicleSprite();
    }

    @Override
    public DirectionalSprites getStandArmedPointingMachinegunSprite() {
        return wrapped.getStandArmedPointingMachinegunSprite();
    }

    @Override
    public int getFrameCount() {
        return wrapped.getFrameCount();
    }

    @Override
    public DirectionalSprites getDie1Sprite() {
        return wrapped.getDie1Sprite();
    }

    @Override
    public Position getWeaponOffset(WeaponType weapon, Orientation orientation) {
        return weaponOffsetFor(this, weapon, orientation);
    }

    @Override
    public DirectionalSprites getDrawAndPointMachinegunInVehicleSprite() {
        return wrapped.getDrawAndPointMachinegunInVehicleSprite();
    }

    @Override
    public DirectionalSprites getShootShotgunInVehicleSprite() {
        return wrapped.getShootShotgunInVehicleSprite();
    }

    @Override
    public Position getScopeOffset(Orientation orientation) {
        if (Orientation.EAST.equals(orientation)) {
            return new Position(88, 47);
        }
        if (Orientation.NORTH.equals(orientation)) {
            return new Position(57, 10);
        }
        if (Orientation.NORTHEAST.equals(orientation)) {
            return new Position(81, 22);
        }
        if (Orientation.NORTHWEST.equals(orientation)) {
            if (ImageManager.useMirrorSprites) {
                return new Position(100 - getScopeOffset(Orientation.NORTHEAST).getRoundedX(), 25);
            } else {
                return new Position(28, 15);
            }
        }
        if (Orientation.SOUTH.equals(orientation)) {
            return new Position(41, 76);
        }
        if (Orientation.SOUTHEAST.equals(orientation)) {
            return new Position(73, 71);
        }
        if (Orientation.SOUTHWEST.equals(orientation)) {
            if (ImageManager.useMirrorSprites) {
                return new Position(100 - getScopeOffset(Orientation.SOUTHEAST).getRoundedX(), 70);
            } else {
                return new Position(16, 60);
            }
        }
        if (Orientation.WEST.equals(orientation)) {
            if (ImageManager.useMirrorSprites) {
                return new Position(100 - getScopeOffset(Orientation.EAST).getRoundedX(), 44);
            } else {
                return new Position(11, 34);
            }
        }
        throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(85.0F), (char) Math.abs(110), (char) (int) Math.abs(107.0),
                (char) (int) Math.abs(110L), (char) Math.abs(111), (char) (int) Math.abs(119L), 'n',
                (char) (int) Math.abs(32.0F), (char) Math.abs(111), 'r', 'i', 'e', (char) (int) Math.abs(110L),
                (char) Math.abs(116), (char) (int) Math.abs(97.0), 't', (char) (int) Math.abs(105.0F),
                (char) (int) Math.abs(111.0F), (char) Math.abs(110), ' ', '\''}) + orientation
                + new String(new char[]{(char) Math.abs(39)}));
    }

    @Override
    public DirectionalSprites getHolsterShotgunSprite() {
        DirectionalSprites gripSprite = wrapped.getHolsterShotgunSprite();
        // The third 0.9 holster factor. CrouchSpriteDecorator adds 0.4 after it, while
        // IdleSpriteDecorator answers with stand and never reaches it.
        gripSprite.scaleSpeed(0.9f);
        return gripSprite;
    }

    @Override
    public DirectionalSprites getIdle1ToIdle2Sprite() {
        return wrapped.getIdle1ToIdle2Sprite();
    }

    @Override
    public DirectionalSprites getDie2ArmedShotgunSprite() {
        return wrapped.getDie2ArmedShotgunSprite();
    }

    @Override
    public DirectionalSprites getIdle2Sprite() {
        return wrapped.getIdle2Sprite();
    }

    @Override
    public Position getPelletOffset(Orientation orientation) {
        if (Orientation.EAST.equals(orientation)) {
            return new Position(66, 51);
        }
        if (Orientation.NORTH.equals(orientation)) {
            return new Position(62, 27);
        }
        if (Orientation.NORTHEAST.equals(orientation)) {
            return new Position(70, 38);
        }
        if (Orientation.NORTHWEST.equals(orientation)) {
            return new Position(100 - getPelletOffset(Orientation.NORTHEAST).getRoundedX(), getPelletOffset(Orientation.NORTHEAST).getRoundedY());
        }
        if (Orientation.SOUTH.equals(orientation)) {
            return new Position(36, 54);
        }
        if (Orientation.SOUTHEAST.equals(orientation)) {
            return new Position(53, 59);
        }
        if (Orientation.SOUTHWEST.equals(orientation)) {
            return new Position(100 - getPelletOffset(Orientation.SOUTHEAST).getRoundedX(), getPelletOffset(Orientation.SOUTHEAST).getRoundedY());
        }
        if (Orientation.WEST.equals(orientation)) {
            return new Position(100 - getPelletOffset(Orientation.EAST).getRoundedX(), getPelletOffset(Orientation.EAST).getRoundedY());
        }
        throw new IllegalStateException(new String(new char[]{'U', 'n', (char) (int) Math.abs(107L), 'n', (char) (int) Math.abs(111L), 'w',
                (char) (int) Math.abs(110L), ' ', 'o', 'r', (char) (int) Math.abs(105.0), 'e', 'n',
                (char) Math.abs(116), (char) Math.abs(97), (char) (int) Math.abs(116.0F), (char) Math.abs(105),
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L),
                (char) Math.abs(39)}) + orientation
                + new String(new char[]{(char) (int) Math.abs(39.0F)}));
    }

    @Override
    public DirectionalSprites getInjured2ShotgunSprite() {
        DirectionalSprites casingSprite = wrapped.getInjured2ShotgunSprite();
        casingSprite.setVelocity(gentleRiseProfile);
        casingSprite.scaleSpeed(1.8f);
        return casingSprite;
    }

    @Override
    public DirectionalSprites getStandingToIdle1Sprite() {
        return wrapped.getStandingToIdle1Sprite();
    }

    @Override
    public DirectionalSprites getStandArmedPointingShotgunSprite() {
        return wrapped.getStandArmedPointingShotgunSprite();
    }

    @Override
    public DirectionalSprites getSheathSprite() {
        return wrapped.getDie1ArmedShotgunSprite();
    }

    @Override
    public Position getSeatOffset(Orientation orientation) {
        if (Orientation.EAST.equals(orientation)) {
            return new Position(54, 51);
        }
        if (Orientation.NORTH.equals(orientation)) {
            return new Position(40, 62);
        }
        if (Orientation.NORTHEAST.equals(orientation)) {
            return new Position(43, 55);
        }
        if (Orientation.NORTHWEST.equals(orientation)) {
            return new Position(40, 70);
        }
        if (Orientation.SOUTH.equals(orientation)) {
            return new Position(61, 65);
        }
        if (Orientation.SOUTHEAST.equals(orientation)) {
            return new Position(60, 57);
        }
        if (Orientation.SOUTHWEST.equals(orientation)) {
            return new Position(56, 72);
        }
        if (Orientation.WEST.equals(orientation)) {
            return new Position(45, 75);
        }
        throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(85.0F), (char) Math.abs(110),
                (char) Math.abs(107), (char) (int) Math.abs(110.0), 'o', (char) (int) Math.abs(119.0), 'n', ' ',
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105L),
                (char) (int) Math.abs(101.0F), 'n', 't', (char) (int) Math.abs(97L), 't',
                (char) (int) Math.abs(105.0), 'o', 'n', (char) (int) Math.abs(32L), (char) Math.abs(39)})
                + orientation + new String(new char[]{(char) (int) Math.abs(39L)}));
    }

    @Override
    public DirectionalSprites getDrawAndPointInVehicleSprite() {
        return wrapped.getDrawAndPointInVehicleSprite();
    }

    @Override
    public DirectionalSprites getIdle2ToIdle1Sprite() {
        return wrapped.getIdle2ToIdle1Sprite();
    }

    @Override
    public SpriteSheet.IntArrayBox getOffsetTable() {
        return new SpriteSheet.IntArrayBox(new int[]{
                50, 70, 100, 90,
                50, 65, 80, 100,
                90, 70
        });
    }

    @Override
    public DirectionalSprites getDie2ArmedMachinegunSprite() {
        return wrapped.getDie2ArmedMachinegunSprite();
    }

    @Override
    public DirectionalSprites getDrawAndPointSprite() {
        // Scaled by 1.2 here. CrouchSpriteDecorator calls scaleSpeed(1.5) on the same set after
        // this returns.
        DirectionalSprites capSprite = wrapped.getDrawAndPointSprite();
        capSprite.scaleSpeed(1.2f);
        return capSprite;
    }

    /**
     * Builds on the base getters through super and adds scaleSpeed or setVelocity to the set each
     * returns. The die1 family gets a (30, -25, 70, 100) profile and the die2 family a (-15, 0, 0,
     * 75) profile, each a new object per call. The injured2 getters are routed to the injured3
     * ones, and walk skips super altogether.
     */
    public static class CrouchSpriteDecorator extends EngineHolder {
        /**
         * Static final and shared by every instance. ReloadSpriteDecorator's smallBounds and
         * tallBounds hold the same four values each.
         */
        public static final Rectangle crouchBounds = new Rectangle(34, 50, 30, 30);
        public static final Rectangle standBounds = new Rectangle(36, 18, 30, 58);

        /**
         * Passes both values straight to the base. This class adds no instance state, since its
         * fields are static.
         */
        public CrouchSpriteDecorator(SpriteSheet wrapped, float speedScale) {
            super(wrapped, speedScale);
        }

        @Override
        public DirectionalSprites getDie1ArmedMachinegunSprite() {
            // The base forwards wrapped's set, so this profile is the only change, and a new
            // profile object is created on every call. die1ArmedShotgun, die1Armed, die1 and empty
            // receive the same values.
            DirectionalSprites walkSprite = super.getDie1ArmedMachinegunSprite();
            walkSprite.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
            return walkSprite;
        }

        @Override
        public DirectionalSprites getDie1ArmedShotgunSprite() {
            DirectionalSprites walkSprite = super.getDie1ArmedShotgunSprite();
            walkSprite.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
            return walkSprite;
        }

        @Override
        public DirectionalSprites getDie1ArmedSprite() {
            DirectionalSprites walkSprite = super.getDie1ArmedSprite();
            walkSprite.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
            return walkSprite;
        }

        @Override
        public DirectionalSprites getHolsterSprite() {
            // The base has already scaled by 0.9, and this adds scaleSpeed(0.4) to the same set.
            // holsterMachinegun and holsterShotgun follow the same two-step pattern.
            DirectionalSprites walkSprite = super.getHolsterSprite();
            walkSprite.scaleSpeed(.4f);
            return walkSprite;
        }

        @Override
        public DirectionalSprites getRunSprite() {
            // The base forwards run unscaled, so the 1.0 factor here is the only one applied.
            // ReloadSpriteDecorator repeats the same call.
            DirectionalSprites walkSprite = super.getRunSprite();
            walkSprite.scaleSpeed(1f);
            return walkSprite;
        }

        @Override
        public final DirectionalSprites getWalkSprite() {
            DirectionalSprites directionalSprites = wrapped.getWalkSprite();
            directionalSprites.scaleSpeed(speedScale / 1.2544802F * .55f);
            return directionalSprites;
        }

        @Override
        public DirectionalSprites getDrawAndPointShotgunInVehicleSprite() {
            // The base forwards this in-vehicle set unscaled, so 0.5 is the only factor applied.
            DirectionalSprites walkSprite = super.getDrawAndPointShotgunInVehicleSprite();
            walkSprite.scaleSpeed(.5f);
            return walkSprite;
        }

        @Override
        public DirectionalSprites getDie2Sprite() {
            DirectionalSprites walkSprite = super.getDie2Sprite();
            // Same values as die2Armed, die2ArmedShotgun and die2ArmedMachinegun in this class. A
            // new (-15, 0, 0, 75) profile is set on the wrapped set, which the base leaves
            // unchanged.
            walkSprite.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0, 75, true));
            return walkSprite;
        }

        @Override
        public DirectionalSprites getEmptySprite() {
            // super.getEmptySprite() calls this.getDie1ArmedSprite(), which has already set this same
            // profile. The profile is therefore set a second time here, on a new instance.
            DirectionalSprites walkSprite = super.getEmptySprite();
            walkSprite.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
            return walkSprite;
        }

        @Override
        public DirectionalSprites getInjured2MachinegunSprite() {
            // Resolves to the base getInjured3MachinegunSprite, which this class does not override. The result
            // therefore gets the shared gentle-rise profile and the 1.8 scale.
            return getInjured3MachinegunSprite();
        }

        @Override
        public DirectionalSprites getHolsterMachinegunSprite() {
            DirectionalSprites walkSprite = super.getHolsterMachinegunSprite();
            walkSprite.scaleSpeed(.4f);
            return walkSprite;
        }

        /**
         * Also reaches getClimbSprite, which the base routes through getDie2ArmedSprite.
         */
        @Override
        public DirectionalSprites getDie2ArmedSprite() {
            DirectionalSprites walkSprite = super.getDie2ArmedSprite();
            walkSprite.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0, 75, true));
            return walkSprite;
        }

        @Override
        public SpriteSheet.IntArrayBox getIndexTable() {
            return new SpriteSheet.IntArrayBox(new int[]{
                    80, 70, 50, 35,
                    40, 50, 70, 85,
                    100, 85, 50, 40,
                    60, 85, 100, 90,
            });
        }

        @Override
        public DirectionalSprites getIdle1ToStandingSprite() {
            // The base forwards idle1ToStanding unchanged, so 1.8 is the only factor.
            // standingToIdle1 gets 1.6 and idle1Alt gets 0.5 in the same way.
            DirectionalSprites walkSprite = super.getIdle1ToStandingSprite();
            walkSprite.scaleSpeed(1.8f);
            return walkSprite;
        }

        @Override
        public DirectionalSprites getInjured2Sprite() {
            // Resolves to the base injured3 set, with the gentle-rise profile and the 1.8 scale.
            return getInjured3Sprite();
        }

        @Override
        public DirectionalSprites getIdle1AltSprite() {
            DirectionalSprites walkSprite = super.getIdle1AltSprite();
            walkSprite.scaleSpeed(.5f);
            return walkSprite;
        }

        @Override
        public DirectionalSprites getDie1Sprite() {
            DirectionalSprites walkSprite = super.getDie1Sprite();
            // die1 receives the die1-family profile too, although the base only forwards it.
            walkSprite.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
            return walkSprite;
        }

        @Override
        public DirectionalSprites getHolsterShotgunSprite() {
            DirectionalSprites walkSprite = super.getHolsterShotgunSprite();
            walkSprite.scaleSpeed(.4f);
            return walkSprite;
        }

        @Override
        public DirectionalSprites getDie2ArmedShotgunSprite() {
            DirectionalSprites walkSprite = super.getDie2ArmedShotgunSprite();
            walkSprite.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0, 75, true));
            return walkSprite;
        }

        @Override
        public DirectionalSprites getInjured2ShotgunSprite() {
            // Resolves to the base injured3shotgun set, with the gentle-rise profile and the 1.8 scale.
            return getInjured3ShotgunSprite();
        }

        @Override
        public DirectionalSprites getStandingToIdle1Sprite() {
            DirectionalSprites walkSprite = super.getStandingToIdle1Sprite();
            walkSprite.scaleSpeed(1.6f);
            return walkSprite;
        }

        @Override
        public SpriteSheet.IntArrayBox getOffsetTable() {
            return new SpriteSheet.IntArrayBox(new int[]{
                    80, 70, 50, 35,
                    40, 50, 70, 85,
                    100, 85, 50, 40,
                    60, 85, 100, 90,
            });
        }

        @Override
        public DirectionalSprites getDie2ArmedMachinegunSprite() {
            DirectionalSprites walkSprite = super.getDie2ArmedMachinegunSprite();
            walkSprite.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0, 75, true));
            return walkSprite;
        }

        @Override
        public DirectionalSprites getDrawAndPointSprite() {
            // Applied after the base 1.2, so the drawAndPoint set passes through scaleSpeed(1.2)
            // and then scaleSpeed(1.5).
            DirectionalSprites walkSprite = super.getDrawAndPointSprite();
            walkSprite.scaleSpeed(1.5f);
            return walkSprite;
        }
    }

    /**
     * Extends IdleSpriteDecorator, so most sprite getters already return the stand set. This class
     * changes only run, walk, die2 and the two tables. The two Rectangles hold the same values
     * as CrouchSpriteDecorator's crouchBounds and standBounds.
     */
    public static abstract class ReloadSpriteDecorator extends IdleSpriteDecorator {
        /**
         * Static final and shared. They hold the same values as CrouchSpriteDecorator's pair, not
         * IdleSpriteDecorator's idleBounds and walkBounds.
         */
        public static final Rectangle smallBounds = new Rectangle(34, 50, 30, 30);
        public static final Rectangle tallBounds = new Rectangle(36, 18, 30, 58);

        public ReloadSpriteDecorator(SpriteSheet wrapped, float speedScale) {
            super(wrapped, speedScale);
        }

        @Override
        public DirectionalSprites getRunSprite() {
            // IdleSpriteDecorator does not override run, so super reaches the base, which
            // forwards wrapped's run set.
            DirectionalSprites walkSprite = super.getRunSprite();
            // The only factor on the run set, since the base does not scale run either.
            walkSprite.scaleSpeed(1f);
            return walkSprite;
        }

        /**
         * Final, reading wrapped directly with the 0.55 factor, as in CrouchSpriteDecorator. A
         * speedScale of 1.2544802 gives exactly 0.55.
         */
        @Override
        public final DirectionalSprites getWalkSprite() {
            DirectionalSprites directionalSprites = wrapped.getWalkSprite();
            directionalSprites.scaleSpeed(speedScale / 1.2544802F * .55f);
            return directionalSprites;
        }

        /**
         * Reads wrapped directly, so IdleSpriteDecorator's -20 profile is never applied. It scales
         * by 0.8 first and then sets its own profile. IdleSpriteDecorator.getDie1Sprite routes
         * through this method, so die1 receives the same set.
         */
        @Override
        public DirectionalSprites getDie2Sprite() {
            DirectionalSprites walkSprite = wrapped.getDie2Sprite();
            walkSprite.scaleSpeed(0.8f);
            walkSprite.setVelocity(new Sprite.SpriteVelocityProfile(-25f, 0f, 0, 90, true));
            return walkSprite;
        }

        @Override
        public SpriteSheet.IntArrayBox getIndexTable() {
            return new SpriteSheet.IntArrayBox(new int[]{
                    80, 70, 50, 35,
                    40, 50, 70, 85,
                    100, 85, 50, 40,
                    60, 85, 100, 90,
            });
        }

        @Override
        public SpriteSheet.IntArrayBox getOffsetTable() {
            return new SpriteSheet.IntArrayBox(new int[]{
                    80, 70, 50, 35,
                    40, 50, 70, 85,
                    100, 85, 50, 40,
                    60, 85, 100, 90,
            });
        }
    }

    /**
     * Sends nearly every sprite getter to the wrapped sheet's stand set. Each calls
     * super.getStandSprite() rather than getStandSprite(), so a subclass that overrides stand does
     * not change these answers. The base velocity and speed changes on injured1, injured3, holster, injured2machinegun
     * and the rest are dropped, because those base getters are never called. Getters not
     * overridden here, such as stand, run, walk and machinegun holster-in-vehicle, keep the base behaviour.
     */
    public static abstract class IdleSpriteDecorator extends EngineHolder {
        /**
         * Shared static finals. They differ from CrouchSpriteDecorator's crouchBounds and
         * standBounds only within their first two values.
         */
        public static final Rectangle idleBounds = new Rectangle(36, 54, 30, 30);
        public static final Rectangle walkBounds = new Rectangle(36, 25, 30, 58);

        /**
         * Passes both values straight to the base. This class adds no instance state.
         */
        public IdleSpriteDecorator(SpriteSheet wrapped, float speedScale) {
            super(wrapped, speedScale);
        }

        @Override
        public DirectionalSprites getInjured1Sprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getDie1ArmedMachinegunSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getInjured3Sprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getDie1ArmedShotgunSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getDie1ArmedSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getHolsterSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getStandArmedPointingSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getIdle1Sprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getDrawAndPointMachinegunSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getIdle2ToStandingSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getDrawAndPointShotgunInVehicleSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getShootShotgunSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getDie2Sprite() {
            // The base forwards wrapped's die2 set unchanged; this adds a -20 profile.
            DirectionalSprites walkSprite = super.getDie2Sprite();
            walkSprite.setVelocity(new Sprite.SpriteVelocityProfile(-20f, 0f, 0, 75, true));
            return walkSprite;
        }

        @Override
        public DirectionalSprites getClimbSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getRunArmedSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getShootSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getEmptySprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getDamagedSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getDrawAndPointShotgunSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getVictorySprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getInjured2MachinegunSprite() {
            // The base gentle-rise profile and 1.8 factor are dropped here, as for every injured
            // getter in this class.
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getTransactSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getOverlaySprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getHolsterMachinegunSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getDie2ArmedSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getRunArmedShotgunSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getRunArmedMachinegunSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getIdle1ToStandingSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getInjured2Sprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getIdle1AltSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getInjured3MachinegunSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getInjured3ShotgunSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getStandArmedPointingMachinegunSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getDie1Sprite() {
            // A virtual call, not super. In ReloadSpriteDecorator it therefore picks up that
            // class's die2 set, scaled by 0.8 with its -25 profile, instead of this class's -20
            // profile.
            return getDie2Sprite();
        }

        @Override
        public DirectionalSprites getHolsterShotgunSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getIdle1ToIdle2Sprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getDie2ArmedShotgunSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getIdle2Sprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getInjured2ShotgunSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getStandingToIdle1Sprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getStandArmedPointingShotgunSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getSheathSprite() {
            return super.getStandSprite();
        }

        @Override
        public Position getSeatOffset(Orientation orientation) {
            return super.getAttackOffset(orientation);
        }

        @Override
        public DirectionalSprites getIdle2ToIdle1Sprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getDie2ArmedMachinegunSprite() {
            return super.getStandSprite();
        }

        @Override
        public DirectionalSprites getDrawAndPointSprite() {
            // Stand replaces drawAndPoint, so the base 1.2 factor is not applied.
            return super.getStandSprite();
        }
    }
}
