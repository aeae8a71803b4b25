/*
 * Builds item panels for the inventory and shop lists. Each panel is a framed item icon beside a
 * text column showing the item name and either a price and buy button or an owned amount, with an
 * optional respect bonus row. Building is asynchronous: createPanel enqueues a task on the core
 * loader, and createItemIcon resolves the icon path. createFramedImage then waits for the icon,
 * frame and backdrop bitmaps in turn and composes them onto a canvas. Only after that is the
 * layout assembled and passed to the caller's callback. A non-null buy button selects the shop
 * form; the inventory form passes null and -1 for the price and dealer values.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Buyable;
import privabex.engine.client.domain.BuyableRealCashPurchaseable;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.Transformer;
import privabex.engine.client.util.VoidCallback;

public class ItemPanel {
	/**
	 * Handles given to the caller: the outer column, the clickable icon element and the text
	 * column, so elements can be added to a panel after it is built.
	 */
	public static class ItemPanelLayout {
		public VerticalContainer itemPanelLayout;
		public Element.CanvasElement imagePane;
		public VerticalContainer textPane;
		public ItemPanelLayout(VerticalContainer container, Element.CanvasElement imagePane, VerticalContainer textPane) {
			this.itemPanelLayout = container;
			this.imagePane = imagePane;
			this.textPane = textPane;
		}
	}

	/**
	 * Inventory form: there is no buy button and both online values are -1, so the text column
	 * shows the amount when count is positive and a respect row when the bonus is positive.
	 */
	static void createInventoryPanel(final Buyable buyable, final int count, final int respectBonus, final CallbackParam<ItemPanelLayout> callback) {
		createPanel(buyable, count, respectBonus, null, -1, -1, callback);
	}

	/**
	 * Shop form: count is passed as -1, so the amount line is never built, and the non-null buy
	 * button switches the text column to price display.
	 */
	static void createShopPanel(final Buyable buyable, final ItemPanelButton buyButton, final int respectBonus, final int priceOnline, final int dealersOnline, final CallbackParam<ItemPanelLayout> callback) {
		createPanel(buyable, -1, respectBonus, buyButton, priceOnline, dealersOnline, callback);
	}

	/**
	 * The result arrives only through callback, once the enqueued task and all three image loads
	 * have finished; nothing is built synchronously, so callers must not expect the layout right
	 * after this returns.
	 */
	private static void createPanel(final Buyable buyable, final int count, final int respectBonus, final ItemPanelButton buyButton, final int priceOnline, final int dealersOnline, final CallbackParam<ItemPanelLayout> callback) {
		PrivabexEngineCoreLoader.getInstance().enqueueTask(new VoidCallback() {
			@Override
			public void perform() {
				createItemIcon(buyable.getIconItemSmall(), buyButton, new CallbackParam<ICanvas>() {
					@Override
					public void perform(ICanvas param) {
						final VerticalContainer itemPanelLayout = new VerticalContainer();
						// The row is 225 wide and holds the icon, a 5-wide spacer and the text
						// column, added in that order.
						final HorizontalContainer row = new HorizontalContainer(new Size(225, 1));
						row.setOverflowY(10);
						itemPanelLayout.add(row);
						// Clicking the icon runs the buy button's action and reports the click as
						// handled with TRUE; inventory panels have no button and return FALSE.
						final Element.CanvasElement imagePane = new Element.CanvasElement(param, new Transformer<Element.OnClickParams, Boolean>() {
							@Override
							public Boolean perform(Element.OnClickParams params) {
								if (buyButton != null) {
									buyButton.action.perform();
									return Boolean.TRUE;
								} else {
									return Boolean.FALSE;
								}
							}
						});
						row.add(imagePane);
						row.add(new Element.SpacerElement(5, 1));
						VerticalContainer textPane = new VerticalContainer();
						textPane.setPadding(10);
						TextElement title = new TextElement(buyable.getName(), "#dccea9");
						title.setFontSize(15);
						textPane.add(title);
						if (buyButton != null) {
							Element.ElementContainer priceRow = new HorizontalContainer();
							// A non-positive online price selects the fixed dealer price, for
							// example the -1 passed by createBuyPanel shows "$" plus the formatted
							// getPrice().
							if (priceOnline <= 0) {
								int price = buyable.getPrice();
								String suffix = "";
								// A real-cash item whose in-game price is zero or negative shows
								// its dollar price instead, for example getPriceRealDollars() of 5
								// gives "$" plus the formatted 5 plus " USD".
								if (buyable instanceof BuyableRealCashPurchaseable && price <= 0) {
									Integer realPrice = ((BuyableRealCashPurchaseable)buyable).getPriceRealDollars();
									// Auto-unboxing the Integer throws NullPointerException if
									// getPriceRealDollars() returns null.
									price = realPrice;
									suffix=" USD";
								}
								String priceFormatted = StringUtil.formatNumber(price);
								TextElement priceText = new TextElement("$"+priceFormatted+suffix, "#c7ae73");
								priceText.setFontSize(14);
								priceRow.add(priceText);
							} else {
								String onlineIcon, onlineColor;
								// The LED icon and the text colour show whether any dealer is
								// online; with zero dealers the online price is drawn in grey next
								// to the off LED.
								if (dealersOnline > 0) {
									onlineIcon = "/gfx/dialog/shop/led-green-on-16.png";
									onlineColor = "#c7ae73";
								} else {
									onlineIcon = "/gfx/dialog/shop/led-white-off-16.png";
									onlineColor = "#979797";
								}
								// The 3-high spacer above the LED shifts it down within the price
								// row.
								VerticalContainer img = new VerticalContainer(new Element.SpacerElement(1, 3), new Element.ImageElement(PrivabexEngineCore.getPlatform().getImageManager().getReady(onlineIcon)));
								priceRow.add(img);
								priceRow.add(new Element.SpacerElement(3, 1));
								String priceFormatted = StringUtil.formatNumber(priceOnline);
								TextElement priceOnlineText = new TextElement("$"+priceFormatted+" Online", onlineColor);
								priceOnlineText.setFontSize(14);
								priceRow.add(priceOnlineText);
							}
							textPane.add(priceRow);
							// With a respect bonus, the buy button leaves the text column and goes
							// below the whole row on the outer layout; without one, it ends the
							// text column after a 10-high spacer.
							if (respectBonus > 0) {
								Element.ElementContainer respectRow = new HorizontalContainer();
								respectRow.add(new Element.ImageElement(PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/profile/respect.png")));
								TextElement respectText = new TextElement(respectBonus+" bonus", "#c7ae73");
								respectText.setFontSize(18);
								respectRow.add(respectText);
								textPane.add(new Element.SpacerElement(1, 5));
								textPane.add(respectRow);

								itemPanelLayout.add(new Element.SpacerElement(1, 5));
								itemPanelLayout.add(buyButton.element);
							} else {
								textPane.add(new Element.SpacerElement(1, 10));
								textPane.add(buyButton.element);
							}
						} else if (count > 0) {
							// a single weapon shows a blank line instead of an amount
							if (buyable instanceof WeaponType && count == 1) {
								TextElement amount = new TextElement(" ", "#c7ae73");
								amount.setFontSize(15);
								textPane.add(amount);
							} else {
								TextElement amount = new TextElement("Amount: "+count, "#c7ae73");
								amount.setFontSize(15);
								textPane.add(amount);
							}
						}
						// Respect row for panels without a buy button; shop panels add theirs
						// inside the branch above, so the buyButton check keeps the row from being
						// added twice.
						if (buyButton == null && respectBonus > 0) {
							Element.ElementContainer respectRow = new HorizontalContainer();
							respectRow.add(new Element.ImageElement(PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/profile/respect.png")));
							TextElement respectText = new TextElement(respectBonus+" bonus", "#c7ae73");
							respectText.setFontSize(16);
							respectRow.add(respectText);
							textPane.add(new Element.SpacerElement(1, 5));
							textPane.add(respectRow);
						}
						row.add(textPane);

						// The callback receives the layout only after every element has been
						// added.
						ItemPanelLayout layout = new ItemPanelLayout(itemPanelLayout, imagePane, textPane);
						callback.perform(layout);
					}
				});
			}
		});
	}

	/**
	 * Passes -1 for both online price and dealers, so the price row always takes the fixed-price
	 * path.
	 */
	public static void createBuyPanel(Buyable buyable, ItemPanelButton dealerBuyButton, int respectBonus, CallbackParam<ItemPanelLayout> callback) {
		createShopPanel(buyable, dealerBuyButton, respectBonus, -1, -1, callback);
	}

	/**
	 * The three onReady calls are nested so that the icon, frame and backdrop bitmaps are all
	 * available before any drawing starts; the canvas takes the frame's size.
	 */
	private static void createFramedImage(final String imageSrc, final ItemPanelButton buyButton, final CallbackParam<ICanvas> callback) {
		PrivabexEngineCoreLoader.getInstance().enqueueTask(new VoidCallback() {
			@Override
			public void perform() {
				PrivabexEngineCore.getPlatform().getImageManager().onReady(imageSrc, new ImageManager.ImageCallback() {
					@Override
					public void perform(final PlatformBitmap image) {
						PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/dialog/items/item_frame_small.png", new ImageManager.ImageCallback() {
							@Override
							public void perform(final PlatformBitmap frame) {
								PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/dialog/items/item_framebackground_small.png", new ImageManager.ImageCallback() {
									@Override
									public void perform(PlatformBitmap backdrop) {
										// Offsets added to the centred positions; both are zero,
										// so backdrop and icon sit exactly in the centre, e.g. a
										// 64-wide icon in an 80-wide frame is drawn at x = (80 -
										// 64) / 2 = 8.
										int x = 0, y = 0;
										ICanvas canvas = ICanvasUtil.createCanvas(frame.getWidth(), frame.getHeight());
										// clip to the frame area, center backdrop and image in it, then draw the frame on top
										ICanvasUtil.fillRect(canvas, 0, 0, frame.getWidth(), frame.getHeight(), 10);
										canvas.save();
										canvas.clip();
										canvas.drawImage(backdrop, (frame.getWidth() - backdrop.getWidth())/2 + x, (frame.getHeight() - backdrop.getHeight())/2 + y);
										canvas.drawImage(image, (frame.getWidth() - image.getWidth())/2 + x, (frame.getHeight() - image.getHeight())/2 + y);
										canvas.restore();
										// The frame is drawn after restore, so it lies on top of
										// the backdrop and icon.
										canvas.drawImage(frame, 0, 0);
										// The composed canvas is copied onto a second canvas of
										// the same size and then released through the image
										// manager, so the callback receives only the copy.
										ICanvas flattenedCanvas = ICanvasUtil.createCanvas(frame.getWidth(), frame.getHeight());
										flattenedCanvas.drawCanvas(canvas, 0,0);
										PrivabexEngineCore.getPlatform().getImageManager().release(canvas);
										callback.perform(flattenedCanvas);
									}
								});
							}
						});
					}
				});
			}
		});
	}

	public static void createFramedIcon(String iconItemSmall, CallbackParam<ICanvas> callback) {
		// The path is used as given, with no items-folder prefix and no buy button.
		createFramedImage(iconItemSmall, null, callback);
	}

	public static void createItemIcon(String iconItemSmall, final ItemPanelButton buyButton, final CallbackParam<ICanvas> callback) {
		// Paths starting with "/gfx/" or "gfx/" are kept; a bare name gets the items folder, e.g.
		// "knife.png" becomes "/gfx/dialog/items/knife.png". A null name throws on startsWith.
		String path = iconItemSmall.startsWith("/gfx/") || iconItemSmall.startsWith("gfx/")? iconItemSmall : "/gfx/dialog/items/"+iconItemSmall;
		createFramedImage(path, buyButton, callback);
	}
}
