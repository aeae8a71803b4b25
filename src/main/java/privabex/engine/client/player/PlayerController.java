package privabex.engine.client.player;

/**
 * Steers a player from user input: whether the player is being moved, and the direction of the
 * movement on each axis. The camera leads the view in that direction.
 */
public interface PlayerController {
    boolean isMoving();

    float getDirectionX();

    float getDirectionY();
}
