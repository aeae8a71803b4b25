/*
 * Builds floats that show a numeric increase next to a type icon above a player. loadFloatCanvas
 * builds one background per type (border, stretched centre and icon) through nested image
 * callbacks and a text measurement, then caches it. Each float copies that background into its own
 * canvas and writes its value there, so the shared background never carries a number. load uses
 * loading and loaded flags to start only one build per float, and positions the float once its
 * canvas is ready; until then it reports a 100 by 35 size.
 */
package privabex.engine.client.ui.floats;

import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;

/**
 * A floating increase canvas can be constructed from a player position
 */
public class FloatIncrease extends FloatSprite
{

	/**
	 * Background canvases per type; a later call that finds an entry skips the whole image chain.
	 */
	static Map<FloatingBonusType, ICanvas> cache = new HashMap<>();

	/**
	 * Left edge of the text. It is written by whichever type's background was built last.
	 */
	static int textX;

	/**
	 * Left edge of the text for each type, set together with the cached background.
	 */
	static Map<FloatingBonusType, Integer> textXByType = new HashMap<>();

	private int posX;
	private int posY;
	private FloatingBonusType type;
	private int value;
	private AbstractPlayer player;

	private ICanvas canvas;

	/**
	 * loading is set when load starts a build and cleared, together with setting loaded, only
	 * inside the onReady callback; loaded means canvas holds this float's own copy with its value
	 * drawn.
	 */
	private boolean loading;
	private boolean loaded;

	/**
	 * Nothing is loaded here: canvas stays null and the position stays 0, 0 until load completes.
	 */
	public FloatIncrease(AbstractPlayer player, FloatingBonusType type, int value)
	{
		super(player == null ? 0 : player.getElevation());
		this.player = player;
		this.type = type;
		this.value = value;
	}

