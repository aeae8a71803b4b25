/*
 * Maps a weapon type's sprite-set code to lookups on a SpriteSheet. Three static helpers return a
 * Position offset for a given orientation, and forWeaponType returns one of three shared
 * instances: PISTOL, SHOTGUN or SUBMACHINEGUN. Each helper finds its case by comparing
 * weaponType.getWeaponSpriteSet() against the three WeaponType constants, and any other code ends
 * in an IllegalArgumentException. Each instance implements the same nine abstract methods. Most of
 * them pick a DirectionalSprites variant, one on a boolean flag, while the rest return a fixed
 * frame count, a sheet-derived offset or an orientation offset. forWeaponType reads the three
 * public static fields at every call.
 */
package privabex.engine.client.resource;

import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.sprite.DirectionalSprites;

/**
 * Selects the sprite sheet animations and offsets used for a weapon's sprite set.
 */
public abstract class WeaponSpriteSet {

    /**
     * Each branch calls getWeaponSpriteSet again and nothing is cached between calls. The result
     * depends only on that code and the orientation given, and a code matching none of the three
     * constants falls past every test to the throw.
     */
    public static Position getFirePosition(WeaponType weaponType, SpriteSheet spriteSheet,
        Orientation orientation) {
        if (weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_PISTOL) {
            return spriteSheet.getHeadOffset(orientation);
        } else if (weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_SHOTGUN) {
            return spriteSheet.getFootOffset(orientation);
        } else if (weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_SUBMACHINEGUN) {
            return spriteSheet.getMuzzleOffset(orientation);
        }
        // Builds the message from char arrays joined with the unmatched sprite-set value and the
        // weapon's name, each set off by quote characters, so the failure names both.
        throw new IllegalArgumentException(new String(new char[] { 'U', 'n', 'r', 'e', 'c', 'o',
            'g', 'n', 'i', 'z', 'e', 'd', ' ', 's', 'p', 'r', 'i', 't', 'e', 's', 'e', 't', ' ',
            '\'' })
            + weaponType.getWeaponSpriteSet() + new String(new char[] { '\'', ' ', 'f', 'o', 'r',
            ' ', 'w', 'e', 'a', 'p', 'o', 'n', ' ', '\'' }) + weaponType.getName() + '\'');
    }

    /**
     * Uses the same three-way dispatch as getFirePosition but reads other offsets from the sheet.
     * Callers wanting fire, hold and reload positions for one weapon get three separate sheet
     * lookups.
     */
    public static Position getHoldPosition(WeaponType weaponType, SpriteSheet spriteSheet,
        Orientation orientation) {
        if (weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_PISTOL) {
            return spriteSheet.getScopeOffset(orientation);
        } else if (weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_SHOTGUN) {
            return spriteSheet.getShellOffset(orientation);
        } else if (weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_SUBMACHINEGUN) {
            return spriteSheet.getMachinegunOffset(orientation);
        }
        throw new IllegalArgumentException(new String(new char[] { 'U', 'n', 'r', 'e', 'c', 'o',
            'g', 'n', 'i', 'z', 'e', 'd', ' ', 's', 'p', 'r', 'i', 't', 'e', 's', 'e', 't', ' ',
            '\'' })
            + weaponType.getWeaponSpriteSet() + new String(new char[] { '\'', ' ', 'f', 'o', 'r',
                ' ', 'w', 'e', 'a', 'p', 'o', 'n', ' ', '\'' }) + weaponType.getName() + '\'');
    }

    /**
     * Follows the same dispatch and throws in the same way as the two position helpers above,
     * reading a third group of sheet offsets.
     */
    public static Position getReloadPosition(WeaponType weaponType, SpriteSheet spriteSheet,
        Orientation orientation) {
        if (weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_PISTOL) {
            return spriteSheet.getPelletOffset(orientation);
        } else if (weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_SHOTGUN) {
            return spriteSheet.getSmokeOffset(orientation);
        } else if (weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_SUBMACHINEGUN) {
            return spriteSheet.getBodyOffset(orientation);
        }
        throw new IllegalArgumentException(new String(new char[] { 'U', 'n', 'r', 'e', 'c', 'o',
            'g', 'n', 'i', 'z', 'e', 'd', ' ', 's', 'p', 'r', 'i', 't', 'e', 's', 'e', 't', ' ',
            '\'' })
            + weaponType.getWeaponSpriteSet() + new String(new char[] { '\'', ' ', 'f', 'o', 'r',
                ' ', 'w', 'e', 'a', 'p', 'o', 'n', ' ', '\'' }) + weaponType.getName() + '\'');
    }

