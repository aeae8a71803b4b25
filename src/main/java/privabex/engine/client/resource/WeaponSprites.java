/*
 * Chooses weapon-family-specific sprite data from a PlayerSprites set. The three shared instances
 * GUN, MACHINEGUN and SHOTGUN implement the same abstract selectors by forwarding to the matching
 * PlayerSprites getter, picking the InVehicle variant when isInTheVehicle is true. getSprites
 * selects an instance from WeaponType.getWeaponSpriteSet(). Static helpers resolve chamber, muzzle
 * and in-vehicle weapon origin positions with the same three-way test, and an unknown sprite set
 * throws IllegalArgumentException. The instances hold no state; the PlayerSprites set is passed on
 * each call, so one instance works with any sprite set.
 */
package privabex.engine.client.resource;

import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.sprite.SpriteOrientations;

public abstract class WeaponSprites
{
    /**
     * GUN and MACHINEGUN read getBloodPuddleCenter, while SHOTGUN reads getBloodPuddleCenter2.
     */
    public abstract Position getBloodPuddleCenter(PlayerSprites sprites, Orientation orientation);

    /**
     * Selected for SPRITESET_PISTOL and forwards to the unsuffixed PlayerSprites getters.
     */
    public static WeaponSprites GUN = new WeaponSprites()
    {
        public Position getBloodPuddleCenter(PlayerSprites sprites, Orientation orientation)
        {
            return sprites.getBloodPuddleCenter(orientation);
        }

        // The boolean chooses between the InVehicle and on-foot sequences; the other selectors
        // with this parameter follow the same pattern.
        public SpriteOrientations getDrawAndPointSprites(PlayerSprites sprites, boolean isInTheVehicle)
        {
            return isInTheVehicle ? sprites.getDrawAndPointInVehicle() : sprites.getDrawAndPoint();
        }

        public SpriteOrientations getHolsterSprites(PlayerSprites sprites, boolean isInTheVehicle)
        {
            return isInTheVehicle ? sprites.getHolsterInVehicle() : sprites.getHolster();
        }

        public SpriteOrientations getInjuredPointingSprites(PlayerSprites sprites)
        {
            return sprites.getInjuredArmedPointing();
        }

        public SpriteOrientations getRunningArmedSprites(PlayerSprites sprites)
        {
            return sprites.getRunningArmed();
        }

        public SpriteOrientations getShootSprites(PlayerSprites sprites, boolean isInTheVehicle)
        {
            return isInTheVehicle ? sprites.getShootInVehicle() : sprites.getShoot();
        }

        // Only reads the frame number from the sprite set, so it can differ for each PlayerSprites
        // implementation.
        public int getShootTriggerFrame(PlayerSprites sprites)
        {
            return sprites.getShootTriggerFrame();
        }

        public SpriteOrientations getStandingArmedPointingSprites(PlayerSprites sprites, boolean isInTheVehicle)
        {
            return isInTheVehicle ? sprites.getStandingArmedPointingInVehicle() : sprites.getStandingArmedPointing();
        }

        // A fixed value that needs no sprite set. It is 2 here and for MACHINEGUN, and 14 for
        // SHOTGUN.
        @Override
        public int getMinimalShootAnimationCompleteFrame()
        {
            return 2;
        }
    };

    /**
     * Selected for SPRITESET_SUBMACHINEGUN and forwards to the Machinegun-suffixed getters.
     */
    public static WeaponSprites MACHINEGUN = new WeaponSprites()
    {
        public Position getBloodPuddleCenter(PlayerSprites sprites, Orientation orientation)
        {
            return sprites.getBloodPuddleCenter(orientation);
        }

        public SpriteOrientations getDrawAndPointSprites(PlayerSprites sprites, boolean isInTheVehicle)
        {
            return isInTheVehicle ? sprites.getDrawAndPointMachinegunInVehicle() : sprites.getDrawAndPointMachinegun();
        }

        public SpriteOrientations getHolsterSprites(PlayerSprites sprites, boolean isInTheVehicle)
        {
            return isInTheVehicle ? sprites.getHolsterMachinegunInVehicle() : sprites.getHolsterMachinegun();
        }

        public SpriteOrientations getInjuredPointingSprites(PlayerSprites sprites)
        {
            return sprites.getInjuredArmedPointingMachinegun();
        }

        public SpriteOrientations getRunningArmedSprites(PlayerSprites sprites)
        {
            return sprites.getRunningArmedMachinegun();
        }

        public SpriteOrientations getShootSprites(PlayerSprites sprites, boolean isInTheVehicle)
        {
            return isInTheVehicle ? sprites.getShootMachinegunInVehicle() : sprites.getShootMachinegun();
        }

        public int getShootTriggerFrame(PlayerSprites sprites)
        {
            return sprites.getShootMachinegunTriggerFrame();
        }

        public SpriteOrientations getStandingArmedPointingSprites(PlayerSprites sprites, boolean isInTheVehicle)
        {
            return isInTheVehicle ? sprites.getStandingArmedPointingMachinegunInVehicle() : sprites.getStandingArmedPointingMachinegun();
        }

        @Override
        public int getMinimalShootAnimationCompleteFrame()
        {
            return 2;
        }
    };

