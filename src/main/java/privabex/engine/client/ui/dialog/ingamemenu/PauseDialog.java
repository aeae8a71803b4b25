/*
 * Builds and drives the in-game pause menu: a tabbed panel plus a row with an instructions icon,
 * an exit button and a Resume button. When a multiplayer session is in progress the only tab is
 * "Mission". Otherwise the tabs are Overview, Inventory, Shop and Online, and their contents are
 * built asynchronously into placeholder containers by loadPanels, which loads profile, then
 * inventory, then shop. The exit button runs an asynchronous chain of optional invite and fan
 * prompts, then reinitialization, a register reminder and a cross-promotion popup, and ends by
 * resuming the main menu. The "exiting" flag stays true across that chain.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ajax.AJAXCallback;
import privabex.engine.client.config.GameConstants;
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
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.mobile.CocoonJS;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.ui.dashboard.WeaponSelector;
import privabex.engine.client.ui.dialog.InstructionsPopup;
import privabex.engine.client.ui.dialog.ProfileOverviewPanel;
import privabex.engine.client.ui.dialog.Prompt;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.TabPanel2;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog.generic.GenericDialog;
import privabex.engine.client.ui.dialog.hints.Hints;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.ScrollAreaElement;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.ResultCallback;
import privabex.engine.client.util.StringBuilderUtil;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;

/**
 * Modal pause dialog owned by one game instance; Escape or another keyboard cancel resumes play
 * via onKeyboardCancel.
 */
public class PauseDialog extends GenericDialog implements Dialog.DialogKeyboardCancelable {

    /**
     * Set only when the profile overview panel reports ready; the updateProfile* methods do
     * nothing while it is still null.
     */
    private ProfileOverviewPanel profilePanel;
    /**
     * Replaced by each loadInventoryPanel call made while the dialog is showing; onShow refreshes
     * it if no reload is pending.
     */
    private InventoryPanel inventoryPanel;
    /**
     * Non-null once initShop has started; loadPanels, showIapPromotion and showPromotedShopItem
     * use null here to decide whether the shop still needs loading.
     */
    private ShopPanel shopPanel;

    /**
     * Container returned by the Shop tab; recreated by every initShop run, and the scroll area is
     * added to it once the shop panel reports ready.
     */
    private HorizontalContainer shopHolder;
    /**
     * Assigned only in the shop ready callback, so it stays null until the first shop load
     * completes.
     */
    private ScrollAreaElement shopScrollArea;

    /**
     * Wraps the TabPanel2 so it can sit in the element layout; other methods reach the panel
     * through its tabPanel field for tab selection and event forwarding.
     */
    private TabPanelElement tabPanelElement;

    private ButtonV2 exitButton;

    /**
     * When non-null, onHide gives this weapon back to the player and clears the field.
     */
    WeaponType pausedWeapon;
    /**
     * Time in milliseconds of the last fan prompt; starts at 0, so the first exit never fails the
     * 15 minute spacing test.
     */
    private long lastFanPromptTime;

    /**
     * True from the moment the save-and-exit callback starts until the main menu is resumed at the
     * end of the chain; read through isExiting.
     */
    private boolean exiting;
    /**
     * Set when an inventory load was asked for while the dialog was hidden, so onShow performs the
     * real load.
     */
    private boolean inventoryRefreshPending;
    /**
     * Guards initShop against a second overlapping load; cleared only in the shop ready callback.
     */
    private boolean shopLoading;
    /**
     * Unpauses the game; shared by the Resume button, keyboard cancel and the exit button when the
     * main menu is skipped.
     */
    private VoidCallback resumeCallback;
    private GameInstanceInterface gameInstance;
    /**
     * Created before initLayout so the Online tab's content and refresh callbacks see a non-null
     * panel.
     */
    private OnlinePanel onlinePanel;
    /**
     * Placeholder returned by the Overview tab; loadProfilePanel clears it and inserts the
     * finished panel.
     */
    private HorizontalContainer overviewHolder;
    private HorizontalContainer inventoryHolder;

    /**
     * The tab content suppliers read overviewHolder and inventoryHolder only when invoked, so
     * assigning those holders after initLayout still lets the tabs return them.
     */
    public PauseDialog(GameInstanceInterface gameInstance) {
        this.gameInstance = gameInstance;

        setPaddingTop(0);
        setModalWithDarkness();
        setCacheInRenderer(true);

        onlinePanel = new OnlinePanel(gameInstance);
        initLayout();

        // create placeholders for the panels
        overviewHolder = new HorizontalContainer(new Size(500, 1));
        overviewHolder.setAlignmentHorizontalCenter();
        overviewHolder.setAlignmentVertical(20);
        overviewHolder.setOverflowY(10);

        inventoryHolder = new HorizontalContainer(new Size(500, 1));
        inventoryHolder.setOverflowY(10);
    }

