package privabex.engine.client.platform;

/**
 * An asset the platform loads: load() starts loading it and isLoaded() tells when it is ready.
 */
public interface PlatformAsset extends AssetDescriptor {

	boolean isLoaded();

	void load();
}
