package privabex.engine.client;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.ambush.NamedTask;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.FacebookDiscussionMessage;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.TradeInfo;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.message.command.HeartbeatRequest;
import privabex.engine.client.domain.message.command.HeartbeatResponse;
import privabex.engine.client.domain.message.command.TradeAnswerRequest;
import privabex.engine.client.domain.message.command.TradeAnswerResponse;
import privabex.engine.client.domain.message.command.TradeAskResponse;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.drawer.TimedNotice;
import privabex.engine.client.drawer.WeaponSelectPanel;
import privabex.engine.client.effects.EffectSet;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.MapCurtainSprite;
import privabex.engine.client.sprite.ProgressSprite;
import privabex.engine.client.sprite.ShapeTileLayer;
import privabex.engine.client.ui.dialog.SellOnlineDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDrawable;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

public class MapScreen implements InGameMenuDialog.InGameMenuHost
{
	private boolean stopMusicOnClose;
	private boolean startedMusic;
	private boolean levelComplete;
	private ShapeTileLayer cursorSprite;
	private long lastDiscussionTime;
	private int actionCount;
	private boolean isClosing;
	private long deadline;
	private boolean initialized;
	BottomToggleBar mapRenderer;
	private NamedTask[] entities;
	private AssetLoadDialog menuDialog;
	private TapArrowDrawable dialogContent;
	private TimedDialog timedDialog;
	private BannerPanel playerState;
	private WeaponSelectPanel activeRenderState;
	private ICanvas canvas;
	private long heartbeatTime;
	/**
	 * Stays false until the first non-pending response arrives. It controls the first flag on
	 * outgoing heartbeats.
	 */
	private boolean heartbeatSucceeded;
	private long lastHeartbeatTime;
	/**
	 * Counts consecutive network errors on heartbeats. It resets on the third error or on an
	 * applied response.
	 */
	private int heartbeatErrorCount;
	private TimedNotice activeMenu;
	/**
	 * Written from the heartbeat response handler.
	 */
	private volatile float zoom;
	private boolean dirty;
	private ProgressSprite animation;
	private boolean active;
	private List<Task> listeners = new ArrayList<>();
	private List<TargetInfo> targets = new ArrayList<>();
	private EffectSet effects = new EffectSet();
	private List<Drawable> drawables = new ArrayList<>();
	private int selectedIndex = -1;
	private int lastIndex = -1;
	List<MultiplayerRemotePlayer> players = new ArrayList<>();
	HumanPlayer player;
	private MapCurtainSprite areaHighlight;
	long lastUpdateTime;
	private boolean tutorialStarted;

