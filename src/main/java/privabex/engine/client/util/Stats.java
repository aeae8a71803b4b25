/*
 * Every recording method ends in trackWithDetail, which either queues the event or hands it to
 * send at once, depending on the started flag. The static pending list and started flag are shared
 * by all callers and are read or changed only while holding the monitor of pending, so track calls
 * from several threads and the start call cannot interleave inside those blocks. send writes a
 * debug log line, then picks the platform call by whether the detail is null. start and flush are
 * the same operation, and any call after the first finds an empty queue and sends nothing.
 */
package privabex.engine.client.util;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.PrivabexEngineCoreLoader;

/**
 * Records game events for the analytics. Each event is a {@link StatsResource}, optionally with a
 * detail text; the platform hands it on (PlatformBridge.recordStat / recordStatValue).
 * <p>
 * Events recorded before the platform is up (before {@link #start()} or {@link #flush()}) are
 * kept and handed on by the first of those calls.
 */
public class Stats {

    /**
     * The constant itself is passed to the platform's recordStat or recordStatValue, and its name
     * is what the debug log prints.
     */
    public enum StatsResource {
        ASSETLOADING_COMPLETE,
        AUTOSAVE_DISABLED,
        AUTOSAVE_ENABLED,
        BONUS_FLAWLESS,
        BUY,
        BUY_ONLINE,
        BUY_ONLINE_CHOSEN,
        BUY_ONLINE_NO_RESPONSE,
        CLIENT_INCOMPATIBLE,
        CONTEXTMENU_ATTACK,
        CONTEXTMENU_BUYDEAL,
        CONTEXTMENU_BUYKILO,
        CONTEXTMENU_DEPLOY_DEALER,
        CONTEXTMENU_DEPLOY_SOLDIER,
        CONTEXTMENU_DRAW,
        CONTEXTMENU_HOLSTER,
        CONTEXTMENU_RECRUIT,
        CONTEXTMENU_REPOSITION_DEALER,
        CONTEXTMENU_REPOSITION_SOLDIER,
        CONTEXTMENU_SELL,
        CROSSPROMOTION_ANDROID,
        DISTRIBUTOR_APPEARANCE,
        DRUGS_SOLD,
        ENEMYGANG_AMBUSH_ABORTED,
        ENEMYGANG_AMBUSH_FAILED,
        ENEMYGANG_AMBUSH_STARTED,
        ENEMYGANG_AMBUSH_SUCCESS,
        ENEMYGANG_CREATED,
        ENEMYGANG_EXPANDING_EMPTYSPOTHOSTILETERRITORY,
        ENEMYGANG_EXPANDING_NEUTRALDEALERNEUTRALTERRITORY,
        ENEMYGANG_EXPANDING_TOEMPTYSPOTNEUTRALTERRITORY,
        ENEMYGANG_EXPANDING_TOEMPTYSPOTOWNTERRITORY,
        ERROR,
        ERROR_NONLOADINGIMAGES,
        ERROR_RECOVERED_AFTER_RETRY,
        ERROR_SAVE_AND_EXIT,
        FACEBOOK_BECOMEFAN_CANCELLED,
        FACEBOOK_BECOMEFAN_FAILED,
        FACEBOOK_BECOMEFAN_SUCCESS,
        FACEBOOK_FLOW_BLOCKED,
        FACEBOOK_FLOW_CLOSED,
        FACEBOOK_FLOW_COMPLETE_AFTER_BLOCKED,
        FACEBOOK_LOGIN_CANCELLED,
        FACEBOOK_LOGIN_FAILED,
        FACEBOOK_LOGIN_STARTED,
        FACEBOOK_LOGIN_SUCCESS,
        FACEBOOK_LOGIN_SUCCESS_BUT_NO_EMAIL,
        FACEBOOK_PURCHASE_CLICKED,
        FACEBOOK_SHARE_ACCEPTED,
        FACEBOOK_SHARE_CANCELED,
        FACEBOOK_SHARE_CANCELLED,
        FACEBOOK_SHARE_FAILED,
        FACEBOOK_SHARE_REJECTED,
        FACEBOOK_SHARE_SUCCESS,
        FORUM_LINK_CLICKED,
        GAMESTATE_SAVED,
        GOSSIP_CLICKED,
        HIGHSCORE,
        HIGHSCORE_PROFILEVIEW,
        HTTP,
        INITIALIZED,
        INSTRUCTIONS,
        KILLED,
        LANGUAGE_FILTER_ENABLED,
        LOADED,
        LOGIN_COMPLETE,
        LOGIN_FAILED,
        LOGIN_PASSWORDRECOVERY,
        LOGIN_PASSWORDRECOVERY_NOTFOUND,
        LOGIN_PASSWORDRECOVERY_SUCCESS,
        LOGOUT,
        MISSION_ABORTED,
        MISSION_DIALOG,
        MISSION_DIALOG_CANCEL,
        MISSION_DIALOG_CONFIRM,
        MISSION_DIALOG_DEAL_BUYERNOTENOUGHCASH,
        MISSION_DIALOG_DEAL_DISTRIBUTORNOTENOUGHPRODUCT,
        MISSION_DIALOG_DEAL_NODISTRIBUTOR,
        MISSION_DIALOG_DEAL_NOTENOUGHCASHANDPRODUCT,
        MISSION_DIALOG_DEAL_TARGETOUTOFCOMMISSION,
        MISSION_DIALOG_NOTARGETS,
        MISSION_DIALOG_REFRESHONLINEDEALERMARKETSHARE,
        MISSION_DIALOG_REFRESHTARGETS,
        MISSION_DIALOG_TARGETRECOVERING,
        MISSION_DIALOG_TARGETTOOSTRONG,
        MISSION_DIALOG_TARGETTOOWEAK,
        MISSION_FORCED_RECEIVEDONSTARTUP,
        MISSION_NOTCREATED,
        MISSION_SAVEREJECTEDALREADYSAVED,
        MISSION_SUCCESS_OUTOFCOMMISSION,
        MOBILE_IAP_PROMOTION_CLICKED,
        MULTIPLAYER_ATTACKER_KILLED,
        MULTIPLAYER_CHAT,
        MULTIPLAYER_CREATEGAME_SUCCESS,
        MULTIPLAYER_DEAL_ABORTED,
        MULTIPLAYER_DEAL_COMPLETED,
        MULTIPLAYER_ENEMY_KILLED,
        MULTIPLAYER_JOINGAME_FAILED,
        MULTIPLAYER_JOINGAME_SUCCESS,
        MULTIPLAYER_MISSION_ABORTED_BY_PLAYER,
        MULTIPLAYER_MISSION_COMPLETED_BY_PLAYER,
        MULTIPLAYER_NONHOSTILEMISSION_TARGETPLAYER_KILLED,
        MULTIPLAYER_NONHOSTILEMISSION_TARGETWORKER_KILLED,
        MULTIPLAYER_PEDESTRIAN_KILLED,
        MULTIPLAYER_QUIT_DURING_MISSION,
        NETWORK_DOWN_FALSELY_REPORTED,
        NONLOADINGIMAGES_LOADED,
        PEDESTRIAN_KILLED,
        PRODUCTBOUGHTFROMENEMYDEALER,
        PRODUCTBOUGHTFROMENEMYDEALER_BATCH,
        PRODUCTSOLDTOENEMYDEALER_BATCH,
        PRODUCTSOLDTOENEMYDEALER_BATCH_DECLINE,
        PRODUCTSOLDTOENEMYDEALER_BATCH_TIMEDOUT,
        PROFILE_RENAMED,
        QUIT_TO_MENU,
        REGISTRATION_EMAILCONFIRMATION_COMPLETED,
        REGISTRATION_EMAILCONFIRMATION_FAILED,
        REGISTRATION_EMAILCONFIRMATION_SENT,
        REGISTRATION_STARTED,
        REGISTRATION_VALIDATION_FAILED,
        REPLAY_TUTORIAL,
        RESTART,
        SELL_ONLINE,
        SELL_ONLINE_ACCEPTED,
        SELL_ONLINE_BUSY,
        SELL_ONLINE_NOT_ENOUGH_PRODUCT,
        SELL_ONLINE_REJECTED,
        SETTINGS,
        SOUNDS_LOADED_ON_RETRY,
        SOUND_EFFECTS_DISABLED,
        SOUND_MUSIC_DISABLED,
        SOUND_UNSUPPORTED,
        TERRITORY_UNLOCKED,
        TUTORIAL_COMPLETE,
        TUTORIAL_STEP_COMPLETE,
        UNSUPPORTED_SOUND,
        VEHICLE_ENTER,
        VEHICLE_ENTER_REMOTEMAP,
        VEHICLE_EXIT,
        VEHICLE_EXIT_REMOTEMAP,
        VEHICLE_JACK,
        VEHICLE_JACKING_FAILED,
        VEHICLE_JACKING_SUCCESS,
        WEBSOCKETS,
        WEBSOCKETS_DETECTED_AFTER_RETRYING,
        WORKER_COLLECTED,
        WORKER_DEALER_REPOSITIONED,
        WORKER_DEPLOYED_DEALER,
        WORKER_DEPLOYED_SOLDIER,
        WORKER_KILLED,
        WORKER_KILLED_EXECUTION,
        WORKER_RECRUITED,
        WORKER_REUPPED,
        WORKER_SOLDIER_REPOSITIONED,
        WORKER_SOLDIER_UPGRADED
    }

