package privabex.engine.client.engineaction;

import privabex.engine.client.sprite.NavigationPointer;

/**
 * Gives the new-dealer tip popup and its navigation pointer the tipped dealer's anchor
 * coordinates, read fresh on each call so both follow the dealer.
 */
class DealerPositionProvider implements NavigationPointer.PositionProvider {
    final DealerTipPopupAction tipAction;
    
    DealerPositionProvider(DealerTipPopupAction tipAction) {
        this.tipAction = tipAction;
    }

    @Override
    public double getX() {
        return tipAction.tipCallback.dealer.getAnchorX();
    }

    @Override
    public double getY() {
        return tipAction.tipCallback.dealer.getAnchorY();
    }
}
