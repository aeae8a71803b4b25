/*
 * Builds the main menu screen: a wall background, a wobbling logo, a pulsing clickable ribbon, a
 * forum link and a settings button, plus highscore and account panels. Everything is laid out in a
 * content area 236 px narrower than the viewport. Each drawable works out its position from the
 * current viewport on every call and draws through image manager onReady callbacks. setActive
 * creates or releases the button and panels and starts or stops the menu music through two timers.
 * Clicking the ribbon checks for a suspended profile, then opens the profile select dialog, which
 * can launch a session.
 */
package privabex.engine.client.ui.menu;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteElevation;
import privabex.engine.client.ui.AccountInfoPanel;
import privabex.engine.client.ui.dialog.HighscorePanel;
import privabex.engine.client.ui.dialog.MessageWithOKButton;
import privabex.engine.client.ui.dialog.ProfileSelectDialog;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.SettingsDialog;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TransformationOld;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

/**
 * Holds the menu's drawables and panels; the panels and the settings button exist only while the
 * menu is active.
 */
public class MainMenu {

	public Background background;
	public Logo logo;
	public Ribbon ribbon;
	public Drawable.DrawableClickable forumLinkButton;
	public ButtonV2 settingsButton;
	public HighscorePanel monthHighscorePanel;
	public HighscorePanel allTimeHighscorePanel;
	private AccountInfoPanel accountInfoPanel;
	private Timer inactivityTimer;
	private boolean active;
	private HighscoreList allTimeHighscores, monthHighscores;
	/**
	 * Width of the area that the logo, ribbon, forum link, settings button and highscore panels
	 * are centred or sized in.
	 */
	private int contentWidth;

	/**
	 * Halts every timed value that animates the logo, ribbon and background fade, so they stop
	 * changing between frames.
	 */
	public void stopAnimations() {
		logo.wobble.stop();
		ribbon.xWobble.stop();
		ribbon.yWobble.stop();
		ribbon.shadow.stop();
		ribbon.shadowSize.stop();
		ribbon.scalePercent.stop();
		background.opacity.stop();
	}