    /**
     * Each entry is a two-element array: index 0 holds the StatsResource and index 1 the detail
     * text or null; start casts them back in that order.
     */
    private static final List<Object[]> pending = new ArrayList<Object[]>();
    /**
     * Once true it stays true: only start sets it, and nothing resets it.
     */
    private static boolean started;

    /**
     * All members are static, so no instance is made.
     */
    private Stats() {
    }

    /** The platform is up: hands on the events kept so far; later events go straight through. */
    public static void start() {
        // The queue is copied and cleared under the lock, so the events are sent after the lock is
        // released and a platform call never holds up a concurrent track call waiting on the
        // monitor.
        List<Object[]> kept;
        synchronized (pending) {
            started = true;
            kept = new ArrayList<Object[]>(pending);
            pending.clear();
        }
        // Kept events go out in the order they were recorded: with three queued events A, B, C,
        // the platform sees A, then B, then C.
        for (Object[] event : kept) {
            send((StatsResource) event[0], (String) event[1]);
        }
    }

    /**
     * Same as start; a call when already started sends nothing, because the first call emptied the
     * queue and no event is queued once started is true.
     */
    public static void flush() {
        start();
    }

    /** Records one event of RESOURCE. */
    public static void track(StatsResource resource) {
        // A null detail routes the event to recordStat rather than recordStatValue.
        trackWithDetail(resource, null);
    }

