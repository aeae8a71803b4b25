/*
 * Defines one enemy gangster variant and builds its sprite set by wrapping the sprites loaded from
 * a given file in an anonymous PlayerSpritesAdapter. The constructors add nothing of their own, so
 * all behaviour beyond the sprite changes comes from Gangster. Each overridden getter fetches an
 * animation from the adapter and then does one of three things before returning: it attaches a
 * velocity profile to a death animation, it calls scale on a holster, idle or running animation,
 * or it returns a different animation in place of a transition or injured one. The static
 * spriteName field is the inherited prefix followed by "03".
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

public class Enemy03 extends Gangster {
	public static String spriteName = SPRITENAME_PREFIX + "03";

	/**
	 * Both constructors only forward their arguments to Gangster and keep no state of their own,
	 * so any check or default applied to a route, weapon or spawner happens there.
	 */
	public Enemy03(DealerSpot dealerSpot, Route route, WeaponType weaponType, 
			int playerNum, String alias, MapInstanceAbstract mapInstance) {
		super(dealerSpot, route, weaponType, playerNum, alias, mapInstance);
	}

	public Enemy03(Enemy enemy, CharacterSpawn spawner, MapInstanceAbstract mapInstance) {
		super(enemy, spawner, mapInstance);
	}

	/**
	 * Each call loads the sprites for actualSpritesFilename at the given scale through
	 * Sprites.getPlayerSprites and wraps them with footStartX. The overrides below run on every
	 * getter call, not once at load time.
	 */
	public static PlayerSprites getSpritesEnemy3(String actualSpritesFilename, float scale, 
			float footStartX) {
		return new PlayerSpritesAdapter(Sprites.getPlayerSprites(actualSpritesFilename, scale), footStartX) {
			@Override
			public SpriteOrientations getDeath(){
				// The object from the adapter is changed in place and then returned, so any other
				// code holding that same reference also sees the new velocity profile.
				SpriteOrientations death = super.getDeath();
				// The three plain death animations share these profile values. All four shotgun
				// deaths further down share a second set (-15F, 0F, 0, 75).
				death.setVelocityProfiles(new Sprite.SpriteVelocityProfile(30F, -25F, 70, 100, true));
				return death;
			}
			@Override
			public SpriteOrientations getDeathArmed(){
				SpriteOrientations deathArmed = super.getDeathArmed();
				deathArmed.setVelocityProfiles(new Sprite.SpriteVelocityProfile(30F, -25F, 70, 100, true));
				return deathArmed;
			}
			@Override
			public SpriteOrientations getDeathArmedPointing(){
				SpriteOrientations deathArmedPointing = super.getDeathArmedPointing();
				deathArmedPointing.setVelocityProfiles(new Sprite.SpriteVelocityProfile(30F, -25F, 70, 100, true));
				return deathArmedPointing;
			}
			@Override
			public SpriteOrientations getDeathByShotgun(){
				SpriteOrientations deathByShotgun = super.getDeathByShotgun();
				deathByShotgun.setVelocityProfiles(new Sprite.SpriteVelocityProfile(-15F, 0F, 0, 75, true));
				return deathByShotgun;
			}
			@Override
			public SpriteOrientations getDeathByShotgunArmed(){
				SpriteOrientations deathByShotgunArmed = super.getDeathByShotgunArmed();
				deathByShotgunArmed.setVelocityProfiles(new Sprite.SpriteVelocityProfile(-15F, 0F, 0, 75, true));
				return deathByShotgunArmed;
			}
			@Override
			public SpriteOrientations getDeathByShotgunArmedMachinegun(){
				SpriteOrientations deathByShotgunArmedMachinegun = super.getDeathByShotgunArmedMachinegun();
				deathByShotgunArmedMachinegun.setVelocityProfiles(new Sprite.SpriteVelocityProfile(-15F, 0F, 0, 75, true));
				return deathByShotgunArmedMachinegun;
			}
			@Override
			public SpriteOrientations getDeathByShotgunArmedShotgun(){
				SpriteOrientations deathByShotgunArmedShotgun = super.getDeathByShotgunArmedShotgun();
				deathByShotgunArmedShotgun.setVelocityProfiles(new Sprite.SpriteVelocityProfile(-15F, 0F, 0, 75, true));
				return deathByShotgunArmedShotgun;
			}
			@Override
			public SpriteOrientations getHolster(){
				SpriteOrientations holster = super.getHolster();
				// Holster, both alt idles and running are passed 0.5f, while the machine gun and
				// shotgun holsters are passed 0.4f.
				holster.scale(0.5f);
				return holster;
			}
			@Override
			public SpriteOrientations getHolsterMachinegun(){
				SpriteOrientations holsterMachinegun = super.getHolsterMachinegun();
				holsterMachinegun.scale(0.4f);
				return holsterMachinegun;
			}
			@Override
			public SpriteOrientations getHolsterShotgun(){
				SpriteOrientations holsterShotgun = super.getHolsterShotgun();
				holsterShotgun.scale(0.4f);
				return holsterShotgun;
			}
			@Override
			public SpriteOrientations getIdle1Alt(){
				SpriteOrientations idle1Alt = super.getIdle1Alt();
				idle1Alt.scale(0.5f);
				return idle1Alt;
			}
			@Override
			public SpriteOrientations getIdle1ToStanding(){
				// Both idle-to-standing getters and the standing-to-idle getter return the
				// standing animation instead of their own transition animation.
				return super.getStanding();
			}
			@Override
			public SpriteOrientations getIdle2Alt(){
				SpriteOrientations idle2Alt = super.getIdle2Alt();
				idle2Alt.scale(0.5f);
				return idle2Alt;
			}
			@Override
			public SpriteOrientations getIdle2ToStanding(){
				return super.getStanding();
			}
			@Override
			public SpriteOrientations getInjuredArmed(){
				// This calls this adapter's own pointing getter rather than super, so the lookup
				// goes through normal dispatch. If a pointing getter were overridden here, the
				// matching injured getter would follow it.
				return getInjuredArmedPointing();
			}
			@Override
			public SpriteOrientations getInjuredArmedMachinegun(){
				return getInjuredArmedPointingMachinegun();
			}
			@Override
			public SpriteOrientations getInjuredArmedShotgun(){
				return getInjuredArmedPointingShotgun();
			}
			@Override
			public SpriteOrientations getRunning(){
				SpriteOrientations running = super.getRunning();
				running.scale(0.5f);
				return running;
			}
			@Override
			public SpriteOrientations getStandingToIdle1(){
				return super.getStanding();
			}
		};
	}
}
