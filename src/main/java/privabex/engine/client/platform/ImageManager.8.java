package privabex.engine.client.platform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.map.MapArea.DamagableArea;
import privabex.engine.client.domain.map.MapArea.DamagableAreaCustomDeformation;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.domain.map.VehicleMetaData.VehicleBodyDamageAreaMetadata;
import privabex.engine.client.domain.map.VehicleMetaData.VehicleDamageAreaMetadata;
import privabex.engine.client.domain.map.VehicleMetaData.VehicleDamageAreaTransformationMetadata;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.resource.AssetLoader.AssetDefinition;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;

/**
 * Manages image assets, sprite atlases, image atlases and tile maps.
 */
public abstract class ImageManager {
	
	private static boolean sharedPlayerVehicleSpritesAdded;
	
	/**
	 * Touch screens use the reduced color depth, which selects the "sprites_32_packed" directory.
	 */
	public static boolean useReducedColorDepth = PrivabexEngineCore.isTouchScreen();
	
	private JSONDataAsset tileMapAsphalt;
	
	private JSONDataAsset tileMapTerrain;
	
	/*
	 * Image assets to load, by path
	 */
	private AssetsMap<AssetLoader.AssetDefinition> imageAssets = createAssetsMap(10000);
	
	/*
	 * Images that have been loaded
	 */
	private AssetsMap<LoadedImage> imagesList = createAssetsMap(10000);
	
	/*
	 * Sprite atlas asset definitions, mapped to the name of their sprite atlas
	 */
	private Map<AssetLoader.AssetDefinition, String> spriteAtlasAssets = new HashMap<AssetLoader.AssetDefinition,String>(100);
	
	/*
	 * Combined sprite atlases by sprite name
	 */	
	private Map<String, AssetLoader.CombinedSpriteAtlas> spriteAtlases = new HashMap<String, AssetLoader.CombinedSpriteAtlas>(100);
	
	private List<ImageAtlas> imageAtlasAssets = new ArrayList();
	
	/**
	 * Cache of image dimensions by path.
	 */
	private Map<String, ImageDimensions> imageDimensions = new HashMap<String, ImageDimensions>();
	
	/**
	 * Registers all image assets relevant to the given vehicle
	 * @param v
	 */
	public void addVehicle(VehicleMetaData v, CallbackParam<AssetLoader.AssetDefinition> assetCallback, final String mapDependency){
		Logger2.info("Adding images for vehicle ["+v.type+"]");
		String imagesPath = getImagesPath();
		
		// Lower-casing uses Locale.ENGLISH so the path does not change under locales with other
		// case rules. The result is "<images>/sprites_vehicles/<type>/<type>.png".
		addImageAsset(new AssetLoader.AssetDefinition(imagesPath+"/sprites_vehicles/"+v.type.name().toLowerCase(Locale.ENGLISH)+"/"+v.type.name().toLowerCase(Locale.ENGLISH)+".png", null, mapDependency, true, null));
		
		for(Entry<Orientation, List<VehicleBodyDamageAreaMetadata>> entry : v.bodyDamage.entrySet()){
			for(VehicleBodyDamageAreaMetadata d : entry.getValue()){
				// One image per orientation and damage entry, named
				// "bodydamage_<level>_<orientation>_<area>.png".
				addImageAsset(new AssetLoader.AssetDefinition(imagesPath+"/sprites_vehicles/"+v.type.name().toLowerCase(Locale.ENGLISH)+"/bodydamage/" +
						"bodydamage_"+d.damageLevel.name().toLowerCase(Locale.ENGLISH)+"_"+entry.getKey().name().toLowerCase(Locale.ENGLISH)+"_"+d.area.name().toLowerCase(Locale.ENGLISH)+".png", null, mapDependency, true, null));
			}
		}
		
		for(VehicleDamageAreaMetadata d : v.damageAreas){
			DamagableArea damagableArea = d.area;
			// only load the damage area bitmaps for custom deformations
			if (damagableArea instanceof DamagableAreaCustomDeformation){
				String dumpB = damagableArea.getDeformationFilename();
				// drop the 4-character prefix of the file name
				final String dump = dumpB.substring(4);

				addImageAsset(new AssetLoader.AssetDefinition(imagesPath+dump, null, mapDependency, true, null));
				
				// Transformation bitmaps are loaded only for areas that are custom deformations
				// themselves. Each one also drops the first 4 characters of its file name.
				for (VehicleDamageAreaTransformationMetadata trans : d.transformations){
					damagableArea = trans.getCustomDamageArea();
					final String dumpC = damagableArea.getDeformationFilename();
					final String dumpD = dumpC.substring(4);

					addImageAsset(new AssetLoader.AssetDefinition(imagesPath+dumpD, null, mapDependency, true, null));
				}
			}
		}
		
		// The rims atlas is keyed by the lower-case vehicle type name. getOrCreateSpriteAtlasAsset
		// looks up combined atlases by that name.
		spriteAtlasAssets.put(new AssetLoader.AssetDefinition(imagesPath+"/sprites_vehicles/"+v.type.name().toLowerCase(Locale.ENGLISH)+"/rims/sprite_atlas.txt"), v.type.name().toLowerCase(Locale.ENGLISH));
		
		addImageAsset(new AssetLoader.AssetDefinition(imagesPath+"/sprites_vehicles/"+v.type.name().toLowerCase(Locale.ENGLISH)+"/rims/rims.png", null, mapDependency, true, null));
	}