    /** Records one event of RESOURCE with a detail text (null for none). */
    public static void trackWithDetail(StatsResource resource, String detail) {
        // Checking started and adding to the queue in one locked block means no event can be
        // queued after start has already drained the queue.
        synchronized (pending) {
            if (!started) {
                pending.add(new Object[]{resource, detail});
                return;
            }
        }
        // Reached only when started is true; as in start, send runs outside the lock.
        send(resource, detail);
    }

    private static void send(StatsResource resource, String detail) {
        // Resource name and detail are joined with no separator, so HIGHSCORE with detail "42"
        // logs "Stats: HIGHSCORE42"; a null detail logs only the name.
        Log.debug("Stats: " + resource + (detail != null ? detail : ""));
        // send looks up the platform on every event, so the platform needs to be available by the
        // time start is called and for every later track call.
        if (detail == null) {
            PrivabexEngineCoreLoader.getPlatform().recordStat(resource);
        } else {
            PrivabexEngineCoreLoader.getPlatform().recordStatValue(resource, detail);
        }
    }

    /**
     * This and each following two-argument variant pass straight to trackWithDetail, so they all
     * behave identically, including queueing before start and null meaning no detail.
     */
    public static void track(StatsResource resource, String detail) {
        trackWithDetail(resource, detail);
    }

    public static void trackDetail(StatsResource resource, String detail) {
        trackWithDetail(resource, detail);
    }

    public static void trackDetails(StatsResource resource, String detail) {
        trackWithDetail(resource, detail);
    }

    public static void trackWithDetails(StatsResource resource, String detail) {
        trackWithDetail(resource, detail);
    }

    public static void trackWithInfo(StatsResource resource, String detail) {
        trackWithDetail(resource, detail);
    }

    /**
     * The one-argument variants (count, increment, log, logResource, record) all go through track,
     * so they always send with no detail.
     */
    public static void count(StatsResource resource) {
        track(resource);
    }

    public static void countWithDetail(StatsResource resource, String detail) {
        trackWithDetail(resource, detail);
    }

    public static void increment(StatsResource resource) {
        track(resource);
    }

    public static void log(StatsResource resource) {
        track(resource);
    }

    public static void logWithDetail(StatsResource resource, String detail) {
        trackWithDetail(resource, detail);
    }

    public static void logResource(StatsResource resource) {
        track(resource);
    }

    public static void logResourceDetail(StatsResource resource, String detail) {
        trackWithDetail(resource, detail);
    }

    public static void logResourceWithDetail(StatsResource resource, String detail) {
        trackWithDetail(resource, detail);
    }

    public static void logResourceWithInfo(StatsResource resource, String detail) {
        trackWithDetail(resource, detail);
    }

    /**
     * The two record overloads are told apart by argument count: this one matches track, and the
     * one taking a detail matches trackWithDetail.
     */
    public static void record(StatsResource resource) {
        track(resource);
    }

    public static void record(StatsResource resource, String detail) {
        trackWithDetail(resource, detail);
    }

    public static void recordDetail(StatsResource resource, String detail) {
        trackWithDetail(resource, detail);
    }

    public static void recordWithDetail(StatsResource resource, String detail) {
        trackWithDetail(resource, detail);
    }

    public static void recordWithInfo(StatsResource resource, String detail) {
        trackWithDetail(resource, detail);
    }

    /**
     * Like the other two-argument variants, report with a null detail ends in recordStat, not
     * recordStatValue.
     */
    public static void report(StatsResource resource, String detail) {
        trackWithDetail(resource, detail);
    }
}