    /**
     * Returns a shared instance rather than a new one, so every weapon with the same code gets the
     * same object. This works because each override below only reads the sheet passed in or
     * returns a constant, and none keeps per-weapon state.
     */
    public static WeaponSpriteSet forWeaponType(WeaponType weaponType) {
        if (weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_PISTOL) {
            return PISTOL;
        } else if (weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_SHOTGUN) {
            return SHOTGUN;
        } else if (weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_SUBMACHINEGUN) {
            return SUBMACHINEGUN;
        }
        // An unknown code fails here in the same way as in the position helpers, before any sprite
        // is looked up.
        throw new IllegalArgumentException(new String(new char[] { 'U', 'n', 'r', 'e', 'c', 'o',
            'g', 'n', 'i', 'z', 'e', 'd', ' ', 's', 'p', 'r', 'i', 't', 'e', 's', 'e', 't', ' ',
            '\'' })
            + weaponType.getWeaponSpriteSet() + new String(new char[] { '\'', ' ', 'f', 'o', 'r',
                ' ', 'w', 'e', 'a', 'p', 'o', 'n', ' ', '\'' }) + weaponType.getName() + '\'');
    }

    /**
     * Anonymous subclass chosen for the pistol code. In every getter that takes the flag,
     * randomized set to true selects the in-vehicle variant of the sprite and false selects the
     * plain one.
     */
    public static WeaponSpriteSet PISTOL = new WeaponSpriteSet() {

        @Override
        public Position getPosition(SpriteSheet spriteSheet, Orientation orientation) {
            // Reads the seat offset, the same lookup SUBMACHINEGUN uses, so the two sets share
            // getPosition results for a given sheet.
            return spriteSheet.getSeatOffset(orientation);
        }

        @Override
        public DirectionalSprites getBackSprite(SpriteSheet spriteSheet, boolean randomized) {
            return randomized ? spriteSheet.getHolsterInVehicleSprite() : spriteSheet.getHolsterSprite();
        }

        @Override
        public int getOffset(SpriteSheet spriteSheet) {
            // The offset is the sheet's column count. SHOTGUN returns the sheet's frame count and
            // SUBMACHINEGUN its row count, so one sheet yields three different offsets depending
            // on the set.
            return spriteSheet.getColumns();
        }

        @Override
        public DirectionalSprites getFrontSprite(SpriteSheet spriteSheet, boolean randomized) {
            return randomized ? spriteSheet.getDrawAndPointInVehicleSprite() : spriteSheet.getDrawAndPointSprite();
        }

        @Override
        public DirectionalSprites getFireSprite(SpriteSheet spriteSheet, boolean randomized) {
            return randomized ? spriteSheet.getStandArmedPointingInVehicleSprite() : spriteSheet.getStandArmedPointingSprite();
        }

        @Override
        public DirectionalSprites getReloadSprite(SpriteSheet spriteSheet, boolean randomized) {
            return randomized ? spriteSheet.getShootInVehicleSprite() : spriteSheet.getShootSprite();
        }

        @Override
        public int getFrameCount() {
            // A fixed 2, independent of the sheet. SUBMACHINEGUN also returns 2, while SHOTGUN
            // returns 14.
            return 2;
        }

        @Override
        public DirectionalSprites getHoldSprite(SpriteSheet spriteSheet) {
            return spriteSheet.getInjured3Sprite();
        }

        @Override
        public DirectionalSprites getIdleSprite(SpriteSheet spriteSheet) {
            return spriteSheet.getRunArmedSprite();
        }
    };

