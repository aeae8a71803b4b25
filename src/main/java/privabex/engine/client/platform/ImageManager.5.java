package privabex.engine.client.platform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.CharacterSpawn;
import privabex.engine.client.player.enemy.Enemy01;
import privabex.engine.client.player.enemy.Enemy02;
import privabex.engine.client.player.enemy.Enemy03;
import privabex.engine.client.player.enemy.Enemy04;
import privabex.engine.client.player.enemy.Enemy05;

public abstract class ImageManager {
    public static class SpriteSheetAtlasFrame implements Serializable {
        /**
         * The fixed serialVersionUID keeps previously serialized atlases readable as long as field
         * changes stay compatible.
         */
        private static final long serialVersionUID = 1L;
        public short x, y, widthOriginal, heightOriginal;
        public short offsetX, offsetY;
        public short widthPacked, heightPacked;
        /**
         * Zero-based within one orientation; buildSpriteAtlasOrderFramesAndValidateAtlas sorts on
         * it and checks the last one.
         */
        public short framenumber; // to order frames correctly
    }
    public static class SpriteSheetAtlas implements Serializable {
        private static final long serialVersionUID = 1L;
        public Map<Orientation, List<SpriteSheetAtlasFrame>> frames;
        public SpriteSheetAtlas(Map<Orientation, List<SpriteSheetAtlasFrame>> frames) {
            super();
            // The map is stored as given, not copied; validation later sorts its lists in place.
            this.frames = frames;
        }
    }
    /**
     * One image's place on a packed sheet. A key can have several of these, each naming its sheet
     * in imageSheetPath.
     */
    public static class ImageAtlasPosition {
        public short x, y, widthOriginal, heightOriginal;
        public String imageSheetPath;
        public short offsetX, offsetY;
        public short widthPacked, heightPacked;
    }
    
