package privabex.engine.client.platform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.resource.AssetLoader.AssetDefinition;
import privabex.engine.client.resource.Fonts;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.TestFunctions;

/**
 * Registers every image the game uses into imageAssets, keyed by AssetDefinition. Every path
 * starts with getImagesPath(), so the same list serves each platform that supplies its own base
 * directory.
 */
public abstract class ImageManager {

	/**
	 * Sized for the whole built-in list plus platform extras. This initializer runs during
	 * construction, before any subclass constructor body. A createAssetsMap implemented in a
	 * subclass therefore must not read that subclass's fields.
	 */
	private AssetsMap<AssetDefinition> imageAssets = createAssetsMap(10000);
	
	/**
	 * In this method it is assigned only in the mock branch, so outside a mock environment it
	 * stays null here.
	 */
	private JSONDataAsset tileMapTerrain;
	
	/**
	 * Maps each sprite atlas definition to its directory below the sprites dir, for example
	 * "police" for a path ending in "/sprites/police/sprite_atlas.png". In this method it is
	 * filled only in the mock branch.
	 */
	private Map<AssetDefinition, String> spriteAtlasAssets = new HashMap<AssetDefinition, String>(100);
	
	
	/**
	 * The branch depends on whether imageAssets is empty. An empty map gets the full built-in
	 * list. A non-empty map in a mock environment gets only the test's assets. Any other non-empty
	 * map gets just a warning. The method is final, so platforms change the result only through
	 * the hooks it calls.
	 */
	public final void initialize() {
		Logger2.info("Initializing images manager");
		
		// Read once. Every path below is this value followed by a relative path that begins with
		// "/".
		final String imagesPath = getImagesPath();
		
		// This emptiness check is the only guard against registering everything twice. If anything
		// adds to imageAssets before this call, initialize() takes the mock or warning branch
		// instead, and the built-in list is never registered.
		if (this.imageAssets.size() == 0) {
			AssetDefinition ad;
			
			// Splash backdrop, only on CocoonJS
			if (PrivabexEngineCore.isCocoonJs()) {
				// On every other platform this backdrop is never added to imageAssets.
				ad = new AssetDefinition(imagesPath + "/backdrop.jpg");
				ad.asBootstrapped(true);
				addImageAsset(ad);
			}
				
			// Loading indicator and basic dialog buttons are always bootstrapped
			ad = new AssetDefinition(imagesPath + "/loading_clip.png");
			ad.asBootstrapped(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/loading_bullet.png");
			ad.asBootstrapped(true);
			addImageAsset(ad);
			
			// The dialog buttons and hollow_1 set both flags. blank.png below is bootstrapped but
			// does not set the not-swappable flag.
			ad = new AssetDefinition(imagesPath + "/dialog/button_center.png");
			ad.asNotSwappable(true);
			ad.asBootstrapped(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/dialog/button_left.png");
			ad.asNotSwappable(true);
			ad.asBootstrapped(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/dialog/button_right.png");
			ad.asNotSwappable(true);
			ad.asBootstrapped(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/dialog/hollow_1.png");
			ad.asNotSwappable(true);
			ad.asBootstrapped(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/blank.png");
			ad.asBootstrapped(true);
			addImageAsset(ad);
			
			// Platform-specific images that must be bootstrapped as well
			List<AssetDefinition> adl = initializeAddAdditionalBootstrappedImages();
			// A null list is skipped. An empty list still logs "Adding 0 additional bootstrapped
			// asset(s)".
			if (adl != null) {
				Logger2.info("Adding " + adl.size() + " additional bootstrapped asset(s) from platform image manager");
				for (AssetDefinition ad2 : adl) {
					// The bootstrapped flag is forced on every definition from this hook, whatever
					// the platform set. This hook cannot contribute non-bootstrapped images; those
					// come from initializeAddAdditionalImages at the end.
					ad2.asBootstrapped(true);
					this.addImageAsset(ad2);
				}
			}
			
			// From here on nothing calls asBootstrapped. Every later definition keeps whatever
			// bootstrapped state AssetDefinition starts with, so the bootstrapped entries are
			// exactly those registered above this point.
			Logger2.info("Adding props");
			ad = new AssetDefinition(imagesPath + "/props/trafficlight_southwest.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/props/streetlight_west.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/props/streetlight_east.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/props/streetlight_south.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/props/barrel_open.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/props/barrel_closed.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
		
			ad = new AssetDefinition(imagesPath + "/props/propanimations/barrel_moves_lid_south___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/props/propanimations/barrel_moves_nolid_south___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/props/propanimations/trashcan_black_open_turned_moves___w70_h70_n25.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/props/propanimations/trashcan_blue_moves___w70_h70_n25.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/props/propanimations/trashcan_green_moves___w70_h70_n25.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/props/trashcan_black_open_turned.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/props/trashcan_blue.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/props/trashcan_green.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/props/property_sale.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			addImageAsset(new AssetDefinition(imagesPath + "/props/swing.png"));
			
			addImageAsset(new AssetDefinition(imagesPath + "/props/propanimations/swing1___w120_h180_n25.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/props/propanimations/swing2___w120_h180_n25.png"));
			
			Logger2.info("Adding effects");
			ad = new AssetDefinition(imagesPath + "/effects/ricochet_earth___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/effects/ricochet_earth_shotgun___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/effects/ricochet_cement___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/effects/ricochet_cement_shotgun___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/effects/ricochet_wall___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetDefinition(imagesPath + "/effects/rooftilebreaking___w70_h70_n15.png"));
			
			ad = new AssetDefinition(imagesPath + "/effects/smokepuff_32.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/effects/smokepuff_64.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/effects/smokepuff_128.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/effects/muzzleflash_pistol.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/effects/muzzleflash_shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/effects/particle_spark.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/effects/ricochet_wall_shotgun___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/effects/ricochet_steel.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/effects/ricochet_steel_shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/effects/glassbreaking_south___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/effects/glassbreaking_north___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/effects/glassbreaking_west___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/effects/glassbreaking_east___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			addImageAsset(new AssetDefinition(imagesPath + "/effects/glassbreakingbig_south___w162_h85_n15.png"));
			ad = new AssetDefinition(imagesPath + "/effects/woodbreaking___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/effects/woodbreaking_shotgun___w70_h70_n15.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetDefinition(imagesPath + "/effects/sofa_hit___w70_h70_n15.png"));
			
			addImageAsset(new AssetDefinition(imagesPath + "/effects/streetlight_shatters___w70_h70_n15.png"));
			
			addImageAsset(new AssetDefinition(imagesPath + "/effects/blood_puddle___w100_h65_n24.png", null, true, null));
			
			ad = new AssetDefinition(imagesPath + "/effects/blood_splatter_small.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/effects/bloodsquirt_directional.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetDefinition(imagesPath + "/effects/watersplash___w30_h30_n10.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/effects/watersplash_shotgun___w60_h60_n10.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/effects/woodsplinters.png"));
			
			addImageAsset(new AssetDefinition(imagesPath + "/effects/taco_shatters_south___w200_h105_n15.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/effects/liquor_shatters_south___w220_h110_n15.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/effects/liquordoorleft_shatters_south___w80_h105_n15.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/effects/liquordoorright_shatters_south___w80_h104_n15.png"));
	
			
			Logger2.info("Adding deformations");
			addImageAsset(new AssetDefinition(imagesPath + "/deformations/blood_puddle.png", null, true, null));
			
			ad = new AssetDefinition(imagesPath + "/deformations/blood_stains1.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/deformations/blood_stains2.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/deformations/blood_stains3.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/deformations/blood_stains4.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/deformations/blood_stains5.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/deformations/blood_stains6.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
	
			ad = new AssetDefinition(imagesPath + "/deformations/bullethole_wall.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/deformations/bullethole_wall_shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/deformations/bullethole_wood.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/deformations/bullethole_wood_shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/deformations/bullethole_grass.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/deformations/bullethole_grass_shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/deformations/bullethole_metal.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/deformations/bullethole_metal_shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/deformations/bullethole_sofa.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/deformations/bullethole_sofa_shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			Logger2.info("Adding fonts");
			// Each name is joined straight onto imagesPath with no separator, so it needs its own
			// leading "/" to match the literal paths here. If Fonts.instance returns an empty
			// list, no font images are registered.
			for (String imgFilename : Fonts.instance.getImageFilenames()) {
				addImageAsset(new AssetDefinition(imagesPath + imgFilename));
			}
			
			// These frame pieces set only the not-swappable flag. From the dialog folder, only the
			// three buttons and hollow_1 are bootstrapped.
			Logger2.info("Adding dialog graphics");
			ad = new AssetDefinition(imagesPath + "/dialog/hollow_2.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/dialog/bottom_center.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/dialog/bottom_left.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/dialog/bottom_right.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/dialog/left_center.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/dialog/right_center.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/dialog/top_center_1.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/dialog/top_left.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/dialog/top_right.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/dialog/top_title_1.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/dialog/top_title_2_12px_blending.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/dialog/top_title_3.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/dialog/top_title_4_12px_blending.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/dialog/top_title_5.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/dialog/bottom.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			Logger2.info("Adding shop items");
			// None of the shop item images set either flag. Small and large variants share file
			// names, and only their directory tells them apart.
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_9lives_small.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_9lives_large.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/houses/small/condo.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/houses/small/penthouse.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/houses/small/villa.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/houses/small/mansion.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/houses/large/condo.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/houses/large/penthouse.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/houses/large/villa.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/houses/large/mansion.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/honda.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/generic_honda.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/toyota.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/bmw328.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/chrysler300.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/lexus_is.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/dodgechallenger.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/mercedes_sl.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/hummer.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/maseratigt.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/nissangtr.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/ferrari_458.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/lamborghinigallardo.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/fordshelbygr1.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/lexus_lfa.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/mercedes_slr.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/koenigsegg.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/acura_nsx.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/saleen.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/mclarenf1.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/small/bugatti.png"));
			
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/honda.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/generic_honda.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/toyota.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/bmw328.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/chrysler300.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/lexus_is.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/dodgechallenger.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/mercedes_sl.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/hummer.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/maseratigt.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/nissangtr.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/ferrari_458.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/lamborghinigallardo.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/fordshelbygr1.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/lexus_lfa.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/mercedes_slr.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/koenigsegg.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/acura_nsx.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/saleen.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/mclarenf1.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/cars/large/bugatti.png"));
			
			Logger2.info("Adding misc graphics");
			
			ad = new AssetDefinition(imagesPath + "/navigate_up2.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/navigate_up_48.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetDefinition(imagesPath + "/dialog_icons/scales_uneven.png", null, true, null));
			
			ad = new AssetDefinition(imagesPath + "/speechbubble_tail.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/button_mission_complete.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/button_mission_abort.png", null, true, null);
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/dialog/shop/led-green-on-16.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/dialog/shop/led-white-off-16.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/shop/led-red-on-16.png"));
			ad = new AssetDefinition(imagesPath + "/dialog/shop/led-yellow-on-16.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/refresh_24.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			addImageAsset(new AssetDefinition(imagesPath + "/beef_25.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/respect_25.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/fb_addasfriend.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/fb/buy_with_fb.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/fb/appicon_fb_feed2.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/fb/fb_logo_35.png"));
			ad = new AssetDefinition(imagesPath + "/menus/fb.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/dealerplacement/place_mouse.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/dealerplacement/place_touch.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/dealerplacement/competition.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/dealerplacement/safety.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/dealerplacement/traffic.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/color-slider.png"));
			
	
			addImageAsset(new AssetDefinition(imagesPath + "/outofrespect.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/outofproduct.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/outofcash.png"));
	
			addImageAsset(new AssetDefinition(imagesPath + "/floats/bonus_accuracy.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/floats/bonus_flawless.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/floats/bonus_goodshot.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/floats/bonus_kill.png"));
			
			ad = new AssetDefinition(imagesPath + "/floats/cash.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/floats/float_large_center.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/floats/float_large_left.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/floats/float_large_right.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
	
			ad = new AssetDefinition(imagesPath + "/floats/float_small_center.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/floats/float_small_left.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/floats/float_small_right.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/floats/respect.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/floats/product.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/floats/product_kilo.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetDefinition(imagesPath + "/badge_appstore_soon.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/badge_appstore.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/badge_appmarket.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/online.png"));
	
			addImageAsset(new AssetDefinition(imagesPath + "/instructions/instructions_kill.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/instructions/instructions_recruit.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/instructions/instructions_sell.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/instructions/instructions_wealth.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/instructions/instructions_territory.png"));
			
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_distributor.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_beef.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_collect_mouse.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_collect_touch.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_equip_mouse.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_equip_touch.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_deploy_mouse.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_deploy_touch.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_respect.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_drugspanel.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_killformoney.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_sell_touch.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_sell_mouse.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_recruit_touch.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_recruit_mouse.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_buy_product_touch.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_buy_product_mouse.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_contextmenu_mouse.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/hints/hint_contextmenu_touch.png", null, true, null));
			
			addImageAsset(new AssetDefinition(imagesPath + "/disconnect_64.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/pencil_32.png"));
			
			ad = new AssetDefinition(imagesPath + "/dialog/shop/buy_arrowdown.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/dialog/shop/buy_arrowup.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
	
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/shop/item_framebackground_large.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/shop/item_frame_large.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/shop/selectbutton_small.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/shop/buybutton_large.png"));
			ad = new AssetDefinition(imagesPath + "/dialog/shop/buybutton_small.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/missions/jacking_small.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/missions/murder_small.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/missions/assist_small.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/missions/dealing_small.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/lock_50.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/gang-small.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_large_clip.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_large_drugs.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_large_drugskilo.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_large_shells.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_small_car_honda90.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_small_car_toyota92.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_small_clip.png"));
			ad = new AssetDefinition(imagesPath + "/dialog/items/item_small_drugs.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_small_drugskilo.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_small_shells.png"));
			
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_small_machinegun.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_small_shotgun.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_small_pistol.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_large_machinegun.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_large_shotgun.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_large_pistol.png"));
			
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_frame_small.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/items/item_framebackground_small.png"));
			
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/profile/nohouse.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/profile/nocar.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/profile/areaunlockedbackground.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/profile/avatar.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/profile/avatar_nopicture.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/profile/cash.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/profile/drugs.png"));
			ad = new AssetDefinition(imagesPath + "/dialog/profile/respect.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/dialog/profile/team.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/weapon_gun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/weapon_shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/weapon_machinegun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetDefinition(imagesPath + "/interface/dashboard/gearselect_base.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/interface/dashboard/gearselect_knob_slow.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/interface/dashboard/gearselect_knob_fast.png"));
			
			addImageAsset(new AssetDefinition(imagesPath + "/interface/dashboard/job-icon.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/interface/dashboard/job-icon-noglow.png"));
			
			// The joypad stays loaded on touch screens or when the joypad is enabled
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/joypad-center.png");
			// The condition is evaluated once, at registration. Switching to touch input or
			// enabling the joypad after initialize() does not change the flag on these two
			// definitions.
			ad.asNotSwappable(PrivabexEngineCore.isTouchScreen() || PrivabexEngineCore.getParameters().joypadEnabled);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/joypad-outer.png");
			ad.asNotSwappable(PrivabexEngineCore.isTouchScreen() || PrivabexEngineCore.getParameters().joypadEnabled);
			addImageAsset(ad);
	
			// Only one of the two logos is registered, chosen by isWhitelabel() at this moment.
			// The other path is never added to imageAssets.
			addImageAsset(new AssetDefinition(imagesPath + (PrivabexEngineCore.isWhitelabel() ? "/mainmenulogo_whitelabel.png" : "/mainmenulogo.png")));
	
	
			
			ad = new AssetDefinition(imagesPath + "/interface/form/checkbox_unchecked.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/form/checkbox_checked.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetDefinition(imagesPath + "/menus/loading_small_clip.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/menus/loading_small_bullet.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/menus/demostamp.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/menus/mainscreen_ribbon_fade.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/menus/mainscreen_wall_blue.jpg"));
			addImageAsset(new AssetDefinition(imagesPath + "/menus/mainscreen_wall_red.jpg"));
			addImageAsset(new AssetDefinition(imagesPath + "/menus/beta.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/menus/highscore_respecticon.png"));
			ad = new AssetDefinition(imagesPath + "/menus/highscore_avatar_silhouette.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/dash_drugs_panel.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/dash_drugs.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/dash_cash.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/dash_health.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/dash_health_bar.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/dash_health_bar_butt.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/dash_health_iconsegment.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/dash_mask.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/dash_navigation_panel.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/dash_respect.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/dash_menubutton.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/dash_menuline.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
	
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/weaponselector_arrowright.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/weaponselector_arrowup.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/weaponselector_arrowright_lit.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/weaponselector_arrowup_lit.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/weaponselector_frame.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/weaponselector_ammo_clip.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/dashboard/weaponselector_ammo_shell.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/interface/messages/messages.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/messages/messages_gray.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/interface/messages/messages_tab.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
	
			ad = new AssetDefinition(imagesPath + "/lock_unlocked_64.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/lock_64.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/dialog_icons/info_48.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			addImageAsset(new AssetDefinition(imagesPath + "/dialog_icons/first_aid_48.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog_icons/first_aid_28.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog_icons/peace_48.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog_icons/peace_22.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog_icons/clock_48.png"));
			
			addImageAsset(new AssetDefinition(imagesPath + "/dialog_icons/chalkoutline.png"));
			
			ad = new AssetDefinition(imagesPath + "/pattern_lines_gray.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/movetarget_valid.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/movetarget_invalid.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
	
			addImageAsset(new AssetDefinition(imagesPath + "/tutorial_target.png"));
			ad = new AssetDefinition(imagesPath + "/money.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/wipes/five_dollars.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetDefinition(imagesPath + "/tutorial_movement_mouse.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/tutorial_draw_mouse.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/tutorial_holster_mouse.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/tutorial_holster_touch.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/tutorial_draw_touch.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/tutorial_movement_keys.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/tutorial_movement_touch.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/tutorial_movement_joypad.png"));
	
			addImageAsset(new AssetDefinition(imagesPath + "/tutorial_bulb.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/tutorial_complete.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/tutorial_target_icon.png"));
	
			addImageAsset(new AssetDefinition(imagesPath + "/dialog_icons/forbidden.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog_icons/check.png"));
			
			addImageAsset(new AssetDefinition(imagesPath + "/commercialproperty_64.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/commercialproperty_clock_64.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/star_grey_32.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/star_yellow_32.png", null, true, null));
			
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/property/property_timer_holder.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/property/property_timer_bar.png", null, true, null));
			addImageAsset(new AssetDefinition(imagesPath + "/dialog/property/property_timer_bar_butt.png", null, true, null));
			
			addImageAsset(new AssetDefinition(imagesPath + "/dialog_icons/onlinepanel_mission_arrow.png"));
	
			addImageAsset(new AssetDefinition(imagesPath + "/stopwatch_blank_48.png", null, true, null));
			
			addImageAsset(new AssetDefinition(imagesPath + "/powerpole_vertical.png"));
			addImageAsset(new AssetDefinition(imagesPath + "/powerpole_horizontal.png"));
			
			ad = new AssetDefinition(imagesPath + "/skidmarks.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/skidmarks_blood.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/brush_dark.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/pixel_black.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			addImageAsset(new AssetDefinition(imagesPath + "/speechbubble_overhead.png"));
			
			ad = new AssetDefinition(imagesPath + "/aimlock-green.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/aimlock-yellow.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/aimlock-red.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/overhead-health-bar.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/overhead-health-outline1.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/overhead-health-outline2.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			
			ad = new AssetDefinition(imagesPath + "/streak.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/streak-blue.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/cartridge-pistol.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
			ad = new AssetDefinition(imagesPath + "/cartridge-shotgun.png");
			ad.asNotSwappable(true);
			addImageAsset(ad);
	
			// Platform-specific extra images, added last
			adl = initializeAddAdditionalImages();
			// Unlike the bootstrapped hook, these definitions keep whatever flags the platform
			// set, and nothing is forced. They are registered after every built-in entry. A null
			// list is skipped and an empty one logs a count of zero.
			if (adl != null) {
				Logger2.info("Adding " + adl.size() + " additional asset(s) from platform image manager");
				for (AssetDefinition ad2 : adl) {
					this.addImageAsset(ad2);
				}
			}
			
			Logger2.info("Completed adding images to image manager");
		
		// In a mock environment, only the assets requested by the test are loaded
		} else if (TestFunctions.getTestContext() != null && TestFunctions.getTestContext().isMockEnvironment()) {
			// If the mock context has a null asset list, nothing is added and the warning below is
			// not logged either.
			if (TestFunctions.getTestContext().getAssetsToLoad() != null) {
				Logger2.info("Adding images for test only");
				
				// Each test asset goes to exactly one place: first the sprite atlas check, then
				// the terrain map check, then the plain image map. A path that contains both
				// markers is treated as an atlas.
				for (AssetDefinition assetDef : TestFunctions.getTestContext().getAssetsToLoad()) {
					
					// Sprite atlases are keyed by their directory below the sprites dir
					if (assetDef.getPath().indexOf("/sprite_atlas") >= 0) {
						// The start index is the first occurrence of the sprites dir plus its
						// length plus 1, which skips the slash after it. The end index is the
						// first "/sprite_atlas". Take sprites dir "sprites" and path
						// "img/sprites/police/sprite_atlas.png": start is 4 + 7 + 1 = 12, end is
						// 18, and the result is "police". Nested directories keep their inner
						// slashes. The path must contain the sprites dir before "/sprite_atlas",
						// with at least one character between them. Otherwise start passes end and
						// substring throws StringIndexOutOfBoundsException.
						String imagesDir = assetDef.getPath().substring(
								assetDef.getPath().indexOf(PrivabexEngineCore.getImageManager2().getSpritesDir()) + PrivabexEngineCore.getImageManager2().getSpritesDir().length() + 1,
								assetDef.getPath().indexOf("/sprite_atlas"));
						
						// As with any HashMap put, a key equal to an earlier one replaces its
						// directory.
						this.spriteAtlasAssets.put(assetDef, imagesDir);
					} else if (assetDef.getPath().indexOf("terrain-map.json") >= 0) {
						// The match is a substring test, so any path containing "terrain-map.json"
						// counts. If several test paths match, the last one wins.
						this.tileMapTerrain = createJSONDataAsset(assetDef);
					} else {
						addImageAsset(assetDef);
					}
				}
				
				// This runs only when the test supplied an asset list. Each entry is appended
				// directly to imagesPath, so entries need a leading "/".
				for (String url : TestFunctions.getEmptyStringArray()) {
					addImageAsset(new AssetDefinition(imagesPath + url));
				}
			}
		} else {
			// Outside a mock environment a repeated call registers nothing new, and this warning
			// is its only effect.
			Logger2.warn("Images manager already initialized, skipping");
		}
	}
	
}
