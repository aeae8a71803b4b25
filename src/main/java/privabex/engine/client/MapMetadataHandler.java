/*
 * Receives map metadata and enters the game with a MapLoadAction for it, first resetting tutorial
 * state when built with tutorial set.
 */
package privabex.engine.client;

import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;

class MapMetadataHandler implements CallbackParam<MapMetadata> {

    final privabex.engine.client.PrivabexEngineCoreLoader loader;
    final boolean tutorial;

    MapMetadataHandler(privabex.engine.client.PrivabexEngineCoreLoader loader, boolean tutorial) {
        this.loader = loader;
        this.tutorial = tutorial;
    }

    @Override
    public void perform(MapMetadata metadata) {
        // For a tutorial run, the tutorial-complete and instructions don't-show cookies are
        // cleared, the home screen is hidden and loaderStarted is reset to false, all before
        // enterGame.
        if (tutorial) {
            CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE);
            CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_INSTRUCTIONS_DONTSHOW);
            loader.getHomeScreen().setVisible(false);
            PrivabexEngineCoreLoader.getConfig().loaderStarted = false;
        }
        loader.enterGame(new MapLoadAction(this, metadata), null, null);
    }
}
