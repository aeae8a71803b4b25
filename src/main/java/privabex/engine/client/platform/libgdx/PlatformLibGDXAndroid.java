/*
 * Adapts the libGDX platform layer to Android by supplying the pixel format, device and memory
 * descriptions, network status, exception reporting, an HTTP client and Google Play in-app
 * purchases. Store setup and purchase requests run on the Android UI thread through the launcher,
 * and each store result is posted back to the libGDX thread before the shared purchase callback is
 * invoked. The AJAX client it creates installs a process-wide HTTPS socket factory on Android 7.1
 * and older, trusting a bundled root certificate plus the system CAs. It also reshapes
 * exception-log requests before sending them.
 */
package privabex.engine.client.platform.libgdx;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.pay.ItemAlreadyOwnedException;
import com.badlogic.gdx.pay.Offer;
import com.badlogic.gdx.pay.OfferType;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;
import com.badlogic.gdx.pay.android.googlebilling.PurchaseManagerGoogleBilling;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import privabex.engine.client.AndroidDeviceInfo;
import privabex.engine.client.AndroidLauncher;
import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.ajax.AJAXCallback;
import privabex.engine.client.ajax.AJAXClient;
import privabex.engine.client.domain.BuyableRealCashPurchaseable;
import privabex.engine.client.domain.entity.IAPExclusiveType;
import privabex.engine.client.domain.message.StacktraceItem;
import privabex.engine.client.domain.message.command.ExceptionLogCommandRequest;
import privabex.engine.client.domain.message.command.Request;
import privabex.engine.client.domain.message.command.Response;
import privabex.engine.client.platform.ExceptionHandler;
import privabex.engine.client.platform.PlatformName;
import privabex.engine.client.util.BiValueCallback;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;

public class PlatformLibGDXAndroid extends PlatformLibGDX {

    private AndroidLauncher launcher;
    private PurchaseManager purchaseManager;
    /**
     * Holds the callback of the most recent purchaseItem call; each new purchase overwrites it, so
     * only the latest caller hears about the next store result.
     */
    private BiValueCallback<String, String> purchaseCallback;

    public PlatformLibGDXAndroid(AndroidLauncher launcher, boolean log) {
        super(log);
        this.launcher = launcher;
    }

    @Override
    public Pixmap.Format getPixelFormat() {
        // RGBA4444 stores 4 bits per channel, 16 bits per pixel, halving texture memory compared
        // with RGBA8888.
        return Pixmap.Format.RGBA4444;
    }

    @Override
    public void onPause() {
        this.launcher.handlePause();
    }

