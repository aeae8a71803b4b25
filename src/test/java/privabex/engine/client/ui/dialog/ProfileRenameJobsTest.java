/*
 * Tests profile renaming through ProfileNameDialog on the shared host. Before each test the
 * profile's name is set to "Old Name", its name history to null and its last mission start to 0.
 * The dialog opens as an anonymous subclass that counts onProfileUpdated calls. The tests cover
 * the cleaned-up save path, rejected names and the cooldown with its confirmation. Two more tests
 * check the alpha of an rgba colour string and apply a remote player's rename as it arrives from
 * the comet socket.
 */
package privabex.engine.client.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PlayWorld;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.ProfileNameChange;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;

/**
 * J12 rename the profile: ProfileNameDialog as the profile card opens it; its OK path checks
 * the name and, for a player who started a mission in the last 14 days, the 3-day cooldown.
 */
public class ProfileRenameJobsTest {

    /**
     * Stops the host once, after the last test.
     */
    @AfterClass
    public static void giveBackTheHost() throws Exception {
        privabex.engine.client.ui.dialog.registration.AccountHost.stop();
    }
    /**
     * The map screen's own profile, so the dialog changes the profile the game uses.
     */
    private Profile profile;
    /**
     * JUnit makes a new instance for each test method, so this count starts at 0 in every test.
     */
    private int updates;

    /**
     * Each test starts on a reset host with a known name, no name history and no recent mission.
     */
    @Before
    public void host() throws Exception {
        start();
        reset();
        enterMap();
        profile = MapScreen.getInstance().getProfile();
        profile.setName("Old Name");
        profile.setNameChanges(null);
        // A last mission start of 0 means no mission in the last 14 days, so no history is kept
        // and no cooldown applies.
        profile.setLastMissionStart(0L);
    }

    /** As the profile card opens it (ProfileDialog.hitTest; the card itself needs loaded pictures). */
    private ProfileNameDialog openFromCard() {
        // Counts each onProfileUpdated call, so a test can check that a save happened exactly
        // once.
        ProfileNameDialog rename = new ProfileNameDialog(profile) {
            @Override
            public void onProfileUpdated() {
                updates++;
            }
        };
        // Added to the screen so that isShown shows whether apply closed it.
        rename.addToScreen();
        return rename;
    }

    @Test(timeout = 60000)
    public void j12TheCardOpensTheRenameWhichSavesTheCleanedName() throws Exception {
        ProfileNameDialog rename = openFromCard();
        // Leading and trailing spaces are dropped and the inner run of spaces shrinks to one,
        // giving "New Boss".
        rename.setNameText("  New    Boss ");
        rename.apply();
        assertEquals("New Boss", profile.getName());
        assertFalse(isShown(rename));
        // A successful save notifies exactly once; the empty (not null) history that follows shows
        // a list was set up but no entry was added.
        assertEquals(1, updates);
        // no mission in the last 14 days: no history kept
        assertTrue(profile.getNameChanges().isEmpty());
    }

    @Test(timeout = 60000)
    public void namesAreCheckedAndARecentRenameBlocksForThreeDays() throws Exception {
        ProfileNameDialog rename = openFromCard();
        // Each of these names is rejected, including "ab" at two characters and the last one at
        // 26; the assertion message names the rejected input.
        for (String bad : new String[] {"  ", "ab", "Caf\u00e9 Boss", "A name of twenty-six chars"}) {
            rename.setNameText(bad);
            rename.apply();
            assertEquals(bad, "Old Name", profile.getName());
        }
        // Only the blank name raises a host alert; each of the other rejections puts a
        // NoticeDialog on top.
        assertEquals(1, alerts.size()); // the blank name; the others get a notice dialog
        assertTrue(WindowManager.getInstance().getTop() instanceof NoticeDialog);

        // a mission player renamed an hour ago: blocked with a notice
        profile.setLastMissionStart(System.currentTimeMillis());
        List<ProfileNameChange> changes = new ArrayList<>();
        changes.add(new ProfileNameChange(0, System.currentTimeMillis() - 3600 * 1000L, "Older"));
        profile.setNameChanges(changes);
        // This text remains in the field, so the later apply submits "Third Name" again without
        // setting it anew.
        rename.setNameText("Third Name");
        rename.apply();
        assertEquals("Old Name", profile.getName());
        assertTrue(WindowManager.getInstance().getTop() instanceof NoticeDialog);

        // four days ago: allowed after a confirmation, and the old name is recorded
        changes.set(0, new ProfileNameChange(0, System.currentTimeMillis() - 4 * 24 * 3600 * 1000L, "Older"));
        rename.apply();
        // A confirmation dialog comes up first, and the name stays unchanged until it is
        // confirmed.
        Widget confirm = WindowManager.getInstance().getTop();
        assertTrue(confirm instanceof ConfirmDialog2);
        assertEquals("Old Name", profile.getName());
        ((ConfirmDialog2) confirm).apply();
        // The confirmed rename appends to the very list given to the profile, which grows from 1
        // to 2 with "Old Name" as the name changed from.
        assertEquals("Third Name", profile.getName());
        assertEquals(2, changes.size());
        assertEquals("Old Name", changes.get(1).getChangedFrom());
    }

