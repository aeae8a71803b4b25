/*
 * Carries out a confirmed dealer placement when its scheduled tick arrives. It decides whether the
 * dealer is new or being moved, orders the gangster to the chosen spot, and gives it a one-point
 * route whose completion DealerRouteCompletion handles. After that it may show the player menu
 * and, for a first deployment in multiplayer, a share dialog. The map is closed at the end of a
 * tick that succeeds. The delayed field links to the layout, the load location and the gangster
 * chosen earlier.
 */
package privabex.engine.client.camera;

import java.util.Arrays;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.Route;
import privabex.engine.client.integration.facebook.share.FacebookPromptMessage;
import privabex.engine.client.integration.facebook.share.FacebookShareDialog;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.w.ScheduledTask;

class DeployDealerTask extends ScheduledTask {

    DeployDealerTask(final DeployDealerDelayed ppdelayed) {
        delayed = ppdelayed;
    }

    @Override
    public void onTick()
    {
        // A dead, transacting or panicked gangster makes the tick return at once, with no stats,
        // no route and no map close.
        if (delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.isDead()) {
            return;
        }
        if (delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.isTransacting()) {
            return;
        }
        if (delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.isPanicked())
            return;
        try {
            final boolean movedealer;
            // An anchor with a rounded X above zero marks a dealer that is already placed, so this
            // counts as a reposition. A null anchor, or an X of zero or less, counts as a new
            // deployment.
            if ((delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.getAnchorPosition() != null) && (delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.getAnchorPosition().getRoundedX() > 0)) {
                Stats.logResource(Stats.StatsResource.WORKER_DEALER_REPOSITIONED);
                movedealer = true;

            }
            else {
                Stats.logResource(Stats.StatsResource.WORKER_DEPLOYED_DEALER);
                movedealer = false;

            }
            try {
                CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_HINT_DEPLOY, "true");
                final List targets;
                if (movedealer) {
                // This is read before setOrderedPosition below, so the list holds the gangs at the
                // dealer's old centre, and DealerRouteCompletion leaves those gangs unchanged.
                targets = delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.getMapInstance().getGangsAtPosition(delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.getCenterPosition());
                }
                else {
                targets = null;
                }
                delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.setOrderedPosition(delayed.layout.resourceLoad.loadLocation.position, delayed.layout.resourceLoad.loadLocation.orientation, movedealer);
                // The single waypoint is the target position offset by the bounds minimum. For
                // example, a rounded position of (100, 40) with a bounds minimum of (-8, -16)
                // gives (92, 24).
                final Route route =
                    new Route(Arrays.asList(
                        new Route.WayPoint[]{
                        new Route.WayPoint(delayed.layout.resourceLoad.loadLocation.position.getRoundedX() + delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.getBounds2().getMinX2(), delayed.layout.resourceLoad.loadLocation.position.getRoundedY() + delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.getBounds2().getMinY2())
                    }
                    )
                );
                route.setCompletionCallback(new DealerRouteCompletion(this, targets));
                delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.setRoute(route);
                MapScreen.getInstance().createSpeechBubble(Utterances.pickUtterance(Utterances.agreements), delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster);
                // The player menu opens only once the profile has two or more workers.
                if (MapScreen.getInstance().getPlayer().getProfile().getWorkers().size() >=2)
                    MapScreen.getInstance().showPlayerMenu();
            } catch (final Exception e) {
                throw new RuntimeException(new String(new char[]{'E', 'r', 'r', 'o', 'r', ' ', 'i', 'n', ' ', 'O', 'K', ' ', 'c', 'l', 'i', 'c', 'k', ' ', 'h', 'a', 'n', 'd', 'l', 'e', 'r', ' ', 'w', 'h', 'e', 'n', ' ', 'p', 'l', 'a', 'c', 'i', 'n', 'g', ' ', 'd', 'e', 'a', 'l', 'e', 'r', ',', ' ', 's', 'e', 't', 't', 'i', 'n', 'g', ' ', 'c', 'h', 'a', 'r', 'a', 'c', 't', 'e', 'r', ' ', 'p', 'r', 'o', 'p', 'e', 'r', 't', 'i', 'e', 's'}), e);
            }
            try {
                // The share dialog is shown only for a first deployment in multiplayer, and the
                // message index is the current worker count.
                if ((!movedealer) && (MapScreen.getInstance().isMultiplayer())) {
                    final FacebookShareDialog dialog = new FacebookShareDialog(new FacebookPromptMessage.IndexedMessage(MapScreen.getInstance().getPlayer().getProfile().getWorkers().size()), MapScreen.getInstance().getPlayer());
                    dialog.addToScreen();
                }

            } catch (final Exception e) {
                throw new RuntimeException(new String(new char[]{'E', 'r', 'r', 'o', 'r', ' ', 'i', 'n', ' ', 'O', 'K', ' ', 'c', 'l', 'i', 'c', 'k', ' ', 'h', 'a', 'n', 'd', 'l', 'e', 'r', ' ', 'w', 'h', 'e', 'n', ' ', 'p', 'l', 'a', 'c', 'i', 'n', 'g', ' ', 'd', 'e', 'a', 'l', 'e', 'r', ',', ' ', 'f', 'a', 'c', 'e', 'b', 'o', 'o', 'k', ' ', 's', 'h', 'a', 'r', 'e', ' ', 'o', 'p', 't', 'i', 'o', 'n'}), e);
            }
        } catch (final Exception e) {
            // Exceptions from the inner blocks are caught here as well, so they arrive wrapped
            // twice.
            throw new RuntimeException(new String(new char[]{'E', 'r', 'r', 'o', 'r', ' ', 'i', 'n', ' ', 'O', 'K', ' ', 'c', 'l', 'i', 'c', 'k', ' ', 'h', 'a', 'n', 'd', 'l', 'e', 'r', ' ', 'w', 'h', 'e', 'n', ' ', 'p', 'l', 'a', 'c', 'i', 'n', 'g', ' ', 'd', 'e', 'a', 'l', 'e', 'r'}), e);
        }
        // This is reached only when no exception was thrown.
        MapScreen.getInstance().closeMap(false);
        return;
    }

    final DeployDealerDelayed delayed;
}
