/*
 * Shows an incoming request from another player to buy product, with a countdown and accept or
 * decline buttons inherited from the deal popup. A repeating timer started in show checks every
 * 500 ms whether the request is close to expiring, and if so it replaces the buttons with a
 * timed-out status and a Close button. Accepting sends the answer to the server and, on success,
 * moves product into cash, saves, and defers a floating cash animation until the popup hides.
 * Declining or a failed product check sends a rejection, and onHide undoes the pause that show
 * applied in single player.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ajax.AJAXCallback;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.Buyable;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.entity.TradeInfo;
import privabex.engine.client.domain.message.command.TradeAnswerRequest;
import privabex.engine.client.domain.message.command.TradeAnswerResponse;
import privabex.engine.client.domain.message.command.TradeAskResponse;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.floats.FloatIncrease;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;

public class TradeAskPopup extends DealPopup {

  /**
   * Seller whose product and cash change when the trade completes.
   */
  private transient HumanPlayer player;

  private transient Timer timeoutTimer;

  private TradeInfo tradeInfo;

  /**
   * Turns the popup into a status-only view; set once in the constructor and shared by onTimeout
   * and the failed product check.
   */
  private transient CallbackParam<String> statusCallback;

  /**
   * Set only after a successful trade and run by onHide, so the cash float appears once the popup
   * is gone.
   */
  private transient VoidCallback pendingAnimation;

  /**
   * Whether multiplayer was active at the time of opening this popup.
   */
  private boolean multiplayerActive;

  public TradeAskPopup(HumanPlayer player, final TradeInfo tradeInfo,
      final long timestamp) {
    super(
        tradeInfo.getBuyer(),
        null,
        Buyable.PRODUCT_BASIC,
        tradeInfo.getQuantity(),
        GameConstants.PRODUCT_PRICE,
        null);

    this.player = player;
    this.tradeInfo = tradeInfo;
    // Created here but only scheduled in show, so it does not run before the popup is visible.
    timeoutTimer =
        PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
          @Override
          public void run(Timer timer) {
            // Fires 5 s before the trade timeout, measured from the request timestamp in
            // milliseconds. For example, with a timeout of 60000 ms it triggers once more than
            // 55000 ms have passed.
            if (System.currentTimeMillis() - timestamp
                > GameConstants.TRADE_TIMEOUT - 5000L) {
              onTimeout();
            }
          }
        });

    createStatusCallback();
  }

  private void createStatusCallback() {
    this.statusCallback = new CallbackParam<String>() {
      @Override
      public void perform(final String t) {
        // Uses the inherited headline, text and buttons panel; the accept and decline buttons are
        // removed and only a Close button remains.
        headline.setText(t);
        text.setOpacity(0.7f);

        // remove buttons
        buttonsPanel.clear();
        Element.ElementContainer box = buttonsPanel;
        Element closeButton = new Element.ButtonElement(new ButtonV2(
            "Close",
            100,
            new VoidCallback() {
              @Override
              public void perform() {
                timeoutTimer.cancel();
                hideDialog();
              }
            }));
        // Close cancels the timer before hiding, although onHide cancels it again.
        closeButton.setAlignmentHorizontal(110);
        box.add(closeButton);
      }
    };
  }

  private void onTimeout() {
    // The status view appears first, then a modal message is shown on top of it.
    this.statusCallback.perform("BUY REQUEST - TIMED OUT");
    Dialog msg = new QuickMessageDialog("Request timed out!", true);
    msg.setModalWithDarkness();
    msg.show();
    // Cancelled here so the repeating check does not call onTimeout again.
    timeoutTimer.cancel();
  }

  @Override
  protected void onAccept() {
    Stats.track(Stats.StatsResource.SELL_ONLINE_ACCEPTED);

    // Stopped first so a timeout cannot replace the buttons while the answer is being handled.
    timeoutTimer.cancel();

    // additional check if player has enough product
    if (this.player.getProduct().getAmount() < tradeInfo.getQuantity()) {
      // The popup stays open in its declined status, and the server is told the trade was
      // rejected.
      Stats.track(Stats.StatsResource.SELL_ONLINE_NOT_ENOUGH_PRODUCT);
      Dialog msg = new QuickMessageDialog("Not enough product!", true);
      msg.show();
      this.statusCallback.perform("BUY REQUEST - DECLINED");

      // inform server
      TradeAnswerRequest ansReq =
          new TradeAnswerRequest(tradeInfo.getTradeId(),
                                 TradeAskResponse.SellerResponse.REJECTED,
                                 null);
      PrivabexEngineCore.getRequestInvoker().invoke(ansReq,
          new AJAXCallback<TradeAnswerResponse, TradeAnswerRequest>(ansReq) {
        @Override
        public String processResult(TradeAnswerResponse response) {
          return "Trade response sent";
        }
      });
    } else {
      // player has enough product, perform trade
      final WaitDialog waiting = new WaitDialog(false, null);
      // A non-cancelable wait dialog covers the popup until the server answers or the request
      // fails.
      waiting.show();

      // inform server
      TradeAnswerRequest ansReq =
          new TradeAnswerRequest(tradeInfo.getTradeId(),
                                 TradeAskResponse.SellerResponse.ACCEPTED,
                                 null);
      PrivabexEngineCore.getRequestInvoker().invoke(ansReq,
          new AJAXCallback<TradeAnswerResponse, TradeAnswerRequest>(ansReq) {
        @Override
        public void processFailure(Throwable t) {
          // Hides the wait dialog before the default failure handling; the popup keeps its
          // buttons.
          waiting.hideDialog();
          super.processFailure(t);
        }

        @Override
        public String processResult(TradeAnswerResponse response) {
          waiting.hideDialog();
          // An unsuccessful answer is shown to the player the same way as a timeout.
          if (response.isSuccessful()) {
            Stats.track(Stats.StatsResource.SELL_ONLINE);
  
            // update player and complete transaction
            // play sound fx
            SoundPlayer.play("sound/fx/money.mp3");
            // Deducts the sold quantity and adds quantity times the fixed product price, for
            // example 5 units at 10 each gives 50 cash.
            player.getProduct()
                .setAmount(
                    player.getProduct().getAmount()
                    - tradeInfo.getQuantity());
            int cash =
                tradeInfo.getQuantity()
                    * privabex.engine.client.config.GameConstants.PRODUCT_PRICE;
            player.addCash(cash);
            player.updateState();
            Logger2.log("Saving after completed trade");
            
            // Attempt to save game
            if (MultiplayerManager.getInstance().getCurrentSession() != null) {
              // The active multiplayer session is saved when one exists; otherwise the local game
              // state is saved.
              MultiplayerManager.getInstance().save(MultiplayerManager.getInstance().getCurrentSession(), null, null, true);
            } else {
              PrivabexEngineCore.getGame().saveGamestate(null, false, true);
            }
            
            // add increase floating bonus to world when dialog closed
            pendingAnimation = new VoidCallback() {
              @Override
              public void perform() {
                PrivabexEngineCore.getGame().addAnimatedDrawable(
                    new FloatIncrease(player,
                                      FloatingBonusType.CASH,
                                      cash));
              }
            };
  
            // close dialog
            timeoutTimer.cancel();
            // Hiding triggers onHide, which runs the pending cash animation.
            hideDialog();
          } else {
            onTimeout();
          }
          return "Trade response sent";
        }
      });
    }
  }

  @Override
  protected void onDecline() {
    Stats.track(Stats.StatsResource.SELL_ONLINE_REJECTED);

    // The popup closes at once, and the rejection is sent afterwards without waiting for the
    // reply.
    timeoutTimer.cancel();
    hideDialog();

    // inform server
    TradeAnswerRequest ansReq =
        new TradeAnswerRequest(tradeInfo.getTradeId(),
                               TradeAskResponse.SellerResponse.REJECTED,
                               null);
    PrivabexEngineCore.getRequestInvoker().invoke(ansReq,
        new AJAXCallback<TradeAnswerResponse, TradeAnswerRequest>(ansReq) {
      @Override
      public String processResult(TradeAnswerResponse response) {
        return "Trade response sent";
      }
    });
  }

  @Override
  public void onHide() {
    // unpause
    if (!this.multiplayerActive) {
      // Uses the multiplayer state recorded in show, so pausing and unpausing stay paired even if
      // that state changes in between.
      PrivabexEngineCore.getGame().setPaused(false);
    }

    // cancel timeout timer
    timeoutTimer.cancel();

    // run pending animation
    if (this.pendingAnimation != null) {
      // Non-null only after a successful accept.
      this.pendingAnimation.perform();
    }

    super.onHide();
  }

  @Override
  public void show() {
    // check if multiplayer was active when popup was opened
    this.multiplayerActive = privabex.engine.client.MapScreen.getInstance() != null && privabex.engine.client.MapScreen.getInstance().isMultiplayer();

    // pause if multiplayer was not active before (singleplayer)
    if (!multiplayerActive) {
      // Single-player games pause while the request is shown; multiplayer games keep running.
      PrivabexEngineCore.getGame().setPausedState(true, true);
    }

    // Starts the 500 ms expiry check before the popup becomes visible.
    timeoutTimer.scheduleRepeating(500);
    super.show();
  }
}
