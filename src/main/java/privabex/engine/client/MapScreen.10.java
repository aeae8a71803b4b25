package privabex.engine.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.hints.HintBox;
import privabex.engine.client.logic.ClickOffset;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.logic.hud.HudBar;
import privabex.engine.client.logic.hud.HudLayer;
import privabex.engine.client.logic.hud.HudOverlay;
import privabex.engine.client.logic.hud.HudPanel;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.GameEngine;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.PlatformBridge;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Bystander;
import privabex.engine.client.player.Customer;
import privabex.engine.client.player.Distributor;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.RemotePedestrian;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.NoticeDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.tutorial.TutorialDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.w.Stopwatch;

public class MapScreen implements InGameMenuDialog.InGameMenuHost {
    private long lastUpdateTime;
    private GameLoop gameLoop;
    private boolean initialized;
    HudOverlay hudOverlay;
    private HintBox[] hintBoxes;
    private TutorialDialog tutorialDialog;
    private NoticeDialog rangeWarningDialog;
    private HudPanel hudPanel;
    private HudBar hudBar;
    private ICanvas canvas;
    private MapInstanceAbstract.MapQueryAbstract mapQuery;
    private long lastTickTime;
    private int tickCount;
    private long pauseTime;
    private HudLayer hudLayer;
    private InGameMenuDialog inGameMenu;
    private boolean started;
    private boolean disposed;
    private List<Listener> listeners = new ArrayList<>();
    private Stopwatch stopwatch = new Stopwatch(false);
    private List<Drawable> drawables = new ArrayList<>();
    private int previousX = -1;
    private int previousY = -1;
    private int previousElevation = -1;
    private RectangleMutable areaBounds = new RectangleMutable();
    private RectangleMutable edgeBounds = new RectangleMutable();
    private Position intersection = new Position(0, 0);
    MapInstanceAbstract map;
    private ClickOffset clickOffset;
    HumanPlayer player;
    long startTime;
    private boolean clearDealerOnSell;

    public static void logException(Throwable t) {
        getGameEngine().getInputDevice().reportException(t);
    }

    private boolean isDisabled(boolean value) {
        return false;
    }

    public static void logMessage(String message) {
        getGameEngine().getInputDevice().reportMessage(message);
    }

    /**
     * Rate-limits spawns on a route: records the spawn and returns true while the number of spawns
     * within the last minutes (1 to 10, by elapsed time) stays below the route's frequency.
     */
    final boolean tryRegisterSpawn(Route route, Map<Route, List<Long>> spawnTimes, float factor) {
        // A factor that is zero, negative or NaN fails the "> 0" test and counts as 1, so the
        // route's own frequency applies unscaled.
        float maxPerMinute = map.getRouteTypeInfo(route.getType()).getFrequency() * (!(factor > 0.0F) ? 1.0F : factor);
        List<Long> times = spawnTimes.get(route);
        // Each route gets its spawn-time list on first use, and the caller's map is changed in
        // place.
        if (times == null) {
            times = new ArrayList<>();
            spawnTimes.put(route, times);
        }
        // The window is the elapsed time in whole minutes, clamped to 1..10. The long division
        // truncates before rounding, so 150000 ms gives 2, 30000 ms gives 1 after the clamp, and
        // anything past ten minutes gives 10.
        int minutes = Math.max(1, Math.min(10, Math.round(stopwatch.getElapsed() / 60000L)));
        long now = stopwatch.getElapsed();
        // Times older than the window are dropped from the stored list, so it only holds spawns
        // that still count.
        Iterator<Long> iterator = times.iterator();
        int recent = 0;
        while (iterator.hasNext()) {
            if (iterator.next().longValue() > now - 60000 * minutes) {
                recent++;
                continue;
            }
            iterator.remove();
        }
        // This compares the average rate over the window with the limit. With a 2-minute window, 3
        // recent spawns and a frequency of 2, 1.5 < 2, so the spawn is recorded. The test is
        // strict, so a frequency of 0 never allows a spawn.
        if ((float) recent / minutes < maxPerMinute) {
            times.add(Long.valueOf(now));
            return true;
        }
        return false;
    }

