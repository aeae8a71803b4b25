/*
 * A full-screen, transparent in-game pause popup whose tab strip and bottom button row are built
 * once by buildMenu, while the tab bodies are filled in asynchronously. loadProfileThen chains
 * loadHomeLayout, then openInventory, then openMenuController, and each step starts the next from
 * its completion callback, so a caller's post action runs only after every panel exists. The
 * fields menuLoading and inventoryRequested hold the state between these asynchronous steps, and
 * the tab suppliers read the layout fields when they are called. The exit button goes through
 * confirmQuit, which asks the MultiplayerManager singleton for session state before it leaves a
 * multiplayer session, blocks, confirms or quits. Nested types give the host contract, a painted
 * title strip and a DialogTabs wrapper that repaints when its tab labels change.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.social.SocialBridge;
import privabex.engine.client.domain.OnlineDealerRankings;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.IAPExclusive;
import privabex.engine.client.domain.entity.IAPExclusiveType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.ShopItems;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.command.MultiplayerEnableRequest;
import privabex.engine.client.domain.message.command.PlayersFindDealersRequest;
import privabex.engine.client.domain.message.command.PlayersFindDealersResponse;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.drawer.WeaponSelectPanel;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.ui.dialog.ConfirmDialog2;
import privabex.engine.client.ui.dialog.DialogTabs;
import privabex.engine.client.ui.dialog.InfoDialogLauncher;
import privabex.engine.client.ui.dialog.ProfileDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.ScrollLayout;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.CharBuilderUtils;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Supplier;

/**
 * Implements Widget.ActionCallback so that the DialogTabs built in buildMenu can call back into
 * the dialog. That callback, execute, does the same thing as the resume button: it only unpauses
 * the map.
 */
public class InGameMenuDialog extends PopupDialog implements Widget.ActionCallback {

