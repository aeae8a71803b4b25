package privabex.engine.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import privabex.engine.client.dispatch.WorkerProxyRef;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.ShopItems;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDialog;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.w.Stopwatch;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.drawer.MiniMap;

/**
 * Screen that hosts the in-game menu and holds the per-map view state: held direction flags,
 * targets, sprites and the camera.
 */
public class MapScreen implements InGameMenuDialog.InGameMenuHost {
    private boolean paused;
    private int visibleSprites;
    BannerPanel propertyPopup;
    private AssetLoadDialog menuDialog;
    private TapArrowDialog tapArrowDialog;
    private BottomToggleBar mapRenderer;
    private MiniMap collisionGrid;
    private ICanvas canvas;
    private boolean selected;
    private long instant;
    private int frameCount;
    private int colCount;
    private long lastTime;
    private InGameMenuDialog ingameMenu;
    private boolean dirty;
    private boolean down;
    private boolean active;
    private List<Task> listeners = new ArrayList<>();
    private List<TargetInfo> targets = new ArrayList<>();
    private List<Police.ArrestRecord> policeUnits = new ArrayList<>();
    private Stopwatch flag = new Stopwatch(false);
    private int lastTileX = -1;
    private int lastTileY = -1;
    private int attackIndex = -1;
    private int lastIndex = -1;
    private List<DistanceMarker> sprites = new ArrayList<>();
    MapInstanceAbstract map;
    private Camera camera;
    private boolean halted;

    /**
     * Applies the held direction flags to the player's speed; when the player moved,
     * the timer is reset and the multiplayer side is told about it.
     */
    protected void applyPendingMovement() {
        // A dead player gets no speed from the held direction flags.
        if (!getPlayer().isDead()) {
            // Flags apply only when the player is not recently active and not in a vehicle.
            if (!getPlayer().isRecentlyActive() && getPlayer().getVehicle2() == null) {
                boolean raw = false;
                // Each held flag first drops any current route and zeroes both speed axes, so the
                // manual direction replaces route-driven motion.
                if (dirty) {
                    if (getPlayer().getRoute4() != null) {
                        getPlayer().setRoute2(null);
                        getPlayer().getSpriteSet().setSpeedX(0);
                        getPlayer().getSpriteSet().setSpeedY(0);
                    }

                    // Negative Y speed; with an effective speed of 3 this sets -3.
                    getPlayer().getSpriteSet().setSpeedY(getPlayer().getEffectiveSpeed() * -1);
                    raw = true;
                }

                // Runs after the check above, so when both flags are held this positive Y speed
                // overwrites the negative one.
                if (down) {
                    if (getPlayer().getRoute4() != null) {
                        getPlayer().setRoute2(null);
                        getPlayer().getSpriteSet().setSpeedX(0);
                        getPlayer().getSpriteSet().setSpeedY(0);
                    }

                    getPlayer().getSpriteSet().setSpeedY(getPlayer().getEffectiveSpeed());
                    raw = true;
                }

                if (active) {
                    if (getPlayer().getRoute4() != null) {
                        getPlayer().setRoute2(null);
                        getPlayer().getSpriteSet().setSpeedX(0);
                        getPlayer().getSpriteSet().setSpeedY(0);
                    }

                    getPlayer().getSpriteSet().setSpeedX(getPlayer().getEffectiveSpeed() * -1);
                    raw = true;
                }

                // Runs after the check above, so when both flags are held this positive X speed
                // wins.
                if (paused) {
                    if (getPlayer().getRoute4() != null) {
                        getPlayer().setRoute2(null);
                        getPlayer().getSpriteSet().setSpeedX(0);
                        getPlayer().getSpriteSet().setSpeedY(0);
                    }

                    getPlayer().getSpriteSet().setSpeedX(getPlayer().getEffectiveSpeed());
                    raw = true;
                }

                // Set only when at least one flag was held; otherwise the timer is left running
                // and nothing is sent.
                if (raw) {
                    if (menuDialog != null) {
                        menuDialog.getContent().onPlayerMoved();
                    }

                    resetTimer();
                    // Position goes out only while a local multiplayer state exists.
                    if (MultiplayerManager.getInstance().getLocalPlayerState() != null) {
                        MultiplayerManager.getInstance().sendPlayerPosition();
                    }
                }
            }

        }
    }

