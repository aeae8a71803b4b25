/*
 * Defines an enemy gangster type whose constructors pass straight to Gangster, plus a factory for
 * its sprite set. getSpritesEnemy2 loads player sprites for a path and scale and wraps them in an
 * adapter at the given frame rate that adjusts animations as they are fetched. Its death profiles,
 * holster, idle-alt, idle-to-standing and running scales, and injured-armed swaps use the same
 * values as getSpritesEnemy1. It also scales the draw-and-point animation by 1.5 and the
 * standing-to-idle transition by 1.6.
 */
package privabex.engine.client.player.enemy;

import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.CharacterSpawn;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.resource.PlayerSprites;
import privabex.engine.client.resource.PlayerSpritesAdapter;
import privabex.engine.client.resource.Sprites;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteOrientations;

public class Enemy02 extends Gangster {

	/**
	 * Sprite name built from the prefix inherited through Gangster plus this type's number.
	 */
	public static String SPRITENAME_BASE = SPRITENAME_PREFIX + "02"; //$NON-NLS-1$

	/**
	 * Passes the dealer spot, route, weapon type, variant, world and map unchanged to Gangster.
	 */
	public Enemy02(final DealerSpot pos, final Route route, final WeaponType type, final int variant, final String world, MapInstanceAbstract tiledMap) {
		super(pos, route, type, variant, world, tiledMap);
	}

	/**
	 * Builds the enemy from an Enemy record and a spawn on the given map.
	 */
	public Enemy02(Enemy enemy, CharacterSpawn spawn, MapInstanceAbstract map) {
		super(enemy, spawn, map);
	}

