/*
 * Defines an enemy variant of Gangster whose constructors pass their arguments straight to the
 * parent, plus a static factory for its sprite sheet. createSprite loads theme sprites from
 * SpriteFactory and wraps them with a speed scale in an anonymous EngineHolder subclass that
 * adjusts individual animations on each lookup. Some getters take the inherited sprite and then
 * set a velocity profile or apply a speed factor. Others return a different animation in place of
 * their own. The remaining overrides return fixed per-orientation anchor points for head, foot,
 * body, shell, muzzle and scope, some mirrored from the east-facing values as 100 minus x.
 */
package privabex.engine.client.player.enemy;

import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.PlayerGroup;
import privabex.engine.client.resource.EngineHolder;
import privabex.engine.client.resource.SpriteFactory;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.Sprite;

/**
 * Adds no state or behaviour of its own; only construction and the static sprite factory differ
 * from Gangster.
 */
public class EnemyGangster extends Gangster {

    /**
     * Built as Gangster.typeName followed by "05". It is public, static and not final, so any code
     * can reassign it for every instance.
     */
    public static String spriteSuffix = Gangster.typeName + "05";

    public EnemyGangster(Enemy enemy, PlayerGroup group, MapInstanceAbstract mapInstance) {
        // Builds the gangster from an existing Enemy record, its group and the map instance, with
        // no extra setup here.
        super(enemy, group, mapInstance);
    }

    public EnemyGangster(DealerSpot spot, Route route, WeaponType weaponType, int frameRate,
                         String musicDir, MapInstanceAbstract MapInstance) {
        // Builds the gangster from a spawn spot, route, weapon, frame rate and music directory.
        // MapInstance is forwarded as the map instance argument.
        super(spot, route, weaponType, frameRate, musicDir, MapInstance);
    }

