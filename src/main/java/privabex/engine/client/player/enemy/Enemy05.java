/*
 * Defines an enemy type that behaves as a Gangster and adds a factory for its sprite set. Both
 * constructors pass their arguments straight to Gangster. getSpritesEnemy5 loads the base player
 * sprites with Sprites.getPlayerSprites and wraps them in an anonymous PlayerSpritesAdapter. That
 * adapter's overrides fetch the adapter's own animation, adjust it (rescale it or attach a
 * velocity profile) or swap in a different animation, and supply weapon chamber and muzzle
 * coordinates for each orientation. Every coordinate getter handles the eight compass orientations
 * and throws IllegalStateException for anything else, including null.
 */
package privabex.engine.client.player.enemy;

import static privabex.engine.client.domain.map.Orientation.EAST;
import static privabex.engine.client.domain.map.Orientation.NORTH;
import static privabex.engine.client.domain.map.Orientation.NORTHEAST;
import static privabex.engine.client.domain.map.Orientation.NORTHWEST;
import static privabex.engine.client.domain.map.Orientation.SOUTH;
import static privabex.engine.client.domain.map.Orientation.SOUTHEAST;
import static privabex.engine.client.domain.map.Orientation.SOUTHWEST;
import static privabex.engine.client.domain.map.Orientation.WEST;

import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.CharacterSpawn;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.resource.PlayerSprites;
import privabex.engine.client.resource.PlayerSpritesAdapter;
import privabex.engine.client.resource.Sprites;
import privabex.engine.client.sprite.Sprite.SpriteVelocityProfile;
import privabex.engine.client.sprite.SpriteOrientations;

/**
 * Enemy variant that adds nothing to Gangster's behaviour; it contributes only a sprite-name
 * constant and a static sprite factory.
 */
public class Enemy05 extends Gangster {

    /**
     * Built by appending "05" to the inherited prefix. The field is public, static and not final,
     * so any code can reassign it, and readers get whatever value was stored last.
     */
    public static String SPRITENAME_BASE = SPRITENAME_PREFIX + "05";

    /**
     * Creates the enemy from an Enemy entity and its spawn, leaving all setup to the matching
     * Gangster constructor.
     */
    public Enemy05(Enemy character, CharacterSpawn characterSpawn, MapInstanceAbstract mapInstance) {
        super(character, characterSpawn, mapInstance);
    }

    /**
     * Alternative constructor for an enemy placed at a dealer spot with a route, weapon type, id
     * and image file; it adds nothing beyond the Gangster constructor.
     */
    public Enemy05(DealerSpot dealerSpot, Route route, WeaponType type, int id, String imageFilename, MapInstanceAbstract mapInstance) {
        super(dealerSpot, route, type, id, imageFilename, mapInstance);
    }

