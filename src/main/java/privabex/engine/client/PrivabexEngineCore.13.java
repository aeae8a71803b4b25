/*
 * Holds the in-game overlay and input state for a running map: a centred font message, speech
 * bubbles, shot streaks, navigation pointers, the fixed joypad, the gear selector and the shooting
 * touch. Key events become direction flags, a pause, or a confirm or cancel on the current dialog,
 * with the font message as the fallback target. The pointer down, drag and up handlers share two
 * fields: clickInfo, the touch that started shooting, and previousClick, the touch that landed on
 * the fixed joypad. A drag goes to the first match of: placed item, joypad, gear selector,
 * machine-gun aim. Bubble and resume work runs through the PrivabexEngineCoreLoader singleton,
 * which also owns notices and exclusive unlocks.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.domain.entity.IAPExclusive;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.resource.Fonts;
import privabex.engine.client.sprite.AccessibleAreaShadow;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.sprite.SpeechBubbleNew;
import privabex.engine.client.sprite.Streak;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.MapCamera;
import privabex.engine.client.ui.PlacementCanvas;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.GearSelector;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dashboard.NotificationOnline;
import privabex.engine.client.ui.dialog.AssetsLoadingDialogSimulated;
import privabex.engine.client.ui.dialog.MessagePopup;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.mission.MissionClockV2;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.Holder;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;

public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {

	/**
	 * Boxed 1 compared against joypad touch ids; while the joypad is held by touch 1, other
	 * touches are handled differently in drag and release.
	 */
	private static final Integer ONE = Integer.valueOf(1);
	private AssetsLoadingDialogSimulated loadingDialog;
	DashboardPanel dashboardPanel;
	private boolean joypadEnabled;
	private GameUi joypad;
	private MiniMap miniMap;
	private GearSelector gearSelector;
	private FontDrawable fontDrawable;
	private NotificationOnline notificationOnline;
	PlacementCanvas placementCanvas2;
	private DashboardV4 dashboard;
	/**
	 * Animated drawables grouped by type; callers copy or iterate a list only while holding that
	 * list's lock, and the SPEECHBUBBLE list is cast to speech bubbles when scanned.
	 */
	private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animatedDrawables2 = new HashMap<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>>();
	private MessagePopup messagePopup;
	private List<AdhocEngineAction> adhocActions = new ArrayList<AdhocEngineAction>();
	private List<Drawable> drawables2 = new ArrayList<Drawable>();
	boolean firstFrame = true;
	private List<NavigationPointer> navigationPointers2 = new ArrayList<NavigationPointer>();
	private RectangleMutable viewportRectangle = new RectangleMutable();
	private MapInstanceAbstract map;
	private ICanvas overlayCanvas2;
	private long cooldownEnd;
	private MapCamera viewport;
	private List<Rectangle> blockedAreas = new ArrayList<Rectangle>();
	private AccessibleAreaShadow accessibleAreaShadow;
	private VoidCallback clickCallback;
	/**
	 * Click that started shooting; null means no shooting touch is tracked, which lets a new
	 * pointer-down start shooting.
	 */
	private PrivabexEngineCoreLoader.ClickInfo clickInfo;
	/**
	 * Click that landed on the fixed joypad, kept so its release can be measured as a short tap.
	 */
	private PrivabexEngineCoreLoader.ClickInfo previousClick;
	private long lastEventTime;
	private DialogManager dialogManager;
	private HumanPlayer player;
	long startTime;
	private boolean loaded;

	/**
	 * Only one font message exists at a time: while one is shown, further calls are ignored,
	 * including their click callbacks.
	 */
	public void showFontDrawable(String msg, float size, FontDrawable.FontTransformation[] transformations, VoidCallback clickCallback) {
		if (fontDrawable != null) {
			return;
		}

		this.clickCallback = clickCallback;
		new FontDrawable(msg, Fonts.DEFAULT, transformations == null ? null : Arrays.asList(transformations), size, new FontDrawable.FontDrawableCallback() {

			@Override
			public void perform(FontDrawable font) {

				fontDrawable = font;

				// Centres the message, e.g. viewport 800 wide and text 200 wide gives x = 400 -
				// 100 = 300.
				fontDrawable.setXInViewport(viewport.getWidth() / 2 - (fontDrawable.getWidth() / 2));
				fontDrawable.setYInViewport(viewport.getHeight() / 2 - (fontDrawable.getHeight() / 2));
				fontDrawable.setClickHandler(new VoidCallback() {

					@Override
					public void perform() {
						// Reads the field at click time, so the callback in effect is the one
						// stored most recently.
						if (PrivabexEngineCore.this.clickCallback != null) {
							PrivabexEngineCore.this.clickCallback.perform();
						}
					}
				});
			}
		});
	}

	public void unlockExclusive(IAPExclusive exclusive) {
		PrivabexEngineCoreLoader.getInstance().unlockExclusive(exclusive);
	}

	public Set<String> getNotices() {
		return PrivabexEngineCoreLoader.getInstance().notices;
	}

	/**
	 * Turns rendering back on only when no placement canvas is open, then aborts any gear drag in
	 * progress.
	 */
	void cancelGearDrag() {
		if (placementCanvas2 == null) {
			setRendering(true);
		}
		if (gearSelector != null && gearSelector.isDragging()) {
			Logger2.log("Cancelling drag action in gear selector");
			gearSelector.cancelDrag();
		}
	}

	public boolean hasPendingOverlays() {
		return placementCanvas2 != null || !drawables2.isEmpty();
	}

	public AccessibleAreaShadow getCamera() {
		return accessibleAreaShadow;
	}

	/**
	 * Created once and set to manual release, so its owner has to release it.
	 */
	public AssetsLoadingDialogSimulated getAssetsLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = new AssetsLoadingDialogSimulated();
			loadingDialog.setManualRelease(true);
		}
		return loadingDialog;
	}

	/**
	 * Falls back to a short "No messages." dialog when there is no popup or it has been released.
	 */
	public void showMessages() {
		if (messagePopup == null || messagePopup.isReleased()) {
			QuickMessageDialog quick = new QuickMessageDialog("No messages.");
			quick.show();
		}
		else {
			messagePopup.show();
		}
	}

	public MiniMap getMiniMap() {
		return miniMap;
	}

	public SpeechBubbleNew createSpeechBubble(String text, AbstractPlayer anchor) {
		return createSpeechBubble(text, anchor, null);
	}

	public SpeechBubbleNew createSpeechBubble(String text, AbstractPlayer anchor1, AbstractPlayer second) {
		SpeechBubbleNew newBubble = new SpeechBubbleNew(text, anchor1, second);
		addSpeechBubble(newBubble);
		return newBubble;
	}

	public long getTime() {
		return cooldownEnd;
	}

	public MissionClockV2 getMissionClock() {
		return MultiplayerManager.getInstance().getMissionClock();
	}

	public MultiplayerSession getMultiplayerSession() {
		// Uses the manager's current session; only when there is none does it ask the map to build
		// one for the current mission.
		return MultiplayerManager.getInstance().getSession() == null ? map.createSession(MultiplayerManager.getInstance().getMission(), MultiplayerManager.getInstance().getSession()) : MultiplayerManager.getInstance().getSession();
	}

	public void resumeGame(final boolean removeDialog) {
		PrivabexEngineCoreLoader.getInstance().resume(removeDialog, new VoidCallback() {

			@Override
			public void perform() {
				// Runs after the loader finishes resuming; during a mission every speech bubble is
				// removed, working from a copy because removeDrawable may change the live list.
				setPausedState(true, true);
				if (MultiplayerManager.getInstance().getMission() != null) {
					List<Drawable.DrawableAnimatedAndRemovable> list = animatedDrawables2.get(Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType.SPEECHBUBBLE);
					if (list != null) {
						List<Drawable.DrawableAnimatedAndRemovable> bubblesToRemove;
						synchronized (list) {
							bubblesToRemove = new ArrayList<Drawable.DrawableAnimatedAndRemovable>(list);
						}
						for (Drawable.DrawableAnimatedAndRemovable next : bubblesToRemove) {
							removeDrawable(next);
						}
					}
				}
			}
		});
	}

	void releaseNotification() {
		if (notificationOnline != null) {
			notificationOnline.initTransitions();
		}
	}

	public void addNotice(String x) {
		PrivabexEngineCoreLoader.getInstance().notices.add(x);
	}

	public void addNavigationPointer(NavigationPointer pointer2) {
		navigationPointers2.add(pointer2);
		pointer2.fadeIn();
	}

	/**
	 * Decides whether a shot streak is friendly; the Streak receives the opposite flag, so e.g. a
	 * remote player in a hostile session yields new Streak(start, end, true).
	 */
	public void addStreak(AbstractPlayer player, Position start, Position end, boolean longStreak) {

		boolean friendlyStreak = false;

		if (player instanceof RemotePlayer) {
			RemotePlayer remotePlayer = (RemotePlayer) player;
			if (MultiplayerManager.getInstance().getSession() != null && !MultiplayerManager.getInstance().getSession().getSettings().isHostile()) {
				// In a non-hostile session a remote shooter is friendly when it has no mission or
				// its mission is not hostile; with no session it is friendly only when it has a
				// non-hostile mission.
				friendlyStreak = remotePlayer.getMission() == null || !remotePlayer.getMission().getSettings().isHostile();
			}
			else if (MultiplayerManager.getInstance().getSession() == null && remotePlayer.getMission() != null && !remotePlayer.getMission().getSettings().isHostile()) {
				friendlyStreak = true;
			}
		}
		// Human players and worker gangsters are always friendly, whatever the branch above
		// decided.
		if (!friendlyStreak && player instanceof HumanPlayer || player instanceof Gangster && (((Gangster) player).isWorker())) {
			friendlyStreak = true;
		}

		addAnimatedDrawable(new Streak(start, end, !friendlyStreak));
	}

	/**
	 * Queued through the loader, so the bubble is returned before it is added to the drawable
	 * list.
	 */
	public SpeechBubbleNew addSpeechBubble(final SpeechBubbleNew speechBubble) {

		PrivabexEngineCoreLoader.getInstance().runAction(new VoidCallback() {

			@Override
			public void perform() {

				List<Drawable.DrawableAnimatedAndRemovable> list = animatedDrawables2.get(Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType.SPEECHBUBBLE);
				if (list != null) {
					List<Drawable.DrawableAnimatedAndRemovable> bubblesToRemove = new ArrayList<Drawable.DrawableAnimatedAndRemovable>();
					synchronized (list) {
						// Unfinished bubbles anchored to the same player are removed first, so
						// each player shows at most one live bubble.
						for (SpeechBubbleNew x : (List<SpeechBubbleNew>) (List) list) {
							if (!x.isFinished() && x.getAnchorPlayer().equals(speechBubble.getAnchorPlayer())) {
								bubblesToRemove.add(x);
							}
						}
					}
					for (Drawable.DrawableAnimatedAndRemovable x : bubblesToRemove) {
						removeDrawable(x);
					}
				}

				addAnimatedDrawable(speechBubble);

				// While paused the bubble is animated to completion at once, so it never waits on
				// screen for the game to resume.
				if (PrivabexEngineCoreLoader.getInstance().isPaused()) {
					Logger2.log("Instant completing speech bubble during game pause");
					while (!speechBubble.isFinished()) {
						speechBubble.animate();
					}
				}
			}
		});

		return speechBubble;
	}

	/**
	 * Any event not listed below throws, so a newly added key type needs a branch here.
	 */
	void onKeyEvent(PrivabexEngineCoreLoader.KeyEvent event) {
		if (event == PrivabexEngineCoreLoader.KeyEvent.DOWN_PRESSED) {
			setDownPressed(true);
		}
		else if (event == PrivabexEngineCoreLoader.KeyEvent.DOWN_RELEASED) {
			setDownPressed(false);
		}
		else if (event == PrivabexEngineCoreLoader.KeyEvent.LEFT_PRESSED) {
			setLeftPressed(true);
		}
		else if (event == PrivabexEngineCoreLoader.KeyEvent.LEFT_RELEASED) {
			setLeftPressed(false);
		}
		else if (event == PrivabexEngineCoreLoader.KeyEvent.RIGHT_PRESSED) {
			setRightPressed(true);
		}
		else if (event == PrivabexEngineCoreLoader.KeyEvent.RIGHT_RELEASED) {
			setRightPressed(false);
		}
		else if (event == PrivabexEngineCoreLoader.KeyEvent.UP_PRESSED) {
			setUpPressed(true);
		}
		else if (event == PrivabexEngineCoreLoader.KeyEvent.UP_RELEASED) {
			setUpPressed(false);
		}
		else if (event == PrivabexEngineCoreLoader.KeyEvent.P) {
			pauseGame();
		}
		else if (event == PrivabexEngineCoreLoader.KeyEvent.ENTER) {
			// Enter confirms a keyboard-confirmable dialog; failing that, it clicks the font
			// message as if tapped at (0, 0).
			if (dialogManager.getCurrentDialog() instanceof Dialog.DialogKeyboardConfirmable) {
				((Dialog.DialogKeyboardConfirmable) dialogManager.getCurrentDialog()).onKeyboardConfirm();
			}
			else if (fontDrawable != null) {
				fontDrawable.onClick(0, 0);
			}
		}
		else if (event == PrivabexEngineCoreLoader.KeyEvent.ESCAPE) {
			// Escape cancels a cancelable dialog, else dismisses the font message, else pauses an
			// unpaused game.
			if (dialogManager.getCurrentDialog() instanceof Dialog.DialogKeyboardCancelable) {
				((Dialog.DialogKeyboardCancelable) dialogManager.getCurrentDialog()).onKeyboardCancel();
			}
			else if (fontDrawable != null) {
				fontDrawable.onClick(0, 0);
			}
			else if (!PrivabexEngineCoreLoader.getInstance().isPaused()) {
				pauseGame();
			}
		}
		else {
			throw new RuntimeException("Key press type '" + event + "' not recognized");
		}
	}

	void onPointerDown(boolean consumed, int x, int y, Integer touchId, int overrideX, int overrideY, PrivabexEngineCoreLoader.ClickInfo click) {
		// Override coordinates replace the raw ones only when positive; zero or less keeps the raw
		// value.
		if (overrideX > 0) {
			x = overrideX;
		}
		if (overrideY > 0) {
			y = overrideY;
		}
		int mapY = toMapY(x, y);
		// Shooting needs an unconsumed event, a living player with a weapon drawn or being drawn,
		// and a point outside both the player's rectangle and any vehicle bounding box.
		if (!consumed && !getPlayer().isDead() && (getPlayer().isWeaponDrawn() || getPlayer().isWeaponDrawing())
				&& !getPlayer().getPositionRectangle().contains(viewport.getX() + x, mapY)
				&& (getPlayer().getVehicle() == null || !getPlayer().getVehicle().getBoundingBox().contains(viewport.getX() + x, viewport.getY() + y))) {
			// A press on the fixed joypad is only remembered; shooting starts elsewhere and only
			// when no shooting touch is already tracked.
			if (joypadEnabled && joypad.getArea().contains(x, y)) {
				Logger2.log("Clicked fixed joypad");
				previousClick = click;
			}
			else if (clickInfo == null) {
				startShooting(click);
				clickInfo = click;
			}
		}
	}

	/**
	 * Returns true when the drag was consumed here, false only when a non-null click matched none
	 * of the handlers.
	 */
	boolean onPointerDrag(int x, int y, Integer touchId, int overrideX, int overrideY, PrivabexEngineCoreLoader.ClickInfo click, int dragX, int dragY) {
		if (!isInputBlocked()) {
			if (placementCanvas2 != null && placementCanvas2.getPlacedItem() != null) {
				// Centres the placed item under the pointer, e.g. x = 300 and width 40 gives
				// setX(280).
				placementCanvas2.getPlacedItem().setX(x - placementCanvas2.getPlacedItem().getWidth() / 2);
				placementCanvas2.getPlacedItem().setY(y - placementCanvas2.getPlacedItem().getHeight() / 2);
				return true;
			}
		}
		if (joypadEnabled && !PrivabexEngineCoreLoader.getInstance().isPaused() && player != null && !gearSelector.isDragging()) {
			boolean joypadDrag;
			if (joypad.isActive()) {
				// a touch other than the joypad's own moves it only while the joypad is held by touch 1 and the touch is not the shooting one
				joypadDrag = touchId == null || joypad.getTouchId() == null || touchId.equals(joypad.getTouchId())
						|| StringUtil.safeEquals(joypad.getTouchId(), ONE) && (clickInfo == null || !StringUtil.safeEquals(touchId, clickInfo.touchId));
			}
			else {
				// An idle joypad activates on a drag by any touch other than the shooting one once
				// it moves more than 10 pixels on either axis: dragX 12, dragY 3 activates; dragX
				// 5, dragY -8 does not.
				joypadDrag = !(clickInfo != null && StringUtil.safeEquals(touchId, clickInfo.touchId) || Math.abs(dragX) <= 10 && Math.abs(dragY) <= 10);
			}
			if (joypadDrag) {
				if (!joypad.isActive()) {
					Logger2.log("Activating joypad on drag");
					activateJoypad(click == null ? new PrivabexEngineCoreLoader.ClickInfo(x, y, touchId) : click);
					return true;
				}
				// While touch 1 holds the joypad, a touch other than the one that pressed it is
				// swallowed without moving it.
				if (ONE.equals(joypad.getTouchId()) && (previousClick == null || !StringUtil.safeEquals(previousClick.touchId, touchId))) {
					return true;
				}
				// Keeps the finger's starting offset from the joypad centre: press at xViewport
				// 130 on a pad at viewport x 80, width 80 (centre 120) gives joypadX = x - 10.
				int joypadX = x - (click == null ? 0 : click.xViewport - (joypad.getViewportX() + joypad.getWidth() / 2));
				int joypadY = y - (click == null ? 0 : click.yViewport - (joypad.getViewportY() + joypad.getHeight() / 2));
				joypad.moveTo(joypadX, joypadY);
				return true;
			}
		}
		if (player != null && player.getVehicle() != null && gearSelector.isDragging()) {
			// Gear coordinates are made relative to the selector's on-screen position.
			int gearX = x - (gearSelector.getX() - viewport.getX());
			int gearY = y - (gearSelector.getY() - viewport.getY());
			gearSelector.drag(gearX, gearY);
		}
		else if (player != null && player.isShooting() && player.getWeapon().equals(WeaponType.MACHINEGUN) && click != null) {
			int viewportMapY = viewport.getY() + y;
			int targetY = toMapY(x, y);
			// Sets the aim as viewport x and y, map x, map y, and the gap between map y and the
			// plain scrolled y plus 29.
			getPlayer().getAimTarget().set(x, y, x + viewport.getX(), targetY, targetY - viewportMapY + 29);
		}
		else if (click != null) {
			return false;
		}
		return true;
	}

	boolean onPointerUp(int x, int y, Integer touchId, PrivabexEngineCoreLoader.ClickInfo click, Holder<Boolean> joypadReleased) {
		// Computed before any state is cleared, so it reports whether the lifted touch was the
		// shooting or joypad touch.
		boolean tracked = clickInfo != null && StringUtil.safeEquals(clickInfo.touchId, touchId)
				|| previousClick != null && StringUtil.safeEquals(previousClick.touchId, touchId);
		if (joypadEnabled && joypad.isActive()) {
			// This branch runs when another touch lifts while the joypad is held, or when a
			// shooting touch exists; otherwise the joypad's own touch is lifting.
			if (touchId != null && joypad.getTouchId() != null && !touchId.equals(joypad.getTouchId()) || clickInfo != null) {
				if (ONE.equals(joypad.getTouchId()) && (clickInfo == null || !StringUtil.safeEquals(touchId, clickInfo.touchId))) {
					joypad.deactivate();
					if (previousClick != null) {
						long now = System.currentTimeMillis();
						// a short tap on the joypad fires the drawn weapon
						if (now - previousClick.timestamp < 100L && Math.abs(previousClick.xViewport - x) < 20
								&& Math.abs(previousClick.yViewport - y) < 20 && clickInfo == null
								&& getPlayer().isWeaponDrawn() && !getPlayer().isShooting()) {
							startShooting(previousClick);
						}
					}
					previousClick = null;
				}
			}
			else {
				// The joypad's own touch lifted, so the joypad is deactivated and the caller is
				// told through the holder.
				deactivateJoypad();
				joypadReleased.value = Boolean.TRUE;
				previousClick = null;
			}
		}
		// Releasing the shooting touch clears it; weapons with bursts longer than one shot also
		// get their burst stopped.
		if (clickInfo != null && click != null && StringUtil.safeEquals(click.touchId, clickInfo.touchId)) {
			clickInfo = null;
			if (player.getWeapon().getBurstSize() > 1) {
				player.shootStopBurst();
			}
		}
		// With no click the handler returns before rendering and pointer state are reset.
		if (click == null) {
			return true;
		}
		setRendering(false);
		resetPointerState();
		return tracked;
	}

}
