/*
 * Shows a full-screen purchase popup for one shop product and charges the player's cash once a
 * quantity is confirmed. The constructor builds an empty layout skeleton at once, then fills it
 * from a task queued on the core loader: a framed item image, name, price, optional target link
 * and bonus, an optional quantity spinner, and a buy button and a Cancel button. The buy button
 * runs level, ownership, carry, ammo and cash checks before the shared confirm callback deducts
 * the cost and shows a short "Purchase complete!" dialog whose callback passes the quantity to the
 * caller's QuantityCallback. For IAP-exclusive products the button is replaced by a store flow
 * that saves the receipt, either on the server or in local state, before the same confirm callback
 * runs. Static helpers compose framed item images, list products unlocked by a level window, and
 * show lazily created, reused hint dialogs.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.CountedProduct;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.RealCashProduct;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.AmmoType;
import privabex.engine.client.domain.entity.HouseType;
import privabex.engine.client.domain.entity.IAPExclusive;
import privabex.engine.client.domain.entity.IAPExclusiveType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.ShopItems;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.command.UserSaveInAppPurchaseRequest;
import privabex.engine.client.domain.message.command.UserSaveInAppPurchaseResponse;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.tasks.prompt.LoadingSpinner;
import privabex.engine.client.tasks.prompt.NumberSpinnerDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.BiCallback;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Supplier;
import privabex.engine.client.util.TextUtils;

/**
 * Subclasses can change the spinner header, the step limits and the cancel reaction through the
 * protected hooks at the end.
 */
public class ItemPurchaseDialog extends PopupDialog {
    
    /**
     * The hint dialogs are static and built on first use, so every instance of this dialog shows
     * the same window objects again.
     */
    private static TimedDialog killForMoneyHintDialog;
    private static TimedDialog carryLimitDialog;
    private static TimedDialog ammoLimitDialog;
    private static TimedDialog mustUseDialog; 
    private static TimedDialog unlockedItemsDialog;
    /**
     * Assigned inside the queued task, so it is null until that task has run; the buy button reads
     * its value even when the spinner is not laid out.
     */
    private NumberSpinnerDialog quantitySelector;
    /**
     * Supplied by the spinner through its last constructor argument; onClick runs it for clicks
     * that land outside the spinner.
     */
    private Callback closeHandler;
    private StackLayout contentLayout;
    /**
     * Static because it belongs to the shared unlocked-items dialog; its text is rewritten on
     * every showUnlockedItems call.
     */
    private static TextElement countLabel;
    
    /**
     * No target, no price override (-1, so the product's type id is the unit price), a step of 1,
     * no maximum (-1 skips the max check in confirm) and the default confirm action.
     */
    public ItemPurchaseDialog(ProductType product, QuantityCallback qc) {
        this(product, qc, null, -1, 1, -1, null);
    }