	/**
	 * Each override fetches the animation from the base adapter, changes that SpriteOrientations
	 * object in place, and returns it. Getters that are not overridden return the base animations
	 * unchanged.
	 */
	public static PlayerSprites getSpritesEnemy2(final String path, final float scale, final float fps) {
		return new PlayerSpritesAdapter(Sprites.getPlayerSprites(path, scale), fps) {

			// Plain death and the four armed death variants down to getDeathArmedShotgun set
			// identical profile arguments, which also match Enemy01, so keeping the two types
			// alike means changing both.
			@Override
			public SpriteOrientations getDeath() {
				SpriteOrientations death = super.getDeath();

				death.setVelocityProfiles(
						new Sprite.SpriteVelocityProfile(
								30f,
								-25f,
								70,
								100,
								true));

				return death;
			}

			@Override
			public SpriteOrientations getDeathArmed() {
				SpriteOrientations deathArmed = super.getDeathArmed();

				deathArmed.setVelocityProfiles(
						new Sprite.SpriteVelocityProfile(
								30f,
								-25f,
								70,
								100,
								true));

				return deathArmed;
			}

			@Override
			public SpriteOrientations getDeathArmedMachinegun() {
				SpriteOrientations deathArmedMachinegun = super.getDeathArmedMachinegun();

				deathArmedMachinegun.setVelocityProfiles(
						new Sprite.SpriteVelocityProfile(
								30f,
								-25f,
								70,
								100,
								true));

				return deathArmedMachinegun;
			}

			@Override
			public SpriteOrientations getDeathArmedPointing() {
				SpriteOrientations deathArmedPointing = super.getDeathArmedPointing();

				deathArmedPointing.setVelocityProfiles(
						new Sprite.SpriteVelocityProfile(
								30f,
								-25f,
								70,
								100,
								true));

				return deathArmedPointing;
			}

			@Override
			public SpriteOrientations getDeathArmedShotgun() {
				SpriteOrientations deathArmedShotgun = super.getDeathArmedShotgun();

				deathArmedShotgun.setVelocityProfiles(
						new Sprite.SpriteVelocityProfile(
								30f,
								-25f,
								70,
								100,
								true));

				return deathArmedShotgun;
			}

			// Deaths by shotgun, in all four armed variants, share a second profile with different
			// arguments from the ordinary deaths.
			@Override
			public SpriteOrientations getDeathByShotgun() {
				SpriteOrientations deathByShotgun = super.getDeathByShotgun();

				deathByShotgun.setVelocityProfiles(
						new Sprite.SpriteVelocityProfile(
								-15f,
								0f,
								0,
								75,
								true));

				return deathByShotgun;
			}

			@Override
			public SpriteOrientations getDeathByShotgunArmed() {
				SpriteOrientations deathByShotgunArmed = super.getDeathByShotgunArmed();

				deathByShotgunArmed.setVelocityProfiles(
						new Sprite.SpriteVelocityProfile(
								-15f,
								0f,
								0,
								75,
								true));

				return deathByShotgunArmed;
			}

			@Override
			public SpriteOrientations getDeathByShotgunArmedMachinegun() {
				SpriteOrientations deathByShotgunArmedMachinegun = super.getDeathByShotgunArmedMachinegun();

				deathByShotgunArmedMachinegun.setVelocityProfiles(
						new Sprite.SpriteVelocityProfile(
								-15f,
								0f,
								0,
								75,
								true));

				return deathByShotgunArmedMachinegun;
			}

			@Override
			public SpriteOrientations getDeathByShotgunArmedShotgun() {
				SpriteOrientations deathByShotgunArmedShotgun = super.getDeathByShotgunArmedShotgun();

				deathByShotgunArmedShotgun.setVelocityProfiles(
						new Sprite.SpriteVelocityProfile(
								-15f,
								0f,
								0,
								75,
								true));

				return deathByShotgunArmedShotgun;
			}

			// The draw-and-point scale of 1.5 is one of the two adjustments that Enemy01's adapter
			// does not make.
			@Override
			public SpriteOrientations getDrawAndPoint() {
				SpriteOrientations drawAndPoint = super.getDrawAndPoint();

				drawAndPoint.scale(1.5f);

				return drawAndPoint;
			}

			// All three holster variants use the same 0.4 scale.
			@Override
			public SpriteOrientations getHolster() {
				SpriteOrientations holster = super.getHolster();

				holster.scale(0.4f);

				return holster;
			}

			@Override
			public SpriteOrientations getHolsterMachinegun() {
				SpriteOrientations holsterMachinegun = super.getHolsterMachinegun();

				holsterMachinegun.scale(0.4f);

				return holsterMachinegun;
			}

			@Override
			public SpriteOrientations getHolsterShotgun() {
				SpriteOrientations holsterShotgun = super.getHolsterShotgun();

				holsterShotgun.scale(0.4f);

				return holsterShotgun;
			}

			// Both idle-alt animations use 0.5, while the idle-to-standing transition is scaled by
			// 1.8.
			@Override
			public SpriteOrientations getIdle1Alt() {
				SpriteOrientations idle1Alt = super.getIdle1Alt();

				idle1Alt.scale(0.5f);

				return idle1Alt;
			}

			@Override
			public SpriteOrientations getIdle1ToStanding() {
				SpriteOrientations idle1ToStanding = super.getIdle1ToStanding();

				idle1ToStanding.scale(1.8f);

				return idle1ToStanding;
			}

			@Override
			public SpriteOrientations getIdle2Alt() {
				SpriteOrientations idle2Alt = super.getIdle2Alt();

				idle2Alt.scale(0.5f);

				return idle2Alt;
			}

			// The three injured-armed getters return this adapter's pointing animations rather
			// than the base injured-armed ones, so the pointing getters' results decide what an
			// injured armed enemy shows.
			@Override
			public SpriteOrientations getInjuredArmed() {
				return getInjuredArmedPointing();
			}

			@Override
			public SpriteOrientations getInjuredArmedMachinegun() {
				return getInjuredArmedPointingMachinegun();
			}

			@Override
			public SpriteOrientations getInjuredArmedShotgun() {
				return getInjuredArmedPointingShotgun();
			}

			// Running is scaled by 0.5, the same factor as the idle-alt animations.
			@Override
			public SpriteOrientations getRunning() {
				SpriteOrientations running = super.getRunning();

				running.scale(0.5f);

				return running;
			}

			// The standing-to-idle transition gets 1.6, slightly less than the 1.8 used for the
			// reverse transition.
			@Override
			public SpriteOrientations getStandingToIdle1() {
				SpriteOrientations standingToIdle1 = super.getStandingToIdle1();

				standingToIdle1.scale(1.6f);

				return standingToIdle1;
			}
		};
	}
}
