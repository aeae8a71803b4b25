/*
 * Defines the thug gangster type: a static factory for its sprite sheet and two constructors that
 * hand everything to Gangster. createAnimation creates the themed base sprites for the given sheet
 * name and value, wraps them in an EngineHolder at the given scale, and overrides selected
 * getters. Die animations get fixed velocity profiles, holster, run and alternate idle animations
 * get speed factors, and the injury getters return other animations through virtual calls. It has
 * the same overrides as the sniper minus holster-in-vehicle and walk, which here come from
 * EngineHolder unchanged.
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
 * Adds no fields or instance behaviour to Gangster; only the sheet from createAnimation sets the
 * thug apart.
 */
public class ThugGangster extends Gangster
{
    //**************************************************
    // Variable(s)
    //**************************************************

    public static String variantSuffix = typeName + new String(new char[]{(char)Math.abs(48), (char)Math.abs(49)});

    //**************************************************
    // Method(s)
    //**************************************************

    public static SpriteSheet createAnimation(String spriteSheetName, float value, float scale)
    {
        // Each call creates new base sprites and a new anonymous EngineHolder, so two calls with
        // the same arguments return separate sheet objects.
        return new EngineHolder(SpriteFactory.createThemeSprites(spriteSheetName, value), scale)
        {
            // Die1armedmachinegun, die1armedshotgun, die1armed, empty and die1 all get the same profile (30f, -25f, 70, 100,
            // true); change them together or they drift apart.
            @Override
            public DirectionalSprites getDie1ArmedMachinegunSprite()
            {
                // Super supplies the base frames; only the velocity profile on that returned
                // object is replaced.
                DirectionalSprites animation = super.getDie1ArmedMachinegunSprite();

                animation.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
                return animation;
            }

            @Override
            public DirectionalSprites getDie1ArmedShotgunSprite()
            {
                // The shotgun die1 uses the same profile as the machinegun one above.
                DirectionalSprites animation = super.getDie1ArmedShotgunSprite();

                animation.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
                return animation;
            }

            @Override
            public DirectionalSprites getDie1ArmedSprite()
            {
                // Unarmed-weapon die1armed uses the same profile again.
                DirectionalSprites animation = super.getDie1ArmedSprite();

                animation.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
                return animation;
            }

            // Holster, holstermachinegun and holstershotgun use a speed factor of 0.4; run, idle2alt and idle1alt use 0.5;
            // idle1-to-standing uses 1.8.
            @Override
            public DirectionalSprites getHolsterSprite()
            {
                DirectionalSprites animation = super.getHolsterSprite();
                // Holster is 0.4 here, while the brute and heavy use 0.5.
                animation.scaleSpeed(0.4f);
                return animation;
            }

            @Override
            public DirectionalSprites getRunSprite()
            {
                DirectionalSprites animation = super.getRunSprite();
                // Run is 0.5 in all four variants.
                animation.scaleSpeed(0.5f);
                return animation;
            }

            @Override
            public DirectionalSprites getIdle2AltSprite()
            {
                DirectionalSprites animation = super.getIdle2AltSprite();
                // 0.5, the same as idle1alt; the heavy variant uses 0.4 for both.
                animation.scaleSpeed(0.5f);
                return animation;
            }

            // Die2, die2armed, die2armedshotgun and die2armedmachinegun share the second profile (-15f, 0f, 0, 75, true).
            @Override
            public DirectionalSprites getDie2Sprite()
            {
                DirectionalSprites animation = super.getDie2Sprite();

                // Die2 gets only the profile here, with no speed factor.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0, 75, true));
                return animation;
            }

            @Override
            public DirectionalSprites getEmptySprite()
            {
                DirectionalSprites animation = super.getEmptySprite();

                // Empty reuses the die1 profile.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
                return animation;
            }

            // This calls getInjured3MachinegunSprite without super, so an injured3machinegun override added to this
            // decorator would also change the injured2machinegun sprite. Injured2 and injured2shotgun follow the same
            // rule through getInjured3Sprite and getIdle1Sprite.
            @Override
            public DirectionalSprites getInjured2MachinegunSprite()
            {
                return getInjured3MachinegunSprite();
            }

            @Override
            public DirectionalSprites getHolsterMachinegunSprite()
            {
                DirectionalSprites animation = super.getHolsterMachinegunSprite();
                // 0.4, in line with holster and holstershotgun.
                animation.scaleSpeed(0.4f);
                return animation;
            }

            @Override
            public DirectionalSprites getDie2ArmedSprite()
            {
                DirectionalSprites animation = super.getDie2ArmedSprite();

                // Die2armed matches die2 exactly.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0, 75, true));
                return animation;
            }

            @Override
            public DirectionalSprites getIdle1ToStandingSprite()
            {
                DirectionalSprites animation = super.getIdle1ToStandingSprite();
                // The real idle1-to-standing animation is kept and sped up, as in the sniper;
                // idle2-to-standing is not overridden and comes from EngineHolder unchanged.
                animation.scaleSpeed(1.8f);
                return animation;
            }

            @Override
            public DirectionalSprites getInjured2Sprite()
            {
                // With no injured3 override here, this returns EngineHolder's injured3 animation.
                return getInjured3Sprite();
            }

            @Override
            public DirectionalSprites getIdle1AltSprite()
            {
                DirectionalSprites animation = super.getIdle1AltSprite();
                // 0.5, matching idle2alt.
                animation.scaleSpeed(0.5f);
                return animation;
            }

            @Override
            public DirectionalSprites getDie1Sprite()
            {
                DirectionalSprites animation = super.getDie1Sprite();

                // Last of the die1 family to receive the shared profile.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
                return animation;
            }

            @Override
            public DirectionalSprites getHolsterShotgunSprite()
            {
                DirectionalSprites animation = super.getHolsterShotgunSprite();
                // 0.4, the holster factor used throughout this decorator.
                animation.scaleSpeed(0.4f);
                return animation;
            }

            @Override
            public DirectionalSprites getDie2ArmedShotgunSprite()
            {
                DirectionalSprites animation = super.getDie2ArmedShotgunSprite();

                // Shared die2 profile with no speed factor.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0, 75, true));
                return animation;
            }

            @Override
            public DirectionalSprites getInjured2ShotgunSprite()
            {
                // The shotgun injury reuses idle1, which is not adjusted here.
                return getIdle1Sprite();
            }

            @Override
            public DirectionalSprites getDie2ArmedMachinegunSprite()
            {
                DirectionalSprites animation = super.getDie2ArmedMachinegunSprite();

                // Shared die2 profile; holster-in-vehicle and walk get no override after this,
                // unlike the sniper.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0, 75, true));
                return animation;
            }
        };
    }

    //**************************************************
    // Constructor(s)
    //**************************************************

    public ThugGangster(Enemy enemy, PlayerGroup group, MapInstanceAbstract map)
    {
        // Builds the thug from an existing Enemy within a player group; setup is left to Gangster.
        super(enemy, group, map);
    }

    public ThugGangster(DealerSpot dealerSpot, Route route, WeaponType weaponType, int gangsterIndex, String assassinClue, MapInstanceAbstract map)
    {
        // Dealer-spot path; the spot, route, weapon type, index, clue string and map all go to
        // Gangster unchanged.
        super(dealerSpot, route, weaponType, gangsterIndex, assassinClue, map);
    }
}
