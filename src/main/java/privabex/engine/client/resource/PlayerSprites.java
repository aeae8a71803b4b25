/*
 * Declares the lookups a player sprite set must supply. These are animation sequences for each
 * pose, with variants by weapon family (unsuffixed for the pistol, Machinegun, Shotgun), by
 * whether the player is in a vehicle, and by death cause; anchor points that depend on orientation
 * (muzzle, chamber, blood puddle centre, in-vehicle weapon origin); trigger frame numbers for the
 * shooting sequences; and per-frame velocity tables for running and walking. WeaponSprites chooses
 * among the family-specific methods based on a weapon's sprite set.
 */
package privabex.engine.client.resource;

import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.sprite.SpriteOrientations;

public interface PlayerSprites
{
    /**
     * Wraps an int array with one entry per animation frame. The getter returns the same array
     * that was passed in, so changes made through either reference are visible to both.
     */
    class FrameVelocityMappings
    {
        private int[] frameVelocities;

        public FrameVelocityMappings(int[] frameVelocities)
        {
            this.frameVelocities = frameVelocities;
        }

        public int[] getFrameVelocities()
        {
            return frameVelocities;
        }
    }

    /**
     * WeaponSprites.SHOTGUN uses the second of these two centres; GUN and MACHINEGUN use the
     * first.
     */
    Position getBloodPuddleCenter(Orientation orientation);
    Position getBloodPuddleCenter2(Orientation orientation);
    /**
     * The three chamber positions are chosen by WeaponSprites.getChamberPosition according to the
     * weapon's sprite set.
     */
    Position getChamberPositionMachinegun(Orientation orientation);
    Position getChamberPositionPistol(Orientation orientation);
    Position getChamberPositionShotgun(Orientation orientation);
    SpriteOrientations getDeath();
    SpriteOrientations getDeathArmed();
    SpriteOrientations getDeathArmedMachinegun();
    SpriteOrientations getDeathArmedPointing();
    SpriteOrientations getDeathArmedPointingMachinegun();
    SpriteOrientations getDeathArmedPointingShotgun();
    SpriteOrientations getDeathArmedShotgun();
    /**
     * The death-by-shotgun variants follow the same armed, pointing and weapon-family split as the
     * plain death sequences above.
     */
    SpriteOrientations getDeathByShotgun();
    SpriteOrientations getDeathByShotgunArmed();
    SpriteOrientations getDeathByShotgunArmedMachinegun();
    SpriteOrientations getDeathByShotgunArmedPointing();
    SpriteOrientations getDeathByShotgunArmedPointingMachinegun();
    SpriteOrientations getDeathByShotgunArmedPointingShotgun();
    SpriteOrientations getDeathByShotgunArmedShotgun();
    /**
     * Each draw, holster, shoot and standing-pointing sequence has an InVehicle twin, which
     * WeaponSprites picks when isInTheVehicle is true.
     */
    SpriteOrientations getDrawAndPoint();
    SpriteOrientations getDrawAndPointInVehicle();
    SpriteOrientations getDrawAndPointMachinegun();
    SpriteOrientations getDrawAndPointMachinegunInVehicle();
    SpriteOrientations getDrawAndPointShotgun();
    SpriteOrientations getDrawAndPointShotgunInVehicle();
    SpriteOrientations getHolster();
    SpriteOrientations getHolsterInVehicle();
    SpriteOrientations getHolsterMachinegun();
    SpriteOrientations getHolsterMachinegunInVehicle();
    SpriteOrientations getHolsterShotgun();
    SpriteOrientations getHolsterShotgunInVehicle();
    SpriteOrientations getIdle1();
    SpriteOrientations getIdle1Alt();
    SpriteOrientations getIdle1ToIdle2();
    SpriteOrientations getIdle1ToStanding();
    SpriteOrientations getIdle2();
    SpriteOrientations getIdle2Alt();
    SpriteOrientations getIdle2ToIdle1();
    SpriteOrientations getIdle2ToStanding();
    SpriteOrientations getInjured();
    SpriteOrientations getInjuredArmed();
    SpriteOrientations getInjuredArmedMachinegun();
    SpriteOrientations getInjuredArmedPointing();
    SpriteOrientations getInjuredArmedPointingMachinegun();
    SpriteOrientations getInjuredArmedPointingShotgun();
    SpriteOrientations getInjuredArmedShotgun();
    /**
     * Takes the weapon type directly. WeaponSprites.getMuzzlePosition calls the three
     * family-specific methods below instead.
     */
    Position getMuzzle(WeaponType weapon, Orientation orientation);
    Position getMuzzleMachinegun(Orientation orientation);
    Position getMuzzlePistol(Orientation orientation);
    Position getMuzzleShotgun(Orientation orientation);
    SpriteOrientations getRunning();
    SpriteOrientations getRunningArmed();
    SpriteOrientations getRunningArmedMachinegun();
    SpriteOrientations getRunningArmedShotgun();
    /**
     * The running and walking sequences each come with a frame velocity table.
     */
    FrameVelocityMappings getRunningVelocityMappings();
    SpriteOrientations getShoot();
    SpriteOrientations getShootInVehicle();
    SpriteOrientations getShootMachinegun();
    SpriteOrientations getShootMachinegunInVehicle();
    /**
     * The three trigger frame getters are returned by WeaponSprites.getShootTriggerFrame for the
     * matching family.
     */
    int getShootMachinegunTriggerFrame();
    SpriteOrientations getShootShotgun();
    SpriteOrientations getShootShotgunInVehicle();
    int getShootShotgunTriggerFrame();
    int getShootTriggerFrame();
    SpriteOrientations getStanding();
    SpriteOrientations getStandingArmedPointing();
    SpriteOrientations getStandingArmedPointingInVehicle();
    SpriteOrientations getStandingArmedPointingMachinegun();
    SpriteOrientations getStandingArmedPointingMachinegunInVehicle();
    SpriteOrientations getStandingArmedPointingShotgun();
    SpriteOrientations getStandingArmedPointingShotgunInVehicle();
    SpriteOrientations getStandingToIdle1();
    SpriteOrientations getTransaction();
    /**
     * Chosen by WeaponSprites.getOriginForVehiclePosition, using the same sprite-set dispatch as
     * the chamber and muzzle lookups.
     */
    Position getVehicleWeaponOriginMachinegun(Orientation orientation);
    Position getVehicleWeaponOriginPistol(Orientation orientation);
    Position getVehicleWeaponOriginShotgun(Orientation orientation);
    SpriteOrientations getWalking();
    FrameVelocityMappings getWalkingVelocityMappings();
}