    /**
     * Only the mini map's clip rect is tested; with no mini map or no clip rect the answer is
     * false.
     */
    public boolean isRectInViewport(int minX, int minY, int width, int height) {
        if (collisionGrid != null) {
            Rectangle viewport = collisionGrid.getClipRect();
            if (viewport != null && viewport.intersectsRectangle(minX, minY, width, height)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setTargets(boolean empty, List<TargetInfo> targets) {
        // The timestamp is taken on every call, even when the follow-up below is skipped.
        lastTime = System.currentTimeMillis();
        // The contents are copied in, so later changes to the caller's list do not reach this
        // field.
        this.targets.clear();
        this.targets.addAll(targets);
        // Continues only when the flag matches the list, e.g. true with no targets or false with
        // some. With true, the list is empty, so only onTargetsChanged runs.
        if (empty == targets.isEmpty()) {
            Log.debug(targets.size() + new String(new char[]{' ', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101L),
                    'a', (char) (int) Math.abs(108.0F), 'e', (char) Math.abs(114), (char) (int) Math.abs(40.0), 's',
                    (char) (int) Math.abs(41L), (char) Math.abs(32), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(110.0), (char) Math.abs(108), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(101.0F), ',', (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(102.0),
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(101L), 's', 'h', 'i',
                    (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32.0), (char) Math.abs(112),
                    (char) Math.abs(114), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(100.0F),
                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(99L), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L), 't', (char) Math.abs(101),
                    (char) (int) Math.abs(109.0F), ' ', (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0), 'n',
                    'e', 'l', (char) (int) Math.abs(32L), (char) (int) Math.abs(40.0), (char) (int) Math.abs(112.0),
                    'a', (char) (int) Math.abs(117.0), (char) (int) Math.abs(115L), 'e', (char) (int) Math.abs(32.0F),
                    'd', (char) (int) Math.abs(105.0F), 'a', 'l', (char) (int) Math.abs(111.0), 'g',
                    (char) Math.abs(32), '=', (char) (int) Math.abs(32.0), '['}) + ingameMenu
                    + new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(41.0)}));
            onTargetsChanged();
            if (!targets.isEmpty() && !shouldShowTutorial()) {
                // The menu is cleared only when the player has unlocked stock above zero.
                if (getPlayer().getProductStock().getQuantity() > 0 && !getPlayer().getProductStock().isLocked()) {
                    clearMenu();
                }
            }
        }

    }


    public boolean isRectangleVisible(Rectangle rectangle) {
        return isRectInViewport(rectangle.getMinX2(), rectangle.getMinY2(), rectangle.getWidth(), rectangle.getHeight());
    }

    /**
     * The sprite stays in sprites until the fade-out callback runs.
     */
    public void removeSpriteWhenDone(final DistanceMarker sprite) {
        sprite.fadeOut(new Callback() {
            @Override
            public void perform() {
                sprites.remove(sprite);
            }
        });
    }

    @Override
    public HintManager getShopScreen() {
        return PrivabexEngineCoreLoader.getInstance().getDialogPage();
    }

    /**
     * Besides the mini map's rectangle, the panels around remote multiplayer players count as occupied.
     */
    public boolean isAreaOccupied(Rectangle rect, boolean checkPlayers) {
        // With no mini map nothing counts as occupied, and remote players are not checked either.
        if (collisionGrid == null) {
            return false;
        } else {
            // checkPlayers selects the viewport; otherwise the clip rect is used.
            Rectangle clip = checkPlayers ? collisionGrid.getViewport() : collisionGrid.getClipRect();
            if (clip != null && clip.intersects(rect)) {
                return true;
            } else {
                // Remote panels are tested only while a multiplayer connection exists.
                if (MultiplayerManager.getInstance().getConnection() != null) {
                    Iterator<RemotePlayerAbstract> iterator = map.getRemotePlayers().values().iterator();

                    while (iterator.hasNext()) {
                        RemotePlayerAbstract remote = (RemotePlayerAbstract) iterator.next();
                        if (remote instanceof MultiplayerRemotePlayer) {
                            // Only players with a profile occupy space. The panel is centred on
                            // them: with a width of 100 and centre x 500 it spans 450 to 550. An
                            // odd size rounds the half down.
                            boolean isOccupied =
                                    ((MultiplayerRemotePlayer) remote).getProfile() != null
                                            && rect.intersectsRectangle(
                                            remote.getCenterX2() - MiniMap.PANEL_WIDTH / 2,
                                            remote.getCenterY2() - MiniMap.PANEL_HEIGHT / 2,
                                            MiniMap.PANEL_WIDTH,
                                            MiniMap.PANEL_HEIGHT);

                            if (isOccupied) {
                                return true;
                            }
                        }
                    }
                }

                return false;
            }
        }
    }

    public void removeSetting(String key) {
        PrivabexEngineCoreLoader.getInstance().knownUsers.remove(key);
    }

    @Override
    public ShopItems getShopItems() {
        return PrivabexEngineCoreLoader.getInstance().getShopItems();
    }