    /**
     * Returns the map y for a screen point, adjusted for the elevation area under it,
     * or -1 where the point lies on the edge of an elevated area.
     */
    private int getElevatedY(int x, int y) {
        // Screen coordinates become map coordinates by adding the viewport origin.
        int mapX = x + PrivabexEngineCoreLoader.getInstance().getViewportX();
        int mapY = y + PrivabexEngineCoreLoader.getInstance().getViewportY();
        List<MapInstanceAbstract.MapQueryAbstract.ElevationAreaHit> hits = map.getQuery()
                .findElevationAreas(PrivabexEngineCoreLoader.getInstance().getViewportX(),
                PrivabexEngineCoreLoader.getInstance().getViewportY(),
                PrivabexEngineCoreLoader.getInstance().getViewportWidth(),
                PrivabexEngineCoreLoader.getInstance().getViewportHeight());
        // With no elevation areas in the viewport, the map y is returned unchanged.
        if (hits.isEmpty()) {
            return mapY;
        }
        MapArea.ElevationArea area = null;
        // The hits are scanned from last to first, so a later hit containing the point takes
        // precedence over earlier ones.
        for (int i = hits.size() - 1; i >= 0; i--) {
            MapInstanceAbstract.MapQueryAbstract.ElevationAreaHit hit = hits.get(i);
            MapArea.ElevationArea candidate = hit.area;
            // areaBounds is a shared field. The loop breaks right after a match, so it still holds
            // the matched area's bounds when the height-map scaling below reads it. Any bounds
            // call placed between the match and that use would break this.
            MapMetadata.getBounds(candidate, hit.offset, areaBounds);
            if (areaBounds.contains(mapX, mapY)) {
                area = candidate;
                break;
            }
            // A flat area has an edge strip |elevation| tall. It sits above the area for a
            // negative elevation and below it otherwise. A point in that strip counts as an edge.
            if (candidate.getSlope() == null) {
                int edgeY = candidate.getElevation() < 0
                        ? candidate.getY() - candidate.getElevationOffset() + candidate.getElevation()
                        : candidate.getY() + candidate.getHeight() - candidate.getElevationOffset();
                edgeBounds.set(candidate.getX(), edgeY, candidate.getWidth(), Math.abs(candidate.getElevation()));
                if (edgeBounds.contains(mapX, mapY)) {
                    return -1;
                }
            } else if (Orientation.EAST.equals(candidate.getOrientation())
                    || Orientation.WEST.equals(candidate.getOrientation())) {
                edgeBounds.set(candidate.getX(),
                        candidate.getY() + (candidate.getHeight() - Math.abs(candidate.getElevation())),
                        candidate.getWidth(), Math.abs(candidate.getElevation()));
                if (edgeBounds.contains(mapX, mapY)) {
                    int x1 = candidate.getX();
                    int y1 = candidate.getY() + candidate.getHeight() - Math.abs(candidate.getElevation());
                    int x2 = candidate.getX() + candidate.getWidth();
                    int y2 = candidate.getY() + candidate.getHeight();
                    if (candidate.getOrientation().equals(Orientation.WEST)) {
                        int swap = x2;
                        x2 = x1;
                        x1 = swap;
                    }
                    int left = candidate.getX();
                    if (GeometryUtil.getLineIntersection(x1, y1, x2, y2, mapX, mapY,
                            candidate.getWidth() / 2 + left, candidate.getY(), intersection) != null) {
                        return -1;
                    }
                }
            }
        }
        // A point outside every area, and on no edge, keeps its plain map y.
        if (area == null) {
            return mapY;
        }
        int offset;
        if (area.getHeightMap() != null) {
            // A height map is indexed in the area's own rows, so the offset into the drawn bounds
            // is scaled. For example, height 100, bounds height 120 and a point 60 rows into the
            // bounds give row round(area y + 50).
            float scale = (float) area.getHeight() / areaBounds.getHeight();
            offset = area.getElevationOffsetAt(mapX, Math.round(area.getY() + (mapY - areaBounds.getY()) * scale));
        } else {
            offset = area.getElevationOffset();
        }
        return mapY + offset;
    }

