/*
 * Builds a full-screen settings popup whose four toggles mirror flags on the core loader
 * singleton, save each choice as a cookie and log changes to Stats. The constructor creates the
 * toggles, sets each from the loader's current flag, attaches listeners and installs an empty
 * StackLayout as content. The rows and buttons are added to that layout only on the first
 * renderContent call, through buildLayout. Each listener reads the toggle's own checked state
 * rather than its parameter and writes the loader flag before logging or touching cookies. A
 * Restart button opens a nested confirmation popup that restarts, with or without the tutorial,
 * and closes both dialogs.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.tasks.prompt.ToggleButton;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Stats;

public class SettingsDialog extends PopupDialog {

	/**
	 * Guards buildLayout so the rows are added to layout only once, although renderContent may run
	 * many times.
	 */
	private boolean built;

	private ToggleButton soundEffectsToggle;
	private ToggleButton musicToggle;
	private ToggleButton languageFilterToggle;
	private ToggleButton autosaveToggle;


	/**
	 * Set as content in the constructor while still empty; buildLayout later adds the single
	 * stacked block to it.
	 */
	private LayoutElement.LayoutContainer layout;

	public SettingsDialog() {
		super(new String(new char[]{'S', 'e', 't', 't', 'i', 'n', 'g', 's'}));
		enableFullScreen();

		soundEffectsToggle = new ToggleButton();
		musicToggle = new ToggleButton();
		languageFilterToggle = new ToggleButton();
		autosaveToggle = new ToggleButton();

		// Sound effects toggle
		soundEffectsToggle.setChecked(!PrivabexEngineCoreLoader.getInstance().isOfflineMode());
		// Checked means sound effects on, which is offline mode off. The listener inverts the
		// toggle when writing the flag, so checked=true calls setOfflineMode(false).
		soundEffectsToggle.setChangeListener(new CallbackParam<Boolean>() {
			public void perform(Boolean param) {

				PrivabexEngineCoreLoader.getInstance().setOfflineMode(!soundEffectsToggle.getChecked());

				// The loader flag is updated even when sounds are unsupported, but the Stats entry
				// and cookie are written only when they are supported. Disabling stores the cookie
				// with "true"; enabling clears it rather than storing a false value.
				if (AssetLoader.instance.getSoundsSupported()) {
					if (!soundEffectsToggle.getChecked()) {
						Stats.logResource(Stats.StatsResource.SOUND_EFFECTS_DISABLED);

						CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_SETTINGS_SOUNDFX_DISABLED, new String(new char[]{'t', 'r', 'u', 'e'}));
					} else {
						CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_SETTINGS_SOUNDFX_DISABLED);
					}
				}
			}
		});

		// If sounds not supported, disable
		if (!AssetLoader.instance.getSoundsSupported()) {
			// Runs after the toggle was set from the loader, so an unsupported platform shows it
			// unchecked and inactive whatever the stored flag is.
			soundEffectsToggle.setChecked(false);
			soundEffectsToggle.setActive(false);
		}

		// Music toggle
		// Shows the flag this toggle sets (and GameStartupTask reads from the music cookie).
		musicToggle.setChecked(!PrivabexEngineCoreLoader.getInstance().isMusicDisabled());
		// Same inversion as sound effects: the loader holds a disabled flag and the toggle shows
		// enabled.
		musicToggle.setChangeListener(new CallbackParam<Boolean>() {
			public void perform(Boolean param) {

				PrivabexEngineCoreLoader.getInstance().setMusicDisabled(!musicToggle.getChecked());

				if (AssetLoader.instance.getSoundsSupported()) {
					// Turning music off also stops the dir tracks at once; turning it back on only
					// clears the cookie and starts nothing here.
					if (!musicToggle.getChecked()) {
						Stats.logResource(Stats.StatsResource.SOUND_MUSIC_DISABLED);

						CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_SETTINGS_SOUNDMUSIC_DISABLED, new String(new char[]{'t', 'r', 'u', 'e'}));

						// stop music
						MapScreen.getGameEngine().getSoundManager().stopDirTracks();

					} else {
						CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_SETTINGS_SOUNDMUSIC_DISABLED);
					}
				}

			}
		});

		// If sounds not supported, disable
		if (!AssetLoader.instance.getSoundsSupported()) {
			musicToggle.setChecked(false);
			musicToggle.setActive(false);
		}

		// Language filter toggle
		// The filter's flag, set below and read by the speech bubbles (MultiplayerManager).
		languageFilterToggle.setChecked(PrivabexEngineCoreLoader.getInstance().isLanguageFilterEnabled());
		// Unlike the sound toggles, this flag is not inverted, its cookie marks enabled rather
		// than disabled, and it is written whether or not sounds are supported.
		languageFilterToggle.setChangeListener(new CallbackParam<Boolean>() {
			public void perform(Boolean param) {

				PrivabexEngineCoreLoader.getInstance().setLanguageFilterEnabled(languageFilterToggle.getChecked());

				if (languageFilterToggle.getChecked()) {
					Stats.logResource(Stats.StatsResource.LANGUAGE_FILTER_ENABLED);

					CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_SETTINGS_LANGUAGEFILTER_ENABLED, new String(new char[]{'t', 'r', 'u', 'e'}));
				} else {
					CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_SETTINGS_LANGUAGEFILTER_ENABLED);
				}
			}
		});

		// Autosave
		autosaveToggle.setChecked(!PrivabexEngineCoreLoader.getInstance().isFastMode());
		// Autosave on means fast mode off. Both directions log to Stats, while the other toggles
		// log only one direction.
		autosaveToggle.setChangeListener(new CallbackParam<Boolean>() {
			public void perform(Boolean param) {

				PrivabexEngineCoreLoader.getInstance().setFastMode(!autosaveToggle.getChecked());

				if (autosaveToggle.getChecked()) {
					Stats.logResource(Stats.StatsResource.AUTOSAVE_ENABLED);
					CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_SETTINGS_AUTOSAVE_DISABLED);
				} else {
					Stats.logResource(Stats.StatsResource.AUTOSAVE_DISABLED);
					CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_SETTINGS_AUTOSAVE_DISABLED, new String(new char[]{'t', 'r', 'u', 'e'}));
				}

				// refreshExitLabel is called only when the in-game menu exists, so changing this
				// setting before the menu is created skips the call instead of dereferencing null.
				if(MapScreen.getInstance().getIngameMenu() != null) {
					MapScreen.getInstance().getIngameMenu().refreshExitLabel();
				}				
			}
		});

		layout = new StackLayout();

		setContent(layout);
	}

	/**
	 * Adds the rows to layout on first call only. Stack order is sound, music, optional hint,
	 * language filter, optional auto-save, restart, close, with spacers between.
	 */
	private void buildLayout() {
		if (built) {
			return;
		}

		built = true;

		// Each toggle row is the toggle, a 10-wide gap, then its label; the sound row alone ends
		// with a 25-wide spacer.
		HorizontalLayout soundEffectsLayout = new HorizontalLayout(
				new LayoutElement.ComponentWrapper(soundEffectsToggle),
				new LayoutElement.Spacer(10, -1),
				new TextElement(
						new String(new char[]{'E', 'n', 'a', 'b', 'l', 'e', ' ', 's', 'o', 'u', 'n', 'd', ' ', 'e', 'f', 'f', 'e', 'c', 't', 's'})),
				new LayoutElement.Spacer(25, -1));


		HorizontalLayout musicLayout = new HorizontalLayout(
				new LayoutElement.ComponentWrapper(musicToggle),
				new LayoutElement.Spacer(10, -1),
				new TextElement(
						new String(new char[]{'E', 'n', 'a', 'b', 'l', 'e', ' ', 'm', 'u', 's', 'i', 'c'})));

		HorizontalLayout languageFilterLayout = new HorizontalLayout(
				new LayoutElement.ComponentWrapper(languageFilterToggle),
				new LayoutElement.Spacer(10, -1),
				new TextElement(
						new String(new char[]{'P', 'r', 'o', 'f', 'a', 'n', 'i', 't', 'y', ' ', 'f', 'i', 'l', 't', 'e', 'r'})));
		LayoutElement menuHintLayout;

		HorizontalLayout autoSaveLayout = new HorizontalLayout(
				new LayoutElement.ComponentWrapper(autosaveToggle),
				new LayoutElement.Spacer(10, -1),
				new TextElement(
						new String(new char[]{'A', 'u', 't', 'o', '-', 's', 'a', 'v', 'e'}))
		);

		// With sounds unsupported, a hint row is indented by the toggle's width plus the same 10
		// gap so its text lines up under the labels above. Otherwise a 0x0 spacer fills the slot
		// so the stack keeps the same elements.
		if (!AssetLoader.instance.getSoundsSupported()) {
			musicToggle.setChecked(false);
			musicToggle.setActive(false);

			menuHintLayout = new HorizontalLayout(
					new LayoutElement.Spacer(musicToggle.getWidth() + 10, -1),
					new TextElement(
							new String(new char[]{'S', 'o', 'u', 'n', 'd', 's', ' ', 'f', 'a', 'i', 'l', 'e', 'd', ' ', 't', 'o', ' ', 'l', 'o', 'a', 'd', '.',}),
							new String(new char[]{'#', '8', '0', '8', '0', '8', '0'})
					)
			);
		} else {
			menuHintLayout = new LayoutElement.Spacer(0, 0);
		}

		LayoutElement autoSaveEntry;

		// The auto-save row appears only when the platform logger is enabled; otherwise a
		// Spacer(-1, -1) takes its place.
		if (!PrivabexEngineCoreLoader.getPlatform().getLogger().isEnabled()) {
			autoSaveEntry = new LayoutElement.Spacer(-1, -1);
		} else {
			autoSaveEntry = autoSaveLayout;
		}

		LayoutElement restartButton = new LayoutElement.DialogWrapper(
				new TextButton(
						new String(new char[]{'R', 'e', 's', 't', 'a', 'r', 't', ' ', 'g', 'a', 'm', 'e'}),
						150,
						new Callback() {
							public void perform() {
								// A new confirmation popup is created on each click. thisDialog
								// holds the anonymous instance so the button callbacks can close
								// it, since this inside them refers to the Callback.
								PopupDialog dialog = new PopupDialog(
										new String(new char[]{'C', 'o', 'n', 'f', 'i', 'r', 'm'})) {

									LayoutElement.LayoutContainer contentLayout;
									private ToggleButton replayToggle;
									PopupDialog thisDialog = this;

									// Builds the content on first use
									private void ensureBuilt() {
										// contentLayout doubles as the built flag. replayToggle is
										// assigned only here, so it stays null until getLayout has
										// run.
										if (contentLayout != null) {
											return;
										}

										replayToggle = new ToggleButton();
										replayToggle.setChecked(false);

										HorizontalLayout buttonsLayout = new HorizontalLayout(
												new LayoutElement.DialogWrapper(
														new TextButton(
																new String(new char[]{'Y', 'e', 's'}),
																100,
																new Callback() {
																	public void perform() {
																		// A checked Replay tutorial passes true to
																		// restartWithNewProfile and logs REPLAY_TUTORIAL;
																		// otherwise it passes false and logs RESTART.
																		if (replayToggle.getChecked()) {
																			Stats.logResource(Stats.StatsResource.REPLAY_TUTORIAL);

																			PrivabexEngineCoreLoader.getInstance().restartWithNewProfile(true);

																		} else {
																			Stats.logResource(Stats.StatsResource.RESTART);

																			PrivabexEngineCoreLoader.getInstance().restartWithNewProfile(false);

																		}

																		// Closes the confirmation first, then the settings
																		// dialog behind it.
																		WindowManager.getInstance().close(thisDialog);
																		WindowManager.getInstance().close(SettingsDialog.this);
																	}
																},
																-1,
																-1)
												),
												new LayoutElement.Spacer(10, -1),
												new LayoutElement.DialogWrapper(
														new TextButton(
																new String(new char[]{'N', 'o'}),
																100,
																new Callback() {
																	public void perform() {
																		// No only closes the confirmation and leaves the
																		// settings dialog open.
																		WindowManager.getInstance().close(thisDialog);
																	}
																},
																-1,
																-1)
												)
										);
										buttonsLayout.setHAlign(110);

										contentLayout = new StackLayout(
												new TextElement(
														new String(new char[]{'A', 'r', 'e', ' ', 'y', 'o', 'u', ' ', 's', 'u', 'r', 'e', ' ', 'y', 'o', 'u', ' ', 'w', 'a', 'n', 't', ' ', 't', 'o', ' ', 'r', 'e', 's', 't', 'a', 'r', 't', ' ', 't', 'h', 'e', ' ', 'g', 'a', 'm', 'e', '?', ' ', '<', 'b', 'r', '/', '>', 'A', 'l', 'l', ' ', 'c', 'u', 'r', 'r', 'e', 'n', 't', ' ', 'p', 'r', 'o', 'g', 'r', 'e', 's', 's', ' ', 'w', 'i', 'l', 'l', ' ', 'b', 'e', ' ', 'l', 'o', 's', 't', '.'})),
												new LayoutElement.Spacer(-1, 10),
												new HorizontalLayout(
														new LayoutElement.ComponentWrapper(replayToggle),
														new LayoutElement.Spacer(10, -1),
														new TextElement(new String(new char[]{'R', 'e', 'p', 'l', 'a', 'y', ' ', 't', 'u', 't', 'o', 'r', 'i', 'a', 'l'}))
												),
												new LayoutElement.Spacer(-1, 15),
												buttonsLayout,
												new LayoutElement.Spacer(-1, 10)
										);
									}

									public LayoutElement.LayoutContainer getLayout() {
										ensureBuilt();
										return contentLayout;
									}

									// Appends the replay toggle's state after the parent's
									// identity, which needs replayToggle to have been built by
									// getLayout.
									public void appendIdentity(StringBuilder builder) {
										super.appendIdentity(builder);
										replayToggle.appendIdentity(builder);
									}

								};
								dialog.enableFullScreen();

								WindowManager.getInstance().open(dialog);
							}
						},
						-1,
						-1)
		);
		// Both the restart and close buttons are 150 wide and get the same horizontal alignment.
		restartButton.setHAlign(110);

		LayoutElement closeButton = new LayoutElement.DialogWrapper(
				new TextButton(
						new String(new char[]{'C', 'l', 'o', 's', 'e'}),
						150,
						new Callback() {
							public void perform() {
								WindowManager.getInstance().close(SettingsDialog.this);
							}
						},
						-1,
						-1)
		);
		closeButton.setHAlign(110);

		StackLayout stacker = new StackLayout(
				soundEffectsLayout,
				new LayoutElement.Spacer(-1, 5),
				musicLayout,
				new LayoutElement.Spacer(-1, 5),
				menuHintLayout,
				languageFilterLayout,
				new LayoutElement.Spacer(-1, 5),
				autoSaveEntry,
				new LayoutElement.Spacer(-1, 15),
				restartButton,
				new LayoutElement.Spacer(-1, 15),
				closeButton,
				new LayoutElement.Spacer(-1, 1));

		layout.add(stacker);
	}

	@Override
	protected void renderContent() {
		// Building here rather than in the constructor means the rows are created on first render.
		// buildLayout must run before super.renderContent so the content is present when drawn.
		buildLayout();
		super.renderContent();
	}

	/**
	 * The identity is the parent's, followed by the four toggles in a fixed order with underscores
	 * between them, for example parent+sfx_music_filter_autosave. Reordering these calls changes
	 * the resulting string.
	 */
	public void appendIdentity(StringBuilder builder) {
		super.appendIdentity(builder);
		soundEffectsToggle.appendIdentity(builder);
		builder.append(new String(new char[]{'_'}));
		musicToggle.appendIdentity(builder);
		builder.append(new String(new char[]{'_'}));
		languageFilterToggle.appendIdentity(builder);
		builder.append(new String(new char[]{'_'}));
		autosaveToggle.appendIdentity(builder);
	}
}