    /**
     * Set chosen for the shotgun code. It reads the attack offset for getPosition and the
     * Shotgun-suffixed variant of each sprite.
     */
    public static WeaponSpriteSet SHOTGUN = new WeaponSpriteSet() {

        @Override
        public Position getPosition(SpriteSheet spriteSheet, Orientation orientation) {
            return spriteSheet.getAttackOffset(orientation);
        }

        @Override
        public DirectionalSprites getBackSprite(SpriteSheet spriteSheet, boolean randomized) {
            return randomized ? spriteSheet.getHolsterShotgunInVehicleSprite() : spriteSheet.getHolsterShotgunSprite();
        }

        @Override
        public int getOffset(SpriteSheet spriteSheet) {
            return spriteSheet.getFrameCount();
        }

        @Override
        public DirectionalSprites getFrontSprite(SpriteSheet spriteSheet, boolean randomized) {
            return randomized ? spriteSheet.getDrawAndPointShotgunInVehicleSprite() : spriteSheet.getDrawAndPointShotgunSprite();
        }

        @Override
        public DirectionalSprites getFireSprite(SpriteSheet spriteSheet, boolean randomized) {
            return randomized ? spriteSheet.getStandArmedPointingShotgunInVehicleSprite() : spriteSheet.getStandArmedPointingShotgunSprite();
        }

        @Override
        public DirectionalSprites getReloadSprite(SpriteSheet spriteSheet, boolean randomized) {
            return randomized ? spriteSheet.getShootShotgunInVehicleSprite() : spriteSheet.getShootShotgunSprite();
        }

        @Override
        public int getFrameCount() {
            return 14;
        }

        @Override
        public DirectionalSprites getHoldSprite(SpriteSheet spriteSheet) {
            return spriteSheet.getInjured3ShotgunSprite();
        }

        @Override
        public DirectionalSprites getIdleSprite(SpriteSheet spriteSheet) {
            return spriteSheet.getRunArmedShotgunSprite();
        }
    };

    /**
     * Set chosen for the submachine-gun code. It reads the Machinegun-suffixed variant of each
     * sprite.
     */
    public static WeaponSpriteSet SUBMACHINEGUN = new WeaponSpriteSet() {

        @Override
        public Position getPosition(SpriteSheet spriteSheet, Orientation orientation) {
            return spriteSheet.getSeatOffset(orientation);
        }

        @Override
        public DirectionalSprites getBackSprite(SpriteSheet spriteSheet, boolean randomized) {
            return randomized ? spriteSheet.getHolsterMachinegunInVehicleSprite() : spriteSheet.getHolsterMachinegunSprite();
        }

        @Override
        public int getOffset(SpriteSheet spriteSheet) {
            return spriteSheet.getRows();
        }

        @Override
        public DirectionalSprites getFrontSprite(SpriteSheet spriteSheet, boolean randomized) {
            return randomized ? spriteSheet.getDrawAndPointMachinegunInVehicleSprite() : spriteSheet.getDrawAndPointMachinegunSprite();
        }

        @Override
        public DirectionalSprites getFireSprite(SpriteSheet spriteSheet, boolean randomized) {
            return randomized ? spriteSheet.getStandArmedPointingMachinegunInVehicleSprite() : spriteSheet.getStandArmedPointingMachinegunSprite();
        }

        @Override
        public DirectionalSprites getReloadSprite(SpriteSheet spriteSheet, boolean randomized) {
            return randomized ? spriteSheet.getShootMachinegunInVehicleSprite() : spriteSheet.getShootMachinegunSprite();
        }

        @Override
        public int getFrameCount() {
            return 2;
        }

        @Override
        public DirectionalSprites getHoldSprite(SpriteSheet spriteSheet) {
            return spriteSheet.getInjured3MachinegunSprite();
        }

        @Override
        public DirectionalSprites getIdleSprite(SpriteSheet spriteSheet) {
            return spriteSheet.getRunArmedMachinegunSprite();
        }
    };

    /**
     * Each of the three constants above overrides all nine abstract methods.
     */
    public abstract Position getPosition(SpriteSheet spriteSheet, Orientation orientation);

    public abstract DirectionalSprites getFrontSprite(SpriteSheet spriteSheet, boolean randomized);

    public abstract DirectionalSprites getBackSprite(SpriteSheet spriteSheet, boolean randomized);

    public abstract DirectionalSprites getHoldSprite(SpriteSheet spriteSheet);

    /**
     * Takes no sheet, so the value is a per-set constant rather than something read from the
     * loaded sprites.
     */
    public abstract int getFrameCount();

    public abstract DirectionalSprites getIdleSprite(SpriteSheet spriteSheet);

    public abstract DirectionalSprites getReloadSprite(SpriteSheet spriteSheet, boolean randomized);

    /**
     * Unlike getFrameCount, this value comes from the sheet passed in, so it changes with the
     * sheet.
     */
    public abstract int getOffset(SpriteSheet spriteSheet);

    public abstract DirectionalSprites getFireSprite(SpriteSheet spriteSheet, boolean randomized);

}
