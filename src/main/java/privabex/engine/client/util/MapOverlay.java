/*
 * Builds the ordered list of asset paths a map session needs, and draws debug outlines of map
 * geometry onto a host's canvas. buildAssetList starts from a fixed set of interface, dialog,
 * effect and tile paths under the image manager's base path. It then adds entries derived from the
 * map metadata (properties and vehicles) and from the game state's initial vehicles, with
 * image-manager helpers appending into the same list through a callback. One static GameHost,
 * installed with setHost and shared by every instance, is the only state kept between calls.
 * drawMapAreas and drawRoute return immediately until a host is installed; otherwise they start a
 * frame, call applyPause and stroke shapes shifted by the viewport position.
 */
package privabex.engine.client.util;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.Route.WayPoint;
import privabex.engine.client.domain.entity.IAPExclusiveType;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.InitialVehicle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.map.MapInstanceAbstract.MapSectorData;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.resource.AssetLoader.AssetEntry;
import privabex.engine.client.resource.Fonts;

/**
 * Static asset and host helpers plus two instance drawing methods; instances hold no fields of
 * their own, so any instance draws to the one static host.
 */
public class MapOverlay{

	/**
	 * Currently installed host
	 */
	private static GameHost host = null;
	
	static {
		new ArrayList<AssetEntry>();
	}

	/**
	 * Returns an empty array
	 */
	public static String[] getEmptyStrings(){
		// A new zero-length array is created on every call, so no two callers ever share the same
		// array object.
		return new String[0];
	}
	
