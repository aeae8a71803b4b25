package privabex.engine.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.camera.CameraOverlay;
import privabex.engine.client.camera.control.CameraAnimator;
import privabex.engine.client.camera.control.CameraController;
import privabex.engine.client.camera.control.CameraState;
import privabex.engine.client.camera.control.CameraTracker;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.hud.HudElement;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.ProgressSprite;
import privabex.engine.client.sprite.PropSprite;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.mission.MissionCountdown;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.w.ScheduledTask;
import privabex.engine.client.util.w.Stopwatch;

public class MapScreen implements InGameMenuDialog.InGameMenuHost {
    private boolean loaded;
    private int lastTargetTime;
    private boolean started;
    private boolean stopped;
    private PropSprite propSprite;
    private long startTime;
    private long pauseTime;
    private CameraOverlay overlay;
    private boolean paused4;
    CameraController cameraController;
    private HudElement[] hudElements;
    private CameraAnimator cameraAnimator;
    private CameraState cameraState;
    private MapInstanceAbstract.MapQueryAbstract mapQuery;
    private PrivabexEngineCoreLoader.CachedClick positionCache;
    private PrivabexEngineCoreLoader.CachedClick lastTap;
    private long lastFrameTime;
    private int frameCount;
    private long lastTickTime;
    private CameraTracker cameraTracker;
    private volatile float scale;
    private boolean visible;
    private boolean focused;
    private ProgressSprite animation;
    private boolean muted;
    private AbstractPlayer avatarSprite;
    private List<Task> listeners = new ArrayList<>();
    private Throttle queryThrottle = new Throttle(200);
    private Stopwatch stopwatch = new Stopwatch(false);
    private int hoveredIndex = -1;
    private int selectedIndex = -1;
    private int pressedIndex = -1;
    private Position lastPlayerPosition = new Position(0, 0);
    private List<VehicleInstance> vehicles = new ArrayList<>();
    private Camera camera;

    public interface Task {
        void execute();

        boolean isDone();
    }

    private void runTasks() {
        // Iterate over a snapshot so tasks can be removed while running
        Task[] ticked = listeners.toArray(new Task[listeners.size()]);
        for (Task task : ticked) {
            if (task != null) {
                if (task.isDone()) {
                    listeners.remove(task);
                } else {
                    task.execute();
                }
            }
        }
    }

