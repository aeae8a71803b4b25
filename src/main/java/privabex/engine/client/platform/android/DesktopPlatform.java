package privabex.engine.client.platform.android;

import java.util.Base64;

import privabex.engine.client.config.BuildInfo;
import privabex.engine.client.domain.RealCashProduct;
import privabex.engine.client.util.BiCallback;

/**
 * The platform of a desktop run (lwjgl3 backend). It has no in-app purchase store; the network
 * check, canvas, input and HTTP client are LibgdxPlatform's own.
 */
public class DesktopPlatform extends LibgdxPlatform {

    public DesktopPlatform(boolean workerMode) {
        super(workerMode);
    }

    /**
     * Same answer as the Android platform, so worker messages take the same inline path.
     */
    @Override
    public boolean isDebugBuild() {
        return true;
    }

    /**
     * No store on the desktop: the purchase ends as a cancelled one (no transaction), so nothing
     * is bought.
     */
    @Override
    public void sendMessage(RealCashProduct product, BiCallback<String, String> callback) {
        callback.perform(null, null);
    }

    @Override
    public String getPlatformVersion() {
        return BuildInfo.version;
    }

    /**
     * The store name; the desktop has none.
     */
    @Override
    public String getDeviceId() {
        return null;
    }

    @Override
    public void initPlatform() {
        // no in-app purchase store to set up on the desktop
    }

    @Override
    public String getBuildId() {
        Runtime runtime = Runtime.getRuntime();
        final float usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        final float maxMemory = runtime.maxMemory() / 1048576L;
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                + System.getProperty("os.arch") + ", Java " + System.getProperty("java.version")
                + " \nheap allocated/max (MB) = " + usedMemory + "/" + maxMemory;
    }

    @Override
    public String getLanguage() {
        return "" + "_" + System.getProperty("os.name") + '_' + System.getProperty("os.version")
                + '_' + System.getProperty("os.arch") + '_' + System.getProperty("java.vendor")
                + '_' + System.getProperty("java.version");
    }

    @Override
    public byte[] processBytes(byte[] bytes, boolean encode) {
        return encode ? Base64.getEncoder().encode(bytes) : Base64.getMimeDecoder().decode(bytes);
    }
}
