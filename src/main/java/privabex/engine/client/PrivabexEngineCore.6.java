/*
 * Holds part of a game engine's per-instance state, plus three pieces of its recurring work. The
 * action built by createPositionAndMinimapAction does several jobs in turn. It queues update tasks
 * for the human player and for each AI and remote player. It decides which of them are visible or
 * have spotted the human, and randomly culls finished pedestrians and stranded traffic. On
 * throttled cycles it redraws the minimap when it is dirty, and it collects loot the player
 * touches. runAdhocActions drives self-contained actions until each reports completion.
 * checkMissionTimeOver refreshes the mission clock and, in a multiplayer session, reacts to the
 * mission running out of time.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import privabex.engine.client.domain.OnlineDealerRankings;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.Mission;
import privabex.engine.client.domain2.job.JobEngine;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.map.MapInstanceAbstract.MapQueryAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.LoadedImage;
import privabex.engine.client.platform.Parameters;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.PedestrianAI;
import privabex.engine.client.player.PlayerState;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.PoliceSpottable;
import privabex.engine.client.player.RemoteEnemy;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.sprite.Drawable.DrawableAnimatedAndRemovable;
import privabex.engine.client.sprite.Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType;
import privabex.engine.client.sprite.Loot;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog.GameInstanceInterface;
import privabex.engine.client.ui.dialog.mission.MissionClockV2;
import privabex.engine.client.ui.dialog.tutorial.TutorialHitTarget.TutorialTarget;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.TextElement.TextElementComponent;
import privabex.engine.client.ui.dialog2.layout.TextElement.TextProfileLink;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.Holder;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.DelayedTask;
import privabex.engine.client.engineaction.EngineAction;

/**
 * Engine instance that the pause dialog talks to through GameInstanceInterface; the shown methods
 * share the map, minimap, dashboard and drawable collections held here.
 */
public class PrivabexEngineCore implements GameInstanceInterface {
    private boolean active;
    private boolean ready;
    private boolean cancelled;
    private long lastTickTime;
    private GameUi joypad;
    private int queueIndex;
    DashboardPanel dashboardPanel;
    private TutorialTarget tutorialTarget;
    private DashboardV4 dashboard;
    private MiniMap miniMap;
    private ICanvas canvas;
    private ICanvas overlayCanvas;
    private LoadedImage bloodSkidmarkImage;
    private FontDrawable fontDrawable;
    private ICanvas overlayCanvas2;
    private OnlineDealerRankings dealerRankings;
    private long lastEventTime;
    private int countB;
    private boolean active2;
    private boolean paused;
    private boolean active3;
    /**
     * Animated drawables grouped by type; the position action reads the LOOT entry, which may be
     * absent or empty.
     */
    private Map<DrawableAnimatedType, List<DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<>();
    /**
     * Pending ad-hoc actions, driven by runAdhocActions until each reports completion.
     */
    private List<AdhocEngineAction> adhocActions = new ArrayList<>();
    private boolean enabled = true;
    private List<Police.Arrest> arrests = new ArrayList<>();
    private JobEngine jobEngine = new JobEngine();
    boolean firstFrame = true;
    private int selectedIndex = -1;
    private int hoveredIndex = -1;
    private Position viewportOrigin = new Position(0, 0);
    private Position previousViewportOrigin = new Position(0, 0);
    /**
     * Must be set before createPositionAndMinimapAction is called, because the action's query
     * field is initialised from map.getQuery() when the action object is built.
     */
    private MapInstanceAbstract map;
    private Parameters parameters;
    long startTime;
    private Timer timer;
    private boolean finished;

    /**
     * Contract used by runAdhocActions: isComplete is checked first on each pass, and cycle runs
     * only while it returns false.
     */
    public interface AdhocEngineAction {
        void cycle();

        boolean isComplete();
    }

