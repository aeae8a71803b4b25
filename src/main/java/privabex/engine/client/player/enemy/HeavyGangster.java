/*
 * Defines the heavy gangster type: a static factory for its sprite sheet and two constructors that
 * defer entirely to Gangster. createAnimation wraps the themed base sprites for the given sheet
 * name and value in an EngineHolder at the given scale. It overrides getters to reshape specific
 * animations: die animations get velocity profiles, several movement and holster animations get
 * speed factors, and the idle exits, holster-in-vehicle and some injury animations are swapped for
 * other ones. Die2 and die2armed are the only getters here that receive both a profile and a speed
 * factor. Getters not listed fall through to EngineHolder.
 */
package privabex.engine.client.player.enemy;

import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.PlayerGroup;
import privabex.engine.client.resource.EngineHolder;
import privabex.engine.client.resource.SpriteFactory;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.Sprite;

/**
 * Carries no state or behaviour beyond Gangster; the heavy look and timing come only from the
 * sheet that createAnimation returns.
 */
public class HeavyGangster extends Gangster
{
    //**************************************************
    // Variable(s)
    //**************************************************

    public static String variantSuffix = typeName + new String(new char[]{(char)Math.abs(48), (char)Math.abs(52)});

    //**************************************************
    // Method(s)
    //**************************************************

