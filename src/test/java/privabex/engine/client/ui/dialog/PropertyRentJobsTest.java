package privabex.engine.client.ui.dialog;

import static org.junit.Assert.assertEquals;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyOwnership;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;

/**
 * J47 across a save: the rent of an owned villa keeps coming due when the game is saved while a
 * dialog pauses the map (PropertyDialog pauses it while shown, and its buy and upgrade save at
 * once); the save shifts the collection times by the paused span only.
 */
public class PropertyRentJobsTest {

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        stop();
    }

    @Test(timeout = 60000)
    public void j47RentDueBeforeASaveMadeWhileADialogPausesTheMapIsStillDueAfterIt() throws Exception {
        start();
        reset();
        enterMap();
        Profile profile = MapScreen.getInstance().getProfile();
        Property villa = new Property(0L, PropertyType.RESIDENTIAL_VILLA_1_LEVEL_1, new Position(0, 0), Orientation.SOUTH, false, 0);
        villa.setOwnership(new PropertyOwnership(0L, villa, profile));
        profile.getProperties().add(villa.getOwnership());
        villa.getOwnership().setLastCollection(System.currentTimeMillis() - GameConstants.PROPERTY_COLLECTION_PERIOD_MS);
        MapScreen screen = MapScreen.getInstance();
        screen.setPaused(false);
        screen.applyPause(true, true); // as PropertyDialog pauses the map while it is shown
        screen.refresh2(); // the game saved meanwhile
        pumpUntil(() -> !sentOf("GamestateUpdate").isEmpty());
        screen.setPaused(false);
        assertEquals(100, villa.getCollectionProgress());
    }
}
