package privabex.engine.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.domain.entity.EntitySerialization;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.PropertyOwnership;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.message.command.GamestateUpdateRequest;
import privabex.engine.client.domain.message.command.GamestateUpdateResponse;
import privabex.engine.client.event.EventBus;
import privabex.engine.client.event.model.GamestateSavedEvent;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.drawer.TimedNotice;
import privabex.engine.client.gui.window.AbstractWindow;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBridge;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.Police;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.MarkerSprite;
import privabex.engine.client.sprite.ShapeTileLayer;
import privabex.engine.client.ambush.NamedTask;
import privabex.engine.client.tracking.RequestTracker;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.ChatInputDialog;
import privabex.engine.client.ui.dialog.EntityDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDrawable;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.w.Stopwatch;

public class MapScreen implements InGameMenuDialog.InGameMenuHost {
    private boolean paused;
    private boolean paused3;
    private ShapeTileLayer cursorSprite;
    private boolean paused4;
    private boolean initialized;
    MapInstanceAbstract.MapQueryAbstract mapQuery2;
    BottomToggleBar mapRenderer;
    private NamedTask[] entities;
    private AssetLoadDialog menuDialog;
    private TapArrowDrawable dialogContent;
    private TimedDialog dialog2;
    private BannerPanel playerState;
    private ICanvas canvas;
    private CharacterPopup characterPopup;
    private EntityDialog currentDialog;
    private long gamehudUpdateTime;
    private boolean paused5;
    private TimedNotice activeMenu;
    private ChatInputDialog currentDialog2;
    private boolean dirty;
    private List<Task> listeners = new ArrayList<>();
    private List<Police.ArrestRecord> policeUnits = new ArrayList<>();
    private Stopwatch flag = new Stopwatch(false);
    private List<Drawable> drawables = new ArrayList<>();
    private int selectedIndex2 = -1;
    private int attackIndex = -1;
    private int lastIndex = -1;
    private int focusIndex = -1;
    private Map<Long, Enemy> enemiesById = new HashMap<>();
    private Throttle playerScanThrottle = new Throttle(1000);
    MapInstanceAbstract map;
    private PlatformBridge platformBridge;
    private MarkerSprite marker;
    long pauseStartTime;

