/*
 * Simulates a spent cartridge thrown from a player's weapon. A Box2D body moves it across the
 * ground while a chain of Transition objects fakes its height above the ground. Once it has landed
 * and slowed down, it is frozen into a map deformation. The constructor picks random launch values
 * for the weapon type, starts the height transitions and applies the launch impulse; animate steps
 * whichever transition is current and does the freeze. A static sprite sheet holds 36 pre-rotated
 * frames per weapon, is shared by every cartridge and is filled once by a queued task; draw picks
 * a frame from the body angle.
 */
package privabex.engine.client.sprite;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.resource.WeaponSprites;
import privabex.engine.client.sprite.damage.AbstractDeformation;
import privabex.engine.client.sprite.damage.Deformation;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.Transition;
import privabex.engine.client.worker.Box2DWorker;

public class Cartridge implements Drawable.DrawableAnimatedAndRemovable, Drawable.DrawableWithBox2DBody {
	private static PlatformBitmap pistolImage, shotgunImage;
	/**
	 * 60x120 sheet laid out as a 6x6 grid of 10x10 cells: rows 0-59 hold pistol frames and rows
	 * 60-119 hold shotgun frames.
	 */
	private static ICanvas spriteSheet;
	/**
	 * loadingSprites stays set while the drawing task is queued, so other cartridges do not queue
	 * it again; spritesLoaded lets draw use the sheet.
	 */
	private static boolean loadingSprites, spritesLoaded;

	private boolean finished;
	private RectangleMutable footprint = new RectangleMutable();
	private WeaponType weaponType;
	private int positionX, positionY, elevation;
	/**
	 * Current height animation; each completion callback replaces it, so the rise, the fall and
	 * the small bounce run in that order.
	 */
	private Transition transition;
	private Box2DSpriteBody body;