    /**
     * Builds a new adapter on every call, passing scale to the base sprite lookup and weaponScale
     * to the adapter. Each override below asks super for the adapter's version, changes it and
     * returns it. Callers of this factory therefore see the adjusted animations, not the stock
     * ones.
     */
    public static PlayerSprites getSpritesEnemy5(String spriteName, float scale, float weaponScale) {
        return new PlayerSpritesAdapter(Sprites.getPlayerSprites(spriteName, scale), weaponScale) {
            @Override
            public SpriteOrientations getDeathByShotgunArmedShotgun() {
                SpriteOrientations deathByShotgunArmedShotgun = super.getDeathByShotgunArmedShotgun();
                // The three shotgun death getters share this exact profile and the .8 scale. Keep
                // them in step when tuning, or one shotgun death will move or size differently
                // from the others.
                deathByShotgunArmedShotgun.setVelocityProfiles(new SpriteVelocityProfile(-45f, 0f, 20, 70, true));
                deathByShotgunArmedShotgun.scale(.8f);
                return deathByShotgunArmedShotgun;
            }

            @Override
            public SpriteOrientations getDeathByShotgunArmed() {
                SpriteOrientations deathByShotgunArmed = super.getDeathByShotgunArmed();
                // Same profile and scale as the other two shotgun deaths; this one covers the case
                // armed with a non-shotgun weapon.
                deathByShotgunArmed.setVelocityProfiles(new SpriteVelocityProfile(-45f, 0f, 20, 70, true));
                deathByShotgunArmed.scale(.8f);
                return deathByShotgunArmed;
            }

            @Override
            public SpriteOrientations getDeathByShotgun() {
                SpriteOrientations deathByShotgun = super.getDeathByShotgun();
                deathByShotgun.setVelocityProfiles(new SpriteVelocityProfile(-45f, 0f, 20, 70, true));
                deathByShotgun.scale(.8f);
                return deathByShotgun;
            }

            @Override
            public SpriteOrientations getDeathArmedPointingShotgun() {
                SpriteOrientations deathArmedPointingShotgun = super.getDeathArmedPointingShotgun();
                // Deaths that are not caused by a shotgun, armed or not, share this second profile
                // and keep their base size, unlike the shotgun deaths above.
                deathArmedPointingShotgun.setVelocityProfiles(new SpriteVelocityProfile(50f, 0f, 90, 100, true));
                return deathArmedPointingShotgun;
            }

            @Override
            public SpriteOrientations getDeathArmedShotgun() {
                SpriteOrientations deathArmedShotgun = super.getDeathArmedShotgun();
                deathArmedShotgun.setVelocityProfiles(new SpriteVelocityProfile(50f, 0f, 90, 100, true));
                return deathArmedShotgun;
            }

            @Override
            public SpriteOrientations getDeathArmedPointing() {
                SpriteOrientations deathArmedPointing = super.getDeathArmedPointing();
                deathArmedPointing.setVelocityProfiles(new SpriteVelocityProfile(50f, 0f, 90, 100, true));
                return deathArmedPointing;
            }

            @Override
            public SpriteOrientations getDeathArmed() {
                SpriteOrientations deathArmed = super.getDeathArmed();
                deathArmed.setVelocityProfiles(new SpriteVelocityProfile(50f, 0f, 90, 100, true));
                return deathArmed;
            }

            @Override
            public SpriteOrientations getDeath() {
                SpriteOrientations death = super.getDeath();
                // The unarmed, non-shotgun death uses the same profile as the armed variants, so
                // all five non-shotgun deaths move alike.
                death.setVelocityProfiles(new SpriteVelocityProfile(50f, 0f, 90, 100, true));
                return death;
            }

            // An injured animation while holding a weapon falls back to the pointing variant for
            // the same weapon. It calls the adapter's pointing getter through this object, not
            // super's injured one. The same redirect exists for the machinegun and for the generic
            // armed case.
            @Override
            public SpriteOrientations getInjuredArmedShotgun() {
                return getInjuredArmedPointingShotgun();
            }

            @Override
            public SpriteOrientations getInjuredArmedMachinegun() {
                return getInjuredArmedPointingMachinegun();
            }

            @Override
            public SpriteOrientations getInjuredArmed() {
                return getInjuredArmedPointing();
            }

            @Override
            public SpriteOrientations getIdle2Alt() {
                SpriteOrientations idle2Alt = super.getIdle2Alt();
                // Idle alternates, running, holster and the idle1/idle2 transition animations are
                // all halved in size here. Death animations use .8 for the shotgun ones and keep
                // their base size otherwise.
                idle2Alt.scale(.5f);
                return idle2Alt;
            }

            @Override
            public SpriteOrientations getIdle1Alt() {
                SpriteOrientations idle1Alt = super.getIdle1Alt();
                idle1Alt.scale(.5f);
                return idle1Alt;
            }

            @Override
            public SpriteOrientations getRunningArmedShotgun() {
                SpriteOrientations runningArmedShotgun = super.getRunningArmedShotgun();
                // Halved the same way as plain running, so the armed and unarmed runs stay the
                // same size.
                runningArmedShotgun.scale(.5f);
                return runningArmedShotgun;
            }

            @Override
            public SpriteOrientations getRunningArmed() {
                SpriteOrientations runningArmed = super.getRunningArmed();
                runningArmed.scale(.5f);
                return runningArmed;
            }

            @Override
            public SpriteOrientations getHolsterShotgun() {
                SpriteOrientations holsterShotgun = super.getHolsterShotgun();
                holsterShotgun.scale(.5f);
                return holsterShotgun;
            }

            @Override
            public SpriteOrientations getHolster() {
                SpriteOrientations holster = super.getHolster();
                holster.scale(.5f);
                return holster;
            }

            @Override
            public SpriteOrientations getRunning() {
                SpriteOrientations running = super.getRunning();
                running.scale(.5f);
                return running;
            }

            @Override
            public SpriteOrientations getIdle1() {
                // Idle1 is served by the idle2 animation. getIdle2 is not overridden in this
                // adapter, so the result is the adapter's unscaled idle2, while both idle
                // alternates are halved.
                return getIdle2();
            }

            @Override
            public SpriteOrientations getIdle2ToStanding() {
                // Transitions between standing and idle collapse to the plain, unscaled standing
                // animation. getIdle2ToIdle1 and getIdle1ToIdle2 still use their own frames at
                // half size.
                return super.getStanding();
            }

            @Override
            public SpriteOrientations getIdle2ToIdle1() {
                SpriteOrientations idle2ToIdle1 = super.getIdle2ToIdle1();
                idle2ToIdle1.scale(.5f);
                return idle2ToIdle1;
            }

            @Override
            public SpriteOrientations getStandingToIdle1() {
                // Uses super.getStanding directly, so any later change to standing in this adapter
                // would not reach the three transitions that rely on it.
                return super.getStanding();
            }

            @Override
            public SpriteOrientations getIdle1ToStanding() {
                return super.getStanding();
            }

            @Override
            public SpriteOrientations getIdle1ToIdle2() {
                SpriteOrientations idle1ToIdle2 = super.getIdle1ToIdle2();
                idle1ToIdle2.scale(.5f);
                return idle1ToIdle2;
            }

            // Gives the machinegun chamber point for a facing. Eastern and vertical facings are
            // literal. Each western one flips x around 50 (100 - x) and keeps y.
            @Override
            public Position getChamberPositionMachinegun(Orientation orientation) {
                // western orientations mirror the x coordinate of an eastern one
                if (EAST.equals(orientation)) {
                    return new Position(65, 47);
                } else if (NORTH.equals(orientation)) {
                    return new Position(55, 28);
                } else if (NORTHEAST.equals(orientation)) {
                    return new Position(65, 37);
                } else if (NORTHWEST.equals(orientation)) {
                    // Evaluates the NORTHEAST branch twice, once for each coordinate. NORTHEAST is
                    // (65, 37), so NORTHWEST comes out as (35, 37).
                    return new Position(100 - getChamberPositionMachinegun(NORTHEAST).getX(), getChamberPositionMachinegun(NORTHEAST).getY());
                } else if (SOUTH.equals(orientation)) {
                    return new Position(43, 54);
                } else if (SOUTHEAST.equals(orientation)) {
                    return new Position(56, 56);
                } else if (SOUTHWEST.equals(orientation)) {
                    // SOUTHEAST is (56, 56), so SOUTHWEST is (44, 56).
                    return new Position(100 - getChamberPositionMachinegun(SOUTHEAST).getX(), getChamberPositionMachinegun(SOUTHEAST).getY());
                } else if (WEST.equals(orientation)) {
                    // Example: EAST is (65, 47), so WEST becomes (100 - 65, 47) = (35, 47).
                    // Editing an eastern entry moves its western partner too.
                    return new Position(100 - getChamberPositionMachinegun(EAST).getX(), getChamberPositionMachinegun(EAST).getY());
                } else {
                    // Reached by any orientation not matched above, including null, because
                    // EAST.equals(null) and every other comparison return false.
                    throw new IllegalStateException("Unknown orientation '" + orientation + "'");
                }
            }

            // Pistol chamber points follow the same mirroring scheme as the machinegun ones, with
            // their own eastern values.
            @Override
            public Position getChamberPositionPistol(Orientation orientation) {
                // western orientations mirror the x coordinate of an eastern one
                if (EAST.equals(orientation)) {
                    return new Position(79, 47);
                } else if (NORTH.equals(orientation)) {
                    return new Position(55, 20);
                } else if (NORTHEAST.equals(orientation)) {
                    return new Position(74, 28);
                } else if (NORTHWEST.equals(orientation)) {
                    // NORTHEAST (74, 28) mirrors to (26, 28).
                    return new Position(100 - getChamberPositionPistol(NORTHEAST).getX(), getChamberPositionPistol(NORTHEAST).getY());
                } else if (SOUTH.equals(orientation)) {
                    return new Position(44, 69);
                } else if (SOUTHEAST.equals(orientation)) {
                    return new Position(67, 65);
                } else if (SOUTHWEST.equals(orientation)) {
                    // SOUTHEAST (67, 65) mirrors to (33, 65).
                    return new Position(100 - getChamberPositionPistol(SOUTHEAST).getX(), getChamberPositionPistol(SOUTHEAST).getY());
                } else if (WEST.equals(orientation)) {
                    // EAST (79, 47) mirrors to (21, 47).
                    return new Position(100 - getChamberPositionPistol(EAST).getX(), getChamberPositionPistol(EAST).getY());
                } else {
                    throw new IllegalStateException("Unknown orientation '" + orientation + "'");
                }
            }

            // Shotgun chamber points use the same mirroring. EAST sits close to the centre line,
            // so WEST is only a little to its left: 52 becomes 48.
            @Override
            public Position getChamberPositionShotgun(Orientation orientation) {
                // western orientations mirror the x coordinate of an eastern one
                if (EAST.equals(orientation)) {
                    return new Position(52, 47);
                } else if (NORTH.equals(orientation)) {
                    return new Position(56, 43);
                } else if (NORTHEAST.equals(orientation)) {
                    return new Position(55, 45);
                } else if (NORTHWEST.equals(orientation)) {
                    // NORTHEAST (55, 45) mirrors to (45, 45).
                    return new Position(100 - getChamberPositionShotgun(NORTHEAST).getX(), getChamberPositionShotgun(NORTHEAST).getY());
                } else if (SOUTH.equals(orientation)) {
                    return new Position(43, 43);
                } else if (SOUTHEAST.equals(orientation)) {
                    return new Position(45, 47);
                } else if (SOUTHWEST.equals(orientation)) {
                    // SOUTHEAST (45, 47) mirrors to (55, 47), which lies right of centre because
                    // the eastern point lies left of it.
                    return new Position(100 - getChamberPositionShotgun(SOUTHEAST).getX(), getChamberPositionShotgun(SOUTHEAST).getY());
                } else if (WEST.equals(orientation)) {
                    return new Position(100 - getChamberPositionShotgun(EAST).getX(), getChamberPositionShotgun(EAST).getY());
                } else {
                    throw new IllegalStateException("Unknown orientation '" + orientation + "'");
                }
            }

            // Muzzle points are written out for all eight orientations instead of being mirrored.
            // For example, WEST here is (24, 37), while mirroring EAST (76, 47) would give (24,
            // 47). Changing an eastern entry therefore does not move its western partner.
            @Override
            public Position getMuzzleMachinegun(Orientation orientation) {
                if (EAST.equals(orientation)) {
                    return new Position(76, 47);
                } else if (NORTH.equals(orientation)) {
                    return new Position(55, 21);
                } else if (NORTHEAST.equals(orientation)) {
                    return new Position(72, 30);
                } else if (NORTHWEST.equals(orientation)) {
                    return new Position(36, 24);
                } else if (SOUTH.equals(orientation)) {
                    return new Position(43, 66);
                } else if (SOUTHEAST.equals(orientation)) {
                    return new Position(64, 62);
                } else if (SOUTHWEST.equals(orientation)) {
                    return new Position(27, 54);
                } else if (WEST.equals(orientation)) {
                    return new Position(24, 37);
                } else {
                    throw new IllegalStateException("Unknown orientation '" + orientation + "'");
                }
            }

            // Pistol muzzle points are also literal. EAST (88, 47) and WEST (12, 38) have mirrored
            // x values but different y values.
            @Override
            public Position getMuzzlePistol(Orientation orientation) {
                if (EAST.equals(orientation)) {
                    return new Position(88, 47);
                } else if (NORTH.equals(orientation)) {
                    return new Position(54, 12);
                } else if (NORTHEAST.equals(orientation)) {
                    return new Position(79, 24);
                } else if (NORTHWEST.equals(orientation)) {
                    // NORTHWEST (27, 18) is not the mirror of NORTHEAST (79, 24) in either
                    // coordinate, so each facing must be edited on its own.
                    return new Position(27, 18);
                } else if (SOUTH.equals(orientation)) {
                    return new Position(44, 79);
                } else if (SOUTHEAST.equals(orientation)) {
                    return new Position(74, 71);
                } else if (SOUTHWEST.equals(orientation)) {
                    return new Position(18, 64);
                } else if (WEST.equals(orientation)) {
                    return new Position(12, 38);
                } else {
                    throw new IllegalStateException("Unknown orientation '" + orientation + "'");
                }
            }

            // Shotgun muzzle points are literal as well. EAST is (68, 52) and WEST is (31, 39), so
            // neither coordinate follows the chamber-point mirroring.
            @Override
            public Position getMuzzleShotgun(Orientation orientation) {
                if (EAST.equals(orientation)) {
                    return new Position(68, 52);
                } else if (NORTH.equals(orientation)) {
                    return new Position(57, 30);
                } else if (NORTHEAST.equals(orientation)) {
                    return new Position(68, 39);
                } else if (NORTHWEST.equals(orientation)) {
                    return new Position(42, 31);
                } else if (SOUTH.equals(orientation)) {
                    return new Position(42, 62);
                } else if (SOUTHEAST.equals(orientation)) {
                    return new Position(57, 63);
                } else if (SOUTHWEST.equals(orientation)) {
                    return new Position(31, 53);
                } else if (WEST.equals(orientation)) {
                    return new Position(31, 39);
                } else {
                    // As in the other getters, null or any unlisted orientation ends here with the
                    // orientation's text in the message.
                    throw new IllegalStateException("Unknown orientation '" + orientation + "'");
                }
            }
        };
    }
}