    /**
     * priceOverride above zero replaces the type id as unit price; maxQuantity below zero means
     * unlimited; a non-null confirmOverride replaces the default charging logic, and then qc is
     * never called by this class.
     */
    public ItemPurchaseDialog(
        final ProductType product,
        final QuantityCallback qc,
        final TargetInfo targetInfo,
        final int priceOverride,
        final int step,
        final int maxQuantity,
        final CallbackParam<Integer> confirmOverride) {
        
        // A zero title bar height together with full screen leaves the layout set below as the
        // whole visible content.
        super(null, false, false, true);
        setTitleBarHeight(0);
        enableFullScreen();
        
        final HumanPlayer player = MapScreen.getInstance().getPlayer();
        final Profile profile = player.getProfile();

        // Computed once here; it decides at the end of the queued task whether the normal buy
        // button is swapped for the store-backed one.
        final boolean hasIAPPrice =
            product instanceof RealCashProduct &&
            product instanceof IAPExclusiveType &&
            MapScreen.getGameEngine().isInAppPurchaseEnabled();

        // The fixed 355x220 root receives the buttons only after the queued task runs, so the
        // dialog first appears with just the empty image and text panels.
        contentLayout = new StackLayout(new Size(355,220));

        final HorizontalLayout outerLayout = new HorizontalLayout();
        contentLayout.add(outerLayout);

        // The fixed 155x145 size reserves the image area before the framed image arrives
        // asynchronously.
        final HorizontalLayout imageSubpanel = new HorizontalLayout(new Size(155,145));
        outerLayout.add(imageSubpanel);
        outerLayout.add(new LayoutElement.Spacer(15,1));
        final StackLayout textSubpanel = new StackLayout();
        outerLayout.add(textSubpanel);
            
        // Content is attached before it is populated; later adds to these layouts change what is
        // already on screen.
        setContent(contentLayout);
        
        // All population is deferred to the loader's task queue, so the constructor returns before
        // labels, spinner and buttons exist.
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
            public void perform() {
                // load image
                loadFramedImage(
                    "/gfx/dialog/items/" + product.getIconPath(), new CallbackParam<ICanvas>() {
                        // Runs when all three images of loadFramedImage are loaded, possibly after
                        // the rest of the panel is already built.
                        public void perform(ICanvas image) {
                            imageSubpanel.add(new LayoutElement.CanvasElement(image));                            
                        }
                    }
                );
                // name label
                TextElement textLabel = new TextElement(product.getName(), "#dbcda8");
                textLabel.setFontSize(24);
                textSubpanel.add(textLabel);
                // price/cost label
                int typeId = product.getTypeId();
                String currencyTag = "";
                
                // A real-cash product with a type id of zero or less shows its stack limit as the
                // price with a " USD" suffix; otherwise the type id itself is the displayed
                // in-game price.
                if (product instanceof RealCashProduct && typeId <= 0) {
                    typeId = ((RealCashProduct)product).getStackLimit();
                    currencyTag = " USD";
                }
                
                LayoutElement.LayoutContainer priceSubpanel = new HorizontalLayout();
                
                // A positive override wins for display, e.g. priceOverride 5000 with type id 250
                // shows "$5,000" if formatThousands groups thousands with commas.
                String priceString = TextUtils.formatThousands(priceOverride > 0 ? priceOverride : typeId);
                String costLabelText = "$" + priceString + currencyTag;
                TextElement costLabel = new TextElement(costLabelText, "#c7ae73");
                costLabel.setFontSize(24);
                priceSubpanel.add(costLabel);
                textSubpanel.add(priceSubpanel);
                
                // target profile link
                if(targetInfo != null) {
                    // The target block (silhouette icon, gap, profile link) is added only when a
                    // target was given.
                    HorizontalLayout locationSubpanel = new HorizontalLayout();                 
                    textSubpanel.add(new LayoutElement.Spacer(1,3));
                    locationSubpanel.add(MapScreen.getGameEngine().getImageManager().loadLayoutImage("/gfx/menus/highscore_avatar_silhouette.png"));
                    locationSubpanel.add(new LayoutElement.Spacer(10,1));
                    locationSubpanel.add(new TextElement(new TextElement.TextProfileLink(targetInfo)));
                    textSubpanel.add(locationSubpanel);
                }

                // bonus label
                if (product instanceof CountedProduct) {
                    // Counted products get an extra row showing their capacity as a bonus figure
                    // with the respect icon.
                    textSubpanel.add(new LayoutElement.Spacer(1,20));
                    
                    LayoutElement.LayoutContainer capacitySubpanel = new HorizontalLayout();
                    capacitySubpanel.add(new LayoutElement.Spacer(1,15));
                    
                    LayoutElement.ImageButton ib = new LayoutElement.ImageButton(
                        MapScreen.getGameEngine().getImageManager().getReady("/gfx/dialog/profile/respect.png"));
                    capacitySubpanel.add(ib);
                    
                    int capacity = ((CountedProduct)product).getCapacity();
                    String capacityText = capacity + " Bonus";
                    TextElement capacityLabel = new TextElement(capacityText, "#c7ae73");
                    capacityLabel.setFontSize(24);
                    capacitySubpanel.add(capacityLabel);
                    
                    textSubpanel.add(capacitySubpanel);
                }                
    
                // Step is passed for the first two arguments and maxQuantity as the cap; the two
                // suppliers decide whether each plus or minus click is allowed.
                quantitySelector = new NumberSpinnerDialog(
                    step,
                    step,
                    maxQuantity,
                    getHeaderText(),
                    new Supplier<Boolean>() {
                        public Boolean perform() {
                            Log.debug("Buy amount increase clicked");
                            int currentCash = profile.getCash();
                            int multiplier = priceOverride <= 0 ? product.getTypeId() : priceOverride;
                            // Checks the cost of the next value, not the current one: with unit
                            // price 250, value 4 and step 2 the cost is 250 * 6 = 1500, so cash of
                            // 1200 shows the hint and refuses.
                            int totalPurchaseAmount = multiplier * (quantitySelector.getValue() + step);
                            if (currentCash < totalPurchaseAmount) {
                            	showKillForMoneyHint();                                
                                return false;
                            }
                            // The subclass hook is consulted only after the cash check passes.
                            if (canIncreaseTo(quantitySelector.getValue() + step)) {
                                return true;
                            }
                            return false;
                        }
                    },
                    new Supplier<Boolean>() {
                        public Boolean perform() {
                            if (canDecreaseTo(quantitySelector.getValue() - step)) {
                                return true;
                            }
                            return false;
                        }
                    },
                    new CallbackParam<Callback>() {
                        // Stores the spinner's close action so onClick can trigger it.
                        public void perform(Callback callback) {
                            closeHandler = callback;           
                        }
                    }
                );
    
                // Vehicles, houses, weapons, the real-cash constant and IAP exclusives are bought
                // as single items, so no spinner is shown for them.
                boolean showSelector =
                    !(product instanceof VehicleType) &&
                    !(product instanceof HouseType) &&
                    !(product instanceof WeaponType) &&
                    !product.equals(ProductType.realCashProduct) &&
                    !(product instanceof IAPExclusiveType);
    
                if (showSelector) {
                    // The spacer fills the leftover height so the spinner sits at the bottom of
                    // the text column, three units above the outer layout's edge.
                    int remaining = outerLayout.getPreferredHeight() - (textSubpanel.getPreferredHeight() + quantitySelector.getPreferredHeight() + 3);
                    textSubpanel.add(new LayoutElement.Spacer(1,remaining));
                    textSubpanel.add(quantitySelector);
                }
                
                if(product instanceof IAPExclusiveType)
                {
                    textSubpanel.add(new LayoutElement.Spacer(1,15));
                    // IAP exclusives show their second description and a fixed "Cash purchase."
                    // line in place of the spinner.
                    String description = ((IAPExclusiveType)product).getDescription2();
                    textSubpanel.add(new TextElement(description));
                    textSubpanel.add(new TextElement("Cash purchase."));                    
                }
    
                // Both the normal buy button and the IAP save step call this same confirm
                // callback.
                final CallbackParam<Integer> confirm = confirmOverride != null ? confirmOverride : new CallbackParam<Integer>() {
                    boolean confirmed;
                    public void perform(final Integer quantity) {
                        // The flag lives in this one callback instance, so repeated calls for the
                        // same dialog charge only once.
                        if (confirmed) {
                            return;
                        }
                        confirmed = true;
                        // Throws only when a non-negative cap was given and the requested quantity
                        // exceeds it.
                        if (maxQuantity >= 0 && quantity.intValue() > maxQuantity) {
                            throw new RuntimeException("Purchase amount selected exceeded specified max amount (" + quantity + " / " + maxQuantity + ")");
                        }
                        Stats.logResourceDetail(Stats.StatsResource.BUY, " - " + product.getName());
                        Log.debug("Buy dialog fulfillment callback invoked for item " + product.getName() + ", amount = " + quantity);
                        // Same unit-price rule as the spinner and buy checks, but the result is
                        // negated so adjustStat subtracts it, e.g. 250 * 3 gives -750.
                        int multiplier = priceOverride <= 0 ? product.getTypeId() : priceOverride;
                        int totalPurchaseAmount = -(multiplier * quantity.intValue());
                        Log.debug("Adding cash " + totalPurchaseAmount + ", player current cash = " + player.getRemainingHealth());
                        player.adjustStat(totalPurchaseAmount);
                        Log.debug("Player cash after add = " + player.getRemainingHealth());
                        
                        // The callback runs when the "Purchase complete!" dialog finishes; only
                        // then does the purchase dialog close and the caller learn the quantity.
                        FramedWindow confirmDialog = new TimedDialog("Purchase complete!", true, new Callback() {
                            public void perform() {
                                WindowManager.getInstance().close(ItemPurchaseDialog.this);
                                // Unlocks are computed before qc runs, so they are measured
                                // against the profile's level at that moment.
                                List<ProductType> unlocked;
                                if (product instanceof CountedProduct) {
                                    unlocked = getProductsUnlockedBy(profile, (CountedProduct) product);
                                } else {
                                    unlocked = null;
                                }
                                // The caller is informed before any unlock notice is shown.
                                qc.onQuantitySelected(quantity);
                                if (unlocked != null && !unlocked.isEmpty()) {
                                    showUnlockedItems(unlocked);
                                }
                            }
                        });
                        // Full screen and the 700 display duration set how the confirmation
                        // appears; addToScreen shows it.
                        confirmDialog.enableFullScreen();
                        ((TimedDialog)confirmDialog).setDisplayDuration(700);
                        ((TimedDialog)confirmDialog).addToScreen();
                    }
                };
    
                // The button row goes under the content after a 20-unit gap; 110 is passed as its
                // horizontal alignment.
                final HorizontalLayout buttonLayout = new HorizontalLayout();
                contentLayout.add(new LayoutElement.Spacer(1,20));
                contentLayout.add(buttonLayout);
                buttonLayout.setHAlign(110);
                final LayoutElement.LayoutContainer layoutContainer;
                // Called once the buy button bitmap has loaded, replacing whatever the async
                // layout showed before the image arrived.
                ImageManager.ImageLayoutCallback iface = new ImageManager.ImageLayoutCallback() {
                    public void onLoaded(PlatformBitmap bitmap, StackLayout layout) {
                        layout.clearChildren();
                        LayoutElement.ImageButton btn = new LayoutElement.ImageButton(bitmap);
                        layout.add(btn);
                        btn.withHitAction(new Callback() {
                            public void perform() {
                                // The spinner's current value is used even when the spinner was
                                // not laid out.
                                final int quantity = quantitySelector.getValue();
                                 // check level
                                int remainingHealth = profile.getTotalValue();
                                // A profile value below the required level, or a vehicle the
                                // player already owns, makes the click do nothing and show no
                                // message.
                                if (remainingHealth < product.getRequiredLevel()) {
                                    return;
                                }
                                 // check vehicle
                                if (product instanceof VehicleType
                                    && MapScreen.getInstance().getPlayer().ownsVehicleType((VehicleType) product)) {
                                    return;
                                }

                                 // check carry
                                if (
                                    ProductType.firstProduct.equals(product) && profile.getDrugs() + quantity > GameConstants.MAX_CARRIED_PRODUCTS ||
                                    ProductType.realCashProduct.equals(product) && profile.getDrugs() + quantity * 1000 > GameConstants.MAX_CARRIED_PRODUCTS) {
                                    // The first product adds its quantity to carried products,
                                    // while the real-cash constant counts 1000 per unit, so buying
                                    // 2 of it adds 2000 to profile.getDrugs() in this test.
                                    showCarryLimitMessage();
                                    return;
                                }   
                                 // check ammo
                                if (product instanceof AmmoType) {
                                    // Ammo purchases are refused when the player's current count
                                    // of this ammo type plus the quantity would exceed MAX_AMMO.
                                    AmmoType ammoType = (AmmoType)product;
                                    int playerAmmoCount = player.getAmmoCount(ammoType);
                                    if (playerAmmoCount + quantity > GameConstants.MAX_AMMO) {
                                        showAmmoLimitMessage();
                                        return;
                                    }
                                }
                                // check available money
                                int currentCash = profile.getCash();
                                int multiplier = priceOverride <= 0 ? product.getTypeId() : priceOverride;
                                int totalPurchaseAmount = multiplier * quantity;
            
                                // Short cash shows the hint; a quantity of zero with enough cash
                                // does nothing; any other quantity goes to confirm.
                                if (currentCash < totalPurchaseAmount) {
                                	showKillForMoneyHint();
                                } else if (quantity != 0) {
                                    confirm.perform(quantity);
                                }
                            }
                        });
                    }
                };
                // The container holds the async-loaded buy button; the IAP branch below can empty
                // it and put a different button in.
                layoutContainer = new StackLayout(MapScreen.getGameEngine().getImageManager().loadLayoutAsync("/gfx/dialog/shop/buybutton_large.png", iface));
                buttonLayout.add(layoutContainer);
                buttonLayout.add(new LayoutElement.Spacer(10,1));
                // Cancel closes the dialog first, then calls the onCancel hook.
                buttonLayout.add(new LayoutElement.DialogWrapper(new TextButton("Cancel", 130, new Callback() {
                    public void perform() {
                        Log.debug("Cancel clicked");
                        WindowManager.getInstance().close(ItemPurchaseDialog.this);
                        onCancel();
                    }
                })));
                contentLayout.add(new LayoutElement.Spacer(1,5));

                if (hasIAPPrice) {
                    // Clearing the container detaches the normal buy button so only the
                    // store-backed button below is shown for IAP exclusives.
                    layoutContainer.clearChildren();
                    layoutContainer.add(MapScreen.getGameEngine().getImageManager().loadLayoutAsync("/gfx/dialog/shop/buybutton_large.png", new ImageManager.ImageLayoutCallback() {
                        public void onLoaded(PlatformBitmap bitmap, StackLayout layout) {
                            layout.clearChildren();
                            LayoutElement.ImageButton btn = new LayoutElement.ImageButton(bitmap);
                            layout.add(btn);
                            btn.withHitAction(new Callback() {
                                public void perform() {
                                    // This flow does not use the spinner or the cash checks; the
                                    // store result and the save step decide what happens.
                                    Log.info("IAP purchase [" + product.getName() + "] clicked");
                                    // guests may buy when the platform allows it; the purchase is then kept locally
                                    final boolean unregisteredUser = PrivabexEngineCoreLoader.getInstance().getUserId() <= 0L
                                        && PrivabexEngineCoreLoader.getConfig().allowsGuestPurchases();
                                    // The log-in message appears only for a guest when guest
                                    // purchases are disallowed, the level requirement is met and
                                    // the exclusive is not already owned.
                                    if (profile.getTotalValue() >= product.getRequiredLevel()
                                        && !MapScreen.getInstance().hasExclusive((IAPExclusiveType) product)
                                        && PrivabexEngineCoreLoader.getInstance().getUserId() <= 0L
                                        && !PrivabexEngineCoreLoader.getConfig().allowsGuestPurchases()) {
                                        showMustLogInMessage();
                                    }
                                    // The spinner window stays up until the store reports
                                    // cancellation or the save step finishes.
                                    final FramedWindow loadingWindow = new FramedWindow(new StackLayout(LoadingSpinner.getInstance()));
                                    loadingWindow.enableFullScreen();
                                    loadingWindow.addToScreen();
                                    // The engine's device id is recorded as the store name in both
                                    // the log line and the save request.
                                    final String store = MapScreen.getGameEngine().getDeviceId();
                                    // The store answers with a transaction id and receipt; a null
                                    // transaction id means the user did not complete the purchase.
                                    MapScreen.getGameEngine().sendMessage((RealCashProduct) product, new BiCallback<String, String>() {
                                        public void perform(String transactionId, String receiptData) {
                                            if (transactionId == null) {
                                                Log.info("IAP [" + product.getName() + "] purchase cancelled");
                                                loadingWindow.removeFromScreen();
                                                new TimedDialog("Purchase cancelled.", true).addToScreen();
                                                return;
                                            }
                                            Log.debug("Saving IAP purchase");
                                            MapScreen.logMessage("IAP [" + product.getName() + "] purchased on store [" + store + "]!"
                                                + (unregisteredUser ? " (unregistered user)" : ""));
                                            // The request carries the product, the store's
                                            // transaction id, the store name and the receipt data.
                                            UserSaveInAppPurchaseRequest request = new UserSaveInAppPurchaseRequest(
                                                (IAPExclusiveType) product, transactionId, store, receiptData);
                                            // Shared by the local and server paths; a non-null
                                            // exclusive registers it and runs confirm with the
                                            // product's count.
                                            final CallbackParam<IAPExclusive> onSaved = new CallbackParam<IAPExclusive>() {
                                                public void perform(IAPExclusive exclusive) {
                                                    if (exclusive != null) {
                                                        PrivabexEngineCoreLoader.getInstance().addIapExclusive(exclusive);
                                                        // The nine-lives exclusive takes effect at once:
                                                        // lives are set to 9 and the map refreshes before
                                                        // confirm runs.
                                                        if (product.equals(IAPExclusiveType.NINELIVES)) {
                                                            player.getProfile().setLives(9);
                                                            MapScreen.getInstance().refresh();
                                                        }
                                                        confirm.perform(((RealCashProduct) product).getCount());
                                                    } else {
                                                        // A null result leaves the purchase unconfirmed but
                                                        // still removes the spinner below.
                                                        Log.warn("Got null response from save purchase request, possibly because purchase already saved (multiple invocations)");
                                                    }
                                                    // Runs on both branches so the loading window never
                                                    // stays after a save result.
                                                    loadingWindow.removeFromScreen();
                                                }
                                            };
                                            if (unregisteredUser) {
                                                Log.debug("Storing IAP to local state");
                                                PrivabexEngineCoreLoader.getInstance().addPurchaseRequest(request);
                                                MapScreen.getInstance().refresh2();
                                                onSaved.perform(new IAPExclusive(0L, (IAPExclusiveType) product));
                                            } else {
                                                // For logged-in users the exclusive comes from the
                                                // server's response inside describeResponse, which
                                                // also returns the text describing the completed
                                                // request.
                                                MapScreen.getConnection().send(request,
                                                    new RequestHandler<UserSaveInAppPurchaseResponse, UserSaveInAppPurchaseRequest>(request) {
                                                        @Override
                                                        public String describeResponse(UserSaveInAppPurchaseResponse response) {
                                                            onSaved.perform(response.getIap());
                                                            return "Completed IAP purchase";
                                                        }
                                                    });
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }));
                }
            }
        });
    }

    // Composes the item image with the shop frame and its background into one canvas.
    public static void loadFramedImage(final String path, final CallbackParam<ICanvas> callback) {
        // Each load starts only after the previous one finished, so the item, frame and background
        // bitmaps are all available when the canvas is drawn.
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
            public void perform() {
                MapScreen.getGameEngine().getImageManager().loadImage(path, new ImageManager.ImageLoadCallback() {
                    public void onImageLoaded(final PlatformBitmap item) {
                        MapScreen.getGameEngine().getImageManager().loadImage("/gfx/dialog/shop/item_frame_large.png", new ImageManager.ImageLoadCallback() {
                            public void onImageLoaded(final PlatformBitmap frame) {
                                MapScreen.getGameEngine().getImageManager().loadImage("/gfx/dialog/shop/item_framebackground_large.png", new ImageManager.ImageLoadCallback() {
                                    public void onImageLoaded(PlatformBitmap background) {
                                        // The canvas takes the frame's size, so the frame defines
                                        // the output dimensions and the other images are centred
                                        // on it.
                                        ICanvas canvas = CanvasDrawer.createCanvas(frame.getWidth(), frame.getHeight());
                                        // A rectangle inset by one unit on every side is filled
                                        // with 10 before anything else is drawn.
                                        CanvasDrawer.fillRectangle(canvas, 1, 1, frame.getWidth() - 2, frame.getHeight() - 2, 10);
                                        // save and restore bracket the clip, so it affects only
                                        // the background and item draws and not the frame drawn
                                        // afterwards.
                                        canvas.save();
                                        canvas.clip();
                                        // Centring offsets can be negative for images larger than
                                        // the frame, e.g. frame 150 and background 170 wide gives
                                        // x = -10.
                                        canvas.drawImage(background, (frame.getWidth() - background.getWidth()) / 2, (frame.getHeight() - background.getHeight()) / 2);
                                        canvas.drawImage(item, (frame.getWidth() - item.getWidth()) / 2, (frame.getHeight() - item.getHeight()) / 2);
                                        canvas.restore();
                                        // Drawn last and at the origin so the frame sits on top of
                                        // the centred item.
                                        canvas.drawImage(frame, 0.0, 0.0);
                                        callback.perform(canvas);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Returns the shop products whose required level lies above the profile value and at most
     * levels above it; levels of zero or less returns an empty list.
     */
    public static List<ProductType> getUnlockedProducts(Profile profile, int levels) {
        return collectUnlockedProducts(profile, null, levels);
    }

    /**
     * Uses the product's capacity as the window, e.g. level 10 with capacity 3 collects items
     * requiring levels 11 to 13.
     */
    public static List<ProductType> getProductsUnlockedBy(Profile profile, CountedProduct countedProduct) {
        return collectUnlockedProducts(profile, countedProduct, 0);
    }

    /**
     * When countedProduct is given, its capacity overrides the levels argument.
     */
    private static List<ProductType> collectUnlockedProducts(Profile profile, CountedProduct countedProduct, int levels) {
        List<ProductType> list = new ArrayList<>();
        ShopItems items = PrivabexEngineCoreLoader.getInstance().getShopItems();
        int level = profile.getTotalValue();
        if (countedProduct != null) {
            levels = countedProduct.getCapacity();
        }
        // Cars use the same window as the other lists, written as skip conditions, and
        // additionally skip the car equal to countedProduct.
        for (VehicleType type : items.getShopCars()) {
            if (type.equals(countedProduct) || type.getRequiredLevel() <= level || type.getRequiredLevel() > level + levels) {
                continue;
            }
            list.add(type);
        }
        for (WeaponType type : items.getShopWeapons()) {
            if (type.getRequiredLevel() > level && type.getRequiredLevel() <= level + levels) {
                list.add(type);
            }
        }
        for (AmmoType type : items.getShopAmmo()) {
            if (type.getRequiredLevel() > level && type.getRequiredLevel() <= level + levels) {
                list.add(type);
            }
        }
        // The nine-lives exclusive is listed only when in-app purchases are enabled and its level
        // falls in the same window.
        if (MapScreen.getGameEngine().isInAppPurchaseEnabled() && IAPExclusiveType.NINELIVES.getRequiredLevel() > level
            && IAPExclusiveType.NINELIVES.getRequiredLevel() <= level + levels) {
            list.add(IAPExclusiveType.NINELIVES);
        }
        return list;
    }

    /**
     * The dialog can be dismissed by touch; addToScreen shows the same window each time.
     */
    public static void showKillForMoneyHint() {
        if (killForMoneyHintDialog == null) {
            FramedWindow dialog = new TimedDialog("Not enough cash!", true, new Callback() {
                public void perform() {
                    // The TimedDialog callback turns on the kill-for-money hint through the hint
                    // manager.
                    PrivabexEngineCoreLoader.getInstance().getHintManager().enableHint(CookiesUtil.EngineCookie.COOKIE_HINT_KILLFORMONEY);
                }
            });
            dialog.setDismissOnTouch(true);
            dialog.setInteractive(true);
            killForMoneyHintDialog = (TimedDialog) dialog;
        }
        killForMoneyHintDialog.addToScreen();
    }

    /**
     * Opens the player menu before showing the notice, even for an empty list; the caller in this
     * class only passes non-empty lists.
     */
    public static void showUnlockedItems(List<ProductType> list) {
        MapScreen.getInstance().showPlayerMenu();
        if (unlockedItemsDialog == null) {
            // The label gets a fixed 165x30 size next to the unlock icon.
            countLabel = new TextElement("", "#d6d7c9");
            countLabel.setPreferredSize(new Size(165, 30));
            FramedWindow dialog = new TimedDialog(
                new HorizontalLayout(
                    MapScreen.getGameEngine().getImageManager().loadLayoutImage("/gfx/gfx_unpacked/unpacked-ui/lock_unlocked_64.png"),
                    new LayoutElement.Spacer(15, 1),
                    countLabel),
                true, 40, null, new Callback() {
                    public void perform() {
                        SoundPlayer.play(SoundManager.sharedTrackZeta);
                    }
                });
            dialog.setDismissOnTouch(true);
            dialog.setInteractive(true);
            unlockedItemsDialog = (TimedDialog) dialog;
        }
        // Singular for one item, e.g. 1 gives "1 item unlocked!" and 3 gives "3 items unlocked!".
        countLabel.setText(list.size() + " " + (list.size() == 1 ? "item" : "items") + " unlocked!");
        unlockedItemsDialog.addToScreen();
    }

    /**
     * The message embeds MAX_AMMO when the dialog is first created and is reused unchanged after
     * that.
     */
    public static void showAmmoLimitMessage() {
        if (ammoLimitDialog == null) {
            FramedWindow dialog = new TimedDialog("You can carry max. " + GameConstants.MAX_AMMO + " ammo!", true);
            dialog.setDismissOnTouch(true);
            dialog.setInteractive(true);
            ammoLimitDialog = (TimedDialog) dialog;
        }
        ammoLimitDialog.addToScreen();
    }

    /**
     * Same lazy, reused pattern as the ammo message, using MAX_CARRIED_PRODUCTS.
     */
    public static void showCarryLimitMessage() {
        if (carryLimitDialog == null) {
            FramedWindow dialog = new TimedDialog("You can carry max. " + GameConstants.MAX_CARRIED_PRODUCTS + " product!", true);
            dialog.setDismissOnTouch(true);
            dialog.setInteractive(true);
            carryLimitDialog = (TimedDialog) dialog;
        }
        carryLimitDialog.addToScreen();
    }

    /**
     * Lazily created and reused like the other hint dialogs; the IAP flow shows it for guests when
     * guest purchases are disallowed.
     */
    public static void showMustLogInMessage() {
        if (mustUseDialog == null) {
            FramedWindow dialog = new TimedDialog("You must be logged in to buy this item.", true);
            dialog.setDismissOnTouch(true);
            dialog.setInteractive(true);
            mustUseDialog = (TimedDialog) dialog;
        }
        mustUseDialog.addToScreen();
    }

    /**
     * Clicks are first handled normally; the spinner's close action then runs for any click that
     * does not hit the spinner itself.
     */
    @Override
    public boolean onClick(int x, int y) {
        boolean handled = super.onClick(x, y);
        if (closeHandler != null) {
            LayoutElement.HitResult hit = findElementAt(x, y);
            // A click outside every element (hit is null) also counts as outside the spinner.
            if (hit == null || !hit.element.equals(quantitySelector)) {
                closeHandler.perform();
            }
        }
        return handled;
    }

    /**
     * Subclasses can return a header for the spinner; it is read when the spinner is built inside
     * the queued task.
     */
    protected String getHeaderText() {
        return null;
    }

    /**
     * Runs after the dialog is closed by the Cancel button.
     */
    protected void onCancel() {}

    /**
     * Checked with the value after one step down; true allows the decrease.
     */
    protected boolean canDecreaseTo(int quantity) {
        return true;
    }

    /**
     * Checked with the value after one step up, and only once the player can afford that value.
     */
    protected boolean canIncreaseTo(int quantity) {
        return true;
    }

    /**
     * Receives the confirmed quantity after the purchase-complete dialog closes the purchase
     * dialog.
     */
    public interface QuantityCallback {
        void onQuantitySelected(int quantity);
    }
}
