/*
 * Describes a source of sprite animations and anchor points for one sprite sheet. Each
 * DirectionalSprites getter returns the frames for one named state, with separate variants by
 * weapon kind and for being inside a vehicle. The Position getters return per-Orientation offsets
 * for parts such as the head, feet, muzzle or seat. Grid size and frame count come back as ints,
 * and two int tables come wrapped in IntArrayBox. The interface only declares queries, so
 * implementations decide how the values are produced.
 */
package privabex.engine.client.resource;

import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.sprite.DirectionalSprites;

public interface SpriteSheet
{
    /**
     * Together with getRows, this gives the grid dimensions of the sheet. The interface itself
     * states no relation between them and getFrameCount.
     */
    int getColumns();

    DirectionalSprites getInjured1Sprite();

    DirectionalSprites getDie1ArmedMachinegunSprite();

    DirectionalSprites getInjured3Sprite();

    DirectionalSprites getStandSprite();

    DirectionalSprites getDie1ArmedShotgunSprite();

    DirectionalSprites getDie1ArmedSprite();

    DirectionalSprites getHolsterSprite();

    DirectionalSprites getStandArmedPointingSprite();

    /**
     * Offset getters take the facing as input, so an implementation can return a different anchor
     * for each Orientation.
     */
    Position getAttackOffset(final Orientation p0);

    DirectionalSprites getRunSprite();

    DirectionalSprites getWalkSprite();

    DirectionalSprites getIdle1Sprite();

    DirectionalSprites getDrawAndPointMachinegunSprite();

    DirectionalSprites getIdle2ToStandingSprite();

    Position getHeadOffset(final Orientation p0);

    DirectionalSprites getHolsterInVehicleSprite();

    Position getMachinegunOffset(final Orientation p0);

    DirectionalSprites getDrawAndPointShotgunInVehicleSprite();

    DirectionalSprites getIdle2AltSprite();

    Position getFootOffset(final Orientation p0);

    DirectionalSprites getShootShotgunSprite();

    DirectionalSprites getDie2Sprite();

    DirectionalSprites getClimbSprite();

    DirectionalSprites getRunArmedSprite();

    Position getBodyOffset(final Orientation p0);

    DirectionalSprites getShootSprite();

    DirectionalSprites getEmptySprite();

    int getRows();

    DirectionalSprites getDamagedSprite();

    DirectionalSprites getDrawAndPointShotgunSprite();

    DirectionalSprites getVictorySprite();

    DirectionalSprites getShootMachinegunSprite();

    DirectionalSprites getStandArmedPointingMachinegunInVehicleSprite();

    DirectionalSprites getTransactSprite();

    DirectionalSprites getInjured2MachinegunSprite();

    DirectionalSprites getStandArmedPointingInVehicleSprite();

    DirectionalSprites getOverlaySprite();

    DirectionalSprites getHolsterMachinegunSprite();

    DirectionalSprites getDie2ArmedSprite();

    /**
     * This table, like getOffsetTable, is returned inside an IntArrayBox rather than as a raw
     * array; see that class for how the array is shared.
     */
    IntArrayBox getIndexTable();

    DirectionalSprites getRunArmedShotgunSprite();

    DirectionalSprites getRunArmedMachinegunSprite();

    DirectionalSprites getShootMachinegunInVehicleSprite();

    DirectionalSprites getHolsterMachinegunInVehicleSprite();

    Position getShellOffset(final Orientation p0);

    DirectionalSprites getHolsterShotgunInVehicleSprite();

    Position getSmokeOffset(final Orientation p0);

    DirectionalSprites getIdle1ToStandingSprite();

    DirectionalSprites getInjured2Sprite();

    DirectionalSprites getIdle1AltSprite();

    DirectionalSprites getInjured3MachinegunSprite();

    DirectionalSprites getInjured3ShotgunSprite();

    DirectionalSprites getShootInVehicleSprite();

    Position getMuzzleOffset(final Orientation p0);

    DirectionalSprites getStandArmedPointingShotgunInVehicleSprite();

    DirectionalSprites getStandArmedPointingMachinegunSprite();

    int getFrameCount();

    DirectionalSprites getDie1Sprite();

    /**
     * This is the only offset getter keyed by WeaponType as well as Orientation.
     */
    Position getWeaponOffset(final WeaponType p0, final Orientation p1);

    DirectionalSprites getDrawAndPointMachinegunInVehicleSprite();

    DirectionalSprites getShootShotgunInVehicleSprite();

    Position getScopeOffset(final Orientation p0);

    DirectionalSprites getHolsterShotgunSprite();

    DirectionalSprites getIdle1ToIdle2Sprite();

    DirectionalSprites getDie2ArmedShotgunSprite();

    DirectionalSprites getIdle2Sprite();

    Position getPelletOffset(final Orientation p0);

    DirectionalSprites getInjured2ShotgunSprite();

    DirectionalSprites getStandingToIdle1Sprite();

    DirectionalSprites getStandArmedPointingShotgunSprite();

    DirectionalSprites getSheathSprite();

    Position getSeatOffset(final Orientation p0);

    DirectionalSprites getDrawAndPointInVehicleSprite();

    DirectionalSprites getIdle2ToIdle1Sprite();

    IntArrayBox getOffsetTable();

    DirectionalSprites getDie2ArmedMachinegunSprite();

    DirectionalSprites getDrawAndPointSprite();

    /**
     * Wraps an int array without copying it. The constructor stores the reference it is given,
     * null included, and getValues hands back that same reference, so writes through the returned
     * array are seen by every holder of the box.
     */
    public static class IntArrayBox
    {
        /**
         * Assigned only in the constructor within this class, since no setter is declared.
         */
        private int[] values;

        public IntArrayBox(final int[] values) {
            super();
            this.values = values;
        }

        public int[] getValues() {
            return this.values;
        }
    }
}
