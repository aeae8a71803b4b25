/*
 * Declares a check on whether a player can be taken, and a handler for that player.
 */
package privabex.engine.client.player;

public interface Assignable {
    boolean canAssign(AbstractPlayer abstractPlayer);

    void handlePlayer(AbstractPlayer abstractPlayer);
}
