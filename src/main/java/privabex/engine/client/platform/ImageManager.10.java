package privabex.engine.client.platform;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.MapConstants;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.InitialVehicle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.resource.AssetLoader.Asset;
import privabex.engine.client.resource.AssetLoader.AssetDefinition;
import privabex.engine.client.resource.AssetLoader.CombinedSpriteAtlas;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.Sprite.SpriteAtlas;
import privabex.engine.client.ui.dialog2.layout.Element.ImageElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.VoidCallback;

public abstract class ImageManager {


	/**
	 * Asset definitions known to the manager, keyed by path; getReady fails for any path not
	 * registered here.
	 */
	private AssetsMap<AssetDefinition> imageAssets = createAssetsMap(10000);

	/**
	 * Standard (non-atlas) images already created from those definitions, keyed by path.
	 */
	private AssetsMap<LoadedImage> imagesList = createAssetsMap(10000);


	public static interface AssetsMap<T extends PathedAsset> {
		public void add(T asset);
		public T get(String path);
		public int size();
		public T remove(String path);
		public void visit(CallbackParam<T> visitor);
	}
	

	protected abstract LoadedImage createImage(AssetDefinition assetDefinition);


	/**
	 * Returns if passed image is managed by this image manager
	 * @param image Loaded image
	 * @return Managed image flag
	 */
	public final boolean isManagedImage(LoadedImage image) {
		// Only images created by the standard branch of getReady are in imagesList. Atlas-backed
		// ImageSheetImage instances are cached in imageAtlasImages, so they report false here.
		return imagesList.get(image.getPath()) != null;
	}

	/**
	 * Swaps managed image
	 * @param image Managed image
	 * @return Success
	 */
	public abstract boolean swap(LoadedImage image);


