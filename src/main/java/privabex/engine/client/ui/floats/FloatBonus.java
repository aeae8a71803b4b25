/*
 * Builds a floating badge showing a bonus icon and the bonus text plus an exclamation mark, and
 * places it above a player. The badge is drawn once for each bonus info into a canvas that a
 * static cache shares among floats. load runs a chain of image loads and a text measurement, each
 * step continuing in the previous one's callback. The innermost callback draws the canvas, caches
 * it and recentres the float on the player. Until a canvas exists, the float reports a 100 by 35
 * placeholder size, and the constructor uses that size for its first position.
 */
package privabex.engine.client.ui.floats;

import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.FloatBonusInfo;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;

/**
 * A floating bonus canvas, positioned above a player
 */
public class FloatBonus extends FloatSprite
{

	/**
	 * Finished badge canvases keyed by bonus info and shared by every FloatBonus; lookups depend
	 * on FloatBonusInfo's equals and hashCode.
	 */
	static Map<FloatBonusInfo, ICanvas> cache = new HashMap<>();

	ICanvas canvas;
	int posX;
	int posY;
	FloatBonusInfo info;
	AbstractPlayer player;

	public FloatBonus(AbstractPlayer player, FloatBonusInfo info)
	{
		super(player == null ? 0 : player.getElevation());

		// canvas is still null during construction, so the x below centres a 100 pixel placeholder
		// on the player's anchor, e.g. anchor 500 gives 450, and y sits 15 pixels above the
		// player's y.
		this.info = info;
		this.player = player;
		// Positioning
		this.posX = player == null ? 0 : player.getAnchorX() - (canvas == null ? 100 : getWidth()) / 2;
		this.posY = player != null ? player.getY() - 15 : 0;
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

	/*
	 * (non-Javadoc)
	 * @see privabex.engine.client.ui.floats.FloatSprite#load()
	 */
	@Override
	boolean load()
	{
		// On a cache hit the canvas is assigned right away and true is returned; the position
		// is recomputed the first time this float gets its canvas.
		boolean hadCanvas = canvas != null;
		// canvas is reassigned from the cache on every call, so on a miss it becomes null, the
		// image chain starts, and load returns false until the innermost callback has stored a
		// canvas.
		if ((canvas = cache.get(info)) == null)
		{
			PrivabexEngineCore.getPlatform().getImageManager().onReady(info.getIconPath(), new ImageManager.ImageCallback()
			{
				@Override
				public void perform(final PlatformBitmap icon)
				{
					PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/floats/float_large_left.png", new ImageManager.ImageCallback()
					{
						@Override
						public void perform(final PlatformBitmap left)
						{
							PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/floats/float_large_center.png", new ImageManager.ImageCallback()
							{
								@Override
								public void perform(final PlatformBitmap center)
								{
									PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/floats/float_large_right.png", new ImageManager.ImageCallback()
									{
										@Override
										public void perform(final PlatformBitmap right)
										{
											String s = info.getText() + "!";
											ICanvasUtil.measureTextLocked(s, "22px PrivabexImpact", new CallbackParam<Integer>()
											{
												@Override
												public void perform(Integer textwidth)
												{
													// Width is left + icon + text + right, e.g. 20 + 40
													// + 60 + 20 = 140, and the height follows the left
													// border image.
													canvas = ICanvasUtil.createCanvasWithOptions(left.getWidth() + icon.getWidth() + textwidth + right.getWidth(),
														left.getHeight(), true, false);
													// First part of border
													canvas.drawImage(left, 0, 0);
													// The centre image is stretched over the icon and
													// text span, from x 20 to 120 in the example, and
													// the right edge is drawn right after it.
													canvas.drawImageRegion(center, 0, 0, center.getWidth(), center.getHeight(), left.getWidth(), 0, icon.getWidth() + textwidth,
														left.getHeight());
													canvas.drawImage(right, left.getWidth() + icon.getWidth() + textwidth, 0);
													canvas.setStrokeStyle("#ffffff");
													canvas.setLineWidth(8);
													// The icon overlaps the left border by 10 pixels and
													// is centred vertically, e.g. (50 - 30) / 2 = 10.
													canvas.drawImage(icon, left.getWidth() - 10, (left.getHeight() - icon.getHeight()) / 2);
													canvas.setFont("22px PrivabexImpact");
													canvas.setFillStyle("#ffffff");
													canvas.setStrokeStyle("#000000");
													canvas.setLineWidth(8);
													// Text starts 3 pixels past left plus icon width, x
													// 63 in the example, with its baseline at y 38.
													canvas.fillText(s, left.getWidth() + icon.getWidth() + 3, 38);
													// Cache image
													cache.put(info, canvas);
													// Positioning
													posX = player == null ? 0 : player.getAnchorX() - (canvas == null ? 100 : getWidth()) / 2;
													posY = player != null ? player.getY() - 15 : 0;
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
		// A float is recentred only on the call where it first takes its canvas from the cache,
		// using the real width; later calls keep that position.
		if (!hadCanvas)
		{
			posX = player == null ? 0 : player.getAnchorX() - getWidth() / 2;
			posY = player != null ? player.getY() - 15 : 0;
		}
		return true;
	}

	/*
	 * @return the height
	 */
	@Override
	public int getHeight()
	{
		return canvas == null ? 35 : canvas.getHeight();
	}

	/*
	 * @return the width
	 */
	@Override
	public int getWidth()
	{
		return canvas == null ? 100 : canvas.getWidth();
	}

	@Override
	public boolean swap()
	{
		// True while the canvas is not yet available, false once load finds it.
		return !load();
	}

	@Override
	public void release()
	{
	}

}
