/*
 * Shows timed hint dialogs, each made of an image and a text, and decides when each may appear or
 * must stop appearing. Each Hint pairs a persisted cookie with a condition on the player's
 * Profile, a tick interval, a show cap and a flag for whether it needs re-arming after each show.
 * A caller drives tick() repeatedly: it waits while the last dialog is still active, dismisses any
 * hint whose profile condition now holds, and otherwise shows at most one due hint. Showing goes
 * through showHint, which has the hint load its image through the engine's ImageManager; when the
 * image arrives, the hint hands a finished TimedDialog back through a callback, which records it,
 * sets its duration and adds it to the screen. Dismissal writes the hint's cookie and the Hint
 * constructor reads it back, so dismissals outlive the manager; enableHint, dismissHint,
 * restoreHint and resetHints let other code arm or clear hints by cookie.
 */
package privabex.engine.client.ui.dialog.hints;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;

/**
 * Owns the hint list and the one dialog handed back by the last show; every scheduling decision is
 * made in tick from these two fields and each Hint's own counters.
 */
public class HintManager {

	/**
	 * Last dialog delivered by showHint's callback; it is never cleared, so tick relies on
	 * isActive() to tell whether it is still on screen.
	 */
	private TimedDialog dialog;
	/**
	 * List order matters: tick walks it from the start and shows only the first due hint, so an
	 * earlier entry wins when several are due on the same tick. initHints replaces the whole list
	 * rather than editing it.
	 */
	private List<Hint> hints;

	public HintManager(){
		// Building the list here also loads persisted state, because each Hint constructor reads
		// its cookie to decide whether it starts dismissed.
		initHints();
	}

