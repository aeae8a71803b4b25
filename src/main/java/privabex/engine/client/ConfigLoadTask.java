/*
 * Finishes loading once a configuration response has arrived: it installs the player profile, a
 * new hint manager and a map instance on the loader reached through loadCallback.outer.loader,
 * then hands off to asset loading. The order matters because playerProfile is written first and is
 * read later by the logging and by MapScreen.createGameState. When the original request exists and
 * the response carries force-applied results, the open map is refreshed and their counts are
 * reported. Last, the high-score flag is taken from a cookie, a WorkerStopEvent is fired,
 * GameStartupTask is registered on gameMenu, and AssetLoader.loadForState starts with a
 * LoadProgressListener.
 */
package privabex.engine.client;

import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.message.command.ConfigurationGetResponse;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.worker.WorkerStopEvent;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;

/**
 * Runs as a Callback whose state is fixed at construction; the instance is passed as this to
 * ResponseMapInstanceSupplier, GameStartupTask and LoadProgressListener, which can reach these
 * package-private fields.
 */
class ConfigLoadTask implements Callback {

    /**
     * Gives access both to the loader, through outer.loader, and to the request that produced the
     * response, through getRequest().
     */
    final ConfigurationLoadCallback loadCallback;
    /**
     * May be null, which selects the default-profile branch in perform.
     */
    final Profile profile;
    /**
     * Only dereferenced after getRequest() returns non-null, because the && below short-circuits.
     */
    final ConfigurationGetResponse response;

    /**
     * Stores the arguments as given, with no null checks.
     */
    ConfigLoadTask(ConfigurationLoadCallback callback, Profile p, ConfigurationGetResponse response1) {
        loadCallback = callback;
        profile = p;
        response = response1;
    }

