/*
 * Builds the Sprite and DirectionalSprites objects the client draws, fetching every image through
 * the platform image manager reached via PrivabexEngineCoreLoader. Single sprites come in two
 * kinds: get methods that fill a private static field on the first call and return that same
 * object afterwards, and create methods that build a new Sprite on each call. Eight-direction
 * animation sets come from createSpriteSetInternal. It works either from one combined image, whose
 * rows orientationOffset chooses, or from one image per direction, with west-side directions drawn
 * as flipped east-side pictures and diagonals reusing cardinal sprites when the flags call for it.
 * createThemeSprites wraps that builder in a SpriteSheet whose getters build a fresh set on each
 * call.
 */
package privabex.engine.client.resource;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.util.CallbackParam;

/**
 * Declares only static members. The cached fields are shared by every caller, so a Sprite returned
 * by a get method is shared state: changing its origin, orientation or mirroring changes it for
 * everyone who holds it.
 */
public class SpriteFactory {

    // orientations: 0 = north, 1 = northeast, 2 = east, 3 = southeast, 4 = south

    private static Sprite particleSpark = null;
    /**
     * These caches, together with particleSpark above, start null. Each is filled by its get
     * method on the first call, and that same object is returned on every later call. Being
     * private, they are set only by those getters and are never cleared in this class.
     */
    private static Sprite muzzleFlashPistol = null;
    private static Sprite muzzleFlashShotgun = null;
    private static Sprite smokePuff32 = null;
    private static Sprite smokePuff64 = null;
    private static Sprite smokePuff128 = null;
    private static Sprite lock = null;
    private static Sprite bloodSplatterSmall = null;

