/*
 * Sends player messages over the engine's comet connection and delays them until that connection
 * is live. A message goes through sendMessage, which drops or rejects some messages, sets the
 * client URL from the message's game id, and wraps the rest in a task. If the client is connected
 * the task runs at once; otherwise it is queued and run when the client's listener fires. The task
 * hands the message to a SendTask on the platform worker host. SendTask retries failures through
 * game loops, using lastFailureTime and failureCount, which all its instances share through the
 * single owner. connect runs a protocol check and reports the Boolean result that isConnected
 * exposes.
 */
package privabex.engine.client.comet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.RemotePedestrianInfo;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ThrowableFormatter;

/**
 * Sends comet messages through the engine's comet client, queueing them until the client is connected.
 */
public class CometMessageSender {

    /**
     * Taken once from the game engine in the constructor and never replaced. SendTask locks on
     * this object, so every send and retry goes through it one at a time.
     */
    private CometConnection cometClient;

    /**
     * Time in milliseconds of the first failure in the current failure window. Zero means no
     * window is open. SendTask opens a window on a failure, clears it on success, and clears it
     * again when it stops the client.
     */
    private long lastFailureTime;
    /**
     * Counts how many times SendTask has stopped the client and scheduled a counted retry. It is
     * reset to 0 on any successful send, and at 10 the next stop gives up instead of retrying.
     */
    private int failureCount;

    /**
     * Sends waiting for the client to connect. enqueue adds to this list and the constructor's
     * listener runs and clears it. Plain ArrayList, so it relies on the callers' threading and has
     * no locking of its own.
     */
    private List<Callback> pendingTasks = new ArrayList<Callback>();

    /**
     * Created eagerly when the class initializes. The private constructor calls
     * MapScreen.getGameEngine() at that point, so the engine must be reachable before anything
     * first touches this class.
     */
    private static CometMessageSender instance = new CometMessageSender();

    /**
     * Returns the one shared sender, so every caller shares its queue and failure counters.
     */
    public static CometMessageSender getInstance() {
        return instance;
    }

    /**
     * Sends one message through the comet client of its owner, retrying on failure.
     */
    private static class SendTask implements Callback {

        /**
         * Reached for its client and its failure fields. Those fields live on the owner, not on
         * the task, so all retries of all messages share one failure window and counter.
         */
        private CometMessageSender owner;
        /**
         * Resent as the same object on every retry, so setFlaggedSuspect may be called on it again
         * before each attempt.
         */
        private CometMessagePlayer message;

        /**
         * @param m - the message to send
         */
        public SendTask(CometMessageSender owner, CometMessagePlayer m) {
            this.owner = owner;
            this.message = m;
        }

