/*
 * Schedules tutorial hint dialogs, each tied to a cookie whose presence marks the hint finished
 * across sessions. A caller polls showNextHint again and again. Each call walks the fixed list in
 * order, retires hints the current profile no longer needs, advances the counter of each armed
 * hint and shows at most one. Showing is asynchronous: createContent asks the image manager for a
 * picture, and only its callback builds the QuickMessageDialog, stores it as currentDialog and
 * shows it. enableHint, completeHint and the reset methods let other code arm, finish or restore
 * hints by cookie key.
 */
package privabex.engine.client.ui.dialog.hints;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;

public class Hints {

	/**
	 * Holds per-hint state. showNextHint in the enclosing class reads and changes these private
	 * fields directly, while subclasses supply the content and the relevance test.
	 */
	public abstract static class Hint {

		/**
		 * Number of times shown so far, checked against displayCountMax after each display.
		 */
		private int displayCount;
		/**
		 * Advances once per showNextHint pass while the hint is armed and set back to 0 on each
		 * display.
		 */
		private int timer;
		
		private CookiesUtil.EngineCookie cookieName;
		private int displayTime;
		/**
		 * The hint displays on the call where timer, before it is incremented, exceeds this value.
		 * With 30 and a timer starting at 0, that is the 32nd armed call.
		 */
		private int timerMax;
		/**
		 * A value of 0 or less means no cap, so the hint repeats until relevance or completeHint
		 * ends it.
		 */
		private int displayCountMax;
		/**
		 * When true, canShow starts false and is cleared after each display, so enableHint or an
		 * onShow override must re-arm the hint before it can appear again.
		 */
		private boolean mustEnableManually;
		private boolean canShow;
		
		/**
		 * Mirrors whether the cookie exists; any non-null value counts as done.
		 */
		private boolean _completed;
		
		public Hint(CookiesUtil.EngineCookie cookieName, int displayTime, int timerMax, int displayCountMax, boolean mustEnableManually) {
			this.cookieName = cookieName;
			this.displayTime = displayTime;
			this.timerMax = timerMax;
			this.displayCountMax = displayCountMax;
			this.mustEnableManually = mustEnableManually;
			this.canShow = !mustEnableManually;
			this._completed = CookiesUtil.getCookie(cookieName) != null;
		}
		
		boolean isCompleted() {
			return this._completed;
		}
		
		void setCanShow(boolean canShow) {
			this.canShow = canShow;
		}
		
		void setCompleted(boolean completed) {
			setCompleted(completed, true);
		}
		
		/**
		 * Completing writes the cookie only on a false-to-true change, whatever updateCookie is.
		 * The flag only decides whether un-completing also clears the cookie.
		 */
		void setCompleted(boolean completed, boolean updateCookie) {
			if (completed) {
				if (!this._completed) {
					CookiesUtil.setCookie(this.cookieName, "true");
				}
			} else {
				if (updateCookie) {
					if (this._completed) {
						CookiesUtil.clearCookie(this.cookieName);
					}
				}
			}
			this._completed = completed;
		}
		
		/**
		 * Implementations load an image and pass the finished dialog to callback; nothing is shown
		 * until that callback runs.
		 */
		abstract void createContent(CallbackParam<QuickMessageDialog> callback);
		
		/**
		 * Returning true makes showNextHint mark the hint completed, which writes its cookie.
		 */
		abstract boolean isIrrelevant(Profile profile);
		
		/**
		 * Runs after the display counters and completion are updated, so overrides see the state
		 * after any display cap.
		 */
		public void onShow() {}
		
	}
	
	private List<Hint> hints;
	private QuickMessageDialog currentDialog;
	
	public Hints() {
		initHints();
	}
	
