/*
 * Builds the shop tab of the pause dialog as a column of item panels: the drugs product, weapons
 * with their ammo, cars and one in-app extra. Each item is either locked by respect or given a buy
 * button. Construction starts an asynchronous chain in createItems. The drugs panel comes first,
 * then every weapon, every ammo type, every car and the extra. Each stage starts only when a
 * counter shows that all panels of the previous stage have reported back, and all of them land in
 * one map keyed by Buyable. When the last panel arrives, layoutItems arranges the map's elements
 * two per row under headers and hands the finished panel to the caller's callback.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.ajax.AJAXCallback;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.Buyable;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.OnlineDealerRankings;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.AmmoType;
import privabex.engine.client.domain.entity.House;
import privabex.engine.client.domain.entity.HouseType;
import privabex.engine.client.domain.entity.IAPExclusiveType;
import privabex.engine.client.domain.entity.ShopItems;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.entity.WeaponCount;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.command.TradeAskRequest;
import privabex.engine.client.domain.message.command.TradeAskResponse;
import privabex.engine.client.domain.message.command.TradeFinalizeFromBuyerRequest;
import privabex.engine.client.domain.message.command.TradeFinalizeFromBuyerResponse;
import privabex.engine.client.integration.facebook.old.FacebookPublishDialog2;
import privabex.engine.client.integration.facebook.old.Story;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.WaitDialog;
import privabex.engine.client.ui.dialog.generic.GenericDialog;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.ui.floats.FloatIncrease;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Counter;
import privabex.engine.client.util.Holder;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;

/**
 * mainLayout exists from construction on, but it is filled only when layoutItems runs at the end
 * of the build chain, right before onCreated receives this panel. The two action fields can be
 * read back through their getters once the chain has reached the matching item.
 */
class ShopPanel {

    /**
     * Set only when dealers are online at the time the drugs panel is built, and reset to null at
     * the start of each createDrugsItem call. transient keeps it out of default Java
     * serialization.
     */
    private transient VoidCallback onlineDealersAction;
    /**
     * Holds the click action of the extra's buy button, stored when the player's respect unlocks
     * that item. When the extra is shown locked it keeps its earlier value, which starts out null.
     */
    transient VoidCallback iapBuyAction;
    /**
     * Source of the game instance used for dealers, shop items, cash updates and panel reloads. It
     * must be assigned before createItems runs, because that method uses it at once.
     */
    PauseDialog pauseDialog;
    private VerticalContainer mainLayout;
    /**
     * Wraps the drugs panel alone and is cleared each time that panel is rebuilt, so only the
     * newest drugs layout is kept.
     */
    private VerticalContainer itemContainer;

    public ShopPanel(final HumanPlayer player, PauseDialog dialog, final CallbackParam<ShopPanel> onCreated) {
        pauseDialog = dialog;
        // Width is fixed at 458. The headers, spacers and item rows are added to this column later
        // by layoutItems.
        mainLayout = new VerticalContainer(new Size(458, 1));
        mainLayout.setMargin(20);
        mainLayout.setSpacing(10);
        itemContainer = new VerticalContainer();
        itemContainer.setSpacing(10);
        // Starts the asynchronous build, so the constructor returns before any panel exists.
        // onCreated receives this instance once layoutItems has finished.
        createItems(player, onCreated);
    }

