package privabex.engine.client.platform;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.resource.AssetLoader.AssetDefinition;
import privabex.engine.client.util.CallbackParam;

/**
 * Builds and hands out image asset definitions for sprites. getSpritesDir() is inserted as a path
 * segment after the leading directory in every path built here.
 */
public abstract class ImageManager {

    /**
     * This flag is static, so every ImageManager instance shares it. In the shown code it only
     * ever goes from false to true. After any instance has registered the in-vehicle sprites,
     * later calls on any instance skip them, even when those calls pass different directories, a
     * different section index or a different asset group.
     */
    private static boolean sharedPlayerVehicleSpritesAdded = false;

    /**
     * Map from atlas definition to atlas name, held per instance. The flag guarding the put is
     * static, so the "invehicle" entry only ever lands in the map of whichever instance runs
     * addPlayerSprites2 first. Keys are compared with AssetDefinition's own equals and hashCode,
     * and a second put with an equal key replaces the stored name. 100 is only the initial
     * capacity; the map grows past it.
     */
    private Map<AssetLoader.AssetDefinition, String> spriteAtlasAssets = new HashMap<>(100);

    /**
     * Builds one AssetDefinition per idle-transition sheet of spriteName and passes each to
     * callback.perform as soon as it is built. On the first call process-wide, it then does the
     * same for the shared in-vehicle sheets. Every call ends by delegating to addPlayerSprites3.
     * The callback therefore runs 40 times on a normal call and 136 times on the first one: 5 idle
     * transitions × 8 directions, plus 12 in-vehicle pose groups × 8 directions. callback is
     * dereferenced unconditionally and must not be null. onLoadCmd is not read here and is only
     * forwarded; assetGroup and topLevelDir_Invehicle matter only inside the one-time in-vehicle
     * block.
     */
    private void addPlayerSprites2(final String spriteName, boolean lazy, AssetLoader.MapSVGSectionIndex sectionIndex,
                                   String topLevelDir, Set<Orientation> augmentOrientations,
                                   String onLoadCmd, CallbackParam<AssetLoader.AssetDefinition> callback, String assetGroup, String spritesDirOfTopLevelDir,
                                   String topLevelDir_Invehicle, boolean forceLazy) {
        // Starts as the caller's set, which may itself be null. It is replaced with null on touch
        // screens below. asUnused only ever sees the caller's set unchanged or null, never a
        // filtered copy.
        Set<Orientation> actualOrientations = augmentOrientations;

        // The constructor's fourth argument is !lazy, so it follows only the caller's flag.
        // asUnused instead receives isLazy, which is also true on touch screens or when forceLazy
        // is set. Example: lazy=false, forceLazy=true gives a constructor argument of true and
        // isLazy=true. With lazy=true on any device, the constructor argument is false and isLazy
        // is true. addPlayerSprites3 at the end also receives the raw lazy, not isLazy, and
        // forceLazy is never forwarded.
        boolean isLazy = (lazy || PrivabexEngineCore.isTouchScreen() || forceLazy);

        // On touch screens the augment orientations are dropped entirely: the value becomes null,
        // not an empty set. This comes on top of isLazy already being forced true above. asUnused
        // therefore receives null here even when the caller passed a non-empty set.
        if (PrivabexEngineCore.isTouchScreen()) {
            actualOrientations = null;
        }

        // Path example: spritesDirOfTopLevelDir "assets", getSpritesDir() "sprites" and spriteName
        // "hero" give "assets/sprites/hero/hero_idle1toidle2_south.png". The sprite name appears
        // twice, as the folder and as the file prefix, so renaming a sprite means renaming both on
        // disk. topLevelDir is passed separately and is not part of this path. All 40 idle
        // definitions end with the same label, "idleframes_" + spriteName, for example
        // "idleframes_hero".
        AssetDefinition assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1toidle2_south.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        // asUnused is applied before the definition reaches the callback. The callback therefore
        // always sees it already carrying isLazy, spriteName and the orientation set.
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        // Each block builds a fresh definition. Reassigning the local variable afterwards does not
        // touch the object already handed to the callback, so the callback may keep references to
        // all of them.
        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1toidle2_west.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1toidle2_southwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1toidle2_southeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1toidle2_north.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1toidle2_northwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1toidle2_northeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1toidle2_east.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        // This is the reverse transition of the block above. It uses the same eight directions in
        // the same order: south, west, southwest, southeast, north, northwest, northeast, east.
        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2toidle1_south.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2toidle1_west.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2toidle1_southwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2toidle1_southeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2toidle1_north.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2toidle1_northwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2toidle1_northeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2toidle1_east.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        // From here the direction order starts at southeast, then runs south, west, southwest,
        // north, northwest, northeast, east. The two blocks above start at south and end at east.
        // The callback receives definitions in exactly the listed order, so folding these blocks
        // into one loop over a single direction list would reorder them.
        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1tostanding_southeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1tostanding_south.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1tostanding_west.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1tostanding_southwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1tostanding_north.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1tostanding_northwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1tostanding_northeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle1tostanding_east.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        // Same eight directions and order as the idle1tostanding group above, only the transition
        // name differs.
        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2tostanding_southeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2tostanding_south.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2tostanding_west.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2tostanding_southwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2tostanding_north.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2tostanding_northwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2tostanding_northeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_idle2tostanding_east.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        // This is the last idle group. After it, 40 idle definitions have reached the callback on
        // every call.
        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_standingtoidle1_southeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_standingtoidle1_south.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_standingtoidle1_west.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_standingtoidle1_southwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_standingtoidle1_north.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_standingtoidle1_northwest.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_standingtoidle1_northeast.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/" + spriteName + "/" +
                "" + spriteName + "_standingtoidle1_east.png",
                sectionIndex,
                topLevelDir,
                !lazy,
                null,
                null,
                "idleframes_" + spriteName);
        assetDefinition.asUnused(isLazy, spriteName, actualOrientations);

