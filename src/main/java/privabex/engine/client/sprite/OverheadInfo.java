/*
 * Draws an optional caption, caption icon and healthbar above a player, and reports the size and
 * position of that block so it is centred over the player's anchor. setCaption measures the text
 * width, and setCaptionIcon or setDrawable record the icon size. getWidth, getHeight, getY and
 * draw all read these cached sizes. The bar shows displayedHealth. changeHealth either changes it
 * at once or queues a HealthbarDecrease engine action, which lowers it over twelve cycles while
 * briefly enlarging the bar.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;

/**
 * Caption, caption icon and healthbar drawn above a player
 * 
 */
public class OverheadInfo implements Drawable {
	private AbstractPlayer player;

	/**
	 * Current bar size in pixels. 83 by 15 is the resting size and corresponds to 100% when drawn,
	 * since draw scales by width / 83.
	 */
	private int healthbarWidthCurrent;
	private int healthbarHeightCurrent;

	/**
	 * Health value the bar shows. It lags behind the player's real health while a decrease
	 * animation runs, and reset resyncs it.
	 */
	private float displayedHealth;

	private String caption;
	private int captionHeight = 32;
	/**
	 * Measured pixel width of the caption in 10pt Verdana, or 0 without a caption.
	 */
	private double captionWidth;

	private double opacity;

	private boolean healthbarShowing;

	/**
	 * Shown under the name, if any
	 */
	private Drawable captionIcon;
	/**
	 * Icon width in pixels, 0 without one. A non-zero width also adds a 5px gap before the text
	 * and the bar.
	 */
	private int captionIconWidth;

	/**
	 * Adjusted for scaling (vertical scaling factor=21px)
	 */
	private int captionDrawableHeight;

	private String textFillColor = "#ffffff";

	/**
	 * Most recently started decrease animation, read only by isHealthbarAnimating.
	 */
	private HealthbarDecrease healthbarAnimation;

	/**
	 * Twelve-cycle action that lowers displayedHealth by one twelfth of the decrease per cycle,
	 * clamped to 0..maxHealth, so a decrease of 60 removes 5 each cycle.
	 */
	private static class HealthbarDecrease implements PrivabexEngineCore.AdhocEngineAction {
		private boolean complete;

		private int cycle;
		private int decreasement;
		private OverheadInfo info;
		private int maxHealth;

		public HealthbarDecrease(OverheadInfo info, int decreasement,
				int maxHealth) {
			this.info = info;
			this.decreasement = decreasement;
			this.maxHealth = maxHealth;
		}

		@Override
		public void cycle() {
			if (complete) {
				return;
			}
			cycle++;

			info.displayedHealth = Math.min(maxHealth, Math.max(0,
					info.displayedHealth - decreasement / 12f));

			// Grow the healthbar during the first half, shrink it back afterwards
			if (cycle < 6) {
				// Rounding each step moves the width by 6. From 83 it goes 89, 95, 101, 107, 113
				// over cycles 1 to 5 while the height goes from 15 to 20.
				info.healthbarWidthCurrent = Math.round(Math.min(
						149.4f,
						info.healthbarWidthCurrent
								+ 5.533333f));
				info.healthbarHeightCurrent = Math.round(Math.min(
						27f,
						info.healthbarHeightCurrent + 1f));
			} else {
				// Cycles 6 to 12 shrink it back through 107, 101, 95, 89 to the 83 floor, and the
				// height returns to the 15 floor, so the bar ends at its resting size.
				info.healthbarWidthCurrent = Math.round(Math.max(
						83f,
						info.healthbarWidthCurrent
								- 5.533333f));
				info.healthbarHeightCurrent = Math.round(Math.max(
						15f,
						info.healthbarHeightCurrent - 1f));
			}

			// From here on further calls do nothing and isComplete reports true.
			if (cycle >= 12) {
				complete = true;
			}
		}

		@Override
		public boolean isComplete() {
			return complete;
		}
	}

	private PlatformBitmap imageBar;
	private PlatformBitmap imageOutlineNeutral, imageOutlineRed;

	public OverheadInfo(AbstractPlayer player) {
		this(player, null);
	}

	public OverheadInfo(AbstractPlayer player, String caption) {
		this.player = player;
		setCaption(caption);
		this.healthbarWidthCurrent = 83;
		this.healthbarHeightCurrent = 15;
		// Negative health is shown as an empty bar.
		this.displayedHealth = Math.max(0, player.getHealth());
		this.opacity = 1;

		imageBar = PrivabexEngineCore.getPlatform().getImageManager()
				.getReady("/gfx/overhead-health-bar.png");
		imageOutlineNeutral = PrivabexEngineCore.getPlatform()
				.getImageManager()
				.getReady("/gfx/overhead-health-outline1.png");
		imageOutlineRed = PrivabexEngineCore.getPlatform().getImageManager()
				.getReady("/gfx/overhead-health-outline2.png");
	}