    /**
     * The tab name of the tab backed by inventoryLayout. selectTabByName matches by name, so a
     * caller that selects this tab must pass this exact constant, and the constant must stay equal
     * to the name given to the TabItem.
     */
    public static final String buttonLabelOne = new String(new char[]{(char) Math.abs(73), (char) (int) Math.abs(110.0F),
            (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(110),
            (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F), (char) Math.abs(114), 'y'});

    /**
     * The tab name of the tab backed by homeLayout. requestMenu and runMenuHandler select the tab
     * by this name before they run a controller action, so the constant and the TabItem name must
     * stay the same string.
     */
    public static final String buttonLabelTwo = new String(new char[]{(char) Math.abs(83), (char) Math.abs(104),
            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(112L)});

    /**
     * The tab name of the statsPanel tab, which exists only when there is no current multiplayer
     * session. The enable-multiplayer confirmation selects this tab again by name after it has
     * turned multiplayer on.
     */
    public static final String buttonLabelThree = new String(new char[]{(char) (int) Math.abs(79.0), (char) (int) Math.abs(110.0),
            'l', 'i', (char) Math.abs(110), 'e'});

    /**
     * Assigned only when loadHomeLayout's ProfileDialog finishes loading. Until then it is null,
     * and the setStatusValue methods silently drop their values.
     */
    private ProfileDialog profileDialog;

    /**
     * Replaced each time openInventory runs while the dialog is active. If no deferred rebuild is
     * pending, onShow refreshes this existing panel instead of building a new one.
     */
    private InventoryPanel inventoryPanel;
    /**
     * Non-null as soon as openMenuController starts, before its content is ready. Code that needs
     * the content must therefore also check menuLoading, as requestMenu does.
     */
    private IngameMenuDialog menuController;

    /**
     * Recreated by every openMenuController call. It stays null before the first call, so the
     * buttonLabelTwo tab supplier returns null until the controller build has started.
     */
    private HorizontalLayout homeLayout;
    /**
     * Assigned only inside the controller's ready callback. requestMenu's post action scrolls it,
     * so that action must never run before the callback has fired.
     */
    private ScrollLayout contentView;

    /**
     * Set once by buildMenu. getMenuPanel reads its menu without a null check, while setBounds and
     * setOffset do check.
     */
    private MenuItemsPanel menuPanel;

    /**
     * Kept in a field so that refreshExitLabel can recompute its text after the platform or
     * fast-mode state changes.
     */
    private TextButton actionButton;
    /**
     * When non-null, onHide hands this weapon back to the host player and clears the field, so the
     * weapon is restored at most once per hide.
     */
    WeaponType heldWeapon;
    long lastActionTime;
    /**
     * Exposed through isBusy.
     */
    boolean busy;

    /**
     * Set when openInventory is asked to build while the dialog is not active. onShow checks it
     * and runs the deferred build the next time the dialog is shown.
     */
    private boolean inventoryRequested;

    /**
     * True from the start of openMenuController until the controller's ready callback. It makes
     * repeated calls return early, and the polling loop in requestMenu waits on it.
     */
    private boolean menuLoading;
    /**
     * Created in buildMenu, which the constructor calls. execute and the resume button share this
     * instance, and the exit response also falls back to it when quitting is disabled.
     */
    private Callback exitAction;
    InGameMenuHost host;

    /**
     * Built before buildMenu. The statsPanel tab's supplier and its select callback both
     * dereference this field.
     */
    private MissionDialog statsPanel;

    /**
     * These are created after buildMenu, yet the tabs still get them because the suppliers read
     * the fields only when they are called, not when the TabItems are built.
     */
    private HorizontalLayout statusLayout, inventoryLayout;

    @Override
    public void setBounds(Position min, Position max) {
        // The superclass applies the bounds first. After that, the selected tab's content receives
        // the same rectangle moved into the tab panel's own coordinates.
        super.setBounds(min, max);
        if (menuPanel != null) {
            // Only a selected tab that has content gets the drag dispatch. An empty tab, or no
            // selection at all, leaves only the superclass bounds applied.
            DialogTabs.TabItem selected = menuPanel.menu.getSelectedTab();
            if (selected != null && selected.getContent() != null) {
                // Subtracts the panel's origin inside the layout and the dialog's insets from each
                // corner. For example, min x 100 with panel min x 20 and left inset 10 is passed
                // on as 70.
                Rectangle bounds = getLayout().getBoundsOf(menuPanel);
                menuPanel.menu.dispatchDrag(new Position(min.getRoundedX() -
                        bounds.getMinX2() - leftInset(), min.getRoundedY() - bounds.getMinY2() - topInset()),
                        new Position(max.getRoundedX() - bounds.getMinX2() - leftInset(),
                                max.getRoundedY() - bounds.getMinY2() - topInset()));
            }
        }
    }

    public InGameMenuDialog(InGameMenuHost host) {
        this.host = host;
        // A zero title bar together with full screen and transparency lets the tab strip and
        // button row fill the whole popup with no frame behind them.
        setTitleBarHeight(0);
        enableFullScreen();
        setTransparent(true);
        statsPanel = new MissionDialog(host);
        buildMenu();

        // A 500 wide, 1 high base that is centred horizontally and stretched in height.
        // loadHomeLayout later fills it with the profile panel.
        statusLayout = new HorizontalLayout(new Size(500, 1));
        statusLayout.centerHorizontally();
        statusLayout.setVAlign(20);
        statusLayout.setStretchHeight(10);

        // Built like statusLayout but without centring or vertical alignment. openInventory
        // replaces its single child with a scrolled inventory panel.
        inventoryLayout = new HorizontalLayout(new Size(500, 1));
        inventoryLayout.setStretchHeight(10);
    }

    /**
     * Three outcomes. A current session hands off to leaveMultiplayer. A session manager that has
     * not finished cleanup gets only a TimedDialog and no quit. Otherwise the dialog quits, asking
     * for confirmation first when any sessions are listed.
     */
    private void confirmQuit() {
        if (MultiplayerManager.getInstance().getCurrentSession() != null) {
            leaveMultiplayer();
        } else if (!MultiplayerManager.getInstance().isCleanupComplete()) {
            // Constructs a fixed-text TimedDialog and takes no quit step, so pressing exit again
            // is the only way to retry once cleanup has finished.
            new TimedDialog(new String(new char[]{(char) (int) Math.abs(67.0F), 'a', 'n', 'n', (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), (char) Math.abs(115),
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(32.0F), 'u', 'n', (char) Math.abs(116), (char) (int) Math.abs(105.0), 'l',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(109L), (char) Math.abs(105),
                    (char) (int) Math.abs(115.0F), (char) Math.abs(115), (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(111.0F), 'n', (char) Math.abs(32), 'i', (char) (int) Math.abs(115.0F), ' ',
                    'c', (char) (int) Math.abs(111L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(112L),
                    (char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(46.0F)}));
        } else {
            // Built before the branch so that the confirmed path and the direct path run the same
            // quit action.
            final Callback quitAction = new QuitToMenuAction(this);
            // A null message means that no confirmation is needed. It becomes non-null only when
            // the session list is non-empty.
            String message = null;

            if (!MultiplayerManager.getInstance().getSessions().isEmpty()) {
                // The debug line appends the session count and the session list itself, so that
                // what blocked a silent quit can be traced.
                Log.debug(new String(new char[]{'P', (char) (int) Math.abs(108L), (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(121.0), 'e', (char) (int) Math.abs(114.0), ' ', 'i', 's',
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(113.0F), (char) (int) Math.abs(117L),
                        (char) (int) Math.abs(105.0F), 't', 't', (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(110.0F), (char) Math.abs(103), (char) (int) Math.abs(32.0F),
                        (char) Math.abs(100), (char) Math.abs(117), 'r', (char) (int) Math.abs(105L),
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), 'c', (char) (int) Math.abs(111.0), 'm',
                        'i', 'n', (char) (int) Math.abs(103L), (char) Math.abs(32), (char) (int) Math.abs(109.0), 'i', 's',
                        's', (char) (int) Math.abs(105.0F), (char) Math.abs(111), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(44L), (char) (int) Math.abs(32.0), 'i', 'n', (char) (int) Math.abs(99.0F),
                        (char) (int) Math.abs(111.0F), (char) Math.abs(109), (char) Math.abs(105),
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), (char) Math.abs(32), 'm',
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(115.0F), 's', (char) (int) Math.abs(105L), 'o',
                        'n', 's', (char) (int) Math.abs(32.0F), (char) Math.abs(40)})
                        + MultiplayerManager.getInstance().getSessions().size()
                        + new String(new char[]{')', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0),
                        (char) Math.abs(32), '{'})
                        + MultiplayerManager.getInstance().getSessions()
                        + new String(new char[]{(char) (int) Math.abs(125.0)}));
                message = new String(new char[]{(char) (int) Math.abs(65.0F), (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0),
                        (char) (int) Math.abs(101.0), (char) Math.abs(114), (char) (int) Math.abs(32.0), 'p', 'l',
                        (char) (int) Math.abs(97L), 'y', (char) Math.abs(101), 'r', (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(97.0), 'c', (char) Math.abs(116), (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101L), (char) Math.abs(32),
                        (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(32L), (char) (int) Math.abs(121.0F), 'o',
                        (char) (int) Math.abs(117.0), 'r', (char) (int) Math.abs(32.0), (char) Math.abs(116), 'e',
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(114.0), 'i', (char) Math.abs(116),
                        (char) (int) Math.abs(111L), 'r', (char) Math.abs(121), (char) Math.abs(46), (char) Math.abs(32),
                        '<', (char) (int) Math.abs(98.0), (char) (int) Math.abs(114L), '/', '>', (char) (int) Math.abs(73L),
                        'f', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(121L), 'o', 'u',
                        (char) (int) Math.abs(32L), 'e', (char) (int) Math.abs(120L), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(119.0F), (char) (int) Math.abs(44.0), ' ', 't',
                        'h', (char) (int) Math.abs(101L), (char) (int) Math.abs(32L), 'g', (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(109L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0), 'w',
                        (char) (int) Math.abs(105.0), 'l', (char) Math.abs(108), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(110L), 'o', 't', ' ', (char) Math.abs(98), (char) (int) Math.abs(101.0),
                        (char) Math.abs(32), (char) (int) Math.abs(115L), (char) (int) Math.abs(97.0), 'v', 'e', 'd',
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(60.0F), (char) Math.abs(98),
                        (char) (int) Math.abs(114.0), '/', (char) (int) Math.abs(62L), 'a', (char) (int) Math.abs(110.0),
                        'd', (char) (int) Math.abs(32.0), 't', 'h', 'e', (char) (int) Math.abs(32.0F), 'o', 't', 'h',
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0), (char) Math.abs(32),
                        (char) (int) Math.abs(112.0), (char) (int) Math.abs(108L), (char) (int) Math.abs(97.0F),
                        (char) Math.abs(121), (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(32.0F),
                        (char) Math.abs(119), 'i', (char) (int) Math.abs(108.0), (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F), (char) Math.abs(111),
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(117L), (char) (int) Math.abs(101.0F),
                        (char) Math.abs(32), 'w', (char) (int) Math.abs(105.0), 't', (char) (int) Math.abs(104L), 'o', 'u',
                        (char) (int) Math.abs(116.0F), ' ', 'y', 'o', (char) (int) Math.abs(117.0F),
                        (char) (int) Math.abs(46.0), (char) (int) Math.abs(32.0), (char) Math.abs(60),
                        (char) (int) Math.abs(98L), 'r', (char) (int) Math.abs(47L), '>', (char) (int) Math.abs(60L), 'b',
                        'r', '/', (char) (int) Math.abs(62.0F), (char) Math.abs(69), (char) (int) Math.abs(120.0),
                        (char) (int) Math.abs(105.0F), 't', ' ', 'a', (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(121.0F), (char) (int) Math.abs(119L), (char) Math.abs(97), 'y', '?', '<',
                        (char) (int) Math.abs(98.0F), 'r', (char) (int) Math.abs(47L), (char) (int) Math.abs(62.0F)});
            }

            // The stat is logged when a mission is pending or active at the moment of confirming.
            // The detail text depends on whether an active mission exists.
            if (message != null) {
                // The cancel callback is null, so declining only dismisses the popup and the game
                // stays paused.
                ConfirmDialog2 popup = new ConfirmDialog2(message, new Callback() {
                    @Override
                    public void perform() {
                        // Re-read when the player confirms, because the session state can change
                        // while the popup is open. The detail string is picked by whether a
                        // current session exists at that moment.
                        if (!MultiplayerManager.getInstance().getSessions().isEmpty() || MultiplayerManager.getInstance().getCurrentSession() != null) {
                            Stats.logResourceDetail(Stats.StatsResource.MULTIPLAYER_QUIT_DURING_MISSION, new StringBuilder()
                                    .append(new String(new char[]{(char) (int) Math.abs(32L), (char) Math.abs(45),
                                    (char) (int) Math.abs(32L)}))
                                    .append(MultiplayerManager.getInstance().getCurrentSession() == null
                                            ? new String(new char[]{(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
                                            (char) Math.abs(99), (char) (int) Math.abs(111.0), (char) (int) Math.abs(109L), 'i',
                                            (char) Math.abs(110), (char) (int) Math.abs(103.0)})
                                            : new String(new char[]{'o', (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0F),
                                            'g', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(105.0), 'n',
                                            (char) (int) Math.abs(103.0F)}))
                                    .toString());
                        }

                        // The TARGET_EXITED mode change is sent before quitAction runs, so the
                        // message goes out while the map screen is still in play.
                        MapScreen.getInstance().sendMessage(new CometMessagePlayer.ChangeMode(CometMessagePlayer.ChangeMode.Mode.TARGET_EXITED));
                        quitAction.perform();
                    }
                }, null);
                popup.addToScreen();
            } else {
                // With no sessions listed, nothing needs confirming and the quit runs at once.
                quitAction.perform();
            }
        }
    }

    /**
     * Does nothing unless a current session exists. The prompt's first word is chosen by whether
     * that session isFinished, and a fixed suffix follows it.
     */
    private void leaveMultiplayer() {
        if (MultiplayerManager.getInstance().getCurrentSession() != null) {
            new ConfirmDialog2(new StringBuilder(MultiplayerManager.getInstance().getCurrentSession().isFinished()
                    ? new String(new char[]{'C', (char) Math.abs(111), (char) (int) Math.abs(109.0),
                    (char) (int) Math.abs(112.0F), 'l', (char) (int) Math.abs(101L), 't', (char) Math.abs(101)})
                    : new String(new char[]{'A', 'b', (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(116.0)}))
                    .append(new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(111L), 'n',
                            (char) (int) Math.abs(103.0), (char) (int) Math.abs(111.0F), 'i', (char) Math.abs(110),
                            (char) (int) Math.abs(103.0F), ' ', 'm', (char) (int) Math.abs(105.0), (char) Math.abs(115),
                            (char) (int) Math.abs(115.0F), 'i', (char) (int) Math.abs(111.0), 'n', (char) (int) Math.abs(63.0)}))
                    .toString(), new Callback() {
                @Override
                public void perform() {
                    // Checked again inside the callback because the session can end between
                    // showing the popup and confirming. The stat is logged only if a session is
                    // still present.
                    if (MultiplayerManager.getInstance().getCurrentSession() != null) {
                        // A finished session logs MULTIPLAYER_MISSION_COMPLETED_BY_PLAYER. An
                        // unfinished one logs MULTIPLAYER_MISSION_ABORTED_BY_PLAYER.
                        Stats.logResource(MultiplayerManager.getInstance().getCurrentSession().isFinished() ?
                                Stats.StatsResource.MULTIPLAYER_MISSION_COMPLETED_BY_PLAYER :
                                Stats.StatsResource.MULTIPLAYER_MISSION_ABORTED_BY_PLAYER);
                    }
                    // Leave is sent even when the session check above found nothing to log.
                    MapScreen.getInstance().sendMessage(new CometMessagePlayer.Leave());
                }
            }, null).addToScreen();
        }
    }

    /**
     * Builds a banner through createBanner with a fixed width string.
     */
    public static TitleBanner createTitleBanner(String content) {
        return createBanner(content, "480" + new String(new char[]{(char) Math.abs(112), (char) (int) Math.abs(120.0)}));
    }

    public static TitleBanner createBanner(String content, String width) {
        return new TitleBanner(content);
    }

    /**
     * Returns a list whose shape depends on the session. With a current multiplayer session it
     * holds one tab, whose panel contains an end button. Without one it holds four tabs in order:
     * statusLayout, inventoryLayout, homeLayout and statsPanel. The last entry is always
     * endButtonItem.
     */
    private List<DialogTabs.TabItem> buildMenuItems() {
        List<DialogTabs.TabItem> data = new ArrayList<DialogTabs.TabItem>();
        DialogTabs.TabItem endButtonItem;
        if (MultiplayerManager.getInstance().getCurrentSession() != null) {
            // Built eagerly, with a 25-wide spacer on the left and a 25-high spacer above a
            // 100-wide button. The supplier below hands back this same instance every time.
            LayoutElement.LayoutContainer multiplayerPanel = new HorizontalLayout(new LayoutElement.Spacer(25, 1), new StackLayout(
                    new LayoutElement.Spacer(1, 25),
                    new LayoutElement.DialogWrapper(new TextButton(new String(new char[]{(char) (int) Math.abs(69L),
                            (char) Math.abs(110), (char) Math.abs(100), ' ', (char) (int) Math.abs(109.0), 'i',
                            (char) Math.abs(115), (char) (int) Math.abs(115L), 'i', (char) (int) Math.abs(111.0),
                            (char) Math.abs(110)}), 100, new Callback() {
                        @Override
                        public void perform() {
                            // Goes through leaveMultiplayer, which checks the current session
                            // itself, so pressing the button after the session ends does nothing.
                            InGameMenuDialog.this.leaveMultiplayer();
                        }
                    }))));
            // The callback is null, so selecting this tab triggers no refresh.
            endButtonItem = new DialogTabs.TabItem(new String(new char[]{'M', 'i', (char) (int) Math.abs(115L), 's', 'i', 'o',
                    (char) Math.abs(110)}), new Supplier<LayoutElement.LayoutContainer>() {
                @Override
                public LayoutElement.LayoutContainer perform() {
                    return multiplayerPanel;
                }
            }, null);
        } else {
            data.add(new DialogTabs.TabItem(new String(new char[]{'O', (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(114.0F), 'v', 'i', 'e', (char) (int) Math.abs(119.0F)}),
                    new Supplier<LayoutElement.LayoutContainer>() {
                @Override
                public LayoutElement.LayoutContainer perform() {
                    return statusLayout;
                }
            }, null));
            // The select callback has an empty body, so choosing this tab just shows whatever
            // openInventory last put into inventoryLayout.
            data.add(new DialogTabs.TabItem(buttonLabelOne, new Supplier<LayoutElement.LayoutContainer>() {
                @Override
                public LayoutElement.LayoutContainer perform() {
                    return inventoryLayout;
                }
            }, new Callback() {
                @Override
                public void perform() {
                }
            }));
            data.add(new DialogTabs.TabItem(buttonLabelTwo, new Supplier<LayoutElement.LayoutContainer>() {
                @Override
                public LayoutElement.LayoutContainer perform() {
                    return homeLayout;
                }
            }, new Callback() {
                @Override
                public void perform() {
                    // Throttles the target refresh. If the interval were 60000 and the last
                    // refresh was 61000 ms ago, a request is sent. At 59000 ms ago, selecting the
                    // tab sends nothing.
                    if (System.currentTimeMillis() - getHost().getLastRefreshTime() > GameConstants.REFRESH_INTERVAL_MS) {
                        final PlayersFindDealersRequest request = new PlayersFindDealersRequest();
                        // Captured when the request is sent, not when the response arrives, so
                        // setTargets receives the emptiness of the target list as it was at send
                        // time.
                        final boolean hasPlayers = !MapScreen.getInstance().getTargets().isEmpty();

                        MapScreen.getConnection().send(request, new RequestHandler<PlayersFindDealersResponse, PlayersFindDealersRequest>(request) {
                            @Override
                            public String describeResponse(PlayersFindDealersResponse result) {
                                // The response is applied inside describeResponse. The string
                                // returned afterwards only reports how many online dealers were
                                // received.
                                MapScreen.getInstance().setTargets(hasPlayers, result.getOnlineDealers());
                                return new String(new char[]{(char) Math.abs(70), (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(116L), (char) Math.abs(99), (char) Math.abs(104),
                                        (char) (int) Math.abs(101.0), 'd', ' ', (char) (int) Math.abs(40L)})
                                        + result.getOnlineDealers().size() + new String(new char[]{(char) (int) Math.abs(41L),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0F), (char) Math.abs(110),
                                        'l', (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(101.0), ' ',
                                        (char) (int) Math.abs(100L), (char) Math.abs(101), (char) (int) Math.abs(97L),
                                        (char) Math.abs(108), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0),
                                        '(', (char) Math.abs(115), (char) Math.abs(41)});
                            }
                        });
                    }
                }
            }));
            // Selecting this tab calls statsPanel.refresh, and the content comes from statsPanel's
            // outer layout.
            endButtonItem = new DialogTabs.TabItem(buttonLabelThree, new Supplier<LayoutElement.LayoutContainer>() {
                @Override
                public LayoutElement.LayoutContainer perform() {
                    return statsPanel.getOuterLayout();
                }
            }, new Callback() {
                @Override
                public void perform() {
                    statsPanel.refresh();
                }
            });
            // Evaluating this check has side effects. It returns true only when multiplayer is
            // already enabled and the start-time and user-names condition holds. Every other path
            // shows a dialog or a notice and returns false, so the tab stays unselected.
            endButtonItem.setEnabledCheck(new Supplier<Boolean>() {
                @Override
                public Boolean perform() {
                    // A profile below the minimum total value loads an image and shows a blocking
                    // TimedDialog. For example, a total of 400 against a minimum of 500 ends here
                    // and returns false.
                    if (host.getPlayer().getProfile().getTotalValue() < GameConstants.MULTIPLAYER_MIN_VALUE) {
                        MapScreen.getGameEngine().getImageManager().loadImage(
                                new String(new char[]{'/', (char) (int) Math.abs(103.0), (char) (int) Math.abs(102.0F),
                                        'x', '/', 'o', (char) (int) Math.abs(117.0F), 't', 'o', (char) (int) Math.abs(102L),
                                        'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0F), (char) Math.abs(112),
                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116L),
                                        (char) (int) Math.abs(46.0), (char) Math.abs(112), 'n', (char) (int) Math.abs(103L)}),
                                new ImageManager.ImageLoadCallback() {
                            @Override
                            public void onImageLoaded(PlatformBitmap result) {
                                TimedDialog dialog = new TimedDialog(result, new String(new char[]{'Y', 'o', (char) (int) Math.abs(117.0),
                                        (char) (int) Math.abs(32L), (char) Math.abs(110), (char) Math.abs(101),
                                        (char) (int) Math.abs(101L), 'd', (char) Math.abs(32)})
                                        + GameConstants.MULTIPLAYER_MIN_VALUE + new String(new char[]{' ',
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(115.0F), (char) Math.abs(112),
                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(99.0), 't', ' ', 't',
                                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(32.0), (char) Math.abs(97),
                                        'c', (char) (int) Math.abs(99L), (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0), (char) Math.abs(32),
                                        (char) Math.abs(111), (char) (int) Math.abs(110.0F),
                                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0F),
                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109L),
                                        (char) (int) Math.abs(117.0), 'l', (char) (int) Math.abs(116.0),
                                        (char) (int) Math.abs(105L), (char) Math.abs(112), (char) Math.abs(108),
                                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(121.0),
                                        (char) Math.abs(101), 'r', (char) Math.abs(46)}), true);
                                // Blocking keeps the player from reaching the menu behind the
                                // notice until it is dismissed.
                                dialog.setBlocking(true);
                                dialog.addToScreen();
                            }
                        });
                    } else if (PrivabexEngineCoreLoader.getInstance().getStartTime() !=
                            PrivabexEngineCoreLoader.getInstance().getProfile().getLastSaved() &&
                            !PrivabexEngineCoreLoader.getInstance().isUserNamesLoaded()) {
                        if (PrivabexEngineCoreLoader.getInstance().isMultiplayerEnabled()) {
                            return true;
                        }
                        ConfirmDialog2 dialog = new ConfirmDialog2(
                                new String(new char[]{(char) Math.abs(77), (char) (int) Math.abs(117L),
                                        (char) (int) Math.abs(108.0F), 't', (char) (int) Math.abs(105.0F),
                                        (char) (int) Math.abs(112L), (char) Math.abs(108), 'a', (char) Math.abs(121),
                                        (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(32L), 'r',
                                        (char) Math.abs(101), 'q', 'u', (char) (int) Math.abs(105.0),
                                        (char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(115.0F),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F), ' ', 's', 't',
                                        (char) Math.abs(97), (char) (int) Math.abs(98L), (char) (int) Math.abs(108.0),
                                        (char) (int) Math.abs(101.0), ' ', 'i', 'n', (char) (int) Math.abs(116.0F), 'e',
                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(110.0F),
                                        (char) (int) Math.abs(101.0), (char) Math.abs(116), (char) (int) Math.abs(32.0),
                                        (char) Math.abs(99), (char) (int) Math.abs(111L), 'n', (char) (int) Math.abs(110L),
                                        (char) (int) Math.abs(101L), (char) Math.abs(99), 't', (char) Math.abs(105),
                                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), ' ',
                                        (char) (int) Math.abs(60L), (char) (int) Math.abs(98.0F), 'r', '/', '>',
                                        (char) (int) Math.abs(97L), (char) Math.abs(110), 'd', (char) Math.abs(32), 'a',
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F),
                                        (char) (int) Math.abs(117.0), (char) (int) Math.abs(112.0),
                                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0), 'r', (char) Math.abs(116),
                                        (char) (int) Math.abs(101L), (char) Math.abs(100), ' ', (char) (int) Math.abs(119.0F),
                                        'e', (char) (int) Math.abs(98.0), ' ', 'b', (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(111.0F), 'w', (char) (int) Math.abs(115L),
                                        (char) (int) Math.abs(101.0), 'r', '.', ' ', (char) (int) Math.abs(60L),
                                        (char) (int) Math.abs(98L), (char) (int) Math.abs(114.0F), (char) Math.abs(47),
                                        (char) (int) Math.abs(62.0), '<', 'b', 'r', (char) (int) Math.abs(47.0F), '>',
                                        (char) (int) Math.abs(73.0), (char) (int) Math.abs(116L), (char) Math.abs(32),
                                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0F),
                                        (char) (int) Math.abs(121.0F), ' ', (char) (int) Math.abs(110L),
                                        (char) (int) Math.abs(111L), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(112L), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(114.0F), 'f', (char) (int) Math.abs(111L), (char) Math.abs(114),
                                        'm', ' ', 'w', (char) (int) Math.abs(101.0), (char) (int) Math.abs(108L), 'l',
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(119L), (char) (int) Math.abs(105.0F),
                                        (char) Math.abs(116), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(121.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(117L),
                                        'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0F), (char) Math.abs(117),
                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(114.0F),
                                        (char) (int) Math.abs(101.0), (char) Math.abs(110), (char) Math.abs(116), ' ',
                                        (char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(116L), 'u', 'p',
                                        (char) (int) Math.abs(46L), '<', (char) (int) Math.abs(98.0), 'r',
                                        (char) (int) Math.abs(47L), (char) (int) Math.abs(62L), (char) (int) Math.abs(60L),
                                        (char) (int) Math.abs(98L), (char) (int) Math.abs(114L), (char) (int) Math.abs(47.0F),
                                        (char) (int) Math.abs(62.0F), ' ', (char) (int) Math.abs(69.0), (char) Math.abs(110),
                                        (char) (int) Math.abs(97L), (char) Math.abs(98), (char) (int) Math.abs(108L), 'e',
                                        (char) (int) Math.abs(32.0F), 'm', 'u', 'l', (char) (int) Math.abs(116.0F),
                                        (char) (int) Math.abs(105L), 'p', (char) (int) Math.abs(108L), 'a', 'y',
                                        (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(97.0F), (char) Math.abs(110), 'y', (char) (int) Math.abs(119.0),
                                        (char) Math.abs(97), 'y', '?'}), new Callback() {
                            @Override
                            public void perform() {
                                Log.info(new String(new char[]{(char) (int) Math.abs(77.0),
                                        (char) Math.abs(97), (char) (int) Math.abs(110.0F), 'u', 'a',
                                        (char) (int) Math.abs(108L), (char) Math.abs(108), (char) (int) Math.abs(121.0),
                                        ' ', (char) (int) Math.abs(101L), 'n', 'a', (char) (int) Math.abs(98.0),
                                        (char) Math.abs(108), 'i', (char) (int) Math.abs(110.0F),
                                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(109.0), 'u', (char) (int) Math.abs(108.0F),
                                        (char) Math.abs(116), (char) (int) Math.abs(105L),
                                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108L),
                                        (char) (int) Math.abs(97.0), 'y', (char) (int) Math.abs(101.0), 'r'}));
                                // The flag is set before the tab is selected again. When
                                // selectTabByName runs the check once more under the same
                                // condition, isMultiplayerEnabled now returns true and the tab
                                // opens.
                                PrivabexEngineCoreLoader.getInstance().setMultiplayerEnabled(true);
                                MultiplayerEnableRequest request = new MultiplayerEnableRequest();
                                // The handler only wraps the request. It has no describeResponse
                                // override, so no result is applied here.
                                MapScreen.getConnection().send(request, new RequestHandler<>(request));
                                menuPanel.menu.selectTabByName(buttonLabelThree);
                            }
                        }, null);
                        dialog.addToScreen();
                    } else {
                        // Reached when the profile meets the minimum but the start-time and
                        // user-names condition does not hold. It shows a different image and a
                        // blocking notice, then returns false.
                        MapScreen.getGameEngine().getImageManager().loadImage(
                                new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L),
                                        (char) (int) Math.abs(102L), 'x', (char) Math.abs(47), 'd', (char) (int) Math.abs(105L),
                                        (char) Math.abs(115), (char) Math.abs(99), (char) Math.abs(111),
                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(110.0F), 'e',
                                        (char) (int) Math.abs(99.0F), (char) Math.abs(116), (char) (int) Math.abs(95L),
                                        (char) (int) Math.abs(54.0), '4', (char) (int) Math.abs(46.0), 'p',
                                        (char) (int) Math.abs(110L), 'g'}), new ImageManager.ImageLoadCallback() {
                            @Override
                            public void onImageLoaded(PlatformBitmap result) {
                                TimedDialog dialog = new TimedDialog(result, new String(new char[]{(char) (int) Math.abs(79L), 'n',
                                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(105L),
                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101.0), ' ',
                                        (char) (int) Math.abs(109.0), (char) Math.abs(117),
                                        (char) (int) Math.abs(108.0F), (char) Math.abs(116),
                                        (char) (int) Math.abs(105L), (char) (int) Math.abs(112L),
                                        (char) (int) Math.abs(108L), (char) (int) Math.abs(97.0),
                                        (char) (int) Math.abs(121.0), 'e', (char) (int) Math.abs(114.0),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0),
                                        (char) (int) Math.abs(115.0), (char) Math.abs(32),
                                        (char) (int) Math.abs(110.0F), (char) Math.abs(111), 't', ' ', 's',
                                        (char) (int) Math.abs(117.0), (char) (int) Math.abs(112.0F),
                                        (char) (int) Math.abs(112L), (char) (int) Math.abs(111L),
                                        (char) (int) Math.abs(114.0F), 't', (char) Math.abs(101),
                                        (char) (int) Math.abs(100L), ' ', 'o', (char) (int) Math.abs(110.0F),
                                        (char) Math.abs(32), (char) (int) Math.abs(116.0F), 'h',
                                        (char) (int) Math.abs(105.0F), (char) Math.abs(115),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0),
                                        (char) (int) Math.abs(101.0), 'v', (char) (int) Math.abs(105L),
                                        (char) Math.abs(99), 'e', (char) Math.abs(46)}), true);
                                dialog.setBlocking(true);
                                dialog.addToScreen();
                            }
                        });
                    }
                    // Shared by the three notice paths and the confirmation path, so on the
                    // confirmation path only the confirm callback's own selectTabByName can open
                    // the tab.
                    return false;
                }
            });
        }
        data.add(endButtonItem);
        return data;
    }

    private String getExitLabel() {
        // On the app platform outside fast mode one fixed label is used. In every other case the
        // other label is used.
        return PrivabexEngineCoreLoader.isAppPlatform() && !PrivabexEngineCoreLoader.getInstance().isFastMode() ?
                new String(new char[]{(char) (int) Math.abs(69.0), 'x', (char) (int) Math.abs(105L),
                        (char) Math.abs(116), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0), (char) Math.abs(111),
                        (char) Math.abs(32), (char) (int) Math.abs(109.0), 'e', (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(117L)})
                : new String(new char[]{'S', (char) (int) Math.abs(97.0), (char) (int) Math.abs(118L),
                (char) Math.abs(101), (char) Math.abs(32), '&', (char) (int) Math.abs(32.0F), (char) Math.abs(69), 'x',
                (char) (int) Math.abs(105.0), (char) Math.abs(116)});
    }

    private void buildMenu() {
        // This guard makes buildMenu a no-op once a layout exists, so the tabs and buttons are
        // built only once per dialog.
        if (getLayout() == null) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(73.0F), (char) Math.abs(110),
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), 'a', 'l',
                    (char) (int) Math.abs(105.0F), 'z', (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103L),
                    (char) (int) Math.abs(32.0F), 'p', (char) Math.abs(97), 'u', (char) Math.abs(115),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0), 'd', (char) (int) Math.abs(105.0F),
                    (char) Math.abs(97), (char) Math.abs(108), (char) (int) Math.abs(111.0F), (char) Math.abs(103)}));
            StackLayout layout = new StackLayout();
            // The content is set before buildMenuItems runs, so the guard above already sees a
            // layout if anything re-enters buildMenu.
            setContent(layout);

            List<DialogTabs.TabItem> menuItems = buildMenuItems();

            // The tabs are 500 by 285 and receive this dialog as their action callback. menuPanel
            // is assigned inside the add call.
            layout.add(menuPanel = new MenuItemsPanel(new DialogTabs(500, 285,
                    menuItems.toArray(new DialogTabs.TabItem[0]), InGameMenuDialog.this)));
            layout.add(new LayoutElement.Spacer(-1, 15));

            // The row is as wide as the tab panel, so the icon and buttons line up under the tabs.
            HorizontalLayout buttonLayout = new HorizontalLayout(new Size(menuPanel.menu.getWidth(), 1));
            buttonLayout.setStretchHeight(10);

            PlatformBitmap icon = MapScreen.getGameEngine().getImageManager()
                    .getReady(new String(new char[]{'/', 'g', (char) Math.abs(102), (char) (int) Math.abs(120.0), '/',
                            (char) Math.abs(100), 'i', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0F),
                            (char) Math.abs(111), (char) (int) Math.abs(103L), (char) (int) Math.abs(95.0F),
                            (char) Math.abs(105), 'c', (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L),
                            (char) (int) Math.abs(115.0), '/', 'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(102L),
                            'o', (char) (int) Math.abs(95.0F), '4', (char) (int) Math.abs(56L), (char) (int) Math.abs(46.0),
                            'p', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L)}));
            LayoutElement.ImageButton renderer = new LayoutElement.ImageButton(icon);
            renderer.setExplicitWidth(-1);
            // Logs an INSTRUCTIONS stat, then asks InfoDialogLauncher for a widget and opens it
            // through WindowManager when the launcher delivers it.
            renderer.withHitAction(new Callback() {
                @Override
                public void perform() {
                    Stats.logResource(Stats.StatsResource.INSTRUCTIONS);
                    InfoDialogLauncher.showInfoDialog(new CallbackParam<Widget>() {
                        @Override
                        public void perform(Widget toolTip) {
                            WindowManager.getInstance().open(toolTip);
                        }
                    });
                }
            });

            buttonLayout.add(renderer);

            // Resume only unpauses the map. Hiding the dialog is not done here.
            exitAction = new Callback() {
                @Override
                public void perform() {
                    MapScreen.getInstance().setPaused(false);
                }
            };
            Callback exitResponse = new Callback() {
                @Override
                public void perform() {
                    // When the config disables quitting, the exit button behaves exactly like
                    // resume and confirmQuit is never reached.
                    if (PrivabexEngineCoreLoader.getConfig().quitDisabled) {
                        exitAction.perform();
                    } else {
                        confirmQuit();
                    }
                }
            };

            String label = getExitLabel();
            // Both buttons in the row are 150 wide, with a 15-wide spacer between them.
            actionButton = new TextButton(label, 150, exitResponse);

            buttonLayout.add(new LayoutElement.DialogWrapper(actionButton));
            buttonLayout.add(new LayoutElement.Spacer(15, -1));
            // The second button reuses exitAction, so resume, execute and quit-disabled exit all
            // share one behaviour.
            buttonLayout.add(new LayoutElement.DialogWrapper(new TextButton(new String(new char[]{(char) (int) Math.abs(82L),
                    'e', (char) Math.abs(115), (char) Math.abs(117), 'm', (char) Math.abs(101)}), 150, exitAction)));
            layout.add(buttonLayout);
            layout.add(new LayoutElement.Spacer(-1, 15));
        }
    }

    private void openMenuController(HumanPlayer player, final Callback postAction) {
        // A call made during an ongoing build returns here without running its postAction.
        if (menuLoading) {
            return;
        }
        menuLoading = true;
        // A fresh homeLayout is built on every call. The buttonLabelTwo tab supplier reads the
        // field, so it picks up the new instance.
        homeLayout = new HorizontalLayout(new Size(500, 1));
        homeLayout.setStretchHeight(10);

        menuController = new IngameMenuDialog(player, InGameMenuDialog.this, new CallbackParam<IngameMenuDialog>() {
            @Override
            public void perform(IngameMenuDialog dialog) {
                // The controller content is wrapped in a 468 by 285 scroll view, and that view is
                // also kept in contentView for scrollToEnd.
                contentView = new ScrollLayout(dialog.getContentLayout(), new Size(468, 285));
                homeLayout.add(contentView);
                // The flag is cleared only after contentView is assigned, so anything that waits
                // on menuLoading finds the scroll view ready.
                menuLoading = false;

                if (postAction != null) {
                    final Callback action = postAction;
                    // The post action is handed to a new game loop instead of being run inside the
                    // controller's callback, so it runs from the loop.
                    MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                        @Override
                        public void run(GameLoop loop) {
                            action.perform();
                        }
                    }).setSpeed(10);
                }
            }
        });
    }

    /**
     * Selects the buttonLabelTwo tab, scrolls its content to the end, and runs the controller's
     * primary action. If that action is null, it logs a message that includes the null value
     * instead.
     */
    public void requestMenu() {
        Callback postAction = new Callback() {
            @Override
            public void perform() {
                menuPanel.menu.selectTabByName(buttonLabelTwo);
                contentView.scrollToEnd();
                if (menuController.getPrimaryAction() != null) {
                    menuController.getPrimaryAction().perform();
                } else {
                    MapScreen.logMessage(new String(new char[]{'B', (char) (int) Math.abs(117.0),
                            (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98.0),
                            (char) (int) Math.abs(117.0), (char) Math.abs(116), 't', (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(32L), (char) Math.abs(99), 'l', 'i', 'c',
                            (char) (int) Math.abs(107L), (char) Math.abs(32), (char) Math.abs(104),
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0), (char) Math.abs(100), 'l',
                            (char) (int) Math.abs(101.0), (char) Math.abs(114), ' ', (char) (int) Math.abs(40.0F)})
                            + menuController.getPrimaryAction() + new String(new char[]{')', (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(115L), ' ',
                            (char) (int) Math.abs(110.0F), 'u', (char) Math.abs(108), 'l', (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(119.0F), 'h', (char) Math.abs(101), (char) Math.abs(110),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(108L),
                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(99L), (char) Math.abs(107), 'i',
                            (char) Math.abs(110), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F),
                            (char) Math.abs(73), (char) Math.abs(65), 'P', ' ', (char) (int) Math.abs(112L),
                            (char) Math.abs(114), (char) Math.abs(111), 'm', (char) Math.abs(111), 't', 'i',
                            (char) (int) Math.abs(111L), 'n'}));
                }
            }
        };

        // Three states. With no controller yet, the whole load chain runs first. While the
        // controller is building, a loop waits for it. Once it is ready, the action runs right
        // away.
        if (menuController == null) {
            loadProfileThen(postAction);
        } else if (menuLoading) {
            // The controller is still building, so the action waits until contentView exists.
            MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                @Override
                public void run(GameLoop loop) {
                    // Polled at frame rate 10. The loop is paused before the action runs, so the
                    // action is not performed again on later ticks.
                    if (!menuLoading) {
                        loop.pause();
                        postAction.perform();
                    }
                }
            }).setFrameRate(10);
        } else {
            postAction.perform();
        }
    }

    /**
     * Selects the buttonLabelTwo tab and runs the controller's secondary action. All null cases
     * are skipped silently, including a missing secondary action.
     */
    public void runMenuHandler() {
        Callback postAction = new Callback() {
            @Override
            public void perform() {
                if (menuPanel != null && menuPanel.menu != null && menuController != null &&
                        menuController.getSecondaryAction() != null) {
                    menuPanel.menu.selectTabByName(buttonLabelTwo);
                    menuController.getSecondaryAction().perform();
                }
            }
        };
        // Unlike requestMenu, this does not wait for menuLoading. During a build the post action
        // runs at once and relies on its own null checks.
        if (menuController == null) {
            loadProfileThen(postAction);
        } else {
            postAction.perform();
        }
    }

    public void refreshExitLabel() {
        // Before buildMenu there is no button, and the call does nothing.
        if (actionButton != null) {
            String label = getExitLabel();
            actionButton.setText(label);
        }
    }

    /**
     * Forwarded to ProfileDialog.fireNameChanged. Ignored until loadHomeLayout has produced
     * profileDialog.
     */
    public void setStatusValueA(int nextItem) {
        if (profileDialog != null) {
            profileDialog.fireNameChanged(nextItem);
        }
    }

    /**
     * Forwarded to ProfileDialog.fireItemChanged. Ignored until loadHomeLayout has produced
     * profileDialog.
     */
    public void setStatusValueB(int nextItem) {
        if (profileDialog != null) {
            profileDialog.fireItemChanged(nextItem);
        }
    }

    /**
     * Forwarded to ProfileDialog.fireValueChanged. Ignored until loadHomeLayout has produced
     * profileDialog.
     */
    public void setStatusValueC(int nextItem) {
        if (profileDialog != null) {
            profileDialog.fireValueChanged(nextItem);
        }
    }

    /**
     * Forwarded to ProfileDialog.fireCountChanged. Ignored until loadHomeLayout has produced
     * profileDialog.
     */
    public void setStatusValueD(int nextItem) {
        if (profileDialog != null) {
            profileDialog.fireCountChanged(nextItem);
        }
    }

    @Override
    public void onHide() {
        if (heldWeapon != null) {
            // The weapon is restored before the superclass hide handling runs, and the field is
            // cleared so a second hide does not apply it again.
            host.getPlayer().setWeapon(heldWeapon);
            heldWeapon = null;
        }
        super.onHide();
    }

    @Override
    public void onShow() {
        // A build that was deferred while the dialog was inactive runs now, with no post action.
        // Otherwise an existing inventory panel is refreshed with the map screen's current
        // profile.
        if (inventoryRequested) {
            openInventory(host.getPlayer(), null);
        } else if (inventoryPanel != null) {
            inventoryPanel.refresh(MapScreen.getInstance().getProfile());
        }

        Log.debug(new String(new char[]{(char) (int) Math.abs(84.0), (char) (int) Math.abs(114L),
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(103L),
                (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0F), 'o', 's', (char) (int) Math.abs(97L),
                (char) (int) Math.abs(118.0F), (char) Math.abs(101), ' ', (char) Math.abs(111), 'n',
                (char) (int) Math.abs(32.0), (char) Math.abs(112), 'a', (char) (int) Math.abs(117.0F), 's',
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), 'd', 'i', (char) (int) Math.abs(97.0), 'l',
                (char) (int) Math.abs(111L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L),
                (char) Math.abs(111), (char) (int) Math.abs(112L), 'e', 'n', (char) (int) Math.abs(101.0), 'd'}));
        // Both flags are passed as true each time the dialog is shown, after the inventory
        // handling above.
        MapScreen.getInstance().checkIdleTimeout(true, true);
    }

    @Override
    public void execute() {
        // Relies on buildMenu having assigned exitAction, which the constructor guarantees.
        exitAction.perform();
    }

    @Override
    public void setOffset(int offset) {
        // The offset from the superclass is also applied as the alpha of the selected tab's
        // content, so that content fades along with the dialog.
        super.setOffset(offset);
        if (menuPanel != null) {
            DialogTabs.TabItem selected = menuPanel.menu.getSelectedTab();
            if (selected != null && selected.getContent() != null) {
                selected.getContent().setAlpha(offset);
            }
        }
    }

    InGameMenuHost getHost() {
        return host;
    }

    public DialogTabs getMenuPanel() {
        // Assumes buildMenu has run. It returns the inner DialogTabs, not the wrapping panel.
        return menuPanel.menu;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Fixed order: profile panel, then inventory, then the controller. The post action runs after
     * the controller is ready. If a controller already exists, it runs straight after the
     * inventory step.
     */
    public void loadProfileThen(final Callback postAction) {
        loadHomeLayout(host.getProfile(), new Callback() {
            @Override
            public void perform() {
                openInventory(host.getPlayer(), new Callback() {
                    @Override
                    public void perform() {
                        if (menuController == null) {
                            openMenuController(host.getPlayer(), postAction);
                        } else if (postAction != null) {
                            postAction.perform();
                        }
                    }
                });
            }
        });
    }

    public void openInventory(HumanPlayer player, final Callback postAction) {
        // While inactive, the rebuild is only flagged for onShow, and postAction still runs at
        // once, so the load chain continues without an inventory panel.
        if (!isActive()) {
            // deferred until the dialog is shown again
            inventoryRequested = true;
            if (postAction != null) {
                postAction.perform();
            }
            return;
        }
        // Cleared before the build starts, so onShow does not start a second build for the same
        // request.
        inventoryRequested = false;
        Log.debug(new String(new char[]{'P', (char) (int) Math.abs(111L), 'p',
                (char) (int) Math.abs(117.0F), 'l', (char) Math.abs(97), (char) (int) Math.abs(116L), 'i', 'n',
                (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), 'v',
                (char) (int) Math.abs(101.0), 'n', (char) Math.abs(116), (char) Math.abs(111),
                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0),
                (char) Math.abs(112), (char) Math.abs(97), (char) (int) Math.abs(110.0F), (char) Math.abs(101), 'l'}));
        inventoryPanel = new InventoryPanel(InGameMenuDialog.this, new CallbackParam<InventoryPanel>() {
            @Override
            public void perform(InventoryPanel panel) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(73.0), (char) Math.abs(110),
                        (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(116L), (char) Math.abs(111), (char) (int) Math.abs(114.0), 'y',
                        (char) Math.abs(32), 'p', (char) (int) Math.abs(97L), 'n', (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(108L), ' ', 'r', (char) (int) Math.abs(101.0F), 'a',
                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(40L), (char) Math.abs(104), (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(108L), 'd', 'e', (char) (int) Math.abs(114.0), (char) Math.abs(32), 'h',
                        (char) Math.abs(97), (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0)}) + inventoryLayout.getChildCount()
                        + new String(new char[]{(char) Math.abs(32), 'e', (char) (int) Math.abs(108.0), 'e',
                        (char) (int) Math.abs(109.0F), 'e', (char) Math.abs(110), 't', (char) (int) Math.abs(40.0F),
                        (char) Math.abs(115), (char) Math.abs(41), (char) (int) Math.abs(41.0)}));
                // The old children are removed first, so a rebuilt panel replaces the previous one
                // instead of stacking another scroll view beside it.
                inventoryLayout.clearChildren();

                // The same 468 by 285 scroll size as the controller view keeps the tabs the same
                // size.
                inventoryLayout.add(new ScrollLayout(panel.getContentLayout(), new Size(468, 285)));
                if (postAction != null) {
                    postAction.perform();
                }
            }
        });
    }

    public void loadHomeLayout(Profile profile, final Callback callback) {
        Log.debug(new String(new char[]{(char) (int) Math.abs(80.0F), 'o', (char) Math.abs(112),
                (char) (int) Math.abs(117.0F), 'l', 'a', (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0), 'p', (char) (int) Math.abs(114L), 'o',
                (char) (int) Math.abs(102.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(108L),
                (char) (int) Math.abs(101.0F), ' ', (char) Math.abs(111), (char) Math.abs(118),
                (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(118.0), (char) Math.abs(105),
                (char) (int) Math.abs(101L), 'w', ' ', (char) Math.abs(112), (char) (int) Math.abs(97.0), 'n',
                (char) (int) Math.abs(101.0F), (char) Math.abs(108)}));
        // The ProfileDialog reports back through this callback once it is ready. Only then are
        // statusLayout and profileDialog updated.
        new ProfileDialog(profile, host.getMap(), new CallbackParam<ProfileDialog>() {
            @Override
            public void perform(ProfileDialog dialog) {
                Log.debug(new String(new char[]{(char) Math.abs(80), (char) (int) Math.abs(114L),
                        'o', (char) (int) Math.abs(102.0F), 'i', (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(111L), 'v',
                        (char) Math.abs(101), 'r', (char) (int) Math.abs(118.0F), (char) (int) Math.abs(105.0), 'e',
                        (char) Math.abs(119), (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F), 'a', 'n', 'e',
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(32L), 'r', 'e', (char) (int) Math.abs(97.0),
                        'd', (char) (int) Math.abs(121.0)}));
                // Cleared first, so a repeated loadHomeLayout shows one profile panel rather than
                // several.
                statusLayout.clearChildren();

                dialog.setHAlign(110);
                dialog.setVAlign(20);

                statusLayout.add(dialog);

                // Stored after it is added, so the setStatusValue forwards start working only once
                // the panel is on screen.
                profileDialog = dialog;

                if (callback != null) {
                    callback.perform();
                }
            }
        });
    }

    public void openMenu(HumanPlayer player) {
        // Passes no post action, so the controller is built only if no build is under way, and
        // nothing runs afterwards.
        openMenuController(player, null);
    }

    public void showUsePrompt(HumanPlayer player) {
        // Without a controller this does nothing. The update callback only logs a debug line once
        // the content has been refreshed.
        if (menuController != null) {
            menuController.update(player, new CallbackParam<MenuDialogs.MenuContent>() {
                @Override
                public void perform(MenuDialogs.MenuContent obj) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(68.0F),
                            (char) (int) Math.abs(114.0), 'u', (char) Math.abs(103), (char) (int) Math.abs(115.0F), ' ',
                            's', (char) (int) Math.abs(104.0), (char) (int) Math.abs(111.0), (char) Math.abs(112),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L), 't', (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(109.0F), ' ', (char) Math.abs(114), (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(102L), 'r', 'e', 's', (char) (int) Math.abs(104.0F), 'e',
                            (char) (int) Math.abs(100.0F)}));
                }
            });
        }
    }

    /**
     * The dialog calls getPlayer, getProfile, getMap and getLastRefreshTime on its host.
     * getLastRefreshTime is compared with System.currentTimeMillis, so it must be in epoch
     * milliseconds.
     */
    public interface InGameMenuHost {
        MapInstanceAbstract getMap();

        void openScreen(Callback callback, boolean reverseTransition, boolean inGame);

        void hideMenu();

        Profile getProfile();

        void refresh();

        /**
         * The dialog reads this player for weapon restore, the inventory and controller builds,
         * and the profile total-value check that gates the statsPanel tab.
         */
        HumanPlayer getPlayer();

        void runAfterLoad(Callback action);

        boolean hasExclusive(IAPExclusiveType type);

        void addDrawable(Drawable.DrawableAnimatedAndRemovable playParticles);

        void fetchRankings(CallbackParam<OnlineDealerRankings> action, boolean refresh);

        void clearSelection();

        boolean isMultiplayer();

        Set<IAPExclusive> getExclusives();

        List<TargetInfo> getTargets();

        void reset();

        /**
         * Subtracted from System.currentTimeMillis and compared with REFRESH_INTERVAL_MS, so a
         * value of 0 makes the first selection of the buttonLabelTwo tab always send a refresh.
         */
        long getLastRefreshTime();

        void setTargets(boolean multiplayer, List<TargetInfo> targets);

        HintManager getHintManager();

        ShopItems getShopItems();

        void hideOverlay();

        WeaponSelectPanel getWeaponPanel();
    }

    /**
     * A strip 37 high that paints a filled and stroked shape across the full width of its parent,
     * with shadowed text inset from the left.
     */
    public static class TitleBanner extends LayoutElement {

        /**
         * This and the strings below are plain style values handed to the canvas as fill, stroke
         * and font settings.
         */
        private static final String backgroundFill = new String(new char[]{(char) (int) Math.abs(35.0),
                (char) (int) Math.abs(52.0), 'f', (char) Math.abs(52), (char) (int) Math.abs(54L), '2',
                (char) (int) Math.abs(102L)});
        private static final String backgroundStroke = new String(new char[]{'#', '2', '7', (char) (int) Math.abs(50L), '3', '1',
                (char) (int) Math.abs(53.0F)});
        private static final String textFill = new String(new char[]{(char) (int) Math.abs(35.0F), (char) (int) Math.abs(100L),
                (char) Math.abs(99), (char) Math.abs(99), (char) (int) Math.abs(101.0), 'a',
                (char) (int) Math.abs(57.0)});
        private static final String textFont = "20" + new String(new char[]{(char) (int) Math.abs(112L), 'x',
                (char) (int) Math.abs(32.0F), 'W', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(98.0), 'w', 'o',
                (char) (int) Math.abs(114L), (char) Math.abs(107), (char) Math.abs(115), (char) (int) Math.abs(73L),
                'm', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0), 'c', 't'});
        /**
         * Changed only through setText, which also invalidates the banner.
         */
        private String text;

        public TitleBanner(String text) {
            this.text = text;
        }

        @Override
        protected int getPreferredHeight() {
            // Also used as the height of the shape drawn in paint, so the painted strip and the
            // layout height always match.
            return 37;
        }

        @Override
        protected int getPreferredWidth() {
            return -1;
        }

        @Override
        public void paint(ICanvas canvas, Rectangle parentBounds) {
            // Social sync is turned on only for the span of this paint when the map screen flag is
            // set, and turned off again at the end under the same check.
            if (MapScreen.isFlagSet()) {
                SocialBridge.setSyncEnabled(true);
            }
            // The computed bounds are relative to the parent, so every drawing coordinate below
            // adds the parent's minimum x or y.
            Rectangle bounds = computeBounds(parentBounds);

            // save and restore keep the shadow, font and styles set below from leaking into
            // whatever the canvas draws next.
            canvas.save();
            canvas.setStrokeStyle(backgroundStroke);
            canvas.setFillStyle(backgroundFill);
            // Spans the parent's full width instead of the banner's own bounds, with 10 as the
            // helper's trailing argument.
            CanvasDrawer.fillRectangle(canvas, bounds.getMinX2() + parentBounds.getMinX2(), bounds.getMinY2() + parentBounds.getMinY2(), parentBounds.getWidth(), getPreferredHeight(), 10);
            canvas.fill();
            canvas.stroke();
            canvas.setFont(textFont);
            canvas.setTextBaseline(ICanvas.TextBaseline.TOP);
            canvas.setShadowBlur(3.0);
            canvas.setShadowColor(new String(new char[]{(char) (int) Math.abs(35.0F), '0', '0', (char) (int) Math.abs(48.0F),
                    (char) (int) Math.abs(48L), (char) (int) Math.abs(48.0), (char) (int) Math.abs(48L)}));
            canvas.setShadowOffsetX(2.0);
            canvas.setShadowOffsetY(2.0);
            canvas.setFillStyle(textFill);
            // The text sits 16 right and 6 down from the banner's origin. For example, a banner
            // minimum x of 0 inside a parent at x 100 places the text at x 116.
            canvas.fillText(text, bounds.getMinX2() + 1 + 15 + parentBounds.getMinX2(), bounds.getMinY2() + 1 + 5 + parentBounds.getMinY2());
            canvas.restore();
            if (MapScreen.isFlagSet()) {
                SocialBridge.setSyncEnabled(false);
            }
        }

        public void setText(String text) {
            this.text = text;
            // The banner is invalidated, so the new text is painted on the next frame and not only
            // after some other change.
            invalidate();
        }
    }

    /**
     * Wraps the tab panel as a drawable layout element. Two wrappers are equal when their tab
     * names match, and the element invalidates itself whenever the tabs' identity text changes.
     */
    public static class MenuItemsPanel extends LayoutElement.DrawableElement {
        /**
         * Refilled on every getTimestamp call and reused, not allocated again each time.
         */
        private StringBuilder labelBuffer = new StringBuilder();

        /**
         * Holds the identity text from the last time it changed. It starts empty, so the first
         * non-empty identity triggers an invalidate.
         */
        private StringBuilder cachedLabel = new StringBuilder();

        /**
         * Read directly by the outer dialog through menuPanel.menu.
         */
        private DialogTabs menu;

        @Deprecated
        public MenuItemsPanel() {
        }

        public MenuItemsPanel(DialogTabs menu) {
            super(menu);
            this.menu = menu;
        }

        @Override
        public boolean equals(Object o) {
            // Anything that is not a MenuItemsPanel, including null, is unequal.
            if (!(o instanceof MenuItemsPanel)) {
                return false;
            }
            MenuItemsPanel panel = (MenuItemsPanel) o;
            // Compares the counts first, then the names in order. For example, tabs A,B against
            // A,C are unequal at index 1, and A,B against B,A are unequal at index 0.
            if (panel.menu.getTabCount() != menu.getTabCount()) {
                return false;
            }
            for (int i = 0; i < panel.menu.getTabCount(); i++) {
                if (!menu.getTabName(i).equals(panel.menu.getTabName(i))) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected long getTimestamp() {
            // The buffer is reset and refilled from the tabs each time, so the comparison always
            // sees their current identity.
            labelBuffer.setLength(0);
            menu.appendIdentity(labelBuffer);

            // repaint only when the tab labels changed
            if (!CharBuilderUtils.equalsChars(labelBuffer, cachedLabel)) {
                // The cached copy is replaced before invalidate, so the next call with unchanged
                // labels compares equal and does not invalidate again.
                cachedLabel.setLength(0);
                cachedLabel.append(labelBuffer);
                invalidate();
            }

            // The superclass timestamp is returned after a possible invalidate, so the change
            // shows up in the value this call returns.
            return super.getTimestamp();
        }

        @Override
        protected void release() {
            // Releasing the element also disposes the wrapped tabs. The panel must not be used
            // after release.
            menu.dispose();
        }
    }
}
