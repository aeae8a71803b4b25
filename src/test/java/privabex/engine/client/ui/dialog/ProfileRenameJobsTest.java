package privabex.engine.client.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.ProfileNameChange;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;

/**
 * J12 rename the profile: ProfileNameDialog as the profile card opens it; its OK path checks
 * the name and, for a player who started a mission in the last 14 days, the 3-day cooldown.
 */
public class ProfileRenameJobsTest {

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        privabex.engine.client.ui.dialog.registration.AccountHost.stop();
    }
    private Profile profile;
    private int updates;

    @Before
    public void host() throws Exception {
        start();
        reset();
        enterMap();
        profile = MapScreen.getInstance().getProfile();
        profile.setName("Old Name");
        profile.setNameChanges(null);
        profile.setLastMissionStart(0L);
    }

    /** As the profile card opens it (ProfileDialog.hitTest; the card itself needs loaded pictures). */
    private ProfileNameDialog openFromCard() {
        ProfileNameDialog rename = new ProfileNameDialog(profile) {
            @Override
            public void onProfileUpdated() {
                updates++;
            }
        };
        rename.addToScreen();
        return rename;
    }

    @Test(timeout = 60000)
    public void j12TheCardOpensTheRenameWhichSavesTheCleanedName() throws Exception {
        ProfileNameDialog rename = openFromCard();
        rename.setNameText("  New    Boss ");
        rename.apply();
        assertEquals("New Boss", profile.getName());
        assertFalse(isShown(rename));
        assertEquals(1, updates);
        // no mission in the last 14 days: no history kept
        assertTrue(profile.getNameChanges().isEmpty());
    }

    @Test(timeout = 60000)
    public void namesAreCheckedAndARecentRenameBlocksForThreeDays() throws Exception {
        ProfileNameDialog rename = openFromCard();
        for (String bad : new String[] {"  ", "ab", "Caf\u00e9 Boss", "A name of twenty-six chars"}) {
            rename.setNameText(bad);
            rename.apply();
            assertEquals(bad, "Old Name", profile.getName());
        }
        assertEquals(1, alerts.size()); // the blank name; the others get a notice dialog
        assertTrue(WindowManager.getInstance().getTop() instanceof NoticeDialog);

        // a mission player renamed an hour ago: blocked with a notice
        profile.setLastMissionStart(System.currentTimeMillis());
        List<ProfileNameChange> changes = new ArrayList<>();
        changes.add(new ProfileNameChange(0, System.currentTimeMillis() - 3600 * 1000L, "Older"));
        profile.setNameChanges(changes);
        rename.setNameText("Third Name");
        rename.apply();
        assertEquals("Old Name", profile.getName());
        assertTrue(WindowManager.getInstance().getTop() instanceof NoticeDialog);

        // four days ago: allowed after a confirmation, and the old name is recorded
        changes.set(0, new ProfileNameChange(0, System.currentTimeMillis() - 4 * 24 * 3600 * 1000L, "Older"));
        rename.apply();
        Widget confirm = WindowManager.getInstance().getTop();
        assertTrue(confirm instanceof ConfirmDialog2);
        assertEquals("Old Name", profile.getName());
        ((ConfirmDialog2) confirm).apply();
        assertEquals("Third Name", profile.getName());
        assertEquals(2, changes.size());
        assertEquals("Old Name", changes.get(1).getChangedFrom());
    }

    @Test(timeout = 60000)
    public void theProfileCardsOpaqueRgbaBorderStaysOpaque() throws Exception {
        // ProfileDialog strokes its border with "rgba(0,0,0,1)": alpha is a 0..1 fraction
        float[] border = privabex.engine.client.util.u.ColorParser.parseColor("rgba(0,0,0,1)", 1f);
        assertEquals(1f, border[3], 0.001f);
        assertEquals(0.5f, privabex.engine.client.util.u.ColorParser.parseColor("rgba(255, 0, 0, 0.5)", 1f)[3], 0.001f);
    }
}
