/*
 * The shop counts every item panel it asks for, and each panel arrives through its own callback
 * into a shared map. A game loop then polls until the map holds as many panels as were counted,
 * and lays them out two to a row under section banners. A buy runs the item's quantity callback,
 * which changes the player's stock, and afterPurchase then reopens the inventory and, for some
 * kinds of item, the shop. A buy from a dealer takes two server round trips, an ask and then a
 * finalize, and the player pays only after the second one succeeds.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.AmmoType;
import privabex.engine.client.domain.entity.IAPExclusiveType;
import privabex.engine.client.domain.entity.ShopItems;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.command.TradeAskRequest;
import privabex.engine.client.domain.message.command.TradeAskResponse;
import privabex.engine.client.domain.message.command.TradeFinalizeFromBuyerRequest;
import privabex.engine.client.domain.message.command.TradeFinalizeFromBuyerResponse;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.MessageDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.ingamemenu.MenuDialogs.MenuContent;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.ImageButton;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Counter;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

/**
 * Builds the shop content of the in-game menu: the product, the shop's weapons (each followed by
 * its ammo), cars and, where in-app purchase is enabled, the extras. Item panels are built
 * asynchronously, and the callback receives this controller only once getContentLayout() holds
 * them all. Each unlocked item carries a buy button that opens an ItemPurchaseDialog; items above
 * the player's level are shown without one.
 */
public class IngameMenuDialog
{
	/**
	 * The image of every buy button, fetched ready from the map screen's image manager.
	 */
	private static final String buyButtonImage = "/gfx/dialog/shop/buybutton_small.png";

	/**
	 * Supplies the host (targets and shop items) and is asked to reopen the inventory and the menu
	 * after each purchase.
	 */
	private InGameMenuDialog owner;
	/**
	 * Null until the game loop has gathered every panel; the callback passed to the constructor
	 * runs only after this is set.
	 */
	private StackLayout contentLayout;
	/**
	 * Always the same container. update() swaps its child, so the shop already built shows the new
	 * product panel without being rebuilt.
	 */
	private StackLayout productLayout = new StackLayout();
	private Callback primaryAction;
	private Callback secondaryAction;

	/**
	 * The shop is built during construction, and the callback is the only point at which the
	 * content can be read.
	 */
	public IngameMenuDialog(HumanPlayer player, InGameMenuDialog owner, CallbackParam<IngameMenuDialog> callback)
	{
		this.owner = owner;
		buildShop(player, callback);
	}

	public StackLayout getContentLayout()
	{
		return contentLayout;
	}

	/**
	 * The buy action of the extras item; null while it is locked or in-app purchase is off.
	 */
	public Callback getPrimaryAction()
	{
		return primaryAction;
	}

	/**
	 * The buy of the product from an online dealer; null while no dealer is online.
	 */
	public Callback getSecondaryAction()
	{
		return secondaryAction;
	}

	/**
	 * Rebuilds the product item for the given player in place, then hands its content to the
	 * callback.
	 */
	public void update(final HumanPlayer player, final CallbackParam<MenuContent> callback)
	{
		// The product panel comes in asynchronously, so productLayout is refilled only inside the
		// callback.
		createProductItem(player, new CallbackParam<MenuContent>()
		{
			@Override
			public void perform(MenuContent content)
			{
				productLayout.clearChildren();
				productLayout.add(content.top);
				// The callback may be null; buildShop relies on this callback to record the
				// product panel.
				if (callback != null)
				{
					callback.perform(content);
				}
			}
		});
	}

	/**
	 * After any purchase the inventory is rebuilt; weapons, cars and extras change what the shop
	 * offers, so for them the shop is rebuilt too.
	 */
	private void afterPurchase(HumanPlayer player, ProductType product)
	{
		// The inventory is reopened with no completion callback.
		owner.openInventory(player, null);
		// Ammo and the product change only counts, so the menu is left as it is for them.
		if (product instanceof WeaponType || product instanceof VehicleType || product instanceof IAPExclusiveType)
		{
			owner.openMenu(player);
		}
	}

	private Callback createBuyAction(final HumanPlayer player, final ProductType product, final ItemPurchaseDialog.QuantityCallback bought)
	{
		return new Callback()
		{
			@Override
			public void perform()
			{
				Log.debug("Shop buy button clicked for item " + product.getName());
				// The purchase dialog reports the chosen quantity. The item's own effect is
				// applied first, and the screens are refreshed afterwards.
				ItemPurchaseDialog dialog = new ItemPurchaseDialog(product, new ItemPurchaseDialog.QuantityCallback()
				{
					@Override
					public void onQuantitySelected(int quantity)
					{
						bought.onQuantitySelected(quantity);
						afterPurchase(player, product);
					}
				});
				// The game is paused for as long as the purchase dialog is open.
				dialog.setPausesGame(true);
				dialog.addToScreen();
			}
		};
	}