	/**
	 * Compiles the list of assets to load for the given map.
	 * 
	 * @param info
	 * @param gameState
	 */
	public static List<AssetEntry> buildAssetList(final MapMetadata info, final MapSectorData gameState){
		// Entries are appended in insertion order by both the direct adds below and the callback,
		// and the list is returned without copying; each call builds a fresh list.
		final List<AssetEntry> entries = new ArrayList<AssetEntry>();

		// Adapter handed to image-manager helpers (player sprites, property images, vehicles) so
		// they append into this same list; their entries land at the point in the sequence where
		// each helper is called.
		final CallbackParam<AssetEntry> addAssetToList = new CallbackParam<AssetEntry>() {
			@Override
			public void perform(AssetEntry entry) {
				entries.add(entry);
			}
		};
		
		// Base path fetched once and prefixed to every relative path below; those relative paths
		// start with "/", so a base of "img" plus "/dummy.png" yields "img/dummy.png".
		String gameassetpath = MapScreen.getImageManager().getImagesPath();
		
		// Glyph paths are joined to the base exactly as returned, with no separator inserted here,
		// unlike the sprite paths further down that put "/" between base and sprites directory.
		for(String filename:Fonts.defaultFont.getCharPaths()){
			entries.add(new AssetEntry(gameassetpath + filename));
		}
		
		// Kept in a variable because it is reused later as the logo choice when no session is
		// active.
		String splashlogo = "/mainmenulogo.png";
		// The default logo is listed here unconditionally, before the session-dependent logo
		// choice further down.
		entries.add(new AssetEntry(gameassetpath + "/mainmenulogo.png"));
		
		String dummy = "/dummy.png";
		entries.add(new AssetEntry(gameassetpath + dummy));
		
		
		{
			// Each dashboard image in this run is marked with setRequired(true) before being
			// added; entries built with a bare new AssetEntry keep whatever default AssetEntry
			// sets.
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/dash_cash.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/dash_health.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/dash_health_bar.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/dash_health_bar_butt.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/dash_health_iconsegment.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/dash_mask.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/dash_navigation_panel.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/dash_respect.png");e.setRequired(true);entries.add(e);
		}

		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/dash_drugs_panel.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/dash_drugs.png");e.setRequired(true);entries.add(e);
		}

		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/dash_menubutton.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/dash_menuline.png");e.setRequired(true);entries.add(e);
		}
		
		//ALL WEAPON SELECTOR
		{
			// Weapon selector arrows are listed in both plain and "_lit" forms, and every entry in
			// this group is marked required.
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/weaponselector_arrowright.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/weaponselector_arrowup.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/weaponselector_arrowright_lit.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/weaponselector_arrowup_lit.png");e.setRequired(true);entries.add(e);
		}

		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/weaponselector_frame.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/weapon_gun.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/weapon_shotgun.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/weapon_machinegun.png");e.setRequired(true);entries.add(e);
		}

		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/weaponselector_ammo_clip.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/weaponselector_ammo_shell.png");e.setRequired(true);entries.add(e);
		}

		//ALL MESSAGES 
		{
			// The three message panel images are marked required.
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/messages/messages.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/messages/messages_gray.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/messages/messages_tab.png");e.setRequired(true);entries.add(e);
		}
		
		//ALL DIALOGS
		{
			// The only dialog frame image in this group added without setRequired(true); every
			// other dialog piece below is marked required.
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/hollow_2.png");entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/bottom_center.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/bottom_left.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/bottom_right.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/left_center.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/right_center.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/top_center_1.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/top_left.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/top_right.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/bottom.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/top_title_1.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/top_title_2_12px_blending.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/top_title_3.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/top_title_4_12px_blending.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/top_title_5.png");e.setRequired(true);entries.add(e);
		}

		// HIGHSCORE RELATED
		entries.add(new AssetEntry(gameassetpath + "/menus/highscore_respecticon.png"));
		entries.add(new AssetEntry(gameassetpath + "/menus/highscore_avatar_silhouette.png"));
		
		
		//MAINMENU SCREEN
		entries.add(new AssetEntry(gameassetpath + "/menus/mainscreen_wall_blue.jpg"));
		entries.add(new AssetEntry(gameassetpath + "/menus/mainscreen_wall_red.jpg"));
		entries.add(new AssetEntry(gameassetpath + "/menus/mainscreen_ribbon_fade.png"));
		entries.add(new AssetEntry(gameassetpath + "/menus/beta.png"));
		entries.add(new AssetEntry(gameassetpath + "/menus/fb.png"));
		// Chooses between two logos by session state: when MapScreen.isSessionActive() returns
		// true the whitelabel logo path is used, otherwise the splashlogo path, giving base plus
		// "/mainmenulogo.png".
		entries.add(new AssetEntry(gameassetpath + (MapScreen.isSessionActive() ? "/mainmenulogo_whitelabel.png" : splashlogo)));
		
		//loading screen
		entries.add(new AssetEntry(gameassetpath + "/menus/loading_small_clip.png"));
		entries.add(new AssetEntry(gameassetpath + "/menus/loading_small_bullet.png"));
		entries.add(new AssetEntry(gameassetpath + "/menus/demostamp.png"));
		
		// PROFILE DIALOG
		entries.add(new AssetEntry(gameassetpath + "/dialog/profile/avatar.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/profile/avatar_nopicture.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/profile/cash.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/profile/drugs.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/profile/respect.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/profile/team.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/profile/areaunlockedbackground.png"));
		
		entries.add(new AssetEntry(gameassetpath + "/dialog/profile/nohouse.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/profile/nocar.png"));

		
		// ALL ITEMS!
		{
			// Item frames are wrapped in blocks like the required entries but are not marked
			// required.
			AssetEntry ae = new AssetEntry (gameassetpath + "/dialog/items/item_frame_small.png");
			entries.add(ae);
		}
		{
			AssetEntry ae = new AssetEntry (gameassetpath + "/dialog/items/item_framebackground_small.png");
			entries.add(ae);
		}
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_small_machinegun.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_small_shotgun.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_small_pistol.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_large_machinegun.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_large_shotgun.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_large_pistol.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/cars/large/lamborghinigallardo.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/cars/large/honda.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/cars/small/honda.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/cars/large/toyota.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/cars/small/toyota.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/houses/large/villa.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/houses/small/villa.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/houses/large/condo.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/houses/small/condo.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_large_car_honda90.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_large_car_toyota92.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_large_clip.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_large_drugs.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_large_drugskilo.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_large_shells.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_small_car_honda90.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_small_car_toyota92.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_small_clip.png"));
		{AssetEntry ae = new AssetEntry(gameassetpath + "/dialog/items/item_small_drugs.png");ae.setRequired(true);entries.add(ae);}
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_small_drugskilo.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_small_shells.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/lock_50.png"));

		{
			// The three small shop controls are marked required, while the large frame, its
			// background and the large buy button that follow are not.
			AssetEntry ae = new AssetEntry (gameassetpath + "/dialog/shop/buybutton_small.png");ae.setRequired(true);
			entries.add(ae);
		}
		{
			AssetEntry ae = new AssetEntry (gameassetpath + "/dialog/shop/buy_arrowdown.png");ae.setRequired(true);
			entries.add(ae);
		}
		{
			AssetEntry ae = new AssetEntry (gameassetpath + "/dialog/shop/buy_arrowup.png");ae.setRequired(true);
			entries.add(ae);
		}
		{
			AssetEntry ae = new AssetEntry (gameassetpath + "/dialog/shop/item_framebackground_large.png");
			entries.add(ae);
		}
		{
			AssetEntry ae = new AssetEntry (gameassetpath + "/dialog/shop/item_frame_large.png");
			entries.add(ae);
		}
		{
			AssetEntry ae = new AssetEntry (gameassetpath + "/dialog/shop/buybutton_large.png");
			entries.add(ae);
		}

		entries.add(new AssetEntry(gameassetpath + "/pencil_32.png"));
		
		// ALL FLOATS
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/floats/bonus_accuracy.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/floats/bonus_flawless.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/floats/bonus_goodshot.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/floats/bonus_kill.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/floats/cash.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/floats/float_large_center.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/floats/float_large_left.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/floats/float_large_right.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/floats/float_small_center.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/floats/float_small_left.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/floats/float_small_right.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/floats/respect.png"));

		// dealer placement
		entries.add(new AssetEntry(gameassetpath + "/dialog/dealerplacement/traffic.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/dealerplacement/safety.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/dealerplacement/competition.png"));

		//Instructions for dealer placement
		entries.add(new AssetEntry(gameassetpath + "/dialog/dealerplacement/place_touch.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/dealerplacement/place_mouse.png"));
		
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/movetarget_valid.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/movetarget_invalid.png"));
		
		//enemy sprite
		entries.add(new AssetEntry(gameassetpath + "/" + MapScreen.getImageManager().getSpritesDir() +"/enemy01/enemy01_stand_east.png"));
		// The list is not images only: this sprite atlas text file, and the terrain JSON at the
		// end, are listed too; here "/" is inserted on both sides of the sprites directory name.
		entries.add(new AssetEntry(gameassetpath + "/" + MapScreen.getImageManager().getSpritesDir() +"/enemy01/sprite_atlas.txt"));

		//mugshots
		entries.add(new AssetEntry(gameassetpath + "/sprites_mugs/enemy01.png"));
		entries.add(new AssetEntry(gameassetpath + "/sprites_mugs/enemy02.png"));
		entries.add(new AssetEntry(gameassetpath + "/sprites_mugs/enemy03.png"));
		
		//instructions
		entries.add(new AssetEntry(gameassetpath + "/instructions/instructions_kill.png"));
		entries.add(new AssetEntry(gameassetpath + "/instructions/instructions_territory.png"));
		entries.add(new AssetEntry(gameassetpath + "/instructions/instructions_wealth.png"));
		entries.add(new AssetEntry(gameassetpath + "/instructions/instructions_sell.png"));
		entries.add(new AssetEntry(gameassetpath + "/instructions/instructions_recruit.png"));
		
		//DIALOG ICONS
		{
			// The info icon is the only dialog icon marked required.
			AssetEntry ae = new AssetEntry (gameassetpath + "/dialog_icons/info_48.png");ae.setRequired(true);
			entries.add(ae);
		}

		// loading
		entries.add(new AssetEntry(gameassetpath + "/progress_bar.gif"));

		// facebook
		entries.add(new AssetEntry(gameassetpath + "/fb/appicon_fb_feed2.png"));
		entries.add(new AssetEntry(gameassetpath + "/fb/fb_logo_35.png"));
		entries.add(new AssetEntry(gameassetpath + "/fb/buy_with_fb.png"));
		
		entries.add(new AssetEntry(gameassetpath + "/beef_25.png"));
		entries.add(new AssetEntry(gameassetpath + "/respect_25.png"));
		{
			// The refresh icon is marked required, unlike the two icons just before it.
			AssetEntry e = new AssetEntry(gameassetpath + "/refresh_24.png");e.setRequired(true);entries.add(e);
		}
		
		//mission item
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/missions/murder_small.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/missions/jacking_small.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/missions/assist_small.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/missions/dealing_small.png"));
		{
			AssetEntry ae = new AssetEntry (gameassetpath + "/dialog/shop/selectbutton_small.png");
			entries.add(ae);
		}

		{
			// Both checkbox states and the three LED indicators that follow are marked required.
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/form/checkbox_checked.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/form/checkbox_unchecked.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/shop/led-white-off-16.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/shop/led-green-on-16.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/dialog/shop/led-yellow-on-16.png");e.setRequired(true);entries.add(e);
		}
		entries.add(new AssetEntry(gameassetpath + "/animated_arrow_right.gif"));

		entries.add(new AssetEntry(gameassetpath + "/fb_addasfriend.png"));
		
		{
			// Both mission action buttons are marked required.
			AssetEntry e = new AssetEntry(gameassetpath + "/button_mission_abort.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/button_mission_complete.png");e.setRequired(true);entries.add(e);
		}
		
		//speech bubble
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/speechbubble_tail.png"));
		
		entries.add(new AssetEntry(gameassetpath + "/hints/hint_distributor.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog_icons/scales_uneven.png"));

		entries.add(new AssetEntry(gameassetpath + "/outofproduct.png"));
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/movetarget_valid.png");e.setRequired(true);entries.add(e);
		}
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/lock_64.png"));
		
		// TUTORIAL WINDOW
		entries.add(new AssetEntry(gameassetpath + "/tutorial_bulb.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/tutorial_target.png"));
		entries.add(new AssetEntry(gameassetpath + "/tutorial_movement_mouse.png"));
		entries.add(new AssetEntry(gameassetpath + "/tutorial_draw_mouse.png"));
		entries.add(new AssetEntry(gameassetpath + "/tutorial_holster_mouse.png"));
		entries.add(new AssetEntry(gameassetpath + "/tutorial_holster_touch.png"));
		entries.add(new AssetEntry(gameassetpath + "/tutorial_draw_touch.png"));
		entries.add(new AssetEntry(gameassetpath + "/tutorial_movement_keys.png"));
		entries.add(new AssetEntry(gameassetpath + "/tutorial_movement_touch.png"));
		entries.add(new AssetEntry(gameassetpath + "/tutorial_movement_joypad.png"));
		entries.add(new AssetEntry(gameassetpath + "/tutorial_complete.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/tutorial_target_icon.png"));
		
		// default map slice
		entries.add(new AssetEntry(gameassetpath + "/maps/level15/mapslices/level15_slice_1_1.jpg"));

		entries.add(new AssetEntry(gameassetpath + "/wipes/five_dollars.png"));
		
		// Special items - 9lives
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_9lives_small.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/item_9lives_large.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog_icons/first_aid_28.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog_icons/first_aid_48.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog_icons/clock_48.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog_icons/chalkoutline.png"));
		
		{
			// Background pattern and navigation arrows in the next blocks are marked required.
			AssetEntry e = new AssetEntry(gameassetpath + "/pattern_lines_gray.png");
			e.setRequired(true);
			entries.add(e);
		}		
		
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/navigate_up2.png");
			e.setRequired(true);
			entries.add(e);
		}

		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/navigate_up_48.png");
			e.setRequired(true);
			entries.add(e);
		}

		// loading
		entries.add(new AssetEntry(gameassetpath + "/loading_clip.png"));
		entries.add(new AssetEntry(gameassetpath + "/loading_bullet.png"));		
				
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/commercialproperty_64.png"));
		
		//special items
		entries.add(new AssetEntry(gameassetpath + "/dialog/items/" + IAPExclusiveType.NINELIVES.getSpritePath()));
		
		entries.add(new AssetEntry(gameassetpath + "/blank.png"));
		
		entries.add(new AssetEntry(gameassetpath + "/star_yellow_32.png"));
		entries.add(new AssetEntry(gameassetpath + "/star_grey_32.png"));
		
		//property timer
		entries.add(new AssetEntry(gameassetpath + "/dialog/property/property_timer_holder.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/property/property_timer_bar.png"));
		entries.add(new AssetEntry(gameassetpath + "/dialog/property/property_timer_bar_butt.png"));
		
		
		{
			// Money icon marked required; the stopwatch image after it is not.
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/money.png");
			e.setRequired(true);
			entries.add(e);
		}
		
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/stopwatch_blank_48.png"));
		
		{
			// The only map deformation image marked required; blood stains and bullet holes below
			// are added unmarked.
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-maps/deformations/skidmarks.png");
			e.setRequired(true);
			entries.add(e);
		}
		
		{
			//load all player frames
			MapScreen.getImageManager().addPlayerSprites(HumanPlayer.RESOURCE_NAME, true,null, null, HumanPlayer.RESOURCE_NAME,addAssetToList);
		}

		// Comes after the player sprite frames, which the image manager appended through the
		// callback in the block above.
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/blood_splatter_small.png"));
		//BLOOD STAINS
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-maps/deformations/blood_stains1.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-maps/deformations/blood_stains2.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-maps/deformations/blood_stains3.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-maps/deformations/blood_stains4.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-maps/deformations/blood_stains5.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-maps/deformations/blood_stains6.png"));
	
		
		//BULLET HOLES
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-maps/deformations/bullethole_wood.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-maps/deformations/bullethole_grass.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-maps/deformations/bullethole_metal.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-maps/deformations/bullethole_wall.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-maps/deformations/bullethole_sofa.png"));
		

		//ANIMATED EFFECTS
		//ricochets
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/ricochet_wall___w70_h70_n15.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/ricochet_earth___w70_h70_n15.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/ricochet_earth_shotgun___w70_h70_n15.png"));

		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/ricochet_steel.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/ricochet_steel_shotgun.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/ricochet_cement___w70_h70_n15.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/ricochet_cement_shotgun___w70_h70_n15.png"));
		

		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/sofa_hit___w70_h70_n15.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/rooftilebreaking___w70_h70_n15.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/woodbreaking___w70_h70_n15.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/woodbreaking_shotgun___w70_h70_n15.png"));
		
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/glassbreaking_south___w70_h70_n15.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/glassbreaking_north___w70_h70_n15.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/glassbreaking_east___w70_h70_n15.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/glassbreaking_west___w70_h70_n15.png"));
		
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/smokepuff_32.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/smokepuff_64.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/smokepuff_128.png"));
		
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/muzzleflash_pistol.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/muzzleflash_shotgun.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/particle_spark.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/bloodsquirt_directional.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/watersplash___w30_h30_n10.png"));

		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/effects/glassbreakingbig_south___w162_h85_n15.png"));
		
		//online panel
		entries.add(new AssetEntry(gameassetpath + "/dialog_icons/onlinepanel_mission_arrow.png"));
		
		//dashboard gear selector
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/gearselect_base.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/gearselect_knob_slow.png");e.setRequired(true);entries.add(e);
		}
		{
			AssetEntry e = new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-ui/interface/dashboard/gearselect_knob_fast.png");e.setRequired(true);entries.add(e);
		}

		
		//property assets
		for(PropertyMetadata propx:info.properties){
			// Each property's images are appended in info.properties order through the callback;
			// an empty list adds nothing, while a null list would throw a NullPointerException in
			// the for-each.
			MapScreen.getImageManager().addImagesForProperty(info, propx, false, addAssetToList);
		}
		
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-maps/props/powerpole_vertical.png"));
		entries.add(new AssetEntry(gameassetpath + "/gfx_unpacked/unpacked-maps/props/powerpole_horizontal.png"));
		
		//vehicles placed on the map initially, plus the hatchback in development mode
		for(VehicleMetaData metax:info.vehicles){
			// Reset for every vehicle type, so a match found for one type does not carry over to
			// the next.
			boolean startingHas = false;
			// Linear scan of the game state's initial vehicles, stopping at the first one whose
			// type equals this metadata type; total work is the number of vehicle types times the
			// number of initial vehicles.
			for(InitialVehicle initialx:gameState.metadataObjects.initialVehicles){
				if(initialx.getType().equals(metax.type)){
					startingHas=true;
					break;
				}
			}
			
			// Assets are added when the type is among the initial vehicles, or when development
			// mode is on and the type is STANDARD_HATCHBACK. Example: with vehicle types A and
			// STANDARD_HATCHBACK and initial vehicles {A}, A is always added, and the hatchback is
			// added only in development mode.
			if(
					(MapScreen.getEngineConfig().developmentMode && metax.type.equals(VehicleType.STANDARD_HATCHBACK)) ||
					startingHas
				){
				// Warns only when the vehicle is included through the development-mode branch;
				// vehicles already among the initial vehicles are added silently.
				if(!startingHas)Log.warn("Development mode, adding all vehicle assets [" + metax.type +"]");
				MapScreen.getImageManager().addVehicle(metax, addAssetToList, info.mapName);
			}
		}

		
		{
			// Terrain tile image marked required; the terrain map JSON added next is the last
			// entry in the list.
			final AssetEntry e = new AssetEntry(gameassetpath + "/maps/tiles-metadata/terrain-tileimages.jpg");
			e.setRequired(true);
			entries.add(e);
		}
		
		entries.add(new AssetEntry(gameassetpath + "/maps/tiles-metadata/terrain-map.json"));
		
		return entries;
	}
	
	/**
	 * Grabs currently installed host if any
	 */
	public static GameHost getHost() {
		// Returns null until setHost has been called with a non-null host, or after it is called
		// with null.
		return host;
	}
	
	/**
	 * Sets current host
	 * @param ghost
	 */
	public static void setHost(GameHost ghost){
		// The host is stored before styling, so passing null clears it and makes both draw methods
		// return early.
		host = ghost;
		
		if(ghost != null){
			//set default colors
			ghost.getCanvas().setStrokeStyle("#ffffff");
			ghost.getCanvas().setFillStyle("#ffffff");
		}
	}
	
	/**
	 * Draws the outlines of all map areas of the map
	 */
	public void drawMapAreas(){
		// With no host installed nothing is drawn and no frame is begun.
		if(host == null)return;
		
		// A frame is begun and applyPause(true, true) is called before any stroke, every time
		// outlines are drawn.
		host.beginFrame();
		MapScreen.getInstance().applyPause(true, true);

		// Cyan stroke set once and used for every area outline below.
		host.getCanvas().setStrokeStyle("#00ffff");
		// Areas come from the host's map instance, so the host must supply a map instance whenever
		// drawing happens.
		for(final MapArea mapAreax:host.getMapInstance().getOutOfBoundsAreas()){
			ICanvas canvas = host.getCanvas();
			// An area whose shape has no points would throw ArrayIndexOutOfBoundsException at
			// points[0] below.
			Shape.Point[] points = mapAreax.getShape().getPoints();
			//trace the outline from the first point back through the others in reverse order
			canvas.beginPath();
			// Map coordinates become screen coordinates by subtracting the viewport origin: a
			// point at (500, 300) with the viewport at (400, 200) is drawn at (100, 100).
			canvas.moveTo(points[0].getX()-PrivabexEngineCoreLoader.getInstance().getViewportX(),
					points[0].getY()-PrivabexEngineCoreLoader.getInstance().getViewportY());
			// For points p0, p1, p2 the path runs moveTo p0, then lineTo p2, p1, p0, so it ends
			// back at the start before closePath.
			for(int i = points.length - 1; i >= 0; i--){
				canvas.lineTo(points[i].getX()-PrivabexEngineCoreLoader.getInstance().getViewportX(),
						points[i].getY()-PrivabexEngineCoreLoader.getInstance().getViewportY());
			}
			canvas.closePath();
			canvas.stroke();
		}
	}
	
	/**
	 * Draws the waypoints of the given route
	 */
	public void drawRoute(Route route){
		// Returns when either the host or the route is missing, before any frame is begun.
		if(host == null)return;
		if(route == null)return;
		
		host.beginFrame();
		MapScreen.getInstance().applyPause(true, true);

		// Blue stroke set once for all waypoint markers.
		host.getCanvas().setStrokeStyle("#0000ff");
		for(final WayPoint pointx:route.getWaypoints()){
			// Each waypoint becomes a 5 by 5 square whose top-left corner is the waypoint minus
			// the viewport origin; a waypoint at (120, 80) with the viewport at (100, 50) is
			// outlined from (20, 30) to (25, 35).
			host.getCanvas().strokeRect(
					pointx.getX()-PrivabexEngineCoreLoader.getInstance().getViewportX(),
					pointx.getY()-PrivabexEngineCoreLoader.getInstance().getViewportY(),5.0, 5.0);

		}
	}
	
	/**
	 * Drawing surface and map source installed through setHost; getCanvas must return a non-null
	 * canvas when the host is installed, since setHost styles it immediately.
	 */
	public static interface GameHost{
		
		/**
		 * Both draw methods call this before any stroke on the canvas.
		 */
		public void beginFrame();
		public void clearFrame();
		public ICanvas getCanvas();
		/**
		 * drawMapAreas reads the out-of-bounds areas from this instance.
		 */
		public MapInstanceAbstract getMapInstance();
		
		/**
		 * Whether the map assets are loaded
		 */
		public boolean isLoaded();
		
		public List<AssetEntry> getAssets();
		
	}

}
