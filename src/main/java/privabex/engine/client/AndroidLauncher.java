/*
 * Starts the game on Android. The activity either reuses a platform and config already held by
 * PrivabexEngineCoreLoader or builds new ones, then creates a GameClientApp with them and hands it
 * to libGDX through initialize. After start-up it resizes the engine whenever the visible window
 * frame changes, marks the game over when the root check reports a rooted device, and sets the
 * Crashlytics user id from profile and action events. The engine field is written in onCreate and
 * read by the layout listener, so the listener is added only after the engine exists and is
 * removed again in onDestroy. Memory-trim callbacks are only logged.
 */
package privabex.engine.client;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.multidex.MultiDex;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import privabex.engine.client.config.BuildInfo;
import privabex.engine.client.event.model.ActionEvent;
import privabex.engine.client.event.model.ProfileEvent;
import privabex.engine.client.event.worker.WorkerStatusEvent;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.android.AndroidPlatform;
import privabex.engine.client.platform.android.LibgdxPlatform;
import privabex.engine.client.platform.android.RootChecker;
import privabex.engine.client.platform.android.SignatureResolver;
import privabex.engine.client.util.Log;

public class AndroidLauncher extends AndroidApplication
{
    /**
     * This is assigned once in onCreate. The layout listener dereferences it on every layout pass,
     * so it must be set before addLayoutListener runs.
     */
    private GameClientApp engine;
    /**
     * Because it is static, it outlives a single activity instance. It counts the onCreate calls
     * that found a platform already registered with the loader, and it stays zero on a first start
     * in a fresh process.
     */
    private static int launchCount = 0;
    /**
     * This is static and read once in onCreate. Only when it is true does onCreate subscribe the
     * worker-status listener.
     */
    private static boolean debugMode;
    /**
     * The listener is kept in a field so that removeLayoutListener passes the same instance that
     * addLayoutListener registered. A newly built listener would not match, and the registered one
     * would stay attached.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    {
        // The listener is built in an instance initializer, before onCreate. That works because it
        // reads engine only when a layout pass fires, which happens after addLayoutListener.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                final Rect r = new Rect();
                // The visible display frame is the part of the window not covered by system bars
                // or the soft keyboard, so opening the keyboard shrinks it. For example, a frame
                // from (0, 80) to (1080, 1400) gives resize(1080, 1320).
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                engine.resize((float) r.width(), (float) r.height());
            }
        };
    }

    public static int getLaunchCount()
    {
        return launchCount;
    }

    public static boolean isDebugMode()
    {
        return debugMode;
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // super must run first so the base context exists. MultiDex.install then makes classes
        // from secondary dex files loadable before onCreate needs them.
        super.attachBaseContext(newBase);
        MultiDex.install(this);
    }

    public void hideKeyboard()
    {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = getCurrentFocus();
        // When nothing has focus, a throwaway View supplies the getWindowToken call, so the method
        // does not dereference null.
        if (currentFocusedView == null)
        {
            currentFocusedView = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    public void removeLayoutListener()
    {
        // Both this method and addLayoutListener look up the tree observer of the same content
        // view. They must be used in matching pairs on the same activity for the removal to find
        // the listener.
        getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    public void addLayoutListener()
    {
        getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final AndroidApplicationConfiguration appConfig = new AndroidApplicationConfiguration();

        LibgdxPlatform platform;
        EngineConfig engineConfig;

        // A platform already registered with the loader is reused instead of being rebuilt,
        // together with the loader's config, and launchCount records that this path was taken.
        if (PrivabexEngineCoreLoader.getPlatform() != null)
        {
            // Logs a warning made of a fixed text, the string form of the registered platform, and
            // a short fixed suffix.
            Log.warn(new String(new char[]{(char) Math.abs(80), 'l', (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(102.0F), (char) Math.abs(111),
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(109.0F), (char) Math.abs(32),
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(114.0F),
                    (char) Math.abs(101), (char) Math.abs(97), (char) (int) Math.abs(100L), (char) (int) Math.abs(121L),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), (char) Math.abs(40)})
                    + PrivabexEngineCoreLoader.getPlatform() + new String(new char[]{(char) (int) Math.abs(41L)}));
            // The cast assumes the registered platform is a LibgdxPlatform. Any other type would
            // throw ClassCastException here, before the engine is created.
            platform = (LibgdxPlatform) PrivabexEngineCoreLoader.getPlatform();
            engineConfig = PrivabexEngineCoreLoader.getConfig();
            launchCount++;
        }
        else
        {
            // On a fresh start the platform is created with this activity as its context. The
            // signature hash is computed against that platform before the config is built.
            AndroidPlatform androidPlatform = new AndroidPlatform(this, false);
            platform = androidPlatform;
            new SignatureResolver()
                    .computeSignatureHash(AndroidLauncher.this, androidPlatform);

            engineConfig = new EngineConfig();
            engineConfig.platformTag = PrivabexEngineCoreLoader.platformTag;
            // GameClientApp.create requires a user agent from each launcher; this one names the
            // Android release and device model.
            engineConfig.userAgent = "Android " + Build.VERSION.RELEASE + " " + Build.MODEL;
            // The window title is joined at run time from a fixed text, BuildInfo.version, and a
            // one-character suffix.
            engineConfig.title = new String(new char[]{'L', (char) (int) Math.abs(105.0), 'b', 'G',
                    (char) Math.abs(68), (char) (int) Math.abs(88.0F), ' ', 'A', (char) (int) Math.abs(110L), 'd',
                    (char) (int) Math.abs(114.0F), 'o', (char) (int) Math.abs(105.0F), 'd', (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(40.0)}) + BuildInfo.version
                    + new String(new char[]{(char) Math.abs(41)});
        }

        // engine is assigned before initialize because both libGDX and the layout listener use it.
        // From initialize onward, libGDX drives the engine's lifecycle.
        engine = new GameClientApp(platform, engineConfig);
        this.initialize(engine, appConfig);

        // This runs after initialize, so a rooted device still gets a started engine. The only
        // effect is that the loader singleton is told the game is over.
        if (new RootChecker().isRooted(getContext()))
        {
            PrivabexEngineCoreLoader.getInstance().setGameOver();
        }

        // The listener is registered only now that engine is non-null. A layout pass before this
        // point would hit a null engine inside the listener.
        addLayoutListener();

        // Each profile event tags later Crashlytics reports with that profile's numeric id,
        // converted to a string.
        ProfileEvent.subscribe(new ProfileEvent.ProfileListener()
        {
            @Override
            public void onProfile(ProfileEvent event)
            {
                FirebaseCrashlytics
                        .getInstance()
                        .setUserId(String.valueOf(event.getProfile().getId()));
            }
        }, true);

        ActionEvent.subscribe(new ActionEvent.ActionListener()
        {
            @Override
            public void onAction(ActionEvent event)
            {
                // Any action event replaces the id set by the profile listener with a string built
                // from an empty character array.
                FirebaseCrashlytics
                        .getInstance()
                        .setUserId(new String(new char[0]));
            }
        }, true);

        if (debugMode)
        {
            // platform is copied into a final local so the anonymous listener below can capture
            // it.
            final LibgdxPlatform gamePlatform = platform;
            WorkerStatusEvent.subscribe(new WorkerStatusEvent.WorkerStatusListener()
            {
                @Override
                public void onWorkerStatus(WorkerStatusEvent workerEvent)
                {
                    // Each worker-status event opens a fixed text through the platform's openLink.
                    // The event passed in is not read.
                    gamePlatform.openLink(new String(new char[]{(char) (int) Math.abs(73.0F),
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(114.0), (char) Math.abs(110), (char) (int) Math.abs(97.0),
                            (char) (int) Math.abs(108L), ' ', 't', (char) Math.abs(101), 's',
                            (char) (int) Math.abs(116.0F), 'i', 'n', 'g', (char) Math.abs(32),
                            (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
                            (char) (int) Math.abs(115L), 'i', 'o', (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(33.0F)}));
                }
            }, false);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The listener is removed after super.onDestroy, and the window is still reachable at that
        // point. The view tree observer therefore stops holding this activity's listener, which
        // also references engine.
        removeLayoutListener();
    }

    @Override
    public void onTrimMemory(int level)
    {
        // Nothing is released here; each branch only writes a Crashlytics log line. Every line is
        // a fixed prefix, the numeric level, and a fixed suffix chosen by the group the level
        // falls into.
        super.onTrimMemory(level);

        switch (level)
        {
            // These running levels arrive while the app is still in the foreground and the system
            // is low on memory.
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                FirebaseCrashlytics
                        .getInstance()
                        .log(new String(new char[]{(char) (int) Math.abs(84L), (char) Math.abs(114),
                                (char) (int) Math.abs(105.0), 'm', 'm', (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(109L), (char) (int) Math.abs(101L), (char) Math.abs(109),
                                (char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(121L), ' ', '(',
                                (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(118.0F),
                                (char) (int) Math.abs(101L), (char) Math.abs(108), ' '})
                                + level
                                + new String(new char[]{(char) (int) Math.abs(41.0), ':', (char) (int) Math.abs(32.0),
                                'T', 'R', (char) Math.abs(73), (char) (int) Math.abs(77.0F), (char) Math.abs(95),
                                (char) (int) Math.abs(77.0), (char) (int) Math.abs(69L), 'M', 'O',
                                (char) (int) Math.abs(82L), (char) (int) Math.abs(89L), '_',
                                (char) (int) Math.abs(82.0F), (char) Math.abs(85), (char) (int) Math.abs(78.0F),
                                (char) (int) Math.abs(78L), 'I', (char) (int) Math.abs(78.0F), (char) (int) Math.abs(71.0F),
                                (char) (int) Math.abs(95.0F), 'M', (char) Math.abs(79), (char) Math.abs(68), 'E', 'R',
                                (char) Math.abs(65), (char) Math.abs(84), 'E', (char) (int) Math.abs(47.0),
                                (char) (int) Math.abs(84L), (char) (int) Math.abs(82.0F), 'I', (char) (int) Math.abs(77.0F),
                                (char) (int) Math.abs(95.0F), (char) (int) Math.abs(77.0F), (char) (int) Math.abs(69.0),
                                (char) Math.abs(77), 'O', 'R', (char) (int) Math.abs(89.0F), (char) (int) Math.abs(95L),
                                (char) (int) Math.abs(82.0F), (char) (int) Math.abs(85.0F), (char) (int) Math.abs(78.0), 'N',
                                (char) (int) Math.abs(73L), (char) Math.abs(78), 'G', (char) Math.abs(95), (char) Math.abs(76),
                                (char) Math.abs(79), (char) (int) Math.abs(87.0), '/', (char) (int) Math.abs(84L), 'R',
                                (char) (int) Math.abs(73.0F), (char) (int) Math.abs(77.0), '_', 'M', (char) (int) Math.abs(69.0F),
                                'M', 'O', (char) Math.abs(82), (char) (int) Math.abs(89L), '_', (char) Math.abs(82),
                                (char) (int) Math.abs(85.0), (char) (int) Math.abs(78.0F), (char) Math.abs(78),
                                (char) (int) Math.abs(73L), 'N', (char) Math.abs(71), (char) (int) Math.abs(95.0F),
                                (char) (int) Math.abs(67.0F), 'R', 'I', 'T', (char) (int) Math.abs(73.0), 'C',
                                (char) (int) Math.abs(65L), (char) Math.abs(76)}));
                break;
            // These levels arrive while the process sits in the system's background list of cached
            // apps.
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                FirebaseCrashlytics
                        .getInstance()
                        .log(new String(new char[]{(char) (int) Math.abs(84L), (char) (int) Math.abs(114L),
                                (char) Math.abs(105), (char) (int) Math.abs(109.0), 'm', 'i', (char) Math.abs(110),
                                (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), 'm', (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(109.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0),
                                (char) (int) Math.abs(121L), (char) Math.abs(32), (char) Math.abs(40),
                                (char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(118.0F),
                                (char) (int) Math.abs(101.0F), (char) Math.abs(108), ' '})
                                + level
                                + new String(new char[]{')',
                                (char) (int) Math.abs(58L), (char) (int) Math.abs(32L), 'T', 'R', (char) (int) Math.abs(73.0),
                                (char) Math.abs(77), (char) Math.abs(95), 'M', 'E', (char) (int) Math.abs(77.0), 'O',
                                (char) (int) Math.abs(82.0F), (char) (int) Math.abs(89.0F), '_', (char) (int) Math.abs(66.0F),
                                'A', (char) (int) Math.abs(67.0), 'K', (char) Math.abs(71), (char) (int) Math.abs(82L), 'O',
                                (char) (int) Math.abs(85.0F), (char) (int) Math.abs(78.0F), (char) (int) Math.abs(68.0),
                                (char) (int) Math.abs(47.0), (char) (int) Math.abs(84L), (char) (int) Math.abs(82L),
                                (char) (int) Math.abs(73.0), (char) (int) Math.abs(77L), (char) (int) Math.abs(95.0), 'M',
                                (char) Math.abs(69), (char) (int) Math.abs(77.0), (char) Math.abs(79), 'R',
                                (char) (int) Math.abs(89.0F), (char) (int) Math.abs(95.0F), 'M', (char) Math.abs(79),
                                (char) Math.abs(68), (char) (int) Math.abs(69L), (char) (int) Math.abs(82.0F), 'A',
                                (char) Math.abs(84), (char) Math.abs(69), (char) Math.abs(47), (char) (int) Math.abs(84L), 'R',
                                (char) (int) Math.abs(73.0), 'M', '_', (char) (int) Math.abs(77.0), (char) Math.abs(69), 'M',
                                'O', (char) Math.abs(82), 'Y', (char) (int) Math.abs(95.0), (char) Math.abs(67),
                                (char) Math.abs(79), (char) Math.abs(77), (char) (int) Math.abs(80.0),
                                (char) (int) Math.abs(76.0), 'E', (char) (int) Math.abs(84.0F), 'E'}));
                break;
            // UI_HIDDEN arrives when the app's interface is no longer visible to the user.
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                FirebaseCrashlytics
                        .getInstance()
                        .log(new String(new char[]{(char) (int) Math.abs(84.0F), (char) (int) Math.abs(114L),
                                (char) (int) Math.abs(105.0), (char) (int) Math.abs(109.0), (char) Math.abs(109),
                                (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(109.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(109L),
                                (char) (int) Math.abs(111.0), 'r', (char) Math.abs(121), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(40.0), (char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(118.0),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(108.0), ' '})
                                + level
                                + new String(new char[]{')', (char) (int) Math.abs(58.0), ' ', (char) (int) Math.abs(84L),
                                (char) (int) Math.abs(82.0), (char) (int) Math.abs(73L), 'M', (char) (int) Math.abs(95L),
                                (char) (int) Math.abs(77L), (char) (int) Math.abs(69L), (char) (int) Math.abs(77.0F),
                                (char) (int) Math.abs(79.0F), (char) (int) Math.abs(82.0), (char) (int) Math.abs(89L), '_',
                                (char) Math.abs(85), 'I', (char) (int) Math.abs(95L), (char) (int) Math.abs(72.0), 'I',
                                (char) (int) Math.abs(68.0), 'D', 'E', (char) (int) Math.abs(78L)}));
                break;
            // Any level not listed above gets a generic suffix, but the message still carries the
            // number for diagnosis.
            default:
                FirebaseCrashlytics
                        .getInstance()
                        .log(new String(new char[]{(char) (int) Math.abs(84L), (char) (int) Math.abs(114L), 'i',
                                (char) Math.abs(109), (char) Math.abs(109), 'i', 'n', (char) Math.abs(103),
                                (char) (int) Math.abs(32L), (char) Math.abs(109), (char) (int) Math.abs(101L), 'm', 'o',
                                'r', (char) (int) Math.abs(121L), ' ', (char) Math.abs(40), 'l', 'e',
                                (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(108.0F),
                                (char) (int) Math.abs(32L)})
                                + level
                                + new String(new char[]{(char) (int) Math.abs(41L),
                                (char) (int) Math.abs(58.0), (char) (int) Math.abs(32.0F), 'd',
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(102.0F), 'a', 'u', 'l',
                                (char) (int) Math.abs(116.0F)}));
                break;
        }
    }
}
