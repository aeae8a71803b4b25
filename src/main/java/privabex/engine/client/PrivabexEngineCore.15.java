/*
 * Builds and shows the right-click context menu for whatever the player clicked on the map:
 * themselves, another character, a vehicle or a bare vehicle area. The class holds the engine's
 * shared state, such as the player, the map, the job engine, the popup and the cached dialogs.
 * showPopupMenuFor first closes any open popup, then may end early for a weapon being drawn, a job
 * objective or pending gossip. Otherwise it branches on the clicked object's runtime type and
 * fills a list of CharacterPopup options, each with a callback or with null when the action is not
 * on offer. It can then sell to a pedestrian right away instead of showing the menu. Callbacks run
 * later, after the menu closes, and re-check state such as vehicle speed at that time.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.Buyable;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.OnlineDealerRankings;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Objective;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.domain2.job.JobEngine;
import privabex.engine.client.engineaction.EngineAction;
import privabex.engine.client.integration.facebook.old.FacebookPublishDialog2;
import privabex.engine.client.integration.facebook.old.Story;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.LoadedImage;
import privabex.engine.client.platform.Parameters;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Distributor;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.PedestrianBase;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.RemotePedestrian;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.Sprite2;
import privabex.engine.client.sprite.SpriteSelector;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.PlacementCanvas;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.EquipDialogDealer;
import privabex.engine.client.ui.dialog.EquipDialogSoldier;
import privabex.engine.client.ui.dialog.MessagePopup;
import privabex.engine.client.ui.dialog.Prompt;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.RecruitDialog;
import privabex.engine.client.ui.dialog.WaitDialog;
import privabex.engine.client.ui.dialog.ingamemenu.BuyDialog;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.ui.dialog.tutorial.TutorialHitTarget;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.ui.job.JobTracker;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Holder;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.DelayedTask;
import privabex.engine.client.util.timer.GametimeTracker;

/**
 * Engine core that also acts as the game instance for the pause dialog. The fields hold
 * per-session view, input, timing and map state, and the methods shown here reach them through
 * getters such as getPlayer and getMap.
 */
