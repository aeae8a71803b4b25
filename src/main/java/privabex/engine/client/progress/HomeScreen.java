/*
 * Builds and runs the game's home screen: a full-viewport background, a bobbing logo, an animated
 * clickable banner, a forum link, a settings button, two highscore dialogs and an account menu.
 * The constructor sizes everything from the viewport once and creates a repeating game loop that
 * replays the track named by trackPathI while the screen is visible. releaseAnimations advances
 * all animations by one step per call. setVisible creates or tears down the button, dialogs and
 * menu and starts or stops that track. Each drawable reports readiness through the image manager's
 * swap in isLoading and paints only from inside image-load callbacks.
 */
package privabex.engine.client.progress;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.camera.AccountDialog;
import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.HighscoreDialog;
import privabex.engine.client.ui.dialog.NoticeDialog;
import privabex.engine.client.ui.dialog.ProfileDialog2;
import privabex.engine.client.ui.dialog.SettingsDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TransformationOld;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

/**
 * State shared by the inner drawables, which read panelWidth through HomeScreen.this. The visible
 * flag is what setVisible compares against before doing any work.
 */
public class HomeScreen {



	/**
	 * Null until the first show. Each show builds a new button and each hide disposes it.
	 */
	public TextButton settingsButton;



	/**
	 * Replaced, with the old dialog closed, whenever updateHighscores gets a non-null monthly
	 * list. Its height decides where allTimeList starts.
	 */
	public HighscoreDialog monthList;

	/**
	 * Replaced, with the old dialog closed, whenever updateHighscores gets a non-null all-time
	 * list. It is closed again on hide.
	 */
	public HighscoreDialog allTimeList;

	/**
	 * A new dialog is built and added on each show and removed from the screen on hide. refresh
	 * rebuilds its menu only when it exists.
	 */
	private AccountDialog menu;


	/**
	 * Starts false. setVisible returns early when the value is unchanged, so the hide branch runs
	 * only after a show and finds menu and settingsButton already set. The game loop task also
	 * reads it.
	 */
	private boolean visible;

	/**
	 * The last non-null lists given to the constructor or to updateHighscores. setVisible passes
	 * them back in so each show rebuilds the dialogs from them.
	 */
	private HighscoreList allTimeHighscores;
	private HighscoreList monthHighscores;

	/**
	 * Width of the panel that holds the logo, banner, settings button and forum link, starting at
	 * the viewport's left edge. It is fixed at construction; for example, a 1000 px wide viewport
	 * gives 764.
	 */
	private int panelWidth;

	/**
	 * Covers the whole viewport. Its fade value decides whether the main image is painted.
	 */
	public BackgroundDrawable backgroundDrawable;

	/**
	 * Centred in the panel. Its vertical position follows the bob animation.
	 */
	public LogoDrawable logoDrawable;

	/**
	 * Sits near the bottom of the viewport. Clicking it opens the profile flow, and its offsetY
	 * also places the settings button.
	 */
	public BannerDrawable bannerDrawable;

	/**
	 * Clickable text line with an icon, centred in the panel just above the viewport's bottom
	 * edge.
	 */
	public Drawable.Hittable forumLinkDrawable;

	// Repeating task run while the home screen is visible
	private GameLoop gameLoop;

	/**
	 * Both list arguments are stored as given and used at the first show. All layout sizes are
	 * read from the viewport here and are not recomputed afterwards.
	 */
	public HomeScreen(HighscoreList allTimeHighscores, HighscoreList monthHighscores) {
		this.allTimeHighscores = allTimeHighscores;
		this.monthHighscores = monthHighscores;
		this.panelWidth = PrivabexEngineCoreLoader.getInstance().getViewportWidth() - 236;

		// Example: a 600 px high viewport gives (int) 240.0 = 240. The value is passed as the
		// logo's panelHeight and as the banner's logoHeight.
		int logoHeight = (int) (PrivabexEngineCoreLoader.getInstance().getViewportHeight() * 0.4);

		backgroundDrawable = new BackgroundDrawable();

		logoDrawable = new LogoDrawable(panelWidth, logoHeight);

		bannerDrawable = new BannerDrawable(panelWidth, logoHeight);

		forumLinkDrawable = new Drawable.Hittable() {

			String label = GameConstants.forumLabel;
			// Font string handed to ICanvas.setFont in draw.
			String fontSpec = new String(new char[]{(char) (int) Math.abs(49L), (char) (int) Math.abs(55.0), 'p', 'x',
					(char) (int) Math.abs(32.0), (char) (int) Math.abs(65.0F), 'r', (char) (int) Math.abs(105.0), 'a',
					(char) (int) Math.abs(108.0)});
			// Width of the text area. The icon's width is added to it in getWidth.
			int baseWidth = 225;
			int height = 22;
			// Fetched once when the drawable is built. Its width sets both the link's total width
			// and the x where the text starts.
			PlatformBitmap icon = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[]{(char) (int) Math.abs(47.0F), (char) Math.abs(103), 'f',
					(char) (int) Math.abs(120.0F), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0F),
					(char) (int) Math.abs(102.0), 'x', (char) Math.abs(95), (char) (int) Math.abs(117L),
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(99.0), 'k', (char) (int) Math.abs(101.0), (char) Math.abs(100),
					(char) (int) Math.abs(47L), (char) Math.abs(117), (char) (int) Math.abs(110L),
					(char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0),
					(char) (int) Math.abs(107.0), 'e', (char) (int) Math.abs(100L), '-', 'u', (char) Math.abs(105),
					(char) (int) Math.abs(47.0F), (char) (int) Math.abs(105L), (char) Math.abs(110),
					(char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(102.0), 'a', 'c', 'e', (char) (int) Math.abs(47.0F), (char) Math.abs(109),
					(char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115.0),
					(char) (int) Math.abs(97L), (char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0),
					(char) Math.abs(115), '/', 'm', (char) (int) Math.abs(101L), 's', (char) Math.abs(115),
					(char) (int) Math.abs(97.0), 'g', 'e', (char) (int) Math.abs(115L), (char) (int) Math.abs(46L),
					(char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0), (char) Math.abs(103)}));

