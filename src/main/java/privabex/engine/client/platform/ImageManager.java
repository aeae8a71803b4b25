/*
 * Keeps the catalogue of image assets the game may load, and hands out bitmaps for them.
 * Registration methods build AssetEntry definitions and send them into the catalogue through
 * addImageAsset, which keys by path and merges the map sections of repeats: initialize covers the
 * global UI, effect and prop images, the map methods cover map slices, covers, deformations,
 * properties and vehicles, and addPlayerSprites with its two helpers covers character sheets.
 * getReady turns a caller's path into a catalogue name and returns a cached bitmap, a cut-out of a
 * packed sheet, or a new platform bitmap. Sprite atlas text is parsed by buildCombinedSpriteAtlas
 * into per-orientation frame lists, and atlas load tasks are cached by sprite name.
 * clearMapDependentImages drops every definition, bitmap, atlas and tile map tied to a map name,
 * so a map's images must be registered again after it and before they are requested.
 */
package privabex.engine.client.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import privabex.engine.client.MapScreen;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.CallbackParam;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.map.FenceType;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.Distributor;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.policeunits.PoliceUnitB;
import privabex.engine.client.player.policeunits.PoliceUnitA;
import privabex.engine.client.resource.AssetLoader.AssetEntry;
import privabex.engine.client.resource.AssetLoader.MapSVGSectionIndex;
import privabex.engine.client.util.Log;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.entity.WeaponType;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.player.PlayerGroup;
import privabex.engine.client.player.enemy.ThugGangster;
import privabex.engine.client.player.enemy.SniperGangster;
import privabex.engine.client.player.enemy.BruteGangster;
import privabex.engine.client.player.enemy.HeavyGangster;
import privabex.engine.client.player.enemy.EnemyGangster;
import privabex.engine.client.domain.map.MapArea.CoverArea;
import privabex.engine.client.domain.map.MapArea.DamagableArea;
import privabex.engine.client.domain.map.MapArea.DamagableAreaCustomDeformation;
import privabex.engine.client.resource.AssetLoader.PropertyRequest;
import privabex.engine.client.resource.AssetLoader.WeaponRequest;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map.Entry;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.domain.map.VehicleMetaData.VehicleBodyDamageAreaMetadata;
import privabex.engine.client.domain.map.VehicleMetaData.VehicleDamageAreaMetadata;
import privabex.engine.client.domain.map.VehicleMetaData.VehicleDamageAreaTransformationMetadata;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.resource.Fonts;
import privabex.engine.client.util.TestFunctions;
import java.util.Collection;
import privabex.engine.client.domain.map.InitialVehicle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.resource.AssetLoader.AssetHolder;
import privabex.engine.client.sprite.Sprite.FrameSource;
import privabex.engine.client.ui.dialog2.layout.Element.ImageElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.Callback;

/**
 * Subclasses supply the platform side: creating, loading, measuring and disposing bitmaps, the
 * images root returned by getImagesPath, and the atlas and tile map load tasks. The catalogue,
 * path conversion and sprite registration live here, and several entry points (getReady, onReady,
 * initialize, getDimensions, isManagedImage) are final.
 */
public abstract class ImageManager {

    /**
     * Static, so every ImageManager instance shares it. addPlayerSprites2 sets it the first time
     * it registers the in-vehicle sheets and skips that block while it stays true.
     * clearMapDependentImages sets it back to false, so those sheets are offered to the callback
     * again after a map change.
     */
    private static boolean sharedPlayerVehicleSpritesAdded;
    // The sprite factories ask for one picture per direction: addPlayerSprites registers no combined sheets.
    public static boolean useCombinedSprites = false;
    public static boolean useMirrorSprites = true;
    /**
     * Read by getSpritesDir to choose between the sprites_32_packed and sprites_256_packed
     * folders, and initialised from isMobile() when the class loads. Paths are built from it at
     * registration time, so a later change only affects entries registered afterwards. Definitions
     * already in the catalogue keep the old folder name.
     */
    public static boolean useReducedColorDepth = PrivabexEngineCoreLoader.isMobile();

    /**
     * Base for the tile map loaders that createSpriteSheetLoadTask returns for the terrain and
     * asphalt JSON files. Loading is judged only by the parsed bundle: isLoaded stays false until
     * a subclass makes getJSON return non-null.
     */
    public abstract static class AbstractAtlasLoadTask extends AssetLoader.AssetHolder {
        public AbstractAtlasLoadTask(AssetLoader.AssetEntry definition) {
            super(definition);
        }

        @Override
        public boolean isLoaded() {
            return getJSON() != null;
        }

        public abstract PlatformPropertyBundle getJSON();
    }

    /**
     * Pixel size as returned by getImageInfo and cached per path by getDimensions. onReadyHolder
     * uses it to fill in a missing width or height. The fields are public and mutable, so changing
     * a cached instance changes what later getDimensions calls return.
     */
    public static class ImageSize {
        public int width = 0;
        public int height = 0;

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * When true, getImageAtlasPosition prefers, among several packed positions for one image, the
     * one whose sheet path contains maps_packed. When false, or when there is only one position,
     * the first registered position is used.
     */
    private boolean imageAtlasPreferMapBackgroundSheets;

    /**
     * Asphalt tile map load task, created when a map with a map model or the tiles renderer is
     * registered. clearMapDependentImages sets it to null when its entry carries a map name.
     * getTileMapAsphalt may therefore return null.
     */
    private AbstractAtlasLoadTask tileMapAsphalt;

    /**
     * Terrain counterpart of tileMapAsphalt. The mock test branch of initialize also sets it when
     * a requested asset path contains terrain-map.json.
     */
    private AbstractAtlasLoadTask tileMapTerrain;

    /**
     * Holder for a packed image sheet, kept in imageAtlasAssets. isLoaded reports the private
     * loaded flag. clearMapDependentImages removes the instances whose entry has a map name.
     */
    protected abstract static class ImageAtlas extends AssetLoader.AssetHolder {
        @Override
        public boolean isLoaded() {
            return loaded;
        }

        private boolean loaded;

        protected ImageAtlas() {
            super(null);
        }
    }

    /**
     * Where one image lies inside a packed sheet. x and y locate the packed pixels, and
     * widthPacked and heightPacked give their size on the sheet. widthOriginal and heightOriginal
     * give the size before packing, which ImageSheetImage reports as its width and height. offsetX
     * and offsetY are the offsets recorded with the position. imageSheetPath names the sheet,
     * which getReady resolves as an ordinary catalogued image.
     */
    public static class ImageAtlasPosition {
    	public short x;
    	public short y;
    	public short widthOriginal;
    	public short heightOriginal;
    	public short widthPacked;
    	public short heightPacked;
    	public short offsetX;
    	public short offsetY;
    	public String imageSheetPath;
    }

    // Caches

    private AssetsMap<AssetLoader.AssetEntry> imageAssets = createAssetsMap(10000);
    /**
     * Bitmaps getReady has already created for standalone images, keyed by the definition's path.
     * The definitions themselves are kept in imageAssets, just above. A definition with no bitmap
     * here has not been requested yet. clearMapDependentImages disposes and removes the bitmaps of
     * map-specific definitions.
     */
    private AssetsMap<PlatformBitmap> imagesList = createAssetsMap(10000);
    /**
     * Maps each sprite atlas text definition to the sprite name used as key in spriteAtlases: a
     * character atlas to its sprite name such as player01, the in-vehicle atlas to invehicle, and
     * a vehicle rims atlas to the lower-cased vehicle type. getOrCreateSpriteAtlasAsset relies on
     * this name matching getAssetName of the load task it creates.
     */
    private Map<AssetLoader.AssetEntry, String> spriteAtlasAssets = new HashMap<>(100);
    /**
     * Sprite atlas load tasks by sprite name. getOrCreateSpriteAtlasAsset fills it on demand,
     * getSpriteAtlas reads it, and clearMapDependentImages removes map-specific tasks.
     */
    private Map<String, AssetLoader.SpriteAsset> spriteAtlases = new HashMap<>(100);
    /**
     * Packed image sheets. getImageAtlasAssets returns this list itself, not a copy, and
     * clearMapDependentImages prunes the map-specific ones from it.
     */
    private List<ImageAtlas> imageAtlasAssets = new ArrayList<ImageAtlas>();
    /**
     * For each image path, every position that image has on a packed sheet; getImageAtlasPosition
     * picks one. getReady serves an image with no entry here as a standalone bitmap.
     */
    private Map<String, List<ImageAtlasPosition>> imageAtlasPositions = new HashMap<String, List<ImageAtlasPosition>>();
    /**
     * Cut-out wrappers created by getReady, keyed by the image path, an underscore and the sheet
     * path. The same image on two sheets therefore yields two separate wrappers.
     */
    private Map<String, ImageSheetImage> imageAtlasImages = new HashMap<String, ImageSheetImage>();
    /**
     * Cache for getDimensions, keyed by the path exactly as passed with no path conversion. Two
     * spellings of the same image are measured and cached separately.
     */
    private Map<String, ImageSize> imageDimensions = new HashMap<String, ImageSize>();

    /**
     * A rectangle of a packed sheet posing as a bitmap of its own. Loading and readiness go to the
     * shared sheet, while width and height are the unpacked sizes, so layout code sizes it like
     * the original file. Drawing it requires getSheet and getPosition to locate the pixels.
     */
    public static class ImageSheetImage extends PlatformBitmap {

        private PlatformBitmap sheet;
        private ImageAtlasPosition position;

        public ImageSheetImage(AssetLoader.AssetEntry def, PlatformBitmap sheet, ImageAtlasPosition position) {
            super(def);
            this.sheet = sheet;
            this.position = position;
        }

        /**
         * Ready exactly when the whole sheet is ready; there is no loading per cut-out.
         */
        @Override
        public boolean isLoaded() {
            return sheet.isLoaded();
        }

        public ImageAtlasPosition getPosition() {
            return position;
        }

        /**
         * Original, unpacked width, not the packed width on the sheet.
         */
        @Override
        public int getWidth() {
            return position.widthOriginal;
        }

        /**
         * Loading any cut-out loads the shared sheet, which also makes every other image packed on
         * that sheet ready.
         */
        @Override
        public void load() {
            sheet.load();
        }

        public PlatformBitmap getSheet() {
            return sheet;
        }

        @Override
        public int getHeight() {
            return position.heightOriginal;
        }

        /**
         * Empty: disposing a cut-out leaves the shared sheet and the other images on it loaded.
         * prepare below is empty as well.
         */
        @Override
        public void release() { }

        @Override
        public void prepare() { }
    }

    /*
     * AssetsMap
     */

    public interface AssetsMap<T extends AssetDescriptor> {

        /**
         * In SimpleAssetsMap, a null value throws IllegalArgumentException and a value whose path
         * is already present is ignored, so the first definition stored for a path stays.
         */
        void add(T value);

        /**
         * Calls the visitor once per stored value. SimpleAssetsMap iterates its HashMap while
         * doing so, so the visitor must not add or remove entries of the same map;
         * clearMapDependentImages therefore collects paths first and removes them after the visit.
         */
        void visit(CallbackParam<T> visitor);

        /**
         * Lookup by the exact path string; returns null when the path is absent.
         */
        T get(String Key);

        /**
         * Removes the value stored for the path and returns it; returns null when the path is
         * absent.
         */
        T remove(String Key);

        int size();
    }