	public Cartridge(final AbstractPlayer shooter) {
		loadSprites();

		// Drop the cartridge from the weapon chamber
		weaponType = shooter.getWeapon();
		Orientation orientation = shooter.getOrientation();
		Position chamberPos = WeaponSprites.getChamberPosition(weaponType, shooter.getSprites(), orientation);
		// Starting height: the shooter's footprint centre Y minus the muzzle Y of the east-facing
		// weapon sprite.
		final int yGround = shooter.getFootprint().getY() + shooter.getFootprint().getHeight() / 2
			- WeaponSprites.getMuzzlePosition(shooter.getWeapon(), shooter.getSprites(), Orientation.EAST).getY();
		// Centres the 10x10 footprint on the chamber point; getFootprint already works here
		// because a null transition counts as height 0.
		positionX = shooter.getX() + chamberPos.getX() - getFootprint().getWidth() / 2;
		positionY = shooter.getY() + chamberPos.getY() - getFootprint().getHeight() / 2;
		elevation = shooter.getElevation();

		// Shotgun cartridges fly lower and settle faster than pistol ones
		final int bodyAngle;
		final int impulseAngle;
		final double impulseSpeed;
		final int bounceHeightRandom;
		final int bounceDuration;
		final float bodyDamping;
		if (weaponType.equals(WeaponType.SHOTGUN)) {
			// The body is turned two orientation steps from the shooter's; the launch direction
			// varies by up to 15 degrees either way, truncated to whole degrees.
			bodyAngle = orientation.next().next().getAngleDegrees();
			impulseAngle = (int)(Math.random() * 30 - 15) + bodyAngle;
			impulseSpeed = Math.random() * 2 + 4;
			// Bounce height scales with speed: random parts of 0.5 give speed 5 and height
			// (int)(20 * 5/6) = 16.
			bounceHeightRandom = (int)((Math.random() * 10 + 15) * (impulseSpeed / 6.0));
			bounceDuration = 12;
			bodyDamping = 4;
		} else {
			bodyAngle = orientation.next().next().getAngleDegrees();
			impulseAngle = (int)(Math.random() * 20 - 10) + bodyAngle;
			impulseSpeed = Math.random() * 2 + 4;
			// With random parts of 0.5, pistol shells reach (int)(42.5 * 5/6) = 35.
			bounceHeightRandom = (int)((Math.random() * 25 + 30) * (impulseSpeed / 6.0));
			bounceDuration = 20;
			bodyDamping = 2;
		}

		// The rise uses ease-out; its callback starts the ease-in fall to 0, and the fall's
		// callback plays the sound and starts the small bounce.
		transition = new Transition(yGround, yGround + bounceHeightRandom, bounceDuration, 0, Easing.QUAD_OUT);
		final int bounceHeight = bounceHeightRandom, transition2Duration = bounceDuration;
		transition.setOnComplete(new VoidCallback() {
			@Override
			public void perform() {
				transition = new Transition(yGround + bounceHeight, 0, transition2Duration, 0, Easing.QUAD_IN);
				transition.setOnComplete(new VoidCallback() {
					private boolean isHardSurface(int x, int y) {
						return !PrivabexEngineCore.getInstance().getMap().getDamagableAreaIndex().getDamagableAreasHardGround(x, y).isEmpty();
					}

					@Override
					public void perform() {
						// Plays the landing sound only when no shot sound has played for 500 ms,
						// the shooter has stopped shooting and the footprint centre lies in a
						// hard-ground damageable area.
						if (PrivabexEngineCoreLoader.getPlatform().currentTimeMillis() - AbstractPlayer.getLastPlayedShotSoundTimestamp() > 500 && !shooter.isShooting() && isHardSurface(
							getX() + getFootprint().getX() + getFootprint().getWidth() / 2,
							getY() + getFootprint().getY() + getFootprint().getHeight() / 2)) {
							if (weaponType.equals(WeaponType.SHOTGUN))
								PrivabexEngineCoreLoader.getPlatform().getSoundManager().playSound("sound/fx/cartridge-shotgun.mp3");
							else
								PrivabexEngineCoreLoader.getPlatform().getSoundManager().playSound("sound/fx/cartridge-pistol.mp3");
						}

						// Small bounce after hitting the ground
						transition = new Transition(0, bounceHeight / 5, transition2Duration / 2, 1, Easing.QUAD_OUT);
					}
				});
			}
		});

		body = new Box2DSpriteBody(this) {
			private Body _body;

			@Override
			public Body getBox2dBody() {
				// Configures the body only on the first request, so filter, friction, damping and
				// starting angle are set once.
				if (_body == null) {
					_body = super.getBox2dBody();
					// Box2D lets two fixtures collide only when each one's category bits match the
					// other's mask bits.
					_body.getFixtureList().getFilterData().categoryBits = 32;
					_body.getFixtureList().getFilterData().maskBits = 21;
					_body.getFixtureList().setFriction(0.25f);
					_body.setLinearDamping(bodyDamping);
					_body.setAngularDamping(1);
					_body.setTransform(_body.getPosition(), (float)Math.toRadians(bodyAngle));
				}
				return _body;
			}

			@Override
			boolean shouldBeActive(boolean isVisible) {
				// Stays active even when not visible, so off-screen cartridges keep simulating.
				return true;
			}
		};

		// Takes the same lock that release holds while destroying the body.
		synchronized (Box2DWorker.LOCK) {
			Position relvel = GeometryUtil.getPositionAtAngle(new Position(0, 0), impulseAngle, impulseSpeed);
			Vec2 impulse = new Vec2(relvel.getXPrecise(), relvel.getYPrecise());
			// Impulse = mass x velocity, so the launch speed of 4 to 6 does not depend on the
			// body's mass.
			impulse = impulse.mul(body.getBox2dBody().getMass());
			body.getBox2dBody().applyLinearImpulse(impulse, body.getBox2dBody().getWorldCenter());

			// Give some spin to the cartridge
			body.getBox2dBody().applyAngularImpulse((float)(0.2f - Math.random() * 0.4f) * body.getBox2dBody().getMass());
		}
	}

	private static void loadSprites() {
		if (spritesLoaded || loadingSprites)
			return;

		loadingSprites = true;
		pistolImage = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/cartridge-pistol.png");
		shotgunImage = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/cartridge-shotgun.png");
		spriteSheet = PrivabexEngineCoreLoader.getPlatform().createCanvas(60, 120, true, false);
		PrivabexEngineCoreLoader.getInstance().enqueueTask(new VoidCallback() {
			@Override
			public void perform() {
				// Draw rotated images in 10 degree steps
				// Pistol
				for (int i = 0; i < 36; i++) {
					int angle = i * 10;
					// Frame i sits at angle i*10, with sx = angle % 60 and sy = angle / 60 * 10; i
					// = 7 (70 degrees) lands at (10, 10).
					int sx = angle % spriteSheet.getWidth();
					int sy = (angle / spriteSheet.getWidth()) * 10;
					spriteSheet.save();
					spriteSheet.translate(sx + 5, sy + 5);
					spriteSheet.rotate(Math.PI * angle / 180);
					// Draw height works out to h * (1 - 0.12 * factor): factor 0 keeps the full
					// height and factor 1 gives 0.88h.
					double alphaWithScale = Math.min(GeometryUtil.angleDifference(angle, 0), GeometryUtil.angleDifference(angle, 180)) / 90;
					int drawHeight = (int)Math.round(pistolImage.getHeight() * alphaWithScale * 0.88f
						+ (pistolImage.getHeight() - pistolImage.getHeight() * alphaWithScale));
					spriteSheet.drawImage(pistolImage, 0 - pistolImage.getWidth() / 2, 0 - drawHeight / 2, pistolImage.getWidth(), drawHeight);
					spriteSheet.restore();
				}

				// Shotgun
				for (int i = 0; i < 36; i++) {
					int angle = i * 10;
					int sx = angle % spriteSheet.getWidth();
					int sy = (angle / spriteSheet.getWidth()) * 10 + 60;
					spriteSheet.save();
					spriteSheet.translate(sx + 5, sy + 5);
					spriteSheet.rotate(angle * Math.PI / 180);
					double alphaWithScale = Math.min(GeometryUtil.angleDifference(angle, 0), GeometryUtil.angleDifference(angle, 180)) / 90;
					int drawHeight = (int)Math.round(shotgunImage.getHeight() * alphaWithScale * 0.88f
						+ (shotgunImage.getHeight() - shotgunImage.getHeight() * alphaWithScale));
					spriteSheet.drawImage(shotgunImage, 0 - shotgunImage.getWidth() / 2, 0 - drawHeight / 2, shotgunImage.getWidth(), drawHeight);
					spriteSheet.restore();
				}

				spritesLoaded = true;
				loadingSprites = false;
			}
		});
	}

