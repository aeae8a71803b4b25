/*
 * Collects client errors, writes them to the log, sends them to the remote server as exception-log
 * commands, and for errors passed to reportError decides whether to show an in-game error dialog.
 * reportThrowable and reportClientMessage only log and send. reportError turns a throwable into
 * stack-trace items and hands them to handleError. handleError counts repeats over the last 15
 * seconds, sends the first occurrence through sendStacktraceLog, and queues a task on the core
 * loader that builds the dialog, pauses the map screen and copies the canvas into an overlay. The
 * overlay stays until clearOverlay is called. Identical sends less than a second apart are
 * dropped, and the timestamp for that check is static and shared by every instance.
 */
package privabex.engine.client.platform;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.message.StacktraceItem;
import privabex.engine.client.domain.message.command.ExceptionLogCommandRequest;
import privabex.engine.client.domain.message.command.ExceptionLogCommandResponse;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.config.BuildInfo;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.ui.dialog.CallbackDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.ThrowableFormatter;

/**
 * Subclasses can change behaviour through the two protected hooks, isSuppressed and
 * onExceptionLogRequest; the base versions filter nothing and do nothing.
 */
public class ExceptionReporter
{
    /**
     * Last text sent by reportClientMessage. It is static, so repeats are detected across all
     * instances, and it is compared with TextUtils.equalsNullSafe, so a null message counts as a
     * repeat of an earlier null message.
     */
    private static volatile String lastMessage;
    /**
     * Time in milliseconds of the last send or dropped repeat, written by both sendStacktraceLog
     * and reportClientMessage. A drop still needs equal content, but the time can come from the
     * other path. For example, trace A at 0 ms, a client message at 500 ms, then trace A again at
     * 900 ms: 900 - 500 < 1000, so the second A is dropped.
     */
    private static volatile long lastReportTime;

    /**
     * Dialog built by the last queued task, or null once its close callback has run. While it is
     * set and not hidden, handleError draws no further dialog.
     */
    private CallbackDialog dialog;
    /**
     * Canvas copy made when a dialog is first shown outside worker mode. It is kept for later
     * dialogs until clearOverlay releases it.
     */
    private ICanvas overlay;
    /**
     * Set by the save-and-exit button so that the dialog's close callback skips unpausing the map
     * screen while the game is being closed. The close callback resets it afterwards.
     */
    private boolean exiting;

    /**
     * keeps track of the last stacktrace that was logged,
     * so that if the same one is reported again within a second,
     * the duplicate can be suppressed.
     */
    private List<StacktraceItem> lastStacktrace;

    /**
     * Sliding window of the most recent handleError messages with their times, capped at ten
     * entries. It is only read and written inside the synchronized handleError, so it needs no
     * lock of its own.
     */
    private LinkedList<LogEntry> recentEntries = new LinkedList<>();

