package privabex.engine.client.eventbus;

/**
 * An asset known by its path.
 */
public interface PathedAsset {

  String getPath();
}
