/*
 * Builds and runs a full-screen popup for one property sprite, in one of three forms chosen from
 * the property's ownership and home flag. An unowned non-home property gets a buy offer, an owned
 * non-home property gets collect and upgrade controls, and a home gets an upgrade block with an OK
 * button. The constructor builds one stack layout and starts asynchronous image loads whose
 * callbacks later fill placeholder layouts already in the tree. Buy and upgrade both check a
 * required total value and cash, then ask for confirmation and request the game endpoint. Only the
 * response handler changes cash and property state. onShow pauses the map and onHide resumes it.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.PropertyOwnership;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.model.PropertyEvent;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPurchaseDialog;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.DialogWrapper;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.ImageButton;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;

public class PropertyDialog extends PopupDialog {
    /**
     * Root of the whole dialog: passed to setContent at the end of the constructor and returned by
     * getLayout.
     */
    private StackLayout rootLayout;
    /**
     * Set only by a successful collection. onHide reads it to decide whether to make its extra
     * settings read.
     */
    private boolean purchased;

    /**
     * Chooses the title from the property alone. The home check runs first, so a home keeps its
     * fixed title whether owned or not. An unowned non-home property gets a second fixed title,
     * and every other case shows the type's display name.
     */
    private static String titleFor(final PropertyInstance instance) {
        if (instance.getProperty().isPlayerHome()) {
            return new String(new char[]{'H', 'o', (char) (int) Math.abs(109L), 'e'});
        } else {
            if (instance.getProperty().getOwnership() == null) {
                return new String(new char[]{(char) (int) Math.abs(66.0), (char) Math.abs(117), 'y', ' ', (char) (int) Math.abs(80.0),
                        (char) (int) Math.abs(114.0F), 'o', 'p', 'e', (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(121.0)});
            } else {
                return instance.getProperty().getType().getDisplayName();
            }
        }
    }

    /**
     * Lays the dialog out from the top down. First comes a row holding the framed type image and a
     * details column, then a bottom row whose buttons depend on the form. Many callbacks capture
     * the instance and call getProperty() on it again later, so they act on whatever property it
     * holds at that moment. IllegalArgumentException is thrown when the upgrade logic meets a
     * level it has no constants for.
     */
    public PropertyDialog(final PropertyInstance instance) {
        super(titleFor(instance));
        final PropertyType type = instance.getProperty().getType();
        this.enableFullScreen();
        // Blocking depends on ownership alone, so an unowned home blocks too.
        setBlocking(instance.getProperty().getOwnership() == null);
        rootLayout = new StackLayout(new Size(355, 1));
        rootLayout.setStretchWidth(20);
        rootLayout.setStretchHeight(10);
        final HorizontalLayout row = new HorizontalLayout();
        rootLayout.add(row);
        final HorizontalLayout iconRow = new HorizontalLayout();
        row.add(iconRow);
        // The framed image arrives later, so this callback appends it to iconRow, which is already
        // in place as the first child of the row. The spacer and details column follow it no
        // matter when loading finishes.
        final CallbackParam<ICanvas> iconCallback = new CallbackParam<ICanvas>() {
            @Override
            public void perform(final ICanvas icanvas) {
                iconRow.add(new CanvasElement(icanvas));
            }
        };
        ItemPurchaseDialog.loadFramedImage(type.getImagePath(), iconCallback);
        // This 15-px gap is the same one that row4 uses below, and PropertyImageCallback adds it
        // to the OK-row spacer.
        row.add(new Spacer(15, 1));
        StackLayout details = new StackLayout();
        row.add(details);
        // extra holds either the sale price or the upgrade block. Every path adds it to details
        // exactly once, at the point in the column where that block belongs. Unowned non-home
        // properties add it here; owned properties and all homes add it in the upgrade section.
        StackLayout extra = new StackLayout();
        // Unowned properties, home or not, get the type name in size-24 text. Only non-home ones
        // also get the price placed in extra.
        if (instance.getProperty().getOwnership() == null) {
            final String name = type.getDisplayName();
            final TextElement nameText = new TextElement(name, new String(new char[]{'#', (char) (int) Math.abs(100L), 'b', (char) (int) Math.abs(99L), 'd',
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(56.0F)}));
            nameText.setFontSize(24);
            details.add(nameText);
            if (!instance.getProperty().isPlayerHome()) {
                details.add(extra);
                // The price is grouped by formatThousands, and a one-character prefix is placed
                // before it in the text below.
                final String formattedPrice = TextUtils.formatThousands(type.getPrice());
                final TextElement priceText = new TextElement(new String(new char[]{(char) (int) Math.abs(36.0)}) + formattedPrice,
                        new String(new char[]{(char) (int) Math.abs(35.0), (char) (int) Math.abs(99L), '7', (char) Math.abs(97),
                        (char) (int) Math.abs(101.0F), (char) Math.abs(55), (char) Math.abs(51)}));
                priceText.setFontSize(24);
                extra.add(priceText);
            }
        }
        details.add(new Spacer(1, 7));
        // Non-home properties, owned or not, show two rating rows, income and area, each made of
        // three images. The first image of each row uses a fixed path. The second takes its first
        // path for MEDIUM or HIGH, and the third takes its first path only for HIGH. So the number
        // of first-branch picks rises from 0 to 1 to 2 with the stat.
        if (!instance.getProperty().isPlayerHome()) {
            final ImageManager imgMan = MapScreen.getGameEngine().getImageManager();
            final StackLayout iconA = imgMan.loadLayoutImage(new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103L), 'f', (char) Math.abs(120), '/',
                    (char) (int) Math.abs(115L), (char) Math.abs(116), (char) (int) Math.abs(97.0F), 'r',
                    (char) (int) Math.abs(95.0F), 'y', (char) (int) Math.abs(101.0), (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(108L), 'o', (char) Math.abs(119), (char) (int) Math.abs(95L), '3',
                    (char) Math.abs(50), (char) (int) Math.abs(46.0), (char) Math.abs(112), 'n', 'g'}));
            final ImageManager imgMan2 = MapScreen.getGameEngine().getImageManager();
            final StackLayout iconB = imgMan2.loadLayoutImage(new String((type.getIncome().equals(PropertyType.PropertyStat.MEDIUM) || type.getIncome().equals(PropertyType.PropertyStat.HIGH)) ? new char[]{
                    (char) (int) Math.abs(47L), (char) (int) Math.abs(103.0), 'f',
                    (char) (int) Math.abs(120.0F), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(115.0),
                    (char) (int) Math.abs(116.0), 'a', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(95.0F),
                    'y', 'e', 'l', (char) Math.abs(108), (char) (int) Math.abs(111L), 'w', (char) Math.abs(95), '3',
                    (char) (int) Math.abs(50.0F), '.', (char) Math.abs(112), 'n', (char) Math.abs(103)
            } : new char[]{
                    '/', (char) (int) Math.abs(103L), (char) Math.abs(102), (char) Math.abs(120),
                    (char) (int) Math.abs(47L), (char) (int) Math.abs(115.0), 't', (char) Math.abs(97),
                    (char) (int) Math.abs(114.0F), (char) Math.abs(95), (char) (int) Math.abs(103L), 'r',
                    (char) Math.abs(101), 'y', (char) Math.abs(95), (char) (int) Math.abs(51.0),
                    (char) (int) Math.abs(50.0F), (char) (int) Math.abs(46.0), (char) (int) Math.abs(112L), 'n',
                    'g'
            }));
            final StackLayout iconC = MapScreen.getGameEngine().getImageManager().loadLayoutImage(new String((type.getIncome().equals(PropertyType.PropertyStat.HIGH)) ? new char[]{
                    '/', (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0), (char) Math.abs(120), '/',
                    's', 't', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(95.0F), 'y', 'e', (char) Math.abs(108), 'l', 'o', 'w',
                    (char) Math.abs(95), '3', (char) (int) Math.abs(50.0), '.', (char) (int) Math.abs(112.0F),
                    (char) (int) Math.abs(110.0), (char) Math.abs(103)
            } : new char[]{
                    '/', (char) (int) Math.abs(103.0), (char) (int) Math.abs(102.0),
                    (char) (int) Math.abs(120.0), '/', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(97.0F), 'r', (char) (int) Math.abs(95.0F), (char) (int) Math.abs(103.0),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(121L), '_',
                    (char) (int) Math.abs(51.0F), (char) Math.abs(50), (char) (int) Math.abs(46L),
                    (char) Math.abs(112), (char) Math.abs(110), 'g'
            }));
            final HorizontalLayout label = new HorizontalLayout(new LayoutElement[]{iconA, new Spacer(2, 1), iconB, new Spacer(2, 1), iconC});
            final TextElement incomeText = new TextElement(new String(new char[]{'I', 'n', (char) (int) Math.abs(99L), (char) (int) Math.abs(111.0F), 'm', 'e'}));
            incomeText.setFontSize(18);
            // Both row labels share a 60×25 preferred size and the same 10-px gap, so the income
            // and area images start at the same x.
            incomeText.setPreferredSize(new Size(60, 25));
            incomeText.setVAlign(30);
            details.add(new HorizontalLayout(new LayoutElement[]{incomeText, new Spacer(10, 1), label}));
            details.add(new Spacer(1, 5));
            final ImageManager imgMan3 = MapScreen.getGameEngine().getImageManager();
            final StackLayout iconD = imgMan3.loadLayoutImage(new String(new char[]{'/', (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0), (char) (int) Math.abs(120.0),
                    (char) (int) Math.abs(47.0), (char) Math.abs(115), (char) (int) Math.abs(116L), (char) Math.abs(97),
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(95.0), 'y', (char) (int) Math.abs(101.0F),
                    (char) Math.abs(108), (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0), 'w', '_',
                    (char) Math.abs(51), '2', '.', (char) (int) Math.abs(112L), (char) (int) Math.abs(110.0), 'g'}));
            final ImageManager imgMan4 = MapScreen.getGameEngine().getImageManager();
            // Same scheme as the income row, but driven by getArea instead of getIncome.
            final StackLayout iconE = imgMan4.loadLayoutImage(new String((type.getArea().equals(PropertyType.PropertyStat.MEDIUM) || type.getArea().equals(PropertyType.PropertyStat.HIGH)) ? new char[]{
                    (char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102L),
                    (char) (int) Math.abs(120L), '/', (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0),
                    (char) Math.abs(97), 'r', '_', (char) Math.abs(121), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(108.0F), (char) (int) Math.abs(108.0), 'o', (char) (int) Math.abs(119.0),
                    (char) (int) Math.abs(95.0), (char) (int) Math.abs(51.0), (char) (int) Math.abs(50.0F), '.',
                    'p', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F)
            } : new char[]{
                    (char) (int) Math.abs(47L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0F),
                    (char) Math.abs(120), '/', (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(95.0),
                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F),
                    (char) Math.abs(121), (char) (int) Math.abs(95.0F), '3', (char) Math.abs(50),
                    (char) (int) Math.abs(46.0F), 'p', (char) (int) Math.abs(110.0F), 'g'
            }));
            final ImageManager imgMan5 = MapScreen.getGameEngine().getImageManager();
            final StackLayout iconF = imgMan5.loadLayoutImage(new String((type.getArea().equals(PropertyType.PropertyStat.HIGH)) ? new char[]{
                    (char) (int) Math.abs(47.0F), (char) Math.abs(103), (char) (int) Math.abs(102.0F),
                    (char) (int) Math.abs(120L), '/', (char) Math.abs(115), (char) Math.abs(116),
                    (char) Math.abs(97), 'r', (char) Math.abs(95), (char) Math.abs(121),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(108L), 'l', (char) (int) Math.abs(111.0F),
                    'w', '_', (char) (int) Math.abs(51.0F), '2', (char) (int) Math.abs(46.0),
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F)
            } : new char[]{
                    (char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0),
                    (char) (int) Math.abs(120.0), '/', (char) Math.abs(115), (char) Math.abs(116),
                    (char) (int) Math.abs(97L), 'r', (char) Math.abs(95), (char) (int) Math.abs(103.0F), 'r',
                    (char) Math.abs(101), (char) (int) Math.abs(121.0F), '_', (char) (int) Math.abs(51.0), '2',
                    (char) (int) Math.abs(46.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(103.0F)
            }));
            final HorizontalLayout label2 = new HorizontalLayout(new LayoutElement[]{iconD, new Spacer(2, 1), iconE, new Spacer(2, 1), iconF});
            final TextElement areaText = new TextElement(new String(new char[]{'A', (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(97.0)}));
            areaText.setFontSize(18);
            areaText.setPreferredSize(new Size(60, 25));
            areaText.setVAlign(30);
            details.add(new HorizontalLayout(new LayoutElement[]{areaText, new Spacer(10, 1), label2}));
        } else {
            // Homes show a level bonus instead of ratings. MIDDLECLASS gives MIDDLE_BONUS and
            // UPPERCLASS gives UPPER_BONUS. Any other level leaves 0, which shows an empty row.
            int bonus = 0;
            if (instance.getProperty().getType().getLevel().equals(PropertyType.PropertyLevel.MIDDLECLASS)) {
                bonus = GameConstants.MIDDLE_BONUS;
            } else if (instance.getProperty().getType().getLevel().equals(PropertyType.PropertyLevel.UPPERCLASS)) {
                bonus = GameConstants.UPPER_BONUS;
            }
            // Has a fixed 30-px height and is added even when empty, so the column keeps a bonus
            // line's height whether or not a bonus is shown.
            final StackLayout bonusRow = new StackLayout(new Size(1, 30));
            if (bonus > 0) {
                final HorizontalLayout bonusRowInner = new HorizontalLayout();
                final ImageManager imgMan6 = MapScreen.getGameEngine().getImageManager();
                // getReady returns a bitmap straight away, which ImageButton needs at
                // construction. The rating rows above instead get placeholder layouts from
                // loadLayoutImage.
                final PlatformBitmap ic1 = imgMan6.getReady(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0), (char) (int) Math.abs(102.0),
                        (char) Math.abs(120), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(100L), 'i', 'a', 'l',
                        (char) Math.abs(111), (char) (int) Math.abs(103.0), (char) (int) Math.abs(47L),
                        (char) (int) Math.abs(112.0F), 'r', 'o', (char) Math.abs(102), (char) Math.abs(105), 'l', 'e',
                        (char) (int) Math.abs(47L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(115.0F), 'p', (char) (int) Math.abs(101.0), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(116.0), '.', (char) Math.abs(112), (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(103.0)}));
                bonusRowInner.add(new ImageButton(ic1));
                // Text is the bonus number followed by a fixed suffix. Starting from an empty
                // string makes the int join as text. For example, a bonus of 10 gives "10" plus
                // the suffix.
                final TextElement bonusText = new TextElement(new String(new char[0]) + bonus + new String(new char[]{
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(98.0), 'o', (char) Math.abs(110),
                        (char) Math.abs(117), (char) Math.abs(115)
                }), new String(new char[]{
                        (char) (int) Math.abs(35.0), (char) Math.abs(99), '7', 'a', (char) (int) Math.abs(101.0),
                        '7', (char) (int) Math.abs(51.0)
                }));
                bonusText.setFontSize(18);
                bonusRowInner.add(bonusText);
                // This 5-px gap is added only when a bonus is shown, so an empty bonus row sits
                // directly under the spacer above it.
                details.add(new Spacer(1, 5));
                bonusRow.add(bonusRowInner);
            }
            details.add(bonusRow);
        }
        // Owned properties and all homes get the upgrade block. An upgrade exists only while
        // getNextLevelType returns non-null; otherwise two blank texts stand in its place. Unowned
        // non-home properties skip this section, having already added extra with the price.
        if (instance.getProperty().getOwnership() != null || instance.getProperty().isPlayerHome()) {
            details.add(new Spacer(1, 19));
            final PropertyType nextType = type.getNextLevelType();
            if (nextType != null) {
                details.add(extra);
                final TextElement upgradeText = new TextElement(new String(new char[]{
                        (char) (int) Math.abs(85.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(103L),
                        'r', (char) (int) Math.abs(97.0F), (char) Math.abs(100), (char) (int) Math.abs(101.0F)
                }));
                upgradeText.setFontSize(18);
                extra.add(upgradeText);
                extra.add(new Spacer(1, 2));
                final HorizontalLayout row2 = new HorizontalLayout();
                extra.add(row2);
                // All three start at 0 and are set per case below. bonus2 stays 0 for every
                // non-home upgrade, which later selects the plain-text confirmation and a zero
                // respect icon.
                int price = 0;
                int bonus2 = 0;
                int requiredAmount = 0;
                // Non-home upgrades cost the next type's price and require LIMIT_A from LOWERCLASS
                // or LIMIT_B from MIDDLECLASS. Any other level that still has a next type throws,
                // which aborts building the dialog.
                if (!instance.getProperty().isPlayerHome()) {
                    price = nextType.getPrice();
                    if (instance.getProperty().getType().getLevel().equals(PropertyType.PropertyLevel.LOWERCLASS)) {
                        requiredAmount = GameConstants.LIMIT_A;
                    } else {
                        if (!instance.getProperty().getType().getLevel().equals(PropertyType.PropertyLevel.MIDDLECLASS)) {
                            throw new IllegalArgumentException(instance.getProperty().getType().toString());
                        }
                        requiredAmount = GameConstants.LIMIT_B;
                    }
                } else {
                    // Home upgrades use fixed constants instead of the next type's price.
                    // LOWERCLASS costs AMOUNT_A, grants MIDDLE_BONUS and requires
                    // LOWER_HOME_UPGRADE_RESPECT. MIDDLECLASS costs AMOUNT_C, grants UPPER_BONUS
                    // and requires AMOUNT_D. Other levels throw.
                    if (instance.getProperty().getType().getLevel().equals(PropertyType.PropertyLevel.LOWERCLASS)) {
                        price = GameConstants.AMOUNT_A;
                        bonus2 = GameConstants.MIDDLE_BONUS;
                        requiredAmount = GameConstants.LOWER_HOME_UPGRADE_RESPECT;
                    } else {
                        if (!instance.getProperty().getType().getLevel().equals(PropertyType.PropertyLevel.MIDDLECLASS)) {
                            throw new IllegalArgumentException(instance.getProperty().getType().toString());
                        }
                        price = GameConstants.AMOUNT_C;
                        bonus2 = GameConstants.UPPER_BONUS;
                        requiredAmount = GameConstants.AMOUNT_D;
                    }
                }
                // priceText is also used in the confirmation text inside the upgrade action, so
                // the label and the question show the same formatted price.
                final String priceText = TextUtils.formatThousands(price);
                final TextElement upgradePriceText = new TextElement(new String(new char[]{(char) (int) Math.abs(36.0)}) + priceText,
                        new String(new char[]{'#', (char) Math.abs(99), (char) Math.abs(55), (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(101.0), '7', (char) (int) Math.abs(51.0F)}));
                // Same size as the blank placeholder in the no-upgrade case, so the block height
                // matches.
                upgradePriceText.setFontSize(24);
                row2.add(upgradePriceText);
                row2.add(new Spacer(10, 1));
                // The profile captured here is queried again on every tap, so the checks use its
                // values at tap time, not at construction.
                final Profile profile = MapScreen.getInstance().getPlayer().getProfile();
                // True for a non-home property whose level compares at or above the player's home
                // level under PropertyLevel's compareTo. For example, a MIDDLECLASS property is
                // blocked while the home is also MIDDLECLASS. Homes themselves are never blocked
                // by this rule.
                final boolean isDimmed4 = !instance.getProperty().isPlayerHome() && instance.getProperty().getType().getLevel().compareTo(profile.getPlayerHomeProperty().getType().getLevel()) >= 0;
                // Final copies of price, requiredAmount and bonus2. Those locals start at 0 and
                // are reassigned above, so the anonymous callback cannot capture them directly.
                final int isDimmed = price;
                final int isDimmed2 = requiredAmount;
                final int isDimmed3 = bonus2;
                // Runs on every button hit. The checks run in a fixed order, and the first one
                // that matches shows its notice and stops the action. The order is: the level
                // block, then the required total value (skipped while the engine config is busy),
                // then cash. Only when all pass does the confirmation appear.
                final Callback upgradeAction = new Callback() {
                    // Set just before the first confirmation opens and never cleared. After that,
                    // a hit that passes the checks returns at once, while failing checks still
                    // show their notices.
                    boolean started;

                    @Override
                    public void perform() {
                        if (isDimmed4) {
                            new TimedDialog(new String(new char[]{(char) (int) Math.abs(85.0), (char) (int) Math.abs(112.0F),
                                    (char) Math.abs(103), (char) (int) Math.abs(114L), (char) (int) Math.abs(97L),
                                    (char) Math.abs(100), (char) (int) Math.abs(101L), (char) Math.abs(32),
                                    (char) (int) Math.abs(121L), 'o', 'u', (char) (int) Math.abs(114.0),
                                    (char) Math.abs(32), 'o', (char) (int) Math.abs(119.0), (char) Math.abs(110), ' ',
                                    (char) (int) Math.abs(104.0F), (char) Math.abs(111), (char) (int) Math.abs(117L),
                                    's', (char) Math.abs(101), ' ', 'f', (char) (int) Math.abs(105.0F), 'r',
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(46.0F)}), true).addToScreen();
                        } else if (profile.getTotalValue() < isDimmed2 && !MapScreen.getEngineConfig().busy) {
                            // Loads an image first and opens the notice from its callback, with
                            // the required amount placed inside the message.
                            MapScreen.getGameEngine().getImageManager().onReady(new String(new char[]{(char) (int) Math.abs(47.0F), 'g',
                                    (char) (int) Math.abs(102.0F), 'x', (char) (int) Math.abs(47.0),
                                    (char) (int) Math.abs(111L), 'u', (char) (int) Math.abs(116.0), 'o', 'f',
                                    (char) (int) Math.abs(114.0F), 'e', (char) Math.abs(115), 'p',
                                    (char) (int) Math.abs(101.0), 'c', (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(46L), (char) (int) Math.abs(112.0F), 'n',
                                    (char) Math.abs(103)}), new ImageManager.ImageLoadCallback() {
                                @Override
                                public void onImageLoaded(final PlatformBitmap bitmap) {
                                    new TimedDialog(bitmap, new String(new char[]{(char) Math.abs(89), (char) (int) Math.abs(111L), 'u',
                                            (char) Math.abs(32), (char) Math.abs(110), 'e',
                                            (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(32L)}) + isDimmed2
                                            + new String(new char[]{' ', 'r', (char) Math.abs(101),
                                            (char) (int) Math.abs(115.0), 'p', 'e', (char) (int) Math.abs(99.0F), 't',
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0),
                                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(32L), 'u',
                                            (char) (int) Math.abs(112.0), 'g', (char) (int) Math.abs(114.0), 'a', 'd',
                                            'e', (char) (int) Math.abs(32.0F), (char) Math.abs(116),
                                            (char) (int) Math.abs(111.0), ' ', (char) Math.abs(110),
                                            (char) (int) Math.abs(101.0), (char) Math.abs(120), 't',
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(108.0F), 'e',
                                            (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F), 'l', '.'}),
                                            true).addToScreen();
                                }
                            });
                        } else if (profile.getCash() < isDimmed) {
                            // Cash is below the upgrade price, so the shared hint from
                            // ItemPurchaseDialog is shown instead of a confirmation.
                            ItemPurchaseDialog.showKillForMoneyHint();
                        } else {
                            if (started) {
                                return;
                            }
                            started = true;
                            LayoutElement f = null;
                            // Uses a plain text question when there is no bonus to show: any
                            // non-home upgrade, or a home whose bonus2 is 0. Otherwise it builds a
                            // row with the bonus image and amount.
                            if (!instance.getProperty().isPlayerHome() || isDimmed3 == 0) {
                                f = new TextElement(new String(new char[]{'U', (char) (int) Math.abs(112.0),
                                        (char) (int) Math.abs(103L), (char) Math.abs(114), 'a',
                                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0F), 'h',
                                        (char) (int) Math.abs(101.0F), (char) Math.abs(32), 'p',
                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111L), 'p',
                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(116L), (char) (int) Math.abs(121.0),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(102L),
                                        (char) (int) Math.abs(111.0), 'r', ' ', (char) (int) Math.abs(36.0)}) + priceText
                                        + new String(new char[]{(char) (int) Math.abs(63L)}));
                            } else if (instance.getProperty().isPlayerHome()) {
                                // This row is a new local that shadows the constructor's row
                                // within this callback. It is used only as the confirmation
                                // content.
                                final HorizontalLayout row = new HorizontalLayout();
                                f = row;
                                final StackLayout bonusIcon = MapScreen.getGameEngine().getImageManager()
                                        .loadLayoutImage(new String(new char[]{(char) (int) Math.abs(47.0F), 'g', 'f', 'x',
                                        (char) Math.abs(47), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0F),
                                        (char) (int) Math.abs(97.0F), 'l', 'o', (char) (int) Math.abs(103.0), '/', 'p',
                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(111L), (char) Math.abs(102), 'i',
                                        'l', (char) (int) Math.abs(101.0F), '/', 'r', 'e', (char) Math.abs(115),
                                        (char) Math.abs(112), (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0), 't',
                                        '.', (char) Math.abs(112), (char) (int) Math.abs(110.0F), (char) Math.abs(103)}));
                                row.add(new TextElement(new String(new char[]{(char) (int) Math.abs(85L),
                                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(103L), (char) Math.abs(114),
                                        'a', (char) Math.abs(100), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0F),
                                        (char) (int) Math.abs(104.0), 'e', ' ', (char) (int) Math.abs(112L), 'r',
                                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(112.0),
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0),
                                        (char) (int) Math.abs(116L), (char) (int) Math.abs(121.0),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(102L), 'o', (char) Math.abs(114),
                                        (char) Math.abs(32), (char) Math.abs(36)}) + priceText
                                        + new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(40L)})));
                                // The row reads, in order: price text, bonus image, bonus amount
                                // in its own style, then a closing text.
                                row.add(bonusIcon);
                                row.add(new TextElement(new String(new char[0]) + isDimmed3,
                                        new String(new char[]{'#', 'C', (char) Math.abs(67), (char) (int) Math.abs(67.0F),
                                        'C', 'C', 'A'})));
                                row.add(new TextElement(new String(new char[]{(char) (int) Math.abs(32L), 'b',
                                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F),
                                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(115.0F), ')',
                                        (char) (int) Math.abs(63L)})));
                            }
                            // The confirm callback only logs and sends the request. Every
                            // game-state change sits in describeResponse below, and raiseError
                            // turns a failure into a RuntimeException.
                            new ConfirmDialog2(f, new Callback() {
                                @Override
                                public void perform() {
                                    Log.debug(new String(new char[]{(char) Math.abs(67),
                                            (char) (int) Math.abs(104.0F), 'e', (char) Math.abs(99), (char) Math.abs(107),
                                            (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F),
                                            (char) (int) Math.abs(103.0F), ' ', (char) Math.abs(99),
                                            (char) (int) Math.abs(108L), (char) (int) Math.abs(105.0F),
                                            (char) (int) Math.abs(101.0F), (char) Math.abs(110), (char) Math.abs(116), ' ',
                                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0F),
                                            (char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(110.0),
                                            (char) (int) Math.abs(108.0F), 'i', 'n', 'e', (char) (int) Math.abs(32.0F),
                                            (char) Math.abs(98), (char) (int) Math.abs(101.0), (char) (int) Math.abs(102.0),
                                            'o', 'r', (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(112L),
                                            (char) (int) Math.abs(114.0F), (char) Math.abs(111),
                                            (char) (int) Math.abs(112L), (char) (int) Math.abs(101L),
                                            (char) (int) Math.abs(114.0), 't', (char) Math.abs(121), ' ',
                                            (char) Math.abs(117), (char) (int) Math.abs(112.0), (char) Math.abs(103), 'r',
                                            (char) (int) Math.abs(97.0F), 'd', (char) (int) Math.abs(101L)}));
                                    // Requests GameConstants.ENDPOINT with the configured user
                                    // agent. describeResponse never reads the response text.
                                    MapScreen.getConnection().requestRaw(GameConstants.ENDPOINT, MapScreen.getEngineConfig().userAgent, new RequestHandler<String, Void>(null) {
                                        @Override
                                        public void raiseError(final Throwable thrbl) {
                                            throw new RuntimeException(new String(new char[]{'V', (char) Math.abs(101),
                                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(115L),
                                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), 'n', '/',
                                                    (char) Math.abs(111), 'n', 'l', (char) (int) Math.abs(105.0F),
                                                    (char) Math.abs(110), (char) (int) Math.abs(101L),
                                                    (char) (int) Math.abs(32.0), (char) Math.abs(99),
                                                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(101.0),
                                                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0F), ' ', 'f',
                                                    'a', (char) Math.abs(105), (char) (int) Math.abs(108.0F),
                                                    (char) (int) Math.abs(101.0F), (char) Math.abs(100),
                                                    (char) Math.abs(32), (char) (int) Math.abs(98L), 'e',
                                                    (char) Math.abs(102), 'o', (char) (int) Math.abs(114L),
                                                    (char) Math.abs(101), ' ', (char) (int) Math.abs(112L), 'r',
                                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(112.0F), 'e', 'r',
                                                    't', (char) (int) Math.abs(121L), (char) (int) Math.abs(32.0),
                                                    (char) Math.abs(117), (char) (int) Math.abs(112L), 'g',
                                                    (char) (int) Math.abs(114.0F), 'a', 'd', (char) (int) Math.abs(101.0)}));
                                        }

                                        @Override
                                        public String describeResponse(final String response) {
                                            Log.debug(new String(new char[]{(char) (int) Math.abs(67L),
                                                    'h', (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0),
                                                    (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0F), 'd',
                                                    (char) (int) Math.abs(32.0F), (char) Math.abs(111), 'n', 'l', 'i',
                                                    (char) Math.abs(110), 'e', (char) (int) Math.abs(32.0), 'O',
                                                    (char) Math.abs(75)}));
                                            // Subtracts the price through adjustStat before
                                            // upgradeProperty runs, so it is already gone when the
                                            // map callback fires. For example, a price of 5000
                                            // against 12000 leaves 7000.
                                            MapScreen.getInstance().getPlayer().adjustStat(-isDimmed);
                                            MapScreen.getInstance().getMap().upgradeProperty(instance.getProperty(), new Callback() {
                                                @Override
                                                public void perform() {
                                                    // The map screen is reopened only when the engine
                                                    // config is not busy. The log line, multiplayer
                                                    // message and notice happen either way.
                                                    if (!MapScreen.getEngineConfig().busy) {
                                                        MapScreen.getInstance().openScreen(null, false, true);
                                                    }
                                                    MapScreen.logMessage(new String(new char[]{(char) Math.abs(80),
                                                            (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0F),
                                                            (char) Math.abs(121), (char) (int) Math.abs(101L),
                                                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F),
                                                            'u', (char) (int) Math.abs(112.0F), (char) Math.abs(103), 'r',
                                                            (char) (int) Math.abs(97L), 'd', (char) (int) Math.abs(101L),
                                                            (char) (int) Math.abs(100.0F), ' ', (char) Math.abs(112),
                                                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F),
                                                            'p', (char) Math.abs(101), 'r', 't', (char) Math.abs(121),
                                                            (char) (int) Math.abs(32L), '['}) + String.valueOf(instance)
                                                            + new String(new char[]{(char) Math.abs(93)}));
                                                    // Sends a PropertyUpgraded message only when a
                                                    // session exists and getHost() returns null.
                                                    if (MultiplayerManager.getInstance().getCurrentSession() != null
                                                            && MultiplayerManager.getInstance().getHost() == null) {
                                                        MapScreen.getInstance()
                                                                .sendMessage(new CometMessagePlayer.PropertyUpgraded(instance.getProperty()));
                                                    }
                                                    // The notice's callback closes this dialog and sets
                                                    // the player state to 0. It then floats a RESPECT
                                                    // icon carrying bonus2, which is 0 for every
                                                    // non-home upgrade.
                                                    final Widget tooltip = new TimedDialog(new String(new char[]{(char) (int) Math.abs(80.0F),
                                                            (char) (int) Math.abs(117.0), (char) (int) Math.abs(114.0), 'c',
                                                            'h', (char) (int) Math.abs(97.0F),
                                                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0),
                                                            (char) (int) Math.abs(32.0F), 'c',
                                                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109.0),
                                                            'p', (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0),
                                                            (char) (int) Math.abs(116.0F), (char) Math.abs(101),
                                                            (char) (int) Math.abs(33.0)}), true, new Callback() {
                                                        @Override
                                                        public void perform() {
                                                            WindowManager.getInstance().close(PropertyDialog.this);
                                                            MapScreen.getInstance().getPlayer().setState(0);
                                                            MapScreen.getInstance().addDrawable(new FloatingBonusIcon(MapScreen.getInstance()
                                                                    .getPlayer(), FloatingBonusType.RESPECT, isDimmed3));
                                                        }
                                                    });
                                                    tooltip.enableFullScreen();
                                                    // The cast holds because tooltip was built as a
                                                    // TimedDialog; it is typed as Widget only in its
                                                    // declaration.
                                                    final TimedDialog timedDialog = (TimedDialog) tooltip;
                                                    timedDialog.setDisplayDuration(700);
                                                    timedDialog.addToScreen();
                                                }
                                            });
                                            return new String(new char[]{'V', 'e', 'r', (char) (int) Math.abs(115.0),
                                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111L), 'n', ' ',
                                                    (char) (int) Math.abs(99.0), 'h', 'e', 'c', (char) Math.abs(107),
                                                    (char) (int) Math.abs(32.0), (char) Math.abs(99),
                                                    (char) (int) Math.abs(111L), (char) (int) Math.abs(109L), 'p',
                                                    (char) Math.abs(108), (char) (int) Math.abs(101.0),
                                                    (char) Math.abs(116), 'e'});
                                        }
                                    });
                                }
                            }, null).addToScreen();
                        }
                    }
                };
                final ImageManager imgMan7 = MapScreen.getGameEngine().getImageManager();
                // The button bitmap is fetched ready-made. The hitTest override ignores its
                // coordinates, runs the upgrade action on every call and returns true each time.
                final ImageButton button = new ImageButton(imgMan7.getReady(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0F), 'x',
                        (char) (int) Math.abs(47L), (char) Math.abs(100), 'i', (char) (int) Math.abs(97L), 'l',
                        (char) (int) Math.abs(111.0F), (char) Math.abs(103), '/', (char) Math.abs(115),
                        (char) Math.abs(104), (char) Math.abs(111), (char) (int) Math.abs(112L), '/',
                        (char) (int) Math.abs(98.0F), (char) (int) Math.abs(117.0F), 'y', (char) Math.abs(98),
                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0), 't', (char) (int) Math.abs(111.0F),
                        (char) (int) Math.abs(110.0F), (char) Math.abs(95), (char) (int) Math.abs(115.0),
                        (char) (int) Math.abs(109.0), (char) Math.abs(97), (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(46.0), 'p', 'n',
                        (char) (int) Math.abs(103L)}))) {
                    @Override
                    public boolean hitTest(final int x, final int y, final int width, final int height) {
                        upgradeAction.perform();
                        return true;
                    }
                };
                // The 0.4 alpha mirrors isDimmed4. The button still reacts, and the action then
                // shows the level notice.
                if (isDimmed4) {
                    button.setAlpha(0.4F);
                }
                row2.add(button);
            } else {
                // No next level. Two single-space texts at sizes 18 and 24, matching the upgrade
                // label and price, keep the column close to an upgrade block's height.
                details.add(extra);
                final TextElement blankText = new TextElement(new String(new char[]{(char) (int) Math.abs(32L)}));
                blankText.setFontSize(18);
                extra.add(blankText);
                final TextElement blankText2 = new TextElement(new String(new char[]{(char) (int) Math.abs(32L)}));
                blankText2.setFontSize(24);
                extra.add(blankText2);
            }
        }
        details.add(new Spacer(1, 10));
        // Bottom rows: buy and cancel for an unowned non-home property, the bar image with collect
        // and OK for an owned non-home property, and a centered OK for any home.
        if (!instance.getProperty().isPlayerHome()) {
            if (instance.getProperty().getOwnership() == null) {
                final HorizontalLayout row3 = new HorizontalLayout();
                rootLayout.add(new Spacer(1, 20));
                rootLayout.add(row3);
                row3.setHAlign(110);
                final ImageManager imgMan8 = MapScreen.getGameEngine().getImageManager();
                // loadLayoutAsync returns a placeholder that row3 holds right away. When the
                // bitmap arrives, the callback replaces the placeholder's children with the real
                // button, so the row never needs rebuilding.
                final LayoutElement buyButton = imgMan8.loadLayoutAsync(new String(new char[]{'/', (char) (int) Math.abs(103.0), (char) (int) Math.abs(102L), 'x', '/', 'd',
                        (char) Math.abs(105), (char) (int) Math.abs(97.0F), 'l', (char) (int) Math.abs(111.0F), 'g',
                        (char) (int) Math.abs(47.0F), (char) Math.abs(115), (char) (int) Math.abs(104.0F), 'o', 'p',
                        '/', (char) Math.abs(98), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(121.0),
                        (char) (int) Math.abs(98L), (char) (int) Math.abs(117.0F), (char) Math.abs(116),
                        (char) Math.abs(116), 'o', (char) (int) Math.abs(110.0F), '_', (char) (int) Math.abs(108.0F),
                        'a', 'r', 'g', (char) (int) Math.abs(101.0), '.', (char) (int) Math.abs(112.0F),
                        (char) (int) Math.abs(110.0), 'g'}), new ImageManager.ImageLayoutCallback() {
                    @Override
                    public void onLoaded(final PlatformBitmap bitmap, final StackLayout layout) {
                        layout.clearChildren();
                        layout.add(new ImageButton(bitmap) {
                            // Guards against opening a second confirmation. It is set before the
                            // first one opens and never reset.
                            boolean clicked;

                            @Override
                            public boolean hitTest(final int x, final int y, final int width, final int height) {
                                // Price and requirement are recomputed on every hit. LOWERCLASS
                                // needs LIMIT_C, MIDDLECLASS LIMIT_A and UPPERCLASS LIMIT_B, so
                                // LIMIT_A gates both buying a MIDDLECLASS property and upgrading a
                                // LOWERCLASS one. An unknown level throws here at tap time, not
                                // when the dialog is built.
                                final int price = type.getPrice();
                                int requiredAmount;
                                if (type.getLevel().equals(PropertyType.PropertyLevel.LOWERCLASS)) {
                                    requiredAmount = GameConstants.LIMIT_C;
                                } else if (type.getLevel().equals(PropertyType.PropertyLevel.MIDDLECLASS)) {
                                    requiredAmount = GameConstants.LIMIT_A;
                                } else {
                                    if (!type.getLevel().equals(PropertyType.PropertyLevel.UPPERCLASS)) {
                                        throw new IllegalArgumentException(instance.getProperty().getType().toString());
                                    }
                                    requiredAmount = GameConstants.LIMIT_B;
                                }
                                final String priceText = TextUtils.formatThousands(price);
                                final Profile profile = MapScreen.getInstance().getProfile();
                                // Same order as the upgrade action: required total value (skipped
                                // while busy), then cash, then the single-confirmation guard.
                                // Every branch returns true.
                                if (profile.getTotalValue() < requiredAmount && !MapScreen.getEngineConfig().busy) {
                                    final int required = requiredAmount;
                                    MapScreen.getGameEngine().getImageManager().onReady(new String(new char[]{(char) (int) Math.abs(47.0F), 'g', 'f', 'x',
                                            (char) Math.abs(47), (char) (int) Math.abs(111L),
                                            (char) (int) Math.abs(117.0F), (char) Math.abs(116),
                                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(102.0F),
                                            (char) (int) Math.abs(114.0), 'e', 's', (char) (int) Math.abs(112.0),
                                            (char) (int) Math.abs(101L), 'c', 't', (char) Math.abs(46),
                                            (char) Math.abs(112), (char) (int) Math.abs(110.0),
                                            (char) (int) Math.abs(103.0)}), new ImageManager.ImageLoadCallback() {
                                        @Override
                                        public void onImageLoaded(final PlatformBitmap bitmap) {
                                            new TimedDialog(bitmap, new String(new char[]{(char) (int) Math.abs(89.0F), 'o',
                                                    (char) (int) Math.abs(117L), (char) (int) Math.abs(32.0F),
                                                    (char) (int) Math.abs(110L), 'e', 'e',
                                                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0)}) + required
                                                    + new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0),
                                                    'e', 's', (char) (int) Math.abs(112.0),
                                                    (char) (int) Math.abs(101.0F), 'c', (char) (int) Math.abs(116.0F),
                                                    ' ', (char) Math.abs(116), (char) Math.abs(111), ' ', 'b', 'u',
                                                    (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32L),
                                                    (char) Math.abs(116), 'h', 'i', (char) (int) Math.abs(115.0),
                                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L), 'r',
                                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(112L), 'e',
                                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(116L), 'y',
                                                    (char) (int) Math.abs(46L)}), true).addToScreen();
                                        }
                                    });
                                    return true;
                                }
                                if (profile.getCash() < price) {
                                    ItemPurchaseDialog.showKillForMoneyHint();
                                    return true;
                                }
                                if (clicked) {
                                    return true;
                                }
                                clicked = true;
                                // The question embeds the formatted price. Only the confirm
                                // callback acts; ConfirmDialog2 gets null as its third argument.
                                new ConfirmDialog2(new String(new char[]{(char) Math.abs(66), (char) Math.abs(117), 'y',
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0F),
                                        (char) (int) Math.abs(104L), (char) Math.abs(101), ' ', 'p',
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F),
                                        (char) (int) Math.abs(112.0), 'e', 'r', (char) (int) Math.abs(116.0),
                                        (char) Math.abs(121), (char) Math.abs(32), (char) (int) Math.abs(102.0), 'o',
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(36.0)}) + priceText
                                        + new String(new char[]{(char) (int) Math.abs(63L)}), new Callback() {
                                    @Override
                                    public void perform() {
                                        Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F),
                                                (char) (int) Math.abs(104.0), (char) (int) Math.abs(101L),
                                                (char) (int) Math.abs(99.0), (char) (int) Math.abs(107L),
                                                (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103.0F), ' ',
                                                'c', (char) (int) Math.abs(108.0), (char) (int) Math.abs(105L),
                                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0), 't',
                                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0), 's',
                                                (char) (int) Math.abs(32.0F), 'o', (char) (int) Math.abs(110.0F), 'l',
                                                'i', (char) Math.abs(110), (char) (int) Math.abs(101.0F),
                                                (char) (int) Math.abs(32.0F), (char) Math.abs(98),
                                                (char) (int) Math.abs(101L), 'f', 'o', (char) (int) Math.abs(114L),
                                                (char) Math.abs(101), (char) (int) Math.abs(32.0F), 'p',
                                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(111L),
                                                (char) Math.abs(112), (char) (int) Math.abs(101L), (char) Math.abs(114),
                                                (char) Math.abs(116), 'y', (char) Math.abs(32),
                                                (char) (int) Math.abs(112.0), 'u', (char) (int) Math.abs(114.0),
                                                (char) (int) Math.abs(99.0), (char) (int) Math.abs(104.0F),
                                                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115L),
                                                (char) (int) Math.abs(101.0F)}));
                                        // As in the upgrade path, ownership and cash change only
                                        // in describeResponse, and a failure surfaces as a
                                        // RuntimeException from raiseError.
                                        MapScreen.getConnection().requestRaw(GameConstants.ENDPOINT, MapScreen.getEngineConfig().userAgent, new RequestHandler<String, Void>(null) {
                                            @Override
                                            public void raiseError(final Throwable thrbl) {
                                                throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(86L),
                                                        (char) (int) Math.abs(101L), (char) Math.abs(114),
                                                        (char) (int) Math.abs(115.0F), 'i', (char) Math.abs(111),
                                                        (char) (int) Math.abs(110L), (char) (int) Math.abs(47.0),
                                                        (char) (int) Math.abs(111L), 'n', (char) (int) Math.abs(108.0),
                                                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), 'e',
                                                        (char) Math.abs(32), 'c', (char) (int) Math.abs(104L),
                                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99.0), 'k',
                                                        ' ', (char) (int) Math.abs(102L), 'a', 'i',
                                                        (char) Math.abs(108), (char) (int) Math.abs(101.0F), 'd',
                                                        (char) Math.abs(32), 'b', 'e', (char) (int) Math.abs(102L),
                                                        (char) Math.abs(111), (char) (int) Math.abs(114.0),
                                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
                                                        (char) (int) Math.abs(112.0F), 'r',
                                                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(112.0F),
                                                        'e', (char) (int) Math.abs(114L), 't', 'y',
                                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L),
                                                        (char) (int) Math.abs(117.0), (char) Math.abs(114),
                                                        (char) (int) Math.abs(99.0F), 'h', (char) (int) Math.abs(97L),
                                                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0F)}));
                                            }

                                            @Override
                                            public String describeResponse(final String response) {
                                                Log.debug(new String(new char[]{'C', 'h',
                                                        (char) (int) Math.abs(101L), (char) Math.abs(99),
                                                        (char) (int) Math.abs(107.0), 'e', (char) (int) Math.abs(100L),
                                                        ' ', (char) (int) Math.abs(111L), 'n',
                                                        (char) (int) Math.abs(108.0F), (char) Math.abs(105), 'n', 'e',
                                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(79L),
                                                        (char) (int) Math.abs(75.0)}));
                                                // Records the purchase in stats, tagged with the
                                                // type's display name after a short separator.
                                                Stats.logResourceDetail(Stats.StatsResource.BUY,
                                                        new String(new char[]{(char) Math.abs(32), (char) Math.abs(45),
                                                        (char) (int) Math.abs(32.0F)}) + type.getDisplayName());
                                                // The price is taken before the ownership exists, in
                                                // the same order as the upgrade path.
                                                MapScreen.getInstance().getPlayer().adjustStat(-price);
                                                // Creates the ownership with 0L as its first
                                                // argument for this property and profile. It is
                                                // attached to the property and added to the
                                                // profile's list, so both sides see it.
                                                final PropertyOwnership propertyOwnership = new PropertyOwnership(0L, instance.getProperty(), profile);
                                                instance.getProperty().setOwnership(propertyOwnership);
                                                profile.getProperties().add(propertyOwnership);
                                                // Reached through getOwnership(), so it relies on
                                                // setOwnership having run just before. This is the
                                                // same call the collect path makes after a
                                                // collection.
                                                instance.getProperty().getOwnership().setLastCollection(System.currentTimeMillis());
                                                // If the sprite still has its sale sign, the for-sale time is
                                                // reset to 0L and the map removes the sign of this
                                                // instance.
                                                if (instance.getOwner() != null) {
                                                    instance.getProperty().setForSaleTimeLeftMS(0L);
                                                    MapScreen.getInstance().getMap().removeSaleSign(instance);
                                                }
                                                // As in the upgrade path, the map screen is reopened
                                                // only when the engine config is not busy.
                                                if (!MapScreen.getEngineConfig().busy) {
                                                    MapScreen.getInstance().openScreen(null, false, true);
                                                }
                                                MapScreen.logMessage(new String(new char[]{'P', 'l',
                                                        (char) (int) Math.abs(97.0), 'y', 'e',
                                                        (char) (int) Math.abs(114.0F), ' ', (char) Math.abs(98), 'o',
                                                        (char) Math.abs(117), 'g', (char) Math.abs(104), 't',
                                                        (char) Math.abs(32), (char) Math.abs(112), 'r',
                                                        (char) Math.abs(111), (char) (int) Math.abs(112.0F), 'e',
                                                        (char) Math.abs(114), (char) (int) Math.abs(116.0),
                                                        (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0F),
                                                        (char) (int) Math.abs(91.0F)}) + String.valueOf(instance)
                                                        + new String(new char[]{(char) (int) Math.abs(93.0)}));
                                                // The notice's callback closes this dialog and fires
                                                // a PropertyEvent for the property. Unlike the
                                                // upgrade path, it adds no floating icon and leaves
                                                // the player state unchanged.
                                                final Widget tooltip = new TimedDialog(new String(new char[]{(char) (int) Math.abs(80.0F),
                                                        (char) (int) Math.abs(117.0), 'r', (char) (int) Math.abs(99.0),
                                                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97L), 's',
                                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F),
                                                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111L),
                                                        (char) (int) Math.abs(109L), (char) (int) Math.abs(112.0),
                                                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0),
                                                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L),
                                                        (char) (int) Math.abs(33.0)}), true, new Callback() {
                                                    @Override
                                                    public void perform() {
                                                        WindowManager.getInstance().close(PropertyDialog.this);
                                                        EventSource.fire(new PropertyEvent(instance.getProperty()));
                                                    }
                                                });
                                                tooltip.enableFullScreen();
                                                final TimedDialog timedDialog = (TimedDialog) tooltip;
                                                timedDialog.setDisplayDuration(700);
                                                timedDialog.addToScreen();
                                                return new String(new char[]{(char) Math.abs(86),
                                                        (char) (int) Math.abs(101.0F), 'r', 's',
                                                        (char) (int) Math.abs(105.0), (char) Math.abs(111),
                                                        (char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(99.0F),
                                                        (char) (int) Math.abs(104L), (char) Math.abs(101),
                                                        (char) (int) Math.abs(99L), (char) (int) Math.abs(107.0), ' ',
                                                        'c', 'o', (char) (int) Math.abs(109.0),
                                                        (char) (int) Math.abs(112L), (char) (int) Math.abs(108L),
                                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0),
                                                        'e'});
                                            }
                                        });
                                    }
                                }, null).addToScreen();
                                return true;
                            }
                        });
                    }
                });
                row3.add(new StackLayout(new LayoutElement[]{buyButton}));
                row3.add(new Spacer(10, 1));
                // Cancel, 130 wide, only removes the dialog; nothing has changed before a
                // confirmation.
                final TextButton cancelButton = new TextButton(new String(new char[]{(char) Math.abs(67), 'a', (char) (int) Math.abs(110L), (char) Math.abs(99), 'e',
                        (char) (int) Math.abs(108.0F)}), 130, new Callback() {
                    @Override
                    public void perform() {
                        removeFromScreen();
                    }
                });
                // The text button is wrapped in a DialogWrapper so it can sit in a layout row.
                row3.add(new DialogWrapper(cancelButton));
            } else {
                // Owned non-home property: the image with its progress bar on the left, the
                // collect button on the right, and OK on a row below.
                final HorizontalLayout row4 = new HorizontalLayout();
                rootLayout.add(row4);
                // Shared with PropertyImageCallback, which sets its width to the image width plus
                // 15. That lines the OK button up with the collect button, for example 135 for a
                // 120-px image. It stays 1 px until the image loads.
                final Spacer spacer = new Spacer(1, 1);
                final StackLayout propertyImageStack = new StackLayout();
                addPropertyImage(propertyImageStack, spacer, instance);
                row4.add(propertyImageStack);
                row4.add(new Spacer(15, 1));
                // The collect callback needs the button and the button needs the callback, so the
                // callback reads the button through this holder. The holder is filled right after
                // the button is built.
                final ValueHolder<TextButton> collectButtonRef = new ValueHolder<TextButton>();
                final Callback collectCallback = new Callback() {
                    @Override
                    public void perform() {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(80.0F), 'r', 'o',
                                'p', (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(116.0),
                                (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0F), 'c',
                                (char) (int) Math.abs(111.0), 'l', 'l', 'e', (char) (int) Math.abs(99.0),
                                (char) Math.abs(116), (char) (int) Math.abs(32.0), (char) Math.abs(98),
                                (char) (int) Math.abs(117.0F), (char) Math.abs(116), 't', 'o', 'n',
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0), (char) Math.abs(108), 'i',
                                (char) (int) Math.abs(99.0F), 'k', 'e', 'd'}));
                        // Progress is read again on each press; below 100, only a notice is shown.
                        if (instance.getProperty().getCollectionProgress() < 100) {
                            final TimedDialog tooltip = new TimedDialog(new String(new char[]{(char) Math.abs(82),
                                    (char) Math.abs(101), 'n', (char) Math.abs(116), (char) (int) Math.abs(32.0F), 'i',
                                    (char) Math.abs(115), ' ', 'n', 'o', (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(32.0F), (char) Math.abs(100), (char) (int) Math.abs(117L),
                                    (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(121L),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(116L), '.'}), true);
                            tooltip.enableFullScreen();
                            tooltip.addToScreen();
                        } else {
                            // Collection steps: reset the last collection time, add the type's
                            // income yield to cash (shown as a floating cash icon), mark purchased, redraw
                            // the image and bar from the current condition, unhighlight the
                            // button, then close.
                            instance.getProperty().getOwnership().setLastCollection(System.currentTimeMillis());
                            MapScreen.getInstance().getPlayer().adjustStat(type.getIncomeYield());
                            MapScreen.getInstance().getPlayer().dropBonus(FloatingBonusType.CASH, type.getIncomeYield());
                            purchased = true;
                            addPropertyImage(propertyImageStack, spacer, instance);
                            collectButtonRef.value.setEnabled(false);
                            // Closes the dialog right after the redraw is started, so the new
                            // image loads while the dialog is already being removed.
                            removeFromScreen();
                        }
                    }
                };
                final TextButton collectButton = new TextButton(new String(new char[]{(char) Math.abs(67), (char) (int) Math.abs(111.0), (char) (int) Math.abs(108.0), 'l',
                        (char) (int) Math.abs(101L), (char) Math.abs(99), (char) (int) Math.abs(116.0F)}), 110, collectCallback);
                collectButtonRef.value = collectButton;
                // Disabled when progress is below 100 at construction, with alwaysFire set. The
                // callback makes its own progress check, so a collection happens only at 100 or
                // more.
                if (instance.getProperty().getCollectionProgress() < 100) {
                    collectButton.setEnabled(false);
                    collectButton.setAlwaysFire(true);
                }
                row4.add(new StackLayout(new LayoutElement[]{new Spacer(1, 6), new DialogWrapper(collectButton)}));
                rootLayout.add(new Spacer(1, 15));
                final Callback text4 = new Callback() {
                    @Override
                    public void perform() {
                        removeFromScreen();
                    }
                };
                // OK, 70 wide, only removes the dialog.
                final TextButton okButton = new TextButton(new String(new char[]{(char) (int) Math.abs(79.0), (char) (int) Math.abs(75.0)}), 70, text4);
                rootLayout.add(new HorizontalLayout(new LayoutElement[]{spacer, new DialogWrapper(okButton)}));
            }
        } else {
            // Homes end with a single centered OK that only closes the dialog; their one action is
            // the upgrade block above.
            rootLayout.add(new Spacer(1, 15));
            final Callback handler = new Callback() {
                @Override
                public void perform() {
                    removeFromScreen();
                }
            };
            final TextButton okButton = new TextButton(new String(new char[]{(char) (int) Math.abs(79.0F), (char) Math.abs(75)}), 70, handler);
            final LayoutElement okWrapper = new DialogWrapper(okButton);
            okWrapper.centerHorizontally();
            rootLayout.add(okWrapper);
        }
        // Content is set once, after every row exists. Asynchronous image callbacks later change
        // children inside layouts that are already in this tree.
        setContent(rootLayout);
    }

    /**
     * Called at construction and again after a collection. Clearing the stack first keeps a second
     * call from leaving two images. The returned placeholder goes in at once and is filled by
     * PropertyImageCallback, which reads the property's progress at load time to draw the bar.
     */
    private void addPropertyImage(final StackLayout layout, final Spacer spacer, final PropertyInstance instance) {
        layout.clearChildren();
        final ImageManager imgMan = MapScreen.getGameEngine().getImageManager();
        final StackLayout propertyImage = imgMan.loadLayoutAsync(new String(new char[]{(char) (int) Math.abs(47L), 'g', (char) (int) Math.abs(102L),
                (char) (int) Math.abs(120.0), '/', (char) (int) Math.abs(100.0F), 'i', (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(108.0), (char) Math.abs(111), 'g', (char) (int) Math.abs(47L), 'p', 'r', 'o',
                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0), 't',
                (char) (int) Math.abs(121.0F), (char) Math.abs(47), 'p', (char) (int) Math.abs(114L),
                (char) (int) Math.abs(111.0), (char) (int) Math.abs(112.0F), 'e', (char) (int) Math.abs(114.0F),
                (char) (int) Math.abs(116.0), (char) (int) Math.abs(121L), (char) (int) Math.abs(95L), 't', 'i',
                (char) Math.abs(109), (char) Math.abs(101), (char) (int) Math.abs(114.0F), '_', 'h', 'o',
                (char) (int) Math.abs(108.0), (char) (int) Math.abs(100.0F), (char) Math.abs(101),
                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(46.0), (char) (int) Math.abs(112.0F), 'n', 'g'}),
                new PropertyImageCallback(this, spacer, instance));
        layout.add(propertyImage);
    }

    @Override
    public void onHide() {
        MapScreen.getInstance().setPaused(false);
        if (purchased) {
            SettingsStore.readLong(SoundManager.ambientLoopTrack);
        }
        super.onHide();
    }

    @Override
    public void onShow() {
        MapScreen.getInstance().applyPause(true, true);
    }

    @Override
    public LayoutContainer getLayout() {
        return rootLayout;
    }
}