	/**
	 * Paths starting with "/gfx" are rewritten under getImagesPath(). For example, "/gfx/ui/a.png"
	 * becomes getImagesPath() + "/ui/a.png". Placeholder substitution happens after this, before
	 * the lookup. With silent set, an unknown asset yields null instead of ImageNotFoundException.
	 */
	public final LoadedImage getReady(String path, boolean silent) {
		if (path.contains("_gfx_placeholders")) {
			throw new IllegalArgumentException("Image path should not point to placeholder asset, this is handled automatically - remove the '_gfx_placeholders' part in the path for image '" + path+"'");
		}

		if (path.startsWith("/gfx")) {
			// get rid or absolute image path 
			path = getImagesPath() + path.substring(path.indexOf("/gfx") + 4);
		}

		// Placeholder image?
		if (isPlaceholder(path)) 
			path = createPlaceholderPath(path);

		// Is asset here?
		AssetDefinition assetDefinition = imageAssets.get(path);

		// Throw exception
		if (assetDefinition == null) {
			if (silent) return null;
			throw new ImageNotFoundException(path);
		}

		LoadedImage result;

		// Image atlas image ?
		ImageAtlasPosition imagePosInSheet = getImageAtlasPosition(path);
		if (imagePosInSheet != null) {

			// was the given image already loaded?
			result = imageAtlasImages.get(path + "_" + imagePosInSheet.imageSheetPath);
			if (result == null) {

				LoadedImage sheet;
				// The sheet is resolved before the wrapper is built, because ImageSheetImage
				// delegates isLoaded and load to it.
				sheet = getReady(imagePosInSheet.imageSheetPath);

				ImageSheetImage imageSheetImage;
				imageSheetImage = new ImageSheetImage(assetDefinition, sheet, imagePosInSheet);
				imageAtlasImages.put(path + "_" + imagePosInSheet.imageSheetPath, imageSheetImage);
				result = imageSheetImage;
			}
		}

		// standard image
		else {
			// Standard images are created once per asset path and reused on later calls.
			result = imagesList.get(assetDefinition.getPath());
			if (result == null) {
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
		LoadedImage mImage = getReady(path);
		return swap(mImage);
	}

	/**
	 * Called when the given image is ready.
	 * 
	 * @param image Image
	 * @param cb Ready callback
	 */
	public final boolean onReady(LoadedImage image, ImageCallback cb) {
		// The last-loaded timestamp is refreshed on every onReady call before the
		// platform-specific handling.
		image.setLastLoaded(System.currentTimeMillis());
		return onReadyInternal(image, cb);
	}

	/**
	 * Internal method for onReady.
	 * @param image Managed image
	 * @param cb Callback
	 * @return Success flag
	 */
	protected abstract boolean onReadyInternal(LoadedImage image, ImageCallback cb);


	/**
	 * Called when the the given image is ready.
	 * 
	 * @param path Path
	 * @param cb Ready callback
	 * @return  Succes
	 */
	public final boolean onReady(String path, ImageCallback cb) {
		LoadedImage managedImage = getReady(path);
		managedImage.setLastLoaded(System.currentTimeMillis());
		return onReady(managedImage, cb);
	}

	/**
	 * Called when the given images are ready.
	 * @param paths Paths
	 * @param cb Callback to notify 
	 * @param result If not null, this map will be used as a return result
	 * @return Result map with passed images
	 */
	public final Map<String, LoadedImage> onReady(final Collection<String> paths, final ImageMultiCallback cb , Map<String, LoadedImage> result) {

		// Completion is detected when the map size reaches paths.size(), so paths must be
		// distinct. A repeated path overwrites its own entry, and cb is then never called. With an
		// empty collection cb is never called, and the empty map is returned.
		if (result == null) result = new HashMap<String, LoadedImage>(); else result.clear();
		for (final String path : paths) {
			final Map<String, LoadedImage> resultFinal = result;
			onReady(path, new ImageCallback() {
				
				@Override
				public void perform(LoadedImage image) {
					resultFinal.put(path, image);
					
					// Check
					if (resultFinal.size() == paths.size()) {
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
		// The raw path is tried first, then its "/gfx" rewrite. Unlike getReady, no placeholder
		// conversion is applied here.
		if (imageAssets.get(path) != null) return true; else if (path.startsWith("/gfx")){

			// Convert to asset name 
			path = getImagesPath() + path.substring(path.indexOf("/gfx") + 4);
			
			// Is asset here?
			AssetDefinition assetDefinition = imageAssets.get(path);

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
		Logger2.info("Adding map sector dependent images for map [" + metadata.mapName + "]");
		CallbackParam<AssetDefinition> addAssetCallback = new CallbackParam<AssetDefinition>() {
			@Override
			public void perform(AssetDefinition assetDefinition) {
				ImageManager.this.addImageAsset(assetDefinition);
			}
		};

		// Enemy sprites
		if (!metadata.mapName.equals(MapConstants.BACKGROUND_ONLY_MAP)) {
			for (Map.Entry<String, List<WeaponType>> entry : data.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.entrySet()) {
				// Each enemy sprite is added with a flag telling whether it is "player01" itself.
				addPlayerSprites(entry.getKey(), entry.getKey().equals("player01"), null, null, "player01", addAssetCallback);
			}
		}

		// Viewport centered on the tutorial start position
		int viewportWidth = PrivabexEngineCoreLoader.getInstance().getViewportWidth();
		int viewportHeight = PrivabexEngineCoreLoader.getInstance().getViewportHeight();
		// The viewport is centered on the tutorial start. Start 1000/800 with an 800x600 viewport
		// gives 600/500.
		int viewportX = metadata.playerStartPositionTutorial.getX() - viewportWidth / 2;
		int viewportY = metadata.playerStartPositionTutorial.getY() - viewportHeight / 2;
		Logger2.info("Tutorial viewport = [" + viewportX + "/" + viewportY + ", " + viewportWidth + "x" + viewportHeight + "]");

		// Background slices
		for (MapArea.BackgroundImageArea area : data.metadataObjects.backgroundImageAreas) {
			String[][] imageslices = area.imageslices;
			for (int x = 0; x < imageslices.length; x++) {
				for (int y = 0; y < imageslices[x].length; y++) {
					String slice = imageslices[x][y];
					// The first four characters of the slice name are dropped, as getReady does
					// for "/gfx". For example, "/gfx/bg/s1.png" becomes getImagesPath() +
					// "/bg/s1.png".
					String path = getImagesPath() + slice.substring(4);
					int sliceX = area.getShapeX() + MapInstanceAbstract.getBackgroundSliceWidth() * x;
					int sliceY = area.getShapeY() + MapInstanceAbstract.getBackgroundSliceHeight() * y;

					// Slices intersecting the tutorial viewport are used in the tutorial
					boolean notUsedInTutorial;
					// Edges are inclusive, so a slice that only touches the viewport border still
					// counts as used in the tutorial.
					if (sliceX + MapInstanceAbstract.getBackgroundSliceWidth() >= viewportX && sliceX <= viewportX + viewportWidth && MapInstanceAbstract.getBackgroundSliceHeight() + sliceY >= viewportY
							&& sliceY <= viewportY + viewportHeight) {
						notUsedInTutorial = false;
					} else {
						notUsedInTutorial = true;
					}
					Logger2.info("Adding map background image '" + path + "' (used in tutorial = " + !notUsedInTutorial + ")");
					// Background slices are always registered under SVG section 1/1, whatever
					// their position.
					addImageAsset(new AssetDefinition(path, new AssetLoader.MapSVGSectionIndex(metadata.mapName, 1, 1), metadata.mapName, notUsedInTutorial, null));
				}
			}
		}

		if (!metadata.mapName.equals(MapConstants.BACKGROUND_ONLY_MAP)) {

			// Cover images
			for (MapArea.CoverArea area : data.metadataObjects.coverAreas) {
				// Sections are 1-based, derived from position over SVG size. X 2500 with svgWidth
				// 1000 gives floor(2.5) = 2, which becomes section 3. Float division keeps the
				// floor correct for negative coordinates.
				int sectionX = (int) Math.floor((float) area.getShapeX() / metadata.svgWidth);
				int sectionY = (int) Math.floor((float) area.getShapeY() / metadata.svgHeight);
				String path = getImagesPath() + area.getImageFilename().substring(4);
				addImageAsset(new AssetDefinition(path, new AssetLoader.MapSVGSectionIndex(metadata.mapName, sectionX + 1, sectionY + 1), metadata.mapName, true, null));
			}

			// Deformation images
			for (MapArea.DamagableArea area : data.metadataObjects.damagableAreas) {
				// Only custom-deformation areas carry an image. Areas without a filename are
				// logged and skipped instead of aborting the whole map.
				if (!(area instanceof MapArea.DamagableAreaCustomDeformation)) {
					continue;
				}
				if (area.getDeformationFilename() == null) {
					PrivabexEngineCore.logError("Damage area [" + area + "] does not have deformation filename set!");
					continue;
				}
				String path = getImagesPath() + area.getDeformationFilename().substring(4);
				int sectionX = (int) Math.floor((float) area.getShapeX() / metadata.svgWidth);
				int sectionY = (int) Math.floor((float) area.getShapeY() / metadata.svgHeight);
				addImageAsset(new AssetDefinition(path, new AssetLoader.MapSVGSectionIndex(metadata.mapName, sectionX + 1, sectionY + 1), metadata.mapName, true, null));
			}
		}

		// Vehicles placed on the map
		for (VehicleMetaData vehicle : metadata.vehicles) {
			// Vehicle assets are added only for types that have at least one initial vehicle on
			// this map.
			boolean used = false;
			for (InitialVehicle initialVehicle : data.metadataObjects.initialVehicles) {
				if (initialVehicle.getType().equals(vehicle.type)) {
					used = true;
					break;
				}
			}
			if (used) {
				if (!used) {
					Logger2.warn("Development mode, adding all vehicle assets [" + vehicle.type + "]");
				}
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
	public abstract void loadUnmanagedImage(String path, ImageCallback callback);


	/**
	 * Releases the given canvas
	 * @param c Canvas
	 */
	public abstract void release(ICanvas c);

	/**
	 * Releases the given loaded image.
	 * 
	 * @param mimage Loaded image
	 */
	public abstract void release(LoadedImage mimage);


	/**
	 * Releases managed images given in collection
	 * @param images Image paths
	 */
	public abstract void releaseImages(Collection<String> images);
	
	/**
	 * Release resources by calling release on the loaded image corresponding
	 * to the path.
	 * 
	 * @param path
	 *            Image resource path
	 */
	public void release(String path) {
		release(getReady(path));
	}


	/**
	 * Returns image dimension for given image.
	 * @param path Path to image
	 * @return ImageDimensions object
	 */
	public abstract ImageDimensions getDimensionsInternal(String path);

	/**
	 * Returns path to the images 
	 * @return Images path
	 */
	public abstract String getImagesPath();

	/**
	 * Visit images
	 * @param visitor Visitor
	 */
	public void visitImages(CallbackParam<AssetDefinition> visitor) {
		imageAssets.visit(visitor);
	}
	
	/**
	 * Visits only images already created, not all registered definitions.
	 */
	protected void visitImagesCreated(CallbackParam<LoadedImage> visitor) {
		imagesList.visit(visitor);
	}

	/*
	 * ###################################################### 
	 * Images Collection(s)
	 * ######################################################
	 */

	private static class SimpleAssetsMap<T extends PathedAsset> implements AssetsMap<T> {
		
		private Map<String, T> map = new HashMap<String, T>();
		
		@Override
		public void add(T asset) {
			if (asset == null) throw new IllegalArgumentException("Asset must not be null");
			// The first asset registered for a path wins; later adds with the same path are
			// ignored. Null is rejected.
			if (map.get(asset.getPath()) != null) return;
			map.put(asset.getPath(), asset);
		}

		@Override
		public T get(String path) {
			return map.get(path);
		}

		@Override
		public int size() {
			return map.size();
		}

		@Override
		public T remove(String path) {
			return map.remove(path);
		}

		@Override
		public void visit(CallbackParam<T> visitor) {
			for (T asset : map.values()) {visitor.perform(asset);}
		}
	}


	/**
	 * Atlas-backed images, keyed by image path + "_" + sheet path.
	 */
	private Map<String, ImageSheetImage> imageAtlasImages = new HashMap<String, ImageSheetImage>();

	/*
	 * ###################################################### Available images
	 * ######################################################
	 */

	/**
	 * @return List of the images that should be bootstrapped using the bootstapper.
	 */

	protected abstract List<AssetDefinition> initializeAddAdditionalBootstrappedImages();
	protected List<AssetDefinition> initializeAddAdditionalImages() {
		return null;
	}



	/**
	 * Implemented by platform
	 * @param sheetAtlas Sheet atlas
	 * @return Sprite atlas to access sheet
	 */
	protected abstract SpriteAtlas buildSpriteAtlas(SpriteSheetAtlas sheetAtlas);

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
	public interface ImageCallback {
		public void perform(LoadedImage image);
	}

	public interface ImageMultiCallback {
		public void perform(Map<String, LoadedImage> imagesMap);
	}

	public interface ImageHolderCallback {
		public void perform(LoadedImage image, VerticalContainer holder);
	}


	public VerticalContainer onReadyHolder2(String imagePath) {
		return onReadyHolder2(imagePath, null, -1, -1, null);
	}

	public VerticalContainer onReadyHolder2(String imagePath, VoidCallback imageClickHandler) {
		return onReadyHolder2(imagePath, null, -1, -1, imageClickHandler);
	}

	public VerticalContainer onReadyHolder2(String imagePath, final ImageHolderCallback cb) {
		return onReadyHolder2(imagePath, cb, -1, -1, null);
	}

	@SuppressWarnings("hiding")
	public VerticalContainer onReadyHolder2(String imagePath, final ImageHolderCallback cb, int width, int height, final VoidCallback imageClickHandler) {
		// A width or height of zero or less means "not given". With neither given, the image's own
		// size is used. With one given, the other follows the aspect ratio: a 400x300 image with
		// width 200 gets height 150. If no dimensions are found, the values stay as passed.
		if (width <= 0 || height <= 0) {
			ImageDimensions dimensions = getDimensions(imagePath);
			if (dimensions != null) {
				if (width <= 0 && height <= 0) {
					width = dimensions.width;
					height = dimensions.height;
				} else {
					if (width > 0 && height <= 0) {
						height = Math.round((float) dimensions.height * ((float) width / (float) dimensions.width));
					}
					if (height> 0 && width <= 0) {
						width = Math.round((float) dimensions.width * ((float) height / (float) dimensions.height));
					}
				}
			}
		}
		
		final int widthFinal = width, heightFinal = height;
		
		final VerticalContainer holder;
		if (width > 0 && height > 0) {
			holder = new VerticalContainer(new Size(width, height));
		} else {
			holder = new VerticalContainer();
		}
		
		onReady(imagePath, new ImageCallback() {

			@Override
			public void perform(LoadedImage image) {

				ImageElement imgelem = new ImageElement(image);
				// The image is only ever scaled down. The requested size is applied only when both
				// requested dimensions are smaller than the image's own size; otherwise it is
				// drawn at its natural size.
				if (widthFinal > 0 && heightFinal > 0 && (widthFinal < image.getWidth() && heightFinal < image.getHeight())) imgelem.setImageSize(widthFinal, heightFinal);
				
				imgelem.setClickHandler(imageClickHandler);
				
				holder.add(imgelem);

				if (cb != null) cb.perform(image, holder);
			}

		});

		// The holder is returned at once and filled with the image element when the image is
		// ready.
		return holder;
	}

	/*
	 * ###################################################### Images
	 * ######################################################
	 */


	/**
	 * Represents an image which is loaded using an image sheet atlas
	 */
	public static class ImageSheetImage extends LoadedImage {

		private LoadedImage sheet;
		private ImageAtlasPosition position;

		public ImageSheetImage(AssetDefinition assetDefinition, LoadedImage sheet, ImageAtlasPosition position) {
			super(assetDefinition);
			this.sheet = sheet;
			this.position = position;
		}

		@Override
		public int getWidth() {
			return position.widthOriginal;
		}

		public ImageAtlasPosition getPosition() {
			return position;
		}

		@Override
		public int getHeight() {
			return position.heightOriginal;
		}

		public LoadedImage getSheet() {
			return sheet;
		}

		@Override
		public boolean isLoaded() {
			return sheet.isLoaded();
		}

		@Override
		public void load() {
			sheet.load();
		}

		@Override
		public void forceCompleteLoading() {}

		@Override
		public void jogLoadingHack() {}
	}

	protected abstract static class ImageAtlas extends Asset {

		private boolean loaded;

		@Override
		public boolean isLoaded() {
			return loaded;
		}

		protected ImageAtlas() {
			super(null);
		}
	}

	public static class ImageAtlasPosition {
		public String imageSheetPath;
		/**
		 * Stored as short, so coordinates and sizes must fit in -32768..32767.
		 */
		public short x, y, widthOriginal, heightOriginal, widthPacked, heightPacked, offsetX, offsetY;
	}


	/*
	 * ###################################################### Sprite data
	 * handling
	 * ######################################################
	 */

	public static class SpriteSheetAtlasFrame implements Serializable {
		private static final long serialVersionUID = 1L;
		public short framenumber, x, y, offsetX, offsetY, widthOriginal, heightOriginal, widthPacked, heightPacked;
	}

	public static abstract class CombinedSpriteAtlasAbstract extends Asset implements CombinedSpriteAtlas {
		
		private Map<String, SpriteAtlas> map = new HashMap<String, Sprite.SpriteAtlas>();

		public CombinedSpriteAtlasAbstract(AssetDefinition assetDefinition) {
			super(assetDefinition);
		}

		/**
		 * For paths under the sprites directory, the name is everything after that directory and
		 * its slash, up to the last slash. Otherwise it is the segment between "sprites_vehicles/"
		 * (16 characters plus the slash) and "/rims". For example,
		 * "sprites_vehicles/heavyvehicle/rims/seq_0003.png" yields "heavyvehicle".
		 */
		@Override
		public String getSpriteName() {

			String spriteName;
			if (getPath().indexOf(PrivabexEngineCore.getImageManager2().getSpritesDir()) >= 0) {
				spriteName = getPath().substring(getPath().indexOf(PrivabexEngineCore.getImageManager2().getSpritesDir()) + PrivabexEngineCore.getImageManager2().getSpritesDir().length() + 1, getPath().lastIndexOf("/"));
			}
			else {
				// Vehicle sprite (e.g. sprites_vehicles/heavyvehicle/rims/seq_0003.png
				spriteName = getPath().substring(getPath().indexOf("sprites_vehicles") + 16 +1, getPath().indexOf("/rims"));
			}
				
			return spriteName;

		}

		protected void setMap(Map<String, SpriteAtlas> map) {
			this.map = map;
		}

		@Override
		public Sprite.SpriteAtlas getSpriteSheetAtlas(String animationName) {
			// An unknown animation name throws, never returns null.
			SpriteAtlas result = map.get(animationName);
			if (result == null) throw new RuntimeException("Animation '" + animationName + "' not found in sprite atlas");
			return result;
		}


		@Override
		public boolean isLoaded() {
			// The atlas counts as loaded once its animation map is non-empty. Setting an empty map
			// leaves it unloaded.
			return !map.isEmpty();
		}
	}


	public static class SpriteSheetAtlas implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public Map<Orientation, List<SpriteSheetAtlasFrame>> frames;
		public SpriteSheetAtlas(Map<Orientation, List<SpriteSheetAtlasFrame>> frames) {
			this.frames = frames;
		}
	}


	protected abstract AssetLoader.CombinedSpriteAtlas createSpriteAtlas(AssetDefinition assetDefinition);



	protected abstract JSONDataAsset createJSONDataAsset(AssetDefinition assetDefinition);


	public static class ImageDimensions {
		public int width, height;

		public ImageDimensions(int w, int h) {
			this.width = w;
			this.height = h;
		}
	}

	public abstract static class JSONDataAsset extends Asset {

		public JSONDataAsset(AssetDefinition assetDefinition) {
			super(assetDefinition);
		}

		public abstract JsonNode getJSON();

		@Override
		public boolean isLoaded() {
			// Loaded means parsed JSON is available.
			return getJSON() != null;
		}

	}


}