			// One rectangle reused by getBounds, so each call overwrites and returns the same
			// object instead of allocating a new one.
			private RectangleMutable bounds = new RectangleMutable();

			@Override
			public boolean isLoading() {
				// Reports ready at once, without checking whether the icon is available.
				return false;
			}

			@Override
			public int getDepth() {
				return DrawableUtil.getDrawableY(this);
			}

			@Override
			public Rectangle getBounds() {
				RectangleMutable b = bounds;
				// Bounds are in the link's own coordinates, starting at 0,0 and sized by getWidth
				// and getHeight.
				b.setBounds(0, 0, getWidth(), getHeight());
				return b;
			}

			@Override
			public int getHeight() {
				return this.height;
			}

			@Override
			public int getWidth() {
				// Example: a 32 px icon gives 225 + 32 = 257.
				return this.baseWidth + this.icon.getWidth();
			}

			@Override
			public int getX() {
				// Centres the link in the panel. Example: viewportX 0, panelWidth 764 and width
				// 257 give 0 + 382 - 128 = 254.
				return PrivabexEngineCoreLoader.getInstance().getViewportX() + HomeScreen.this.panelWidth / 2 - getWidth() / 2;
			}

			@Override
			public int getY() {
				// Puts the link's bottom 15 px above the viewport bottom. Example: viewportY 0 and
				// height 600 give 600 - (22 + 15) = 563.
				return PrivabexEngineCoreLoader.getInstance().getViewportY() + PrivabexEngineCoreLoader.getInstance().getViewportHeight() - (this.getHeight() + 15);
			}

			@Override
			public void appendIdentity(StringBuilder identity) {}

			@Override
			public void draw(ICanvas v, int parentX, int parentY, Rectangle bounds, int xOffset, int yOffset) {
				// The icon is drawn at the given origin. The text follows to its right, 10 px
				// lower, with its top edge as the baseline.
				v.drawImage(this.icon, parentX, parentY);
				v.setFont(this.fontSpec);
				v.setTextBaseline(ICanvas.TextBaseline.TOP);
				v.setFillStyle(new String(new char[]{(char) (int) Math.abs(35L), '7', (char) Math.abs(53), '7',
						(char) (int) Math.abs(53L), '7', (char) (int) Math.abs(52L)}));
				v.fillText(this.label, parentX + this.icon.getWidth(), parentY + 10);
			}