    @Test(timeout = 60000)
    public void theProfileCardsOpaqueRgbaBorderStaysOpaque() throws Exception {
        // ProfileDialog strokes its border with "rgba(0,0,0,1)": alpha is a 0..1 fraction
        float[] border = privabex.engine.client.util.u.ColorParser.parseColor("rgba(0,0,0,1)", 1f);
        // The alpha in index 3 is read as a fraction: "1" stays 1.0, not 1/255, and "0.5" stays
        // 0.5.
        assertEquals(1f, border[3], 0.001f);
        assertEquals(0.5f, privabex.engine.client.util.u.ColorParser.parseColor("rgba(255, 0, 0, 0.5)", 1f)[3], 0.001f);
    }

    @Test(timeout = 60000)
    public void aRemotePlayerWithoutANameHistoryIsRenamed() throws Exception {
        // The loader and pictures are set up because a remote player is put on the map.
        PlayWorld.loader();
        PlayWorld.pictures();
        MapScreen screen = MapScreen.getInstance();
        // another player on this map (as a PlayerAdded puts him), his profile without name changes
        TargetInfo info = new TargetInfo(78L, "Rival", 0, new ArrayList<>(), null, null, null, 0, true, 0, 0, new ArrayList<>());
        Profile rivalProfile = new Profile(78L, "Rival", 1000, 0, new HashSet<>(), new HashSet<>(), null,
                new Position(1060, 1000), Orientation.WEST, new ArrayList<>(), new ArrayList<>(), 0, 300, 1, WeaponType.GUN);
        rivalProfile.setSpriteName("player01");
        rivalProfile.setHealth(300);
        // A null history is the case this test covers: a remote player renamed without any prior
        // name changes.
        rivalProfile.setNameChanges(null);
        MultiplayerRemotePlayer rival = new MultiplayerRemotePlayer(rivalProfile,
                new MultiplayerMission(new MissionInfo(6L, info, info, MissionType.DEAL, 0L)), screen.getMap());
        screen.getMap().addRemotePlayer(rival);
        try {
            // his rename, as the comet socket hands it on
            CometMessagePlayer.NameChange rename = new CometMessagePlayer.NameChange("New Rival");
            // The state carries the rival's own counter, tying the message to that remote player.
            CometMessagePlayer.RemotePlayerState state = new CometMessagePlayer.RemotePlayerState(rival.getCounter(), 1060, 1000,
                    Orientation.WEST, 300, null, 1000, 0, null, false, 0L, null);
            // The proxy answers getPlayerState with the state, getMultiplayerId with 78, other
            // long-returning methods with 0, and everything else with null; the (Object) casts
            // keep the nested conditionals typed as Object, so a null answer is not unboxed to
            // long.
            rename.applyPlayerInfo((CometMessagePlayer.PlayerInfoProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {CometMessagePlayer.PlayerInfoProvider.class}, (p, m, a) -> m.getName().equals("getPlayerState") ? state
                            : m.getName().equals("getMultiplayerId") ? (Object) 78L : m.getReturnType() == long.class ? (Object) 0L : null));
            MultiplayerManager.getInstance().handleCometMessage(rename);
            // The rename is checked only after the loader's pending work is flushed.
            PrivabexEngineCoreLoader.getInstance().flushPending();
            assertEquals("New Rival", rivalProfile.getName());
            assertEquals("New Rival", info.getName());
        } finally {
            // Removed in finally, so the rival does not stay on the map when an assertion fails.
            screen.getMap().removeRemotePlayer(78L);
        }
    }
}