	/**
	 * Builds a fresh list of anonymous Hint subclasses. The constructor arguments are cookie,
	 * dialog display duration, interval in ready ticks, show cap (0 means no cap) and repeatable.
	 * Setting ticks after construction shortens only the first wait, because tick resets the
	 * counter to 0 after every show.
	 */
	private void initHints(){
		hints = new ArrayList<Hint>();

		// Not repeatable, so it starts ready and stays ready after each show; it reappears every
		// interval until 4 shows or until the cash condition dismisses it.
		Hint h = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_SELL, 6000, 3600, 4, false) {

			@Override
			void show(CallbackParam<TimedDialog> callback) {
				// The dialog is built only once the image has loaded, so nothing reaches the
				// screen until loadImage calls this listener back.
				ImageManager.ImageLoadCallback listener = new ImageManager.ImageLoadCallback() {
					@Override
					public void onImageLoaded(PlatformBitmap image) {
						// Hands the finished dialog to the callback given by showHint, which sets
						// its duration and puts it on screen.
						callback.perform(new TimedDialog(image,
								new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(101.0F),
								(char) (int) Math.abs(108L), (char) (int) Math.abs(108L), ' ', 'p', 'r',
								(char) (int) Math.abs(111L), (char) Math.abs(100), 'u', (char) (int) Math.abs(99.0),
								(char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), (char) Math.abs(111),
								(char) (int) Math.abs(110.0), (char) (int) Math.abs(32L), 't', (char) Math.abs(104),
								(char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), 's', 't', 'r',
								(char) (int) Math.abs(101.0F), (char) Math.abs(101), 't', ' ',
								(char) (int) Math.abs(102L), 'o', (char) (int) Math.abs(114.0F), (char) Math.abs(32),
								'f', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0F), (char) Math.abs(116),
								' ', (char) (int) Math.abs(109.0F), (char) Math.abs(111), (char) Math.abs(110), 'e',
								(char) (int) Math.abs(121L), '!'})));
					}
				};
				// hasOfflineAccess selects one of two image assets; the same listener and text are
				// used with either.
				if (MapScreen.hasOfflineAccess())
					MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0),
							(char) (int) Math.abs(102L), (char) Math.abs(120), (char) (int) Math.abs(47L), 'h',
							(char) (int) Math.abs(105L), (char) Math.abs(110), (char) (int) Math.abs(116.0),
							(char) (int) Math.abs(115L), '/', (char) (int) Math.abs(104.0), (char) (int) Math.abs(105L),
							(char) (int) Math.abs(110.0F), (char) (int) Math.abs(116L), '_',
							(char) (int) Math.abs(115L), 'e', (char) Math.abs(108), (char) (int) Math.abs(108.0), '_',
							(char) (int) Math.abs(116L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(117L),
							(char) (int) Math.abs(99.0F), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(46.0),
							(char) (int) Math.abs(112.0), 'n', (char) (int) Math.abs(103.0)}), listener);
				else
					MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103.0), 'f',
							(char) (int) Math.abs(120.0), '/', 'h', (char) (int) Math.abs(105.0),
							(char) (int) Math.abs(110.0), 't', (char) (int) Math.abs(115L), '/', 'h',
							(char) Math.abs(105), 'n', 't', (char) (int) Math.abs(95L), 's',
							(char) (int) Math.abs(101L), (char) (int) Math.abs(108.0), (char) (int) Math.abs(108.0F),
							(char) (int) Math.abs(95.0F), (char) Math.abs(109), (char) (int) Math.abs(111.0F),
							(char) (int) Math.abs(117L), 's', (char) (int) Math.abs(101.0), (char) (int) Math.abs(46.0),
							'p', 'n', (char) (int) Math.abs(103.0F)}), listener);
			}

			@Override
			boolean isEligible(Profile profile) {
				// Strict comparison: cash of exactly 2 keeps the hint alive, 3 dismisses it.
				return profile.getCash() > 2;
			}

		};

		// tick compares the old value (ticks++ > interval), so starting at 1200 with interval 3600
		// the check fails for old values 1200 through 3600 and first passes on the 2402nd ready
		// tick instead of the 3602nd.
		h.ticks = 1200;
		hints.add(h);

		// Repeatable, so it starts unready and shows only after enableHint. A cap of 0 means no
		// show limit, so it keeps returning on each enable until drugs are held or it is
		// dismissed. With interval 30 and ticks at 0, old values 0 through 30 fail, so it appears
		// on the 32nd ready tick after arming.
		h = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_BUYPRODUCTFROMDEALER, 5000, 30, 0, true) {

			@Override
			void show(CallbackParam<TimedDialog> callback) {
				ImageManager.ImageLoadCallback listener = new ImageManager.ImageLoadCallback() {

					@Override
					public void onImageLoaded(PlatformBitmap image) {
						callback.perform(new TimedDialog(image,
								new String(new char[]{'B', 'u', (char) Math.abs(121), (char) Math.abs(32), 'p',
								(char) (int) Math.abs(114.0), (char) Math.abs(111), (char) (int) Math.abs(100.0F),
								(char) Math.abs(117), (char) (int) Math.abs(99L), (char) (int) Math.abs(116.0F), ' ',
								'f', (char) (int) Math.abs(114.0F), (char) Math.abs(111), (char) (int) Math.abs(109.0F),
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0F),
								(char) (int) Math.abs(116.0F), (char) (int) Math.abs(114.0F), (char) Math.abs(101),
								(char) (int) Math.abs(101.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0),
								'd', (char) (int) Math.abs(101.0), 'a', (char) (int) Math.abs(108.0), 'e',
								(char) (int) Math.abs(114.0), (char) Math.abs(115), (char) (int) Math.abs(46L)})));
					}

				};

				// Same two-asset choice by offline access as the sell hint.
				if (MapScreen.hasOfflineAccess())
					MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47.0F), 'g', (char) (int) Math.abs(102L),
							(char) Math.abs(120), '/', (char) Math.abs(104), 'i', 'n', (char) Math.abs(116), 's',
							(char) (int) Math.abs(47L), (char) (int) Math.abs(104.0F), (char) Math.abs(105), 'n', 't',
							'_', (char) (int) Math.abs(98L), (char) (int) Math.abs(117.0), (char) (int) Math.abs(121L),
							(char) (int) Math.abs(95.0), 'p', (char) (int) Math.abs(114L), (char) Math.abs(111),
							(char) (int) Math.abs(100L), 'u', 'c', (char) (int) Math.abs(116L), (char) Math.abs(95),
							(char) (int) Math.abs(116L), (char) (int) Math.abs(111.0), 'u', 'c',
							(char) (int) Math.abs(104L), (char) (int) Math.abs(46.0F), (char) (int) Math.abs(112.0F),
							(char) Math.abs(110), (char) (int) Math.abs(103L)}), listener);
				else
					MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47.0F), 'g', (char) (int) Math.abs(102.0F), 'x',
							(char) (int) Math.abs(47L), 'h', (char) (int) Math.abs(105L), 'n', 't',
							(char) (int) Math.abs(115.0), (char) (int) Math.abs(47.0), 'h', (char) Math.abs(105), 'n',
							(char) Math.abs(116), '_', 'b', (char) Math.abs(117), (char) Math.abs(121), '_',
							(char) Math.abs(112), 'r', 'o', 'd', (char) (int) Math.abs(117L), 'c',
							(char) (int) Math.abs(116L), '_', (char) (int) Math.abs(109.0), 'o',
							(char) (int) Math.abs(117.0), (char) (int) Math.abs(115.0F), 'e',
							(char) (int) Math.abs(46L), (char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0F),
							(char) (int) Math.abs(103.0F)}), listener);

			}

			@Override
			boolean isEligible(Profile profile) {
				// Any positive drug count dismisses the hint on the next tick.
				return profile.getDrugs() > 0;
			}

		};
		hints.add(h);

		// Repeatable with a cap of 3: after the third show tick dismisses it and writes its
		// cookie, even if the respect condition never held.
		h = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_KILLFORMONEY, 5000, 30, 3, true) {

			@Override
			void show(CallbackParam<TimedDialog> callback) {
				ImageManager.ImageLoadCallback listener = new ImageManager.ImageLoadCallback() {

					@Override
					public void onImageLoaded(PlatformBitmap image) {
						callback.perform(new TimedDialog(image,
								new String(new char[]{'Y', 'o', (char) (int) Math.abs(117.0F), ' ',
								(char) (int) Math.abs(99.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(110L),
								(char) (int) Math.abs(32.0F), 'g', 'e', (char) (int) Math.abs(116L),
								(char) (int) Math.abs(32L), 'c', (char) (int) Math.abs(97L),
								(char) (int) Math.abs(115.0), (char) Math.abs(104), ' ', 'f', 'r', (char) Math.abs(111),
								(char) (int) Math.abs(109L), (char) (int) Math.abs(32L), 'd', (char) Math.abs(101),
								(char) (int) Math.abs(102L), (char) (int) Math.abs(101.0), 'a',
								(char) (int) Math.abs(116.0F), (char) Math.abs(101), (char) (int) Math.abs(100L),
								(char) Math.abs(32), 'e', (char) (int) Math.abs(110L), 'e', 'm', 'i',
								(char) (int) Math.abs(101.0), (char) Math.abs(115), '.'})));
					}
				};
				// A single image path is used here whatever the offline-access state.
				MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103L), 'f',
						(char) Math.abs(120), '/', (char) Math.abs(104), (char) (int) Math.abs(105L),
						(char) (int) Math.abs(110.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(115L),
						(char) (int) Math.abs(47.0F), 'h', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
						(char) (int) Math.abs(116L), (char) Math.abs(95), (char) (int) Math.abs(107.0), 'i',
						(char) Math.abs(108), (char) (int) Math.abs(108L), (char) Math.abs(102),
						(char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), 'm', 'o',
						(char) (int) Math.abs(110.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(121L),
						(char) (int) Math.abs(46L), (char) Math.abs(112), (char) (int) Math.abs(110.0F), 'g'}), listener);
			}

			@Override
			boolean isEligible(Profile profile) {
				// Inclusive: respect equal to the constant already dismisses the hint.
				return (profile.getRespect() >= GameConstants.KILL_FOR_MONEY_RANK);
			}

		};
		hints.add(h);

		// Same timing as the previous hint: re-armed by enableHint, 32 ready ticks per wait,
		// capped at 3 shows.
		h = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_RESPECT, 5000, 30, 3, true) {

			@Override
			void show(CallbackParam<TimedDialog> callback) {
				ImageManager.ImageLoadCallback listener = new ImageManager.ImageLoadCallback() {

					@Override
					public void onImageLoaded(PlatformBitmap image) {
						callback.perform(new TimedDialog(image,
								new String(new char[]{(char) Math.abs(75), (char) (int) Math.abs(105L), 'l',
								(char) (int) Math.abs(108.0), (char) (int) Math.abs(32L), (char) Math.abs(101), 'n',
								(char) (int) Math.abs(101L), 'm', (char) (int) Math.abs(105.0),
								(char) (int) Math.abs(101.0), 's', (char) (int) Math.abs(32L), 'a', 'n',
								(char) (int) Math.abs(100.0F), (char) Math.abs(32), (char) (int) Math.abs(98.0), 'u',
								'y', (char) (int) Math.abs(32.0), (char) (int) Math.abs(119.0F),
								(char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(108.0),
								(char) (int) Math.abs(116.0), (char) Math.abs(104), ' ', 'i', 't', (char) Math.abs(101),
								(char) (int) Math.abs(109L), (char) (int) Math.abs(115.0F), ' ',
								(char) (int) Math.abs(60L), (char) (int) Math.abs(98L), 'r',
								(char) (int) Math.abs(47.0F), (char) (int) Math.abs(62.0), (char) Math.abs(116), 'o',
								' ', 'e', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0),
								(char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(114.0F), (char) Math.abs(101), (char) (int) Math.abs(115.0),
								(char) (int) Math.abs(112L), (char) (int) Math.abs(101.0F),
								(char) (int) Math.abs(99.0F), 't', (char) (int) Math.abs(33.0)})));
					}

				};
				MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{'/', (char) (int) Math.abs(103.0), 'f', (char) (int) Math.abs(120L),
						'/', 'h', 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(116L), 's',
						(char) Math.abs(47), (char) (int) Math.abs(104L), 'i', (char) Math.abs(110),
						(char) Math.abs(116), (char) Math.abs(95), 'r', (char) (int) Math.abs(101.0),
						(char) (int) Math.abs(115L), (char) (int) Math.abs(112.0), (char) Math.abs(101), 'c',
						(char) (int) Math.abs(116.0F), (char) (int) Math.abs(46.0), 'p', (char) (int) Math.abs(110.0F),
						'g'}), listener);
			}

			@Override
			boolean isEligible(Profile profile) {
				// Strict: respect of 30 keeps the hint, 31 dismisses it.
				return (profile.getRespect() > 30);
			}

		};
		hints.add(h);

		// Repeatable with a cap of 1, so it appears at most once after being armed through
		// enableHint.
		h = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_DRUGPANEL, 6000, 30, 1, true) {

			@Override
			void show(CallbackParam<TimedDialog> callback) {
				ImageManager.ImageLoadCallback listener = new ImageManager.ImageLoadCallback() {

					@Override
					public void onImageLoaded(PlatformBitmap image) {
						callback.perform(new TimedDialog(image,
								new String(new char[]{(char) (int) Math.abs(84L), 'h', 'i', (char) (int) Math.abs(115L),
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0), (char) (int) Math.abs(97L),
								(char) (int) Math.abs(110L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(108.0),
								' ', 's', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(111.0F), 'w', 's',
								(char) (int) Math.abs(32.0F), 'h', 'o', (char) Math.abs(119),
								(char) (int) Math.abs(32L), (char) (int) Math.abs(109.0), 'u', 'c',
								(char) (int) Math.abs(104L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L),
								'r', (char) (int) Math.abs(111.0), (char) (int) Math.abs(100.0F),
								(char) (int) Math.abs(117.0), 'c', (char) (int) Math.abs(116L),
								(char) (int) Math.abs(32.0), (char) (int) Math.abs(121.0F),
								(char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0F), (char) Math.abs(32), 'a',
								(char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(32L), 'c', (char) Math.abs(97),
								(char) Math.abs(114), (char) Math.abs(114), 'y', 'i', 'n', (char) (int) Math.abs(103L),
								'.'})));
					}

				};
				MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47L), 'g', (char) (int) Math.abs(102.0F),
						(char) Math.abs(120), (char) Math.abs(47), (char) Math.abs(104), (char) (int) Math.abs(105.0),
						'n', (char) (int) Math.abs(116.0F), 's', '/', 'h', (char) (int) Math.abs(105.0), 'n',
						(char) (int) Math.abs(116.0F), (char) Math.abs(95), 'd', (char) Math.abs(114),
						(char) (int) Math.abs(117.0), 'g', (char) (int) Math.abs(115.0F), 'p', (char) Math.abs(97), 'n',
						'e', 'l', (char) Math.abs(46), 'p', (char) Math.abs(110), 'g'}), listener);
			}

			@Override
			boolean isEligible(Profile profile) {
				// Strict: cash must exceed 20 for the hint to be dismissed.
				return profile.getCash() > 20;
			}

			@Override
			public void onShown() {
				// this is a one-shot hint, so we dismiss it immediately after
				// showing.
				setDismissed(true);
			}

		};
		hints.add(h);

		// Repeatable, but its onShown re-arms it, so one enableHint is enough for it to repeat
		// every interval until 4 shows. Starting at 3420 against 3600, the first show comes after
		// 182 ready ticks; later ones need 3602 because tick resets the counter to 0.
		h = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_RECRUITING, 6000, 3600, 4, true) {

			@Override
			void show(CallbackParam<TimedDialog> callback) {
				ImageManager.ImageLoadCallback listener = new ImageManager.ImageLoadCallback() {

					@Override
					public void onImageLoaded(PlatformBitmap image) {
						callback.perform(new TimedDialog(image,
								new String(new char[]{(char) Math.abs(82), (char) (int) Math.abs(101.0F), 'c',
								(char) (int) Math.abs(114.0F), (char) (int) Math.abs(117.0F),
								(char) (int) Math.abs(105L), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0),
								'w', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F), 'k',
								(char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0), 's', ' ',
								(char) Math.abs(116), (char) Math.abs(111), ' ', 'h', (char) (int) Math.abs(101L),
								(char) (int) Math.abs(108.0F), 'p', (char) Math.abs(32), (char) (int) Math.abs(121.0),
								(char) Math.abs(111), (char) (int) Math.abs(117.0F), ' ', (char) Math.abs(111),
								(char) (int) Math.abs(117.0), (char) Math.abs(116), (char) Math.abs(33)})));
					}

				};
				// Chooses between two image assets by offline access, like the sell hint.
				if (MapScreen.hasOfflineAccess())
					MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{'/', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0),
							(char) (int) Math.abs(120.0F), (char) (int) Math.abs(47L), (char) Math.abs(104),
							(char) Math.abs(105), (char) (int) Math.abs(110.0), 't', 's', (char) (int) Math.abs(47L),
							(char) (int) Math.abs(104.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0),
							't', '_', (char) (int) Math.abs(114L), (char) Math.abs(101), (char) (int) Math.abs(99L),
							(char) (int) Math.abs(114.0), (char) Math.abs(117), 'i', 't', '_',
							(char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0),
							'c', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(46.0F), 'p',
							(char) (int) Math.abs(110.0), 'g'}), listener);
				else
					MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{'/', 'g', (char) Math.abs(102), (char) (int) Math.abs(120L), '/',
							(char) (int) Math.abs(104.0F), 'i', (char) (int) Math.abs(110.0), (char) Math.abs(116),
							(char) (int) Math.abs(115L), '/', 'h', 'i', (char) Math.abs(110), (char) Math.abs(116), '_',
							(char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(99.0), 'r',
							(char) (int) Math.abs(117.0), (char) (int) Math.abs(105L), 't', '_', 'm',
							(char) Math.abs(111), (char) Math.abs(117), 's', 'e', '.', (char) Math.abs(112),
							(char) (int) Math.abs(110.0), 'g'}), listener);
			}

			@Override
			boolean isEligible(Profile profile) {
				// Dismissed as soon as the profile has any worker at all.
				return !profile.getWorkers().isEmpty();
			}

			// Runs after tick has cleared ready and applied the show cap, so this re-arms the hint
			// only while it is not dismissed; once the fourth show dismisses it, it stays unready.
			@Override
			public void onShown() {
				if (!isDismissed())
					setReady(true);
			}

		};
		// With interval 3600, old values 3420 through 3600 fail, so the first show comes on the
		// 182nd ready tick.
		h.ticks = 3420;
		hints.add(h);

		// Same scheme as the recruiting hint: armed once, re-arms itself after each show, capped
		// at 4 shows, with a longer display duration.
		h = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_DEPLOY, 7000, 3600, 4, true) {

			@Override
			void show(CallbackParam<TimedDialog> callback) {
				ImageManager.ImageLoadCallback listener = new ImageManager.ImageLoadCallback() {

					@Override
					public void onImageLoaded(PlatformBitmap image) {
						callback.perform(new TimedDialog(image,
								new String(new char[]{(char) (int) Math.abs(68.0), 'e', (char) (int) Math.abs(112.0),
								'l', (char) (int) Math.abs(111.0), 'y', (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(119.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(114L),
								(char) (int) Math.abs(107L), (char) Math.abs(101), (char) (int) Math.abs(114.0F),
								(char) Math.abs(115), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0F),
								(char) (int) Math.abs(111.0), (char) (int) Math.abs(32.0), 's', 'e', 'l',
								(char) (int) Math.abs(108.0), ' ', 'p', 'r', (char) (int) Math.abs(111.0),
								(char) (int) Math.abs(100.0), 'u', (char) (int) Math.abs(99.0F),
								(char) (int) Math.abs(116L), ' ', (char) Math.abs(97), (char) (int) Math.abs(110.0F),
								'd', (char) (int) Math.abs(32.0F), (char) Math.abs(101), 'a',
								(char) (int) Math.abs(114.0F), 'n', (char) (int) Math.abs(32.0F), 'm',
								(char) (int) Math.abs(111.0F), (char) Math.abs(110), (char) (int) Math.abs(101.0F),
								(char) (int) Math.abs(121L), (char) Math.abs(32), 'f', 'o', 'r',
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(121.0),
								(char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0F),
								(char) (int) Math.abs(33.0)})));
					}

				};
				if (MapScreen.hasOfflineAccess())
					MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{'/', 'g', (char) (int) Math.abs(102.0),
							(char) (int) Math.abs(120.0), '/', 'h', (char) (int) Math.abs(105.0F), (char) Math.abs(110),
							(char) (int) Math.abs(116.0F), 's', '/', (char) (int) Math.abs(104L), 'i',
							(char) (int) Math.abs(110L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(95L), 'd',
							(char) (int) Math.abs(101L), (char) (int) Math.abs(112L), (char) (int) Math.abs(108L),
							(char) (int) Math.abs(111.0), (char) (int) Math.abs(121.0F), '_',
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0), 'u', 'c', 'h',
							(char) (int) Math.abs(46L), (char) (int) Math.abs(112.0F), 'n', 'g'}), listener);
				else
					MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0),
							(char) Math.abs(102), (char) Math.abs(120), (char) (int) Math.abs(47.0), 'h',
							(char) Math.abs(105), (char) (int) Math.abs(110.0), 't', 's', (char) Math.abs(47),
							(char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(95L), (char) (int) Math.abs(100.0F),
							(char) (int) Math.abs(101L), 'p', (char) (int) Math.abs(108.0F), 'o', (char) Math.abs(121),
							(char) Math.abs(95), (char) (int) Math.abs(109L), (char) (int) Math.abs(111.0),
							(char) (int) Math.abs(117L), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0),
							'.', (char) (int) Math.abs(112.0), (char) (int) Math.abs(110L), 'g'}), listener);
			}

			@Override
			boolean isEligible(Profile profile) {
				// Either list being non-empty is enough; the hint stays only while there are
				// neither free workers nor soldiers.
				return profile.getFreeWorkers().size() > 0 || profile.getSoldiers().size() > 0;
			}

			@Override
			public void onShown() {
				if (!isDismissed())
					setReady(true);
			}

		};
		h.ticks = 3420;
		hints.add(h);

		// Same self-re-arming scheme as the recruiting and deploy hints, capped at 4 shows.
		h = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_EQUIP, 7000, 3600, 4, true) {

			@Override
			void show(CallbackParam<TimedDialog> callback) {
				ImageManager.ImageLoadCallback listener = new ImageManager.ImageLoadCallback() {

					@Override
					public void onImageLoaded(PlatformBitmap image) {
						callback.perform(new TimedDialog(image,
								new String(new char[]{'E', (char) (int) Math.abs(113L), (char) (int) Math.abs(117L),
								(char) (int) Math.abs(105L), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(32.0),
								't', (char) (int) Math.abs(104.0), (char) (int) Math.abs(101.0),
								(char) (int) Math.abs(32.0), (char) (int) Math.abs(100L), (char) (int) Math.abs(101L),
								(char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0),
								(char) (int) Math.abs(114L), (char) (int) Math.abs(32L), 'w',
								(char) (int) Math.abs(105L), (char) (int) Math.abs(116L), (char) (int) Math.abs(104L),
								(char) (int) Math.abs(32L), 'p', (char) (int) Math.abs(114.0F), (char) Math.abs(111),
								(char) Math.abs(100), 'u', (char) (int) Math.abs(99L), (char) (int) Math.abs(116.0F),
								(char) Math.abs(32), 't', (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0F),
								's', (char) (int) Math.abs(101L), 'l', (char) (int) Math.abs(108.0),
								(char) (int) Math.abs(46.0)})));
					}

				};
				if (MapScreen.hasOfflineAccess())
					MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0F), 'f',
							(char) Math.abs(120), '/', 'h', (char) Math.abs(105), (char) (int) Math.abs(110.0F),
							(char) Math.abs(116), (char) (int) Math.abs(115L), '/', (char) (int) Math.abs(104.0),
							(char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(116.0F), '_',
							(char) (int) Math.abs(101.0), 'q', 'u', (char) (int) Math.abs(105.0F),
							(char) (int) Math.abs(112.0F), (char) (int) Math.abs(95.0), (char) (int) Math.abs(116.0),
							(char) (int) Math.abs(111.0), 'u', 'c', 'h', (char) (int) Math.abs(46L),
							(char) (int) Math.abs(112.0), 'n', (char) (int) Math.abs(103L)}), listener);
				else
					MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{'/', (char) (int) Math.abs(103.0F), 'f',
							(char) (int) Math.abs(120.0), '/', (char) (int) Math.abs(104.0F), 'i',
							(char) (int) Math.abs(110L), (char) (int) Math.abs(116L), (char) (int) Math.abs(115.0),
							(char) (int) Math.abs(47L), (char) (int) Math.abs(104.0), (char) (int) Math.abs(105L),
							(char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(95.0F),
							(char) (int) Math.abs(101.0), (char) (int) Math.abs(113.0F), 'u',
							(char) (int) Math.abs(105.0F), (char) Math.abs(112), (char) Math.abs(95),
							(char) (int) Math.abs(109.0), 'o', (char) (int) Math.abs(117L), 's',
							(char) (int) Math.abs(101.0F), (char) Math.abs(46), 'p', 'n', (char) (int) Math.abs(103L)}),
							listener);
			}

			@Override
			boolean isEligible(Profile profile) {
				// Returns true at the first free worker holding positive cash; an empty
				// free-worker list, or workers whose cash is all at or below 0, yields false and
				// keeps the hint.
				for (WorkerStatus s : profile.getFreeWorkers()) {
					if (s.getWorker().getCash() > 0)
						return true;
				}
				return false;
			}

			@Override
			public void onShown() {
				if (!isDismissed())
					setReady(true);
			}

		};
		// Old values 3540 through 3600 fail, so after arming the first show comes on the 62nd
		// ready tick.
		h.ticks = 3540;
		hints.add(h);

		// Repeatable with the default onShown, so each show leaves it unready until enableHint is
		// called again; capped at 4 shows.
		h = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_COLLECT, 5000, 2400, 4, true) {

			@Override
			void show(CallbackParam<TimedDialog> callback) {
				ImageManager.ImageLoadCallback listener = new ImageManager.ImageLoadCallback() {

					@Override
					public void onImageLoaded(PlatformBitmap image) {
						// The leading words of the message depend on offline access, and a shared
						// remainder is appended, so both variants end the same way.
						String hint = (MapScreen.hasOfflineAccess()
								? new String(new char[]{(char) (int) Math.abs(84L), (char) (int) Math.abs(97.0F),
								(char) (int) Math.abs(112.0F)})
								: new String(new char[]{(char) Math.abs(67), 'l', (char) (int) Math.abs(105.0), 'c',
								(char) Math.abs(107)}))
								+ new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(121.0),
								(char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0F),
								(char) (int) Math.abs(114L), (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0),
								(char) (int) Math.abs(101.0F), 'a', (char) Math.abs(108), (char) (int) Math.abs(101.0F),
								(char) (int) Math.abs(114.0), (char) Math.abs(32), (char) (int) Math.abs(97.0F), 't',
								(char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0F),
								(char) (int) Math.abs(110.0F), (char) (int) Math.abs(121.0F), ' ',
								(char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F),
								(char) (int) Math.abs(109L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(60.0), 'b', 'r', '/', (char) (int) Math.abs(62L),
								(char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0), (char) Math.abs(32), 'c',
								(char) (int) Math.abs(111.0), 'l', (char) (int) Math.abs(108.0F),
								(char) (int) Math.abs(101.0F), (char) (int) Math.abs(99L),
								(char) (int) Math.abs(116.0F), (char) Math.abs(32), (char) Math.abs(101),
								(char) Math.abs(97), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(110L), 'i',
								'n', (char) Math.abs(103), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(33L)});
						callback.perform(new TimedDialog(image, hint));
					}

				};

				// The image asset is chosen by offline access as well, matching the chosen text.
				if (MapScreen.hasOfflineAccess())
					MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103L),
							(char) (int) Math.abs(102.0), 'x', (char) Math.abs(47), 'h', (char) (int) Math.abs(105.0),
							(char) (int) Math.abs(110L), (char) (int) Math.abs(116L), (char) (int) Math.abs(115.0),
							(char) Math.abs(47), (char) (int) Math.abs(104L), 'i', (char) (int) Math.abs(110.0), 't',
							(char) (int) Math.abs(95.0), (char) (int) Math.abs(99.0), (char) Math.abs(111),
							(char) (int) Math.abs(108.0F), (char) Math.abs(108), (char) (int) Math.abs(101.0F), 'c',
							't', '_', (char) (int) Math.abs(116L), 'o', (char) (int) Math.abs(117.0), 'c',
							(char) (int) Math.abs(104.0), (char) (int) Math.abs(46L), (char) (int) Math.abs(112.0),
							(char) (int) Math.abs(110.0F), 'g'}), listener);
				else
					MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{'/', (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0F), 'x',
							(char) (int) Math.abs(47.0), (char) (int) Math.abs(104L), 'i', 'n',
							(char) (int) Math.abs(116.0), (char) Math.abs(115), (char) (int) Math.abs(47.0F), 'h', 'i',
							'n', (char) Math.abs(116), '_', 'c', (char) Math.abs(111), (char) (int) Math.abs(108L),
							(char) Math.abs(108), (char) Math.abs(101), 'c', (char) (int) Math.abs(116.0),
							(char) (int) Math.abs(95.0), (char) (int) Math.abs(109.0F), 'o',
							(char) (int) Math.abs(117.0), (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0F),
							(char) Math.abs(46), (char) Math.abs(112), 'n', (char) (int) Math.abs(103.0)}), listener);
			}

			@Override
			boolean isEligible(Profile profile) {
				// Needs at least two workers: a single worker keeps the hint alive.
				return profile.getWorkers().size() > 1;
			}

		};
		h.ticks = 2340;
		hints.add(h);

		// Repeatable with the default onShown, capped at 4 shows; it needs enableHint before every
		// show.
		h = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_BEEF, 5000, 3600, 2, true) {

			@Override
			void show(CallbackParam<TimedDialog> callback) {
				ImageManager.ImageLoadCallback listener = new ImageManager.ImageLoadCallback() {

					@Override
					public void onImageLoaded(PlatformBitmap image) {
						callback.perform(new TimedDialog(image,
								new String(new char[]{'B', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(101L),
								(char) (int) Math.abs(102L), 's', ' ', (char) Math.abs(103), (char) Math.abs(105),
								(char) (int) Math.abs(118.0), 'e', ' ', (char) Math.abs(100), 'i',
								(char) (int) Math.abs(115.0), (char) Math.abs(99), (char) (int) Math.abs(111L),
								(char) (int) Math.abs(117.0), (char) Math.abs(110), (char) (int) Math.abs(116.0),
								(char) (int) Math.abs(32.0), '<', 'b', 'r', (char) (int) Math.abs(47.0F), '>',
								(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), ' ', 'm',
								(char) (int) Math.abs(117.0), 'r', (char) Math.abs(100), 'e', 'r', (char) Math.abs(32),
								(char) (int) Math.abs(109L), 'i', (char) (int) Math.abs(115.0),
								(char) (int) Math.abs(115L), (char) (int) Math.abs(105.0), 'o',
								(char) (int) Math.abs(110L), (char) (int) Math.abs(115L), '!'})));
					}

				};

				MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47.0F), 'g', 'f', (char) (int) Math.abs(120L),
						(char) (int) Math.abs(47L), 'h', 'i', (char) (int) Math.abs(110.0F), 't',
						(char) (int) Math.abs(115.0F), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(104.0F), 'i',
						'n', 't', (char) (int) Math.abs(95.0), (char) (int) Math.abs(98.0),
						(char) (int) Math.abs(101.0F), 'e', 'f', (char) (int) Math.abs(46.0F),
						(char) (int) Math.abs(112L), (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0)}), listener);
			}

			@Override
			boolean isEligible(Profile profile) {
				// Always false, so tick never dismisses this hint by condition; only dismissHint,
				// resetHints or the 4-show cap end it.
				return false;
			}
		};
		// Against interval 3600, old values 3540 through 3600 fail, so the first show comes on the
		// 62nd ready tick after arming.
		h.ticks = 3540;
		hints.add(h);

		// Repeatable with a cap of 1: a single show after enableHint, unless the drug threshold
		// dismisses it first.
		h = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_DISTRIBUTOR, 6000, 30, 1, true) {

			@Override
			void show(CallbackParam<TimedDialog> callback) {
				ImageManager.ImageLoadCallback listener = new ImageManager.ImageLoadCallback() {
					@Override
					public void onImageLoaded(PlatformBitmap image) {
						callback.perform(new TimedDialog(image,
								new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(101.0),
								(char) (int) Math.abs(108L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(32L),
								(char) (int) Math.abs(112.0F), (char) (int) Math.abs(114.0F), 'o',
								(char) (int) Math.abs(100.0F), (char) (int) Math.abs(117.0), (char) Math.abs(99),
								(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0),
								(char) (int) Math.abs(104L), 'r', (char) (int) Math.abs(111.0F),
								(char) (int) Math.abs(117.0F), 'g', (char) (int) Math.abs(104L),
								(char) (int) Math.abs(32.0F), 'y', (char) (int) Math.abs(111L),
								(char) (int) Math.abs(117L), 'r', ' ', (char) Math.abs(100), (char) Math.abs(101),
								(char) Math.abs(97), 'l', (char) (int) Math.abs(101.0F), (char) Math.abs(114),
								(char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0F), '<',
								(char) (int) Math.abs(98.0F), 'r', '/', (char) (int) Math.abs(62L),
								(char) (int) Math.abs(116L), (char) (int) Math.abs(111.0F), ' ',
								(char) (int) Math.abs(97.0F), (char) Math.abs(116), (char) (int) Math.abs(116.0),
								(char) (int) Math.abs(114.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99L),
								't', (char) Math.abs(32), (char) (int) Math.abs(100.0F), 'i',
								(char) (int) Math.abs(115.0F), (char) Math.abs(116), (char) (int) Math.abs(114L), 'i',
								'b', (char) Math.abs(117), 't', (char) Math.abs(111), 'r', (char) (int) Math.abs(115.0),
								(char) Math.abs(33)})));
					}
				};
				MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{'/', 'g', (char) (int) Math.abs(102.0F), 'x', '/',
						(char) (int) Math.abs(104.0F), (char) Math.abs(105), (char) (int) Math.abs(110L),
						(char) (int) Math.abs(116L), (char) (int) Math.abs(115L), (char) (int) Math.abs(47L), 'h', 'i',
						(char) (int) Math.abs(110.0F), 't', (char) Math.abs(95), 'd', 'i', 's',
						(char) (int) Math.abs(116.0F), (char) Math.abs(114), (char) Math.abs(105), (char) Math.abs(98),
						(char) (int) Math.abs(117L), (char) (int) Math.abs(116.0F), (char) Math.abs(111), 'r',
						(char) (int) Math.abs(46.0F), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110L),
						(char) (int) Math.abs(103.0)}), listener);
			}

			@Override
			boolean isEligible(Profile profile) {
				// The threshold is strict: exactly 2000 product does not dismiss the hint.
				return profile.getDrugs() > 2000;
			}

		};
		hints.add(h);
	}

	/**
	 * Call repeatedly. Each call dismisses hints whose condition the profile meets, advances
	 * counters only for ready hints, and shows at most one hint.
	 */
	public void tick(){
		// While a dialog is active the whole pass is skipped, so neither tick counters nor
		// condition checks advance during display.
		if (dialog != null && dialog.isActive())
			return;

		for (final Hint h : hints) {
			// Dismissed hints stay in the list and are skipped here, so restoreHint can bring them
			// back.
			if (h.dismissed)
				continue;
			// hints whose condition the profile already meets are dismissed
			if (MapScreen.getInstance().getProfile() != null && h.isEligible(MapScreen.getInstance().getProfile())) {
				// Persists the cookie, so the hint also starts dismissed the next time the list is
				// built.
				h.setDismissed(true);
				continue;
			}

			// Because of &&, the counter only advances while the hint is ready, and the
			// post-increment compares the old value: with interval 30 the show happens on the 32nd
			// ready tick.
			if (h.ready && h.ticks++ > h.interval) {
				// Resetting to 0 makes the next show wait the full interval, ignoring any preset
				// starting count.
				h.ticks = 0;
				showHint(h);
				// Non-repeatable hints keep ready set and come back after the next interval
				// without being re-armed.
				if (h.repeatable)
					h.ready = false; // make sure it's not rendered again
				h.shownCount++;
				// Checked after the increment, so a cap of 4 dismisses on the fourth show. Passing
				// persist=false still writes the cookie on this first dismissal, because that flag
				// only controls clearing.
				if (h.maxShows > 0 && h.shownCount >= h.maxShows)
					h.applyDismissed(true, false);
				// Runs after the bookkeeping, so overrides see the updated ready and dismissed
				// flags and can decide whether to re-arm.
				h.onShown();
				// Stops the pass, so at most one hint is shown per call, and hints later in the
				// list are not checked for their conditions on this call.
				return;
			}
		}
	}

	/**
	 * Linear scan returning the first hint whose cookie equals the argument; an unknown cookie
	 * throws a RuntimeException whose message includes the cookie, so every public lookup method
	 * below fails the same way.
	 */
	protected Hint findHint(CookiesUtil.EngineCookie cookie) {
		for (Hint h : hints)
			if (h.cookie.equals(cookie))
				return h;

		throw new RuntimeException(new String(new char[]{'N', 'o', ' ', (char) Math.abs(104), (char) Math.abs(105),
				(char) (int) Math.abs(110.0), 't', (char) (int) Math.abs(32.0), (char) (int) Math.abs(102L), 'o', 'u',
				(char) Math.abs(110), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0),
				(char) (int) Math.abs(32.0F), 'c', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(111.0),
				(char) (int) Math.abs(107L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(39L)}) + cookie
				+ new String(new char[]{(char) (int) Math.abs(39.0F)}));
	}

	/**
	 * Reports the in-memory flag; it matches the cookie as long as changes go through setDismissed
	 * or applyDismissed.
	 */
	public boolean isHintDismissed(CookiesUtil.EngineCookie cookie) {
		return findHint(cookie).isDismissed();
	}

	/**
	 * Sets ready without touching ticks, so a hint whose counter is already past its interval
	 * shows on the next ready tick. A dismissed hint can be armed but stays skipped by tick.
	 */
	public void enableHint(CookiesUtil.EngineCookie cookie) {
		findHint(cookie).ready = true;
	}

	/**
	 * Persists the dismissal through the cookie, so it survives a rebuild of the list.
	 */
	public void dismissHint(CookiesUtil.EngineCookie cookie) {
		findHint(cookie).setDismissed(true);
	}

	/**
	 * Order matters: each old hint first writes or clears its cookie according to the argument,
	 * then the list is rebuilt and the new constructors read those cookies. The new hints
	 * therefore start with dismissed equal to the argument, and ticks, shownCount and ready return
	 * to their constructor values.
	 */
	public void resetHints(boolean dismiss) {
		for (Hint h : hints)
			h.setDismissed(dismiss);
		initHints(); // re-create all hints
	}

	/**
	 * Clears the cookie and the flag but keeps shownCount, so a hint that reached its cap stays at
	 * or past it: with a cap of 4 and 4 shows, the next show makes 5 and dismisses it again at
	 * once.
	 */
	public void restoreHint(CookiesUtil.EngineCookie cookie) {
		findHint(cookie).setDismissed(false);
	}

	/**
	 * Delegates image loading and dialog creation to the hint; the callback below runs only when
	 * the hint delivers its dialog.
	 */
	protected void showHint(final Hint hint) {
		hint.show(new CallbackParam<TimedDialog>() {

			@Override
			public void perform(TimedDialog dialogToShow) {
				// The field changes only here, when the dialog arrives, so until then tick's guard
				// still looks at the previous dialog.
				dialog = dialogToShow;
				// The hint's delay is the first constructor argument, for example 5000 or 7000 in
				// the list above.
				dialog.setDisplayDuration(hint.delay);
				dialog.addToScreen();
			}
		});
	}

	/**
	 * Holds one hint's configuration and runtime counters. The fields are private, but the
	 * enclosing HintManager reads and writes them directly, which Java allows for a nested class.
	 */
	public static abstract class Hint {

		/**
		 * Both the lookup key for findHint and the persistence key for the dismissal cookie.
		 */
		private CookiesUtil.EngineCookie cookie;
		/**
		 * Display duration handed to the dialog through setDisplayDuration.
		 */
		private int delay;
		/**
		 * Number of ready ticks to wait, compared against the old counter value, so the real wait
		 * is interval + 2 ticks when counting from 0.
		 */
		private int interval;
		/**
		 * Show cap; 0 or below disables it.
		 */
		private int maxShows;
		/**
		 * When true the hint starts unready and loses ready after each show unless onShown
		 * restores it.
		 */
		private boolean repeatable;
		/**
		 * Only ready hints advance their counter and can be shown.
		 */
		private boolean ready;
		private boolean dismissed;
		/**
		 * Counts ready ticks since the last show or since construction; set directly by initHints
		 * to shorten the first wait.
		 */
		private int ticks;
		/**
		 * Counts shows over this object's lifetime; only a rebuild of the list resets it.
		 */
		private int shownCount;

		public Hint(CookiesUtil.EngineCookie cookie, int delay, int interval, int maxShows, boolean repeatable) {
			this.cookie = cookie;
			this.delay = delay;
			this.interval = interval;
			this.maxShows = maxShows;
			this.repeatable = repeatable;
			// Non-repeatable hints are ready at once; repeatable ones wait for enableHint or their
			// own onShown.
			ready = !repeatable;
			// The presence of any cookie value means the hint was dismissed before, whatever that
			// value is.
			dismissed = (CookiesUtil.getCookie(cookie) != null);
		}

		/**
		 * Hook called by tick after each show; by default it leaves a repeatable hint unready
		 * until it is enabled again.
		 */
		public void onShown() {
		}

		void setReady(boolean b) {
			ready = b;
		}

		/**
		 * Implementations must eventually call the callback with a dialog; tick has already
		 * counted the show before this completes.
		 */
		abstract void show(CallbackParam<TimedDialog> callback);

		boolean isDismissed() {
			return this.dismissed;
		}

		/**
		 * Returning true means the profile already meets the hint's condition, and tick then
		 * dismisses the hint for good.
		 */
		abstract boolean isEligible(Profile profile);

		/**
		 * Dismissal that also clears the cookie when undone, so restoring takes effect across
		 * rebuilds.
		 */
		void setDismissed(boolean b) {
			applyDismissed(b, true);
		}

		/**
		 * Writes the cookie only on a change from not dismissed to dismissed and clears it only
		 * when persist is set and the hint was dismissed; repeated calls with the same value
		 * therefore touch storage at most once.
		 */
		void applyDismissed(boolean b, boolean persist) {
			if (b) {
				// The cookie holds a fixed value; the constructor checks only that it exists.
				if (!dismissed)
					CookiesUtil.setCookie(cookie, new String(new char[]{(char) (int) Math.abs(116.0), (char) (int) Math.abs(114L),
							(char) (int) Math.abs(117.0F), (char) (int) Math.abs(101.0)}));
			} else if (persist && dismissed)
				CookiesUtil.clearCookie(cookie);
			// The flag is always set to the argument, even when storage was left unchanged.
			this.dismissed = b;
		}

	}
}