	/**
	 * Build the sprite atlases described in the specified atlas text,
	 * keyed by their header line. Idle sprites are skipped.
	 * 
	 * @param raw
	 * @return
	 */
	protected Map<String, Sprite.SpriteAtlas> buildCombinedSpriteAtlas(String raw){
		Map<String, Sprite.SpriteAtlas> result = new HashMap<String, Sprite.SpriteAtlas>();

		String currentFilename = null;
		Orientation currentOrientation = null;
		
		List<String> spriteSheetLines = getAtlasFileLines(raw, false);
		Logger2.info("Sprite atlas source contains " + spriteSheetLines.size() + " line(s) (raw text length = " + raw.length() + " character(s))");
		
		Iterator<String> it = spriteSheetLines.iterator();
		List<SpriteSheetAtlasFrame> framesForThisOrientation = null;
		SpriteSheetAtlasFrame currentFrame = null;
		SpriteSheetAtlas currentAtlas = null;
		while(it.hasNext()){
			String line = it.next();
			
			if(StringUtil.isEmpty(line)){
				continue;
			}

			line = line.trim();
			
			if(line.endsWith(".png")){
				// An atlas is only stored when the next header line begins. The last one is stored
				// after the loop.
				if(currentFilename != null){
					// Idle sprites are still parsed frame by frame, but their atlas is discarded
					// here.
					if(currentFilename.endsWith("_idle1") || currentFilename.endsWith("_idle2") || currentFilename.endsWith("_idle1alt") || currentFilename.endsWith("_idle2alt")){
						Logger2.warn("Found idle sprite metainformation in sprite atlas, skipping");
					} else {
						buildSpriteAtlasOrderFramesAndValidateAtlas(currentAtlas, currentFilename);
	
						result.put(currentFilename, buildSpriteAtlas(currentAtlas));
					}
				}
				
				buildSpriteAtlasProcessHeaderString(line);
				
				currentAtlas = new SpriteSheetAtlas(new HashMap<Orientation, List<SpriteSheetAtlasFrame>>());
				currentFilename = line;
				currentFrame = null;
				currentOrientation = null;
			}
			else {
				short framenumber = buildSpriteAtlasGetFrameNumber(line);
				
				if(framenumber >= 0){
					Orientation nowOrientation = Orientation.valueOf(line.substring(0, line.indexOf("_")).toUpperCase());

					// The frame list is looked up only when the orientation changes. A header
					// resets currentOrientation to null, so the first frame of each atlas always
					// looks it up. Frames for an orientation seen earlier in the same atlas append
					// to its existing list.
					if(!nowOrientation.equals(currentOrientation)){
						framesForThisOrientation = currentAtlas.frames.get(nowOrientation);
						
						if(framesForThisOrientation == null){
							framesForThisOrientation = new LinkedList<SpriteSheetAtlasFrame>();
							currentAtlas.frames.put(nowOrientation, framesForThisOrientation);
						}
					}
					
					SpriteSheetAtlasFrame frame = new SpriteSheetAtlasFrame();
					frame.framenumber = buildSpriteAtlasGetFrameNumber(line);
					framesForThisOrientation.add(frame);
					
					currentFrame = frame;
					currentOrientation = nowOrientation;
				} else {
					// Property lines before the first frame line of a header are ignored, because
					// each header resets currentFrame to null.
					if(currentFrame != null){
						if(line.startsWith("xy:")){
							// Drops the "xy: " prefix, so "xy: 12, 34" gives x = 12 and y = 34.
							// The value needs the space after the colon.
							String xy = line.substring(4);
							final short xVal = Short.parseShort(xy.split(",")[0].trim());
							final short yVal = Short.parseShort(xy.split(",")[1].trim());
							currentFrame.x = xVal;
							currentFrame.y = yVal;
						}
						else if(line.startsWith("orig:")){
							// Drops "orig: " (6 characters), so "orig: 64, 48" gives the original
							// size 64 x 48.
							String orig = line.substring(6);
							final short xVal = Short.parseShort(orig.split(",")[0].trim());
							final short yVal = Short.parseShort(orig.split(",")[1].trim());
							currentFrame.widthOriginal = xVal;
							currentFrame.heightOriginal = yVal;
						}
						else if(line.startsWith("size:")){
							// Drops "size: " (6 characters), giving the packed width and height.
							String size = line.substring(6);
							final short xVal = Short.parseShort(size.split(",")[0].trim());
							final short yVal = Short.parseShort(size.split(",")[1].trim());
							currentFrame.widthPacked = xVal;
							currentFrame.heightPacked = yVal;
						}
						else if(line.startsWith("offset:")){
							// Drops "offset: " (8 characters), giving the offset on the trimmed
							// image.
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

		// Stores the final atlas, with the same idle check as the per-header flush.
		if(currentFilename.endsWith("_idle1") || currentFilename.endsWith("_idle2") || currentFilename.endsWith("_idle1alt") || currentFilename.endsWith("_idle2alt")){
			Logger2.warn("Found idle sprite metainformation in sprite atlas, skipping");			
		} else {
			buildSpriteAtlasOrderFramesAndValidateAtlas(currentAtlas, currentFilename);
			result.put(currentFilename, buildSpriteAtlas(currentAtlas));
		}
		
		return result;
	}

	/**
	 * Removes all map dependent image assets, loaded images, sprite atlases,
	 * tile maps and image atlases.
	 */
	public void clearMapDependentImages(){
		Logger2.info("Clearing map dependent image assets");
		// Paths are collected first and removed after the visit, because removing from the HashMap
		// while visit iterates its values would throw ConcurrentModificationException.
		final List<String> deleteThese = new ArrayList<String>();
		imageAssets.visit(new CallbackParam<AssetDefinition>() {
			@Override
			public void perform(AssetDefinition def) {
				if(def.getMapDependency() != null){
					deleteThese.add(def.getPath());
					if(def.getMapDependency() != null && imagesList.get(def.getPath()) != null){
						imagesList.remove(def.getPath());
						String size32Node = createPlaceholderPathReverted(def
								.getPath());
						release(getReady(size32Node));
					}

				}
			}
		});
		
		for(String dt : deleteThese){
			imageAssets.remove(dt);
		}
		
		// Reset so the shared player vehicle sprites are registered again for the next map.
		sharedPlayerVehicleSpritesAdded = false;
		
		// This pass must run before the one below. It relies on each removed atlas's definition
		// still being in spriteAtlasAssets, and throws if it is missing.
		Iterator<Entry<String, AssetLoader.CombinedSpriteAtlas>> deleteIterator = spriteAtlases.entrySet().iterator();
		
		while(deleteIterator.hasNext()){
			Entry<String, AssetLoader.CombinedSpriteAtlas> nextEntry = deleteIterator.next();
			if(nextEntry.getValue().getAssetDefinition().getMapDependency() != null){
				deleteIterator.remove();
				
				String dp = spriteAtlasAssets.remove(nextEntry.getValue().getAssetDefinition());
				
				if(dp == null){
					throw new IllegalStateException("No sprite atlas asset definition found for asset " + nextEntry.getValue().getPath());
				}
			}
		}

		// Removes the map-dependent definitions that never got a combined atlas.
		Iterator<Entry<AssetLoader.AssetDefinition, String>> deleteIterator3 = spriteAtlasAssets.entrySet().iterator();
		
		while(deleteIterator3.hasNext()){
			Entry<AssetLoader.AssetDefinition, String> nextEntry = deleteIterator3.next();
			if(nextEntry.getKey().getMapDependency() != null){
				deleteIterator3.remove();
			}				
		}
		
		if(tileMapTerrain != null && tileMapTerrain.getAssetDefinition().getMapDependency() != null){
			tileMapTerrain = null;
		}
		
		if(tileMapAsphalt != null && tileMapAsphalt.getAssetDefinition().getMapDependency() != null){
			tileMapAsphalt = null;
		}

		Iterator<ImageAtlas> deleteIterator2 = imageAtlasAssets.iterator();
		
		while(deleteIterator2.hasNext()){
			ImageAtlas nextEntry = deleteIterator2.next();
			if(nextEntry.getAssetDefinition().getMapDependency() != null){
				deleteIterator2.remove();
			}				
		}
	}
	
	/**
	 * Creates the map used to store assets by path.
	 */
	public <T extends PathedAsset> AssetsMap<T> createAssetsMap(int i) {
		// Overridable factory. The default is a HashMap keyed by asset path.
		return new SimpleAssetsMap<T>();
	}
	
	/**
	 * Returns the width and height of an image, caching the result
	 * @param path
	 * @return
	 */
	public final ImageDimensions getDimensions(String path){
		// A null result from getDimensionsInternal is cached as null, so that path is computed
		// again on every call.
		ImageDimensions dim = imageDimensions.get(path);
		
		if(dim == null){
			dim = getDimensionsInternal(path);
			imageDimensions.put(path, dim);
		}
		
		return dim;
	}

	public List<ImageAtlas> getImageAtlasAssets() {
		return imageAtlasAssets;
	}

	/**
	 * Returns the combined sprite atlas for the given asset definition,
	 * creating and registering it if it does not exist yet.
	 * 
	 * @param spriteAtlasAsset Sprite atlas asset definition
	 * @return CombinedSpriteAtlas for this definition
	 */
	public AssetLoader.CombinedSpriteAtlas getOrCreateSpriteAtlasAsset(final AssetLoader.AssetDefinition spriteAtlasAsset) {

		// The atlas is stored under getSpriteName(). Later calls only find it if that equals the
		// name registered for the definition in spriteAtlasAssets.
		String spriteAtlasName = spriteAtlasAssets.get(spriteAtlasAsset);
		AssetLoader.CombinedSpriteAtlas atlas = spriteAtlases.get(spriteAtlasName);
		
		if(atlas == null){
			atlas = createSpriteAtlas(spriteAtlasAsset);
			spriteAtlases.put(atlas.getSpriteName(), atlas);
		}
	
		return atlas;
	}
	
	/**
	 * Retrieve the image with the specified path.
	 */
	public final LoadedImage getReady(String path) {
		return getReady(path, false);
	}
	
	public Sprite.SpriteAtlas getSpriteAtlas(String spritesheetPath, String orientation) {
		AssetLoader.CombinedSpriteAtlas combined = spriteAtlases.get(spritesheetPath);
		
		// Separates an atlas that was never requested from one still loading.
		if(combined == null){
			throw new RuntimeException("Sprite atlas " + spritesheetPath + "/" + orientation + " not found (load has not been attempted)");
		} else if(!combined.isLoaded()){
			throw new RuntimeException("Sprite atlas " + spritesheetPath + "/" + orientation + " has not completed loading");
		}
		
		return combined.getSpriteSheetAtlas(orientation);
	}
	
	public Map<AssetLoader.AssetDefinition, String> getSpriteAtlasAssets(){
		return spriteAtlasAssets;
	}
	
	/**
	 * Get the directory for folder where sprite assets are stored, based on the color depth
	 * @return
	 */
	public String getSpritesDir(){
		return ImageManager.useReducedColorDepth ? "sprites_32_packed" : "sprites_256_packed";
	}
	
	public JSONDataAsset getTileMapAsphalt() {
		return tileMapAsphalt;
	}
	
	public JSONDataAsset getTileMapTerrain() {
		return tileMapTerrain;
	}
	
	private static class SimpleAssetsMap<T extends PathedAsset> implements ImageManager.AssetsMap<T>{
		private Map<String, T> map = new HashMap<String, T>();
		
		@Override
		public void add(T item) {
			if(item == null){
				throw new IllegalArgumentException("Asset must not be null");
			}
			
			// The first asset added for a path wins, and later ones with the same path are
			// silently ignored.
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
			for(T t : map.values()){
				c.perform(t);
			}
		}
	}

	public static class ImageDimensions {
		public int width;
		public int height;
		
		public ImageDimensions(int width, int height){
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * A single frame of a sprite sheet atlas.
	 */
	public static class SpriteSheetAtlasFrame implements Serializable {
		private static final long serialVersionUID = 1L;
		
		// Dimensions of original frame
		public short widthOriginal;
		
		public short heightOriginal;
		
		// offset on the trimmed image
		public short offsetX;
		
		public short offsetY;
		
		// frame number, extracted from framename
		public short framenumber;
		
		// x position of the image on the png
		public short x;
		
		// y position of the image on the png
		public short y;
		
		// Frame width minus empty pixels around content
		public short widthPacked;
		
		// Frame height minus empty pixels around content
		public short heightPacked;
	}

	/**
	 * A parsed sprite sheet atlas definition.
	 */
	public static class SpriteSheetAtlas implements Serializable {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Contains coordinates per frame, the key is the orientation (direction) of the frame
		 */
		public Map<Orientation, List<SpriteSheetAtlasFrame>> frames;
		
		public SpriteSheetAtlas(Map<Orientation, List<SpriteSheetAtlasFrame>> frames){
			this.frames = frames;
		}
	}
	
	protected static abstract class ImageAtlas extends AssetLoader.Asset {
		private boolean loaded;
		
		@Override
		public boolean isLoaded(){
			return loaded;
		}
		
		protected ImageAtlas(){
			super(null);
		}
	}
	
	public static abstract class JSONDataAsset extends AssetLoader.Asset {
		public JSONDataAsset(AssetLoader.AssetDefinition assetDef){
			super(assetDef);
		}
		
		@Override
		public boolean isLoaded(){
			// Counts as loaded as soon as getJSON returns a non-null document.
			return getJSON() != null;
		}
		
		public abstract JSONDocument getJSON();
	}
	
	public interface AssetsMap<T extends PathedAsset> {
		public void add(T v);
		public T get(String s);
		public T remove(String path);
		public int size();
		public void visit(CallbackParam<T> c);
	}
}