    /**
     * Returns a button whose action first checks whether the purchase is allowed and then opens a
     * BuyDialog. The caller's boughtCallback applies the item-specific effect, and the wrapper
     * here then reloads the profile and inventory panels and the cash and respect displays.
     * drugPanelDisabled is true only when no dealer was online while the drugs panel was built.
     */
    final ItemPanelButton createBuyButton(final Buyable buyable, final BuyDialog.BuyCallback boughtCallback, final HumanPlayer player, final PauseDialog dialog, final boolean drugPanelDisabled) {
        final VoidCallback buyAction = new VoidCallback() {
            @Override
            public void perform() {
                // A Holder is needed because the anonymous vehicle callback below cannot assign to
                // a captured local variable.
                Holder<Boolean> alreadyOwned = new Holder<>(false);
                if (buyable instanceof VehicleType) {
                    // Scans every vehicle without stopping early; one match is enough to block the
                    // purchase.
                    player.forEachVehicle(new CallbackParam<Vehicle>() {
                        @Override
                        public void perform(Vehicle vehicle) {
                            if (vehicle.getType().equals(buyable)) {
                                alreadyOwned.value = true;
                            }
                        }
                    });

                } else if (buyable instanceof HouseType) {
                    for (final House house : player.getProfile().getHouses()) {
                        if (house.getType().equals(buyable)) {
                            alreadyOwned.value = true;
                            break;
                        }
                    }

                } else if (buyable instanceof IAPExclusiveType) {
                    // Extras and weapons ask the game instance for ownership instead of scanning
                    // the profile.
                    alreadyOwned.value = dialog.getGameInstance().isUserHasIAP((IAPExclusiveType) buyable);

                } else if (buyable instanceof WeaponType) {
                    alreadyOwned.value = dialog.getGameInstance().getPlayer().hasWeapon((WeaponType) buyable);

                }

                // Null means the purchase may go ahead. The checks below set at most one message
                // and ownership takes priority, so an owned car model reports ownership rather
                // than its category.
                String blockMessage = null;
                if (alreadyOwned.value) {
                    blockMessage = "You already own this item.";

                } else if (buyable instanceof VehicleType && player.hasCarInCategory((VehicleType) buyable)) {
                    // Another car of the same category blocks the purchase even when it is a
                    // different model, since the same model was already caught above.
                    blockMessage = "You already own a car in this category.";

                } else if (buyable instanceof AmmoType) {
                    // Only the current count is checked: with 99 held the purchase is refused, and
                    // with 98 the BuyDialog opens.
                    if (player.getAmmoCount((AmmoType) buyable) >= 99) {
                        blockMessage = "Cannot hold more than 99 of this item.";
                    }

                } else if (Buyable.PRODUCT_BASIC.equals(buyable)) {
                    // When dealers are online, createDrugsItem replaces this button's click
                    // action. This branch is therefore reached only for a drugs button built with
                    // no dealers, where it always shows the message.
                    if (drugPanelDisabled) {
                        blockMessage = "No dealers online, try again later.";
                    }
                }

                if (blockMessage != null) {
                    // Auto-closing message. Nothing is bought and no callback runs.
                    Dialog dialog1 = new QuickMessageDialog(blockMessage, true);
                    dialog1.setAutoClose(true);
                    dialog1.show();

                } else {
                    // The onBought override requests assets for the new game state before running
                    // the item-specific boughtCallback, then reloads both pause panels from the
                    // updated profile.
                    new BuyDialog(buyable, new BuyDialog.BuyCallback() {
                        @Override
                        public void onBought(int i) {
                            dialog.getGameInstance().loadAssetsForNewGameState();
                            boughtCallback.onBought(i);
                            dialog.loadProfilePanel(player.getProfile(), null);
                            dialog.loadInventoryPanel(player, null);
                            dialog.getGameInstance().updateCash();
                            dialog.getGameInstance().updateRespect();
                            // Only item kinds whose ownership dims or blocks a shop entry trigger
                            // a shop refresh; ammo and drugs purchases leave the shop panels as
                            // they are.
                            if (buyable instanceof VehicleType || buyable instanceof HouseType || buyable instanceof WeaponType || buyable instanceof IAPExclusiveType) {
                                dialog.getGameInstance().refreshShopItemsPanel();
                            }
                        }
                    }, null, -1, 1, -1, null).show();
                }
            }
        };

        final Element.ImageElement buyImage = new Element.ImageElement(PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/shop/buybutton_small.png"));
        final ItemPanelButton buyButton = new ItemPanelButton(buyAction, buyImage);
        // The image reads buyButton.onClick at click time rather than capturing buyAction. A later
        // replacement of onClick, as createDrugsItem does, therefore also applies to clicks on the
        // image.
        buyImage.setClickHandler(new VoidCallback() {
            @Override
            public void perform() {
                buyButton.onClick.perform();
            }
        });
        return buyButton;
    }

    /**
     * Rebuilds the whole column from itemMap, which is filled by createItems with an element for
     * the drugs product, every weapon, every ammo type, every car and the extra. Elements are
     * placed two per row, and the method ends by calling onCreated with this panel.
     */
    final void layoutItems(HumanPlayer player, ShopItems shopItems, Map<Buyable, Element> itemMap, CallbackParam<ShopPanel> onCreated) {
        // Clearing first lets the method run again without duplicating rows.
        mainLayout.clear();
        mainLayout.add(PauseDialog.createHeader("Equipment"));
        mainLayout.add(new Element.SpacerElement(1, 5));
        HorizontalContainer weaponLine = new HorizontalContainer();
        weaponLine.setOverflowY(10);
        mainLayout.add(weaponLine);
        weaponLine.add(itemMap.get(Buyable.PRODUCT_BASIC));
        // Items are laid out two per line; the drugs item takes the first place of the first line
        boolean weaponFirstOnLine = true;

        // Each weapon is followed directly by its ammo. With drugs, a weapon A that has ammo and a
        // weapon B without ammo, the rows are [drugs, A] and [A's ammo, B].
        for (WeaponType weapon : shopItems.getWeapons()) {
            // A true flag means the current row holds one element and the next one joins it. False
            // means the row is full, so a new row is started.
            if (weaponFirstOnLine) {
                weaponFirstOnLine = false;
            } else {
                mainLayout.add(new Element.SpacerElement(1, 5));
                weaponLine = new HorizontalContainer();
                weaponLine.setOverflowY(10);
                mainLayout.add(weaponLine);
                weaponFirstOnLine = true;
            }
            weaponLine.add(itemMap.get(weapon));

            // Weapons without an ammo type take no extra cell.
            if (weapon.getAmmoType() != null) {
                if (weaponFirstOnLine) {
                    weaponFirstOnLine = false;
                } else {
                    mainLayout.add(new Element.SpacerElement(1, 5));
                    weaponLine = new HorizontalContainer();
                    weaponLine.setOverflowY(10);
                    mainLayout.add(weaponLine);
                    weaponFirstOnLine = true;
                }
                weaponLine.add(itemMap.get(weapon.getAmmoType()));
            }
        }

        mainLayout.add(new Element.SpacerElement(1, 25));
        mainLayout.add(PauseDialog.createHeader("Cars"));
        HorizontalContainer carLine = null;
        // Starting at false makes the first car open a new row, since the cars section has no row
        // yet. This is also why carLine is never used while it is still null.
        boolean carFirstOnLine = false;

        for (VehicleType car : shopItems.getVehicles()) {
            if (carFirstOnLine) {
                carFirstOnLine = false;
            } else {
                mainLayout.add(new Element.SpacerElement(1, 5));
                carLine = new HorizontalContainer();
                carLine.setOverflowY(10);
                mainLayout.add(carLine);
                carFirstOnLine = true;
            }
            // Cars alternate between opening a row and filling its second cell, so five cars give
            // rows of 2, 2 and 1.
            carLine.add(itemMap.get(car));
        }

        mainLayout.add(new Element.SpacerElement(1, 25));

        // The extra's panel is always built by createItems, but it is placed in the column only on
        // platforms that support in-app purchases.
        if (PrivabexEngineCore.getPlatform().isIAPSupported()) {
            mainLayout.add(PauseDialog.createHeader("Extras"));
            IAPExclusiveType iapBuyable = IAPExclusiveType.NINELIVES;
            mainLayout.add(new Element.SpacerElement(1, 5));
            HorizontalContainer extrasContainer = new HorizontalContainer();
            extrasContainer.setOverflowY(10);
            mainLayout.add(extrasContainer);
            extrasContainer.add(itemMap.get(iapBuyable));
            mainLayout.add(new Element.SpacerElement(1, 25));
        }

        // Ends the asynchronous build chain started by the constructor.
        onCreated.perform(this);
    }

    /**
     * Null until createItems has reached the extra while the player's respect unlocks it.
     */
    VoidCallback getIapBuyAction() {
        return iapBuyAction;
    }

    /**
     * Null when no dealer was online during the latest createDrugsItem call.
     */
    VoidCallback getOnlineDealersAction() {
        return onlineDealersAction;
    }

    /**
     * Empty until layoutItems runs at the end of the build chain.
     */
    public VerticalContainer getLayout() {
        return mainLayout;
    }

    /**
     * Builds the drugs panel from the dealer count at this moment. With no dealers the panel is
     * dimmed and the button only shows a refusal. Otherwise its click runs the online-dealer
     * trade. onReady receives a layout whose element is itemContainer wrapping the panel.
     */
    public void createDrugsItem(final HumanPlayer player, final CallbackParam<ItemPanel.ItemPanelLayout> onReady) {
        int onlineDealers = pauseDialog.getGameInstance().getOnlineDealers().size();
        Logger2.log("Creating drugs shop item (online dealers = " + onlineDealers + ")");
        // Reset so that a rebuild with no dealers online does not keep the previous trade action.
        onlineDealersAction = null;
        // Applied after a completed trade: it adds the traded amount to the profile's drugs,
        // refreshes the drugs display and records the drug panel hint as shown.
        BuyDialog.BuyCallback callback = new BuyDialog.BuyCallback() {
            @Override
            public void onBought(int i) {
                player.getProfile().setDrugs(player.getProfile().getDrugs() + i);
                pauseDialog.getGameInstance().updateDrugs();
                pauseDialog.getGameInstance().getHints().markShown(CookiesUtil.EngineCookie.COOKIE_HINT_DRUGPANEL);
            }
        };
        Buyable buyable = Buyable.PRODUCT_BASIC;
        // createBuyButton receives this callback, but with dealers online its action is replaced
        // below. The trade flow then calls the callback directly.
        final ItemPanelButton button = createBuyButton(buyable, callback, player, pauseDialog, onlineDealers == 0);
        if (onlineDealers > 0) {
            // The same action is stored in the field and on the button, so the pause dialog can
            // start the trade flow through getOnlineDealersAction.
            button.onClick = onlineDealersAction = new VoidCallback() {
                @Override
                public void perform() {
                    Stats.track(Stats.StatsResource.BUY_ONLINE_CHOSEN);
                    // Rankings arrive asynchronously and may be null; in that case the dealer list
                    // is shown in its existing order.
                    pauseDialog.getGameInstance().getOnlineDealerRankings(new CallbackParam<OnlineDealerRankings>() {
                        @Override
                        public void perform(final OnlineDealerRankings rankings) {
                            // Reads the dealer list again at click time, rather than relying on
                            // the count taken when the panel was built.
                            List<TargetInfo> onlineDealers = pauseDialog.getGameInstance().getOnlineDealers();

                            // Sorting is skipped unless there are at least two rankings.
                            // Collections.sort reorders the returned list in place.
                            if (rankings != null && rankings.getRankings().size() > 1) {
                                Collections.sort(onlineDealers, new Comparator<TargetInfo>() {
                                    // A dealer's rank is its index in the rankings. An unranked
                                    // dealer gets the ranking count, one past the last index, so
                                    // every unranked dealer sorts after the ranked ones. With
                                    // three rankings, an unranked dealer gets 3.
                                    private int getRank(TargetInfo target) {
                                        for (int i = 0; i < rankings.getRankings().size(); i++) {
                                            if (rankings.getRankings().get(i).getDealer().getProfileId() == target.getProfileId()) {
                                                return i;
                                            }
                                        }
                                        return rankings.getRankings().size();
                                    }

                                    @Override
                                    public int compare(TargetInfo targetInfo, TargetInfo targetInfo1) {
                                        // Both ranks are small non-negative indices, so the
                                        // subtraction cannot overflow. Collections.sort is stable,
                                        // so unranked dealers keep their relative order.
                                        return getRank(targetInfo) - getRank(targetInfo1);
                                    }
                                });
                            }

                            // Shared between nested callbacks. Index 0 is the dealer selection
                            // dialog, added when the profile list element is ready. Index 1 is the
                            // BuyDialog, added after a dealer is chosen. Clicks can only arrive
                            // once the selection dialog is shown, so index 0 is already set when
                            // they are handled.
                            final List<Dialog> wrapper = new ArrayList<>();
                            OnlinePanel.createProfilesList(pauseDialog.getGameInstance().getPlayer(), onlineDealers, new OnlinePanel.ProfilesListClickHandler() {
                                @Override
                                public void onClick(final TargetInfo profile, int i, int i1) {
                                    // A dealer is out of commission while its timestamp lies in
                                    // the future. The selection stays open so that another dealer
                                    // can be picked.
                                    if (profile.getOutOfCommissionUntil() > System.currentTimeMillis()) {
                                        Element errorText = new TextElement("Dealer is out of commission!");
                                        final String clockIcon = "/gfx/dialog_icons/clock_48.png";
                                        HorizontalContainer container = new HorizontalContainer(PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder(clockIcon), new Element.SpacerElement(15, 1), errorText);
                                        new QuickMessageDialog(container, true).show();

                                    } else {
                                        // Closes the selection dialog, then opens a BuyDialog tied
                                        // to this dealer's profile and the fixed product price.
                                        DialogManager.getInstance().close(wrapper.get(0));
                                        wrapper.add(new BuyDialog(Buyable.PRODUCT_BASIC, null, profile, GameConstants.PRODUCT_PRICE, GameConstants.PRODUCT_MIN_AMOUNT, 100, new CallbackParam<Integer>() {
                                            @Override
                                            public void perform(final Integer amount) {
                                                // The amount has been chosen, so the BuyDialog at
                                                // index 1 is closed and a wait dialog takes its
                                                // place.
                                                DialogManager.getInstance().close(wrapper.get(1));

                                                final WaitDialog td = new WaitDialog("Waiting for dealer ... ", true, null, "OK");

                                                final Element.ButtonElement ok = td.getCancelButton();
                                                // The button stays disabled until a result or an
                                                // error is shown, so the wait dialog cannot be
                                                // dismissed while a request is pending.
                                                ok.setEnabled(false);
                                                td.show();

                                                // Shared error display for both requests. It
                                                // replaces the progress content with an error text
                                                // and enables the button; cash and drugs stay
                                                // unchanged.
                                                final VoidCallback processFailure = new VoidCallback() {
                                                    @Override
                                                    public void perform() {
                                                        Element textElement = new TextElement("Error.");
                                                        td.getProgressContainer().clear();
                                                        textElement.setAlignmentHorizontalCenter();
                                                        td.getProgressContainer().add(textElement);
                                                        ok.setEnabled(true);
                                                    }
                                                };

                                                TradeAskRequest request;

                                                // A profile with a positive id is identified by its
                                                // id, and any other profile by its name.
                                                if (player.getProfile().getId() > 0) {
                                                    request = new TradeAskRequest(player.getProfile().getId(), profile.getProfileId(), Buyable.PRODUCT_BASIC.getName(), amount);

                                                } else {
                                                    request = new TradeAskRequest(player.getProfile().getName(), profile.getProfileId(), Buyable.PRODUCT_BASIC.getName(), amount);
                                                }

                                                // First request: asks the chosen dealer to sell the
                                                // amount. The answer decides whether a second,
                                                // finalizing request is sent.
                                                PrivabexEngineCore.getAjaxClient().invoke(request, new AJAXCallback<TradeAskResponse, TradeAskRequest>(request) {
                                                    @Override
                                                    public void processFailure(Throwable throwable) {
                                                        processFailure.perform();
                                                        super.processFailure(throwable);
                                                    }

                                                    @Override
                                                    public String processResult(TradeAskResponse response) {
                                                        Logger2.log("Got trade ask response: " + response.getSellerResponse());

                                                        // Every answer carries a fresh dealer list, which is
                                                        // stored before the seller's answer is checked.
                                                        pauseDialog.getGameInstance().setOnlineDealers(true, response.getOnlineDealers());

                                                        // Starts as a single space, so an answer not matched
                                                        // below is shown as blank text and the returned
                                                        // message is never built from null.
                                                        TextElement responseText = new TextElement(" ");
                                                        if (response.getSellerResponse() == TradeAskResponse.SellerResponse.ACCEPTED) {
                                                            Logger2.log("Sending trade finalization message");
                                                            // Second request, tied to the trade id from the
                                                            // accepted answer. It passes the buyer's profile id
                                                            // on both branches of the id check above.
                                                            TradeFinalizeFromBuyerRequest request = new TradeFinalizeFromBuyerRequest(player.getProfile().getId(), profile.getProfileId(), response.getTradeId());
                                                            PrivabexEngineCore.getAjaxClient().invoke(request, new AJAXCallback<TradeFinalizeFromBuyerResponse, TradeFinalizeFromBuyerRequest>(request) {
                                                                @Override
                                                                public void processFailure(Throwable throwable) {
                                                                    processFailure.perform();
                                                                    super.processFailure(throwable);
                                                                }

                                                                @Override
                                                                public String processResult(TradeFinalizeFromBuyerResponse tradeFinalizeFromBuyerResponse) {
                                                                    Logger2.log("Trade finalization complete (timed out = " + tradeFinalizeFromBuyerResponse.isTimedOut() + ")");
                                                                    // Cash and drugs change only here, after the dealer
                                                                    // finalized in time. A timed-out finalization only
                                                                    // shows a message and leaves the profile as it was.
                                                                    if (!tradeFinalizeFromBuyerResponse.isTimedOut()) {
                                                                        // The total cost is price times amount: a price of
                                                                        // 20 and 5 units subtract 100. The drugs callback
                                                                        // then adds the 5 units, and the game state is
                                                                        // saved.
                                                                        player.addCash(-(GameConstants.PRODUCT_PRICE * amount));
                                                                        callback.onBought(amount);
                                                                        pauseDialog.getGameInstance().saveGamestate(null, false, true);
                                                                        pauseDialog.getGameInstance().updateCash();
                                                                        pauseDialog.getGameInstance().updateRespect();
                                                                        final Element accepted = new TextElement("Accepted!");

                                                                        Stats.trackWithDetail(Stats.StatsResource.BUY_ONLINE, " - " + Buyable.PRODUCT_BASIC.getName());

                                                                        // The OK handler closes the wait dialog and reloads
                                                                        // the profile and inventory panels so they show the
                                                                        // new cash and drugs.
                                                                        ok.addClickHandler(new VoidCallback() {
                                                                            @Override
                                                                            public void perform() {
                                                                                td.hideDialog();
                                                                                pauseDialog.loadProfilePanel(player.getProfile(), null);
                                                                                pauseDialog.loadInventoryPanel(player, null);
                                                                            }
                                                                        });

                                                                        td.getProgressContainer().clear();
                                                                        accepted.setAlignmentHorizontalCenter();
                                                                        td.getProgressContainer().add(accepted);
                                                                        ok.setEnabled(true);
                                                                    } else {
                                                                        Element timedOut = new TextElement("Timed out.");

                                                                        ok.addClickHandler(new VoidCallback() {
                                                                            @Override
                                                                            public void perform() {
                                                                                td.hideDialog();
                                                                            }
                                                                        });

                                                                        td.getProgressContainer().clear();
                                                                        timedOut.setAlignmentHorizontalCenter();
                                                                        td.getProgressContainer().add(timedOut);
                                                                        ok.setEnabled(true);
                                                                    }

                                                                    return "Trade finalized";
                                                                }
                                                            });
                                                        } else {
                                                            // Busy, rejected and no-response answers only change
                                                            // the shown text. The no-response case is also
                                                            // counted in the stats.
                                                            if (response.getSellerResponse() == TradeAskResponse.SellerResponse.BUSY) {
                                                                responseText = new TextElement("Busy, try again in a minute!");

                                                            } else if (response.getSellerResponse() == TradeAskResponse.SellerResponse.REJECTED) {
                                                                responseText = new TextElement("Declined!");

                                                            } else if (response.getSellerResponse() == TradeAskResponse.SellerResponse.TIMEOUT) {
                                                                Stats.track(Stats.StatsResource.BUY_ONLINE_NO_RESPONSE);
                                                                responseText = new TextElement("No response.");
                                                            }

                                                            td.getProgressContainer().clear();
                                                            responseText.setAlignmentHorizontalCenter();
                                                            td.getProgressContainer().add(responseText);
                                                            ok.setEnabled(true);
                                                        }

                                                        // On the accepted path the text is still the initial
                                                        // space, because the finalizing result is shown
                                                        // later by its own callback.
                                                        return "Trade response received (" + responseText.getText() + ")";
                                                    }
                                                });
                                            }
                                        }));
                                        // Shown right after being added, so from here on the list
                                        // holds both dialogs.
                                        wrapper.get(1).show();
                                    }
                                }
                            }, 500, false, new HashMap<>(), new CallbackParam<Element>() {
                                @Override
                                public void perform(Element element) {
                                    // Modal with a dark backdrop and auto-close; it serves only as
                                    // the container for the dealer list element.
                                    GenericDialog dialog = new GenericDialog("Select Dealer", false, false, true);
                                    dialog.setElementLayout(new HorizontalContainer(element));
                                    dialog.setModalWithDarkness();
                                    dialog.setAutoClose(true);
                                    wrapper.add(dialog);
                                    wrapper.get(0).show();
                                }
                            });
                        }
                    }, false);
                }
            };
        }

        // The price and dealer count are passed to the panel, and the built layout comes back
        // through the callback.
        ItemPanel.showItemWithPrices(buyable, button, -1, GameConstants.PRODUCT_PRICE, onlineDealers, new CallbackParam<ItemPanel.ItemPanelLayout>() {
            @Override
            public void perform(ItemPanel.ItemPanelLayout itemPanelLayout) {
                // Cleared first, so a rebuild replaces the earlier drugs panel instead of stacking
                // a second one.
                itemContainer.clear();
                itemContainer.add(itemPanelLayout.itemPanelLayout);
                ItemPanel.ItemPanelLayout result = new ItemPanel.ItemPanelLayout(itemContainer, null, null);
                // The dimming follows the dealer count taken when the panel was built, matching
                // the disabled button.
                if (onlineDealers == 0) {
                    result.itemPanelLayout.setOpacity(0.5f);
                }

                onReady.perform(result);
            }
        });
    }

    /**
     * Builds every shop panel in a fixed order through nested callbacks and stores each element in
     * itemMap. A stage moves on only when its counter reaches the size of its list, so the order
     * is drugs, weapons, ammo, cars, extra, then layout. An item whose respect requirement exceeds
     * the player's respect gets the locked panel and no buy button.
     */
    void createItems(final HumanPlayer player, final CallbackParam<ShopPanel> onCreated) {
        Logger2.log("Creating shop items for shop panel");
        final ShopItems shopItems = pauseDialog.getGameInstance().getShopItems();
        final Map<Buyable, Element> itemMap = new HashMap<>();

        createDrugsItem(player, new CallbackParam<ItemPanel.ItemPanelLayout>() {
            @Override
            public void perform(final ItemPanel.ItemPanelLayout drugsLayout) {
                itemMap.put(Buyable.PRODUCT_BASIC, drugsLayout.itemPanelLayout);

                Logger2.log("Creating shop items for weapons");

                // Counts finished weapon panels. Panels may report in any order, and only the
                // callback that brings the count to the list size starts the ammo stage.
                final Counter weaponCounter = new Counter();
                for (final WeaponType weapon : shopItems.getWeapons()) {
                    final CallbackParam<ItemPanel.ItemPanelLayout> onWeaponItemCreated = new CallbackParam<ItemPanel.ItemPanelLayout>() {
                        @Override
                        public void perform(ItemPanel.ItemPanelLayout weaponLayout) {
                            itemMap.put(weapon, weaponLayout.itemPanelLayout);
                            // Owned weapons stay listed but dimmed; createBuyButton refuses them
                            // when clicked.
                            if (player.isWeaponOwned(weapon)) {
                                weaponLayout.itemPanelLayout.setOpacity(0.5f);
                            }
                            weaponCounter.increment();
                            if (weaponCounter.getCount() >= shopItems.getWeapons().size()) {

                                Logger2.log("Creating shop items for ammo");

                                final Counter ammoCounter = new Counter();
                                for (final AmmoType ammo : shopItems.getAmmo()) {
                                    CallbackParam<ItemPanel.ItemPanelLayout> onAmmoItemCreated = new CallbackParam<ItemPanel.ItemPanelLayout>() {
                                        @Override
                                        public void perform(final ItemPanel.ItemPanelLayout ammoLayout) {
                                            itemMap.put(ammo, ammoLayout.itemPanelLayout);
                                            ammoCounter.increment();
                                            // Same counting rule as for weapons: the car stage
                                            // starts once, from the last ammo panel to report.
                                            if (ammoCounter.getCount() >= shopItems.getAmmo().size()) {

                                                Logger2.log("Creating shop items for cars (" + shopItems.getVehicles().size() + ")");

                                                final Counter carCounter = new Counter();
                                                for (final VehicleType car : shopItems.getVehicles()) {
                                                    CallbackParam<ItemPanel.ItemPanelLayout> onCarItemCreated = new CallbackParam<ItemPanel.ItemPanelLayout>() {
                                                        @Override
                                                        public void perform(ItemPanel.ItemPanelLayout carLayout) {
                                                            itemMap.put(car, carLayout.itemPanelLayout);
                                                            // Dimmed when any car of the same category is owned,
                                                            // matching the category check in createBuyButton.
                                                            if (player.hasCarInCategory(car)) {
                                                                carLayout.itemPanelLayout.setOpacity(0.5f);
                                                            }

                                                            carCounter.increment();
                                                            if (carCounter.getCount() >= shopItems.getVehicles().size()) {

                                                                Logger2.log("Creating shop items for IAPs");

                                                                // This single extra is the only one built and laid
                                                                // out.
                                                                final IAPExclusiveType iapBuyable = IAPExclusiveType.NINELIVES;
                                                                CallbackParam<ItemPanel.ItemPanelLayout> onIAPItemCreated = new CallbackParam<ItemPanel.ItemPanelLayout>() {
                                                                    @Override
                                                                    public void perform(ItemPanel.ItemPanelLayout iapLayout) {
                                                                        itemMap.put(iapBuyable, iapLayout.itemPanelLayout);
                                                                        if (pauseDialog.getGameInstance().isUserHasIAP(iapBuyable)) {
                                                                            iapLayout.itemPanelLayout.setOpacity(0.5f);
                                                                        }

                                                                        Logger2.log("Created all shop items");

                                                                        // The last panel of the chain triggers layout, which
                                                                        // therefore runs once per build.
                                                                        layoutItems(player, shopItems, itemMap, onCreated);
                                                                    }
                                                                };

                                                                // Respect below the requirement shows the locked
                                                                // placeholder without a button; respect equal to the
                                                                // requirement unlocks the item.
                                                                if (player.getProfile().getRespect() < iapBuyable.getRespectRequirement()) {
                                                                    ItemPanel.showItemWithBonus(Buyable.LOCKED, null, -1, onIAPItemCreated);
                                                                } else {
                                                                    // Its own bought callback is empty, so every effect
                                                                    // of this purchase comes from the shared refresh in
                                                                    // createBuyButton.
                                                                    ItemPanelButton iapButton = createBuyButton(iapBuyable, new BuyDialog.BuyCallback() {
                                                                        @Override
                                                                        public void onBought(int i) {

                                                                        }
                                                                    }, player, pauseDialog, false);
                                                                    // Kept so the pause dialog can start this purchase
                                                                    // directly; set only while the extra is unlocked.
                                                                    iapBuyAction = iapButton.onClick;
                                                                    ItemPanel.showItemWithBonus(iapBuyable, iapButton, -1, onIAPItemCreated);
                                                                }
                                                            }
                                                        }
                                                    };

                                                    if (player.getProfile().getRespect() < car.getRespectRequirement()) {
                                                        ItemPanel.showItemWithBonus(Buyable.LOCKED, null, -1, onCarItemCreated);
                                                    } else {
                                                        ItemPanelButton buyButton = createBuyButton(car, new BuyDialog.BuyCallback() {
                                                            @Override
                                                            public void onBought(int i) {
                                                                // The bought car is added with id 0 at position 0,0
                                                                // facing east, and the respect it grants is shown as
                                                                // a floating bonus.
                                                                player.addVehicle(new Vehicle(0, car, new Position(0, 0), Orientation.EAST, (String) null));

                                                                pauseDialog.getGameInstance().addAnimatedDrawable(new FloatIncrease(player, FloatingBonusType.RESPECT, car.getRespectBonus()));

                                                                if (pauseDialog.getGameInstance().isFacebookPublishingShouldAsk()) {
                                                                    new FacebookPublishDialog2(new Story.Car(car), player).show();
                                                                }
                                                            }
                                                        }, player, pauseDialog, false);
                                                        ItemPanel.showItemWithBonus(car, buyButton, car.getRespectBonus(), onCarItemCreated);
                                                    }
                                                }
                                            }
                                        }
                                    };

                                    // Same respect gate as for weapons and cars: the locked
                                    // placeholder still reports back, so the counter keeps
                                    // advancing.
                                    if (player.getProfile().getRespect() < ammo.getRespectRequirement()) {
                                        ItemPanel.showItemWithBonus(Buyable.LOCKED, null, -1, onAmmoItemCreated);
                                    } else {
                                        ItemPanelButton buyButton = createBuyButton(ammo, new BuyDialog.BuyCallback() {
                                            @Override
                                            public void onBought(int i) {
                                                // One addAmmo call per unit bought, so buying 3
                                                // calls it three times.
                                                for (int j = 0; j < i; j++) {
                                                    player.addAmmo(ammo);
                                                }
                                            }
                                        }, player, pauseDialog, false);
                                        ItemPanel.showItemWithBonus(ammo, buyButton, -1, onAmmoItemCreated);
                                    }
                                }
                            }
                        }
                    };

                    if (player.getProfile().getRespect() < weapon.getRespectRequirement()) {
                        ItemPanel.showItemWithBonus(Buyable.LOCKED, null, -1, onWeaponItemCreated);
                    } else {
                        ItemPanelButton buyButton = createBuyButton(weapon, new BuyDialog.BuyCallback() {
                            @Override
                            public void onBought(int i) {
                                // Whether a more expensive weapon was already owned before this purchase
                                boolean hadAlreadyFinal = false;

                                // Only strictly higher prices count, so an owned weapon of equal
                                // price does not stop the new one from being selected. The scan
                                // covers only the weapons held before the addWeapon loop below.
                                for (WeaponCount owned : player.getWeapons(false)) {
                                    if (owned.getWeaponType().getPrice() > weapon.getPrice()) {
                                        hadAlreadyFinal = true;
                                        break;
                                    }
                                }
                                for (int j = 0; j < i; j++) {
                                    player.addWeapon(weapon);
                                }

                                // Copied into a final local so the anonymous callback below can
                                // read it.
                                final boolean hadAlreadyFinalCopy = hadAlreadyFinal;

                                // Handed to loadAssetsForNewGameState rather than run directly. It
                                // refreshes the weapon selector and handles selection for the new
                                // weapon.
                                VoidCallback afterAssetsLoad = new VoidCallback() {
                                    @Override
                                    public void perform() {
                                        pauseDialog.getGameInstance().getWeaponSelector().refresh(false);
                                        if (!hadAlreadyFinalCopy) {
                                            // The newly bought weapon becomes the selected one
                                            // only when no pricier weapon was owned. Facebook
                                            // prompts exist only for the shotgun and the machine
                                            // gun.
                                            pauseDialog.pausedWeapon = weapon;
                                            if (pauseDialog.getGameInstance().isFacebookPublishingShouldAsk()) {
                                                if (weapon.equals(WeaponType.SHOTGUN)) {
                                                    new FacebookPublishDialog2(new Story.WeaponShotgun(), player).show();
                                                } else if (weapon.equals(WeaponType.MACHINEGUN)) {
                                                    new FacebookPublishDialog2(new Story.WeaponMachineGun(), player).show();
                                                }
                                            }
                                        }
                                    }
                                };

                                pauseDialog.getGameInstance().loadAssetsForNewGameState(afterAssetsLoad);
                            }
                        }, player, pauseDialog, false);
                        // An unlocked weapon reports back through the same callback as a locked
                        // one, so the counter covers both cases.
                        ItemPanel.showItemWithBonus(weapon, buyButton, -1, onWeaponItemCreated);
                    }
                }
            }
        });
    }

    /**
     * Leaves every field null, so getLayout returns null and no items are built.
     */
    @Deprecated
    public ShopPanel() {}
}
