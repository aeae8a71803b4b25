package privabex.engine.client;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.WeaponCount;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.maps.GameConstants;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;

public class MapScreen implements InGameMenuDialog.InGameMenuHost {
    private boolean damagableAreas;
    private boolean initialized;

    /**
     * Builds the asset loader state for the map's current viewport. The map must be non-null. The
     * profile may be null, in which case no soldier workers are added and the weapon set is just
     * the gun. Sections are chosen with the grid-aligned area, but properties are chosen with the
     * raw viewport bounds.
     */
    static AssetLoader.GameState createGameState(Profile profile, MapInstanceAbstract map, boolean isTutorial) {
        boolean multiplayer = GameConstants.isMultiplayer(profile);

        Log.debug(new StringBuilder()
                .append(new String(new char[]{(char) Math.abs(68), 'i', (char) (int) Math.abs(115L), 't',
                (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(98L),
                (char) Math.abs(117), 't', (char) (int) Math.abs(111.0), 'r', ' ', 'e', (char) (int) Math.abs(110.0F),
                'a', (char) (int) Math.abs(98.0F), 'l', 'e', (char) (int) Math.abs(100.0F), ' ',
                (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0F)})).append(multiplayer)
                .append(new String(new char[]{',', ' ', (char) (int) Math.abs(112.0F), (char) Math.abs(108),
                (char) (int) Math.abs(97L), (char) (int) Math.abs(121.0), (char) (int) Math.abs(101L),
                (char) Math.abs(114), (char) Math.abs(32), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0),
                'a', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(114),
                (char) (int) Math.abs(115.0), ' ', '=', ' '}))
                .append(profile == null
                ? new String(new char[]{(char) (int) Math.abs(40.0), (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(117.0), 'l', 'l', (char) Math.abs(41)})
                : new String(new char[0]) + profile.getRecords().size()).toString());
        // align the visible area to the map grid
        List<AssetLoader.MapSVGSectionIndex> mapSections = new ArrayList<>();
        Rectangle mapScreenRectangle = map.getViewport().getBounds();

        // The float cast keeps the division from truncating before the ceil. Example: x 100, width
        // 250 and grid 64 give 350 / 64 = 5.47, which rounds up to 6, so 6 * 64 = 384. The result
        // is the right edge rounded up to a whole grid cell.
        int maxX = (int) (Math.ceil((float) (mapScreenRectangle.getX() + mapScreenRectangle.getWidth()) / map.getGridWidth()) * map.getGridWidth());
        int maxY = (int) (Math.ceil((float) (mapScreenRectangle.getY() + mapScreenRectangle.getHeight()) / map.getGridHeight()) * map.getGridHeight());

        // maxX and maxY are passed as the third and fourth arguments exactly as computed.
        Rectangle mapScreenRectangleAligned = new Rectangle(
                mapScreenRectangle.getX(), mapScreenRectangle.getY(), maxX, maxY);
        Log.debug(new StringBuilder()
                .append(new String(new char[]{(char) (int) Math.abs(71L), (char) Math.abs(101), 't',
                (char) Math.abs(116), (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0), ' ', 'a', 's',
                (char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(116.0F), (char) Math.abs(32),
                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(97.0F),
                (char) Math.abs(100), 'e', 'r', ' ', (char) Math.abs(103), 'a', (char) (int) Math.abs(109.0F),
                (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0F), 'a',
                (char) (int) Math.abs(116.0), 'e'}))
                .append(isTutorial
                ? new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(40.0F),
                (char) (int) Math.abs(116L), (char) Math.abs(117), (char) (int) Math.abs(116.0), (char) Math.abs(111),
                (char) (int) Math.abs(114L), (char) Math.abs(105), (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(108L), (char) (int) Math.abs(41L)}) : new String(new char[0]))
                .append(new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0F), 'a',
                (char) (int) Math.abs(99L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(115.0F), 's', (char) Math.abs(105), 'b', (char) (int) Math.abs(108.0),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), 'm', (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(114L), 'e', 'a', ' ', (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0F)}))
                .append(mapScreenRectangle).toString());
        // collect the SVG sections that overlap the aligned area
        for (int x = 0; x < Math.ceil((float) map.getWidth() / map.getSvgLayout().svgWidth); x++) {
            // The ceil counts a trailing partial section as a full one, so the map's right and
            // bottom strips are still checked. The bound is recomputed on every pass.
            for (int y = 0; y < Math.ceil((float) map.getHeight() / map.getSvgLayout().svgHeight); y++) {
                if (mapScreenRectangleAligned.intersects(new Rectangle(
                        map.getSvgLayout().svgWidth * x, map.getSvgLayout().svgHeight * y,
                        map.getSvgLayout().svgWidth, map.getSvgLayout().svgHeight))) {
                    // Section indices are one-based, so the loop's x = 0, y = 0 becomes section
                    // (1, 1).
                    AssetLoader.MapSVGSectionIndex mapSection = new AssetLoader.MapSVGSectionIndex(map.getMapId(), x + 1, y + 1);
                    // Each (x, y) pair is visited once, and the list keeps x-major order. Whether
                    // this check ever skips an entry depends on MapSVGSectionIndex equality.
                    if (!mapSections.contains(mapSection)) {
                        mapSections.add(mapSection);
                    }
                }
            }
        }
        Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), (char) (int) Math.abs(100.0F), 'd',
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F)})
                + mapSections.size() + new String(new char[]{' ', (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0), 'c',
                'e', (char) (int) Math.abs(115L), (char) Math.abs(115), 'i', (char) Math.abs(98), 'l',
                (char) (int) Math.abs(101L), ' ', 'm', (char) Math.abs(97), 'p', ' ', (char) Math.abs(115),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(99L), 't', (char) (int) Math.abs(105.0F),
                (char) Math.abs(111), (char) (int) Math.abs(110.0), (char) (int) Math.abs(115.0), ':', ' ', '['}) + mapSections
                + new String(new char[]{(char) (int) Math.abs(93.0)}));
        // collect map enemies
        Set<BaseCharacter> enemies = new HashSet<>();
        // Used only for the log line below. The separator goes in only once a name is already
        // present, so a single enemy gives just its name.
        String enemyNames = new String(new char[0]);
        for (Map.Entry<WeaponType, ArrayList<String>> entry : map.getEnemiesByWeapon().entrySet()) {
            for (String name : entry.getValue()) {
                // Map enemies are placeholders at (0, 0) with id 0. The set collapses two of them
                // only if BaseCharacter equality treats them as equal.
                BaseCharacter enemy = new privabex.engine.client.domain.entity.Enemy(0L, name, new Position(0, 0),
                        null, entry.getKey(), 90, Orientation.SOUTH, null, null, 100, 0, 0);
                enemies.add(enemy);
                enemyNames += (!TextUtils.isEmpty(enemyNames)
                        ? new String(new char[]{(char) (int) Math.abs(44.0), (char) Math.abs(32)})
                        : new String(new char[0])) + enemy.getName();
            }
        }
        // This count covers map enemies only, because soldier workers and extra enemies are added
        // after it.
        Log.debug(new String(new char[]{(char) Math.abs(71), 'e', (char) (int) Math.abs(116L), 't',
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L),
                (char) (int) Math.abs(32L), 'a', (char) Math.abs(115), (char) (int) Math.abs(115.0), 'e',
                (char) (int) Math.abs(116.0F), (char) Math.abs(32), 'l', (char) Math.abs(111),
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100L), 'e', 'r', (char) (int) Math.abs(32.0),
                (char) Math.abs(103), (char) (int) Math.abs(97.0), 'm', (char) (int) Math.abs(101L), ' ',
                (char) Math.abs(115), (char) (int) Math.abs(116L), (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(116L), 'e', ',', ' ', (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F),
                'c', 'e', (char) (int) Math.abs(115.0F), (char) Math.abs(115), 'i', 'b', 'l', (char) Math.abs(101),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(110), (char) Math.abs(101),
                'm', 'i', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(61.0), ' '}) + enemies.size() + new String(new char[]{(char) (int) Math.abs(40L)})
                + enemyNames + new String(new char[]{(char) (int) Math.abs(41.0F)}));
        if (profile != null) {
            // Add soldier workers as enemies.
            for (WorkerStatus workerStatus : profile.getWorkerStatuses()) {
                // Every worker status must have a non-null type, or this call throws.
                if (workerStatus.getType().equals(WorkerType.SOLDIER)) {
                    enemies.add(workerStatus.getCharacter());
                }
            }
        }
        // Extra enemies are built the same way as map enemies and share one set with them and the
        // soldiers.
        for (Map.Entry<WeaponType, ArrayList<String>> mapItemEntry : map.getExtraEnemiesByWeapon().entrySet()) {
            for (String enemyName : mapItemEntry.getValue()) {
                enemies.add(new privabex.engine.client.domain.entity.Enemy(0L, enemyName, new Position(0, 0), null,
                        mapItemEntry.getKey(), 90, Orientation.SOUTH, null, null, 100, 0, 0));
            }
        }
        // Characters listed for each property level.
        Set<BaseCharacter> characters = new HashSet<>();
        // The level key is ignored. A file listed under several levels yields one placeholder per
        // listing, and the set merges them only if they compare equal.
        for (Map.Entry<PropertyType.PropertyLevel, List<String>> entry : map.getCharacterFilesByLevel().entrySet()) {
            for (String characterFile : entry.getValue()) {
                // Only the name identifies the file. The position and id are placeholders.
                BaseCharacter character = new BaseCharacter(0L, new Position(0, 0), null, Orientation.SOUTH, 0, 0);
                character.setName(characterFile);
                characters.add(character);
            }
        }
        Log.debug(new String(new char[]{(char) Math.abs(71), (char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0F),
                (char) (int) Math.abs(116L), (char) Math.abs(105), (char) Math.abs(110), 'g', ' ', (char) Math.abs(97),
                (char) Math.abs(115), 's', (char) Math.abs(101), 't', (char) Math.abs(32), 'l',
                (char) (int) Math.abs(111L), 'a', 'd', 'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F),
                'g', (char) (int) Math.abs(97L), (char) (int) Math.abs(109L), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0F), 't', (char) (int) Math.abs(97.0), 't', 'e',
                ',', (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0F), 'c',
                (char) (int) Math.abs(101.0), (char) Math.abs(115), 's', 'i', (char) (int) Math.abs(98.0F), 'l',
                (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(112.0F), (char) Math.abs(101),
                (char) Math.abs(100), 'e', (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L),
                (char) (int) Math.abs(114.0), 'i', (char) (int) Math.abs(97.0F), 'n', (char) (int) Math.abs(115.0), ' ',
                '=', (char) (int) Math.abs(32.0F)}) + characters.size());
        // Weapons come from the profile, or default to the gun without one.
        Set<WeaponType> weapons;
        // A profile with no weapon counts gives an empty set, not the gun default.
        if (profile != null) {
            weapons = new HashSet<>();
            for (WeaponCount weaponCount : profile.getWeaponCounts()) {
                weapons.add(weaponCount.getWeaponType());
            }
        } else {
            // The gun is the only weapon when there is no profile.
            weapons = new HashSet<>(Arrays.asList(new WeaponType[]{WeaponType.GUN}));
        }
        Set<Property> properties = new HashSet<>();

        // properties whose sprites overlap the visible area
        for (PropertyInstance instance : map.getPropertySprites()) {
            // A property is included when any part of its sprite bounds overlaps the viewport, and
            // several sprites of one property add it once if Property equality matches them.
            if (mapScreenRectangle.intersects(instance.getBounds())) {
                properties.add(instance.getProperty());
            }
        }

        // Build the resulting game state
        return new AssetLoader.GameState(
                map.getMapId(), isTutorial, mapSections, weapons, enemies, characters, HumanPlayer.DEFAULT_SPRITE, multiplayer, properties);
    }
}