    /**
     * Builds the per-cycle action that refreshes character state, visibility, police spotting,
     * culling, the minimap and loot pickup; the action keeps its own scratch state between cycles.
     */
    private EngineAction createPositionAndMinimapAction() {
        return new EngineAction("Adjust player and AI positions and update minimap") {
            // Counts cycles since the last minimap redraw while the weapon is holstered; it is
            // reset to 0 only when the minimap is actually drawn.
            Holder<Integer> minimapUpdateThrottle = new Holder<>(0);

            // Characters to draw on the minimap, rebuilt from scratch on every perform call.
            List<AbstractPlayer> inMinimapViewport = new ArrayList<>();
            // Reused buffer that receives a fresh copy of the map's AIs and remote players each
            // cycle, so the loop never walks the map's own collections.
            private List<AbstractPlayer> aisAndRemotePlayers = new ArrayList<>();
            // Gates the police-spotted checks so they run only when the throttle allows, not on
            // every cycle.
            private Throttle policeSpottedCheck = new Throttle(1000);
            // Scratch rectangle reused for each character so the grown bounds don't allocate a new
            // object per AI.
            private RectangleMutable rectangleTemp = new RectangleMutable();
            private MapQueryAbstract query = map.getQuery();

            @Override
            public void perform() {
                // Without a map or minimap there is nothing to position or draw, so the whole
                // cycle is skipped.
                if (map == null || miniMap == null)
                    return;

                if (miniMap == null)
                    return;

                inMinimapViewport.clear();

                // Sampled once per cycle, so the same decision applies to every AI processed in
                // this pass.
                boolean spottedCheckDue = policeSpottedCheck.shouldRun();

                try {
                    // The human player is handled first and always appears on the minimap;
                    // failures are rethrown with the player's description attached.
                    getPlayer().queueUpdateTasks();
                    inMinimapViewport.add(getPlayer());
                } catch (RuntimeException e) {
                    throw new RuntimeException("Error while adjusting human player [" + getPlayer() + "]", e);
                }

                // while the weapon is holstered, the minimap is refreshed at most once every 20 cycles
                boolean updateList = getPlayer().isWeaponDrawn();
                // Trace: with the weapon holstered and the counter at 0 to 19, updateList becomes
                // true and the minimap is skipped. When the counter reaches 20, updateList stays
                // false and the minimap branch runs. With the weapon drawn, updateList is always
                // true, so this action never redraws the minimap.
                if (!updateList) {
                    if (minimapUpdateThrottle.value++ < 20) {
                        updateList = true;
                    }
                }

                // Declared outside the loop so both catch blocks can name the character that
                // failed.
                AbstractPlayer player = null;
                try {
                    aisAndRemotePlayers.clear();
                    aisAndRemotePlayers.addAll(map.getAis());
                    aisAndRemotePlayers.addAll(map.getRemotePlayers().values());
                    // AIs are processed before remote players, in the order the map returns them.
                    for (AbstractPlayer ai : aisAndRemotePlayers) {
                        player = ai;
                        player.queueUpdateTasks();

                        try {
                            Rectangle minimapClipBounds = miniMap.getClipBounds();
                            if (minimapClipBounds != null) {
                                Rectangle aiTargetArealRectangle = player.getPositionRectangleTargetableArea();
                                RectangleMutable rectangleTemp = this.rectangleTemp;
                                rectangleTemp.set(aiTargetArealRectangle);
                                // A character counts as near the minimap only if its targetable
                                // area, grown by 30, overlaps the minimap clip bounds; others skip
                                // visibility and spotting entirely.
                                rectangleTemp.grow(30);

                                if (minimapClipBounds.intersects(rectangleTemp)) {

                                    boolean inViewportTolerance = intersectsViewportRect(player.getPositionRectangleTargetableArea());

                                    if (player instanceof RemotePlayerAbstract) {
                                        // Line of sight is recomputed when the remote player is
                                        // within viewport tolerance, or on a minimap cycle
                                        // (updateList false) even outside the viewport.
                                        if (inViewportTolerance || !updateList) {
                                            RemotePlayerAbstract remotePlayer = (RemotePlayerAbstract) player;
                                            boolean remotePlayerObserved = remotePlayer.isRemotePlayerInSight();
                                            VehicleInstance[] lineOfSightExceptions = {getPlayer().getVehicle(), player.getVehicle()};
                                            boolean inLineOfSight;
                                            // A null blocked position means the ray from the
                                            // human's feet and elevation to the remote player's is
                                            // unobstructed; both characters' vehicles are excluded
                                            // so they don't block the ray.
                                            inLineOfSight = query.getBlockedPosition(getPlayer().getFootLocationX(),
                                                    getPlayer().getFootLocationY(), getPlayer().getElevation(), player.getFootLocationX(),
                                                    player.getFootLocationY(), player.getElevation(), lineOfSightExceptions)
                                                    == null;
                                            // The flag is written only when it changes.
                                            if (remotePlayerObserved != inLineOfSight) {
                                                remotePlayer.setRemotePlayerInSight(inLineOfSight);
                                            }
                                        }

                                        // Remote players appear on the minimap only while in
                                        // sight; every other nearby character is always added.
                                        if (player.isRemotePlayerInSight()) inMinimapViewport.add(player);
                                    } else inMinimapViewport.add(player);

                                    if (spottedCheckDue) {
                                        if (player instanceof PoliceSpottable) {
                                            if (player instanceof Police) {
                                                VehicleInstance[] lineOfSightExceptions = {getPlayer().getVehicle(), player.getVehicle()};
                                                // Police outside viewport tolerance lose the spotted
                                                // flag. Inside it, they keep it once set, or gain it
                                                // when the ray from the officer to the human is
                                                // clear. This ray runs opposite to the remote-player
                                                // check above.
                                                if (!inViewportTolerance || !(((Police) player).isPoliceSpotted() ||
                                                        query.getBlockedPosition(player.getFootLocationX(),
                                                                player.getFootLocationY(), player.getElevation(), getPlayer().getFootLocationX(),
                                                                getPlayer().getFootLocationY(), getPlayer().getElevation(),
                                                                lineOfSightExceptions) == null)) {
                                                    ((Police) player).setPoliceSpotted(false);
                                                } else {
                                                    ((Police) player).setPoliceSpotted(true);
                                                }
                                            } else if (player instanceof RemoteEnemy) {
                                                // Only remote enemies whose sprite name starts with
                                                // "policeofficer" take part; they use the existing
                                                // in-sight flag instead of a new ray query.
                                                if (player.getSpriteName().startsWith("policeofficer")) {
                                                    if (!inViewportTolerance || !(((RemoteEnemy) player).isPoliceSpotted() ||
                                                            player.isRemotePlayerInSight())) {
                                                        ((RemoteEnemy) player).setPoliceSpotted(false);
                                                    } else {
                                                        ((RemoteEnemy) player).setPoliceSpotted(true);
                                                    }
                                                }
                                            }
                                            // A character not yet spotted can still be spotted
                                            // through a teammate, and this applies to any
                                            // PoliceSpottable, not only the two cases above. It
                                            // runs only while a multiplayer game exists.
                                            if (!player.isPoliceSpotted() && MultiplayerManager.getInstance().getCurrentGame() != null) {
                                                for (RemotePlayerAbstract playerRemote : map.getRemotePlayers().values()) {
                                                    if (playerRemote instanceof RemotePlayer) {
                                                        RemotePlayer remotePlayerIndividual = (RemotePlayer) playerRemote;
                                                        // Remote humans without a profile are skipped, as
                                                        // are those inside the viewport, since the human's
                                                        // own check already covers that area.
                                                        if (remotePlayerIndividual.getProfile() == null ||
                                                                intersectsViewportRect(playerRemote.getPositionRectangleTargetableArea())) {
                                                            continue;
                                                        }
                                                        Mission missionPlayerRemote;
                                                        // The session's mission type takes precedence; the
                                                        // remote player's own mission is used only when
                                                        // there is no session.
                                                        if (MultiplayerManager.getInstance().getSession() != null) {
                                                            missionPlayerRemote = Mission.getByType(MultiplayerManager.getInstance().getSession().getMissionType());
                                                        } else {
                                                            missionPlayerRemote = Mission.getByType(remotePlayerIndividual.getMission().getMissionType());
                                                        }
                                                        boolean hostile = missionPlayerRemote.isHostile();
                                                        if (!hostile) {
                                                            VehicleInstance[] lineOfSightExceptions = {playerRemote.getVehicle(), player.getVehicle()};
                                                            // Example: a teammate 300 units away on x and 350 on
                                                            // y, with a clear ray, is within the 400-unit box on
                                                            // both axes. The character becomes spotted, and the
                                                            // search stops at the first such teammate.
                                                            if (Math.abs(playerRemote.getFootLocationX() -
                                                                    player.getFootLocationX()) < 400 && Math.abs(playerRemote.getFootLocationY() -
                                                                    player.getFootLocationY()) < 400 && query.getBlockedPosition(player.getFootLocationX(),
                                                                    player.getFootLocationY(), player.getElevation(), playerRemote.getFootLocationX(),
                                                                    playerRemote.getFootLocationY(), playerRemote.getElevation(),
                                                                    lineOfSightExceptions) == null) {
                                                                player.setPoliceSpotted(true);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (RuntimeException e) {
                            throw new RuntimeException("Error while adjusting AIs, determining AI visibility, ai = " + player, e);
                        }

                        // Each character has about a 10% chance per cycle of being checked for
                        // removal, which spreads culling over time.
                        if (Math.random() < .1) {
                            if (player instanceof PedestrianAI) {
                                // Pedestrians that finished their route are removed unless they
                                // are Gangster workers.
                                if (((PedestrianAI) player).isPedestrianRouteCompleted() && !(player instanceof Gangster &&
                                        ((Gangster) player).isWorker())) {
                                    removeCharacter(player);
                                }
                            }
                            if (player instanceof PlayerState) {
                                if (MultiplayerManager.getInstance().getSession() == null) {
                                    // In single player only, a vehicle is kept while its route is
                                    // unfinished and it is either not stranded or near the human
                                    // or a remote human. Otherwise its vehicle, if any, is
                                    // removed.
                                    if (!((PlayerState) player).isVehicleRouteCompleted() &&
                                            ((!((PlayerState) player).isVehicleStranded()) || player.isInVicinityOf(getPlayer().getAnchorX(),
                                                    getPlayer().getAnchorY()) || player.isInVicinityOfAny(query.getRemotePlayersHuman()))) {
                                        // Empty branch: the character and its vehicle are kept.
                                        ;
                                    } else {
                                        VehicleInstance vehicle = player.getVehicle();
                                        if (vehicle != null) {
                                            removeVehicle(vehicle);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    throw new RuntimeException("Error while adjusting AIs (ai = [" + player + "])", e);
                }

                List<VehicleInstance> vehicles = null;
                try {
                    // The minimap is handled only on cycles where updateList is false, and only
                    // when clip bounds exist.
                    if (!updateList) {
                        if (miniMap.getClipBounds() != null) {
                            Rectangle minimapClipBounds = miniMap.getClipBounds();
                            vehicles = query.getVehicles(minimapClipBounds.getX(),
                                    minimapClipBounds.getY(), minimapClipBounds.getWidth(),
                                    minimapClipBounds.getHeight());

                            // A clean minimap becomes dirty if any listed character has velocity,
                            // or else if any vehicle in the clip area has non-zero speed; each
                            // scan stops at the first match.
                            if (!miniMap.isDirty()) {
                                for (int i = 0; i < inMinimapViewport.size(); i++) {
                                    AbstractPlayer ai = inMinimapViewport.get(i);
                                    if (ai.getPosition().hasVelocity()) {
                                        miniMap.markDirty();
                                        break;
                                    }
                                }

                                if (!miniMap.isDirty()) {
                                    for (int i = 0; i < vehicles.size(); i++) {
                                        VehicleInstance vehicle = vehicles.get(i);
                                        if (vehicle.getSpeed() != 0.0f) {
                                            miniMap.markDirty();
                                            break;
                                        }
                                    }
                                }
                            }

                            // Redrawing resets the throttle counter, so the next redraw waits
                            // another 20 holstered cycles.
                            if (miniMap.isDirty()) {
                                minimapUpdateThrottle.value = 0;
                                dashboard.drawMinimap(map, inMinimapViewport, vehicles);
                                // Only the dashboard's area is repainted, not the whole screen.
                                PrivabexEngineCoreLoader.getInstance().repaint(dashboard.getBounds());
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    throw new RuntimeException("Error while updating minimap", e);
                }

                // Loot is read from the shared drawables map; a missing or empty LOOT list skips
                // pickup.
                List<DrawableAnimatedAndRemovable> loots = animatedDrawables.get(DrawableAnimatedType.LOOT);
                if (loots != null && !loots.isEmpty()) {
                    Rectangle playerRectangle = getPlayer().getPositionRectangleTargetableArea();
                    // Iterates while holding the list's own monitor, so code that changes the list
                    // under the same lock cannot interleave with the loop.
                    synchronized (loots) {
                        for (DrawableAnimatedAndRemovable drawable : loots) {
                            Loot loot = (Loot) drawable;
                            // Each loot whose bounds overlap the player's targetable area plays a
                            // sound, is collected and is marked removed. It is not taken out of
                            // the list here, because removing during the for-each would throw
                            // ConcurrentModificationException.
                            if (RectangleUtil.intersects(loot.getBounds(),
                                    playerRectangle)) {
                                SoundPlayer.play("sound/fx/money.mp3");
                                loot.collect(getPlayer());
                                loot.markRemoved();
                            }
                        }
                    }
                }

                // Runs last, after AIs and remote players have queued their updates for this
                // cycle.
                getPlayer().deregisterStaleFights();
            }
        };
    }

    /**
     * Drives each pending ad-hoc action once per call.
     */
    private void runAdhocActions() {
        List<AdhocEngineAction> temp = adhocActions;
        // Iterating a snapshot array lets completed actions be removed from the live list without
        // a ConcurrentModificationException. An action that completes during cycle is removed on
        // the next call. Null entries are skipped.
        AdhocEngineAction[] sequence = temp.toArray(new AdhocEngineAction[temp.size()]);
        for (int i = 0; i < sequence.length; i++) {
            AdhocEngineAction action = sequence[i];
            if (action != null) {
                if (action.isComplete()) {
                    // remove drops only the first equal entry, so an action listed twice is
                    // removed once per snapshot entry.
                    adhocActions.remove(action);
                } else {
                    action.cycle();
                }
            }
        }
    }

    /**
     * Returns true only when a mission clock exists and more than 500 ms have passed since the
     * caller's mark; all multiplayer handling below runs only in that case.
     */
    private boolean checkMissionTimeOver(long mark) {
        MissionClockV2 clock = getMissionClock();
        boolean showedMessage = false;
        if (clock != null && System.currentTimeMillis() - mark > 500L) {
            clock.renderClock();
            showedMessage = true;
        }
        if (showedMessage) {
            MultiplayerSession multiplayerSession = MultiplayerManager.getInstance().getSession();
            // Time-over is handled once per session, and only while the connection is open. If the
            // connection is closed, the flag stays false and the dialog is retried on a later
            // call.
            if (multiplayerSession != null && !multiplayerSession.isTimeOver()) {
                if (MultiplayerManager.getInstance().getConnection().isOpen()) {
                    multiplayerSession.setTimeOver(true);
                    (new QuickMessageDialog("Mission time over!", true, new VoidCallback() {
                        @Override
                        public void perform() {
                            // Closing the dialog sends a Leave message for this player.
                            PrivabexEngineCore.this.sendPlayerMessage(new CometMessagePlayer.Leave());
                        }
                    })).show();
                }

                // Hostile missions also announce accomplished objectives.
                if (Mission.getByType(multiplayerSession.getMissionType()).isHostile()) {
                    if (multiplayerSession.isObjectivesAccomplished() && !multiplayerSession.isObjectivesNotified() &&
                            (!multiplayerSession.isCompleted()) && (!multiplayerSession.isAborted())) {
                        // The notified flag is set before scheduling, so later calls don't
                        // schedule a second announcement.
                        multiplayerSession.setObjectivesNotified(true);

                        new DelayedTask() {
                            @Override
                            public void doRun() {
                                // The session state is checked again when the delayed task runs,
                                // since it may have completed or been aborted during the 3000
                                // delay.
                                if (multiplayerSession != null && multiplayerSession.isObjectivesAccomplished() &&
                                        (!multiplayerSession.isCompleted()) && (!multiplayerSession.isAborted())) {
                                    // Each inner list is one line of the message: a heading, then
                                    // a line linking the opponent's profile.
                                    List<List<TextElementComponent>> json = new ArrayList<>();
                                    json.add(Arrays.asList(new TextElementComponent[]{
                                            TextElement.coloredText("Mission objectives accomplished!", "#fffad7")}));
                                    json.add(Arrays.asList(new TextElementComponent[]{
                                            TextElement.coloredText("Survive, or kill ", "#fffad7"),
                                            new TextProfileLink(multiplayerSession.getOpponentProfile()),
                                            TextElement.coloredText(", to complete mission!", "#fffad7")}));
                                    new QuickMessageDialog(new TextElement(json)).show();
                                }
                            }
                        }.schedule(3000);
                    }
                }

                // Grace period before leaving: 15000 when the player has no fights, or when the
                // weapon is neither drawing nor drawn. Example: with an active fight and the
                // weapon drawn, the period is 2000.
                int outtaHere = (getPlayer().getFights().isEmpty() || (!getPlayer().isWeaponDrawing()) && !getPlayer().isWeaponDrawn()) ?
                        15000 : 2000;

                // The leave is requested once the period has passed since the session timestamp,
                // and only if no leave was requested yet.
                if (System.currentTimeMillis() - multiplayerSession.getTimestamp() > outtaHere && !multiplayerSession.isLeaveRequested()) {
                    MultiplayerManager.getInstance().requestLeave(true);
                }
            }
        }
        return showedMessage;
    }
}