	/**
	 * Locked items get no buy action and are built without a button.
	 */
	private Callback createItem(HumanPlayer player, ProductType product, ItemPurchaseDialog.QuantityCallback bought, CallbackParam<MenuContent> callback)
	{
		// The player's total value is compared with the item's required level. For example, a
		// value of 4 against a level of 5 shows a simple panel with no button and returns a null
		// action.
		if (player.getProfile().getTotalValue() < product.getRequiredLevel())
		{
			MenuDialogs.openSimpleDialog(product, -1, -1, callback);
			return null;
		}
		Callback action = createBuyAction(player, product, bought);
		// The -1 arguments are passed for values this item panel does not set.
		MenuDialogs.openItemDialog(product, new MenuItem(action, new ImageButton(MapScreen.getImageManager().getReady(buyButtonImage))), -1, -1, -1, callback);
		return action;
	}

	/**
	 * The product item's button buys from the shop; the second action (the dealers-online
	 * notice's) buys from an online dealer, and exists only while dealers are online.
	 */
	private void createProductItem(final HumanPlayer player, CallbackParam<MenuContent> callback)
	{
		ItemPurchaseDialog.QuantityCallback bought = new ItemPurchaseDialog.QuantityCallback()
		{
			@Override
			public void onQuantitySelected(int quantity)
			{
				// The quantity bought is added to the character's current drug count.
				player.getCharacter().setDrugs(player.getCharacter().getDrugs() + quantity);
			}
		};
		createItem(player, ProductType.firstProduct, bought, callback);
		// This is recomputed on every update(). When the host has no targets it is null, so the
		// secondary action follows whether dealers are online at the time of the latest update.
		secondaryAction = owner.getHost().getTargets().isEmpty() ? null : createDealerBuyAction(player, bought);
	}

	/**
	 * Opens the list of the dealers online; a tap on one asks the amount at the dealer's price.
	 */
	private Callback createDealerBuyAction(final HumanPlayer player, final ItemPurchaseDialog.QuantityCallback bought)
	{
		return new Callback()
		{
			@Override
			public void perform()
			{
				final PopupDialog picker = new PopupDialog("Select Dealer", false, false, true);
				MissionDialog.loadTargetList(player, new ArrayList<TargetInfo>(owner.getHost().getTargets()), new MissionDialog.TargetClickListener()
				{
					@Override
					public void targetSelected(TargetInfo dealer, int x, int y)
					{
						WindowManager.getInstance().close(picker);
						// A one-element array lets the anonymous callback reach the dialog that is
						// being created in the same statement, which a local variable referenced
						// in its own initializer could not do.
						final ItemPurchaseDialog[] dialog = new ItemPurchaseDialog[1];
						// The dealer's fixed price and minimum amount come from GameConstants,
						// with 100 as the last amount argument.
						dialog[0] = new ItemPurchaseDialog(ProductType.firstProduct, null, dealer, GameConstants.PRODUCT_PRICE, GameConstants.PRODUCT_MIN_AMOUNT, 100, new CallbackParam<Integer>()
						{
							@Override
							public void perform(Integer amount)
							{
								// The amount dialog is closed before the request goes out, so the
								// wait window replaces it.
								WindowManager.getInstance().close(dialog[0]);
								askDealer(player, dealer, amount, bought);
							}
						});
						dialog[0].setPausesGame(true);
						dialog[0].addToScreen();
					}
				}, 500, false, new HashMap<Long, Set<Long>>(), new CallbackParam<LayoutElement>()
				{
					@Override
					public void perform(LayoutElement list)
					{
						picker.setContent(new StackLayout(list));
						picker.enableFullScreen();
						picker.setDismissOnTouch(true);
						picker.addToScreen();
					}
				});
			}
		};
	}