	/**
	 * resetHints also calls this to rebuild the list, which discards timers, display counts and
	 * canShow and reloads completion from cookies. The order of the list sets priority, since
	 * showNextHint stops at the first hint it displays.
	 */
	private void initHints() {
		hints = new ArrayList<Hint>();
		
		// This is the only hint armed from the start, because mustEnableManually is false. It
		// shows at most four times.
		Hint sellHint = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_SELL, 6000, 60 * 60, 4, false) {
			@Override
			void createContent(final CallbackParam<QuickMessageDialog> callback) {
				ImageManager.ImageCallback imageCallback = new ImageManager.ImageCallback() {
					@Override
					public void perform(PlatformBitmap img) {
						callback.perform(new QuickMessageDialog(img, "Sell product on the street for fast money!"));
					}
				};
				if (PrivabexEngineCore.isTouchScreen()) {
					PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_sell_touch.png", imageCallback);
				} else {
					PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_sell_mouse.png", imageCallback);
				}
			}
			@Override
			boolean isIrrelevant(Profile profile) {
				return profile.getProductCount() > 2;
			}
		};
		// Head start on the display timer so the hint appears sooner
		sellHint.timer = 10*60*2;
		hints.add(sellHint);
		
		// displayCountMax 0 puts no cap on displays. The hint comes back each time it is enabled
		// until the player holds any product.
		Hint buyHint = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_BUYPRODUCTFROMDEALER, 5000, 30, 0, true) {
			@Override
			void createContent(final CallbackParam<QuickMessageDialog> callback) {
				ImageManager.ImageCallback imageCallback = new ImageManager.ImageCallback() {
					@Override
					public void perform(PlatformBitmap img) {
						callback.perform(new QuickMessageDialog(img, "Buy product from street dealers."));
					}
				};
				if (PrivabexEngineCore.isTouchScreen()) {
					PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_buy_product_touch.png", imageCallback);
				} else {
					PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_buy_product_mouse.png", imageCallback);
				}
			}
			@Override
			boolean isIrrelevant(Profile profile) {
				return profile.getProductCount() > 0;
			}
		};
		hints.add(buyHint);
		
		Hint killHint = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_KILLFORMONEY, 5000, 30, 3, true) {
			@Override
			void createContent(final CallbackParam<QuickMessageDialog> callback) {
				ImageManager.ImageCallback imageCallback = new ImageManager.ImageCallback() {
					@Override
					public void perform(PlatformBitmap img) {
						callback.perform(new QuickMessageDialog(img, "You can get cash from defeated enemies."));
					}
				};
				PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_killformoney.png", imageCallback);
			}
			@Override
			boolean isIrrelevant(Profile profile) {
				return profile.getKills() >= GameConstants.KILL_HINT_THRESHOLD;
			}
		};
		hints.add(killHint);
		
		Hint respectHint = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_RESPECT, 5000, 30, 3, true) {
			@Override
			void createContent(final CallbackParam<QuickMessageDialog> callback) {
				ImageManager.ImageCallback imageCallback = new ImageManager.ImageCallback() {
					@Override
					public void perform(PlatformBitmap img) {
						callback.perform(new QuickMessageDialog(img, "Kill enemies and buy wealth items <br/>to earn respect!"));
					}
				};
				PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_respect.png", imageCallback);
			}
			@Override
			boolean isIrrelevant(Profile profile) {
				return profile.getRespect() > 30;
			}
		};
		hints.add(respectHint);
		
		// A cap of 1 completes this hint on its first display.
		Hint drugPanelHint = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_DRUGPANEL, 6000, 30, 1, true) {
			@Override
			void createContent(final CallbackParam<QuickMessageDialog> callback) {
				ImageManager.ImageCallback imageCallback = new ImageManager.ImageCallback() {
					@Override
					public void perform(PlatformBitmap img) {
						callback.perform(new QuickMessageDialog(img, "This panel shows how much product you are carrying."));						
					}
				};
				PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_drugspanel.png", imageCallback);
			}
			@Override
			boolean isIrrelevant(Profile profile) {
				return profile.getProductCount() > 20;
			}
			@Override
			public void onShow() {
				setCompleted(true);
			}
		};
		hints.add(drugPanelHint);
		
		Hint recruitHint = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_RECRUITING, 6000, 60 * 60, 4, true) {
			@Override
			void createContent(final CallbackParam<QuickMessageDialog> callback) {
				ImageManager.ImageCallback imageCallback = new ImageManager.ImageCallback() {
					@Override
					public void perform(PlatformBitmap img) {
						callback.perform(new QuickMessageDialog(img, "Recruit workers to help you out!"));						
					}
				};
				if (PrivabexEngineCore.isTouchScreen()) {
					PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_recruit_touch.png", imageCallback);
				} else {
					PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_recruit_mouse.png", imageCallback);
				}
			}
			@Override
			boolean isIrrelevant(Profile profile) {
				return profile.getWorkers().size() > 0;
			}
			// Re-arms itself after each display until completed, so a single enableHint lets it
			// recur up to its four-display cap.
			@Override
			public void onShow() {
				if (!isCompleted()) {
					setCanShow(true);
				}
			}
		};
		// Starting at 3420 against 3600, the timer first passes on the 182nd armed call, when its
		// old value reaches 3601.
		recruitHint.timer = 60*57;
		hints.add(recruitHint);
		
		Hint deployHint = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_DEPLOY, 7000, 60 * 60, 4, true) {
			@Override
			void createContent(final CallbackParam<QuickMessageDialog> callback) {
				ImageManager.ImageCallback imageCallback = new ImageManager.ImageCallback() {
					@Override
					public void perform(PlatformBitmap img) {
						callback.perform(new QuickMessageDialog(img, "Deploy workers to sell product and earn money for you!"));						
					}
				};
				if (PrivabexEngineCore.isTouchScreen()) {
					PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_deploy_touch.png", imageCallback);
				} else {
					PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_deploy_mouse.png", imageCallback);
				}
			}
			@Override
			boolean isIrrelevant(Profile profile) {
				return profile.getDealerStatuses().size() > 0 || profile.getWorkerStatuses().size() > 0;
			}
			@Override
			public void onShow() {
				if (!isCompleted()) {
					setCanShow(true);
				}
			}
		};
		// The same head start as recruitHint: the first display comes on the 182nd armed call.
		deployHint.timer = 60*57;
		hints.add(deployHint);
		
		Hint equipHint = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_EQUIP, 7000, 60 * 60, 4, true) {
			@Override
			void createContent(final CallbackParam<QuickMessageDialog> callback) {
				ImageManager.ImageCallback imageCallback = new ImageManager.ImageCallback() {
					@Override
					public void perform(PlatformBitmap img) {
						callback.perform(new QuickMessageDialog(img, "Equip the dealer with product to sell."));						
					}
				};
				if (PrivabexEngineCore.isTouchScreen()) {
					PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_equip_touch.png", imageCallback);
				} else {
					PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_equip_mouse.png", imageCallback);
				}
			}
			@Override
			boolean isIrrelevant(Profile profile) {
				// The hint stays relevant while every dealer's inventory is empty, including when
				// there are no dealers.
				for (WorkerStatus ws : profile.getDealerStatuses()) {
					if (ws.getInventory().getTotal() > 0) {
						return true;
					}
				}
				return false;
			}
			@Override
			public void onShow() {
				if (!isCompleted()) {
					setCanShow(true);
				}
			}
		};
		// Starting at 3540, the first display comes on the 62nd armed call.
		equipHint.timer = 60*59;
		hints.add(equipHint);
		
		Hint collectHint = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_COLLECT, 5000, 2400, 4, true) {
			@Override
			void createContent(final CallbackParam<QuickMessageDialog> callback) {
				ImageManager.ImageCallback imageCallback = new ImageManager.ImageCallback() {
					@Override
					public void perform(PlatformBitmap img) {
						// The verb is chosen when the image arrives, matching the touch check used
						// to pick the image.
						callback.perform(new QuickMessageDialog(img, ((PrivabexEngineCore.isTouchScreen()) ? "Tap" : "Click") + " your dealer at any time <br/>to collect earnings!"));						
					}
				};
				if (PrivabexEngineCore.isTouchScreen()) {
					PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_collect_touch.png", imageCallback);
				} else {
					PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_collect_mouse.png", imageCallback);
				}
			}
			@Override
			boolean isIrrelevant(Profile profile) {
				return profile.getWorkers().size() > 1;
			}
		};
		// Starting at 2340 against 2400, the first display comes on the 62nd armed call; later
		// displays are 2402 calls apart.
		collectHint.timer = 60*39;
		hints.add(collectHint);
		
		Hint beefHint = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_BEEF, 5000, 60 * 60, 2, true) {
			@Override
			void createContent(final CallbackParam<QuickMessageDialog> callback) {
				ImageManager.ImageCallback imageCallback = new ImageManager.ImageCallback() {
					@Override
					public void perform(PlatformBitmap img) {
						callback.perform(new QuickMessageDialog(img, "Beefs give discount <br/>on murder missions!"));						
					}
				};
				PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_beef.png", imageCallback);
			}
			@Override
			boolean isIrrelevant(Profile profile) {
				// The profile never retires this hint; it ends after two displays or through
				// completeHint.
				return false;
			}
		};
		beefHint.timer = 60*59;
		hints.add(beefHint);
		
		Hint distributorHint = new Hint(CookiesUtil.EngineCookie.COOKIE_HINT_DISTRIBUTOR, 6000, 30, 1, true) {
			@Override
			void createContent(final CallbackParam<QuickMessageDialog> callback) {
				ImageManager.ImageCallback imageCallback = new ImageManager.ImageCallback() {
					@Override
					public void perform(PlatformBitmap img) {
						callback.perform(new QuickMessageDialog(img, "Sell product through your dealers <br/>to attract distributors!"));						
					}
				};
				PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/hints/hint_distributor.png", imageCallback);
			}
			@Override
			boolean isIrrelevant(Profile profile) {
				return profile.getProductCount() > 2000;
			}
		};
		hints.add(distributorHint);
		
	}
	
	public void showNextHint() {
		// Returning here means no timers advance while a dialog is on screen.
		if (currentDialog != null && currentDialog.isShowing()) {
			return;
		}
		for (Hint hint : hints) {
			if (!hint._completed) {
				// With no profile loaded, the relevance test is skipped and the hint is treated as
				// still needed.
				if (
					(PrivabexEngineCore.getInstance().getProfile() != null)
					&&
					(hint.isIrrelevant(PrivabexEngineCore.getInstance().getProfile()))
				) {
					// Retiring does not end the loop, so later hints are still processed in the
					// same call.
					hint.setCompleted(true);
				} else {
					if (hint.canShow) {
						// Post-increment compares the old value and then adds one. For timerMax 30
						// starting at 0, the calls with old values 0 through 30 fail and old value
						// 31 fires.
						if (hint.timer++ > hint.timerMax) {
							hint.timer = 0;
							displayHint(hint);
							if (hint.mustEnableManually) {
								hint.canShow = false;
							}
							hint.displayCount++;
							if (hint.displayCountMax > 0 && hint.displayCount >= hint.displayCountMax) {
								// Passing false for updateCookie changes nothing when completing,
								// so the cookie is still written here.
								hint.setCompleted(true, false);
							}
							hint.onShow();
							// Stops after one display, so hints further down the list skip this
							// call and their timers do not advance.
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first hint with that cookie key. An unknown key throws, and every public lookup
	 * below passes that exception on.
	 */
	protected Hint findHint(CookiesUtil.EngineCookie cookieName) {
		for (Hint hint : hints) {
			if (hint.cookieName.equals(cookieName)) {
				return hint;
			}
		}
		throw new RuntimeException("No hint found for cookie '" + cookieName + "'");
	}
	
	public boolean isHintCompleted(CookiesUtil.EngineCookie cookieName) {
		return findHint(cookieName).isCompleted();
	}
	
	public void enableHint(CookiesUtil.EngineCookie cookieName) {
		// Arms one display. Hints with mustEnableManually cannot appear until this is called.
		findHint(cookieName).canShow = true;
	}
	
	public void completeHint(CookiesUtil.EngineCookie cookieName) {
		findHint(cookieName).setCompleted(true);
	}
	
	/**
	 * setCompleted(true) writes every cookie and setCompleted(false) clears them, so the hints
	 * rebuilt by initHints read the chosen state back in their constructor.
	 */
	public void resetHints(boolean completed) {
		for (Hint item : hints) {
			item.setCompleted(completed);
		}
		initHints();
	}
	
	public void resetHint(CookiesUtil.EngineCookie cookieName) {
		// Clears the cookie and the flag but leaves timer, display count and canShow as they are.
		findHint(cookieName).setCompleted(false);
	}
	
	protected void displayHint(final Hint hint) {
		// currentDialog is assigned only inside this callback, so the guard in showNextHint sees
		// the new dialog only after the image manager has delivered the image.
		hint.createContent(new CallbackParam<QuickMessageDialog>() {
			@Override
			public void perform(QuickMessageDialog dialog) {
				currentDialog = dialog;
				currentDialog.setDisplayTime(hint.displayTime);
				currentDialog.show();
			}
		});
	}
	
}
