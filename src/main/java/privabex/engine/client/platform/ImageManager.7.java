package privabex.engine.client.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.player.Distributor;
import privabex.engine.client.resource.AssetLoader.AssetDefinition;
import privabex.engine.client.resource.AssetLoader.MapSVGSectionIndex;
import privabex.engine.client.resource.AssetLoader.WeaponDependency;
import privabex.engine.client.util.CallbackParam;

/**
 * Builds the asset definitions for sprite sets. Subclasses supply the images path and sprites
 * directory that start every path built here.
 */
public abstract class ImageManager {
	/**
	 * Holds one atlas definition per addPlayerSprites call that passes the first check, mapped to
	 * its sprite name. Pose images go only to the callback and are never stored here. The 100 is
	 * only the map's starting capacity.
	 */
	private Map<AssetDefinition, String> spriteAtlasAssets = new HashMap<>(100);

	// Registers the sprite assets for a player-style sprite set.
	public void addPlayerSprites(String spriteName,
								 boolean global,
								 MapSVGSectionIndex mapSVGSectionIndex,
								 Set<Orientation> orientations,
								 String fileExtension,
								 CallbackParam<AssetDefinition> cb) {
		// Every pose image goes to cb synchronously in the order listed below, and nothing is
		// returned. When images are collapsed and player sprites are disabled, the call does
		// nothing: no atlas entry, no callback and no forwarding to addPlayerSprites2. Past this
		// check, a null spriteName throws on the next line. A null cb throws only at the first
		// pose, after the atlas entry has already been stored.
		if (PrivabexEngineCore.isCollapseImages() && !PrivabexEngineCoreLoader.getInstance().arePlayerSpritesEnabled()) {
			return;
		}

		// Only the exact distributor name gets a group, and every other sprite passes null to
		// setAssetGroup. Because the distributor returns before the death poses, assetGroup is
		// always null from the die2 section onward.
		final String assetGroup = spriteName.equals(Distributor.SPRITE_NAME) ? "assetgroup_distributor" : null;
		// This is a case-sensitive prefix test: "pedestrian2" matches, "Pedestrian2" does not. The
		// "player", "enemy" and "policeofficer" tests below work the same way.
		final boolean isPedestrian = spriteName.startsWith("pedestrian");

		// Example with images path "img", sprites dir "sprites" and sprite "player1":
		// "img/sprites/player1/sprite_atlas.txt". Every pose image sits in the same folder as
		// "<sprite>_<pose>_<direction>.png", for example
		// "img/sprites/player1/player1_run_south.png". The fourth argument is !global here and on
		// most poses, while the injured and die poses pass true whatever global is.
		AssetDefinition rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + "sprite_atlas.txt", mapSVGSectionIndex, null, !global, null);
		rs.setAssetGroup(assetGroup);
		// The atlas is recorded before any callback runs and is never passed to cb.
		spriteAtlasAssets.put(rs, spriteName);