    @Override
    public void onInitialize() {
        // The billing manager is created and installed on the Android UI thread, so
        // purchaseManager is only assigned once this runnable runs; purchaseItem queues its own
        // runnable on the same thread and therefore relies on onInitialize having been called
        // first.
        this.launcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                purchaseManager = new PurchaseManagerGoogleBilling(launcher);
                PurchaseManagerConfig config = new PurchaseManagerConfig();
                // Registers a single non-consumable entitlement offer, the NINELIVES product,
                // under its Google Play id.
                config.addOffer(new Offer().setType(OfferType.ENTITLEMENT).setIdentifier(IAPExclusiveType.NINELIVES.getProductIdGooglePlay()));

                PurchaseObserver observer = new PurchaseObserver() {
                    @Override
                    public void handleInstall() {
                        Logger2.info("Store initialized");
                    }

                    @Override
                    public void handleInstallError(Throwable e) {
                        // Store callbacks may arrive off the game thread, so every result that
                        // touches engine state is re-posted to the libGDX thread with
                        // postRunnable.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                PrivabexEngineCore.logException(new RuntimeException("Error initializing store",e));
                            }
                        });
                    }

                    @Override
                    public void handleRestore(Transaction[] transactions) {

                    }

                    @Override
                    public void handleRestoreError(Throwable e) {

                    }

                    @Override
                    public void handlePurchase(final Transaction transaction) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                Logger2.info("Purchase succesful, invoking callback");
                                // Success hands the store order id as the first value and the
                                // transaction's string form as the second.
                                purchaseCallback.perform(transaction.getOrderId(), transaction.toString());
                            }
                        });
                    }

                    @Override
                    public void handlePurchaseError(final Throwable e) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // An already-owned error is treated as success: the callback
                                // receives a synthetic order id such as
                                // "alreadyowned-1700000000000" built from the current time, with
                                // null details, so the caller can complete the purchase.
                                if(e instanceof ItemAlreadyOwnedException) {
                                    PrivabexEngineCore.sendRemoteLog("IAP purchase response indicates user already bought the item, completing purchase");
                                    purchaseCallback.perform("alreadyowned-"+System.currentTimeMillis(), null);
                                }
                                else {
                                    PrivabexEngineCore.logException(new RuntimeException("IAP purchase failed",e));
                                    // A null order id tells the caller the purchase failed, the
                                    // same signal sent on cancellation.
                                    purchaseCallback.perform(null, null);
                                }
                            }
                        });

                    }

                    @Override
                    public void handlePurchaseCanceled() {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                Logger2.info("Purchase cancelled, invoking callback");
                                purchaseCallback.perform(null, null);
                            }
                        });

                    }
                };
                purchaseManager.install(observer, config, true);
            }
        });
    }

    @Override
    public String getDeviceInfo() {
        // Builds the launcher's device description and then appends a memory summary; any
        // Throwable along the way replaces the whole result with an error string, so this method
        // does not throw.
        String deviceInfo;
        try {
            deviceInfo = AndroidDeviceInfo.describe(launcher);
            ActivityManager actManager = (ActivityManager) launcher.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            Runtime runtime = Runtime.getRuntime();

            // The byte counts are divided as integers before widening to float, so each figure is
            // a whole number of megabytes; for example 3,670,016 bytes becomes 3.0.
            float usedMegs = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
            float maxMegs = runtime.maxMemory() / (1024 * 1024);
            float nativeMax =  Debug.getNativeHeapSize() / (1024 * 1024);
            float nativeFree = Debug.getNativeHeapFreeSize()  / (1024 * 1024);
            float nativeUsed = (android.os.Debug.getNativeHeapSize()  - android.os.Debug.getNativeHeapFreeSize())  / (1024 * 1024);

            // availMem and totalMem are longs divided by 1048576 (1024*1024), so they are also
            // whole megabytes.
            String memoryInfo = "Memory low/avail/total (MB) = "+memInfo.lowMemory+"/"+(memInfo.availMem / 1048576L)+"/"+(memInfo.totalMem / 1048576L)+", heap allocated/max (MB) = "+usedMegs+"/"+maxMegs+", native used/max/free (MB) = "+nativeUsed+"/"+nativeMax+"/"+nativeFree+", JVM recycle count = "+AndroidLauncher.getRecycleCount();
            deviceInfo += " \n"+memoryInfo;
        } catch (Throwable e) {
            deviceInfo = "Error getting Android device information: "+e;
        }

        return deviceInfo;
    }

    @Override
    public ExceptionHandler getExceptionHandler() {
        // Every exception still goes through the default remote logging; only those whose message
        // contains the image-initialization text are also recorded in Firebase Crashlytics.
        return new ExceptionHandler() {
            @Override
            public void logExceptionToRemoteServer(Throwable t) {
                super.logExceptionToRemoteServer(t);
                if (t != null && t.getMessage() != null && t.getMessage().contains("Error initializing image (exists = ")) {
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
            }
        };
    }

    @Override
    public boolean isOnline() {
        return AndroidDeviceInfo.isNetworkAvailable(launcher.getApplicationContext());
    }

    @Override
    public String getDeviceFingerprint() {
        // Joins ten Build properties, each prefixed with an underscore, into one string such as
        // "_board_bootloader_brand_..."; it is fixed for a given device and firmware build.
        return "_"+Build.BOARD+
                "_"+Build.BOOTLOADER+
                "_"+Build.BRAND+
                "_"+Build.DEVICE+
                "_"+Build.DISPLAY+
                "_"+Build.HARDWARE+
                "_"+Build.MANUFACTURER+
                "_"+Build.MODEL+
                "_"+Build.PRODUCT+
                "_"+Build.ID;
    }

    @Override
    public String getDeviceId() {
        // Returns a native-heap usage line only when memory debugging is enabled, otherwise null.
        if(AndroidLauncher.isMemoryDebugEnabled()) {
            float nativeMax =  Debug.getNativeHeapSize() / (1024 * 1024);
            float nativeFree = Debug.getNativeHeapFreeSize()  / (1024 * 1024);
            float nativeUsed = (Debug.getNativeHeapSize()  - android.os.Debug.getNativeHeapFreeSize())  / (1024 * 1024);
            // The percentage is float division truncated to int, e.g. 30 of 120 MB gives 25; if
            // both values truncate to 0 the division yields NaN, which the int cast turns into 0.
            return nativeUsed +"MB of "+nativeMax+"MB used ("+((int)(nativeUsed/nativeMax*100f))+"%, "+nativeFree+"MB free)";
        }
        else return null;
    }

    @Override
    public AJAXClient createAjaxClient() {
        return new AJAXClientGDX() {

            // Per client instance, so the global socket factory is replaced at most once by each
            // AJAX client created here.
            boolean httpsConfigured;

            @Override
            void doAdditionalHTTPSConfiguration() {
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && !httpsConfigured) { //Workaround for letsencrypt certificate on old android
                    Logger2.debug("Setting up HTTPS configuration to support letsencrypt on older android");
                    httpsConfigured = true;
                    try {
                        TrustManagerFactory trustManagerFactory = getTrustManagerFactory();

                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

                        // This sets the default for every HttpsURLConnection opened afterwards in
                        // the process, not just this client's connections; on failure the previous
                        // default stays in place and the error is only logged.
                        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                    } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException | IOException | CertificateException e) {
                        Logger2.error("Error setting up letsencrypt HTTPS configuration for older android: " + e);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            void doAdditionalHTTPSConnectionConfiguration(HttpsURLConnection connection) {
                // Android 7.1 (API 25) and older skip the superclass per-connection setup and rely
                // on the default socket factory installed above.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    //none required
                } else {
                    super.doAdditionalHTTPSConnectionConfiguration(connection);
                }
            }

            private TrustManagerFactory getTrustManagerFactory() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
                // The PEM text must keep its BEGIN/END lines and newline-separated base64 body, or
                // generateCertificate throws CertificateException to the caller.
                String trustedCa = "-----BEGIN CERTIFICATE-----\n" +
                        "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\n" +
                        "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n" +
                        "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\n" +
                        "WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\n" +
                        "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\n" +
                        "MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\n" +
                        "h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n" +
                        "0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\n" +
                        "A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\n" +
                        "T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\n" +
                        "B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\n" +
                        "B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\n" +
                        "KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\n" +
                        "OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\n" +
                        "jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\n" +
                        "qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\n" +
                        "rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\n" +
                        "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\n" +
                        "hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\n" +
                        "ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n" +
                        "3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\n" +
                        "NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\n" +
                        "ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\n" +
                        "TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\n" +
                        "jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\n" +
                        "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n" +
                        "4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\n" +
                        "mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\n" +
                        "emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n" +
                        "-----END CERTIFICATE-----";

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca = cf.generateCertificate(new ByteArrayInputStream(trustedCa.getBytes(StandardCharsets.UTF_8)));

                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty in-memory key store to which trusted entries
                // are then added.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("isrg_root", ca);

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initializing with a null key store makes the factory use the system's default
                // trusted CAs, which are read below.
                tmf.init((KeyStore) null);

                TrustManager[] trustManagers = tmf.getTrustManagers();
                // Assumes the first trust manager of the default algorithm is an X509TrustManager,
                // which the cast requires.
                X509TrustManager origTrustManager = (X509TrustManager) trustManagers[0];

                // Add the system's trusted CAs next to the bundled root
                int count = 0;
                for(X509Certificate cert : origTrustManager.getAcceptedIssuers()) {
                    // System CAs get numeric aliases "0", "1", ..., which cannot collide with the
                    // "isrg_root" alias of the bundled certificate.
                    keyStore.setCertificateEntry(Integer.toString(count), cert);
                    count++;
                }

                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The returned factory trusts the union of the bundled root and all
                // system-accepted issuers.
                trustManagerFactory.init(keyStore);
                return trustManagerFactory;
            }

            @Override
            public String getBackendURL() {
                // Defers unchanged to the superclass.
                return super.getBackendURL();
            }

            @Override
            protected void getUpgradeURLIfClientVersionIncompatibleImpl(long appCompatibilityVersion, String appVersion, AJAXCallback<String, Void> callback) {
                // Defers unchanged to the superclass.
                super.getUpgradeURLIfClientVersionIncompatibleImpl(appCompatibilityVersion, appVersion, callback);
            }

            @Override
            protected <T extends Response, R extends Request> void invokeImpl(R request, AJAXCallback<T, R> callback) {
                if(request instanceof ExceptionLogCommandRequest) {
                    ExceptionLogCommandRequest r = (ExceptionLogCommandRequest) request;
                    try {
                        PackageInfo pInfo = launcher.getApplicationContext().getPackageManager().getPackageInfo(launcher.getPackageName(), 0);
                        // Tags the report with the platform name and the app's versionCode, e.g.
                        // versionCode 42 gives LIBGDX followed by "_42"; if the package lookup
                        // fails, the client version is left as it was.
                        r.setClientVersion(PlatformName.LIBGDX+"_"+pInfo.versionCode);
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger2.error("Unable to get app version code: "+e);
                    }
                    for(StacktraceItem item : r.getStacktraceItems()) {
                        if(item.stacktraceElement != null) {
                            String fileLoc = StringUtil.nullToDefault(item.stacktraceElement.getFileName(),"")+"@"+item.stacktraceElement.getClassName();
                            item.stacktraceElement = new StackTraceElement(item.stacktraceElement.getClassName(), item.stacktraceElement.getMethodName(), fileLoc, item.stacktraceElement.getLineNumber());
                        }
                    }
                }
                // All requests, rewritten or not, are then sent through the superclass.
                super.invokeImpl(request, callback);
            }
        };
    }

    @Override
    public byte[] transformBytes(byte[] input, boolean gzip) {
        // Despite the parameter name, true Base64-encodes the input and false Base64-decodes it,
        // both with Android's DEFAULT flags, which insert line breaks when encoding.
        return (gzip) ? Base64.encode(input, Base64.DEFAULT) : Base64.decode(input, Base64.DEFAULT);
    }

    @Override
    public void purchaseItem(final BuyableRealCashPurchaseable item, BiValueCallback<String, String> callback) {
        // The callback is stored before the purchase starts so the observer's result handlers,
        // which read this field, can reach it.
        this.purchaseCallback = callback;
        this.launcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread like the store installation; purchaseManager must already
                // be assigned by onInitialize's runnable.
                purchaseManager.purchase(item.getProductIdGooglePlay());
            }
        });
    }

    @Override
    public String getStoreName() {
        // Identifies the Google Play store to the rest of the engine.
        return "GOOGLEPLAY";
    }

    @Override
    public boolean supportsPurchases() {
        return true;
    }
}
