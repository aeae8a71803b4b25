/*
 * Builds a non-blocking full-screen popup for one dealer, where the player collects the dealer's
 * cash and moves product between the inventory and the dealer. The constructor only creates an
 * empty StackLayout; the rows are added later by a task queued on the core loader, and both images
 * arrive through callbacks. The Collect button and the product stepper both set the purchased
 * flag, which onHide reads once to show a speech bubble and then clears. The stepper hands back a
 * refresh callback, which setBounds runs whenever a hit lands anywhere but the stepper.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.tasks.prompt.NumberSpinnerDialog;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.ingamemenu.MenuDialogs;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.DialogWrapper;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.HitResult;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Supplier;
import privabex.engine.client.util.ValueHolder;

public class EnemyDialog extends PopupDialog {
	private Enemy enemy;
	/**
	 * One reusable warning shown when the inventory runs out; dispose either removes it from the
	 * screen or disposes it.
	 */
	private TimedDialog notice;
	/**
	 * Set by a collection or by handing over one product, and cleared by onHide after the speech
	 * bubble.
	 */
	private boolean purchased;
	private NumberSpinnerDialog hireStepper;
	/**
	 * Supplied by the stepper through its last constructor argument; stays null until the stepper
	 * calls it.
	 */
	private Callback refreshCallback;
	private StackLayout layout;

	public EnemyDialog(Enemy enemy) {
		super("Equip Dealer");

		this.enemy = enemy;
		enableFullScreen();
		this.setBlocking(false);

		notice = new TimedDialog("Not enough product in your inventory!", true);
		notice.setInteractive(true);

		// getLayout returns this instance at once, but it stays empty until the queued task below
		// runs.
		layout = new StackLayout();
		setContent(layout);

		PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
			@Override
			public void perform() {
				final Profile profile = MapScreen.getInstance().getPlayer().getProfile();

				HorizontalLayout imageLayout = new HorizontalLayout();
				EnemyDialog.this.layout.add(imageLayout);

				final StackLayout iconLayout = new StackLayout(new Size(90, 1));
				iconLayout.setStretchHeight(10);
				imageLayout.add(iconLayout);
				EnemyDialog.loadEnemyImage(enemy.getCharacter(),
						new CallbackParam<ICanvas>() {
							@Override
							public void perform(ICanvas canvas) {
								iconLayout.add(new CanvasElement(canvas));
							}
						});

				StackLayout details = new StackLayout();
				imageLayout.add(details);

				details.add(new Spacer(1, 3));
				TextElement headLabel = new TextElement("Cash");
				headLabel.setFontSize(18);
				details.add(headLabel);

				// Captured final so the Collect handler can rewrite it with the dealer's new cash
				// after collecting.
				final TextElement headCashLabel = new TextElement("$" + enemy.getCharacter().getCash());
				headCashLabel.setFontSize(25);
				details.add(headCashLabel);
				details.add(new Spacer(1, 10));

				TextButton control = new TextButton("Collect", 110, new Callback() {
					@Override
					public void perform() {
						// A zero or negative amount ends the handler with a message, before any
						// stats, sound or transfer.
						if (enemy.getRemainingHealth() <= 0) {
							new TimedDialog("Dealer has no cash to collect!").addToScreen();
							return;
						}

						Stats.logResourceDetail(Stats.StatsResource.WORKER_COLLECTED,
								" (equip dialog)" + (MapScreen.getInstance().getPlayer().getVehicle() != null ? " - from vehicle" : ""));

						SoundPlayer.play("sound/fx/money.mp3");
						// The hint cookie is set only for amounts above
						// GameConstants.COLLECT_HINT_THRESHOLD; the equip step later clears it.
						if (enemy.getRemainingHealth() > GameConstants.COLLECT_HINT_THRESHOLD) {
							CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_HINT_COLLECT, Boolean.TRUE.toString());
						}

						purchased = true;
						// Both player calls read getRemainingHealth before the dealer's own
						// adjustStat subtracts it, so each gets the full amount; moving the
						// subtraction first would make them read the value left after it.
						MapScreen.getInstance().getPlayer().dropCash(enemy.getRemainingHealth());
						MapScreen.getInstance().getPlayer().adjustStat(enemy.getRemainingHealth());

						enemy.adjustStat(-1 * enemy.getRemainingHealth());
						enemy.getCharacter().getWorkerStatus().setLastCollection(System.currentTimeMillis());
						MapScreen.getInstance().reset();

						headCashLabel.setText("$" + enemy.getCharacter().getCash());
					}
				});
				details.add(new DialogWrapper(control));

				EnemyDialog.this.layout.add(new Spacer(1, 15));

				HorizontalLayout workerLayout = new HorizontalLayout();
				EnemyDialog.this.layout.add(workerLayout);

				// Count at build time; the OK button compares the final count against it.
				final int currentWorkers = enemy.getCharacter().getDrugs();
				final StackLayout workerIconLayout = new StackLayout(new Size(90, 1));
				workerIconLayout.setStretchHeight(10);
				workerLayout.add(workerIconLayout);

				ProductType product = ProductType.firstProduct;
				MenuDialogs.loadImageByPath(product.getSpritePath(), null, new CallbackParam<ICanvas>() {
					@Override
					public void perform(ICanvas canvas) {
						workerIconLayout.add(new CanvasElement(canvas));
					}
				});

				StackLayout workerDetails = new StackLayout();
				workerLayout.add(workerDetails);

				TextElement workerLabel = new TextElement(product.getName());
				workerLabel.setFontSize(18);
				workerDetails.add(workerLabel);
				workerDetails.add(new Spacer(1, 10));

				final ValueHolder<NumberSpinnerDialog> holder = new ValueHolder<NumberSpinnerDialog>();
				// Built with the dealer's current count, 1 and GameConstants.maxHires, plus the
				// limit message, an add supplier, a remove supplier and a receiver for the refresh
				// callback.
				hireStepper = new NumberSpinnerDialog(enemy.getCharacter().getDrugs(), 1,
						GameConstants.maxHires,
						"Dealer can carry max. " + GameConstants.maxHires + " product!",
						new Supplier<Boolean>() {
							@Override
							public Boolean perform() {
								// Hand one product from the inventory to the dealer
								if (profile.getDrugs() == 0) {
									// The warning is shown only if it is neither disposed nor
									// already showing, so repeated taps on an empty inventory
									// don't stack copies.
									if (!(notice.isDisposed() || notice.isActive())) {
										notice.addToScreen();
									}
									return false;
								}

								CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_HINT_EQUIP, Boolean.TRUE.toString());
								CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_HINT_COLLECT);
								purchased = true;
								// One unit leaves the profile for each one the dealer gains, so
								// their sum stays the same; the remove supplier below reverses
								// this.
								enemy.getCharacter().setDrugs(enemy.getCharacter().getDrugs() + 1);
								profile.setDrugs(profile.getDrugs() - 1);
								MapScreen.getInstance().refresh();
								return true;
							}
						}, new Supplier<Boolean>() {
							@Override
							public Boolean perform() {
								// Take one product back from the dealer
								if (enemy.getCharacter().getDrugs() == 0) {
									return false;
								}
								enemy.getCharacter().setDrugs(enemy.getCharacter().getDrugs() - 1);
								profile.setDrugs(profile.getDrugs() + 1);
								MapScreen.getInstance().refresh();
								return true;
							}
						}, new CallbackParam<Callback>() {
							@Override
							public void perform(Callback callback) {
								refreshCallback = callback;
							}
						});
				holder.value = hireStepper;

				workerDetails.add(hireStepper);

				TextButton okay = new TextButton("OK", 70, new Callback() {
					@Override
					public void perform() {
						removeFromScreen();
						// Logs only a net increase: starting at 2, adding 3 and removing 1 ends at
						// 4, which is above 2 and logs once; adding 1 and removing 1 logs nothing.
						if (enemy.getCharacter().getDrugs() > currentWorkers) {
							Stats.logResource(Stats.StatsResource.WORKER_REUPPED);
						}
					}
				});

				EnemyDialog.this.layout.add(new Spacer(1, 15));
				DialogWrapper element = new DialogWrapper(okay);
				element.setHAlign(110);
				EnemyDialog.this.layout.add(element);
			}
		});
	}

	public static void loadEnemyImage(
			final privabex.engine.client.domain.entity.Enemy enemy,
			final CallbackParam<ICanvas> callback) {
		final int targetWidth = 82;
		ImageManager imageManager = PrivabexEngineCoreLoader.getPlatform().getImageManager();
		imageManager.onReady(enemy.getSpritePath(), new ImageManager.ImageLoadCallback() {
			@Override
			public void onImageLoaded(PlatformBitmap image) {
				// The image is scaled so its width becomes 82 and a band 125 pixels tall is cut
				// from the top. For a source 164 wide, ratio is 0.5 and targetHeight is (int) 62.5
				// = 62, while the drawn height stays 62.5.
				float ratio = targetWidth / (float) image.getWidth();
				int targetHeight = (int) (ratio * 125);

				ICanvas activeCanvas = CanvasDrawer.createCanvas(targetWidth, targetHeight);
				activeCanvas.setFillStyle("#4b473d");
				activeCanvas.setLineWidth(4.0);
				// The background is filled before the clip, so it shows wherever the cropped
				// sprite is transparent.
				CanvasDrawer.fillRectangle(activeCanvas, 0, 0, activeCanvas.getWidth(), targetHeight, 10);
				// save and restore bracket the clip so it doesn't stay on the canvas state after
				// the image is drawn.
				activeCanvas.save();
				activeCanvas.clip();

				activeCanvas.drawImageRegion(image,
						0, 0, image.getWidth(), 125,
						0, 0, activeCanvas.getWidth(), ratio * 125);
				activeCanvas.restore();
				activeCanvas.flush();
				// Runs from the image manager's load callback, so the caller adds the canvas only
				// once the sprite is ready.
				callback.perform(activeCanvas);
			}
		});
	}

	@Override
	public void dispose() {
		super.dispose();

		// A showing warning is made non-interactive and taken off the screen; one that isn't
		// showing is disposed directly.
		if (notice.isActive()) {
			notice.setInteractive(false);
			notice.removeFromScreen();
		} else {
			notice.dispose();
		}
	}

	@Override
	public void setBounds(Position start, Position end) {
		super.setBounds(start, end);

		// Anything but a hit on the stepper runs its pending callback
		if (refreshCallback != null) {
			HitResult result = findElementAt(start.getRoundedX(), start.getRoundedY());
			// A null result, meaning no element was hit, also counts as a miss and runs the
			// callback.
			if (result == null || !result.element.equals(hireStepper)) {
				refreshCallback.perform();
			}
		}
	}

	@Override
	public void onHide() {
		MapScreen.getInstance().setPaused(false);
		// purchased is reset here so the same dialog, shown again without a change, doesn't repeat
		// the bubble.
		if (purchased) {
			MapScreen.getInstance().createSpeechBubble(Utterances.pickUtterance(Utterances.agreements), enemy);
			purchased = false;
		}
		super.onHide();
	}

	@Override
	public void onShow() {
		// The pause set here is undone in onHide with setPaused(false).
		MapScreen.getInstance().applyPause(true, true);
	}

	@Override
	public LayoutContainer getLayout() {
		return layout;
	}
}
