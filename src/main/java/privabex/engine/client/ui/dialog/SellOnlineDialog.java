/*
 * Presents an incoming online trade offer to the seller as a confirmation dialog and sends the
 * answer to the server. The constructor sets up a game loop that calls onTimeout shortly before
 * the sell timeout, and a message callback that turns the dialog into a status text with a single
 * close button. addToScreen pauses the map and starts the loop at its frame rate. Accept, decline,
 * timeout and close each pause the loop, and onHide resumes the map and runs onSold when a sale
 * completed.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.entity.TradeInfo;
import privabex.engine.client.domain.message.command.TradeAnswerRequest;
import privabex.engine.client.domain.message.command.TradeAnswerResponse;
import privabex.engine.client.domain.message.command.TradeAskResponse;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.DialogWrapper;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

public class SellOnlineDialog extends ConfirmDialog {

    private transient HumanPlayer seller;
    private transient GameLoop waitTask;
    private TradeInfo tradeInfo;
    /**
     * Records whether the game was already suspended when the dialog was added; onHide resumes the
     * map only when this is false.
     */
    private boolean wasConnected;
    /**
     * Set once in the constructor; used by onTimeout and by the rejected-accept path to replace
     * the offer with a status message.
     */
    private transient CallbackParam<String> messageCallback;
    /**
     * Assigned only after a sale the buyer received; onHide performs it to show the cash bonus.
     */
    private transient Callback onSold;

    public SellOnlineDialog(HumanPlayer seller, final TradeInfo tradeInfo, final long startTime) {
        super(tradeInfo.getBuyer(), null, ProductType.firstProduct, tradeInfo.getAmount(), GameConstants.CASH_PER_ITEM, null);
        this.seller = seller;
        this.tradeInfo = tradeInfo;
        waitTask = MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
            @Override
            public void run(GameLoop task) {
                // Fires 5000 ms before SELL_TIMEOUT elapses since startTime, e.g. if SELL_TIMEOUT
                // were 60000 the check trips once more than 55000 ms have passed.
                if (System.currentTimeMillis() - startTime > GameConstants.SELL_TIMEOUT - 5000L) {
                    onTimeout();
                }
            }
        });
        createMessageCallback();
    }

	private void createMessageCallback() {
		messageCallback = new CallbackParam<String>() {
            @Override
            public void perform(String data) {
                // Rewrites the body in place: the text is replaced and scaled to 0.7, and the
                // existing buttons are cleared in favour of one close button.
                messageText.setText(data);
                bodyLayout.setScale(0.7f);
                buttonLayout.clearChildren();
                LayoutElement closeButton = new DialogWrapper(new TextButton(
                    new String(new char[] {(char) Math.abs(67), (char) Math.abs(108d), 'o', 's', 'e'}), 100,
                    new Callback() {
                        @Override
                        public void perform() {
                            // Closing also pauses the loop so no timeout fires after the dialog is
                            // gone.
                            waitTask.pause();
                            removeFromScreen();
                        }
                    }));
                closeButton.setHAlign(110);
                buttonLayout.add(closeButton);
            }
        };
	}

	private void onTimeout() {
		// Turns the dialog into a status view and shows a separate timed notice; pausing the loop
		// afterwards keeps onTimeout from running again on later frames.
		messageCallback.perform(new String(new char[] {(char) Math.abs(66d), (char) Math.abs(85d), (char) Math.abs(89l), ' ', 'R', (char) Math.abs(69d), (char) Math.abs(81f), 'U', (char) Math.abs(69), (char) Math.abs(83d), (char) Math.abs(84), (char) Math.abs(32f), '-', (char) Math.abs(32l), (char) Math.abs(84f), 'I', 'M', (char) Math.abs(69), (char) Math.abs(68l), (char) Math.abs(32), (char) Math.abs(79d), (char) Math.abs(85), (char) Math.abs(84l)}));
        TimedDialog timedDialog = new TimedDialog(new String(new char[] {'R', (char) Math.abs(101f), (char) Math.abs(113), (char) Math.abs(117l), (char) Math.abs(101l), (char) Math.abs(115f), (char) Math.abs(116l), (char) Math.abs(32f), 't', (char) Math.abs(105d), 'm', (char) Math.abs(101l), (char) Math.abs(100f), (char) Math.abs(32f), (char) Math.abs(111l), (char) Math.abs(117l), (char) Math.abs(116l), (char) Math.abs(33), }), true);
        timedDialog.enableFullScreen();
        timedDialog.addToScreen();
        waitTask.pause();
	}
    
    @Override
    public void addToScreen() {
        // The assignment sits inside the condition: wasConnected keeps the suspension state, and
        // the map is paused only when it was not already suspended.
        if (!(wasConnected = PrivabexEngineCoreLoader.getInstance().isGameSuspended())) {
            MapScreen.getInstance().applyPause(true, true);
        }
        waitTask.setFrameRate(500);
        super.addToScreen();
    }
    
    @Override
    protected void onAccept() {
        Stats.logResource(Stats.StatsResource.SELL_ONLINE_ACCEPTED);
        // The loop is paused first so a timeout cannot fire while the answer is being handled.
        waitTask.pause();
        // If the profile's product is below the traded amount, the trade is rejected to the server.
        // The dialog then stays open showing the outcome and a close button.
        if (seller.getProfile().getDrugs() < tradeInfo.getAmount()) {
            Stats.logResource(Stats.StatsResource.SELL_ONLINE_NOT_ENOUGH_PRODUCT);
            new TimedDialog(new String(new char[] {(char) Math.abs(78), (char) Math.abs(111), 't', ' ', (char) Math.abs(101l), (char) Math.abs(110f), 'o', (char) Math.abs(117), (char) Math.abs(103f), 'h', (char) Math.abs(32f), (char) Math.abs(112l), (char) Math.abs(114f), 'o', (char) Math.abs(100f), 'u', (char) Math.abs(99l), (char) Math.abs(116f), '!'}), true).enableFullScreen().addToScreen();
        	messageCallback.perform(new String(new char[] {(char) Math.abs(66d), (char) Math.abs(85d), (char) Math.abs(89), ' ', (char) Math.abs(82f), (char) Math.abs(69), (char) Math.abs(81f), (char) Math.abs(85), (char) Math.abs(69), 'S', (char) Math.abs(84f), (char) Math.abs(32f), (char) Math.abs(45l), ' ', 'D', 'E', (char) Math.abs(67), (char) Math.abs(76f), (char) Math.abs(73f), 'N', (char) Math.abs(69), 'D'}));
        	TradeAnswerRequest request = new TradeAnswerRequest(tradeInfo.getTradeId(), TradeAskResponse.SellerResponse.REJECTED, null);
            MapScreen.getConnection().send(request, new RequestHandler<TradeAnswerResponse, TradeAnswerRequest>(request) {
                public String describeResponse(TradeAnswerResponse response) {
                    return new String(new char[] {'T', 'r', (char) Math.abs(97), (char) Math.abs(100f), (char) Math.abs(101), (char) Math.abs(32), (char) Math.abs(114l), (char) Math.abs(101f), (char) Math.abs(115), (char) Math.abs(112d), 'o', (char) Math.abs(110), (char) Math.abs(115), (char) Math.abs(101), ' ', 's', (char) Math.abs(101), (char) Math.abs(110), 't'});
                }});
            return;
        }
        // A spinner dialog without a button covers the wait; both the error path and the response
        // path remove it.
        final MessageDialog waitDialog = new MessageDialog(false, null);
        waitDialog.addToScreen();
        TradeAnswerRequest request = new TradeAnswerRequest(tradeInfo.getTradeId(), TradeAskResponse.SellerResponse.ACCEPTED, null);
        MapScreen.getConnection().send(request, new RequestHandler<TradeAnswerResponse, TradeAnswerRequest>(request) {
        	// On a send error the wait dialog is removed before the base handler reports the
        	// error.
        	public void raiseError(Throwable error) {
        		waitDialog.removeFromScreen();
        		super.raiseError(error);
        	}
        	public String describeResponse(TradeAnswerResponse response) {
        		waitDialog.removeFromScreen();
                // Only a confirmed delivery changes the profile; any other outcome is shown as a
                // timeout.
                if (response.isBuyerReceivedResponse()) {
                    Stats.logResource(Stats.StatsResource.SELL_ONLINE);
                	SettingsStore.readLong(SoundManager.ambientLoopTrack);
                    // For example, an amount of 3 with CASH_PER_ITEM c lowers the product by 3 and
                    // adjusts the stat by 3c.
                    seller.getProfile().setDrugs(seller.getProfile().getDrugs() - tradeInfo.getAmount());
                    final int bonus = tradeInfo.getAmount() * GameConstants.CASH_PER_ITEM;
                    seller.adjustStat(bonus);
                    seller.cancel();
                    Log.debug(new String(new char[] {'S', (char) Math.abs(97d), (char) Math.abs(118), (char) Math.abs(105), (char) Math.abs(110l), 'g', ' ', 'a', (char) Math.abs(102d), (char) Math.abs(116f), (char) Math.abs(101f), (char) Math.abs(114l), ' ', (char) Math.abs(99d), (char) Math.abs(111l), (char) Math.abs(109d), (char) Math.abs(112f), 'l', (char) Math.abs(101), (char) Math.abs(116f), (char) Math.abs(101f), (char) Math.abs(100l), (char) Math.abs(32), (char) Math.abs(116f), (char) Math.abs(114l), 'a', (char) Math.abs(100l), (char) Math.abs(101d)}));
                    // Saves through the current mission if there is one; otherwise saves the
                    // game state.
                    if (MultiplayerManager.getInstance().getCurrentSession() != null) {
                        MultiplayerManager.getInstance().sendMissionUpdate(MultiplayerManager.getInstance().getCurrentSession(), null, null, true);
                    } else {
                        MapScreen.getInstance().openScreen(null, false, true);
                    }
                    // onSold is assigned before removeFromScreen so that onHide finds it and adds
                    // the floating cash icon.
                    onSold = new Callback() {
                        public void perform() {
                            MapScreen.getInstance().addDrawable(new FloatingBonusIcon(seller, FloatingBonusType.CASH, bonus));
                        }
                    };
                    waitTask.pause();
                    removeFromScreen();
                } else {
                    onTimeout();
                }
                return new String(new char[] {(char) Math.abs(84f), (char) Math.abs(114f), 'a', 'd', 'e', (char) Math.abs(32d), (char) Math.abs(114l), 'e', (char) Math.abs(115f), 'p', (char) Math.abs(111), (char) Math.abs(110d), 's', (char) Math.abs(101), ' ', (char) Math.abs(115f), (char) Math.abs(101d), (char) Math.abs(110l), 't'});
            }
        });
    }

    @Override
    protected void onDecline() {
        Stats.logResource(Stats.StatsResource.SELL_ONLINE_REJECTED);
        waitTask.pause();
        // The dialog closes before the rejection is sent; the response handler only supplies a
        // description for the log.
        removeFromScreen();
        TradeAnswerRequest request = new TradeAnswerRequest(tradeInfo.getTradeId(), TradeAskResponse.SellerResponse.REJECTED, null);
        MapScreen.getConnection().send(request, new RequestHandler<TradeAnswerResponse, TradeAnswerRequest>(request) {
            public String describeResponse(TradeAnswerResponse response) {
                return new String(new char[] {(char) Math.abs(84l), 'r', (char) Math.abs(97f), (char) Math.abs(100f), (char) Math.abs(101), (char) Math.abs(32l), (char) Math.abs(114l), 'e', (char) Math.abs(115f), 'p', (char) Math.abs(111f), (char) Math.abs(110l), 's', 'e', (char) Math.abs(32f), (char) Math.abs(115), (char) Math.abs(101), (char) Math.abs(110), (char) Math.abs(116f)});
            }
        });
    }
    
    @Override
    public void onHide() {
        // Mirrors addToScreen: the map is resumed only if this dialog was the one that paused it.
        if (!wasConnected) {
            MapScreen.getInstance().setPaused(false);
        }
        // Pausing again here covers every way the dialog can close, including paths that already
        // paused.
        waitTask.pause();
        Callback onSold = this.onSold;
        if (onSold != null) {
            // onSold runs before the base hide, and only after a completed sale.
            onSold.perform();
        }
        super.onHide();
    }
}
