/*
 * Builds the in-game menu's inventory view as a vertical stack of item slots under the banners
 * Equipment, Workers, Property and Extras. Slot widgets are created asynchronously through
 * MenuDialogs and worker image loads, and each callback stores its top element in a shared map
 * keyed by the item. A counter records how many slots were requested. A game-loop task polls until
 * the map holds that many, then pauses, lays the stored slots out two per row and hands the panel
 * to the caller. Owned-property label canvases are kept so refresh can redraw them later.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.entity.AmmoCount;
import privabex.engine.client.domain.entity.IAPExclusive;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyOwnership;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.WeaponCount;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.sprite.PropertySprite;
import privabex.engine.client.ui.dialog.EnemyDialog;
import privabex.engine.client.ui.dialog.ingamemenu.MenuDialogs.MenuContent;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.ComponentWrapper;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Counter;
import privabex.engine.client.util.Log;

public class InventoryPanel
{
	/**
	 * Null until the polling task in buildInventory finishes, so callers must wait for the
	 * constructor's callback before reading it.
	 */
	private StackLayout contentLayout;
	/**
	 * Owned-property label canvases, filled by the slot callbacks and redrawn by refresh, keyed by
	 * property so each label is drawn from its own property.
	 */
	private Map<Property, CanvasElement> propertyWidgets = new HashMap<Property, CanvasElement>();
	private InGameMenuDialog owner;

	/**
	 * Returns before the panel is ready; callback receives this panel only once every slot has
	 * been created and laid out.
	 */
	public InventoryPanel(final InGameMenuDialog owner, CallbackParam<InventoryPanel> callback)
	{
		this.owner = owner;
		buildInventory(owner.getHost().getPlayer(), callback);
	}
	/**
	 * The worker's enemy portrait is loaded first, then WorkerPanelBuilder builds the slot around
	 * that canvas and passes it to callback after one more image load. A null wrapper makes the
	 * portrait click do nothing and leaves out the wrapper row in soldier slots.
	 */
	public static void createWorkerPanel(final WorkerStatus worker, final ComponentWrapper wrapper, CallbackParam<LayoutElement> callback)
	{
		EnemyDialog.loadEnemyImage(worker.getWorker(), new WorkerPanelBuilder(wrapper, worker, callback));
	}
	/**
	 * Same as createWorkerPanel with no wrapper, which is how inventory slots are built.
	 */
	public static void addWorkerPanel(final WorkerStatus worker,  CallbackParam<LayoutElement> callback)
	{
		createWorkerPanel(worker, null, callback);
	}
	public StackLayout getContentLayout()
	{
		return contentLayout;
	}
	/**
	 * Works in two passes: the first requests one slot per item and counts the requests, and the
	 * second, in the loop task, walks the profile collections again in the same order to place the
	 * stored slots.
	 */
	void buildInventory(final HumanPlayer player, final CallbackParam<InventoryPanel> callback)
	{
		final Profile profile = player.getProfile();
		/**
		 * our initialization code creates a panel for each item in the player's inventory and wait for all
		 * panels to be created before displaying them within a stack layout
		 * */ 
		final Map<Object, LayoutElement> elements = new HashMap<Object, LayoutElement>()
		{
			private static final long serialVersionUID = 1L;

			// Logs the full map contents when a key is missing and still returns null, so a slot
			// that never arrived can be traced in the log.
			@Override
			public LayoutElement get(Object key)
			{
				LayoutElement value = super.get(key);
				if (value == null)
				{
					MapScreen.logException(new RuntimeException("No element found for key '" + key + "'! Dumping map contents: " + toString()));
				}
				return value;
			}
			
		};
		// Cleared so that refresh redraws only labels from the current build.
		propertyWidgets.clear();
		// Incremented right after each slot request, and the loop task compares it with the map
		// size. Because completion is judged by map size, each slot must be stored under a
		// distinct key.
		final Counter counter = new Counter();
		for (final WeaponCount weapon : player.getSortedWeapons(false))
		{
			MenuDialogs.openSimpleDialog(weapon.getWeapon(), weapon.getCount(), -1, new CallbackParam<MenuDialogs.MenuContent>() 
			{
				@Override
				public void perform(MenuContent content)
				{
					elements.put(weapon.getWeapon(), content.top);
				}
			});
			counter.increment();
		}
		for (final AmmoCount ammo : player.getProfile().getAmmo())
		{
			MenuDialogs.openSimpleDialog(ammo.getAmmo(), ammo.getCount(), -1, new CallbackParam<MenuDialogs.MenuContent>() 
			{
				@Override
				public void perform(MenuContent content)
				{
					elements.put(ammo.getAmmo(), content.top);
				}
			});	
			counter.increment();
		}
		// Drugs appear as a single slot keyed by ProductType.firstProduct, and only when the count
		// is positive.
		if (profile.getDrugs() > 0)
		{
			MenuDialogs.openSimpleDialog(ProductType.firstProduct, profile.getDrugs(), -1, new CallbackParam<MenuDialogs.MenuContent>() 
			{
				@Override
				public void perform(MenuContent content)
				{
					elements.put(ProductType.firstProduct, content.top);
				}
			});
			counter.increment();
		}
		final List<WorkerStatus> workers = player.getProfile().getWorkers();
		if (!workers.isEmpty())
		{
			for (final WorkerStatus worker : workers)
			{	
				addWorkerPanel(worker, new CallbackParam<LayoutElement>() 
				{
					@Override
					public void perform(LayoutElement content)
					{
						elements.put(worker, content);
					}
				});
				counter.increment();
			}
		}
		final List<Vehicle> cars = new ArrayList<Vehicle>(profile.getCars());
		if (!cars.isEmpty())
		{
			for (final Vehicle car : cars)
			{	
				// VehicleSlotCallback stores this slot under the Vehicle itself and may add a
				// health bar. It passes -1 where other slots pass a count, and the type capacity
				// where they pass -1.
				MenuDialogs.openSimpleDialog(car.getType(), - 1, car.getType().getCapacity(), new VehicleSlotCallback(this, car, elements));
				counter.increment();
			}
		}
		for (final IAPExclusive exclusive : owner.getHost().getExclusives())
		{
			// Each extra is shown with a fixed count of 1.
			MenuDialogs.openSimpleDialog(exclusive.getType(), 1, -1, new CallbackParam<MenuDialogs.MenuContent>() 
			{
				@Override
				public void perform(MenuContent content)
				{
					elements.put(exclusive.getType(), content.top);
				}
			});
			counter.increment();
		}
		for (final Property property : player.getProfile().getMapState().getProperties())
		{
			// Only the first property flagged as the player's home gets a slot, labelled Home; the
			// break stops the search there.
			if (property.isPlayerHome())
			{
				MenuDialogs.openSimpleDialog(property, -1, -1, new CallbackParam<MenuDialogs.MenuContent>() 
				{
					@Override
					public void perform(MenuContent content)
					{
						Log.debug("Adding property item to inventory panel for property [" + property + "]");
						content.bottom.add(new Spacer(1, 5));
						TextElement label = new TextElement("Home", "#c7ae73");
						label.setFontSize(15);
						content.bottom.add(label);
						elements.put(property, content.top);
					}
				});
				counter.increment();
				break;
			}
		}
		for (final PropertyOwnership property : player.getProfile().getProperties())
		{
			MenuDialogs.openSimpleDialog(property.getProperty(), -1, -1, new CallbackParam<MenuDialogs.MenuContent>() 
			{
				@Override
				public void perform(MenuContent content)
				{
					Log.debug("Adding property item to inventory panel for property [" + property.getProperty() + "]");
					// The label is drawn at creation and kept in propertyWidgets for refresh;
					// invalidate makes the new drawing show.
					CanvasElement drawable = new CanvasElement(PropertySprite.createLabel(null));
					propertyWidgets.put(property.getProperty(), drawable);
					content.bottom.add(new Spacer(1, 5));
					content.bottom.add(drawable);
					PropertySprite.drawLabel(drawable.getCanvas(), property.getProperty());
					drawable.invalidate();
					elements.put(property.getProperty(), content.top);
				}
			});
			counter.increment();
		}
		// Runs each frame until every requested slot has been stored, then pauses itself so the
		// layout is built only once.
		MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask()
		{
			@Override
			public void run(GameLoop loop)
			{
				// Uses >=, so when nothing was requested both values are 0 and the layout is built
				// on the first run.
				if (elements.size() >= counter.getCount())
				{
					Log.debug("Created all items for inventory panel");
					loop.pause();
					/**
					 * the dialog body contains all widgets organized vertically
					 * */
					contentLayout = new StackLayout(new Size(458, 1));
					contentLayout.setStretchWidth(20);
					contentLayout.setStretchHeight(10);
					contentLayout.add(InGameMenuDialog.createTitleBanner("Equipment"));
					/**
					 * we are initially organizing two elements per line
					 * */
					LayoutContainer row = null;
					// xPosition toggles between 0 and 1. At 0 a new row starts; at 1 the item
					// joins the current row and the value resets to 0. With three weapons, the
					// first opens row A, the second joins A and the third opens row B. The value
					// carries across weapons, ammo, drugs and vehicles, so an ammo slot can share
					// a row with the last weapon.
					int xPosition = 0;
					for (WeaponCount weapon : player.getSortedWeapons(false))
					{
						if (xPosition == 0)
						{
							contentLayout.add(new Spacer(1, 5));
							contentLayout.add(row = new HorizontalLayout());
							++xPosition;
						}
						else
						{
							xPosition = 0;
						}
						row.add(elements.get(weapon.getWeapon()));
					}
					for (final AmmoCount ammo : player.getProfile().getAmmo())
					{
						if (xPosition == 0)
						{
							contentLayout.add(new Spacer(1, 5));
							contentLayout.add(row = new HorizontalLayout());
							++xPosition;
						}
						else
						{
							xPosition = 0;
						}
						row.add(elements.get(ammo.getAmmo()));
					}
					if (profile.getDrugs() > 0)
					{
						if (xPosition == 0)
						{
							contentLayout.add(new Spacer(1, 5));
							contentLayout.add(row = new HorizontalLayout());
							++xPosition;
						}
						else
						{
							xPosition = 0;
						}
						row.add(elements.get(ProductType.firstProduct));
					}
					// The layout reads vehicles through forEachVehicle and sorts them by type id,
					// so their order follows type and not the creation loop. Each slot is then
					// looked up by the same Vehicle key that VehicleSlotCallback used.
					final List<Vehicle> vehicles = new ArrayList<Vehicle>();
					player.forEachVehicle(new CallbackParam<Vehicle>()
					{
						@Override
						public void perform(Vehicle param)
						{
							vehicles.add(param);
						}
					});
					if (!vehicles.isEmpty())
					{
						/**
						 * vehicles are sorted according to their type ids
						 * */
						Collections.sort(vehicles, new Comparator<Vehicle>()
						{
							@Override
							public int compare(Vehicle vehicle1, Vehicle vehicle2)
							{
								return vehicle1.getType().getTypeId() - vehicle2.getType().getTypeId();
							}	
						});
						for (final Vehicle vehicle : vehicles)
						{
							if (xPosition == 0)
							{
								contentLayout.add(new Spacer(1, 5));
								contentLayout.add(row = new HorizontalLayout());
								++xPosition;
							}
							else
							{
								xPosition = 0;
							}
							row.add(elements.get(vehicle));
						}
					}

					contentLayout.add(new Spacer(1, 25));
					contentLayout.add(InGameMenuDialog.createTitleBanner("Workers"));
					HorizontalLayout panel = null;
					final List<WorkerStatus> workers = player.getProfile().getWorkers();
					// An empty worker list shows a message instead of rows.
					if (workers.isEmpty())
					{
						contentLayout.add(new Spacer(1, 5));
						contentLayout.add(new TextElement("    You have not recruited any workers.", "#dccea9"));
						contentLayout.add(new Spacer(1, 10));
					}
					else
					{
						/**
						 * then the peons...
						 * */
						xPosition = 0;
						// The first worker always opens a new row, because xPosition is reset just
						// above.
						for (WorkerStatus worker : workers)
						{
							if (xPosition == 0)
							{
								contentLayout.add(new Spacer(1, 5));
								contentLayout.add(panel = new HorizontalLayout());
								++xPosition;
							}
							else
							{
								xPosition = 0;
							}
							panel.add(elements.get(worker));
						}
					}
					contentLayout.add(new Spacer(1, 25));
					contentLayout.add(InGameMenuDialog.createTitleBanner("Property"));
					// The home slot, if there is one, opens the first property row and sets
					// xPosition to 1, so the first owned property joins it.
					xPosition = 0;
					for (final Property property : player.getProfile().getMapState().getProperties())
					{
						if (property.isPlayerHome())
						{
							contentLayout.add(new Spacer(1, 5));
							contentLayout.add(row = new HorizontalLayout());
							row.add(elements.get(property));
							++xPosition;
							break;
						}
					}
					for (final PropertyOwnership property : player.getProfile().getProperties())
					{
						if (xPosition == 0)
						{
							contentLayout.add(new Spacer(1, 5));
							contentLayout.add(row = new HorizontalLayout());
							++xPosition;
						}
						else
						{
							xPosition = 0;
						}
						row.add(elements.get(property.getProperty()));
					}
					contentLayout.add(new Spacer(1, 25));
					contentLayout.add(InGameMenuDialog.createTitleBanner("Extras"));
					// Without extras, a placeholder message is shown instead.
					if (!owner.getHost().getExclusives().isEmpty())
					{
						xPosition = 0;
						for (final IAPExclusive exclusive : owner.getHost().getExclusives())
						{
							if (xPosition == 0)
							{
								contentLayout.add(new Spacer(1, 5));
								contentLayout.add(row = new HorizontalLayout());
								++xPosition;
							}
							else
							{
								xPosition = 0;
							}
							row.add(elements.get(exclusive.getType()));
						}
					}
					else
					{
						contentLayout.add(new Spacer(1, 5));
						contentLayout.add(new TextElement("    You have not acquired any extras. ", "#dccea9"));
						contentLayout.add(new Spacer(1, 10));
					}
					contentLayout.add(new Spacer(1, 25));
					// contentLayout is fully built by now, so the caller can read it.
					callback.perform(InventoryPanel.this);
				}
			}
		}).setFrameRate(100);
	}
	public void refresh(Profile profile)
	{
		/**
		 * redraws the labels of the owned property widgets
		 * */
		Log.debug("Updating property collection timers in inventory panel");
		// Redraws each kept label from its property's current state and invalidates the canvas so
		// the new drawing is shown.
		for (final Map.Entry<Property, CanvasElement> entry : propertyWidgets.entrySet())
		{
			PropertySprite.drawLabel(entry.getValue().getCanvas(), entry.getKey());
			entry.getValue().invalidate();
		}
	}
}