    /**
     * Selected for SPRITESET_SHOTGUN and forwards to the Shotgun-suffixed getters. It is the only
     * instance that uses the second blood puddle centre.
     */
    public static WeaponSprites SHOTGUN = new WeaponSprites()
    {
        public Position getBloodPuddleCenter(PlayerSprites sprites, Orientation orientation)
        {
            return sprites.getBloodPuddleCenter2(orientation);
        }

        public SpriteOrientations getDrawAndPointSprites(PlayerSprites sprites, boolean isInTheVehicle)
        {
            return isInTheVehicle ? sprites.getDrawAndPointShotgunInVehicle() : sprites.getDrawAndPointShotgun();
        }

        public SpriteOrientations getHolsterSprites(PlayerSprites sprites, boolean isInTheVehicle)
        {
            return isInTheVehicle ? sprites.getHolsterShotgunInVehicle() : sprites.getHolsterShotgun();
        }

        public SpriteOrientations getInjuredPointingSprites(PlayerSprites sprites)
        {
            return sprites.getInjuredArmedPointingShotgun();
        }

        public SpriteOrientations getRunningArmedSprites(PlayerSprites sprites)
        {
            return sprites.getRunningArmedShotgun();
        }

        public SpriteOrientations getShootSprites(PlayerSprites sprites, boolean isInTheVehicle)
        {
            return isInTheVehicle ? sprites.getShootShotgunInVehicle() : sprites.getShootShotgun();
        }

        public int getShootTriggerFrame(PlayerSprites sprites)
        {
            return sprites.getShootShotgunTriggerFrame();
        }

        public SpriteOrientations getStandingArmedPointingSprites(PlayerSprites sprites, boolean isInTheVehicle)
        {
            return isInTheVehicle ? sprites.getStandingArmedPointingShotgunInVehicle() : sprites.getStandingArmedPointingShotgun();
        }

        @Override
        public int getMinimalShootAnimationCompleteFrame()
        {
            // 14 is the largest of the three fixed values.
            return 14;
        }
    };

    /**
     * Every instance must implement all of these. Adding a weapon family means adding a new
     * instance and a new branch in each static dispatcher below.
     */
    public abstract SpriteOrientations getDrawAndPointSprites(PlayerSprites sprites, boolean isInTheVehicle);
    public abstract SpriteOrientations getHolsterSprites(PlayerSprites sprites, boolean isInTheVehicle);
    public abstract SpriteOrientations getInjuredPointingSprites(PlayerSprites sprites);
    public abstract SpriteOrientations getRunningArmedSprites(PlayerSprites sprites);
    public abstract SpriteOrientations getShootSprites(PlayerSprites sprites, boolean isInTheVehicle);
    public abstract int getShootTriggerFrame(PlayerSprites sprites);
    public abstract SpriteOrientations getStandingArmedPointingSprites(PlayerSprites sprites, boolean isInTheVehicle);
    public abstract int getMinimalShootAnimationCompleteFrame();

    /**
     * Compares the sprite set with == against the three WeaponType constants in order. For
     * example, a shotgun-set weapon fails the pistol test, matches the second test and returns
     * SHOTGUN. Any other value throws IllegalArgumentException with the sprite set and weapon name
     * in the message.
     */
    public static WeaponSprites getSprites(WeaponType weaponType)
    {
        if(weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_PISTOL)
            return GUN;
        else
        if(weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_SHOTGUN)
            return SHOTGUN;
        else
        if(weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_SUBMACHINEGUN)
            return MACHINEGUN;
        else
            throw new IllegalArgumentException("Unrecognized spriteset '" + weaponType.getWeaponSpriteSet() + "' for " +
                "weapon '" + weaponType.getName() + "'");
    }

    /**
     * A static method rather than an instance method, so it repeats the sprite-set test itself
     * instead of going through getSprites.
     */
    public static Position getChamberPosition(WeaponType weaponType, PlayerSprites sprites,
        Orientation orientation)
    {
        if(weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_PISTOL)
            return sprites.getChamberPositionPistol(orientation);
        else
        if(weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_SHOTGUN)
            return sprites.getChamberPositionShotgun(orientation);
        else
        if(weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_SUBMACHINEGUN)
            return sprites.getChamberPositionMachinegun(orientation);
        else
            throw new IllegalArgumentException("Unrecognized spriteset '" +
                weaponType.getWeaponSpriteSet() + "' for weapon '" + weaponType.getName() + "'");
    }

    /**
     * Uses the family-specific muzzle getters rather than PlayerSprites.getMuzzle(WeaponType,
     * Orientation).
     */
    public static Position getMuzzlePosition(WeaponType weaponType, PlayerSprites sprites,
        Orientation orientation)
    {
        if(weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_PISTOL)
            return sprites.getMuzzlePistol(orientation);
        else
        if(weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_SHOTGUN)
            return sprites.getMuzzleShotgun(orientation);
        else
        if(weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_SUBMACHINEGUN)
            return sprites.getMuzzleMachinegun(orientation);
        else
            throw new IllegalArgumentException("Unrecognized spriteset '" +
                weaponType.getWeaponSpriteSet() + "' for weapon '" + weaponType.getName() + "'");
    }

    /**
     * Gives the weapon's origin when the player is in a vehicle, with the same dispatch and the
     * same exception for an unknown sprite set.
     */
    public static Position getOriginForVehiclePosition(WeaponType weaponType, PlayerSprites sprites,
        Orientation orientation)
    {
        if(weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_PISTOL)
            return sprites.getVehicleWeaponOriginPistol(orientation);
        else
        if(weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_SHOTGUN)
            return sprites.getVehicleWeaponOriginShotgun(orientation);
        else
        if(weaponType.getWeaponSpriteSet() == WeaponType.SPRITESET_SUBMACHINEGUN)
            return sprites.getVehicleWeaponOriginMachinegun(orientation);
        else
            throw new IllegalArgumentException("Unrecognized spriteset '" +
                weaponType.getWeaponSpriteSet() + "' for weapon '" + weaponType.getName() + "'");
    }
}