    public static SpriteSheet createAnimation(String spriteSheetName, float value, float scale)
    {
        // This decorator has the most overrides of the four variants. It adds drawandpointmachinegun, runarmedmachinegun,
        // shotgun holster-in-vehicle and land, and uses lower speed factors than the brute in several places. Die1armedmachinegun and
        // die1armedshotgun are not overridden, so they come from the base sheet unadjusted.
        return new EngineHolder(SpriteFactory.createThemeSprites(spriteSheetName, value), scale)
        {
            // Die1armed, empty and die1 share the profile (30f, -25f, 70, 100, true).
            @Override
            public DirectionalSprites getDie1ArmedSprite()
            {
                DirectionalSprites animation = super.getDie1ArmedSprite();

                // Same profile literal as the die1 getters in every other variant; the base frames
                // from super are kept and only the velocity is replaced.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
                return animation;
            }

            @Override
            public DirectionalSprites getHolsterSprite()
            {
                DirectionalSprites animation = super.getHolsterSprite();
                // Holster is 0.5 here as in the brute, while holstershotgun below stays at 0.4.
                animation.scaleSpeed(0.5f);
                return animation;
            }

            @Override
            public DirectionalSprites getRunSprite()
            {
                DirectionalSprites animation = super.getRunSprite();
                // Plain run keeps 0.5; the machinegun run further down is slowed further to 0.35.
                animation.scaleSpeed(0.5f);
                return animation;
            }

            // Drawandpointmachinegun is adjusted only in this variant.
            @Override
            public DirectionalSprites getDrawAndPointMachinegunSprite()
            {
                DirectionalSprites animation = super.getDrawAndPointMachinegunSprite();
                // Gets the same 0.5 factor as holster and run.
                animation.scaleSpeed(0.5f);
                return animation;
            }

            // Idle2-to-standing, idle1-to-standing and holster-in-vehicle return super.getStandSprite(), so a stand override added here
            // would bypass them. Injured2machinegun, injured2 and injured2shotgun call without super and would pick it
            // up.
            @Override
            public DirectionalSprites getIdle2ToStandingSprite()
            {
                // The base idle2-to-standing frames are dropped and the unadjusted stand animation
                // is returned instead.
                return super.getStandSprite();
            }

            // Idle2alt, idle1alt and holstershotgun use 0.4 here, where the brute's idle2alt and idle1alt use
            // 0.5.
            @Override
            public DirectionalSprites getIdle2AltSprite()
            {
                DirectionalSprites animation = super.getIdle2AltSprite();
                animation.scaleSpeed(0.4f);
                return animation;
            }

            // Die2 and die2armed get a profile of their own, (-12f, 0f, 0, 65, true), and then a speed
            // factor of 0.5. Die2armedshotgun and die2armedmachinegun keep the shared (-15f, 0f, 0, 75, true) profile.
            @Override
            public DirectionalSprites getDie2Sprite()
            {
                DirectionalSprites animation = super.getDie2Sprite();

                // Compared with the shared die2 profile, the first value is -12 instead of -15 and
                // the fourth is 65 instead of 75.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(-12f, 0f, 0, 65, true));

                // The factor is applied after the profile, to the same object. Die2armedshotgun
                // and die2armedmachinegun skip this step and keep only the shared profile.
                animation.scaleSpeed(0.5f);
                return animation;
            }

            @Override
            public DirectionalSprites getEmptySprite()
            {
                DirectionalSprites animation = super.getEmptySprite();

                // Empty reuses the die1 profile, as in all four variants.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
                return animation;
            }

            @Override
            public DirectionalSprites getInjured2MachinegunSprite()
            {
                // Injured3machinegun is not overridden here, so this returns EngineHolder's
                // injured3machinegun animation unchanged.
                return getInjured3MachinegunSprite();
            }

            // Holstermachinegun uses 0.5 here, where the other variants use 0.4.
            @Override
            public DirectionalSprites getHolsterMachinegunSprite()
            {
                DirectionalSprites animation = super.getHolsterMachinegunSprite();
                animation.scaleSpeed(0.5f);
                return animation;
            }

            @Override
            public DirectionalSprites getDie2ArmedSprite()
            {
                DirectionalSprites animation = super.getDie2ArmedSprite();

                // Die2armed repeats die2 exactly, profile and factor, so change both together to
                // keep the two deaths matching.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(-12f, 0f, 0, 65, true));

                animation.scaleSpeed(0.5f);
                return animation;
            }

            @Override
            public DirectionalSprites getIdle1ToStandingSprite()
            {
                // Together with idle2-to-standing, both idle exits now end on the plain stand
                // animation.
                return super.getStandSprite();
            }

            // Runarmedmachinegun, at 0.35, has the lowest speed factor in these decorators.
            @Override
            public DirectionalSprites getRunArmedMachinegunSprite()
            {
                DirectionalSprites animation = super.getRunArmedMachinegunSprite();
                animation.scaleSpeed(0.35f);
                return animation;
            }

            @Override
            public DirectionalSprites getHolsterShotgunInVehicleSprite()
            {
                // This in-vehicle holster is scaled by 0.5, while the plain holster-in-vehicle
                // below is replaced by stand, so the two in-vehicle holsters take different
                // routes.
                DirectionalSprites animation = super.getHolsterShotgunInVehicleSprite();
                animation.scaleSpeed(0.5f);
                return animation;
            }

            @Override
            public DirectionalSprites getInjured2Sprite()
            {
                // Resolves to EngineHolder's injured3 animation, since injured3 has no override
                // here.
                return getInjured3Sprite();
            }

            @Override
            public DirectionalSprites getIdle1AltSprite()
            {
                DirectionalSprites animation = super.getIdle1AltSprite();
                // Matches idle2alt at 0.4, so both alternate idles keep the same relative speed.
                animation.scaleSpeed(0.4f);
                return animation;
            }

            @Override
            public DirectionalSprites getDie1Sprite()
            {
                DirectionalSprites animation = super.getDie1Sprite();

                animation.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
                return animation;
            }

            @Override
            public DirectionalSprites getHolsterShotgunSprite()
            {
                DirectionalSprites animation = super.getHolsterShotgunSprite();
                // Holstershotgun stays at 0.4 in all four variants.
                animation.scaleSpeed(0.4f);
                return animation;
            }

            @Override
            public DirectionalSprites getDie2ArmedShotgunSprite()
            {
                DirectionalSprites animation = super.getDie2ArmedShotgunSprite();

                // Unlike die2 and die2armed, this keeps the shared (-15f, 0f, 0, 75, true) profile
                // and gets no speed factor.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0, 75, true));
                return animation;
            }

            @Override
            public DirectionalSprites getInjured2ShotgunSprite()
            {
                // The shotgun injury shows the idle1 animation, which is not adjusted in this
                // decorator.
                return getIdle1Sprite();
            }

            @Override
            public DirectionalSprites getHolsterInVehicleSprite()
            {
                // Same substitution as in the brute; only the sniper keeps and scales this
                // animation.
                return super.getStandSprite();
            }

            @Override
            public DirectionalSprites getDie2ArmedMachinegunSprite()
            {
                DirectionalSprites animation = super.getDie2ArmedMachinegunSprite();

                // Same shared profile as die2armedshotgun, with no speed factor.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0, 75, true));
                return animation;
            }
        };
    }

    //**************************************************
    // Constructor(s)
    //**************************************************

    public HeavyGangster(Enemy enemy, PlayerGroup group, MapInstanceAbstract map)
    {
        // Builds the heavy gangster from an existing Enemy in a player group; Gangster does all
        // the setup.
        super(enemy, group, map);
    }

    public HeavyGangster(DealerSpot dealerSpot, Route route, WeaponType weaponType, int gangsterIndex, String assassinClue, MapInstanceAbstract map)
    {
        // Dealer-spot path: the spot, route, weapon type, index and clue string are all forwarded
        // to Gangster unchanged.
        super(dealerSpot, route, weaponType, gangsterIndex, assassinClue, map);
    }
}