    private void handleShootClick(PrivabexEngineCoreLoader.MapClick click) {
        Log.debug(new String(new char[]{(char) (int) Math.abs(80L), 'l', (char) (int) Math.abs(97L), (char) Math.abs(121),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(115.0),
                (char) Math.abs(104), 'o', (char) Math.abs(111), (char) (int) Math.abs(116L),
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), (char) Math.abs(103),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98.0), 'y', (char) Math.abs(32),
                (char) (int) Math.abs(99.0F), 'l', 'i', 'c', (char) (int) Math.abs(107.0F)}));
        // These values are read before the shoot lock is taken. Only the fire decision itself is
        // made under the lock.
        long sinceLastShot = System.currentTimeMillis() - getPlayer().getLastShotTime();
        int fireDelay = getPlayer().getWeapon().getFireDelay(true);
        boolean outOfRange;
        // The weapon checks, aim-target update and firing happen under the player's shoot lock, so
        // they act as one step for anything else using that lock.
        synchronized (getPlayer().getShootLock()) {
            boolean canFire = getPlayer().isWeaponDrawn() && !getPlayer().isReloading() && sinceLastShot > fireDelay;
            boolean aiming = getPlayer().isAiming();
            // When aiming, the click needs both a ready weapon and a target. When not aiming, it
            // only updates aim and facing, and fires only if the weapon is ready. A busy player
            // ignores the click either way.
            if ((canFire && aiming ? getPlayer().hasTarget() : !aiming) && !getPlayer().isBusy()) {
                // The same offset of 29 is applied to the base y, the elevation lookup and the
                // elevation, so the three stay consistent.
                int baseY = click.getY() + clickOffset.getY() + 29;
                int targetY = getElevatedY(click.getX(), click.getY() + 29);
                int elevation = targetY - baseY + 29;
                // -1 marks a click on an area edge. The target is then placed at the player's own
                // elevation, replacing both values computed above.
                if (targetY == -1) {
                    targetY = player.getElevation() + baseY;
                    elevation = player.getElevation() + 29;
                }
                // The range check applies only while the player has a range origin. Without one,
                // any click position is accepted.
                if (getPlayer().getRangeOrigin() != null
                        && !AbstractPlayer.isWithinRange(getPlayer().getRangeOrigin(), getPlayer().getRangeRadius(),
                        getPlayer().getRangeAngle(), new Position(click.getX() + clickOffset.getX(), targetY))) {
                    outOfRange = true;
                } else {
                    getPlayer().getAimTarget().set(click.getX(), click.getY(), click.getX() + clickOffset.getX(),
                            targetY, elevation);
                    Orientation orientation = Orientation.fromDirection(getPlayer().getX(),
                            getPlayer().getY() - getPlayer().getElevation() - 29, getPlayer().getAimTarget().getX(),
                            getPlayer().getAimTarget().getY() - getPlayer().getAimTarget().getElevation(),
                            getPlayer().getOrientation());
                    getPlayer().setOrientation(orientation);
                    if (canFire) {
                        getPlayer().fire(getPlayer().createShot(true), null);
                    }
                    outOfRange = false;
                }
            } else {
                outOfRange = false;
            }
        }
        // The warning is shown after the lock is released. The dialog is created once, then reused
        // as a non-modal, auto-hiding notice.
        if (outOfRange) {
            if (rangeWarningDialog == null) {
                (rangeWarningDialog = new NoticeDialog(new String(new char[]{(char) Math.abs(79), 'u', 't', ' ',
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(102L), (char) Math.abs(32), 'r',
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F), 'g', 'e',
                        (char) (int) Math.abs(33L)}))).setAutoHide(true);
                rangeWarningDialog.setModal(false);
            }
            rangeWarningDialog.show();
        }
    }

    private boolean isNonCombatant(AbstractPlayer target) {
        // && binds tighter than ||. Dead targets, pedestrians of both kinds and distributors
        // always qualify. Gangsters qualify only when recruited, and bystanders only when passive
        // and the player has no relation to them.
        return target.isDead() || target instanceof Pedestrian || target instanceof RemotePedestrian
                || target instanceof Distributor || target instanceof Gangster && ((Gangster) target).isRecruited()
                || target instanceof Bystander && ((Bystander) target).isPassive() && player.getRelation(target) == null;
    }

    private int distanceToTerritory(EnemyGangInstance instance) {
        Rectangle rectangle = instance.getTerritory().getBounds();
        // This is the larger of the per-axis distances to the nearest vertical and nearest
        // horizontal edge line. At player (50, 10) with bounds x 0..100, y 0..40, the x distance
        // is 50 and the y distance is 10, giving 50. A point inside the territory still gets a
        // positive value.
        return Math.max(Math.min(Math.abs(player.getX() - rectangle.getX()),
                Math.abs(player.getX() - (rectangle.getX() + rectangle.getWidth()))),
                Math.min(Math.abs(player.getY() - rectangle.getY()),
                Math.abs(player.getY() - (rectangle.getY() + rectangle.getHeight()))));
    }

    private void addSellOption(List<CharacterPopup.Option> options, Customer customer) {
        // A disabled option gets a null callback. That happens when a dealer is needed but unset,
        // when the customer is already served, during any active mission other than ASSIST, when
        // the AI customer is busy, or while a range origin is set.
        boolean disabled = customer.requiresDealer() && customer.getPreferredDealer() == null || customer.isServed()
                || MultiplayerManager.getInstance().getActiveMission() != null
                && !MultiplayerManager.getInstance().getActiveMission().getType().equals(MissionType.ASSIST)
                || customer instanceof AI && ((AI) customer).isBusy() || getPlayer().getRangeOrigin() != null;
        options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(83.0F),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(108L), (char) (int) Math.abs(108L)}),
                disabled ? null : new Callback() {
            @Override
            public void perform() {
                Stats.record(Stats.StatsResource.CONTEXTMENU_SELL);
                // With no product, the player only gets a notice and then a hint. The customer is
                // not marked served, so the option stays available.
                if (MapScreen.this.getPlayer().getInventory().getProductCount() <= 0) {
                    MapScreen.getGameEngine().getImageManager()
                            .loadImage(new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103.0F), 'f',
                            'x', (char) (int) Math.abs(47.0F), 'o', (char) (int) Math.abs(117.0F),
                            (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0), (char) Math.abs(102),
                            (char) (int) Math.abs(112.0F), (char) Math.abs(114), (char) (int) Math.abs(111.0), 'd', 'u',
                            (char) (int) Math.abs(99.0F), 't', (char) (int) Math.abs(46.0), (char) (int) Math.abs(112L),
                            'n', 'g'}), new ImageManager.ImageCallback() {
                        @Override
                        public void onLoaded(PlatformBitmap bitmap) {
                            WindowManager.getInstance()
                                    .show(new NoticeDialog(bitmap,
                                    new String(new char[]{'Y', 'o', (char) (int) Math.abs(117.0F), '\'', 'r', 'e',
                                    (char) (int) Math.abs(32L), 'o', (char) (int) Math.abs(117L),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), 'o',
                                    (char) Math.abs(102), ' ', (char) Math.abs(112), (char) (int) Math.abs(114L),
                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(100L),
                                    (char) (int) Math.abs(117.0F), 'c', (char) Math.abs(116), '!'}),
                                    new Callback() {
                                @Override
                                public void perform() {
                                    MapScreen.this.getHints().show(CookiesUtil.EngineCookie.COOKIE_HINT_BUYPRODUCTFROMDEALER);
                                }
                            }));
                        }
                    });
                } else {
                    MapScreen.this.getHints().markSeen(CookiesUtil.EngineCookie.COOKIE_HINT_SELL);
                    // clearDealerOnSell affects only the next sale. It resets the customer's
                    // dealer and sets it waiting, then clears itself.
                    if (MapScreen.this.clearDealerOnSell) {
                        customer.setWaiting(true);
                        customer.setPreferredDealer(null);
                        MapScreen.this.clearDealerOnSell = false;
                    }
                    if (!customer.usesDealer()) {
                        MapScreen.this.createSprite(Utterances.format(Utterances.SELL_DIRECT, customer.getName()),
                                (AbstractPlayer) customer);
                    } else {
                        // With no living preferred dealer, the player sells directly. The early
                        // return skips the setServed call below.
                        if (customer.getPreferredDealer() == null || customer.getPreferredDealer().isDead()) {
                            MapScreen.this.getPlayer().sellTo(customer);
                            return;
                        }
                        AbstractPlayer dealer = customer.getPreferredDealer();
                        // The preferred dealer must be reachable; otherwise use the first reachable gangster dealer
                        if (!MapScreen.this.getMap().getAccessibleArea().contains(dealer.getPosition())) {
                            Log.debug(new String(new char[]{(char) (int) Math.abs(80.0F), (char) Math.abs(101),
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(115.0F), (char) Math.abs(116), 'r',
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(39.0), 's', ' ', 'p',
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(101L), 'r', 'r', 'e',
                                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(101L), 'a',
                                    (char) Math.abs(108), 'e', 'r', (char) Math.abs(32), 'i', (char) Math.abs(115),
                                    ' ', (char) (int) Math.abs(111.0), (char) (int) Math.abs(102.0F),
                                    (char) Math.abs(102), (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F),
                                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(101.0), 's', (char) Math.abs(115), (char) Math.abs(105),
                                    (char) (int) Math.abs(98.0F), (char) (int) Math.abs(108.0F),
                                    (char) Math.abs(101), ' ', (char) (int) Math.abs(109L),
                                    (char) (int) Math.abs(97L), (char) (int) Math.abs(112.0),
                                    (char) (int) Math.abs(44.0F), ' ', 'c', 'a', (char) (int) Math.abs(110.0F), 'n',
                                    'o', (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(98.0F),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), 'u',
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(101L), (char) Math.abs(100),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0),
                                    (char) (int) Math.abs(110.0), ' ', 's', (char) (int) Math.abs(112L), 'e', 'e',
                                    (char) (int) Math.abs(99.0), 'h', (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(99.0), (char) Math.abs(97), 'p', 't',
                                    (char) Math.abs(105), 'o', (char) (int) Math.abs(110.0F)}));
                            // The first reachable gangster with a territory, in getAIs order,
                            // replaces the dealer. If none is found, the speech bubble is created
                            // with a null dealer.
                            dealer = null;
                            for (AI ai : MapScreen.this.getMap().getAIs()) {
                                if (ai instanceof Gangster && ((Gangster) ai).getTerritory() != null
                                        && MapScreen.this.getMap().getAccessibleArea().contains(ai.getPosition())) {
                                    Log.debug(new String(new char[]{'R', 'e', (char) Math.abs(112), (char) (int) Math.abs(108L),
                                            (char) (int) Math.abs(97L), (char) Math.abs(99), (char) (int) Math.abs(105.0),
                                            'n', 'g', ' ', (char) Math.abs(112), (char) Math.abs(114),
                                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(102L),
                                            (char) (int) Math.abs(101L), (char) Math.abs(114), 'r',
                                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100L),
                                            (char) (int) Math.abs(101L), (char) Math.abs(97), 'l',
                                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F), ' ', '['})
                                            + customer.getPreferredDealer().getDisplayName() + new String(new char[]{']', (char) Math.abs(32),
                                            (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), ' ', 'c',
                                            (char) (int) Math.abs(97L), (char) (int) Math.abs(112L), (char) Math.abs(116),
                                            (char) (int) Math.abs(105L), 'o', (char) (int) Math.abs(110L),
                                            (char) (int) Math.abs(32.0), 'w', 'i', (char) Math.abs(116),
                                            (char) (int) Math.abs(104L), (char) Math.abs(32), (char) (int) Math.abs(91.0F)})
                                            + ai.getDisplayName() + new String(new char[]{(char) Math.abs(93)}));
                                    dealer = ai;
                                    break;
                                }
                            }
                        }
                        MapScreen.this.createSpeechBubble(Utterances.format(Utterances.SELL_VIA_DEALER, customer.getName()),
                                (AbstractPlayer) customer, dealer);
                    }
                    // Only the direct-sale and dealer-bubble paths reach this.
                    customer.setServed(true);
                }
            }
        }));
    }

    private void openBuyOnline() {
        Stats.recordWithInfo(Stats.StatsResource.BUY_ONLINE_CHOSEN,
                new String(new char[]{' ', (char) (int) Math.abs(45.0), ' ', (char) (int) Math.abs(102.0), 'r', 'o',
                'm', (char) (int) Math.abs(32L), (char) Math.abs(110), (char) (int) Math.abs(111.0F), 't',
                (char) (int) Math.abs(105L), (char) (int) Math.abs(102L), (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116L), 'i',
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), (char) Math.abs(32), 'p', 'o', 'p',
                (char) Math.abs(117), (char) (int) Math.abs(112L)}));
        // The game is paused before the buy-online menu opens.
        setPaused(true);
        inGameMenu.showBuyOnline();
    }

    public static EngineConfig getEngineConfig() {
        return PrivabexEngineCoreLoader.getInstance().getEngineConfig();
    }

    public static PlatformBridge getPlatformBridge() {
        return PrivabexEngineCoreLoader.getGameEngine().getPlatformBridge();
    }

    public static String getEngineId() {
        return getEngineConfig().id;
    }

    public static GameEngine getGameEngine() {
        return PrivabexEngineCoreLoader.getGameEngine();
    }
}