    /**
     * The position becomes a 1x1 rectangle at its rounded coordinates.
     */
    public boolean isPositionOccupied(Position position, boolean checkPlayers) {
        return isAreaOccupied(new Rectangle(position.getRoundedX(), position.getRoundedY(), 1, 1), checkPlayers);
    }

    /**
     * Takes the vehicle, its occupants and its driver off the map, schedules disposal, and tells
     * the remote side when this client is the host.
     */
    public void addVehicle(final VehicleInstance vehicle) {
        // Short-circuit: the visibility test runs only when debug logging is on.
        boolean debug = Log.isDebugEnabled() && isRectangleVisible(vehicle.getBounds());
        if (debug) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), 'e', (char) Math.abs(109),
                    (char) (int) Math.abs(111L), (char) Math.abs(118), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), ' ', (char) (int) Math.abs(118.0),
                    (char) (int) Math.abs(101L), 'h', (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0),
                    (char) Math.abs(108), (char) (int) Math.abs(101.0F), (char) Math.abs(32),
                    (char) (int) Math.abs(91L)}) + vehicle + new String(new char[]{(char) (int) Math.abs(93L)}));
        }

        // Final copy so the anonymous callback can read the flag.
        final boolean vars = debug;
        vehicle.forEachOccupant(new CallbackParam<AbstractPlayer>() {
            @Override
            public void perform(AbstractPlayer player) {
                if (vars) {
                    Log.debug(new String(new char[]{(char) Math.abs(82), 'e', 'm', (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(118.0F), (char) (int) Math.abs(105L), 'n',
                            (char) (int) Math.abs(103.0F), (char) Math.abs(32), (char) (int) Math.abs(118L),
                            (char) Math.abs(101), (char) (int) Math.abs(104.0), (char) Math.abs(105),
                            (char) Math.abs(99), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L), ' ',
                            (char) (int) Math.abs(112.0), 'a', (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(115.0F), (char) Math.abs(101), 'n', (char) (int) Math.abs(103L),
                            (char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(32.0F), '['}) + player
                            + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                }

                removePlayerFromMap(player);
            }
        });
        // The driver is removed on its own, apart from the occupants visited above.
        if (vehicle.getDriver() != null) {
            if (debug) {
                Log.debug(new String(new char[]{(char) Math.abs(82), (char) Math.abs(101), (char) (int) Math.abs(109.0F), 'o',
                        (char) (int) Math.abs(118.0F), (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0), ' ',
                        (char) (int) Math.abs(118.0F), (char) Math.abs(101), (char) Math.abs(104),
                        (char) (int) Math.abs(105L), (char) Math.abs(99), (char) Math.abs(108), 'e', ' ', 'd',
                        (char) (int) Math.abs(114.0), (char) Math.abs(105), 'v', (char) (int) Math.abs(101L), 'r',
                        (char) (int) Math.abs(32.0F), '['}) + vehicle.getDriver()
                        + new String(new char[]{(char) (int) Math.abs(93L)}));
            }
            removePlayerFromMap(vehicle.getDriver());
        }
        map.removeVehicle(vehicle);
        // The vehicle's index entry is cleared to null together with the map removal.
        map.getWorld().getVehicleIndex().set(vehicle, null);
        PrivabexEngineCoreLoader.getInstance().addDrawable(vehicle);
        // Disposal is queued rather than run inline. It runs under the proxyClass lock.
        PrivabexEngineCoreLoader.getInstance().queueTask(new Callback() {
            @Override
            public void perform() {
                synchronized (WorkerProxyRef.proxyClass) {
                    vehicle.dispose();
                }
            }
        });
        // Sent only when connected with no remote host. The vehicle goes out flagged for removal
        // in a one-element set.
        if (MultiplayerManager.getInstance().getConnection() != null && MultiplayerManager.getInstance().getRemoteHost() == null) {
            RemoteVehicleInfo vehicleInfo = vehicle.toRemoteInfo(false);
            vehicleInfo.setRemove(true);
            CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdateVehicles(new HashSet<RemoteVehicleInfo>(Arrays.asList(vehicleInfo))));
        }

    }

    @Override
    public void hideOverlay() {
        // Opening the menu is queued rather than run inline.
        PrivabexEngineCoreLoader.getInstance().queueTask(new Callback() {
            @Override
            public void perform() {
                ingameMenu.openMenu(getPlayer());
            }
        });
    }


    /**
     * Tests the rectangle against the camera's current view bounds.
     */
    public boolean intersectsBounds(int x, int y, int width, int height) {
        return RectangleUtil.rectanglesTouch(camera.getViewX(), camera.getViewY(), camera.getViewWidth(), camera.getViewHeight(), x, y, width, height);
    }


}
