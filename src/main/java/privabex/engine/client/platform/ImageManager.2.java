package privabex.engine.client.platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import privabex.engine.client.player.enemies.AlternateEnemy;
import privabex.engine.client.player.enemies.DefaultEnemy;
import privabex.engine.client.resource.AssetLoader.AssetDefinition;
import privabex.engine.client.resource.AssetLoader.MapSVGSectionIndex;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;

/**
 * Collects the image and JSON data assets a map needs and hands each one to addImageAsset.
 */
public abstract class ImageManager {
	/** Tile maps of the terrain and asphalt layers */
	private JSONDataAsset tileMapTerrain, tileMapAsphalt;
	
	/**
	 * Adds all images to the image queue that are required for the given map
	 * @param mapMetadata the metadata of the map
	 * @param mia the map instance to get initial enemies and map restrictions from (only considered for the old map)
	 */
	private void addMapDependentImagesBackwardsCompatible(MapMetadata mapMetadata, MapInstanceAbstract mia) {	
		// Queue order: sprites first, then background slices or tiles, then old-map covers and
		// deformations, and finally property images. mapMetadata.mapName must be non-null because
		// it is compared with equals.
		Logger2.info("Adding map dependent images for map [" + mapMetadata + "]");
		
		// Filled only for the old map. For any other map, the enemy sprite loop below runs zero
		// times.
		final Map<String, Set<Orientation>> sprites2Orientations = new HashMap<String, Set<Orientation>>();
		if (mapMetadata.mapName.equals(GameConstants.OLD_MAP_NAME)) {
			List<AI> initAIs = new ArrayList<AI>();
			// Only the AIs are used here. The restrictions list is passed only to satisfy the call
			// and is thrown away.
			oldMapGetInitialAIsAndMapRestrictions(initAIs, new ArrayList<MapRestriction>(), mia);
			for (AI ai : initAIs) {
				Set<Orientation> orientations = sprites2Orientations.get(ai.getSpriteName());
				if (orientations == null) {
					orientations = new HashSet<Orientation>();
					sprites2Orientations.put(ai.getSpriteName(), orientations);
				}
				orientations.add(ai.getOrientation());
			}
		}
		
		CallbackParam<AssetDefinition> cpHandler = new CallbackParam<AssetDefinition>() {
			@Override
			public void perform(AssetDefinition assetDef) {
				// Sprite assets go into the same queue as map images. The same handler is reused
				// for properties at the end.
				addImageAsset(assetDef);
			}
		};

		// Enemy characters
		for (Map.Entry<String, Set<Orientation>> entry : sprites2Orientations.entrySet()) {
			// The second argument is true only for the "player01" sprite. If "player01" is among
			// the initial AIs, it is queued here and again by the unconditional call below.
			addPlayerSprites(entry.getKey(), entry.getKey().equals("player01"), null, entry.getValue(), "player01", cpHandler);
		}
		
		// Add characters for player, pedestrians and enemies to the image manager
		addPlayerSprites("player01", true, null, null, "player01", cpHandler);
		for (String pedestrianSpriteName : Pedestrian.getSpriteNames()) {
			Logger2.info("Adding images to image manager for pedestrian '" + pedestrianSpriteName + "'");
			addPlayerSprites(pedestrianSpriteName, false, null, null, "player01", cpHandler);
		}
		addPlayerSprites(DefaultEnemy.spriteName, false, null, null, "player01", cpHandler);
		addPlayerSprites(AlternateEnemy.spriteName, false, null, null, "player01", cpHandler);
		addPlayerSprites(Distributor.SPRITE_NAME, false, null, null, "player01", cpHandler);
		
		// Add game world images
		int tutorialViewportWidth = PrivabexEngineCoreLoader.getInstance().getViewportWidth();
		int tutorialViewportHeight = PrivabexEngineCoreLoader.getInstance().getViewportHeight();
		// The old map centres the tutorial viewport on the normal player start. Other maps use the
		// tutorial start position. Integer halving rounds down, so an 801-wide viewport is offset
		// by 400.
		int tutorialViewPortX = mapMetadata.mapName.equals(GameConstants.OLD_MAP_NAME) ? 
				mapMetadata.playerStartPosition.getX() - tutorialViewportWidth / 2 :
				mapMetadata.playerStartPositionTutorial.getX() - tutorialViewportWidth / 2;
		int tutorialViewPortY = mapMetadata.mapName.equals(GameConstants.OLD_MAP_NAME) ?
				mapMetadata.playerStartPosition.getY() - tutorialViewportHeight / 2 :
				mapMetadata.playerStartPositionTutorial.getY() - tutorialViewportHeight / 2;
		Logger2.info("Tutorial viewport = [" + tutorialViewPortX + "/" + tutorialViewPortY + ", " + tutorialViewportWidth + "x" + tutorialViewportHeight + "]");
		
		// Background slices are used only when there is no map model. The tile block below also
		// runs if useTilesRenderer is set, so such a map queues both slices (as PNG) and tiles.
		if (mapMetadata.mapModel == null) {
			String imageExtension = mapMetadata.useTilesRenderer ? "png" : "jpg";
			String[][] chunkImages = MapInstanceAbstract.buildSliceUrls(mapMetadata.getMapMinX(), mapMetadata.getMapMinY(), mapMetadata.getMapMaxX(), mapMetadata.getMapMaxY(), mapMetadata.mapName, imageExtension, mapMetadata.backgroundImageSlices);
			for (int x = 0; x < chunkImages.length; x++) {
				for (int y = 0; y < chunkImages[x].length; y++) {
					String chunkImage = chunkImages[x][y];
					// Slice grids may contain null entries, and those cells are skipped. The cover
					// and deformation loops below have no such check, so a null there would throw.
					if (chunkImage != null) {
						// Drops the first four characters ("core") of the slice URL and prefixes
						// the images path instead. A URL shorter than four characters would throw
						// here.
						String chunkImageFullGwtPath = getImagesPath() + chunkImage.substring("core".length());
						// Turns the 0-based chunk column into a 1-based SVG section index. For
						// example, with chunk height 512, svgWidth 2048 and x = 5: floor(2560 /
						// 2048) = 1, so the index is 2. The row index on the next line uses chunk
						// width and svgHeight the same way.
						int mapSvgIndexX = 1 + (int)Math.floor((x * (double)MapInstanceAbstract.getChunkHeight()) / mapMetadata.svgWidth);
						int mapSvgIndexY = 1 + (int)Math.floor((y * (double)MapInstanceAbstract.getChunkWidth()) / mapMetadata.svgHeight);
						MapSVGSectionIndex svgSectionIndex = new MapSVGSectionIndex(mapMetadata.mapName, mapSvgIndexX, mapSvgIndexY);
						int coverLoadStartX = x * MapInstanceAbstract.getChunkHeight();
						int coverLoadStartY = y * MapInstanceAbstract.getChunkWidth();
						// A chunk loads eagerly (lazyLoad false) only when its rectangle overlaps
						// the tutorial viewport, edges included. Every other chunk is deferred.
						// For example, with a 512 chunk size, viewport x 600..1400 and x = 2, the
						// chunk spans 1024..1536 and overlaps.
						boolean lazyLoad = (coverLoadStartX + MapInstanceAbstract.getChunkHeight() >= tutorialViewPortX &&
								coverLoadStartX <= tutorialViewPortX + tutorialViewportWidth &&
								coverLoadStartY + MapInstanceAbstract.getChunkWidth() >= tutorialViewPortY &&
								coverLoadStartY <= tutorialViewPortY + tutorialViewportHeight) ? false : true;
						Logger2.info("Adding map image '" + chunkImageFullGwtPath + "' with map section dependency [" + svgSectionIndex.getSVGIndexX() + "/" + svgSectionIndex.getSVGIndexY() + "] (used in tutorial = " + !lazyLoad + ")");
						addImageAsset(new AssetDefinition(chunkImageFullGwtPath, svgSectionIndex, mapMetadata.mapName, lazyLoad, null));
					}
				}
			}
		}
		
		// The shared tile textures, fences, road markings and sidewalk images are all flagged not
		// swappable. Generated-map images added at the end of this block are not.
		if (mapMetadata.mapModel != null || mapMetadata.useTilesRenderer) {
			// Terrain tile images
			AssetDefinition terrainTileTexture = new AssetDefinition(getImagesPath() + "/maps/tiles/terrain-tileimages.jpg", mapMetadata.mapName);
			terrainTileTexture.asNotSwappable(true);
			addImageAsset(terrainTileTexture);
			
			// Terrain tilemap
			tileMapTerrain = createJSONDataAsset(new AssetDefinition(getImagesPath() + "/maps/tiles/terrain-map.json", mapMetadata.mapName));
			
			// Asphalt tile images
			AssetDefinition asphaltTileTexture = new AssetDefinition(getImagesPath() + "/maps/tiles/asphalt-tileimages.jpg", mapMetadata.mapName);
			asphaltTileTexture.asNotSwappable(true);
			addImageAsset(asphaltTileTexture);
			
			// Asphalt tilemap
			tileMapAsphalt = createJSONDataAsset(new AssetDefinition(getImagesPath() + "/maps/tiles/asphalt-map.json", mapMetadata.mapName));
			
			for (FenceType type : FenceType.values()) {
				// Add fence images
				AssetDefinition fenceCornerH = new AssetDefinition(getImagesPath() + "/maps/fences/" + type.name().toLowerCase(Locale.ENGLISH) + "/corner_horizontal.png", mapMetadata.mapName);
				fenceCornerH.asNotSwappable(true);
				addImageAsset(fenceCornerH);
				AssetDefinition fenceCornerV = new AssetDefinition(getImagesPath() + "/maps/fences/" + type.name().toLowerCase(Locale.ENGLISH) + "/corner_vertical.png", mapMetadata.mapName);
				fenceCornerV.asNotSwappable(true);
				addImageAsset(fenceCornerV);
				AssetDefinition fenceV = new AssetDefinition(getImagesPath() + "/maps/fences/" + type.name().toLowerCase(Locale.ENGLISH) + "/vertical.png", mapMetadata.mapName);
				fenceV.asNotSwappable(true);
				addImageAsset(fenceV);
				AssetDefinition fenceH = new AssetDefinition(getImagesPath() + "/maps/fences/" + type.name().toLowerCase(Locale.ENGLISH) + "/horizontal1.png", mapMetadata.mapName);
				fenceH.asNotSwappable(true);
				addImageAsset(fenceH);
				
				// Add each horizontal variant not yet added
				Set<Integer> loaded = new HashSet<Integer>();
				loaded.add(1);
				for (int i=0; i<type.getHorizontalVariants().length; i++) {
					Integer horizontalVariant = type.getHorizontalVariants()[i];
					if (!loaded.contains(horizontalVariant)) {
						AssetDefinition fenceHVariant = new AssetDefinition(getImagesPath() + "/maps/fences/" + type.name().toLowerCase(Locale.ENGLISH) + "/horizontal" + horizontalVariant + ".png", mapMetadata.mapName);
						fenceHVariant.asNotSwappable(true);
						addImageAsset(fenceHVariant);
						loaded.add(horizontalVariant);
					}
				}
			}
			
			AssetDefinition zebraHorizontal = new AssetDefinition(getImagesPath() + "/maps/roadmarkings/zebra_stripe_horizontal.png", mapMetadata.mapName);
			zebraHorizontal.asNotSwappable(true);
			addImageAsset(zebraHorizontal);
			AssetDefinition zebraVertical = new AssetDefinition(getImagesPath() + "/maps/roadmarkings/zebra_stripe_vertical.png", mapMetadata.mapName);
			zebraVertical.asNotSwappable(true);
			addImageAsset(zebraVertical);
			AssetDefinition crackImage = new AssetDefinition(getImagesPath() + "/maps/roadmarkings/crack0.png", mapMetadata.mapName);
			crackImage.asNotSwappable(true);
			addImageAsset(crackImage);
			AssetDefinition patchImage = new AssetDefinition(getImagesPath() + "/maps/roadmarkings/patch1.png", mapMetadata.mapName);
			patchImage.asNotSwappable(true);
			addImageAsset(patchImage);
			AssetDefinition manholeImage = new AssetDefinition(getImagesPath() + "/maps/roadmarkings/manhole.png", mapMetadata.mapName);
			manholeImage.asNotSwappable(true);
			addImageAsset(manholeImage);
			AssetDefinition asphaltEdgeH = new AssetDefinition(getImagesPath() + "/maps/roadmarkings/asphalt-edge-horizontal-south.png", mapMetadata.mapName);
			asphaltEdgeH.asNotSwappable(true);
			addImageAsset(asphaltEdgeH);
			AssetDefinition asphaltEdgeV = new AssetDefinition(getImagesPath() + "/maps/roadmarkings/asphalt-edge-vertical-west.png", mapMetadata.mapName);
			asphaltEdgeV.asNotSwappable(true);
			addImageAsset(asphaltEdgeV);
			// Upper bounds are exclusive: litter1..27 here, stain1..8 and weeds1..4 below.
			for (int i=1; i<28; i++) {
				AssetDefinition litterImage = new AssetDefinition(getImagesPath() + "/maps/roadmarkings/litter" + i + ".png", mapMetadata.mapName);
				litterImage.asNotSwappable(true);
				addImageAsset(litterImage);
			}
			
			for (int i=1; i<9; i++) {
				AssetDefinition sidewalkImage = new AssetDefinition(getImagesPath() + "/maps/sidewalk/stain" + i + ".png", mapMetadata.mapName);
				sidewalkImage.asNotSwappable(true);
				addImageAsset(sidewalkImage);
			}
			
			for (int i=1; i<5; i++) {
				AssetDefinition sidewalkImage = new AssetDefinition(getImagesPath() + "/maps/sidewalk/weeds" + i + ".png", mapMetadata.mapName);
				sidewalkImage.asNotSwappable(true);
				addImageAsset(sidewalkImage);
			}
			
			// Sidewalk
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/sidewalk_horizontal.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSv = new AssetDefinition(getImagesPath() + "/maps/sidewalk/sidewalk_vertical.png", mapMetadata.mapName);
				sidewalkSv.asNotSwappable(true);
				addImageAsset(sidewalkSv);
			}
			{
				AssetDefinition curbImageHorizontalN = new AssetDefinition(getImagesPath() + "/maps/sidewalk/curb_horizontal_north.png", mapMetadata.mapName);
				curbImageHorizontalN.asNotSwappable(true);
				addImageAsset(curbImageHorizontalN);
			}
			{
				AssetDefinition curbImageHorizontalS = new AssetDefinition(getImagesPath() + "/maps/sidewalk/curb_horizontal_south.png", mapMetadata.mapName);
				curbImageHorizontalS.asNotSwappable(true);
				addImageAsset(curbImageHorizontalS);
			}
			{
				AssetDefinition curbVertical = new AssetDefinition(getImagesPath() + "/maps/sidewalk/curb_vertical_west.png", mapMetadata.mapName);
				curbVertical.asNotSwappable(true);
				addImageAsset(curbVertical);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/corner_southwest.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/corner_northwest.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/corner_inside_southwest.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/corner_inside_northwest.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/driveway_cement.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
				
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/driveway_north_sideeast.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/driveway_north_sidewest.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/driveway_south_sideeast.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/driveway_south_sidewest.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/driveway_west_sidenorth.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/driveway_west_sidesouth.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/crack_vertical_1.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/crack_vertical_2.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/crack_horizontal_1.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/crack_horizontal_2.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/stormdrain_north.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/stormdrain_south.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			{
				AssetDefinition sidewalkSh = new AssetDefinition(getImagesPath() + "/maps/sidewalk/stormdrain_west.png", mapMetadata.mapName);
				sidewalkSh.asNotSwappable(true);
				addImageAsset(sidewalkSh);
			}
			
			// A null list means the map has no generated images. Each entry is a path relative to
			// the images root and is joined with "/".
			if (mapMetadata.getImageAssetsForGeneratedMap() != null) {
				for (String generatedImageAsset : mapMetadata.getImageAssetsForGeneratedMap()) {
					addImageAsset(new AssetDefinition(getImagesPath() + "/" + generatedImageAsset, mapMetadata.mapName));
				}
			}
		}
		
		if (mapMetadata.mapName.equals(GameConstants.OLD_MAP_NAME)) {
			// Lazy-load other cover areas
			Logger2.info("Adding cover areas for old map");
			// These 1-based sections are skipped in the lazy cover loop. Section (1,1) gets its
			// cover queued eagerly after the loop. The same list is repeated in the deformation
			// block below, and the two must stay in sync. Skipping relies on Position equality in
			// contains.
			Position[] UNTOUCHEDSVGINDICES = new Position[] {new Position(1,1), new Position(3,1) }; 
			List<Position> untouchedSections = Arrays.asList(UNTOUCHEDSVGINDICES);
			for (int i=0; i<mapMetadata.svgHorizontalSections; i++) {
				for (int j=0; j<mapMetadata.svgVerticalSections; j++) {
					if (!untouchedSections.contains(new Position(i+1, j+1))) {
						// The section loops are 0-based, while MapSVGSectionIndex is 1-based,
						// hence i + 1 and j + 1. Every cover chunk from these sections is queued
						// lazily.
						String[][] coverChunks = MapInstanceAbstract.getCoverSliceUrls(i, j, mapMetadata.svgWidth, mapMetadata.svgHeight, mapMetadata.mapName);
						for (int x = 0; x < coverChunks.length; x++) {
							for (int y = 0; y < coverChunks[x].length; y++) {
								String coverChunkImage = coverChunks[x][y];
								String coverChunkImageFullGwtPath = getImagesPath() + coverChunkImage.substring("core".length());
								int mapSvgIndexX = i + 1;
								int mapSvgIndexY = j + 1;
								MapSVGSectionIndex svgSectionIndex = new MapSVGSectionIndex(mapMetadata.mapName, mapSvgIndexX, mapSvgIndexY);
								addImageAsset(new AssetDefinition(coverChunkImageFullGwtPath, svgSectionIndex, mapMetadata.mapName, true, null));
							}
						}
					}
				}
			}

			// Add cover area of level 1_1
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/covers/level_1_1_cover_2.png", new MapSVGSectionIndex(mapMetadata.mapName, 1, 1), mapMetadata.mapName, false, null));
		}
		
		// Same section traversal and skip list as the cover block, but for deformation slices. The
		// extra clearing, damage and shattered-glass images are queued without a section index or
		// lazy flag.
		if (mapMetadata.mapName.equals(GameConstants.OLD_MAP_NAME)) {
			// Lazy-load other (un-)clearing and custom deformation areas
			Logger2.info("Adding deformations for old map");
			Position[] UNTOUCHEDSVGINDICES = new Position[] {new Position(1,1), new Position(3,1) }; 
			List<Position> untouchedSections = Arrays.asList(UNTOUCHEDSVGINDICES);
			for (int i=0; i<mapMetadata.svgHorizontalSections; i++) {
				for (int j=0; j<mapMetadata.svgVerticalSections; j++) {
					if (!untouchedSections.contains(new Position(i+1, j+1))) {
						String[][] deformationImages = MapInstanceAbstract.getDeformationSliceUrls(i, j, mapMetadata.svgWidth, mapMetadata.svgHeight, mapMetadata.mapName);
						for (int x = 0; x < deformationImages.length; x++) {
							for (int y = 0; y < deformationImages[x].length; y++) {
								String deformationImage = deformationImages[x][y];
								String deformationImageFullGwtPath = getImagesPath() + deformationImage.substring("core".length());
								int mapSvgIndexX = i + 1;
								int mapSvgIndexY = j + 1;
								MapSVGSectionIndex svgSectionIndex = new MapSVGSectionIndex(mapMetadata.mapName, mapSvgIndexX, mapSvgIndexY);
								addImageAsset(new AssetDefinition(deformationImageFullGwtPath, svgSectionIndex, mapMetadata.mapName, true, null));
							}
						}
					}
				}
			}
			
			// Deformations and clearing of map L_1_1
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/clearingdeformations/level_1_1_deformation_1_clearing.png", mapMetadata.mapName));
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/clearingdeformations/level_1_1_deformation_1_damage.png", mapMetadata.mapName));
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/clearingdeformations/level_1_1_deformation_2_clearing.png", mapMetadata.mapName));
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/clearingdeformations/level_1_1_deformation_2_damage.png", mapMetadata.mapName));
			
			// Custom deformations on screen (shattered windows etc.)
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/customdeformations/taco_shattered.png", mapMetadata.mapName));
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/customdeformations/liquor_shattered.png", mapMetadata.mapName));
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/customdeformations/liquordoorleft_shattered.png", mapMetadata.mapName));
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/customdeformations/liquordoorright_shattered.png", mapMetadata.mapName));
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/customdeformations/car1_front_shattered_left.png", mapMetadata.mapName));
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/customdeformations/car1_front_shattered_right.png", mapMetadata.mapName));
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/customdeformations/car1_rear_shattered.png", mapMetadata.mapName));
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/customdeformations/car1_left_shattered.png", mapMetadata.mapName));
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/customdeformations/car1_right_shattered.png", mapMetadata.mapName));
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/customdeformations/villawindow_shattered01_south.png", mapMetadata.mapName));
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/customdeformations/villawindow_shattered_north.png", mapMetadata.mapName));
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/customdeformations/villawindow_shattered_east.png", mapMetadata.mapName));
			addImageAsset(new AssetDefinition(getImagesPath() + "/maps/level/customdeformations/villawindow_shattered_west.png", mapMetadata.mapName));
		}
		
		// properties must be non-null. The false flag is the same for every property here.
		for (PropertyMetadata property : mapMetadata.properties) {
			addImagesForProperty(mapMetadata, property, false, cpHandler);
		}
	}
	
}