    @Override
    public void perform()
    {
        // playerProfile must be set on both branches, since the logging, createGameState and the
        // rest of this method read it. With no profile given (a new player), the loader's default
        // profile is wrapped instead.
        if(profile == null)
            loadCallback.outer.loader.playerProfile = new PrivabexEngineCoreLoader.ProfileHolder(loadCallback.outer.loader.createDefaultProfile());
        else
        {
            // Writes playerProfile before anything reads it, including the debug line that
            // follows, which appends the holder's string form to a fixed label.
            loadCallback.outer.loader.playerProfile = new PrivabexEngineCoreLoader.ProfileHolder(profile);
            Log.debug((new StringBuilder()).append(new String(new char[] {
                (char)Math.abs(76), (char)Math.abs(111), (char)Math.abs(97), (char)Math.abs(100), (char)Math.abs(101), (char)Math.abs(100), (char)Math.abs(32), (char)Math.abs(101), (char)Math.abs(120), (char)Math.abs(105), 
                (char)Math.abs(115), (char)Math.abs(116), (char)Math.abs(105), (char)Math.abs(110), (char)Math.abs(103), (char)Math.abs(32), (char)Math.abs(112), (char)Math.abs(114), (char)Math.abs(111), (char)Math.abs(102), 
                (char)Math.abs(105), (char)Math.abs(108), (char)Math.abs(101), (char)Math.abs(44), (char)Math.abs(32)
            })).append(loadCallback.outer.loader.playerProfile).toString());
            // Both the null and empty checks are needed before get(0), which would throw on an
            // empty list; only the first restriction's enemies are logged, however many
            // restrictions there are.
            if(loadCallback.outer.loader.playerProfile.profile.getMapState().getMapRestrictions() != null && !loadCallback.outer.loader.playerProfile.profile.getMapState().getMapRestrictions().isEmpty())
                Log.debug((new StringBuilder()).append(new String(new char[] {
                    (char)Math.abs(65), (char)Math.abs(99), (char)Math.abs(99), (char)Math.abs(101), (char)Math.abs(115), (char)Math.abs(115), (char)Math.abs(105), (char)Math.abs(98), (char)Math.abs(108), (char)Math.abs(101), 
                    (char)Math.abs(32), (char)Math.abs(97), (char)Math.abs(114), (char)Math.abs(101), (char)Math.abs(97), (char)Math.abs(32), (char)Math.abs(98), (char)Math.abs(111), (char)Math.abs(117), (char)Math.abs(110), 
                    (char)Math.abs(100), (char)Math.abs(115), (char)Math.abs(32), (char)Math.abs(61), (char)Math.abs(32)
                })).append(((MapRestriction)loadCallback.outer.loader.playerProfile.profile.getMapState().getMapRestrictions().get(0)).getEnemies()).toString());
        }
        // A fresh HintManager replaces any previous hintManager each time this task runs.
        loadCallback.outer.loader.hintManager = new HintManager();
        // Fixed debug message marking the start of map setup.
        Log.debug(new String(new char[] {
            (char)Math.abs(73), (char)Math.abs(110), (char)Math.abs(105), (char)Math.abs(116), (char)Math.abs(105), (char)Math.abs(97), (char)Math.abs(108), (char)Math.abs(105), (char)Math.abs(122), (char)Math.abs(105), 
            (char)Math.abs(110), (char)Math.abs(103), (char)Math.abs(32), (char)Math.abs(109), (char)Math.abs(97), (char)Math.abs(112)
        }));
        // Installed after playerProfile is set, so the supplier built from this task sees the new
        // profile through the shared loader.
        loadCallback.outer.loader.setMapInstance(new ResponseMapInstanceSupplier(this));
        // Refresh and report happen only when both hold; with no request the response's
        // force-applied results are never read.
        if(loadCallback.getRequest() != null && response.getForceAppliedResults().hasResults())
        {
            Log.debug(new String(new char[] {
                (char)Math.abs(82), (char)Math.abs(101), (char)Math.abs(115), (char)Math.abs(117), (char)Math.abs(108), (char)Math.abs(116), (char)Math.abs(115), (char)Math.abs(32), (char)Math.abs(119), (char)Math.abs(101), 
                (char)Math.abs(114), (char)Math.abs(101), (char)Math.abs(32), (char)Math.abs(102), (char)Math.abs(111), (char)Math.abs(114), (char)Math.abs(99), (char)Math.abs(101), (char)Math.abs(32), (char)Math.abs(97), 
                (char)Math.abs(112), (char)Math.abs(112), (char)Math.abs(108), (char)Math.abs(105), (char)Math.abs(101), (char)Math.abs(100), (char)Math.abs(32), (char)Math.abs(98), (char)Math.abs(121), (char)Math.abs(32), 
                (char)Math.abs(116), (char)Math.abs(104), (char)Math.abs(101), (char)Math.abs(32), (char)Math.abs(115), (char)Math.abs(101), (char)Math.abs(114), (char)Math.abs(118), (char)Math.abs(101), (char)Math.abs(114), 
                (char)Math.abs(32), (char)Math.abs(116), (char)Math.abs(111), (char)Math.abs(32), (char)Math.abs(108), (char)Math.abs(111), (char)Math.abs(99), (char)Math.abs(97), (char)Math.abs(108), (char)Math.abs(32), 
                (char)Math.abs(112), (char)Math.abs(114), (char)Math.abs(111), (char)Math.abs(102), (char)Math.abs(105), (char)Math.abs(108), (char)Math.abs(101), (char)Math.abs(44), (char)Math.abs(32), (char)Math.abs(115), 
                (char)Math.abs(97), (char)Math.abs(118), (char)Math.abs(105), (char)Math.abs(110), (char)Math.abs(103), (char)Math.abs(32), (char)Math.abs(105), (char)Math.abs(116), (char)Math.abs(32), (char)Math.abs(108), 
                (char)Math.abs(111), (char)Math.abs(99), (char)Math.abs(97), (char)Math.abs(108), (char)Math.abs(108), (char)Math.abs(121), (char)Math.abs(32), (char)Math.abs(110), (char)Math.abs(111), (char)Math.abs(119)
            }));
            // Lets an already open map pick up the applied results; nothing is refreshed if it is
            // not open.
            loadCallback.outer.loader.currentMap.refreshIfOpen();
            // The report places the number of mission info results and the number of arrests
            // between fixed labels, so 2 missions and 1 arrest yield the label text followed by 2,
            // a separator, then 1.
            PrivabexEngineCoreLoader.reportMessage((new StringBuilder()).append(new String(new char[] {
                (char)Math.abs(70), (char)Math.abs(111), (char)Math.abs(114), (char)Math.abs(99), (char)Math.abs(101), (char)Math.abs(32), (char)Math.abs(97), (char)Math.abs(112), (char)Math.abs(112), (char)Math.abs(108), 
                (char)Math.abs(105), (char)Math.abs(101), (char)Math.abs(100), (char)Math.abs(32), (char)Math.abs(114), (char)Math.abs(101), (char)Math.abs(115), (char)Math.abs(117), (char)Math.abs(108), (char)Math.abs(116), 
                (char)Math.abs(115), (char)Math.abs(32), (char)Math.abs(116), (char)Math.abs(111), (char)Math.abs(32), (char)Math.abs(108), (char)Math.abs(111), (char)Math.abs(99), (char)Math.abs(97), (char)Math.abs(108), 
                (char)Math.abs(32), (char)Math.abs(103), (char)Math.abs(97), (char)Math.abs(109), (char)Math.abs(101), (char)Math.abs(115), (char)Math.abs(116), (char)Math.abs(97), (char)Math.abs(116), (char)Math.abs(101), 
                (char)Math.abs(44), (char)Math.abs(32), (char)Math.abs(109), (char)Math.abs(105), (char)Math.abs(115), (char)Math.abs(115), (char)Math.abs(105), (char)Math.abs(111), (char)Math.abs(110), (char)Math.abs(115), 
                (char)Math.abs(32), (char)Math.abs(61), (char)Math.abs(32)
            })).append(response.getForceAppliedResults().getMissionInfoResults().size()).append(new String(new char[] {
                (char)Math.abs(44), (char)Math.abs(32), (char)Math.abs(97), (char)Math.abs(114), (char)Math.abs(114), (char)Math.abs(101), (char)Math.abs(115), (char)Math.abs(116), (char)Math.abs(115), (char)Math.abs(32), 
                (char)Math.abs(61), (char)Math.abs(32)
            })).append(response.getForceAppliedResults().getArrests().size()).append(new String(new char[0])).toString());
        }
        // Depends only on whether the cookie exists, not on its value; a missing cookie gives
        // false.
        loadCallback.outer.loader.highScoreEnabled = CookiesUtil.getCookie(CookiesUtil.EngineCookie.COOKIE_HASHIGHSCORE) != null;
        // Fired before the game state is built and assets start loading.
        EventSource.fire(new WorkerStopEvent());
        // Built from whichever profile was installed above, so a new player gets the default
        // profile's state, together with the current map and the tutorial decision.
        AssetLoader.GameState state = MapScreen.createGameState(loadCallback.outer.loader.playerProfile.profile, loadCallback.outer.loader.currentMap.getMap(), MapScreen.shouldShowTutorial());
        Log.debug(new String(new char[] {
            (char)Math.abs(76), (char)Math.abs(111), (char)Math.abs(97), (char)Math.abs(100), (char)Math.abs(105), (char)Math.abs(110), (char)Math.abs(103), (char)Math.abs(32), (char)Math.abs(97), (char)Math.abs(115), 
            (char)Math.abs(115), (char)Math.abs(101), (char)Math.abs(116), (char)Math.abs(115), (char)Math.abs(32), (char)Math.abs(100), (char)Math.abs(117), (char)Math.abs(114), (char)Math.abs(105), (char)Math.abs(110), 
            (char)Math.abs(103), (char)Math.abs(32), (char)Math.abs(105), (char)Math.abs(110), (char)Math.abs(105), (char)Math.abs(116), (char)Math.abs(105), (char)Math.abs(97), (char)Math.abs(108), (char)Math.abs(105), 
            (char)Math.abs(122), (char)Math.abs(97), (char)Math.abs(116), (char)Math.abs(105), (char)Math.abs(111), (char)Math.abs(110)
        }));
        // Registered before loadForState starts, so the completion task is in place whenever
        // loading completes.
        loadCallback.outer.loader.gameMenu.setOnComplete(new GameStartupTask(this));
        // The final flag is true only when Facebook login info is present on the core loader.
        AssetLoader.instance.loadForState(state, new LoadProgressListener(this), (PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo() != null));
    }
}
