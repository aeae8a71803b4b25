package privabex.engine.client;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.ambush.AmbushSession;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Neighborhood;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.enemy.EnemyGangster;
import privabex.engine.client.ui.dialog.hints.HintManager;

/**
 * J27 enemy-gang ambush on foot: a hostile gang (formed around its boss with the map's own
 * addEnemyGang) whose ambush is due (the timer shortened: its session is triggered at once) sends
 * a member of the gang onto the map at the edge of the view (MapScreen's foot
 * ambush task, createAmbushCallback, MapInstanceAbstract.addEnemies, Gangster.setupAmbush), who
 * sets off on his way up to the player (the gangster's idle state).
 */
public class AmbushJobsTest {

    @AfterClass
    public static void leave() throws Exception {
        PlayWorld.leave();
    }

    @Test
    public void aHostileGangsDueAmbushSendsItsGangstersAtThePlayer() throws Exception {
        PlayWorld.loader().hintManager = new HintManager(); // as ConfigLoadTask, before the map
        MapInstanceAbstract map = PlayWorld.map(2000, 500);
        MapScreen screen = PlayWorld.screen(map);
        screen.setPaused(false);
        // the session start's minimap (miniMap = dashboardMiniMap), drawing aside
        MiniMap miniMap = new MiniMap(map, screen.getPlayer(), new BannerPanel(map, screen.getPlayer())) {
            @Override
            public void render(MapInstanceAbstract m, List<AbstractPlayer> players, List<VehicleInstance> vehicles) {
            }
        };
        for (String name : new String[] {"miniMap", "dashboardMiniMap"}) {
            Field field = MapScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(screen, miniMap);
        }
        // a street the ambushers come along
        Route street = new Route(Arrays.asList(new Route.WayPoint(400, 700), new Route.WayPoint(900, 700), new Route.WayPoint(1400, 700)));
        street.setPedestrianRouteId("street");
        street.setPedestrianRouteReversed(false);
        map.getPedestrianRoutes().add(street);
        // the whole map one neighbourhood, as the map's metadata and the profile's map state list it
        MapArea.NeighborhoodArea quarter = new MapArea.NeighborhoodArea();
        Field shape = MapArea.class.getDeclaredField("shape");
        shape.setAccessible(true);
        shape.set(quarter, new Rectangle(0, 0, 2000, 2000));
        Field data = MapInstanceAbstract.class.getDeclaredField("sectorData");
        data.setAccessible(true);
        ((MapInstanceAbstract.MapSectorData) data.get(map)).metadataObjects.neighborhoods.add(quarter);
        screen.getPlayer().getProfile().getMapState().getNeighborhoods().add(new Neighborhood(0L, 0, "Docks"));
        Gangster boss = Gangster.createByType(EnemyGangster.spriteSuffix, 900, 900, WeaponType.GUN, 50, Orientation.SOUTH, null, map);
        map.addAi(boss);
        EnemyGangInstance[] gang = new EnemyGangInstance[1];
        map.addEnemyGang(new ArrayList<>(Arrays.asList(boss)), boss, g -> gang[0] = g);
        PlayWorld.runFrames(50); // the gang's territory is laid out
        gang[0].getGang().setHostilityPercent(100);
        AmbushSession due = new AmbushSession(0);
        due.trigger(gang[0], false, false);
        PrivabexEngineCoreLoader.getInstance().enemyGangs.put(gang[0], due);
        // the ambush starts: a member of the gang comes in at the edge of the view
        Gangster ambusher = null;
        long end = System.currentTimeMillis() + 10000;
        while (ambusher == null) {
            assertTrue("an ambusher in time", System.currentTimeMillis() < end);
            PlayWorld.runFrames(0);
            for (AI ai : map.getAis()) {
                if (ai != boss && ai instanceof Gangster && ((Gangster) ai).getEnemyGangInstance() == gang[0]) {
                    ambusher = (Gangster) ai;
                }
            }
        }
        assertTrue(due.hasRetreatTimer());
        Rectangle view = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
        int x = ambusher.getX() + ambusher.getBounds2().getMinX2();
        int y = ambusher.getY() + ambusher.getBounds2().getMinY2();
        assertTrue("at the view's edge: " + x + "/" + y + " " + view, x == view.getMinX2() || x == view.getMinX2() + view.getWidth()
                || y == view.getMinY2() || y == view.getMinY2() + view.getHeight());
        // and he sets off at the player (on his way up to him, not aborted on the spot)
        // (then he runs at him, with pictures this map doesn't list)
        Gangster gunman = ambusher;
        PlayWorld.runUntil(() -> gunman.getRoute() != null && gunman.getRoute().getClass().getSimpleName().equals("AmbushRoute"), 5000);
        // once within 150 of the player he re-plans to wait where he stands: a route whose two
        // points are one spot, so on reaching the first he is sent onto the spot he stands on. That
        // step is none; it was NaN (0/0), which put him at x 0 (off the drawn map) for good
        gunman.setX(gunman.getX());
        gunman.setY(gunman.getY());
        gunman.moveTo(gunman.getX() + gunman.getBounds2().getMinX2(), gunman.getY() + gunman.getBounds2().getMinY2(), 0);
        assertTrue(gunman.getVelocity().getX() == 0 && gunman.getVelocity().getY() == 0);
    }
}