public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {
	private static final Integer INTEGER_ONE = 1;
	private long startTime;
	private GameUi gameUi;
	private boolean initialized;
	private Position targetPosition;
	private MapInstanceAbstract.MapQueryAbstract mapQuery;
	private boolean paused;
	DashboardPanel dashboardPanel;
	private EngineAction[] engineActions;
	private QuickMessageDialog outOfRangeDialog;
	private Tutorial tutorial;
	private TutorialHitTarget.TutorialTarget tutorialTarget;
	private DashboardV4 dashboard;
	private MiniMap miniMap;
	private ICanvas canvas;
	private CharacterPopup characterPopup;
	private ICanvas overlayCanvas;
	private MessagePopup messagePopup;
	private FontDrawable fontDrawable;
	private long lastUpdateTime;
	private ICanvas bufferCanvas;
	private boolean updateMap;
	private MapInstanceAbstract.MapQueryAbstract cachedMapQuery;
	private OnlineDealerRankings dealerRankings;
	private long pauseStartTime;
	private boolean started;
	private long gameStartTime;
	private int frameCount;
	PlacementCanvas placementCanvas;
	private long lastSyncTime;
	private boolean mouseDown;
	private boolean dragging;
	private boolean scrolling;
	/**
	 * Groups animated, removable drawables by their animated type, with one list per type.
	 */
	private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<>();
	private List<AdhocEngineAction> adhocActions = new ArrayList<>();
	private List<TargetInfo> targets = new ArrayList<>();
	private List<Police.Arrest> arrests = new ArrayList<>();
	private Map<Property, Long> propertyTimestamps = new HashMap<>();
	private JobTracker jobTracker = new JobTracker();
	private JobEngine jobEngine = new JobEngine();
	private GametimeTracker gametimeTracker = new GametimeTracker(false);
	private GametimeTracker pauseTimeTracker = new GametimeTracker(false);
	private List<Drawable> overlayDrawables = new ArrayList<>();
	boolean firstFrame = true;
	/**
	 * Starts at -1, so no real canvas size can equal the last one recorded until a size has been
	 * stored.
	 */
	private int lastCanvasWidth = -1;
	private int lastCanvasHeight = -1;
	private Set<CometMessagePlayer.AddChalkOutline> chalkOutlines = new HashSet<>();
	private Position viewOffset = new Position(0, 0);
	private Throttle throttle = new Throttle(1000);
	private Map<Orientation, Sprite2> orientationSprites = new HashMap<>();
	private Position lastMousePosition = new Position(0, 0);
	/**
	 * Starts at the largest float value, so any real distance compared against it is smaller.
	 */
	private double minDistance = 3.4028234663852886E38;
	private double minDistanceSecondary = 3.4028234663852886E38;
	private MapInstanceAbstract map;
	private Parameters parameters;
	private HumanPlayer player;
	private SpriteSelector spriteSelector;
	private boolean destroyed;

	/* Clickable stand-in for a vehicle that only exists as a map area. */
	private static class MockVehicleArea implements CharacterPopup.DrawableWithPopupMenu {
		MapArea area;

		public MockVehicleArea(MapArea area) {
			this.area = area;
		}

		@Override
		public Shape getClickableArea() {
			return area.getShape();
		}

		@Override
		public int getHeight() {
			return area.getShapeHeight();
		}

		@Override
		public int getWidth() {
			return area.getShapeWidth();
		}

		@Override
		public int getX() {
			return area.getShapeX();
		}

		@Override
		public int getY() {
			return area.getShapeY();
		}

		@Override
		public int getYWithElevation() {
			// Raises the reported y by the area's elevation. For example, shape y 200 with
			// elevation 30 gives 170, so hit tests line up with a raised drawing.
			return getY() - area.getElevation().intValue();
		}

		@Override
		public void draw(ICanvas canvas, int i1, int i2, Rectangle rectangle, int i3, int i4) {}

		@Override
		public void getCurrentFrameSignature(StringBuilder builder) {}

		@Override
		public boolean swap() {
			// Always reports no swap.
			return false;
		}
	}

	/**
	 * Builds the option list for the clicked object and shows it in a CharacterPopup. An option
	 * given a null callback is listed with no click handler. Some paths act at once and return
	 * without showing any popup: a weapon being drawn, a job's MeetCharacter target, pending
	 * gossip, or a direct sale to a pedestrian.
	 */
	public void showPopupMenuFor(final CharacterPopup.DrawableWithPopupMenu clicked) {
		// Any open character popup is hidden first, so an early return below leaves no stale menu
		// on screen.
		if (getCharacterPopup() != null && DialogManager.getInstance().isShowing(getCharacterPopup())) {
			Logger2.debug("Character popup menu already showing, hiding");
			DialogManager.getInstance().hide(getCharacterPopup());
		}
		// No menu opens while the draw animation is running. Because the old popup was hidden just
		// above, such a click only closes the menu.
		if (getPlayer().isWeaponDrawing()) {
			return;
		}

		// Fetched once and captured by the Attack callback, which runs later when the option is
		// picked.
		final MapInstanceAbstract.MapQueryAbstract query = getMap().getQuery();
		List<CharacterPopup.Option> options = new ArrayList<>();

		// Clicking yourself gives Draw and Holster only. When alive, exactly one has a handler:
		// Holster if the weapon is drawn, Draw if it is not. When dead, neither has one. The
		// drawing state cannot apply here because of the early return above.
		if (clicked.equals(getPlayer())) {
			options.add(new CharacterPopup.Option("Draw", getPlayer().isWeaponDrawn() || getPlayer().isWeaponDrawing() || getPlayer().isDead() ? null : new VoidCallback() {
				
				@Override
				public void perform() {
					Stats.count(Stats.StatsResource.CONTEXTMENU_DRAW);
					toggleWeaponDrawnFor(getPlayer());
				}}));
			options.add(new CharacterPopup.Option("Holster", getPlayer().isWeaponDrawn() && !getPlayer().isDead() ? new VoidCallback() {
				
				@Override
				public void perform() {
					Stats.count(Stats.StatsResource.CONTEXTMENU_HOLSTER);
					toggleWeaponDrawnFor(getPlayer());
				}				
			}: null));
		} else if (clicked instanceof AbstractPlayer) {
			// Attack is offered by default for other characters. Distributors and your own workers
			// turn it off below.
			boolean attackEnabled = true;
			
			Objective currentObjective = jobEngine.getCurrentObjective();				
			// If the current objective is to meet this character, the click completes the
			// objective and no menu is shown.
			if (currentObjective instanceof Objective.MeetCharacter) {
				Objective.MeetCharacter obj2 = (Objective.MeetCharacter)currentObjective;
				if (obj2.getCharacter().equals(((AbstractPlayer)clicked).getDTO())) {
					Logger2.debug("Clicked character as part of job objective ["+clicked+"]");
					jobEngine.achieveObjective();  
					return;
				}
			}

			
			/* Talk */
			{
				AbstractPlayer clicked2 = (AbstractPlayer)clicked;
				// Gossip is used up on one click. The talk runs, the gossip is removed from the
				// loader and cleared on the character, so the next click reaches the normal menu.
				if (clicked2.getGossip() != null) {
					clicked2.getGossip().getTalk().perform();
					PrivabexEngineCoreLoader.getInstance().removeGossip(clicked2.getGossip());
					clicked2.setGossip(null);
					return;
				}
			}
			
			if (clicked instanceof Distributor) {
				
				final Distributor distributor = (Distributor)clicked;
				// Buying from a distributor has no handler while the distributor is busy or the
				// player sits in a vehicle.
				options.add(new CharacterPopup.Option("Buy", distributor.isBusy() || getPlayer().getVehicle() != null ? null : new VoidCallback() {

					@Override
					public void perform() {
						Stats.count(Stats.StatsResource.CONTEXTMENU_BUYKILO);
						getPlayer().buyFromDistributor(distributor);
					}
					
				}));
				attackEnabled = false;
			} else if (clicked instanceof RemotePedestrian) {
				RemotePedestrian rp = (RemotePedestrian)clicked;

				// Only walking pedestrians get a Sell entry. No option was added before it, so any
				// Sell entry is first in the list, which is where the auto-sell check near the end
				// looks.
				if (rp.isWalking()) {
					addSellOption(options, rp);
				}
			} else if (clicked instanceof Pedestrian) {
				Pedestrian ped = (Pedestrian)clicked;
				if (ped.isWalking()) {
					addSellOption(options, ped);
				}
				
			} else if (clicked instanceof Gangster) {
				final Gangster enemy = (Gangster)clicked;		
				// Your own worker. An assigned dealer or soldier gets Collect, Equip, Position and
				// Dismiss. An unassigned worker gets only the Deploy submenu.
				if (enemy.isWorker()) {
					/* Deploy */	
					if (enemy.isWorkerDealer() || enemy.isWorkerSoldier()) {
						if (enemy.isWorkerDealer()) {
							/* Collect */
							options.add(new CharacterPopup.Option("Collect", enemy.isTransacting() || enemy.isPanicked() || enemy.isBeingJacked() ? null : new VoidCallback() {

								@Override
								public void perform() {
									// The callback here books the collected cash. The
									// CallbackParam decides whether the transaction starts. The
									// last callback only shows "Move closer.".
									player.runUpAndDoTransaction(enemy, true, null, new VoidCallback() {

										@Override
										public void perform() {
											Stats.countWithDetail(Stats.StatsResource.WORKER_COLLECTED, " (context menu)"+(player.getVehicle() != null ? " - from vehicle" : ""));
										
											SoundPlayer.play("sound/fx/money.mp3");
	
											// The collect hint is marked seen only when the
											// collected amount is above one product's price.
											if (enemy.getCash() > GameConstants.PRICE_PRODUCT) {
												getHints().markSeen(CookiesUtil.EngineCookie.COOKIE_HINT_COLLECT);
											}
	
	
											createSpeechBubble(Utterances.getUtterance(Utterances.workerOK), enemy);
	
											// The worker's cash is read for the float and the
											// payout before it is set to 0. Doing the reset first
											// would credit nothing.
											getPlayer().addFloatCashEarned(enemy.getCash());
											getPlayer().addCash(enemy.getCash());										
											enemy.getDTO().setCash(0);
											enemy.getDTO().getWorkerStatus().setLastCollectTime(System.currentTimeMillis());
																			
											updateCash();
										}
									}, null, true, null, new CallbackParam<VoidCallback>() {

										@Override
										public void perform(VoidCallback startCallback) {
											// Gate run before the transaction: with no cash the
											// message shows and startCallback is never called, so
											// the transaction does not start.
											if (enemy.getCash() <= 0) {
												new QuickMessageDialog("Dealer has no cash to collect.").show();
												return;
											}
											startCallback.perform();
										}									
									}, new VoidCallback() {

										@Override
										public void perform() {
											new QuickMessageDialog("Move closer.").show();
										}									
									});
								}									
							}));
						}
						// Equip has no handler while the worker is panicked, being jacked, or a
						// multiplayer mission is running.
						options.add(new CharacterPopup.Option("Equip", enemy.isPanicked() || enemy.isBeingJacked() || MultiplayerManager.getInstance().getCurrentMission() != null ? null : new VoidCallback() {
					
							@Override
							public void perform() {
								
								// Soldiers get their dialog at once. Dealers need the player to
								// run up first, through the transaction path.
								if (enemy.isWorkerSoldier()) {
									EquipDialogSoldier dialog = new EquipDialogSoldier(enemy);									
									dialog.show();
								} else if (enemy.isWorkerDealer()) {
									player.runUpAndDoTransaction(enemy, true, null, null, null, true, null, new CallbackParam<VoidCallback>() {

										@Override
										public void perform(final VoidCallback startCallback) {
											enemy.setOrientation(getPlayer());
											getPlayer().setOrientation(enemy);									

											// Drugs and cash are recorded before the dialog opens.
											// On hide, the transaction animation plays only if
											// either value changed. For example, drugs 10 before
											// and 15 after plays it, while closing without change
											// does not.
											final int workerCurrentDrugs;
											final int workerCurrentCash;
											
											workerCurrentDrugs = enemy.getDTO().getDrugs();
											workerCurrentCash = enemy.getDTO().getCash();
											
											final Dialog dialog = new EquipDialogDealer(enemy);
											dialog.setOnHide(new VoidCallback() {

												@Override
												public void perform() {
													if (workerCurrentCash != enemy.getDTO().getCash() || workerCurrentDrugs != enemy.getDTO().getDrugs()) {
														Logger2.debug("Performing transaction animation after equip dialog close");
														startCallback.perform();
													}													
												}
											});						
											dialog.show();
										}	
									}, new VoidCallback() {

										@Override
										public void perform() {
											new QuickMessageDialog("Move closer.").show();
										}									
									});
								}
							}				
						}));					
						// Dealers and soldiers both get Position, which enters placement mode.
						// Only the stats counter differs.
						if (enemy.isWorkerDealer()) {
							options.add(new CharacterPopup.Option("Position", new VoidCallback() {
							
								@Override
								public void perform() {
									Stats.count(Stats.StatsResource.CONTEXTMENU_REPOSITION_DEALER);	
									enterPlacementMode(enemy);
								}}));					
						}
						if (enemy.isWorkerSoldier()) {
							options.add(new CharacterPopup.Option("Position", new VoidCallback() {
								
								@Override
								public void perform() {
									Stats.count(Stats.StatsResource.CONTEXTMENU_REPOSITION_SOLDIER);
									enterPlacementMode(enemy);
								}}));				  
						}

						// Dismiss has no handler for unassigned workers, during a mission, or
						// while the player's dismiss is blocked.
						boolean dismissEnabled = !(enemy.getDTO().getWorkerStatus().getType().equals(WorkerType.UNASSIGNED) || MultiplayerManager.getInstance().getCurrentMission() != null || getPlayer().isDismissBlocked());
						options.add(new CharacterPopup.Option("Dismiss", dismissEnabled ? new VoidCallback() {

							@Override
							public void perform() {
								// The worker is dismissed only after the prompt is confirmed. No
								// callback is given for the other choice.
								new Prompt("Are you sure?<br/> This worker will be permanently lost.", new VoidCallback() {

									@Override
									public void perform() {
										getPlayer().dismissWorker(enemy);
									}
								}, null).show();
							}
						} : null));
					} else {
						options.add(new CharacterPopup.Option("Deploy", new CharacterPopup.Option[] {
								new CharacterPopup.Option("Dealer", new VoidCallback() {

									@Override
									public void perform() {
										Stats.count(Stats.StatsResource.CONTEXTMENU_DEPLOY_DEALER);
										int currentDealers = getPlayer().getProfile().getDealers().size();
										int maxDealers = GameConstants.MAX_DEALERS;
										// Deploying as a dealer is refused once the dealer count
										// reaches MAX_DEALERS. Unlike the soldier path, no worker
										// type is set here: the worker goes straight into
										// placement mode.
										if (currentDealers >= maxDealers) {
											new QuickMessageDialog("You can have max. "+maxDealers+" dealers on your current territory!").show();
										} else {
											enterPlacementMode(enemy);
										}																			
									}})
								, new CharacterPopup.Option("Soldier", new VoidCallback() {

									@Override
									public void perform() {
										Stats.count(Stats.StatsResource.CONTEXTMENU_DEPLOY_SOLDIER);
										
										// Two respect gates in order: the flat soldier minimum,
										// then the amount needed for the soldier count after this
										// deployment. For example, with 2 soldiers it checks
										// getRespectRequiredForSoldiers(3).
										if (getPlayer().getProfile().getRespect() < GameConstants.RESPECT_REQUIRED_SOLDIER) {
											// The message waits for its image through onReady, but
											// the return just after ends the deployment at once
											// either way.
											getPlatform().getImageManager().onReady("/gfx/outofrespect.png", new ImageManager.ImageCallback() {

												@Override
												public void perform(LoadedImage param) {
													new QuickMessageDialog(param, "You need "+GameConstants.RESPECT_REQUIRED_SOLDIER+" respect to deploy soldiers!", new VoidCallback() {

														@Override
														public void perform() {
															getHints().show(CookiesUtil.EngineCookie.COOKIE_HINT_RESPECT);
														}										
													}).show();
												}									
											});
											return;
										}
										
										if (getPlayer().getProfile().getRespect() < GameConstants.getRespectRequiredForSoldiers(getPlayer().getProfile().getSoldiers().size()+1)) {
											getPlatform().getImageManager().onReady("/gfx/outofrespect.png", new ImageManager.ImageCallback() {

												@Override
												public void perform(LoadedImage param) {
													new QuickMessageDialog(param, "You need " + GameConstants.getRespectRequiredForSoldiers(getPlayer().getProfile().getSoldiers().size()+1) + " respect to deploy more soldiers!", new VoidCallback() {

														@Override
														public void perform() {
															getHints().show(CookiesUtil.EngineCookie.COOKIE_HINT_RESPECT);
														}										
													}).show();
												}									
											});
											return;
										}
						
																	
										// The soldier count is checked against MAX_SOLDIERS only
										// after both respect gates pass.
										int currentSoldiers = getPlayer().getProfile().getSoldiers().size();
										if (currentSoldiers >= GameConstants.MAX_SOLDIERS) {
											new QuickMessageDialog("You can use max. 4 soldiers at a time!").show();
										} else {
											Stats.count(Stats.StatsResource.WORKER_DEPLOYED_SOLDIER);
											// The worker becomes a soldier with a gun on the spot.
											// The speech bubble and the optional publish dialog
											// wait until assets for the new state have loaded.
											enemy.getDTO().getWorkerStatus().setType(WorkerType.SOLDIER);
											enemy.getDTO().setWeapon(WeaponType.GUN);
											QuickMessageDialog qmd = new QuickMessageDialog("Worker deployed as soldier!", true);
											qmd.show();
											loadAssetsForNewGameState(new VoidCallback() {

												@Override
												public void perform() {
													createSpeechBubble(Utterances.getUtterance(Utterances.workerOK), enemy);
													if (isFacebookPublishingShouldAsk()) {
														new FacebookPublishDialog2(new Story.SoldierDeployed(getPlayer().getProfile().getWorkers().size()), getPlayer()).show();
													}
												}
											});		
										}
									}}
								)						
						}));
					}
					// Your own workers can never be attacked from the menu.
					attackEnabled = false;
				} else {
					// Other gangsters offer Buy only when they have a home position and have
					// reached it.
					if (enemy.getHomePosition() != null && enemy.isReachedHomeLocation()) {
					
						// Buy has no handler when the dealer is dead, panicked, fighting, angry at
						// the player, or in a gang whose relationship is hostile.
						boolean disableBuy = enemy.isDead() || enemy.isPanicked() || enemy.isFighting() || enemy.isAggro(player) || (enemy.getGang() != null && enemy.getGang().getRelationship().isHostile());
						// A mutable holder, because the price is set inside the Buy callback and
						// read by the inner callbacks created after it.
						final Holder<Integer> price = new Holder<Integer>();
					
						options.add(new CharacterPopup.Option("Buy", disableBuy ? null : new VoidCallback() {

							@Override
							public void perform() {
				
								int maxAmount;
								Stats.StatsResource stats;
								int satchelSize;
								final Buyable buyable;
							
								// Batch dealers sell in satchels of 20, capped at the largest
								// multiple of 20 in the gang's stock. For example, a stock of 57
								// gives a max of 40, and a stock of 15 gives 0, which fails the
								// check below. Single dealers sell one at a time, up to 99.
								if (enemy.getDTO().isBatchDealer()) {
									buyable = Buyable.PRODUCT_ADVANCED;
									price.value = GameConstants.PRICE_PRODUCT_BATCH;
									stats = Stats.StatsResource.PRODUCTBOUGHTFROMENEMYDEALER_BATCH;
									satchelSize = 20;
									maxAmount = ((int)Math.floor(enemy.getGang().getProductStock().getAmount() / satchelSize))*satchelSize;
								} else {
									buyable = Buyable.PRODUCT_BASIC;
									price.value = GameConstants.PRICE_PRODUCT;
									stats = Stats.StatsResource.PRODUCTBOUGHTFROMENEMYDEALER;
									satchelSize = 1;
									maxAmount = 99;
								}
							
								// When not even one satchel is available, the dealer says an
								// out-of-stock line and nothing else happens.
								if (maxAmount < satchelSize) {								
									createSpeechBubble(Utterances.getUtterance(Utterances.drugBuyDealerOut), enemy);
									return;
								}
							
								// Final copies so the anonymous callbacks below can capture the
								// values.
								final Stats.StatsResource stat = stats; 
								final int batchSize = satchelSize;
								final int max = maxAmount;
							
								player.runUpAndDoTransaction(enemy, true, null, new VoidCallback() {

									@Override
									public void perform() {
										SoundPlayer.play("sound/fx/money.mp3");		
										createSpeechBubble(Utterances.getUtterance(Utterances.drugBuyDealerConfirmB2B), enemy);
										updateDrugs();
										updateCash();										
									}}, null, true, null, new CallbackParam<VoidCallback>() {

									@Override
									public void perform(final VoidCallback startCallback) {
									
										// Checked against one unit's price before the dialog
										// opens. With less cash than that, only the
										// insufficient-cash message shows.
										if (player.getCash() < price.value) {
											BuyDialog.showInsufficientCashMessage();
											return;
										}

										// The buy dialog receives the satchel size and the
										// computed maximum. onBought applies the purchase and only
										// then starts the transaction.
										Dialog dialog = new BuyDialog(buyable, new BuyDialog.BuyCallback() {
										
											@Override
											public void onBought(final int quantity) {

												Stats.countWithDetail(stat, player.getVehicle() != null ? " - from vehicle" : null);
												// Unit price times quantity. The code uses it for
												// the dealer's floating earnings shown below.
												int totalPrice = price.value*quantity;
									
												/* Add drugs to player */
												player.getDTO().setDrugs(player.getDTO().getDrugs()+quantity);
											
												enemy.setHasSoldToPlayerAndNotFoughtSince(true);
											
												// Gang hostility changes by the buy action that fits
												// the dealer kind, scaled by the quantity bought.
												if (enemy.getGang() != null) {
												
													EnemyGangInstance.EnemyGangRelationshipAction action;
													if (enemy.getDTO().isBatchDealer()) {
														action = EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_BUY_PRODUCT_BATCH;
													} else {
														action = EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_BUY_PRODUCT_SINGLE;												
													}

													map.changeGangHostility(enemy.getGang(), action, quantity);
												}		
											
												// Only batch dealers draw on the gang's product
												// stock, which matches the max worked out from that
												// stock.
												if (enemy.getDTO().isBatchDealer()) {
													enemy.getGang().getProductStock().setAmount(enemy.getGang().getProductStock().getAmount() - quantity);											
												}
									
												enemy.addFloatCashEarned(totalPrice);
									
												// The product float over the player appears only
												// after a delay of 1500 given to schedule.
												new DelayedTask() {

													@Override
													public void doRun() {
														getPlayer().addFloat(FloatingBonusType.PRODUCT, quantity);
													}
												
												}.schedule(1500);							
											
												getHints().markSeen(CookiesUtil.EngineCookie.COOKIE_HINT_BUYPRODUCTFROMDEALER);
												getHints().show(CookiesUtil.EngineCookie.COOKIE_HINT_DRUGPANEL);
											
												// startCallback is called only here, so closing the
												// buy dialog without buying never starts the
												// transaction.
												startCallback.perform();
											}
										}, null, -1, batchSize, max, null) {

											@Override
											protected String getMaxReachedMessage() {
												return "Max. amount reached. Try again later.";
											}
										};
									
										// The buy dialog is set to pause the game while it is
										// open.
										dialog.setShouldPause(true);
										dialog.show();
									}									
								}, new VoidCallback() {

									@Override
									public void perform() {
										new QuickMessageDialog("Move closer.").show();
									}									
								});									
							}	
						}));	
					}
					// Sell has a handler only when the gang dealer has a buy offer, and picking it
					// runs that offer.
					options.add(new CharacterPopup.Option("Sell", enemy.getGangDealerBuyOffer() == null ? null : new VoidCallback() {

						@Override
						public void perform() {
							enemy.getGangDealerBuyOffer().perform();
						}
					}));

					boolean disableRecruit;
					// Recruit is offered outside missions only, for a gangster with no home
					// position or not yet at it, with no fights and no gang. For example, a gang
					// member standing at home is never recruitable.
					if (MultiplayerManager.getInstance().getCurrentMission() != null || !((enemy.getHomePosition() == null || !enemy.isReachedHomeLocation()) && enemy.getFights().isEmpty() && enemy.getGang() == null)) {
						disableRecruit = true;
					} else {
						disableRecruit = false;
					}
					
					options.add(new CharacterPopup.Option("Recruit", disableRecruit ? null : new VoidCallback() {

						@Override
						public void perform() {							
							Stats.count(Stats.StatsResource.CONTEXTMENU_RECRUIT);	
							// The checks run in order and the first failure shows its message:
							// territory, worker cap, an unused worker, the flat respect minimum,
							// then the respect needed for one more worker. The recruit cost
							// depends on the current worker count.
							final int currentWorkers = getPlayer().getProfile().getWorkers().size();
							int requiredCash = GameConstants.getRecruitCost(currentWorkers);
							boolean hasWorkerWithoutRole = false;
							for (WorkerStatus worker : getPlayer().getProfile().getWorkers()) {
								if (worker.getType().equals(WorkerType.UNASSIGNED)) {
									hasWorkerWithoutRole = true;
									break;
								}
							}
							
							if (!map.getTerritory().contains(enemy.getFootPosition())) {
								new QuickMessageDialog("You can only recruit inside your own territory.").show();
							} else if (currentWorkers >= GameConstants.MAX_WORKERS) {
								new QuickMessageDialog("You can have max. " + GameConstants.MAX_WORKERS + " workers on your current territory.").show();
							} else if (hasWorkerWithoutRole) {
								new QuickMessageDialog("You already have an unused worker.").show();
							} else if (getPlayer().getProfile().getRespect() < GameConstants.RESPECT_REQUIRED_RECRUIT) {
								getPlatform().getImageManager().onReady("/gfx/outofrespect.png", new ImageManager.ImageCallback() {

									@Override
									public void perform(LoadedImage param) {
										new QuickMessageDialog(param, "You need "+GameConstants.RESPECT_REQUIRED_RECRUIT + " respect to recruit.", new VoidCallback() {

											@Override
											public void perform() {
												getHints().show(CookiesUtil.EngineCookie.COOKIE_HINT_RESPECT);
											}										
										}).show();
									}									
								});
								
							} else if (getPlayer().getProfile().getRespect() < GameConstants.getRespectRequiredForWorkers(currentWorkers+1)) {
								getPlatform().getImageManager().onReady("/gfx/outofrespect.png", new ImageManager.ImageCallback() {

									@Override
									public void perform(LoadedImage param) {
										new QuickMessageDialog(param, "You need "+GameConstants.getRespectRequiredForWorkers(currentWorkers+1) + " respect to recruit more workers.", new VoidCallback() {

											@Override
											public void perform() {
												getHints().show(CookiesUtil.EngineCookie.COOKIE_HINT_RESPECT);
											}										
										}).show();
									}									
								});

							} else {
								// A non-null decline line means the gangster refuses through a
								// speech bubble and no recruit dialog opens.
								if (enemy.isRecruitmentDeclineGetUtterance() != null) {									
									createSpeechBubble(enemy.isRecruitmentDeclineGetUtterance(), enemy);
								} else {
									// The dialog is shown through its callback once it is ready,
									// not right after construction.
									new RecruitDialog(enemy, requiredCash, new CallbackParam<RecruitDialog>() {

										@Override
										public void perform(RecruitDialog object) {
											object.show();
										}
									});
								}
								
							}	
						}
						
					}));
				}

			} else if (clicked instanceof RemotePlayer) {
				final RemotePlayer remote = (RemotePlayer)clicked;
				
				if (remote.getProfile() != null) {
					
					boolean disabled;
					// Buy from a remote player is offered only when your own mission is DEAL or
					// ASSIST, or when you have no mission and theirs is DEAL or ASSIST. It also
					// needs their profile to be selling.
					if ((MultiplayerManager.getInstance().getCurrentMission() == null || !(MultiplayerManager.getInstance().getCurrentMission().getMissionType().equals(MissionType.DEAL) || MultiplayerManager.getInstance().getCurrentMission().getMissionType().equals(MissionType.ASSIST))) && !(MultiplayerManager.getInstance().getCurrentMission() == null && (remote.getMission().getMissionType().equals(MissionType.ASSIST) || remote.getMission().getMissionType().equals(MissionType.DEAL)))) {
						disabled = true;
					} else {
						disabled = false;
					}

					options.add(new CharacterPopup.Option("Buy", disabled || !remote.getProfile().isSelling() ? null : new VoidCallback() {

						@Override
						public void perform() {
							Stats.count(Stats.StatsResource.CONTEXTMENU_BUYDEAL);	
							MultiplayerManager.getInstance().buyFromRemotePlayer(remote);
						}									
					}));
				}
			}

			if (attackEnabled) {
				options.add(new CharacterPopup.Option("Attack", new VoidCallback() {

					@Override
					public void perform() {
						Stats.count(Stats.StatsResource.CONTEXTMENU_ATTACK);
						// Attacking from a vehicle while the target is outside window range passes
						// the attack to soldiers in the same vehicle who are in range. Only the
						// first of them says the acknowledge line.
						if (clicked instanceof AbstractPlayer && getPlayer().getVehicle() != null && !getPlayer().isInVehicleWindowAttackRange((AbstractPlayer)clicked)) {
							Logger2.debug("Player chose attack from menu, but is not in range of target");
							boolean soldierAttacking = false;
							boolean acknowledged = false;
							for (Gangster gangster : query.getWorkerSoldiers(getPlayer())) {
								if (getPlayer().getVehicle().equals(gangster.getVehicle()) && gangster.isInVehicleWindowAttackRange((AbstractPlayer)clicked)) {
									Logger2.debug("Soldier in vehicle is in range, attacking [" + gangster + "]");
									if (!acknowledged) {
										createSpeechBubble(Utterances.getUtterance(Utterances.workerOK), gangster);
										acknowledged = true;
									}
									// A soldier idling in the vehicle gets a direct attack
									// request. Any other soldier just gains aggro on the target.
									if (gangster.getState() instanceof AbstractPlayer.StateIdleInVehicle) {
										((AbstractPlayer.StateIdleInVehicle)gangster.getState()).requestAttack((AbstractPlayer)clicked);
									} else {
										gangster.addAggro((AbstractPlayer)clicked);
									}
									soldierAttacking = true;
								}
							}
							// If a soldier took over, the player's weapon is toggled with no
							// target. Otherwise one shared out-of-range message, built on first
							// use, is shown without queueing.
							if (soldierAttacking) {
								toggleWeaponDrawnFor(null);
							} else {
								if (outOfRangeDialog == null) {
									outOfRangeDialog = new QuickMessageDialog("Out of range!");
									outOfRangeDialog.setManualRelease(true);
									outOfRangeDialog.setShouldQueue(false);
								}
								outOfRangeDialog.show();
							}
						} else {
							// In range, or on foot, the weapon toggle is aimed at the clicked
							// character.
							toggleWeaponDrawnFor(clicked instanceof AbstractPlayer ? (AbstractPlayer)clicked : null);
						}
					}
				}));
			}
		} else if (clicked instanceof VehicleInstance) {
			final VehicleInstance vehicle = (VehicleInstance)clicked;
			
			// Enter has no handler for the vehicle you are already in or for one that is moving at
			// all.
			if (vehicle.equals(getPlayer().getVehicle()) || vehicle.getSpeed() > 0) {
				options.add(new CharacterPopup.Option("Enter", (VoidCallback)null));			
			} else {
				options.add(new CharacterPopup.Option("Enter", new VoidCallback() {

					@Override
					public void perform() {
						
						// Speed is checked again when the option is clicked, since the vehicle may
						// have started moving after the menu opened.
						if (vehicle.getSpeed() > 1) {
							return;
						}
						
						// During a mission, entry is restricted for hostile mission types, for a
						// vehicle with no driver, and for a driver who is not the mission host.
						boolean restrictedEntry = MultiplayerManager.getInstance().getCurrentMission() != null && (MultiplayerManager.getInstance().getCurrentMission().getMissionType().isHostile() || vehicle.getDriver() == null || vehicle.getDriver().getDTO().getProfileId() != MultiplayerManager.getInstance().getCurrentMission().getHost().getProfileId());
						
						// A wrecked vehicle is reported before a locked one. Either way the player
						// does not move.
						if (vehicle.getHealth() <= 0) {
							new QuickMessageDialog("The vehicle is wrecked.").show();
							return;
						} else if (vehicle.isLocked() || restrictedEntry) {
							new QuickMessageDialog("The vehicle is locked.").show();
							return;
						}
						
						// After entering, a move marker is placed at the vehicle's centre. For
						// example, x 100 and width 60 give a marker x of 130.
						VoidCallback finishedCallback = new VoidCallback() {

							@Override
							public void perform() {
								addMoveMarker(vehicle.getX()+vehicle.getWidth()/2, vehicle.getY()+vehicle.getHeight()/2, vehicle.getElevation(), false);
							}
						};
						
						/* Enter car */
						if (MultiplayerManager.getInstance().getCurrentMission() != null) {
							SeatPosition seat;
							SeatPosition[] seats;
							Position footPosition;

							int distance1;							
							int minimumDistance = Integer.MAX_VALUE;
							seat = null;							
							boolean fighting = false;
							// If a remote player with a profile already sits in the front right
							// seat, only the back seats are considered.
							List<AbstractPlayer> fighters = vehicle.getPassengers(SeatPosition.FRONT_RIGHT);
							
							if (fighters != null) {
								for (AbstractPlayer fighter : fighters) {
									if (fighter instanceof RemotePlayer && ((RemotePlayer)fighter).getProfile() != null) {
										fighting = true;
										break;
									}
								}											
							} 

							if (fighting) {
								seats = new SeatPosition[] {SeatPosition.BACK_LEFT, SeatPosition.BACK_RIGHT };							
							} else {
								seats = new SeatPosition[] { SeatPosition.FRONT_RIGHT, SeatPosition.BACK_LEFT, SeatPosition.BACK_RIGHT };							
							}
							
							// Each seat's offset is moved by the vehicle's map offset and measured
							// from the player's feet. The strict less-than keeps the earlier seat
							// on a tie. The seat list is never empty, so seat is always set after
							// the loop.
							for (SeatPosition seat2 : seats) {

								footPosition = player.getFootPosition();

								Position pxy = new Position(vehicle.getSeatOffset(seat2));
								pxy.offset(vehicle.getMapOffset());

								distance1 = GeometryUtil.distance(footPosition, pxy);
								Logger2.debug("Seat ["+seat2+"] distance = "+distance1);
								if (seat == null || distance1 < minimumDistance) {
									minimumDistance = distance1;
									seat = seat2;
								}
							}

							Stats.count(Stats.StatsResource.VEHICLE_ENTER_REMOTEMAP);

							Logger2.debug("Assisting player is entering car on nearest seat " + seat);

							// Taking the front seat first moves whoever sits there to the back
							// right seat.
							if (seat.equals(SeatPosition.FRONT_RIGHT)) {
								List<AbstractPlayer> pas = vehicle.getPassengers(seat);
								if (pas != null) {
									Logger2.debug("Moving worker from front to back seat");

									for (AbstractPlayer pa : pas) {
										pa.exitVehicleAndUpdateState(false);									
										pa.enterVehicleAsPassengerAndUpdateState(vehicle, SeatPosition.BACK_RIGHT);					
									}
								}
							}

							
							player.runUpAndEnterVehicleAsPassenger(vehicle, seat, finishedCallback);		
						} else {
							
							player.runUpAndEnterVehicleAsDriver(vehicle, finishedCallback);										
						}
					}										
				}));
			}
			
			// Exit has a handler only for your own vehicle, while alive and at speed 1 or less.
			if (vehicle.equals(getPlayer().getVehicle()) && !getPlayer().isDead() && !(vehicle.getSpeed() > 1)) {
				options.add(new CharacterPopup.Option("Exit", new VoidCallback() {

					@Override
					public void perform() {
						
						if (vehicle.getSpeed() > 1) {
							return;
						}
						
						final VoidCallback finishCallback = new VoidCallback() {

							@Override
							public void perform() {
								// Exiting keeps the weapon drawn if it was, then centres the view
								// on the player.
								getPlayer().exitVehicleAndUpdateState(getPlayer().isWeaponDrawn());
								centerViewOn(player.getAnchorX(), player.getAnchorYWithElevation());
								Logger2.debug("Exited vehicle, set orientation to "+getPlayer().getOrientation());
								
								if (MultiplayerManager.getInstance().getCurrentMission() != null) {
									Stats.count(Stats.StatsResource.VEHICLE_EXIT_REMOTEMAP);
								}
							}
						};
						
						// The vehicle is parked only when intact and the player has no fights.
						// Otherwise the player just gets out.
						if (vehicle.getHealth() > 0 && getPlayer().getFights().isEmpty()) {
							MapInstanceAbstract.MapQueryAbstract query = map.getQuery();

							PositionAndOrientation parking = null;

							boolean preventParking = false;
							
							// Each point of the vehicle's current map area is probed with a 1 by 1
							// rectangle. One point off the road stops any parking, and the vehicle
							// stays where it is.
							for (Shape.Point point : ((MapArea)vehicle.getMapAreas().get(vehicle.getMapAreaIndex())).getShape().getPoints()) {
								
								if (query.getRoadAreas(new Rectangle(point.getX(), point.getY(), 1, 1)).isEmpty()) {
									preventParking = true;
									break;
								}
							}
							
							if (!preventParking) {
								parking = query.getVehicleParkingSpotForRoute(vehicle);
							}
														
							/* No parking spot reached by the route - switch to other parking spot method. */
							if (!preventParking && (parking == null || !new Position(vehicle.getMapX(), vehicle.getMapY()).equals(parking.getPosition()))) {
								/* Alternative method, without route */
								final VehicleInstance instance = vehicle;
								
								// Used when the route gives no spot, or a spot other than where
								// the vehicle stands: a spot for the current orientation is looked
								// up and the vehicle is teleported there. The teleport happens
								// when the wait dialog hides, which a timer set with 100 triggers.
								// The spot is a centre, so half the vehicle's size is subtracted.
								final PositionAndOrientation parking1 = query.getVehicleParkingSpot(instance, instance.getCurrentOrientation());
								if (parking1 != null) {
									Logger2.warn("No parking spot found for parking route, teleporting to spot ["+parking1+"]");
									final WaitDialog d = new WaitDialog(false, null);
									d.setOnHide(new VoidCallback() {

										@Override
										public void perform() {
											vehicle.teleport(parking1.getX()-vehicle.getWidth()/2, parking1.getY()-vehicle.getHeight()/2, parking1.getOrientation());
											finishCallback.perform();
										}
									});
									d.show();
									PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {

										@Override
										public void run(Timer t) {
											d.hideDialog();
										}					
									}).schedule(100);
								} else { /* If entire thing fails */
									// With no spot from either method, the player gets out and the
									// vehicle keeps its place.
									Logger2.warn("No parking spot found, leaving car at current location");
									finishCallback.perform();
								}
							} else {
								finishCallback.perform();
							}
						} else {							
							finishCallback.perform();
						}
					}}));							
			} else {
				options.add(new CharacterPopup.Option("Exit", (VoidCallback)null));							
			}
			
			// Attacking a vehicle is only offered on foot, outside missions, and against a living
			// AI driver who is not one of your workers.
			boolean disableAttack = getPlayer().getVehicle() != null || MultiplayerManager.getInstance().getCurrentMission() != null || (vehicle.getDriver() == null || vehicle.getDriver().isDead() || !(vehicle.getDriver() instanceof AI) || (vehicle.getDriver() instanceof Gangster && ((Gangster)vehicle.getDriver()).isWorker()));
			
			options.add(new CharacterPopup.Option("Attack", disableAttack ? null : new VoidCallback() {

				@Override
				public void perform() {
					toggleWeaponDrawnFor(vehicle.getDriver());
				}									
			}));				
		} else if (clicked instanceof MockVehicleArea) {
			// A bare vehicle area always reports itself locked, and Exit has no handler.
			options.add(new CharacterPopup.Option("Enter", new VoidCallback() {

				@Override
				public void perform() {
					new QuickMessageDialog("The vehicle is locked.").show();
				}	
			}));
			
			options.add(new CharacterPopup.Option("Exit", (VoidCallback)null));
		}
		
		/* With product in stock, clicking a pedestrian sells right away */
		if ((clicked instanceof Pedestrian || clicked instanceof RemotePedestrian)) {
			// With product in stock, clicking a pedestrian who has not bought, or who has a
			// dealer, and who is not scared runs the first Sell option at once, provided it has a
			// handler. No popup is shown in that case.
			PedestrianBase ped2 = (PedestrianBase)clicked;
			if ((!ped2.hasBought() || ped2.getDealer() != null) && !ped2.isScared() && getPlayer().getProfile().getDrugs() > 0 && !options.isEmpty() && options.get(0).getText().equals("Sell") && options.get(0).getClickHandler() != null) {
				options.get(0).getClickHandler().perform();
				return;
			}
		}
		
		// A new popup is built only when none exists, none is showing, or the one showing has a
		// different target.
		if (getCharacterPopup() == null || !DialogManager.getInstance().isShowing(getCharacterPopup()) || !getCharacterPopup().getTarget().equals(clicked)) {
			setCharacterPopup(new CharacterPopup(clicked, options.toArray(new CharacterPopup.Option[options.size()])));

			DialogManager.getInstance().show(getCharacterPopup());
		}
	}
}