    /**
     * Starts an asynchronous shop load; the ShopPanel reports back through the callback, where its
     * layout is wrapped in a scroll area and placed in a fresh shopHolder. A call made while a
     * load is already running returns at once, and its onReady is not called.
     */
    private void initShop(HumanPlayer player, final VoidCallback onReady) {

        if (shopLoading) {
            return;
        }

        shopLoading = true;

        // shopHolder is replaced before the panel is ready, so a Shop tab shown in between
        // displays an empty holder.
        shopHolder = new HorizontalContainer(new Size(500, 1));
        shopHolder.setOverflowY(10);

        shopPanel = new ShopPanel(player, PauseDialog.this, new CallbackParam<ShopPanel>() {
            @Override
            public void perform(ShopPanel parameter) {
                // 468 x 285 viewport: the height equals the tab panel height from initLayout.
                shopScrollArea = new ScrollAreaElement(parameter.getLayout(), new Size(468, 285));
                shopHolder.add(shopScrollArea);
                shopLoading = false;

                // onReady runs from a 10 ms timer instead of inline, so it executes after this
                // ready callback and the holder update have returned.
                if (onReady != null) {
                    PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
                        @Override public void run(Timer timer) {
                            onReady.perform();
                        }
                    }).schedule(10);
                }
            }
        });
    }

    /**
     * Chooses among three exits: an active outgoing session leads to the end-mission prompt, a
     * multiplayer state that forbids saving shows a message, and otherwise the save-and-exit chain
     * runs, optionally after a confirmation prompt.
     */
    private void saveAndExit() {

        // A current session takes priority; saving is not attempted while the player is on a
        // mission.
        if (MultiplayerManager.getInstance().getCurrentSession() != null) {
            endMission();
        } else if (!MultiplayerManager.getInstance().isSaveAllowed()) {
            new QuickMessageDialog("Cannot save until mission is complete.");
        } else {
            // Each step of this chain only continues by calling the next callback, so the order is
            // fixed: invites, fan check, reinitialize, register reminder, promotion popup, resume
            // main menu.
            final VoidCallback saveAndExitCallback = new VoidCallback() {
                @Override
                public void perform() {

                    Stats.track(Stats.StatsResource.QUIT_TO_MENU);

                    // Set before the dialog closes so isExiting already reports true while the
                    // dialog hides.
                    exiting = true;

                    PrivabexEngineCore.getInstance().hideContinueButton();
                    DialogManager.getInstance().close(PauseDialog.this);

                    // this callback is invoked once we know whether or not user liked the facebook page
                    final VoidCallback save = new VoidCallback() {
                        @Override
                        public void perform() {

                            // The core is reinitialized before any further dialog is shown, so the
                            // reminder and promotion appear over the reset state.
                            PrivabexEngineCore.getInstance().reinitialize();

                            // display promotion dialog after saving game
                            final VoidCallback callback = new VoidCallback() {
                                public void perform() {
                                    // Clears exiting and resumes with true; it is the last step on
                                    // every path through the chain.
                                    final VoidCallback exitToMenu = new VoidCallback() {
                                        @Override
                                        public void perform() {
                                            exiting = false;

                                            // resume the main menu
                                            PrivabexEngineCore.getInstance().resumeGame(true);
                                        }
                                    };

                                    // On white-label builds the promotion is skipped entirely.
                                    if (PrivabexEngineCore.isWhitelabel()) {
                                        exitToMenu.perform();
                                    } else {

                                        // show dialog directing user to other versions of the game to continue to play
                                        Element.ElementContainer content;
                                        // Touch-screen builds show an online-play message, other
                                        // builds show app store badges.
                                        if (PrivabexEngineCore.isTouchScreen()) {
                                            HorizontalContainer onlineContainer = new HorizontalContainer();
                                            onlineContainer.add(PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/online.png"));
                                            onlineContainer.add(new Element.SpacerElement(30, 1));
                                            onlineContainer.add(new VerticalContainer(
                                                    new TextElement("Continue playing online at"),
                                                    new TextElement(new TextElement.TextLink("facebook.com/examplegame", null))
                                                    ));
                                            content = new VerticalContainer(
                                                    new Element.SpacerElement(1, 15),
                                                    onlineContainer
                                                    );
                                        } else {
                                            content = new VerticalContainer();

                                            TextElement e = new TextElement("Continue playing on your mobile device!");
                                            e.setAlignmentHorizontalCenter();
                                            content.add(e);
                                            content.add(new Element.SpacerElement(1, 10));

                                            final HorizontalContainer horizontalContainer = new HorizontalContainer();
                                            // onReadyHolder returns a container that is filled
                                            // when the image loads; the callback swaps the
                                            // placeholder for a clickable image that records a
                                            // stat and opens the Android app URL.
                                            horizontalContainer.add(PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/badge_appmarket.png", new ImageManager.ImageHolderCallback() {
                                                @Override
                                                public void perform(PlatformBitmap loadedImage, VerticalContainer verticalContainer) {
                                                    // The holder is cleared first so the loaded image
                                                    // replaces the placeholder instead of being added
                                                    // next to it.
                                                    verticalContainer.clear();

                                                    Element.ImageElement element = new Element.ImageElement(loadedImage);
                                                    element.setClickHandler(new VoidCallback() {
                                                        @Override
                                                        public void perform() {
                                                            Stats.track(Stats.StatsResource.CROSSPROMOTION_ANDROID);
                                                            PrivabexEngineCore.getPlatform().openUrl(GameConstants.ANDROID_APP_URL);
                                                        }
                                                    }, true);
                                                    verticalContainer.add(element);
                                                }
                                            }));
                                            horizontalContainer.add(PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/badge_appstore_soon.png"));

                                            content.add(horizontalContainer);
                                        }

                                        // Whether the popup closes by the user or by the timer
                                        // below, its onHide continues to the main menu, so that
                                        // step is reached on both paths.
                                        final BaseDialog promotion = new BaseDialog(content, (short) 50, (short) 50);
                                        promotion.setOnShow(new VoidCallback() {
                                            @Override
                                            public void perform() {
                                                Logger2.debug("Starting timer to close exit promotion");

                                                // The popup auto-closes after 5000 ms; the isShowing
                                                // check avoids hiding a popup the user already
                                                // closed.
                                                PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
                                                    @Override
                                                    public void run(Timer timer) {
                                                        Logger2.debug("Exit promotion timer expired, dialog is showing = " + promotion.isShowing());
                                                        if (promotion.isShowing()) {
                                                            promotion.hideDialog();
                                                        }
                                                    }
                                                }).schedule(5000);
                                            }
                                        });
                                        promotion.setOnHide(new VoidCallback() {
                                            @Override
                                            public void perform() {
                                                Logger2.debug("Exit promotion dialog on hide");
                                                exitToMenu.perform();
                                            }
                                        });

                                        promotion.show();
                                    }
                                }
                            };

                            // Guests (user id 0 or below) are reminded to register unless the
                            // tutorial is due or the environment is standalone; the chain
                            // continues only when that message is hidden.
                            if (PrivabexEngineCoreLoader.getInstance().getUserId() <= 0 &&
                                    !PrivabexEngineCore.shouldShowTutorial() &&
                                    !PrivabexEngineCoreLoader.getEnvironment().isStandalone()) {
                                Dialog dialog = new QuickMessageDialog("Register now to save your progress!", true);
                                dialog.setOnHide(new VoidCallback() {
                                    @Override
                                    public void perform() {
                                        callback.perform();
                                    }
                                });
                                dialog.setModalWithDarkness();
                                dialog.show();
                            } else {
                                callback.perform();
                            }
                        }
                    };

                    // Works out the fan status and passes it to handleLikeResult: null means skip
                    // the prompt, true means already a fan, false means prompt now.
                    final VoidCallback checkIfFan = new VoidCallback() {
                        @Override
                        public void perform() {
                            // The token stays null when no login info exists, which later forces
                            // the skip branch.
                            String currentToken = null;
                            if (PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo() != null) {
                                currentToken = PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo().getToken();
                            }

                            final String token = currentToken;

                            // Each of its three branches ends in save.perform(), so the chain
                            // always moves on whatever the fan result is.
                            final CallbackParam<Boolean> handleLikeResult = new CallbackParam<Boolean>() {
                                @Override
                                public void perform(Boolean isFan) {
                                    // A null status comes from the skip conditions or from a
                                    // failed check; in both cases no prompt is shown.
                                    if (isFan == null) {
                                        // fan status not determined
                                        save.perform();
                                    } else if (isFan) {
                                        CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_FACEBOOK_LIKED_COMMUNITYPAGE, "true");
                                        save.perform();

                                    } else {
                                        // prompt user to become a fan
                                        PrivabexEngineCore.getPlatform().getPlatformApi().promptBecomeFan(new VoidCallback() {
                                            // The prompt's close callback records the prompt time,
                                            // re-checks fan status with the same token, records
                                            // success, cancel or failure as a stat, and then
                                            // saves.
                                            @Override
                                            public void perform() {

                                                // wait at least 15 minutes until next prompt
                                                lastFanPromptTime = System.currentTimeMillis();

                                                PrivabexEngineCore.getPlatform().getPlatformApi().checkIsFan(token, new CallbackParam<Boolean>() {
                                                    @Override
                                                    public void perform(Boolean becameFan) {
                                                        // A null result is recorded as a failed check; true
                                                        // additionally sets the cookie so later exits skip
                                                        // the remote check.
                                                        if (becameFan != null) {
                                                            if (becameFan) {
                                                                Stats.track(Stats.StatsResource.FACEBOOK_BECOMEFAN_SUCCESS);
                                                                CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_FACEBOOK_LIKED_COMMUNITYPAGE, "true");
                                                            } else {
                                                                Stats.track(Stats.StatsResource.FACEBOOK_BECOMEFAN_CANCELLED);
                                                            }
                                                        } else {
                                                            Stats.track(Stats.StatsResource.FACEBOOK_BECOMEFAN_FAILED);
                                                        }

                                                        save.perform();
                                                    }
                                                });

                                            }
                                        });
                                    }
                                }

                            };

                            // Any of these skips the prompt: the isCocoonJs platform, no token,
                            // respect under 20, a prompt within the last 900000 ms, or
                            // white-label. Example: a prompt at time t followed by an exit at t
                            // plus 600000 ms gives 600000 < 900000, so it is skipped.
                            if (PrivabexEngineCore.isCocoonJs() ||
                                    currentToken == null ||
                                    PrivabexEngineCore.getInstance().getProfile().getRespect() < 20 ||
                                    System.currentTimeMillis() - lastFanPromptTime < 900000L ||
                                    PrivabexEngineCore.isWhitelabel()) {
                                handleLikeResult.perform(null);
                            } else if (PrivabexEngineCore.getPlatform().getPlatformApi() != null) {
                                // A stored liked cookie counts as a fan without contacting the
                                // platform API.
                                if (CookiesUtil.getCookie(CookiesUtil.EngineCookie.COOKIE_FACEBOOK_LIKED_COMMUNITYPAGE) != null) {
                                    handleLikeResult.perform(true);
                                } else {
                                    PrivabexEngineCore.getPlatform().getPlatformApi().checkIsFan(currentToken, handleLikeResult);
                                }
                            } else {
                                // if we got here, as an additional fallback, don't show the fan prompt
                                handleLikeResult.perform(null);
                            }
                        }
                    };

                    // optionally display dialog to encourage to invite friends
                    final VoidCallback processInvites = new VoidCallback() {
                        // Offers the invite-friends dialog only when all conditions hold; either
                        // way checkIfFan runs next, after the invite dialog's callback if it was
                        // shown.
                        @Override
                        public void perform() {
                            // Requires a registered user with level under 150 who has not finished
                            // the invites dialog, who should be asked about publishing, on a non
                            // white-label build other than isCocoonJs, with a platform API
                            // available.
                            if (PrivabexEngineCore.getInstance().isFacebookPublishingShouldAsk() && PrivabexEngineCoreLoader.getInstance().getUserId() > 0 &&
                                    CookiesUtil.getCookie(CookiesUtil.EngineCookie.COOKIE_INVITES_DIALOG_COMPLETE) == null &&
                                    gameInstance.getPlayer().getPlayerProfile().getLevel() < 150 &&
                                    !PrivabexEngineCore.isWhitelabel() && !PrivabexEngineCore.isCocoonJs() &&
                                    PrivabexEngineCore.getPlatform().getPlatformApi() != null) {
                                PrivabexEngineCore.getPlatform().getPlatformApi().showInviteFriends(new VoidCallback() {
                                    @Override
                                    public void perform() {
                                        // check next step
                                        checkIfFan.perform();
                                    }
                                });
                            } else {
                                // skip to next step
                                checkIfFan.perform();
                            }
                        }
                    };

                    // present prompt(s) to FB users before saving game
                    processInvites.perform();
                }
            };

            // Stays null unless a confirmation is needed; null means exit immediately.
            String prompt = null;

            // check if player has incoming multiplayer mission
            if (!MultiplayerManager.getInstance().getSessions().isEmpty()) {
                // Only incoming sessions reach this point, because an active current session was
                // routed to endMission above.
                Logger2.debug("Player is quitting during incoming mission, incoming missions (" + MultiplayerManager.getInstance().getSessions().size() + ") = {" + MultiplayerManager.getInstance().getSessions() + "}");
                prompt = "Another player is active in your territory. <br/>" +
                        "If you exit now, the game will not be saved <br/>" +
                        "and the other player will continue without you. <br/><br/>Exit anyway?<br/>";
            }

            // ask for confirmation before exiting
            if (prompt != null) {
                // Confirming records whether the quit happened during an incoming or outgoing
                // mission, tells the server the target exited, and only then starts the save
                // chain; declining does nothing.
                new Prompt(prompt, new VoidCallback() {
                    @Override
                    public void perform() {
                        if (!MultiplayerManager.getInstance().getSessions().isEmpty() || MultiplayerManager.getInstance().getCurrentSession() != null) {
                            Stats.trackWithDetail(Stats.StatsResource.MULTIPLAYER_QUIT_DURING_MISSION, " - " + (MultiplayerManager.getInstance().getCurrentSession() == null ? "incoming" : "outgoing"));
                        }

                        PrivabexEngineCore.getInstance().sendPlayerMessage(new CometMessagePlayer.ChangeMode(CometMessagePlayer.ChangeMode.Mode.TARGET_EXITED));
                        saveAndExitCallback.perform();
                    }

                }, null).show();
            } else {
                saveAndExitCallback.perform();
            }

        }
    }

    /**
     * Asks to complete or abort depending on the session's completion state; confirming sends a
     * Leave message and records the matching stat.
     */
    private void endMission() {
        if (MultiplayerManager.getInstance().getCurrentSession() != null) {
            new Prompt((MultiplayerManager.getInstance().getCurrentSession().isCompleted() ? "Complete" : "Abort") + " ongoing mission?", new VoidCallback() {
                @Override
                public void perform() {

                    // The session is checked again because it may have ended while the prompt was
                    // open.
                    if (MultiplayerManager.getInstance().getCurrentSession() != null) {
                        Stats.track(MultiplayerManager.getInstance().getCurrentSession().isCompleted() ?
                                Stats.StatsResource.MULTIPLAYER_MISSION_COMPLETED_BY_PLAYER :
                                    Stats.StatsResource.MULTIPLAYER_MISSION_ABORTED_BY_PLAYER);
                    }

                    PrivabexEngineCore.getInstance().sendPlayerMessage(new CometMessagePlayer.Leave());
                }

            }, null).show();
        }
    }

    /**
     * Section header helper used by package classes; the header is drawn at the width its layout
     * gives it.
     */
    static SectionHeader createSectionHeader(final String text) {
        return createSectionHeaderWithWidth(text, "480px");
    }

    public static SectionHeader createSectionHeaderWithWidth(final String text, final String width) {
        return new SectionHeader(text);
    }

    /**
     * Builds the tab list for the current multiplayer state at construction time; the tab set is
     * not rebuilt if a session starts or ends later.
     */
    private List<TabPanel2.Tab> createTabs() {
        List<TabPanel2.Tab> tabs = new ArrayList<TabPanel2.Tab>();

        if (MultiplayerManager.getInstance().getCurrentSession() != null) {

            // The Mission tab holds a single End mission button that runs the same confirmation as
            // the exit path.
            ButtonV2 endMissionButton = new ButtonV2("End mission", 100, new VoidCallback() {
                @Override
                public void perform() {
                    endMission();
                }
            });

            Element.ElementContainer content = new HorizontalContainer(
                    new Element.SpacerElement(25, 1),
                    new VerticalContainer(
                            new Element.SpacerElement(1, 25),
                            new Element.ButtonElement(endMissionButton)
                            )
                    );

            // The content is built once and the same container is returned each time the tab is
            // shown.
            tabs.add(new TabPanel2.Tab("Mission", new ResultCallback<Element.ElementContainer>() {
                @Override
                public Element.ElementContainer perform() {
                    return content;
                }

            }, null));
        } else {

            // Returns the placeholder, which may still be empty until loadProfilePanel completes.
            tabs.add(new TabPanel2.Tab("Overview", new ResultCallback<Element.ElementContainer>() {
                @Override
                public Element.ElementContainer perform() {
                    return overviewHolder;
                }

            }, null));

            // Inventory content is the holder filled by loadInventoryPanel; its select callback
            // does nothing.
            tabs.add(new TabPanel2.Tab("Inventory", new ResultCallback<Element.ElementContainer>() {
                @Override
                public Element.ElementContainer perform() {
                    return inventoryHolder;
                }

            }, new VoidCallback() {
                @Override
                public void perform() {
                }
            }));

            // Shop content is whatever shopHolder holds at selection time; selecting the tab may
            // refetch the online dealer list.
            tabs.add(new TabPanel2.Tab("Shop", new ResultCallback<Element.ElementContainer>() {
                @Override
                public Element.ElementContainer perform() {
                    return shopHolder;
                }

            }, new VoidCallback() {
                @Override
                public void perform() {
                    // Refetches only when the last fetch is older than
                    // ONLINE_DEALERS_REFETCH_INTERVAL, so repeated tab switches do not flood the
                    // server.
                    if (System.currentTimeMillis() - gameInstance.getOnlineDealersFetched() > GameConstants.ONLINE_DEALERS_REFETCH_INTERVAL) {

                        final PlayersFindDealersRequest command = new PlayersFindDealersRequest();
                        // Whether dealers were online before the request is captured now and
                        // passed to setOnlineDealers along with the new list.
                        final boolean wasDealersOnline = !PrivabexEngineCore.getInstance().getOnlineDealers().isEmpty();
                        PrivabexEngineCore.getAjaxClient().invoke(command, new AJAXCallback<PlayersFindDealersResponse, PlayersFindDealersRequest>(command) {
                            @Override
                            public String processResult(PlayersFindDealersResponse response) {
                                // The returned string is the message the AJAX callback reports for
                                // this result.
                                PrivabexEngineCore.getInstance().setOnlineDealers(wasDealersOnline, response.getDealers());

                                return "Fetched (" + response.getDealers().size() + ") online dealer(s)";
                            }
                        });
                    }
                }
            }));

            // Selecting the Online tab refreshes the online panel each time.
            TabPanel2.Tab onlineTab = new TabPanel2.Tab("Online", new ResultCallback<Element.ElementContainer>() {
                @Override
                public Element.ElementContainer perform() {
                    return onlinePanel.getOuterContainer();
                }

            }, new VoidCallback() {
                @Override
                public void perform() {
                    onlinePanel.refresh();
                }
            });

            // The selectability check runs before the tab opens. With multiplayer already enabled
            // it returns true. Otherwise it returns false and either shows an out-of-respect
            // message or asks to enable multiplayer.
            onlineTab.setIsSelectable(new ResultCallback<Boolean>() {
                @Override
                public Boolean perform() {
                    // is user playing with multiplayer enabled?
                    if (!PrivabexEngineCoreLoader.getInstance().isMultiplayerEnabled()) {

                        // is player high enough level to access this content?
                        if (gameInstance.getPlayer().getPlayerProfile().getRespect() < GameConstants.ONLINE_MIN_RESPECT) {
                            // invoke load of the image
                            PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/outofrespect.png", new ImageManager.ImageCallback() {
                                // The message is shown only after its image has loaded.
                                @Override
                                public void perform(PlatformBitmap loadedImage) {
                                    new QuickMessageDialog(loadedImage, "You need " + GameConstants.ONLINE_MIN_RESPECT + " respect to access online players.").show();
                                }
                            });

                            return false;
                        }

                        // Confirming enables multiplayer locally, notifies the server, and
                        // reselects Online, which now passes this check because multiplayer is
                        // enabled.
                        new Prompt("Multiplayer requires a stable internet connection <br/>and a supported web browser. <br/><br/>It may not perform well with your current setup.<br/><br/> Enable multiplayer anyway?",
                                new VoidCallback() {
                            @Override
                            public void perform() {
                                Logger2.info("Manually enabling multiplayer");

                                PrivabexEngineCoreLoader.getInstance().setMultiplayerEnabled(true);

                                MultiplayerEnableRequest command = new MultiplayerEnableRequest();
                                PrivabexEngineCore.getAjaxClient().invoke(command, new AJAXCallback(command));

                                tabPanelElement.tabPanel.selectTab("Online");
                            }
                        }, null).show();

                        // The first selection attempt is always refused here; the tab opens only
                        // through the reselect in the prompt's callback.
                        return false;

                    } else {
                        return true;
                    }
                }
            });

            tabs.add(onlineTab);

        }

        return tabs;
    }

    /**
     * Standalone builds without saving show "Exit to menu"; every other case shows "Save & Exit".
     */
    private String getExitButtonLabel() {
        return PrivabexEngineCoreLoader.getEnvironment().isStandalone() && !PrivabexEngineCoreLoader.getInstance().isSavingEnabled() ? "Exit to menu" : "Save & Exit";
    }

    /**
     * Builds the layout only when none exists yet, so a second call leaves the current layout
     * alone.
     */
    private void initLayout() {

        if (getElementContainer() == null) {
            Logger2.debug("Initializing pause dialog");

            final VerticalContainer content = new VerticalContainer();
            setElementLayout(content);

            // create the tabbed panel to display profile and inventory
            List<TabPanel2.Tab> tabs = createTabs();
            // The tab panel is 500 x 285; the shop and inventory scroll areas use the same 285
            // height.
            tabPanelElement = new TabPanelElement(new TabPanel2(500, 285, tabs.toArray(new TabPanel2.Tab[0]), PauseDialog.this));
            content.add(tabPanelElement);
            content.add(new Element.SpacerElement(-1, 15));

            // The button row takes the tab panel's width so it lines up under the tabs.
            final HorizontalContainer exitHolder = new HorizontalContainer(
                    new Size(tabPanelElement.tabPanel.getWidth(), 1)
                    );
            exitHolder.setOverflowY(10);

            // getReady fetches an already loaded image, unlike the onReady calls elsewhere that
            // wait for loading.
            final PlatformBitmap image = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog_icons/info_48.png");
            Element.ImageElement instructions = new Element.ImageElement(image);
            instructions.setWidth(-1);
            instructions.setClickHandler(new VoidCallback() {
                @Override
                public void perform() {
                    Stats.track(Stats.StatsResource.INSTRUCTIONS);
                    InstructionsPopup.create(new CallbackParam<Dialog>() {
                        @Override
                        public void perform(Dialog parameter) {
                            DialogManager.getInstance().show(parameter);
                        }
                    });
                }
            });
            exitHolder.add(instructions);

            // Resuming only unpauses the core; hiding the dialog is not done here.
            resumeCallback = new VoidCallback() {
                @Override
                public void perform() {
                    PrivabexEngineCore.getInstance().setPaused(false);
                }
            };

            // When the main menu is skipped by config, the exit button simply resumes the game.
            final VoidCallback onExit = new VoidCallback() {
                @Override
                public void perform() {
                    if (PrivabexEngineCoreLoader.getConfig().skipMainMenu) {
                        resumeCallback.perform();
                    } else {
                        saveAndExit();
                    }
                }
            };

            // The label is chosen once here; updateExitButton refreshes it when saving or
            // environment state changes.
            String buttonLabel = getExitButtonLabel();
            exitButton = new ButtonV2(buttonLabel, 150, onExit);
            exitHolder.add(new Element.ButtonElement(exitButton));

            exitHolder.add(new Element.SpacerElement(15, -1));

            ButtonV2 resumeButton = new ButtonV2("Resume", 150, resumeCallback);
            exitHolder.add(new Element.ButtonElement(resumeButton));

            content.add(exitHolder);
            content.add(new Element.SpacerElement(-1, 15));
        }
    }

    public boolean isExiting() {
        return exiting;
    }

    /**
     * Loads profile, inventory and shop in that order; onReady is passed to the shop load, or
     * called directly when the shop already exists.
     */
    public void loadPanels(final VoidCallback onReady) {
        loadProfilePanel(gameInstance.getProfile(), new VoidCallback() {
            @Override
            public void perform() {
                loadInventoryPanel(gameInstance.getPlayer(), new VoidCallback() {
                    @Override
                    public void perform() {
                        // If a shop load is already in progress, initShop returns early and this
                        // onReady is not called.
                        if (shopPanel == null) {
                            initShop(gameInstance.getPlayer(), onReady);
                        } else if (onReady != null) {
                            onReady.perform();
                        }
                    }
                });
            }
        });
    }

    /**
     * While hidden, only marks the inventory as pending and reports ready at once; onShow performs
     * the real load. While showing, it builds a new InventoryPanel and swaps its scroll area into
     * the holder.
     */
    public void loadInventoryPanel(HumanPlayer player, final VoidCallback onReady) {

        if (!isShowing()) {
            inventoryRefreshPending = true;
            if (onReady != null) onReady.perform();
            return;
        } else {
            inventoryRefreshPending = false;
        }

        Logger2.debug("Populating inventory panel");

        // The new panel is assigned immediately, before its ready callback has run.
        inventoryPanel = new InventoryPanel(PauseDialog.this, new CallbackParam<InventoryPanel>() {
            @Override
            public void perform(final InventoryPanel parameter) {
                Logger2.debug("Inventory panel ready (holder has " + inventoryHolder.getElementCount() + " element(s))");

                // The holder is cleared so the new scroll area replaces the old one instead of
                // stacking.
                inventoryHolder.clear();
                inventoryHolder.add(new ScrollAreaElement(parameter.getLayout(), new Size(468, 285)));

                if (onReady != null) onReady.perform();
            }
        });
    }

    /**
     * Builds a new overview panel each call; only its ready callback replaces the holder content
     * and profilePanel.
     */
    public void loadProfilePanel(Profile profile, final VoidCallback onReady) {
        Logger2.debug("Populating profile overview panel");

        new ProfileOverviewPanel(profile, gameInstance.getMap(), new CallbackParam<ProfileOverviewPanel>() {
            @Override
            public void perform(ProfileOverviewPanel parameter) {
                Logger2.debug("Profile overview panel ready");

                // Clears first so repeated loads do not add a second panel.
                overviewHolder.clear();
                parameter.setAlignmentHorizontal(110);
                parameter.setAlignmentVertical(20);
                overviewHolder.add(parameter);

                profilePanel = parameter;

                if (onReady != null) onReady.perform();
            }
        });
    }

    /**
     * Starts a shop load with no completion callback; has no effect while a load is already
     * running.
     */
    public void ensureShopLoaded(HumanPlayer player) {
        initShop(player, null);
    }

    /**
     * Does nothing before the shop panel exists; the refresh result is only logged.
     */
    public void refreshShop(HumanPlayer player) {
        if (shopPanel != null) {
            shopPanel.refresh(player, new CallbackParam<ItemPanel.ItemPanelLayout>() {
                @Override
                public void perform(ItemPanel.ItemPanelLayout parameter) {
                    Logger2.debug("Drugs shop item refreshed");
                }
            });
        }
    }

    /**
     * Opens the Shop tab, scrolls to the bottom and triggers the buy button, first loading all
     * panels if the shop was never created.
     */
    public void showIapPromotion() {
        VoidCallback callback = new VoidCallback() {
            @Override
            public void perform() {
                tabPanelElement.tabPanel.selectTab("Shop");

                // Scrolling to the bottom brings the buy button into view before its handler runs.
                shopScrollArea.scrollToBottom();

                // A missing handler is reported to the remote log instead of invoked.
                if (shopPanel.getBuyButtonClickHandler() != null) {
                    shopPanel.getBuyButtonClickHandler().perform();
                } else {
                    PrivabexEngineCore.sendRemoteLog("Buy button click handler (" + shopPanel.getBuyButtonClickHandler() + ") is null when clicking IAP promotion");
                }
            }
        };

        if (shopPanel == null) {
            loadPanels(callback);
        } else {
            callback.perform();
        }

    }

    /**
     * Opens the Shop tab and triggers the promoted item, but only when the tab panel, shop panel
     * and handler all exist; otherwise nothing happens.
     */
    public void showPromotedShopItem() {
        VoidCallback callback = new VoidCallback() {
            @Override
            public void perform() {
                if (tabPanelElement != null &&
                        tabPanelElement.tabPanel != null &&
                        shopPanel != null &&
                        shopPanel.getPromotedItemClickHandler() != null) {

                    tabPanelElement.tabPanel.selectTab("Shop");

                    shopPanel.getPromotedItemClickHandler().perform();
                }
            }
        };

        if (shopPanel == null) {
            loadPanels(callback);
        } else {
            callback.perform();
        }
    }

    /**
     * Re-evaluates the exit label; safe to call before the layout exists since the button is
     * null-checked.
     */
    public void updateExitButton() {
        if (exitButton != null) {
            exitButton.setText(getExitButtonLabel());
        }
    }

    /**
     * Profile updates are ignored until the overview panel has loaded.
     */
    public void updateProfileCash(int cash) {
        if (profilePanel != null) {
            profilePanel.updateCash(cash);
        }
    }

    public void updateProfileRespect(int respect) {
        if (profilePanel != null) {
            profilePanel.updateRespect(respect);
        }
    }

    public void updateProfileDrugs(int drugs)  {
        if (profilePanel != null) {
            profilePanel.updateDrugs(drugs);
        }
    }

    /**
     * The level value is handed to the panel's territory display.
     */
    public void updateProfileLevel(int level)  {
        if (profilePanel != null) {
            profilePanel.updateTerritories(level);
        }
    }

    /**
     * After normal dialog handling, drags are forwarded to the selected tab with coordinates made
     * relative to the tab panel.
     */
    @Override
    public void handleDrag(Position touchStart, Position touchPos) {
        super.handleDrag(touchStart, touchPos);

        if (tabPanelElement != null) {
            TabPanel2.Tab tab = tabPanelElement.tabPanel.getSelectedTab();

            if (tab != null && tab.getContent() != null) {

                // retrieve tabpanel position, so we can adjust event coordinates to be relative to it
                Rectangle tabPanelPos = getElementContainer().getElementRelativePosition(tabPanelElement);

                // Subtracts the tab panel offset and the dialog content offset. Example: touch at
                // (300, 200), panel at (10, 40), content at (20, 30) gives (270, 130).
                tabPanelElement.tabPanel.delegateDrag(
                        new Position(
                                touchStart.getX() - tabPanelPos.getX() - getContentXPosition(),
                                touchStart.getY() - tabPanelPos.getY() - getContentYPosition()
                                ), new Position(
                                        touchPos.getX() - tabPanelPos.getX() - getContentXPosition(),
                                        touchPos.getY() - tabPanelPos.getY() - getContentYPosition()
                                        ));
            }
        }
    }

    /**
     * Wheel events go to the selected tab's content after the dialog has handled them.
     */
    @Override
    public void handleMouseWheel(int delta) {
        super.handleMouseWheel(delta);
        if (tabPanelElement != null) {
            TabPanel2.Tab tab = tabPanelElement.tabPanel.getSelectedTab();
            if (tab != null && tab.getContent() != null) {
                tab.getContent().delegateMouseWheelEvent(delta);
            }
        }
    }

    /**
     * Restores the weapon before the superclass hide logic runs, then clears it so a second hide
     * does not restore it again.
     */
    @Override
    public void onHide() {
        // restore any previously stored weapon
        if (pausedWeapon != null) {
            gameInstance.getPlayer().setWeapon(pausedWeapon);
            pausedWeapon = null;
        }

        super.onHide();
    }

    /**
     * Keyboard cancel behaves exactly like Resume.
     */
    @Override
    public void onKeyboardCancel() {
        resumeCallback.perform();
    }

    /**
     * Shows are where pending inventory loads happen; otherwise an existing inventory is refreshed
     * from the current profile. An autosave is then attempted each time.
     */
    @Override
    public void onShow() {
        if (inventoryRefreshPending) {
            loadInventoryPanel(gameInstance.getPlayer(), null);
        } else if (inventoryPanel != null) {
            inventoryPanel.refresh(PrivabexEngineCore.getInstance().getProfile());
        }

        Logger2.debug("Trigger autosave on pause dialog opened");
        // Autosave runs on every show, independently of the panel refresh above.
        PrivabexEngineCore.getInstance().tryAutoSave(true, true);
    }

    GameInstanceInterface getGameInstance() {
        return gameInstance;
    }

    /**
     * Requires initLayout to have built the tab panel, which the constructor does.
     */
    public TabPanel2 getTabPanel() {
        return tabPanelElement.tabPanel;
    }

    /**
     * Everything the dialog and its panels need from the running game: player, map, profile, shop
     * data, dealer lists and state updates.
     */
    public interface GameInstanceInterface {
        HumanPlayer getPlayer();

        MapInstanceAbstract getMap();

        Profile getProfile();

        /**
         * forceRefetch decides whether rankings are fetched again instead of reused.
         */
        void getOnlineDealerRankings(final CallbackParam<OnlineDealerRankings> onOnlineDealerRankingsResult, boolean forceRefetch);

        ShopItems getShopItems();

        Hints getHints();

        boolean isFacebookPublishingShouldAsk();

        void updateCash();

        void updateRespect();

        void updateDrugs();

        void loadAssetsForNewGameState();

        void loadAssetsForNewGameState(VoidCallback onLoaded);

        void refreshShopItemsPanel();

        Set<IAPExclusive> getUserIAPs();

        boolean isUserHasIAP(IAPExclusiveType iapType);

        void saveGamestate(VoidCallback onSaved, boolean includePlayer, boolean b);

        void setOnlineDealers(boolean wasDealersOnline, List<TargetInfo> dealers);

        List<TargetInfo> getOnlineDealers();

        long getOnlineDealersFetched();

        void addAnimatedDrawable(Drawable.DrawableAnimatedAndRemovable drawable);

        WeaponSelector getWeaponSelector();
    }

    /**
     * Fixed-height rounded bar with shadowed text, used as a section title inside the panels.
     */
    public static class SectionHeader extends Element {
        private String text;

        public SectionHeader(String text) {
            this.text = text;
        }

        /**
         * Draws the bar at the content position offset by the given position, then the text inset
         * 16 px right and 6 px down.
         */
        @Override
        public void render(ICanvas canvas, Rectangle position) {
            // Font rendering is switched on around the drawing on that platform and off again at
            // the end.
            if (PrivabexEngineCore.isCocoonJs()) {
                CocoonJS.setFontRendering(true);
            }

            final Rectangle contentPos = getContentPosition(position);

            // save and restore keep the shadow, font and colour settings from leaking into later
            // drawing.
            canvas.save();
            canvas.setStrokeStyle("#272315");

            canvas.setFillStyle("#4f462f");

            // The bar spans the full position width and the fixed 37 px height with 10 px corner
            // rounding.
            final int rounding = 10;
            ICanvasUtil.fillRect(canvas,
                    contentPos.getX() + position.getX(),
                    contentPos.getY() + position.getY(),
                    position.getWidth(),
                    getHeight(),
                    rounding);

            canvas.fill();
            canvas.stroke();

            canvas.setFont("20px PrivabexImpact");
            canvas.setTextBaseline(ICanvas.TextBaseline.TOP);
            canvas.setShadowBlur(3.0);
            canvas.setShadowColor("#000000");
            canvas.setShadowOffsetX(2.0);
            canvas.setShadowOffsetY(2.0);
            canvas.setFillStyle("#dccea9");

            canvas.fillText(text, contentPos.getX() + 1 + 15 + position.getX(), contentPos.getY() + 1 + 5 + position.getY());
            canvas.restore();

            if (PrivabexEngineCore.isCocoonJs()) {
                CocoonJS.setFontRendering(false);
            }
        }

        /**
         * Height is fixed; the text does not change it.
         */
        @Override
        protected int getHeight() {
            return 37;
        }

        @Override
        protected int getWidth() {
            return -1;
        }

        /**
         * Marks the element updated so a cached render is redrawn with the new text.
         */
        public void setText(String text) {
            this.text = text;
            setLastUpdated();
        }
    }

    /**
     * Layout element that hosts a TabPanel2 and tells the renderer cache when the panel's visible
     * state has changed.
     */
    public static class TabPanelElement extends Element.DrawableClickableElement {
        /**
         * Holds the signature built this frame; frameSignatureLast holds the last one that was
         * seen, so a change can be detected.
         */
        private StringBuilder frameSignature = new StringBuilder();
        private StringBuilder frameSignatureLast = new StringBuilder();

        private TabPanel2 tabPanel;

        public TabPanelElement(TabPanel2 other) {
            super(other);
            tabPanel = other;
        }

        /**
         * Equality depends only on tab count and titles in order. Two panels with tabs Overview,
         * Inventory, Shop, Online are equal even when they are separate instances.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof TabPanelElement)) {
                return false;
            }

            TabPanelElement other = (TabPanelElement) obj;

            // check if this is the same tab panel, compare by the number of tabs and titles
            if (other.tabPanel.getTabCount() != this.tabPanel.getTabCount()) {
                return false;
            } else {
                for (int i=0; i<other.tabPanel.getTabCount(); i++) {
                    if (!this.tabPanel.getTabTitle(i).equals(other.tabPanel.getTabTitle(i))) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Builds the panel's current frame signature each call; only when it differs from the last
         * one is the update time bumped. This lets a cached dialog redraw just when the tab
         * panel's content changes.
         */
        @Override
        protected long getLastUpdated() {
            this.frameSignature.setLength(0);
            this.tabPanel.getCurrentFrameSignature(frameSignature);
            // The two builders are reused on every call, and the new signature is copied into
            // frameSignatureLast before the timestamp is bumped.
            if (!StringBuilderUtil.contentEquals(this.frameSignature, this.frameSignatureLast)) {
                this.frameSignatureLast.setLength(0);
                this.frameSignatureLast.append(frameSignature);
                setLastUpdated();
            }

            return super.getLastUpdated();
        }

        /**
         * Releasing the element releases the wrapped tab panel.
         */
        @Override
        protected void release() {
            tabPanel.release();
        }

        @Deprecated
        public TabPanelElement() {
        }
    }
}
