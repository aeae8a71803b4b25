/*
 * Builds and refreshes the online section of the pause menu: a dealers market-share block, shown
 * only to dealer profiles, and a list of players in range. The constructor builds the fixed
 * containers once, and refresh() then fills them asynchronously. Each part first shows a loading
 * header and spinner, then waits on a 500 ms timer before asking the game instance or the server
 * for data. Player results are kept in targets and missionHosts, which the profile popup reads
 * later to block missions. The player list is painted onto one canvas whose rows are hit-tested
 * through a rectangle map, and the dealer block pairs a pie chart with a color-keyed legend.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ajax.AJAXCallback;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.OnlineDealerRankings;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.command.PlayersFindTargetsRequest;
import privabex.engine.client.domain.message.command.PlayersFindTargetsResponse;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.ui.FontStyle;
import privabex.engine.client.ui.chart.PieChart;
import privabex.engine.client.ui.dialog.HighscoreProfile;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog.mission.MissionDialog;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.ScrollAreaElement;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.ui.dialog2.widget.ProgressIndicator;
import privabex.engine.client.util.BiResultCallback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.Transformer;
import privabex.engine.client.util.VoidCallback;

public class OnlinePanel {
	private VerticalContainer outerContainer;
	private VerticalContainer contentContainer;
	private VerticalContainer playersContainer;
	private HorizontalContainer playersSection;
	private PauseDialog.SectionHeader playersHeader;
	private VerticalContainer dealersContainer;
	private HorizontalContainer dealersSection;
	private PauseDialog.SectionHeader dealersHeader;
	/**
	 * Set once the dealer section is placed in the content container; refreshDealers rebuilds the
	 * layout while it is false, so a profile that becomes a dealer after construction still gets
	 * the section.
	 */
	private boolean dealersVisible;
	/**
	 * Last players-in-range result and its mission map, keyed by host profile id with the ids of
	 * that host's participants; buildLayout starts both empty so mission checks work before the
	 * first response arrives.
	 */
	private List<TargetInfo> targets;
	private Map<Long, Set<Long>> missionHosts;
	private ScrollAreaElement scrollArea;
	/**
	 * Counts consecutive retryable request failures; it is reset by a successful response and
	 * after every third failure.
	 */
	private int failureCount;
	private PauseDialog.GameInstanceInterface gameInstance;
	private HumanPlayer player;

	/**
	 * Only builds the empty layout; no data is requested until refresh() is called.
	 */
	public OnlinePanel(PauseDialog.GameInstanceInterface gameInstance) {
		this.gameInstance = gameInstance;
		this.player = gameInstance.getPlayer();
		buildLayout();
	}

	/**
	 * Shows a loading state in the dealer section, then fills it with a market-share chart;
	 * forceLoadFromServer is passed through to the game instance and is true only from the
	 * section's refresh button.
	 */
	private void refreshDealers(boolean forceLoadFromServer) {
		// Non-dealers never see this section, so nothing is loaded for them.
		if (!player.getProfile().isDealer()) return;
		if (!dealersVisible)
			rebuildLayout();
		dealersHeader.setText("Dealers Market Share ... Loading");
		dealersContainer.clear();
		Element progress = ProgressIndicator.getInstance();
		progress.setAlignmentHorizontal(110);
		dealersContainer.add(progress);
		// The request runs on a 500 ms timer, so the loading header and spinner are visible first;
		// the callback then clears the spinner and restores the plain header.
		PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
			@Override
			public void run(Timer timer) {
				requestDealerRankings(new CallbackParam<OnlineDealerRankings>() {
					@Override
					public void perform(final OnlineDealerRankings onlineDealerRankings) {
						dealersHeader.setText("Dealers Market Share");
						dealersContainer.clear();
						// A null result means the rankings could not be obtained, and a text
						// notice replaces the chart.
						if (onlineDealerRankings != null) {
							// For a dealer, an empty ranking list is filled with a single entry
							// for the player's own profile at share 100. The chart then shows one
							// full slice instead of nothing. This adds to the list held by the
							// returned rankings object.
							if (onlineDealerRankings.getRankings().isEmpty() && player.getProfile().isDealer()) {
								Profile profile = player.getProfile();
								TargetInfo ti = new TargetInfo(profile.getId(), profile.getName(), profile.getRespect(), new ArrayList<VehicleType>(), profile.getProperty(), null, null, 0, true, 1, 0);
								onlineDealerRankings.getRankings().add(new OnlineDealerRankings.Ranking(ti, 100));
							}
							dealersContainer.add(buildMarketShareChart(onlineDealerRankings.getRankings()));
						} else {
							dealersContainer.add(new TextElement("Not available."));
						}
					}
				}, forceLoadFromServer);
			}

		}).schedule(500);
	}

	/**
	 * Replaces the player list with a spinner, requests targets, and stores the result in the
	 * targets and missionHosts fields before rendering them.
	 */
	private void refreshPlayersInRange() {
		playersHeader.setText("Players in Range ... Loading");
		playersContainer.clear();
		Element progress = ProgressIndicator.getInstance();
		progress.setAlignmentHorizontal(110);
		playersContainer.add(progress);
		requestPlayersInRange(new BiResultCallback<List<TargetInfo>, Map<Long, Set<Long>>, Void>() {
			@Override
			public Void perform(List<TargetInfo> players, final Map<Long, Set<Long>> missionHostsData) {
				targets = players;
				missionHosts = missionHostsData;
				// The header count is the raw number of targets returned, before
				// createProfilesList may add the player's own row.
				playersHeader.setText("Players in Range (" + targets.size() + ")");
				playersContainer.clear();
				if (targets.isEmpty()) {
					Stats.track(Stats.StatsResource.MISSION_DIALOG_NOTARGETS);
					playersContainer.add(new Element.SpacerElement(20, 1));
					playersContainer.add(new TextElement("There are currently no online players in your range. <br/>Check again later."));
				} else {
					// Rendered 463 px wide with beef, chalk and recovery markers enabled; the
					// canvas element is added to the container only when the list's images have
					// loaded.
					createProfilesList(player, targets, new ProfilesListClickHandler() {
						@Override
						public void onClick(TargetInfo target, int xRelative, int yRelative) {
							// Clicking the player's own row, which appears when the player hosts a
							// mission, does nothing.
							if (target.getProfileId() == player.getMultiplayerId()) return;
							Stats.track(Stats.StatsResource.MISSION_DIALOG);
							showTargetProfile(target);
						}
					}, 463, true, missionHosts, new CallbackParam<Element>() {
						@Override
						public void perform(Element profilesCanvas) {
							playersContainer.add(profilesCanvas);
						}
					});
				}
				return null;
			}
		});
	}

	/**
	 * Opens the target's highscore profile as a modal dialog with Mission and Cancel buttons. The
	 * profile object arrives through a callback, and the buttons are attached only then.
	 */
	private void showTargetProfile(final TargetInfo target) {
		new HighscoreProfile(target, new CallbackParam<HighscoreProfile>() {
			@Override
			public void perform(final HighscoreProfile p) {
				ButtonV2 mission = new ButtonV2("Mission", 100, new VoidCallback() {
					@Override
					public void perform() {
						// The Mission button checks three conditions in order, and each one stops
						// with a message. First, the target is a participant in any host's mission
						// set. Second, the target's respect is below the minimum. Third, a mission
						// is already incoming against the player.
						boolean targetIsOnMission = false;
						for (Set<Long> targets : missionHosts.values()) {
							if (targets.contains(target.getProfileId())) {
								targetIsOnMission = true;
								break;
							}
						}
						if (targetIsOnMission) {
							new QuickMessageDialog("This player is currently on a mission!", true).show();
							return;
						}
						// The warning image is loaded through onReady, so the dialog appears only
						// once the image is available; the method returns right away either way.
						if (target.getRespectTotal() < GameConstants.MIN_TARGET_RESPECT) {
							PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/dialog_icons/scales_uneven.png", new ImageManager.ImageCallback() {
								@Override
								public void perform(PlatformBitmap scalesImage) {
									QuickMessageDialog dialog = new QuickMessageDialog(scalesImage, "Target is too weak!", true);
									dialog.setBackgroundTransparency(0.6);
									dialog.show();
								}
							});
							return;
						}
						if (MultiplayerManager.getInstance().getIncomingMission() != null) {
							new QuickMessageDialog("Mission is in progress against you!", true).show();
							return;
						}

						// The profile dialog is closed before the mission dialog opens, so the two
						// are never stacked.
						DialogManager.getInstance().close(p);
						new MissionDialog(player, target).show();
					}
				});
				ButtonV2 cancelButton = new ButtonV2("Cancel", 100, new VoidCallback() {
					@Override
					public void perform() {
						DialogManager.getInstance().close(p);
					}
				});

				VerticalContainer additionalElements = new VerticalContainer(
						new Element.ButtonElement(mission),
						new Element.SpacerElement(-1, 10),
						new Element.ButtonElement(cancelButton)
				);
				p.setAdditionalContent(additionalElements);
				p.setModalWithDarkness();
				DialogManager.getInstance().show(p);
			}
		}, null);
	}

	/**
	 * Clears and refills the content container in a fixed order: dealer header and chart first if
	 * the profile is a dealer, then the player header and list, with spacers between. The section
	 * and content containers keep their own children, so a rebuild only re-adds existing elements.
	 */
	private void rebuildLayout() {
		contentContainer.clear();
		if (player.getProfile().isDealer()) {
			dealersVisible = true;
			contentContainer.add(dealersSection);
			contentContainer.add(new Element.SpacerElement(1, 10));
			contentContainer.add(dealersContainer);
			contentContainer.add(new Element.SpacerElement(1, 25));
		}
		contentContainer.add(playersSection);
		contentContainer.add(new Element.SpacerElement(1, 5));
		contentContainer.add(playersContainer);
		contentContainer.add(new Element.SpacerElement(1, 25));
	}

	/**
	 * Turns rankings into a 110x110 pie chart plus a legend of at most two columns, all inside a
	 * 500 px wide row.
	 */
	private Element.ElementContainer buildMarketShareChart(List<OnlineDealerRankings.Ranking> rankings) {
		List<OnlineDealerRankings.Ranking> data = new ArrayList<>(rankings);
		// Sorts a copy by descending market share, so the largest dealers take the first colors
		// and legend rows.
		Collections.sort(data, new Comparator<OnlineDealerRankings.Ranking>() {
			@Override
			public int compare(OnlineDealerRankings.Ranking o1, OnlineDealerRankings.Ranking o2) {
				return o2.getMarketshare() - o1.getMarketshare();
			}
		});
		// With seven or more dealers, the top five stay and the rest merge into one "Others" entry
		// with the summed share. For example, ten dealers become five plus Others, six slices in
		// all. Exactly six dealers are kept as they are, so the list never exceeds six entries and
		// the six colors are enough.
		if (data.size() > 6) {
			// group everything beyond the top five into "Others"
			List<OnlineDealerRankings.Ranking> others = new ArrayList<>(data.subList(5, data.size()));
			data.removeAll(others);
			int otherShare = 0;
			for (OnlineDealerRankings.Ranking ranking : others)
				otherShare += ranking.getMarketshare();
			// Others gets profile id -1, so the legend click handlers, which need a positive id,
			// ignore it.
			TargetInfo othersInfo = new TargetInfo(-1, "Others", 0, new ArrayList<VehicleType>(), null, null, null, 0, true, 1, 0);
			OnlineDealerRankings.Ranking othersRanking = new OnlineDealerRankings.Ranking(othersInfo, otherShare);
			data.add(othersRanking);
		}

		ICanvas chartCanvas = ICanvasUtil.createCanvas(110, 110);
		PieChart chart = new PieChart(chartCanvas);
		// Each ranking takes the next color in order, even when its slice is drawn with the
		// pattern, so colors stay tied to rank positions.
		List<String> colors = new ArrayList<>(Arrays.asList(new String[]{"#3265cb", "#dc3811", "#ff9800", "#109618", "#980098", "#0098c6"}));
		ICanvas.CanvasPatternApi patternSliceOutOfCommission = null;
		ICanvas.CanvasPaintApi fillStyle;
		patternSliceOutOfCommission = chartCanvas.createPattern(PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/pattern_lines_gray.png"), ICanvas.Repetition.REPEAT);
		Map<OnlineDealerRankings.Ranking, ICanvas.CanvasPaintApi> styleMap = new HashMap<>();
		for (OnlineDealerRankings.Ranking ranking : data) {
			String color = colors.remove(0);
			// Dealers whose out-of-commission time is still in the future are drawn with the gray
			// line pattern instead of their color.
			if (ranking.getDealer().getOutOfCommissionTime() > System.currentTimeMillis())
				fillStyle = patternSliceOutOfCommission;
			else
				fillStyle = chartCanvas.createColorStyle(color);
			int share = ranking.getMarketshare();
			// A lone ranking with zero share is drawn as 100 so the chart is not empty.
			if (data.size() == 1 && share == 0) share = 100;
			chart.addSlice(share, fillStyle);
			// The fill chosen for each ranking is remembered so the legend swatches match the
			// slices.
			styleMap.put(ranking, fillStyle);
		}
		chart.draw();

		Element.CanvasElement chartElement = new Element.CanvasElement(chartCanvas);
		HorizontalContainer scrollElement = new HorizontalContainer();
		// two columns, if necessary
		int dealerListWidth = 323 / (data.size() > 3 ? 2 : 1);
		VerticalContainer dealerList = new VerticalContainer(new Size(dealerListWidth, 1));
		dealerList.setSpacing(20);
		dealerList.setPadding(10);
		dealerList.setAlignmentVertical(20);
		// The first column holds at most three rows; the second gets entries from index 3 onward
		// with limit -1, meaning no limit, which is at most three more.
		addDealerRows(dealerList, dealerListWidth, data, styleMap, 3);
		scrollElement.add(dealerList);
		if (data.size() > 3) {
			// need a 2nd column
			dealerList = new VerticalContainer(new Size(dealerListWidth, 1));
			dealerList.setSpacing(20);
			dealerList.setPadding(10);
			dealerList.setAlignmentVertical(20);
			addDealerRows(dealerList, dealerListWidth, data.subList(3, data.size()), styleMap, -1);
			scrollElement.add(dealerList);
		}
		HorizontalContainer horizontalContainer = new HorizontalContainer(new Size(500, 1));
		horizontalContainer.setOverflowY(10);
		horizontalContainer.add(new Element.SpacerElement(10, 1));
		horizontalContainer.add(chartElement);
		horizontalContainer.add(new Element.SpacerElement(15, 1));
		horizontalContainer.add(scrollElement);
		return horizontalContainer;
	}

	/**
	 * Appends one legend row per ranking: a 25x25 swatch in the slice's fill, the dealer name as a
	 * link, and chalk marks for out-of-commission dealers. A positive limit stops after that many
	 * rows, and zero or negative adds all of them.
	 */
	private void addDealerRows(VerticalContainer container, int listWidth, List<OnlineDealerRankings.Ranking> data, final Map<OnlineDealerRankings.Ranking, ICanvas.CanvasPaintApi> styleMap, int limit) {
		container.add(new Element.SpacerElement(1, 6));
		int count = 0;
		for (final OnlineDealerRankings.Ranking ranking : data) {
			ICanvas rankCanvas = ICanvasUtil.createCanvas(25, 25);
			rankCanvas.setStrokeStyle("#272315");
			rankCanvas.setLineWidth(2);
			rankCanvas.setFillStyle(styleMap.get(ranking));
			// The swatch is filled fully first, then the 2 px stroke is inset by 1 px so the whole
			// border stays inside the 25 px canvas.
			rankCanvas.fillRect(0, 0, rankCanvas.getWidth(), rankCanvas.getHeight());
			// border around the color swatch
			rankCanvas.strokeRect(1, 1, rankCanvas.getWidth() - 2, rankCanvas.getHeight() - 2);

			// Opens the dealer's profile only for a positive id that is not the player's own, so
			// the Others entry and the player's own row are inert; the click is reported as
			// handled either way.
			Transformer<Element.OnClickParams, Boolean> clickHandler = new Transformer<Element.OnClickParams, Boolean>() {
				@Override
				public Boolean perform(Element.OnClickParams input) {
					if (ranking.getDealer().getProfileId() > 0 && ranking.getDealer().getProfileId() != player.getProfile().getId()) {
						showTargetProfile(ranking.getDealer());
						return true;
					}
					return true;
				}
			};
			Element.CanvasElement sliceColor = new Element.CanvasElement(rankCanvas, clickHandler);
			String name = ranking.getDealer().getName();
			// Chalk marks take up name space. With chalk count c above zero, the limit becomes 14
			// - (c + 1); for example, three marks leave 10 characters. Longer names are passed to
			// truncate with one more than that limit, so 11.
			int maxNameLength = 14;
			if (ranking.getDealer().getChalkCount() > 0)
				maxNameLength -= ranking.getDealer().getChalkCount() - 1 + 2;
			if (name.length() > maxNameLength) {
				maxNameLength++;
				name = StringUtil.truncate(name, maxNameLength);
			}
			TextElement.TextLink link = new TextElement.TextLink(name, new TextElement.LinkClickedCallback() {
				@Override
				public void onClick(Position clickViewport, Position clickRelative) {
					if (ranking.getDealer().getProfileId() > 0 && ranking.getDealer().getProfileId() != player.getProfile().getId())
						showTargetProfile(ranking.getDealer());
				}
			});
			link.setNotUnderlined(true);
			// Out-of-commission dealers get gray text to match their patterned slice.
			link.setFontColor(ranking.getDealer().getOutOfCommissionTime() > System.currentTimeMillis() ? "#909090" : "#fffad7");
			TextElement nameElement = new TextElement(new TextElement.TextElementComponent[]{link});
			final VerticalContainer chalk = new VerticalContainer();
			// add chalk, if any
			if (ranking.getDealer().getOutOfCommissionTime() > System.currentTimeMillis() && ranking.getDealer().getChalkCount() > 0) {
				PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/dialog_icons/chalkoutline.png", new ImageManager.ImageCallback() {
					@Override
					public void perform(PlatformBitmap chalkImage) {
						// Marks overlap by 15 px, so n marks of width w need n*w - (n-1)*15 px;
						// for example, three 40 px marks need 90 px. One extra pixel of height
						// leaves room for the 1 px vertical draw offset.
						ICanvas chalkCanvas = ICanvasUtil.createCanvas(chalkImage.getWidth() * ranking.getDealer().getChalkCount() - (ranking.getDealer().getChalkCount() - 1) * 15, chalkImage.getHeight() + 1);
						chalkCanvas.setShadowColor("#000000");
						chalkCanvas.setShadowOffsetX(1);
						chalkCanvas.setShadowOffsetY(1);
						chalkCanvas.setShadowBlur(2);
						// Drawing from the last mark to the first leaves the leftmost mark on top
						// of the overlaps.
						for (int i = ranking.getDealer().getChalkCount() - 1; i >= 0; i--)
							chalkCanvas.drawImage(chalkImage, chalkImage.getWidth() * i - i * 15, 1);
						chalk.add(new Element.CanvasElement(chalkCanvas));
					}
				});
			}
			Element[] items = new Element[]{sliceColor, new Element.SpacerElement(10, 1), nameElement, new Element.SpacerElement(5, 1), chalk};
			container.add(new HorizontalContainer(items));
			container.add(new Element.SpacerElement(1, 6));
			count++;
			if (limit > 0 && count >= limit)
				break;
		}
	}

	/**
	 * Receives the clicked row's target and the click position in viewport coordinates.
	 */
	interface ProfilesListClickHandler {
		void onClick(final TargetInfo target, int xInViewport, int yInViewport);
	}

	/**
	 * Paints the targets as 40 px rows on one canvas and hands the canvas element to the callback
	 * once all icons are loaded. It returns the canvas height right away. Rows of mission
	 * participants are moved under their host and indented. showBeefsAndRecovery controls the
	 * beef, chalk and recovery markers and the reddish background of beef rows.
	 */
	static int createProfilesList(final HumanPlayer player, List<TargetInfo> targets, final ProfilesListClickHandler clickHandler, int canvasWidth, final boolean showBeefsAndRecovery, final Map<Long, Set<Long>> missionHosts, final CallbackParam<Element> callback) {
		Logger2.info("Creating profiles list");
		List<TargetInfo> listData;
		// With missions present, the list is copied so reordering and inserting leave the caller's
		// list unchanged; without missions the caller's list is used directly.
		if (!missionHosts.isEmpty()) {
			// reorder the list so that targets on mission are directly after the mission host
			listData = new ArrayList<>(targets);
		} else listData = targets;
		// When the player hosts a mission, the player's own profile is inserted as the first row
		// so that its participants can be listed under it.
		boolean playerIsOnMission = missionHosts.containsKey(player.getMultiplayerId());
		if (playerIsOnMission)
			listData.add(0, new TargetInfo(player.getMultiplayerId(), player.getProfile().getName(), player.getProfile().getRespect(), new ArrayList<VehicleType>(), player.getProfile().getProperty(), null, null, 0, false, 0, 0));
		// Reordering happens in two passes. For example, targets [A, B, C] with mission map {B:
		// {A}} first become [B, C] and then [B, A, C]. A participant listed under several hosts is
		// removed once and grouped under the first matching host the map yields.
		if (!missionHosts.isEmpty()) {
			Map<Long, List<TargetInfo>> targetsOnMission = new HashMap<>();
			// first, remove all targets which are participating in missions from the overall list
			for (Iterator<TargetInfo> iterator = listData.iterator(); iterator.hasNext(); ) {
				TargetInfo target = iterator.next();
				// Hosts are never removed, even if they also appear as participants.
				if (missionHosts.containsKey(target.getProfileId())) continue; // mission hosts stay in place
				for (Map.Entry<Long, Set<Long>> missionHostEntry : missionHosts.entrySet()) {
					for (Long targetId : missionHostEntry.getValue()) {
						if (targetId == target.getProfileId()) {
							iterator.remove(); // these players will be put below their hosts
							List<TargetInfo> hostChildren = targetsOnMission.get(missionHostEntry.getKey());
							if (hostChildren == null) {
								hostChildren = new ArrayList<>();
								targetsOnMission.put(missionHostEntry.getKey(), hostChildren);
							}
							hostChildren.add(target);
							break;
						}
					}
				}
			}
			// second, put the target(s) on mission underneath their hosts
			for (int i = 0; i < listData.size(); i++) {
				TargetInfo host = listData.get(i);
				if (targetsOnMission.containsKey(host.getProfileId())) {
					int index = i + 1;
					for (TargetInfo targetOnMission : targetsOnMission.get(host.getProfileId())) {
						listData.add(index, targetOnMission);
						index++;
					}
				}
			}

		}
		// Row height is fixed at 40 px, so the height equals 40 times the final row count,
		// including any inserted own row.
		int canvasHeight = listData.size() * 40;
		List<String> images = new ArrayList<>();
		final String imageBeefIcon = "/gfx/beef_25.png";
		final String imageRespectIcon = "/gfx/menus/highscore_respecticon.png";
		final String imageAvatar = "/gfx/menus/highscore_avatar_silhouette.png";
		final String imageDrugs = "/gfx/dialog/items/item_small_drugs.png";
		final String imageRecovery = "/gfx/dialog_icons/first_aid_28.png";
		final String imageChalk = "/gfx/dialog_icons/chalkoutline.png";
		final String imageMissionBadge = "/gfx/dialog_icons/onlinepanel_mission_arrow.png";
		images.add(imageBeefIcon);
		images.add(imageRespectIcon);
		images.add(imageAvatar);
		images.add(imageDrugs);
		images.add(imageRecovery);
		images.add(imageChalk);
		images.add(imageMissionBadge);
		Map<String, PlatformBitmap> loadedImages = new HashMap<>();
		final List<TargetInfo> profiles = listData;
		// All seven icons must be ready before any row is painted; the empty loadedImages map is
		// passed along with the list.
		PrivabexEngineCore.getPlatform().getImageManager().onReady(images, new ImageManager.ImageMultiCallback() {
			@Override
			public void perform(Map<String, PlatformBitmap> images) {
				Logger2.info("Adding " + profiles.size() + " targets to targets list");
				PlatformBitmap beef = images.get(imageBeefIcon);
				PlatformBitmap respectIcon = images.get(imageRespectIcon);
				PlatformBitmap avatar = images.get(imageAvatar);
				PlatformBitmap drugs = images.get(imageDrugs);
				PlatformBitmap recovery = images.get(imageRecovery);
				PlatformBitmap chalk = images.get(imageChalk);
				PlatformBitmap missionBadge = images.get(imageMissionBadge);
				int y = 0;
				ICanvas canvas = ICanvasUtil.createCanvas(canvasWidth, canvasHeight);
				// Maps each row's rectangle to its click action; the canvas handler calls the
				// first rectangle that contains the click.
				final Map<Rectangle, CallbackParam<Position>> clickableAreas = new HashMap<>();
				final Element.CanvasElement canvasElement = new Element.CanvasElement(canvas);
				canvasElement.setClickhandler(new Transformer<Element.OnClickParams, Boolean>() {
					@Override
					public Boolean perform(Element.OnClickParams params) {
						// Returning false for the 0,0 signal keeps redraw requests from being
						// treated as real clicks.
						if (params.xInViewport == 0 && params.yInViewport == 0) { // a click at 0,0 signals that the canvas content has changed
							canvasElement.setLastUpdated();
							return false;
						}
						for (Map.Entry<Rectangle, CallbackParam<Position>> entry : clickableAreas.entrySet()) {
							if (entry.getKey().contains(params.xRelative, params.yRelative, 1, 1)) {
								entry.getValue().perform(new Position(params.xInViewport, params.yInViewport));
								break;
							}
						}
						return true;
					}
				});
				// y and i advance together, so each row's top is i*40, and the text callbacks
				// below compute that same value from iFinal.
				for (int i = 0; i < profiles.size(); i++) {
					final TargetInfo p = profiles.get(i);
					canvas.setGlobalAlpha(1);
					canvas.setShadowColor("rgba(0, 0, 0, 0)");
					// alternate row colors
					ICanvas.CanvasGradientApi fillStyle = canvas.createLinearGradient(0, y, 0, y + 40);
					if (i % 2 == 1) {
						if (p.getBeefCount() != 0 && showBeefsAndRecovery) {
							fillStyle.addColorStop(0, "#381f1f");
							fillStyle.addColorStop(1, "#442b2b");
						} else {
							fillStyle.addColorStop(0, "#242424");
							fillStyle.addColorStop(1, "#303030");
						}
					} else {
						if (p.getBeefCount() != 0 && showBeefsAndRecovery) {
							fillStyle.addColorStop(0, "#140000");
							fillStyle.addColorStop(1, "#251111");
						} else {
							fillStyle.addColorStop(0, "#000000");
							fillStyle.addColorStop(1, "#151515");
						}
					}

					canvas.setFillStyle(fillStyle);
					boolean isHosted = false;
					// A row is hosted when its profile appears in any host's participant set; such
					// rows are indented 20 px and marked with the mission badge.
					for (Set<Long> missionTargets : missionHosts.values()) {
						if (missionTargets.contains(p.getProfileId())) {
							isHosted = true;
							break;
						}
					}
					int border = 2;
					int xPad = 0;
					if (isHosted) xPad = 20;
					// The background leaves a 2 px border on the right and left after the indent.
					canvas.fillRect(xPad + border, y, canvas.getWidth() - (xPad + border * 2), 40);
					if (p != null) {
						clickableAreas.put(new Rectangle(xPad + border, y, canvas.getWidth() - border * 2, 40), new CallbackParam<Position>() {
							@Override
							public void perform(Position position) {
								clickHandler.onClick(p, position.getX(), position.getY());
							}
						});


						// A row is faded to half alpha when it is the player's own, or when
						// markers are hidden and the target is still out of commission. With
						// markers shown, only the player's own row is faded.
						final boolean fadeRow = !((showBeefsAndRecovery || p.getOutOfCommissionTime() <= System.currentTimeMillis()) && p.getProfileId() != player.getMultiplayerId());
						// Logs an out-of-commission time that has already passed, with the
						// difference in whole minutes by integer division.
						if (p.getOutOfCommissionTime() > 0 && p.getOutOfCommissionTime() < System.currentTimeMillis()) {
							Logger2.info("Out-of-commission timestamp is set for profile [" + p.getName() + "] but is less than current time (" + p.getOutOfCommissionTime() + " vs. " + System.currentTimeMillis() + "), difference is " + Math.round((System.currentTimeMillis() - p.getOutOfCommissionTime()) / 1000 / 60) + " minutes");
						}

						if (isHosted) {
							canvas.drawImage(missionBadge, 5, (40 - avatar.getHeight()) / 2 + y);
						}
						canvas.setGlobalAlpha(fadeRow ? 0.5 : 1);
						int profileLeft = xPad + 8;
						int profileTop = (40 - avatar.getHeight()) / 2 + y;
						canvas.drawImage(avatar, profileLeft, profileTop);
						// The flag path comes from the lowercased country code. The flag is drawn
						// over the avatar's bottom-right corner so that 85% of its width and
						// height extend past the avatar's edge.
						if (!StringUtil.isNullOrEmpty(p.getCountryCode())) {
							// the flag is loaded unmanaged and released again shortly after drawing
							final ICanvas context = canvas;
							final int maxWidth = avatar.getWidth(), maxHeight = avatar.getHeight();
							String path = PrivabexEngineCore.getPlatform().getImageManager().getImagesPath() + "/menus/flags/" + p.getCountryCode().toLowerCase(Locale.ENGLISH) + ".png";
							PrivabexEngineCore.getPlatform().getImageManager().loadUnmanagedImage(path, new ImageManager.ImageCallback() {
								@Override
								public void perform(PlatformBitmap flag) {
									// If the canvas was released before the flag arrived, the flag
									// is released right away and nothing is drawn.
									if (context.isReleased()) {
										PrivabexEngineCore.getPlatform().getImageManager().release(flag);
										return;
									}
									Logger2.info("Adding flag to avatar of profile [" + p.getName() + "]");
									context.setGlobalAlpha(fadeRow ? 0.5 : 1);
									context.drawImage(flag, profileLeft + maxWidth - flag.getWidth() * 0.85, profileTop + maxHeight - flag.getHeight() * 0.85);
									// trigger a redraw
									canvasElement.onClick(0, 0, 0, 0);
									// The flag bitmap is released 5 seconds after drawing; it is
									// already painted onto the canvas by then.
									PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
										@Override
										public void run(Timer timer) {
											PrivabexEngineCore.getPlatform().getImageManager().release(flag);
										}
									}).schedule(5000);
								}
							});
						}
						FontStyle fontStyle = FontStyle.DEFAULT;
						String font = fontStyle.getSize() + "pt " + fontStyle.getFamily();
						// Names longer than 12 characters are passed to truncate with a limit of
						// 13.
						String name = p.getName().length() > 12 ? StringUtil.truncate(p.getName(), 13) : p.getName();
						final int offsetX = xPad + 47;
						final int iFinal = i;
						final Element.CanvasElement canvasFinal = canvasElement;
						final ICanvas context = canvas;
						final String nameF = name;
						// draw the row text once the name width is known
						ICanvasUtil.measureText(canvas, name, font, new CallbackParam<Integer>() {
							@Override
							public void perform(final Integer nameWidth) {
								String respectFont = "12pt " + FontStyle.DEFAULT.getFamily();
								ICanvasUtil.measureText(context, "" + p.getRespectTotal(), respectFont, new CallbackParam<Integer>() {
									@Override
									public void perform(final Integer respectWidth) {
										// Measurement may finish after the canvas is released, and
										// then nothing is drawn.
										if (context.isReleased()) return;
										context.setGlobalAlpha(fadeRow ? 0.5 : 1);
										String playerColor = fadeRow ? "#909090" : "#fffad7";
										context.setFillStyle(playerColor);
										context.setFont(font);
										context.setTextBaseline(ICanvas.TextBaseline.BOTTOM);
										context.setShadowColor("#000000");
										context.setShadowOffsetX(1);
										context.setShadowOffsetY(1);
										context.setShadowBlur(2);
										double textWidth = nameWidth;
										// The text baseline is 10 px above the row's bottom edge,
										// at i*40 + 30.
										context.fillText(nameF, offsetX, iFinal * 40 + 40 - 10);

										// add Respect counter
										if (player.getMultiplayerId() != p.getProfileId()) {
											context.setShadowColor("rgba(0, 0, 0, 0)");
											context.drawImage(respectIcon, context.getWidth() - 29, iFinal * 40 + 40 * 10.0 / 35.0);
											context.setFont(respectFont);
											context.setStrokeStyle("#3a0d08");
											context.setLineWidth(2);
											context.strokeText("" + p.getRespectTotal(), context.getWidth() - 30 - respectWidth, iFinal * 40 + 40 * 31.0 / 41.0);
											context.setShadowColor("#000000");
											context.setFillStyle("#fffdc6");
											context.fillText("" + p.getRespectTotal(), context.getWidth() - 30 - respectWidth, iFinal * 40 + 40 * 31.0 / 41.0);
										}

										int space = 0;
										// add recovery time, if any
										if (p.getRecoveryTime() > System.currentTimeMillis() && showBeefsAndRecovery) {
											context.drawImage(recovery, offsetX + textWidth + 10, iFinal * 40 + 8);
											space += recovery.getWidth() + 10;
											if (fadeRow) {
												context.setGlobalAlpha(0.5);
											}
										}
										// add the chalk mark, if any
										int chalkSpace = 0;
										// At most five chalk marks are drawn, each 15 px narrower
										// than the image so they overlap. chalkSpace adds those
										// steps plus 25, so the beef icons start after the chalk.
										if (p.getChalkCount() > 0 && showBeefsAndRecovery) {
											if (fadeRow) context.setGlobalAlpha(0.75);
											for (int i = Math.min(5, p.getChalkCount()) - 1; i >= 0; i--) {
												context.drawImage(chalk, offsetX + textWidth + space + 10 + (chalk.getWidth() - 15) * i, iFinal * 40 + 80.0 / 9 - 4);
												chalkSpace += chalk.getWidth() - 15;
											}
											chalkSpace += 25;
											if (fadeRow) context.setGlobalAlpha(0.5);
										}
										// add beef counters, if any
										if (p.getBeefCount() > 0 && showBeefsAndRecovery) {
											for (int i = 0; i < Math.min(5, p.getBeefCount()); i++) {
												context.drawImage(beef, offsetX + textWidth + space + chalkSpace + 10 + (beef.getWidth() - 10) * i, iFinal * 40 + 80.0 / 9 - 1);
											}
										}
										// add drugs icon, if any
										if (p.hasDrugs()) {
											if (p.getOutOfCommissionTime() > System.currentTimeMillis())
												context.setGlobalAlpha(0.4f);
											context.drawImage(drugs, context.getWidth() - 110 - 20, iFinal * 40 + 80.0 / 9 - 2, 38, 27);
											context.setGlobalAlpha(fadeRow ? 0.5 : 1);
										}
										// Each finished row sends the 0,0 signal so the element
										// shows the newly drawn text.
										canvasFinal.onClick(0, 0, 0, 0);
										Logger2.info("Added list item for profile [" + p.getName() + "]");
									}
								});
							}
						});
					}
					y += 40;
				}
				// The element is handed over once the backgrounds, avatars and badges are painted;
				// row text and flags may arrive later and trigger redraws through the 0,0 signal.
				callback.perform(canvasElement);
			}
		}, loadedImages);
		// The height is known before any image loads, so callers can use it at once.
		return canvasHeight;
	}

	/**
	 * Creates every container, header and refresh button once and places the content inside a
	 * 468x285 scroll area. It also initializes targets and missionHosts so that code reading them
	 * before the first response sees empty collections.
	 */
	private void buildLayout() {
		targets = new ArrayList<>();
		missionHosts = new HashMap<>();
		outerContainer = new VerticalContainer(new Size(458, 1));
		outerContainer.setPadding(10);
		contentContainer = new VerticalContainer(new Size(500, 1));
		contentContainer.setSpacing(20);
		contentContainer.setPadding(10);
		dealersSection = new HorizontalContainer(new Size(468, 1));
		dealersSection.setOverflowY(10);

		dealersHeader = PauseDialog.createSectionHeader("Distribution Market Share");
		dealersSection.add(dealersHeader);
		dealersSection.add(new Element.SpacerElement(10, 1));
		// getReady is used, so the refresh icon is expected to be loaded already; this button
		// always forces a server reload of the dealer rankings.
		Element.ImageElement refreshButton = new Element.ImageElement(PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/refresh_24.png"));
		refreshButton.setClickHandler(new VoidCallback() {
			@Override
			public void perform() {
				Stats.track(Stats.StatsResource.MISSION_DIALOG_REFRESHONLINEDEALERMARKETSHARE);
				refreshDealers(true);
			}
		}, true);
		dealersSection.add(refreshButton);
		dealersSection.add(new Element.SpacerElement(10, 1));

		dealersContainer = new VerticalContainer(new Size(500, 1));
		dealersContainer.setSpacing(20);
		dealersContainer.setPadding(10);

		playersSection = new HorizontalContainer(new Size(468, 1));
		playersSection.setOverflowY(10);

		playersHeader = PauseDialog.createSectionHeader("Players in Range");
		playersSection.add(playersHeader);
		playersSection.add(new Element.SpacerElement(10, 1));
		Element.ImageElement refreshPlayersButton = new Element.ImageElement(PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/refresh_24.png"));
		refreshPlayersButton.setClickHandler(new VoidCallback() {
			@Override
			public void perform() {
				Stats.track(Stats.StatsResource.MISSION_DIALOG_REFRESHTARGETS);
				refreshPlayersInRange();
			}
		}, true);
		playersSection.add(refreshPlayersButton);
		playersSection.add(new Element.SpacerElement(10, 1));

		playersContainer = new VerticalContainer(new Size(500, 1));
		playersContainer.setSpacing(20);
		playersContainer.setPadding(10);
		// The sections are placed here because rebuildLayout needs both section containers to
		// exist first.
		rebuildLayout();

		scrollArea = new ScrollAreaElement(contentContainer, new Size(468, 285));
		outerContainer.add(scrollArea);
	}

	/**
	 * Delegates to the game instance; protected so a subclass can supply the rankings another way.
	 */
	protected void requestDealerRankings(CallbackParam<OnlineDealerRankings> callback, boolean forceLoadFromServer) {
		gameInstance.getOnlineDealerRankings(callback, forceLoadFromServer);
	}

	protected VerticalContainer getOuterContainer() {
		return outerContainer;
	}

	/**
	 * Sends a find-targets request after a 500 ms delay and passes the targets and mission map to
	 * the callback. On failure, the callback gets empty collections.
	 */
	protected void requestPlayersInRange(final BiResultCallback<List<TargetInfo>, Map<Long, Set<Long>>, Void> callback) {
		PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
			@Override
			public void run(Timer timer) {
				PlayersFindTargetsRequest request = new PlayersFindTargetsRequest();
				// Captured before the request so the game instance can compare the earlier
				// online-dealer state with the dealers in the response.
				final boolean wasDealersOnline = !gameInstance.getOnlineDealers().isEmpty();
				PrivabexEngineCore.getAjaxClient().invoke(request, new AJAXCallback<PlayersFindTargetsResponse, PlayersFindTargetsRequest>(request) {
					@Override
					public void processFailure(Throwable caught) {
						// Empty results are delivered first, so the list leaves its loading state
						// even when the request fails.
						callback.perform(new ArrayList<TargetInfo>(), new HashMap<Long, Set<Long>>());
						new QuickMessageDialog("The server did not respond, check your connection.", true).show();
						// Retryable failures are reported only on every third consecutive one: the
						// first two return early, and the third resets the counter and falls
						// through. Non-retryable failures are reported every time.
						if (PrivabexEngineCoreLoader.getRetryPolicy().isRetryable(caught)) {
							// don't go into error state immediately
							failureCount += 1;
							if (failureCount < 3) return;
							failureCount = 0;
						}
						Logger2.error("Error performing PlayersFindTargetsRequest request: " + caught);
						PrivabexEngineCoreLoader.reportException(new RuntimeException("Error during PlayersFindTargetsRequest", caught));
						if (!PrivabexEngineCoreLoader.isDebugMode()) {
							Stats.trackWithDetail(Stats.StatsResource.ERROR, " - error performing PlayersFindTargetsRequest");
						}
					}

					@Override
					public String processResult(PlayersFindTargetsResponse result) {
						// A successful response resets the failure streak.
						failureCount = 0;
						List<TargetInfo> targets = result.getTargets();
						gameInstance.setOnlineDealers(wasDealersOnline, result.getOnlineDealers());
						Map<Long, Set<Long>> missions = result.getMissionHosts();
						// In development builds, an empty response is replaced by five sample
						// players and two missions, with host 2 over participant 1 and host 4 over
						// participant 3. This exercises the reordering, chalk, recovery and
						// out-of-commission rendering.
						if (PrivabexEngineCoreLoader.getConfig().isDevelopment && targets.isEmpty()) {
							Logger2.info("Using test data in targets list");
							TargetInfo p1 = new TargetInfo(1, "undefined", 36956, Arrays.asList(VehicleType.LAMBORGHINI_GALLARDO, VehicleType.HONDA_CIVIC_1990), new Property(0, PropertyType.RESIDENTIAL_VILLA_1_LEVEL_3, new Position(0, 0), Orientation.SOUTH, true, 0), "DK", "Denmark", 3, false, 1, 0);
							TargetInfo p2 = new TargetInfo(2, "Nightowl", 15482, Arrays.asList(VehicleType.HONDA_CIVIC_1990), null, "US", "USA", 1, true, 1, 0);
							p2.setOutOfCommissionTime(System.currentTimeMillis() + 60 * 1000);
							p2.setChalkCount(3);
							TargetInfo p3 = new TargetInfo(3, "Ramblewood", 2165, Arrays.asList(VehicleType.HONDA_CIVIC_1990), null, null, null, 0, false, 1, 0);
							p3.setChalkCount(1);
							TargetInfo p4 = new TargetInfo(4, "quietfox", 4930, null, null, null, null, 0, true, 1, 0);
							p4.setRecoveryTime(System.currentTimeMillis() + 60 * 1000);
							TargetInfo p5 = new TargetInfo(5, "Stonebridge", 3232, null, null, null, null, 0, false, 1, 0);
							targets = new ArrayList<>(Arrays.asList(p1, p2, p3, p4, p5));
							missions = new HashMap<>();
							missions.put(p2.getProfileId(), new HashSet<>(Arrays.asList(p1.getProfileId())));
							missions.put(p4.getProfileId(), new HashSet<>(Arrays.asList(p3.getProfileId())));
						}
						// The returned string is only a result description for the AJAX callback;
						// the data goes to the UI through the callback.
						callback.perform(targets, missions);
						return "Online players retrieved";
					}
				}, true);
			}
		}).schedule(500);
	}

	/**
	 * Public entry point. Dealer rankings are reloaded without forcing the server, while players
	 * in range are always requested again.
	 */
	public void refresh() {
		refreshDealers(false);
		refreshPlayersInRange();
	}
}