	/**
	 * Adds all images to the image queue that are required for the given map
	 * @param mapMetadata the metadata of the map
	 * @param mia the map instance to get initial enemies and map restrictions from (only considered for the old map)
	 */
	private void addMapDependentImagesBackwardsCompatible(MapMetadata mapMetadata, MapInstanceAbstract mia) {	
		Log.info("Adding map dependent images for map [" + mapMetadata + "]");
		
		// Maps each sprite name to the orientations that the old map's initial AIs face. For any
		// other map it stays empty, so the enemy loop below registers nothing; the sector-based
		// addMapDependentImages overload registers enemy sprites from sector data instead.
		final Map<String, Set<Orientation>> sprites2Orientations = new HashMap<String, Set<Orientation>>();
		if (mapMetadata.mapName.equals(GameConstants.OLD_MAP_NAME)) {
			List<AI> initAIs = new ArrayList<AI>();
			// Builds the old map's AI list only to read sprite names and orientations; the
			// restrictions list is thrown away. mia is passed through and is null when the call
			// came through addMapDependentImages(MapMetadata).
			oldMapGetInitialAIsAndMapRestrictions(initAIs, new ArrayList<MapRestriction>(), mia);
			for (AI ai : initAIs) {
				// Groups orientations by sprite name. Two AIs that share a sprite and face WEST
				// and SOUTH produce one entry holding both orientations.
				Set<Orientation> orientations = sprites2Orientations.get(ai.getResourceName());
				if (orientations == null) {
					orientations = new HashSet<Orientation>();
					sprites2Orientations.put(ai.getResourceName(), orientations);
				}
				orientations.add(ai.getOrientation());
			}
		}
		
		// Adapter that sends every sprite entry straight into the catalogue. addPlayerSprites
		// never calls addImageAsset itself; it only calls the callback it is given.
		CallbackParam<AssetEntry> cpHandler = new CallbackParam<AssetEntry>() {
			@Override
			public void perform(AssetEntry assetDef) {
				addImageAsset(assetDef);
			}
		};

		// Enemy characters
		for (Map.Entry<String, Set<Orientation>> entry : sprites2Orientations.entrySet()) {
			// The global flag is true only for player01. The orientation set travels through
			// addPlayerSprites into addPlayerSprites2, where it reaches addOrientations on the
			// idle sheets; on mobile it is discarded there.
			addPlayerSprites(entry.getKey(), entry.getKey().equals("player01"), null, entry.getValue(), "player01", cpHandler);
		}
		
		// Add characters for player, pedestrians and enemies to the image manager
		addPlayerSprites("player01", true, null, null, "player01", cpHandler);
		// Every registered pedestrian type gets its sprites. addPlayerSprites stops pedestrians
		// after the die2 group, so they get no weapon, idle or in-vehicle sheets.
		for (String pedestrianSpriteName : Pedestrian.getRegisteredTypes()) {
			Log.info("Adding images to image manager for pedestrian '" + pedestrianSpriteName + "'");
			addPlayerSprites(pedestrianSpriteName, false, null, null, "player01", cpHandler);
		}
		// Police units and the distributor are registered on every map with global false. The
		// distributor returns from addPlayerSprites right after its transact group, and its
		// entries carry the assetgroup_distributor group.
		addPlayerSprites(PoliceUnitA.unitName, false, null, null, "player01", cpHandler);
		addPlayerSprites(PoliceUnitB.unitName, false, null, null, "player01", cpHandler);
		addPlayerSprites(Distributor.kind, false, null, null, "player01", cpHandler);
		
		// Add game world images
		int tutorialViewportWidth = PrivabexEngineCoreLoader.getInstance().getViewportWidth();
		// The tutorial viewport is a screen-sized rectangle centred on the start position: the old
		// map uses playerStartPosition and every other map playerStartPositionTutorial. Example:
		// an 800 x 600 viewport around (1000, 1000) starts at (600, 700).
		int tutorialViewportHeight = PrivabexEngineCoreLoader.getInstance().getViewportHeight();
		int tutorialViewPortX = mapMetadata.mapName.equals(GameConstants.OLD_MAP_NAME) ? 
				mapMetadata.playerStartPosition.getRoundedX() - tutorialViewportWidth / 2 :
				mapMetadata.playerStartPositionTutorial.getRoundedX() - tutorialViewportWidth / 2;
		int tutorialViewPortY = mapMetadata.mapName.equals(GameConstants.OLD_MAP_NAME) ?
				mapMetadata.playerStartPosition.getRoundedY() - tutorialViewportHeight / 2 :
				mapMetadata.playerStartPositionTutorial.getRoundedY() - tutorialViewportHeight / 2;
		Log.info("Tutorial viewport = [" + tutorialViewPortX + "/" + tutorialViewPortY + ", " + tutorialViewportWidth + "x" + tutorialViewportHeight + "]");
		
		// Maps without a map model are drawn from pre-sliced background images. Each slice becomes
		// one asset tied to an SVG section of the map.
		if (mapMetadata.mapModel == null) {
			// Slices are png for tile-rendered maps and jpg otherwise.
			String imageExtension = mapMetadata.useTilesRenderer ? "png" : "jpg";
			// The returned grid may contain null cells; those cells are skipped below.
			String[][] chunkImages = MapInstanceAbstract.buildSliceUrls(mapMetadata.getXFixed(), mapMetadata.getYFixed(), mapMetadata.getMaxX(), mapMetadata.getMaxY(), mapMetadata.mapName, imageExtension, mapMetadata.backgroundImageSlices);
			for (int x = 0; x < chunkImages.length; x++) {
				for (int y = 0; y < chunkImages[x].length; y++) {
					String chunkImage = chunkImages[x][y];
					if (chunkImage != null) {
						// Drops the first four characters of the slice URL, the length of "core",
						// and prefixes the images root.
						String chunkImageFullGwtPath = getImagesPath() + chunkImage.substring("core".length());
						// 1-based SVG section of the slice. Here x advances by the chunk height
						// and y by the chunk width. Example: chunk height 512, svgWidth 2048 and x
						// = 5 give 1 + floor(2560 / 2048) = 2.
						int mapSvgIndexX = 1 + (int)Math.floor((x * (double)MapInstanceAbstract.getChunkHeight()) / mapMetadata.svgWidth);
						int mapSvgIndexY = 1 + (int)Math.floor((y * (double)MapInstanceAbstract.getChunkWidth()) / mapMetadata.svgHeight);
						MapSVGSectionIndex svgSectionIndex = new MapSVGSectionIndex(mapMetadata.mapName, mapSvgIndexX, mapSvgIndexY);
						// Pixel origin of the slice, using the same axis pairing as the section
						// index above.
						int coverLoadStartX = x * MapInstanceAbstract.getChunkHeight();
						int coverLoadStartY = y * MapInstanceAbstract.getChunkWidth();
						// A slice that overlaps the tutorial viewport, edges included, gets
						// lazyLoad false, which the log reports as used in the tutorial; every
						// other slice is lazy. Example: a chunk 512 wide at x = 1024 against a
						// viewport spanning 600 to 1400 on x overlaps on that axis, because 1536
						// >= 600 and 1024 <= 1400.
						boolean lazyLoad = (coverLoadStartX + MapInstanceAbstract.getChunkHeight() >= tutorialViewPortX &&
								coverLoadStartX <= tutorialViewPortX + tutorialViewportWidth &&
								coverLoadStartY + MapInstanceAbstract.getChunkWidth() >= tutorialViewPortY &&
								coverLoadStartY <= tutorialViewPortY + tutorialViewportHeight) ? false : true;
						Log.info("Adding map image '" + chunkImageFullGwtPath + "' with map section dependency [" + svgSectionIndex.getIndexX() + "/" + svgSectionIndex.getIndexY() + "] (used in tutorial = " + !lazyLoad + ")");
						// The fifth argument is null, so no weapon request. The third argument is
						// the map name that clearMapDependentImages tests, so the slice is dropped
						// on the next map change.
						addImageAsset(new AssetEntry(chunkImageFullGwtPath, svgSectionIndex, mapMetadata.mapName, lazyLoad, null));
					}
				}
			}
		}
		
		// The shared tile textures, fences, road markings and sidewalk images are all flagged not
		// swappable. Generated-map images added at the end of this block are not. They are named
		// as the assets keep them and getReady resolves the renderers' unpacked-maps/ names: gfx/tiles/…
		if (mapMetadata.mapModel != null || mapMetadata.useTilesRenderer) {
			// Terrain tile images
			AssetEntry terrainTileTexture = new AssetEntry(getImagesPath() + "/tiles/terrain-tileimages.jpg", mapMetadata.mapName);
			terrainTileTexture.asNotSwappable(true);
			addImageAsset(terrainTileTexture);
			
			// Terrain tilemap
			tileMapTerrain = createSpriteSheetLoadTask(new AssetEntry(getImagesPath() + "/tiles/terrain-map.json", mapMetadata.mapName));
			
			// Asphalt tile images
			AssetEntry asphaltTileTexture = new AssetEntry(getImagesPath() + "/tiles/asphalt-tileimages.jpg", mapMetadata.mapName);
			asphaltTileTexture.asNotSwappable(true);
			addImageAsset(asphaltTileTexture);
			
			// Asphalt tilemap
			tileMapAsphalt = createSpriteSheetLoadTask(new AssetEntry(getImagesPath() + "/tiles/asphalt-map.json", mapMetadata.mapName));
			
			for (FenceType type : FenceType.values()) {
				// Add fence images
				AssetEntry fenceCornerH = new AssetEntry(getImagesPath() + "/fences/" + type.name().toLowerCase(Locale.ENGLISH) + "/corner_horizontal.png", mapMetadata.mapName);
				fenceCornerH.asNotSwappable(true);
				addImageAsset(fenceCornerH);
				AssetEntry fenceCornerV = new AssetEntry(getImagesPath() + "/fences/" + type.name().toLowerCase(Locale.ENGLISH) + "/corner_vertical.png", mapMetadata.mapName);
				fenceCornerV.asNotSwappable(true);
				addImageAsset(fenceCornerV);
				AssetEntry fenceV = new AssetEntry(getImagesPath() + "/fences/" + type.name().toLowerCase(Locale.ENGLISH) + "/vertical.png", mapMetadata.mapName);
				fenceV.asNotSwappable(true);
				addImageAsset(fenceV);
				AssetEntry fenceH = new AssetEntry(getImagesPath() + "/fences/" + type.name().toLowerCase(Locale.ENGLISH) + "/horizontal1.png", mapMetadata.mapName);
				fenceH.asNotSwappable(true);
				addImageAsset(fenceH);
				
				// Add each horizontal variant not yet added
				Set<Integer> loaded = new HashSet<Integer>();
				// Seeded with 1 because horizontal1 was added just above, and each added variant
				// is recorded, so repeats are skipped. Example: variants {1, 3, 3, 2} add only
				// horizontal3 and horizontal2.
				loaded.add(1);
				for (int i=0; i<type.getHorizontalVariants().length; i++) {
					Integer horizontalVariant = type.getHorizontalVariants()[i];
					if (!loaded.contains(horizontalVariant)) {
						AssetEntry fenceHVariant = new AssetEntry(getImagesPath() + "/fences/" + type.name().toLowerCase(Locale.ENGLISH) + "/horizontal" + horizontalVariant + ".png", mapMetadata.mapName);
						fenceHVariant.asNotSwappable(true);
						addImageAsset(fenceHVariant);
						loaded.add(horizontalVariant);
					}
				}
			}
			
			// Road marking images shared by every tile-rendered map but tagged with this map's
			// name, so clearMapDependentImages drops them and the next such map adds them again.
			AssetEntry zebraHorizontal = new AssetEntry(getImagesPath() + "/roadmarkings/zebra_stripe_horizontal.png", mapMetadata.mapName);
			zebraHorizontal.asNotSwappable(true);
			addImageAsset(zebraHorizontal);
			AssetEntry zebraVertical = new AssetEntry(getImagesPath() + "/roadmarkings/zebra_stripe_vertical.png", mapMetadata.mapName);
			zebraVertical.asNotSwappable(true);
			addImageAsset(zebraVertical);
			AssetEntry crackImage = new AssetEntry(getImagesPath() + "/roadmarkings/crack0.png", mapMetadata.mapName);
			crackImage.asNotSwappable(true);
			addImageAsset(crackImage);
			AssetEntry patchImage = new AssetEntry(getImagesPath() + "/roadmarkings/patch1.png", mapMetadata.mapName);
			patchImage.asNotSwappable(true);
			addImageAsset(patchImage);
			AssetEntry manholeImage = new AssetEntry(getImagesPath() + "/roadmarkings/manhole.png", mapMetadata.mapName);
			manholeImage.asNotSwappable(true);
			addImageAsset(manholeImage);
			AssetEntry asphaltEdgeH = new AssetEntry(getImagesPath() + "/roadmarkings/asphalt-edge-horizontal-south.png", mapMetadata.mapName);
			asphaltEdgeH.asNotSwappable(true);
			addImageAsset(asphaltEdgeH);
			AssetEntry asphaltEdgeV = new AssetEntry(getImagesPath() + "/roadmarkings/asphalt-edge-vertical-west.png", mapMetadata.mapName);
			asphaltEdgeV.asNotSwappable(true);
			addImageAsset(asphaltEdgeV);
			// Litter images 1 to 27; the loop bound is exclusive.
			for (int i=1; i<28; i++) {
				AssetEntry litterImage = new AssetEntry(getImagesPath() + "/roadmarkings/litter" + i + ".png", mapMetadata.mapName);
				litterImage.asNotSwappable(true);
				addImageAsset(litterImage);
			}
			
			// Sidewalk stains 1 to 8.
			for (int i=1; i<9; i++) {
				AssetEntry sidewalkImage = new AssetEntry(getImagesPath() + "/sidewalk/stain" + i + ".png", mapMetadata.mapName);
				sidewalkImage.asNotSwappable(true);
				addImageAsset(sidewalkImage);
			}
			
			// Sidewalk weeds 1 to 4.
			for (int i=1; i<5; i++) {
				AssetEntry sidewalkImage = new AssetEntry(getImagesPath() + "/sidewalk/weeds" + i + ".png", mapMetadata.mapName);
				sidewalkImage.asNotSwappable(true);
				addImageAsset(sidewalkImage);
			}
			
			// Sidewalk
			{
				// Each sidewalk piece sits in its own brace block. The braces only limit each
				// variable's scope, so the repeated name sidewalkSh never clashes.
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/sidewalk_horizontal.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSv = new AssetEntry(getImagesPath() + "/sidewalk/sidewalk_vertical.png", mapMetadata.mapName);
				sidewalkSv.asNotSwappable(true);
				addImageAsset(sidewalkSv);
			}
			{
				AssetEntry curbImageHorizontalN = new AssetEntry(getImagesPath() + "/sidewalk/curb_horizontal_north.png", mapMetadata.mapName);
				curbImageHorizontalN.asNotSwappable(true);
				addImageAsset(curbImageHorizontalN);
			}
			{
				AssetEntry curbImageHorizontalS = new AssetEntry(getImagesPath() + "/sidewalk/curb_horizontal_south.png", mapMetadata.mapName);
				curbImageHorizontalS.asNotSwappable(true);
				addImageAsset(curbImageHorizontalS);
			}
			{
				AssetEntry curbVertical = new AssetEntry(getImagesPath() + "/sidewalk/curb_vertical_west.png", mapMetadata.mapName);
				curbVertical.asNotSwappable(true);
				addImageAsset(curbVertical);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/corner_southwest.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/corner_northwest.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/corner_inside_southwest.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/corner_inside_northwest.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/driveway_cement.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
				
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/driveway_north_sideeast.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/driveway_north_sidewest.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/driveway_south_sideeast.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/driveway_south_sidewest.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/driveway_west_sidenorth.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/driveway_west_sidesouth.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/crack_vertical_1.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/crack_vertical_2.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/crack_horizontal_1.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/crack_horizontal_2.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/stormdrain_north.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/stormdrain_south.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetEntry sidewalkSh = new AssetEntry(getImagesPath() + "/sidewalk/stormdrain_west.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			
			// Labels are optional. Each label is taken as a path relative to the images root and
			// tagged with this map's name, without the not-swappable flag.
			if (mapMetadata.getLabels() != null) {
				for (String generatedImageAsset : mapMetadata.getLabels()) {
					addImageAsset(new AssetEntry(getImagesPath() + "/" + generatedImageAsset, mapMetadata.mapName));
				}
			}
		}
		
		// Cover slices of the old map. Every SVG section except (1,1) and (3,1) gets its slices,
		// all lazy and tied to their section. The loops count from 0 and section indices from 1,
		// hence i + 1 and j + 1.
		if (mapMetadata.mapName.equals(GameConstants.OLD_MAP_NAME)) {
			// Lazy-load other cover areas
			Log.info("Adding cover areas for old map");
			// Sections skipped by both the cover walk and the deformation walk below. contains
			// compares these through Position.equals.
			Position[] UNTOUCHEDSVGINDICES = new Position[] {new Position(1,1), new Position(3,1) }; 
			List<Position> untouchedSections = Arrays.asList(UNTOUCHEDSVGINDICES);
			for (int i=0; i<mapMetadata.svgHorizontalSections; i++) {
				for (int j=0; j<mapMetadata.svgVerticalSections; j++) {
					// For a section grid of 4 x 2, this visits seven sections: (2,1), (4,1) and
					// (1,2) to (4,2).
					if (!untouchedSections.contains(new Position(i+1, j+1))) {
						String[][] coverChunks = MapInstanceAbstract.buildCoverSliceUrls(i, j, mapMetadata.svgWidth, mapMetadata.svgHeight, mapMetadata.mapName);
						for (int x = 0; x < coverChunks.length; x++) {
							for (int y = 0; y < coverChunks[x].length; y++) {
								String coverChunkImage = coverChunks[x][y];
								// Every cell of the cover grid must hold a URL, since substring
								// runs on each one. The first four characters are dropped as for
								// the background slices.
								String coverChunkImageFullGwtPath = getImagesPath() + coverChunkImage.substring("core".length());
								int mapSvgIndexX = i + 1;
								int mapSvgIndexY = j + 1;
								MapSVGSectionIndex svgSectionIndex = new MapSVGSectionIndex(mapMetadata.mapName, mapSvgIndexX, mapSvgIndexY);
								// The fourth argument is true, so every cover slice is lazy. The
								// slice's section index lets the loader tie it to that part of the
								// map.
								addImageAsset(new AssetEntry(coverChunkImageFullGwtPath, svgSectionIndex, mapMetadata.mapName, true, null));
							}
						}
					}
				}
			}

			// Add cover area of level 1_1
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/covers/level_1_1_cover_2.png", new MapSVGSectionIndex(mapMetadata.mapName, 1, 1), mapMetadata.mapName, false, null));
		}
		
		// The same section walk for the old map's clearing and damage slices. Section (1,1)
		// instead gets the fixed level_1_1 files added after the loop, which carry only the map
		// name and no section.
		if (mapMetadata.mapName.equals(GameConstants.OLD_MAP_NAME)) {
			// Lazy-load other (un-)clearing and custom deformation areas
			Log.info("Adding deformations for old map");
			Position[] UNTOUCHEDSVGINDICES = new Position[] {new Position(1,1), new Position(3,1) }; 
			List<Position> untouchedSections = Arrays.asList(UNTOUCHEDSVGINDICES);
			for (int i=0; i<mapMetadata.svgHorizontalSections; i++) {
				for (int j=0; j<mapMetadata.svgVerticalSections; j++) {
					if (!untouchedSections.contains(new Position(i+1, j+1))) {
						String[][] deformationImages = MapInstanceAbstract.buildDeformationSliceUrls(i, j, mapMetadata.svgWidth, mapMetadata.svgHeight, mapMetadata.mapName);
						for (int x = 0; x < deformationImages.length; x++) {
							for (int y = 0; y < deformationImages[x].length; y++) {
								String deformationImage = deformationImages[x][y];
								String deformationImageFullGwtPath = getImagesPath() + deformationImage.substring("core".length());
								int mapSvgIndexX = i + 1;
								int mapSvgIndexY = j + 1;
								MapSVGSectionIndex svgSectionIndex = new MapSVGSectionIndex(mapMetadata.mapName, mapSvgIndexX, mapSvgIndexY);
								addImageAsset(new AssetEntry(deformationImageFullGwtPath, svgSectionIndex, mapMetadata.mapName, true, null));
							}
						}
					}
				}
			}
			
			// Deformations and clearing of map L_1_1
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/clearingdeformations/level_1_1_deformation_1_clearing.png", mapMetadata.mapName));
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/clearingdeformations/level_1_1_deformation_1_damage.png", mapMetadata.mapName));
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/clearingdeformations/level_1_1_deformation_2_clearing.png", mapMetadata.mapName));
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/clearingdeformations/level_1_1_deformation_2_damage.png", mapMetadata.mapName));
			
			// Custom deformations on screen (shattered windows etc.)
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/customdeformations/taco_shattered.png", mapMetadata.mapName));
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/customdeformations/liquor_shattered.png", mapMetadata.mapName));
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/customdeformations/liquordoorleft_shattered.png", mapMetadata.mapName));
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/customdeformations/liquordoorright_shattered.png", mapMetadata.mapName));
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/customdeformations/car1_front_shattered_left.png", mapMetadata.mapName));
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/customdeformations/car1_front_shattered_right.png", mapMetadata.mapName));
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/customdeformations/car1_rear_shattered.png", mapMetadata.mapName));
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/customdeformations/car1_left_shattered.png", mapMetadata.mapName));
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/customdeformations/car1_right_shattered.png", mapMetadata.mapName));
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/customdeformations/villawindow_shattered01_south.png", mapMetadata.mapName));
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/customdeformations/villawindow_shattered_north.png", mapMetadata.mapName));
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/customdeformations/villawindow_shattered_east.png", mapMetadata.mapName));
			addImageAsset(new AssetEntry(getImagesPath() + "/maps/level/customdeformations/villawindow_shattered_west.png", mapMetadata.mapName));
		}
		
		// Each property's images with preload false. addImagesForProperty returns early when a
		// property's main image path is already catalogued, so properties of the same type and
		// orientation are only added once.
		for (PropertyMetadata property : mapMetadata.properties) {
			addImagesForProperty(mapMetadata, property, false, cpHandler);
		}
	}

    /**
     * Builds one AssetEntry per idle-transition sheet of spriteName and passes each to
     * callback.perform as soon as it is built. On the first call process-wide, it then does the
     * same for the shared in-vehicle sheets. Every call ends by delegating to addPlayerSprites3.
     * The callback therefore runs 40 times on a normal call and 136 times on the first one: 5 idle
     * transitions × 8 directions, plus 12 in-vehicle pose groups × 8 directions. callback is
     * dereferenced unconditionally and must not be null. onLoadCmd is not read here and is only
     * forwarded; assetGroup and topLevelDir_Invehicle matter only inside the one-time in-vehicle
     * block.
     */
    private void addPlayerSprites2(final String spriteName, boolean lazy, AssetLoader.MapSVGSectionIndex sectionIndex,
                                   String topLevelDir, Set<Orientation> augmentOrientations,
                                   String onLoadCmd, CallbackParam<AssetLoader.AssetEntry> callback, String assetGroup, String spritesDirOfTopLevelDir,
                                   String topLevelDir_Invehicle, boolean forceLazy) {
        // Starts as the caller's orientation set. It is set to null on mobile just below, so
        // mobile idle sheets never receive it.
        Set<Orientation> actualOrientations = augmentOrientations;

        // Lazy loading of the idle sheets is forced on mobile and whenever forceLazy is set.
        // addPlayerSprites passes its isMob flag as forceLazy, so policeofficer sprites always get
        // these lazily. This value goes to addOrientations, while the constructor's flag is !lazy
        // from the raw parameter.
        boolean isLazy = (lazy || PrivabexEngineCoreLoader.isMobile() || forceLazy);

        if (PrivabexEngineCoreLoader.isMobile()) {
            actualOrientations = null;
        }

        // Idle transition sheets, 8 directions each, in this order: idle1toidle2, idle2toidle1,
        // idle1tostanding, idle2tostanding, standingtoidle1. Each shares the group tag
        // idleframes_<spriteName> (last constructor argument) and has no weapon or property
        // request. Example for player01:
        // <root>/<spritesDir>/player01/player01_idle1toidle2_south.png.
        AssetEntry assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1toidle2_south.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        // Runs before callback.perform because the callback may store the entry at once, as
        // addImageAsset does. The orientation data must therefore already be attached when the
        // entry is handed over.
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1toidle2_west.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1toidle2_southwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1toidle2_southeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1toidle2_north.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1toidle2_northwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1toidle2_northeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1toidle2_east.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2toidle1_south.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2toidle1_west.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2toidle1_southwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2toidle1_southeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2toidle1_north.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2toidle1_northwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2toidle1_northeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2toidle1_east.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1tostanding_southeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1tostanding_south.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1tostanding_west.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1tostanding_southwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1tostanding_north.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1tostanding_northwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1tostanding_northeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1tostanding_east.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2tostanding_southeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2tostanding_south.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2tostanding_west.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2tostanding_southwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2tostanding_north.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2tostanding_northwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2tostanding_northeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2tostanding_east.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_standingtoidle1_southeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_standingtoidle1_south.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_standingtoidle1_west.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_standingtoidle1_southwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_standingtoidle1_north.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_standingtoidle1_northwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_standingtoidle1_northeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_standingtoidle1_east.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.addOrientations(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        // the in-vehicle sprites are shared by all players, so they are registered only once
        if (!sharedPlayerVehicleSpritesAdded) {
            // The first sprite registered after start-up, or after clearMapDependentImages,
            // decides sectionIndex, topLevelDir and assetGroup for every shared in-vehicle entry.
            // Sprites registered later reach none of this block.
            sharedPlayerVehicleSpritesAdded = true;

            // The in-vehicle atlas text does not go to the callback. It goes into
            // spriteAtlasAssets under the name invehicle, which is what
            // AbstractSpriteAtlasLoadTask.getAssetName derives from its folder. Its fourth
            // argument is false, while the sheets below pass true.
            AssetEntry atlasDefinition = new AssetEntry(topLevelDir_Invehicle + "/" + getSpritesDir() + "/invehicle/" + "sprite_atlas.txt",
                    sectionIndex,
                    topLevelDir,
                    false,
                    null);
            // Only the distributor gets a non-null group in addPlayerSprites, and the distributor
            // returns before it calls this method. So from that caller, every setDistributor call
            // in this block receives null.
            atlasDefinition.setDistributor(assetGroup);
            spriteAtlasAssets.put(atlasDefinition, "invehicle");

            // In-vehicle pistol poses: standarmedpointing, shoot, drawandpoint and holster, 8
            // directions each. Each entry is built, tagged with assetGroup, then handed to the
            // callback.
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointing-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointing-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointing-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointing-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointing-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointing-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointing-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointing-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shoot-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shoot-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shoot-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shoot-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shoot-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shoot-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shoot-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shoot-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpoint-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpoint-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpoint-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpoint-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpoint-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpoint-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpoint-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpoint-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holster-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holster-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holster-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holster-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holster-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holster-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holster-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holster-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);


            // Shotgun versions of the same four in-vehicle poses, 8 directions each, built and
            // tagged the same way.
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingshotgun-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingshotgun-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingshotgun-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingshotgun-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingshotgun-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingshotgun-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingshotgun-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingshotgun-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootshotgun-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootshotgun-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootshotgun-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootshotgun-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootshotgun-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootshotgun-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootshotgun-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootshotgun-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointshotgun-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointshotgun-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointshotgun-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointshotgun-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointshotgun-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointshotgun-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointshotgun-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointshotgun-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstershotgun-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstershotgun-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstershotgun-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstershotgun-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstershotgun-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstershotgun-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstershotgun-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstershotgun-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);


            // Machine gun versions of the four in-vehicle poses. These are passed to the callback
            // straight from the constructor, and the holster group further down goes back to the
            // tagged pattern.
            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingmachinegun-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingmachinegun-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingmachinegun-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingmachinegun-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingmachinegun-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingmachinegun-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingmachinegun-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingmachinegun-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootmachinegun-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootmachinegun-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootmachinegun-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootmachinegun-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootmachinegun-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootmachinegun-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootmachinegun-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootmachinegun-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointmachinegun-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointmachinegun-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointmachinegun-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointmachinegun-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointmachinegun-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointmachinegun-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointmachinegun-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointmachinegun-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstermachinegun-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstermachinegun-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstermachinegun-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstermachinegun-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstermachinegun-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstermachinegun-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstermachinegun-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetEntry(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstermachinegun-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setDistributor(assetGroup);

            callback.perform(assetDefinition);
        }

        // Hands over to the second half. The parameters arrive under new names: lazy becomes dead,
        // topLevelDir becomes category, onLoadCmd becomes secondarySpriteName and
        // spritesDirOfTopLevelDir becomes modDirectory.
        addPlayerSprites3(spriteName, lazy, sectionIndex, topLevelDir, onLoadCmd, callback, spritesDirOfTopLevelDir);
    }

    /**
     * Registers 176 sheets for spriteName, 8 directions each. There are four idle groups, and for
     * each of pistol, shotgun and machine gun: injured2, standarmed, point, draw and two death
     * groups. Every entry gets setNeedsConversion(true). The idle, standarmed, point and draw
     * groups pass !dead in the fourth constructor slot; the injured and die groups always pass
     * true.
     */
    private void addPlayerSprites3(String spriteName, boolean dead, AssetLoader.MapSVGSectionIndex mapSection, String category, String secondarySpriteName, CallbackParam<AssetLoader.AssetEntry> callback, String modDirectory) {
		AssetLoader.AssetEntry asset;

        //******************* IDLE ********************
        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2_south.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2_southwest.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2_southeast.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2_north.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2_northwest.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2_northeast.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2_east.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2_west.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1_south.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1_southwest.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1_southeast.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1_north.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1_northwest.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1_northeast.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1_east.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1_west.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1alt_south.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1alt_southwest.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1alt_southeast.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1alt_north.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1alt_northwest.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1alt_northeast.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1alt_east.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1alt_west.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2alt_southeast.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2alt_south.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2alt_west.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2alt_southwest.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.setNeedsConversion(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2alt_north.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2alt_northwest.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2alt_northeast.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2alt_east.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
		asset.setNeedsConversion(true);
		callback.perform(asset);

		//******************* UNARMED ********************

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2_south.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2_southwest.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2_southeast.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2_north.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2_northwest.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2_northeast.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2_east.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2_west.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		//******************* PISTOL ********************
		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmed_south.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmed_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmed_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmed_north.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmed_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmed_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmed_east.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmed_west.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_point_south.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_point_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_point_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_point_north.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_point_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_point_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_point_east.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_point_west.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_draw_south.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_draw_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_draw_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_draw_north.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_draw_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_draw_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_draw_east.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_draw_west.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		//******************* DEATH ********************

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armed_south.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armed_southwest.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armed_southeast.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armed_north.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armed_northwest.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armed_northeast.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armed_east.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armed_west.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.GUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

        // The only group whose weapon request depends on dead. When dead is true there is no
        // request; otherwise it is a SHOTGUN request for secondarySpriteName, which every call
        // from addPlayerSprites in this class fills with player01.
        asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armed_south.png", mapSection, category, true, dead ? null : new AssetLoader.WeaponRequest(secondarySpriteName, WeaponType.SHOTGUN));
        asset.setNeedsConversion(true);
        callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armed_southwest.png", mapSection, category, true, dead ? null : new AssetLoader.WeaponRequest(secondarySpriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armed_southeast.png", mapSection, category, true, dead ? null : new AssetLoader.WeaponRequest(secondarySpriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armed_north.png", mapSection, category, true, dead ? null : new AssetLoader.WeaponRequest(secondarySpriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armed_northwest.png", mapSection, category, true, dead ? null : new AssetLoader.WeaponRequest(secondarySpriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armed_northeast.png", mapSection, category, true, dead ? null : new AssetLoader.WeaponRequest(secondarySpriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armed_east.png", mapSection, category, true, dead ? null : new AssetLoader.WeaponRequest(secondarySpriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armed_west.png", mapSection, category, true, dead ? null : new AssetLoader.WeaponRequest(secondarySpriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		//******************* SHOTGUN ********************

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2shotgun_south.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2shotgun_southwest.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2shotgun_southeast.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2shotgun_north.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2shotgun_northwest.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2shotgun_northeast.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2shotgun_east.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2shotgun_west.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedshotgun_south.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedshotgun_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedshotgun_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedshotgun_north.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedshotgun_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedshotgun_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedshotgun_east.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedshotgun_west.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointshotgun_south.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointshotgun_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointshotgun_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointshotgun_north.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointshotgun_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointshotgun_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointshotgun_east.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointshotgun_west.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawshotgun_south.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawshotgun_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawshotgun_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawshotgun_north.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawshotgun_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawshotgun_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawshotgun_east.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawshotgun_west.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		//******************* DEATH ********************

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedshotgun_south.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedshotgun_southwest.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedshotgun_southeast.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedshotgun_north.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedshotgun_northwest.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedshotgun_northeast.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedshotgun_east.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedshotgun_west.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedshotgun_south.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedshotgun_southwest.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedshotgun_southeast.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedshotgun_north.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedshotgun_northwest.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedshotgun_northeast.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedshotgun_east.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedshotgun_west.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.SHOTGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);
		// Machine gun block, right after the shotgun deaths, with the same pattern and MACHINEGUN
		// requests for spriteName.
		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2machinegun_south.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2machinegun_southwest.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2machinegun_southeast.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2machinegun_north.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2machinegun_northwest.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2machinegun_northeast.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2machinegun_east.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2machinegun_west.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedmachinegun_south.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedmachinegun_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedmachinegun_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedmachinegun_north.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedmachinegun_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedmachinegun_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedmachinegun_east.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedmachinegun_west.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointmachinegun_south.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointmachinegun_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointmachinegun_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointmachinegun_north.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointmachinegun_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointmachinegun_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointmachinegun_east.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointmachinegun_west.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawmachinegun_south.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawmachinegun_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawmachinegun_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawmachinegun_north.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawmachinegun_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawmachinegun_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawmachinegun_east.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawmachinegun_west.png", mapSection, category, !dead, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedmachinegun_south.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedmachinegun_southwest.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedmachinegun_southeast.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedmachinegun_north.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedmachinegun_northwest.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedmachinegun_northeast.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedmachinegun_east.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedmachinegun_west.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedmachinegun_south.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedmachinegun_southwest.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedmachinegun_southeast.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedmachinegun_north.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedmachinegun_northwest.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedmachinegun_northeast.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedmachinegun_east.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetEntry(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedmachinegun_west.png", mapSection, category, true, new AssetLoader.WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		asset.setNeedsConversion(true);
		callback.perform(asset);
	}

    /**
     * One frame of a sprite atlas as parsed by buildCombinedSpriteAtlas. It has a fixed
     * serialVersionUID, so serialized frames stay readable as long as the fields are unchanged.
     */
    public static class SpriteSheetAtlasFrame implements Serializable {
        private static final long serialVersionUID = 1L;
        public short x, y, widthOriginal, heightOriginal;
        public short offsetX, offsetY;
        public short widthPacked, heightPacked;
        public short framenumber; // to order frames correctly
    }

    /**
     * All frames of one sheet, grouped by orientation. buildSpriteAtlasOrderFramesAndValidateAtlas
     * sorts each list in place, and createSpriteProvider turns the result into a FrameSource.
     */
    public static class SpriteSheetAtlas implements Serializable {
        private static final long serialVersionUID = 1L;
        public Map<Orientation, List<SpriteSheetAtlasFrame>> frames;
        public SpriteSheetAtlas(Map<Orientation, List<SpriteSheetAtlasFrame>> frames) {
            super();
            this.frames = frames;
        }
    }

    /**
     * The frame number is the text after the first dot. It returns -1 when there is no dot, the
     * dot is the first character, the line ends with a dot, or the tail does not parse as a short.
     * Examples: "south_x.3" gives 3, "xy: 1, 2" gives -1, and "a.b.3" gives -1 because "b.3" does
     * not parse.
     */
    private short buildSpriteAtlasGetFrameNumber(String key) {
        if (key.indexOf(".") <= 0 || key.endsWith(".")) {
            return -1;
        }
        String frameNumber = key.substring(key.indexOf(".") + 1);
        try {
            return Short.parseShort(frameNumber);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Sorts each orientation's frames by framenumber, then checks that the last number equals the
     * count minus one, i.e. numbering starts at 0. Example: 2, 0, 1 sort to 0, 1, 2 and pass; 0, 2
     * leave last 2 against count 2 and throw a RuntimeException naming path. Only the count and
     * the highest number are compared. No list is ever empty, because a list is only created when
     * a frame is added to it.
     */
    private void buildSpriteAtlasOrderFramesAndValidateAtlas(SpriteSheetAtlas atlas, String path) {
        for (Map.Entry<Orientation, List<SpriteSheetAtlasFrame>> entry: atlas.frames.entrySet()) {
            List<SpriteSheetAtlasFrame> orientationFrames = entry.getValue();
            Collections.sort(orientationFrames, new Comparator<SpriteSheetAtlasFrame>() {
                @Override
                public int compare(SpriteSheetAtlasFrame insideFrame, SpriteSheetAtlasFrame outsideFrame) {
                    // The two shorts are promoted to int before subtracting, so the difference
                    // cannot overflow.
                    return insideFrame.framenumber - outsideFrame.framenumber;
                }
            });
            if (orientationFrames.get(orientationFrames.size()-1).framenumber != orientationFrames.size() - 1) {
                throw new RuntimeException("Error validating sprite atlas '" + path + "', number of frames for orientation " + entry.getKey()
                + " (" + orientationFrames.size() + ") does not match framenumber of the last frame (" + (int)orientationFrames.get(orientationFrames.size() - 1).framenumber
                        + ", zero-base)");
            }
        }
    }

    // Maps a gfx/ path to its counterpart under gfx/_gfx_placeholders/.
    public static String createPlaceholderPath(String filePath) {
        if (filePath.contains("_gfx_placeholders")) {
            // Already a placeholder path.
            return filePath;
        }
        // String.replace swaps every occurrence. Example: <root>/gfx/maps/fences/x.png becomes
        // <root>/gfx/_gfx_placeholders/maps/fences/x.png.
        return filePath.replace("gfx/", "gfx/_gfx_placeholders/");
    }

    /**
     * Inverse of createPlaceholderPath for the paths it produces; a path without the placeholder
     * folder comes back unchanged. clearMapDependentImages needs it because getReady refuses
     * placeholder paths.
     */
    public static String createPlaceholderPathReverted(String filePath) {
        return filePath.replace("gfx/_gfx_placeholders/", "gfx/");
    }

    // Splits the document on '\n'; lines are trimmed unless keepIntegrity is set.
    private static List<String> getAtlasFileLines(String document, boolean keepIntegrity) {
        // The piece after the last newline is always added. So "a\nb\n" yields a, b and an empty
        // line, and an empty document yields one empty line; buildCombinedSpriteAtlas skips blank
        // lines. Trimming also strips the carriage return of Windows line endings, which
        // keepIntegrity keeps.
        List<String> lineParts = new ArrayList<String>();
        int slice = 0;
        for (int i = 0; i < document.length(); i++) {
            if (document.charAt(i) == '\n') {
                String substring = document.substring(slice, i);
                if (!keepIntegrity) {
                    substring = substring.trim();
                }
                lineParts.add(substring);
                slice = i + 1;
            } 
        }
        String substring = document.substring(slice, document.length());
        if (!keepIntegrity) {
            substring = substring.trim();
        }
        lineParts.add(substring);
        return lineParts;
    }

    /**
     * Returns null when the image lies on no packed sheet; getReady then serves it as a standalone
     * bitmap.
     */
    private ImageAtlasPosition getImageAtlasPosition(String horde) {
        List<ImageAtlasPosition> positions = this.imageAtlasPositions.get(horde);
        if (positions == null) {
            return null;
        } else if (!this.imageAtlasPreferMapBackgroundSheets || positions.size() == 1) {
            return positions.get(0);
        } else {
            // Prefer a position on a packed map background sheet.
            for (ImageAtlasPosition pos: positions) {
                // A plain substring match on the sheet path. When no position qualifies, the first
                // position is used as the fallback.
                if (pos.imageSheetPath.contains("maps_packed")) {
                    return pos;
                }
            }
            return positions.get(0);
        }
    }

    /**
     * Paths containing any of these fragments count as placeholders. addImageAsset skips them
     * unless usePlaceholderAssets is configured, and getReady looks them up under the
     * _gfx_placeholders path. The test is a plain contains, so a fragment anywhere in the path
     * matches.
     */
    public static boolean isPlaceholder(String path) {
        if (path.contains("residential_highrise") 
                || path.contains("residential_rowhouse") 
                || path.contains("commercial_single_1")
                || path.contains("commercial_double_1")
                || path.contains("maps/railyard/")
                || path.contains("maps/fences/")
                ) {
            return true;
        } 
        return false;
    }

    /**
     * Fixed enemy setup of the old map, with hard-coded positions and groups. It appends 29 AIs to
     * npcEnemyTargetsNoGroupsFull and 3 restrictions to mapRestrictions without clearing either
     * list first. Every AI is built with mapInstance, which may be null.
     * addMapDependentImagesBackwardsCompatible reads only sprite names and orientations from the
     * result.
     */
    @Deprecated
    public static void oldMapGetInitialAIsAndMapRestrictions(List<AI> npcEnemyTargetsNoGroupsFull, List<MapRestriction> mapRestrictions, MapInstanceAbstract mapInstance) {
            String type = ThugGangster.variantSuffix;
            Position position = new Position(800, 885);
            Enemy dto = new Enemy(0L, type, position, new Position(800, 885), WeaponType.GUN, 40, Orientation.WEST, Orientation.WEST, null,
                    0, GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0);
            // The trailing {} makes this an anonymous subclass, so its getClass() differs from
            // ThugGangster. The same applies to the other AIs created with braces below.
            privabex.engine.client.player.Enemy aiFirst = new ThugGangster(dto, null, mapInstance) {
            };
            // Randomised health: Math.random() * 10 + 25 lies in [25, 35), and the int cast
            // truncates it to a value from 25 to 34.
            aiFirst.getCharacter().setHealth((int)((Math.random() * 10) + 25));
            npcEnemyTargetsNoGroupsFull.add(aiFirst);

            AI ai;
            type = "enemy02d";
            position = (new Position(542, 1536));
            dto = new Enemy(0L, type, position, new Position(542, 1536), 
                    WeaponType.GUN, 50, Orientation.SOUTH, Orientation.SOUTH, null, GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new SniperGangster(dto, null, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);

            PlayerGroup spawn1 = new PlayerGroup();
            type = "enemy02d";
            position = (new Position(1020, 1823));
            // Enemies in one spawn group receive the same PlayerGroup object and its id as a
            // string. Entries with a null spawn and a null id belong to no group.
            dto = new Enemy(0L, type, position, new Position(1020, 1823), 
                    WeaponType.GUN, 30, Orientation.SOUTH, Orientation.SOUTH, "" + spawn1.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            privabex.engine.client.player.Enemy aiSpawn1First = new SniperGangster(dto, spawn1, mapInstance) {};
            npcEnemyTargetsNoGroupsFull.add(aiSpawn1First);

            type = EnemyGangster.spriteSuffix;
            position = (new Position(1125, 1860));
            dto = new Enemy(0L, type, position, new Position(1125, 1860), 
                    WeaponType.SHOTGUN, 65, Orientation.SOUTHWEST, Orientation.SOUTHWEST, "" + spawn1.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            privabex.engine.client.player.Enemy aiSpawn1Second = new EnemyGangster(dto, spawn1, mapInstance) {};
            npcEnemyTargetsNoGroupsFull.add(aiSpawn1Second);
            
            type = "enemy04d";
            position = (new Position(721, 2715));
            dto = new Enemy(0L, type, position, new Position(721, 2715), 
                    WeaponType.GUN, 80, Orientation.WEST, Orientation.WEST, null, GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new HeavyGangster(dto, null, mapInstance) {};
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            PlayerGroup spawn2 = new PlayerGroup();
            type = "enemy03a";
            position = (new Position(1501, 1054));
            dto = new Enemy(0L, type, position, new Position(1501, 1054), 
                    WeaponType.GUN, 95, Orientation.EAST, Orientation.EAST, "" + spawn2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new BruteGangster(dto, spawn2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = ThugGangster.variantSuffix;
            position = (new Position(1525, 1115));
            dto = new Enemy(0L, type, position, new Position(1525, 1115), 
                    WeaponType.GUN, 90, Orientation.NORTH, Orientation.NORTH, "" + spawn2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new ThugGangster(dto, spawn2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy03a";
            position = (new Position(1599, 1007));
            dto = new Enemy(0L, type, position, new Position(1599, 1007), 
                    WeaponType.GUN, 85, Orientation.SOUTH, Orientation.SOUTH, "" + spawn2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new BruteGangster(dto, spawn2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            // Each further group follows the same pattern: a fresh PlayerGroup, whose id string
            // goes into each member's DTO and which is passed as the AI's group.
            PlayerGroup spawnAirshipWar = new PlayerGroup();
            type = "enemy05b";
            position = (new Position(2196, 903));
            dto = new Enemy(0L, type, position, new Position(2196, 903), 
                    WeaponType.SHOTGUN, 45, Orientation.SOUTH, Orientation.SOUTH, "" + spawnAirshipWar.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new EnemyGangster(dto, spawnAirshipWar, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy02d";
            position = (new Position(2299, 920));
            dto = new Enemy(0L, type, position, new Position(2299, 920), 
                    WeaponType.GUN, 95, Orientation.SOUTHWEST, Orientation.SOUTHWEST, "" + spawnAirshipWar.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new SniperGangster(dto, spawnAirshipWar, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            PlayerGroup spawnPiano = new PlayerGroup();
            type = "enemy05b";
            position = (new Position(3361, 979));
            dto = new Enemy(0L, type, position, new Position(3361, 979), 
                    WeaponType.SHOTGUN, 95, Orientation.WEST, Orientation.WEST, "" + spawnPiano.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new EnemyGangster(dto, spawnPiano, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy04d";
            position = (new Position(3325, 935));
            dto = new Enemy(0L, type, position, new Position(3325, 935), 
                    WeaponType.GUN, 95, Orientation.SOUTH, Orientation.SOUTH, "" + spawnPiano.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new HeavyGangster(dto, spawnPiano, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            PlayerGroup spawn6 = new PlayerGroup();
            type = ThugGangster.variantSuffix;
            position = (new Position(2215, 1806));
            dto = new Enemy(0L, type, position, new Position(2215, 1806), 
                    WeaponType.GUN, 85, Orientation.SOUTH, Orientation.SOUTH, "" + spawn6.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new ThugGangster(dto, spawn6, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy02d";
            position = (new Position(2506, 1807));
            dto = new Enemy(0L, type, position, new Position(2506, 1807), 
                    WeaponType.GUN, 85, Orientation.SOUTH, Orientation.SOUTH, "" + spawn6.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new SniperGangster(dto, spawn6, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy04d";
            position = (new Position(2341, 2050));
            dto = new Enemy(0L, type, position, new Position(2341, 2050), 
                    WeaponType.GUN, 85, Orientation.NORTHWEST, Orientation.NORTHWEST, "" + spawn6.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new HeavyGangster(dto, spawn6, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy03a";
            position = (new Position(2393, 1904));
            dto = new Enemy(0L, type, position, new Position(2393, 1904), 
                    WeaponType.MACHINEGUN, 75, Orientation.SOUTH, Orientation.SOUTH, "" + spawn6.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new BruteGangster(dto, spawn6, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = EnemyGangster.spriteSuffix;
            position = (new Position(3380, 1829));
            dto = new Enemy(0L, type, position, new Position(3380, 1829), 
                    WeaponType.SHOTGUN, 75, Orientation.SOUTH, Orientation.SOUTH, null, GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            // Ungrouped enemy: a null group string and a null PlayerGroup, like the first two AIs.
            ai = new EnemyGangster(dto, null, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            PlayerGroup spawnHydroplant1 = new PlayerGroup();
            type = "enemy05b";
            position = (new Position(4029, 2191));
            dto = new Enemy(0L, type, position, new Position(4029, 2191), 
                    WeaponType.SHOTGUN, 75, Orientation.WEST, Orientation.WEST, "" + spawnHydroplant1.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new EnemyGangster(dto, spawnHydroplant1, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy05b";
            position = (new Position(4001, 2266));
            dto = new Enemy(0L, type, position, new Position(4001, 2266), 
                    WeaponType.SHOTGUN, 50, Orientation.NORTHWEST, Orientation.NORTHWEST, "" + spawnHydroplant1.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new EnemyGangster(dto, spawnHydroplant1, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = EnemyGangster.spriteSuffix;
            position = (new Position(3907, 2290));
            dto = new Enemy(0L, type, position, new Position(3907, 2290), 
                    WeaponType.SHOTGUN, 75, Orientation.NORTH, Orientation.NORTH, "" + spawnHydroplant1.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new EnemyGangster(dto, spawnHydroplant1, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            PlayerGroup spawnHydroplant2 = new PlayerGroup();
            type = "enemy03a";
            position = (new Position(4724, 3009));
            dto = new Enemy(0L, type, position, new Position(4724, 3009), 
                    WeaponType.MACHINEGUN, 75, Orientation.NORTH, Orientation.NORTH, "" + spawnHydroplant2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new BruteGangster(dto, spawnHydroplant2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy04d";
            position = (new Position(4583, 2995));
            dto = new Enemy(0L, type, position, new Position(4583, 2995), 
                    WeaponType.GUN, 85, Orientation.EAST, Orientation.EAST, "" + spawnHydroplant2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new HeavyGangster(dto, spawnHydroplant2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy02d";
            position = (new Position(4804, 2967));
            dto = new Enemy(0L, type, position, new Position(4804, 2967), 
                    WeaponType.SHOTGUN, 50, Orientation.WEST, Orientation.WEST, "" + spawnHydroplant2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new SniperGangster(dto, spawnHydroplant2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            PlayerGroup spawnSewers1 = new PlayerGroup();
            type = "enemy03a";
            position = (new Position(4875, 1994));
            dto = new Enemy(0L, type, position, new Position(4875, 1994), 
                    WeaponType.MACHINEGUN, 75, Orientation.EAST, Orientation.EAST, "" + spawnSewers1.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new BruteGangster(dto, spawnSewers1, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy05b";
            position = (new Position(5086, 1989));
            dto = new Enemy(0L, type, position, new Position(5086, 1989), 
                    WeaponType.SHOTGUN, 80, Orientation.SOUTH, Orientation.SOUTH, "" + spawnSewers1.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new EnemyGangster(dto, spawnSewers1, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            PlayerGroup spawnSewers2 = new PlayerGroup();
            type = "enemy02d";
            position = (new Position(5913, 1697));
            dto = new Enemy(0L, type, position, new Position(5913, 1697), 
                    WeaponType.GUN, 35, Orientation.WEST, Orientation.WEST, "" + spawnSewers2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new SniperGangster(dto, spawnSewers2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = ThugGangster.variantSuffix;
            position = (new Position(5565, 1692));
            dto = new Enemy(0L, type, position, new Position(5565, 1692), 
                    WeaponType.GUN, 35, Orientation.EAST, Orientation.EAST, "" + spawnSewers2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new ThugGangster(dto, spawnSewers2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);

            type = "enemy04d";
            position = (new Position(5740, 1373));
            dto = new Enemy(0L, type, position, new Position(5740, 1373), 
                    WeaponType.MACHINEGUN, 35, Orientation.SOUTH, Orientation.SOUTH, "" + spawnSewers2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new HeavyGangster(dto, spawnSewers2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = EnemyGangster.spriteSuffix;
            position = (new Position(5646, 1500));
            dto = new Enemy(0L, type, position, new Position(5646, 1500), 
                    WeaponType.SHOTGUN, 35, Orientation.EAST, Orientation.EAST, "" + spawnSewers2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new EnemyGangster(dto, spawnSewers2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            // Restrict map areas to the enemies and spawns placed above.
            Rectangle point = new Rectangle(0, 0, 1500, 1245);        
            // First restriction: Rectangle(0, 0, 1500, 1245), listing only the first thug's
            // character.
            mapRestrictions.add(
                    MapInstanceAbstract.createMapRestriction(0L, 
                            0, point, new HashSet<Enemy>(Arrays.asList(new Enemy[] {
                                    aiFirst.getCharacter()})), null, null));
            
            point = new Rectangle(0, 0, 1500, 3200);        
            // Second restriction: Rectangle(0, 0, 1500, 3200), listing both characters of the
            // first spawn group.
            mapRestrictions.add(
                    MapInstanceAbstract.createMapRestriction(0L, 
                            0, point, new HashSet<Enemy>(Arrays.asList(new Enemy[] {
                                    aiSpawn1First.getCharacter(),
                                    aiSpawn1Second.getCharacter()})), null, null));
            
            // Third restriction names no single enemy. It lists the spawn6 group through the
            // PlayerGroup array, over Rectangle(0, 0, 3500, 3200).
            mapRestrictions.add(
                    MapInstanceAbstract.createMapRestriction(0L, 
                            0, new Rectangle(0, 0, 3500, 3200), null, new PlayerGroup[] {spawn6}, null));
    }

	/**
	 * Combined sprites with reduced orientations are never used for in-vehicle sprites.
	 * @param filename
	 * @return true when combined sprites are enabled and the sprite is not an in-vehicle one
	 */
	public static boolean useCombinedSpritesWithReducedOrientations(String filename)
	{
		// Example: a file name containing invehicle always gives false. Any other name gives true
		// only when useCombinedSprites is on and the device is mobile, so with the default false
		// switch the result is false everywhere.
		return filename.contains("invehicle") ? false : (useCombinedSprites && PrivabexEngineCoreLoader.isMobile()); //disable combined sprites for invehicle
	}

	/**
	 * Adding a duplicate path merges its map section dependencies into the already added definition.
	 */
	protected void addImageAsset(AssetEntry d)
	{
		// Placeholder paths are dropped here unless the configuration asks for placeholder assets.
		// getReady later throws ImageNotFoundException for such a path, or returns null in silent
		// mode.
		if (isPlaceholder(d.getPath()) && !PrivabexEngineCoreLoader.getConfig().usePlaceholderAssets)
		{
			Log.debug("Not adding placeholder asset: " + d.getPath());
			return;
		}
		// Definitions are keyed by path. A second definition for a catalogued path never replaces
		// the first: its lazy, swappable, weapon and group settings are discarded, and only its
		// map sections can be merged.
		AssetEntry existing = imageAssets.get(d.getPath());
		
		if (existing == null)
			imageAssets.add(d);
		else
		{
			// Merging runs when the new definition has sections and the existing one has none or
			// lacks at least one of them. Then every entry of the new map is put, overwriting
			// equal keys. Example: existing {a: (1,1)} and new {b: (2,1)} leave {a: (1,1), b:
			// (2,1)}.
			if (d.getMapSections() != null && (existing.getMapSections() == null || !existing.getMapSections().values().containsAll(d.getMapSections().values())))
			{
				for (Map.Entry<String, AssetLoader.MapSVGSectionIndex> e : d.getMapSections().entrySet())
					existing.putSection(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Registers a property's main image, its cover images and the images of its custom-deformation
	 * damage areas, all under mapData's map name, with preload in the fourth constructor slot. It
	 * returns early when the main image is already catalogued, so a property's covers and
	 * deformations are only added on the first call for that image path.
	 */
	public void addImagesForProperty(MapMetadata mapData, PropertyMetadata property, boolean preload, CallbackParam<AssetEntry> imageLoadFinishedCallback)
	{
		Log.debug("Adding images for property [" + property + "]");
		String path = getImagesPath();
		
		// Built from the property's type and orientation; the entries below carry it as their
		// property dependency.
		PropertyRequest propertyDependency = new PropertyRequest(property.type,  property.orientation);
		
		// Drops the first four characters of the stored image path before prefixing the images
		// root. If the stored path starts with /gfx, the result is the same name getReady derives
		// from it.
		String propertyImagePath = path + property.getImagePath().substring(4);
		
		//skip if the images of this property were already added
		if(imageAssets.get(propertyImagePath) != null)
		{
			Log.debug("Property images already added to image manager for property " + propertyImagePath + " on map '" + mapData.mapName + "'");
			return;		
		}
		
		// currentProperty decides whether the deformation images get the property dependency. It
		// is true on the legacy map, and elsewhere for a property matching the player's home. When
		// it is true, the deformation images below are registered without the dependency.
		boolean currentProperty = mapData.mapName.equals(GameConstants.LEGACY_MAP_NAME);
		if(!currentProperty) 
		{
			//check if this property is the player's home
			PropertyMetadata homeProperty = mapData.findPlayerHomeProperty();
			// The match compares display name and variation of the two types, plus orientation,
			// rather than the types themselves. findPlayerHomeProperty may return null, which
			// leaves currentProperty false.
			if(homeProperty != null && 
					property.getType().getDisplayName().equals(homeProperty.type.getDisplayName())
					&& 
					property.getType().getVariation().equals(homeProperty.type.getVariation())
					&&
					property.orientation.equals(homeProperty.orientation)
					)
			{
				currentProperty = true; //damaged and burned images of the player's home are added without a property dependency
				Log.debug("Adding assets for player's home property [" + property + "]");
			}
		}
		
		// The main image and the covers always carry the property dependency, whatever
		// currentProperty is.
		addImageAsset(new AssetEntry(propertyImagePath, null, mapData.mapName, preload, null, propertyDependency, null));
		
		for(CoverArea cover : property.coverAreas)
		{
			String coverPath = path + cover.getCoverImageFilename().substring(4);
			addImageAsset(new AssetEntry(coverPath, null, mapData.mapName, preload, null, propertyDependency, null));
		}
		
		
		// Only custom-deformation areas have image files; other damagable areas add nothing here.
		for(DamagableArea damagableArea : property.damagableAreas)
		{
			if(damagableArea instanceof DamagableAreaCustomDeformation)
			{
				if(damagableArea.getDeformationFilename() == null)
				{
					// A missing filename is logged through MapScreen, and that area is skipped
					// while the rest of the property is still registered.
					MapScreen.logMessage("Damage area [" + damagableArea +  "] does not have deformation filename set!");
					continue;
				}

				String burnFilePath = path + damagableArea.getDeformationFilename().substring(4);
				// For the player's home and for legacy-map properties the damaged image gets a
				// null property request; all other properties get propertyDependency.
				AssetEntry propertyDamagedImage = new AssetEntry(burnFilePath, null, mapData.mapName, preload, null, currentProperty ? null : propertyDependency, null);
				addImageAsset(propertyDamagedImage);
			}
		}
	}

	/**
	 * Entry point for maps described by metadata alone. No map instance is available, so the
	 * old-map AI lookup inside receives null.
	 */
	public void addMapDependentImages(MapMetadata mapData)
	{
		addMapDependentImagesBackwardsCompatible(mapData, null);
	}

	/**
	 * Entry point for the legacy map together with its instance. Any other map is rejected with
	 * IllegalArgumentException before anything is registered.
	 */
	public void addMapDependentImagesOldMap(MapInstanceAbstract oldMapInstance)
	{
		if(!oldMapInstance.getMetadata().mapName.equals(GameConstants.LEGACY_MAP_NAME))
			throw new IllegalArgumentException();
		addMapDependentImagesBackwardsCompatible(oldMapInstance.getMetadata(), oldMapInstance);
	}

	// Registers the sprite assets for a player-style sprite set.
	public void addPlayerSprites(String spriteName,
								 boolean global,
								 MapSVGSectionIndex mapSVGSectionIndex,
								 Set<Orientation> orientations,
								 String fileExtension,
								 CallbackParam<AssetEntry> cb) {
		// Returns without registering anything, the atlas definition included, when images are
		// collapsed and player sprites are disabled.
		if (MapScreen.isCollapseImages() && !PrivabexEngineCoreLoader.getInstance().arePlayerSpritesEnabled()) {
			return;
		}

		// Only the distributor's entries get a group; for every other sprite, setDistributor
		// receives null.
		final String assetGroup = spriteName.equals(Distributor.kind) ? "assetgroup_distributor" : null;
		// Sprite families are recognised by name prefix: pedestrian, player, enemy and
		// policeofficer. The flags below use the same prefix tests.
		final boolean isPedestrian = spriteName.startsWith("pedestrian");

		// The atlas text goes into spriteAtlasAssets mapped to spriteName, which getAssetName
		// later derives from the folder <spritesDir>/<spriteName>/. Every sprite entry built here
		// passes null in the third constructor slot, where the map code passes the map name.
		AssetEntry rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + "sprite_atlas.txt", mapSVGSectionIndex, null, !global, null);
		rs.setDistributor(assetGroup);
		// Overwrites the name for an equal key; entries from repeated calls for the same sprite
		// end up mapped to the same name either way.
		spriteAtlasAssets.put(rs, spriteName);

		//////////
		// run //
		////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_run_south" + ".png", mapSVGSectionIndex, null, !global, null);
		// Run sheets differ by direction. South, north, east and west are not swappable for global
		// sprites, or for pedestrians off mobile. The four diagonals are not swappable off mobile
		// for pedestrians and player sprites, whatever global is.
		rs.asNotSwappable(global || (isPedestrian && !PrivabexEngineCoreLoader.isMobile()));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_run_southwest" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(!PrivabexEngineCoreLoader.isMobile() && (isPedestrian || spriteName.startsWith("player")));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_run_southeast" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(!PrivabexEngineCoreLoader.isMobile() && (isPedestrian || spriteName.startsWith("player")));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_run_north" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(global || (isPedestrian && !PrivabexEngineCoreLoader.isMobile()));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_run_northwest" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(!PrivabexEngineCoreLoader.isMobile() && (isPedestrian || spriteName.startsWith("player")));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_run_northeast" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(!PrivabexEngineCoreLoader.isMobile() && (isPedestrian || spriteName.startsWith("player")));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_run_east" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(global || (isPedestrian && !PrivabexEngineCoreLoader.isMobile()));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_run_west" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(global || (isPedestrian && !PrivabexEngineCoreLoader.isMobile()));
		rs.setDistributor(assetGroup);
		cb.perform(rs);

		/////////////
		// stand //
		///////////
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_stand_southeast" + ".png", mapSVGSectionIndex, null, !global, null);
		// Stand sheets: the diagonals are not swappable off mobile for player sprites only, and
		// the four straight directions exactly when global is true.
		rs.asNotSwappable(!PrivabexEngineCoreLoader.isMobile() && spriteName.startsWith("player"));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_stand_south" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(global);
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_stand_west" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(global);
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_stand_southwest" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(!PrivabexEngineCoreLoader.isMobile() && spriteName.startsWith("player"));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_stand_north" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(global);
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_stand_northwest" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(!PrivabexEngineCoreLoader.isMobile() && spriteName.startsWith("player"));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_stand_northeast" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(!PrivabexEngineCoreLoader.isMobile() && spriteName.startsWith("player"));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_stand_east" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(global);
		rs.setDistributor(assetGroup);
		cb.perform(rs);

		//////////////////////
		// walk            //
		////////////////////
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_walk_southeast" + ".png", mapSVGSectionIndex, null, !global, null);
		// Walk poses are always registered but flagged unused for any sprite that is not a
		// pedestrian, enemy, policeofficer or player (the player's theme sheet stands still in its
		// walk pose, as the gangsters' do). Global affects neither flag in this group.
		rs.setNeedsConversion(!isPedestrian && !spriteName.startsWith("enemy") && !spriteName.startsWith("policeofficer") && !spriteName.startsWith("player"));
		// Walk sheets are not swappable only for pedestrians off mobile.
		rs.asNotSwappable(isPedestrian && !PrivabexEngineCoreLoader.isMobile());
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_walk_south" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.setNeedsConversion(!isPedestrian && !spriteName.startsWith("enemy") && !spriteName.startsWith("policeofficer") && !spriteName.startsWith("player"));
		rs.asNotSwappable(isPedestrian && !PrivabexEngineCoreLoader.isMobile());
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_walk_west" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.setNeedsConversion(!isPedestrian && !spriteName.startsWith("enemy") && !spriteName.startsWith("policeofficer") && !spriteName.startsWith("player"));
		rs.asNotSwappable(isPedestrian && !PrivabexEngineCoreLoader.isMobile());
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_walk_southwest" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.setNeedsConversion(!isPedestrian && !spriteName.startsWith("enemy") && !spriteName.startsWith("policeofficer") && !spriteName.startsWith("player"));
		rs.asNotSwappable(isPedestrian && !PrivabexEngineCoreLoader.isMobile());
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_walk_north" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.setNeedsConversion(!isPedestrian && !spriteName.startsWith("enemy") && !spriteName.startsWith("policeofficer") && !spriteName.startsWith("player"));
		rs.asNotSwappable(isPedestrian && !PrivabexEngineCoreLoader.isMobile());
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_walk_northwest" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.setNeedsConversion(!isPedestrian && !spriteName.startsWith("enemy") && !spriteName.startsWith("policeofficer") && !spriteName.startsWith("player"));
		rs.asNotSwappable(isPedestrian && !PrivabexEngineCoreLoader.isMobile());
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_walk_northeast" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.setNeedsConversion(!isPedestrian && !spriteName.startsWith("enemy") && !spriteName.startsWith("policeofficer") && !spriteName.startsWith("player"));
		rs.asNotSwappable(isPedestrian && !PrivabexEngineCoreLoader.isMobile());
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_walk_east" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.setNeedsConversion(!isPedestrian && !spriteName.startsWith("enemy") && !spriteName.startsWith("policeofficer") && !spriteName.startsWith("player"));
		rs.asNotSwappable(isPedestrian && !PrivabexEngineCoreLoader.isMobile());
		rs.setDistributor(assetGroup);
		cb.perform(rs);

		//////////////////////
		// transact       //
		////////////////////
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_transact_southeast" + ".png", mapSVGSectionIndex, null, !global, null);
		// Transact sheets are not swappable for pedestrians on every platform, and swappable for
		// all other sprites.
		rs.asNotSwappable(isPedestrian);
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_transact_south" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(isPedestrian);
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_transact_west" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(isPedestrian);
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_transact_southwest" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(isPedestrian);
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_transact_north" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(isPedestrian);
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_transact_northwest" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(isPedestrian);
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_transact_northeast" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(isPedestrian);
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_transact_east" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(isPedestrian);
		rs.setDistributor(assetGroup);
		cb.perform(rs);

		// The distributor ends here with run, stand, walk and transact: 32 entries plus its atlas
		// definition. Every other sprite continues with die2, whose eight entries pass true in the
		// fourth slot and carry no group or weapon request.
		if (spriteName.equals(Distributor.kind)) {
			return;
		}

		////////////
		// die2  //
		//////////
		// s
		cb.perform(new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die2_south" + ".png", mapSVGSectionIndex, null, true, null));
		// sw
		cb.perform(new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die2_southwest" + ".png", mapSVGSectionIndex, null, true, null));
		// se
		cb.perform(new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die2_southeast" + ".png", mapSVGSectionIndex, null, true, null));
		// n
		cb.perform(new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die2_north" + ".png", mapSVGSectionIndex, null, true, null));
		// nw
		cb.perform(new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die2_northwest" + ".png", mapSVGSectionIndex, null, true, null));
		// ne
		cb.perform(new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die2_northeast" + ".png", mapSVGSectionIndex, null, true, null));
		// e
		cb.perform(new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die2_east" + ".png", mapSVGSectionIndex, null, true, null));
		// w
		cb.perform(new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die2_west" + ".png", mapSVGSectionIndex, null, true, null));

		// Pedestrians get no further poses
		if (isPedestrian) {
			return;
		}

		//////////////////
		// mug
		////////////////
		if (spriteName.startsWith("enemy")) {
			// Only enemy sprites get a portrait from sprites_mugs, named after the sprite.
			cb.perform(new AssetEntry(getImagesPath() + "/sprites_mugs/" + spriteName + ".png", mapSVGSectionIndex, null, !global, null));
		}

		// True for policeofficer sprites. It turns on setNeedsConversion for injured1 and for
		// every machine gun group below, and it is passed to addPlayerSprites2 as forceLazy.
		final boolean isMob = spriteName.startsWith("policeofficer");

		//////////////////////////
		// standarmedpointing  //
		////////////////////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointing_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		// From here each armed pose carries a WeaponRequest naming this sprite and the pose's
		// weapon type: GUN for the plain poses, SHOTGUN and MACHINEGUN for the suffixed ones. None
		// of the weapon poses set a swappable flag.
		rs.setDistributor(assetGroup);
		// The pistol groups (standarmedpointing, holster, shoot, runarmed, drawandpoint) pass
		// !global in the fourth slot and tag each entry with assetGroup.
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointing_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointing_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointing_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointing_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointing_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointing_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointing_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);

		//////////////
		// holster //
		////////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holster_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holster_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holster_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holster_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holster_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holster_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holster_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holster_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);

		////////////
		// shoot //
		//////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shoot_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shoot_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shoot_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shoot_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shoot_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shoot_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shoot_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shoot_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);

		///////////////
		// runarmed //
		/////////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmed_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmed_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmed_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmed_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmed_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmed_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmed_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmed_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);

		///////////////
		// injured3 //
		/////////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3_south" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.GUN));
		// The injured3 and die1 groups pass true in the fourth slot whatever global is, unlike the
		// !global of the action poses.
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3_southwest" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3_southeast" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3_north" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3_northwest" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3_northeast" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3_east" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3_west" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);

		///////////////
		// injured1 //
		/////////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured1_south" + ".png", mapSVGSectionIndex, null, true, null);
		// injured1 has no weapon request and no group.
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured1_southwest" + ".png", mapSVGSectionIndex, null, true, null);
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured1_southeast" + ".png", mapSVGSectionIndex, null, true, null);
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured1_north" + ".png", mapSVGSectionIndex, null, true, null);
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured1_northwest" + ".png", mapSVGSectionIndex, null, true, null);
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured1_northeast" + ".png", mapSVGSectionIndex, null, true, null);
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured1_east" + ".png", mapSVGSectionIndex, null, true, null);
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured1_west" + ".png", mapSVGSectionIndex, null, true, null);
		rs.setNeedsConversion(isMob);
		cb.perform(rs);

		////////////
		// die1  //
		//////////
		// s
		cb.perform(new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die1_south" + ".png", mapSVGSectionIndex, null, true, null));
		// sw
		cb.perform(new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die1_southwest" + ".png", mapSVGSectionIndex, null, true, null));
		// se
		cb.perform(new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die1_southeast" + ".png", mapSVGSectionIndex, null, true, null));
		// n
		cb.perform(new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die1_north" + ".png", mapSVGSectionIndex, null, true, null));
		// nw
		cb.perform(new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die1_northwest" + ".png", mapSVGSectionIndex, null, true, null));
		// ne
		cb.perform(new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die1_northeast" + ".png", mapSVGSectionIndex, null, true, null));
		// e
		cb.perform(new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die1_east" + ".png", mapSVGSectionIndex, null, true, null));
		// w
		cb.perform(new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die1_west" + ".png", mapSVGSectionIndex, null, true, null));

		////////////////////////
		// DrawAndPoint    //
		//////////////////
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpoint_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpoint_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpoint_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpoint_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpoint_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpoint_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpoint_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpoint_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.GUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);

		////////////////////////////////////
		// standarmedpointingshotgun_xx  //
		//////////////////////////////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingshotgun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		// The shotgun groups mirror the pistol ones with SHOTGUN requests; injured3shotgun again
		// passes true in the fourth slot.
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingshotgun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingshotgun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingshotgun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingshotgun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingshotgun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingshotgun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingshotgun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);

		/////////////////////////////
		// holstershotgun_xx     //
		///////////////////////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstershotgun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstershotgun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstershotgun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstershotgun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstershotgun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstershotgun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstershotgun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstershotgun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);

		//////////////////////
		// shootshotgun_xx //
		////////////////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootshotgun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootshotgun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootshotgun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootshotgun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootshotgun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootshotgun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootshotgun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootshotgun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);

		////////////////////////
		// runarmedshotgun   //
		//////////////////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedshotgun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedshotgun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedshotgun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedshotgun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedshotgun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedshotgun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedshotgun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedshotgun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);

		////////////////////////
		// injured3shotgun   //
		//////////////////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3shotgun_south" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3shotgun_southwest" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3shotgun_southeast" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3shotgun_north" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3shotgun_northwest" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3shotgun_northeast" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3shotgun_east" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3shotgun_west" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);

		///////////////////////////////
		// drawandpointshotgun_xx   //
		/////////////////////////////
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointshotgun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointshotgun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointshotgun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointshotgun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointshotgun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointshotgun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointshotgun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointshotgun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.SHOTGUN));
		rs.setDistributor(assetGroup);
		cb.perform(rs);

		////////////////////////
		// pointingmachinegun //
		//////////////////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingmachinegun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		// The machine gun groups get setNeedsConversion(isMob) instead of a group tag;
		// injured3machinegun passes true in the fourth slot like the other injured groups.
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingmachinegun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingmachinegun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingmachinegun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingmachinegun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingmachinegun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingmachinegun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingmachinegun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);

		////////////////////////
		// holstermachinegun //
		//////////////////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstermachinegun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstermachinegun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstermachinegun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstermachinegun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstermachinegun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstermachinegun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstermachinegun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstermachinegun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);

		/////////////////////
		// shootmachinegun //
		///////////////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootmachinegun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootmachinegun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootmachinegun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootmachinegun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootmachinegun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootmachinegun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootmachinegun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootmachinegun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);

		////////////////////////
		// runarmedmachinegun //
		//////////////////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedmachinegun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedmachinegun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedmachinegun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedmachinegun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedmachinegun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedmachinegun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedmachinegun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedmachinegun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);

		//////////////////////////
		// injured3machinegun //
		////////////////////////
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3machinegun_south" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3machinegun_southwest" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3machinegun_southeast" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3machinegun_north" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3machinegun_northwest" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3machinegun_northeast" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3machinegun_east" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3machinegun_west" + ".png", mapSVGSectionIndex, null, true, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);

		/////////////////////////////////
		// drawandpointmachinegun_xx  //
		///////////////////////////////
		// se
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointmachinegun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// s
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointmachinegun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// w
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointmachinegun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// sw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointmachinegun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// n
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointmachinegun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// nw
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointmachinegun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// ne
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointmachinegun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);
		// e
		rs = new AssetEntry(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointmachinegun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponRequest(spriteName, WeaponType.MACHINEGUN));
		rs.setNeedsConversion(isMob);
		cb.perform(rs);

		// Continues with the idle and in-vehicle sheets. Both directory arguments receive the
		// images root, isMob becomes forceLazy and fileExtension becomes onLoadCmd. A sprite that
		// is neither pedestrian nor distributor gets 200 entries here (201 for enemies), then 40
		// idle, 176 from addPlayerSprites3 and, on the first call, 96 in-vehicle.
		this.addPlayerSprites2(spriteName, global, mapSVGSectionIndex, null, orientations, fileExtension, cb, assetGroup, getImagesPath(), getImagesPath(), isMob);
	}

	/**
	 * Registers all image assets relevant to the given vehicle
	 * @param v
	 */
	public void addVehicle(VehicleMetaData v, CallbackParam<AssetLoader.AssetEntry> assetCallback, final String mapDependency){
		// All paths sit under sprites_vehicles/<type>/, with the enum name lower-cased in
		// Locale.ENGLISH. Every image gets mapDependency as its map name and true in the fourth
		// slot.
		Log.info("Adding images for vehicle ["+v.type+"]");
		String imagesPath = getImagesPath();
		
		addImageAsset(new AssetLoader.AssetEntry(imagesPath+"/sprites_vehicles/"+v.type.name().toLowerCase(Locale.ENGLISH)+"/"+v.type.name().toLowerCase(Locale.ENGLISH)+".png", null, mapDependency, true, null));
		
		// One body damage image per orientation and damage entry, named
		// bodydamage_<level>_<orientation>_<area>.png with each part lower-cased. Example:
		// constants LIGHT, NORTH and FRONT give bodydamage_light_north_front.png.
		for(Entry<Orientation, List<VehicleBodyDamageAreaMetadata>> entry : v.bodyDamage.entrySet()){
			for(VehicleBodyDamageAreaMetadata d : entry.getValue()){
				addImageAsset(new AssetLoader.AssetEntry(imagesPath+"/sprites_vehicles/"+v.type.name().toLowerCase(Locale.ENGLISH)+"/bodydamage/" +
						"bodydamage_"+d.damageLevel.name().toLowerCase(Locale.ENGLISH)+"_"+entry.getKey().name().toLowerCase(Locale.ENGLISH)+"_"+d.area.name().toLowerCase(Locale.ENGLISH)+".png", null, mapDependency, true, null));
			}
		}
		
		// Only custom deformations have image files. Transformations are only visited for those
		// areas, and each must yield a custom damage area with a filename, since
		// getDeformationFilename and substring run on it unchecked.
		for(VehicleDamageAreaMetadata d : v.damageAreas){
			DamagableArea damagableArea = d.area;
			// only load the damage area bitmaps for custom deformations
			if (damagableArea instanceof DamagableAreaCustomDeformation){
				String dumpB = damagableArea.getDeformationFilename();
				// drop the 4-character prefix of the file name
				final String dump = dumpB.substring(4);

				addImageAsset(new AssetLoader.AssetEntry(imagesPath+dump, null, mapDependency, true, null));
				
				for (VehicleDamageAreaTransformationMetadata trans : d.transformations){
					damagableArea = trans.getCustomDamageArea();
					final String dumpC = damagableArea.getDeformationFilename();
					final String dumpD = dumpC.substring(4);

					addImageAsset(new AssetLoader.AssetEntry(imagesPath+dumpD, null, mapDependency, true, null));
				}
			}
		}
		
		// The rims atlas is mapped to the lower-cased type, which is what
		// AbstractSpriteAtlasLoadTask.getAssetName extracts between sprites_vehicles/ and /rims.
		spriteAtlasAssets.put(new AssetLoader.AssetEntry(imagesPath+"/sprites_vehicles/"+v.type.name().toLowerCase(Locale.ENGLISH)+"/rims/sprite_atlas.txt"), v.type.name().toLowerCase(Locale.ENGLISH));
		
		// Rims sheet image; its frame layout comes from the atlas registered above.
		addImageAsset(new AssetLoader.AssetEntry(imagesPath+"/sprites_vehicles/"+v.type.name().toLowerCase(Locale.ENGLISH)+"/rims/rims.png", null, mapDependency, true, null));
	}

	/**
	 * Build the sprite atlases described in the specified atlas text,
	 * keyed by their header line. Idle sprites are skipped.
	 * 
	 * @param raw
	 * @return
	 */
	protected Map<String, Sprite.FrameSource> buildCombinedSpriteAtlas(String raw){
		// Header line mapped to a FrameSource. The text is a series of blocks. Each starts with a
		// header line ending in .png, followed by frame lines that carry an orientation before the
		// first underscore and a frame number after the first dot. Each frame line is followed by
		// its xy:, orig:, size: and offset: attribute lines.
		Map<String, Sprite.FrameSource> result = new HashMap<String, Sprite.FrameSource>();

		String currentFilename = null;
		Orientation currentOrientation = null;
		
		// Lines come back trimmed. The loop keeps the current atlas, orientation list and frame as
		// state from one line to the next.
		List<String> spriteSheetLines = getAtlasFileLines(raw, false);
		Log.info("Sprite atlas source contains " + spriteSheetLines.size() + " line(s) (raw text length = " + raw.length() + " character(s))");
		
		Iterator<String> it = spriteSheetLines.iterator();
		List<SpriteSheetAtlasFrame> framesForThisOrientation = null;
		SpriteSheetAtlasFrame currentFrame = null;
		SpriteSheetAtlas currentAtlas = null;
		while(it.hasNext()){
			String line = it.next();
			
			// Skips empty and whitespace-only lines, including the empty trailing line
			// getAtlasFileLines always adds.
			if(TextUtils.isBlank(line)){
				continue;
			}

			line = line.trim();
			
			// A new header closes the previous block: that block is validated, converted by
			// createSpriteProvider and stored under its own header line. The exception is a header
			// whose name ends in one of the idle suffixes; then only a warning is logged.
			if(line.endsWith(".png")){
				if(currentFilename != null){
					if(currentFilename.endsWith("_idle1") || currentFilename.endsWith("_idle2") || currentFilename.endsWith("_idle1alt") || currentFilename.endsWith("_idle2alt")){
						Log.warn("Found idle sprite metainformation in sprite atlas, skipping");
					} else {
						buildSpriteAtlasOrderFramesAndValidateAtlas(currentAtlas, currentFilename);
	
						result.put(currentFilename, createSpriteProvider(currentAtlas));
					}
				}
				
				buildSpriteAtlasProcessHeaderString(line);
				
				// Fresh state for the new block. Resetting currentOrientation forces the next
				// frame line to look up its list.
				currentAtlas = new SpriteSheetAtlas(new HashMap<Orientation, List<SpriteSheetAtlasFrame>>());
				currentFilename = line;
				currentFrame = null;
				currentOrientation = null;
			}
			else {
				// A line with a numeric part after its first dot is a frame line. Everything else
				// falls to the attribute branch.
				short framenumber = buildSpriteAtlasGetFrameNumber(line);
				
				if(framenumber >= 0){
					// The orientation is the text before the first underscore, upper-cased for
					// Orientation.valueOf; "southwest_x.7" gives SOUTHWEST and frame 7. A prefix
					// naming no constant throws IllegalArgumentException. A frame line without an
					// underscore makes substring throw.
					Orientation nowOrientation = Orientation.valueOf(line.substring(0, line.indexOf("_")).toUpperCase());

					// The list is looked up only when the orientation changes. An existing list is
					// reused, so the frames of one orientation may appear split across the block.
					if(!nowOrientation.equals(currentOrientation)){
						framesForThisOrientation = currentAtlas.frames.get(nowOrientation);
						
						if(framesForThisOrientation == null){
							framesForThisOrientation = new LinkedList<SpriteSheetAtlasFrame>();
							currentAtlas.frames.put(nowOrientation, framesForThisOrientation);
						}
					}
					
					SpriteSheetAtlasFrame frame = new SpriteSheetAtlasFrame();
					// Parsed again from the same line, so it equals framenumber above.
					frame.framenumber = buildSpriteAtlasGetFrameNumber(line);
					framesForThisOrientation.add(frame);
					
					currentFrame = frame;
					currentOrientation = nowOrientation;
				} else {
					// Attribute lines that come before a block's first frame are ignored, and so
					// are unknown keys.
					if(currentFrame != null){
						// The substring offset skips the key, its colon and one space: "xy: 12,
						// 40" leaves "12, 40", giving x 12 and y 40. Each value must fit a short,
						// or parseShort throws NumberFormatException and the whole build stops.
						if(line.startsWith("xy:")){
							String xy = line.substring(4);
							final short xVal = Short.parseShort(xy.split(",")[0].trim());
							final short yVal = Short.parseShort(xy.split(",")[1].trim());
							currentFrame.x = xVal;
							currentFrame.y = yVal;
						}
						else if(line.startsWith("orig:")){
							// "orig:" plus a space is 6 characters. These values become the
							// unpacked frame size.
							String orig = line.substring(6);
							final short xVal = Short.parseShort(orig.split(",")[0].trim());
							final short yVal = Short.parseShort(orig.split(",")[1].trim());
							currentFrame.widthOriginal = xVal;
							currentFrame.heightOriginal = yVal;
						}
						else if(line.startsWith("size:")){
							// "size:" plus a space is also 6 characters. These values are the
							// packed size on the sheet.
							String size = line.substring(6);
							final short xVal = Short.parseShort(size.split(",")[0].trim());
							final short yVal = Short.parseShort(size.split(",")[1].trim());
							currentFrame.widthPacked = xVal;
							currentFrame.heightPacked = yVal;
						}
						else if(line.startsWith("offset:")){
							// "offset:" plus a space is 8 characters.
							String offset = line.substring(8);
							final short xVal = Short.parseShort(offset.split(",")[0].trim());
							final short yVal = Short.parseShort(offset.split(",")[1].trim());
							currentFrame.offsetX = xVal;
							currentFrame.offsetY = yVal;
						}
					}
				}
			}
		}

		// Closes the last block after the loop, with the same idle test. The text must contain at
		// least one header line, because currentFilename is dereferenced here.
		if(currentFilename.endsWith("_idle1") || currentFilename.endsWith("_idle2") || currentFilename.endsWith("_idle1alt") || currentFilename.endsWith("_idle2alt")){
			Log.warn("Found idle sprite metainformation in sprite atlas, skipping");			
		} else {
			buildSpriteAtlasOrderFramesAndValidateAtlas(currentAtlas, currentFilename);
			result.put(currentFilename, createSpriteProvider(currentAtlas));
		}
		
		return result;
	}

	/**
	 * Removes all map dependent image assets, loaded images, sprite atlases,
	 * tile maps and image atlases.
	 */
	public void clearMapDependentImages(){
		Log.info("Clearing map dependent image assets");
		// Paths are collected first and removed after the visit. visit iterates the backing
		// HashMap, which would throw ConcurrentModificationException if entries were removed
		// during the iteration.
		final List<String> deleteThese = new ArrayList<String>();
		imageAssets.visit(new CallbackParam<AssetEntry>() {
			@Override
			public void perform(AssetEntry def) {
				if(def.getMapName() != null){
					deleteThese.add(def.getPath());
					// Only definitions that already have a bitmap in imagesList need disposing.
					if(def.getMapName() != null && imagesList.get(def.getPath()) != null){
						// getReady rejects paths containing _gfx_placeholders and derives them
						// itself, so the stored path is turned back into its plain form first.
						// This lookup has to run before the definition leaves imageAssets, or
						// getReady would throw ImageNotFoundException.
						String size32Node = createPlaceholderPathReverted(def
								.getPath());
						disposeImage(getReady(size32Node));
						// Removing from imagesList here is fine, because the visit iterates
						// imageAssets, a different map.
						imagesList.remove(def.getPath());
					}

				}
			}
		});
		
		for(String dt : deleteThese){
			imageAssets.remove(dt);
		}
		
		// Lets addPlayerSprites2 offer the shared in-vehicle sheets again on the next map
		// registration.
		sharedPlayerVehicleSpritesAdded = false;
		
		// Atlases are removed before the remaining atlas definitions. Each removal looks its
		// definition up in spriteAtlasAssets and throws IllegalStateException if the definition is
		// already gone.
		Iterator<Entry<String, AssetLoader.SpriteAsset>> deleteIterator = spriteAtlases.entrySet().iterator();
		
		while(deleteIterator.hasNext()){
			Entry<String, AssetLoader.SpriteAsset> nextEntry = deleteIterator.next();
			// Every value is cast to AssetHolder, so a SpriteAsset that is not one throws
			// ClassCastException. AbstractSpriteAtlasLoadTask satisfies the cast.
			if(((AssetHolder) nextEntry.getValue()).getEntry().getMapName() != null){
				deleteIterator.remove();
				
				// Removing through the iterator keeps the loop valid; spriteAtlasAssets is a
				// different map and can be changed directly.
				String dp = spriteAtlasAssets.remove(((AssetHolder) nextEntry.getValue()).getEntry());
				
				if(dp == null){
					throw new IllegalStateException("No sprite atlas asset definition found for asset " + nextEntry.getValue().getPath());
				}
			}
		}

		// Definitions whose atlas was never created are still present, and are removed here by map
		// name.
		Iterator<Entry<AssetLoader.AssetEntry, String>> deleteIterator3 = spriteAtlasAssets.entrySet().iterator();
		
		while(deleteIterator3.hasNext()){
			Entry<AssetLoader.AssetEntry, String> nextEntry = deleteIterator3.next();
			if(nextEntry.getKey().getMapName() != null){
				deleteIterator3.remove();
			}				
		}
		
		// Map-specific tile maps are dropped; the next map registration creates new tasks.
		if(tileMapTerrain != null && tileMapTerrain.getEntry().getMapName() != null){
			tileMapTerrain = null;
		}
		
		if(tileMapAsphalt != null && tileMapAsphalt.getEntry().getMapName() != null){
			tileMapAsphalt = null;
		}

		// Image sheets are pruned the same way, through their own iterator.
		Iterator<ImageAtlas> deleteIterator2 = imageAtlasAssets.iterator();
		
		while(deleteIterator2.hasNext()){
			ImageAtlas nextEntry = deleteIterator2.next();
			if(nextEntry.getEntry().getMapName() != null){
				deleteIterator2.remove();
			}				
		}
	}

	/**
	 * Creates the map used to store assets by path.
	 */
	public <T extends AssetDescriptor> AssetsMap<T> createAssetsMap(int i) {
		// Always a HashMap-backed SimpleAssetsMap; the size hint i is not passed on. It runs from
		// the field initializers during construction, before any subclass constructor body, so an
		// override must not depend on subclass fields.
		return new SimpleAssetsMap<T>();
	}

	/**
	 * Returns the width and height of an image, caching the result
	 * @param path
	 * @return
	 */
	public final ImageSize getDimensions(String path){
		// Keyed by the raw path argument. A null from getImageInfo is stored as well, but get then
		// returns null again, so such a path is queried on every call.
		ImageSize dim = imageDimensions.get(path);
		
		if(dim == null){
			dim = getImageInfo(path);
			imageDimensions.put(path, dim);
		}
		
		return dim;
	}

	/**
	 * Returns the list itself, so changes made by a caller show up in clearMapDependentImages.
	 */
	public List<ImageAtlas> getImageAtlasAssets() {
		return imageAtlasAssets;
	}

	/**
	 * Returns the combined sprite atlas for the given asset definition,
	 * creating and registering it if it does not exist yet.
	 * 
	 * @param spriteAtlasAsset Sprite atlas asset definition
	 * @return AssetLoader.SpriteAsset for this definition
	 */
	public AssetLoader.SpriteAsset getOrCreateSpriteAtlasAsset(final AssetLoader.AssetEntry spriteAtlasAsset) {

		// A two-step lookup: definition to sprite name, then name to task. A definition missing
		// from spriteAtlasAssets gives a null name, HashMap.get(null) finds nothing, and a task is
		// created anyway.
		String spriteAtlasName = spriteAtlasAssets.get(spriteAtlasAsset);
		AssetLoader.SpriteAsset atlas = spriteAtlases.get(spriteAtlasName);
		
		if(atlas == null){
			atlas = createAtlasLoadTask(spriteAtlasAsset);
			// Stored under the task's own getAssetName, not spriteAtlasName. For the definitions
			// this class registers, the two agree (sprite folder, invehicle, vehicle type), which
			// lets the next call find the task.
			spriteAtlases.put(atlas.getAssetName(), atlas);
		}
	
		return atlas;
	}

	/**
	 * Retrieve the image with the specified path.
	 */
	public final PlatformBitmap getReady(String path) {
		// Not silent: an unknown path throws ImageNotFoundException.
		return getReady(path, false);
	}

	/**
	 * spritesheetPath is used as the atlas name key in spriteAtlases, for example player01.
	 * orientation is the animation key handed to loadSprite.
	 */
	public Sprite.FrameSource getSpriteAtlas(String spritesheetPath, String orientation) {
		AssetLoader.SpriteAsset combined = spriteAtlases.get(spritesheetPath);
		
		// Tells apart an atlas that getOrCreateSpriteAtlasAsset never created from one still
		// loading; both cases throw RuntimeException.
		if(combined == null){
			throw new RuntimeException("Sprite atlas " + spritesheetPath + "/" + orientation + " not found (load has not been attempted)");
		} else if(!combined.isLoaded()){
			throw new RuntimeException("Sprite atlas " + spritesheetPath + "/" + orientation + " has not completed loading");
		}
		
		// loadSprite throws RuntimeException when the atlas has no animation under that name.
		return combined.loadSprite(orientation);
	}

	/**
	 * Returns the map itself, not a copy.
	 */
	public Map<AssetLoader.AssetEntry, String> getSpriteAtlasAssets(){
		return spriteAtlasAssets;
	}

	/**
	 * Get the directory for folder where sprite assets are stored, based on the color depth
	 * @return
	 */
	public String getSpritesDir(){
		// Example: with useReducedColorDepth true, player01's sheets are looked for under
		// <root>/sprites_32_packed/player01/.
		return ImageManager.useReducedColorDepth ? "sprites_32_packed" : "sprites_256_packed";
	}

	public AbstractAtlasLoadTask getTileMapAsphalt() {
		return tileMapAsphalt;
	}

	public AbstractAtlasLoadTask getTileMapTerrain() {
		return tileMapTerrain;
	}

	/**
	 * Backed by a HashMap: not synchronised, with unspecified iteration order.
	 */
	private static class SimpleAssetsMap<T extends AssetDescriptor> implements ImageManager.AssetsMap<T>{
		private Map<String, T> map = new HashMap<String, T>();
		
		@Override
		public void add(T item) {
			if(item == null){
				throw new IllegalArgumentException("Asset must not be null");
			}
			
			// The first value stored for a path stays and a later duplicate is dropped silently.
			// addImageAsset therefore checks for an existing entry itself, so that it can merge
			// map sections.
			T dup = map.get(item.getPath());
			if(dup != null){
				return;
			}

			map.put(item.getPath(),  item);
		}

		@Override
		public T get(String path) {
			return map.get(path);
		}

		@Override
		public T remove(String name) {
			return map.remove(name);
		}

		@Override
		public int size() {
			return map.size();
		}

		@Override
		public void visit(CallbackParam<T> c) {
			// Iterates the live values; the visitor must not add or remove entries of this map.
			for(T t : map.values()){
				c.perform(t);
			}
		}
	}

	/**
	 * Registers the global catalogue once: bootstrapped loader and dialog images first, then the
	 * platform's bootstrapped images, then props, effects, deformations, font glyphs, dialog,
	 * shop, profile, dashboard and misc images, then the extras from getAssets. When the catalogue
	 * is already non-empty, a mock test context registers only the test's listed assets and any
	 * other context just logs a warning.
	 */
	public final void initialize() {
		Log.info("Initializing images manager");
		
		final String imagesPath = getImagesPath();
		
		// Emptiness is the only guard. Anything added before the first call, map images for
		// example, makes the full registration skip.
		if (this.imageAssets.size() == 0) {
			AssetEntry ad;
			
			// Splash backdrop, only on CocoonJS
			if (PrivabexEngineCoreLoader.getConfig().isCocoonJS) {
				ad = new AssetEntry(imagesPath + "/backdrop.jpg");
				ad.setBootstrap(true);
				addImageAsset(ad);
			}
				
			// Loading indicator and basic dialog buttons are always bootstrapped
			ad = new AssetEntry(imagesPath + "/loading_clip.png");
			ad.setBootstrap(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/loading_bullet.png");
			ad.setBootstrap(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/dialog/button_center.png");
			ad.asNotSwappable(true);
			ad.setBootstrap(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/dialog/button_left.png");
			ad.asNotSwappable(true);
			ad.setBootstrap(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/dialog/button_right.png");
			ad.asNotSwappable(true);
			ad.setBootstrap(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/dialog/hollow_1.png");
			ad.asNotSwappable(true);
			ad.setBootstrap(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/blank.png");
			ad.setBootstrap(true);
			addImageAsset(ad);
			
			// Platform-specific images that must be bootstrapped as well
			List<AssetEntry> adl = getInitialAssets();
			// The platform hook may return null, meaning no extra bootstrapped images.
			if (adl != null) {
				Log.info("Adding " + adl.size() + " additional bootstrapped asset(s) from platform image manager");
				for (AssetEntry ad2 : adl) {
					// The bootstrapped flag is forced on every definition from this hook, whatever
					// the platform set. This hook cannot contribute non-bootstrapped images; those
					// come from getAssets at the end.
					ad2.setBootstrap(true);
					this.addImageAsset(ad2);
				}
			}
			
			// From here on nothing calls asBootstrapped. Every later definition keeps whatever
			// bootstrapped state AssetEntry starts with, so the bootstrapped entries are
			// exactly those registered above this point.
			Log.info("Adding props");
			// Props shared by every map. Most are marked not swappable; the swing images are added
			// without that flag.
			ad = new AssetEntry(imagesPath + "/props/trafficlight_southwest.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/props/streetlight_west.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/props/streetlight_east.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/props/streetlight_south.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/props/barrel_open.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/props/barrel_closed.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
		
			ad = new AssetEntry(imagesPath + "/props/propanimations/barrel_moves_lid_south___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/props/propanimations/barrel_moves_nolid_south___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/props/propanimations/trashcan_black_open_turned_moves___w70_h70_n25.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/props/propanimations/trashcan_blue_moves___w70_h70_n25.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/props/propanimations/trashcan_green_moves___w70_h70_n25.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/props/trashcan_black_open_turned.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/props/trashcan_blue.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/props/trashcan_green.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/props/property_sale.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			addImageAsset(new AssetEntry(imagesPath + "/props/swing.png"));
			
			addImageAsset(new AssetEntry(imagesPath + "/props/propanimations/swing1___w120_h180_n25.png"));
			addImageAsset(new AssetEntry(imagesPath + "/props/propanimations/swing2___w120_h180_n25.png"));
			
			Log.info("Adding effects");
			ad = new AssetEntry(imagesPath + "/effects/ricochet_earth___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/effects/ricochet_earth_shotgun___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/effects/ricochet_cement___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/effects/ricochet_cement_shotgun___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/effects/ricochet_wall___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetEntry(imagesPath + "/effects/rooftilebreaking___w70_h70_n15.png"));
			
			ad = new AssetEntry(imagesPath + "/effects/smokepuff_32.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/effects/smokepuff_64.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/effects/smokepuff_128.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/effects/muzzleflash_pistol.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/effects/muzzleflash_shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/effects/particle_spark.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/effects/ricochet_wall_shotgun___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/effects/ricochet_steel.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/effects/ricochet_steel_shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/effects/glassbreaking_south___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/effects/glassbreaking_north___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/effects/glassbreaking_west___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/effects/glassbreaking_east___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			addImageAsset(new AssetEntry(imagesPath + "/effects/glassbreakingbig_south___w162_h85_n15.png"));
			ad = new AssetEntry(imagesPath + "/effects/woodbreaking___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/effects/woodbreaking_shotgun___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetEntry(imagesPath + "/effects/sofa_hit___w70_h70_n15.png"));
			
			addImageAsset(new AssetEntry(imagesPath + "/effects/streetlight_shatters___w70_h70_n15.png"));
			
			addImageAsset(new AssetEntry(imagesPath + "/effects/blood_puddle___w100_h65_n24.png", null, true, null));
			
			ad = new AssetEntry(imagesPath + "/effects/blood_splatter_small.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/effects/bloodsquirt_directional.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetEntry(imagesPath + "/effects/watersplash___w30_h30_n10.png"));
			addImageAsset(new AssetEntry(imagesPath + "/effects/watersplash_shotgun___w60_h60_n10.png"));
			addImageAsset(new AssetEntry(imagesPath + "/effects/woodsplinters.png"));
			
			addImageAsset(new AssetEntry(imagesPath + "/effects/taco_shatters_south___w200_h105_n15.png"));
			addImageAsset(new AssetEntry(imagesPath + "/effects/liquor_shatters_south___w220_h110_n15.png"));
			addImageAsset(new AssetEntry(imagesPath + "/effects/liquordoorleft_shatters_south___w80_h105_n15.png"));
			addImageAsset(new AssetEntry(imagesPath + "/effects/liquordoorright_shatters_south___w80_h104_n15.png"));
	
			
			Log.info("Adding deformations");
			addImageAsset(new AssetEntry(imagesPath + "/deformations/blood_puddle.png", null, true, null));
			
			ad = new AssetEntry(imagesPath + "/deformations/blood_stains1.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/deformations/blood_stains2.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/deformations/blood_stains3.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/deformations/blood_stains4.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/deformations/blood_stains5.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/deformations/blood_stains6.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
	
			ad = new AssetEntry(imagesPath + "/deformations/bullethole_wall.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/deformations/bullethole_wall_shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/deformations/bullethole_wood.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/deformations/bullethole_wood_shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/deformations/bullethole_grass.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/deformations/bullethole_grass_shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/deformations/bullethole_metal.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/deformations/bullethole_metal_shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/deformations/bullethole_sofa.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/deformations/bullethole_sofa_shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			Log.info("Adding fonts");
			// One image per glyph path of the default font. Each glyph path is appended directly
			// to the images root.
			for (String imgFilename : Fonts.defaultFont.getCharPaths()) {
				addImageAsset(new AssetEntry(imagesPath + imgFilename));
			}
			
			Log.info("Adding dialog graphics");
			ad = new AssetEntry(imagesPath + "/dialog/hollow_2.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/dialog/bottom_center.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/dialog/bottom_left.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/dialog/bottom_right.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/dialog/left_center.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/dialog/right_center.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/dialog/top_center_1.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/dialog/top_left.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/dialog/top_right.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/dialog/top_title_1.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/dialog/top_title_2_12px_blending.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/dialog/top_title_3.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/dialog/top_title_4_12px_blending.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/dialog/top_title_5.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/dialog/bottom.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			Log.info("Adding shop items");
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_9lives_small.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_9lives_large.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/houses/small/condo.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/houses/small/penthouse.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/houses/small/villa.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/houses/small/mansion.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/houses/large/condo.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/houses/large/penthouse.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/houses/large/villa.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/houses/large/mansion.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/honda.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/generic_honda.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/toyota.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/bmw328.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/chrysler300.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/lexus_is.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/dodgechallenger.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/mercedes_sl.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/hummer.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/maseratigt.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/nissangtr.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/ferrari_458.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/lamborghinigallardo.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/fordshelbygr1.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/lexus_lfa.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/mercedes_slr.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/koenigsegg.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/acura_nsx.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/saleen.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/mclarenf1.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/small/bugatti.png"));
			
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/honda.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/generic_honda.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/toyota.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/bmw328.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/chrysler300.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/lexus_is.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/dodgechallenger.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/mercedes_sl.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/hummer.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/maseratigt.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/nissangtr.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/ferrari_458.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/lamborghinigallardo.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/fordshelbygr1.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/lexus_lfa.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/mercedes_slr.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/koenigsegg.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/acura_nsx.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/saleen.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/mclarenf1.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/cars/large/bugatti.png"));
			// the property pictures the profile card and the highscore rows show for a home (the
			// rail yard, no home, has no level to name one)
			for (PropertyType propertyType : PropertyType.values()) {
				// Property types without a level are skipped. The others add their image and their
				// icon, each with the first four characters of the stored path dropped, as for map
				// properties.
				if (propertyType.getLevel() == null) continue;
				addImageAsset(new AssetEntry(imagesPath + propertyType.getImagePath().substring(4)));
				addImageAsset(new AssetEntry(imagesPath + propertyType.getIconPath().substring(4)));
			}
			
			Log.info("Adding misc graphics");
			
			ad = new AssetEntry(imagesPath + "/navigate_up2.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/navigate_up_48.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetEntry(imagesPath + "/dialog_icons/scales_uneven.png", null, true, null));
			
			ad = new AssetEntry(imagesPath + "/speechbubble_tail.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/button_mission_complete.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/button_mission_abort.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/dialog/shop/led-green-on-16.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/dialog/shop/led-white-off-16.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			addImageAsset(new AssetEntry(imagesPath + "/dialog/shop/led-red-on-16.png"));
			ad = new AssetEntry(imagesPath + "/dialog/shop/led-yellow-on-16.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/refresh_24.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			addImageAsset(new AssetEntry(imagesPath + "/beef_25.png"));
			addImageAsset(new AssetEntry(imagesPath + "/respect_25.png"));
			addImageAsset(new AssetEntry(imagesPath + "/fb_addasfriend.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/fb/buy_with_fb.png"));
			addImageAsset(new AssetEntry(imagesPath + "/fb/appicon_fb_feed2.png"));
			addImageAsset(new AssetEntry(imagesPath + "/fb/fb_logo_35.png"));
			ad = new AssetEntry(imagesPath + "/menus/fb.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetEntry(imagesPath + "/dialog/dealerplacement/place_mouse.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/dealerplacement/place_touch.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/dealerplacement/competition.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/dealerplacement/safety.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/dealerplacement/traffic.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/color-slider.png"));
			
	
			addImageAsset(new AssetEntry(imagesPath + "/outofrespect.png"));
			addImageAsset(new AssetEntry(imagesPath + "/outofproduct.png"));
			addImageAsset(new AssetEntry(imagesPath + "/outofcash.png"));
	
			addImageAsset(new AssetEntry(imagesPath + "/floats/bonus_accuracy.png"));
			addImageAsset(new AssetEntry(imagesPath + "/floats/bonus_flawless.png"));
			addImageAsset(new AssetEntry(imagesPath + "/floats/bonus_goodshot.png"));
			addImageAsset(new AssetEntry(imagesPath + "/floats/bonus_kill.png"));
			
			ad = new AssetEntry(imagesPath + "/floats/cash.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/floats/float_large_center.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/floats/float_large_left.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/floats/float_large_right.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
	
			ad = new AssetEntry(imagesPath + "/floats/float_small_center.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/floats/float_small_left.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/floats/float_small_right.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/floats/respect.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/floats/product.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/floats/product_kilo.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetEntry(imagesPath + "/badge_appstore_soon.png"));
			addImageAsset(new AssetEntry(imagesPath + "/badge_appstore.png"));
			addImageAsset(new AssetEntry(imagesPath + "/badge_appmarket.png"));
			addImageAsset(new AssetEntry(imagesPath + "/online.png"));
	
			addImageAsset(new AssetEntry(imagesPath + "/instructions/instructions_kill.png"));
			addImageAsset(new AssetEntry(imagesPath + "/instructions/instructions_recruit.png"));
			addImageAsset(new AssetEntry(imagesPath + "/instructions/instructions_sell.png"));
			addImageAsset(new AssetEntry(imagesPath + "/instructions/instructions_wealth.png"));
			addImageAsset(new AssetEntry(imagesPath + "/instructions/instructions_territory.png"));
			
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_distributor.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_beef.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_collect_mouse.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_collect_touch.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_equip_mouse.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_equip_touch.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_deploy_mouse.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_deploy_touch.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_respect.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_drugspanel.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_killformoney.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_sell_touch.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_sell_mouse.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_recruit_touch.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_recruit_mouse.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_buy_product_touch.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_buy_product_mouse.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_contextmenu_mouse.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/hints/hint_contextmenu_touch.png", null, true, null));
			
			addImageAsset(new AssetEntry(imagesPath + "/disconnect_64.png"));
			addImageAsset(new AssetEntry(imagesPath + "/pencil_32.png"));
			
			ad = new AssetEntry(imagesPath + "/dialog/shop/buy_arrowdown.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/dialog/shop/buy_arrowup.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
	
			addImageAsset(new AssetEntry(imagesPath + "/dialog/shop/item_framebackground_large.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/shop/item_frame_large.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/shop/selectbutton_small.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/shop/buybutton_large.png"));
			ad = new AssetEntry(imagesPath + "/dialog/shop/buybutton_small.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/missions/jacking_small.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/missions/murder_small.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/missions/assist_small.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/missions/dealing_small.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/lock_50.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/gang-small.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_large_clip.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_large_drugs.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_large_drugskilo.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_large_shells.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_small_car_honda90.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_small_car_toyota92.png"));
			// Two item icons per vehicle type, big and small, relative to dialog/items/.
			for (VehicleType vehicle : VehicleType.values()) {
				addImageAsset(new AssetEntry(imagesPath + "/dialog/items/" + vehicle.getIconItemBig()));
				addImageAsset(new AssetEntry(imagesPath + "/dialog/items/" + vehicle.getIconItemSmall()));
			}
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_small_clip.png"));
			ad = new AssetEntry(imagesPath + "/dialog/items/item_small_drugs.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_small_drugskilo.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_small_shells.png"));
			
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_small_machinegun.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_small_shotgun.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_small_pistol.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_large_machinegun.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_large_shotgun.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_large_pistol.png"));
			
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_frame_small.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/items/item_framebackground_small.png"));
			
			addImageAsset(new AssetEntry(imagesPath + "/dialog/profile/nohouse.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/profile/nocar.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/profile/profileinfo_expand.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/profile/areaunlockedbackground.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/profile/avatar.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/profile/avatar_nopicture.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/profile/cash.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/profile/drugs.png"));
			ad = new AssetEntry(imagesPath + "/dialog/profile/respect.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/dialog/profile/team.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			
			ad = new AssetEntry(imagesPath + "/interface/dashboard/weapon_gun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/weapon_shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/weapon_machinegun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetEntry(imagesPath + "/interface/dashboard/gearselect_base.png"));
			addImageAsset(new AssetEntry(imagesPath + "/interface/dashboard/gearselect_knob_slow.png"));
			addImageAsset(new AssetEntry(imagesPath + "/interface/dashboard/gearselect_knob_fast.png"));
			
			ad = new AssetEntry(imagesPath + "/interface/dashboard/job-icon.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			addImageAsset(new AssetEntry(imagesPath + "/interface/dashboard/job-icon-noglow.png"));
			
			// The joypad stays loaded on touch screens or when the joypad is enabled
			ad = new AssetEntry(imagesPath + "/interface/dashboard/joypad-center.png");
			// Swappability is fixed at registration, so a later change of the joypad setting does
			// not change these flags.
			ad.asNotSwappable(PrivabexEngineCoreLoader.isMobile() || PrivabexEngineCoreLoader.getConfig().joypadEnabled);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/joypad-outer.png");
			ad.asNotSwappable(PrivabexEngineCoreLoader.isMobile() || PrivabexEngineCoreLoader.getConfig().joypadEnabled);
			addImageAsset(ad);
	
			// Only one of the two logos is registered, chosen by the whitelabel setting.
			addImageAsset(new AssetEntry(imagesPath + (PrivabexEngineCoreLoader.getConfig().whitelabel ? "/mainmenulogo_whitelabel.png" : "/mainmenulogo.png")));
	
	
			
			ad = new AssetEntry(imagesPath + "/interface/form/checkbox_unchecked.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/form/checkbox_checked.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetEntry(imagesPath + "/menus/loading_small_clip.png"));
			addImageAsset(new AssetEntry(imagesPath + "/menus/loading_small_bullet.png"));
			addImageAsset(new AssetEntry(imagesPath + "/menus/demostamp.png"));
			addImageAsset(new AssetEntry(imagesPath + "/menus/mainscreen_ribbon_fade.png"));
			addImageAsset(new AssetEntry(imagesPath + "/menus/mainscreen_wall_blue.jpg"));
			addImageAsset(new AssetEntry(imagesPath + "/menus/mainscreen_wall_red.jpg"));
			addImageAsset(new AssetEntry(imagesPath + "/menus/beta.png"));
			addImageAsset(new AssetEntry(imagesPath + "/menus/highscore_respecticon.png"));
			ad = new AssetEntry(imagesPath + "/menus/highscore_avatar_silhouette.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/interface/dashboard/dash_drugs_panel.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/dash_drugs.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/dash_cash.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/dash_health.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/dash_health_bar.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/dash_health_bar_butt.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/dash_health_iconsegment.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/dash_mask.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/dash_navigation_panel.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/dash_respect.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/interface/dashboard/dash_menubutton.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/dash_menuline.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
	
			ad = new AssetEntry(imagesPath + "/interface/dashboard/weaponselector_arrowright.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/weaponselector_arrowup.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/weaponselector_arrowright_lit.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/weaponselector_arrowup_lit.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/weaponselector_frame.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/weaponselector_ammo_clip.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/dashboard/weaponselector_ammo_shell.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/interface/messages/messages.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/messages/messages_gray.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/interface/messages/messages_tab.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
	
			ad = new AssetEntry(imagesPath + "/lock_unlocked_64.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/lock_64.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/dialog_icons/info_48.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			addImageAsset(new AssetEntry(imagesPath + "/dialog_icons/first_aid_48.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog_icons/first_aid_28.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog_icons/peace_48.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog_icons/peace_22.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog_icons/clock_48.png"));
			
			addImageAsset(new AssetEntry(imagesPath + "/dialog_icons/chalkoutline.png"));
			
			ad = new AssetEntry(imagesPath + "/pattern_lines_gray.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/movetarget_valid.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/movetarget_invalid.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
	
			addImageAsset(new AssetEntry(imagesPath + "/tutorial_target.png"));
			ad = new AssetEntry(imagesPath + "/money.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/wipes/five_dollars.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetEntry(imagesPath + "/tutorial_movement_mouse.png"));
			addImageAsset(new AssetEntry(imagesPath + "/tutorial_draw_mouse.png"));
			addImageAsset(new AssetEntry(imagesPath + "/tutorial_holster_mouse.png"));
			addImageAsset(new AssetEntry(imagesPath + "/tutorial_holster_touch.png"));
			addImageAsset(new AssetEntry(imagesPath + "/tutorial_draw_touch.png"));
			addImageAsset(new AssetEntry(imagesPath + "/tutorial_movement_keys.png"));
			addImageAsset(new AssetEntry(imagesPath + "/tutorial_movement_touch.png"));
			addImageAsset(new AssetEntry(imagesPath + "/tutorial_movement_joypad.png"));
	
			addImageAsset(new AssetEntry(imagesPath + "/tutorial_bulb.png"));
			addImageAsset(new AssetEntry(imagesPath + "/tutorial_complete.png"));
			addImageAsset(new AssetEntry(imagesPath + "/tutorial_target_icon.png"));
	
			addImageAsset(new AssetEntry(imagesPath + "/dialog_icons/forbidden.png"));
			addImageAsset(new AssetEntry(imagesPath + "/dialog_icons/check.png"));
			
			addImageAsset(new AssetEntry(imagesPath + "/commercialproperty_64.png"));
			addImageAsset(new AssetEntry(imagesPath + "/commercialproperty_clock_64.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/star_grey_32.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/star_yellow_32.png", null, true, null));
			
			addImageAsset(new AssetEntry(imagesPath + "/dialog/property/property_timer_holder.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/property/property_timer_bar.png", null, true, null));
			addImageAsset(new AssetEntry(imagesPath + "/dialog/property/property_timer_bar_butt.png", null, true, null));
			
			addImageAsset(new AssetEntry(imagesPath + "/dialog_icons/onlinepanel_mission_arrow.png"));
	
			addImageAsset(new AssetEntry(imagesPath + "/stopwatch_blank_48.png", null, true, null));
			
			addImageAsset(new AssetEntry(imagesPath + "/powerpole_vertical.png"));
			addImageAsset(new AssetEntry(imagesPath + "/powerpole_horizontal.png"));
			
			ad = new AssetEntry(imagesPath + "/deformations/skidmarks.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/deformations/skidmarks_blood.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/deformations/brush_dark.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/pixel_black.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetEntry(imagesPath + "/speechbubble_overhead.png"));
			
			ad = new AssetEntry(imagesPath + "/aimlock-green.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/aimlock-yellow.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/aimlock-red.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/overhead-health-bar.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/overhead-health-outline1.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/overhead-health-outline2.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/overhead-skull.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetEntry(imagesPath + "/streak.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/streak-blue.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/cartridge-pistol.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetEntry(imagesPath + "/cartridge-shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
	
			// Platform-specific extra images, added last
			adl = getAssets();
			// getAssets returns null by default. A platform override appends its extras last; they
			// are not bootstrapped.
			if (adl != null) {
				Log.info("Adding " + adl.size() + " additional asset(s) from platform image manager");
				for (AssetEntry ad2 : adl) {
					this.addImageAsset(ad2);
				}
			}
			
			Log.info("Completed adding images to image manager");
		
		// In a mock environment, only the assets requested by the test are loaded
		} else if (TestFunctions.getTestContext() != null && TestFunctions.getTestContext().isMockEnvironment()) {
			// The test's assets are sorted into atlas definitions, the terrain tile map and
			// ordinary images; the full catalogue is not registered.
			if (TestFunctions.getTestContext().getAssetsToLoad() != null) {
				Log.info("Adding images for test only");
				
				for (AssetEntry assetDef : TestFunctions.getTestContext().getAssetsToLoad()) {
					
					// Sprite atlases are keyed by their directory below the sprites dir
					if (assetDef.getPath().indexOf("/sprite_atlas") >= 0) {
						// The sprite name is the folder between the sprites dir and /sprite_atlas:
						// <root>/sprites_256_packed/enemy02d/sprite_atlas.txt gives enemy02d. The
						// path must contain getSpritesDir().
						String imagesDir = assetDef.getPath().substring(
								assetDef.getPath().indexOf(PrivabexEngineCoreLoader.getImageManager().getSpritesDir()) + PrivabexEngineCoreLoader.getImageManager().getSpritesDir().length() + 1,
								assetDef.getPath().indexOf("/sprite_atlas"));
						
						this.spriteAtlasAssets.put(assetDef, imagesDir);
					} else if (assetDef.getPath().indexOf("terrain-map.json") >= 0) {
						// Replaces any terrain task already present.
						this.tileMapTerrain = createSpriteSheetLoadTask(assetDef);
					} else {
						addImageAsset(assetDef);
					}
				}
				
				// Each returned string is appended to the images root and added as an ordinary
				// image.
				for (String url : TestFunctions.getEmptyStringArray()) {
					addImageAsset(new AssetEntry(imagesPath + url));
				}
			}
		} else {
			Log.warn("Images manager already initialized, skipping");
		}
	}

	/**
	 * Creates the platform bitmap for a definition. getReady calls it once per path and keeps the
	 * result in imagesList until clearMapDependentImages removes it.
	 */
	protected abstract PlatformBitmap createImage(AssetEntry assetDefinition);

	/**
	 * Returns if passed image is managed by this image manager
	 * @param image Loaded image
	 * @return Managed image flag
	 */
	public final boolean isManagedImage(PlatformBitmap image) {
		// Looks the image's path up in imagesList, the cache of standalone bitmaps created by
		// getReady.
		return imagesList.get(image.getPath()) != null;
	}

	/**
	 * Tells whether the managed image is still loading, queuing its load when none is pending
	 * @param image Managed image
	 * @return Still-loading flag
	 */
	protected abstract boolean isLoading(PlatformBitmap image);

	/** Folder segments of the program's image names that the assets don't have. */
	private static final String UNPACKED_UI_SEGMENT = "/gfx_unpacked/unpacked-ui/";
	private static final String UNPACKED_MAPS_SEGMENT = "/gfx_unpacked/unpacked-maps/";

	/**
	 * Resolves a caller's image name in four steps. It rejects explicit placeholder paths,
	 * rewrites the unpacked folders and a leading /gfx, maps placeholder names to their
	 * placeholder path, then finds the definition. A definition with a sheet position becomes a
	 * cached ImageSheetImage, any other a cached standalone bitmap. getReady does not wait for
	 * loading; readiness goes through onReady.
	 */
	public final PlatformBitmap getReady(String path, boolean silent) {
		// Callers pass the plain name; the placeholder mapping happens further down.
		if (path.contains("_gfx_placeholders")) {
			throw new IllegalArgumentException("Image path should not point to placeholder asset, this is handled automatically - remove the '_gfx_placeholders' part in the path for image '" + path+"'");
		}

		// The program's callers name some images under gfx_unpacked/unpacked-ui/ and
		// gfx_unpacked/unpacked-maps/; the assets keep them directly under the images folder.
		path = path.replace(UNPACKED_UI_SEGMENT, "/").replace(UNPACKED_MAPS_SEGMENT, "/");

		// Example: /gfx/props/swing.png becomes <root>/props/swing.png.
		// /gfx/gfx_unpacked/unpacked-maps/tiles/x.png is first shortened to /gfx/tiles/x.png
		// above, and ends as <root>/tiles/x.png.
		if (path.startsWith("/gfx")) {
			// get rid or absolute image path 
			path = getImagesPath() + path.substring(path.indexOf("/gfx") + 4);
		}

		// Placeholder image?
		if (isPlaceholder(path)) 
			path = createPlaceholderPath(path);

		// Is asset here?
		AssetEntry assetDefinition = imageAssets.get(path);

		// Throw exception
		if (assetDefinition == null) {
			// silent only applies to a missing definition. Any other failure behaves as in the
			// non-silent form.
			if (silent) return null;
			throw new ImageNotFoundException(path);
		}

		PlatformBitmap result;

		// Image atlas image ?
		ImageAtlasPosition imagePosInSheet = getImageAtlasPosition(path);
		// Images with a sheet position take precedence: such a path never gets a standalone bitmap
		// in imagesList.
		if (imagePosInSheet != null) {

			// was the given image already loaded?
			result = imageAtlasImages.get(path + "_" + imagePosInSheet.imageSheetPath);
			// Wrappers are cached per path and sheet, so repeated calls return the same
			// ImageSheetImage.
			if (result == null) {

				PlatformBitmap sheet;
				// Recursive: the sheet is itself resolved through getReady, so its path must be
				// catalogued. A missing sheet throws ImageNotFoundException even when silent is
				// true, because this inner call is not silent.
				sheet = getReady(imagePosInSheet.imageSheetPath);

				ImageSheetImage imageSheetImage;
				imageSheetImage = new ImageSheetImage(assetDefinition, sheet, imagePosInSheet);
				imageAtlasImages.put(path + "_" + imagePosInSheet.imageSheetPath, imageSheetImage);
				result = imageSheetImage;
			}
		}

		// standard image
		else {
			// Looked up by the definition's path, which equals the resolved path because
			// imageAssets is keyed by path.
			result = imagesList.get(assetDefinition.getPath());
			if (result == null) {
				// add ignores a duplicate path, but the lookup just above found none, so the new
				// bitmap is stored.
				result = createImage(assetDefinition);
				imagesList.add(result);
			}
		}

		return result;
	}

	/**
	 * Swaps the given managed image.
	 * 
	 * @param path Path to image
	 * @return Success flag
	 */
	public boolean swap(String path) {
		// Resolves the path, throwing for unknown images, and returns isLoading's answer. That
		// answer is true while the image is still loading, and per isLoading's contract the call
		// queues a load when none is pending.
		return isLoading(getReady(path));
	}

	/**
	 * Swaps the given managed image.
	 * 
	 * @param image Managed image
	 * @return Success flag
	 */
	public boolean swap(PlatformBitmap image) {
		// Same as above for an already resolved bitmap.
		return isLoading(image);
	}

	/**
	 * Called when the given image is ready.
	 * 
	 * @param image Image
	 * @param cb Ready callback
	 */
	public final boolean onReady(PlatformBitmap image, ImageLoadCallback cb) {
		// Stamps the current time on the bitmap before handing it to processLoaded.
		image.setTimestamp(System.currentTimeMillis());
		return processLoaded(image, cb);
	}

	/**
	 * Internal method for onReady.
	 * @param image Managed image
	 * @param cb Callback
	 * @return Success flag
	 */
	protected abstract boolean processLoaded(PlatformBitmap image, ImageLoadCallback cb);

	/**
	 * Called when the the given image is ready.
	 * 
	 * @param path Path
	 * @param cb Ready callback
	 * @return  Succes
	 */
	public final boolean onReady(String path, ImageLoadCallback cb) {
		// An unknown path throws here, before any callback is registered.
		PlatformBitmap managedImage = getReady(path);
		managedImage.setTimestamp(System.currentTimeMillis());
		return onReady(managedImage, cb);
	}

	/**
	 * Called when the given images are ready.
	 * @param paths Paths
	 * @param cb Callback to notify 
	 * @param result If not null, this map will be used as a return result
	 * @return Result map with passed images
	 */
	public final Map<String, PlatformBitmap> onReady(final Collection<String> paths, final ImageMultiCallback cb , Map<String, PlatformBitmap> result) {

		// A map passed in is cleared and reused. The same instance is returned at once, before any
		// image has loaded, and fills as the callbacks arrive.
		if (result == null) result = new HashMap<String, PlatformBitmap>(); else result.clear();
		for (final String path : paths) {
			// Effectively final copy of result, so the anonymous callback can capture it.
			final Map<String, PlatformBitmap> resultFinal = result;
			onReady(path, new ImageLoadCallback() {
				
				@Override
				public void onImageLoaded(PlatformBitmap image) {
					resultFinal.put(path, image);
					
					// Check
					if (resultFinal.size() == paths.size()) {
						// cb runs once, when the map holds as many entries as paths. So paths must
						// be non-empty and free of repeats: an empty collection never triggers cb,
						// and repeated paths share one key, so the count never reaches
						// paths.size().
						cb.perform(resultFinal);
					}
				}
			});
		}
		return result;
	}

	/**
	 * Returns true if the given image is managed image
	 * @param path Path to the image
	 * @return Success
	 */
	public final boolean isManagedImage(String path) {
		// Tests the path as given (after the unpacked-folder rewrite) and then, if it starts with
		// /gfx, the same path moved under the images root.
		path = path.replace(UNPACKED_UI_SEGMENT, "/").replace(UNPACKED_MAPS_SEGMENT, "/");
		if (imageAssets.get(path) != null) return true; else if (path.startsWith("/gfx")){

			// Convert to asset name 
			path = getImagesPath() + path.substring(path.indexOf("/gfx") + 4);
			
			// Is asset here?
			AssetEntry assetDefinition = imageAssets.get(path);

			// Return
			return assetDefinition != null ? true : false;
			
		}
		return false;
	}

	/**
	 * Adds the images that depend on the sectors of the given map.
	 * 
	 * @param metadata Map metadata
	 * @param data Map sector data
	 */
	public void addMapDependentImages(MapMetadata metadata, MapInstanceAbstract.MapSectorData data) {
		// Sector-based registration: enemy sprites from the sector data, background slices, cover
		// and deformation images, and the vehicles placed on the map, all tagged with the map's
		// name where the constructor takes one.
		Log.info("Adding map sector dependent images for map [" + metadata.mapName + "]");
		CallbackParam<AssetEntry> addAssetCallback = new CallbackParam<AssetEntry>() {
			@Override
			public void perform(AssetEntry assetDefinition) {
				ImageManager.this.addImageAsset(assetDefinition);
			}
		};

		// Enemy sprites
		if (!metadata.mapName.equals(GameConstants.BACKGROUND_ONLY_MAP)) {
			// The keys are sprite names; player01 is registered as global, every other sprite as
			// not global.
			for (Map.Entry<String, List<WeaponType>> entry : data.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.entrySet()) {
				addPlayerSprites(entry.getKey(), entry.getKey().equals("player01"), null, null, "player01", addAssetCallback);
			}
		}

		// Viewport centered on the tutorial start position
		int viewportWidth = PrivabexEngineCoreLoader.getInstance().getViewportWidth();
		int viewportHeight = PrivabexEngineCoreLoader.getInstance().getViewportHeight();
		// Always centres on playerStartPositionTutorial; there is no old-map case here.
		int viewportX = metadata.playerStartPositionTutorial.getRoundedX() - viewportWidth / 2;
		int viewportY = metadata.playerStartPositionTutorial.getRoundedY() - viewportHeight / 2;
		Log.info("Tutorial viewport = [" + viewportX + "/" + viewportY + ", " + viewportWidth + "x" + viewportHeight + "]");

		// Background slices
		for (MapArea.BackgroundImageArea area : data.metadataObjects.backgroundImageAreas) {
			String[][] imageslices = area.imageslices;
			for (int x = 0; x < imageslices.length; x++) {
				for (int y = 0; y < imageslices[x].length; y++) {
					String slice = imageslices[x][y];
					String path = getImagesPath() + slice.substring(4);
					// Here x advances by the chunk width and y by the chunk height, starting from
					// the area's origin (getX3, getY3). Example: an area at (0, 0) with chunk
					// width 512 gives sliceX 1024 for x = 2.
					int sliceX = area.getX3() + MapInstanceAbstract.getChunkWidth() * x;
					int sliceY = area.getY3() + MapInstanceAbstract.getChunkHeight() * y;

					// Slices intersecting the tutorial viewport are used in the tutorial
					boolean notUsedInTutorial;
					// The same overlap test as the slices above, edges included. A slice that
					// overlaps the viewport is used in the tutorial and is not lazy.
					if (sliceX + MapInstanceAbstract.getChunkWidth() >= viewportX && sliceX <= viewportX + viewportWidth && MapInstanceAbstract.getChunkHeight() + sliceY >= viewportY
							&& sliceY <= viewportY + viewportHeight) {
						notUsedInTutorial = false;
					} else {
						notUsedInTutorial = true;
					}
					Log.info("Adding map background image '" + path + "' (used in tutorial = " + !notUsedInTutorial + ")");
					// Every background slice is tied to section (1, 1), wherever it lies on the
					// map.
					addImageAsset(new AssetEntry(path, new AssetLoader.MapSVGSectionIndex(metadata.mapName, 1, 1), metadata.mapName, notUsedInTutorial, null));
				}
			}
		}

		// The background-only map gets its slices but no enemies, covers or deformations.
		if (!metadata.mapName.equals(GameConstants.BACKGROUND_ONLY_MAP)) {

			// Cover images
			for (MapArea.CoverArea area : data.metadataObjects.coverAreas) {
				// The section comes from the area's origin with float division, counted from 0 and
				// made 1-based in the index. Example: getX3() 2500 with svgWidth 2048 gives
				// floor(1.22) = 1, section 2.
				int sectionX = (int) Math.floor((float) area.getX3() / metadata.svgWidth);
				int sectionY = (int) Math.floor((float) area.getY3() / metadata.svgHeight);
				String path = getImagesPath() + area.getCoverImageFilename().substring(4);
				addImageAsset(new AssetEntry(path, new AssetLoader.MapSVGSectionIndex(metadata.mapName, sectionX + 1, sectionY + 1), metadata.mapName, true, null));
			}

			// Deformation images
			for (MapArea.DamagableArea area : data.metadataObjects.damagableAreas) {
				// Only custom deformations carry image files; other damagable areas are skipped.
				if (!(area instanceof MapArea.DamagableAreaCustomDeformation)) {
					continue;
				}
				if (area.getDeformationFilename() == null) {
					// A missing filename is logged as an error and the area skipped.
					Log.error("Damage area [" + area + "] does not have deformation filename set!");
					continue;
				}
				// Same four-character drop and root prefix as the covers; the area's section is
				// computed the same way below.
				String path = getImagesPath() + area.getDeformationFilename().substring(4);
				int sectionX = (int) Math.floor((float) area.getX3() / metadata.svgWidth);
				int sectionY = (int) Math.floor((float) area.getY3() / metadata.svgHeight);
				addImageAsset(new AssetEntry(path, new AssetLoader.MapSVGSectionIndex(metadata.mapName, sectionX + 1, sectionY + 1), metadata.mapName, true, null));
			}
		}

		// Vehicles placed on the map
		for (VehicleMetaData vehicle : metadata.vehicles) {
			// A vehicle type is registered only when at least one initial vehicle on the map has
			// that type; the break stops at the first match.
			boolean used = false;
			for (InitialVehicle initialVehicle : data.metadataObjects.initialVehicles) {
				if (initialVehicle.getType().equals(vehicle.type)) {
					used = true;
					break;
				}
			}
			if (used) {
				if (!used) {
					Log.warn("Development mode, adding all vehicle assets [" + vehicle.type + "]");
				}
				// addVehicle receives the map name as mapDependency, so these images go with the
				// map on the next clear.
				addVehicle(vehicle, addAssetCallback, metadata.mapName);
			}
		}
	}

	/**
	 * Load an image from an unmanaged path.
	 * 
	 * @param path
	 *            Image path
	 * @param callback
	 *            Loaded callback
	 */
	public abstract void loadImage(String path, ImageLoadCallback callback);

	/**
	 * Releases the given canvas
	 * @param c Canvas
	 */
	public abstract void clearCanvas(ICanvas c);

	/**
	 * Releases the given loaded image.
	 * 
	 * @param mimage Loaded image
	 */
	public abstract void disposeImage(PlatformBitmap mimage);

	/**
	 * Releases managed images, except those whose path contains one of the given strings
	 * @param images Path parts of the images to keep
	 */
	public abstract void disposeImagesExcept(Collection<String> images);

	/**
	 * Release resources by calling disposeImage on the loaded image corresponding
	 * to the path.
	 * 
	 * @param path
	 *            Image resource path
	 */
	public void release(String path) {
		// Resolves through getReady, so an unknown path throws ImageNotFoundException before
		// anything is disposed.
		disposeImage(getReady(path));
	}

	/**
	 * Returns image dimension for given image.
	 * @param path Path to image
	 * @return ImageSize object
	 */
	public abstract ImageSize getImageInfo(String path);

	/**
	 * Returns path to the images 
	 * @return Images path
	 */
	public abstract String getImagesPath();

	/**
	 * Visit images
	 * @param visitor Visitor
	 */
	public void visitImages(CallbackParam<AssetEntry> visitor) {
		// Visits definitions, including ones never loaded. The visitor must not add or remove
		// catalogue entries.
		imageAssets.visit(visitor);
	}

	/**
	 * Visits only the standalone bitmaps getReady has created; packed-sheet cut-outs are not in
	 * imagesList.
	 */
	protected void forEachImage(CallbackParam<PlatformBitmap> visitor) {
		imagesList.visit(visitor);
	}

	/*
	 * ###################################################### Available images
	 * ######################################################
	 */

	/**
	 * @return List of the images that should be bootstrapped using the bootstapper.
	 */

	protected abstract List<AssetEntry> getInitialAssets();

	/**
	 * Default: no extra images. initialize checks for null before iterating.
	 */
	protected List<AssetEntry> getAssets() {
		return null;
	}

	/**
	 * Implemented by platform
	 * @param sheetAtlas Sheet atlas
	 * @return Sprite atlas to access sheet
	 */
	protected abstract FrameSource createSpriteProvider(SpriteSheetAtlas sheetAtlas);

	/**
	 * Processes the sprite atlas header string, returned unchanged by default
	 * @param rawJson Original JSON string
	 * @return Processed JSON string
	 */
	protected String buildSpriteAtlasProcessHeaderString(String rawJson) {return rawJson;}

	/*
	 * ###################################################### Asset data type
	 * handling (e.g. images and json files)
	 * ######################################################
	 */
	public interface ImageLoadCallback {
		/**
		 * Receives the managed bitmap; when the call happens is decided by the platform's
		 * processLoaded.
		 */
		public void onImageLoaded(PlatformBitmap image);
	}

	/**
	 * Told when a bitmap has loaded, with the layout that shows it.
	 */
	public interface ImageLayoutCallback {
		/**
		 * Used by loadLayoutAsync. The layout passed in is the one that method already returned,
		 * so the callback fills it in place.
		 */
		void onLoaded(PlatformBitmap bitmap, StackLayout layout);
	}

	/**
	 * Receives the shared result map of the multi-path onReady once every path has an entry.
	 */
	public interface ImageMultiCallback {
		public void perform(Map<String, PlatformBitmap> imagesMap);
	}

	/**
	 * Receives the bitmap and the VerticalContainer from onReadyHolder, after the image element
	 * has been added to it.
	 */
	public interface ImageHolderCallback {
		public void perform(PlatformBitmap image, VerticalContainer holder);
	}

	/**
	 * A layout showing the image at path once it is loaded (empty until then).
	 */
	public StackLayout loadLayoutImage(String path) {
		// No callback: once the image loads, it is added as a plain ImageButton.
		return loadLayoutAsync(path, null);
	}

	/**
	 * A layout showing the image at path once it is loaded; a tap on the image runs onClick.
	 */
	public StackLayout loadLayoutImage(String path, final Callback onClick) {
		// The ImageButton gets onClick as its hit action.
		return loadLayoutAsync(path, new ImageLayoutCallback() {
			@Override
			public void onLoaded(PlatformBitmap image, StackLayout layout) {
				layout.add(new LayoutElement.ImageButton(image).withHitAction(onClick));
			}
		});
	}

	/**
	 * A layout for the image at path; once loaded, cb fills it (or, without cb, the image is added
	 * to it).
	 */
	public StackLayout loadLayoutAsync(String path, final ImageLayoutCallback cb) {
		// The layout is returned empty and filled when the image loads. An unknown path still
		// throws ImageNotFoundException right away, from getReady inside onReady.
		final StackLayout layout = new StackLayout();
		onReady(path, new ImageLoadCallback() {
			@Override
			public void onImageLoaded(PlatformBitmap image) {
				if (cb != null) {
					cb.onLoaded(image, layout);
				} else {
					layout.add(new LayoutElement.ImageButton(image));
				}
			}
		});
		return layout;
	}

	public VerticalContainer onReadyHolder(String imagePath) {
		// -1 for width and height means the natural size from getDimensions.
		return onReadyHolder(imagePath, null, -1, -1, null);
	}

	public VerticalContainer onReadyHolder(String imagePath, Callback imageClickHandler) {
		return onReadyHolder(imagePath, null, -1, -1, imageClickHandler);
	}

	public VerticalContainer onReadyHolder(String imagePath, final ImageHolderCallback cb) {
		return onReadyHolder(imagePath, cb, -1, -1, null);
	}

	@SuppressWarnings("hiding")
	public VerticalContainer onReadyHolder(String imagePath, final ImageHolderCallback cb, int width, int height, final Callback imageClickHandler) {
		// A missing size (<= 0) is derived from getDimensions, keeping the aspect ratio. Example:
		// for a 200 x 100 image, width 50 and height -1 give height round(100 * 50 / 200) = 25,
		// and both missing give 200 x 100. If getDimensions returns null, nothing is derived.
		if (width <= 0 || height <= 0) {
			ImageSize dimensions = getDimensions(imagePath);
			if (dimensions != null) {
				if (width <= 0 && height <= 0) {
					width = dimensions.width;
					height = dimensions.height;
				} else {
					if (width > 0 && height <= 0) {
						height = Math.round((float) dimensions.height * ((float) width / (float) dimensions.width));
					}
					// Example: height 50 and width -1 for a 200 x 100 image give width round(200 *
					// 50 / 100) = 100.
					if (height> 0 && width <= 0) {
						width = Math.round((float) dimensions.width * ((float) height / (float) dimensions.height));
					}
				}
			}
		}
		
		final int widthFinal = width, heightFinal = height;
		
		final VerticalContainer holder;
		// The container gets a fixed size only when both sizes are known; otherwise it sizes to
		// its content.
		if (width > 0 && height > 0) {
			holder = new VerticalContainer(new Size(width, height));
		} else {
			holder = new VerticalContainer();
		}
		
		onReady(imagePath, new ImageLoadCallback() {

			@Override
			public void onImageLoaded(PlatformBitmap image) {

				ImageElement imgelem = new ImageElement(image);
				// The image is shrunk only when both target sizes are smaller than the loaded
				// bitmap; a larger target on either axis keeps the natural size. The comparison
				// uses the loaded bitmap's size, not getDimensions.
				if (widthFinal > 0 && heightFinal > 0 && (widthFinal < image.getWidth() && heightFinal < image.getHeight())) imgelem.setImageSize(widthFinal, heightFinal);
				
				// Set even when the handler is null.
				imgelem.setClickHandler(imageClickHandler);
				
				holder.add(imgelem);

				// The optional callback runs after the element is in the holder.
				if (cb != null) cb.perform(image, holder);
			}

		});

		return holder;
	}

	/**
	 * Sprite atlas load task. The subclass fills the animation map through setMap, and the task
	 * counts as loaded once that map is non-empty.
	 */
	public static abstract class AbstractSpriteAtlasLoadTask extends AssetHolder implements AssetLoader.SpriteAsset {
		
		private Map<String, FrameSource> map = new HashMap<String, Sprite.FrameSource>();

		public AbstractSpriteAtlasLoadTask(AssetEntry assetDefinition) {
			super(assetDefinition);
		}

		@Override
		public String getAssetName() {

			String spriteName;
			// For sprite sheets, the name runs from the slash after the sprites dir to the last
			// slash: <root>/sprites_256_packed/player01/sprite_atlas.txt gives player01. For
			// vehicles, 16 is the length of sprites_vehicles, plus one for the slash:
			// <root>/sprites_vehicles/<type>/rims/sprite_atlas.txt gives <type>.
			if (getPath().indexOf(PrivabexEngineCoreLoader.getImageManager().getSpritesDir()) >= 0) {
				spriteName = getPath().substring(getPath().indexOf(PrivabexEngineCoreLoader.getImageManager().getSpritesDir()) + PrivabexEngineCoreLoader.getImageManager().getSpritesDir().length() + 1, getPath().lastIndexOf("/"));
			}
			else {
				// Vehicle sprite (e.g. sprites_vehicles/heavyvehicle/rims/seq_0003.png
				spriteName = getPath().substring(getPath().indexOf("sprites_vehicles") + 16 +1, getPath().indexOf("/rims"));
			}
				
			return spriteName;

		}

		/**
		 * Replaces the map as a whole; passing an empty map makes isLoaded false again.
		 */
		protected void setMap(Map<String, FrameSource> map) {
			this.map = map;
		}

		@Override
		public Sprite.FrameSource loadSprite(String animationName) {
			// An unknown animation name throws RuntimeException rather than returning null.
			FrameSource result = map.get(animationName);
			if (result == null) throw new RuntimeException("Animation '" + animationName + "' not found in sprite atlas");
			return result;
		}


		@Override
		public boolean isLoaded() {
			// An atlas whose text yields no animations never counts as loaded.
			return !map.isEmpty();
		}
	}

	/**
	 * Creates the load task for a sprite atlas definition. getOrCreateSpriteAtlasAsset stores it
	 * under its getAssetName, so that name must match the one in spriteAtlasAssets.
	 */
	protected abstract AssetLoader.SpriteAsset createAtlasLoadTask(AssetEntry assetDefinition);

	/**
	 * Creates the tile map task for a terrain or asphalt JSON definition. It is called during map
	 * registration and by the mock test branch of initialize.
	 */
	protected abstract AbstractAtlasLoadTask createSpriteSheetLoadTask(AssetEntry assetDefinition);
}
