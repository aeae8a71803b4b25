/*
 * Works out which images, sprite atlases, sounds, tile maps and image atlases a game state needs,
 * loads them, and then hands progress tracking to a repeating game loop. loadForState and
 * loadBootstrap both call collectAssets, which filters every known entry through isAccessibleTo,
 * and then call startLoading. startLoading loads sounds first, then the rest, drops whatever has
 * finished, and starts a LoadProgressTask. The singleton holds state that the loop tasks in this
 * package read and write: loadingActive, loadHandle, soundsSupported (null until known) and
 * errorOccurred. AssetEntry carries the metadata the filter checks, and GameState carries what the
 * current game makes accessible.
 */
package privabex.engine.client.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.event.model.TrafficEvent;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.AssetDescriptor;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformAsset;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;

public class AssetLoader {
    /**
     * Type string that marks distributor entries. isAccessibleTo compares it with
     * AssetEntry.getType, which returns the entry's distributor field, both to exempt such entries
     * from the enemy-path check and to gate them on distributorAccessible.
     */
    final public static String distributorsType = new String(new char[]{(char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0),
            's', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(103L),
            (char) Math.abs(114), 'o', (char) Math.abs(117), (char) (int) Math.abs(112L), (char) (int) Math.abs(95.0),
            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0F),
            (char) (int) Math.abs(116.0), 'r', (char) (int) Math.abs(105L), 'b', (char) (int) Math.abs(117L), 't',
            (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0)});
    final public static String unusedPrefix = new String(new char[]{(char) (int) Math.abs(105.0F), (char) (int) Math.abs(100.0F),
            (char) Math.abs(108), (char) (int) Math.abs(101L), (char) (int) Math.abs(102.0),
            (char) (int) Math.abs(114.0), (char) (int) Math.abs(97L), 'm', 'e', 's', (char) Math.abs(95)});
    /**
     * The singleton instance of the asset loader.
     */
    public static AssetLoader instance = new AssetLoader();
    /**
     * Set false by LoadCompletionCallback just before it calls the progress callback's onDone, and
     * only when a callback exists.
     */
    boolean loadingActive;
    /**
     * Loop that retries stalled images. LoadProgressTask creates it only while this field is null,
     * so at most one such loop is started through this field.
     */
    GameLoop loadHandle;
    /**
     * Three states: null means support is not known yet, and true or false is set through
     * setSoundsSupported. collectAssets leaves sounds out only when the value is false, and
     * LoadFinishTask treats null as false once loading has finished.
     */
    Boolean soundsSupported;
    /**
     * Set by LoadProgressTask when a stalled image still has a width of 1 or less after prepare.
     * LoadFinishTask turns it into an error statistic.
     */
    boolean errorOccurred;

    /**
     * The private constructor leaves the static instance as the only loader, so the shared fields
     * above have a single owner.
     */
    private AssetLoader() {
    }

    /**
     * Check what assets (images and sounds) are accessible based on current game state.
     *
     * @param state Current game state.
     * @return The accessible assets.
     */
    private List<PlatformAsset> collectAssets(final GameState state) {
        // The list is built in this order: image-manager bitmaps, sprite atlases, sounds, the two
        // tile maps, then image atlas holders. Nothing removes duplicates. startLoading later
        // edits this same list in place.
        List<PlatformAsset> assets = new ArrayList<>();
        // Grab all assets from the image manager...
        MapScreen.getImageManager().visitImages(new CallbackParam<AssetLoader.AssetEntry>() {
            @Override
            public void perform(AssetLoader.AssetEntry entry) {
                // No image entry is marked optional in this version (ImageManager keeps no such
                // list), so every accessible entry is collected.
                if(!isAccessibleTo(entry, state))
                    return;

                // The asset added is the bitmap the image manager keeps (or creates) for the entry path
                // (asked for by its gfx/ name, as getReady wants a placeholder's).
                PlatformBitmap bitmapAsset = MapScreen.getImageManager().getReady(ImageManager.createPlaceholderPathReverted(entry.getPath()));
                assets.add(bitmapAsset);
            }
        });
        // Sprite atlas entries are the keys of the image manager's map, and each accessible one is
        // turned into its asset by getOrCreateSpriteAtlasAsset.
        for(AssetEntry entry : MapScreen.getImageManager().getSpriteAtlasAssets().keySet()) {
            if(isAccessibleTo(entry, state))
                assets.add(MapScreen.getImageManager().getOrCreateSpriteAtlasAsset(entry));
        }

        // ...and from the game engine's asset manager.
        if(soundsSupported == null || soundsSupported.booleanValue())
            for(AssetEntry entry : MapScreen.getGameEngine().getSoundManager().getAllAssets()) {
                // This loop runs while sound support is unknown or true. Once
                // setSoundsSupported(false) has run, later calls leave every sound out. Each
                // accessible entry adds the asset that loadSound returns for its path.
                if(isAccessibleTo(entry, state))
                    assets.add(MapScreen.getGameEngine().getSoundManager().loadSound(entry.getPath()));
            }

        // Each tile map may be absent. The null test comes first so that getEntry is never called
        // on a missing tile map.
        if(MapScreen.getImageManager().getTileMapAsphalt() != null && isAccessibleTo(MapScreen.getImageManager().getTileMapAsphalt().getEntry(), state))
            assets.add(MapScreen.getImageManager().getTileMapAsphalt());
        if(MapScreen.getImageManager().getTileMapTerrain() != null && isAccessibleTo(MapScreen.getImageManager().getTileMapTerrain().getEntry(), state))
            assets.add(MapScreen.getImageManager().getTileMapTerrain());

        // Image atlas holders are PlatformAssets already, so they go in unchanged once their entry
        // passes the filter.
        for(AssetHolder holder : MapScreen.getImageManager().getImageAtlasAssets()) {
            if(isAccessibleTo(holder.getEntry(), state))
                assets.add(holder);
        }

        return assets;
    }

    /**
     * Compute the current loading progress of the provided set of assets, as a percentage.
     *
     * @param assets The assets to check.
     * @return A float between 0 and 100, signifying the percent done.
     */
    static float computeProgress(List<PlatformAsset> assets) {
        // An empty list reports 100, so a load with nothing pending finishes on the first tick.
        // The cast to float comes before the division to avoid integer division: 3 of 4 loaded
        // gives 3 / 4 * 100 = 75.0.
        if(assets.isEmpty())
            return 100;
        int loaded = 0;
        for(PlatformAsset asset : assets)
            if(asset.isLoaded())
                loaded++;
        return (float) loaded / assets.size() * 100.0f;
    }

    /**
     * Checks run in order, and the first one that fails returns false, so an entry must pass every
     * check that applies to it. Entries flagged needsConversion fail at once, so collectAssets
     * never includes them.
     */
    private boolean isAccessibleTo(AssetEntry entry, GameState state) {
        if(entry.isNeedsConversion())
            return false;

        // A bootstrap entry is decided by the bootstrapping flag alone and skips every later
        // check. It passes only for a bootstrapping state.
        if(entry.isBootstrap())
            return state.bootstrapping;

        // In tutorial mode, an entry flagged tutorial-only is rejected. Outside tutorial mode this
        // check lets every entry through.
        if(state.tutorialMode && entry.isTutorialOnly())
            return false;

        // A path that contains either of two fixed fragments appended to the images path, and
        // whose type is not distributorsType, must match an accessible enemy by sprite name.
        // Otherwise the entry is rejected.
        if((entry.getPath().indexOf(MapScreen.getImageManager().getImagesPath()+new String(new char[]{(char) (int) Math.abs(47.0F),
                (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0F), (char) Math.abs(101),
                (char) (int) Math.abs(109L), (char) (int) Math.abs(121.0)}))>=0
                || entry.getPath().indexOf(MapScreen.getImageManager().getImagesPath()+new String(new char[]{(char) (int) Math.abs(47.0), 'p',
                (char) (int) Math.abs(111.0), (char) (int) Math.abs(108.0), (char) (int) Math.abs(105L),
                (char) (int) Math.abs(99.0), (char) (int) Math.abs(101.0F)}))>=0)
                && !distributorsType.equals(entry.getType())) {

            // ok starts false. If the multiplayer gate fails or accessibleEnemies is null, no
            // match is attempted and the entry is rejected.
            boolean ok=false;
            // Multiplayer clients skip these assets; otherwise they depend on the accessible enemies.
            if((!(state.isMultiplayer() && MultiplayerManager.getInstance().getCurrentSession() != null &&
                    MultiplayerManager.getInstance().getCurrentSession()==null)
                    || (entry.getPath().indexOf(new String(new char[]{'i', 'd', 'l', (char) (int) Math.abs(101.0F)}))<0
                    && entry.getPath().indexOf(new String(new char[]{'t', (char) (int) Math.abs(114.0F), 'a',
                    (char) (int) Math.abs(110L), 's', (char) (int) Math.abs(97.0), 'c',
                    (char) (int) Math.abs(116.0)}))<0
                    && entry.getPath().indexOf(new String(new char[]{'_', 'w', 'a', (char) Math.abs(108),
                    (char) (int) Math.abs(107.0)}))<0))
                    && state.accessibleEnemies != null) {
                // An enemy matches in either of two ways. The first is its sprite name followed by
                // a one-character separator anywhere in the path. The second is its sprite name
                // between two separator characters, when the path also ends with a fixed suffix.
                // The first matching enemy ends the search.
                for(BaseCharacter character : state.accessibleEnemies) {
                    if(entry.getPath().indexOf(character.getSpriteName()+new String(new char[]{(char) Math.abs(95)}))>=0 ||
                            ( entry.getPath().indexOf(new String(new char[]{(char) (int) Math.abs(47.0F)})+character.getSpriteName()
                                    +new String(new char[]{(char) (int) Math.abs(47.0F)}))>=0
                                    && entry.getPath().endsWith(new String(new char[]{(char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(114L), 'i', (char) Math.abs(116),
                                    (char) (int) Math.abs(101.0F), (char) Math.abs(95), (char) Math.abs(97),
                                    (char) (int) Math.abs(116.0), (char) Math.abs(108), 'a', (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(46.0F), 't', 'x', 't'}))))
                    {
                        ok=true;
                        break;
                    }
                }
            }

            if(!ok)
                return false;
        }

        // A third fixed fragment under the images path restricts the entry to accessible
        // pedestrians, using the same two-way sprite-name match as for enemies. A null pedestrian
        // set rejects the entry.
        if(entry.getPath().indexOf(MapScreen.getImageManager().getImagesPath()+new String(new char[]{(char) (int) Math.abs(47.0), 'p',
                'e', (char) (int) Math.abs(100.0F), 'e', (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0),
                (char) Math.abs(114), (char) Math.abs(105), 'a', (char) Math.abs(110)})) >=0) {
            boolean ok=false;
            if(state.accessiblePedestrians != null) {
                for(BaseCharacter character : state.accessiblePedestrians) {
                    if(entry.getPath().indexOf(character.getSpriteName()+new String(new char[]{(char) (int) Math.abs(95.0F)}))>=0 ||
                            ( entry.getPath().indexOf(new String(new char[]{(char) (int) Math.abs(47L)})+character.getSpriteName()
                                    +new String(new char[]{(char) (int) Math.abs(47.0F)}))>=0
                                    && entry.getPath().endsWith(new String(new char[]{(char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(112L), (char) (int) Math.abs(114L), (char) Math.abs(105),
                                    (char) (int) Math.abs(116.0F), 'e', '_', 'a', (char) (int) Math.abs(116.0F), 'l',
                                    (char) (int) Math.abs(97L), (char) Math.abs(115), (char) (int) Math.abs(46.0F), 't',
                                    (char) (int) Math.abs(120L), (char) (int) Math.abs(116.0F)}))))
                    {
                        ok=true;
                        break;
                    }
                }
            }
            if(!ok)
                return false;
        }

        // A property entry needs an accessible property whose type and orientation both equal the
        // request's type and facing. A null property set rejects the entry.
        if(entry.getProperty()!=null) {
            boolean ok=false;
            if(state.accessibleProperties != null) {
                for(Property property : state.accessibleProperties) {
                    if(entry.getProperty().propertyType.equals(property.getType())
                            && entry.getProperty().facing.equals(property.getOrientation())) {
                        ok=true;
                        break;
                    }
                }
            }
            if(!ok)
                return false;
        }

        // Distributor-type entries load only when the state marks the distributor as accessible.
        if(distributorsType.equals(entry.getType()) && !state.distributorAccessible)
            return false;

        // A weapon entry whose sprite is the player's must list that weapon in accessibleWeapons.
        // When the sprite is not the player's, or the game is multiplayer, an enemy with the same
        // sprite name and the same weapon also satisfies it. Either match is enough.
        if(entry.getWeapon() != null) {
            boolean playerWeapon = entry.getWeapon().spriteName.equals(state.playerSpriteName);
            boolean ok=false;
            if(playerWeapon && state.accessibleWeapons != null) {
                for(WeaponType weapon : state.accessibleWeapons) {
                    if(weapon.equals(entry.getWeapon().weapon)) {
                        ok=true;
                        break;
                    }
                }
            }
            if((!playerWeapon || state.isMultiplayer()) && state.accessibleEnemies != null) {
                for(BaseCharacter character : state.accessibleEnemies) {
                    if(character.getSpriteName().equals(entry.getWeapon().spriteName) && character.getWeapon() != null
                            && character.getWeapon().equals(entry.getWeapon().weapon)) {
                        ok=true;
                        break;
                    }
                }
            }
            if(!ok)
                return false;
        }

        // Oriented entries are checked only when accessibleEnemies is set. With a null set this
        // check does not run and the entry goes on to the map checks.
        if(entry.getOrientation() != null && state.accessibleEnemies != null) {
            boolean ok=false;
            for(BaseCharacter accessibleEnemy : state.accessibleEnemies) {
                // Western orientations may be drawn as flipped eastern ones.
                Orientation flipped=null;
                // With mirror sprites on, a western-facing enemy also accepts the matching eastern
                // entry. For example, an enemy facing SOUTHWEST matches an entry whose orientation
                // is SOUTHEAST as well as one whose orientation is SOUTHWEST.
                if(ImageManager.useMirrorSprites) {
                    if(accessibleEnemy.getOrientation().equals(Orientation.WEST)) {
                        flipped=Orientation.EAST;
                    }
                    else
                    if(accessibleEnemy.getOrientation().equals(Orientation.SOUTHWEST)) {
                        flipped=Orientation.SOUTHEAST;
                    }
                    else
                        if(accessibleEnemy.getOrientation().equals(Orientation.NORTHWEST)) {
                            flipped=Orientation.NORTHEAST;
                        }
                }

                // The entry's OrientedPath.path holds the alias given to addOrientations, and it
                // is compared here with the enemy's sprite name.
                if(accessibleEnemy.getSpriteName().equals(entry.getOrientation().path)
                        && (entry.getOrientation().orientation.equals(accessibleEnemy.getOrientation())
                        || (flipped != null && entry.getOrientation().orientation.equals(flipped)))) {
                    ok=true;
                    break;
                }
            }

            if(!ok)
                return false;
        }

        // A section check applies only when the entry has a section for the current map name. That
        // section must then be in accessibleMapSections, using MapSVGSectionIndex.equals. A null
        // list rejects the entry.
        if(entry.getMapSection(state.mapname) != null
                && !(state.accessibleMapSections!=null && state.accessibleMapSections.contains(entry.getMapSection(state.mapname))))
            return false;

        // An entry tied to a different map is rejected, and its map name and path are printed to
        // standard output.
        if(entry.getMapName() != null && !entry.getMapName().equals(state.mapname)) {
            System.out.println(new String(new char[]{(char) (int) Math.abs(115.0), (char) (int) Math.abs(107.0), 'i',
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(112.0F), 'i', (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(97.0), (char) (int) Math.abs(115.0),
                    (char) (int) Math.abs(115.0F), (char) Math.abs(101), (char) (int) Math.abs(116L), ' ',
                    (char) Math.abs(116), (char) Math.abs(104), 'a', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(32.0), (char) Math.abs(104), (char) (int) Math.abs(97.0), 's',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0), (char) Math.abs(97),
                    (char) Math.abs(112), (char) Math.abs(32)}) + entry.getMapName()
                    + new String(new char[]{(char) (int) Math.abs(32L)}) + entry.getPath());
            return false;
        }

        // The entry has passed every check that applied to it.
        return true;
    }

    /**
     * Do the actual loading of an asset set.
     *
     * @param assets The assets to load.
     */
    public static void loadAssets(List<PlatformAsset> assets) {
        // Load every asset that isn't loaded yet.
        for(PlatformAsset asset : assets) {
            // Assets that are already loaded are skipped, so calling this again on a partly loaded
            // list only starts the rest.
            if(asset.isLoaded())
                continue;
            try{
                asset.load();
            }catch (RuntimeException e){
                // A failure is rethrown wrapped, which stops the remaining assets in the list from
                // loading. The exception is a bitmap while optional images are enabled (no other
                // optional marking exists).
                if(!PrivabexEngineCoreLoader.getConfig().loadOptionalImages || !(asset instanceof PlatformBitmap))
                        throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(69.0F),
                                (char) (int) Math.abs(114.0F), 'r', 'o', 'r', (char) Math.abs(32),
                                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111.0), (char) Math.abs(97),
                                (char) (int) Math.abs(100.0), (char) (int) Math.abs(105L), 'n', 'g',
                                (char) Math.abs(32), (char) (int) Math.abs(97.0F), (char) Math.abs(115),
                                (char) (int) Math.abs(115L), (char) (int) Math.abs(101L), 't',
                                (char) (int) Math.abs(32.0), '['}) + asset + new String(new char[]{(char) Math.abs(93)}), e);

                // Only a bitmap failure, and only while optional images are enabled, reaches this
                // point. It is logged with the asset's path, and the bitmap is prepared instead,
                // so the loop goes on to the next asset.
                Log.debug(new String(new char[]{(char) (int) Math.abs(85L), (char) (int) Math.abs(110.0F), 'p',
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0F),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0),
                        (char) Math.abs(97), (char) (int) Math.abs(115L), 's', (char) (int) Math.abs(101L), 't',
                        (char) Math.abs(32), (char) Math.abs(119), (char) Math.abs(97), 's',
                        (char) (int) Math.abs(32L), (char) Math.abs(109), 'i', (char) (int) Math.abs(115L), 's',
                        (char) (int) Math.abs(105L), (char) Math.abs(110), (char) (int) Math.abs(103L), ',', ' ',
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(103.0), 'n', 'o',
                        (char) (int) Math.abs(114L), 'i', (char) (int) Math.abs(110.0F), (char) Math.abs(103),
                        (char) (int) Math.abs(58.0), ' '}) + asset.getPath());
                ((PlatformBitmap)asset).prepare();
            }
        }
    }

    /**
     * Edits the caller's list in place. Sound-type assets are moved into soundAssets and loaded
     * first, the remaining assets are then loaded, and any that finished at once are removed. What
     * is left, together with the sounds, goes to a LoadProgressTask. The retry argument is not
     * read here.
     */
    private void startLoading(final List<PlatformAsset> assets, final ProgressCallback progressCallback, boolean retry) {
        List<PlatformAsset> soundAssets = new ArrayList<>();
        // When sounds are disabled in the engine config, support is set to false and soundAssets
        // stays empty. Any sound assets already collected remain in the main list and load with
        // the other assets.
        if(MapScreen.getEngineConfig().soundsDisabled) {
            Log.info(new String(new char[]{(char) (int) Math.abs(73L), (char) Math.abs(110), 'i', (char) Math.abs(116),
                    (char) Math.abs(105), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0), 'i', 'z',
                    (char) Math.abs(97), (char) (int) Math.abs(116.0F), (char) Math.abs(105),
                    (char) (int) Math.abs(111L), (char) Math.abs(110), (char) Math.abs(32), 'p', 'a',
                    (char) (int) Math.abs(114.0), 'a', (char) (int) Math.abs(109.0F), 'e', (char) Math.abs(116),
                    (char) (int) Math.abs(101.0F), (char) Math.abs(114), 's', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0F), 'a',
                    'b', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0F), 'n',
                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0),
                    (char) (int) Math.abs(111.0), 'u', (char) (int) Math.abs(110.0), (char) (int) Math.abs(100.0)}));
            setSoundsSupported(false);
        } else {
            // The explicit iterator lets matching items be removed while looping without a
            // ConcurrentModificationException.
            for(Iterator<PlatformAsset> i = assets.iterator(); i.hasNext(); ) {
                PlatformAsset a = i.next();
                if(AssetLoader.soundType.equals(a.getType())) {
                    soundAssets.add(a);
                    i.remove();
                }
            }
            Log.debug(new String(new char[]{(char) (int) Math.abs(76.0), (char) Math.abs(111), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(100L), (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(32.0)}) + soundAssets.size() + new String(new char[]{(char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(115.0), (char) Math.abs(111), 'u', 'n', (char) (int) Math.abs(100.0), ' ',
                    (char) (int) Math.abs(97.0), (char) Math.abs(115), 's', 'e', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(40.0), 's', ')'}));
            // Sounds are started before the other assets.
            loadAssets(soundAssets);
        }

        // then load the remaining assets
        loadAssets(assets);

        // drop the assets that are already loaded
        for(Iterator<PlatformAsset> i = assets.iterator(); i.hasNext();) {
            // After this pass the list holds only pending assets, so the progress task measures
            // just those. If everything finished at once, the list is empty and the first tick
            // reports 100.
            PlatformAsset a = i.next();
            if(a.isLoaded())
                i.remove();
        }
        Log.debug(new String(new char[]{(char) (int) Math.abs(76.0), 'o', (char) (int) Math.abs(97.0F), 'd',
                (char) (int) Math.abs(105.0F), 'n', 'g', (char) Math.abs(32)}) + assets.size()
                + new String(new char[]{' ', 'a', (char) (int) Math.abs(115L), (char) Math.abs(115),
                (char) (int) Math.abs(101L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(40.0), 's',
                (char) Math.abs(41)}));

        // The new loop ticks at speed 250. The task receives both lists by reference and adds
        // sounds to, or removes them from, the main list as their support becomes known.
        MapScreen.getGameEngine().createGameLoop(new LoadProgressTask(this, soundAssets, assets, progressCallback)).setSpeed(250);
    }

    /**
     * Returns early when the value is unchanged, so the debug line is written only on a real
     * change, including the first change away from null.
     */
    final void setSoundsSupported(boolean supported) {
        if(soundsSupported != null && soundsSupported == supported)
            return;
        Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), 'e', 't', 't', (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(110.0), 'g', ' ', (char) (int) Math.abs(39L), (char) (int) Math.abs(108L),
                (char) Math.abs(111), 'a', (char) Math.abs(100), (char) (int) Math.abs(32.0F), (char) Math.abs(115),
                (char) Math.abs(111), (char) Math.abs(117), 'n', (char) (int) Math.abs(100.0F), 's',
                (char) (int) Math.abs(39.0F), (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(111L),
                (char) Math.abs(58), ' '}) + supported);
        soundsSupported = supported;
    }

    public boolean getErrorOccurred() {
        return errorOccurred;
    }

    /**
     * Unknown support (null) reads as false.
     */
    public boolean getSoundsSupported() {
        return soundsSupported != null ? soundsSupported : false;
    }

    /**
     * Load assets for a certain game state.
     *
     * @param state    Game state.
     * @param callback Run after loading is complete.
     */
    public void loadForState(GameState state, ProgressCallback callback, boolean retry) {
        Log.debug(new String(new char[]{'L', 'o', (char) Math.abs(97), (char) Math.abs(100), (char) (int) Math.abs(105.0),
                'n', 'g', ' ', (char) (int) Math.abs(97.0), (char) Math.abs(115), 's', (char) Math.abs(101),
                (char) Math.abs(116), 's'}));
        // The assets are collected from the given state and loaded in one step. The callback
        // receives progress updates and a single onDone.
        List<PlatformAsset> assets = collectAssets(state);
        startLoading(assets, callback, retry);
    }

    /**
     * Load assets that must be available immediately.
     *
     * @param callback Run after loading is complete.
     */
    public void loadBootstrap(final ProgressCallback callback) {
        Log.debug(new String(new char[]{(char) Math.abs(76), (char) (int) Math.abs(111L), 'a', 'd',
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), (char) Math.abs(103), (char) Math.abs(32),
                'b', (char) (int) Math.abs(111.0F), 'o', (char) (int) Math.abs(116.0), 's',
                (char) (int) Math.abs(116.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(112.0), (char) (int) Math.abs(112.0), 'e', (char) (int) Math.abs(100.0),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0), 's', (char) Math.abs(115),
                (char) Math.abs(101), 't', 's'}));
        // Only bootstrapping is set, and every other field stays null or false. Bootstrap entries
        // and entries with no constraints pass. Entries with an enemy or pedestrian path, a
        // property, a distributor type, a weapon or a map name are rejected.
        GameState state = new GameState(true);
        startLoading(collectAssets(state), new ProgressCallback() {

            @Override
            public void onProgress(float progress) {
                if(callback != null)
                    callback.onProgress(progress);
            }

            @Override
            public void onDone() {
                // A TrafficEvent is fired only when a callback is present, and it is fired right
                // before that callback's onDone.
                if(callback != null) {
                    EventSource.fire(new TrafficEvent());
                    callback.onDone();
                }
            }
        }, false);
    }

    /**
     * Check whether any asset still needs to be loaded.
     *
     * @param state Game state.
     * @param cb    Receives true if at least one asset is not loaded yet.
     */
    public void checkAllLoaded(GameState state, CallbackParam<Boolean> cb) {
        // The asset list is rebuilt on every call, so the answer reflects the managers' current
        // contents. The method stops at the first unloaded asset and reports true. It reports
        // false when every asset is loaded or none are accessible.
        for(PlatformAsset asset : collectAssets(state))
            if(!asset.isLoaded()) {
                cb.perform(true);
                return;
            }
        cb.perform(false);
    }

    /**
     * Identifies an orientation-specific asset.
     */
    public static class OrientedPath {
        /**
         * Holds the alias passed to addOrientations. isAccessibleTo compares it with enemy sprite
         * names.
         */
        public String path;
        /**
         * The direction read from the asset path. isAccessibleTo compares it with an enemy's
         * orientation, or with its mirrored eastern counterpart.
         */
        public Orientation orientation;

        public OrientedPath(String path, Orientation orientation, Set<Orientation> orientations) {
            this.path = path;
            this.orientation = orientation;
        }
    }

    /**
     * Request for the weapon states of a sprite.
     */
    public static class WeaponRequest {
        /**
         * Compared with the state's player sprite name to choose between matching on player
         * weapons and matching on enemy weapons.
         */
        public String spriteName;
        public WeaponType weapon;

        public WeaponRequest(String spriteName, WeaponType weapon) {
            this.spriteName = spriteName;
            this.weapon = weapon;
        }
    }

    /**
     * Request for a property image. isAccessibleTo matches it against accessible properties,
     * requiring both an equal type and an equal orientation.
     */
    public static class PropertyRequest {
        public PropertyType propertyType;
        public Orientation facing;

        public PropertyRequest(PropertyType propertyType, Orientation facing) {
            this.propertyType = propertyType;
            this.facing = facing;
        }
    }

    /**
     * Identifies a portion of a map.  Used to distinguish between different SVG sections of a map and to associate them with a particular map.
     */
    public static class MapSVGSectionIndex implements Serializable {
        /**
         * Index of a section within a map. isAccessibleTo matches it by equality, against both an
         * entry's per-map sections and the state's accessible list.
         */
        private static final long serialVersionUID = 1L;

        private String mapname;
        private int indexX, indexY;

        @Deprecated
        public MapSVGSectionIndex() {
            // hide default constructor
        }

        public MapSVGSectionIndex(String mapname, int indexX, int indexY) {
            this.mapname = mapname;
            this.indexX = indexX;
            this.indexY = indexY;
        }

        public String getMapname() {
            return mapname;
        }

        public int getIndexX() {
            return indexX;
        }

        public int getIndexY() {
            return indexY;
        }

        @Override
        public boolean equals(Object other) {
            // Two indexes are equal when both coordinates match and their map names are equal or
            // both null.
            if(!(other instanceof MapSVGSectionIndex))
                return false;
            MapSVGSectionIndex index = (MapSVGSectionIndex)other;
            return index.indexX == indexX && index.indexY == indexY && TextUtils.equalsNullSafe(mapname, index.mapname);
        }

        @Override
        public int hashCode() {
            // Every index hashes to 1. Equal indexes therefore always share a hash, and lookups
            // fall back on equals.
            return 1;
        }

        @Override
        public String toString() {
            return new String(new char[]{'m', (char) Math.abs(97), (char) (int) Math.abs(112.0F), (char) Math.abs(32),
                    (char) (int) Math.abs(39.0F)}) + mapname
                    + new String(new char[]{(char) (int) Math.abs(39L), (char) (int) Math.abs(32.0F)}) + indexX
                    + new String(new char[]{(char) (int) Math.abs(47L)}) + indexY + new String(new char[0]);
        }
    }

    /**
     * The current state of the game.
     */
    public static class GameState implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Used to pick the entry's section for this map and compared with an entry's own map name.
         * It is null in the bootstrap state.
         */
        private String mapname;
        private boolean tutorialMode;
        /**
         * Checked with contains, which relies on MapSVGSectionIndex.equals.
         */
        private List<MapSVGSectionIndex> accessibleMapSections;
        private Set<WeaponType> accessibleWeapons;
        private String playerSpriteName;
        /**
         * Read by the enemy-path, weapon and orientation checks. When it is null, the first two
         * reject their entries and the orientation check is skipped.
         */
        private Set<BaseCharacter> accessibleEnemies;
        private Set<BaseCharacter> accessiblePedestrians;
        private Set<Property> accessibleProperties;
        private boolean distributorAccessible;

        /**
         * The loader automatically loads 'bootstrap' assets if this is true.
         */
        private boolean bootstrapping;

        /**
         * In multiplayer, weapon entries for the player's sprite may also be matched against
         * enemies.
         */
        private boolean multiplayer;

        public boolean isMultiplayer() {
            return multiplayer;
        }

        public void setMultiplayer(boolean multiplayer) {
            this.multiplayer = multiplayer;
        }

        @Deprecated
        public GameState() { }

        public GameState(String mapname, boolean tutorialMode, List<MapSVGSectionIndex> accessibleMapSections, Set<WeaponType> accessibleWeapons,
                         Set<BaseCharacter> accessibleEnemies,Set<BaseCharacter> accessiblePedestrians, String playerSpriteName, boolean distributorAccessible,
                         Set<Property> accessibleProperties) {
            this.mapname = mapname;
            this.tutorialMode = tutorialMode;
            this.accessibleMapSections = accessibleMapSections;
            this.accessibleWeapons = accessibleWeapons;
            this.accessibleEnemies = accessibleEnemies;
            this.accessiblePedestrians = accessiblePedestrians;
            this.playerSpriteName = playerSpriteName;
            this.distributorAccessible = distributorAccessible;
            this.accessibleProperties = accessibleProperties;
        }

        /**
         * Rejects false, so this constructor can only build a bootstrapping state. Every other
         * field keeps its default value.
         */
        private GameState(boolean bootstrapping) {
            if(!bootstrapping)
                throw new IllegalArgumentException();
            this.bootstrapping = true;
        }
    }

    /**
     * An asset entry contains metadata for an asset
     */
    public static class AssetEntry implements AssetDescriptor {

        /**
         * The path after normalisation in the constructor. equals and hashCode depend on it alone.
         */
        private String path;
        /**
         * Keyed by map name, so one asset can belong to sections of several maps. The map is
         * created lazily and stays null when there are no sections.
         */
        private Map<String, MapSVGSectionIndex> sections;
        private boolean tutorialOnly;
        private OrientedPath orientation;
        private WeaponRequest weapon;
        private PropertyRequest property;
        private String mapName;
        private boolean bootstrap;
        private boolean required;
        private boolean needsConversion;
        private String distributor;
        private boolean notSwappable;

        public AssetEntry(String assetPath, MapSVGSectionIndex section, String mapName, boolean tutorialOnly, WeaponRequest weapon, PropertyRequest property) {
            this(assetPath, section, mapName, tutorialOnly, weapon, property, null);
        }

        public AssetEntry(String assetPath, String mapName) {
            this(assetPath, null, mapName, false, null, null, null);

        }

        public AssetEntry(String assetPath, MapSVGSectionIndex section, boolean tutorialOnly, WeaponRequest weapon) {
            this(assetPath, section, null, tutorialOnly, weapon, null);
        }

        public AssetEntry(String assetPath, MapSVGSectionIndex section, String mapName, boolean tutorialOnly, WeaponRequest weapon) {
            this(assetPath, section, mapName, tutorialOnly, weapon, null);
        }

        public AssetEntry(String assetPath) {
            this(assetPath,null,null,false,null,null,null);
        }

        /**
         * With mirror sprites on, and a path that contains the images path between separators, the
         * path is rewritten in one of two ways. If it contains one fixed fragment, that fragment
         * is replaced by a fixed ending. Otherwise, a path ending in the fixed extension is
         * flagged needsConversion, which keeps it out of every load.
         */
        public AssetEntry(String assetPath, MapSVGSectionIndex section, String mapName, boolean tutorialOnly, WeaponRequest weapon, PropertyRequest property, String distributor) {
            if(ImageManager.useMirrorSprites && assetPath.indexOf(new String(new char[]{(char) (int) Math.abs(47L)})
                    +MapScreen.getImageManager().getImagesPath()+new String(new char[]{(char) Math.abs(47)}))>=0) {
                if(assetPath.indexOf(new String(new char[]{(char) (int) Math.abs(95.0), (char) Math.abs(101),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(115L), (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(46L), 'p', (char) (int) Math.abs(110L), (char) (int) Math.abs(103L)})) > 0)
                    assetPath=TextUtils.replaceAll(new String(new char[]{(char) (int) Math.abs(95.0), (char) Math.abs(101),
                            (char) Math.abs(97), (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0F),
                            (char) Math.abs(46), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110L), 'g'}),
                            new String(new char[]{(char) Math.abs(46), (char) (int) Math.abs(112L),
                            (char) (int) Math.abs(110.0F), 'g'}),assetPath);
                else if (assetPath.endsWith(new String(new char[]{(char) Math.abs(46), 'p', (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(103L)}))) {
                    needsConversion=true;
                }
            }

            // A placeholder image's path names its counterpart under gfx/_gfx_placeholders/, the
            // name ImageManager.getReady looks it up by.
            this.path = ImageManager.isPlaceholder(assetPath) ? ImageManager.createPlaceholderPath(assetPath) : assetPath;
            // A section given here is stored under its own map name. putSection can add sections
            // for other maps later.
            if(section != null) {
                sections = new HashMap<String, MapSVGSectionIndex>();
                sections.put(section.getMapname(), section);
            }
            this.tutorialOnly = tutorialOnly;
            this.weapon = weapon;
            this.property=property;
            this.mapName = mapName;
            this.distributor=distributor;
        }

        @Override
        public String getPath() {
            return path;
        }

        /**
         * Creates the map on first use. A second call for the same map name replaces the earlier
         * section.
         */
        public void putSection(String mapname, MapSVGSectionIndex section) {
            if(sections == null)
                sections = new HashMap<String, MapSVGSectionIndex>();
            sections.put(mapname, section);
        }

        /**
         * Set a flag to tell the loader that the asset will be loaded during bootstrap.
         */
        public AssetEntry setBootstrap(boolean bootstrap) {
            // Returns this so that calls can be chained while an entry is built.
            this.bootstrap = bootstrap;
            return this;
        }

        public AssetEntry setRequired(boolean required) {
            this.required = required;
            return this;
        }

        /**
         * Marks the asset as one that stays loaded: the image manager never swaps it out.
         */
        public AssetEntry asNotSwappable(boolean notSwappable) {
            // Returns this so that calls can be chained, like the other setters.
            this.notSwappable = notSwappable;
            return this;
        }

        public boolean isNotSwappable() {
            return notSwappable;
        }

        /**
         * Passes a null merge set, so only the conversion flag changes and no orientation is
         * derived.
         */
        public AssetEntry setNeedsConversion(boolean needsConversion) {
            return addOrientations(needsConversion, null, null);
        }

        /**
         * With mirror sprites on and a non-null merge set, the method returns without marking
         * conversion. Otherwise the sticky flag is updated. When merge is given, the direction is
         * taken from the path: the separator, the lowercased orientation name and the fixed
         * extension. Names are tried in the order EAST, NORTH, NORTHEAST, NORTHWEST, SOUTH,
         * SOUTHEAST, SOUTHWEST, WEST, and the first hit wins. The extension after the name keeps a
         * NORTHEAST path from matching NORTH, and the separator before it keeps such a path from
         * matching EAST. No match throws IllegalArgumentException.
         */
        public AssetEntry addOrientations(boolean needsConversion, String alias, Set<Orientation> merge) {
            if(ImageManager.useMirrorSprites && merge != null)
                return this;

            markConversion(needsConversion);
            if(merge != null) {
                String searchString = new String(new char[]{(char) (int) Math.abs(95.0)});
                Orientation orientation = null;
                if(path.indexOf(searchString+Orientation.EAST.toString().toLowerCase()+new String(new char[]{(char) Math.abs(46),
                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(103)})) < 0) {
                    if(path.indexOf(searchString+Orientation.NORTH.toString().toLowerCase()+new String(new char[]{(char) (int) Math.abs(46.0),
                            (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0)})) < 0) {
                        if(path.indexOf(searchString+Orientation.NORTHEAST.toString().toLowerCase()
                                +new String(new char[]{'.', 'p', (char) Math.abs(110), 'g'})) < 0) {
                            if(path.indexOf(searchString+Orientation.NORTHWEST.toString().toLowerCase()
                                    +new String(new char[]{(char) Math.abs(46), 'p', 'n', (char) (int) Math.abs(103.0F)})) < 0) {
                                if(path.indexOf(searchString+Orientation.SOUTH.toString().toLowerCase()
                                        +new String(new char[]{(char) (int) Math.abs(46L), 'p', 'n', (char) (int) Math.abs(103L)})) < 0) {
                                    if(path.indexOf(searchString+Orientation.SOUTHEAST.toString().toLowerCase()
                                            +new String(new char[]{(char) (int) Math.abs(46.0F), (char) (int) Math.abs(112.0F),
                                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F)})) < 0) {
                                        if(path.indexOf(searchString+Orientation.SOUTHWEST.toString().toLowerCase()
                                                +new String(new char[]{(char) Math.abs(46), (char) Math.abs(112),
                                                (char) (int) Math.abs(110.0F), 'g'})) < 0) {
                                            if(path.indexOf(searchString+Orientation.WEST.toString().toLowerCase()
                                                    +new String(new char[]{'.', 'p', 'n', (char) (int) Math.abs(103.0)})) < 0) {
                                                throw new IllegalArgumentException(new String(new char[]{'O',
                                                        (char) (int) Math.abs(114.0F), (char) Math.abs(105),
                                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(110L), 't',
                                                        'a', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L),
                                                        (char) Math.abs(111), (char) (int) Math.abs(110L),
                                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0),
                                                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0),
                                                        'l', (char) (int) Math.abs(100L), (char) Math.abs(32),
                                                        (char) (int) Math.abs(110.0F), 'o', (char) Math.abs(116),
                                                        (char) (int) Math.abs(32.0), 'b', (char) (int) Math.abs(101L),
                                                        ' ', (char) (int) Math.abs(100L), (char) Math.abs(101),
                                                        (char) Math.abs(116), (char) (int) Math.abs(101L), 'r', 'm',
                                                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
                                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0), ' ',
                                                        'f', (char) (int) Math.abs(111.0), 'r',
                                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0), 's',
                                                        's', (char) (int) Math.abs(101.0F),
                                                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0),
                                                        '\''}) + path + new String(new char[]{(char) Math.abs(39), ' ',
                                                        (char) (int) Math.abs(119.0F), (char) Math.abs(104), 'i',
                                                        (char) (int) Math.abs(108L), (char) Math.abs(101), ' ',
                                                        (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(115.0),
                                                        't', (char) Math.abs(114), 'i', 'c', 't', (char) Math.abs(105),
                                                        'n', (char) (int) Math.abs(103.0F), (char) Math.abs(32), 's',
                                                        'p', (char) Math.abs(114), (char) (int) Math.abs(105L),
                                                        (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0),
                                                        (char) (int) Math.abs(32L), (char) Math.abs(111),
                                                        (char) (int) Math.abs(114.0), (char) Math.abs(105), 'e', 'n',
                                                        (char) (int) Math.abs(116L), 'a', (char) (int) Math.abs(116.0F),
                                                        (char) Math.abs(105), (char) (int) Math.abs(111L), 'n',
                                                        (char) (int) Math.abs(32.0F), (char) Math.abs(116), 'o',
                                                        (char) (int) Math.abs(32.0F), '['}) + merge
                                                        + new String(new char[]{(char) (int) Math.abs(93L)}));
                                            } else {
                                                orientation = Orientation.WEST;
                                            }
                                        } else
                                            orientation = Orientation.SOUTHWEST;
                                    } else
                                        orientation = Orientation.SOUTHEAST;
                                } else
                                    orientation = Orientation.SOUTH;
                            } else
                                orientation = Orientation.NORTHWEST;
                        } else
                            orientation = Orientation.NORTHEAST;
                    } else
                        orientation = Orientation.NORTH;
                } else
                    orientation = Orientation.EAST;

                // The alias is stored as the OrientedPath's path. That is the name isAccessibleTo
                // compares with enemy sprite names, not this entry's file path.
                this.orientation = new OrientedPath(alias, orientation, merge);
            }
            return this;
        }

        public OrientedPath getOrientation() {
            return orientation;
        }

        public String getMapName() {
            return mapName;
        }

        public Map<String, MapSVGSectionIndex> getMapSections() {
            return sections;
        }

        public MapSVGSectionIndex getMapSection(String mapname) {
            // Returns null when the entry has no sections at all, or none for that map.
            // isAccessibleTo then skips the section check.
            return sections == null ? null : sections.get(mapname);
        }

        public PropertyRequest getProperty() {
            return property;
        }

        public WeaponRequest getWeapon() {
            return weapon;
        }

        @Override
        public boolean equals(Object other) {
            // Entries are equal when their paths are equal, in line with hashCode below. This lets
            // entries serve as map keys, such as the sprite atlas keys.
            return ((AssetEntry)other).path.equals(path);
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }

        public boolean isBootstrap() {
            return bootstrap;
        }

        public boolean isRequired() {
            return required;
        }

        public boolean isTutorialOnly() {
            return tutorialOnly;
        }

        public boolean isNeedsConversion() {
            return needsConversion;
        }

        @Override
        public String toString() {
            return new String(new char[]{(char) Math.abs(91), 'p', 'a', 't', (char) (int) Math.abs(104.0F),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(61.0F), ' '}) + path
                    + new String(new char[]{(char) (int) Math.abs(93L)});
        }

        /**
         * Sets the asset's type, as returned by {@link #getType()}.
         */
        public AssetEntry setDistributor(String distributor) {
            this.distributor = distributor;
            return this;
        }

        @Override
        public String getType() {
            // Type and distributor are the same field. It is compared with distributorsType here
            // and with soundType in startLoading.
            return distributor;
        }

        public void markConversion(boolean needsConversion) {
            // Once set, the flag stays set.
            this.needsConversion = this.needsConversion || needsConversion;
        }
    }

    /**
     * Ties a platform asset to its entry, so its type and path come from that entry. collectAssets
     * filters image atlas holders through getEntry.
     */
    public static abstract class AssetHolder implements PlatformAsset {

        private AssetEntry entry;

        public AssetHolder(AssetEntry entry) {
            this.entry = entry;
        }

        @Override
        public String getType() {
            return entry.getType();
        }

        @Override
        public String getPath() {
            return entry.getPath();
        }

        public AssetEntry getEntry() {
            return entry;
        }

        public boolean isBootstrapEntry() {
            return entry.isBootstrap();
        }
    }

    /**
     * Receives a value from 0 to 100 on every progress tick. onDone comes from
     * LoadCompletionCallback, which calls it once per completion task.
     */
    public interface ProgressCallback {
        /**
         * Called while loading is in progress.
         *
         * @param percentage Percentage complete.
         */
        void onProgress(float percentage);

        /**
         * Called when loading is complete.
         */
        void onDone();
    }

    public interface SpriteAsset extends PlatformAsset {
        Sprite.FrameSource loadSprite(String s);

        String getAssetName();
    }

    /**
     * Type string that startLoading compares with each asset's type to move sound assets into
     * their own list.
     */
    final public static String soundType=new String(new char[]{'s', 'o', 'u', (char) (int) Math.abs(110.0F),
            (char) (int) Math.abs(100L), 's'});
}
