package privabex.engine.client.platform;

import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.map.MapArea.CoverArea;
import privabex.engine.client.domain.map.MapArea.DamagableArea;
import privabex.engine.client.domain.map.MapArea.DamagableAreaCustomDeformation;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.resource.AssetLoader.AssetDefinition;
import privabex.engine.client.resource.AssetLoader.PropertyDependency;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;

public abstract class ImageManager
{
	/**
	 * Contains all image asset definitions, including map specific.
 	 */
	private AssetsMap<AssetLoader.AssetDefinition> imageAssets = createAssetsMap(10000);
	/**
	 * Combined sprites with reduced orientations are never used for in-vehicle sprites.
	 * @param filename
	 * @return true when combined sprites are enabled and the sprite is not an in-vehicle one
	 */
	public static boolean useCombinedSpritesWithReducedOrientations(String filename)
	{
		return filename.contains("invehicle") ? false : PrivabexEngineCore.isTouchScreen(); //disable combined sprites for invehicle
	}

	/**
	 * Adding a duplicate path merges its map section dependencies into the already added definition.
	 */
	protected void addImageAsset(AssetDefinition d)
	{
		// Placeholder paths are dropped unless the configuration allows placeholder assets.
		if (isPlaceholder(d.getPath()) && !PrivabexEngineCoreLoader.getConfiguration().usePlaceholderAssets)
		{
			Logger2.log("Not adding placeholder asset: " + d.getPath());
			return;
		}
		AssetDefinition existing = imageAssets.get(d.getPath());
		
		if (existing == null)
			imageAssets.add(d);
		else
		{
			// Only merges when the new definition brings map section indexes the existing one
			// lacks. Membership is checked on values, so a new key mapped to an already present
			// index is not added.
			if (d.getMapSectionDependencies() != null && (existing.getMapSectionDependencies() == null || !existing.getMapSectionDependencies().values().containsAll(d.getMapSectionDependencies().values())))
			{
				for (Map.Entry<String, AssetLoader.MapSVGSectionIndex> e : d.getMapSectionDependencies().entrySet())
					existing.addMapSectionDependency(e.getKey(), e.getValue());
			}
		}
	}

	public void addImagesForProperty(MapMetadata mapData, PropertyMetadata property, boolean preload, CallbackParam<AssetDefinition> imageLoadFinishedCallback)
	{
		Logger2.log("Adding images for property [" + property + "]");
		String path = getImagesPath();
		
		PropertyDependency propertyDependency = new PropertyDependency(property.type,  property.orientation);
		
		// The first four characters of every filename are dropped before joining it to the images
		// path; a filename shorter than four characters throws here.
		String propertyImagePath = path + property.getImageFilename().substring(4),
			   propertyDamagedImagePath = path + property.getType().getDamagedImageFilename().substring(4),
			   propertyBurnedImagePath = path + property.getType().getBurnedImageFilename().substring(4);
		
		//skip if the images of this property were already added
		if(imageAssets.get(propertyImagePath) != null)
		{
			Logger2.log("Property images already added to image manager for property " + propertyImagePath + " on map '" + mapData.mapName + "'");
			return;		
		}
		
		// On the legacy map every property counts as current, so its damaged and burned images
		// carry no property dependency.
		boolean currentProperty = mapData.mapName.equals(GameConstants.LEGACY_MAP_NAME);
		if(!currentProperty) 
		{
			//check if this property is the player's home
			PropertyMetadata homeProperty = mapData.getPlayerHome();
			// The home is matched by type name, style and orientation, not by identity, so an
			// identical property elsewhere on the map also matches.
			if(homeProperty != null && 
					property.getType().getName().equals(homeProperty.type.getName())
					&& 
					property.getType().getStyle().equals(homeProperty.type.getStyle())
					&&
					property.orientation.equals(homeProperty.orientation)
					)
			{
				currentProperty = true; //damaged and burned images of the player's home are added without a property dependency
				Logger2.log("Adding assets for player's home property [" + property + "]");
			}
		}
		
		addImageAsset(new AssetDefinition(propertyImagePath, null, mapData.mapName, preload, null, propertyDependency, null));
		
		AssetDefinition propertyDamagedImage = new AssetDefinition(propertyDamagedImagePath, null, mapData.mapName, preload, null, currentProperty ? null : propertyDependency, null);
		addImageAsset(propertyDamagedImage);
		
		AssetDefinition propertyBurnedImage = new AssetDefinition(propertyBurnedImagePath, null, mapData.mapName, preload, null, currentProperty ? null : propertyDependency, null);
		addImageAsset(propertyBurnedImage);
		
		for(CoverArea cover : property.coverAreas)
		{
			String coverPath = path + cover.getImageFilename().substring(4);
			addImageAsset(new AssetDefinition(coverPath, null, mapData.mapName, preload, null, propertyDependency, null));
		}
		
		
		for(DamagableArea damagableArea : property.damagableAreas)
		{
			if(damagableArea instanceof DamagableAreaCustomDeformation)
			{
				// A custom deformation area without a filename is reported remotely and skipped;
				// the remaining areas are still added.
				if(damagableArea.getDeformationFilename() == null)
				{
					PrivabexEngineCore.sendRemoteLog("Damage area [" + damagableArea +  "] does not have deformation filename set!");
					continue;
				}

				String burnFilePath = path + damagableArea.getDeformationFilename().substring(4);
				AssetDefinition propertyDamagedImage2 = new AssetDefinition(burnFilePath, null, mapData.mapName, preload, null, propertyDependency, null);
				addImageAsset(propertyDamagedImage2);
			}
		}
	}

	public void addMapDependentImages(MapMetadata mapData)
	{
		addMapDependentImagesBackwardsCompatible(mapData, null);
	}

	public void addMapDependentImagesOldMap(MapInstanceAbstract oldMapInstance)
	{
		// Only metadata of the legacy map is accepted.
		if(!oldMapInstance.getMapMetadata().mapName.equals(GameConstants.LEGACY_MAP_NAME))
			throw new IllegalArgumentException();
		addMapDependentImagesBackwardsCompatible(oldMapInstance.getMapMetadata(), oldMapInstance);
	}

}
