/*
 * Defines another enemy gangster variant, with constructors that pass through to Gangster and a
 * static factory that wraps sprites loaded from a file in an anonymous PlayerSpritesAdapter. Each
 * overridden getter takes the adapter's animation and then sets a velocity profile on it, calls
 * scale on it, or substitutes a different animation before returning. Compared with Enemy03, it
 * also scales both idle animations and the two idle-to-idle transitions. It also gives the unarmed
 * and plain-armed shotgun deaths their own profile values along with a scale call. The static
 * SPRITENAME_BASE field is the inherited prefix followed by "04".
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

public class Enemy04 extends Gangster {
	public static String SPRITENAME_BASE = SPRITENAME_PREFIX + "04";

	/**
	 * Both constructors hand every argument straight to Gangster, and this class adds no fields
	 * beyond the static name.
	 */
	public Enemy04(DealerSpot dealerSpot, Route route, WeaponType weaponType, 
			int playerNum, String alias, MapInstanceAbstract mapInstance) {
		super(dealerSpot, route, weaponType, playerNum, alias, mapInstance);
	}

	public Enemy04(Enemy enemy, CharacterSpawn spawner, MapInstanceAbstract mapInstance) {
		super(enemy, spawner, mapInstance);
	}

	/**
	 * Every call builds a new adapter over a new call to Sprites.getPlayerSprites. Each getter
	 * then reapplies its changes to whatever object the adapter returns at that moment.
	 */
	public static PlayerSprites getSpritesEnemy4(String actualSpritesFilename, float scale, 
			float footStartX) {
		return new PlayerSpritesAdapter(Sprites.getPlayerSprites(actualSpritesFilename, scale), footStartX) {
			@Override
			public SpriteOrientations getDeath(){
				// The animation is changed in place and returned, so any other holder of this same
				// object sees the profile too.
				SpriteOrientations death = super.getDeath();
				// The three plain death animations use the same profile values as Enemy03's.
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
				// Unlike the machine gun and shotgun variants below, which keep -15F, 0F, 0, 75,
				// the unarmed and plain-armed shotgun deaths use -12F, 0F, 0, 65. They are also
				// passed 0.5f to scale after the profile is set.
				deathByShotgun.setVelocityProfiles(new Sprite.SpriteVelocityProfile(-12F, 0F, 0, 65, true));
				deathByShotgun.scale(0.5f);
				return deathByShotgun;
			}
			@Override
			public SpriteOrientations getDeathByShotgunArmed(){
				SpriteOrientations deathByShotgunArmed = super.getDeathByShotgunArmed();
				deathByShotgunArmed.setVelocityProfiles(new Sprite.SpriteVelocityProfile(-12F, 0F, 0, 65, true));
				deathByShotgunArmed.scale(0.5f);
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
				holster.scale(0.5f);
				return holster;
			}
			@Override
			public SpriteOrientations getHolsterMachinegun(){
				SpriteOrientations holsterMachinegun = super.getHolsterMachinegun();
				// The machine gun holster gets 0.5f here where Enemy03 uses 0.4f. Only the shotgun
				// holster stays at 0.4f.
				holsterMachinegun.scale(0.5f);
				return holsterMachinegun;
			}
			@Override
			public SpriteOrientations getHolsterShotgun(){
				SpriteOrientations holsterShotgun = super.getHolsterShotgun();
				holsterShotgun.scale(0.4f);
				return holsterShotgun;
			}
			@Override
			public SpriteOrientations getIdle1(){
				SpriteOrientations idle1 = super.getIdle1();
				// Idle scale factors differ by state: 0.5f for idle1 and both idle-to-idle
				// transitions, 0.4f for the two alt idles, and 0.35f for idle2.
				idle1.scale(0.5f);
				return idle1;
			}
			@Override
			public SpriteOrientations getIdle1Alt(){
				SpriteOrientations idle1Alt = super.getIdle1Alt();
				idle1Alt.scale(0.4f);
				return idle1Alt;
			}
			@Override
			public SpriteOrientations getIdle1ToIdle2(){
				SpriteOrientations idle1ToIdle2 = super.getIdle1ToIdle2();
				idle1ToIdle2.scale(0.5f);
				return idle1ToIdle2;
			}
			@Override
			public SpriteOrientations getIdle1ToStanding(){
				// The idle-to-standing and standing-to-idle getters all return the standing
				// animation rather than a transition of their own.
				return super.getStanding();
			}
			@Override
			public SpriteOrientations getIdle2(){
				SpriteOrientations idle2 = super.getIdle2();
				idle2.scale(0.35f);
				return idle2;
			}
			@Override
			public SpriteOrientations getIdle2Alt(){
				SpriteOrientations idle2Alt = super.getIdle2Alt();
				idle2Alt.scale(0.4f);
				return idle2Alt;
			}
			@Override
			public SpriteOrientations getIdle2ToIdle1(){
				SpriteOrientations idle2ToIdle1 = super.getIdle2ToIdle1();
				idle2ToIdle1.scale(0.5f);
				return idle2ToIdle1;
			}
			@Override
			public SpriteOrientations getIdle2ToStanding(){
				return super.getStanding();
			}
			@Override
			public SpriteOrientations getInjuredArmed(){
				// The injured getters are routed through this adapter's pointing getters by normal
				// dispatch, not super. A pointing override added here would therefore change the
				// injured animations as well.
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
				// Running gets the same 0.5f as in Enemy03.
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