	/**
	 * Asks the dealer (the server answers once the dealer has, or has not in time); on acceptance
	 * finalizes the trade, and the product and its price change hands only when that did not time
	 * out. Each outcome replaces the wait window with its note.
	 */
	private void askDealer(final HumanPlayer player, final TargetInfo dealer, final int amount, final ItemPurchaseDialog.QuantityCallback bought)
	{
		// The wait window stays up until an outcome callback removes it. Every branch below,
		// errors included, ends in exactly one outcome.
		final MessageDialog wait = new MessageDialog("Waiting for dealer ... ", false, null, null);
		wait.addToScreen();
		final CallbackParam<String> outcome = new CallbackParam<String>()
		{
			@Override
			public void perform(String text)
			{
				wait.removeFromScreen();
				new TimedDialog(text, true).addToScreen();
			}
		};
		final long buyer = player.getProfile().getId();
		// A buyer with a positive profile id is identified by that id, and any other buyer by
		// profile name.
		TradeAskRequest request = buyer > 0 ? new TradeAskRequest(buyer, dealer.getProfileId(), ProductType.firstProduct.getName(), amount)
				: new TradeAskRequest(player.getProfile().getName(), dealer.getProfileId(), ProductType.firstProduct.getName(), amount);
		MapScreen.getConnection().send(request, new RequestHandler<TradeAskResponse, TradeAskRequest>(request)
		{
			@Override
			public void raiseError(Throwable error)
			{
				outcome.perform("Error.");
				super.raiseError(error);
			}

			@Override
			public String describeResponse(TradeAskResponse response)
			{
				// The server's list of online dealers replaces the current targets, whatever the
				// dealer answered.
				MapScreen.getInstance().setTargets(true, response.getOnlineDealers());
				if (response.getResponse() == TradeAskResponse.SellerResponse.BUSY)
				{
					// Busy, rejected and timeout answers end the exchange with a note, and nothing
					// is bought.
					outcome.perform("Busy, try again in a minute!");
				}
				else if (response.getResponse() == TradeAskResponse.SellerResponse.REJECTED)
				{
					outcome.perform("Declined!");
				}
				else if (response.getResponse() == TradeAskResponse.SellerResponse.TIMEOUT)
				{
					Stats.logResource(Stats.StatsResource.BUY_ONLINE_NO_RESPONSE);
					outcome.perform("No response.");
				}
				else if (response.getResponse() == TradeAskResponse.SellerResponse.ACCEPTED)
				{
					// Acceptance alone transfers nothing; a second request finalizes the trade
					// under the trade id the ask returned.
					TradeFinalizeFromBuyerRequest finalize = new TradeFinalizeFromBuyerRequest(buyer, dealer.getProfileId(), response.getTradeId());
					MapScreen.getConnection().send(finalize, new RequestHandler<TradeFinalizeFromBuyerResponse, TradeFinalizeFromBuyerRequest>(finalize)
					{
						@Override
						public void raiseError(Throwable error)
						{
							outcome.perform("Error.");
							super.raiseError(error);
						}

						@Override
						public String describeResponse(TradeFinalizeFromBuyerResponse response)
						{
							// A finalize that timed out shows its note and returns before the
							// price is charged or the product is granted.
							if (response.getTimedOut())
							{
								outcome.perform("Timed out.");
								return "Trade finalized";
							}
							// The cost is the price per unit times the amount, negated. For
							// example, a price of 10 and an amount of 5 adjust the stat by -50.
							player.adjustStat(-(GameConstants.PRODUCT_PRICE * amount));
							bought.onQuantitySelected(amount);
							MapScreen.getInstance().openScreen(null, false, true);
							Stats.logResourceDetail(Stats.StatsResource.BUY_ONLINE, " - " + ProductType.firstProduct.getName());
							outcome.perform("Accepted!");
							afterPurchase(player, ProductType.firstProduct);
							return "Trade finalized";
						}
					});
				}
				// The text that describes the response includes the answer's name, for example
				// "Trade response received (BUSY)".
				return "Trade response received (" + response.getResponse() + ")";
			}
		});
	}

