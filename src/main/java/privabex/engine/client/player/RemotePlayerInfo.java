/*
 * Lists the accessors that multiplayer player views share: the hidden and finished flags, property
 * level, kills, hostility, target, wish to drive, display name and payout.
 */
package privabex.engine.client.player;

import privabex.engine.client.domain.entity.PropertyType;

public interface RemotePlayerInfo {
	public void setHidden(boolean hidden);
	public void setFinished(boolean finished);
	public PropertyType.PropertyLevel getPropertyLevel();
	public boolean isFinished2();
	public int getKills();
	public boolean isHostile();
	public AbstractPlayer getTarget2();
	public boolean isHidden();
	public void setTarget2(AbstractPlayer target);
	public void setWantsDrive(boolean wantsDrive);
	public String getDisplayName();
	/** How many units the customer buys in one sale. */
	public int getPayout();
}