	@Override
	public void animate() {
		transition.step();

		// The freeze happens once, when the height is back at 0 and the body's speed is under 0.2.
		if (!finished && transition.getValue() == 0 && getBody().getSpeed() < 0.2) {
			// Cartridge hit the ground, freeze it there
			MapInstanceAbstract.DeformationGraphic deformationGraphic = new MapInstanceAbstract.DeformationGraphic(new MapInstanceAbstract.DeformationGraphicDrawCallback() {
				@Override
				public void draw(ICanvas sprite, int x, int y, Rectangle bounds) {
					Cartridge.this.draw(sprite, x, y, bounds, -1, -1);
				}

				@Override
				public int getHeight() {
					return Cartridge.this.getHeight();
				}

				@Override
				public int getWidth() {
					return Cartridge.this.getWidth();
				}
			});
			AbstractDeformation deformation = new Deformation(deformationGraphic, positionX, positionY, elevation);
			// The frozen copy expires 30 seconds after landing.
			deformation.setExpiryTimestampMS(PrivabexEngineCoreLoader.getPlatform().currentTimeMillis() + 30000);
			PrivabexEngineCore.getInstance().addDeformation(deformation);
			finished = true;
		}
	}

	@Override
	public void draw(ICanvas g, int x, int y, Rectangle bounds, int reflectionAboveY, int reflectionAlpha) {
		if (!spritesLoaded)
			return;

		int bodyAngleDegrees = (int)Math.toDegrees(getBody().getBox2dBody().getAngle());

		// Index of the 10 degree step in the sprite sheet
		int angle = Math.min(35, (int)Math.round(((bodyAngleDegrees - 90.0) % 360.0 + 360.0) % 360.0 / 10.0));
		int sx = (angle % 6) * getFootprint().getWidth();
		int sy = (angle / 6) * getFootprint().getHeight();
		if (weaponType.equals(WeaponType.SHOTGUN))
			sy += 60;

		ICanvasUtil.drawClipped(spriteSheet, g, x, y, sx, sy, getFootprint().getWidth(), getFootprint().getHeight(),
			bounds, 100, 1);
	}

	@Override
	public DrawableAnimatedType getAnimatedDrawableType() {
		return DrawableAnimatedType.CARTRIDGE;
	}

	@Override
	public Rectangle getFootprint() {
		// Y follows the current height minus 5, so the 10x10 box rises and falls with the bounce.
		footprint.set(0, (int)(transition == null ? 0 : transition.getValue() - 5), 10, 10);
		return footprint;
	}

	@Override
	public void getCurrentFrameSignature(StringBuilder sb) {
	}

	@Override
	public int getHeight() {
		return (int)(transition.getValue() + getFootprint().getHeight());
	}

	@Override
	public int getWidth() {
		return getFootprint().getWidth();
	}

	@Override
	public int getX() {
		return positionX;
	}

	@Override
	public int getY() {
		return positionY;
	}

	@Override
	public int getYWithElevation() {
		return getY() - elevation;
	}

	public Box2DSpriteBody getBody() {
		return body;
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public void release() {
		synchronized (Box2DWorker.LOCK) {
			PrivabexEngineCore.getInstance().getBox2D().destroyBody(body.getBox2dBody());
		}
	}

	@Override
	public void setX(int x) {
		this.positionX = x;
	}

	@Override
	public void setY(int y) {
		this.positionY = y;
	}

	@Override
	public boolean swap() {
		return !spritesLoaded;
	}
}