    /**
     * Returns true only when a countdown exists and more than 500 ms have passed since the
     * timestamp. All follow-up multiplayer checks below run only in that case.
     */
    private boolean showReconnectIfNeeded(long timestamp) {
        boolean shown = false;
        MissionCountdown countdown = getMultiplayerState();
        if (countdown != null && System.currentTimeMillis() - timestamp > 500L) {
            countdown.show();
            shown = true;
        }
        if (shown) {
            MultiplayerMission multiplayer = MultiplayerManager.getInstance().getCurrentMission();
            if (multiplayer != null && !multiplayer.isFinished()) {
                if (MultiplayerManager.getInstance().getMissionClock().isExpired()) {
                    multiplayer.setLeavePrompted(true);
                    new TimedDialog(new String(new char[]{(char) (int) Math.abs(77.0), 'i', (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(115.0), 'i', (char) (int) Math.abs(111.0F), 'n', ' ', 't',
                            (char) (int) Math.abs(105.0F), 'm', 'e', (char) Math.abs(32), (char) (int) Math.abs(111.0F),
                            (char) Math.abs(118), 'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(33.0F)}),
                            true, new Callback() {
                        @Override
                        public void perform() {
                            // Leaving is sent as a message rather than applied locally, so the
                            // mission ends through the same path as other player updates.
                            MapScreen.this.sendMessage(new CometMessagePlayer.Leave());
                        }
                    }).show();
                }
                if (MissionDefinition.forType(multiplayer.getType()).isTimed()) {
                    if (multiplayer.isStarted() && !multiplayer.isCompleted() && !multiplayer.isFailed()) {
                        // The flag is set before scheduling, so the mission records that a
                        // reminder is pending during the 3000 ms delay.
                        multiplayer.setReminderScheduled(true);
                        new ScheduledTask() {
                            @Override
                            public void onTick() {
                                // The mission state is checked again at tick time because it may
                                // have completed or failed during the delay.
                                if (multiplayer != null && multiplayer.isStarted() && !multiplayer.isCompleted() && !multiplayer.isFailed()) {
                                    List<List<TextElement.TextElementComponent>> content = new ArrayList<>();
                                    String color = TextElement.defaultColor;
                                    content.add(Arrays.asList(new TextElement.TextElementComponent[]{TextElement.component(new String(new char[]{(char) Math.abs(77), (char) Math.abs(105),
                                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115.0),
                                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(111L), 'n',
                                            (char) (int) Math.abs(32.0), 'o', (char) Math.abs(98),
                                            (char) (int) Math.abs(106.0F), (char) Math.abs(101), 'c', (char) Math.abs(116),
                                            (char) (int) Math.abs(105L), (char) (int) Math.abs(118.0F),
                                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115L), (char) Math.abs(32),
                                            (char) (int) Math.abs(97L), 'c', (char) Math.abs(99),
                                            (char) (int) Math.abs(111.0F), (char) Math.abs(109), 'p', 'l',
                                            (char) Math.abs(105), 's', (char) (int) Math.abs(104.0F), 'e', 'd',
                                            (char) (int) Math.abs(33.0)}), color)}));
                                    content.add(Arrays.asList(new TextElement.TextElementComponent[]{TextElement.component(new String(new char[]{(char) (int) Math.abs(83.0F),
                                            (char) (int) Math.abs(117.0), 'r', (char) (int) Math.abs(118L),
                                            (char) (int) Math.abs(105L), (char) (int) Math.abs(118.0F), 'e', ',',
                                            (char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(114.0),
                                            (char) (int) Math.abs(32.0F), 'k', 'i', (char) (int) Math.abs(108.0F),
                                            (char) Math.abs(108), (char) Math.abs(32)}), color),
                                            new TextElement.TextProfileLink(multiplayer.getOwner()),
                                            TextElement.component(new String(new char[]{(char) (int) Math.abs(44.0F), ' ',
                                            (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0F),
                                            (char) (int) Math.abs(32L), 'c', 'o', (char) (int) Math.abs(109L),
                                            (char) (int) Math.abs(112.0), 'l', (char) (int) Math.abs(101.0),
                                            (char) (int) Math.abs(116L), (char) (int) Math.abs(101L), (char) Math.abs(32),
                                            (char) (int) Math.abs(109L), (char) Math.abs(105), (char) (int) Math.abs(115.0),
                                            (char) Math.abs(115), 'i', 'o', 'n', (char) (int) Math.abs(33.0)}), color)}));
                                    TimedDialog dialog = new TimedDialog(new TextElement(content));
                                    dialog.show();
                                }
                            }
                        }.scheduleIn(3000);
                    }
                }

                // Idle threshold is 2000 ms when hostiles are present and the player is drawing or
                // armed, and 15000 ms otherwise.
                int idleMs = !getPlayer().getHostiles().isEmpty() && (getPlayer().isDrawing() || getPlayer().isArmed()) ? 2000 : 15000;
                if (System.currentTimeMillis() - multiplayer.getLastActivityTime() > idleMs) {
                    // Skips a new sync request while one is already marked as requested, so
                    // repeated calls do not stack requests.
                    if (!multiplayer.isSyncRequested()) {
                        MultiplayerManager.getInstance().requestSync(true);
                    }
                }
            }
        }
        return shown;
    }

    private void checkBlock() {
        if (paused4 && !getPlayer().isDead() && !getPlayer().isArmed()
                && !cameraState.isDragging() && !overlay.isActive()) {
            // Only the first pending click older than 150 ms is applied. The break leaves any
            // later ones for a following call.
            Collection<PrivabexEngineCoreLoader.CachedClick> draws = PrivabexEngineCoreLoader.getInstance().getPendingClicks().values();
            for (PrivabexEngineCoreLoader.CachedClick draw : draws) {
                if (System.currentTimeMillis() - draw.timestamp > 150L) {
                    Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(99.0F), (char) Math.abs(116),
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(118.0F), 'a', (char) Math.abs(116), 'i',
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), ' ', (char) Math.abs(106),
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(121.0F), 'p', (char) (int) Math.abs(97L),
                            (char) (int) Math.abs(100.0F), (char) Math.abs(32), (char) (int) Math.abs(111L), 'n', ' ',
                            (char) (int) Math.abs(109.0), (char) (int) Math.abs(111.0), 'u', (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(100L), (char) Math.abs(111), 'w',
                            (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(116.0), (char) Math.abs(105),
                            (char) (int) Math.abs(109L), (char) Math.abs(101), (char) (int) Math.abs(114L)}));
                    applyTransition(draw);
                    break;
                }
            }
        }
        // positionCache holds view-relative coordinates, so adding the camera view offset converts
        // it to world space before the bounds test.
        boolean isOverPlayer = (positionCache != null && (getPlayer().getBounds())
                .contains(positionCache.getX() + camera.getViewX(), positionCache.getY() + camera.getViewY()));
        if (getPlayer().isArmed()) {
            PrivabexEngineCoreLoader.CachedClick point = (positionCache != null) && !isOverPlayer ? positionCache : null;

            if (point != null) {
                int targetX = point.getX() + camera.getViewX();
                int targetY = point.getY() + camera.getViewY();

                Orientation target = Orientation.between(getPlayer().getCenterX2(), getPlayer().getHeadY(), targetX, targetY, getPlayer().getOrientation());
                if (!target.equals(getPlayer().getOrientation())) {
                    getPlayer().turnTo(target);
                }

                List<AbstractPlayer> photoSubjects = getPlayer().getNearbyPlayers(true);

                int startX = getPlayer().getCenterX3();
                // The aim line starts 35 px above the player's center, not at the center itself.
                int startY = getPlayer().getCenterY() - 35;

                int dx = (targetX - startX);
                int dy = (targetY - startY);

                int viewportX1 = PrivabexEngineCoreLoader.getInstance().getViewportX();
                // This is the signed X distance from the target to the viewport edge the aim
                // points toward: the right edge when dx is zero or positive, the left edge
                // otherwise.
                int viewportX2 = (dx >= 0 ? viewportX1 + PrivabexEngineCoreLoader.getInstance().getViewportWidth() : viewportX1)
                        - targetX; // clip projected X relative to target

                int viewportY1 = PrivabexEngineCoreLoader.getInstance().getViewportY();
                int viewportY2 = (dy >= 0 ? viewportY1 + PrivabexEngineCoreLoader.getInstance().getViewportHeight() : viewportY1)
                        - targetY;

                // This is the factor t that carries target + d*t onto an edge. The smaller of the
                // X and Y factors picks whichever edge is reached first. For example, a viewport
                // at 0,0 of 800x600, a target at (500,300) and d = (100,-50) give X: 300/100 = 3
                // and Y: -300/-50 = 6. The minimum is 3, so the endpoint is (800,150).
                float scaleToEdgeX = (dx != 0) ? (viewportX2 / (float) dx) : (viewportY2 / (float) dy);
                if (dx != 0 && dy != 0) {
                    scaleToEdgeX = Math.min(viewportX2 / (float) dx, viewportY2 / (float) dy);
                }

                // Aim line extended from the target to the edge of the viewport
                int viewportX = (int) (targetX + dx * scaleToEdgeX);
                int viewportY = (int) (targetY + dy * scaleToEdgeX);

                AbstractPlayer bestPlayer = null;
                int bestDist = Integer.MAX_VALUE;
                int bestDegrees = Integer.MAX_VALUE;

                // First pass: a candidate counts only if the extended aim segment touches its
                // hitbox. The nearest one to the player wins, and bestDegrees 0 marks a full lock.
                for (AbstractPlayer selectedPlayer : photoSubjects) {
                    if (isUntargetable(selectedPlayer)) {
                        continue;
                    }
                    if (!GeometryUtil.segmentTouchesRect(startX, startY, viewportX, viewportY, selectedPlayer.getHitbox())) {
                        continue;
                    }

                    int dist = GeometryUtil.distanceBetween(getPlayer().getCenterPosition(), selectedPlayer.getCenterPosition());
                    if (bestPlayer == null || dist < bestDist) {
                        bestDist = dist;
                        bestPlayer = selectedPlayer;
                        bestDegrees = 0;
                    }
                }

                int beamLength = 120;
                int assistDegrees = 60;

                // The 90 degree offset turns the fallback box across the aim line. A horizontal
                // aim gives a width of 0 and a height of 120, which makes a vertical 120 px strip
                // through the candidate's center.
                float degrees = (float) GeometryUtil.angleDegrees(startX, startY, viewportX, viewportY) + 90.0f;

                // No direct hit: widen each candidate's box across the aim direction
                if (bestPlayer == null) {
                    for (AbstractPlayer selectedPlayer : photoSubjects) {
                        if (isUntargetable(selectedPlayer)) {
                            continue;
                        }

                        float hitWidth = (float) (beamLength * Math.abs(Math.cos(Math.toRadians(degrees))));
                        float hitHeight = (float) (beamLength * Math.abs(Math.sin(Math.toRadians(degrees))));
                        float targetCenterX = selectedPlayer.getCenterX2();
                        float targetCenterY = selectedPlayer.getCenterY2();
                        float leftX = (targetCenterX - hitWidth / 2.0f);
                        float topY = (targetCenterY - hitHeight / 2.0f);
                        float rightX = (selectedPlayer.getCenterX2() + hitWidth / 2.0f);
                        float bottomY = (selectedPlayer.getCenterY2() + hitHeight / 2.0f);

                        // lastPlayerPosition is passed as the output and then read as the hit
                        // point. Its value is only meaningful right after a non-null result.
                        Position segmentResult = GeometryUtil.segmentIntersectionInto(
                                startX, startY,
                                viewportX, viewportY,
                                (int) leftX,
                                (int) topY,
                                (int) rightX,
                                (int) bottomY, lastPlayerPosition);

                        if (segmentResult != null) {
                            int dist = GeometryUtil.distanceBetween(getPlayer().getCenterPosition(), selectedPlayer.getCenterPosition());
                            if (bestPlayer == null || dist < bestDist) {
                                bestPlayer = selectedPlayer;
                                bestDist = dist;
                                // This is the pixel distance from the hit point to the candidate's
                                // center, capped at 60, so a hit farther off-center gives a weaker
                                // lock.
                                int playerDegrees = GeometryUtil.distanceTo(lastPlayerPosition, selectedPlayer.getCenterX2(), selectedPlayer.getCenterY2());
                                bestDegrees = Math.min(assistDegrees, playerDegrees);
                            }
                        }
                    }
                }

                if (bestPlayer != null) {
                    boolean changed = false;
                    if (!bestPlayer.equals(avatarSprite)) {
                        changed = true;
                        avatarSprite = bestPlayer;
                    }

                    // Facing away always yields 0, whatever the assist offset.
                    boolean wrongDirection = getPlayer().isFacingAway(bestPlayer);
                    int percentage = wrongDirection ? 0 : 100;
                    if (!wrongDirection) {
                        if (bestDegrees == 0) {
                            percentage = 100;
                        } else {
                            // For example, an offset of 15 gives 100 - round(15/60*100) = 75, and
                            // the cap of 60 gives 0.
                            percentage = 100 - Math.round((float) bestDegrees / assistDegrees * 100.0F);
                        }
                    }

                    // changed is true only when the locked player differs from the previous one.
                    animation.setLevel(percentage, changed);
                    // Refreshing this time keeps the current lock alive. Without a refresh the
                    // lock is dropped after 1200 ms.
                    lastTargetTime = getGameEngine().getTimeMillis();
                } else {
                    animation.setLevel(0, false);
                }
            }
        }
        // The lock is released after 1200 ms without a target or as soon as the locked player
        // dies, and the indicator is handed back to the drawable list.
        if (avatarSprite != null && ((getGameEngine().getTimeMillis() - lastTargetTime) > 1200 || avatarSprite.isDead())) {
            avatarSprite = null;
            PrivabexEngineCoreLoader.getInstance().addDrawable(animation);
        }

        if (getPlayer().isArmed() && !getPlayer().isShootingAnimating()) {
            if (positionCache != null && !isOverPlayer) {
                // The cached position must lie off the player, the 200 ms throttle must allow it,
                // and the position must be newer than the last tap, so an older hover never
                // overrides a tap.
                if (queryThrottle.isElapsed()) {
                    if (lastTap == null || positionCache.timestamp > lastTap.timestamp) {
                        placeHoveredObject(positionCache);
                    }
                }
            }
        }
    }

}