    /**
     * Logs a list of stack-trace items and sends it to the server, unless an equal list was sent
     * or dropped less than a second ago. The list is compared with TextUtils.equalsNullSafe
     * against lastStacktrace, which is kept per instance.
     */
    private void sendStacktraceLog(final List<StacktraceItem> stacktraceItemList)
    {
        // The build version is read before the lock and attached to the request as its second
        // argument.
        String gitVersion = BuildInfo.version;

        // The check and the update of lastStacktrace and lastReportTime happen under one lock so
        // that two threads cannot both pass the check for the same trace. Logging and dispatch run
        // after the lock is released.
        synchronized (this)
        {
            //If we've logged the same thing within the past second, suppress
            if (TextUtils.equalsNullSafe(stacktraceItemList, lastStacktrace) && (System.currentTimeMillis() - lastReportTime) < 1000L)
            {
                // The time is refreshed even when a report is dropped, so a steady stream keeps
                // itself muted. Reports of the same trace at 0, 800 and 1600 ms send only the
                // first one, because each drop moves the reference time to its own moment.
                lastReportTime = System.currentTimeMillis();
                return;
            } else
            {
                // A new or stale trace becomes the reference for the next comparison.
                lastStacktrace = stacktraceItemList;
                lastReportTime = System.currentTimeMillis();
            }
        }

        // Logs a fixed prefix followed by the items as formatted by ThrowableFormatter. Only
        // reports that passed the duplicate check reach this line.
        Log.info(new String(new char[]{'L', (char) (int) Math.abs(111L),
                (char) (int) Math.abs(103L), (char) (int) Math.abs(103.0), (char) Math.abs(105),
                (char) (int) Math.abs(110L), (char) Math.abs(103), ' ', (char) (int) Math.abs(101.0F), 'x',
                (char) Math.abs(99), 'e', (char) (int) Math.abs(112L), 't', (char) Math.abs(105),
                (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(116.0), 'o', ' ', (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(109.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(116.0F), 'e',
                (char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(118.0),
                (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(44.0), ' ', (char) Math.abs(115), 't',
                (char) Math.abs(97), 'c', 'k', (char) (int) Math.abs(116.0), (char) (int) Math.abs(114L),
                (char) Math.abs(97), 'c', 'e', (char) Math.abs(58), (char) Math.abs(32)}) + new ThrowableFormatter().formatItems(stacktraceItemList));

        // The request carries the full item list and the build version.
        ExceptionLogCommandRequest exceptionLogCommandRequest = new ExceptionLogCommandRequest(stacktraceItemList, gitVersion);
        // Called after the duplicate check and before dispatch, so a subclass sees each request
        // that is about to go out and never sees dropped repeats.
        onExceptionLogRequest(exceptionLogCommandRequest);

        // Sent through the core loader's request dispatcher. The handler adds only failure logging
        // and a null note.
        PrivabexEngineCoreLoader.getRequestDispatcher().send(exceptionLogCommandRequest, new RequestHandler<ExceptionLogCommandResponse, ExceptionLogCommandRequest>(exceptionLogCommandRequest, true)
        {
            // A failed send is logged with a fixed line and nothing more: it is not retried or
            // rethrown, and lastStacktrace still holds the trace.
            @Override
            public void raiseError(Throwable e)
            {
                Log.info(new String(new char[]{(char) (int) Math.abs(70.0F),
                        (char) (int) Math.abs(97L), 'i', (char) (int) Math.abs(108L), 'e', 'd', (char) Math.abs(32),
                        't', 'o', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(103L), ' ', 'e',
                        (char) (int) Math.abs(120.0F), (char) Math.abs(99), (char) Math.abs(101),
                        (char) (int) Math.abs(112.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0F), 'o',
                        'n', ' ', (char) (int) Math.abs(116L), (char) Math.abs(111), (char) (int) Math.abs(32.0F), 'r',
                        (char) (int) Math.abs(101.0), (char) Math.abs(109), 'o', (char) (int) Math.abs(116L), 'e',
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(118.0), 'e', 'r'}));
            }

            // Returns no note for this request.
            @Override
            public String getNote()
            {
                return null;
            }
        });
    }

    /**
     * Returns the dialog that is currently shown, or null when none has been built or after its
     * close callback has run.
     */
    public CallbackDialog getDialog()
    {
        return dialog;
    }

    /**
     * Returns the canvas copy behind the dialog, or null before the first dialog and after
     * clearOverlay.
     */
    public ICanvas getOverlay()
    {
        return overlay;
    }

    /**
     * Hook checked by handleError with the flattened message. Returning true stops handleError
     * right after its error log, before repeat counting, sending or any dialog. The base version
     * never suppresses.
     */
    protected boolean isSuppressed(String message)
    {
        return false;
    }

    /**
     * Logs and sends a throwable without counting repeats, checking the quiet marker or showing a
     * dialog. Only the one-second duplicate check in sendStacktraceLog applies.
     */
    public void reportThrowable(Throwable t)
    {
        sendStacktraceLog(new ThrowableFormatter().collect(t));
    }

    /**
     * Logs a client message, then sends it as a single stack-trace item. The log line is written
     * on every call, even when the send is then dropped as a repeat.
     */
    public void reportClientMessage(final String message)
    {
        Log.info(new String(new char[]{'L', 'o', (char) (int) Math.abs(103L),
                (char) (int) Math.abs(103L), (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(116L), (char) (int) Math.abs(111L), ' ',
                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0), 'm', (char) Math.abs(111),
                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0), 's',
                (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(114.0), ':', ' '}) + message);

        // Same one-second rule as sendStacktraceLog, applied to the static lastMessage and not
        // taken under the instance lock.
        if (TextUtils.equalsNullSafe(message, lastMessage) && (System.currentTimeMillis() - lastReportTime) < 1000L)
        {
            // Dropping refreshes the time, so equal messages arriving less than a second apart are
            // all held back after the first one.
            lastReportTime = System.currentTimeMillis();
            return;
        } else
        {
            // Store the new message and its time for the next comparison.
            lastMessage = message;
            lastReportTime = System.currentTimeMillis();
        }

        // The prefix, the message and the build version are joined into one item text. The
        // separate version argument is null here, unlike in sendStacktraceLog, and
        // onExceptionLogRequest is not called for these requests.
        ExceptionLogCommandRequest exceptionLogCommandRequest = new ExceptionLogCommandRequest(Arrays.asList(new StacktraceItem("Client: " + message + "\n" + BuildInfo.version)), null);

        // Dispatched like stack traces, but failures here are handled only by the base
        // RequestHandler, since raiseError is not overridden.
        PrivabexEngineCoreLoader.getRequestDispatcher().send(exceptionLogCommandRequest, new RequestHandler<ExceptionLogCommandResponse, ExceptionLogCommandRequest>(exceptionLogCommandRequest, true)
        {
            // Returns no note for this request.
            @Override
            public String getNote()
            {
                return null;
            }
        });
    }

    /**
     * Turns the throwable into stack-trace items and runs the full handling path, including the
     * repeat window and the dialog.
     */
    public void reportError(Throwable t)
    {
        handleError(t, new ThrowableFormatter().collect(t));
    }

    /**
     * Synchronized, so the repeat count, the window update and the dialog decision for one error
     * finish before the next error starts. The dialog itself is built later by a queued task,
     * outside this lock.
     */
    public synchronized void handleError(Throwable t, List<StacktraceItem> stacktraceItemList)
    {
        // The flattened text is the key for the quiet marker, the suppression hook and repeat
        // counting. Two errors match only if their formatted traces are identical.
        String fullMessage = new ThrowableFormatter().formatItems(stacktraceItemList);

        // Fixed text shown for quiet errors, both inside the quiet dialog and on the path where
        // the core is not ready.
        final String noEngineSorry = new String(new char[]{(char) Math.abs(84), 'h', (char) (int) Math.abs(105L), 's',
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0F),
                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(117L), 'n',
                (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(105L), (char) (int) Math.abs(115.0F), ' ',
                (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0), (char) Math.abs(99),
                (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
                (char) Math.abs(46)});
        // A quiet error writes no error log, records no stats and is never sent. It gets a
        // text-only dialog, and closing that dialog does not unpause the map screen.
        final boolean quiet = fullMessage.contains(GameConstants.QUIET_ERROR_MARKER);

        // The text to log is a fixed prefix plus the flattened trace. The same string is also
        // searched for the asset-error substrings below.
        final String message = new String(new char[]{(char) (int) Math.abs(85L), 'n', (char) (int) Math.abs(99L),
                (char) (int) Math.abs(97.0), 'u', (char) (int) Math.abs(103L), (char) (int) Math.abs(104.0), 't', ' ',
                (char) (int) Math.abs(101.0), 'x', 'c', (char) Math.abs(101), 'p', (char) (int) Math.abs(116L),
                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(110L),
                (char) (int) Math.abs(58.0F), (char) (int) Math.abs(32.0)}) + fullMessage;

        // Quiet errors skip this first error log as well.
        if (!quiet)
        {
            Log.error(message);
        }

        // Starts true. The repeat-count branches below decide the final value.
        boolean drawDialog = true;
        // Returns before the window is updated, so suppressed errors never count toward later
        // repeats.
        if (isSuppressed(fullMessage))
        {
            // Logs a fixed debug line followed by the flattened trace.
            Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F),
                    (char) (int) Math.abs(117.0F), 'p', (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0F),
                    'e', (char) (int) Math.abs(115.0F), 's', 'i', (char) Math.abs(110), 'g',
                    (char) (int) Math.abs(32.0), 'w', (char) Math.abs(104), (char) (int) Math.abs(105.0F), 't',
                    (char) (int) Math.abs(101L), 'l', 'i', (char) (int) Math.abs(115.0), 't', 'e', (char) Math.abs(100),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F), 'r',
                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(109L), 'e',
                    (char) Math.abs(115), 's', (char) Math.abs(97), 'g', (char) (int) Math.abs(101.0F), ':',
                    (char) (int) Math.abs(32L)}) + fullMessage);
            return;
        }

        // True only when AssetLoader has flagged an error and the logged message contains any of
        // three fixed substrings. Such an error is never sent to the server, and its dialog uses a
        // different text.
        boolean soundLoadError = AssetLoader.instance.getErrorOccurred() && (message.indexOf(new String(new char[]{(char) Math.abs(78),
                (char) (int) Math.abs(111.0), ' ', 's', 'p', (char) (int) Math.abs(114.0F),
                (char) (int) Math.abs(105.0), (char) Math.abs(116), (char) Math.abs(101), (char) Math.abs(32),
                (char) (int) Math.abs(105.0), (char) Math.abs(109), (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(103.0), 'e', (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111L), 'a', 'd', 'e', (char) Math.abs(100),
                (char) (int) Math.abs(44L), ' ', 's', (char) (int) Math.abs(112L), (char) (int) Math.abs(114.0F),
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F), ' ',
                (char) (int) Math.abs(40.0), (char) (int) Math.abs(110.0F), (char) Math.abs(111), 'r', 't',
                (char) (int) Math.abs(104.0F), ')'})) >= 0 || message.indexOf(new String(new char[]{'I',
                (char) (int) Math.abs(78.0F), (char) (int) Math.abs(68.0), 'E', (char) (int) Math.abs(88L),
                (char) Math.abs(95), 'S', (char) Math.abs(73), 'Z', (char) (int) Math.abs(69.0),
                (char) (int) Math.abs(95.0), 'E', 'R', 'R'})) >= 0
                || message.indexOf(new String(new char[]{(char) Math.abs(78), 'o', (char) (int) Math.abs(110.0F), '-', 'b',
                (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(100),
                (char) Math.abs(108), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L), ' ', 'a',
                (char) Math.abs(115), 's', (char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0F),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(111),
                (char) (int) Math.abs(116.0), ' ', (char) Math.abs(102), (char) (int) Math.abs(111.0),
                (char) Math.abs(117), (char) (int) Math.abs(110L), 'd', ' ', (char) (int) Math.abs(119.0F),
                (char) (int) Math.abs(104.0F), (char) Math.abs(105), (char) (int) Math.abs(108L),
                (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(117.0),
                (char) (int) Math.abs(115.0), 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), ' ',
                (char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(99.0F), 'e', ' ',
                (char) (int) Math.abs(108.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(97.0F), 'd',
                (char) Math.abs(101), (char) (int) Math.abs(100L), ' ', (char) (int) Math.abs(105.0F), 'm',
                (char) (int) Math.abs(97.0F), (char) Math.abs(103), 'e', (char) (int) Math.abs(115.0)})) >= 0);

        //Count how often the same error occurred within the last 15 seconds
        int count = 1;
        // Counts earlier window entries with the same text that are younger than 15 s. For the
        // same error at 0, 2, 4, 6 and 8 s, the counts are 1 to 5. A repeat at 20 s finds only the
        // 6 s and 8 s entries still young, so its count is 3.
        for (LogEntry e : recentEntries)
        {
            // Strict comparison: an entry exactly 15000 ms old no longer counts.
            if (e.message.equals(fullMessage) && System.currentTimeMillis() - e.timestamp < 15000L)
            {
                count++;
            }
        }
        // Added after counting, so the current error never counts itself.
        recentEntries.add(new LogEntry(System.currentTimeMillis(), fullMessage));
        // Keeps at most ten entries by dropping the oldest one. Because the current error is never
        // in the window while counting, the count can reach at most 11.
        if (recentEntries.size() > 10)
        {
            recentEntries.removeFirst();
        }

        // Set only for five or more repeats with error dialogs enabled. It picks the save-and-exit
        // layout.
        boolean doPause = false;

        // First occurrence in the window: a dialog is drawn only if the game is suspended, the
        // platform is GWT, or the config enables error dialogs. Otherwise a fixed warning is
        // logged.
        if (count == 1)
        {
            if (PrivabexEngineCoreLoader.getInstance().isGameSuspended() || PrivabexEngineCoreLoader.getPlatform().getPlatformName().equals(PlatformName.GWT) || PrivabexEngineCoreLoader.getConfig().errorDialogsEnabled)
            {
                drawDialog = true;
            } else
            {
                drawDialog = false;
                Log.warn(new String(new char[]{'E', 'r', (char) (int) Math.abs(114.0),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), 'd',
                        (char) (int) Math.abs(105L), 'a', (char) (int) Math.abs(108.0F), 'o',
                        (char) (int) Math.abs(103.0), ' ', (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(109L), (char) (int) Math.abs(112.0), 'o', (char) (int) Math.abs(114.0),
                        'a', (char) (int) Math.abs(114L), (char) Math.abs(105), (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(121L), ' ', (char) (int) Math.abs(100L), 'i',
                        (char) (int) Math.abs(115.0F), 'a', (char) Math.abs(98), (char) (int) Math.abs(108.0F),
                        (char) (int) Math.abs(101L), 'd'}));
            }

            // Non-quiet first occurrences are logged and recorded as an ERROR statistic.
            if (!quiet)
            {
                Log.error(message);
                Stats.logResource(Stats.StatsResource.ERROR);
            }
            // Only first occurrences are sent, and never quiet or asset-load errors. Repeats
            // within 15 s stay local.
            if (!soundLoadError && !quiet)
            {
                sendStacktraceLog(stacktraceItemList);
            }
        } else if (count > 1 && count < 5)
        {
            // Second to fourth occurrences only write a fixed info line and return, with no send
            // and no dialog.
            Log.info(new String(new char[]{(char) Math.abs(84), 'h', 'e',
                    (char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(97.0F), (char) Math.abs(109), 'e', ' ',
                    'e', (char) (int) Math.abs(120L), (char) (int) Math.abs(99.0), (char) (int) Math.abs(101.0F),
                    'p', 't', (char) (int) Math.abs(105L), 'o', (char) (int) Math.abs(110L), ' ',
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(45L),
                    (char) Math.abs(111), (char) (int) Math.abs(99L), (char) (int) Math.abs(99L), 'u', 'r',
                    (char) Math.abs(101), (char) (int) Math.abs(100L), ' ', (char) (int) Math.abs(113.0F),
                    (char) (int) Math.abs(117L), (char) (int) Math.abs(105.0F), 'c', (char) (int) Math.abs(107L),
                    'l', (char) (int) Math.abs(121.0F), ',', (char) Math.abs(32), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0F),
                    (char) (int) Math.abs(114.0), (char) Math.abs(105), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(103L)}));
            return;
        } else if (count >= 5)
        {
            // From the fifth occurrence on, a dialog is always drawn. With error dialogs enabled
            // it offers save-and-exit; otherwise a fixed warning is logged and the ordinary dialog
            // is used.
            if (PrivabexEngineCoreLoader.getConfig().errorDialogsEnabled)
            {
                doPause = true;
            } else
            {
                Log.warn(new String(new char[]{(char) (int) Math.abs(69.0), 'r', 'r',
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0), ' ',
                        (char) (int) Math.abs(100.0F), 'i', (char) (int) Math.abs(97L), 'l', (char) Math.abs(111),
                        'g', (char) (int) Math.abs(32.0), 's', (char) Math.abs(97), (char) (int) Math.abs(118.0F),
                        (char) (int) Math.abs(101L), (char) Math.abs(32), 'a', 'n', (char) (int) Math.abs(100.0),
                        ' ', (char) (int) Math.abs(101L), (char) Math.abs(120), (char) (int) Math.abs(105L), 't',
                        (char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(112L), 't', 'i',
                        (char) (int) Math.abs(111.0), 'n', (char) (int) Math.abs(32L), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(117.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(114.0),
                        (char) Math.abs(101), (char) (int) Math.abs(110.0F), (char) Math.abs(116),
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(121.0F), (char) Math.abs(32),
                        (char) Math.abs(100), 'i', (char) (int) Math.abs(115.0F), (char) Math.abs(97),
                        (char) (int) Math.abs(98.0), (char) (int) Math.abs(108.0F), 'e',
                        (char) (int) Math.abs(100.0)}));
            }
            drawDialog = true;
        } else
        {
            drawDialog = false;
        }

        // Without a map screen there is nothing to save or pause, so the save-and-exit layout is
        // never chosen.
        if (MapScreen.getInstance() == null)
        {
            doPause = false;
        }

        // No new dialog while one is visible. The field is checked now but only set when the
        // queued task runs.
        if (dialog != null && !dialog.isHidden())
        {
            drawDialog = false;
        }
        // Before the core is ready, no dialog is built. A fixed text, the quiet one or the general
        // one, is passed to the platform's openLink.
        if (drawDialog && !PrivabexEngineCoreLoader.isReady())
        {
            if (quiet)
            {
                PrivabexEngineCoreLoader.getPlatform().openLink(noEngineSorry);
            } else
            {
                PrivabexEngineCoreLoader.getPlatform().openLink(new String(new char[]{(char) Math.abs(79), 'o', 'p', 's', (char) (int) Math.abs(44.0F),
                        (char) (int) Math.abs(32.0F), (char) Math.abs(116), (char) (int) Math.abs(104.0F),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), (char) (int) Math.abs(101L), ' ', 'w',
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(115.0F), 'o', 'm', (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0F), 'r', (char) (int) Math.abs(111L),
                        (char) (int) Math.abs(98.0), 'l', 'e', 'm', (char) Math.abs(46), ' ', (char) Math.abs(80),
                        (char) (int) Math.abs(108L), (char) Math.abs(101), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0), ' ', 't',
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(121.0), (char) (int) Math.abs(32L), 'a',
                        (char) Math.abs(103), (char) (int) Math.abs(97L), (char) (int) Math.abs(105L),
                        (char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0F),
                        't', 'e', (char) (int) Math.abs(114L), ',', ' ', (char) (int) Math.abs(111L), 'r',
                        (char) (int) Math.abs(32.0F), (char) Math.abs(116), (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(121.0), ' ', (char) Math.abs(117), 'p', (char) Math.abs(100),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0F), 'i', (char) Math.abs(110),
                        (char) (int) Math.abs(103.0), ' ', (char) (int) Math.abs(116.0F), 'h',
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), 'a', (char) (int) Math.abs(112.0F),
                        'p', (char) (int) Math.abs(46.0F)}));
            }
        } else
        {
            if (drawDialog)
            {
                // Copies doPause into a final local so that the anonymous task can read it.
                final boolean y = doPause;
                // The dialog is built on the core loader's task queue, after handleError has
                // returned and released its lock.
                PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback()
                {
                    @Override
                    public void perform()
                    {
                        // Exactly one branch below assigns a layout before the dialog is created.
                        LayoutElement.LayoutContainer layout = null;

                        // Decides whether closing the dialog unpauses. It is false when the game
                        // is already suspended or the error is quiet, so those dialogs leave the
                        // map screen paused after they close.
                        final boolean pause = !PrivabexEngineCoreLoader.getInstance().isGameSuspended() && !quiet;

                        // Stays null for layouts without a button, and then no listener is
                        // attached.
                        TextButton buttonExit = null;

                        // Quiet errors get only the fixed text: no button and no spacer.
                        if (quiet)
                        {
                            layout = new StackLayout();
                            // Shown in the default colour with a fixed third argument and the
                            // numeric argument 16. The same arguments are used by every text
                            // element below.
                            layout.add(new TextElement(noEngineSorry, TextElement.defaultColor,
                                    new String(new char[]{(char) (int) Math.abs(87.0), (char) (int) Math.abs(101.0),
                                    (char) Math.abs(98), (char) Math.abs(119), 'o', (char) Math.abs(114),
                                    (char) Math.abs(107), (char) (int) Math.abs(115.0), (char) (int) Math.abs(76.0),
                                    (char) Math.abs(97), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(97L),
                                    (char) Math.abs(121), 'e', 't', 't', (char) (int) Math.abs(101.0F)}), 16));
                        } else if (!y)
                        {
                            // Ordinary dialog, used when doPause is false: a message and a single
                            // button that closes the dialog.
                            layout = new StackLayout();
                            String text;

                            // Asset-load errors get their own fixed message; all others get the
                            // general one.
                            if (soundLoadError)
                            {
                                text = new String(new char[]{(char) Math.abs(79), (char) (int) Math.abs(111.0),
                                        (char) Math.abs(112), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(44L),
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(116), 'h', (char) (int) Math.abs(101.0),
                                        (char) Math.abs(114), 'e', ' ', (char) (int) Math.abs(119.0), 'a', 's',
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(32.0),
                                        'p', (char) (int) Math.abs(114.0), 'o', 'b', (char) (int) Math.abs(108L),
                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0), ' ', 'b',
                                        (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(97), (char) Math.abs(117),
                                        's', 'e', (char) (int) Math.abs(32L), 's', (char) (int) Math.abs(111L), 'm',
                                        (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(105.0),
                                        (char) (int) Math.abs(109.0F), 'a', 'g', (char) (int) Math.abs(101.0), 's',
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(116), (char) Math.abs(111), 'o', 'k',
                                        (char) (int) Math.abs(32.0), 't', 'o', 'o', (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(108.0), (char) Math.abs(111), 'n', (char) Math.abs(103), ' ', 't',
                                        (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(108L),
                                        (char) (int) Math.abs(111.0F), 'a', (char) (int) Math.abs(100L), '.',
                                        (char) (int) Math.abs(32.0), (char) Math.abs(60), 'b', 'r', (char) (int) Math.abs(47L),
                                        '>', 'I', 'f', (char) (int) Math.abs(32L), 't', (char) (int) Math.abs(104.0F),
                                        (char) (int) Math.abs(101L), ' ', 'p', (char) (int) Math.abs(114.0),
                                        (char) (int) Math.abs(111L), (char) (int) Math.abs(98.0F), 'l', 'e', 'm',
                                        (char) (int) Math.abs(32.0), 'p', (char) Math.abs(101), (char) Math.abs(114),
                                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(105L), 's', 't', 's',
                                        (char) Math.abs(32), (char) Math.abs(116), 'r', 'y', (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(97.0),
                                        (char) (int) Math.abs(100.0F), 'i', 'n', 'g', (char) Math.abs(32),
                                        (char) (int) Math.abs(116.0), (char) Math.abs(104), (char) Math.abs(101),
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(103.0F),
                                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109L), (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(46L)});
                            } else
                            {
                                text = new String(new char[]{'O', 'o', 'p', (char) (int) Math.abs(115.0),
                                        (char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(116.0), (char) Math.abs(104),
                                        (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(101L), ' ', 'w', 'a',
                                        (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(115L),
                                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109.0),
                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F),
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F),
                                        (char) (int) Math.abs(98.0F), (char) (int) Math.abs(108.0), 'e', 'm',
                                        (char) (int) Math.abs(46.0F), (char) (int) Math.abs(32L), (char) Math.abs(60), 'b',
                                        (char) (int) Math.abs(114L), (char) Math.abs(47), (char) Math.abs(62), 'I', 'f', ' ',
                                        (char) Math.abs(116), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(32.0), 'p', (char) (int) Math.abs(114L), 'o', 'b', 'l',
                                        (char) Math.abs(101), 'm', (char) (int) Math.abs(32L), (char) Math.abs(112),
                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0), 's',
                                        (char) (int) Math.abs(105L), 's', (char) (int) Math.abs(116.0F),
                                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(44L), (char) (int) Math.abs(32.0F),
                                        't', (char) (int) Math.abs(114.0), (char) Math.abs(121), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(114L), (char) Math.abs(101), 'l', (char) (int) Math.abs(111.0),
                                        'a', (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0F), (char) Math.abs(110),
                                        'g', ' ', (char) Math.abs(111), 'r', ' ', 't', (char) Math.abs(114),
                                        (char) (int) Math.abs(121.0F), ' ', (char) (int) Math.abs(97.0F), (char) Math.abs(103),
                                        'a', (char) Math.abs(105), (char) Math.abs(110), ' ', (char) Math.abs(108),
                                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0),
                                        (char) (int) Math.abs(101.0F), 'r', '.'});
                            }
                            // The chosen text goes first in the stack, above the spacer and the
                            // button.
                            layout.add(new TextElement(text, TextElement.defaultColor,
                                    new String(new char[]{'W', 'e', 'b', (char) (int) Math.abs(119.0), (char) Math.abs(111),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(107L), (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(76L), (char) (int) Math.abs(97L), 'f', (char) (int) Math.abs(97L),
                                    'y', (char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(116.0F), (char) Math.abs(101)}), 16));

                            // Vertical gap between the text and the button.
                            layout.add(new LayoutElement.Spacer(1, 10));

                            // Created with a null callback. Its only action is the listener
                            // attached after the dialog exists, which removes the dialog.
                            buttonExit = new TextButton(new String(new char[]{(char) (int) Math.abs(84.0F),
                                    'r', (char) (int) Math.abs(121L), ' ', (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(111.0F), ' ', (char) Math.abs(99), 'o', 'n',
                                    (char) (int) Math.abs(116.0F), (char) Math.abs(105), (char) (int) Math.abs(110L),
                                    (char) Math.abs(117), (char) (int) Math.abs(101.0F)}), 100, null);
                            // Wrapped so that the button can be placed and aligned inside the
                            // stack layout.
                            LayoutElement.DialogWrapper buttonWrapper = new LayoutElement.DialogWrapper(buttonExit);
                            buttonWrapper.setHAlign(110);
                            layout.add(buttonWrapper);

                        } else if (PrivabexEngineCoreLoader.getInstance().getMapScreen() != null && !PrivabexEngineCoreLoader.getInstance().isGameOver())
                        {
                            // Save-and-exit dialog: used for five or more repeats with dialogs
                            // enabled, while a map screen exists and the game is not over.
                            layout = new StackLayout();
                            layout.add(new TextElement(new String(new char[]{(char) (int) Math.abs(84L),
                                    (char) (int) Math.abs(104.0F), (char) Math.abs(105), 's', (char) Math.abs(32), 'e',
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(114L), 'o', 'r',
                                    (char) (int) Math.abs(32L), 'd', (char) Math.abs(111), (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(115.0F), ' ', (char) (int) Math.abs(110L), 'o', 't', ' ',
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(101.0F), (char) Math.abs(109), ' ', 't', 'o',
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0), 'e', (char) Math.abs(32), 'r',
                                    (char) (int) Math.abs(101.0), (char) Math.abs(99), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L), (char) Math.abs(114),
                                    (char) (int) Math.abs(97L), (char) (int) Math.abs(98.0F), 'l', (char) Math.abs(101),
                                    (char) (int) Math.abs(46.0), ' ', (char) Math.abs(60), 'b', 'r', (char) Math.abs(47),
                                    (char) Math.abs(62), (char) Math.abs(87), (char) Math.abs(111), 'u',
                                    (char) (int) Math.abs(108.0F), 'd', (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(121.0F), 'o', (char) Math.abs(117), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(105.0), (char) Math.abs(107),
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(116.0F), (char) Math.abs(111), (char) (int) Math.abs(32.0F), 's',
                                    (char) (int) Math.abs(97.0), (char) Math.abs(118), 'e', (char) (int) Math.abs(32.0),
                                    'y', (char) (int) Math.abs(111.0F), (char) Math.abs(117), 'r',
                                    (char) (int) Math.abs(32L), (char) Math.abs(103), (char) Math.abs(97), 'm',
                                    (char) (int) Math.abs(101.0), ' ', (char) Math.abs(97), 'n', 'd',
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(120.0),
                                    (char) Math.abs(105), 't', (char) (int) Math.abs(63L)}), TextElement.defaultColor,
                                    new String(new char[]{(char) Math.abs(87), 'e', 'b', (char) (int) Math.abs(119L),
                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L), 'k', 's', 'L',
                                    (char) (int) Math.abs(97.0), (char) Math.abs(102), (char) (int) Math.abs(97.0), 'y',
                                    'e', 't', (char) (int) Math.abs(116.0F), 'e'}), 16));

                            layout.add(new LayoutElement.Spacer(1, 10));

                            // Row that holds the save-and-exit button under the text.
                            HorizontalLayout horiz = new HorizontalLayout();
                            horiz.setStretchHeight(110);
                            layout.add(horiz);

                            // The callback runs the whole teardown. The shared listener added
                            // later also removes the dialog.
                            buttonExit = new TextButton(new String(new char[]{(char) (int) Math.abs(83.0F),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(118.0), 'e',
                                    (char) (int) Math.abs(32.0), '&', (char) (int) Math.abs(32L), (char) Math.abs(69),
                                    (char) (int) Math.abs(120.0), (char) (int) Math.abs(105.0), 't'}), 100,
                                    new Callback()
                            {
                                @Override
                                public void perform()
                                {
                                    // Set first, so that the close callback, which clears the
                                    // dialog, skips unpausing while the map is being closed.
                                    exiting = true;

                                    // Pauses the map screen before the teardown steps run.
                                    MapScreen.getInstance().applyPause(true, true);
                                    // An anonymous callback that is performed at once, so its
                                    // steps run synchronously inside the button callback.
                                    new Callback()
                                    {
                                        @Override
                                        public void perform()
                                        {
                                            // Records the save-and-exit choice as its own
                                            // statistic.
                                            Stats.logResource(Stats.StatsResource.ERROR_SAVE_AND_EXIT);

                                            // Opens a screen with a null first argument only when
                                            // no session is pending but a session id is set.
                                            if (MultiplayerManager.getInstance().getPendingSession() == null && (MultiplayerManager.getInstance().getSessionId() != null))
                                            {
                                                MapScreen.getInstance().openScreen(null, false, true);
                                            }

                                            // While in a multiplayer session, the exit is recorded
                                            // and the other players are told about it through a
                                            // Leave message.
                                            if (MultiplayerManager.getInstance().getCurrentSession() != null)
                                            {
                                                // The detail is a fixed separator, then one of two
                                                // fixed words chosen by whether a pending session
                                                // exists, then a fixed suffix.
                                                Stats.logResourceDetail(Stats.StatsResource.MULTIPLAYER_QUIT_DURING_MISSION,
                                                        new StringBuilder()
                                                        .append(new String(new char[]{(char) Math.abs(32),
                                                        (char) (int) Math.abs(45L), (char) (int) Math.abs(32.0F)}))
                                                        .append(MultiplayerManager.getInstance().getPendingSession() == null
                                                        ? new String(new char[]{'i', (char) (int) Math.abs(110.0F), 'c',
                                                        'o', 'm', (char) (int) Math.abs(105.0),
                                                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F)})
                                                        : new String(new char[]{(char) (int) Math.abs(111.0), 'u', 't',
                                                        (char) (int) Math.abs(103L), (char) (int) Math.abs(111L), 'i',
                                                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F)}))
                                                        .append(new String(new char[]{' ', (char) (int) Math.abs(40.0),
                                                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(121.0),
                                                        (char) Math.abs(115), (char) (int) Math.abs(116.0), 'e',
                                                        (char) (int) Math.abs(109.0F), ' ', (char) Math.abs(101),
                                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(114.0),
                                                        (char) Math.abs(111), 'r', (char) (int) Math.abs(41L)})).toString());

                                                // Sent before the map screen is released, while it
                                                // can still send messages.
                                                MapScreen.getInstance().sendMessage(new CometMessagePlayer.Leave());
                                            }

                                            // Releases the map screen first and then closes the
                                            // map; the true argument is passed on as given.
                                            MapScreen.getInstance().release();
                                            MapScreen.getInstance().closeMap(true);
                                        }
                                    }.perform();
                                }
                            });
                            // The button goes first in the row, followed by a fixed 15-by-1
                            // spacer.
                            horiz.add(new LayoutElement.DialogWrapper(buttonExit));

                            horiz.add(new LayoutElement.Spacer(15, 1));
                        } else
                        {
                            // Fallback when doPause is set but there is no map screen or the game
                            // is over: text and a spacer, with no button added here.
                            layout = new StackLayout();
                            layout.add(new TextElement(new String(new char[]{(char) (int) Math.abs(72.0),
                                    (char) (int) Math.abs(109.0F), (char) Math.abs(109), (char) (int) Math.abs(44.0F),
                                    (char) (int) Math.abs(32.0), 't', (char) Math.abs(104), 'e',
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0), (char) Math.abs(39), 's',
                                    (char) Math.abs(32), 's', (char) (int) Math.abs(111.0F), 'm',
                                    (char) (int) Math.abs(101L), (char) Math.abs(32), (char) (int) Math.abs(112.0),
                                    (char) (int) Math.abs(114.0), 'o', (char) (int) Math.abs(98.0F),
                                    (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(109.0F), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(119.0F), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(116.0), 'h', (char) Math.abs(32), 't',
                                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(101.0F), (char) Math.abs(32),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(109L),
                                    (char) Math.abs(101), (char) Math.abs(46), ' ', (char) (int) Math.abs(60.0F), 'b',
                                    (char) (int) Math.abs(114.0), '/', (char) (int) Math.abs(62L), 'T',
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(121.0F), (char) Math.abs(32), 'r',
                                    'e', 'l', (char) Math.abs(111), (char) Math.abs(97), (char) (int) Math.abs(100.0F),
                                    (char) Math.abs(105), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
                                    (char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(111.0F),
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(114L), 'y', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0), 't', (char) Math.abs(101),
                                    'r', (char) (int) Math.abs(46L)}), TextElement.defaultColor,
                                    new String(new char[]{'W', (char) (int) Math.abs(101.0), (char) (int) Math.abs(98L),
                                    (char) (int) Math.abs(119L), 'o', (char) (int) Math.abs(114.0), 'k', 's',
                                    (char) Math.abs(76), (char) (int) Math.abs(97.0), 'f', (char) (int) Math.abs(97.0), 'y',
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(116L), 't', 'e'}), 16));

                            layout.add(new LayoutElement.Spacer(1, 10));
                        }
                        // Final copy of pause for the close callback.
                        final boolean fpause = pause;
                        // Assigned to the field before addToScreen, so the callbacks below can
                        // reach it. The callback passed here is the dialog's close callback.
                        dialog = new CallbackDialog(layout, new Callback()
                        {
                            @Override
                            public void perform()
                            {
                                // Makes the close work run once: a second call after the field has
                                // been cleared does nothing.
                                if (dialog == null)
                                {
                                    return;
                                }

                                // Logs a fixed info line when the dialog closes.
                                Log.info(new String(new char[]{(char) (int) Math.abs(72.0),
                                        (char) Math.abs(105), 'd', (char) (int) Math.abs(105.0), 'n',
                                        (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0F), 'e', 'r',
                                        (char) (int) Math.abs(114L), (char) Math.abs(111), 'r', ' ', 'd',
                                        (char) (int) Math.abs(105L), 'a', 'l', (char) (int) Math.abs(111.0),
                                        (char) Math.abs(103)}));

                                // The dialog is passed to the core loader's redraw before the
                                // field is cleared.
                                PrivabexEngineCoreLoader.getInstance().redraw(dialog);
                                dialog = null;

                                // Unpauses only if this dialog is allowed to (not quiet and not
                                // already suspended), save-and-exit is not in progress, and a map
                                // screen still exists.
                                if (fpause && !exiting && MapScreen.getInstance() != null)
                                {
                                    MapScreen.getInstance().applyPause(false, true);
                                }

                                // Cleared here so that a later dialog starts with the flag unset.
                                exiting = false;
                            }
                        });

                        // Outside worker mode, the current canvas is copied once into an
                        // overlay. An existing overlay is reused until clearOverlay removes it.
                        if (!MapScreen.isWorkerMode())
                        {
                            //Engine hasn't loaded yet, use our own internal drawing
                            overlay = overlay != null ? overlay : CanvasDrawer.copyCanvas(PrivabexEngineCoreLoader.getInstance().getCanvas(), 100.0, false, true);
                        }

                        // Only the continue and save-and-exit layouts create a button.
                        if (buttonExit != null)
                        {
                            // The listener closes the dialog when the button is used; for
                            // save-and-exit, this is in addition to the button's own callback.
                            buttonExit.addListener(new Callback()
                            {
                                @Override
                                public void perform()
                                {
                                    // Does nothing if the dialog has already been closed and
                                    // cleared.
                                    if (dialog == null)
                                    {
                                        return;
                                    }

                                    dialog.removeFromScreen();
                                }
                            });
                        }

                        // Shown only after the dialog, the overlay and the listener are ready.
                        dialog.addToScreen();

                        // The map screen is paused whenever it exists, even when pause is false.
                        // In that case closing the dialog does not undo it.
                        if (MapScreen.getInstance() != null)
                        {
                            MapScreen.getInstance().applyPause(true, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Empty hook called from sendStacktraceLog after the duplicate check and just before dispatch.
     * reportClientMessage does not call it.
     */
    protected void onExceptionLogRequest(ExceptionLogCommandRequest request)
    {
    }

    /**
     * Releases the overlay so that the next dialog copies the current canvas again. Does nothing
     * when there is no overlay.
     */
    public void clearOverlay()
    {
        if (overlay != null)
        {
            // The canvas is cleared through the image manager before the reference is dropped.
            PrivabexEngineCoreLoader.getImageManager().clearCanvas(overlay);
            overlay = null;
        }
    }

    /**
     * One window entry: when an error was handled and its flattened text.
     */
    private static class LogEntry
    {
        /**
         * Time in milliseconds when the error was added, compared against the 15000 ms window.
         */
        private long timestamp;
        /**
         * Flattened trace text, compared with equals against new errors.
         */
        private String message;

        /**
         * Stores the time and the text exactly as given; handleError always passes the current
         * time.
         */
        public LogEntry(long timestamp, String message)
        {
            this.timestamp = timestamp;
            this.message = message;
        }
    }
}
