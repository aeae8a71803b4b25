/*
 * Represents a cash pickup drawn with the money sprite. Picking it up passes the amount to the
 * player's adjustStat and dropCash and, for pickable loot during a multiplayer session, reports
 * the amount as jacked cash.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.MapScreen;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.resource.SpriteFactory;

public class JackingLoot extends Loot {

    private int amount;

    public JackingLoot(int x, int y, int depth, boolean pickable, int amount) {
        super(new SpriteInstance(SpriteFactory.createMoney()), x, y, depth, pickable);
        this.amount = amount;
    }

    @Override
    public void onPickUp(HumanPlayer player) {
        player.adjustStat(getAmount());
        player.dropCash(getAmount());

        // Only pickable loot with a current session sends the mission update, with cash set to the
        // amount and product set to 0, and adds the amount to the session's jacked-cash total.
        if (this.isPickable() && MultiplayerManager.getInstance().getCurrentSession() != null) {
            MapScreen.getInstance().sendMessage(new CometMessagePlayer.MissionUpdateJackingSucceeded(getAmount(), 0));
            // The total is read, increased and written back, so repeated pickups accumulate.
            MultiplayerManager.getInstance().getCurrentSession().getMissionProgress().setJackedCash(MultiplayerManager.getInstance().getCurrentSession().getMissionProgress().getJackedCash() + getAmount());
        }

    }

    public int getAmount() {
        return amount;
    }
}