	/**
	 * Sends one heartbeat carrying the player's money, summed worker strength, level and online
	 * count. The response handler applies targets, missions, trade requests, discussion messages,
	 * zoom and the version check. Nothing is sent, and no field changes, unless the level check
	 * below passes.
	 */
	private void sendHeartbeat()
	{
		// User names go out only while they exist and have not yet been marked sent. They are
		// marked sent only after a non-pending response, so a failed or pending heartbeat resends
		// them next time.
		boolean canSendUserNames = PrivabexEngineCoreLoader.getInstance().userNames != null && !PrivabexEngineCoreLoader.getInstance().userNamesSent;
		// Below the minimum online level, a heartbeat is still sent if user names are waiting.
		// Otherwise this method does nothing.
		if(getPlayer().getProfile().getLevel() >= GameConstants.MIN_ONLINE_LEVEL || canSendUserNames)
		{
			// Stamps this request. A response is applied only if it echoes this exact value, so
			// each new send makes answers to earlier requests stale.
			heartbeatTime = System.currentTimeMillis();
			// Without the cookie, a session with Facebook disabled reports Long.MAX_VALUE, so
			// every message counts as read, and an enabled one reports -1, so none does. Taking
			// the max with lastDiscussionTime lets a message shown this session count even when
			// the cookie is older. For example, with no cookie, Facebook enabled and
			// lastDiscussionTime 0, the result is 0. A cookie that is not a number makes
			// Long.parseLong throw before anything is sent.
			String lastReadTimeString = CookiesUtil.getCookie(CookiesUtil.EngineCookie.COOKIE_FACEBOOK_DISCUSSION_LASTREAD_TIMESTAMP);
			// newest discussion time already seen, from the cookie or from this session
			long lastReadTime = Math.max(lastReadTimeString != null ? Long.parseLong(lastReadTimeString)
					: !PrivabexEngineCoreLoader.getInstance().isFacebookEnabled() ? Long.MAX_VALUE : -1L, lastDiscussionTime);

			// Stays 0 when the profile has no workers.
			int workerStrength = 0;
			if(getPlayer().getProfile().hasWorkers())
			{
				for(WorkerStatus status : getPlayer().getProfile().getWorkers())
				{
					workerStrength += status.getWorker().getStrength();
				}
			}
			final HeartbeatRequest heartbeatRequest = new HeartbeatRequest(
					heartbeatTime,
					getPlayer().getProfile().getMoney(),
					workerStrength,
					getPlayer().getProfile().getLevel(),
					getPlayer().getProfile().hasWorkers(),
					lastReadTime,
					MultiplayerManager.getInstance().getOnlineCount());
			// A profile without a positive id is identified to the server by its key instead.
			if(getPlayer().getProfile().getId() <= 0L)
			{
				heartbeatRequest.setProfileKey(player.getProfile().getKey());
			}
			// Every heartbeat is marked first until one non-pending response has been received.
			if(!heartbeatSucceeded)
			{
				heartbeatRequest.setFirst(true);
			}
			// Captured at send time, so setTargets compares against the targets that existed
			// before this request, not whatever is present when the response arrives.
			final boolean hadTargets = !targets.isEmpty();

			if(canSendUserNames)
			{
				PrivabexEngineCoreLoader.logMessage(new String(new char[]{(char) (int) Math.abs(83.0),
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(100.0),
						(char) Math.abs(105), 'n', 'g', (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0), 'x',
						(char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0), 'd',
						(char) (int) Math.abs(101L), (char) Math.abs(100), ' ', 'h', (char) (int) Math.abs(101.0),
						(char) Math.abs(97), 'r', (char) (int) Math.abs(116L), (char) (int) Math.abs(98.0F), 'e',
						(char) Math.abs(97), (char) (int) Math.abs(116L)}));
				// Holds the lock on the shared userNames object while it is attached, so this step
				// does not interleave with other code that locks the same object.
				synchronized(PrivabexEngineCoreLoader.getInstance().userNames)
				{
					heartbeatRequest.setUserNames(PrivabexEngineCoreLoader.getInstance().userNames);
				}
			}

			getConnection().send(heartbeatRequest, new RequestHandler<HeartbeatResponse, HeartbeatRequest>(heartbeatRequest, true)
			{
				@Override
				public void raiseError(Throwable throwable)
				{
					// a few network errors in a row are tolerated before the error is reported
					if(MapScreen.getGameEngine().isNetworkError(throwable))
					{
						// Counts consecutive network errors. The first two are dropped silently,
						// and the third is reported and resets the count to 0, so an unbroken run
						// of failures is reported on every third one. Errors that are not network
						// errors are always reported and leave the count alone.
						MapScreen.this.heartbeatErrorCount++;
						if(MapScreen.this.heartbeatErrorCount < 3)
						{
							return;
						}
						MapScreen.this.heartbeatErrorCount = 0;
					}
					Log.warn(new String(new char[]{'E', (char) (int) Math.abs(114.0), (char) (int) Math.abs(114L),
							(char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0),
							(char) (int) Math.abs(101L), (char) (int) Math.abs(114L), (char) (int) Math.abs(102L), 'o',
							(char) (int) Math.abs(114L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(105.0F),
							'n', (char) (int) Math.abs(103.0F), (char) Math.abs(32), (char) (int) Math.abs(104.0F),
							(char) Math.abs(101), 'a', 'r', 't', (char) (int) Math.abs(98L), 'e',
							(char) (int) Math.abs(97.0F), 't', ' ', (char) (int) Math.abs(114.0), (char) Math.abs(101),
							'q', 'u', (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0),
							(char) (int) Math.abs(116L), (char) (int) Math.abs(58.0F), (char) Math.abs(32)}) + throwable);
					MapScreen.logException(new RuntimeException(new String(new char[]{'E', 'r', (char) Math.abs(114), 'o',
							(char) (int) Math.abs(114.0), (char) Math.abs(32), 'd', 'u', 'r',
							(char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F),
							(char) (int) Math.abs(32.0F), 'h', (char) (int) Math.abs(101L), (char) (int) Math.abs(97L),
							(char) Math.abs(114), 't', 'b', (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0),
							't'}), throwable));
					// The stats error report is made only while the core is not loaded. The log
					// entries above are written either way.
					if(!MapScreen.isCoreLoaded())
					{
						Stats.report(Stats.StatsResource.ERROR,
								new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(45.0),
								(char) Math.abs(32), (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(114.0),
								(char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(32L), (char) Math.abs(112),
								(char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(102L),
								(char) (int) Math.abs(111.0F), (char) Math.abs(114), (char) Math.abs(109), 'i',
								(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
								(char) (int) Math.abs(104.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0),
								'r', (char) Math.abs(116), (char) (int) Math.abs(98.0F), 'e', 'a', 't'}));
					}
				}

				@Override
				public String getNote()
				{
					return null;
				}

				@Override
				public String describeResponse(HeartbeatResponse response)
				{
					// A pending response returns here, before heartbeatSucceeded is set. The next
					// heartbeat is therefore still flagged as first, the user names stay marked
					// unsent, and the network error count is not reset.
					if(response.isPending())
					{
						Log.debug(new String(new char[]{(char) (int) Math.abs(72L), 'e', (char) (int) Math.abs(97L), 'r',
								(char) (int) Math.abs(116L), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(101L),
								'a', 't', (char) Math.abs(32), (char) (int) Math.abs(105L), (char) Math.abs(115),
								(char) Math.abs(32), (char) (int) Math.abs(98L), 'e', (char) (int) Math.abs(105.0F),
								'n', (char) (int) Math.abs(103L), (char) Math.abs(32), (char) Math.abs(115),
								(char) (int) Math.abs(107L), (char) (int) Math.abs(105.0F), 'p', 'p', 'e',
								(char) Math.abs(100), ' ', (char) (int) Math.abs(98.0F), (char) Math.abs(121),
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(115L), 'e',
								(char) (int) Math.abs(114L), 'v', (char) (int) Math.abs(101.0F),
								(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), (char) Math.abs(117),
								(char) (int) Math.abs(110L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0),
								(char) (int) Math.abs(108.0F), ' ', (char) Math.abs(116), (char) (int) Math.abs(104.0),
								'e', ' ', 'u', (char) (int) Math.abs(110.0), (char) (int) Math.abs(114.0), 'e',
								(char) (int) Math.abs(103L), (char) Math.abs(105), (char) (int) Math.abs(115.0),
								(char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), 'r', 'e',
								(char) (int) Math.abs(100.0), ' ', 'p', (char) (int) Math.abs(114.0),
								(char) (int) Math.abs(111.0), (char) (int) Math.abs(102L), 'i',
								(char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(104.0), (char) Math.abs(97), 's', ' ', (char) (int) Math.abs(98L),
								(char) (int) Math.abs(101.0), (char) (int) Math.abs(101.0F), (char) Math.abs(110), ' ',
								(char) Math.abs(115), (char) (int) Math.abs(117.0), 'b', 'm',
								(char) (int) Math.abs(105.0F), (char) Math.abs(116), 't', (char) (int) Math.abs(101.0F),
								(char) (int) Math.abs(100L), ',', (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0F), 'n',
								(char) (int) Math.abs(100L), (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0),
								(char) (int) Math.abs(32.0), (char) Math.abs(110), (char) Math.abs(111),
								(char) (int) Math.abs(119.0F)}));
						MapScreen.this.refresh();
						return new String(new char[]{(char) (int) Math.abs(72.0F), (char) (int) Math.abs(101.0),
								(char) (int) Math.abs(97L), 'r', (char) (int) Math.abs(116L), 'b',
								(char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0F),
								(char) (int) Math.abs(116.0F), (char) Math.abs(32), 'c', 'o',
								(char) (int) Math.abs(109.0), (char) (int) Math.abs(112.0),
								(char) (int) Math.abs(108.0), (char) Math.abs(101), (char) (int) Math.abs(116L),
								(char) (int) Math.abs(101.0), ',', (char) (int) Math.abs(32L), 'c', 'a',
								(char) (int) Math.abs(99.0F), 'h', 'e', (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(117L), (char) Math.abs(110), (char) (int) Math.abs(114.0F),
								(char) (int) Math.abs(101.0), (char) Math.abs(103), (char) (int) Math.abs(105.0),
								(char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0),
								(char) (int) Math.abs(101.0), 'r', 'e', (char) (int) Math.abs(100.0F),
								(char) (int) Math.abs(32L), (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0),
								'o', 'f', 'i', (char) Math.abs(108), (char) (int) Math.abs(101L),
								(char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0F), 'n', (char) Math.abs(108),
								'y'});
					}
					// From here the heartbeat counts as succeeded, even if the screen is closing
					// or the response turns out to be stale.
					MapScreen.this.heartbeatSucceeded = true;
					if(heartbeatRequest.getUserNames() != null)
					{
						PrivabexEngineCoreLoader.getInstance().userNamesSent = true;
					}
					// While closing, nothing else from the response is applied, and the error
					// count is not reset either.
					if(MapScreen.this.isClosing)
					{
						return null;
					}
					MapScreen.this.heartbeatErrorCount = 0;
					// a response to an older request is ignored
					if(response.getTimestamp() != MapScreen.this.heartbeatTime)
					{
						Log.warn(new String(new char[]{(char) (int) Math.abs(72L), (char) (int) Math.abs(101L), 'a',
								(char) (int) Math.abs(114.0F), (char) (int) Math.abs(116.0), (char) Math.abs(98),
								(char) (int) Math.abs(101.0), (char) (int) Math.abs(97L), 't',
								(char) (int) Math.abs(32.0F), (char) Math.abs(114), 'e', 's', (char) Math.abs(117),
								(char) Math.abs(108), 't', ' ', (char) (int) Math.abs(99L), 'a', 'm', 'e',
								(char) Math.abs(32), 'a', (char) (int) Math.abs(102.0), (char) Math.abs(116),
								(char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L),
								(char) Math.abs(110), (char) (int) Math.abs(101.0F), 'x', (char) (int) Math.abs(116.0F),
								(char) (int) Math.abs(32.0), 'h', (char) (int) Math.abs(101.0), 'a',
								(char) (int) Math.abs(114.0), 't', (char) (int) Math.abs(98L), 'e', 'a',
								(char) Math.abs(116), (char) (int) Math.abs(32L), (char) (int) Math.abs(114L), 'e',
								(char) (int) Math.abs(113.0F), (char) (int) Math.abs(117L), (char) (int) Math.abs(101L),
								(char) (int) Math.abs(115L), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L),
								(char) (int) Math.abs(119.0), (char) Math.abs(97), 's', (char) (int) Math.abs(32.0F),
								's', (char) (int) Math.abs(101.0F), (char) Math.abs(110), (char) (int) Math.abs(116.0F)}));
						// The stale path skips targets, missions, trades, discussion messages,
						// zoom and lastHeartbeatTime.
						return new String(new char[]{'H', (char) (int) Math.abs(101.0F), (char) Math.abs(97),
								(char) (int) Math.abs(114.0F), (char) Math.abs(116), (char) (int) Math.abs(98.0),
								(char) Math.abs(101), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0),
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(101L),
								(char) Math.abs(115), (char) (int) Math.abs(117L), (char) (int) Math.abs(108.0),
								(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115L),
								(char) Math.abs(107), 'i', (char) (int) Math.abs(112.0), 'p', 'e',
								(char) (int) Math.abs(100.0), (char) Math.abs(44), (char) Math.abs(32), 'w',
								(char) (int) Math.abs(97.0F), (char) (int) Math.abs(105L),
								(char) (int) Math.abs(116.0F), ' ', (char) Math.abs(102), (char) Math.abs(111), 'r',
								(char) (int) Math.abs(32L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(101L),
								(char) (int) Math.abs(119.0), 'e', (char) (int) Math.abs(115.0F),
								(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(104.0), 'e', (char) (int) Math.abs(97.0F),
								(char) (int) Math.abs(114.0), 't', (char) (int) Math.abs(98.0),
								(char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(116L)});
					}
					MapScreen.this.setTargets(hadTargets, response.getTargets());
					// check for new missions
					if(!response.getMissions().isEmpty())
					{
						// With missions disabled, incoming missions are logged and dropped rather
						// than kept for later.
						if(MapScreen.getAudioManager().missionsDisabled)
						{
							Log.warn(new String(new char[]{'S', 'k', (char) (int) Math.abs(105L),
									(char) (int) Math.abs(112L), 'p', 'i', 'n', (char) (int) Math.abs(103.0),
									(char) (int) Math.abs(32L), 'i', (char) Math.abs(110), 'c',
									(char) (int) Math.abs(111.0F), 'm', (char) (int) Math.abs(105.0),
									(char) (int) Math.abs(110.0F), (char) Math.abs(103), (char) (int) Math.abs(32.0F),
									'm', 'i', (char) Math.abs(115), 's', (char) (int) Math.abs(105.0F),
									(char) (int) Math.abs(111.0F), 'n', (char) Math.abs(115),
									(char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F), (char) Math.abs(117),
									(char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(116.0), 'o',
									(char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F),
									(char) (int) Math.abs(101.0), (char) (int) Math.abs(118.0), 'e',
									(char) (int) Math.abs(108.0F), (char) (int) Math.abs(111L),
									(char) (int) Math.abs(112.0), (char) (int) Math.abs(109.0),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0),
									(char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(112.0), 'a',
									(char) (int) Math.abs(114.0F), (char) (int) Math.abs(97.0F), (char) Math.abs(109),
									'e', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L),
									(char) (int) Math.abs(114.0)}));
						}
						else
						{
							Log.debug(new String(new char[]{'H', (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0F),
									(char) Math.abs(114), (char) (int) Math.abs(116.0), (char) (int) Math.abs(98L),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), 't',
									(char) (int) Math.abs(32L), (char) (int) Math.abs(99L), (char) (int) Math.abs(111L),
									'n', (char) (int) Math.abs(116.0), (char) Math.abs(97), (char) Math.abs(105), 'n',
									's', (char) (int) Math.abs(32.0F)}) + response.getMissions().size()
									+ new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F),
									(char) (int) Math.abs(110L), (char) (int) Math.abs(99L),
									(char) (int) Math.abs(111L), 'm', (char) Math.abs(105),
									(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
									(char) (int) Math.abs(32L), (char) Math.abs(109), (char) Math.abs(105), 's', 's',
									'i', (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
									(char) Math.abs(40), (char) Math.abs(115), ')'}));
							// Every incoming mission is wrapped and handed over in one batch.
							final List<MultiplayerMission> extraMissions = new ArrayList<>();
							for(MissionInfo mi : response.getMissions())
							{
								extraMissions.add(new MultiplayerMission(mi));
							}
							MultiplayerManager.getInstance().addMissions(extraMissions);
						}
					}
					// check for sell online requests
					if(!response.getTradeRequests().isEmpty())
					{
						// Evaluated once per response, so every trade request in it gets the same
						// decision. Trading needs the loader idle, no companions or an unarmed
						// player who is not drawing, no active mission or only an assist mission,
						// trading enabled, and an unlocked viewport.
						boolean canTrade = !PrivabexEngineCoreLoader.getInstance().isBusy()
								&& (MapScreen.this.getPlayer().getCompanions().isEmpty() || (!MapScreen.this.getPlayer().isArmed() && !MapScreen.this.getPlayer().isDrawing()))
								&& (MultiplayerManager.getInstance().getActiveMission() == null || MultiplayerManager.getInstance().getActiveMission().getType().equals(MissionType.ASSIST))
								&& !MapScreen.getAudioManager().tradingDisabled
								&& !MapScreen.this.getMap().getViewport().isLocked();
						Log.debug(new String(new char[]{(char) Math.abs(72), (char) (int) Math.abs(97L), (char) Math.abs(110),
								(char) Math.abs(100), (char) (int) Math.abs(108.0), (char) Math.abs(105), 'n', 'g', ' '})
								+ response.getTradeRequests().size() + new String(new char[]{(char) Math.abs(32), 'i', 'n',
								(char) (int) Math.abs(99.0F), (char) (int) Math.abs(111L), (char) Math.abs(109), 'i',
								(char) Math.abs(110), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L),
								(char) (int) Math.abs(116.0F), (char) (int) Math.abs(114.0F), 'a',
								(char) (int) Math.abs(100L), (char) (int) Math.abs(101L), (char) (int) Math.abs(32L),
								'r', 'e', 'q', (char) (int) Math.abs(117.0F), 'e', 's', (char) Math.abs(116), '(',
								(char) (int) Math.abs(115.0F), (char) Math.abs(41), ',', ' ',
								(char) (int) Math.abs(99.0F), 'a', (char) (int) Math.abs(110L), ' ', 't',
								(char) Math.abs(114), (char) (int) Math.abs(97L), (char) (int) Math.abs(100L),
								(char) Math.abs(101), (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0),
								(char) (int) Math.abs(32.0F)}) + canTrade);
						// Each request either opens its own dialog or gets a busy answer, so
						// several requests in one response can open several dialogs.
						for(TradeInfo ti : response.getTradeRequests())
						{
							if(canTrade)
							{
								SettingsStore.readLong(SoundManager.sharedTrackEta);
								new SellOnlineDialog(MapScreen.this.getPlayer(), ti, System.currentTimeMillis()).addToScreen();
								continue;
							}
							// answer that the seller is busy
							Stats.count(Stats.StatsResource.SELL_ONLINE_BUSY);
							// The busy answer goes out on its own request, independent of this
							// heartbeat.
							final TradeAnswerRequest tradeAnswerRequest =
									new TradeAnswerRequest(ti.getTradeId(), TradeAskResponse.SellerResponse.BUSY, null);
							MapScreen.getConnection().send(tradeAnswerRequest, new RequestHandler<TradeAnswerResponse, TradeAnswerRequest>(tradeAnswerRequest)
							{
								@Override
								public String describeResponse(TradeAnswerResponse response)
								{
									return new String(new char[]{(char) Math.abs(84), (char) (int) Math.abs(114.0), 'a',
											'd', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
											(char) Math.abs(114), (char) Math.abs(101), (char) (int) Math.abs(115.0),
											'p', (char) (int) Math.abs(111L), 'n', 's', (char) Math.abs(101), ' ',
											(char) Math.abs(115), 'e', (char) (int) Math.abs(110.0F),
											(char) (int) Math.abs(116.0F)});
								}
							});
						}
					}
					// check for discussion messages
					if(!response.getDiscussionMessages().isEmpty())
					{
						Log.info(new String(new char[]{(char) (int) Math.abs(71.0F), (char) (int) Math.abs(111.0),
								(char) (int) Math.abs(116.0), ' '}) + response.getDiscussionMessages().size()
								+ new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(110L),
								(char) (int) Math.abs(101.0F), (char) (int) Math.abs(119.0), ' ', 'f',
								(char) (int) Math.abs(97L), (char) Math.abs(99), (char) (int) Math.abs(101L),
								(char) (int) Math.abs(98.0), (char) Math.abs(111), 'o', (char) (int) Math.abs(107.0),
								(char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F), 'i', (char) Math.abs(115),
								(char) Math.abs(99), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(115.0F),
								(char) (int) Math.abs(115.0), 'i', (char) (int) Math.abs(111L), 'n',
								(char) Math.abs(32), (char) (int) Math.abs(109L), (char) (int) Math.abs(101L), 's',
								(char) (int) Math.abs(115.0F), 'a', (char) (int) Math.abs(103.0),
								(char) (int) Math.abs(101.0F), (char) Math.abs(32), 'n', 'o', 't',
								(char) (int) Math.abs(105.0F), (char) (int) Math.abs(102.0), (char) Math.abs(105),
								(char) Math.abs(99), (char) Math.abs(97), (char) (int) Math.abs(116.0F),
								(char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0F), 'n', '(', 's',
								(char) (int) Math.abs(41.0)}));
						// Discussion messages are shown only when the loader is idle, the same
						// companion rule as trading holds, Facebook is enabled and this screen is
						// enabled.
						boolean showMessage = !PrivabexEngineCoreLoader.getInstance().isBusy()
								&& (MapScreen.this.getPlayer().getCompanions().isEmpty() || (!MapScreen.this.getPlayer().isArmed() && !MapScreen.this.getPlayer().isDrawing()))
								&& PrivabexEngineCoreLoader.getInstance().isFacebookEnabled() && MapScreen.this.isEnabled();
						if(showMessage)
						{
							// Only the first message in the list is considered. It is shown only
							// if it was created after the newest one already shown.
							FacebookDiscussionMessage fdm = (FacebookDiscussionMessage) response.getDiscussionMessages().get(0);
							if(MapScreen.this.lastDiscussionTime < fdm.getCreatedTime())
							{
								// Any open popup is closed first, so the new one does not stack on
								// top of it.
								if(MapScreen.getGameEngine().getPopup() != null)
								{
									MapScreen.getGameEngine().getPopup().close();
								}
								// remember the newest message shown
								MapScreen.this.lastDiscussionTime = fdm.getCreatedTime();
								MapScreen.getGameEngine().getImageManager()
										.loadImage(new String(new char[]{(char) (int) Math.abs(47.0F), 'g',
										(char) (int) Math.abs(102.0F), 'x', (char) (int) Math.abs(47.0F),
										(char) (int) Math.abs(109.0), (char) (int) Math.abs(101L), 'n', 'u',
										(char) (int) Math.abs(115.0F), (char) Math.abs(47), 'h', (char) Math.abs(105),
										'g', (char) (int) Math.abs(104.0), (char) (int) Math.abs(115L),
										(char) Math.abs(99), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L),
										'e', (char) (int) Math.abs(95.0), 'a', (char) (int) Math.abs(118.0F), 'a', 't',
										(char) Math.abs(97), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(95L),
										(char) (int) Math.abs(115L), 'i', (char) (int) Math.abs(108.0),
										(char) (int) Math.abs(104.0), (char) (int) Math.abs(111.0),
										(char) (int) Math.abs(117.0), (char) Math.abs(101),
										(char) (int) Math.abs(116.0F), 't', (char) Math.abs(101), '.', 'p',
										(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F)}),
										new ImageManager.ImageLoadCallback()
								{
									@Override
									public void onLoaded(PlatformBitmap image)
									{
										throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(70.0),
												'a', (char) (int) Math.abs(99.0), (char) (int) Math.abs(101.0),
												(char) (int) Math.abs(98L), (char) (int) Math.abs(111.0),
												(char) (int) Math.abs(111.0F), (char) Math.abs(107), ' ',
												(char) (int) Math.abs(100.0F), (char) Math.abs(105),
												(char) (int) Math.abs(115.0), 'c', (char) Math.abs(117),
												(char) Math.abs(115), (char) Math.abs(115), (char) (int) Math.abs(105L),
												(char) Math.abs(111), 'n', ' ', (char) (int) Math.abs(112.0F),
												(char) (int) Math.abs(97L), (char) (int) Math.abs(110.0),
												(char) Math.abs(101), (char) Math.abs(108), ' ',
												(char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0),
												(char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(105.0), 'm',
												(char) (int) Math.abs(112.0F), 'l', (char) (int) Math.abs(101.0F), 'm',
												(char) Math.abs(101), (char) (int) Math.abs(110.0F),
												(char) (int) Math.abs(116.0), (char) (int) Math.abs(101L),
												(char) (int) Math.abs(100.0)}));
									}
								});
							}
						}
					}
					// zoom is volatile, so the value written here is visible to other threads that
					// read it.
					MapScreen.this.zoom = response.getZoom();
					// Keeps the larger of the local and server online counts. For example, a local
					// count of 3 and a server count of 5 give 5.
					MapScreen.this.actionCount = Math.max(MultiplayerManager.getInstance().getOnlineCount(), response.getOnlineCount());
					// There is no guard here, so the update notice appears on every applied
					// response for as long as the server reports a higher version.
					if(response.getLatestVersion() > GameConstants.VERSION)
					{
						new TimedDialog(new String(new char[]{(char) (int) Math.abs(65L), (char) (int) Math.abs(32L), 'n',
								(char) (int) Math.abs(101L), (char) (int) Math.abs(119.0F), ' ', 'v',
								(char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F), (char) Math.abs(115),
								(char) Math.abs(105), 'o', (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(104L), (char) Math.abs(97), (char) (int) Math.abs(115L), ' ', 'b',
								(char) Math.abs(101), (char) (int) Math.abs(101.0), (char) (int) Math.abs(110L), ' ',
								(char) Math.abs(114), (char) Math.abs(101), (char) (int) Math.abs(108L),
								(char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), 's',
								(char) (int) Math.abs(101L), (char) Math.abs(100), (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(45.0F), ' ', (char) (int) Math.abs(112.0F),
								(char) (int) Math.abs(108.0F), 'e', (char) Math.abs(97), (char) Math.abs(115),
								(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), 'u',
								(char) (int) Math.abs(112L), (char) (int) Math.abs(100.0), (char) (int) Math.abs(97.0),
								't', (char) (int) Math.abs(101.0F), (char) Math.abs(46)})).addToScreen();
					}
					// Set only after everything else is applied, and always equal to
					// heartbeatTime, because stale responses returned earlier.
					MapScreen.this.lastHeartbeatTime = response.getTimestamp();
					return new String(new char[]{'H', 'e', (char) Math.abs(97), 'r', (char) (int) Math.abs(116.0F), 'b',
							(char) (int) Math.abs(101.0), 'a', (char) Math.abs(116), (char) Math.abs(32),
							(char) Math.abs(99), 'o', 'm', (char) (int) Math.abs(112.0), (char) (int) Math.abs(108L),
							(char) Math.abs(101), 't', (char) (int) Math.abs(101.0), (char) (int) Math.abs(46L)});
				}
			});
		}
	}

}
