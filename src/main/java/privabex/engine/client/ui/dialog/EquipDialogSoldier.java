/*
 * Builds a modal dialog that shows one soldier's mugshot and current weapon and, unless that
 * weapon is the machine gun, offers the next weapon tier for sale. The layout is built inside a
 * callback that runs once the engine core is ready, and each image arrives through its own
 * asynchronous callback that adds elements to containers already placed in the content tree. A
 * purchase goes through a confirmation dialog that checks cash again, writes the new weapon and
 * full ammo to the soldier's data, deducts cash, reloads assets and then closes both dialogs. show
 * pauses the game and onHide unpauses it, and the shared upgraded flag makes onHide put a speech
 * bubble over the soldier after a purchase.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.Buyable;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.integration.facebook.old.FacebookPublishDialog2;
import privabex.engine.client.integration.facebook.old.Story;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog.generic.GenericDialog;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPanel;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;

public class EquipDialogSoldier extends GenericDialog {

    /**
     * The soldier being equipped: its DTO receives the new weapon and ammo on purchase, and it is
     * the target of the speech bubble in onHide.
     */
    private Enemy worker;
    /**
     * Root layout, set in the constructor while still empty and filled later by the ready
     * callback; getElementContainer returns this same object.
     */
    VerticalContainer content;
    /**
     * Set true in the post-purchase callback and read by onHide, which resets it so the bubble
     * shows once per upgrade.
     */
    boolean upgraded;

    public EquipDialogSoldier(final Enemy worker) {
        super("Equip Soldier");

        this.worker = worker;
        setModalWithDarkness();
        setDarkness(false);

        content = new VerticalContainer();
        setElementLayout(content);

        // Everything below runs only once the loader is ready, so until then the dialog shows the
        // empty content container.
        PrivabexEngineCoreLoader.getInstance().runWhenReady(new VoidCallback() {
            @Override
            public void perform() {

                // Captured once and shared by the lock check and both cash checks; those checks
                // call getCash each time, so they see the current balance.
                final Profile profile = PrivabexEngineCore.getInstance().getPlayer().getProfile();

                // mug shot and current weapon
                final Element.ElementContainer soldierHolder = new HorizontalContainer();
                content.add(soldierHolder);

                // Same Size(90, 1) as itemImageHolder further down, so the mugshot column and the
                // upgrade icon column line up.
                final VerticalContainer mugHolder = new VerticalContainer(new Size(90, 1));
                mugHolder.setPaddingRight(10);
                soldierHolder.add(mugHolder);

                // The mugshot is added whenever its image finishes loading, possibly after the
                // rest of the layout. mugHolder already sits at the start of the row, so its
                // position is fixed.
                loadMugshot(worker.getDTO(), new CallbackParam<ICanvas>() {
                    @Override
                    public void perform(ICanvas param) {
                        mugHolder.add(new Element.CanvasElement(param));
                    }
                });

                VerticalContainer sideHolder = new VerticalContainer(new Size(1, 100));
                sideHolder.setPaddingLeft(10);
                soldierHolder.add(sideHolder);

                sideHolder.add(new Element.SpacerElement(1, 3));

                TextElement text;
                text = new TextElement(worker.getWeapon().getName());
                text.setFontSize(18);
                sideHolder.add(text);

                // iconHolder is added before the icon loads so that the icon lands under the
                // weapon name whatever the load timing.
                final VerticalContainer iconHolder = new VerticalContainer();
                sideHolder.add(iconHolder);
                ItemPanel.loadItemIcon(worker.getWeapon().getIconItemSmall(),
                        null,
                        new CallbackParam<ICanvas>() {
                            @Override
                            public void perform(ICanvas param) {
                                iconHolder.add(new Element.CanvasElement(param));
                            }
                        });

                content.add(new Element.SpacerElement(1, 15));

                // upgrades
                if (worker.getWeapon().equals(WeaponType.MACHINEGUN)) {
                    // we're at max power
                } else {
                    // Tier chain: GUN leads to SHOTGUN at the shotgun price, and any other weapon
                    // that is not MACHINEGUN leads to MACHINEGUN at the machine gun price.
                    final WeaponType upgrade;
                    final int upgradePrice;
                    if (worker.getWeapon().equals(WeaponType.GUN)) {
                        upgrade = WeaponType.SHOTGUN;
                        upgradePrice = GameConstants.SOLDIER_UPGRADE_PRICE_SHOTGUN;
                    } else {
                        upgrade = WeaponType.MACHINEGUN;
                        upgradePrice = GameConstants.SOLDIER_UPGRADE_PRICE_MACHINEGUN;
                    }

                    // One row for the upgrade, with the icon column on the left and text added
                    // beside it either right away (locked) or after the icon loads (available).
                    final HorizontalContainer h2 = new HorizontalContainer();
                    content.add(h2);

                    final VerticalContainer itemImageHolder = new VerticalContainer(new Size(90, 1));
                    itemImageHolder.setPaddingRight(10);
                    h2.add(itemImageHolder);

                    if (upgrade.equals(WeaponType.MACHINEGUN) &&
                            profile.getLevel() < GameConstants.SOLDIER_UPGRADE_MACHINEGUN_LEVEL
                            ) {
                        // locked upgrade

                        ItemPanel.loadItemIcon(Buyable.LOCKED.getIconItemSmall(),
                                null,
                                new CallbackParam<ICanvas>() {
                                    @Override
                                    public void perform(ICanvas param) {
                                        itemImageHolder.add(new Element.CanvasElement(param));
                                    }
                                });

                        // Locked branch: only a lock icon and the "Locked" label are shown. No
                        // click handler is attached, so nothing can be bought until the profile
                        // reaches the required level.
                        final Element.ElementContainer lockedHolder = new VerticalContainer();
                        h2.add(lockedHolder);

                        TextElement te = new TextElement("Weapon Upgrade:");
                        te.setFontSize(18);
                        lockedHolder.add(te);

                        lockedHolder.add(new Element.SpacerElement(1, 3));

                        te = new TextElement("Locked", "#c7ae73");
                        te.setFontSize(24);
                        lockedHolder.add(te);

                    } else {
                        // available upgrade

                        ItemPanel.loadItemIcon(upgrade.getIconItemSmall(),
                                null,
                                new CallbackParam<ICanvas>() {
                                    // The text column, price row and both click targets are
                                    // created only after the upgrade icon has loaded, so this side
                                    // of the row stays empty until then.
                                    @Override
                                    public void perform(final ICanvas upgradeCanvas) {

                                        TextElement te;

                                        Element.ElementContainer sideHolder = new VerticalContainer();
                                        h2.add(sideHolder);

                                        te = new TextElement("Weapon Upgrade:");
                                        te.setFontSize(18);
                                        sideHolder.add(te);

                                        sideHolder.add(new Element.SpacerElement(1, 3));

                                        te = new TextElement(upgrade.getName());
                                        te.setFontSize(18);
                                        sideHolder.add(te);

                                        Element.ElementContainer row = new HorizontalContainer();
                                        sideHolder.add(row);

                                        // Price text, for example "$" plus the formatted
                                        // upgradePrice, shown in the same gold colour as the
                                        // "Locked" label.
                                        String upgradePriceString = StringUtil.formatNumber(upgradePrice);

                                        te = new TextElement("$" + upgradePriceString, "#c7ae73");
                                        te.setFontSize(24);
                                        row.add(te);

                                        row.add(new Element.SpacerElement(10, 1));

                                        // One handler is shared by the clickable upgrade icon and
                                        // the buy button, so both paths run the same cash check
                                        // and confirmation.
                                        final VoidCallback clickHandler = new VoidCallback() {
                                            @Override
                                            public void perform() {
                                                // First cash check: with too little cash, only a
                                                // message is shown and no confirmation dialog opens.
                                                if (profile.getCash() < upgradePrice) {
                                                    new QuickMessageDialog("Not enough cash!", true).show();
                                                } else {
                                                    final BaseDialog confirmBuyDialog = new BaseDialog(
                                                            null,
                                                            (short) 50,
                                                            (short) 50
                                                    ) {
                                                        {
                                                            // Inside this instance initializer, unqualified
                                                            // calls such as hideDialog and setElementLayout act
                                                            // on the confirmation dialog, not on
                                                            // EquipDialogSoldier.
                                                            setModalWithDarkness();

                                                            VerticalContainer perkBuyConfirmContainer = new VerticalContainer();

                                                            TextElement textElement = new TextElement(
                                                                    "Please confirm that you want to buy this upgrade."
                                                            );
                                                            perkBuyConfirmContainer.add(
                                                                    textElement
                                                            );

                                                            perkBuyConfirmContainer.add(new Element.SpacerElement(1, 15));

                                                            Element.ElementContainer rowElement = new HorizontalContainer();
                                                            // Same 100 + 10 horizontal alignment as the dialog's
                                                            // own OK button further down.
                                                            rowElement.setAlignmentHorizontal(100 + 10);
                                                            perkBuyConfirmContainer.add(rowElement);

                                                            final ButtonV2 button1 = new ButtonV2(
                                                                    "OK",
                                                                    100,
                                                                    new VoidCallback() {
                                                                        @Override
                                                                        public void perform() {

                                                                            // Cash is read again on OK because the balance may
                                                                            // have changed while the confirmation was open.
                                                                            final int balance = profile.getCash();

                                                                            if (balance < upgradePrice) {
                                                                                QuickMessageDialog quickMessage = new QuickMessageDialog(
                                                                                        "Not enough cash!",
                                                                                        true
                                                                                );
                                                                                quickMessage.show();
                                                                            } else {

                                                                                // buy and save upgrade
                                                                                worker.getDTO().setWeapon(upgrade);
                                                                                // The weapon is written to the DTO first, then the
                                                                                // price is taken off through addCash with a negative
                                                                                // amount; for example, with 5000 cash and a price of
                                                                                // 2000 the balance becomes 3000.
                                                                                PrivabexEngineCore.getInstance().getPlayer().addCash(
                                                                                        -upgradePrice
                                                                                );

                                                                                // Ammo is refilled to the new weapon's maximum, not
                                                                                // carried over from the old weapon.
                                                                                worker.getDTO().setAmmo(upgrade.getMaxAmmo());

                                                                                Stats.track(Stats.StatsResource.WORKER_SOLDIER_UPGRADED, " - " + upgrade.getName());

                                                                                // Closing the dialogs, the success message, the
                                                                                // upgraded flag and the publish prompt all wait
                                                                                // until the assets for the changed game state have
                                                                                // loaded.
                                                                                PrivabexEngineCore.getInstance().loadAssetsForNewGameState(new VoidCallback() {
                                                                                    @Override
                                                                                    public void perform() {
                                                                                        // The first call closes the confirmation dialog; the
                                                                                        // qualified call after it closes the equip dialog,
                                                                                        // which leads to onHide and unpausing.
                                                                                        hideDialog();
                                                                                        EquipDialogSoldier.this.hideDialog();

                                                                                        QuickMessageDialog quickMessage = new QuickMessageDialog(
                                                                                                "Soldier upgraded!",
                                                                                                true
                                                                                        );
                                                                                        quickMessage.show();

                                                                                        // Flag that onHide reads to show the agreement
                                                                                        // speech bubble over the soldier.
                                                                                        upgraded = true;

                                                                                        // The publish dialog appears only when the engine
                                                                                        // reports that it should ask, with a story that
                                                                                        // matches the weapon just bought.
                                                                                        if (PrivabexEngineCore.getInstance().isFacebookPublishingShouldAsk()) {
                                                                                            if (upgrade.equals(WeaponType.SHOTGUN)) {
                                                                                                new FacebookPublishDialog2(
                                                                                                        new Story.SoldierUpgradeShotgun(),
                                                                                                        PrivabexEngineCore.getInstance().getPlayer()
                                                                                                ).show();
                                                                                            } else if (upgrade.equals(WeaponType.MACHINEGUN)) {
                                                                                                new FacebookPublishDialog2(
                                                                                                        new Story.SoldierUpgradeMachineGun(),
                                                                                                        PrivabexEngineCore.getInstance().getPlayer()
                                                                                                ).show();
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        }
                                                                    }
                                                            );
                                                            rowElement.add(new Element.ButtonElement(button1));

                                                            rowElement.add(new Element.SpacerElement(15, 1));

                                                            final ButtonV2 button2 = new ButtonV2(
                                                                    "Cancel",
                                                                    100,
                                                                    new VoidCallback() {
                                                                        @Override
                                                                        public void perform() {
                                                                            // Cancel closes only the confirmation, so the equip
                                                                            // dialog stays open for another try.
                                                                            hideDialog();
                                                                        }
                                                                    }
                                                            );
                                                            rowElement.add(new Element.ButtonElement(button2));

                                                            // The layout is assigned after all children and
                                                            // buttons are in place.
                                                            this.setElementLayout(perkBuyConfirmContainer);
                                                        }
                                                    };

                                                    confirmBuyDialog.show();
                                                }
                                            }
                                        };

                                        // The upgrade icon is itself a click target that runs the
                                        // shared handler and returns true.
                                        itemImageHolder.add(new Element.CanvasElement(upgradeCanvas) {
                                            @Override
                                            public boolean onClick(int x, int y, int width, int height) {
                                                clickHandler.perform();
                                                return true;
                                            }
                                        });

                                        // getReady takes the bitmap directly, unlike the
                                        // callback-based onReady used for the mugshot.
                                        PlatformBitmap loadedImage = PrivabexEngineCore.getPlatform().getImageManager().getReady(
                                                "/gfx/dialog/shop/buybutton_small.png"
                                        );
                                        Element buyButton = new Element.ImageElement(loadedImage) {
                                            @Override
                                            public boolean onClick(int x, int y, int width, int height) {
                                                clickHandler.perform();
                                                return true;
                                            }
                                        };

                                        row.add(buyButton);
                                    }
                                });

                    }

                }

                /* BUTTONS */

                final ButtonV2 button = new ButtonV2("OK", 70, new VoidCallback() {
                    @Override
                    public void perform() {
                        EquipDialogSoldier.this.hideDialog();
                    }
                });

                // Spacer and closing OK button, aligned at 100 + 10 like the button row of the
                // confirmation dialog.
                content.add(new Element.SpacerElement(1, 15));
                Element buttonElement = new Element.ButtonElement(button);
                buttonElement.setAlignmentHorizontal(100 + 10);
                content.add(buttonElement);

            }
        });

    }

    /**
     * Takes the domain entity Enemy, not the player Enemy held in worker, and scales its mugshot
     * to 82 px wide. The canvas height is 125 times the scale, so a 164 px wide image gives scale
     * 0.5 and a canvas of 82 by 62; an 82 px wide image gives 82 by 125. The top 125 source rows
     * are drawn into the full canvas width.
     */
    static void loadMugshot(final privabex.engine.client.domain.entity.Enemy enemy, final CallbackParam<ICanvas> callbackParam) {

        PrivabexEngineCore.getPlatform().getImageManager().onReady(
                enemy.getMugshotPath(),
                new ImageManager.ImageCallback() {
                    @Override
                    public void perform(PlatformBitmap param) {
                        int width = 82;
                        int height = 125;

                        float dialogWidth = width;
                        float dialogHeight = height;
                        float mugshotWidth = param.getWidth();
                        float scale = dialogWidth / mugshotWidth;
                        float mugshotScaledHeight = scale * dialogHeight;
                        int mugMaxHeight = (int) mugshotScaledHeight;

                        ICanvas mugshotCanvas = ICanvasUtil.createCanvas(width, mugMaxHeight);
                        mugshotCanvas.setStrokeStyle("#4b473d");
                        mugshotCanvas.setLineWidth(4);
                        // The shape is filled with stroke style and line width already set. save,
                        // clip and restore confine the image draw to that shape, and restore drops
                        // the clip before stroke draws the border.
                        ICanvasUtil.fillRect(mugshotCanvas, 0, 0, mugshotCanvas.getWidth(), mugMaxHeight, 10);
                        mugshotCanvas.save();
                        mugshotCanvas.clip();

                        // original x
                        // original y
                        // original width
                        // original height
                        // new x
                        // new y
                        // new width
                        // new height

                        mugshotCanvas.drawImage(
                                param,
                                0,
                                0,
                                param.getWidth(),
                                125,
                                0,
                                0,
                                mugshotCanvas.getWidth(),
                                mugshotScaledHeight
                        );

                        mugshotCanvas.restore();
                        mugshotCanvas.stroke();

                        // The finished canvas goes to the caller, which decides where to place it;
                        // callers here wrap it in a CanvasElement.
                        callbackParam.perform(mugshotCanvas);
                    }
                }
        );

    }

    @Override
    public Element.ElementContainer getElementContainer() {
        return content;
    }

    @Override
    public void onHide() {
        // Undoes the setPausedState call in show, so every hide resumes the game.
        PrivabexEngineCore.getInstance().setPaused(false);

        if (upgraded) {
            // Runs only after a completed purchase; the utterance is picked from the agreements
            // set and shown over worker.
            PrivabexEngineCore.getInstance().createSpeechBubble(Utterances.pickUtterance(Utterances.agreements), worker);
            upgraded = false;
        }

        // Own cleanup runs before the superclass hide logic.
        super.onHide();
    }

    @Override
    public void show() {
        // The game is paused before the dialog is shown, and onHide releases the pause.
        PrivabexEngineCore.getInstance().setPausedState(true, true);
        super.show();
    }

}