		//////////
		// run //
		////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_run_south" + ".png", mapSVGSectionIndex, null, !global, null);
		// Run poses are split by direction. The four straight directions are not swappable when
		// global, or for a pedestrian on a non-touch screen. Example: global false, pedestrian,
		// touch screen gives false; global true gives true on any device.
		rs.asNotSwappable(global || (isPedestrian && !PrivabexEngineCore.isTouchScreen()));
		rs.setAssetGroup(assetGroup);
		// Flags and group are set before each cb.perform, so the callback always receives a fully
		// configured definition.
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_run_southwest" + ".png", mapSVGSectionIndex, null, !global, null);
		// The diagonal run poses ignore global. They are not swappable only on a non-touch screen,
		// and only for pedestrian or "player" sprites. So a global enemy sprite has its straight
		// run poses pinned and its diagonal ones left swappable.
		rs.asNotSwappable(!PrivabexEngineCore.isTouchScreen() && (isPedestrian || spriteName.startsWith("player")));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_run_southeast" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(!PrivabexEngineCore.isTouchScreen() && (isPedestrian || spriteName.startsWith("player")));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_run_north" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(global || (isPedestrian && !PrivabexEngineCore.isTouchScreen()));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_run_northwest" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(!PrivabexEngineCore.isTouchScreen() && (isPedestrian || spriteName.startsWith("player")));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_run_northeast" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(!PrivabexEngineCore.isTouchScreen() && (isPedestrian || spriteName.startsWith("player")));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_run_east" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(global || (isPedestrian && !PrivabexEngineCore.isTouchScreen()));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_run_west" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(global || (isPedestrian && !PrivabexEngineCore.isTouchScreen()));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);

		/////////////
		// stand //
		///////////
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_stand_southeast" + ".png", mapSVGSectionIndex, null, !global, null);
		// Stand poses split the other way round from run. The diagonals depend on a "player" name
		// and a non-touch screen. The four straight directions depend only on global, whatever the
		// device or sprite kind. Pedestrians get no special case for standing.
		rs.asNotSwappable(!PrivabexEngineCore.isTouchScreen() && spriteName.startsWith("player"));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_stand_south" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(global);
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_stand_west" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(global);
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_stand_southwest" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(!PrivabexEngineCore.isTouchScreen() && spriteName.startsWith("player"));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_stand_north" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(global);
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_stand_northwest" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(!PrivabexEngineCore.isTouchScreen() && spriteName.startsWith("player"));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_stand_northeast" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(!PrivabexEngineCore.isTouchScreen() && spriteName.startsWith("player"));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_stand_east" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(global);
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);

		//////////////////////
		// walk            //
		////////////////////
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_walk_southeast" + ".png", mapSVGSectionIndex, null, !global, null);
		// Walk poses are always registered but flagged unused for any sprite that is not a
		// pedestrian, enemy or policeofficer. A "player" sprite, for example, gets all eight
		// marked unused. Global affects neither flag in this group.
		rs.asUnused(!isPedestrian && !spriteName.startsWith("enemy") && !spriteName.startsWith("policeofficer"));
		// Walk frames are pinned only for pedestrians on non-touch screens, with the same rule in
		// all eight directions.
		rs.asNotSwappable(isPedestrian && !PrivabexEngineCore.isTouchScreen());
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_walk_south" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asUnused(!isPedestrian && !spriteName.startsWith("enemy") && !spriteName.startsWith("policeofficer"));
		rs.asNotSwappable(isPedestrian && !PrivabexEngineCore.isTouchScreen());
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_walk_west" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asUnused(!isPedestrian && !spriteName.startsWith("enemy") && !spriteName.startsWith("policeofficer"));
		rs.asNotSwappable(isPedestrian && !PrivabexEngineCore.isTouchScreen());
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_walk_southwest" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asUnused(!isPedestrian && !spriteName.startsWith("enemy") && !spriteName.startsWith("policeofficer"));
		rs.asNotSwappable(isPedestrian && !PrivabexEngineCore.isTouchScreen());
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_walk_north" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asUnused(!isPedestrian && !spriteName.startsWith("enemy") && !spriteName.startsWith("policeofficer"));
		rs.asNotSwappable(isPedestrian && !PrivabexEngineCore.isTouchScreen());
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_walk_northwest" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asUnused(!isPedestrian && !spriteName.startsWith("enemy") && !spriteName.startsWith("policeofficer"));
		rs.asNotSwappable(isPedestrian && !PrivabexEngineCore.isTouchScreen());
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_walk_northeast" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asUnused(!isPedestrian && !spriteName.startsWith("enemy") && !spriteName.startsWith("policeofficer"));
		rs.asNotSwappable(isPedestrian && !PrivabexEngineCore.isTouchScreen());
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_walk_east" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asUnused(!isPedestrian && !spriteName.startsWith("enemy") && !spriteName.startsWith("policeofficer"));
		rs.asNotSwappable(isPedestrian && !PrivabexEngineCore.isTouchScreen());
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);

		//////////////////////
		// transact       //
		////////////////////
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_transact_southeast" + ".png", mapSVGSectionIndex, null, !global, null);
		// Transact poses are pinned for every pedestrian, on touch screens too. This is the only
		// group whose swappable flag ignores the device entirely.
		rs.asNotSwappable(isPedestrian);
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_transact_south" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(isPedestrian);
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_transact_west" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(isPedestrian);
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_transact_southwest" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(isPedestrian);
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_transact_north" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(isPedestrian);
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_transact_northwest" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(isPedestrian);
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_transact_northeast" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(isPedestrian);
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_transact_east" + ".png", mapSVGSectionIndex, null, !global, null);
		rs.asNotSwappable(isPedestrian);
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);

		// The distributor stops after the run, stand, walk and transact groups, which is 32 pose
		// images plus the atlas. It gets no death, weapon or mug images and is never forwarded to
		// addPlayerSprites2. Anything that every sprite set must receive has to be registered
		// above this return.
		if (spriteName.equals(Distributor.SPRITE_NAME)) {
			return;
		}

		////////////
		// die2  //
		//////////
		// s
		cb.perform(new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die2_south" + ".png", mapSVGSectionIndex, null, true, null));
		// sw
		cb.perform(new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die2_southwest" + ".png", mapSVGSectionIndex, null, true, null));
		// se
		cb.perform(new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die2_southeast" + ".png", mapSVGSectionIndex, null, true, null));
		// n
		cb.perform(new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die2_north" + ".png", mapSVGSectionIndex, null, true, null));
		// nw
		cb.perform(new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die2_northwest" + ".png", mapSVGSectionIndex, null, true, null));
		// ne
		cb.perform(new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die2_northeast" + ".png", mapSVGSectionIndex, null, true, null));
		// e
		cb.perform(new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die2_east" + ".png", mapSVGSectionIndex, null, true, null));
		// w
		cb.perform(new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die2_west" + ".png", mapSVGSectionIndex, null, true, null));

		// Pedestrians get no further poses
		if (isPedestrian) {
			// A pedestrian reaching this point has received 40 pose images: the 32 shared ones and
			// the 8 die2 poses. Unlike the earlier groups, the die2 poses carry no asset group and
			// pass true as the fourth argument. Returning here also skips the mug and the call to
			// addPlayerSprites2.
			return;
		}

		//////////////////
		// mug
		////////////////
		if (spriteName.startsWith("enemy")) {
			// Only "enemy" sprites get a mug. It sits outside the sprites directory in its own
			// folder and is named after the sprite alone: sprite "enemy2" with images path "img"
			// gives "img/sprites_mugs/enemy2.png". It has no direction suffix and no asset group.
			cb.perform(new AssetDefinition(getImagesPath() + "/sprites_mugs/" + spriteName + ".png", mapSVGSectionIndex, null, !global, null));
		}

		// Marks "policeofficer" sprites. Below, it flags the injured1 poses and every machine gun
		// pose as unused, and it is passed on to addPlayerSprites2.
		final boolean isMob = spriteName.startsWith("policeofficer");

		//////////////////////////
		// standarmedpointing  //
		////////////////////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointing_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		// From here each armed pose carries a WeaponDependency naming this sprite and the pose's
		// weapon type: GUN for the plain poses, SHOTGUN and MACHINEGUN for the suffixed ones. None
		// of the weapon poses set a swappable flag.
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointing_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointing_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointing_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointing_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointing_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointing_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointing_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);

		//////////////
		// holster //
		////////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holster_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holster_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holster_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holster_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holster_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holster_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holster_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holster_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);

		////////////
		// shoot //
		//////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shoot_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shoot_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shoot_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shoot_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shoot_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shoot_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shoot_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shoot_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);

		///////////////
		// runarmed //
		/////////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmed_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmed_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmed_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmed_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmed_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmed_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmed_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmed_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);

		///////////////
		// injured3 //
		/////////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3_south" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.GUN));
		// Injured3 poses pass true as the fourth argument whatever global is, yet still depend on
		// the gun like the armed poses. Injured1 below has no weapon dependency at all.
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3_southwest" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3_southeast" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3_north" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3_northwest" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3_northeast" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3_east" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3_west" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);

		///////////////
		// injured1 //
		/////////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured1_south" + ".png", mapSVGSectionIndex, null, true, null);
		// Injured1 is the only group without a weapon dependency that is flagged unused for
		// policeofficer sprites. The die1 poses after it are never flagged.
		rs.asUnused(isMob);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured1_southwest" + ".png", mapSVGSectionIndex, null, true, null);
		rs.asUnused(isMob);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured1_southeast" + ".png", mapSVGSectionIndex, null, true, null);
		rs.asUnused(isMob);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured1_north" + ".png", mapSVGSectionIndex, null, true, null);
		rs.asUnused(isMob);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured1_northwest" + ".png", mapSVGSectionIndex, null, true, null);
		rs.asUnused(isMob);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured1_northeast" + ".png", mapSVGSectionIndex, null, true, null);
		rs.asUnused(isMob);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured1_east" + ".png", mapSVGSectionIndex, null, true, null);
		rs.asUnused(isMob);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured1_west" + ".png", mapSVGSectionIndex, null, true, null);
		rs.asUnused(isMob);
		cb.perform(rs);

		////////////
		// die1  //
		//////////
		// s
		cb.perform(new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die1_south" + ".png", mapSVGSectionIndex, null, true, null));
		// sw
		cb.perform(new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die1_southwest" + ".png", mapSVGSectionIndex, null, true, null));
		// se
		cb.perform(new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die1_southeast" + ".png", mapSVGSectionIndex, null, true, null));
		// n
		cb.perform(new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die1_north" + ".png", mapSVGSectionIndex, null, true, null));
		// nw
		cb.perform(new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die1_northwest" + ".png", mapSVGSectionIndex, null, true, null));
		// ne
		cb.perform(new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die1_northeast" + ".png", mapSVGSectionIndex, null, true, null));
		// e
		cb.perform(new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die1_east" + ".png", mapSVGSectionIndex, null, true, null));
		// w
		cb.perform(new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_die1_west" + ".png", mapSVGSectionIndex, null, true, null));

		////////////////////////
		// DrawAndPoint    //
		//////////////////
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpoint_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		// Draw-and-point groups list their directions in a different order from the other groups,
		// starting with southeast. Callbacks arrive in this listed order.
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpoint_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpoint_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpoint_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpoint_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpoint_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpoint_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpoint_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.GUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);

		////////////////////////////////////
		// standarmedpointingshotgun_xx  //
		//////////////////////////////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingshotgun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		// The shotgun poses repeat the six gun-dependent groups (pointing, holster, shoot, run
		// armed, injured3, draw and point) with a SHOTGUN dependency. Injured1 and die1 have no
		// shotgun counterpart.
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingshotgun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingshotgun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingshotgun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingshotgun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingshotgun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingshotgun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingshotgun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);

		/////////////////////////////
		// holstershotgun_xx     //
		///////////////////////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstershotgun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstershotgun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstershotgun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstershotgun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstershotgun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstershotgun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstershotgun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstershotgun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);

		//////////////////////
		// shootshotgun_xx //
		////////////////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootshotgun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootshotgun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootshotgun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootshotgun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootshotgun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootshotgun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootshotgun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootshotgun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);

		////////////////////////
		// runarmedshotgun   //
		//////////////////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedshotgun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedshotgun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedshotgun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedshotgun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedshotgun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedshotgun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedshotgun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedshotgun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);

		////////////////////////
		// injured3shotgun   //
		//////////////////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3shotgun_south" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		// As with the gun version, the fourth argument is true regardless of global, here with a
		// SHOTGUN dependency.
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3shotgun_southwest" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3shotgun_southeast" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3shotgun_north" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3shotgun_northwest" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3shotgun_northeast" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3shotgun_east" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3shotgun_west" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);

		///////////////////////////////
		// drawandpointshotgun_xx   //
		/////////////////////////////
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointshotgun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointshotgun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointshotgun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointshotgun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointshotgun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointshotgun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointshotgun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointshotgun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.SHOTGUN));
		rs.setAssetGroup(assetGroup);
		cb.perform(rs);

		////////////////////////
		// pointingmachinegun //
		//////////////////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingmachinegun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		// Machine gun poses are still registered for policeofficer sprites, only flagged unused.
		// Unlike the gun and shotgun poses, none of them call setAssetGroup.
		rs.asUnused(isMob);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingmachinegun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingmachinegun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingmachinegun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingmachinegun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingmachinegun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingmachinegun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_standarmedpointingmachinegun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);

		////////////////////////
		// holstermachinegun //
		//////////////////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstermachinegun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstermachinegun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstermachinegun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstermachinegun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstermachinegun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstermachinegun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstermachinegun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_holstermachinegun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);

		/////////////////////
		// shootmachinegun //
		///////////////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootmachinegun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootmachinegun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootmachinegun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootmachinegun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootmachinegun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootmachinegun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootmachinegun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_shootmachinegun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);

		////////////////////////
		// runarmedmachinegun //
		//////////////////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedmachinegun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedmachinegun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedmachinegun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedmachinegun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedmachinegun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedmachinegun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedmachinegun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_runarmedmachinegun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);

		//////////////////////////
		// injured3machinegun //
		////////////////////////
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3machinegun_south" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		// As with the other injured3 groups, the fourth argument is true regardless of global.
		rs.asUnused(isMob);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3machinegun_southwest" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3machinegun_southeast" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3machinegun_north" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3machinegun_northwest" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3machinegun_northeast" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3machinegun_east" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_injured3machinegun_west" + ".png", mapSVGSectionIndex, null, true, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);

		/////////////////////////////////
		// drawandpointmachinegun_xx  //
		///////////////////////////////
		// se
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointmachinegun_southeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// s
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointmachinegun_south" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// w
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointmachinegun_west" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// sw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointmachinegun_southwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// n
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointmachinegun_north" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// nw
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointmachinegun_northwest" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// ne
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointmachinegun_northeast" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);
		// e
		rs = new AssetDefinition(getImagesPath() + "/" + getSpritesDir() + "/" + spriteName + "/" + spriteName + "_drawandpointmachinegun_east" + ".png", mapSVGSectionIndex, null, !global, new WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		rs.asUnused(isMob);
		cb.perform(rs);

		// Only sprites that are neither the distributor nor pedestrians reach this call. By now
		// this method has sent them 200 pose images, or 201 for an enemy with its mug.
		// orientations and fileExtension are used only here, since every path built above ends in
		// ".png". assetGroup is always null at this point, and the images path is passed twice.
		this.addPlayerSprites2(spriteName, global, mapSVGSectionIndex, null, orientations, fileExtension, cb, assetGroup, getImagesPath(), getImagesPath(), isMob);
	}

}