    /**
     * Each key maps to every atlas position recorded for it. The first entry is the default choice
     * in getImageAtlasPosition.
     */
    private Map<String, List<ImageAtlasPosition>> imageAtlasPositions = new HashMap<>();
    /**
     * When set, getImageAtlasPosition picks a position whose sheet path contains "maps_packed"
     * over the first entry.
     */
    private boolean imageAtlasPreferMapBackgroundSheets;
    private short buildSpriteAtlasGetFrameNumber(String key) {
        // Returns -1 when there is no dot, the dot is the first character, or the key ends with a
        // dot.
        if (key.indexOf(".") <= 0 || key.endsWith(".")) {
            return -1;
        }
        // Everything after the first dot must parse as a short: "walk.3" gives 3, while "a.b.3"
        // and "walk.40000" fail to parse and give -1. A leading sign is accepted, so "walk.-2"
        // gives -2.
        String frameNumber = key.substring(key.indexOf(".") + 1);
        try {
            return Short.parseShort(frameNumber);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    private void buildSpriteAtlasOrderFramesAndValidateAtlas(SpriteSheetAtlas atlas, String path) {
        for (Map.Entry<Orientation, List<SpriteSheetAtlasFrame>> entry: atlas.frames.entrySet()) {
            List<SpriteSheetAtlasFrame> orientationFrames = entry.getValue();
            // Sorts each orientation's list in place, so anyone holding the same lists sees the
            // new order.
            Collections.sort(orientationFrames, new Comparator<SpriteSheetAtlasFrame>() {
                @Override
                public int compare(SpriteSheetAtlasFrame insideFrame, SpriteSheetAtlasFrame outsideFrame) {
                    // Both operands are shorts promoted to int, so the difference stays within
                    // plus or minus 65535 and cannot overflow. The sort is ascending by frame
                    // number.
                    return insideFrame.framenumber - outsideFrame.framenumber;
                }
            });
            // After sorting, the last frame's number must equal the frame count minus one, so five
            // frames must end at number 4. An empty orientation list makes get(-1) throw
            // IndexOutOfBoundsException before this message is built.
            if (orientationFrames.get(orientationFrames.size()-1).framenumber != orientationFrames.size() - 1) {
                throw new RuntimeException("Error validating sprite atlas '" + path + "', number of frames for orientation " + entry.getKey()
                + " (" + orientationFrames.size() + ") does not match framenumber of the last frame (" + (int)orientationFrames.get(orientationFrames.size() - 1).framenumber
                        + ", zero-base)");
            }
        }
    }
    // Maps a gfx/ path to its counterpart under gfx/_gfx_placeholders/.
    public static String createPlaceholderPath(String filePath) {
        // Without this guard, the "gfx/" inside an existing placeholder path would be rewritten
        // again, giving gfx/_gfx_placeholders/_gfx_placeholders/.
        if (filePath.contains("_gfx_placeholders")) {
            // Already a placeholder path.
            return filePath;
        }
        // String.replace swaps every occurrence, not just the first: "gfx/maps/a.png" becomes
        // "gfx/_gfx_placeholders/maps/a.png".
        return filePath.replace("gfx/", "gfx/_gfx_placeholders/");
    }
    public static String createPlaceholderPathReverted(String filePath) {
        // Inverse of createPlaceholderPath; a path without the placeholder segment is returned
        // unchanged.
        return filePath.replace("gfx/_gfx_placeholders/", "gfx/");
    }
    // Splits the document on '\n'; lines are trimmed unless keepIntegrity is set.
    private static List<String> getAtlasFileLines(String document, boolean keepIntegrity) {
        List<String> lineParts = new ArrayList<String>();
        int slice = 0;
        for (int i = 0; i < document.length(); i++) {
            if (document.charAt(i) == '\n') {
                String substring = document.substring(slice, i);
                if (!keepIntegrity) {
                    // Trimming also drops a trailing '\r' from CRLF input; with keepIntegrity the
                    // '\r' stays on each line.
                    substring = substring.trim();
                }
                lineParts.add(substring);
                slice = i + 1;
            } 
        }
        // The text after the last newline is always added, so an empty document yields one empty
        // line and "a\nb\n" yields "a", "b" and "".
        String substring = document.substring(slice, document.length());
        if (!keepIntegrity) {
            substring = substring.trim();
        }
        lineParts.add(substring);
        return lineParts;
    }
    /**
     * Returns null for an unknown key. A key mapped to an empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    private ImageAtlasPosition getImageAtlasPosition(String horde) {
        List<ImageAtlasPosition> positions = this.imageAtlasPositions.get(horde);
        if (positions == null) {
            return null;
        } else if (!this.imageAtlasPreferMapBackgroundSheets || positions.size() == 1) {
            return positions.get(0);
        } else {
            // Prefer a position on a packed map background sheet.
            for (ImageAtlasPosition pos: positions) {
                if (pos.imageSheetPath.contains("maps_packed")) {
                    return pos;
                }
            }
            // No position lies on a "maps_packed" sheet, so fall back to the first one.
            return positions.get(0);
        }
    }
    public static boolean isPlaceholder(String path) {
        // These are plain substring tests, so a match anywhere in the path counts, including
        // inside directory names.
        if (path.contains("residential_highrise") 
                || path.contains("residential_rowhouse") 
                || path.contains("commercial_single_1")
                || path.contains("commercial_double_1")
                || path.contains("maps/railyard/")
                || path.contains("maps/fences/")
                ) {
            return true;
        } 
        return false;
    }
    @Deprecated
    public static void oldMapGetInitialAIsAndMapRestrictions(List<AI> npcEnemyTargetsNoGroupsFull, List<MapRestriction> mapRestrictions, MapInstanceAbstract mapInstance) {
            String type = Enemy01.SPRITENAME_BASE;
            Position position = new Position(800, 885);
            Enemy dto = new Enemy(0L, type, position, new Position(800, 885), WeaponType.GUN, 40, Orientation.WEST, Orientation.WEST, null,
                    0, GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0);
            // Kept in its own variable, unlike the reused ai, because the first map restriction
            // below refers to its DTO.
            privabex.engine.client.player.Enemy aiFirst = new Enemy01(dto, null, mapInstance) {
            };
            // Math.random() is in [0, 1), so the cast yields a health from 25 to 34 inclusive.
            aiFirst.getDTO().setHealth((int)((Math.random() * 10) + 25));
            npcEnemyTargetsNoGroupsFull.add(aiFirst);

            AI ai;
            type = "enemy02d";
            position = (new Position(542, 1536));
            dto = new Enemy(0L, type, position, new Position(542, 1536), 
                    WeaponType.GUN, 50, Orientation.SOUTH, Orientation.SOUTH, null, GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy02(dto, null, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);

            CharacterSpawn spawn1 = new CharacterSpawn();
            type = "enemy02d";
            position = (new Position(1020, 1823));
            // Enemies in one spawn group receive the same CharacterSpawn object and its id as a
            // string. Entries with a null spawn and a null id belong to no group.
            dto = new Enemy(0L, type, position, new Position(1020, 1823), 
                    WeaponType.GUN, 30, Orientation.SOUTH, Orientation.SOUTH, "" + spawn1.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            // Held separately, together with aiSpawn1Second, because the second map restriction
            // below refers to both DTOs.
            privabex.engine.client.player.Enemy aiSpawn1First = new Enemy02(dto, spawn1, mapInstance) {};
            npcEnemyTargetsNoGroupsFull.add(aiSpawn1First);

            type = Enemy05.SPRITENAME_BASE;
            position = (new Position(1125, 1860));
            dto = new Enemy(0L, type, position, new Position(1125, 1860), 
                    WeaponType.SHOTGUN, 65, Orientation.SOUTHWEST, Orientation.SOUTHWEST, "" + spawn1.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            privabex.engine.client.player.Enemy aiSpawn1Second = new Enemy05(dto, spawn1, mapInstance) {};
            npcEnemyTargetsNoGroupsFull.add(aiSpawn1Second);
            
            type = "enemy04d";
            position = (new Position(721, 2715));
            dto = new Enemy(0L, type, position, new Position(721, 2715), 
                    WeaponType.GUN, 80, Orientation.WEST, Orientation.WEST, null, GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy04(dto, null, mapInstance) {};
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            CharacterSpawn spawn2 = new CharacterSpawn();
            type = "enemy03a";
            position = (new Position(1501, 1054));
            dto = new Enemy(0L, type, position, new Position(1501, 1054), 
                    WeaponType.GUN, 95, Orientation.EAST, Orientation.EAST, "" + spawn2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy03(dto, spawn2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = Enemy01.SPRITENAME_BASE;
            position = (new Position(1525, 1115));
            dto = new Enemy(0L, type, position, new Position(1525, 1115), 
                    WeaponType.GUN, 90, Orientation.NORTH, Orientation.NORTH, "" + spawn2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy01(dto, spawn2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy03a";
            position = (new Position(1599, 1007));
            dto = new Enemy(0L, type, position, new Position(1599, 1007), 
                    WeaponType.GUN, 85, Orientation.SOUTH, Orientation.SOUTH, "" + spawn2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy03(dto, spawn2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            CharacterSpawn spawnAirshipWar = new CharacterSpawn();
            type = "enemy05b";
            position = (new Position(2196, 903));
            dto = new Enemy(0L, type, position, new Position(2196, 903), 
                    WeaponType.SHOTGUN, 45, Orientation.SOUTH, Orientation.SOUTH, "" + spawnAirshipWar.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy05(dto, spawnAirshipWar, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy02d";
            position = (new Position(2299, 920));
            dto = new Enemy(0L, type, position, new Position(2299, 920), 
                    WeaponType.GUN, 95, Orientation.SOUTHWEST, Orientation.SOUTHWEST, "" + spawnAirshipWar.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy02(dto, spawnAirshipWar, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            CharacterSpawn spawnPiano = new CharacterSpawn();
            type = "enemy05b";
            position = (new Position(3361, 979));
            dto = new Enemy(0L, type, position, new Position(3361, 979), 
                    WeaponType.SHOTGUN, 95, Orientation.WEST, Orientation.WEST, "" + spawnPiano.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy05(dto, spawnPiano, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy04d";
            position = (new Position(3325, 935));
            dto = new Enemy(0L, type, position, new Position(3325, 935), 
                    WeaponType.GUN, 95, Orientation.SOUTH, Orientation.SOUTH, "" + spawnPiano.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy04(dto, spawnPiano, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            CharacterSpawn spawn6 = new CharacterSpawn();
            type = Enemy01.SPRITENAME_BASE;
            position = (new Position(2215, 1806));
            dto = new Enemy(0L, type, position, new Position(2215, 1806), 
                    WeaponType.GUN, 85, Orientation.SOUTH, Orientation.SOUTH, "" + spawn6.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy01(dto, spawn6, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy02d";
            position = (new Position(2506, 1807));
            dto = new Enemy(0L, type, position, new Position(2506, 1807), 
                    WeaponType.GUN, 85, Orientation.SOUTH, Orientation.SOUTH, "" + spawn6.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy02(dto, spawn6, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy04d";
            position = (new Position(2341, 2050));
            dto = new Enemy(0L, type, position, new Position(2341, 2050), 
                    WeaponType.GUN, 85, Orientation.NORTHWEST, Orientation.NORTHWEST, "" + spawn6.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy04(dto, spawn6, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy03a";
            position = (new Position(2393, 1904));
            dto = new Enemy(0L, type, position, new Position(2393, 1904), 
                    WeaponType.MACHINEGUN, 75, Orientation.SOUTH, Orientation.SOUTH, "" + spawn6.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy03(dto, spawn6, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = Enemy05.SPRITENAME_BASE;
            position = (new Position(3380, 1829));
            dto = new Enemy(0L, type, position, new Position(3380, 1829), 
                    WeaponType.SHOTGUN, 75, Orientation.SOUTH, Orientation.SOUTH, null, GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy05(dto, null, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            CharacterSpawn spawnHydroplant1 = new CharacterSpawn();
            type = "enemy05b";
            position = (new Position(4029, 2191));
            dto = new Enemy(0L, type, position, new Position(4029, 2191), 
                    WeaponType.SHOTGUN, 75, Orientation.WEST, Orientation.WEST, "" + spawnHydroplant1.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy05(dto, spawnHydroplant1, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy05b";
            position = (new Position(4001, 2266));
            dto = new Enemy(0L, type, position, new Position(4001, 2266), 
                    WeaponType.SHOTGUN, 50, Orientation.NORTHWEST, Orientation.NORTHWEST, "" + spawnHydroplant1.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy05(dto, spawnHydroplant1, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = Enemy05.SPRITENAME_BASE;
            position = (new Position(3907, 2290));
            dto = new Enemy(0L, type, position, new Position(3907, 2290), 
                    WeaponType.SHOTGUN, 75, Orientation.NORTH, Orientation.NORTH, "" + spawnHydroplant1.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy05(dto, spawnHydroplant1, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            CharacterSpawn spawnHydroplant2 = new CharacterSpawn();
            type = "enemy03a";
            position = (new Position(4724, 3009));
            dto = new Enemy(0L, type, position, new Position(4724, 3009), 
                    WeaponType.MACHINEGUN, 75, Orientation.NORTH, Orientation.NORTH, "" + spawnHydroplant2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy03(dto, spawnHydroplant2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy04d";
            position = (new Position(4583, 2995));
            dto = new Enemy(0L, type, position, new Position(4583, 2995), 
                    WeaponType.GUN, 85, Orientation.EAST, Orientation.EAST, "" + spawnHydroplant2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy04(dto, spawnHydroplant2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy02d";
            position = (new Position(4804, 2967));
            dto = new Enemy(0L, type, position, new Position(4804, 2967), 
                    WeaponType.SHOTGUN, 50, Orientation.WEST, Orientation.WEST, "" + spawnHydroplant2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy02(dto, spawnHydroplant2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            CharacterSpawn spawnSewers1 = new CharacterSpawn();
            type = "enemy03a";
            position = (new Position(4875, 1994));
            dto = new Enemy(0L, type, position, new Position(4875, 1994), 
                    WeaponType.MACHINEGUN, 75, Orientation.EAST, Orientation.EAST, "" + spawnSewers1.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy03(dto, spawnSewers1, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = "enemy05b";
            position = (new Position(5086, 1989));
            dto = new Enemy(0L, type, position, new Position(5086, 1989), 
                    WeaponType.SHOTGUN, 80, Orientation.SOUTH, Orientation.SOUTH, "" + spawnSewers1.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy05(dto, spawnSewers1, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            CharacterSpawn spawnSewers2 = new CharacterSpawn();
            type = "enemy02d";
            position = (new Position(5913, 1697));
            dto = new Enemy(0L, type, position, new Position(5913, 1697), 
                    WeaponType.GUN, 35, Orientation.WEST, Orientation.WEST, "" + spawnSewers2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy02(dto, spawnSewers2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = Enemy01.SPRITENAME_BASE;
            position = (new Position(5565, 1692));
            dto = new Enemy(0L, type, position, new Position(5565, 1692), 
                    WeaponType.GUN, 35, Orientation.EAST, Orientation.EAST, "" + spawnSewers2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy01(dto, spawnSewers2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);

            type = "enemy04d";
            position = (new Position(5740, 1373));
            dto = new Enemy(0L, type, position, new Position(5740, 1373), 
                    WeaponType.MACHINEGUN, 35, Orientation.SOUTH, Orientation.SOUTH, "" + spawnSewers2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy04(dto, spawnSewers2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            type = Enemy05.SPRITENAME_BASE;
            position = (new Position(5646, 1500));
            dto = new Enemy(0L, type, position, new Position(5646, 1500), 
                    WeaponType.SHOTGUN, 35, Orientation.EAST, Orientation.EAST, "" + spawnSewers2.getId(), GameConstants.INITIAL_ENEMY_DAMAGE_WAIT_FOR_AWARE, 0, 0);
            ai = new Enemy05(dto, spawnSewers2, mapInstance);
            npcEnemyTargetsNoGroupsFull.add(ai);
            
            // Restrict map areas to the enemies and spawns placed above.
            Rectangle point = new Rectangle(0, 0, 1500, 1245);        
            mapRestrictions.add(
                    MapInstanceAbstract.createMapRestriction(0L, 
                            0, point, new HashSet<Enemy>(Arrays.asList(new Enemy[] {
                                    aiFirst.getDTO()})), null, null));
            
            point = new Rectangle(0, 0, 1500, 3200);        
            mapRestrictions.add(
                    MapInstanceAbstract.createMapRestriction(0L, 
                            0, point, new HashSet<Enemy>(Arrays.asList(new Enemy[] {
                                    aiSpawn1First.getDTO(),
                                    aiSpawn1Second.getDTO()})), null, null));
            
            // This restriction names a spawn instead of enemies: spawn6 is passed in the spawn
            // array and the enemy set is null.
            mapRestrictions.add(
                    MapInstanceAbstract.createMapRestriction(0L, 
                            0, new Rectangle(0, 0, 3500, 3200), null, new CharacterSpawn[] {spawn6}, null));
    }
}