    /**
     * Builds the crew from the map and profile and then, unless this is a dry run or saving is
     * blocked, saves locally and/or remotely. A dry run still rewrites the crew members but
     * persists nothing. quiet is only passed on to the remote request, and skipRemoteSave is
     * honoured only on a local platform. The callback is not invoked on the two early-return
     * paths: the multiplayer guard below and the missing map or crew branch at the end.
     */
    private void saveGamestate(boolean dryRun, Callback callback, boolean quiet, boolean skipRemoteSave) {
        // The map is checked first, so the crew lookup only runs when a map exists. The final log
        // line still calls getPlayer() when this fails.
        if (getMap() != null && getPlayer().getProfile().getCrew() != null) {
            // A real save is refused while a multiplayer session is active or the manager is not
            // ready. Dry runs pass this check, since they persist nothing.
            if (!dryRun && (MultiplayerManager.getInstance().getActiveSession() != null || !MultiplayerManager.getInstance().isReady())) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(107.0F),
                        (char) Math.abs(105), (char) (int) Math.abs(112L), 'p', (char) Math.abs(105),
                        (char) Math.abs(110), (char) (int) Math.abs(103L), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(115.0F), (char) Math.abs(97), (char) (int) Math.abs(118.0F), 'e', ' ',
                        'g', (char) Math.abs(97), (char) (int) Math.abs(109.0F), 'e', (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0), 'a', (char) Math.abs(116),
                        (char) (int) Math.abs(101.0F), ',', (char) Math.abs(32), (char) Math.abs(111), 'u',
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(111.0),
                        (char) Math.abs(105), (char) (int) Math.abs(110L), 'g', ' ', (char) Math.abs(109), 'i',
                        (char) Math.abs(115), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105L), 'o', 'n', '='})
                        + MultiplayerManager.getInstance().getActiveSession() + new String(new char[]{',', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(99L), (char) Math.abs(108), (char) (int) Math.abs(101.0F),
                        (char) Math.abs(97), (char) (int) Math.abs(110.0), (char) Math.abs(101),
                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(117L),
                        (char) (int) Math.abs(112L), ' ', (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0F)})
                        + MultiplayerManager.getInstance().isReady());
                // The exception is only created and handed to logException, not thrown, so
                // execution continues to the return below.
                logException(new RuntimeException(new StringBuilder()
                        .append(new String(new char[]{'T', (char) (int) Math.abs(114.0F), 'y', (char) Math.abs(105),
                        (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0),
                        (char) Math.abs(111), ' ', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97.0F),
                        (char) Math.abs(118), (char) Math.abs(101), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(100.0), (char) (int) Math.abs(117L), (char) (int) Math.abs(114L),
                        (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(117L), 't', (char) (int) Math.abs(103.0F),
                        (char) (int) Math.abs(111L), 'i', (char) Math.abs(110), (char) (int) Math.abs(103L),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109L), (char) (int) Math.abs(105L),
                        (char) (int) Math.abs(115L), (char) Math.abs(115), 'i', (char) Math.abs(111), 'n', ' ',
                        (char) (int) Math.abs(40.0), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(105L), 's',
                        (char) (int) Math.abs(115.0), 'i', 'o', 'n', (char) Math.abs(32), (char) Math.abs(61), ' '}))
                        .append(MultiplayerManager.getInstance().getActiveSession() != null)
                        .append(new String(new char[]{',', (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0F),
                        'l', (char) (int) Math.abs(101.0F), 'a', (char) Math.abs(110), (char) (int) Math.abs(117.0F),
                        (char) Math.abs(112), (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(112.0F),
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), 't', (char) (int) Math.abs(101L),
                        ' ', (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0)}))
                        .append(MultiplayerManager.getInstance().isReady()).append(new String(new char[]{(char) Math.abs(41)}))
                        .toString()));
                // The method returns here without calling the callback.
                return;
            }
            Log.debug(new String(new char[]{(char) (int) Math.abs(83.0), (char) (int) Math.abs(121.0F), (char) Math.abs(110),
                    'c', 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0),
                    (char) Math.abs(116), (char) (int) Math.abs(111.0), (char) Math.abs(32), 'm', (char) Math.abs(97),
                    (char) (int) Math.abs(112.0), 's', (char) Math.abs(116), 'a', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(98.0),
                    (char) (int) Math.abs(106.0), (char) (int) Math.abs(101L), 'c', (char) (int) Math.abs(116.0)}));
            // The crew is rebuilt from scratch on every call. This set becomes the complete member
            // list passed to setMembers further down.
            Set<privabex.engine.client.domain.entity.Enemy> workerEntities = new HashSet<>();
            for (AI ai : getMap().getAiPlayers()) {
                if (ai instanceof Gangster) {
                    Gangster gangster = (Gangster) ai;
                    // && binds tighter than ||, so a hired gangster is always kept, even when
                    // isExcluded would return true. The exclusion check only applies to working
                    // gangsters that are not hired.
                    if (gangster.isHired() || gangster.isWorking() && !isExcluded(gangster)) {
                        workerEntities.add(((Enemy) ai).getEntity());
                    }
                }
            }
            // Workers of the profile that have no gangster on the map are added as well
            for (WorkerStatus status : getPlayer().getProfile().getWorkers()) {
                // This relies on the same equality the set used when the map gangsters were added.
                // Workers already collected from the map are not added twice.
                if (!workerEntities.contains(status.getWorker())) {
                    // The matching AI is looked up only to appear in the log line below. It stays
                    // null when no AI on the map carries this worker's id.
                    AI match = null;
                    for (AI candidate : getMap().getAiPlayers()) {
                        if (candidate.getEntityId() == status.getWorker().getId()) {
                            match = candidate;
                            break;
                        }
                    }
                    // The log line differs only by a suffix that depends on dryRun. It includes
                    // the worker, the matched AI (possibly null) and the profile.
                    StringBuilder builder = new StringBuilder()
                            .append(new String(new char[]{(char) Math.abs(87), (char) Math.abs(111),
                            (char) (int) Math.abs(114.0F), (char) Math.abs(107), (char) (int) Math.abs(101L), 'r',
                            (char) (int) Math.abs(32.0), 'n', (char) (int) Math.abs(111L), (char) (int) Math.abs(116L),
                            ' ', (char) Math.abs(105), 'n', (char) Math.abs(32), (char) Math.abs(109), 'a',
                            (char) (int) Math.abs(112.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0F),
                            't', (char) (int) Math.abs(97.0), 't', (char) (int) Math.abs(101.0F), ' ', 'w',
                            (char) (int) Math.abs(104.0), 'e', (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(32.0), 's', 'a', (char) Math.abs(118), (char) (int) Math.abs(105.0F),
                            'n', (char) (int) Math.abs(103.0)}));
                    String suffix;
                    if (dryRun) {
                        suffix = new String(new char[]{(char) (int) Math.abs(32.0F), (char) Math.abs(40), 'm', 'o',
                                (char) (int) Math.abs(99.0), 'k', (char) (int) Math.abs(32.0F), (char) Math.abs(115),
                                (char) (int) Math.abs(97L), (char) (int) Math.abs(118L), 'e', ',', ' ',
                                (char) (int) Math.abs(110L), 'o', 't', (char) (int) Math.abs(32.0), 's',
                                (char) Math.abs(97), (char) (int) Math.abs(118L), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), ' ',
                                (char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(32.0), 's',
                                (char) Math.abs(101), 'r', (char) Math.abs(118), 'e', 'r', (char) (int) Math.abs(41L)});
                    } else {
                        suffix = new String(new char[0]);
                    }
                    logMessage(builder.append(suffix)
                            .append(new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(97.0), (char) (int) Math.abs(100L), (char) (int) Math.abs(100L),
                            (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) (int) Math.abs(103L), ' ', 'm',
                            (char) (int) Math.abs(97.0), 'n', (char) (int) Math.abs(117L), 'a', (char) Math.abs(108),
                            (char) (int) Math.abs(108.0), (char) Math.abs(121), (char) (int) Math.abs(58.0),
                            (char) Math.abs(32)})).append(status.getWorker())
                            .append(new String(new char[]{(char) (int) Math.abs(44L), ' ', (char) Math.abs(105),
                            (char) (int) Math.abs(110.0F), ' ', (char) Math.abs(97), (char) (int) Math.abs(105.0F),
                            (char) (int) Math.abs(32L), 'l', 'i', (char) (int) Math.abs(115.0), 't',
                            (char) Math.abs(58), (char) (int) Math.abs(32.0F)})).append(match)
                            .append(new String(new char[]{',', ' ', 'p', (char) (int) Math.abs(114.0),
                            (char) (int) Math.abs(111L), (char) Math.abs(102), (char) (int) Math.abs(105.0F),
                            (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), '='})).append(getPlayer().getProfile())
                            .append(new String(new char[]{(char) Math.abs(93)})).toString());
                    // The worker becomes a crew member even though no gangster on the map
                    // represents it.
                    workerEntities.add(status.getWorker());
                    // A worker entity that has lost its status gets back the profile's
                    // WorkerStatus. That keeps the entity and the profile entry pointing at each
                    // other.
                    if (status.getWorker().getWorkerStatus() == null) {
                        logMessage(new String(new char[]{(char) (int) Math.abs(65.0F), (char) Math.abs(108), 's',
                                (char) Math.abs(111), (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0F), (char) Math.abs(116), 'o',
                                (char) Math.abs(114), (char) Math.abs(105), (char) (int) Math.abs(110L),
                                (char) Math.abs(103), ' ', 'w', (char) Math.abs(111), 'r', (char) Math.abs(107),
                                (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(32.0), (char) Math.abs(115),
                                't', (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0), 'u', 's',
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0),
                                ' ', (char) (int) Math.abs(119.0), (char) (int) Math.abs(111.0), 'r', 'k',
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32L),
                                'D', (char) Math.abs(84), (char) (int) Math.abs(79L)}));
                        status.getWorker().setWorkerStatus(status);
                    }
                }
            }
            // This runs before the dry-run and blocked checks, so every path that gets this far
            // replaces the crew membership.
            getPlayer().getProfile().getCrew().setMembers(workerEntities);
            // When saving is blocked, or this is a dry run, control jumps to the log line and
            // callback after this block. Nothing is persisted on that path.
            if (!isSaveBlocked() && !dryRun) {
                if (!getPlayer().getProfile().getPropertyOwnerships().isEmpty()) {
                    // Only applies while the loader reports paused. pauseStartTime must then hold
                    // the moment the pause began. For example, a pause started 90000 ms ago adds
                    // 90000 to every ownership timestamp and logs 90 seconds.
                    if (PrivabexEngineCoreLoader.getInstance().isPaused()) {
                        // Shift the ownership timestamps by the time spent paused
                        long elapsed = System.currentTimeMillis() - pauseStartTime;
                        Log.debug(new String(new char[]{'S', 'a', (char) (int) Math.abs(118.0), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(103.0), (char) (int) Math.abs(97L), 'm', 'e', (char) Math.abs(44),
                                (char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(100.0),
                                (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0F), (char) Math.abs(110), 'g',
                                (char) (int) Math.abs(32.0)}) + elapsed / 1000L
                                + new String(new char[]{(char) (int) Math.abs(32.0F), 's', 'e',
                                (char) (int) Math.abs(99.0), (char) (int) Math.abs(111.0F), (char) Math.abs(110),
                                (char) Math.abs(100), 's', ' ', (char) (int) Math.abs(116.0), (char) Math.abs(111),
                                (char) (int) Math.abs(32.0F)}) + getPlayer().getProfile().getPropertyOwnerships().size()
                                + new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0),
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(112.0F), 'e', (char) (int) Math.abs(114L), 't',
                                (char) (int) Math.abs(121.0F), ' ', 'c', 'o', (char) (int) Math.abs(108.0),
                                (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(99.0F), 't', (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(111.0F), (char) Math.abs(110), (char) (int) Math.abs(32.0), 't',
                                'i', (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(109.0F), 'p', '(', (char) Math.abs(115), (char) Math.abs(41)}));
                        for (PropertyOwnership ownership : getPlayer().getProfile().getPropertyOwnerships()) {
                            ownership.setTimestamp(ownership.getTimestamp() + elapsed);
                        }
                    }
                    // Every ownership takes the current property snapshot, paused or not, so the
                    // save carries each property's present state.
                    for (PropertyOwnership ownership : getPlayer().getProfile().getPropertyOwnerships()) {
                        ownership.setSnapshot(ownership.getProperty().getSnapshot());
                    }
                }
                // Work start times are pushed forward by the paused span. This must happen before
                // secondsWorked is computed below, or paused time would count as work. elapsed is
                // measured again here, so it can differ by a few milliseconds from the value used
                // for the ownerships.
                if (PrivabexEngineCoreLoader.getInstance().isPaused()) {
                    long elapsed = System.currentTimeMillis() - pauseStartTime;
                    Log.debug(new String(new char[]{'S', (char) (int) Math.abs(97L), 'v', (char) Math.abs(105), 'n',
                            (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(103.0),
                            (char) (int) Math.abs(97.0F), 'm', (char) (int) Math.abs(101L), ',', ' ',
                            (char) (int) Math.abs(97.0), 'd', 'd', (char) (int) Math.abs(105L),
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0)})
                            + elapsed / 1000L + new String(new char[]{(char) (int) Math.abs(32L), (char) Math.abs(115), 'e',
                            (char) (int) Math.abs(99L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(100.0), 's', (char) (int) Math.abs(32L), (char) Math.abs(116),
                            (char) Math.abs(111), ' ', 'd', (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0),
                            (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(114),
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F), (char) Math.abs(111), 's', 'i',
                            't', (char) (int) Math.abs(105.0), 'o', (char) (int) Math.abs(110L), ' ',
                            (char) (int) Math.abs(104L), (char) (int) Math.abs(101.0), (char) Math.abs(108), 'd', ' ',
                            't', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(109.0F), (char) Math.abs(101),
                            (char) Math.abs(115)}));
                    for (AI ai : map.getAiPlayers()) {
                        if (ai instanceof Gangster) {
                            Gangster gangster = (Gangster) ai;
                            if (gangster.isWorking()) {
                                gangster.shiftWorkStartTime(elapsed);
                            }
                        }
                    }
                }
                // Only working gangsters inside the active area get secondsWorked updated.
                // Gangsters outside it keep their previous value.
                Iterator<AI> iterator = map.getAiPlayers().iterator();
                while (iterator.hasNext()) {
                    AbstractPlayer player = (AI) iterator.next();
                    if (player instanceof Gangster) {
                        Gangster gangster = (Gangster) player;
                        // An attached gangster is located by the position of its attachment's
                        // owner, not by its own position.
                        if (gangster.isWorking() && map.getActiveArea().contains(gangster.getAttachment() == null ? player.getPosition() : gangster.getAttachment().getOwner().getPosition())) {
                            // Integer division truncates. Start at 30000 ms and now at 100999 ms
                            // gives 70999 ms, which records 70 seconds.
                            long seconds = (System.currentTimeMillis() - gangster.getWorkStartTime()) / 1000L;
                            gangster.getEntity().setSecondsWorked(seconds);
                        }
                    }
                }
                // Arrests still in progress are left out of the save
                Set<String> arrestIds = new HashSet<>();
                // An arrest id counts as in progress when any record in policeUnits has the same
                // id. Only ids that are not in progress go into the request.
                for (String arrestId : PrivabexEngineCoreLoader.getInstance().arrestIds) {
                    boolean inProgress = false;
                    for (Police.ArrestRecord record : policeUnits) {
                        if (record.getId().equals(arrestId)) {
                            inProgress = true;
                            break;
                        }
                    }
                    // The log line names the arrest id and ends with a suffix that depends on
                    // whether the arrest is in progress.
                    StringBuilder builder = new StringBuilder()
                            .append(new String(new char[]{(char) (int) Math.abs(65.0F), (char) Math.abs(114),
                            (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(116.0F), ' ', 'r', (char) Math.abs(101), (char) Math.abs(115),
                            (char) (int) Math.abs(117L), (char) (int) Math.abs(108L), (char) (int) Math.abs(116L),
                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0), (char) Math.abs(119),
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116L), 'h', ' ',
                            (char) (int) Math.abs(85.0F), (char) (int) Math.abs(73.0F), 'D', ' '})).append(arrestId)
                            .append(new String(new char[]{' ', (char) (int) Math.abs(112.0),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100.0),
                            'i', 'n', 'g', (char) (int) Math.abs(32.0F), 'd', (char) Math.abs(117),
                            (char) (int) Math.abs(114.0F), (char) Math.abs(105), 'n', 'g', ' ',
                            (char) (int) Math.abs(115.0F), 'a', (char) (int) Math.abs(118.0F), 'e',
                            (char) (int) Math.abs(44.0F), ' '}));
                    String suffix;
                    if (inProgress) {
                        suffix = new String(new char[]{'s', (char) Math.abs(116), 'i', (char) (int) Math.abs(108.0),
                                (char) (int) Math.abs(108L), ' ', (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(110L), ' ', (char) Math.abs(112), 'r', 'o', (char) Math.abs(103),
                                'r', (char) Math.abs(101), (char) Math.abs(115), 's', (char) (int) Math.abs(44.0), ' ',
                                (char) Math.abs(119), 'i', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(108L),
                                (char) (int) Math.abs(32L), 'b', (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(120.0F),
                                'c', 'l', 'u', (char) (int) Math.abs(100L), (char) Math.abs(101),
                                (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(102.0F), (char) Math.abs(114),
                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(109.0F),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(118L), 'e'});
                    } else {
                        suffix = new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(119L),
                                (char) (int) Math.abs(105.0), (char) (int) Math.abs(108.0F),
                                (char) (int) Math.abs(108L), (char) (int) Math.abs(32.0F), (char) Math.abs(98), 'e',
                                ' ', (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), 'c', 'l',
                                (char) Math.abs(117), (char) (int) Math.abs(100L), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(100.0), ' ', (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                                (char) Math.abs(32), 's', (char) (int) Math.abs(97.0), (char) (int) Math.abs(118.0F),
                                (char) (int) Math.abs(101.0F)});
                    }
                    Log.debug(builder.append(suffix).toString());
                    // Excluded ids are not removed from the loader's set, so they are considered
                    // again on the next save.
                    if (!inProgress) {
                        arrestIds.add(arrestId);
                    }
                }
                // The live profile is captured here so the response handler updates it, not the
                // copy inside the request.
                Profile profile = getPlayer().getProfile();
                GamestateUpdateRequest request;
                // The guard flag is only ever true while the lock is held. The finally block
                // resets it even when building the request or the round trip throws.
                synchronized (EntitySerialization.Guard.lock) {
                    try {
                        EntitySerialization.Guard.inProgress = true;
                        request = new GamestateUpdateRequest(profile, MultiplayerManager.getInstance().getSessionState(),
                                MultiplayerManager.getInstance().getSessionStats(), arrestIds, PrivabexEngineCoreLoader.getInstance().getClientInfo());
                        // After this step, request may hold a different profile object from the
                        // live one. That is why the response handler compares the two remote ids.
                        if (getPlatformBridge().isLocal()) {
                            // Detach the request from the live objects by a serialization round trip
                            byte[] bytes = getPlatformBridge().serialize(request);
                            try {
                                if (false) {
                                    throw (IOException) null;
                                }
                                request = getPlatformBridge().deserialize(bytes);
                                Log.debug(new String(new char[]{(char) (int) Math.abs(68L), 'u',
                                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108L),
                                        (char) Math.abs(105), (char) (int) Math.abs(99.0F), 'a', (char) Math.abs(116),
                                        'e', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(114L),
                                        (char) Math.abs(111), 'f', (char) (int) Math.abs(105.0),
                                        (char) (int) Math.abs(108.0), (char) Math.abs(101),
                                        (char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L), (char) Math.abs(97),
                                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(115L), (char) Math.abs(116), (char) (int) Math.abs(97.0F),
                                        't', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), 's',
                                        (char) (int) Math.abs(97L), 'v', (char) Math.abs(101),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(114L), 'e', 'q', 'u',
                                        (char) (int) Math.abs(101L), 's', (char) Math.abs(116)}));
                            } catch (IOException e) {
                                // A failed round trip propagates as an unchecked exception.
                                // Nothing below runs in that case, and the flag is still reset by
                                // finally.
                                throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(69.0F),
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(114L), 'o', 'r',
                                        (char) (int) Math.abs(32.0F), 'd', (char) (int) Math.abs(117L),
                                        (char) (int) Math.abs(112.0), (char) (int) Math.abs(108.0F),
                                        (char) Math.abs(105), (char) (int) Math.abs(99L), (char) Math.abs(97), 't',
                                        (char) Math.abs(105), (char) (int) Math.abs(110L), (char) Math.abs(103), ' ',
                                        (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97.0),
                                        (char) Math.abs(109), (char) Math.abs(101), (char) Math.abs(115), 't', 'a',
                                        (char) Math.abs(116), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(115L), 'a', (char) Math.abs(118),
                                        (char) (int) Math.abs(101L), ' ', 'r', (char) Math.abs(101),
                                        (char) (int) Math.abs(113.0), (char) (int) Math.abs(117.0), 'e',
                                        (char) Math.abs(115), (char) (int) Math.abs(116L)}), e);
                            }
                        }
                    } finally {
                        EntitySerialization.Guard.inProgress = false;
                    }
                }
                // The request is tracked before any local or remote save is attempted.
                RequestTracker.track(request);
                // The local save runs on every local platform, whether or not the remote save is
                // skipped. flag is restarted right after each local save.
                if (getPlatformBridge().isLocal()) {
                    getPlatformBridge().saveLocally(request);
                    flag.restart();
                }
                // This reads as (skipRemoteSave && local) || offline. Offline mode always skips
                // the server, while skipRemoteSave has no effect on a non-local platform.
                if (skipRemoteSave && getPlatformBridge().isLocal() || PrivabexEngineCoreLoader.getInstance().isOfflineMode()) {
                    Log.debug(new String(new char[]{'S', (char) Math.abs(107), 'i', (char) (int) Math.abs(112L), 'p', 'i',
                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F),
                            'g', (char) Math.abs(97), (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0F),
                            (char) Math.abs(32), (char) (int) Math.abs(115.0F), 'a', (char) (int) Math.abs(118L), 'e',
                            ' ', 'o', (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0), 'v',
                            (char) (int) Math.abs(101L), (char) Math.abs(114), ' ', '(', 'u', (char) Math.abs(115),
                            (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(32.0), 'i', 'd',
                            (char) (int) Math.abs(32.0F), '=', ' '}) + PrivabexEngineCoreLoader.getInstance().getUserId()
                            + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(115.0), (char) Math.abs(107), 'i', (char) (int) Math.abs(112.0), ' ',
                            'f', 'l', (char) (int) Math.abs(97.0), (char) (int) Math.abs(103L), '='}) + skipRemoteSave
                            + new String(new char[]{(char) (int) Math.abs(41L)}));
                    // On this path the callback runs immediately. Sent arrest ids stay in the
                    // loader's set, because only a server response removes them.
                    if (callback != null) {
                        callback.perform();
                    }
                    return;
                }
                // request is reassigned above, so it is not effectively final. The anonymous
                // handler needs this separate final copy.
                GamestateUpdateRequest sentRequest = request;
                requestGamestateUpdate(request, new CallbackParam<GamestateUpdateResponse>() {
                    @Override
                    public void perform(GamestateUpdateResponse response) {
                        // A user id of zero or below skips all the success bookkeeping: stats,
                        // lastSaved, the saved event, arrest id removal and remote id sync. The
                        // highscore, inbox and callback steps below still run.
                        if (PrivabexEngineCoreLoader.getInstance().getUserId() <= 0L) {
                            Log.debug(new String(new char[]{(char) Math.abs(71), (char) (int) Math.abs(97.0F), 'm', 'e',
                                    (char) (int) Math.abs(32.0F), 's', (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(97L), (char) (int) Math.abs(116L), (char) Math.abs(101),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(117L), (char) Math.abs(112),
                                    (char) Math.abs(100), (char) (int) Math.abs(97.0), 't', (char) Math.abs(101),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0), 'a', 'l', 'l',
                                    (char) (int) Math.abs(98L), (char) (int) Math.abs(97.0), (char) Math.abs(99), 'k',
                                    (char) (int) Math.abs(32L), 'f', (char) (int) Math.abs(111.0F), 'r',
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(117L),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(103.0F),
                                    (char) (int) Math.abs(105.0F), (char) Math.abs(115), (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(101.0), 'd', ' ',
                                    (char) (int) Math.abs(112.0F), 'r', (char) (int) Math.abs(111.0), 'f',
                                    (char) Math.abs(105), (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0)}));
                        } else {
                            Stats.logResource(Stats.StatsResource.GAMESTATE_SAVED);
                            profile.setLastSaved(System.currentTimeMillis());
                            EventBus.fire(new GamestateSavedEvent());
                            // Only the ids that were actually sent are removed. Ids added to the
                            // loader's set after the request was built remain for the next save.
                            for (String arrestId : sentRequest.getArrestIds()) {
                                PrivabexEngineCoreLoader.getInstance().arrestIds.remove(arrestId);
                            }
                            // The remote id is copied onto the live profile only when the live
                            // profile lacks one and the sent profile has one. An existing live
                            // remote id is never overwritten.
                            if (profile.getRemoteId() == null && sentRequest.getProfile().getRemoteId() != null) {
                                MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(61.0F), (char) Math.abs(61),
                                        (char) Math.abs(61), (char) (int) Math.abs(83.0F), 'e', 't',
                                        (char) Math.abs(116), (char) Math.abs(105), (char) (int) Math.abs(110L), 'g',
                                        ' ', (char) (int) Math.abs(117L), (char) Math.abs(115),
                                        (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(32.0F), 'I',
                                        (char) (int) Math.abs(68.0), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(111.0F), (char) Math.abs(110), (char) (int) Math.abs(32L),
                                        'n', (char) (int) Math.abs(101.0F), 'w', 'l', (char) (int) Math.abs(121L),
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(112), 'e',
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(115.0), 'i',
                                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116L),
                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), (char) Math.abs(32),
                                        'c', (char) Math.abs(108), 'i', (char) Math.abs(101),
                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0F),
                                        (char) (int) Math.abs(45.0F), 's', 'i', (char) (int) Math.abs(100.0F), 'e',
                                        (char) (int) Math.abs(32L), 'p', 'r', (char) (int) Math.abs(111.0),
                                        (char) (int) Math.abs(102.0), (char) Math.abs(105), (char) Math.abs(108),
                                        (char) (int) Math.abs(101.0F), (char) Math.abs(32), 'o',
                                        (char) (int) Math.abs(98.0F), (char) (int) Math.abs(106.0F),
                                        (char) (int) Math.abs(101L), 'c', (char) Math.abs(116),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(108.0), 'i',
                                        (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(32.0F), 'r', 'e', (char) (int) Math.abs(102.0),
                                        (char) (int) Math.abs(101L), 'r', 'e', (char) (int) Math.abs(110L),
                                        (char) Math.abs(99), 'e', ' ', (char) Math.abs(40)}) + sentRequest.getProfile().getRemoteId()
                                        + new String(new char[]{(char) (int) Math.abs(32L), (char) Math.abs(47),
                                        (char) (int) Math.abs(32L)}) + profile.getId() + new String(new char[]{',',
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0F),
                                        (char) Math.abs(101), (char) (int) Math.abs(115L), 'p', (char) Math.abs(101),
                                        (char) (int) Math.abs(99L), (char) (int) Math.abs(116.0), 'i',
                                        (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(108.0F), (char) Math.abs(121),
                                        (char) (int) Math.abs(41.0F)}));
                                profile.setRemoteId(sentRequest.getProfile().getRemoteId());
                            }
                        }
                        AbstractWindow dialog;
                        // A dialog is shown only when the highscore state changes. The flag and
                        // the cookie are always updated together, so both agree afterwards.
                        if (!PrivabexEngineCoreLoader.getInstance().hasHighscore() && response.isHighscore()) {
                            Stats.logResource(Stats.StatsResource.HIGHSCORE);
                            PrivabexEngineCoreLoader.getInstance().setHasHighscore(true);
                            CookiesUtil.set(CookiesUtil.EngineCookie.COOKIE_HASHIGHSCORE,
                                    new String(new char[]{'t', (char) Math.abs(114), 'u', 'e'}));
                            dialog = new TimedDialog(new String(new char[]{'Y', (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(117.0), ' ', (char) (int) Math.abs(104.0F),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(118.0F),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), 'a',
                                    (char) (int) Math.abs(32.0), (char) Math.abs(104), 'i', (char) (int) Math.abs(103L),
                                    (char) (int) Math.abs(104L), (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(99.0), (char) Math.abs(111), (char) Math.abs(114),
                                    (char) Math.abs(101), (char) (int) Math.abs(33L)}), true,
                                    new Callback() {
                                // The dialog's close callback does nothing.
                                @Override
                                public void perform() {}
                            });
                            dialog.center();
                            dialog.show();
                        } else if (PrivabexEngineCoreLoader.getInstance().hasHighscore() && !response.isHighscore()) {
                            PrivabexEngineCoreLoader.getInstance().setHasHighscore(false);
                            CookiesUtil.remove(CookiesUtil.EngineCookie.COOKIE_HASHIGHSCORE);
                            dialog = new TimedDialog(new String(new char[]{'S', (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F),
                                    (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(99.0), 'r', 'o', 's',
                                    (char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(100L), (char) Math.abs(32),
                                    'o', 'u', (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
                                    (char) Math.abs(121), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0F),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F), 'n',
                                    (char) (int) Math.abs(97.0), 'm', 'e', (char) (int) Math.abs(60L),
                                    (char) (int) Math.abs(98.0F), 'r', '/', (char) Math.abs(62), 'f',
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F), 'm',
                                    (char) (int) Math.abs(32.0F), 't', 'h', 'e', (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(104L), 'i', 'g', (char) (int) Math.abs(104L),
                                    (char) Math.abs(115), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(114.0), 'e', ' ', 'l', (char) (int) Math.abs(105.0), 's',
                                    (char) (int) Math.abs(116.0F), (char) Math.abs(33)}));
                            dialog.show();
                        }
                        // Either list may be null here. The inbox is updated when at least one of
                        // them is present.
                        if (response.getInboxItems() != null || response.getInboxRemovals() != null) {
                            PrivabexEngineCoreLoader.getInstance().getInbox().update(response.getInboxItems(), response.getInboxRemovals());
                        }
                        // The callback runs only after the response has been fully handled, so
                        // callers see lastSaved and the highscore state already updated.
                        Callback done = callback;
                        if (done != null) {
                            done.perform();
                        }
                    }
                }, quiet);
                return;
            }
            // This is the path for a blocked save or a dry run. The callback runs synchronously
            // after logging.
            Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(107.0), 'i',
                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(112L), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(110.0), 'g', ' ', (char) (int) Math.abs(103L), 'a', 'm', 'e',
                    (char) (int) Math.abs(32L), 's', 'a', (char) (int) Math.abs(118L), (char) Math.abs(101),
                    (char) Math.abs(32), '(', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(115.0), 'e',
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0), 'd',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0), ' '})
                    + PrivabexEngineCoreLoader.getInstance().getUserId() + new String(new char[]{(char) (int) Math.abs(44L), ' ',
                    (char) Math.abs(105), 's', ' ', (char) (int) Math.abs(116.0), 'u', (char) (int) Math.abs(116.0),
                    'o', 'r', 'i', (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0), ' ',
                    (char) (int) Math.abs(61L), ' '}) + isSaveBlocked() + new String(new char[]{(char) Math.abs(44),
                    (char) (int) Math.abs(32L), 's', 'k', (char) (int) Math.abs(105L), 'p', (char) (int) Math.abs(32.0),
                    'f', (char) (int) Math.abs(108.0F), (char) Math.abs(97), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(61L)}) + dryRun + new String(new char[]{(char) (int) Math.abs(41L)}));
            if (callback != null) {
                callback.perform();
            }
            return;
        }
        // Reached when there is no map or no crew. Only a log line is written, and the callback is
        // not invoked.
        Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(107.0), 'i',
                (char) (int) Math.abs(112L), (char) Math.abs(112), 'i', (char) (int) Math.abs(110.0), 'g', ' ',
                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97.0F), (char) Math.abs(118),
                (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(103L), (char) (int) Math.abs(97.0F), 'm',
                (char) Math.abs(101), ' ', 's', (char) (int) Math.abs(116L), (char) (int) Math.abs(97.0),
                (char) Math.abs(116), (char) Math.abs(101), (char) Math.abs(44), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(109.0F), (char) (int) Math.abs(97.0F), (char) Math.abs(112), '='}) + getMap()
                + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(109.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(112.0F),
                (char) Math.abs(32), 's', (char) Math.abs(116), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(116.0), 'e', '='}) + getPlayer().getProfile().getCrew());
    }
}
