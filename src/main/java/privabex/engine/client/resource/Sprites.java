/*
 * Builds the client's Sprite objects from image files fetched through the platform ImageManager.
 * These are single effect and interface sprites, plus eight-direction SpriteOrientations sets for
 * animated characters. Effect sprites are created on first request and kept in static fields,
 * while directional and per-call sprites are built fresh each time. Character poses flow from the
 * anonymous PlayerSprites returned by getPlayerSprites, through loadSpriteOrientations, into
 * createSpriteOrientations. That method reads either one combined sheet per pose, cut into rows by
 * getOrientationOffset, or one image per direction. ImageManager flags and the mobile check decide
 * which images are read and which directions copy or mirror others.
 */
package privabex.engine.client.resource;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteOrientations;
import privabex.engine.client.util.CallbackParam;

/**
 * Holds only static members and no instance state; callers use the class methods directly.
 */
public class Sprites {

	/**
	 * These cached sprites start as null and are filled by their getter on its first call. After
	 * that, every caller gets the same Sprite instance, so changes one caller makes to it are seen
	 * by all others.
	 */
	private static Sprite sparkSprite;
	private static Sprite muzzleFlashPistol;
	private static Sprite muzzleFlashShotgun;
	private static Sprite smokePuffSmall;
	private static Sprite smokePuffMedium;
	private static Sprite smokePuffLarge;
	private static Sprite lockSprite;
	private static Sprite bloodSplatterSmall;
	
	/**
	 * Registers a callback with onReady and hands the caller a new Sprite once the image arrives,
	 * instead of returning one. The result is not cached, so each call registers another callback
	 * and yields a separate Sprite. The numbers 24, 100 and 65 match the n24, w100 and h65 tags in
	 * the file name, in the count, width, height order that createSpriteOrientations also passes.
	 */
	public static void loadBloodPuddle(final CallbackParam<Sprite> onReady) {
		PrivabexEngineCoreLoader.getPlatform().getImageManager().onReady("/gfx/effects/blood_puddle___w100_h65_n24.png", new ImageManager.ImageLoadCallback() {
			@Override
			public void onImageLoaded(PlatformBitmap loadedImage) {
				onReady.perform(new Sprite(loadedImage, 24, 100, 65, 0, 0.25f));
			}
		});
	}
	