	/**
	 * Each requested item increments the counter and each callback stores its panel under the
	 * item, so the layout is built once every panel has arrived, in whatever order they came.
	 */
	private void buildShop(final HumanPlayer player, final CallbackParam<IngameMenuDialog> callback)
	{
		Log.debug("Creating shop items for the in-game menu");
		final ShopItems shopItems = owner.getHost().getShopItems();
		final boolean extras = MapScreen.getGameEngine().isInAppPurchaseEnabled();
		// Panels are keyed by their product, so each shop item must be a distinct key. Completion
		// is judged by the map's size reaching the counter's count, and a shared key would count
		// twice but be stored once.
		final Map<Object, LayoutElement> elements = new HashMap<Object, LayoutElement>();
		final Counter counter = new Counter();

		// Each increment comes before its request, so the count already covers a panel whose
		// callback runs at once.
		counter.increment();
		update(player, new CallbackParam<MenuContent>()
		{
			@Override
			public void perform(MenuContent content)
			{
				// The product is stored as its container rather than as content.top, so later
				// calls to update() show through.
				elements.put(ProductType.firstProduct, productLayout);
			}
		});
		for (final WeaponType weapon : shopItems.getShopWeapons())
		{
			counter.increment();
			createItem(player, weapon, new ItemPurchaseDialog.QuantityCallback()
			{
				@Override
				public void onQuantitySelected(int quantity)
				{
					// One weapon is added for each unit of the chosen quantity.
					for (int i = 0; i < quantity; i++)
					{
						player.addWeapon(weapon);
					}
					MapScreen.getInstance().runAfterLoad(null);
				}
			}, new CallbackParam<MenuContent>()
			{
				@Override
				public void perform(MenuContent content)
				{
					elements.put(weapon, content.top);
				}
			});
		}
		for (final AmmoType ammo : shopItems.getShopAmmo())
		{
			counter.increment();
			createItem(player, ammo, new ItemPurchaseDialog.QuantityCallback()
			{
				@Override
				public void onQuantitySelected(int quantity)
				{
					for (int i = 0; i < quantity; i++)
					{
						player.addAmmo(ammo);
					}
				}
			}, new CallbackParam<MenuContent>()
			{
				@Override
				public void perform(MenuContent content)
				{
					elements.put(ammo, content.top);
				}
			});
		}
		for (final VehicleType car : shopItems.getShopCars())
		{
			counter.increment();
			createItem(player, car, new ItemPurchaseDialog.QuantityCallback()
			{
				@Override
				public void onQuantitySelected(int quantity)
				{
					// Exactly one car is added, at position 0,0 facing east, whatever the
					// quantity.
					player.addVehicle(new Vehicle(0, car, new Position(0, 0), Orientation.EAST, (String) null));
				}
			}, new CallbackParam<MenuContent>()
			{
				@Override
				public void perform(MenuContent content)
				{
					elements.put(car, content.top);
				}
			});
		}
		// primaryAction is reset so that it stays null when extras are off.
		primaryAction = null;
		if (extras)
		{
			counter.increment();
			// The quantity callback of the extras does nothing; after a purchase, only
			// afterPurchase runs for it.
			primaryAction = createItem(player, IAPExclusiveType.NINELIVES, new ItemPurchaseDialog.QuantityCallback()
			{
				@Override
				public void onQuantitySelected(int quantity)
				{
				}
			}, new CallbackParam<MenuContent>()
			{
				@Override
				public void perform(MenuContent content)
				{
					elements.put(IAPExclusiveType.NINELIVES, content.top);
				}
			});
		}

		PrivabexEngineCoreLoader.getPlatform().createGameLoop(new GameLoop.LoopTask()
		{
			@Override
			public void run(GameLoop loop)
			{
				// The loop runs at the rate set below until every counted panel has arrived, and
				// it does nothing before that.
				if (elements.size() < counter.getCount())
				{
					return;
				}
				Log.debug("Created all shop items");
				// The loop is paused before the layout is assembled, once every panel is in.
				loop.pause();
				// The layout is 458 wide, with a height of 1 given here.
				StackLayout layout = new StackLayout(new Size(458, 1));
				layout.setStretchWidth(20);
				layout.setStretchHeight(10);
				layout.add(InGameMenuDialog.createTitleBanner("Equipment"));
				// Two items per row: the product first, then each weapon followed by its ammo.
				final List<LayoutElement> equipment = new ArrayList<LayoutElement>();
				equipment.add(elements.get(ProductType.firstProduct));
				for (WeaponType weapon : shopItems.getShopWeapons())
				{
					equipment.add(elements.get(weapon));
					// An ammo type follows its weapon only when it has a panel of its own. Ammo
					// from the shop that no listed weapon uses is counted but never placed.
					if (weapon.getAmmo() != null && elements.containsKey(weapon.getAmmo()))
					{
						equipment.add(elements.get(weapon.getAmmo()));
					}
				}
				addRows(layout, equipment);
				layout.add(InGameMenuDialog.createTitleBanner("Cars"));
				final List<LayoutElement> cars = new ArrayList<LayoutElement>();
				for (VehicleType car : shopItems.getShopCars())
				{
					cars.add(elements.get(car));
				}
				addRows(layout, cars);
				// The extras section appears only when in-app purchase is enabled, matching the
				// counter above.
				if (extras)
				{
					layout.add(InGameMenuDialog.createTitleBanner("Extras"));
					final List<LayoutElement> extraItems = new ArrayList<LayoutElement>();
					extraItems.add(elements.get(IAPExclusiveType.NINELIVES));
					addRows(layout, extraItems);
				}
				contentLayout = layout;
				// The layout is published before the callback, so the callback can read
				// getContentLayout().
				callback.perform(IngameMenuDialog.this);
			}
		}).setFrameRate(100);
	}

	/**
	 * Adds a spacer and a new horizontal row before each even index. For example, five items give
	 * the rows [0,1], [2,3] and [4], and an empty list adds nothing.
	 */
	private static void addRows(StackLayout layout, List<LayoutElement> items)
	{
		LayoutContainer row = null;
		for (int i = 0; i < items.size(); i++)
		{
			// At index 0 this branch is always taken, so row is never null when an item is added.
			if (i % 2 == 0)
			{
				layout.add(new Spacer(1, 5));
				layout.add(row = new HorizontalLayout());
			}
			row.add(items.get(i));
		}
	}
}
