package privabex.engine.client.platform;

/**
 * An asset known by its path and its type (the type is null for images, the sound type for
 * sounds).
 */
public interface AssetDescriptor {

	String getPath();

	String getType();
}