			@Override
			public boolean onClick(int clickX, int clickY) {
				// Every click is logged as a stat and opens GameConstants.forumUrl. The method
				// returns true every time.
				Stats.logResource(Stats.StatsResource.FORUM_LINK_CLICKED);
				PrivabexEngineCoreLoader.getPlatform().openUrl(GameConstants.forumUrl);

			return true;
			}

		};

		// The task acts only while visible: it stops the trackPathI track, plays it again unless
		// the engine is in fast mode, then sets the loop's speed to 59000. setVisible pauses this
		// loop and changes its speed.
		this.gameLoop = MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
			@Override
			public void run(GameLoop loop) {
				if (HomeScreen.this.visible) {
					MapScreen.getGameEngine().getSoundManager().stopTrack(MapScreen.getGameEngine().getSoundManager().trackPathI());
					if (!PrivabexEngineCoreLoader.getInstance().isFastMode()) {
						MapScreen.getGameEngine().getSoundManager().playSound(MapScreen.getGameEngine().getSoundManager().trackPathI());
					}
					// Each run while visible sets the speed back to 59000, overriding the
					// SoundManager.maxChunkSize value that setVisible's one-shot loop assigns.
					loop.setSpeed(59000);
				}

			}


		});

	}

	/**
	 * Steps the home screen animations.
	 */
	public void releaseAnimations() {
		// Advances each of the seven animation objects exactly once per call. Logo getY, banner
		// size and position, and the background's fade check all read their current values.
		logoDrawable.bob.step();
		bannerDrawable.bobX.step();
		bannerDrawable.bobY.step();
		bannerDrawable.pulse.step();
		bannerDrawable.slide.step();
		bannerDrawable.scale.step();
		backgroundDrawable.fade.step();
	}

	/**
	 * Synchronized with setVisible, so a caller never sees the flag partway through a show or
	 * hide.
	 */
	public synchronized boolean isVisible() {
		return visible;
	}

	public synchronized void setVisible(boolean visible) {
		// A repeated call with the same value does nothing: no log, no rebuild and no sound
		// change.
		if(this.visible == visible) return;
		Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F),
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(116.0), 'i', 'n',
				(char) (int) Math.abs(103.0), ' ', 'm', (char) Math.abs(97), 'i', (char) (int) Math.abs(110L),
				(char) Math.abs(32), (char) (int) Math.abs(109.0F), 'e', (char) Math.abs(110), 'u',
				(char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(99.0), (char) (int) Math.abs(116L), 'i',
				(char) Math.abs(118), (char) (int) Math.abs(101L), (char) (int) Math.abs(58L),
				(char) (int) Math.abs(32.0F)}) + visible);
		// Set before any UI is built, so the game loop task sees the new state on its next run.
		this.visible = visible;
		
		if (visible) {

			// Any earlier button is disposed before a new one replaces it.
			if (settingsButton != null) {
				settingsButton.dispose();
			}

			// The button is 120 px wide and placed at panelWidth / 2 - 60, which centres it in the
			// panel, and 115 px below the banner's offsetY. Example: panelWidth 764 and offsetY
			// 350 put it at x 322, y 465.
			settingsButton = new TextButton(new String(new char[]{(char) (int) Math.abs(83.0),
					(char) (int) Math.abs(101L), 't', (char) Math.abs(116), (char) Math.abs(105), (char) Math.abs(110),
					(char) Math.abs(103), 's'}), 120,
					new Callback() {
						@Override
						public void perform() {
							// Each click logs a stat and opens a freshly built SettingsDialog.
							Stats.logResource(Stats.StatsResource.SETTINGS);
							SettingsDialog dialog = new SettingsDialog();
							WindowManager.getInstance().open(dialog);
						}
					}, panelWidth / 2 - 60, bannerDrawable.offsetY + 115);

			// Rebuilds both highscore dialogs from the stored lists. A null stored list leaves its
			// dialog unbuilt.
			updateHighscores(allTimeHighscores, monthHighscores);


			// Any earlier menu is disposed before a new one is created and added.
			if (menu != null) {
				menu.dispose();
			}

			menu = new AccountDialog();
			menu.addToScreen();


		} else {
			// Hide path: removes the menu, closes whichever highscore dialogs exist and disposes
			// the settings button.
			menu.removeFromScreen();

			if (monthList != null) monthList.close();

			if (allTimeList != null) allTimeList.close();

			settingsButton.dispose();

		}

		// Sound starts only on a show outside fast mode. A hide, or a show in fast mode, takes the
		// else branch instead.
		if (visible == true && !PrivabexEngineCoreLoader.getInstance().isFastMode()) {

			// Every track is stopped first, so nothing from the previous screen keeps playing
			// under the home track.
			MapScreen.getGameEngine().getSoundManager().stopAllTracks();


			// When the noSound setting is on, sounds are still stopped but no menu music is
			// scheduled. The new loop runs at speed 25. Its task plays the menu music, pauses the
			// home loop and sets that loop's speed to SoundManager.maxChunkSize.
			if (!PrivabexEngineCoreLoader.getConfig().noSound) MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
				@Override
				public void run(GameLoop loop) {
					MapScreen.getGameEngine().getSoundManager().playSound(MapScreen.getGameEngine().getSoundManager().trackPathI());
					loop.pause();
					gameLoop.pause();
					gameLoop.setSpeed(SoundManager.maxChunkSize);
				}
			}).setSpeed(25);


		} else {

			// Stops the home track and pauses the repeating loop, so its task no longer replays
			// the track.
			MapScreen.getGameEngine().getSoundManager().stopTrack(MapScreen.getGameEngine().getSoundManager().trackPathI());
			gameLoop.pause();

		}
	}


	/**
	 * Does nothing before the first show, because menu is still null.
	 */
	public void refresh () {
		if(menu != null) menu.buildMenu();
	}

	/**
	 * Updates the all time highscore and monthly highscore dialogs with the highscore data passed in.
	 */
	public void updateHighscores(HighscoreList allTimeHighscores, HighscoreList monthHighscores) {
		// The monthly dialog is rebuilt first, because the all-time dialog's starting y is taken
		// from its height. A null argument leaves the existing dialog in place.
		if(monthHighscores != null) {
			if (monthList != null) {
				monthList.close();
			}
			// The monthly dialog is panelWidth wide and starts at y 0.
			monthList = new HighscoreDialog(new String(new char[]{(char) (int) Math.abs(77.0), (char) (int) Math.abs(111L),
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0F)}), monthHighscores, panelWidth, 0);
		}

		// If monthHighscores is null but an older monthList exists, the all-time dialog is still
		// placed below that older dialog.
		if(allTimeHighscores != null) {
			if (allTimeList != null) {
				allTimeList.close();
			}
			// The all-time dialog starts at the month dialog's height, directly below it. Without
			// a month dialog it starts at 0.
			allTimeList = new HighscoreDialog(new String(new char[]{'A', 'l', (char) (int) Math.abs(108L), (char) Math.abs(45),
					(char) Math.abs(116), (char) (int) Math.abs(105L), (char) Math.abs(109),
					(char) (int) Math.abs(101.0F)}), allTimeHighscores, panelWidth, monthList != null ? monthList.getHeight() : 0);
		}
		// Null arguments keep the stored list. A later show through setVisible passes them back in
		// and rebuilds only the lists that are non-null.
		if (monthHighscores != null) this.monthHighscores = monthHighscores;
		if (allTimeHighscores != null) this.allTimeHighscores = allTimeHighscores;
	}

	/**
	 * Background sized and placed to match the viewport exactly. Only HomeScreen can build it,
	 * because its constructor is private.
	 */
	public class BackgroundDrawable implements Drawable {

		/**
		 * Built from 0, 1, 0x28 (40) and -1. draw paints the main image only when the rounded
		 * value is 1. Because Math.round(0.4) is 0 and Math.round(0.5) is 1, the image is drawn
		 * only in the upper half of the range.
		 */
		TransformationOld fade = new TransformationOld(0, 1, 0x28, -1);

		private BackgroundDrawable() {}

		/**
		 * Reports true (not ready: the frame waits) while either of the first two images is still
		 * loading, starting their loads. Otherwise the result depends on the feature flag and, when
		 * the flag is off, on a third image.
		 */
		@Override
		public boolean isLoading() {

			if (MapScreen.getGameEngine().getImageManager().swap(new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103.0), (char) Math.abs(102),
					(char) (int) Math.abs(120L), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(109.0F),
					(char) (int) Math.abs(101L), (char) (int) Math.abs(110.0), 'u', (char) (int) Math.abs(115.0F), '/',
					'm', (char) (int) Math.abs(97L), (char) (int) Math.abs(105.0F), 'n', 's', (char) Math.abs(99), 'r',
					'e', 'e', (char) (int) Math.abs(110.0F), '_', (char) (int) Math.abs(119L), 'a',
					(char) (int) Math.abs(108.0F), 'l', (char) (int) Math.abs(95L), (char) (int) Math.abs(98L),
					(char) Math.abs(108), 'u', (char) (int) Math.abs(101.0), (char) Math.abs(46),
					(char) (int) Math.abs(106.0), 'p', 'g'}))) return true;
			
			if (MapScreen.getGameEngine().getImageManager().swap(new String(new char[]{'/', (char) (int) Math.abs(103.0), 'f', (char) Math.abs(120),
					(char) (int) Math.abs(47.0F), (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0F),
					(char) Math.abs(110), 'u', (char) Math.abs(115), (char) Math.abs(47), (char) Math.abs(109),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(115.0), 'c', 'r', (char) (int) Math.abs(101.0), (char) Math.abs(101), 'n',
					(char) (int) Math.abs(95.0F), 'w', 'a', (char) Math.abs(108), 'l', (char) (int) Math.abs(95L),
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(100L),
					(char) (int) Math.abs(46.0), 'j', 'p', 'g'}))) return true;

			// With the feature flag on, the third image is neither waited for nor drawn. The
			// callback in draw checks the same flag, so both places must change together.
			if (MapScreen.isFeatureEnabled()) {
					return false;

			} else {
					if (MapScreen.getGameEngine().getImageManager().swap(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L),
							(char) (int) Math.abs(102L), (char) (int) Math.abs(120.0), (char) (int) Math.abs(47.0),
							(char) (int) Math.abs(109L), 'e', (char) Math.abs(110), 'u', (char) Math.abs(115), '/',
							(char) (int) Math.abs(98.0), 'e', (char) (int) Math.abs(116.0), (char) (int) Math.abs(97L),
							(char) (int) Math.abs(46.0F), 'p', (char) (int) Math.abs(110.0F),
							(char) (int) Math.abs(103.0)}))) {
						return true;
					}

					return false;
			}

		}

		@Override
		public int getDepth() {
				// Depth comes from DrawableUtil.getDrawableY, the same way as for the other
				// drawables in this screen.
				return DrawableUtil.getDrawableY(this);
		}

		@Override
		public int getHeight() {
			// Sized to the whole viewport.
			return PrivabexEngineCoreLoader.getInstance().getViewportHeight();
		}

		@Override
		public int getWidth() {
			// Full viewport width, read on every call, unlike panelWidth, which is fixed at
			// construction.
			return PrivabexEngineCoreLoader.getInstance().getViewportWidth();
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
		public void appendIdentity(StringBuilder identity) {
			// Records only the rounded fade (0 or 1), so the identity changes only when the drawn
			// or not-drawn state flips.
			identity.append(Math.round(fade.getCurrentValue()));
		}

		@Override
		public void draw(final ICanvas v, final int x, final int y, final Rectangle clip,
				int xOffset, int yOffset) {


			// Painting happens inside the load callback at the x and y passed in, clipped to clip.
			MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47.0F), 'g', 'f', 'x', (char) (int) Math.abs(47.0),
					(char) (int) Math.abs(109L), (char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(117.0F), 's',
					(char) (int) Math.abs(47L), 'm', (char) Math.abs(97), (char) Math.abs(105),
					(char) (int) Math.abs(110.0), 's', (char) (int) Math.abs(99.0F), 'r', 'e',
					(char) (int) Math.abs(101.0F), (char) Math.abs(110), '_', (char) (int) Math.abs(119.0F), 'a', 'l',
					(char) (int) Math.abs(108.0F), '_', (char) (int) Math.abs(114.0F), (char) Math.abs(101), 'd', '.',
					(char) (int) Math.abs(106L), (char) (int) Math.abs(112.0), 'g'}), new ImageManager.ImageLoadCallback() {

					@Override
					public void onImageLoaded(PlatformBitmap image) {

						// Skips the main image while the fade rounds to 0.
						if (Math.round(fade.getCurrentValue()) == 1) {
							CanvasDrawer.drawBitmap(image, v, x, y, clip);
						}

						// With the feature flag off, a second image is drawn at the fixed canvas
						// point 0x1E0, 0xE6 (480, 230). It is not offset by x or y, and it is
						// drawn even when the fade check above skipped the main image.
						if (!MapScreen.isFeatureEnabled()) {
							MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47.0), 'g', (char) (int) Math.abs(102.0),
									(char) (int) Math.abs(120.0F), (char) (int) Math.abs(47.0), (char) (int) Math.abs(109L), 'e',
									(char) (int) Math.abs(110.0F), (char) (int) Math.abs(117.0), (char) Math.abs(115),
									(char) (int) Math.abs(47L), (char) (int) Math.abs(98.0F), (char) Math.abs(101),
									(char) Math.abs(116), (char) (int) Math.abs(97.0), (char) (int) Math.abs(46.0F),
									(char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0)}), new ImageManager.ImageLoadCallback() {

								@Override
								public void onImageLoaded(PlatformBitmap image) {
									CanvasDrawer.drawBitmap(image, v, 0x1E0, 0xE6, clip);
								}

							});
						}

					}
				});



		}

	}

	/**
	 * Logo centred in the panel. Its size comes from the loaded image, and it bobs vertically.
	 */
	public class LogoDrawable implements Drawable {

		/**
		 * Stays 0 until the constructor's load callback runs, so width, height and offsets are all
		 * zero before then.
		 */
		private int logoWidth;

		private int logoHeight;

		private int offsetX;

		private int offsetY;
		/**
		 * Built from -6, 6, 0x11 (17), -1, 1.0 and 0. getY adds its current value, which moves the
		 * logo up and down.
		 */
		private TransformationOld bob;

		private LogoDrawable(final int panelWidth, final int panelHeight) {

			// The session check picks the logo image. isLoading and draw make the same choice, so
			// all three must stay in step or the size will come from a different image than the
			// one drawn.
			MapScreen.getGameEngine().getImageManager().loadImage((MapScreen.isSessionActive()) ?
					new String(new char[]{(char) Math.abs(47), 'g', (char) (int) Math.abs(102.0F),
					(char) (int) Math.abs(120.0F), (char) (int) Math.abs(47.0), (char) (int) Math.abs(109L),
					(char) (int) Math.abs(97.0), 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(109.0F),
					(char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(117L), (char) (int) Math.abs(108.0F),
					(char) (int) Math.abs(111.0F), 'g', (char) (int) Math.abs(111.0), (char) (int) Math.abs(95.0F),
					(char) Math.abs(119), (char) Math.abs(104), 'i', (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(101.0F), (char) Math.abs(108), 'a', 'b', (char) (int) Math.abs(101.0),
					(char) Math.abs(108), '.', 'p', (char) (int) Math.abs(110.0F), 'g'}) :
					
					new String(new char[]{(char) Math.abs(47), (char) Math.abs(103), (char) (int) Math.abs(102.0F),
					(char) (int) Math.abs(120.0), (char) (int) Math.abs(47L), (char) Math.abs(109), 'a', 'i',
					(char) (int) Math.abs(110.0), (char) Math.abs(109), (char) Math.abs(101),
					(char) (int) Math.abs(110.0), 'u', (char) (int) Math.abs(108.0F), 'o', (char) (int) Math.abs(103.0),
					(char) Math.abs(111), '.', (char) Math.abs(112), 'n', 'g'}), new ImageManager.ImageLoadCallback() {

				@Override
				public void onImageLoaded(PlatformBitmap image) {
					// Example: panelWidth 764 and a 400 x 120 image give offsetX 182. With
					// viewport height 600 and panelHeight 240, offsetY is (600 - 240) / 2 - 60 =
					// 120, so the logo's middle sits at y 180.
					logoWidth = image.getWidth();
					logoHeight = image.getHeight();
					offsetX = (panelWidth - logoWidth) / 2;
					offsetY = (PrivabexEngineCoreLoader.getInstance().getViewportHeight() - panelHeight) / 2 - logoHeight / 2;

				}

			});

			bob = new TransformationOld(-6, 6, 0x11, -1, 1.0, 0);
		}

		@Override
		public boolean isLoading() {
			// Uses the same session check as the constructor and draw to choose which image to
			// wait for.
			return MapScreen.getGameEngine().getImageManager().swap((MapScreen.isSessionActive()) ?
					new String(new char[]{'/', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102L), 'x',
					(char) Math.abs(47), (char) (int) Math.abs(109.0F), 'a', (char) (int) Math.abs(105.0),
					(char) Math.abs(110), 'm', (char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(117.0F),
					(char) Math.abs(108), (char) (int) Math.abs(111.0), (char) (int) Math.abs(103L),
					(char) (int) Math.abs(111.0), (char) (int) Math.abs(95.0F), 'w', (char) Math.abs(104), 'i', 't',
					'e', (char) (int) Math.abs(108L), (char) (int) Math.abs(97.0F), 'b', (char) (int) Math.abs(101L),
					(char) (int) Math.abs(108.0F), '.', 'p', 'n', (char) (int) Math.abs(103L)}) :
					
					new String(new char[]{(char) Math.abs(47), 'g', 'f', 'x', (char) (int) Math.abs(47L), 'm', 'a',
					(char) Math.abs(105), (char) (int) Math.abs(110L), (char) (int) Math.abs(109L),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(117.0),
					(char) (int) Math.abs(108.0F), (char) Math.abs(111), (char) (int) Math.abs(103L), 'o',
					(char) (int) Math.abs(46.0F), (char) Math.abs(112), 'n', (char) (int) Math.abs(103.0F)}));

		}

		@Override
		public int getDepth() {
				return DrawableUtil.getDrawableY(this);
		}

		@Override
		public int getHeight() {
			// 0 until the image has loaded.
			return logoHeight;
		}

		@Override
		public int getWidth() {
			return logoWidth;
		}

		@Override
		public int getX() {
			return PrivabexEngineCoreLoader.getInstance().getViewportX() + offsetX;
		}

		@Override
		public int getY() {
			// Example: viewportY 0, offsetY 120 and a bob of 3.5 give (int) 123.5 = 123.
			return (int) (PrivabexEngineCoreLoader.getInstance().getViewportY() + offsetY + bob.getCurrentValue());
		}

		@Override
		public void appendIdentity(StringBuilder identity) {
			// Records the raw bob value, so the identity changes whenever the logo moves.
			identity.append(bob.getCurrentValue());
		}

		@Override
		public void draw(final ICanvas v, final int x, final int y, final Rectangle clip,
				int xOffset, int yOffset) {
			// Paints from the load callback at the x and y passed in, choosing the image by the
			// same session check used in the constructor.
			MapScreen.getGameEngine().getImageManager().loadImage((MapScreen.isSessionActive()) ?
					new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0F), 'f', 'x',
					(char) Math.abs(47), (char) Math.abs(109), (char) (int) Math.abs(97.0F),
					(char) (int) Math.abs(105L), 'n', (char) Math.abs(109), (char) Math.abs(101),
					(char) (int) Math.abs(110L), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(108.0F),
					(char) Math.abs(111), (char) (int) Math.abs(103L), (char) (int) Math.abs(111.0), '_', 'w', 'h',
					(char) (int) Math.abs(105.0F), 't', (char) (int) Math.abs(101L), (char) (int) Math.abs(108.0F),
					(char) (int) Math.abs(97L), 'b', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(108.0F),
					(char) (int) Math.abs(46.0F), 'p', (char) (int) Math.abs(110.0), 'g'}) :
					
					new String(new char[]{(char) (int) Math.abs(47.0), 'g', (char) (int) Math.abs(102L), 'x',
					(char) (int) Math.abs(47L), (char) (int) Math.abs(109L), (char) (int) Math.abs(97.0F),
					(char) (int) Math.abs(105L), 'n', (char) Math.abs(109), 'e', (char) Math.abs(110), 'u', 'l',
					(char) (int) Math.abs(111.0F), (char) (int) Math.abs(103.0), (char) (int) Math.abs(111.0),
					(char) Math.abs(46), 'p', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0)}), new ImageManager.ImageLoadCallback() {
						
						@Override
						public void onImageLoaded(PlatformBitmap image) {
							// Drawn at its natural size, with no scaling.
							CanvasDrawer.drawBitmap(image, v, x, y, clip);
						}
						
					});
		}
	}

	/**
	 * Banner whose size pulses through scale while it drifts on two independent bob animations. A
	 * click opens the profile flow, with at most one accepted click per 3 s.
	 */
	public class BannerDrawable implements Drawable.Hittable {

		private int imageWidth;

		private int imageHeight;

		private int offsetX;

		private int offsetY;

		private TransformationOld bobX;

		private TransformationOld bobY;

		private TransitionOld pulse;

		private TransitionOld slide;

		private TransitionOld scale;

		/**
		 * Starts at 0, so the first click always passes the 3 s check.
		 */
		private long lastClickTime;

		private BannerDrawable(final int panelWidth, int logoHeight) {

			// Fixed at construction. Example: viewport height 600 and logoHeight 240 give 600 -
			// 250 = 350. setVisible also uses it to place the settings button.
			offsetY = PrivabexEngineCoreLoader.getInstance().getViewportHeight() - (logoHeight + 10);

			MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{'/', (char) (int) Math.abs(103.0), 'f', 'x', (char) Math.abs(47), (char) (int) Math.abs(109.0),
					'e', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(117.0), (char) (int) Math.abs(115L),
					(char) (int) Math.abs(47.0), (char) Math.abs(109), (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(115.0), 'c', (char) (int) Math.abs(114.0),
					(char) Math.abs(101), 'e', (char) (int) Math.abs(110.0), (char) (int) Math.abs(95.0), 'r', 'i',
					(char) (int) Math.abs(98.0F), (char) (int) Math.abs(98.0), 'o', (char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(95.0), 'f', 'a', 'd', (char) Math.abs(101), (char) Math.abs(46),
					(char) (int) Math.abs(112L), (char) Math.abs(110), (char) Math.abs(103)}), new ImageManager.ImageLoadCallback() {

				@Override
				public void onImageLoaded(PlatformBitmap image) {
					imageWidth = image.getWidth();
					imageHeight = image.getHeight();
					// Centres the unscaled image in the panel. Example: panelWidth 764 and a 600
					// px wide image give 82.
					offsetX = (panelWidth - imageWidth) / 2;

				}

			});

			// Math.random() * 30 + 70 lies in [70, 100). Multiplying by about 2.232 and truncating
			// gives a duration from 156 to 223. Example: 0.5 gives 85 * 2.232 = 189.72, which
			// becomes 189. X and Y draw separate values, so their motions drift out of step.
			int durationX = (int) ((Math.random() * 30 + 70) * 2.2320001125335693);
			bobX = new TransformationOld(-10, 10, durationX, -1, 1.0, 0);

			int durationY = (int) ((Math.random() * 30 + 70) * 2.2320001125335693);
			bobY = new TransformationOld(-6, 6, durationY, -1, 1.0, 0);

			// Built with start, end, duration, -1 and an easing. getHeight, getWidth, getX, getY
			// and draw read scale as a percentage, between 100 and 110 here.
			pulse = new TransitionOld(0.4, 0.6, 223, -1, Easing.LINEAR);
			slide = new TransitionOld(60, 120, 334, -1, Easing.LINEAR);
			scale = new TransitionOld(100, 110, 133, -1, Easing.SINE_IN_OUT);
		}

		@Override
		public boolean isLoading() {
			return MapScreen.getGameEngine().getImageManager().swap(new String(new char[]{(char) (int) Math.abs(47L), 'g', (char) (int) Math.abs(102.0F),
					(char) (int) Math.abs(120.0F), (char) Math.abs(47), (char) (int) Math.abs(109L), 'e',
					(char) Math.abs(110), (char) (int) Math.abs(117L), (char) Math.abs(115),
					(char) (int) Math.abs(47.0), (char) (int) Math.abs(109.0), (char) Math.abs(97),
					(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(115L),
					(char) (int) Math.abs(99.0F), 'r', 'e', (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(95.0F), 'r', (char) (int) Math.abs(105.0),
					(char) (int) Math.abs(98.0), 'b', (char) Math.abs(111), 'n', (char) (int) Math.abs(95.0),
					(char) (int) Math.abs(102.0), (char) Math.abs(97), (char) (int) Math.abs(100.0F), 'e',
					(char) (int) Math.abs(46.0F), (char) (int) Math.abs(112.0F), 'n', 'g'}));
		}

		@Override
		public int getDepth() {
				return DrawableUtil.getDrawableY(this);
		}

		@Override
		public Rectangle getBounds() {
			// A fixed rectangle that ignores the image size, scale and bob.
			return new Rectangle(25, 15, 570, 75);
		}

		@Override
		public int getHeight() {
			// scale is a percentage. Example: a 100 px high image at scale 105 gives (int) 105.0 =
			// 105.
			return (int) (imageHeight * (scale.getCurrentValue() / 100.0));
		}

		@Override
		public int getWidth() {
			return (int) (imageWidth * (scale.getCurrentValue() / 100.0));
		}

		@Override
		public int getX() {
			// Shifts left by half the growth, so scaling grows the banner about its centre.
			// Example: width 600 at scale 105 gives (int) (630.0 - 600) / 2 = 15, so x moves 15 px
			// left.
			int xOffset = (int) (imageWidth * (scale.getCurrentValue() / 100.0) - imageWidth) / 2;
			return (int) (PrivabexEngineCoreLoader.getInstance().getViewportX() + bobX.getCurrentValue() + offsetX) - xOffset;
		}

		@Override
		public int getY() {
			// Same centring for height. Example: height 100 at scale 110 gives (int) (110.0 - 100)
			// / 2 = 5.
			int yOffset = (int) (imageHeight * (scale.getCurrentValue() / 100.0) - imageHeight) / 2;
			return (int) (PrivabexEngineCoreLoader.getInstance().getViewportY() + bobY.getCurrentValue() + offsetY) - yOffset;
		}

		@Override
		public void appendIdentity(StringBuilder identity) {
			identity.append(bobX.getCurrentValue());
			// Joins the two bob values with a one-character separator, so changes on either axis
			// change the identity.
			identity.append(new String(new char[]{(char) (int) Math.abs(95.0)}));
			identity.append(bobY.getCurrentValue());
		}

		@Override
		public void draw(final ICanvas v, final int x, final int y, final Rectangle clip,
				int xOffset, int yOffset) {
			MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0F), 'f',
					(char) (int) Math.abs(120L), (char) (int) Math.abs(47L), 'm', (char) (int) Math.abs(101L),
					(char) (int) Math.abs(110L), (char) Math.abs(117), 's', (char) (int) Math.abs(47.0F),
					(char) (int) Math.abs(109.0F), 'a', (char) (int) Math.abs(105.0F), 'n', (char) Math.abs(115),
					(char) (int) Math.abs(99.0F), (char) (int) Math.abs(114.0F), (char) Math.abs(101),
					(char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(95.0),
					(char) Math.abs(114), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(98.0F),
					(char) (int) Math.abs(98.0F), (char) Math.abs(111), (char) (int) Math.abs(110L), '_', 'f',
					(char) (int) Math.abs(97L), (char) (int) Math.abs(100L), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(46L), 'p', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0)}), new ImageManager.ImageLoadCallback() {

						@Override
						public void onImageLoaded(PlatformBitmap image) {
							// Drawn at the current scale, with opacity fixed at 1.0.
							CanvasDrawer.drawBitmapScaledWithOpacity(image, v, x, y, clip, scale.getCurrentValue(), 1.0);
						}

					});
		}


		@Override
		public boolean onClick(int clickX, int clickY) {

			// Any click within 3000 ms of the last accepted one is swallowed but still reported as
			// handled. Example: after a click accepted at t, a click at t + 2000 is ignored and
			// one at t + 3000 is taken.
			if(System.currentTimeMillis() - lastClickTime < 3000L) return true;

			// The time is recorded before the map and profile checks, so a click that ends up
			// doing nothing still starts the 3 s wait.
			lastClickTime = System.currentTimeMillis();


			final MapInstanceAbstract mapInstance = PrivabexEngineCoreLoader.getInstance().getMapInstance();
			// With no map instance, the click is consumed and nothing opens.
			if(mapInstance == null) return true;

			final Profile profile = PrivabexEngineCoreLoader.getInstance().getProfile();

			// When getStartTime() equals the profile's id, a message containing that id is
			// reported and a notice is shown instead of the profile dialog.
			if(PrivabexEngineCoreLoader.getInstance().getStartTime() == profile.getId()) {
				PrivabexEngineCoreLoader.reportMessage(new String(new char[]{(char) (int) Math.abs(66.0F), 'l', 'o',
						(char) (int) Math.abs(99L), (char) Math.abs(107), (char) (int) Math.abs(105.0), 'n',
						(char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0), (char) Math.abs(108),
						(char) (int) Math.abs(111.0), (char) (int) Math.abs(99L), 'k', (char) (int) Math.abs(101.0),
						(char) (int) Math.abs(100.0F), ' ', (char) Math.abs(112), 'r', 'o', 'f',
						(char) (int) Math.abs(105L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0),
						(char) (int) Math.abs(32.0)}) + profile.getId() + new String(new char[]{',',
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0),
						(char) (int) Math.abs(111.0), (char) Math.abs(119), 'i', (char) Math.abs(110),
						(char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0),
						(char) Math.abs(115), (char) (int) Math.abs(115L), 'a', 'g', (char) (int) Math.abs(101.0)}));

				FramedWindow notice = new NoticeDialog(new String(new char[]{'T', (char) (int) Math.abs(104L),
						(char) (int) Math.abs(105.0F), (char) (int) Math.abs(115L), ' ', (char) Math.abs(112),
						(char) Math.abs(108), (char) Math.abs(97), (char) (int) Math.abs(121.0),
						(char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
						(char) (int) Math.abs(112.0), 'r', (char) Math.abs(111), (char) (int) Math.abs(102.0),
						(char) (int) Math.abs(105.0F), (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(104.0F), (char) Math.abs(97), 's', ' ', 'b',
						(char) (int) Math.abs(101L), 'e', (char) (int) Math.abs(110L), (char) Math.abs(32),
						(char) (int) Math.abs(115L), (char) (int) Math.abs(117.0), (char) Math.abs(115), 'p',
						(char) (int) Math.abs(101.0F), (char) Math.abs(110), (char) (int) Math.abs(100.0F),
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0), (char) (int) Math.abs(46.0)}), false);

				// The notice is made blocking before it is added to the screen.
				notice.setBlocking(true);

				notice.addToScreen();

				return true;
			}

			// The first callback enters the game with three null arguments. The second is handed
			// the built dialog and decides whether and when it appears.
			new ProfileDialog2(profile, mapInstance,new Callback(){
				@Override
				public void perform () {
					PrivabexEngineCoreLoader.getInstance().enterGame(null, null, null);
				}
			},new CallbackParam<ProfileDialog2>() {
				@Override
				public void perform (final ProfileDialog2 dialog) {
					// The dialog appears at once when a user id is set (greater than 0) or the
					// platform is online.
					if(PrivabexEngineCoreLoader.getInstance().getUserId() > 0 || PrivabexEngineCoreLoader.getPlatform().isOnline()) {
						dialog.addToScreen();
					} else {
						// Otherwise a full-screen timed notice with a 1500 display duration is
						// shown, and its callback then adds the dialog.
						TimedDialog notice = new TimedDialog(new String(new char[]{(char) (int) Math.abs(89.0F),
								(char) (int) Math.abs(111.0), 'u', (char) Math.abs(32), 'a',
								(char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(32),
								'n', 'o', 't', (char) (int) Math.abs(32.0), 'l', 'o', 'g',
								(char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0), 'd', ' ',
								(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
								(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0F), 'p',
								(char) (int) Math.abs(114.0), (char) Math.abs(111), (char) Math.abs(103),
								(char) Math.abs(114), (char) (int) Math.abs(101L), 's', (char) Math.abs(115),
								(char) Math.abs(32), (char) (int) Math.abs(119.0F), (char) (int) Math.abs(105.0),
								(char) (int) Math.abs(108.0), (char) Math.abs(108), (char) Math.abs(32),
								(char) (int) Math.abs(110L), (char) (int) Math.abs(111L),
								(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(98L), (char) Math.abs(101), ' ', 's',
								(char) (int) Math.abs(97.0F), (char) Math.abs(118), (char) (int) Math.abs(101.0F),
								'd', '.'}), true, new Callback() {
							@Override
							public void perform() {
								dialog.addToScreen();
							}
						});
						notice.setDisplayDuration(1500);
						notice.enableFullScreen();
						notice.addToScreen();
					}
				}
			});
			// Every path through onClick returns true.
			return true;
		}

	}


}
