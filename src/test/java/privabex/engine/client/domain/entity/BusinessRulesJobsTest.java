package privabex.engine.client.domain.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;

/**
 * The rules under the business jobs: cash, product and respect bookkeeping (J34-J43, J49), the
 * total value that gates property buys and upgrades and shop items (J45, J46, J49), the upgrade
 * path (J46) and when rent can be collected (J47).
 */
public class BusinessRulesJobsTest {

    private static Profile profile(int respect, Property... properties) {
        Set<Property> owned = new HashSet<>();
        for (Property p : properties) {
            owned.add(p);
        }
        MapState state = new MapState(0L, new HashSet<>(), new HashSet<>(), owned, new HashSet<>(),
                new ArrayList<>(), "city", new HashSet<>());
        return new Profile(0L, "Dealer", 500, respect, new HashSet<>(), new HashSet<>(), state,
                new Position(1, 1), Orientation.NORTH, new ArrayList<>(), new ArrayList<>(), 20, 100, 3, WeaponType.GUN);
    }

    private static Property property(PropertyType type, boolean home) {
        return new Property(0L, type, new Position(0, 0), Orientation.NORTH, home, 0);
    }

    @Test
    public void cashProductAndRespectChangedBehindTheSettersAreFlagged() throws Exception {
        Profile profile = profile(40);
        // changes through the program's setters (sales, buys, rewards) keep the books clean
        profile.setCash(profile.getCash() + 250);
        profile.setDrugs(profile.getDrugs() - 5);
        profile.setRespect(profile.getRespect() + 10);
        assertEquals(750, profile.getCash());
        assertEquals(15, profile.getDrugs());
        assertEquals(50, profile.getRespect());
        assertNull(profile.getValueManager().describeChanges());

        // a value written around the setters (a memory edit) is reported, and stays reported
        Field cash = BaseCharacter.class.getDeclaredField("cash");
        cash.setAccessible(true);
        cash.setInt(profile, 999999);
        profile.getCash();
        assertTrue(profile.getValueManager().describeChanges().contains("999999"));
        profile.setCash(750);
        assertNotNull(profile.getValueManager().describeChanges());
    }

    @Test
    public void totalValueAddsRespectAndTheHomesNeighbourhood() {
        assertEquals(300, profile(300).getTotalValue());
        assertEquals(300, profile(300, property(PropertyType.RESIDENTIAL_VILLA_1_LEVEL_1, true)).getTotalValue());
        assertEquals(300 + GameConstants.MIDDLECLASS_HOME_VALUE,
                profile(300, property(PropertyType.RESIDENTIAL_VILLA_1_LEVEL_2, true)).getTotalValue());
        assertEquals(300 + GameConstants.UPPERCLASS_HOME_VALUE,
                profile(300, property(PropertyType.RESIDENTIAL_VILLA_1_LEVEL_3, true)).getTotalValue());
        // an owned property that is not the home adds nothing
        assertEquals(300, profile(300, property(PropertyType.RESIDENTIAL_VILLA_1_LEVEL_3, false)).getTotalValue());
    }

    @Test
    public void upgradesClimbOneLevelWithinTheSameVariation() {
        assertEquals(PropertyType.RESIDENTIAL_VILLA_4_LEVEL_2, PropertyType.RESIDENTIAL_VILLA_4_LEVEL_1.getNextLevelType());
        assertEquals(PropertyType.RESIDENTIAL_VILLA_4_LEVEL_3, PropertyType.RESIDENTIAL_VILLA_4_LEVEL_2.getNextLevelType());
        assertNull(PropertyType.RESIDENTIAL_VILLA_4_LEVEL_3.getNextLevelType());
    }

    @Test
    public void rentIsCollectableOnlyOnceTheWholePeriodHasPassed() {
        Property property = property(PropertyType.RESIDENTIAL_VILLA_1_LEVEL_1, false);
        assertEquals(0, property.getCollectionProgress());
        PropertyOwnership ownership = new PropertyOwnership(0L, property, profile(0));
        property.setOwnership(ownership);

        ownership.setLastCollection(System.currentTimeMillis());
        assertEquals(0, property.getCollectionProgress());
        property.setCollectionProgress(50);
        assertEquals(50, property.getCollectionProgress());
        ownership.setLastCollection(System.currentTimeMillis() - 3 * GameConstants.PROPERTY_COLLECTION_PERIOD_MS);
        assertEquals(100, property.getCollectionProgress());
        // a clock set back before the last collection gives no rent
        ownership.setLastCollection(System.currentTimeMillis() + GameConstants.PROPERTY_COLLECTION_PERIOD_MS);
        assertEquals(0, property.getCollectionProgress());
        try {
            property.setCollectionProgress(101);
            fail("progress above 100 is refused");
        } catch (IllegalArgumentException expected) {
            // kept unchanged
        }
    }

    @Test
    public void aNewEnemyStaysOnceInTheMapStateWhenTheSaveGivesItsId() {
        // as the loader turns it on, so that new entities wait for their ids from a save
        PersistenceTracker.PendingRegistry.enabled = true;
        try {
            Enemy enemy = new Enemy(0L, "gangster", new Position(5, 5), new Position(5, 5), WeaponType.GUN, 50,
                    Orientation.NORTH, Orientation.NORTH, "crew", 100, 0, 0);
            MapState state = profile(0).getMapState();
            state.getEnemies().add(enemy);
            Map<Long, Long> ids = new HashMap<>();
            ids.put(enemy.getUnpersistedId(), 4711L);
            PersistenceTracker.PendingRegistry.resolvePendingIds(ids);
            assertEquals(4711L, enemy.resolveId());
            // the next save collects the map's enemies into the map state again
            state.getEnemies().add(enemy);
            assertEquals(1, state.getEnemies().size());
        } finally {
            PersistenceTracker.PendingRegistry.enabled = false;
        }
    }
}
