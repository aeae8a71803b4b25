/*
 * Represents a product pickup whose image is fetched by path from the image manager. Picking it up
 * adds the amount to the character's drugs count and places a floating product bonus icon over the
 * player. For pickable loot during a multiplayer session, it also reports the amount as jacked
 * product, mirroring JackingLoot with product in place of cash.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.MapScreen;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.player.HumanPlayer;

public class ProductLoot extends Loot {

    private int amount;

    public ProductLoot(int x, int y, int depth, boolean pickable, int amount) {
        // Wraps the ready bitmap in a Sprite and a SpriteInstance, and hands the position, depth
        // and pickable flag on to Loot.
        super(new SpriteInstance(new Sprite(MapScreen.getImageManager().getReady(new String(new char[] { (char) Math.abs(47), 'g', (char) Math.abs(102), (char) Math.abs(120), '/', 'd', (char) Math.abs(105), 'a', (char) (int) Math.abs(108.0), 'o', (char) Math.abs(103), (char) (int) Math.abs(47.0F), (char) Math.abs(105), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(115.0F), '/', (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0F), (char) Math.abs(101), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(95L), 's', 'm', (char) (int) Math.abs(97L), (char) Math.abs(108), (char) Math.abs(108), (char) (int) Math.abs(95L), (char) Math.abs(100), (char) Math.abs(114), 'u', (char) Math.abs(103), (char) (int) Math.abs(115L), (char) Math.abs(46), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L) })), 50)), x, y, depth, pickable);
        this.amount = amount;
    }

    @Override
    public void onPickUp(HumanPlayer player) {
        // The drugs count is read, increased and written back, so each pickup accumulates onto the
        // current count.
        player.getCharacter().setDrugs(player.getCharacter().getDrugs() + amount);
        // The icon is added as a separate drawable, so it is shown whether or not a session
        // exists.
        MapScreen.getInstance().addDrawable(new FloatingBonusIcon(player, FloatingBonusType.PRODUCT, amount));

        // Only pickable loot with a current session sends the update, with cash 0 and product set
        // to the amount.
        if (this.isPickable() && MultiplayerManager.getInstance().getCurrentSession() != null) {
            MapScreen.getInstance().sendMessage(new CometMessagePlayer.MissionUpdateJackingSucceeded(0, getAmount()));
            // The session's jacked-product total is read, increased by the amount and written
            // back.
            MultiplayerManager.getInstance().getCurrentSession().getMissionProgress().setJackedProduct(MultiplayerManager.getInstance().getCurrentSession().getMissionProgress().getJackedProduct() + getAmount());
        }
    }

    public int getAmount() {
        return amount;
    }
}
