/*
 * Tests the home screen's own actions on the shared host: the forum link, the settings dialog's
 * four toggles, and a home screen built without a monthly highscore list. The two @Before methods
 * each prepare part of the state. host starts the host, enters the map and registers the sound
 * assets with sound support on. knownFlags saves four loader flags and switches two of them off.
 * @After turns sound support off and restores the saved flags, so the singleton loader leaves each
 * test as it found it.
 */
package privabex.engine.client.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.tasks.prompt.ToggleButton;
import privabex.engine.client.ui.dialog.SettingsDialog;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.CookiesUtil.EngineCookie;

/**
 * The home screen's own jobs: J13 the forum link, J14 the settings dialog of its settings button,
 * whose toggles each set the loader's flag and keep it in a cookie (GameStartupTask reads the
 * cookies back into the same flags at the next start).
 */
public class HomeJobsTest {

    /**
     * Runs once after every test in the class has finished, so the host is stopped a single time.
     */
    @AfterClass
    public static void giveBackTheHost() throws Exception {
        privabex.engine.client.ui.dialog.registration.AccountHost.stop();
    }
    /**
     * The loader is a singleton, so the flags the toggles set here are the same flags later tests
     * and classes read.
     */
    private final PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();

    /**
     * Sound support is switched on before registerAllAssets is called, so the assets are
     * registered while the host reports sound support.
     */
    @Before
    public void host() throws Exception {
        start();
        reset();
        enterMap();
        // this host plays sounds (the loader sets it once the sound files load)
        soundsSupported(true);
        MapScreen.getGameEngine().getSoundManager().registerAllAssets();
    }

    /**
     * The saved flags in a fixed order: 0 offline, 1 music disabled, 2 fast mode, 3 language
     * filter. quiet restores them by the same indices.
     */
    private boolean[] flags;

    @Before
    public void knownFlags() {
        flags = new boolean[] {loader.isOfflineMode(), loader.isMusicDisabled(), loader.isFastMode(), loader.isLanguageFilterEnabled()};
        // With offline mode and the filter off, one click on the effects toggle and one on the
        // filter toggle turns each flag on, as j14 asserts.
        loader.setOfflineMode(false);
        loader.setLanguageFilterEnabled(false);
    }

    @After
    public void quiet() throws Exception {
        // Sound support goes off first; then each flag gets its saved value back, even if the test
        // changed it.
        soundsSupported(false);
        loader.setOfflineMode(flags[0]);
        loader.setMusicDisabled(flags[1]);
        loader.setFastMode(flags[2]);
        loader.setLanguageFilterEnabled(flags[3]);
    }

    /**
     * Calls AssetLoader's private setSoundsSupported on its shared instance through reflection; a
     * missing method or a failing call is thrown out of the test.
     */
    private static void soundsSupported(boolean supported) throws Exception {
        Method set = AssetLoader.class.getDeclaredMethod("setSoundsSupported", boolean.class);
        set.setAccessible(true);
        set.invoke(AssetLoader.instance, supported);
    }

    /**
     * One empty list serves as both the all-time and the monthly list.
     */
    private static HomeScreen home() {
        HighscoreList none = new HighscoreList(new ArrayList<>());
        return new HomeScreen(none, none);
    }

    @Test(timeout = 60000)
    public void j13TheForumLinkOpensTheForumInTheBrowser() {
        // A click at (5, 5) is handled, and exactly one URL, the forum's, is recorded in the
        // host's urls list.
        assertTrue(home().forumLinkDrawable.onClick(5, 5));
        assertEquals(1, urls.size());
        assertEquals(GameConstants.forumUrl, urls.get(0));
    }

    @Test(timeout = 60000)
    public void j14SettingsTogglesTakeEffectAndAreKept() throws Exception {
        // music was switched off in an earlier session (the start reads its cookie)
        loader.setMusicDisabled(true);
        // The autosave toggle is the inverse of fast mode: with fast mode off it starts checked,
        // and one click turns fast mode on and sets the autosave-disabled cookie.
        loader.setFastMode(false);
        // as the home screen's settings button opens it (the screen's account bar needs loaded
        // pictures, so the screen is not shown here)
        SettingsDialog settings = new SettingsDialog();
        // Opened through the WindowManager, as the settings button opens it.
        WindowManager.getInstance().open(settings);
        // The toggles are read by their private field names, so renaming a field in SettingsDialog
        // breaks this test.
        ToggleButton music = (ToggleButton) field(settings, "musicToggle");
        ToggleButton autosave = (ToggleButton) field(settings, "autosaveToggle");
        ToggleButton filter = (ToggleButton) field(settings, "languageFilterToggle");
        ToggleButton effects = (ToggleButton) field(settings, "soundEffectsToggle");
        // The music toggle is checked when music is enabled, so the disabled flag set above shows
        // it unchecked.
        assertFalse("music shows as off", music.getChecked());
        assertTrue(autosave.getChecked());

        // Re-enabling music removes its cookie (null), while each of the other three toggles, once
        // switched, leaves its cookie set.
        music.onClick(0, 0);
        assertFalse(loader.isMusicDisabled());
        assertNull(CookiesUtil.getCookie(EngineCookie.COOKIE_SETTINGS_SOUNDMUSIC_DISABLED));
        autosave.onClick(0, 0);
        assertTrue(loader.isFastMode());
        assertNotNull(CookiesUtil.getCookie(EngineCookie.COOKIE_SETTINGS_AUTOSAVE_DISABLED));
        filter.onClick(0, 0);
        assertTrue(loader.isLanguageFilterEnabled());
        assertNotNull(CookiesUtil.getCookie(EngineCookie.COOKIE_SETTINGS_LANGUAGEFILTER_ENABLED));
        // The sound effects toggle drives the loader's offline mode flag and the
        // sound-effects-disabled cookie; with it on, playing a sound returns 0.
        effects.onClick(0, 0);
        assertTrue(loader.isOfflineMode());
        assertNotNull(CookiesUtil.getCookie(EngineCookie.COOKIE_SETTINGS_SOUNDFX_DISABLED));
        assertEquals(0L, MapScreen.getGameEngine().getSoundManager().playSound(MapScreen.getGameEngine().getSoundManager().trackPathI()));

        // shown again: each toggle reads its own flag
        SettingsDialog again = new SettingsDialog();
        assertTrue(((ToggleButton) field(again, "musicToggle")).getChecked());
        assertFalse(((ToggleButton) field(again, "autosaveToggle")).getChecked());
        assertFalse(((ToggleButton) field(again, "soundEffectsToggle")).getChecked());
        assertTrue(((ToggleButton) field(again, "languageFilterToggle")).getChecked());
        // The first dialog's toggles still work; the third click turns the filter off again and
        // removes its cookie.
        effects.onClick(0, 0);
        autosave.onClick(0, 0);
        filter.onClick(0, 0);
        assertNull(CookiesUtil.getCookie(EngineCookie.COOKIE_SETTINGS_LANGUAGEFILTER_ENABLED));
    }

    @Test(timeout = 60000)
    public void aServerAnswerWithoutTheMonthListStillShowsTheAllTimeList() {
        // the configuration answer carries no recent highscores
        HighscoreList allTime = new HighscoreList(new ArrayList<>());
        // The null monthly list is given both to the constructor and to updateHighscores;
        // monthList stays null while allTimeList is built.
        HomeScreen home = new HomeScreen(allTime, null);
        home.updateHighscores(allTime, null);
        assertNull(home.monthList);
        assertNotNull(home.allTimeList);
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses, so the field
     * must be declared there.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