	public static void renderText(ICanvas canvas, String caption, int x, int y,
			String textFillColor) {
		// The 4px black stroke goes down first and the fill on top, leaving a dark outline around
		// the text.
		canvas.setFont("10pt Verdana");

		canvas.setStrokeStyle("#000000");
		canvas.setLineWidth(4);
		canvas.strokeText(caption, x, y);

		canvas.setFillStyle(textFillColor);
		canvas.fillText(caption, x, y);
	}

	/**
	 * A positive decrease is animated. A zero or negative value is applied at once as a gain,
	 * clamped to 0..maxHealth, so changeHealth(-10, 100) at 95 shows 100.
	 */
	public void changeHealth(final int decrease, final int maxHealth) {
		if (decrease > 0) {
			healthbarAnimation = new HealthbarDecrease(this, decrease, maxHealth);
			PrivabexEngineCore.getInstance().queueAction(healthbarAnimation);
		} else {
			displayedHealth = Math.max(0,
					Math.min(maxHealth, displayedHealth + decrease * -1));
		}
	}

	/**
	 * Draws the caption icon and caption on one line, with the healthbar
	 * below them, aligned at the left.
	 */
	@Override
	public void draw(ICanvas canvas, int x, int y, Rectangle _clip,
			int viewportX, int viewportY) {

		// Opacity applies to everything drawn here and is set back to 1 at the end, so later
		// drawing is unaffected.
		canvas.setGlobalAlpha(opacity);
		y += 2;

		final int captionXOffsetPadding = 2;

		if (caption != null || captionIcon != null) {
			if (captionIcon != null) {
				captionIcon.draw(canvas, x, y, _clip, 0, 0);
			}

			if (caption != null) {
				// Text starts after the icon, its 5px gap and 2px padding. y + 12 puts the
				// baseline inside the 32px caption row.
				renderText(
						canvas,
						caption,
						x + captionIconWidth
								+ (captionIconWidth > 0 ? 5 : 0)
								+ captionXOffsetPadding, y + 12, textFillColor);

				// Shift the healthbar right when the caption is wider than it
				if (caption != null && captionWidth > healthbarWidthCurrent) {
					// Centres the bar under a wider caption: a 120px caption over an 83px bar
					// shifts x by (120 - 83) / 2 = 18.
					x += (int) ((captionWidth - (double) healthbarWidthCurrent) / 2d);
				}

				// Only a caption pushes the bar down; an icon alone leaves y unchanged.
				y += captionHeight;
			}
		}

		if (healthbarShowing) {
			int healthbarX = x + captionIconWidth
					+ ((captionIconWidth <= 0) ? 0 : 5);
			int offset = 1;
			// The red outline marks players the local player sees as potential enemies. The scale
			// is a percentage of the 83px resting width.
			if (PrivabexEngineCore.getInstance().getPlayer()
					.isPotentialEnemy(player)) {
				ICanvasUtil.drawSourceScaled(imageOutlineRed, canvas,
						healthbarX, y, _clip, ((float) healthbarWidthCurrent
								/ 83f)
								* 100f, offset);
			} else {
				ICanvasUtil.drawSourceScaled(imageOutlineNeutral, canvas,
						healthbarX, y, _clip, ((float) healthbarWidthCurrent
								/ 83f)
								* 100f, offset);
			}
			// Filler length: an 83px bar at 50 of 100 health gives 41.5, rounded to 42.
			int fillerWidth = Math.round(healthbarWidthCurrent
					* (displayedHealth / (float) player.getMaxHealth()));

			// Skip drawing the filler when it has no visible width
			_healthbarClipping.copyFrom(_clip);
			// The clip's right edge becomes healthbarX + fillerWidth, so the bar image is cut off
			// at the health fraction rather than stretched.
			_healthbarClipping.setWidth(healthbarX + fillerWidth - _clip.getX());

			// With no visible health the clip width is 0 or less, and the bar image is skipped.
			if (_healthbarClipping.getWidth() > 0) {
				ICanvasUtil.drawSourceScaled(imageBar, canvas, healthbarX, y,
						_healthbarClipping, ((float) healthbarWidthCurrent
								/ 83f)
								* 100f, offset);
			}
		}

		canvas.setGlobalAlpha(1d);
	}

	public void frameCycle() {
		if (captionIcon != null && captionIcon instanceof AnimatedDrawable) {
			((AnimatedDrawable) captionIcon).advanceFrame();
		}
	}

