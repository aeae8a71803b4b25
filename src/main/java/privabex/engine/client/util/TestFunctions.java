/*
 * Builds the ordered list of asset entries (images, a sprite atlas text file and a terrain JSON
 * file) that a map needs before it can be shown, and holds an optional test context used to paint
 * debug overlays onto the map canvas. The fixed interface, dialog, menu, effect and tutorial paths
 * are added directly, while the player sprites, property images and vehicle graphics come from the
 * image manager through a callback that appends to the same list. Every path is the image
 * manager's images path plus a relative file path. The drawing helpers do nothing until
 * setTestContext has been given a non-null context; once one is set, they cancel rendering, pause
 * the map screen and draw in screen coordinates by subtracting the current viewport offset.
 */
package privabex.engine.client.util;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.IAPExclusiveType;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.InitialVehicle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.resource.Fonts;

/**
 * Static state here is process-wide: the asset builder reads global configuration and the image
 * manager, and the drawing helpers read the single static test context, so the instance methods
 * behave the same on any instance.
 */
public class TestFunctions {
	/**
	 * Hooks a test harness supplies to reach the canvas, the current map and render control. In
	 * the methods below, the drawing helpers call getCanvas, getMap and cancelRendering, and
	 * setTestContext calls getCanvas.
	 */
	public static interface TestContext {
		public boolean isMockEnvironment();

		public ICanvas getCanvas();
		public MapInstanceAbstract getMap();

		public void cancelRendering();
		public void resumeRendering();

		public List<AssetLoader.AssetEntry> getAssetsToLoad();
	}

	private static ArrayList assetsAdded = new ArrayList();

