package privabex.engine.client.sprite;

/**
 * A drawable that animates itself one step each time run is called.
 */
public interface Animatable {

    void run();

}