    /**
     * @Description Creates a {@link SpriteSheet} for the given theme with adjusted animations and offsets
     * @param theme The theme of the {@link SpriteSheet}
     * @param initialScale the scale passed to the sprite factory
     * @param speedScale the scale passed to the sprite decorator
     * @return the {@link SpriteSheet} produced by this method
     */
    public static SpriteSheet createSprite(String theme, float initialScale, float speedScale) {
        // Each call returns a new anonymous sheet. The theme sprites are created at initialScale,
        // and speedScale goes to the EngineHolder constructor, not to SpriteFactory. Every
        // override below either calls super for the stock animation or redirects to another getter
        // of this sheet.
        return new EngineHolder(SpriteFactory.createThemeSprites(theme, initialScale), speedScale) {

            @Override
            public DirectionalSprites getDie1ArmedShotgunSprite() {

                DirectionalSprites spriteRenderer = super.getDie1ArmedShotgunSprite();
                // The sheath, empty, die1armed and die1 sprites use this same profile. Changing it
                // here leaves the others as they are.
                spriteRenderer.setVelocity(new Sprite.SpriteVelocityProfile(50f, 0f, 90, 100, true));
               
                return spriteRenderer;
            }

            @Override
            public DirectionalSprites getSheathSprite() {

                DirectionalSprites spriteRenderer = super.getSheathSprite();
                // Same velocity profile as the die1armedshotgun override, so a sheath plays like
                // the first death variants.
                spriteRenderer.setVelocity(new Sprite.SpriteVelocityProfile(50f, 0f, 90, 100, true));
                return spriteRenderer;
            }

            @Override
            public DirectionalSprites getIdle1AltSprite() {

                DirectionalSprites spriteRenderer = super.getIdle1AltSprite();
                // Applies a 0.5 speed factor on top of whatever speedScale the holder already
                // applies; the same 0.5 is used for the other idle transitions, run and holster
                // getters.
                spriteRenderer.scaleSpeed(0.5f);
                return spriteRenderer;
            }

            @Override
            public DirectionalSprites getIdle2ToIdle1Sprite() {
                DirectionalSprites spriteRenderer = super.getIdle2ToIdle1Sprite();
                // Uses the same 0.5 factor as idle1-to-idle2, so both directions of the idle
                // transition play at matching speed.
                spriteRenderer.scaleSpeed(0.5f);
                return spriteRenderer;
            }

            @Override
            public DirectionalSprites getInjured2MachinegunSprite() {
                // Calls this sheet's getInjured3MachinegunSprite, not super's, so injured2machinegun gets whatever this
                // decorator returns for injured3machinegun.
                return getInjured3MachinegunSprite();
            }

            @Override
            public DirectionalSprites getIdle1ToStandingSprite() {
                // Uses super's stand sprite unchanged. The idle2-to-standing and standing-to-idle1 sprites share
                // it.
                return super.getStandSprite();
            }

			@Override
			public Position getHeadOffset(Orientation direction) {
				// Coordinates appear to sit on a 0 to 100 scale, since the mirrored directions use
				// 100 minus x.
				Position position;
				if (Orientation.EAST.equals(direction)) {
	                position = new Position(79, 47);
	            } else if (Orientation.NORTH.equals(direction)) {
	                // Only the east, north, northeast, south and southeast head values are stored;
	                // the three west-facing ones are derived from them.
	                position = new Position(55, 20);
	            } else if (Orientation.NORTHEAST.equals(direction)) {
	                position = new Position(74, 28);
	            } else if (Orientation.NORTHWEST.equals(direction)) {
	                // west-facing offsets mirror the east-facing ones horizontally
	                position = new Position(100 - getHeadOffset(Orientation.NORTHEAST).getRoundedX(),
	                        getHeadOffset(Orientation.NORTHEAST).getRoundedY());
	            } else if (Orientation.SOUTH.equals(direction)) {
	                position = new Position(44, 69);
	            } else if (Orientation.SOUTHEAST.equals(direction)) {
	                position = new Position(67, 65);
	            } else if (Orientation.SOUTHWEST.equals(direction)) {
	                // Southwest mirrors southeast: x becomes 100 - 67 = 33 and y stays 65. The
	                // recursive call always hits a literal branch, so recursion is one level deep.
	                position = new Position(100 - getHeadOffset(Orientation.SOUTHEAST).getRoundedX(),
	                        getHeadOffset(Orientation.SOUTHEAST).getRoundedY());
	            } else if (Orientation.WEST.equals(direction)) {
	                // West mirrors east: 100 - 79 = 21, giving (21, 47). Changing the east value
	                // moves both.
	                position = new Position(100 - getHeadOffset(Orientation.EAST).getRoundedX(),
	                        getHeadOffset(Orientation.EAST).getRoundedY());
	            } else {
	                // Any value matching none of the eight constants ends here, including null, so
	                // the message shows 'null' in that case.
	                throw new IllegalStateException(new StringBuilder().append("Unknown orientation \'").append(direction).append("\'").toString());
	            }
				return position;
			}

			@Override
			public Position getFootOffset(Orientation direction) {
				Position position;
				// Unlike the head offsets, all eight foot values are literal, so editing an
				// east-facing value does not move its west-facing counterpart.
				if (Orientation.EAST.equals(direction)) {
	                position = new Position(76, 47);
	            } else if (Orientation.NORTH.equals(direction)) {
	                position = new Position(55, 21);
	            } else if (Orientation.NORTHEAST.equals(direction)) {
	                position = new Position(72, 30);
	            } else if (Orientation.NORTHWEST.equals(direction)) {
	                // Written out, not mirrored: mirroring northeast would give 100 - 72 = 28, not
	                // 36.
	                position = new Position(36, 24);
	            } else if (Orientation.SOUTH.equals(direction)) {
	                position = new Position(43, 66);
	            } else if (Orientation.SOUTHEAST.equals(direction)) {
	                position = new Position(64, 62);
	            } else if (Orientation.SOUTHWEST.equals(direction)) {
	                position = new Position(27, 54);
	            } else if (Orientation.WEST.equals(direction)) {
	                // Equals the mirror of east (100 - 76 = 24) but is stored as its own literal.
	                position = new Position(24, 37);
	            } else {
	                throw new IllegalStateException(new StringBuilder().append("Unknown orientation \'").append(direction).append("\'").toString());
	            }
				return position;
			}

            @Override
            public DirectionalSprites getRunArmedSprite() {
                DirectionalSprites spriteRenderer = super.getRunArmedSprite();
                // Same 0.5 factor as the unarmed run sprite and the shotgun run sprite.
                spriteRenderer.scaleSpeed(0.5f);
                return spriteRenderer;
            }

			@Override
			public Position getBodyOffset(Orientation direction) {
				Position position;
				// Body uses the same mirroring scheme as the head: five literal directions and
				// three derived ones.
				if (Orientation.EAST.equals(direction)) {
					position = new Position(52, 47);
	            } else if (Orientation.NORTH.equals(direction)) {
	            	position = new Position(56, 43);
	            } else if (Orientation.NORTHEAST.equals(direction)) {
	            	position = new Position(55, 45);
	            } else if (Orientation.NORTHWEST.equals(direction)) {
	              	// Northwest body becomes (100 - 55, 45) = (45, 45).
	              	position = new Position(100 - getBodyOffset(Orientation.NORTHEAST).getRoundedX(),
		                    getBodyOffset(Orientation.NORTHEAST).getRoundedY());
	            } else if (Orientation.SOUTH.equals(direction)) {
	                position = new Position(43, 43);
	            } else if (Orientation.SOUTHEAST.equals(direction)) {
	            	position = new Position(45, 47);
	            } else if (Orientation.SOUTHWEST.equals(direction)) {
	            	// Southwest body becomes (100 - 45, 47) = (55, 47).
	            	position = new Position(100 - getBodyOffset(Orientation.SOUTHEAST).getRoundedX(),
		                    getBodyOffset(Orientation.SOUTHEAST).getRoundedY());
	            } else if (Orientation.WEST.equals(direction)) {
	            	// West body becomes (100 - 52, 47) = (48, 47).
	            	position = new Position(100 - getBodyOffset(Orientation.EAST).getRoundedX(),
		                    getBodyOffset(Orientation.EAST).getRoundedY());
	            } else {
	                throw new IllegalStateException(new StringBuilder().append("Unknown orientation \'").append(direction).append("\'").toString());
	            }
				return position;
			}

            @Override
            public DirectionalSprites getDie2Sprite() {

                DirectionalSprites spriteRenderer = super.getDie2Sprite();
                // The die2armedshotgun and die2armed sprites use the same profile and the same 0.8 speed factor.
                spriteRenderer.setVelocity(new Sprite.SpriteVelocityProfile(-45f, 0f, 20, 70, true));
                // The 0.8 factor differs from the 0.5 used for idle and run sprites, so the second
                // death animation keeps more of its speed.
                spriteRenderer.scaleSpeed(0.8f);
               
                return spriteRenderer;
            }

            @Override
            public DirectionalSprites getHolsterSprite() {
                DirectionalSprites spriteRenderer = super.getHolsterSprite();
                // Same factor as the shotgun holster override, so both holster animations match.
                spriteRenderer.scaleSpeed(0.5f);
                return spriteRenderer;
            }

            @Override
            public DirectionalSprites getEmptySprite() {

                DirectionalSprites spriteRenderer = super.getEmptySprite();

                // Reuses the die1 velocity profile; keep it in step with the sheath and die1
                // overrides if one changes.
                spriteRenderer.setVelocity(new Sprite.SpriteVelocityProfile(50f, 0f, 90, 100, true));
                return spriteRenderer;
            }

            @Override
            public DirectionalSprites getInjured2ShotgunSprite() {
                // Injured2shotgun reuses this sheet's injured3shotgun sprite instead of super's injured2shotgun animation.
                return getInjured3ShotgunSprite();
            }

            @Override
            public DirectionalSprites getDie2ArmedShotgunSprite() {

                DirectionalSprites spriteRenderer = super.getDie2ArmedShotgunSprite();
                // Same profile and 0.8 factor as die2 and die2armed; the three are meant to be
                // changed together.
                spriteRenderer.setVelocity(new Sprite.SpriteVelocityProfile(-45f, 0f, 20, 70, true));
                spriteRenderer.scaleSpeed(0.8f);
              
                return spriteRenderer;
            }

            @Override
            public DirectionalSprites getRunSprite() {
                DirectionalSprites spriteRenderer = super.getRunSprite();
                // Every run variant overridden here (run, run armed, run armed shotgun) gets the
                // same 0.5 factor.
                spriteRenderer.scaleSpeed(0.5f);
                return spriteRenderer;
            }

			@Override
			public Position getShellOffset(Orientation direction) {
				Position position;
				// Shell offsets are all literal per direction; none are derived from another
				// direction.
				if (Orientation.EAST.equals(direction)) {
					position = new Position(68, 52);
	            } else if (Orientation.NORTH.equals(direction)) {
	            	position = new Position(57, 30);
	            } else if (Orientation.NORTHEAST.equals(direction)) {
	            	position = new Position(68, 39);
	            } else if (Orientation.NORTHWEST.equals(direction)) {
	              	// Not the mirror of northeast (100 - 68 = 32); 42 is stored directly.
	              	position = new Position(42, 31);
	            } else if (Orientation.SOUTH.equals(direction)) {
	                position = new Position(42, 62);
	            } else if (Orientation.SOUTHEAST.equals(direction)) {
	            	position = new Position(57, 63);
	            } else if (Orientation.SOUTHWEST.equals(direction)) {
	            	position = new Position(31, 53);
	            } else if (Orientation.WEST.equals(direction)) {
	            	// Also not mirrored from east (100 - 68 = 32), so east and west shell points
	            	// are set independently.
	            	position = new Position(31, 39);
	            } else {
	                throw new IllegalStateException(new StringBuilder().append("Unknown orientation \'").append(direction).append("\'").toString());
	            }
				return position;
			}

            @Override
            public DirectionalSprites getIdle2ToStandingSprite() {
                // Calls super directly, so an override of getStandSprite added to this sheet would
                // not reach this transition.
                return super.getStandSprite();
            }

            @Override
            public DirectionalSprites getIdle1Sprite() {
                // idle2 is not overridden in this sheet, so idle1 gets the inherited idle2 sprite
                // and the idle1 animation itself is never returned here.
                return getIdle2Sprite();
            }

            @Override
            public DirectionalSprites getIdle1ToIdle2Sprite() {
                DirectionalSprites spriteRenderer = super.getIdle1ToIdle2Sprite();
                // Matches the 0.5 factor used for idle2-to-idle1 so the idle cycle keeps one speed
                // both ways.
                spriteRenderer.scaleSpeed(0.5f);
                return spriteRenderer;
            }

			@Override
			public Position getMuzzleOffset(Orientation direction) {
				Position position;
				// Muzzle uses the mirrored scheme like head and body: west-facing values are
				// computed, not stored.
				if (Orientation.EAST.equals(direction)) {
					position = new Position(65, 47);
	            } else if (Orientation.NORTH.equals(direction)) {
	            	position = new Position(55, 28);
	            } else if (Orientation.NORTHEAST.equals(direction)) {
	            	position = new Position(65, 37);
	            } else if (Orientation.NORTHWEST.equals(direction)) {
	              	// Northwest muzzle becomes (100 - 65, 37) = (35, 37).
	              	position = new Position(100 - getMuzzleOffset(Orientation.NORTHEAST).getRoundedX(),
		                    getMuzzleOffset(Orientation.NORTHEAST).getRoundedY());
	            } else if (Orientation.SOUTH.equals(direction)) {
	                position = new Position(43, 54);
	            } else if (Orientation.SOUTHEAST.equals(direction)) {
	            	position = new Position(56, 56);
	            } else if (Orientation.SOUTHWEST.equals(direction)) {
	            	// Southwest muzzle becomes (100 - 56, 56) = (44, 56).
	            	position = new Position(100 - getMuzzleOffset(Orientation.SOUTHEAST).getRoundedX(),
		                    getMuzzleOffset(Orientation.SOUTHEAST).getRoundedY());
	            } else if (Orientation.WEST.equals(direction)) {
	            	// West muzzle becomes (100 - 65, 47) = (35, 47); its y equals the east y
	            	// because mirroring flips only x.
	            	position = new Position(100 - getMuzzleOffset(Orientation.EAST).getRoundedX(),
		                    getMuzzleOffset(Orientation.EAST).getRoundedY());
	            } else {
	                throw new IllegalStateException(new StringBuilder().append("Unknown orientation \'").append(direction).append("\'").toString());
	            }
				return position;
			}

            @Override
            public DirectionalSprites getDie1ArmedSprite() {

                DirectionalSprites spriteRenderer = super.getDie1ArmedSprite();
                // Same profile as die1 and die1armedshotgun, so all first-death variants move
                // alike.
                spriteRenderer.setVelocity(new Sprite.SpriteVelocityProfile(50f, 0f, 90, 100, true));
                return spriteRenderer;
            }

			@Override
			public Position getScopeOffset(Orientation direction) {
				Position position;
				// Scope offsets are all literal, like foot and shell, so each direction must be
				// edited on its own.
				if (Orientation.EAST.equals(direction)) {
					position = new Position(88, 47);
	            } else if (Orientation.NORTH.equals(direction)) {
	            	position = new Position(54, 12);
	            } else if (Orientation.NORTHEAST.equals(direction)) {
	            	position = new Position(79, 24);
	            } else if (Orientation.NORTHWEST.equals(direction)) {
	              	// Differs from the mirror of northeast (100 - 79 = 21).
	              	position = new Position(27, 18);
	            } else if (Orientation.SOUTH.equals(direction)) {
	                position = new Position(44, 79);
	            } else if (Orientation.SOUTHEAST.equals(direction)) {
	            	position = new Position(74, 71);
	            } else if (Orientation.SOUTHWEST.equals(direction)) {
	            	position = new Position(18, 64);
	            } else if (Orientation.WEST.equals(direction)) {
	            	// Matches the east mirror (100 - 88 = 12) only because both literals were
	            	// chosen that way; changing east will not update it.
	            	position = new Position(12, 38);
	            } else {
	                throw new IllegalStateException(new StringBuilder().append("Unknown orientation \'").append(direction).append("\'").toString());
	            }
				return position;
			}

            @Override
            public DirectionalSprites getRunArmedShotgunSprite() {
              
            	DirectionalSprites spriteRenderer = super.getRunArmedShotgunSprite();
                // Shotgun run uses the same 0.5 factor as the plain armed run.
                spriteRenderer.scaleSpeed(0.5f);
                return spriteRenderer;
            }

            @Override
            public DirectionalSprites getDie2ArmedSprite() {
             
            	DirectionalSprites spriteRenderer = super.getDie2ArmedSprite();

                // Set before the 0.8 factor, in the same order as the other die2 overrides.
                spriteRenderer.setVelocity(new Sprite.SpriteVelocityProfile(-45f, 0f, 20, 70, true));
                spriteRenderer.scaleSpeed(0.8f);
                return spriteRenderer;
            }

            @Override
            public DirectionalSprites getInjured2Sprite() {
                // Uses this sheet's getInjured3Sprite, so the injured2 matches whatever this decorator
                // returns for injured3.
                return getInjured3Sprite();
            }

            @Override
            public DirectionalSprites getStandingToIdle1Sprite() {
                // Standing-to-idle1 shows the stand sprite too, so leaving standing and entering
                // it use the same frames.
                return super.getStandSprite();
            }

            @Override
            public DirectionalSprites getDie1Sprite() {
             
            	DirectionalSprites spriteRenderer = super.getDie1Sprite();

                // Same profile as the empty, sheath and die1armed overrides.
                spriteRenderer.setVelocity(new Sprite.SpriteVelocityProfile(50f, 0f, 90, 100, true));
                return spriteRenderer;
            }

            @Override
            public DirectionalSprites getHolsterShotgunSprite() {
                // Shotgun holster uses the same 0.5 factor as the plain holster sprite.
                DirectionalSprites spriteRenderer = super.getHolsterShotgunSprite();
                spriteRenderer.scaleSpeed(0.5f);
                return spriteRenderer;
            }
        };
    }



}