	// Builds the list of assets to load for the given map
	public static List<AssetLoader.AssetEntry> buildAssetList(MapMetadata meta, MapInstanceAbstract.MapSectorData data){
		// Entries are appended in the order the statements below run, so the returned list's order
		// follows this method's layout. The meta and data arguments are only read near the end,
		// for property images and vehicles; everything before that is the same for every map.
		final List<AssetLoader.AssetEntry> all = new ArrayList<AssetLoader.AssetEntry>();
		// Image manager methods that produce several entries at once (player sprites, property
		// images, vehicles) are handed this callback. Each entry they emit is appended to the same
		// list, so it lands at the point in the order where that call is made.
		CallbackParam<AssetLoader.AssetEntry> aleCollator = new CallbackParam<AssetLoader.AssetEntry>() {

			@Override
			public void perform(AssetLoader.AssetEntry ale) {
				all.add(ale);
			}
		};
		// Scratch holder reused for each relative path. The paths start with a slash and are
		// joined to imagePath by plain concatenation, for example imagePath "img" plus
		// "/dummy.png" gives "img/dummy.png"; no separator is added or removed.
		String file;
		// Read once and used as the prefix for every entry built in this method, including the
		// font character paths in the next loop.
		String imagePath = PrivabexEngineCoreLoader.getImageManager().getImagesPath();

		// Font character images go first. Each path from getCharPaths is concatenated straight
		// onto imagePath with nothing inserted between them.
		for(String image : Fonts.defaultFont.getCharPaths()){
			all.add(new AssetLoader.AssetEntry(imagePath + image));
		}

			// MAIN MENU
		String game_logo_file_name = "/mainmenulogo.png";
		// The logo path is kept in its own variable because it is used again further down, in the
		// branch taken when the whitelabel setting is not true.
		file = game_logo_file_name;
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// DUMMY
		all.add(new AssetLoader.AssetEntry(imagePath + "/dummy.png"));

		

		//INTERFACE - DASHBOARD

		file = "/interface/dashboard/dash_cash.png";
		// Each dashboard entry follows the same three steps: build, call asNotSwappable(true),
		// add. The flag is set before the entry goes into the list. Entries added inline with new
		// AssetEntry and no call keep whatever default AssetEntry has.
		AssetLoader.AssetEntry dash_cash = new AssetLoader.AssetEntry(imagePath+file);
		dash_cash.asNotSwappable(true);
		all.add(dash_cash);

		file = "/interface/dashboard/dash_health.png";
		AssetLoader.AssetEntry dash_health = new AssetLoader.AssetEntry(imagePath+file);
		dash_health.asNotSwappable(true);
		all.add(dash_health);

		file = "/interface/dashboard/dash_health_bar.png";
		AssetLoader.AssetEntry dash_health_bar = new AssetLoader.AssetEntry(imagePath+file);
		dash_health_bar.asNotSwappable(true);
		all.add(dash_health_bar);

		file = "/interface/dashboard/dash_health_bar_butt.png";
		AssetLoader.AssetEntry dash_health_bar_butt = new AssetLoader.AssetEntry(imagePath+file);
		dash_health_bar_butt.asNotSwappable(true);
		all.add(dash_health_bar_butt);

		file = "/interface/dashboard/dash_health_iconsegment.png";
		AssetLoader.AssetEntry dash_health_iconsegment = new AssetLoader.AssetEntry(imagePath+file);
		dash_health_iconsegment.asNotSwappable(true);
		all.add(dash_health_iconsegment);

		file = "/interface/dashboard/dash_mask.png";
		AssetLoader.AssetEntry dash_mask = new AssetLoader.AssetEntry(imagePath+file);
		dash_mask.asNotSwappable(true);
		all.add(dash_mask);

		file = "/interface/dashboard/dash_navigation_panel.png";
		AssetLoader.AssetEntry dash_navigation_panel = new AssetLoader.AssetEntry(imagePath+file);
		dash_navigation_panel.asNotSwappable(true);
		all.add(dash_navigation_panel);

		file = "/interface/dashboard/dash_respect.png";
		AssetLoader.AssetEntry dash_respect = new AssetLoader.AssetEntry(imagePath+file);
		dash_respect.asNotSwappable(true);
		all.add(dash_respect);

		file = "/interface/dashboard/dash_drugs_panel.png";
		AssetLoader.AssetEntry dash_drugs_panel = new AssetLoader.AssetEntry(imagePath+file);
		dash_drugs_panel.asNotSwappable(true);
		all.add(dash_drugs_panel);

		file = "/interface/dashboard/dash_drugs.png";
		AssetLoader.AssetEntry dash_drugs = new AssetLoader.AssetEntry(imagePath+file);
		dash_drugs.asNotSwappable(true);
		all.add(dash_drugs);

		file = "/interface/dashboard/dash_menubutton.png";
		AssetLoader.AssetEntry dash_menubutton = new AssetLoader.AssetEntry(imagePath+file);
		dash_menubutton.asNotSwappable(true);
		all.add(dash_menubutton);

		file = "/interface/dashboard/dash_menuline.png";
		AssetLoader.AssetEntry dash_menuline = new AssetLoader.AssetEntry(imagePath+file);
		dash_menuline.asNotSwappable(true);
		all.add(dash_menuline);


		// WEAPON SELECTOR
		file = "/interface/dashboard/weaponselector_arrowright.png";
		AssetLoader.AssetEntry weaponselector_arrowright = new AssetLoader.AssetEntry(imagePath+file);
		weaponselector_arrowright.asNotSwappable(true);
		all.add(weaponselector_arrowright);

		file = "/interface/dashboard/weaponselector_arrowup.png";
		AssetLoader.AssetEntry weaponselector_arrowup = new AssetLoader.AssetEntry(imagePath+file);
		weaponselector_arrowup.asNotSwappable(true);
		all.add(weaponselector_arrowup);

		file = "/interface/dashboard/weaponselector_arrowright_lit.png";
		AssetLoader.AssetEntry weaponselector_arrowright_lit = new AssetLoader.AssetEntry(imagePath+file);
		weaponselector_arrowright_lit.asNotSwappable(true);
		all.add(weaponselector_arrowright_lit);

		file = "/interface/dashboard/weaponselector_arrowup_lit.png";
		AssetLoader.AssetEntry weaponselector_arrowup_lit = new AssetLoader.AssetEntry(imagePath+file);
		weaponselector_arrowup_lit.asNotSwappable(true);
		all.add(weaponselector_arrowup_lit);

		file = "/interface/dashboard/weaponselector_frame.png";
		AssetLoader.AssetEntry weaponselector_frame = new AssetLoader.AssetEntry(imagePath+file);
		weaponselector_frame.asNotSwappable(true);
		all.add(weaponselector_frame);

		file = "/interface/dashboard/weapon_gun.png";
		AssetLoader.AssetEntry weapon_gun = new AssetLoader.AssetEntry(imagePath+file);
		weapon_gun.asNotSwappable(true);
		all.add(weapon_gun);

		file = "/interface/dashboard/weapon_shotgun.png";
		AssetLoader.AssetEntry weapon_shotgun = new AssetLoader.AssetEntry(imagePath+file);
		weapon_shotgun.asNotSwappable(true);
		all.add(weapon_shotgun);

		file = "/interface/dashboard/weapon_machinegun.png";
		AssetLoader.AssetEntry weapon_machinegun = new AssetLoader.AssetEntry(imagePath+file);
		weapon_machinegun.asNotSwappable(true);
		all.add(weapon_machinegun);

		file = "/interface/dashboard/weaponselector_ammo_clip.png";
		AssetLoader.AssetEntry weaponselector_ammo_clip = new AssetLoader.AssetEntry(imagePath+file);
		weaponselector_ammo_clip.asNotSwappable(true);
		all.add(weaponselector_ammo_clip);

		file = "/interface/dashboard/weaponselector_ammo_shell.png";
		AssetLoader.AssetEntry weaponselector_ammo_shell = new AssetLoader.AssetEntry(imagePath+file);
		weaponselector_ammo_shell.asNotSwappable(true);
		all.add(weaponselector_ammo_shell);

		//MESSAGES
		file = "/interface/messages/messages.png";
		// The three message panel images are flagged as well.
		AssetLoader.AssetEntry messages = new AssetLoader.AssetEntry(imagePath+file);
		messages.asNotSwappable(true);
		all.add(messages);

		file = "/interface/messages/messages_gray.png";
		AssetLoader.AssetEntry messages_gray = new AssetLoader.AssetEntry(imagePath+file);
		messages_gray.asNotSwappable(true);
		all.add(messages_gray);

		file = "/interface/messages/messages_tab.png";
		AssetLoader.AssetEntry messages_tab = new AssetLoader.AssetEntry(imagePath+file);
		messages_tab.asNotSwappable(true);
		all.add(messages_tab);


		// DIALOGS
			// BACKGROUND PATTERN
		file = "/dialog/hollow_2.png";
		// The dialog background pattern is added without the flag, unlike the border and title
		// images that follow.
		all.add(new AssetLoader.AssetEntry(imagePath + file));

			//BORDER IMAGES
		file = "/dialog/bottom_center.png";
		// The border pieces and top title images are all flagged before they are added.
		AssetLoader.AssetEntry bottom_center = new AssetLoader.AssetEntry(imagePath+file);
		bottom_center.asNotSwappable(true);
		all.add(bottom_center);

		file = "/dialog/bottom_left.png";
		AssetLoader.AssetEntry bottom_left = new AssetLoader.AssetEntry(imagePath+file);
		bottom_left.asNotSwappable(true);
		all.add(bottom_left);

		file = "/dialog/bottom_right.png";
		AssetLoader.AssetEntry bottom_right = new AssetLoader.AssetEntry(imagePath+file);
		bottom_right.asNotSwappable(true);
		all.add(bottom_right);

		file = "/dialog/left_center.png";
		AssetLoader.AssetEntry left_center = new AssetLoader.AssetEntry(imagePath+file);
		left_center.asNotSwappable(true);
		all.add(left_center);

		file = "/dialog/right_center.png";
		AssetLoader.AssetEntry right_center = new AssetLoader.AssetEntry(imagePath+file);
		right_center.asNotSwappable(true);
		all.add(right_center);

		file = "/dialog/top_center_1.png";
		AssetLoader.AssetEntry top_center_1 = new AssetLoader.AssetEntry(imagePath+file);
		top_center_1.asNotSwappable(true);
		all.add(top_center_1);

		file = "/dialog/top_left.png";
		AssetLoader.AssetEntry top_left = new AssetLoader.AssetEntry(imagePath+file);
		top_left.asNotSwappable(true);
		all.add(top_left);

		file = "/dialog/top_right.png";
		AssetLoader.AssetEntry top_right = new AssetLoader.AssetEntry(imagePath+file);
		top_right.asNotSwappable(true);
		all.add(top_right);

		file = "/dialog/bottom.png";
		AssetLoader.AssetEntry bottom = new AssetLoader.AssetEntry(imagePath+file);
		bottom.asNotSwappable(true);
		all.add(bottom);

		// DIALOG TOP IMAGES
		file = "/dialog/top_title_1.png";
		AssetLoader.AssetEntry top_title_1 = new AssetLoader.AssetEntry(imagePath+file);
		top_title_1.asNotSwappable(true);
		all.add(top_title_1);

		file = "/dialog/top_title_2_12px_blending.png";
		AssetLoader.AssetEntry top_title_2 = new AssetLoader.AssetEntry(imagePath+file);
		top_title_2.asNotSwappable(true);
		all.add(top_title_2);

		file = "/dialog/top_title_3.png";
		AssetLoader.AssetEntry top_title_3 = new AssetLoader.AssetEntry(imagePath+file);
		top_title_3.asNotSwappable(true);
		all.add(top_title_3);

		file = "/dialog/top_title_4_12px_blending.png";
		AssetLoader.AssetEntry top_title_4 = new AssetLoader.AssetEntry(imagePath+file);
		top_title_4.asNotSwappable(true);
		all.add(top_title_4);

		file = "/dialog/top_title_5.png";
		AssetLoader.AssetEntry top_title_5 = new AssetLoader.AssetEntry(imagePath+file);
		top_title_5.asNotSwappable(true);
		all.add(top_title_5);

		// The menu, profile, item, car and house icons in this stretch are added unflagged, with
		// one exception in the item group further down.
		file = "/menus/highscore_respecticon.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/menus/highscore_avatar_silhouette.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/menus/mainscreen_wall_blue.jpg";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/menus/mainscreen_wall_red.jpg";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/menus/mainscreen_ribbon_fade.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/menus/beta.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/menus/fb.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));


		// Boolean.TRUE.equals sends a null whitelabel value to the else branch instead of failing
		// on unboxing. Only a value equal to TRUE selects the whitelabel logo.
		if (Boolean.TRUE.equals(PrivabexEngineCoreLoader.getConfig().whitelabel)) {
			file = "/mainmenulogo_whitelabel.png";
		}
		else {
			file = game_logo_file_name;
		}
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/menus/loading_small_clip.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/menus/loading_small_bullet.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/menus/demostamp.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// GENERAL DIALOG SYSTEM GRAPHICS
		file = "/dialog/profile/avatar.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/profile/avatar_nopicture.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/profile/cash.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/profile/drugs.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/profile/respect.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/profile/team.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/profile/areaunlockedbackground.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/dialog/profile/nohouse.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/profile/nocar.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// WEAPON ITEMS
		file = "/dialog/items/item_frame_small.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_framebackground_small.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_small_machinegun.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_small_shotgun.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_small_pistol.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_large_machinegun.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_large_shotgun.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_large_pistol.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// CAR AND HOUSE ICONS
		file = "/dialog/items/cars/large/lamborghinigallardo.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/cars/large/honda.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/cars/small/honda.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/cars/large/toyota.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/cars/small/toyota.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/dialog/items/houses/large/villa.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/houses/small/villa.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/houses/large/condo.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/houses/small/condo.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// ITEMS
		file = "/dialog/items/item_large_car_honda90.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_large_car_toyota92.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_large_clip.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_large_drugs.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_large_drugskilo.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_large_shells.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_small_car_honda90.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_small_car_toyota92.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_small_clip.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_small_drugs.png";
		// Within this item group, this small drugs icon is the only entry given the not-swappable
		// flag.
		AssetLoader.AssetEntry item_small_drugs = new AssetLoader.AssetEntry(imagePath + file);
		item_small_drugs.asNotSwappable(true);
		all.add(item_small_drugs);
		file = "/dialog/items/item_small_drugskilo.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/item_small_shells.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/lock_50.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// SHOP BUTTONS
		file = "/dialog/shop/buybutton_small.png";
		// The three small shop buttons are flagged; the large shop frame, background and button
		// that follow are not.
		AssetLoader.AssetEntry buybutton_small = new AssetLoader.AssetEntry(imagePath + file);
		buybutton_small.asNotSwappable(true);
		all.add(buybutton_small);

		file = "/dialog/shop/buy_arrowdown.png";
		AssetLoader.AssetEntry buy_arrowdown = new AssetLoader.AssetEntry(imagePath + file);
		buy_arrowdown.asNotSwappable(true);
		all.add(buy_arrowdown);

		file = "/dialog/shop/buy_arrowup.png";
		AssetLoader.AssetEntry buy_arrowup = new AssetLoader.AssetEntry(imagePath + file);
		buy_arrowup.asNotSwappable(true);
		all.add(buy_arrowup);

		// LARGE SHOP
		file = "/dialog/shop/item_framebackground_large.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/shop/item_frame_large.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/shop/buybutton_large.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/pencil_32.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// ON-SCREEN FLOATS
		file = "/floats/bonus_accuracy.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/floats/bonus_flawless.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/floats/bonus_goodshot.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/floats/bonus_kill.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/floats/cash.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/floats/float_large_center.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/floats/float_large_left.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/floats/float_large_right.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/floats/float_small_center.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/floats/float_small_left.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/floats/float_small_right.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/floats/respect.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// DEALER PLACEMENT DIALOG
		file = "/dialog/dealerplacement/traffic.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/dealerplacement/safety.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/dealerplacement/competition.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/dealerplacement/place_touch.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/dealerplacement/place_mouse.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// FOR THE MAP
		file = "/movetarget_valid.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/movetarget_invalid.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// CHARACTERS
		file = "/"+PrivabexEngineCoreLoader.getImageManager().getSpritesDir()+"/enemy01/enemy01_stand_east.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/"+PrivabexEngineCoreLoader.getImageManager().getSpritesDir()+"/enemy01/sprite_atlas.txt";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/sprites_mugs/enemy01.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/sprites_mugs/enemy02.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/sprites_mugs/enemy03.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// INSTRUCTIONS GRAPHICS
		file = "/instructions/instructions_kill.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/instructions/instructions_territory.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/instructions/instructions_wealth.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/instructions/instructions_sell.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/instructions/instructions_recruit.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/dialog_icons/info_48.png";
		// Single flagged dialog icon. The icons around it are added unflagged.
		AssetLoader.AssetEntry info_48 = new AssetLoader.AssetEntry(imagePath + file);
		info_48.asNotSwappable(true);
		all.add(info_48);

		file = "/progress_bar.gif";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// FACEBOOK
		file = "/fb/appicon_fb_feed2.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/fb/fb_logo_35.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/fb/buy_with_fb.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/beef_25.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/respect_25.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/refresh_24.png";
		AssetLoader.AssetEntry refresh_24 = new AssetLoader.AssetEntry(imagePath + file);
		refresh_24.asNotSwappable(true);
		all.add(refresh_24);

		// mission icons
		file = "/dialog/items/missions/murder_small.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/missions/jacking_small.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/missions/assist_small.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/dialog/items/missions/dealing_small.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/dialog/shop/selectbutton_small.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// INTERFACE/FORM/
		file = "/interface/form/checkbox_checked.png";
		// Both checkbox states are flagged, and so are the three item shop LEDs below.
		AssetLoader.AssetEntry checkbox_checked = new AssetLoader.AssetEntry(imagePath + file);
		checkbox_checked.asNotSwappable(true);
		all.add(checkbox_checked);
		file = "/interface/form/checkbox_unchecked.png";
		AssetLoader.AssetEntry checkbox_unchecked = new AssetLoader.AssetEntry(imagePath + file);
		checkbox_unchecked.asNotSwappable(true);
		all.add(checkbox_unchecked);


		// ITEM SHOP
		file = "/dialog/shop/led-white-off-16.png";
		AssetLoader.AssetEntry ledwhiteoff16 = new AssetLoader.AssetEntry(imagePath + file);
		ledwhiteoff16.asNotSwappable(true);
		all.add(ledwhiteoff16);
		file = "/dialog/shop/led-green-on-16.png";
		AssetLoader.AssetEntry ledgreenon16 = new AssetLoader.AssetEntry(imagePath + file);
		ledgreenon16.asNotSwappable(true);
		all.add(ledgreenon16);
		file = "/dialog/shop/led-yellow-on-16.png";
		AssetLoader.AssetEntry ledyellowon16 = new AssetLoader.AssetEntry(imagePath + file);
		ledyellowon16.asNotSwappable(true);
		all.add(ledyellowon16);


		file = "/animated_arrow_right.gif";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/fb_addasfriend.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/button_mission_abort.png";
		// Both mission buttons are flagged.
		AssetLoader.AssetEntry button_mission_abort = new AssetLoader.AssetEntry(imagePath + file);
		button_mission_abort.asNotSwappable(true);
		all.add(button_mission_abort);

		file = "/button_mission_complete.png";
		AssetLoader.AssetEntry button_mission_complete = new AssetLoader.AssetEntry(imagePath + file);
		button_mission_complete.asNotSwappable(true);
		all.add(button_mission_complete);

		file = "/speechbubble_tail.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// HINT GFX
		file = "/hints/hint_distributor.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/dialog_icons/scales_uneven.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/outofproduct.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/movetarget_valid.png";
		AssetLoader.AssetEntry movetargetvalid = new AssetLoader.AssetEntry(imagePath + file);
		movetargetvalid.asNotSwappable(true);
		all.add(movetargetvalid);

		file = "/lock_64.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/tutorial_bulb.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/tutorial_target.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/tutorial_movement_mouse.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/tutorial_draw_mouse.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/tutorial_holster_mouse.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/tutorial_holster_touch.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/tutorial_draw_touch.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/tutorial_movement_keys.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/tutorial_movement_touch.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/tutorial_movement_joypad.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/tutorial_complete.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/tutorial_target_icon.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// This map slice path is fixed and does not depend on meta, so the same slice is requested
		// for every map.
		file = "/maps/level15/mapslices/level15_slice_1_1.jpg";
		all.add(new AssetLoader.AssetEntry(imagePath + file));




		file = "/wipes/five_dollars.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));



		// 9LIVES
		file = "/dialog/items/item_9lives_small.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/dialog/items/item_9lives_large.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/dialog_icons/first_aid_28.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/dialog_icons/first_aid_48.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/dialog_icons/clock_48.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/dialog_icons/chalkoutline.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/pattern_lines_gray.png";
		AssetLoader.AssetEntry pattern_lines_gray = new AssetLoader.AssetEntry(imagePath + file);
		pattern_lines_gray.asNotSwappable(true);
		all.add(pattern_lines_gray);

		file = "/navigate_up2.png";
		AssetLoader.AssetEntry navigate_up2 = new AssetLoader.AssetEntry(imagePath + file);
		navigate_up2.asNotSwappable(true);
		all.add(navigate_up2);

		file = "/navigate_up_48.png";
		AssetLoader.AssetEntry navigate_up_48 = new AssetLoader.AssetEntry(imagePath + file);
		navigate_up_48.asNotSwappable(true);
		all.add(navigate_up_48);

		file = "/loading_clip.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/loading_bullet.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// COMMERCIAL PROPERTY ICON
		file = "/commercialproperty_64.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// Nine lives IAP item icon
		file = "/dialog/items/" + IAPExclusiveType.NINELIVES.getSpritePath();
		// The file name comes from the enum constant's getSpritePath, appended after
		// "/dialog/items/". Changing that sprite path changes this entry.
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/blank.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/star_yellow_32.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/star_grey_32.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/dialog/property/property_timer_holder.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/dialog/property/property_timer_bar.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/dialog/property/property_timer_bar_butt.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/money.png";
		// Flagged, like skidmarks below.
		AssetLoader.AssetEntry money = new AssetLoader.AssetEntry(imagePath + file);
		money.asNotSwappable(true);
		all.add(money);

		file = "/stopwatch_blank_48.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/skidmarks.png";

		AssetLoader.AssetEntry skidmarks = new AssetLoader.AssetEntry(imagePath + file);
		skidmarks.asNotSwappable(true);
		all.add(skidmarks);


		// PLAYER
		PrivabexEngineCoreLoader.getImageManager().addPlayerSprites("player01", true, null, null, "player01", aleCollator);


		// EFFECTS, DEFORMATIONS, ETC
		file = "/effects/blood_splatter_small.png";
		// From here to the gear selector, the effect, deformation and particle images are added
		// unflagged.
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// 	BLOOD STAINS
		file = "/deformations/blood_stains1.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/deformations/blood_stains2.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/deformations/blood_stains3.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/deformations/blood_stains4.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/deformations/blood_stains5.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/deformations/blood_stains6.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// BULLET HOLES
		file = "/deformations/bullethole_wood.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/deformations/bullethole_grass.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/deformations/bullethole_metal.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/deformations/bullethole_wall.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/deformations/bullethole_sofa.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// PARTICLE EFFECTS
		file = "/effects/ricochet_wall___w70_h70_n15.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/ricochet_earth___w70_h70_n15.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/ricochet_earth_shotgun___w70_h70_n15.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/ricochet_steel.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/ricochet_steel_shotgun.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/ricochet_cement___w70_h70_n15.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/ricochet_cement_shotgun___w70_h70_n15.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/sofa_hit___w70_h70_n15.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/rooftilebreaking___w70_h70_n15.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/woodbreaking___w70_h70_n15.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/woodbreaking_shotgun___w70_h70_n15.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/glassbreaking_south___w70_h70_n15.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/glassbreaking_north___w70_h70_n15.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/glassbreaking_east___w70_h70_n15.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/glassbreaking_west___w70_h70_n15.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/smokepuff_32.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/smokepuff_64.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/smokepuff_128.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/effects/muzzleflash_pistol.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/effects/muzzleflash_shotgun.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/effects/particle_spark.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/effects/bloodsquirt_directional.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/effects/watersplash___w30_h30_n10.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		file = "/effects/glassbreakingbig_south___w162_h85_n15.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));


		// MISSION ARROW
		file = "/dialog_icons/onlinepanel_mission_arrow.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// GEAR SELECT
		file = "/interface/dashboard/gearselect_base.png";
		// The gear selector base and both knobs are flagged.
		AssetLoader.AssetEntry gearselect_base = new AssetLoader.AssetEntry(imagePath+file);
		gearselect_base.asNotSwappable(true);
		all.add(gearselect_base);

		file = "/interface/dashboard/gearselect_knob_slow.png";
		AssetLoader.AssetEntry gearselect_knob_slow = new AssetLoader.AssetEntry(imagePath+file);
		gearselect_knob_slow.asNotSwappable(true);
		all.add(gearselect_knob_slow);

		file = "/interface/dashboard/gearselect_knob_fast.png";
		AssetLoader.AssetEntry gearselect_knob_fast = new AssetLoader.AssetEntry(imagePath+file);
		gearselect_knob_fast.asNotSwappable(true);
		all.add(gearselect_knob_fast);

		// Property images of the map
		for(PropertyMetadata pkg: meta.properties){
			PrivabexEngineCoreLoader.getImageManager().addImagesForProperty(meta, pkg, false, aleCollator);
		}

		// POWER POLES
		file = "/powerpole_vertical.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));
		file = "/powerpole_horizontal.png";
		all.add(new AssetLoader.AssetEntry(imagePath + file));

		// Add the vehicle gfx
		for(VehicleMetaData vmd : meta.vehicles) {
	
			// Reset for each vehicle metadata entry, so a match for one type never carries over to
			// the next.
			boolean loadAssets=false;
	
			// Linear scan that stops at the first initial vehicle of the same type. The cost is up
			// to the number of vehicle metadata entries times the number of initial vehicles.
			// data.metadataObjects.initialVehicles must be non-null.
			for ( InitialVehicle iv : data.metadataObjects.initialVehicles ) {
				// Calls equals on the initial vehicle's type, so getType() must not return null. A
				// null vmd.type simply never matches.
				if ( iv.getType().equals( vmd.type ) ) {
					loadAssets=true;
					break;
				}
			}
	
			// Example: with isDevelopment true and vmd.type equal to the fixed development type
			// but no initial vehicle of that type, loadAssets is false, the left side is true, the
			// type is logged and its assets are added. With isDevelopment false and no match,
			// nothing is added. If two metadata entries share a matching type, addVehicle runs for
			// each of them.
			if ((PrivabexEngineCoreLoader.getConfig().isDevelopment && vmd.type.equals( VehicleType.GENERIC_SEDAN_HONDAACCORD )) || loadAssets) {
				// The log line appears only when the vehicle got in through the development
				// branch, not when an initial vehicle matched.
				if ( ! loadAssets )
					Log.info( "Development mode, adding all vehicle assets ["+vmd.type+"]");
				// Vehicle entries are emitted through aleCollator. The map name is passed along
				// with the metadata.
				PrivabexEngineCoreLoader.getImageManager().addVehicle(vmd,  aleCollator, meta.mapName);
			}
		}
		
		// GENERIC TERRAIN TILE MAP
		AssetLoader.AssetEntry terrain_tile_images = new AssetLoader.AssetEntry(imagePath + "/maps/tiles/terrain-tileimages.jpg");
		terrain_tile_images.asNotSwappable(true);
		all.add(terrain_tile_images);
		all.add(new AssetLoader.AssetEntry(imagePath + "/maps/tiles/terrain-map.json"));

		// A new list is built on every call, so callers may modify what they get back without
		// affecting later calls.
		return all;
	}

	/**
	 * Shared by every caller in the process. A null value means the drawing helpers return at
	 * once.
	 */
	private static TestContext testContext = null;
	public static TestContext getTestContext(){
		return testContext;
	}
	/**
	 * A non-null context has its canvas fill and stroke set to white ("#ffffff") immediately, so
	 * getCanvas must return a canvas at that point. Passing null clears the context without
	 * touching any canvas.
	 */
	public static void setTestContext(TestContext context){
		testContext = context;
		if(context != null){
			testContext.getCanvas().setFillStyle("#ffffff");
			testContext.getCanvas().setStrokeStyle("#ffffff");
		}
	}

	/**
	 * Fills every out-of-bounds area of the test context's map as a cyan polygon over the current
	 * view. Rendering is cancelled and the map screen paused before drawing, and neither is undone
	 * in this method. With no context set, it returns before any of that happens.
	 */
	public void drawMapAreas()
	{
		if(null == testContext){
			return;
		}

		// Cyan map areas
		testContext.cancelRendering();
		MapScreen.getInstance().applyPause(true, true);
		// The fill colour is set once for all areas; the later calls only change the path.
		testContext.getCanvas().setFillStyle("#00ffff");
		
		for( MapArea a : testContext.getMap().getOutOfBoundsAreas())
		{
			// The canvas is fetched again for each area. Nothing is drawn if the map has no
			// out-of-bounds areas.
			ICanvas g = testContext.getCanvas();
			// Each shape needs at least one point, because points[0] is read unconditionally and
			// an empty array throws ArrayIndexOutOfBoundsException.
			Shape.Point[] points = a.getShape().getPoints();
			
			g.beginPath();
			// World coordinates become screen coordinates by subtracting the viewport offset; for
			// example, a point at x 500 with viewport x 320 is drawn at 180. The path starts at
			// the first point and then visits the points from last to first. For points A, B and
			// C, that is moveTo A, then lineTo C, B and A, which is the same polygon traversed in
			// reverse.
			g.moveTo(points[0].getX() - PrivabexEngineCoreLoader.getInstance().getViewportX(),
					points[0].getY() - PrivabexEngineCoreLoader.getInstance().getViewportY());
			for(int i = points.length-1; i >= 0; i--){
				g.lineTo(points[i].getX() - PrivabexEngineCoreLoader.getInstance().getViewportX(),
						points[i].getY() - PrivabexEngineCoreLoader.getInstance().getViewportY());
			}
			// closePath joins the final point back to the start, and fill paints the enclosed area
			// in the colour set before the loop.
			g.closePath();
			g.fill();
			
		}
	}

	/**
	 * Marks each waypoint of a route with a small blue square over the current view. A null
	 * context or a null route leaves rendering and the pause state untouched.
	 */
	public void drawRoute(Route route)
	{
		if(null == testContext){
			return;
		}

		if(route != null)
		{
			// Rendering is cancelled and the screen paused only when there is a route to draw. As
			// in drawMapAreas, neither is undone here.
			testContext.cancelRendering();
			MapScreen.getInstance().applyPause(true, true);

			testContext.getCanvas().setFillStyle("#0000ff");
			// Each waypoint becomes a 5 by 5 square whose top-left corner is the waypoint's screen
			// position, so the mark extends right and down from the point. For example, waypoint
			// (100, 40) with viewport (60, 0) fills from (40, 40) to (45, 45).
			for( Route.WayPoint wp : route.getWaypoints())
				testContext.getCanvas().fillRect(wp.getX() - PrivabexEngineCoreLoader.getInstance().getViewportX(), wp.getY() - PrivabexEngineCoreLoader.getInstance().getViewportY(), 5, 5);
		}
	}

	/**
	 * Returns a new zero-length array on every call; callers never share an instance.
	 */
	public static String[] getEmptyStringArray(){
		return new String[0];
	}
}
