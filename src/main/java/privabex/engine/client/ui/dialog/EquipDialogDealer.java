/*
 * Builds a modal dialog where the player collects cash from a dealer worker and moves product
 * units between the player's profile and that dealer. The constructor creates an empty vertical
 * layout at once and fills it only after the engine core has loaded, wiring buttons and an amount
 * control whose callbacks change the worker, the profile and the engine's cash and drug displays.
 * The collected flag, set by those callbacks, is read when the dialog hides to make the dealer
 * speak. The static portrait loader draws a framed mugshot asynchronously, and release tears down
 * the shared warning dialog.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.Buyable;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog.generic.GenericDialog;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPanel;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.ui.dialog2.widget.AmountControl;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Holder;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.ResultCallback;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;

public class EquipDialogDealer extends GenericDialog {

    /**
     * Set when cash is collected or product is handed over; onHide reads it to show a speech
     * bubble and then clears it.
     */
    private boolean collected;
    private Enemy worker;
    /**
     * One warning dialog reused for every failed increment, kept alive across shows by manual
     * release until this dialog's release ends it.
     */
    private QuickMessageDialog notEnoughProductDialog;
    /**
     * Returned by getElementContainer even before the load callback has added any children.
     */
    private VerticalContainer layout;

    public EquipDialogDealer(final Enemy worker) {
        super("Equip Dealer");
        this.worker = worker;
        setModalWithDarkness();
        setDarkness(false);
        // create drug dialog
        notEnoughProductDialog = new QuickMessageDialog(
                "Not enough product in your inventory!", true);
        notEnoughProductDialog.setManualRelease(true);
        // create layout
        layout = new VerticalContainer();
        setElementLayout(layout);
        // load resources
        PrivabexEngineCoreLoader.getInstance().runWhenLoaded(new VoidCallback() {
            @Override
            public void perform() {
                final Profile profile = PrivabexEngineCore.getInstance().getPlayer().getProfile();
                // account {
                Element.ElementContainer container = new HorizontalContainer();
                layout.add(container);

                // - mugshot
                final VerticalContainer mugHolder = new VerticalContainer(new Size(90, 1));
                mugHolder.setPadding(10);
                container.add(mugHolder);
                // The portrait arrives asynchronously and is appended to the holder whenever the
                // image is ready.
                loadPortrait(worker.getDTO(), new CallbackParam<ICanvas>() {
                    @Override
                    public void perform(ICanvas canvas) {
                        mugHolder.add(new Element.CanvasElement(canvas));
                    }
                });

                // - cash stuff
                Element.ElementContainer cashContainer = new VerticalContainer();
                container.add(cashContainer);
                cashContainer.add(new Element.SpacerElement(1, 3));
                TextElement element = new TextElement("Cash");
                element.setFontSize(18);
                cashContainer.add(element);
                final TextElement cash = new TextElement("$" + worker.getDTO().getCash());
                cash.setFontSize(25);
                cashContainer.add(cash);
                cashContainer.add(new Element.SpacerElement(1, 10));
                ButtonV2 collectButton = new ButtonV2("Collect", 110, new VoidCallback() {
                    @Override
                    public void perform() {
                        // Nothing is transferred when the worker holds no cash; a message is shown
                        // instead.
                        if (worker.getCash() > 0) {
                            // statistics
                            Stats.trackWithInfo(Stats.StatsResource.WORKER_COLLECTED,
                                    " (equip dialog)" + (PrivabexEngineCore.getInstance().getPlayer().getVehicle() != null ? " - from vehicle" : ""));
                            // effects
                            SoundPlayer.play("sound/fx/money.mp3");
                            // The collect hint is dismissed only for collections above the
                            // threshold.
                            if (worker.getCash() > GameConstants.HINT_COLLECT_CASH_THRESHOLD) {
                                PrivabexEngineCore.getInstance().getHints().dismiss(CookiesUtil.EngineCookie.COOKIE_HINT_COLLECT);
                            }
                            collected = true;
                            // finances {
                            PrivabexEngineCore.getInstance().getPlayer().addFloatCashEarned(worker.getCash());
                            PrivabexEngineCore.getInstance().getPlayer().addCash(worker.getCash());
                            // Subtracting the current amount empties the worker, e.g. 120 plus
                            // -120 gives 0.
                            worker.addCash(-worker.getCash());
                            worker.getDTO().getStatistics().setLastCollectTime(System.currentTimeMillis());
                            PrivabexEngineCore.getInstance().updateCash();
                            // }
                            cash.setText("$" + worker.getDTO().getCash());
                        } else {
                            new QuickMessageDialog("Dealer has no cash to collect!").show();
                        }
                    }
                });
                cashContainer.add(new Element.ButtonElement(collectButton));
                // }

                layout.add(new Element.SpacerElement(1, 15));

                // items {
                Element.ElementContainer itemContainer = new HorizontalContainer();
                layout.add(itemContainer);
                // Snapshot taken when the layout is built, used by the OK button to detect a net
                // restock.
                final int productBeforeDialog = worker.getDTO().getProduct();
                // - item image
                final VerticalContainer itemImageHolder = new VerticalContainer(new Size(90, 1));
                itemImageHolder.setPadding(10);
                itemContainer.add(itemImageHolder);
                // load resources
                Buyable product = Buyable.PRODUCT_BASIC;
                ItemPanel.loadItemIcon(product.getIconItemSmall(), null, new CallbackParam<ICanvas>() {
                    @Override
                    public void perform(ICanvas canvas) {
                        itemImageHolder.add(new Element.CanvasElement(canvas));
                    }
                });
                // - item amount stuff
                Element.ElementContainer itemDetailsContainer = new VerticalContainer();
                itemContainer.add(itemDetailsContainer);
                // name
                TextElement nameElement = new TextElement(product.getName());
                nameElement.setFontSize(18);
                itemDetailsContainer.add(nameElement);
                // amount
                itemDetailsContainer.add(new Element.SpacerElement(1, 10));
                final Holder<AmountControl> controlHolder = new Holder<AmountControl>();
                // Starts at the dealer's current product and caps at the dealer maximum; the first
                // callback runs on increment and the second on decrement, each returning whether
                // the change is accepted.
                AmountControl control = new AmountControl(worker.getDTO().getProduct(), 1, GameConstants.DEALER_MAX_PRODUCT, "Dealer can carry max. " + GameConstants.DEALER_MAX_PRODUCT
                        + " product!", new ResultCallback<Boolean>() {
                    @Override
                    public Boolean perform() {
                        // An increment is refused when the player has no product; the warning is
                        // shown only if it has not been released and is not already visible, so
                        // repeated clicks do not stack it.
                        if (profile.getProduct() == 0) {
                            if (!notEnoughProductDialog.isReleased() && !notEnoughProductDialog.isShowing()) {
                                notEnoughProductDialog.show();
                            }
                            return false;
                        }
                        // A first equip swaps the equip hint for the collect hint.
                        PrivabexEngineCore.getInstance().getHints().dismiss(CookiesUtil.EngineCookie.COOKIE_HINT_EQUIP);
                        PrivabexEngineCore.getInstance().getHints().enable(CookiesUtil.EngineCookie.COOKIE_HINT_COLLECT);
                        collected = true;
                        // Each accepted increment moves exactly one unit, e.g. profile 3 and
                        // dealer 2 become profile 2 and dealer 3.
                        worker.getDTO().setProduct(worker.getDTO().getProduct() + 1);
                        profile.setProduct(profile.getProduct() - 1);
                        PrivabexEngineCore.getInstance().updateDrugs();
                        return true;
                    }
                }, new ResultCallback<Boolean>() {
                    @Override
                    public Boolean perform() {
                        // Decrement is always accepted and moves one unit back from the dealer to
                        // the profile.
                        worker.getDTO().setProduct(worker.getDTO().getProduct() - 1);
                        profile.setProduct(profile.getProduct() + 1);
                        PrivabexEngineCore.getInstance().updateDrugs();
                        return true;
                    }
                });
                controlHolder.value = control;
                itemDetailsContainer.add(control.getElement());
                // }

                // ok button
                ButtonV2 okButton = new ButtonV2("OK", 70, new VoidCallback() {
                    @Override
                    public void perform() {
                        hideDialog();
                        // statistics
                        if (worker.getDTO().getProduct() > productBeforeDialog) {
                            Stats.track(Stats.StatsResource.WORKER_REUPPED);
                        }
                    }
                });
                layout.add(new Element.SpacerElement(1, 15));
                Element okElement = new Element.ButtonElement(okButton);
                okElement.setAlignmentHorizontal(110);
                layout.add(okElement);
            }
        });
    }

    /**
     * Takes the domain Enemy DTO, not the player Enemy, and delivers the finished canvas through
     * the callback once the mugshot image is ready.
     */
    public static void loadPortrait(final privabex.engine.client.domain.entity.Enemy enemy, final CallbackParam<ICanvas> callback) {
        PrivabexEngineCore.getPlatform().getImageManager().onReady(enemy.getMugshot(), new ImageManager.ImageCallback() {
            @Override
            public void perform(PlatformBitmap image) {
                // create holder canvas, image scaled to a width of 82
                float scaledHeight = 82.0F / image.getWidth() * 125.0F;
                int h = (int) scaledHeight;
                ICanvas canvas = ICanvasUtil.createCanvas(82, h);

                // background
                canvas.setFillStyle("#4b473d");
                canvas.setLineWidth(4.0);
                // Fills a rounded rectangle as the background and clips later drawing to that
                // shape.
                ICanvasUtil.fillRect(canvas, 0, 0, canvas.getWidth(), h, 10);
                canvas.fill();
                canvas.clip();

                // mugshot
                canvas.drawImage(image, 0.0, 0.0, image.getWidth(), 125.0, 0.0, 0.0, canvas.getWidth(), scaledHeight);
                canvas.stroke();
                canvas.restore();

                callback.perform(canvas);
            }
        });
    }

    @Override
    public Element.ElementContainer getElementContainer() {
        return layout;
    }

    @Override
    public void onHide() {
        // Unpauses the engine, undoing the pause set in onShow.
        PrivabexEngineCore.getInstance().setPaused(false);
        if (collected) {
            // The dealer voices an agreement once per showing with activity, and the flag is
            // cleared so a later show with no action stays silent.
            PrivabexEngineCore.getInstance().createSpeechBubble(Utterances.pickUtterance(Utterances.agreements), worker);
            collected = false;
        }
        super.onHide();
    }

    @Override
    public void onShow() {
        // Pauses the engine while the dialog is visible.
        PrivabexEngineCore.getInstance().setPausedState(true, true);
    }

    @Override
    public void release() {
        super.release();
        // A visible warning has manual release turned off before it is hidden; otherwise it is
        // released directly.
        if (notEnoughProductDialog.isShowing()) {
            notEnoughProductDialog.setManualRelease(false);
            notEnoughProductDialog.hideDialog();
        } else {
            notEnoughProductDialog.release();
        }
    }
}
