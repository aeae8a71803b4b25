/*
 * Gives the tip popup the scheduled dealer's anchor coordinates, read fresh on each call so the
 * position follows the dealer as he moves.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.sprite.NavigationPointer;

class AiDealerPositionProvider implements NavigationPointer.PositionProvider {
    final AiDealerTipAction tipAction;
    
    AiDealerPositionProvider(AiDealerTipAction tipAction) {
        this.tipAction = tipAction;
    }

    @Override
    public double getX() {
        return tipAction.scheduled.dealer.getAnchorX();
    }

    @Override
    public double getY() {
        return tipAction.scheduled.dealer.getAnchorY();
    }
}
