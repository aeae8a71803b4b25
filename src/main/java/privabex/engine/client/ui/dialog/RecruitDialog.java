/*
 * Shows a full-screen, non-blocking confirmation popup that charges a price to make a gangster the
 * player's worker. The constructor builds a vertical stack with three parts: a row holding the
 * gangster's portrait and the price and prompt text, a spacer, and a row with Recruit and Cancel
 * buttons. The portrait loads asynchronously, and the caller's callback runs only after the image
 * has been added to the dialog. Before charging, the Recruit handler checks the player's remaining
 * health against the price, checks that the gangster is still on the map, and checks that it has
 * no companions. onShow pauses the map and onHide unpauses it.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPurchaseDialog;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.DialogWrapper;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

public class RecruitDialog extends PopupDialog {

	/**
	 * Single root of the content tree: it is installed with setContent here and returned by
	 * getLayout, so both refer to the same layout.
	 */
	private StackLayout layoutRoot;

	@Deprecated
	RecruitDialog() {}

	public RecruitDialog(final Gangster gangster, final int price, final CallbackParam<RecruitDialog> callback) {
		super("Recruit");
		// The popup fills the screen but does not block; pausing the map is left to onShow and
		// onHide.
		this.enableFullScreen();
		this.setBlocking(false);

		layoutRoot = new StackLayout();
		this.setContent(layoutRoot);

		final LayoutContainer row = new HorizontalLayout(new LayoutElement[0]);
		layoutRoot.add(row);

		final StackLayout canvasRow = new StackLayout();
		row.add(canvasRow);
		// The image arrives later through a callback, so the left column stays empty until then.
		// canvasRow is final so the anonymous class can add to it, and the caller's callback is
		// invoked only once the canvas is in place.
		EnemyDialog.loadEnemyImage(gangster.getCharacter(), new CallbackParam<ICanvas>() {

			@Override
			public void perform(final ICanvas canvas) {
				canvasRow.add(new CanvasElement(canvas));
				callback.perform(RecruitDialog.this);
			}

		});
		row.add(new Spacer(15, 1));

		LayoutElement[] children = new LayoutElement[3];
		// The label is the price after a dollar sign, for example price 250 gives $250, drawn at
		// font size 28 so it stands out from the prompt below.
		TextElement priceText = new TextElement(
				new String(
					new char[] {
						'$'})
						+ price);
		priceText.setFontSize(28);
		children[0] = priceText;
		children[1] = new Spacer(1, 10);
		children[2] = new TextElement(
				"Please confirm that you want <br/>to recruit this worker.");
		row.add(new StackLayout(children));

		// Vertical gap between the portrait and text row and the button row.
		layoutRoot.add(new Spacer(1, 20));
		{
			HorizontalLayout buttonRow;
			{
				LayoutElement[] children_1 = new LayoutElement[0];
				buttonRow = new HorizontalLayout(children_1);
			}
			buttonRow.setHAlign(110);
			layoutRoot.add(buttonRow);

			String buttonRecruit = new String(
					new char[] {
							'R',
							'e',
							'c',
							'r',
							'u',
							'i',
							't'});
			// Runs its checks in a fixed order, and each failing check returns before any stat is
			// recorded, the player is charged or the gangster is recruited.
			final Callback recruitCallback = new Callback() {

				// guards against recruiting twice from the same dialog
				boolean recruited;

				@Override
				public void perform() {
					// The player's remaining health must be strictly greater than the price. With
					// a price of 50, a health of 50 shows the hint and stops here, while a health
					// of 51 passes. The dialog stays open so the player can cancel.
					if (MapScreen.getInstance().getPlayer().getRemainingHealth() <= price) {
						ItemPurchaseDialog.showKillForMoneyHint();
						return;
					}

					// Looks the gangster up on the map by its entity id. A null result means it
					// can no longer be found, so a rejection is logged and a timed notice is
					// shown, and the notice's callback then closes this dialog.
					if (MapScreen.getInstance().getMap().findAIById(gangster.getEntityId(), true) == null) {
						Log.info(new String(
								new char[] {
										'P',
										'l',
										'a',
										'y',
										'e',
										'r',
										' ',
										't',
										'r',
										'i',
										'e',
										'd',
										' ',
										'r',
										'e',
										'c',
										'r',
										'u',
										'i',
										't',
										'i',
										'n',
										'g',
										' ',
										'e',
										'n',
										'e',
										'm',
										'y',
										' ',
										't',
										'h',
										'a',
										't',
										' ',
										'i',
										's',
										' ',
										'n',
										'o',
										' ',
										'l',
										'o',
										'n',
										'g',
										'e',
										'r',
										' ',
										'a',
										'v',
										'a',
										'i',
										'l',
										'a',
										'b',
										'l',
										'e',
										',',
										' ',
										'r',
										'e',
										'j',
										'e',
										'c',
										't',
										'i',
										'n',
										'g'
								}));
						new TimedDialog(new String(
								new char[] {
										'T',
										'h',
										'e',
										' ',
										'w',
										'o',
										'r',
										'k',
										'e',
										'r',
										' ',
										'i',
										's',
										' ',
										'n',
										'o',
										' ',
										'l',
										'o',
										'n',
										'g',
										'e',
										'r',
										' ',
										'a',
										'v',
										'a',
										'i',
										'l',
										'a',
										'b',
										'l',
										'e',
										'.'
								}), true, new Callback() {

							@Override
							public void perform() {
								removeFromScreen();
							}
						}).addToScreen();
						return;
					}

					// A gangster with any companions is refused with the same log message, notice
					// and close as a gangster that has gone from the map.
					if (gangster.getCompanions().isEmpty() == false) {
						Log.info(new String(
								new char[] {
										'P',
										'l',
										'a',
										'y',
										'e',
										'r',
										' ',
										't',
										'r',
										'i',
										'e',
										'd',
										' ',
										'r',
										'e',
										'c',
										'r',
										'u',
										'i',
										't',
										'i',
										'n',
										'g',
										' ',
										'e',
										'n',
										'e',
										'm',
										'y',
										' ',
										't',
										'h',
										'a',
										't',
										' ',
										'i',
										's',
										' ',
										'n',
										'o',
										' ',
										'l',
										'o',
										'n',
										'g',
										'e',
										'r',
										' ',
										'a',
										'v',
										'a',
										'i',
										'l',
										'a',
										'b',
										'l',
										'e',
										',',
										' ',
										'r',
										'e',
										'j',
										'e',
										'c',
										't',
										'i',
										'n',
										'g'
								}));
						new TimedDialog(new String(
								new char[] {
										'T',
										'h',
										'e',
										' ',
										'w',
										'o',
										'r',
										'k',
										'e',
										'r',
										' ',
										'i',
										's',
										' ',
										'n',
										'o',
										' ',
										'l',
										'o',
										'n',
										'g',
										'e',
										'r',
										' ',
										'a',
										'v',
										'a',
										'i',
										'l',
										'a',
										'b',
										'l',
										'e',
										'.'
								}), true, new Callback() {

							@Override
							public void perform() {
								removeFromScreen();
							}
						}).addToScreen();
						return;
					}

					// A second press after a successful recruit only writes a map log message and
					// returns, so the price is not charged twice.
					if (recruited) {
						MapScreen.logMessage(new String(
								new char[] {
										'R',
										'e',
										'c',
										'r',
										'u',
										'i',
										't',
										' ',
										'a',
										't',
										't',
										'e',
										'm',
										'p',
										't',
										'e',
										'd',
										' ',
										't',
										'w',
										'i',
										'c',
										'e',
										' ',
										'i',
										'n',
										' ',
										'r',
										'e',
										'c',
										'r',
										'u',
										'i',
										't',
										' ',
										'd',
										'i',
										'a',
										'l',
										'o',
										'g',
										',',
										' ',
										's',
										'k',
										'i',
										'p',
										'p',
										'i',
										'n',
										'g' }));
						return;
					}
					// The flag is set before the dialog closes and the player is charged, so any
					// later call on this same callback stops at the guard above.
					recruited = true;

					removeFromScreen();

					Stats.record(Stats.StatsResource.WORKER_RECRUITED);
					// Records the recruitment stat and stores the deploy hint cookie as the string
					// "true".
					CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_HINT_DEPLOY, Boolean.TRUE.toString());

					new TimedDialog(new String(
							new char[] {
									'W',
									'o',
									'r',
									'k',
									'e',
									'r',
									' ',
									'r',
									'e',
									'c',
									'r',
									'u',
									'i',
									't',
									'e',
									'd',
									'!'
							}), true).addToScreen();

					// Charges the price through adjustStat and then recruits the gangster for the
					// player. The speech bubble, map reset, inventory refresh and player menu all
					// run after the recruit.
					MapScreen.getInstance().getPlayer().adjustStat(-price);
					gangster.recruitAsWorker(MapScreen.getInstance().getPlayer());
					MapScreen.getInstance().createSpeechBubble(Utterances.pickUtterance(Utterances.agreements), gangster);
					MapScreen.getInstance().reset();

					MapScreen.getInstance().refreshInventoryCount();
					MapScreen.getInstance().showPlayerMenu();
				}
			};
			final TextButton recruit = new TextButton(
					buttonRecruit,
					100,
					recruitCallback);
			// Each button is wrapped in a DialogWrapper so it can sit inside the horizontal
			// layout, with a 15-wide spacer between the two.
			buttonRow.add(new DialogWrapper(recruit));
			buttonRow.add(new Spacer(15, 1));

			String buttonCancel = new String(
					new char[] {
							'C',
							'a',
							'n',
							'c',
							'e',
							'l'});
			final Callback cancelCallback = new Callback() {

				@Override
				public void perform() {
					// Closes the dialog without any checks, charge or stat recording.
					removeFromScreen();
				}
			};
			final TextButton cancel = new TextButton(buttonCancel, 100, cancelCallback);
			buttonRow.add(new DialogWrapper(cancel));
		}

	}

	@Override
	public void onHide() {
		// Clears the recruiting hint cookie and unpauses the map before the superclass's own hide
		// handling runs.
		CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_HINT_RECRUITING);
		MapScreen.getInstance().setPaused(false);

		super.onHide();
	}

	@Override
	public void onShow() {
		// Pauses the map while the dialog is visible; onHide undoes this with setPaused(false).
		MapScreen.getInstance().applyPause(true, true);
	}

	@Override
	public LayoutContainer getLayout() {
		// Returns the same stack that the constructor filled, including the portrait that may be
		// added later by the image callback.
		return layoutRoot;
	}

}