	/**
	 * On a cached type, calls onReady at once and returns true; otherwise returns false and calls
	 * onReady later, after building and caching the background. onReady may be null.
	 */
	public static boolean loadFloatCanvas(final FloatingBonusType type, final CallbackParam<ICanvas> onReady)
	{
		ICanvas cached = cache.get(type);
		if (cached == null)
		{
			// All seven images are requested in turn whatever the type, each request made in the
			// previous callback, so the build finishes only after every image is ready.
			PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/floats/float_small_left.png", new ImageManager.ImageCallback()
			{
				@Override
				public void perform(final PlatformBitmap left)
				{
					PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/floats/float_small_center.png", new ImageManager.ImageCallback()
					{
						@Override
						public void perform(final PlatformBitmap center)
						{
							PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/floats/float_small_right.png", new ImageManager.ImageCallback()
							{
								@Override
								public void perform(final PlatformBitmap right)
								{
									PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/floats/cash.png", new ImageManager.ImageCallback()
									{
										@Override
										public void perform(final PlatformBitmap cash)
										{
											PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/floats/respect.png", new ImageManager.ImageCallback()
											{
												@Override
												public void perform(final PlatformBitmap respect)
												{
													PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/floats/product.png", new ImageManager.ImageCallback()
													{
														@Override
														public void perform(final PlatformBitmap product)
														{
															PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/floats/product_kilo.png", new ImageManager.ImageCallback()
															{
																@Override
																public void perform(final PlatformBitmap kilo)
																{
																	// Only the icon matching type is used; any other
																	// type throws inside the callback, so for it neither
																	// the cache nor onReady is reached.
																	final PlatformBitmap icon;
																	if (type == FloatingBonusType.CASH)
																	{
																		icon = cash;
																	}
																	else if (type == FloatingBonusType.RESPECT)
																	{
																		icon = respect;
																	}
																	else if (type == FloatingBonusType.PRODUCT)
																	{
																		icon = product;
																	}
																	else if (type == FloatingBonusType.PRODUCT_KILO)
																	{
																		icon = kilo;
																	}
																	else
																	{
																		throw new UnsupportedOperationException("Unknown float type '" + type + "'");
																	}
																	// A sample string is measured instead of a value, so
																	// background width depends only on type: five digits
																	// for CASH, two for PRODUCT_KILO and three for the
																	// rest.
																	ICanvasUtil.measureTextLocked(type == FloatingBonusType.CASH ? "99999" : (type == FloatingBonusType.PRODUCT_KILO ? "99" : "999"), "22px PrivabexImpact", new CallbackParam<Integer>()
																	{
																		@Override
																		public void perform(Integer textwidth)
																		{
																			// Width is left + icon + sample width + right, e.g.
																			// 20 + 30 + 50 + 20 = 120, with the left image's
																			// height.
																			ICanvas textCanvas = ICanvasUtil.createCanvasWithOptions(left.getWidth() + icon.getWidth() + textwidth + right.getWidth(), left.getHeight(), true, false);
																			textCanvas.setFont("22px PrivabexImpact");
																			// Construct float background
																			try
																			{
																				textCanvas.drawImage(left, 0, 0);
																				textCanvas.drawImageRegion(center, 0, 0, center.getWidth(), center.getHeight(), left.getWidth(), 0, icon.getWidth() + textwidth, left.getHeight());
																				textCanvas.drawImage(right, left.getWidth() + icon.getWidth() + textwidth, 0);
																			}
																			catch (RuntimeException e)
																			{
																				// The rethrow keeps the cause and adds the measured
																				// width, canvas size and bitmaps to the message.
																				throw new RuntimeException("Error rendering float background, textwidth = " + textwidth + ", source canvas dimensions = " + textCanvas.getWidth() + "/" + textCanvas.getHeight() + ", left = [" + left + "], center = [" + center + "], right = [" + right + "], icon = [" + icon + "]", e);
																			}
																			try
																			{
																				textCanvas.setStrokeStyle("#000000");
																				textCanvas.setLineWidth(8);
																				// The icon sits right after the left border and is
																				// centred vertically, e.g. (40 - 24) / 2 = 8.
																				textCanvas.drawImage(icon, left.getWidth(), (left.getHeight() - icon.getHeight()) / 2);
																			}
																			catch (RuntimeException e)
																			{
																				throw new RuntimeException("Error rendering float icon, textwidth = " + textwidth + ", source canvas dimensions = " + textCanvas.getWidth() + "/" + textCanvas.getHeight() + ", icon = [" + icon + "]", e);
																			}
																			// Set the left position of the text
																			textX = left.getWidth() + icon.getWidth();
																			// Stored per type so each float reads the text edge
																			// of its own background; with left 20 and icon 30
																			// the edge is 50.
																			textXByType.put(type, textX);
																			// Store float
																			cache.put(type, textCanvas);
																			// Notify the caller
																			if (onReady != null) onReady.perform(textCanvas);
																		}
																	});
																}
															});
														}
													});
												}
											});
										}
									});
								}
							});
						}
					});
				}
			});
			return false;
		}
		else
		{
			// On a hit onReady runs before returning, so the caller's callback has finished by the
			// time true comes back.
			if (onReady != null)
				onReady.perform(cached);
			return true;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see privabex.engine.client.ui.floats.FloatSprite#getCanvas()
	 */
	@Override
	ICanvas getCanvas()
	{
		return canvas;
	}

	/*
	 * (non-Javadoc)
	 * @see privabex.engine.client.ui.floats.FloatSprite#getPosition()
	 */
	@Override
	Position getPosition()
	{
		return new Position(posX, posY);
	}

	@Override
	boolean load()
	{
		// Returns true once loaded, false while this float's build is pending, and otherwise
		// starts one.
		if (loaded)
		{
			return true;
		}
		else if (loading)
		{
			return false;
		}
		// Mark as loading so this float is not initialized multiple times while the images load
		loading = true;
		// On a cache hit this callback runs synchronously inside loadFloatCanvas, so load returns
		// true in the same call.
		CallbackParam<ICanvas> onReady = new CallbackParam<ICanvas>()
		{
			@Override
			public void perform(ICanvas source)
			{
				// Create a canvas to render the text on
				canvas = ICanvasUtil.createCanvasWithOptions(source.getWidth(), source.getHeight(), true, false);
				// Render background
				try
				{
					// The cached background is copied into this float's canvas so the value below
					// is drawn only on the copy.
					canvas.drawCanvas(source, 0, 0);
				}
				catch (RuntimeException e)
				{
					throw new RuntimeException("Error copying float background, target canvas dimensions = " + canvas.getWidth() + " x " + canvas.getHeight(), e);
				}
				canvas.setFont("22px PrivabexImpact");
				// Render text
				String s = String.valueOf(value);
				canvas.setFillStyle("#ffffff");
				try
				{
					// Text sits 6 pixels past this type's text edge, with its baseline at y 28.
					canvas.fillText(s, textXByType.get(type) + 6, 28);
				}
				catch (RuntimeException e)
				{
					throw new RuntimeException("Error rendering text '" + s + "' on float, target canvas dimensions = " + canvas.getWidth() + " x " + canvas.getHeight(), e);
				}
				// HANDLE LOADED
				loaded = true;
				// With loaded now true, getWidth returns the real canvas width used for centring,
				// e.g. anchor 500 and width 120 give x 440.
				loading = false;
				// Position float
				posX = player == null ? 0 : player.getAnchorX() - getWidth() / 2;
				posY = player != null ? player.getY() - 15 : 0;
			}
		};
		return loadFloatCanvas(type, onReady);
	}

	/*
	 * @return the height
	 */
	@Override
	public int getHeight()
	{
		// Until loaded the fixed placeholder is reported, even though canvas is assigned a little
		// earlier in the callback.
		return !loaded ? 35 : canvas.getHeight();
	}

	/*
	 * @return the width
	 */
	@Override
	public int getWidth()
	{
		return !loaded ? 100 : canvas.getWidth();
	}

	@Override
	public boolean swap()
	{
		// True while this float's canvas is still pending, false once load reports it ready.
		return !load();
	}

}