	/**
	 * Only the highscore lists are stored here; panels and the settings button are built later in
	 * setActive(true).
	 */
	public MainMenu(HighscoreList allTimeHighscores, HighscoreList monthHighscores) {
		super();

		this.allTimeHighscores = allTimeHighscores;
		this.monthHighscores = monthHighscores;

		// Highscore size
		contentWidth = PrivabexEngineCoreLoader.getInstance().getViewportWidth() - 236;
		// With a 1000x600 viewport, contentWidth is 764 and this is 240; the logo and ribbon both
		// use it to place themselves.
		int bottomContentHeight = (int)(0.4 * PrivabexEngineCoreLoader.getInstance().getViewportHeight());

		// Build
		background = new Background();
		logo = new Logo(contentWidth, bottomContentHeight);
		ribbon = new Ribbon(contentWidth, bottomContentHeight);
		// Link drawn as an icon followed by text; clicking it records a stat and opens the forum
		// URL.
		forumLinkButton = new Drawable.DrawableClickable() {

			String text = GameConstants.FORUM_LINK_TEXT;
			String font = "17px Arial";
			int width = 225;
			int height = 22;
			// Fetched once when the menu is built; width and draw both depend on it.
			PlatformBitmap talk = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/interface/messages/messages.png");

			@Override
			public int getX() {
				// Centres the link horizontally inside contentWidth: with contentWidth 764 and a
				// 225 px text plus a 20 px icon, x = viewportX + 382 - 122.
				return PrivabexEngineCoreLoader.getInstance().getViewportX() + contentWidth / 2 - getWidth() / 2;
			}

			@Override
			public int getY() {
				// Bottom edge sits 15 px above the bottom of the viewport.
				return PrivabexEngineCoreLoader.getInstance().getViewportY() + PrivabexEngineCoreLoader.getInstance().getViewportHeight() - (getHeight() + 15);
			}

			@Override
			public int getWidth() {
				return width + talk.getWidth();
			}

			@Override
			public int getHeight() {
				return height;
			}

			@Override
			public int getYWithElevation() {

				return SpriteElevation.computeYWithElevation(this);
			}

			@Override
			public void draw(ICanvas canvas, int x, int y, Rectangle clippingRectangle, int rotation, int reference) {
				// Talk icon
				canvas.drawImage(talk, x, y);
				canvas.setFont(font);
				canvas.setTextBaseline(ICanvas.TextBaseline.TOP);
				canvas.setFillStyle("#757574");
				// Text starts just right of the icon and 10 px lower, with a top baseline.
				canvas.fillText(text, x + talk.getWidth(), y + 10);
			}

			@Override
			public void getCurrentFrameSignature(StringBuilder signature) {
			}

			@Override
			public boolean swap() {
				return false;
			}

			@Override
			public boolean onClick(int xOffset, int yOffset) {
				Stats.track(Stats.StatsResource.FORUM_LINK_CLICKED);
				PrivabexEngineCoreLoader.getPlatform().openUrl(GameConstants.FORUM_URL);
				return true;
			}

			// One rectangle is reused and reset on each call, so every caller gets the same object
			// with the current size.
			private RectangleMutable clickableArea = new RectangleMutable();

			@Override
			public Rectangle getClickableArea() {
				clickableArea.set(0, 0, getWidth(), getHeight());
				return clickableArea;
			}
		};

		// Restarts the menu music periodically while the menu is active
		inactivityTimer = PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {

			@Override
			public void run(Timer timer) {
				// Once the menu is inactive the timer stops rescheduling itself, which ends the
				// loop.
				if (active) {
					PrivabexEngineCore.getSoundManager().stop(PrivabexEngineCore.getSoundManager().getMenuMusic());
					if (!PrivabexEngineCoreLoader.getConfig().noSound) {
						PrivabexEngineCore.getSoundManager().play(PrivabexEngineCore.getSoundManager().getMenuMusic());
					}
					// Repeats the stop-and-play cycle every 59 seconds while the menu stays
					// active.
					timer.schedule(59 * 1000);
				}
			}
		});
	}

	/**
	 * Synchronized together with setActive, so readers see a consistent flag.
	 */
	public synchronized boolean isActive() {
		return active;
	}

	public synchronized void setActive(boolean newActive) {
		// Repeated calls with the same value do nothing, so panels and timers are never created or
		// released twice.
		if (active == newActive) {
			return;
		}
		Logger2.log("Setting main menu active: " + newActive);
		active = newActive;
		if (active) {
			// Settings button
			if (settingsButton != null) {
				// Any button left from an earlier activation is released before it is replaced.
				settingsButton.release();
			}
			settingsButton = new ButtonV2("Settings", 120, new VoidCallback() {

				@Override
				public void perform() {
					// Stat
					Stats.track(Stats.StatsResource.SETTINGS);

					SettingsDialog dialog = new SettingsDialog();
					DialogManager.getInstance().show(dialog);
				}
			}, contentWidth / 2 - 60, ribbon.yOffset + 115);

			// Highscores
			updateHighscores(allTimeHighscores, monthHighscores);

			// Account info
			if (accountInfoPanel != null) {
				accountInfoPanel.release();
			}
			accountInfoPanel = new AccountInfoPanel();
			accountInfoPanel.show();

		} else {
			// Deactivation expects the panel and button from the last activation; the early return
			// above means this branch runs only after setActive(true).
			accountInfoPanel.hideDialog();
			if (monthHighscorePanel != null) monthHighscorePanel.release();
			if (allTimeHighscorePanel != null) allTimeHighscorePanel.release();
			settingsButton.release();
		}
		// Music is prepared only when the menu turns active and sound is enabled; every other case
		// falls to the stop branch.
		if (active && !PrivabexEngineCoreLoader.getConfig().noSound) {
			PrivabexEngineCore.getSoundManager().prepareMenuMusic();
			if (!PrivabexEngineCoreLoader.getInstance().getConfig().skipMainMenu) {
				// Start the menu music shortly and reschedule the repeat timer
				PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
					@Override
					public void run(Timer timer) {
						PrivabexEngineCore.getSoundManager().play(PrivabexEngineCore.getSoundManager().getMenuMusic());
						inactivityTimer.cancel();
						// The repeat timer is cancelled and scheduled again, so only one pending
						// repeat exists after the music starts.
						inactivityTimer.schedule(SoundManager.maxSoundHandle);
					}
				}).schedule(25);
			}
		} else {
			// Covers both deactivation and sound being disabled: music stops and the repeat loop
			// ends.
			PrivabexEngineCore.getSoundManager().stop(PrivabexEngineCore.getSoundManager().getMenuMusic());
			inactivityTimer.cancel();
		}
	}

	/**
	 * Rebuilds the account panel in place; does nothing before the first activation.
	 */
	public void updateAccountInfo() {
		if (accountInfoPanel != null) {
			accountInfoPanel.rebuild();
		}
	}

	public void updateHighscores(HighscoreList allTimeHighscores, HighscoreList monthHighscores) {
		// Each list given here replaces its panel, and the old panel is released first so none is
		// left behind.
		if (monthHighscores != null) {
			if (monthHighscorePanel != null) {
				monthHighscorePanel.release();
			}
			monthHighscorePanel = new HighscorePanel("Month", monthHighscores, contentWidth, 0);
		}
		if (allTimeHighscores != null) {
			if (allTimeHighscorePanel != null) {
				allTimeHighscorePanel.release();
			}
			// Placed below the month panel using its height; without a month panel it starts at 0.
			allTimeHighscorePanel = new HighscorePanel("All-time", allTimeHighscores, contentWidth, monthHighscorePanel != null ? monthHighscorePanel.getHeight() : 0);
		}
		// Null arguments keep the stored list, so the next activation rebuilds from these lists.
		if (monthHighscores != null) this.monthHighscores = monthHighscores;
		if (allTimeHighscores != null) this.allTimeHighscores = allTimeHighscores;
	}

	//
	// Background
	//
	public class Background implements Drawable {

		/**
		 * Its rounded value decides whether the wall is drawn and forms the frame signature.
		 */
		private TransformationOld opacity = new TransformationOld(0, 1, 40, -1);

		private Background() {
		}

		@Override
		public int getWidth() {
			// Covers the full viewport, not just contentWidth.
			return PrivabexEngineCoreLoader.getInstance().getViewportWidth();
		}

		@Override
		public int getHeight() {
			return PrivabexEngineCoreLoader.getInstance().getViewportHeight();
		}

		@Override
		public int getX() {
			return PrivabexEngineCoreLoader.getInstance().getViewportX();
		}

		@Override
		public int getY() {
			return PrivabexEngineCoreLoader.getInstance().getViewportY();
		}

		@Override
		public int getYWithElevation() {

			return SpriteElevation.computeYWithElevation(this);
		}

		@Override
		public void draw(final ICanvas canvas, final int xCanvas, final int yCanvas, final Rectangle clippingRectangle, int rotation, int reference) {

			// Wall
			PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/menus/mainscreen_wall_red.jpg", new ImageManager.ImageCallback() {

				@Override
				public void perform(PlatformBitmap wallImage) {
					// The wall appears only once the value rounds to 1, meaning 0.5 or more.
					if (Math.round(opacity.getValue()) == 1) {
						ICanvasUtil.drawSource(wallImage, canvas, xCanvas, yCanvas, clippingRectangle);
					}

					// Beta sign
					if (!PrivabexEngineCore.isTouchScreenIos()) {
						PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/menus/beta.png", new ImageManager.ImageCallback() {

							@Override
							public void perform(PlatformBitmap betaImage) {
								// Drawn at fixed canvas coordinates 480,230, unlike the wall,
								// which uses the passed-in position.
								ICanvasUtil.drawSource(betaImage, canvas, 480, 230, clippingRectangle);
							}
						});
					}

				}
			});

		}

		@Override
		public void getCurrentFrameSignature(StringBuilder signature) {
			// Only the rounded value is appended, so the signature changes once, when the wall
			// switches from hidden to shown.
			signature.append(Math.round(opacity.getValue()));
		}

		@Override
		public boolean swap() {
			// The || stops at the first swap that returns true, so later images are not swapped in
			// that call; the beta image is skipped on iOS touch screens.
			return PrivabexEngineCore.getPlatform().getImageManager().swap("/gfx/menus/mainscreen_wall_blue.jpg")
					|| PrivabexEngineCore.getPlatform().getImageManager().swap("/gfx/menus/mainscreen_wall_red.jpg")
					|| !PrivabexEngineCore.isTouchScreenIos() && PrivabexEngineCore.getPlatform().getImageManager().swap("/gfx/menus/beta.png");
		}
	}

	//
	// Logo
	//
	public class Logo implements Drawable {

		/**
		 * Offsets are relative to the viewport origin and are set when the logo image is ready.
		 */
		private int xOffset, yOffset;
		private int width, height;
		private TransformationOld wobble;

		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public int getX() {
			return PrivabexEngineCoreLoader.getInstance().getViewportX() + xOffset;
		}

		@Override
		public int getY() {
			// The wobble value is added to y, so the logo moves vertically only.
			return (int)(PrivabexEngineCoreLoader.getInstance().getViewportY() + yOffset + wobble.getValue());
		}

		@Override
		public int getYWithElevation() {

			return SpriteElevation.computeYWithElevation(this);
		}

		@Override
		public void draw(final ICanvas canvas, final int xCanvas, final int yCanvas, final Rectangle clippingRectangle, int rotation, int reference) {
			// Logo
			PrivabexEngineCore.getPlatform().getImageManager().onReady(PrivabexEngineCore.isWhitelabel() ? "/gfx/mainmenulogo_whitelabel.png" : "/gfx/mainmenulogo.png", new ImageManager.ImageCallback() {

				@Override
				public void perform(PlatformBitmap logoImage) {
					ICanvasUtil.drawSource(logoImage, canvas, xCanvas, yCanvas, clippingRectangle);
				}
			});
		}

		@Override
		public void getCurrentFrameSignature(StringBuilder signature) {
			// The raw wobble value is used, so any change in it gives a new signature.
			signature.append(wobble.getValue());
		}

		@Override
		public boolean swap() {
			return PrivabexEngineCore.getPlatform().getImageManager().swap(PrivabexEngineCore.isWhitelabel() ? "/gfx/mainmenulogo_whitelabel.png" : "/gfx/mainmenulogo.png");
		}

		/**
		 * rightWidth and rightHeight are contentWidth and bottomContentHeight from the menu
		 * constructor.
		 */
		private Logo(final int rightWidth, final int rightHeight) {
			PrivabexEngineCore.getPlatform().getImageManager().onReady(PrivabexEngineCore.isWhitelabel() ? "/gfx/mainmenulogo_whitelabel.png" : "/gfx/mainmenulogo.png", new ImageManager.ImageCallback() {

				@Override
				public void perform(PlatformBitmap logoImage) {
					width = logoImage.getWidth();
					height = logoImage.getHeight();
					xOffset = (rightWidth - width) / 2;
					// Centres the logo in the space above the bottom content: with a 600 px
					// viewport, 240 px bottom content and a 100 px logo, yOffset = 180 - 50 = 130.
					yOffset = (PrivabexEngineCoreLoader.getInstance().getViewportHeight() - rightHeight) / 2 - height / 2;
				}
			});
			wobble = new TransformationOld(-6, 6, 17, -1, 1, 0);
		}
	}

	//
	// Ribbon
	//
	public class Ribbon implements Drawable.DrawableClickable {

		/**
		 * Unscaled image size; the getters scale it by scalePercent.
		 */
		private int width, height;
		private int xOffset, yOffset;
		private TransformationOld xWobble;
		private TransformationOld yWobble;
		private TransitionOld shadow, shadowSize;
		private TransitionOld scalePercent;

		@Override
		public int getWidth() {
			// A scalePercent of 110 on a 600 px image gives 660.
			return (int)(width * (scalePercent.getValue() / 100));
		}

		@Override
		public int getHeight() {
			return (int)(height * (scalePercent.getValue() / 100));
		}

		@Override
		public int getX() {
			// Moves x left by half the extra width so the ribbon grows around its centre: at 110%
			// of 600 px, x shifts by (660 - 600)/2 = 30.
			return (int)(PrivabexEngineCoreLoader.getInstance().getViewportX() + xWobble.getValue() + xOffset) - (int)(width * (scalePercent.getValue() / 100) - width) / 2;
		}

		@Override
		public int getY() {
			return (int)(PrivabexEngineCoreLoader.getInstance().getViewportY() + yWobble.getValue() + yOffset) - (int)(height * (scalePercent.getValue() / 100) - height) / 2;
		}

		@Override
		public int getYWithElevation() {

			return SpriteElevation.computeYWithElevation(this);
		}

		@Override
		public void draw(final ICanvas canvas, final int xCanvas, final int yCanvas, final Rectangle clippingRectangle, int rotation, int reference) {
			// Red ribbon
			PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/menus/mainscreen_ribbon_fade.png", new ImageManager.ImageCallback() {

				@Override
				public void perform(PlatformBitmap ribbonImage) {
					// Draws with the same scale percentage that getWidth and getHeight use.
					ICanvasUtil.drawSourceScaled(ribbonImage, canvas, xCanvas, yCanvas, clippingRectangle, scalePercent.getValue(), 1);
				}
			});
		}

		@Override
		public void getCurrentFrameSignature(StringBuilder signature) {
			// Only the two wobbles are appended, separated by "_".
			signature.append(xWobble.getValue());
			signature.append("_");
			signature.append(yWobble.getValue());
		}

		@Override
		public boolean swap() {
			return PrivabexEngineCore.getPlatform().getImageManager().swap("/gfx/menus/mainscreen_ribbon_fade.png");
		}

		/**
		 * Starts at 0, so the first click always passes the 3-second check.
		 */
		private long lastClickTimestamp;

		@Override
		public boolean onClick(int x, int y) {
			// Ignore repeated clicks within 3 seconds
			if (System.currentTimeMillis() - lastClickTimestamp < 3000) {
				// Every path returns true, so a click on the ribbon is always reported as handled.
				return true;
			}
			lastClickTimestamp = System.currentTimeMillis();
			final MapInstanceAbstract mia = PrivabexEngineCoreLoader.getInstance().getMapInstance();
			if (mia == null) {
				return true;
			}

			// Suspended?
			Profile profile = PrivabexEngineCoreLoader.getInstance().getProfile();
			// Only profiles with a positive id can match the suspended id; they get a darkened OK
			// message instead of the dialog.
			if (profile.getId() > 0L && profile.getId() == PrivabexEngineCoreLoader.getInstance().getSuspendedProfileId()) {
				MessageWithOKButton dialog = new MessageWithOKButton("This player profile has been suspended.", false);
				dialog.setDarkness(true);
				dialog.show();
				return true;
			}

			// Profile select dialog
			new ProfileSelectDialog(profile, mia, new VoidCallback() {

				@Override
				public void perform() {
					// First callback: launches a session with three null arguments.
					PrivabexEngineCoreLoader.getInstance().launchSession(null, null, null);
				}
			}, new CallbackParam<ProfileSelectDialog>() {

				// Second callback: receives the dialog and chooses when to show it.
				@Override
				public void perform(final ProfileSelectDialog dialog) {
					// Not logged in? Warn.
					if (PrivabexEngineCoreLoader.getInstance().getUserId() <= 0 && !PrivabexEngineCoreLoader.getPlatformApi().isAuthenticated()) {

						// Message dialog
						QuickMessageDialog messageDialog = new QuickMessageDialog("You are not logged in, progress will not be saved.", true, new VoidCallback() {

							@Override
							public void perform() {
								// The profile dialog appears only after the 1500 ms modal message
								// finishes.
								dialog.show();
							}
						});
						messageDialog.setDuration(1500);
						messageDialog.setModalWithDarkness();
						messageDialog.show();

					} else {
						// Profile is already logged in, show dialog
						dialog.show();
					}
				}
			});

			return true;
		}

		private Ribbon(final int rightWidth, final int rightHeight) {

			// Semi-randomize wobble
			yOffset = PrivabexEngineCoreLoader.getInstance().getViewportHeight() - (rightHeight + 10);
			PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/menus/mainscreen_ribbon_fade.png", new ImageManager.ImageCallback() {

				@Override
				public void perform(PlatformBitmap ribbonImage) {
					width = ribbonImage.getWidth();
					height = ribbonImage.getHeight();
					xOffset = (rightWidth - width) / 2;
				}
			});
			// Each wobble gets a random value between 156 and 223 ((70 to just under 100) × 2.232,
			// cast to int), so the x and y wobbles drift out of step.
			int inaccuracy = (int)((Math.random() * 30 + 70) * 2.2320001125335693);
			xWobble = new TransformationOld(-10, 10, inaccuracy, -1, 1, 0);
			inaccuracy = (int)((Math.random() * 30 + 70) * 2.2320001125335693);
			yWobble = new TransformationOld(-6, 6, inaccuracy, -1, 1, 0);

			// Pulse shadow
			shadow = new TransitionOld(.4, .6, 223, -1, Easing.LINEAR);
			shadowSize = new TransitionOld(60, 120, 334, -1, Easing.LINEAR);

			// Pulse scale
			scalePercent = new TransitionOld(100, 110, 133, -1, Easing.SINE_IN_OUT);

		}

		@Override
		public Rectangle getClickableArea() {
			// A fixed 570x75 area at 25,15, rebuilt on each call and not scaled with scalePercent.
			return new Rectangle(25, 15, 570, 75);
		}
	}
}
