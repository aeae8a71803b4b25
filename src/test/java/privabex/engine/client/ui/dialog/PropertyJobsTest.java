/*
 * Tests the collect button of PropertyDialog for an owned villa on the shared host. Before each
 * test the profile gets a home property in its map state and a villa it owns, with that ownership
 * added to its properties. Each test moves the villa's last collection relative to now and clicks
 * the dialog's first layout button. At one full period the button pays the villa's yield, stamps a
 * new collection time and closes the dialog. At half a period nothing changes, a TimedDialog comes
 * up and the property dialog stays open.
 */
package privabex.engine.client.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyOwnership;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;

/**
 * J47 collect rent: the dialog the map's property icon opens for an owned villa (MapScreen's
 * property entries); its collect button pays the villa's yield once a full collection period
 * has passed, else it only tells the player to wait.
 */
public class PropertyJobsTest {
    /**
     * The map screen's profile, which the collection pays into.
     */
    private Profile profile;
    /**
     * The owned villa whose ownership holds the last collection time.
     */
    private Property villa;

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        stop();
    }

    /**
     * Each test starts on a reset host with the home and the owned villa in place.
     */
    @Before
    public void host() throws Exception {
        start();
        reset();
        enterMap();
        profile = MapScreen.getInstance().getProfile();
        // the player's home, as a real map's initial properties give it
        profile.getMapState().getProperties().add(new Property(0L, PropertyType.RESIDENTIAL_VILLA_2_LEVEL_1, new Position(0, 0), Orientation.SOUTH, true, 0));
        // The false marks this villa as not the home; its ownership ties it to the profile on both
        // sides.
        villa = new Property(0L, PropertyType.RESIDENTIAL_VILLA_1_LEVEL_1, new Position(0, 0), Orientation.SOUTH, false, 0);
        villa.setOwnership(new PropertyOwnership(0L, villa, profile));
        profile.getProperties().add(villa.getOwnership());
    }

    private PropertyDialog open() {
        // The dialog is added to the screen so that isShown and isOpen can report on it.
        PropertyDialog dialog = new PropertyDialog(new PropertyInstance(villa, null));
        dialog.addToScreen();
        return dialog;
    }

    private static void collect(PropertyDialog dialog) throws Exception {
        // The collect button is taken as the first button in the layout, so reordering the buttons
        // breaks these tests.
        List<LayoutElement.DialogWrapper> buttons = buttons(dialog.getLayout());
        TextButton collect = (TextButton) buttons.get(0).getDrawable();
        collect.onClick(0, 0);
    }

    @Test(timeout = 60000)
    public void j47CollectingAfterAFullPeriodPaysTheYieldAndClosesTheDialog() throws Exception {
        long start = System.currentTimeMillis();
        // One full period before start; by the click, at least a full period has passed, so the
        // rent counts as due.
        villa.getOwnership().setLastCollection(start - GameConstants.PROPERTY_COLLECTION_PERIOD_MS);
        int cash = profile.getCash();
        PropertyDialog dialog = open();
        collect(dialog);
        assertEquals(cash + PropertyType.RESIDENTIAL_VILLA_1_LEVEL_1.getIncomeYield(), profile.getCash());
        // The new collection time is stamped at or after the test's start, and the dialog closes.
        assertTrue(villa.getOwnership().getLastCollection() >= start);
        assertFalse(isShown(dialog));
    }

    @Test(timeout = 60000)
    public void beforeTheRentIsDueCollectingOnlyAsksToWait() throws Exception {
        // Half a period ago: for example, with a 60 min period the last collection is 30 min back,
        // so the rent is not yet due.
        long collected = System.currentTimeMillis() - GameConstants.PROPERTY_COLLECTION_PERIOD_MS / 2;
        villa.getOwnership().setLastCollection(collected);
        int cash = profile.getCash();
        PropertyDialog dialog = open();
        collect(dialog);
        assertEquals(cash, profile.getCash());
        // Cash and the collection time are both unchanged; a TimedDialog on top tells the player
        // to wait, and the property dialog stays open.
        assertEquals(collected, villa.getOwnership().getLastCollection());
        assertTrue(WindowManager.getInstance().getTop() instanceof TimedDialog);
        assertTrue(WindowManager.getInstance().isOpen(dialog));
    }
}