    /**
     * Hands the finished Sprite to callback instead of returning it, so the sprite need not exist
     * when this method returns. The result is not cached in any field, so each call asks the image
     * manager again and builds a new Sprite.
     */
    public static void loadSpriteAsync(final CallbackParam<Sprite> callback) {
        PrivabexEngineCoreLoader.getPlatform().getImageManager().loadImage(new String(new char[]{'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'e', 'f', 'f', 'e', 'c', 't', 's', '/', 'b', 'l', 'o', 'o', 'd', '_', 'p', 'u', 'd', 'd', 'l', 'e', '_', '_', '_', 'w', '1', '0', '0', '_', 'h', '6', '5', '_', 'n', '2', '4', '.', 'p', 'n', 'g'}), new ImageManager.ImageLoadCallback() {
            @Override
            public void onImageLoaded(PlatformBitmap img) {
                // Runs when loadImage reports the bitmap. A new Sprite is made each time this
                // fires, with the same fixed numeric arguments whatever the bitmap's actual
                // dimensions.
                callback.perform(new Sprite(img, 24, 100, 65, 0, .25f));
            }
        });
    }

    /**
     * Lazily builds and caches the small splatter sprite. Unlike loadSpriteAsync, it takes the
     * bitmap from getReady and uses it at once, so the Sprite is built within this call rather
     * than in a callback.
     */
    public static Sprite getBloodSplatterSmall() {
        if (bloodSplatterSmall == null) {
            bloodSplatterSmall = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(new String(new char[]{'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'e', 'f', 'f', 'e', 'c', 't', 's', '/', 'b', 'l', 'o', 'o', 'd', '_', 's', 'p', 'l', 'a', 't', 't', 'e', 'r', '_', 's', 'm', 'a', 'l', 'l', '.', 'p', 'n', 'g'})), 6, 48, 48, 0, .5f);
        }
        return bloodSplatterSmall;
    }

    /**
     * Returns a new, uncached Sprite over one image and picks the 64-pixel row for dir by setting
     * its origin Y. A null dir throws NullPointerException at the first equals call.
     */
    public static Sprite createOrientedSprite(Orientation dir) {
        Sprite ret;

        ret = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(new String(new char[]{'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'e', 'f', 'f', 'e', 'c', 't', 's', '/', 'b', 'l', 'o', 'o', 'd', 's', 'q', 'u', 'i', 'r', 't', '_', 'd', 'i', 'r', 'e', 'c', 't', 'i', 'o', 'n', 'a', 'l', '.', 'p', 'n', 'g'})), 6, 64, 64, 0, .75f);

        // The origin is a row index times 64. For example, NORTH uses row 1 (Y 64), SOUTH row 4 (Y
        // 256) and WEST row 7 (Y 448). The row order here is NORTH, NORTHEAST, NORTHWEST, SOUTH,
        // SOUTHEAST, SOUTHWEST, WEST, which is not the order orientationOffset uses, so the two
        // mappings cannot stand in for each other.
        if (dir.equals(Orientation.NORTH)) {
            ret.setOriginY(64 * 1);
        }

        if (dir.equals(Orientation.NORTHEAST)) {
            ret.setOriginY(64 * 2);
        }

        if (dir.equals(Orientation.NORTHWEST)) {
            ret.setOriginY(64 * 3);
        }

        if (dir.equals(Orientation.SOUTH)) {
            ret.setOriginY(64 * 4);
        }

        if (dir.equals(Orientation.SOUTHEAST)) {
            ret.setOriginY(64 * 5);
        }

        if (dir.equals(Orientation.SOUTHWEST)) {
            ret.setOriginY(64 * 6);
        }

        // EAST has no branch in this method, so an EAST request returns the sprite with whatever
        // origin its constructor gave it; the same holds for any other value none of these ifs
        // tests.
        if (dir.equals(Orientation.WEST)) {
            ret.setOriginY(64 * 7);
        }

        return (ret);

    }


    /**
     * Cached like the other get methods, but built with the single-argument Sprite constructor, so
     * none of the extra numeric arguments that the effect sprites pass are given here.
     */
    public static Sprite getLock() {
        if (lock == null) {
            lock = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(new String(new char[]{'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'l', 'o', 'c', 'k', '_', '6', '4', '.', 'p', 'n', 'g'})));
        }
        return (lock);
    }

    /**
     * Turns an orientation into a pixel offset by multiplying a row index by spriteSize. The flag
     * selects between two row layouts: false gives five rows, where the west-side directions reuse
     * the rows of their east-side counterparts, and true gives three rows with no diagonals. An
     * orientation that a layout has no row for throws RuntimeException naming dir. A null dir
     * throws NullPointerException at the first equals instead.
     */
    public static int orientationOffset(Orientation dir, int spriteSize, boolean mirrored) {

        if (!mirrored) {

            // With spriteSize 100 this layout gives NORTH 0, EAST 200 and SOUTH 400.
            if (dir.equals(Orientation.NORTH)) {
                return (spriteSize * 0);
            }

            if (dir.equals(Orientation.NORTHEAST)) {
                return (spriteSize * 1);
            }

            if (dir.equals(Orientation.EAST)) {
                return (spriteSize * 2);
            }

            if (dir.equals(Orientation.SOUTHEAST)) {
                return (spriteSize * 3);
            }

            if (dir.equals(Orientation.SOUTH)) {
                return (spriteSize * 4);
            }

            // The west side has no rows of its own. SOUTHWEST returns SOUTHEAST's row, so with
            // spriteSize 100 it gives 300; WEST matches EAST at 200 and NORTHWEST matches
            // NORTHEAST at 100. createSpriteSetInternal pairs these shared rows with
            // setMirrored(true).
            if (dir.equals(Orientation.SOUTHWEST)) {
                return (spriteSize * 3);
            }

            if (dir.equals(Orientation.WEST)) {
                return (spriteSize * 2);
            }

            if (dir.equals(Orientation.NORTHWEST)) {
                return (spriteSize * 1);
            }

            // Reached only when dir matches none of the eight constants tested above. The message
            // is the fixed text followed by dir in quotes.
            throw new RuntimeException(new String(new char[]{'U', 'n', 'r', 'e', 'c', 'o', 'g', 'n', 'i', 'z', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ', '\''}) + dir + new String(new char[]{'\''}));
        } else {
            // Three-row layout with cardinal directions only: NORTH row 0, EAST and WEST both row
            // 1, SOUTH row 2. With spriteSize 100, SOUTH gives 200. Diagonals fall through to the
            // exception below, so a caller using this layout must map diagonals to cardinals
            // first, as the reduced branch of createSpriteSetInternal does by reusing its cardinal
            // sprites.
            if (dir.equals(Orientation.NORTH)) {
                return (spriteSize * 0);
            }

            if (dir.equals(Orientation.EAST)) {
                return (spriteSize * 1);
            }

            if (dir.equals(Orientation.SOUTH)) {
                return (spriteSize * 2);
            }

            if (dir.equals(Orientation.WEST)) {
                return (spriteSize * 1);
            }

            throw new RuntimeException(new String(new char[]{'U', 'n', 'r', 'e', 'c', 'o', 'g', 'n', 'i', 'z', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ', '\''}) + dir + new String(new char[]{'\''}));
        }

    }

    /**
     * Fixes the row height at 100 pixels and chooses the layout by asking ImageManager whether img
     * is a reduced-orientation combined sheet. For example, SOUTH gives 4 * 100 = 400 on a full
     * sheet and 2 * 100 = 200 on a reduced one. img is only passed to that check here and is not
     * loaded.
     */
    public static int orientationOffsetForImage(Orientation dir, String img) {
        return (orientationOffset(dir, 100, ImageManager.useCombinedSpritesWithReducedOrientations(img)));
    }

    /**
     * Not cached: every call builds a new Sprite over the bitmap getReady returns, so changing one
     * caller's Sprite settings does not touch another caller's Sprite.
     */
    public static Sprite createMoney() {
        return (new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(new String(new char[]{'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'm', 'o', 'n', 'e', 'y', '.', 'p', 'n', 'g'}))));
    }

    /**
     * A new Sprite on each call, built with the single-argument constructor like createMoney.
     */
    public static Sprite createMoveTargetInvalid() {
        return (new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(new String(new char[]{'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'm', 'o', 'v', 'e', 't', 'a', 'r', 'g', 'e', 't', '_', 'i', 'n', 'v', 'a', 'l', 'i', 'd', '.', 'p', 'n', 'g'}))));
    }

    /**
     * A new Sprite on each call. Unlike the invalid-target marker, it passes explicit numeric
     * arguments, and unlike the cached effect sprites it passes no trailing float.
     */
    public static Sprite createMoveTargetValid() {
        return (new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(new String(new char[]{'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'm', 'o', 'v', 'e', 't', 'a', 'r', 'g', 'e', 't', '_', 'v', 'a', 'l', 'i', 'd', '.', 'p', 'n', 'g'})), 1, 60, 33, 0));
    }

    /**
     * Cached on first call. The pistol and shotgun flashes pass the same first and last arguments
     * and differ only in the third and fourth, 64 against 128.
     */
    public static Sprite getMuzzleFlashPistol() {
        if (muzzleFlashPistol == null) {
            muzzleFlashPistol = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(new String(new char[]{'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'e', 'f', 'f', 'e', 'c', 't', 's', '/', 'm', 'u', 'z', 'z', 'l', 'e', 'f', 'l', 'a', 's', 'h', '_', 'p', 'i', 's', 't', 'o', 'l', '.', 'p', 'n', 'g'})), 3, 64, 64, 0, 1f);
        }
        return (muzzleFlashPistol);
    }

    /**
     * Cached on first call and shared by every caller, like getMuzzleFlashPistol.
     */
    public static Sprite getMuzzleFlashShotgun() {
        if (muzzleFlashShotgun == null) {
            muzzleFlashShotgun = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(new String(new char[]{'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'e', 'f', 'f', 'e', 'c', 't', 's', '/', 'm', 'u', 'z', 'z', 'l', 'e', 'f', 'l', 'a', 's', 'h', '_', 's', 'h', 'o', 't', 'g', 'u', 'n', '.', 'p', 'n', 'g'})), 3, 128, 128, 0, 1f);
        }
        return (muzzleFlashShotgun);
    }

    /**
     * Cached on first call, so every caller gets the same Sprite object.
     */
    public static Sprite getParticleSpark() {
        if (particleSpark == null) {
            particleSpark = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(new String(new char[]{'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'e', 'f', 'f', 'e', 'c', 't', 's', '/', 'p', 'a', 'r', 't', 'i', 'c', 'l', 'e', '_', 's', 'p', 'a', 'r', 'k', '.', 'p', 'n', 'g'})), 16, 4, 4, 0, 1f);
        }
        return (particleSpark);
    }

    /**
     * Returns a SpriteSheet for a character theme whose pictures live under the sheet folder name.
     * No set is built here. Each animation getter calls createSpriteSet when invoked, so images
     * are fetched at that call, and every call builds a new DirectionalSprites. speedScale is
     * captured once and passed to every set.
     */
    public static SpriteSheet createThemeSprites(final String name, final float speedScale) {
        // The anonymous sheet keeps no state beyond the captured name and speedScale, and its
        // column, row and frame-count getters return the fixed value 1.
        return (new SpriteSheet() {
            @Override
            public int getColumns() {
                return (1);
            }

            @Override
            public DirectionalSprites getInjured1Sprite() {
                // Every plain animation getter has this shape: sheet folder name, a fixed base
                // name, -1 for the frame argument and the captured speedScale. With combined
                // sprites off and name soldier, this one fetches /gfx/<sprites
                // folder>/soldier/soldier_injured1_north.png, then the south, east and other
                // direction files.
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'i', 'n', 'j', 'u', 'r', 'e', 'd', '1'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getDie1ArmedMachinegunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'d', 'i', 'e', '1', 'a', 'r', 'm', 'e', 'd', 'm', 'a', 'c', 'h', 'i', 'n', 'e', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getInjured3Sprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'i', 'n', 'j', 'u', 'r', 'e', 'd', '3'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getStandSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'s', 't', 'a', 'n', 'd'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getDie1ArmedShotgunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'d', 'i', 'e', '1', 'a', 'r', 'm', 'e', 'd', 's', 'h', 'o', 't', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getDie1ArmedSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'d', 'i', 'e', '1', 'a', 'r', 'm', 'e', 'd'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getHolsterSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'h', 'o', 'l', 's', 't', 'e', 'r'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getStandArmedPointingSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'s', 't', 'a', 'n', 'd', 'a', 'r', 'm', 'e', 'd', 'p', 'o', 'i', 'n', 't', 'i', 'n', 'g'}), -1, speedScale));
            }

            @Override
            public Position getAttackOffset(Orientation dir) {
                // This and the other Position getters, except getWeaponOffset, throw
                // UnsupportedOperationException. So do the index and offset tables and the climb,
                // empty, damaged, victory, overlay and sheath sets. Code holding a theme sheet
                // must not ask it for these.
                throw new UnsupportedOperationException();
            }

            @Override
            public DirectionalSprites getRunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'r', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getWalkSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'w', 'a', 'l', 'k'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getIdle1Sprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'i', 'd', 'l', 'e', '1'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getDrawAndPointMachinegunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'d', 'r', 'a', 'w', 'a', 'n', 'd', 'p', 'o', 'i', 'n', 't', 'm', 'a', 'c', 'h', 'i', 'n', 'e', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getIdle2ToStandingSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'i', 'd', 'l', 'e', '2', 't', 'o', 's', 't', 'a', 'n', 'd', 'i', 'n', 'g'}), -1, speedScale));
            }

            @Override
            public Position getHeadOffset(Orientation dir) {
                throw new UnsupportedOperationException();
            }

            @Override
            public DirectionalSprites getHolsterInVehicleSprite() {
                // This reuses the draw-and-point in-vehicle sheet with speedScale negated; that is
                // its only difference from getDrawAndPointInVehicleSprite. The machine gun and shotgun
                // holster-in-vehicle getters pair the same way with their draw getters.
                return (SpriteFactory.createSpriteSet(new String(new char[]{'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), new String(new char[]{'d', 'r', 'a', 'w', 'a', 'n', 'd', 'p', 'o', 'i', 'n', 't', '-', 'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), -1, -speedScale));
            }

            @Override
            public Position getMachinegunOffset(Orientation dir) {
                throw new UnsupportedOperationException();
            }

            @Override
            public DirectionalSprites getDrawAndPointShotgunInVehicleSprite() {
                // The in-vehicle getters ignore name and use one fixed sheet folder, so every
                // theme returns the same in-vehicle pictures, and only speedScale differs between
                // themes.
                return (SpriteFactory.createSpriteSet(new String(new char[]{'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), new String(new char[]{'d', 'r', 'a', 'w', 'a', 'n', 'd', 'p', 'o', 'i', 'n', 't', 's', 'h', 'o', 't', 'g', 'u', 'n', '-', 'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getIdle2AltSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'i', 'd', 'l', 'e', '2', 'a', 'l', 't'}), -1, speedScale));
            }

            @Override
            public Position getFootOffset(Orientation dir) {
                throw new UnsupportedOperationException();
            }

            @Override
            public DirectionalSprites getShootShotgunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'s', 'h', 'o', 'o', 't', 's', 'h', 'o', 't', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getDie2Sprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'d', 'i', 'e', '2'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getClimbSprite() {
                throw new UnsupportedOperationException();
            }

            @Override
            public DirectionalSprites getRunArmedSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'r', 'u', 'n', 'a', 'r', 'm', 'e', 'd'}), -1, speedScale));
            }

            @Override
            public Position getBodyOffset(Orientation dir) {
                throw new UnsupportedOperationException();
            }

            // The shoot set is the shoot animation. A theme without that sheet has no shoot set.
            @Override
            public DirectionalSprites getShootSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'s', 'h', 'o', 'o', 't'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getEmptySprite() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getRows() {
                return (1);
            }

            @Override
            public DirectionalSprites getDamagedSprite() {
                throw new UnsupportedOperationException();
            }

            @Override
            public DirectionalSprites getDrawAndPointShotgunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'d', 'r', 'a', 'w', 'a', 'n', 'd', 'p', 'o', 'i', 'n', 't', 's', 'h', 'o', 't', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getVictorySprite() {
                throw new UnsupportedOperationException();
            }

            @Override
            public DirectionalSprites getShootMachinegunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'s', 'h', 'o', 'o', 't', 'm', 'a', 'c', 'h', 'i', 'n', 'e', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getStandArmedPointingMachinegunInVehicleSprite() {
                return (SpriteFactory.createSpriteSet(new String(new char[]{'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), new String(new char[]{'s', 't', 'a', 'n', 'd', 'a', 'r', 'm', 'e', 'd', 'p', 'o', 'i', 'n', 't', 'i', 'n', 'g', 'm', 'a', 'c', 'h', 'i', 'n', 'e', 'g', 'u', 'n', '-', 'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getTransactSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'t', 'r', 'a', 'n', 's', 'a', 'c', 't'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getInjured2MachinegunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'i', 'n', 'j', 'u', 'r', 'e', 'd', '2', 'm', 'a', 'c', 'h', 'i', 'n', 'e', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getStandArmedPointingInVehicleSprite() {
                return (SpriteFactory.createSpriteSet(new String(new char[]{'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), new String(new char[]{'s', 't', 'a', 'n', 'd', 'a', 'r', 'm', 'e', 'd', 'p', 'o', 'i', 'n', 't', 'i', 'n', 'g', '-', 'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getOverlaySprite() {
                throw new UnsupportedOperationException();
            }

            @Override
            public DirectionalSprites getHolsterMachinegunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'h', 'o', 'l', 's', 't', 'e', 'r', 'm', 'a', 'c', 'h', 'i', 'n', 'e', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getDie2ArmedSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'d', 'i', 'e', '2', 'a', 'r', 'm', 'e', 'd'}), -1, speedScale));
            }

            @Override
            public SpriteSheet.IntArrayBox getIndexTable() {
                throw new UnsupportedOperationException();
            }

            @Override
            public DirectionalSprites getRunArmedShotgunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'r', 'u', 'n', 'a', 'r', 'm', 'e', 'd', 's', 'h', 'o', 't', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getRunArmedMachinegunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'r', 'u', 'n', 'a', 'r', 'm', 'e', 'd', 'm', 'a', 'c', 'h', 'i', 'n', 'e', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getShootMachinegunInVehicleSprite() {
                return (SpriteFactory.createSpriteSet(new String(new char[]{'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), new String(new char[]{'s', 'h', 'o', 'o', 't', 'm', 'a', 'c', 'h', 'i', 'n', 'e', 'g', 'u', 'n', '-', 'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getHolsterMachinegunInVehicleSprite() {
                return (SpriteFactory.createSpriteSet(new String(new char[]{'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), new String(new char[]{'d', 'r', 'a', 'w', 'a', 'n', 'd', 'p', 'o', 'i', 'n', 't', 'm', 'a', 'c', 'h', 'i', 'n', 'e', 'g', 'u', 'n', '-', 'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), -1, -speedScale));
            }

            @Override
            public Position getShellOffset(Orientation dir) {
                throw new UnsupportedOperationException();
            }

            @Override
            public DirectionalSprites getHolsterShotgunInVehicleSprite() {
                return (SpriteFactory.createSpriteSet(new String(new char[]{'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), new String(new char[]{'d', 'r', 'a', 'w', 'a', 'n', 'd', 'p', 'o', 'i', 'n', 't', 's', 'h', 'o', 't', 'g', 'u', 'n', '-', 'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), -1, -speedScale));
            }

            @Override
            public Position getSmokeOffset(Orientation dir) {
                throw new UnsupportedOperationException();
            }

            @Override
            public DirectionalSprites getIdle1ToStandingSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'i', 'd', 'l', 'e', '1', 't', 'o', 's', 't', 'a', 'n', 'd', 'i', 'n', 'g'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getInjured2Sprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'i', 'n', 'j', 'u', 'r', 'e', 'd', '2'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getIdle1AltSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'i', 'd', 'l', 'e', '1', 'a', 'l', 't'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getInjured3MachinegunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'i', 'n', 'j', 'u', 'r', 'e', 'd', '3', 'm', 'a', 'c', 'h', 'i', 'n', 'e', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getInjured3ShotgunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'i', 'n', 'j', 'u', 'r', 'e', 'd', '3', 's', 'h', 'o', 't', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getShootInVehicleSprite() {
                return (SpriteFactory.createSpriteSet(new String(new char[]{'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), new String(new char[]{'s', 'h', 'o', 'o', 't', '-', 'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), -1, speedScale));
            }

            @Override
            public Position getMuzzleOffset(Orientation dir) {
                throw new UnsupportedOperationException();
            }

            @Override
            public DirectionalSprites getStandArmedPointingShotgunInVehicleSprite() {
                return (SpriteFactory.createSpriteSet(new String(new char[]{'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), new String(new char[]{'s', 't', 'a', 'n', 'd', 'a', 'r', 'm', 'e', 'd', 'p', 'o', 'i', 'n', 't', 'i', 'n', 'g', 's', 'h', 'o', 't', 'g', 'u', 'n', '-', 'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getStandArmedPointingMachinegunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'s', 't', 'a', 'n', 'd', 'a', 'r', 'm', 'e', 'd', 'p', 'o', 'i', 'n', 't', 'i', 'n', 'g', 'm', 'a', 'c', 'h', 'i', 'n', 'e', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public int getFrameCount() {
                return (1);
            }

            @Override
            public DirectionalSprites getDie1Sprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'d', 'i', 'e', '1'}), -1, speedScale));
            }

            @Override
            public Position getWeaponOffset(WeaponType weapon, Orientation dir) {
                // The only Position getter on this sheet that does not throw. It passes this
                // sheet, weapon and dir to EngineHolder.weaponOffsetFor and returns the result
                // unchanged.
                return (EngineHolder.weaponOffsetFor(this, weapon, dir));
            }

            @Override
            public DirectionalSprites getDrawAndPointMachinegunInVehicleSprite() {
                return (SpriteFactory.createSpriteSet(new String(new char[]{'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), new String(new char[]{'d', 'r', 'a', 'w', 'a', 'n', 'd', 'p', 'o', 'i', 'n', 't', 'm', 'a', 'c', 'h', 'i', 'n', 'e', 'g', 'u', 'n', '-', 'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getShootShotgunInVehicleSprite() {
                return (SpriteFactory.createSpriteSet(new String(new char[]{'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), new String(new char[]{'s', 'h', 'o', 'o', 't', 's', 'h', 'o', 't', 'g', 'u', 'n', '-', 'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), -1, speedScale));
            }

            @Override
            public Position getScopeOffset(Orientation dir) {
                throw new UnsupportedOperationException();
            }

            @Override
            public DirectionalSprites getHolsterShotgunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'h', 'o', 'l', 's', 't', 'e', 'r', 's', 'h', 'o', 't', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getIdle1ToIdle2Sprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'i', 'd', 'l', 'e', '1', 't', 'o', 'i', 'd', 'l', 'e', '2'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getDie2ArmedShotgunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'d', 'i', 'e', '2', 'a', 'r', 'm', 'e', 'd', 's', 'h', 'o', 't', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getIdle2Sprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'i', 'd', 'l', 'e', '2'}), -1, speedScale));
            }

            @Override
            public Position getPelletOffset(Orientation dir) {
                throw new UnsupportedOperationException();
            }

            @Override
            public DirectionalSprites getInjured2ShotgunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'i', 'n', 'j', 'u', 'r', 'e', 'd', '2', 's', 'h', 'o', 't', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getStandingToIdle1Sprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'s', 't', 'a', 'n', 'd', 'i', 'n', 'g', 't', 'o', 'i', 'd', 'l', 'e', '1'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getStandArmedPointingShotgunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'s', 't', 'a', 'n', 'd', 'a', 'r', 'm', 'e', 'd', 'p', 'o', 'i', 'n', 't', 'i', 'n', 'g', 's', 'h', 'o', 't', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getSheathSprite() {
                throw new UnsupportedOperationException();
            }

            @Override
            public Position getSeatOffset(Orientation dir) {
                throw new UnsupportedOperationException();
            }

            @Override
            public DirectionalSprites getDrawAndPointInVehicleSprite() {
                return (SpriteFactory.createSpriteSet(new String(new char[]{'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), new String(new char[]{'d', 'r', 'a', 'w', 'a', 'n', 'd', 'p', 'o', 'i', 'n', 't', '-', 'i', 'n', 'v', 'e', 'h', 'i', 'c', 'l', 'e'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getIdle2ToIdle1Sprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'i', 'd', 'l', 'e', '2', 't', 'o', 'i', 'd', 'l', 'e', '1'}), -1, speedScale));
            }

            @Override
            public SpriteSheet.IntArrayBox getOffsetTable() {
                throw new UnsupportedOperationException();
            }

            @Override
            public DirectionalSprites getDie2ArmedMachinegunSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'d', 'i', 'e', '2', 'a', 'r', 'm', 'e', 'd', 'm', 'a', 'c', 'h', 'i', 'n', 'e', 'g', 'u', 'n'}), -1, speedScale));
            }

            @Override
            public DirectionalSprites getDrawAndPointSprite() {
                return (SpriteFactory.createSpriteSet(name, new String(new char[]{'d', 'r', 'a', 'w', 'a', 'n', 'd', 'p', 'o', 'i', 'n', 't'}), -1, speedScale));
            }

        });
    }

    /**
     * Cached on first call. The three smoke puffs are separate caches, each with its own image and
     * numeric arguments, so asking for one does not fetch the others' images.
     */
    public static Sprite getSmokePuff64() {
        if (smokePuff64 == null) {
            smokePuff64 = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(new String(new char[]{'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'e', 'f', 'f', 'e', 'c', 't', 's', '/', 's', 'm', 'o', 'k', 'e', 'p', 'u', 'f', 'f', '_', '6', '4', '.', 'p', 'n', 'g'})), 16, 100, 100, 0, .75f);
        }
        return (smokePuff64);
    }

    /**
     * Cached on first call and shared by every caller, like the other smoke puffs.
     */
    public static Sprite getSmokePuff128() {
        if (smokePuff128 == null) {
            smokePuff128 = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(new String(new char[]{'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'e', 'f', 'f', 'e', 'c', 't', 's', '/', 's', 'm', 'o', 'k', 'e', 'p', 'u', 'f', 'f', '_', '1', '2', '8', '.', 'p', 'n', 'g'})), 16, 150, 150, 0, .75f);
        }
        return (smokePuff128);
    }

    /**
     * Cached on first call and shared by every caller, like the other smoke puffs.
     */
    public static Sprite getSmokePuff32() {
        if (smokePuff32 == null) {
            smokePuff32 = new Sprite(PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(new String(new char[]{'/', 'g', 'f', 'x', '/', 'g', 'f', 'x', '_', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '/', 'u', 'n', 'p', 'a', 'c', 'k', 'e', 'd', '-', 'u', 'i', '/', 'e', 'f', 'f', 'e', 'c', 't', 's', '/', 's', 'm', 'o', 'k', 'e', 'p', 'u', 'f', 'f', '_', '3', '2', '.', 'p', 'n', 'g'})), 16, 64, 64, 0, .75f);
        }
        return (smokePuff32);
    }

    /**
     * Public entry point for building an eight-direction set. It fixes animIndex, the digit count
     * and velocity at -1, -1 and null, and forwards speedFromIndex as the frame argument of
     * createSpriteSetInternal. Every call in this class passes -1 there, which in the
     * per-direction layout makes each sprite take its image's height as its second constructor
     * argument.
     */
    public static DirectionalSprites createSpriteSet(String sheetDir, String baseName, final int speedFromIndex, float speedScale) {

        return (createSpriteSetInternal(sheetDir, baseName, -1, speedFromIndex, -1, null, speedScale));

    }

    /**
     * Builds one Sprite per compass direction and packs them in the order north, northeast, east,
     * southeast, south, southwest, west, northwest. Which images are fetched, which sprites are
     * flipped and which directions share one Sprite object depend on useCombinedSprites,
     * useMirrorSprites, the reduced-orientation check and isMobile(). All of these are read during
     * this call, so a change to them affects only sets built afterwards.
     */
    private static DirectionalSprites createSpriteSetInternal(String sheetDir, String baseName, final int animIndex, final int framesPerDirection, final int actuallyDigits, Sprite.SpriteVelocityProfile velocity, float speedScale) {

        Sprite north;
        Sprite northeast;
        Sprite east;
        Sprite southeast;
        Sprite south;
        Sprite southwest;
        Sprite west;
        Sprite northwest;

        DirectionalSprites dirSprites;
        String folder;
        PlatformBitmap img;

        if (ImageManager.useCombinedSprites) {
            // a single image holds all orientations, each at its own vertical offset
            folder = new String(new char[]{'/', 'g', 'f', 'x', '/'}) + PrivabexEngineCoreLoader.getPlatform().getImageManager().getSpritesDir() + new String(new char[]{'/'}) + sheetDir + new String(new char[]{'/'}) + sheetDir + new String(new char[]{'_'}) + baseName + new String(new char[]{'.', 'p', 'n', 'g'});
            // The combined path is /gfx/, the platform's sprite folder, sheetDir twice and
            // baseName. For example, soldier and walk give /gfx/<sprites
            // folder>/soldier/soldier_walk.png. The same full string is later passed to the
            // reduced-orientation check.
            img = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(folder);
            // Integer division by the fixed 100-pixel cell width: a 1000-pixel-wide image gives
            // 10, a 950-pixel one gives 9, and one narrower than 100 pixels gives 0. Every sprite
            // cut from this image uses this value.
            int framesPerDirection2 = img.getWidth() / 100;

            // North gets no setOriginY call; orientationOffset gives NORTH offset 0 in both
            // layouts.
            north = new Sprite(img, framesPerDirection2, 100, 100, 0, null);

            north.setOrientation(Orientation.NORTH);

            // A full sheet gets eight separate Sprite objects over the same bitmap, each moved to
            // its row. A reduced sheet, in the else branch, gets four and reuses them for the
            // diagonals.
            if (!ImageManager.useCombinedSpritesWithReducedOrientations(folder)) {
                south = new Sprite(img, framesPerDirection2, 100, 100, 0, null);
                // On a full sheet, SOUTH sits at 400, EAST at 200 and NORTHEAST at 100, each a
                // multiple of the 100-pixel row.
                south.setOriginY(orientationOffsetForImage(Orientation.SOUTH, folder));
                south.setOrientation(Orientation.SOUTH);

                east = new Sprite(img, framesPerDirection2, 100, 100, 0, null);
                east.setOriginY(orientationOffsetForImage(Orientation.EAST, folder));
                east.setOrientation(Orientation.EAST);

                west = new Sprite(img, framesPerDirection2, 100, 100, 0, null);
                west.setOriginY(orientationOffsetForImage(Orientation.WEST, folder));
                // WEST's offset is EAST's row (200), so west reads the east picture; it is tagged
                // EAST and flipped with setMirrored(true). Northwest and southwest below follow
                // the same rule with the northeast and southeast rows.
                west.setOrientation(Orientation.EAST);
                west.setMirrored(true);

                northeast = new Sprite(img, framesPerDirection2, 100, 100, 0, null);
                northeast.setOriginY(orientationOffsetForImage(Orientation.NORTHEAST, folder));
                northeast.setOrientation(Orientation.NORTHEAST);

                southeast = new Sprite(img, framesPerDirection2, 100, 100, 0, null);
                southeast.setOriginY(orientationOffsetForImage(Orientation.SOUTHEAST, folder));
                southeast.setOrientation(Orientation.SOUTHEAST);

                northwest = new Sprite(img, framesPerDirection2, 100, 100, 0, null);
                northwest.setOriginY(orientationOffsetForImage(Orientation.NORTHWEST, folder));
                northwest.setOrientation(Orientation.NORTHEAST);
                northwest.setMirrored(true);

                southwest = new Sprite(img, framesPerDirection2, 100, 100, 0, null);
                southwest.setOriginY(orientationOffsetForImage(Orientation.SOUTHWEST, folder));
                southwest.setOrientation(Orientation.SOUTHEAST);
                southwest.setMirrored(true);

            } else {
                // Reduced sheet: only south, east and west get new Sprites besides north. Under
                // the three-row layout, south's offset is 200 and east's and west's are both 100.
                south = new Sprite(img, framesPerDirection2, 100, 100, 0, null);
                south.setOriginY(orientationOffsetForImage(Orientation.SOUTH, folder));
                south.setOrientation(Orientation.SOUTH);

                east = new Sprite(img, framesPerDirection2, 100, 100, 0, null);
                east.setOriginY(orientationOffsetForImage(Orientation.EAST, folder));
                east.setOrientation(Orientation.EAST);

                west = new Sprite(img, framesPerDirection2, 100, 100, 0, null);
                west.setOriginY(orientationOffsetForImage(Orientation.WEST, folder));
                west.setOrientation(Orientation.EAST);
                west.setMirrored(true);

                // Each diagonal variable holds the same Sprite object as a cardinal (northeast is
                // north, and so on). The diagonals therefore draw the cardinal pictures, and a
                // setter called on one of these objects would affect both directions.
                northeast = north;
                southwest = south;
                southeast = east;
                northwest = west;

            }

            dirSprites = new DirectionalSprites(north, northeast, east, southeast, south, southwest, west, northwest);
        } else {
            // Per-direction path prefix ending in an underscore, to which each direction appends
            // its own file name. For example, soldier and walk give .../soldier/soldier_walk_,
            // followed by north.png, south.png and so on.
            folder = new String(new char[]{'/', 'g', 'f', 'x', '/'}) + PrivabexEngineCoreLoader.getPlatform().getImageManager().getSpritesDir() + new String(new char[]{'/'}) + sheetDir + new String(new char[]{'/'}) + sheetDir + new String(new char[]{'_'}) + baseName + new String(new char[]{'_'});
            img = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(folder + new String(new char[]{'n', 'o', 'r', 't', 'h', '.', 'p', 'n', 'g'}));

            // animIndex is -1 for every call that comes through createSpriteSet, so the first form
            // is used. The six-argument form is reached only with another animIndex.
            if (animIndex == -1) {
                // With framesPerDirection -1, the sprite gets the image's own height as its second
                // argument, so a 100-pixel-high picture passes 100; otherwise the given count is
                // passed.
                north = framesPerDirection == -1 ? new Sprite(img, img.getHeight(), null) : new Sprite(img, framesPerDirection, null);
            } else {
                north = new Sprite(img, animIndex, framesPerDirection, actuallyDigits, 0, null);
            }

            img = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(folder + new String(new char[]{'s', 'o', 'u', 't', 'h', '.', 'p', 'n', 'g'}));

            if (animIndex == -1) {
                south = framesPerDirection == -1 ? new Sprite(img, img.getHeight(), null) : new Sprite(img, framesPerDirection, null);
            } else {
                south = new Sprite(img, animIndex, framesPerDirection, actuallyDigits, 0, null);
            }

            img = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(folder + new String(new char[]{'e', 'a', 's', 't', '.', 'p', 'n', 'g'}));

            if (animIndex == -1) {
                east = framesPerDirection == -1 ? new Sprite(img, img.getHeight(), null) : new Sprite(img, framesPerDirection, null);
            } else {
                east = new Sprite(img, animIndex, framesPerDirection, actuallyDigits, 0, null);
            }

            // With mirroring on, no west picture is fetched, and img still holds the east picture
            // from just above, so west is cut from the east image and flipped by the setMirrored
            // call below. Moving the east block after this point would leave west built from the
            // south picture instead.
            if (!ImageManager.useMirrorSprites) {
                img = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(folder + new String(new char[]{'w', 'e', 's', 't', '.', 'p', 'n', 'g'}));
            }

            if (animIndex == -1) {
                west = framesPerDirection == -1 ? new Sprite(img, img.getHeight(), null) : new Sprite(img, framesPerDirection, null);
            } else {
                west = new Sprite(img, animIndex, framesPerDirection, actuallyDigits, 0, null);
            }
            west.setMirrored(ImageManager.useMirrorSprites);

            // On mobile, only the four cardinal pictures are fetched, and the diagonal sprites are
            // taken from the cardinals in the else branch.
            if (!PrivabexEngineCoreLoader.isMobile()) {
                img = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(folder + new String(new char[]{'n', 'o', 'r', 't', 'h', 'e', 'a', 's', 't', '.', 'p', 'n', 'g'}));

                if (animIndex == -1) {
                    northeast = framesPerDirection == -1 ? new Sprite(img, img.getHeight(), null) : new Sprite(img, framesPerDirection, null);
                } else {
                    northeast = new Sprite(img, animIndex, framesPerDirection, actuallyDigits, 0, null);
                }

                // Same reuse as for west: with mirroring on, img still holds the northeast
                // picture, so this block must stay directly after the northeast one.
                if (!ImageManager.useMirrorSprites) {
                    img = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(folder + new String(new char[]{'n', 'o', 'r', 't', 'h', 'w', 'e', 's', 't', '.', 'p', 'n', 'g'}));
                }

                if (animIndex == -1) {
                    northwest = framesPerDirection == -1 ? new Sprite(img, img.getHeight(), null) : new Sprite(img, framesPerDirection, null);
                } else {
                    northwest = new Sprite(img, animIndex, framesPerDirection, actuallyDigits, 0, null);
                }
                northwest.setMirrored(ImageManager.useMirrorSprites);

                img = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(folder + new String(new char[]{'s', 'o', 'u', 't', 'h', 'e', 'a', 's', 't', '.', 'p', 'n', 'g'}));

                if (animIndex == -1) {
                    southeast = framesPerDirection == -1 ? new Sprite(img, img.getHeight(), null) : new Sprite(img, framesPerDirection, null);
                } else {
                    southeast = new Sprite(img, animIndex, framesPerDirection, actuallyDigits, 0, null);
                }

                // With mirroring on, southwest is built from the southeast picture still held in
                // img, so this block must follow the southeast load.
                if (!ImageManager.useMirrorSprites) {
                    img = PrivabexEngineCoreLoader.getPlatform().getImageManager().getReady(folder + new String(new char[]{'s', 'o', 'u', 't', 'h', 'w', 'e', 's', 't', '.', 'p', 'n', 'g'}));
                }

                if (animIndex == -1) {
                    southwest = framesPerDirection == -1 ? new Sprite(img, img.getHeight(), null) : new Sprite(img, framesPerDirection, null);
                } else {
                    southwest = new Sprite(img, animIndex, framesPerDirection, actuallyDigits, 0, null);
                }
                southwest.setMirrored(ImageManager.useMirrorSprites);
            } else {
                // These are the same Sprite objects as the cardinals, so northwest draws west,
                // northeast draws north, southeast draws east and southwest draws south.
                northwest = west;
                northeast = north;
                southeast = east;
                southwest = south;
            }

            // Each sprite reads its picture's frames for the direction the picture shows, as the
            // single-image layout above sets them (the atlas keys a picture's frames by direction).
            north.setOrientation(Orientation.NORTH);
            south.setOrientation(Orientation.SOUTH);
            east.setOrientation(Orientation.EAST);
            // With mirroring on, west is a flipped Sprite over the east picture, so it keeps the
            // EAST tag that picture was drawn for, as the combined layout does.
            west.setOrientation(ImageManager.useMirrorSprites ? Orientation.EAST : Orientation.WEST);
            // Skipped on mobile because the diagonal variables there point at the cardinal
            // sprites, and setting their tags would overwrite the north, east, south and west tags
            // just set.
            if (!PrivabexEngineCoreLoader.isMobile()) {
                northeast.setOrientation(Orientation.NORTHEAST);
                northwest.setOrientation(ImageManager.useMirrorSprites ? Orientation.NORTHEAST : Orientation.NORTHWEST);
                southeast.setOrientation(Orientation.SOUTHEAST);
                southwest.setOrientation(ImageManager.useMirrorSprites ? Orientation.SOUTHEAST : Orientation.SOUTHWEST);
            }

            dirSprites = new DirectionalSprites(north, northeast, east, southeast, south, southwest, west, northwest);
        }

        // Applied to the finished set. speedScale keeps its sign, and the holster-in-vehicle
        // getters pass it negated.
        dirSprites.scaleSpeed(speedScale);
        // Only createSpriteSet calls this method, and it passes null, so this hands null to the
        // set.
        dirSprites.setVelocity(velocity);

        return (dirSprites);
    }

}