	/**
	 * @return
	 * Nullable
	 */
	public Drawable getCaptionIcon() {
		return captionIcon;
	}

	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#getCurrentFrameSignature(java.lang.StringBuilder)
	 */
	@Override
	public void getCurrentFrameSignature(StringBuilder sb) {
		// Covers each value that draw depends on. The icon appends its own signature.
		sb.append(healthbarShowing);
		sb.append("_");
		sb.append(displayedHealth);
		sb.append("_");
		sb.append(healthbarWidthCurrent);
		sb.append("_");
		sb.append(healthbarHeightCurrent);
		sb.append("_");
		sb.append(opacity);
		if (captionIcon != null) {
			sb.append("_");
			captionIcon.getCurrentFrameSignature(sb);
		} else {
			sb.append("_noicon");
		}
	}

	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#getHeight()
	 */
	@Override
	public int getHeight() {
		// Bar height when shown, the 32px caption row, 4px padding, and any icon height beyond 21.
		// A 30px icon with a 15px bar gives 15 + 32 + 4 + 9 = 60.
		return (healthbarShowing ? healthbarHeightCurrent : 0) + captionHeight + 4
				+ ((captionDrawableHeight > 21) ? captionDrawableHeight - 21 : 0);
	}

	public AbstractPlayer getPlayer() {
		return player;
	}

	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#getWidth()
	 */
	@Override
	public int getWidth() {
		final int captionPadding = 4;
		// Caption row is text plus icon plus a 5px gap when both exist, plus 4 when there is text.
		// A 100px caption with a 21px icon gives 130 against the bar row's 83 + 21 + 5 = 109, so
		// the result is 131.
		int width = (int) (captionWidth + (double) captionIconWidth + (captionIconWidth > 0
				&& caption != null ? 5 : 0));
		return Math.max(
				(caption != null ? width + captionPadding : width),
				(healthbarShowing ? healthbarWidthCurrent
						+ captionIconWidth
						+ ((captionIconWidth <= 0) ? 0 : 5) : 0))
				+ 1;
	}

	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#getX()
	 */
	@Override
	public int getX() {
		return player.getAnchorX() - getWidth() / 2;
	}

	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#getY()
	 */
	@Override
	public int getY() {
		// With a 15px bar and both bar and caption shown, the block sits at player y - 15 - 16 -
		// 32 + 18 = y - 45. Otherwise the 53 term gives y - 10. A tall icon raises it further.
		return player.getY()
				- /* Adjust for padding above model */15
				- (healthbarHeightCurrent + 1)
				- captionHeight
				+ (
				// If the healthbar and a caption are both shown
				healthbarShowing && caption != null ? 18 : 53)
				- ((captionDrawableHeight > 21) ? captionDrawableHeight - 21
						: 0);
	}

	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#getYWithElevation()
	 */
	@Override
	public int getYWithElevation() {
		return getY() - player.getElevation();
	}

	public boolean isHealthbarAnimating() {
		// False until a decrease has been animated.
		return healthbarAnimation != null && !healthbarAnimation.isComplete();
	}
	
	public boolean isHealthbarShowing() {
		return healthbarShowing;
	}

	public void reset() {
		this.displayedHealth = Math.max(0, this.player.getHealth());
	}

	/**
	 * May pass <code>null</code> to set no caption.
	 */
	public void setCaption(String caption) {
		this.caption = caption;
		if (caption != null) {
			// captionWidth is assigned inside the callback rather than from a return value.
			ICanvasUtil.measureTextLocked(caption, "10pt Verdana",
					new CallbackParam<Integer>() {
						@Override
						public void perform(Integer width) {
							OverheadInfo.this.captionWidth = width;
						}
					});
		} else {
			captionWidth = 0;
		}
	}

	public void setCaptionIcon(PlatformBitmap image) {
		if (image == null) {
			captionIcon = null;
			captionIconWidth = 0;
			// 21 is the neutral height: getHeight and getY add nothing for it.
			captionDrawableHeight = 21;
		} else {
			final int height = 21;

			// Scales the image to 21px tall and keeps its aspect ratio. A 40 by 28 image gets
			// scale 0.75, width 30 and setScale(75), which takes a percentage.
			float scale = (float) height / image.getHeight();
			captionIcon = new DrawableImage(image);
			captionIconWidth = (int) (image.getWidth() * scale);
			captionDrawableHeight = height;
			
			((DrawableImage)captionIcon).setScale(scale * 100);
		}
	}

	public void setDrawable(Drawable drawable) {
		if (drawable == null && captionIcon != null) {
			// Removing a shown icon asks the loader to redraw this block.
			PrivabexEngineCoreLoader.getInstance().redraw(this);
		}
		captionIcon = drawable;
		// Unlike setCaptionIcon, this uses the drawable's own size, so a drawable taller than 21
		// raises the block.
		captionIconWidth = drawable == null ? 0 : drawable.getWidth();
		captionDrawableHeight = drawable == null ? 21 : drawable.getHeight();
	}

	public void setOpacity(double opacity) {
		this.opacity = opacity;
	}

	public void setShowHealth(boolean showHealth) {
		healthbarShowing = showHealth;
	}

	public void setTextFillColor(String textFillColor) {
		this.textFillColor = textFillColor;
	}
	
	/* (non-Javadoc)
	 * @see privabex.engine.client.sprite.Drawable#swap()
	 */
	@Override
	public boolean swap() {
		return captionIcon != null ? captionIcon.swap() : false;
	}
	
	/**
	 * Cached
	 */
	RectangleMutable _healthbarClipping = new RectangleMutable();

}