        /**
         * Runs on the worker host. It sends once and, on an exception, decides between a quick
         * retry inside the current failure window and stopping the client, followed by either a
         * counted retry or giving up. It never rethrows: all failures end in logging and, unless
         * it gives up, a rescheduled sendMessage.
         */
        @Override
        public void perform() {

            // Holding the client's monitor keeps concurrent SendTasks from sending, stopping or
            // checking failure state at the same time. The retries it schedules run later in game
            // loops, outside this lock.
            synchronized (owner.cometClient) {

                // Any exception from either send call, including runtime ones, goes into the retry
                // logic below.
                try {
                    // Broadcast messages are passed to the client's broadcastMessage. All other
                    // messages go out through sendMessage.
                    if (message.isBroadcast()) {
                        owner.cometClient.broadcastMessage(message);
                    } else {
                        owner.cometClient.sendMessage(message);
                    }

                    // Sent: reset the failure state.
                    owner.lastFailureTime = 0;
                    owner.failureCount = 0;

                } catch (Exception e) {
                    // Stops the client only if a window is already open and more than one second
                    // has passed since it opened. Example: first failure at t=5000 opens the
                    // window. A failure at t=5600 takes the else branch and just retries. A
                    // failure at t=6100 has 1100 > 1000 and lands here.
                    if (owner.lastFailureTime > 0 && System.currentTimeMillis() - owner.lastFailureTime > 1000) {
                        // The warning joins fixed text with the current session, if any. For a
                        // session it adds one of two fixed words, chosen by whether the session's
                        // start target profile id equals the local player's profile id. The
                        // exception is then formatted by ThrowableFormatter. Without a session a
                        // fixed word takes the session's place.
                        Log.warn(new String(new char[]{'E', 'x', 'c', (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(112L), (char) Math.abs(116), 'i', (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(105.0F), 'n',
                                (char) Math.abs(32), (char) (int) Math.abs(99.0), (char) (int) Math.abs(111.0),
                                (char) Math.abs(109), 'e', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0),
                                (char) Math.abs(99), (char) (int) Math.abs(108.0F), 'i', (char) Math.abs(101), 'n',
                                (char) Math.abs(116), (char) (int) Math.abs(44.0F), (char) Math.abs(32),
                                (char) (int) Math.abs(115.0F), 't', 'o', (char) (int) Math.abs(112.0F), 'p',
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), 'g',
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(99L), (char) (int) Math.abs(108.0),
                                (char) (int) Math.abs(105.0), 'e', (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(116.0F), ' ', (char) Math.abs(40), (char) (int) Math.abs(106.0),
                                'o', (char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) Math.abs(101),
                                (char) Math.abs(100), ' ', (char) Math.abs(109), 'i', (char) (int) Math.abs(115L),
                                (char) (int) Math.abs(115.0F), (char) Math.abs(105), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(110.0F), (char) Math.abs(61)})
                                + (MultiplayerManager.getInstance().getCurrentSession() != null
                                ? MultiplayerManager.getInstance().getCurrentSession()
                                + new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(40.0),
                                (char) (int) Math.abs(109L), (char) (int) Math.abs(105L), 's',
                                (char) (int) Math.abs(115L), 'i', 'o', (char) (int) Math.abs(110.0F)})
                                + (MultiplayerManager.getInstance().getCurrentSession().getStartTarget().getProfileId() == MapScreen.getInstance().getPlayer().getProfile().getId()
                                ? new String(new char[]{'o', (char) (int) Math.abs(119.0F), 'n',
                                (char) (int) Math.abs(101.0F), (char) Math.abs(114)})
                                : new String(new char[]{'t', (char) (int) Math.abs(97.0F), 'r',
                                (char) (int) Math.abs(103.0), 'e', 't'}))
                                + new String(new char[]{(char) Math.abs(41)})
                                : new String(new char[]{(char) (int) Math.abs(110.0), (char) Math.abs(117),
                                (char) (int) Math.abs(108.0F), 'l'}))
                                + new String(new char[]{(char) Math.abs(41), (char) (int) Math.abs(58.0),
                                (char) (int) Math.abs(32.0F)}) + new ThrowableFormatter().format(e));

                        // Destroy the old connection.
                        owner.cometClient.stop();

                        // Closing the window here means the next failure opens a fresh one-second
                        // window instead of stopping the client again at once.
                        owner.lastFailureTime = 0;

                        // The client decides whether it handles the failure itself. Only when it
                        // returns false are the extra warning and the on-screen log message
                        // written. The retry decision below runs either way.
                        if (!owner.cometClient.onFailure(e)) {
                            // Starts empty so the warning still has a value if formatting throws.
                            String errorFormat = "";
                            try {
                                errorFormat = new ThrowableFormatter().format(e);
                            } catch (Exception ex) {
                                // Formatting the exception can itself throw, and that must not
                                // escape the catch block that is handling the send failure. In
                                // that case a fixed placeholder text stands in for the details.
                                errorFormat = new String(new char[]{'[', 'f', 'a', (char) (int) Math.abs(105.0F), 'l',
                                        'e', (char) (int) Math.abs(100.0), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(116.0), 'o', ' ', (char) (int) Math.abs(112L),
                                        (char) (int) Math.abs(97L), (char) (int) Math.abs(114L), 's',
                                        (char) Math.abs(101), (char) (int) Math.abs(93.0)});
                            }
                            // Warning that includes the current failureCount and the same session
                            // suffix used above, followed by the formatted exception or the
                            // placeholder.
                            Log.warn(new String(new char[]{(char) Math.abs(69), 'x', (char) Math.abs(99),
                                    (char) Math.abs(101), 'p', (char) (int) Math.abs(116L), (char) Math.abs(105), 'o',
                                    (char) (int) Math.abs(110.0), ' ', 'i', 'n', (char) Math.abs(32),
                                    (char) (int) Math.abs(115.0F), (char) Math.abs(111), 'c',
                                    (char) (int) Math.abs(107L), (char) Math.abs(101), 't', ' ', (char) Math.abs(99),
                                    (char) Math.abs(108), (char) Math.abs(105), (char) (int) Math.abs(101.0F),
                                    (char) Math.abs(110), (char) Math.abs(116), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(40.0F), 'r', (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(114L), (char) Math.abs(105),
                                    (char) (int) Math.abs(101.0), 's', (char) (int) Math.abs(32.0F), '=', ' '})
                                    + owner.failureCount
                                    + new String(new char[]{(char) Math.abs(41), ',', ' ',
                                    (char) (int) Math.abs(115L), 't', (char) Math.abs(111), 'p', 'p',
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
                                    (char) (int) Math.abs(103L), ' ', (char) Math.abs(99), 'l', (char) Math.abs(105),
                                    'e', (char) Math.abs(110), 't', (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(40.0F), (char) Math.abs(106), (char) Math.abs(111),
                                    (char) (int) Math.abs(105.0), (char) Math.abs(110), 'e',
                                    (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(109.0),
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0F),
                                    (char) (int) Math.abs(115.0), (char) Math.abs(105), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(61.0F)})
                                    + (MultiplayerManager.getInstance().getCurrentSession() != null
                                    ? MultiplayerManager.getInstance().getCurrentSession()
                                    + new String(new char[]{(char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(40.0), (char) (int) Math.abs(109L), (char) Math.abs(105),
                                    's', 's', (char) (int) Math.abs(105L), (char) Math.abs(111),
                                    (char) (int) Math.abs(110L), (char) Math.abs(32)})
                                    + (MultiplayerManager.getInstance().getCurrentSession().getStartTarget().getProfileId() == MapScreen.getInstance().getPlayer().getProfile().getId()
                                    ? new String(new char[]{'o', (char) (int) Math.abs(119.0),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0F), 'r'})
                                    : new String(new char[]{(char) (int) Math.abs(116L), 'a', 'r',
                                    (char) (int) Math.abs(103L), 'e', (char) (int) Math.abs(116L)}))
                                    + new String(new char[]{(char) (int) Math.abs(41.0)})
                                    : new String(new char[]{(char) (int) Math.abs(110.0), (char) (int) Math.abs(117.0),
                                    (char) (int) Math.abs(108.0), 'l'}))
                                    + new String(new char[]{(char) (int) Math.abs(41.0),
                                    (char) (int) Math.abs(58.0), (char) (int) Math.abs(32.0)}) + errorFormat);
                            // Shows the same information on the map screen, but appends the
                            // exception's own string form instead of the formatted text.
                            MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(69.0), 'x',
                                    (char) (int) Math.abs(99L), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(112.0F), 't', 'i', (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L), 'i', 'n',
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0F), 'o',
                                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107L), (char) Math.abs(101),
                                    (char) (int) Math.abs(116.0F), (char) Math.abs(32), (char) (int) Math.abs(99.0F),
                                    'l', (char) Math.abs(105), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(110L), 't', ' ', (char) (int) Math.abs(40.0F),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), 't', 'r', 'i',
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0), ' ',
                                    (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0)}) + owner.failureCount
                                    + new String(new char[]{')', ',', (char) (int) Math.abs(32L), 's',
                                    (char) (int) Math.abs(116.0), (char) Math.abs(111), (char) (int) Math.abs(112L),
                                    (char) (int) Math.abs(112.0F), 'i', (char) (int) Math.abs(110.0),
                                    (char) Math.abs(103), (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(108.0F), (char) Math.abs(105), (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(116.0F), (char) Math.abs(32),
                                    (char) Math.abs(40), (char) Math.abs(106), (char) Math.abs(111), 'i', 'n', 'e',
                                    (char) (int) Math.abs(100L), ' ', (char) (int) Math.abs(109L), 'i', 's', 's',
                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0), (char) Math.abs(110),
                                    '='})
                                    + (MultiplayerManager.getInstance().getCurrentSession() != null
                                    ? MultiplayerManager.getInstance().getCurrentSession()
                                    + new String(new char[]{' ', (char) (int) Math.abs(40L), 'm', 'i',
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0F)})
                                    + (MultiplayerManager.getInstance().getCurrentSession().getStartTarget().getProfileId() == MapScreen.getInstance().getPlayer().getProfile().getId()
                                    ? new String(new char[]{(char) (int) Math.abs(111L), (char) (int) Math.abs(119L),
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(114.0)})
                                    : new String(new char[]{(char) (int) Math.abs(116.0), 'a', 'r', 'g',
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(116.0F)}))
                                    + new String(new char[]{(char) (int) Math.abs(41L)})
                                    : new String(new char[]{(char) (int) Math.abs(110L), (char) (int) Math.abs(117.0),
                                    (char) (int) Math.abs(108L), (char) (int) Math.abs(108.0)}))
                                    + new String(new char[]{(char) (int) Math.abs(41L),
                                    (char) (int) Math.abs(58.0F), (char) (int) Math.abs(32.0)}) + e);
                        }
                        // failureCount is only raised inside the scheduled retry, so it counts
                        // earlier stops. Starting from 0, stops one through ten each schedule a
                        // retry that raises it to 1 through 10. The eleventh stop finds 10 and
                        // schedules nothing, so the message is dropped after this log entry.
                        if (owner.failureCount >= 10) {
                            // Give up after 10 retries.
                            MapScreen.logMessage(new String(new char[]{'E', (char) Math.abs(120),
                                    (char) (int) Math.abs(99L), (char) (int) Math.abs(101L), 'p',
                                    (char) (int) Math.abs(116.0), 'i', (char) (int) Math.abs(111.0), 'n',
                                    (char) (int) Math.abs(32.0), 'i', 'n', (char) (int) Math.abs(32L), 's', 'o',
                                    (char) Math.abs(99), (char) Math.abs(107), (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), (char) Math.abs(99),
                                    (char) (int) Math.abs(108L), 'i', (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0F), (char) Math.abs(32),
                                    '(', (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), 't',
                                    (char) (int) Math.abs(114L), 'i', (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F), '=',
                                    (char) (int) Math.abs(32.0F)}) + owner.failureCount
                                    + new String(new char[]{')', ',', ' ', (char) (int) Math.abs(115.0), 't',
                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(112.0F), 'p', 'i',
                                    (char) (int) Math.abs(110L), (char) Math.abs(103), ' ',
                                    (char) (int) Math.abs(99.0F), 'l', (char) (int) Math.abs(105L), 'e',
                                    (char) (int) Math.abs(110.0), 't', (char) Math.abs(32), (char) Math.abs(40), 'j',
                                    (char) (int) Math.abs(111.0F), 'i', 'n', (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(100.0), ' ', (char) (int) Math.abs(109.0),
                                    (char) (int) Math.abs(105.0), 's', (char) (int) Math.abs(115L), 'i',
                                    (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0), (char) Math.abs(61)})
                                    + (MultiplayerManager.getInstance().getCurrentSession() != null
                                    ? MultiplayerManager.getInstance().getCurrentSession()
                                    + new String(new char[]{' ', (char) Math.abs(40),
                                    (char) (int) Math.abs(109.0), (char) Math.abs(105), 's', 's', 'i',
                                    (char) Math.abs(111), (char) (int) Math.abs(110.0F), ' '})
                                    + (MultiplayerManager.getInstance().getCurrentSession().getStartTarget().getProfileId() == MapScreen.getInstance().getPlayer().getProfile().getId()
                                    ? new String(new char[]{(char) (int) Math.abs(111L), 'w',
                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(114L)})
                                    : new String(new char[]{(char) (int) Math.abs(116.0F), 'a',
                                    (char) (int) Math.abs(114L), (char) Math.abs(103), (char) (int) Math.abs(101.0F),
                                    't'})) + new String(new char[]{(char) (int) Math.abs(41.0F)})
                                    : new String(new char[]{(char) (int) Math.abs(110.0F), (char) (int) Math.abs(117L),
                                    (char) Math.abs(108), (char) (int) Math.abs(108L)}))
                                    + new String(new char[]{(char) (int) Math.abs(41.0),
                                    (char) (int) Math.abs(58L), (char) (int) Math.abs(32.0)}) + e);
                        } else {
                            // Counted retry, scheduled through a game loop instead of sleeping, so
                            // the worker thread and the client lock are released right away.
                            GameLoop l = MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {

                                @Override
                                public void run(GameLoop l) {
                                    // Raised just before resending, so the counter grows only when
                                    // a stopped client is actually retried, not when give-up was
                                    // chosen.
                                    owner.failureCount++;
                                    // Goes back through the full sendMessage path, so the session,
                                    // game id and pause filters are checked again. The URL is
                                    // reset and the message is queued if the client is not
                                    // connected.
                                    owner.sendMessage(message);
                                }

                            });
                            // Loop speed 200, the same delay used for the quick retry below.
                            l.setSpeed(200);
                        }
                    } else {
                        // Keep the client open for a while and retry.
                        if (owner.lastFailureTime == 0) {
                            // record the time.
                            Log.warn(new String(new char[]{'E', 'x', (char) (int) Math.abs(99.0), (char) Math.abs(101),
                                    'p', (char) (int) Math.abs(116.0F), 'i', 'o', (char) (int) Math.abs(110.0), ' ',
                                    'i', (char) Math.abs(110), (char) Math.abs(32), 'c', 'o', 'm', (char) Math.abs(101),
                                    (char) (int) Math.abs(116.0), (char) Math.abs(32), (char) (int) Math.abs(99.0),
                                    (char) Math.abs(108), (char) (int) Math.abs(105L), (char) (int) Math.abs(101.0F),
                                    'n', (char) (int) Math.abs(116L), ',', ' ', 't', (char) (int) Math.abs(114.0), 'y',
                                    (char) Math.abs(105), (char) (int) Math.abs(110L), (char) (int) Math.abs(103L), ' ',
                                    (char) (int) Math.abs(97.0), (char) Math.abs(103), (char) (int) Math.abs(97.0F),
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), ':', ' '})
                                    + new ThrowableFormatter().format(e));
                            // Opens the failure window with the current time. Later failures
                            // inside the same window skip this block and only reschedule, so the
                            // warning is written once per window.
                            owner.lastFailureTime = System.currentTimeMillis();
                        }

                        // Retry in 200 ms.
                        GameLoop l = MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {

                            @Override
                            public void run(GameLoop l) {
                                // Quick retry inside the window, through sendMessage as above, but
                                // without raising failureCount.
                                owner.sendMessage(message);
                            }
                        });
                        // Speed 200, as for the counted retry.
                        l.setSpeed(200);
                    }
                }
            }
        }
    }

    /**
     * Builds the singleton: it takes the engine's comet connection and installs the listener that
     * drains pendingTasks.
     */
    private CometMessageSender() {
        cometClient = MapScreen.getGameEngine().getCometConnection();
        // The client invokes this callback. The listener runs the queued sends in the order they
        // were added.
        cometClient.setListener(new Callback() {

            @Override
            public void perform() {
                // An empty queue does nothing, so listener calls with nothing queued write no log
                // line.
                if (!pendingTasks.isEmpty()) {
                    Log.info(new String(new char[]{(char) (int) Math.abs(69.0F), 'x', (char) (int) Math.abs(101.0F),
                            'c', (char) (int) Math.abs(117.0), (char) Math.abs(116), (char) (int) Math.abs(105L), 'n',
                            (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0),
                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L), (char) Math.abs(99),
                            (char) Math.abs(111), 'n', (char) (int) Math.abs(110L), 'e', 'c',
                            (char) (int) Math.abs(116.0), 'e', 'd', (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(99L), 'a', (char) Math.abs(108), (char) (int) Math.abs(108.0F), 'b',
                            'a', 'c', (char) (int) Math.abs(107.0), 's', (char) (int) Math.abs(32.0), '('})
                            + pendingTasks.size() + new String(new char[]{(char) (int) Math.abs(41L)}));
                    // Each queued task either sends directly or splits pedestrian updates and
                    // resends the parts. Send errors are handled inside SendTask, so what reaches
                    // the catch here comes from the task's own steps.
                    for (Callback task : pendingTasks) {
                        try {
                            task.perform();
                        } catch (Throwable e) {
                            // A failing task is logged at error level and does not stop the tasks
                            // after it.
                            Log.error(new String(new char[]{(char) (int) Math.abs(69.0), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(114L), 'o', (char) Math.abs(114),
                                    (char) (int) Math.abs(32.0F), 'e', (char) Math.abs(120),
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(117.0), (char) Math.abs(116), (char) (int) Math.abs(105L),
                                    'n', (char) (int) Math.abs(103.0), ' ', (char) (int) Math.abs(99.0F), 'o', 'n',
                                    (char) (int) Math.abs(110.0F), (char) Math.abs(101), (char) (int) Math.abs(99L),
                                    't', 'e', 'd', (char) (int) Math.abs(32.0), (char) Math.abs(99),
                                    (char) (int) Math.abs(97L), (char) (int) Math.abs(108L),
                                    (char) (int) Math.abs(108.0F), (char) (int) Math.abs(98L), 'a', (char) Math.abs(99),
                                    (char) (int) Math.abs(107.0), (char) Math.abs(58), (char) Math.abs(32)}) + e);
                        }
                    }
                    // Cleared only after every task has run. A task is never run twice, even if it
                    // threw.
                    pendingTasks.clear();
                }
            }
        });
    }

    /**
     * Queues one send and asks the client to connect, so the listener can later run it. Called
     * only from sendMessage when the client reports it is not connected.
     */
    private void enqueue(Callback callback) {
        Log.debug(new String(new char[]{'S', (char) Math.abs(116), (char) (int) Math.abs(97.0F), 'r', 't', 'i',
                (char) Math.abs(110), 'g', ' ', 'c', (char) (int) Math.abs(111L), (char) Math.abs(109),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0), ' ', 'c', 'l', (char) Math.abs(105),
                (char) (int) Math.abs(101.0F), 'n', (char) (int) Math.abs(116L)}));
        // Added before connect is called, so the task is already in the list when the listener
        // runs.
        pendingTasks.add(callback);
        cometClient.connect();
    }

    /**
     * @param callback - callback gives the updated connected parameter.
     * @param force    - if true, the connection test is attempted again even if it failed before.
     */
    public void connect(final CallbackParam<Boolean> callback, boolean force) {
        // Tests only when no result exists yet, or when the last result was false and force is
        // set. A true result, or a false one without force, skips straight to the final callback
        // with the stored value.
        if (cometClient.getConnected() == null || (!cometClient.getConnected() && force)) {
            if (force) {
                // Clearing the stored false lets the poll below tell a fresh result from the old
                // one.
                cometClient.setConnected(null);
            }
            try {
                System.currentTimeMillis();
                // Attempt a test message.
                sendMessage(new CometMessagePlayer.ProtocolCheck());
                // Polls the stored result after sending the check. The callback is called from
                // here, not from the end of the method, once a result appears or polling runs out.
                GameLoop l = MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {

                    // Counts polls for this one check. Each connect call builds a new loop task,
                    // so counts are never shared between calls.
                    int attempts;

                    @Override
                    public void run(GameLoop l) {
                        // Raised before the test, so the first poll counts as 1.
                        attempts++;
                        // Any non-null result, true or false, ends polling. The value is set by
                        // code outside this method in response to the check.
                        if (cometClient.getConnected() != null) {
                            Log.info(new String(new char[]{(char) Math.abs(87), (char) Math.abs(101), 'b',
                                    (char) (int) Math.abs(115L), 'o', (char) (int) Math.abs(99.0F),
                                    (char) (int) Math.abs(107L), 'e', 't', 's', (char) Math.abs(32), 's',
                                    (char) Math.abs(117), 'p', (char) (int) Math.abs(112L), 'o',
                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(116L), (char) Math.abs(101),
                                    (char) Math.abs(100), (char) Math.abs(32), '=', (char) (int) Math.abs(32.0)})
                                    + cometClient.getConnected());
                            // Reports the detected value before the client is stopped, so the
                            // callback sees the result even if stop throws.
                            callback.perform(cometClient.getConnected());
                            try {
                                // The check's connection is closed once the result is known. A
                                // failure to stop is only logged.
                                cometClient.stop();
                            } catch (Exception e) {
                                Log.warn(new String(new char[]{(char) (int) Math.abs(69L),
                                        (char) (int) Math.abs(120.0F), 'c', (char) Math.abs(101), 'p',
                                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(105L), 'o', 'n', ' ',
                                        (char) (int) Math.abs(119.0F), 'h', (char) Math.abs(105),
                                        (char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0), 'o',
                                        (char) Math.abs(112), (char) Math.abs(112), 'i', (char) (int) Math.abs(110L),
                                        'g', (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0),
                                        (char) (int) Math.abs(111.0F), 'm', 'e', (char) Math.abs(116),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L),
                                        (char) (int) Math.abs(108.0F), 'i', (char) (int) Math.abs(101.0F), 'n',
                                        (char) (int) Math.abs(116L), ':', (char) (int) Math.abs(32.0)}) + e);
                            }
                        } else {
                            // No result yet: poll again every 500 ms, up to 8 times.
                            if (attempts < 8) {
                                // Only this still-waiting branch calls setSpeed again. With 8 as
                                // the limit, polls 1 to 7 re-arm and poll 8 gives up, so there are
                                // eight polls at speed 500 in all.
                                l.setSpeed(500);
                            } else {
                                // No answer after the last poll: the result is stored as false,
                                // reported, and the client is stopped, as in the success branch.
                                Log.info(new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(111.0F),
                                        (char) (int) Math.abs(117.0F), (char) Math.abs(108), 'd', ' ',
                                        (char) (int) Math.abs(110L), 'o', 't', (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(100.0F), (char) Math.abs(101), 't',
                                        (char) (int) Math.abs(101L), 'c', (char) Math.abs(116), ' ', (char) Math.abs(119),
                                        'e', (char) (int) Math.abs(98.0F), 's', 'o', 'c', (char) (int) Math.abs(107L), 'e',
                                        't', (char) Math.abs(115), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(117L),
                                        (char) (int) Math.abs(112.0), 'p', (char) (int) Math.abs(111.0),
                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(116.0), ',', ' ',
                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0), ' ',
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(115.0), 'p', (char) (int) Math.abs(111.0F),
                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(115.0F), 'e', ' ',
                                        (char) Math.abs(116), 'o', (char) Math.abs(32), (char) (int) Math.abs(105.0F), 'n',
                                        'i', (char) (int) Math.abs(116.0), 'i', 'a', (char) (int) Math.abs(108.0),
                                        (char) Math.abs(32), 'r', (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(113.0F), 'u', (char) (int) Math.abs(101.0), 's',
                                        (char) (int) Math.abs(116.0F), ',', (char) (int) Math.abs(32.0), 's',
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0), 't',
                                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), (char) Math.abs(103),
                                        ' ', (char) (int) Math.abs(116L), 'o', (char) Math.abs(32),
                                        (char) (int) Math.abs(102L), (char) (int) Math.abs(97.0F),
                                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(115.0F),
                                        (char) (int) Math.abs(101.0)}));
                                // Stored before the callback, so the callback and later
                                // isConnected calls agree that the check failed.
                                cometClient.setConnected(false);
                                callback.perform(cometClient.getConnected());
                                try {
                                    cometClient.stop();
                                } catch (Exception e) {
                                    Log.warn(new String(new char[]{(char) (int) Math.abs(69.0F),
                                            (char) (int) Math.abs(120.0), (char) (int) Math.abs(99L), 'e',
                                            (char) Math.abs(112), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105L),
                                            'o', 'n', (char) (int) Math.abs(32.0), (char) (int) Math.abs(119.0), 'h',
                                            (char) (int) Math.abs(105L), (char) Math.abs(108),
                                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F),
                                            (char) (int) Math.abs(115.0), 't', (char) Math.abs(111),
                                            (char) (int) Math.abs(112L), (char) (int) Math.abs(112L), 'i',
                                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), ' ',
                                            (char) Math.abs(99), 'o', (char) (int) Math.abs(109.0),
                                            (char) (int) Math.abs(101L), (char) (int) Math.abs(116L),
                                            (char) (int) Math.abs(32.0), 'c', 'l', 'i', (char) (int) Math.abs(101.0),
                                            (char) Math.abs(110), (char) (int) Math.abs(116L), (char) Math.abs(58),
                                            (char) (int) Math.abs(32.0F)}) + e);
                                }
                            }
                        }
                    }

                });
                // First poll at speed 500, the same interval as the repeat polls.
                l.setSpeed(500);
                // Returning here keeps the final callback below from firing early with null. The
                // poll reports the result instead.
                return;
            } catch (Exception e) {
                // Picks the log level for a failure while starting the check, for example the
                // IllegalStateException sendMessage throws on a missing game id. No message, or
                // formatted text without a fixed marker string, is reported through
                // MapScreen.logException. Text that contains the marker is only logged at info
                // level.
                if (e.getMessage() != null
                        ? !new ThrowableFormatter().format(e)
                        .contains(new String(new char[]{(char) (int) Math.abs(67L), 'o', (char) Math.abs(110), 'n',
                        (char) (int) Math.abs(101.0), (char) Math.abs(99), (char) Math.abs(116), 'i',
                        (char) (int) Math.abs(111.0F), 'n', ' ', (char) (int) Math.abs(69.0), (char) Math.abs(114),
                        (char) (int) Math.abs(114.0F), 'o', (char) Math.abs(114), ' ', (char) Math.abs(52), '0', '8',
                        (char) Math.abs(32), ':', (char) (int) Math.abs(32.0), (char) Math.abs(82),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(113.0F), (char) (int) Math.abs(117.0),
                        (char) Math.abs(101), (char) (int) Math.abs(115.0F), (char) Math.abs(116), ' ', 'T',
                        (char) Math.abs(105), 'm', (char) (int) Math.abs(101L), (char) (int) Math.abs(45L),
                        (char) (int) Math.abs(111.0F), (char) Math.abs(117), (char) (int) Math.abs(116.0)})) : true) {
                    // Wraps the cause in a RuntimeException so the screen's exception log keeps
                    // the original as its cause.
                    MapScreen.logException(new RuntimeException(new String(new char[]{(char) (int) Math.abs(69L),
                            'r', (char) Math.abs(114), 'o', (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(99.0F), (char) (int) Math.abs(104L), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0), 'i', (char) Math.abs(110),
                            (char) Math.abs(103), (char) Math.abs(32), (char) Math.abs(102), 'o',
                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(119L), 'e',
                            (char) (int) Math.abs(98.0F), 's', (char) (int) Math.abs(111.0),
                            (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107L), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(115L), (char) Math.abs(32),
                            (char) Math.abs(115), (char) Math.abs(117), (char) (int) Math.abs(112.0F), 'p', 'o',
                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(116.0F), ' ',
                            (char) (int) Math.abs(40.0), (char) Math.abs(115), (char) Math.abs(101),
                            (char) (int) Math.abs(116.0F), (char) Math.abs(116), (char) Math.abs(105),
                            (char) Math.abs(110), (char) (int) Math.abs(103.0), ' ', (char) Math.abs(116),
                            (char) Math.abs(111), (char) (int) Math.abs(32.0), (char) Math.abs(102), 'a', 'l',
                            (char) (int) Math.abs(115.0), 'e', ')'}), e));
                } else {
                    Log.info(new String(new char[]{'E', 'r', (char) Math.abs(114), (char) (int) Math.abs(111.0F), 'r',
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), (char) (int) Math.abs(104L), 'e',
                            (char) (int) Math.abs(99.0F), (char) Math.abs(107), 'i', (char) Math.abs(110),
                            (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L), 'f', (char) (int) Math.abs(111L),
                            (char) Math.abs(114), (char) Math.abs(32), (char) (int) Math.abs(119.0F), 'e',
                            (char) Math.abs(98), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(111.0F),
                            (char) Math.abs(99), (char) (int) Math.abs(107L), (char) (int) Math.abs(101.0), 't', 's',
                            (char) Math.abs(32), (char) (int) Math.abs(115.0F), (char) Math.abs(117), 'p',
                            (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0), 'r', 't', (char) Math.abs(32),
                            '(', (char) (int) Math.abs(115.0F), 'e', (char) (int) Math.abs(116L),
                            (char) (int) Math.abs(116.0F), 'i', (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(116L), 'o', (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F),
                            (char) (int) Math.abs(97L), (char) Math.abs(108), 's', (char) Math.abs(101),
                            (char) Math.abs(41), ':', (char) (int) Math.abs(32.0)}) + e);
                }
                // Any exception here counts as a failed check, whichever way it was logged.
                cometClient.setConnected(false);
            }
        }
        // Reached without polling only when no check was started or starting it threw. It reports
        // the stored value, which may be true, false or, in theory, null.
        callback.perform(cometClient.getConnected());
    }

    /**
     * Sends a message using the comet client.
     *
     * @param message the message to send
     */
    public void sendMessage(final CometMessagePlayer message) {
        // Without an active game only joining and protocol checks are sent.
        if (MultiplayerManager.getInstance().getSessionId() == null
                && !(message instanceof CometMessagePlayer.Join)
                && !(message instanceof CometMessagePlayer.ProtocolCheck)) {
            // Without a session id every message is silently dropped except Join and
            // ProtocolCheck. Those two are what create a session and test the protocol.
            return;
        }

        // Every message needs a game id.
        if (message.getGameId() == null) {
            // Unlike the silent drops, a missing game id throws. The URL below needs the id.
            // connect relies on this exception reaching its catch and storing false.
            throw new IllegalStateException(new String(new char[]{(char) Math.abs(78), 'o', (char) (int) Math.abs(32L),
                    (char) Math.abs(103), 'a', 'm', (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), 'i', 'd',
                    (char) (int) Math.abs(32.0), (char) Math.abs(115), 'e', 't', ' ', (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(110.0), (char) Math.abs(32), 'm', (char) (int) Math.abs(101.0), 's',
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(103.0),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F)}) + message);
        }

        // Pedestrian updates are dropped while the game is suspended. Other message types still go
        // out.
        if (message instanceof CometMessagePlayer.UpdatePedestrians) {
            if (PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
                Log.debug(new String(new char[]{(char) Math.abs(71), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(105L),
                        (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F), 'p', (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(117.0), 's', (char) Math.abs(101), (char) (int) Math.abs(100.0F),
                        (char) (int) Math.abs(44.0F), ' ', (char) Math.abs(110), (char) (int) Math.abs(111.0F), 't', ' ',
                        's', (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0F), 'd', 'i', (char) Math.abs(110),
                        (char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(112L), (char) Math.abs(101),
                        (char) (int) Math.abs(100L), (char) Math.abs(101), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0F), 'a',
                        (char) (int) Math.abs(110L), ' ', (char) Math.abs(117), (char) Math.abs(112), 'd', 'a',
                        (char) Math.abs(116), (char) (int) Math.abs(101.0), 's'}));
                return;
            }
        }

        // Built now but run either at once or later from the queue. Because of that the splitting
        // and the flag below use the state at the time the task runs.
        final Callback task = new Callback() {

            @Override
            public void perform() {
                // Frequent update messages are left out of the debug log. Every other message is
                // logged with its string form.
                if (!(message instanceof CometMessagePlayer.Update)
                        && !(message instanceof CometMessagePlayer.UpdatePedestrians)
                        && !(message instanceof CometMessagePlayer.UpdateVehicles)) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(101.0F), 'n',
                            (char) Math.abs(100), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
                            (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(99.0),
                            (char) (int) Math.abs(111.0), 'm', (char) Math.abs(101), 't', ' ',
                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101L), (char) Math.abs(115),
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(103L),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(58L), (char) (int) Math.abs(32L)})
                            + message);
                }

                if (message instanceof CometMessagePlayer.GetPedestrians) {
                    // Records when pedestrians were last requested, at the moment the request
                    // actually leaves, not when it was queued.
                    MultiplayerManager.getInstance().setLastPedestriansRequestTime(System.currentTimeMillis());
                } else if (message instanceof CometMessagePlayer.UpdatePedestrians && ((CometMessagePlayer.UpdatePedestrians) message).getPedestrians().size() > 1) {
                    // Splitting applies only above 20 pedestrians. Smaller updates, including
                    // those with one pedestrian, fall through and are sent whole.
                    CometMessagePlayer.UpdatePedestrians updateMessage = (CometMessagePlayer.UpdatePedestrians) message;
                    if (updateMessage.getPedestrians().size() > 20) {
                        Log.info(new String(new char[]{'C', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(117.0F),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(107.0F),
                                (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F), (char) Math.abs(103),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(100.0), (char) (int) Math.abs(101.0), 's', 't',
                                (char) (int) Math.abs(114.0F), (char) Math.abs(105), 'a', (char) (int) Math.abs(110.0F),
                                's', (char) Math.abs(32), 'u', (char) (int) Math.abs(112.0), 'd', (char) Math.abs(97),
                                (char) (int) Math.abs(116.0), (char) Math.abs(101), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(111.0F), (char) Math.abs(32), 'b', (char) Math.abs(97),
                                (char) (int) Math.abs(116.0F), 'c', 'h', (char) Math.abs(101), (char) Math.abs(115),
                                (char) (int) Math.abs(32L), 'o', (char) (int) Math.abs(102.0), (char) Math.abs(32),
                                (char) (int) Math.abs(109.0), 'a', (char) Math.abs(120), (char) Math.abs(32), 't',
                                (char) (int) Math.abs(119.0), 'e', (char) Math.abs(110), (char) Math.abs(116),
                                (char) (int) Math.abs(121.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(40L),
                                (char) Math.abs(116), (char) Math.abs(111), (char) (int) Math.abs(116.0F),
                                (char) (int) Math.abs(97.0), 'l', (char) Math.abs(32), (char) (int) Math.abs(61.0F),
                                (char) (int) Math.abs(32.0)}) + updateMessage.getPedestrians().size()
                                + new String(new char[]{(char) (int) Math.abs(41.0)}));
                        // Copied into a list so the message's own collection is not changed while
                        // chunks are cut from it.
                        List<RemotePedestrianInfo> remainder = new ArrayList<RemotePedestrianInfo>(updateMessage.getPedestrians());
                        while (!remainder.isEmpty()) {
                            // Takes up to the first 20. Example: 45 pedestrians give chunks of 20,
                            // 20 and 5, each sent as its own message, with 25, 5 and 0 left after
                            // each step.
                            List<RemotePedestrianInfo> subunit = new ArrayList<RemotePedestrianInfo>(remainder.subList(0, Math.min(remainder.size(), 20)));
                            // Each chunk re-enters sendMessage and is checked again. Every chunk
                            // holds at most 20, so the recursion never splits again.
                            CometMessageSender.this.sendMessage(new CometMessagePlayer.UpdatePedestrians(new HashSet<RemotePedestrianInfo>(subunit)));
                            // Removes by equality. Each pass shrinks the list by at least the
                            // chunk's size, so the loop ends.
                            remainder.removeAll(subunit);
                            Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(101L),
                                    'n', 't', (char) (int) Math.abs(32.0F)}) + subunit.size()
                                    + new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0F)})
                                    + remainder.size() + new String(new char[]{(char) Math.abs(32), (char) Math.abs(108),
                                    'e', (char) Math.abs(102), (char) (int) Math.abs(116.0F)}));
                        }
                        // The oversized original itself is never sent. Only its chunks are.
                        return;
                    }
                }

                // set flagged status as we are really sending message at this time
                message.setFlaggedSuspect(MultiplayerManager.getInstance().isFlaggedSuspect());

                // The network call runs on the platform worker host, not the calling thread.
                // Failure handling and retries then follow SendTask's rules.
                PrivabexEngineCoreLoader.getPlatform().getWorkerHost().submit(PrivabexEngineCoreLoader.getPlatform().getWorkerHost().createTask(new SendTask(CometMessageSender.this, message)));
            }
        };

        // Set on every call, before the connection check, so the client URL always reflects the
        // game id of the latest message. It joins the connection protocol, the game id parameter
        // name and the id with single separator characters. A fixed suffix is added only when the
        // core is loaded.
        cometClient.setUrl(MapScreen.getConnection().getProtocol() + new String(new char[]{(char) (int) Math.abs(63.0)})
                + GameConstants.GAME_ID_PARAMETER + new String(new char[]{(char) (int) Math.abs(61L)})
                + message.getGameId()
                + (MapScreen.isCoreLoaded()
                ? new String(new char[]{(char) (int) Math.abs(38.0), (char) (int) Math.abs(109.0F), 'o',
                (char) Math.abs(98), (char) Math.abs(105), (char) (int) Math.abs(108.0F), 'e',
                (char) (int) Math.abs(97.0F), 'p', (char) (int) Math.abs(112.0), '=', (char) (int) Math.abs(116L),
                (char) (int) Math.abs(114L), (char) (int) Math.abs(117.0), (char) (int) Math.abs(101L)})
                : ""));

        // Queue the task until the client is connected.
        if (!cometClient.isConnected()) {
            // Not connected: queue and start connecting. The task then runs from the listener.
            enqueue(task);
        } else {
            // Already connected: the task runs on the caller's thread, and the actual send is
            // still passed to the worker host.
            task.perform();
        }
    }

    public void disconnect() {
        // Stops the shared client. It does not clear pendingTasks or the failure fields.
        cometClient.stop();
    }

    /**
     * @return false only once the last connection test failed
     */
    public boolean isConnected() {
        // The stored result is null until a check finishes, so this reports true both before any
        // check and after a successful one.
        return !Boolean.FALSE.equals(cometClient.getConnected());
    }
}
