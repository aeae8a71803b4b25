package privabex.engine.client.platform;

import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.CallbackParam;

public abstract class ImageManager {
    private void addPlayerSprites3(String spriteName, boolean dead, AssetLoader.MapSVGSectionIndex mapSection, String category, String secondarySpriteName, CallbackParam<AssetLoader.AssetDefinition> callback, String modDirectory) {
		AssetLoader.AssetDefinition asset;

        //******************* IDLE ********************
        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2_south.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2_southwest.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2_southeast.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2_north.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2_northwest.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2_northeast.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2_east.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2_west.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1_south.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1_southwest.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1_southeast.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1_north.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1_northwest.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1_northeast.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1_east.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1_west.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1alt_south.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1alt_southwest.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1alt_southeast.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1alt_north.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1alt_northwest.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1alt_northeast.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1alt_east.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle1alt_west.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2alt_southeast.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2alt_south.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2alt_west.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2alt_southwest.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
        asset.asUnused(true);
        callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2alt_north.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2alt_northwest.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2alt_northeast.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_idle2alt_east.png", mapSection, category, !dead, null, null, "idleframes_"+spriteName);
		asset.asUnused(true);
		callback.perform(asset);

		//******************* UNARMED ********************

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2_south.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2_southwest.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2_southeast.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2_north.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2_northwest.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2_northeast.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2_east.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2_west.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		//******************* PISTOL ********************
		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmed_south.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmed_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmed_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmed_north.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmed_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmed_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmed_east.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmed_west.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_point_south.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_point_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_point_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_point_north.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_point_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_point_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_point_east.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_point_west.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_draw_south.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_draw_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_draw_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_draw_north.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_draw_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_draw_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_draw_east.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_draw_west.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		//******************* DEATH ********************

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armed_south.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armed_southwest.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armed_southeast.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armed_north.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armed_northwest.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armed_northeast.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armed_east.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armed_west.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.GUN));
		asset.asUnused(true);
		callback.perform(asset);

        asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armed_south.png", mapSection, category, true, dead ? null : new AssetLoader.WeaponDependency(secondarySpriteName, WeaponType.SHOTGUN));
        asset.asUnused(true);
        callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armed_southwest.png", mapSection, category, true, dead ? null : new AssetLoader.WeaponDependency(secondarySpriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armed_southeast.png", mapSection, category, true, dead ? null : new AssetLoader.WeaponDependency(secondarySpriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armed_north.png", mapSection, category, true, dead ? null : new AssetLoader.WeaponDependency(secondarySpriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armed_northwest.png", mapSection, category, true, dead ? null : new AssetLoader.WeaponDependency(secondarySpriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armed_northeast.png", mapSection, category, true, dead ? null : new AssetLoader.WeaponDependency(secondarySpriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armed_east.png", mapSection, category, true, dead ? null : new AssetLoader.WeaponDependency(secondarySpriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armed_west.png", mapSection, category, true, dead ? null : new AssetLoader.WeaponDependency(secondarySpriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		//******************* SHOTGUN ********************

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2shotgun_south.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2shotgun_southwest.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2shotgun_southeast.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2shotgun_north.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2shotgun_northwest.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2shotgun_northeast.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2shotgun_east.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2shotgun_west.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedshotgun_south.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedshotgun_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedshotgun_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedshotgun_north.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedshotgun_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedshotgun_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedshotgun_east.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedshotgun_west.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointshotgun_south.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointshotgun_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointshotgun_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointshotgun_north.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointshotgun_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointshotgun_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointshotgun_east.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointshotgun_west.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawshotgun_south.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawshotgun_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawshotgun_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawshotgun_north.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawshotgun_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawshotgun_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawshotgun_east.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawshotgun_west.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		//******************* DEATH ********************

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedshotgun_south.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedshotgun_southwest.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedshotgun_southeast.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedshotgun_north.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedshotgun_northwest.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedshotgun_northeast.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedshotgun_east.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedshotgun_west.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedshotgun_south.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedshotgun_southwest.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedshotgun_southeast.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedshotgun_north.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedshotgun_northwest.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedshotgun_northeast.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedshotgun_east.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedshotgun_west.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.SHOTGUN));
		asset.asUnused(true);
		callback.perform(asset);
		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2machinegun_south.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2machinegun_southwest.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2machinegun_southeast.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2machinegun_north.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2machinegun_northwest.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2machinegun_northeast.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2machinegun_east.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_injured2machinegun_west.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedmachinegun_south.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedmachinegun_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedmachinegun_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedmachinegun_north.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedmachinegun_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedmachinegun_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedmachinegun_east.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_standarmedmachinegun_west.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointmachinegun_south.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointmachinegun_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointmachinegun_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointmachinegun_north.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointmachinegun_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointmachinegun_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointmachinegun_east.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_pointmachinegun_west.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawmachinegun_south.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawmachinegun_southwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawmachinegun_southeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawmachinegun_north.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawmachinegun_northwest.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawmachinegun_northeast.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawmachinegun_east.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_drawmachinegun_west.png", mapSection, category, !dead, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedmachinegun_south.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedmachinegun_southwest.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedmachinegun_southeast.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedmachinegun_north.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedmachinegun_northwest.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedmachinegun_northeast.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedmachinegun_east.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die1armedmachinegun_west.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedmachinegun_south.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedmachinegun_southwest.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedmachinegun_southeast.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedmachinegun_north.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedmachinegun_northwest.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedmachinegun_northeast.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedmachinegun_east.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);

		asset = new AssetLoader.AssetDefinition(modDirectory + "/" + this.getSpritesDir()+"/"+spriteName+"/"+spriteName+"_die2armedmachinegun_west.png", mapSection, category, true, new AssetLoader.WeaponDependency(spriteName, WeaponType.MACHINEGUN));
		asset.asUnused(true);
		callback.perform(asset);
	}
}