        callback.perform(assetDefinition);

        // the in-vehicle sprites are shared by all players, so they are registered only once
        if (!sharedPlayerVehicleSpritesAdded) {
            // The flag is set before any in-vehicle definition is built. If a constructor or the
            // callback throws partway through the block, the remaining in-vehicle sheets are not
            // attempted on later calls.
            sharedPlayerVehicleSpritesAdded = true;

            // The atlas path starts from topLevelDir_Invehicle, but every in-vehicle PNG below
            // starts from spritesDirOfTopLevelDir. The two match only if the caller passes the
            // same value for both. Example: topLevelDir_Invehicle "shared" and getSpritesDir()
            // "sprites" give "shared/sprites/invehicle/sprite_atlas.txt". The fourth argument here
            // is false, while every in-vehicle PNG passes true.
            AssetDefinition atlasDefinition = new AssetDefinition(topLevelDir_Invehicle + "/" + getSpritesDir() + "/invehicle/" + "sprite_atlas.txt",
                    sectionIndex,
                    topLevelDir,
                    false,
                    null);
            atlasDefinition.setAssetGroup(assetGroup);
            // The atlas is recorded here only, under the name "invehicle". It is never passed to
            // callback, so whatever consumes callback output does not see it.
            spriteAtlasAssets.put(atlasDefinition, "invehicle");

            // The in-vehicle sheets are shared, so their paths use the fixed "invehicle" folder
            // and file prefix instead of spriteName. The fourth constructor argument is fixed at
            // true regardless of lazy, forceLazy or touch screen. asUnused is not applied to any
            // of them, so the orientation set plays no part here. Example: "assets" and "sprites"
            // give "assets/sprites/invehicle/invehicle_standarmedpointing-invehicle_south.png".
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointing-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            // The group comes from the caller's assetGroup. The idle sheets above carry no such
            // call; their only label is the one built from spriteName.
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointing-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointing-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointing-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointing-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointing-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointing-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointing-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            // Each pose group has eight sheets, one per direction. Both standarmedpointing and
            // shoot run south, southwest, southeast, north, northwest, northeast, east, west.
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shoot-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shoot-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shoot-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shoot-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shoot-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shoot-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shoot-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shoot-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            // The drawandpoint and holster groups use a different order from the two pose groups
            // above: southeast first, then south, west, southwest, north, northwest, northeast,
            // east.
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpoint-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpoint-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpoint-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpoint-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpoint-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpoint-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpoint-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpoint-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holster-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holster-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holster-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holster-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holster-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holster-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holster-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holster-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);


            // Shotgun variants use the same four poses and the same per-pose direction order as
            // the groups above, with "shotgun" appended to the pose name. Example:
            // "invehicle_shootshotgun-invehicle_south.png".
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingshotgun-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingshotgun-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingshotgun-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingshotgun-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingshotgun-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingshotgun-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingshotgun-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingshotgun-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootshotgun-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootshotgun-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootshotgun-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootshotgun-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootshotgun-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootshotgun-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootshotgun-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootshotgun-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointshotgun-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointshotgun-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointshotgun-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointshotgun-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointshotgun-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointshotgun-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointshotgun-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointshotgun-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstershotgun-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstershotgun-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstershotgun-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstershotgun-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstershotgun-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstershotgun-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstershotgun-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstershotgun-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);


            // Machinegun variants follow the same four poses and direction orders, with
            // "machinegun" appended. The first three poses are built inline and passed straight to
            // the callback, without going through the assetDefinition local.
            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingmachinegun-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingmachinegun-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingmachinegun-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingmachinegun-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingmachinegun-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingmachinegun-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingmachinegun-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_standarmedpointingmachinegun-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootmachinegun-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootmachinegun-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootmachinegun-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootmachinegun-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootmachinegun-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootmachinegun-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootmachinegun-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_shootmachinegun-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointmachinegun-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointmachinegun-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointmachinegun-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointmachinegun-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointmachinegun-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointmachinegun-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointmachinegun-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            callback.perform(new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_drawandpointmachinegun-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null));

            // After these eight holster sheets, the in-vehicle block has passed 96 sheets to the
            // callback: 12 pose groups × 8 directions.
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstermachinegun-invehicle_southeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstermachinegun-invehicle_south.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstermachinegun-invehicle_west.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstermachinegun-invehicle_southwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstermachinegun-invehicle_north.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstermachinegun-invehicle_northwest.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstermachinegun-invehicle_northeast.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
            assetDefinition = new AssetDefinition(spritesDirOfTopLevelDir + "/" + getSpritesDir() + "/invehicle/" + "invehicle_holstermachinegun-invehicle_east.png",
                    sectionIndex,
                    topLevelDir,
                    true,
                    null);
            assetDefinition.setAssetGroup(assetGroup);

            callback.perform(assetDefinition);
        }

        // This runs on every call, whether or not the in-vehicle block ran this time. It gets the
        // raw lazy and spritesDirOfTopLevelDir, but not assetGroup, topLevelDir_Invehicle,
        // forceLazy or the orientation set.
        addPlayerSprites3(spriteName, lazy, sectionIndex, topLevelDir, onLoadCmd, callback, spritesDirOfTopLevelDir);
    }
}
