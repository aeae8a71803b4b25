/*
 * Client game-core logic that turns screen clicks into aimed shots, builds the "Sell" entry of a
 * character's context menu, and runs the periodic heartbeat exchange with the server. A click is
 * moved into map coordinates using the viewport scroll, an elevation lookup and a fixed 29-pixel
 * offset. The player's aim target and facing are set under the player's shoot lock. The sell
 * action checks stock, customer willingness and preferred dealers before calling `sellTo`.
 * `sendHeartbeat` reports product and worker stock. Its callback matches each response to the
 * latest request through `lastEventTime`, then applies online dealers, missions, trade requests,
 * notifications, camera zoom and sequence number. The static accessors all delegate to the
 * `PrivabexEngineCoreLoader` singleton.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.ajax.AJAXCallback;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.FacebookDiscussionMessage;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.TradeInfo;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.command.HeartbeatRequest;
import privabex.engine.client.domain.message.command.HeartbeatResponse;
import privabex.engine.client.domain.message.command.TradeAnswerRequest;
import privabex.engine.client.domain.message.command.TradeAnswerResponse;
import privabex.engine.client.domain.message.command.TradeAskResponse;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.engineaction.EngineAction;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.LoadedImage;
import privabex.engine.client.platform.Parameters;
import privabex.engine.client.platform.Platform;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Customer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteSelector;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.MapCamera;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.ChatDialogFixed;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.TradeAskPopup;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.ui.dialog.tutorial.TutorialHitTarget;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.GametimeTracker;

public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {
    private MapInstanceAbstract map;
    private Platform platform;
    private MapCamera viewport;
    private HumanPlayer player;
    private boolean active;
    /**
     * One-shot flag read by the sell action: when set, the next sale attempt makes the customer
     * loyal with no preferred dealer, then clears the flag.
     */
    private boolean loaded;
    private List<Drawable> drawables = new ArrayList<>();
    /**
     * Timestamp of the newest discussion notification handled; it also sets a floor for the
     * last-read time sent in each heartbeat.
     */
    private long lastFacebookMessageTime;
    /**
     * Overwritten by every accepted heartbeat with the larger of the local and server sequence
     * numbers.
     */
    private int frameCounter;
    /**
     * While true, heartbeat results are dropped right after pending commands are marked as
     * delivered.
     */
    private boolean awaitingResponse;
    private GameUi joypad;
    private Position lastPosition;
    private boolean extendedHeartbeatPending;
    private int queueIndex;

    DashboardPanel dashboardPanel;
    private EngineAction[] engineActions;
    private QuickMessageDialog quickMessageDialog;
    private TutorialHitTarget.TutorialTarget tutorialTarget;

    private DashboardV4 dashboard;
    private MiniMap miniMap;

    private ICanvas canvas;
    private ICanvas overlayCanvas;

    /**
     * Timestamp of the latest heartbeat request; a response whose request timestamp differs is
     * treated as stale and skipped.
     */
    private long lastEventTime;
    private boolean firstHeartbeatSent;
    private long currentTick;
    /**
     * Counts consecutive connection errors so that isolated network blips are not reported; it
     * resets on success or on the third error.
     */
    private int heartbeatFailureCount;
    private int stepCount;
    private long lastRefreshTime;
    private PauseDialog pauseDialog;
    /**
     * Written from the heartbeat callback; `volatile` makes the new zoom visible to any other
     * thread that reads it.
     */
    private volatile float cameraZoom;
    private ChatDialogFixed chatDialog;
    private SpriteSelector cursorSprite;
    private boolean paused;
    private boolean running;
    boolean firstUpdate = true;
    private Tutorial tutorial;
    private int selectedIndex = -1;
    private int hoveredIndex = -1;
    private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<>();
    /**
     * Dealers the server reported as online in the last accepted heartbeat; whether it was
     * non-empty is captured before each request.
     */
    private List<TargetInfo> onlineDealers = new ArrayList<>();
    private GametimeTracker gametimeTracker = new GametimeTracker(false);

    private RectangleMutable viewportRectangle = new RectangleMutable();
    private Position previousPosition = new Position(0, 0);
    private List<Rectangle> blockedAreas = new ArrayList<>();
    /**
     * For each axis, takes the distance from the player's foot to the nearer of the territory's
     * two edges, then returns the larger axis value. Example: foot x=50 in bounds x 0..100 gives
     * min(50,50)=50, foot y=10 in bounds y 0..20 gives min(10,10)=10, so the result is 50. A point
     * inside the box still gets a positive value, measured to its edges.
     */
    private int distanceToEnemyGang(EnemyGangInstance enemyGangInstance) {
        Rectangle boundingBox = enemyGangInstance.getTerritory().getBounds();
        return Math.max(Math.min(Math.abs(this.player.getFootLocationX() - boundingBox.getX()),
                        Math.abs(this.player.getFootLocationX() - (boundingBox.getX() + boundingBox.getWidth()))),
                Math.min(Math.abs(this.player.getFootLocationY() - boundingBox.getY()),
                        Math.abs(this.player.getFootLocationY() - (boundingBox.getY() + boundingBox.getHeight()))));
    }
    /**
     * Turns click information into shooting parameters
     */
    private void shootByClick(PrivabexEngineCoreLoader.ClickInfo clickInfo) {

        Logger2.debug("Player shooting by click");
        // Milliseconds since the player's last shoot sequence finished, compared below with the
        // weapon's shoot delay.
        long lastShootSequenceCompleted = System.currentTimeMillis()
                - this.getPlayer()
                .getLastShootSequenceCompleted();
        int meleeDelay = this.getPlayer()
                .getWeapon().getShootDelay(true);
        boolean isWeaponDrawn;
        boolean outOfRange = false;
        boolean isIncapacitated;
        boolean visible;
        // Holding the shoot lock keeps the readiness checks, the target update and `startShooting`
        // together, so no other holder of the lock can start or change a shot in between.
        synchronized (this.getPlayer().getShootLock()) {
            // Ready to fire only if the weapon is drawn, no shot is in progress and more than the
            // shoot delay has passed. Example: a delay of 500 ms and 300 ms elapsed gives false.
            isWeaponDrawn = this.getPlayer()
                    .isWeaponDrawn()
                    && !this.getPlayer().isShooting()
                    && lastShootSequenceCompleted > meleeDelay;
            isIncapacitated = this.getPlayer().isInjuryAnimationPlaying();
            // An injury animation blocks aiming unless a ready weapon can cut it short
            visible = isWeaponDrawn && isIncapacitated ? this.getPlayer().canFinishInjuredAnimation() : !isIncapacitated;

            // Aiming is also blocked while an arrest is completing.
            if (visible && !this.getPlayer().isArrestCompleting()) {
                // Map y of the click: screen y plus vertical scroll plus the fixed 29 offset.
                // Example: click y 100 with scrollY 300 gives 429.
                int areaX = clickInfo
                        .getYCurrent() + viewport
                        .getScrollY() +
                        29;
                // Elevation-adjusted map y at the click, looked up from screen coordinates with
                // the same 29 offset; -1 means no value was found and triggers the fallback below.
                int areaY = this
                        .getElevationOffsetAt(clickInfo.getXCurrent(), clickInfo.getYCurrent() + 29);
                // Vertical offset between the looked-up position and the plain map y, plus 29;
                // this goes into the shoot target as its elevation.
                int elevationOffsetY = areaY - areaX + 29;

                // Fallback uses the player's own elevation. Example: elevation 10 and map y 429
                // give areaY 439 and an elevation offset of 39.
                if (areaY == -1) {
                    areaY = this.player.getElevation() + areaX;
                    elevationOffsetY = this.player.getElevation() + 29;
                }

                // From inside a vehicle, the target's map position (click x plus horizontal
                // scroll, areaY) must be reachable from the player's seat window; otherwise
                // nothing is aimed or fired.
                if (this.getPlayer().getVehicle() != null && !AbstractPlayer.isInVehicleWindowAttackRange(this.getPlayer().getVehicle(), this.getPlayer().getVehicleSeat(), this.getPlayer().getFootPosition(), new Position(clickInfo.getXCurrent() + this.viewport.getScrollX(), areaY))) {
                    outOfRange = true;
                } else {

                    // Stores both the screen coordinates and the map coordinates of the target,
                    // plus its elevation offset, for the shot sequence to use.
                    this.getPlayer().getShootTarget()
                            .set(
                                    clickInfo.getXCurrent(),
                                    clickInfo.getYCurrent(),
                                    clickInfo.getXCurrent()
                                            + this.viewport
                                            .getScrollX(),
                                    areaY,
                                    elevationOffsetY);
                    // Direction from the player's foot point, raised by its elevation and the 29
                    // offset, to the target's map y minus its elevation including muzzle
                    // elevation; the current orientation is also passed to the computation.
                    Orientation absoluteOrientation = Orientation
                            .towards(this.getPlayer().getFootLocationX(),
                                    this.getPlayer()
                                            .getFootLocationY()
                                            - this.getPlayer()
                                            .getElevation()
                                            - 29,
                                    this.getPlayer()
                                            .getShootTarget().getxMap(),
                                    this.getPlayer()
                                            .getShootTarget()
                                            .getyMap()
                                            - this
                                            .getPlayer()
                                            .getShootTarget()
                                            .getElevationIncludingMuzzleElevation(),
                                    this.getPlayer()
                                            .getOrientation());
                    this.getPlayer().setOrientation(
                            absoluteOrientation
                    );
                    // Only a ready weapon starts a shot; otherwise the player has only been
                    // turned.
                    if (isWeaponDrawn) {
                        this.getPlayer()
                                .startShooting(this.getPlayer()
                                        .createShootSequence(true), null);
                    }
                }
            }
        } // sync

        // Checked after the lock is released, so the dialog is not shown while the shoot lock is
        // held. The dialog is built once, then reused; it is released manually and is not queued.
        if (outOfRange) {
            if (this.quickMessageDialog == null) {
                this.quickMessageDialog = new QuickMessageDialog("Out of range!");
                this.quickMessageDialog.setManualRelease(true);
                this.quickMessageDialog.setShouldQueue(false);
            }
            this.quickMessageDialog.show();
        }

    }

    /**
     * Adds the "Sell" option for the given customer to the popup options.
     * @param actions
     * @param dealer
     */
    private void addSellOption(List<CharacterPopup.Option> actions, final Customer dealer) {

        // Selling is disabled for any of these: a loyal customer with no preferred dealer, a
        // customer who already refused, an active mission that is not ASSIST, a panicked AI, or a
        // player inside a vehicle.
        boolean disabled = dealer.isLoyal() && dealer.getPreferredDealer() == null || dealer.isDrugSellRejected()
                || MultiplayerManager.getInstance().getCurrentMission() != null && !MultiplayerManager.getInstance().getCurrentMission().getType().equals(MissionType.ASSIST)
                || dealer instanceof AI && ((AI) dealer).isPanicked() || this.getPlayer().getVehicle() != null;
        CharacterPopup.Option sell = new CharacterPopup.Option("Sell", disabled ? null :
                new VoidCallback() {
                    @Override
                    public void perform() {
                        Stats.record(Stats.StatsResource.CONTEXTMENU_SELL);
                        // With no product, shows an out-of-stock dialog once its image has loaded;
                        // closing that dialog brings up the hint about buying product from a
                        // dealer.
                        if (PrivabexEngineCore.this.getPlayer().getProfile().getProductAmount() <= 0) {
                            PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/outofproduct.png", new ImageManager.ImageCallback() {

                                @Override
                                public void perform(LoadedImage result) {
                                    DialogManager.getInstance().show(new QuickMessageDialog(result, "You're out of product!", new VoidCallback() {

                                        @Override
                                        public void perform() {
                                            PrivabexEngineCore.this.getHints().show(CookiesUtil.EngineCookie.COOKIE_HINT_BUYPRODUCTFROMDEALER);
                                        }
                                    }));
                                }
                            });
                        } else {
                            PrivabexEngineCore.this.getHints().dismiss(CookiesUtil.EngineCookie.COOKIE_HINT_SELL);
                            // Consumes the one-shot `loaded` flag: this customer becomes loyal
                            // with no preferred dealer before willingness is checked.
                            if (PrivabexEngineCore.this.loaded) {
                                dealer.setLoyal(true);
                                dealer.setPreferredDealer(null);
                                PrivabexEngineCore.this.loaded = false;
                            }
                            // A refusal sets the rejected flag, which disables the Sell option the
                            // next time the menu is built.
                            if (!dealer.isWillingToBuy()) {
                                PrivabexEngineCore.this.createSpeechBubble(Utterances.getUtterance(Utterances.drugBuyReject, dealer.getVoice()), (AbstractPlayer) dealer);
                                dealer.setDrugSellRejected(true);
                            } else if (dealer.getPreferredDealer() != null && !dealer.getPreferredDealer().isDead()) {
                                AbstractPlayer originalDealer = dealer.getPreferredDealer();
                                AbstractPlayer replacementDealer;
                                // A dealer outside the map bounds cannot be named in the caption,
                                // so the first Gangster with a home position inside the bounds is
                                // used instead; if none is found, null is passed as the mentioned
                                // dealer.
                                if (!PrivabexEngineCore.this.getMap().getBounds().contains(originalDealer.getPositionRectangle())) {
                                    Logger2.debug("Pedestrian's preferred dealer is off accessible map, cannot be used in speech caption");
                                    AbstractPlayer chosen = null;

                                    for (AI ai : PrivabexEngineCore.this.getMap().getAis()) {
                                        if (ai instanceof Gangster) {
                                            Gangster gangster = (Gangster) ai;
                                            if (gangster.getHomePosition() != null && PrivabexEngineCore.this.getMap().getBounds().contains(gangster.getPositionRectangle())) {
                                                chosen = gangster;
                                                break;
                                            }
                                        }
                                    }

                                    if (chosen != null) {
                                        Logger2.debug("Replacing preferred dealer [" + dealer.getPreferredDealer().getSpriteName() + "] in caption with [" + chosen.getSpriteName() + "]");
                                        replacementDealer = (Enemy) chosen;
                                    } else {
                                        replacementDealer = null;
                                    }
                                } else {
                                    replacementDealer = originalDealer;
                                }

                                PrivabexEngineCore.this.
                                        createSpeechBubbleMentioning(Utterances.getUtterance(Utterances.drugBuyRejectForOtherDealer, dealer.getVoice()), (AbstractPlayer) dealer, replacementDealer);
                                dealer.setDrugSellRejected(true);
                            } else {
                                // Only a willing customer with no living preferred dealer reaches
                                // the actual sale.
                                PrivabexEngineCore.this.getPlayer().sellTo(dealer);
                            }
                        }
                    }
                }
        );
        actions.add(sell);
    }

    /**
     * Show the buy online screen
     */
    private void buyOnline() {
        Stats.recordWithDetail(Stats.StatsResource.BUY_ONLINE_CHOSEN, " - from notification popup");
        this.setPaused(true);
        this.pauseDialog.showPromotedShopItem();
    }
    /**
     * @return the object on the platform that manages sounds.
     */
    public static SoundManager getSoundManager() {
        return PrivabexEngineCoreLoader.getPlatform().getSoundManager();
    }
    public static Parameters getParameters() {
        return PrivabexEngineCoreLoader.getInstance().getParameters();
    }
    public static String getUserAgent() {
        return getParameters().userAgent;
    }

    private void sendHeartbeat() {

        List<String> commandQueue = PrivabexEngineCoreLoader.getInstance().pendingCommands;
        // An extended heartbeat is needed when there is a command queue that has not yet been
        // marked as delivered.
        boolean extendedHeartbeatNeeded = commandQueue != null && !PrivabexEngineCoreLoader.getInstance().pendingCommandsSent;

        // Below the minimum level, a heartbeat is sent only to deliver pending commands.
        if (this.getPlayer().getProfile().getLevel() >= GameConstants.MIN_LEVEL_FOR_HEARTBEAT || extendedHeartbeatNeeded) {
            // Set before the request is built; it becomes the request timestamp that the response
            // must echo back.
            this.lastEventTime = System.currentTimeMillis();
            String lastReadTimestamp = CookiesUtil.get(CookiesUtil.EngineCookie.COOKIE_FACEBOOK_DISCUSSION_LASTREAD_TIMESTAMP);
            long lastVisibilityEventTime;

            if (lastReadTimestamp != null) {
                // Throws `NumberFormatException` if the stored cookie value is not numeric.
                lastVisibilityEventTime = Long.parseLong(lastReadTimestamp);
            } else {
                // With no stored read time, -1 is used when the discussion feature is enabled and
                // `Long.MAX_VALUE` when it is not.
                lastVisibilityEventTime = PrivabexEngineCoreLoader.getInstance().isFacebookEnabled() ? -1L : Long.MAX_VALUE;
            }
            // Never reports a read time older than the newest notification already handled here.
            lastVisibilityEventTime = Math.max(lastVisibilityEventTime, this.lastFacebookMessageTime);
            // Despite its name, this sums the product amounts held in the workers' inventories.
            // Example: two workers holding 5 and 3 give 8.
            int workerCount = 0;

            if (this.getPlayer().getProfile().hasWorkers()) {
                for (WorkerStatus workerToCount : this.getPlayer().getProfile().getWorkerStatuses()) {
                    workerCount += workerToCount.getInventory().getProductAmount();
                }
            }
            HeartbeatRequest requestData;

            // A profile with a positive id is sent as plain figures; otherwise the profile object
            // itself goes along with the request.
            if (this.getPlayer().getProfile().getId() > 0L) {
                requestData = new HeartbeatRequest(this.lastEventTime, this.getPlayer().getProfile().getProductAmount(), workerCount, this.getPlayer().getProfile().getLevel(), this.getPlayer().getProfile().hasWorkers(), lastVisibilityEventTime, MultiplayerManager.getInstance().getSequenceNumber());
            } else {
                requestData = new HeartbeatRequest(this.lastEventTime, this.getPlayer().getProfile(), this.getPlayer().getProfile().getProductAmount(), workerCount, this.getPlayer().getProfile().getLevel(), this.getPlayer().getProfile().hasWorkers(), lastVisibilityEventTime, MultiplayerManager.getInstance().getSequenceNumber());
            }

            // Only the first heartbeat of this instance is flagged as first.
            if (!this.firstHeartbeatSent) {

                requestData.setFirst(true);
                this.firstHeartbeatSent = true;
            }

            // Captured before the asynchronous call so that `setOnlineDealers` can compare the old
            // state with the new list.
            boolean wereDealersOnlineBeforeResponse = !this.onlineDealers.isEmpty();

            if (extendedHeartbeatNeeded) {
                PrivabexEngineCoreLoader.log("Sending extended heartbeat");
                // Locks the shared command queue while it is attached to the request.
                synchronized (PrivabexEngineCoreLoader.getInstance().pendingCommands) {
                    requestData.setPendingCommands(PrivabexEngineCoreLoader.getInstance().pendingCommands);
                }
            }
            final HeartbeatRequest sentRequest = requestData;
            getAjaxClient().invoke(requestData, new AJAXCallback<HeartbeatResponse, HeartbeatRequest>(requestData, true) {

                @Override
                public void processFailure(Throwable error) {

                    // Consecutive connection errors 1 and 2 return silently. The third resets the
                    // count to 0 and falls through to logging. Other errors are logged at once and
                    // leave the count unchanged.
                    if (PrivabexEngineCore.getPlatform().isConnectionError(error)) {
                        PrivabexEngineCore.this.heartbeatFailureCount++;

                        if (PrivabexEngineCore.this.heartbeatFailureCount < 3) {
                            return;
                        }

                        PrivabexEngineCore.this.heartbeatFailureCount = 0;
                    }

                    Logger2.warn("Error performing heartbeat request: " + error);
                    PrivabexEngineCore.logException(new RuntimeException("Error during heartbeat", error));

                    // Error statistics are recorded only while the loader is not ready.
                    if (!PrivabexEngineCore.isLoaderReady()) {
                        Stats.recordWithDetail(Stats.StatsResource.ERROR, " - error performing heartbeat");
                    }
                }

                @Override
                public String processResult(HeartbeatResponse result) {
                    // The commands count as delivered as soon as any response arrives, even if the
                    // rest of it is then dropped as stale or ignored.
                    if (sentRequest.getPendingCommands() != null) {
                        PrivabexEngineCoreLoader.getInstance().pendingCommandsSent = true;
                    }

                    if (PrivabexEngineCore.this.awaitingResponse) {
                        return null;
                    }

                    // Any accepted response ends a run of connection failures.
                    PrivabexEngineCore.this.heartbeatFailureCount = 0;

                    // A newer request has been sent since this one, so this result is ignored and
                    // only the newest response is applied.
                    if (result.getRequestTimestamp() != PrivabexEngineCore.this.lastEventTime) {
                        Logger2.warn("Heartbeat result came after next heartbeat request was sent");
                        return "Heartbeat result skipped, wait for newest heartbeat";
                    }

                    PrivabexEngineCore.this.setOnlineDealers(wereDealersOnlineBeforeResponse, result.getOnlineDealers());

                    // Each incoming mission is wrapped in a session and the sessions are passed on
                    // together; a development parameter can discard them all.
                    if (!result.getIncomingMissions().isEmpty()) {
                        if (PrivabexEngineCore.getParameters().noIncomingMissions) {
                            Logger2.warn("Skipping incoming missions due to development parameter");
                        } else {
                            Logger2.debug("Heartbeat contains " + result.getIncomingMissions().size() + " incoming mission(s)");
                            List<MultiplayerSession> missions = new ArrayList<MultiplayerSession>();

                            for (MissionInfo mission : result.getIncomingMissions()) {
                                missions.add(new MultiplayerSession(mission));
                            }

                            MultiplayerManager.getInstance().addIncomingMissions(missions);
                        }
                    }

                    if (!result.getTradeRequests().isEmpty()) {
                        // Trades are accepted only when the loader is not busy and the player is
                        // either not fighting or has no weapon drawn or drawing. There must also
                        // be no mission, or only an ASSIST one, no `nopause` parameter, and no
                        // enemy gang ambush in progress.
                        boolean acceptNegotiations = !PrivabexEngineCoreLoader.getInstance().isBusy() && (PrivabexEngineCore.this.getPlayer().getFights().isEmpty() || !PrivabexEngineCore.this.getPlayer().isWeaponDrawn() && !PrivabexEngineCore.this.getPlayer().isWeaponDrawing());
                        acceptNegotiations = acceptNegotiations
                                && (MultiplayerManager.getInstance().getCurrentMission() == null || MultiplayerManager.getInstance().getCurrentMission().getType().equals(MissionType.ASSIST))
                                && !PrivabexEngineCore.getParameters().nopause
                                && !PrivabexEngineCore.this.getMap().getQuery().isEnemyGangAmbushOngoing()
                        ;
                        Logger2.debug("Handling " + result.getTradeRequests().size() + " incoming trade request(s), can trade = " + acceptNegotiations);

                        // Each accepted request rings and opens a trade popup; otherwise a BUSY
                        // answer is sent to the server automatically.
                        for (TradeInfo sellerRequest : result.getTradeRequests()) {
                            if (acceptNegotiations) {
                                SoundPlayer.play("sound/fx/phone_ring.mp3");
                                new TradeAskPopup(PrivabexEngineCore.this.getPlayer(), sellerRequest, System.currentTimeMillis()).show();
                            } else {
                                Stats.record(Stats.StatsResource.SELL_ONLINE_BUSY);
                                TradeAnswerRequest answerRequest = new TradeAnswerRequest(sellerRequest.getId(), TradeAskResponse.SellerResponse.BUSY, null);
                                PrivabexEngineCore.getAjaxClient().invoke(answerRequest, new AJAXCallback<TradeAnswerResponse, TradeAnswerRequest>(answerRequest) {

                                    @Override
                                    public String processResult(TradeAnswerResponse result) {
                                        return "Trade response sent";
                                    }
                                });
                            }
                        }
                    }

                    // Only the first message in the list is considered, and only if it is newer
                    // than the last one handled. Its timestamp then raises the read time sent in
                    // later heartbeats.
                    if (!result.getFacebookMessages().isEmpty()) {
                        Logger2.info("Got " + result.getFacebookMessages().size() + " new facebook discussion message notification(s)");
                        // Uses the same busy and fighting checks as trades, plus the discussion
                        // feature being enabled and this core being enabled.
                        boolean showFacebookMessages = !PrivabexEngineCoreLoader.getInstance().isBusy() && (PrivabexEngineCore.this.getPlayer().getFights().isEmpty() || !PrivabexEngineCore.this.getPlayer().isWeaponDrawn() && !PrivabexEngineCore.this.getPlayer().isWeaponDrawing());
                        showFacebookMessages = showFacebookMessages && PrivabexEngineCoreLoader.getInstance().isFacebookEnabled() && PrivabexEngineCore.this.isEnabled();

                        if (showFacebookMessages) {
                            FacebookDiscussionMessage message = result.getFacebookMessages().get(0);

                            if (PrivabexEngineCore.this.lastFacebookMessageTime < message.getTimestamp()) {
                                if (PrivabexEngineCore.getPlatform().getNotifier() != null)
                                    PrivabexEngineCore.getPlatform().getNotifier().notifyUser();
                                PrivabexEngineCore.this.lastFacebookMessageTime = message.getTimestamp();
                                PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/menus/highscore_avatar_silhouette.png", new ImageManager.ImageCallback() {

                                    @Override
                                    public void perform(LoadedImage result) {
                                        throw new UnsupportedOperationException("Facebook discussion panel not implemented");
                                    }
                                });
                            }
                        }
                    }

                    // Zoom and sequence number come from every accepted response; the sequence
                    // never goes below the local multiplayer value.
                    PrivabexEngineCore.this.cameraZoom = result.getCameraZoom();
                    PrivabexEngineCore.this.frameCounter = Math.max(MultiplayerManager.getInstance().getSequenceNumber(), result.getSequenceNumber());

                    // Compares the server's latest version number with the build constant and asks
                    // the user to update when the server's is higher.
                    if (result.getLatestVersion() > GameConstants.VERSION) {
                        new QuickMessageDialog("A new version has been released - please update.").show();
                    }

                    // Remembers the echoed request timestamp of the last accepted heartbeat.
                    PrivabexEngineCore.this.currentTick = result.getRequestTimestamp();
                    return "Heartbeat complete.";
                }

                @Override
                public String processOffline() {
                    // No handling is done when the client is offline.
                    return null;
                }
            });
        }
    }

    public static Platform getPlatform() {
        return PrivabexEngineCoreLoader.getPlatform();
    }
}
