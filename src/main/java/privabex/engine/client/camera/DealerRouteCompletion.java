/*
 * Runs once the dealer reaches the end of the route that DeployDealerTask sets up, then claims the
 * enemy gangs whose ground the dealer now stands on. Pedestrians on every candidate route of the
 * load location are refreshed against the current map, and a player state event is queued for
 * later. Each gang found at the centre of the dealer's new spot is added to the gangster's
 * instances, unless it is already allowed, was recorded at the old spot, or the hostility change
 * fails.
 */
package privabex.engine.client.camera;

import java.util.Iterator;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.player.PlayerStateEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class DealerRouteCompletion implements Callback {

    DealerRouteCompletion(final DeployDealerTask ptask, final List ptargets) {
        task = ptask;
        targets = ptargets;
    }

    @Override
    public void perform()
    {
        // The pedestrians on each candidate route come from the query kept by DeployDealerDelayed,
        // and each one is updated against the map that is shown now.
        for (final Iterator i = task.delayed.layout.resourceLoad.loadLocation.candidates.iterator(); i.hasNext();) {
            final Route route = (Route) i.next();
            for (final Iterator i1 = task.delayed.query.getPedestrians(route).iterator(); i1.hasNext();) {
                final Pedestrian pedestrian = (Pedestrian) i1.next();
                pedestrian.updateNearby(MapScreen.getInstance().getMap());
            }
        }
        Log.debug(new String(new char[]{'P', 'o', 's', 'i', 't', 'i', 'o', 'n', 'e', 'd', ' ', 'd', 'e', 'a', 'l', 'e', 'r', ',', ' ', 'u', 'p', 'd', 'a', 't', 'i', 'n', 'g', ' ', 't', 'e', 'r', 'r', 'i', 't', 'o', 'r', 'y'}));
        // The player state event is queued on the loader's task queue instead of being fired inline.
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {

            @Override
            public void perform() {
                EventSource.fire(new PlayerStateEvent());
            }
        });
        final MapInstanceAbstract mapinstance = task.delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.getMapInstance();
        final Position position = new Position(task.delayed.layout.resourceLoad.loadLocation.position);
        // move to the centre of the gangster's bounding box
        position.translate(task.delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.getBounds2().getMinX2() + task.delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.getBounds2().getWidth() / 2, task.delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.getBounds2().getMinY2() + task.delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.getBounds2().getHeight() / 2);
        // The gangs are looked up at the centre of the dealer's box. For example, bounds minX 2
        // and width 4 give an X offset of 2 + 4 / 2 = 4.
        for (final Iterator i2 = mapinstance.getGangsAtPosition(position).iterator(); i2.hasNext();) {
            final EnemyGangInstance gang = (EnemyGangInstance) i2.next();
            // Gangs already allowed for the gangster are skipped before any hostility change is
            // tried.
            if (task.delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.isInstanceAllowed(gang))
                continue;
            // targets is null on a first deployment, so this check is skipped. On a reposition it
            // holds the gangs found at the old spot, and their relationship stays unchanged.
            if ((targets != null) && (targets.contains(gang)))
                continue;
            // The gang is logged and added only when the hostility change reports success; a false
            // result leaves it out.
            if (!(task.delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.getMapInstance().changeGangHostility(gang, EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_SETUPDEALERONENEMYTERRITORY, 1))) {
                continue;
            }
            Log.debug(new String(new char[]{'P', 'l', 'a', 'y', 'e', 'r', ' ', 'd', 'e', 'p', 'l', 'o', 'y', 'e', 'd', ' ', 'a', ' ', 'd', 'e', 'a', 'l', 'e', 'r', ' ', 't', 'o', ' ', 't', 'e', 'r', 'r', 'i', 't', 'o', 'r', 'y', ' ', 'o', 'f', ' ', 'o', 'f', ' ', 'e', 'n', 'e', 'm', 'y', ' ', 'g', 'a', 'n', 'g', ' ', '['}) + gang.getGang().getName() + new String(new char[]{']', ',', ' ', 'r', 'e', 'g', 'i', 's', 't', 'e', 'r', 'e', 'd', ' ', 'g', 'a', 'n', 'g', ' ', 'r', 'e', 'l', 'a', 't', 'i', 'o', 'n', 's', 'h', 'i', 'p', ' ', 'c', 'h', 'a', 'n', 'g', 'e'}));
            task.delayed.layout.resourceLoad.loadLocation.gangPlacer.gangster.addInstance(gang);
        }

    }

    /**
     * The gangs at the dealer's centre before it was moved, or null when the dealer is placed for
     * the first time.
     */
    final List targets;

    final DeployDealerTask task;


}
