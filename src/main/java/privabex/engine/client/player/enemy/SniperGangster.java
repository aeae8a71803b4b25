/*
 * Defines the sniper gangster type: a static factory for its sprite sheet and two constructors
 * that forward to Gangster. createAnimation wraps the themed base sprites for the given sheet name
 * and value in an EngineHolder at the given scale. It returns an anonymous subclass whose getters
 * fetch each animation from super and either replace its velocity profile, scale its speed, or
 * return another animation in its place. This decorator is the one of the four that keeps the real
 * holster-in-vehicle and idle1-to-standing animations and speeds them up, and the one that changes
 * walk. All other getters fall through to EngineHolder.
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
 * Adds nothing to Gangster itself; the sniper differs only in the sheet returned by
 * createAnimation.
 */
public class SniperGangster extends Gangster
{
    //**************************************************
    // Variable(s)
    //**************************************************

    public static String variantSuffix = typeName + new String(new char[]{(char)Math.abs(48), (char)Math.abs(50)});

    //**************************************************
    // Method(s)
    //**************************************************

    public static SpriteSheet createAnimation(String spriteSheetName, float value, float scale)
    {
        // Same decorator as the thug variant, with two extra overrides: holster-in-vehicle at a speed factor of
        // 1.6 and walk at 1.5. Every other adjustment matches the thug's. Keep the shared ones
        // in step with it unless this variant is meant to differ.
        return new EngineHolder(SpriteFactory.createThemeSprites(spriteSheetName, value), scale)
        {
            // Die1armedmachinegun, die1armedshotgun, die1armed, empty and die1 share the profile (30f, -25f, 70, 100, true).
            @Override
            public DirectionalSprites getDie1ArmedMachinegunSprite()
            {
                DirectionalSprites animation = super.getDie1ArmedMachinegunSprite();

                // Each die1-family getter builds its own profile object with identical literals,
                // so editing one leaves the others unchanged.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
                return animation;
            }

            @Override
            public DirectionalSprites getDie1ArmedShotgunSprite()
            {
                DirectionalSprites animation = super.getDie1ArmedShotgunSprite();

                animation.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
                return animation;
            }

            @Override
            public DirectionalSprites getDie1ArmedSprite()
            {
                DirectionalSprites animation = super.getDie1ArmedSprite();

                animation.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
                return animation;
            }

            // Holster, holstermachinegun and holstershotgun use 0.4; run, idle2alt and idle1alt use 0.5; idle1-to-standing uses 1.8.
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
                // Run stays at 0.5 even though walk below is raised to 1.5, so one movement factor
                // is above 1 and the other below.
                animation.scaleSpeed(0.5f);
                return animation;
            }

            @Override
            public DirectionalSprites getIdle2AltSprite()
            {
                DirectionalSprites animation = super.getIdle2AltSprite();
                animation.scaleSpeed(0.5f);
                return animation;
            }

            // Die2, die2armed, die2armedshotgun and die2armedmachinegun share the profile (-15f, 0f, 0, 75, true).
            @Override
            public DirectionalSprites getDie2Sprite()
            {
                DirectionalSprites animation = super.getDie2Sprite();

                // Die2 gets only the shared profile here, with no 0.5 factor as in the heavy
                // variant.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0, 75, true));
                return animation;
            }

            @Override
            public DirectionalSprites getEmptySprite()
            {
                DirectionalSprites animation = super.getEmptySprite();

                // Empty reuses the die1 profile rather than a profile of its own.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
                return animation;
            }

            // Without super, this picks up any injured3machinegun override added here. Injured2 and injured2shotgun
            // likewise go through getInjured3Sprite and getIdle1Sprite.
            @Override
            public DirectionalSprites getInjured2MachinegunSprite()
            {
                return getInjured3MachinegunSprite();
            }

            @Override
            public DirectionalSprites getHolsterMachinegunSprite()
            {
                DirectionalSprites animation = super.getHolsterMachinegunSprite();
                // 0.4, the same as holster and holstershotgun, so all three holsters share one
                // factor here.
                animation.scaleSpeed(0.4f);
                return animation;
            }

            @Override
            public DirectionalSprites getDie2ArmedSprite()
            {
                DirectionalSprites animation = super.getDie2ArmedSprite();

                // Die2armed matches die2 exactly in this decorator.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0, 75, true));
                return animation;
            }

            @Override
            public DirectionalSprites getIdle1ToStandingSprite()
            {
                DirectionalSprites animation = super.getIdle1ToStandingSprite();
                // The brute and heavy swap this animation for stand, but here the real one is kept
                // and scaled by 1.8. Idle2-to-standing is not overridden, so it comes from
                // EngineHolder unchanged.
                animation.scaleSpeed(1.8f);
                return animation;
            }

            @Override
            public DirectionalSprites getInjured2Sprite()
            {
                // Injured3 is not overridden here, so this yields EngineHolder's injured3
                // animation.
                return getInjured3Sprite();
            }

            @Override
            public DirectionalSprites getIdle1AltSprite()
            {
                DirectionalSprites animation = super.getIdle1AltSprite();
                // Scaled by 0.5, the same as idle2alt, so the two alternate idles stay in step.
                animation.scaleSpeed(0.5f);
                return animation;
            }

            @Override
            public DirectionalSprites getDie1Sprite()
            {
                DirectionalSprites animation = super.getDie1Sprite();

                // The die1 profile is applied again here, as in every die1-family getter in this
                // decorator.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(30f, -25f, 70, 100, true));
                return animation;
            }

            @Override
            public DirectionalSprites getHolsterShotgunSprite()
            {
                DirectionalSprites animation = super.getHolsterShotgunSprite();
                // 0.4, the same as the other holster getters here.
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
                // The shotgun injury shows idle1, which this decorator leaves unadjusted.
                return getIdle1Sprite();
            }

            // Only this variant and the brute and heavy variants override holster-in-vehicle, and only this one
            // speeds it up rather than mapping it to stand.
            @Override
            public DirectionalSprites getHolsterInVehicleSprite()
            {
                DirectionalSprites animation = super.getHolsterInVehicleSprite();
                // The only holster factor above 1 in this decorator; the other three holster
                // getters use 0.4.
                animation.scaleSpeed(1.6f);
                return animation;
            }

            @Override
            public DirectionalSprites getDie2ArmedMachinegunSprite()
            {
                DirectionalSprites animation = super.getDie2ArmedMachinegunSprite();
                
                // Closes the die2 family with the shared profile, matching die2, die2armed and
                // die2armedshotgun.
                animation.setVelocity(new Sprite.SpriteVelocityProfile(-15f, 0f, 0, 75, true));
                return animation;
            }

            // Walk is adjusted only in this variant.
            @Override
            public DirectionalSprites getWalkSprite()
            {
                DirectionalSprites animation = super.getWalkSprite();
                // At 1.5, walk is scaled up while run is scaled down to 0.5.
                animation.scaleSpeed(1.5f);
                return animation;
            }
        };
    }

    //**************************************************
    // Constructor(s)
    //**************************************************

    public SniperGangster(Enemy enemy, PlayerGroup group, MapInstanceAbstract map)
    {
        // Builds the sniper from an existing Enemy within a player group; Gangster handles all
        // setup.
        super(enemy, group, map);
    }

    public SniperGangster(DealerSpot dealerSpot, Route route, WeaponType weaponType, int gangsterIndex, String assassinClue, MapInstanceAbstract map)
    {
        // Dealer-spot construction path; every argument is forwarded unchanged to Gangster.
        super(dealerSpot, route, weaponType, gangsterIndex, assassinClue, map);
    }
}