	/**
	 * Built from the ready image on first call with six 48 by 48 frames, then returned from the
	 * cache.
	 */
	public static Sprite getBloodSplatterSmall() {
		if (bloodSplatterSmall == null)
			bloodSplatterSmall = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/effects/blood_splatter_small.png"),
					6, 48, 48, 0, 0.5f);
		return bloodSplatterSmall;
	}
	
	/**
	 * Gets a sprite of a bloodsquirt, offset to the row of the given orientation.
	 */
	public static Sprite getBloodSquirtDirectional(Orientation orientation) {
		// A new Sprite is built on every call rather than cached, because setOriginY below changes
		// it per orientation. A shared instance would keep the row of whichever caller came last.
		Sprite bloodsquirtDirectionalSprite = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/effects/bloodsquirt_directional.png"),
				6, 64, 64, 0, 0.75f);
		// Rows sit 64 pixels apart, matching the 64-pixel frames. SOUTHWEST, for example, selects
		// originY 384, six rows down. EAST matches no branch, so its sprite keeps whatever origin
		// the constructor gave it.
		if (orientation.equals(Orientation.NORTH))
			bloodsquirtDirectionalSprite.setOriginY(64);
		if (orientation.equals(Orientation.NORTHEAST))
			bloodsquirtDirectionalSprite.setOriginY(128);
		if (orientation.equals(Orientation.NORTHWEST))
			bloodsquirtDirectionalSprite.setOriginY(192);
		if (orientation.equals(Orientation.SOUTH))
			bloodsquirtDirectionalSprite.setOriginY(256);
		if (orientation.equals(Orientation.SOUTHEAST))
			bloodsquirtDirectionalSprite.setOriginY(320);
		if (orientation.equals(Orientation.SOUTHWEST))
			bloodsquirtDirectionalSprite.setOriginY(384);
		if (orientation.equals(Orientation.WEST))
			bloodsquirtDirectionalSprite.setOriginY(448);
		return bloodsquirtDirectionalSprite;
	}
	
	/**
	 * Uses the single-argument constructor and is cached after the first call like the effect
	 * sprites.
	 */
	public static Sprite getLockSprite() {
		if (lockSprite == null)
			lockSprite = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/lock_64.png"));
		return lockSprite;
	}
	
	// row offset of the orientation in a combined sprite image, as a multiple of offset
	public static int getOrientationOffset(Orientation orientation, int offset,
			boolean combinedWithMirrored) {
		// Without the reduced layout, the sheet has five rows, north first and south last.
		// West-facing directions share the row of their east-facing partner, so SOUTHWEST with
		// offset 100 returns 3 * 100 = 300, the same as SOUTHEAST.
		if (! combinedWithMirrored) {
			if (orientation.equals(Orientation.NORTH))
				return 0 * offset;
			if (orientation.equals(Orientation.NORTHEAST))
				return 1 * offset;
			if (orientation.equals(Orientation.EAST))
				return 2 * offset;
			if (orientation.equals(Orientation.SOUTHEAST))
				return 3 * offset;
			if (orientation.equals(Orientation.SOUTH))
				return 4 * offset;
			if (orientation.equals(Orientation.SOUTHWEST))
				return 3 * offset;
			if( orientation.equals( Orientation.WEST ) )
				return 2 * offset;
			if( orientation.equals( Orientation.NORTHWEST ) )
				return 1 * offset;
			// Reached only by an orientation that matches none of the eight checks. A null
			// orientation fails earlier, at the first equals call, with a NullPointerException.
			throw new RuntimeException("Unrecognized orientation '" + orientation + "'");
		} else {
			// The reduced layout has only three rows: north, then east or west, then south. Any
			// diagonal falls through to the exception below. WEST with offset 100 yields 100, the
			// east row.
			if (orientation.equals(Orientation.NORTH))
				return 0 * offset;
			if (orientation.equals(Orientation.EAST))
				return 1 * offset;
			if (orientation.equals(Orientation.SOUTH))
				return 2 * offset;
			if( orientation.equals( Orientation.WEST ) )
				return 1 * offset;
			throw new RuntimeException("Unrecognized orientation '" + orientation + "'");
		}
	}

	/**
	 * Fixes the row spacing at 100 pixels, the frame height createSpriteOrientations uses for
	 * combined sheets. It then asks ImageManager whether this sheet URL uses the reduced three-row
	 * layout.
	 */
	public static int getCombinedOrientationOffset(Orientation orientation, String combinedSpriteUrl) {
		return getOrientationOffset(orientation, 100, ImageManager.useCombinedSpritesWithReducedOrientations(combinedSpriteUrl));
	}

	/**
	 * Unlike the cached getters, the money and move-target sprites are built new on each call, so
	 * every caller gets its own instance.
	 */
	public static Sprite getMoneySprite() {
		return new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/money.png"));
	}

	public static Sprite getMoveTargetInvalidSprite() {
		return new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/movetarget_invalid.png"));
	}

	/**
	 * Uses the five-argument constructor, with one 60 by 33 frame and no trailing float argument.
	 */
	public static Sprite getMoveTargetValidSprite() {
		return new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/movetarget_valid.png"),
				1, 60, 33, 0 );
	}

	/**
	 * Three 64-pixel frames, cached after the first call.
	 */
	public static Sprite getMuzzleFlashPistol() {
		if (muzzleFlashPistol == null)
			muzzleFlashPistol = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/effects/muzzleflash_pistol.png"),
				3, 64, 64, 0, 1f );
		return muzzleFlashPistol;
	}
	
	/**
	 * Same pattern as the pistol flash, with three larger 128-pixel frames.
	 */
	public static Sprite getMuzzleFlashShotgun() {
		if (muzzleFlashShotgun == null)
			muzzleFlashShotgun = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/effects/muzzleflash_shotgun.png"),
					3, 128, 128, 0, 1f );
			return muzzleFlashShotgun;
	}

	/**
	 * Sixteen 4-pixel frames, cached after first use like the other effects.
	 */
	public static Sprite getSparkSprite() {
		if (sparkSprite == null)
			sparkSprite = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/effects/particle_spark.png"),
					16, 4, 4, 0, 1f );
		return sparkSprite;
	}

	/**
	 * Returns a PlayerSprites whose pose getters each call loadSpriteOrientations anew. Every call
	 * therefore reads the images again and builds a fresh SpriteOrientations, since nothing here
	 * caches the result. spriteName selects the directory for normal poses, and generalFrameRate
	 * is passed through unchanged as the scale argument of loadSpriteOrientations.
	 */
	public static PlayerSprites getPlayerSprites(final String spriteName, final float generalFrameRate) {
		return new PlayerSprites() {

			@Override
			public SpriteOrientations getDeathArmedMachinegun() {
				// The pose string becomes the file name part after the directory name. For
				// example, spriteName hero and pose die1 give hero_die1 in
				// createSpriteOrientations.
				return loadSpriteOrientations(spriteName, "die1armedmachinegun", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getDeathArmedShotgun() {
				return loadSpriteOrientations(spriteName, "die1armedshotgun", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getDeathArmed() {
				return loadSpriteOrientations(spriteName, "die1armed", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getDeath() {
				return loadSpriteOrientations(spriteName, "die1", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getDeathByShotgunArmedMachinegun() {
				return loadSpriteOrientations(spriteName, "die2armedmachinegun", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getDeathByShotgunArmedShotgun() {
				return loadSpriteOrientations(spriteName, "die2armedshotgun", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getDeathByShotgunArmedPointing() {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public SpriteOrientations getDeathByShotgunArmedPointingMachinegun() {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public SpriteOrientations getDeathByShotgunArmedPointingShotgun() {
				throw new UnsupportedOperationException();
			}

			@Override
			public SpriteOrientations getDeathByShotgunArmed() {
				return loadSpriteOrientations(spriteName, "die2armed", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getDeathByShotgun() {
				return loadSpriteOrientations(spriteName, "die2", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getDeathArmedPointingMachinegun() {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public SpriteOrientations getDeathArmedPointingShotgun() {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public SpriteOrientations getDeathArmedPointing() {
				throw new UnsupportedOperationException();
			}

			// Like the machinegun and shotgun trigger getters further down, this returns a fixed
			// 1.
			@Override
			public int getShootTriggerFrame() {
				return 1;
			}

			@Override
			public SpriteOrientations getIdle1() {
				// Every pose here is loaded with spriteWidth -1, so in single-image mode each
				// direction's whole image goes to the one-argument Sprite constructor.
				return loadSpriteOrientations(spriteName, "idle1", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getIdle1Alt() {
				return loadSpriteOrientations(spriteName, "idle1alt", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getIdle1ToIdle2() {
				return loadSpriteOrientations(spriteName, "idle1toidle2", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getIdle1ToStanding() {
				return loadSpriteOrientations(spriteName, "idle1tostanding", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getIdle2() {
				return loadSpriteOrientations(spriteName, "idle2", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getIdle2Alt() {
				return loadSpriteOrientations(spriteName, "idle2alt", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getIdle2ToIdle1() {
				return loadSpriteOrientations(spriteName, "idle2toidle1", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getIdle2ToStanding() {
				return loadSpriteOrientations(spriteName, "idle2tostanding", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getInjured() {
				return loadSpriteOrientations(spriteName, "injured1", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getInjuredArmedMachinegun() {
				return loadSpriteOrientations(spriteName, "injured2machinegun", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getInjuredArmedShotgun() {
				return loadSpriteOrientations(spriteName, "injured2shotgun", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getInjuredArmed() {
				return loadSpriteOrientations(spriteName, "injured2", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getInjuredArmedPointingMachinegun() {
				return loadSpriteOrientations(spriteName, "injured3machinegun", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getInjuredArmedPointingShotgun() {
				return loadSpriteOrientations(spriteName, "injured3shotgun", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getInjuredArmedPointing() {
				return loadSpriteOrientations(spriteName, "injured3", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getDrawAndPointShotgun() {
				return loadSpriteOrientations(spriteName, "drawandpointshotgun", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getDrawAndPointShotgunInVehicle() {
				// In-vehicle poses ignore spriteName and always read from the invehicle directory,
				// so every player built here shares the same vehicle images.
				return loadSpriteOrientations("invehicle", "drawandpointshotgun-invehicle", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getDrawAndPointMachinegun() {
				return loadSpriteOrientations(spriteName, "drawandpointmachinegun", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getDrawAndPointMachinegunInVehicle() {
				return loadSpriteOrientations("invehicle", "drawandpointmachinegun-invehicle", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getDrawAndPoint() {
				return loadSpriteOrientations(spriteName, "drawandpoint", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getDrawAndPointInVehicle() {
				return loadSpriteOrientations("invehicle", "drawandpoint-invehicle", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getRunningArmedMachinegun() {
				return loadSpriteOrientations(spriteName, "runarmedmachinegun", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getRunningArmedShotgun() {
				return loadSpriteOrientations(spriteName, "runarmedshotgun", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getRunningArmed() {
				return loadSpriteOrientations(spriteName, "runarmed", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getRunning() {
				return loadSpriteOrientations(spriteName, "run", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getShootMachinegun() {
				return loadSpriteOrientations(spriteName, "shootmachinegun", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getShootShotgun() {
				return loadSpriteOrientations(spriteName, "shootshotgun", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getShootMachinegunInVehicle() {
				return loadSpriteOrientations("invehicle", "shootmachinegun-invehicle", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getShootShotgunInVehicle() {
				return loadSpriteOrientations("invehicle", "shootshotgun-invehicle", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getShoot() {
				return loadSpriteOrientations(spriteName, "shoot", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getShootInVehicle() {
				return loadSpriteOrientations("invehicle", "shoot-invehicle", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getHolsterMachinegun() {
				return loadSpriteOrientations(spriteName, "holstermachinegun", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getHolsterShotgun() {
				return loadSpriteOrientations(spriteName, "holstershotgun", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getHolsterMachinegunInVehicle() {
				// Holstering in a vehicle has no images of its own. It reuses the machinegun
				// draw-and-point in-vehicle pose and passes the negated generalFrameRate as the
				// scale argument.
				return loadSpriteOrientations("invehicle", "drawandpointmachinegun-invehicle", -1, -generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getHolsterShotgunInVehicle() {
				// Same reuse as above, using the shotgun draw-and-point in-vehicle pose with the
				// negated value.
				return loadSpriteOrientations("invehicle", "drawandpointshotgun-invehicle", -1, -generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getHolsterInVehicle() {
				// Unarmed variant of the same reuse, again with the negated generalFrameRate.
				return loadSpriteOrientations("invehicle", "drawandpoint-invehicle", -1, -generalFrameRate);
			}

			@Override
			public SpriteOrientations getHolster() {
				// The on-foot holster poses, unlike the in-vehicle ones, load their own images
				// with the positive rate.
				return loadSpriteOrientations(spriteName, "holster", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getStandingArmedPointingMachinegun() {
				return loadSpriteOrientations(spriteName, "standarmedpointingmachinegun", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getStandingArmedPointingShotgun() {
				return loadSpriteOrientations(spriteName, "standarmedpointingshotgun", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getStandingArmedPointingMachinegunInVehicle() {
				return loadSpriteOrientations("invehicle", "standarmedpointingmachinegun-invehicle", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getStandingArmedPointingShotgunInVehicle() {
				return loadSpriteOrientations("invehicle", "standarmedpointingshotgun-invehicle", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getStandingArmedPointing() {
				return loadSpriteOrientations(spriteName, "standarmedpointing", -1, generalFrameRate);
			}
			
			@Override
			public SpriteOrientations getStandingArmedPointingInVehicle() {
				return loadSpriteOrientations("invehicle", "standarmedpointing-invehicle", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getStandingToIdle1() {
				return loadSpriteOrientations(spriteName, "standingtoidle1", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getStanding() {
				return loadSpriteOrientations(spriteName, "stand", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getTransaction() {
				return loadSpriteOrientations(spriteName, "transact", -1, generalFrameRate);
			}

			@Override
			public SpriteOrientations getWalking() {
				return loadSpriteOrientations(spriteName, "walk", -1, generalFrameRate);
			}

			@Override
			public Position getBloodPuddleCenter(Orientation orientation) {
				throw new UnsupportedOperationException();
			}

			@Override
			public Position getBloodPuddleCenter2(Orientation orientation) {
				throw new UnsupportedOperationException();
			}

			@Override
			public Position getChamberPositionMachinegun(Orientation orientation) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public Position getChamberPositionPistol(Orientation orientation) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public Position getChamberPositionShotgun(Orientation orientation) {
				throw new UnsupportedOperationException();
			}

			@Override
			public Position getMuzzleMachinegun(Orientation orientation) {
				throw new UnsupportedOperationException();
			}

			@Override
			public Position getMuzzlePistol(Orientation orientation) {
				throw new UnsupportedOperationException();
			}

			@Override
			public Position getMuzzleShotgun(Orientation orientation) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public Position getMuzzle( WeaponType weaponType, Orientation orientation ) {
				// Delegates to PlayerSpritesAdapter, passing this anonymous instance so the helper
				// can query the other getters on it.
				return PlayerSpritesAdapter.getMuzzle( this, weaponType, orientation );
			}

			@Override
			public Position getVehicleWeaponOriginMachinegun(Orientation orientation) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public Position getVehicleWeaponOriginPistol(Orientation orientation) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public Position getVehicleWeaponOriginShotgun(Orientation orientation) {
				throw new UnsupportedOperationException();
			}

			@Override
			public FrameVelocityMappings getRunningVelocityMappings() {
				throw new UnsupportedOperationException();
			}

			@Override
			public FrameVelocityMappings getWalkingVelocityMappings() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int getShootMachinegunTriggerFrame() {
				return 1;
			}

			@Override
			public int getShootShotgunTriggerFrame() {
				return 1;
			}

		};
	}

	/**
	 * Cached like the other effects. The small, medium and large puffs all have 16 frames and
	 * differ only in frame size: 64, 100 and 150 pixels.
	 */
	public static Sprite getSmokePuffMedium() {
		if (smokePuffMedium == null)
			smokePuffMedium = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/effects/smokepuff_64.png"),
					16, 100, 100, 0, 0.75f );
		return smokePuffMedium;
	}

	public static Sprite getSmokePuffLarge() {
		if (smokePuffLarge == null)
			smokePuffLarge = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/effects/smokepuff_128.png"),
					16, 150, 150, 0, 0.75f );
		return smokePuffLarge;
	}

	public static Sprite getSmokePuffSmall() {
		if (smokePuffSmall == null)
			smokePuffSmall = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady("/gfx/effects/smokepuff_32.png"),
					16, 64, 64, 0, 0.75f );
		return smokePuffSmall;
	}

	/**
	 * Shared entry point for pose loading. The given spriteWidth is passed on, while spriteCount
	 * and spriteHeight are fixed at -1 and the velocity profile at null. As a result, the
	 * single-image path always picks one of the two shorter Sprite constructors.
	 */
	public static SpriteOrientations loadSpriteOrientations(final String name, final String pose, final int spriteWidth, final float scale) {
		return createSpriteOrientations(name, pose, -1, spriteWidth, -1, null, scale);
	}

	private static SpriteOrientations createSpriteOrientations(String spritesDir, String pose, int spriteCount,
			int spriteWidth, int spriteHeight, Sprite.SpriteVelocityProfile velocityProfile, float scale) {
		// Combined mode reads one sheet per pose holding every direction as rows of 100 by 100
		// frames. spriteCount, spriteWidth and spriteHeight are not used on this path.
		if (ImageManager.useCombinedSprites) {
			// With sprites dir s, spritesDir hero and pose walk, the URL is
			// /gfx/s/hero/hero_walk.png.
			String combinedSpriteUrl = "/gfx/" + PrivabexEngineCoreLoader.getPlatform().getImageManager().getSpritesDir() + "/" + spritesDir + "/" + spritesDir + "_" + pose + ".png";
			PlatformBitmap combinedImage = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(combinedSpriteUrl);
			// Uses integer division, so a sheet 850 pixels wide gives 8 frames and the leftover 50
			// pixels are ignored.
			int frameCount = combinedImage.getWidth() / 100;
			Sprite spriteN = new Sprite(combinedImage, frameCount, 100, 100, 0, null);
			// North is never given an origin here, because getOrientationOffset puts north at
			// offset 0 in both layouts. It keeps whatever origin the constructor sets.
			spriteN.setOrientation(Orientation.NORTH);
			// with reduced orientations, the sprites ne, se, sw, nw are simulated
			Sprite spriteS, spriteE, spriteW, spriteNE, spriteSE, spriteSW, spriteNW;
			// In the full layout, each direction gets its own Sprite on the shared bitmap, shifted
			// to its row by setOriginY.
			if (! ImageManager.useCombinedSpritesWithReducedOrientations(combinedSpriteUrl)) {
				spriteS = new Sprite(combinedImage, frameCount, 100, 100, 0, null);
				spriteS.setOriginY(Sprites.getCombinedOrientationOffset(Orientation.SOUTH, combinedSpriteUrl));
				spriteS.setOrientation(Orientation.SOUTH);

				spriteE = new Sprite(combinedImage, frameCount, 100, 100, 0, null);
				spriteE.setOriginY(Sprites.getCombinedOrientationOffset(Orientation.EAST, combinedSpriteUrl));
				spriteE.setOrientation(Orientation.EAST);

				spriteW = new Sprite(combinedImage, frameCount, 100, 100, 0, null);
				spriteW.setOriginY(Sprites.getCombinedOrientationOffset(Orientation.WEST, combinedSpriteUrl));
				// West is tagged EAST because its frames come from the east row and are drawn
				// mirrored. NW and SW below do the same with NORTHEAST and SOUTHEAST.
				spriteW.setOrientation(Orientation.EAST);
				spriteW.setMirrored(true);

				spriteNE = new Sprite(combinedImage, frameCount, 100, 100, 0, null);
				spriteNE.setOriginY(Sprites.getCombinedOrientationOffset(Orientation.NORTHEAST, combinedSpriteUrl));
				spriteNE.setOrientation(Orientation.NORTHEAST);

				spriteSE = new Sprite(combinedImage, frameCount, 100, 100, 0, null);
				spriteSE.setOriginY(Sprites.getCombinedOrientationOffset(Orientation.SOUTHEAST, combinedSpriteUrl));
				spriteSE.setOrientation(Orientation.SOUTHEAST);

				spriteNW = new Sprite(combinedImage, frameCount, 100, 100, 0, null);
				spriteNW.setOriginY(Sprites.getCombinedOrientationOffset(Orientation.NORTHWEST, combinedSpriteUrl));
				spriteNW.setOrientation(Orientation.NORTHEAST);
				spriteNW.setMirrored(true);

				spriteSW = new Sprite(combinedImage, frameCount, 100, 100, 0, null);
				spriteSW.setOriginY(Sprites.getCombinedOrientationOffset(Orientation.SOUTHWEST, combinedSpriteUrl));
				spriteSW.setOrientation(Orientation.SOUTHEAST);
				spriteSW.setMirrored(true);
			} else {
				// In the reduced layout, only the north, east and south rows exist, so no diagonal
				// row is ever addressed.
				spriteS = new Sprite(combinedImage, frameCount, 100, 100, 0, null);
				spriteS.setOriginY(Sprites.getCombinedOrientationOffset(Orientation.SOUTH, combinedSpriteUrl));
				spriteS.setOrientation(Orientation.SOUTH);

				spriteE = new Sprite(combinedImage, frameCount, 100, 100, 0, null);
				spriteE.setOriginY(Sprites.getCombinedOrientationOffset(Orientation.EAST, combinedSpriteUrl));
				spriteE.setOrientation(Orientation.EAST);

				spriteW = new Sprite(combinedImage, frameCount, 100, 100, 0, null);
				spriteW.setOriginY(Sprites.getCombinedOrientationOffset(Orientation.WEST, combinedSpriteUrl));
				spriteW.setOrientation(Orientation.EAST);
				spriteW.setMirrored(true);

				// Each diagonal reuses the very same Sprite object as a neighbouring cardinal: NW
				// shows the mirrored west frames, SW the south, SE the east and NE the north. Any
				// change made to one of these objects therefore shows in both directions.
				spriteNW = spriteW;
				spriteSW = spriteS;
				spriteSE = spriteE;
				spriteNE = spriteN;
			}
			SpriteOrientations sprites = new SpriteOrientations(
					spriteN, spriteNE, spriteE, spriteSE, spriteS, spriteSW, spriteW, spriteNW);
			// Scale and velocity profile are applied to the whole set only after all eight slots
			// are filled. Both paths end this way.
			sprites.scale(scale);
			sprites.setVelocityProfiles(velocityProfile);
			return sprites;
		}
		// In single-image mode, each direction has its own file named by this prefix plus the
		// direction, for example hero_walk_north.png.
		String prefix = "/gfx/" + PrivabexEngineCoreLoader.getPlatform().getImageManager().getSpritesDir() + "/" + spritesDir + "/" + spritesDir + "_" + pose + "_";
		// load single sprites
		PlatformBitmap spriteNImage = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(prefix + "north.png");
		// Constructor choice works in three cases. spriteCount -1 with spriteWidth -1 passes the
		// image alone. spriteCount -1 with a width uses the width-only constructor. Any other
		// spriteCount passes count, width and height. The same choice repeats for every direction
		// below.
		Sprite spriteN = spriteCount == -1
				? (spriteWidth == -1 ? new Sprite(spriteNImage, null)
						: new Sprite(spriteNImage, spriteWidth, null))
				: new Sprite(spriteNImage, spriteCount, spriteWidth, spriteHeight, 0, null);

		PlatformBitmap spriteSImage = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(prefix + "south.png");
		Sprite spriteS = spriteCount == -1
				? (spriteWidth == -1 ? new Sprite(spriteSImage, null)
						: new Sprite(spriteSImage, spriteWidth, null))
				: new Sprite(spriteSImage, spriteCount, spriteWidth, spriteHeight, 0, null);

		PlatformBitmap spriteEImage = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(prefix + "east.png");
		Sprite spriteE = spriteCount == -1
				? (spriteWidth == -1 ? new Sprite(spriteEImage, null)
						: new Sprite(spriteEImage, spriteWidth, null))
				: new Sprite(spriteEImage, spriteCount, spriteWidth, spriteHeight, 0, null);

		// With useMirrorSprites set, west reuses the east bitmap and the setMirrored call below
		// flips it. Otherwise west.png is loaded into the same variable and setMirrored(false)
		// leaves it as drawn.
		if (!ImageManager.useMirrorSprites)
			spriteEImage = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(prefix + "west.png");
		Sprite spriteW = spriteCount == -1
				? (spriteWidth == -1 ? new Sprite(spriteEImage, null)
						: new Sprite(spriteEImage, spriteWidth, null))
				: new Sprite(spriteEImage, spriteCount, spriteWidth, spriteHeight, 0, null);
		spriteW.setMirrored(ImageManager.useMirrorSprites);

		// on touch screens, the sprites ne, se, sw, nw are simulated
		Sprite spriteNE, spriteSE, spriteSW, spriteNW;
		// On mobile platforms, the four diagonal files are never loaded and each diagonal reuses a
		// cardinal sprite. Elsewhere all four are read, with NW and SW following the same mirror
		// rule as west.
		if (!PrivabexEngineCoreLoader.isMobile()) {
			PlatformBitmap spriteNEImage = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(prefix + "northeast.png");
			spriteNE = spriteCount == -1
					? (spriteWidth == -1 ? new Sprite(spriteNEImage, null)
							: new Sprite(spriteNEImage, spriteWidth, null))
					: new Sprite(spriteNEImage, spriteCount, spriteWidth, spriteHeight, 0, null);

			// When mirroring is off, spriteNEImage is reused to hold the northwest image.
			if (!ImageManager.useMirrorSprites)
				spriteNEImage = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(prefix + "northwest.png");
			spriteNW = spriteCount == -1
					? (spriteWidth == -1 ? new Sprite(spriteNEImage, null)
							: new Sprite(spriteNEImage, spriteWidth, null))
					: new Sprite(spriteNEImage, spriteCount, spriteWidth, spriteHeight, 0, null);
			spriteNW.setMirrored(ImageManager.useMirrorSprites);

			PlatformBitmap spriteSEImage = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(prefix + "southeast.png");
			spriteSE = spriteCount == -1
					? (spriteWidth == -1 ? new Sprite(spriteSEImage, null)
							: new Sprite(spriteSEImage, spriteWidth, null))
					: new Sprite(spriteSEImage, spriteCount, spriteWidth, spriteHeight, 0, null);

			// Likewise, spriteSEImage holds the southwest image when mirroring is off.
			if (!ImageManager.useMirrorSprites)
				spriteSEImage = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(prefix + "southwest.png");
			spriteSW = spriteCount == -1
					? (spriteWidth == -1 ? new Sprite(spriteSEImage, null)
							: new Sprite(spriteSEImage, spriteWidth, null))
					: new Sprite(spriteSEImage, spriteCount, spriteWidth, spriteHeight, 0, null);
			spriteSW.setMirrored(ImageManager.useMirrorSprites);
		}
		else {
			// These aliases share objects with the cardinal sprites, as in the reduced combined
			// layout.
			spriteNE = spriteN;
			spriteNW = spriteW;
			spriteSE = spriteE;
			spriteSW = spriteS;
		}

		// The eight sprites are passed clockwise from north to northwest, the same order the
		// combined path uses.
		SpriteOrientations sprites = new SpriteOrientations(
				spriteN, spriteNE, spriteE, spriteSE, spriteS, spriteSW, spriteW, spriteNW);
		sprites.scale(scale);
		sprites.setVelocityProfiles(velocityProfile);
		return sprites;
	}

}
