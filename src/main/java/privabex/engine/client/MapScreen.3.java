package privabex.engine.client;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.model.PedestrianEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.drawer.TimedNotice;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.player.Distributor;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.Walker;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.ShapeTileLayer;
import privabex.engine.client.ambush.NamedTask;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.dispatch.WorkerTask;

public class MapScreen implements InGameMenuDialog.InGameMenuHost {

    MapInstanceAbstract.MapQueryAbstract mapQuery2;
    BottomToggleBar mapRenderer;

    private List<Task> listeners = new ArrayList<Task>();
    private ShapeTileLayer cursorSprite;
    private List<Drawable.DrawableAnimatedAndRemovable> animations = new ArrayList<Drawable.DrawableAnimatedAndRemovable>();
    private Position lastPosition;
    private NamedTask[] entities;
    private AssetLoadDialog menuDialog;
    private BannerPanel bannerPanel;
    private boolean initialized;
    private boolean ready;
    private ICanvas canvas;
    private long lastTime;
    private long lastSpawnTime;
    private TimedNotice activeMenu;
    /**
     * This is volatile because the scheduled task reads it when it creates pedestrians.
     */
    private volatile float zoom;
    private boolean dirty;
    private boolean finished;

    MapInstanceAbstract map;
    private EngineConfig gameSettings;
    HumanPlayer player;
    private WorkerTask gameTimer = PrivabexEngineCoreLoader.getEngineRoot().getScheduler().schedule(new Callback() {

        long lastCheckTime;
        // These maps are keyed by Route object, so a route's countdown carries over between runs
        // only if getRoutes yields equal keys each time.
        Map<Route, Long> routeCountdowns = new HashMap<Route, Long>();
        Map<Route, List<Long>> candidates = new HashMap<Route, List<Long>>();

        /*
         * Pedestrian controller. Counts down per route and, when a route is due, spawns a pedestrian on it.
         */
        @Override
        public synchronized void perform() {
            MapInstanceAbstract.MapQueryAbstract query = map.getQuery();
            for (Route route : getMap().getRoutes()) {
                String routeId = route.getId();
                Long countdown = routeCountdowns.get(route);
                Long nextDown = countdown != null ? countdown - 1 : 0;
                routeCountdowns.put(route, nextDown);
                if (nextDown <= 0) {
                    // Rounded, this gives a countdown of 5 to 35 runs; a route seen for the first
                    // time counts as due at once, since a missing countdown becomes 0.
                    long nextUp = Math.round(Math.random() * 30 + 5);    // 5-35 runs of this task
                    if (gameSettings.denseTraffic) {
                        // Integer division: 5..19 becomes 0 and 20..35 becomes 1, so with dense
                        // traffic a route is due again on the next run or the one after.
                        nextUp /= 20;
                    }
                    routeCountdowns.put(route, nextUp);

                    boolean fillRoute = false;
                    if (!map.isPedestrianRoute(route.getId())) {
                        // Routes not marked as pedestrian routes are filled only when allowTrade
                        // agrees, not by head count.
                        fillRoute = allowTrade(route, candidates, -1);
                    } else {
                        // One pedestrian per 300 units of route length, at least 1; for example,
                        // length 900 allows 3, and 60 with dense traffic.
                        int routeMinimum = Math.max(1, route.getLength() / 300);
                        if (gameSettings.denseTraffic) {
                            routeMinimum *= 20;
                        }
                        fillRoute = query.countPedestrians(route) < routeMinimum;
                    }

                    if (fillRoute) {
                        Route tmpRoute;
                        Boolean reversed;
                        if (Math.random() > 0.5) {
                            // The points are copied first because Collections.reverse reorders the
                            // list in place and must not touch the source route.
                            List<Position> linkedPoints = new ArrayList<Position>(route.getPoints());
                            Collections.reverse(linkedPoints);
                            tmpRoute = new Route(linkedPoints);
                            reversed = true;
                        } else {
                            tmpRoute = new Route(new ArrayList<Position>(route.getPoints()));
                            reversed = false;
                        }
                        tmpRoute.setReversed(reversed);
                        // The spawned route keeps the source route's id in either direction.
                        tmpRoute.setId(routeId);
                        Pedestrian action = getMap().createPedestrian(tmpRoute, tmpRoute, player, zoom);
                        getMap().addPedestrian(action);
                        {
                            if (action instanceof Distributor) {
                                // The dialog shows only when more than 2 minutes (120000 ms) have
                                // passed since the last Distributor spawn.
                                if (System.currentTimeMillis() - lastCheckTime > 120000) {
                                    new TimedDialog(new String(new char[]{(char) (int) Math.abs(68.0F), (char) Math.abs(105),
                                            (char) (int) Math.abs(115.0F), 't', (char) (int) Math.abs(114L), 'i',
                                            (char) Math.abs(98), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116L),
                                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L), ' ',
                                            (char) (int) Math.abs(115.0), 'p', (char) (int) Math.abs(111.0),
                                            (char) Math.abs(116), 't', (char) (int) Math.abs(101.0), 'd',
                                            (char) Math.abs(33)}), true).addToScreen();
                                }
                                // This is updated on every Distributor spawn, shown or not, so
                                // back-to-back spawns keep the dialog hidden.
                                lastCheckTime = System.currentTimeMillis();
                            }

                        }
                        if (action instanceof Walker) {
                            action.reset();
                        }
                        // The event fires only after the pedestrian has been added to the map and
                        // any Walker has been reset.
                        EventSource.fire(new PedestrianEvent(action));
                    }
                }
            }
        }
    });
    private Position origin = new Position(0, 0);
    private Position cameraPosition = new Position(0, 0);
    private Throttle updateThrottle = new Throttle(500);
    private Position referencePosition = new Position(0, 0);
    private List<VehicleInstance> vehicles = new ArrayList<VehicleInstance>();
}
