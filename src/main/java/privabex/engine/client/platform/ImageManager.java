package privabex.engine.client.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.CallbackParam;

public abstract class ImageManager {

    private static boolean sharedPlayerVehicleSpritesAdded;
    public static boolean useCombinedSprites = true;
    public static boolean useMirrorSprites = true;
    /**
     * Read once, when the class is initialised.
     */
    public static boolean useReducedColorDepth = PrivabexEngineCore.useReducedColorDepth();

    public abstract static class JSONDataAsset extends AssetLoader.Asset {
        public JSONDataAsset(AssetLoader.AssetDefinition definition) {
            super(definition);
        }

        @Override
        public boolean isLoaded() {
            // A null JSON value means the asset is not loaded yet.
            return getJSON() != null;
        }

        public abstract JSONData getJSON();
    }

    public static class ImageDimensions {
        public int width = 0;
        public int height = 0;

        public ImageDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private boolean imageAtlasPreferMapBackgroundSheets;

    private JSONDataAsset tileMapAsphalt;

    private JSONDataAsset tileMapTerrain;

    protected abstract static class ImageAtlas extends AssetLoader.Asset {
        @Override
        public boolean isLoaded() {
            return loaded;
        }

        private boolean loaded;

        protected ImageAtlas() {
            // An atlas has no single asset definition of its own.
            super(null);
        }
    }

    /**
     * Stored as shorts, so every coordinate and size must fit in -32768..32767.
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

    private AssetsMap<AssetLoader.AssetDefinition> imageAssets = createAssetsMap(10000);
    private AssetsMap<LoadedImage> imagesList = createAssetsMap(10000);
    private Map<AssetLoader.AssetDefinition, String> spriteAtlasAssets = new HashMap<>(100);
    private Map<String, AssetLoader.CombinedSpriteAtlas> spriteAtlases = new HashMap<>(100);
    private List<ImageAtlas> imageAtlasAssets = new ArrayList<ImageAtlas>();
    private Map<String, List<ImageAtlasPosition>> imageAtlasPositions = new HashMap<String, List<ImageAtlasPosition>>();
    private Map<String, ImageSheetImage> imageAtlasImages = new HashMap<String, ImageSheetImage>();
    private Map<String, ImageDimensions> imageDimensions = new HashMap<String, ImageDimensions>();

    public static class ImageSheetImage extends LoadedImage {

        private LoadedImage sheet;
        private ImageAtlasPosition position;

        public ImageSheetImage(AssetLoader.AssetDefinition def, LoadedImage sheet, ImageAtlasPosition position) {
            super(def);
            this.sheet = sheet;
            this.position = position;
        }

        @Override
        public boolean isLoaded() {
            // A packed image has no pixels of its own, so it counts as loaded exactly when its
            // whole sheet is.
            return sheet.isLoaded();
        }

        public ImageAtlasPosition getPosition() {
            return position;
        }

        @Override
        public int getWidth() {
            // Reports the unpacked size, so callers see the image's own dimensions however it was
            // packed into the sheet.
            return position.widthOriginal;
        }

        @Override
        public void load() {
            // Loading any one image from a sheet loads the entire shared sheet.
            sheet.load();
        }

        public LoadedImage getSheet() {
            return sheet;
        }

        @Override
        public int getHeight() {
            return position.heightOriginal;
        }

        @Override
        public void jogLoadingHack() { }

        @Override
        public void forceCompleteLoading() { }
    }

    /*
     * AssetsMap
     */

    public interface AssetsMap<T extends PathedAsset> {

        void add(T value);

        void visit(CallbackParam<T> visitor);

        T get(String Key);

        T remove(String Key);

        int size();
    }
}
