/*
 * Draws one target row on the prompt's canvas once the respect value has been measured. It draws
 * the title, then the respect value with iconA for rows other than the player's own, then a run of
 * status icons after the title. Horizontal offsets add up step by step, so the recovering, murder
 * and beef icons must be drawn in that order. Each row is 40 pixels tall, and every y is computed
 * from row * 40.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;

class TargetInfoRenderer implements CallbackParam<Integer> {
	final TargetActionPrompt prompt;
	final Integer _w;
	final String font;
	
	TargetInfoRenderer(TargetActionPrompt targetActionPrompt, Integer _w, String font) {
		this.prompt = targetActionPrompt;
		this._w = _w;
		this.font = font;
	}
	
	@Override
	public void perform(Integer incaW) {
		// Measuring finishes after perform returns, so the canvas may already be released by then;
		// if so, nothing is drawn.
		if (this.prompt.canvas.isReleased()) {
			return;
		}
		// This base alpha is what the later steps restore after they change the alpha for single
		// icons.
		this.prompt.canvas.setGlobalAlpha(this.prompt.dimmed ? 0.5d : 1.0d);
		String textColor
				= this.prompt.dimmed ? new String(new char[]{
						'#', '9', (char) Math.abs(48L), (char) Math.abs(57.0f), '0', '9', (char) Math.abs(48.0d)
				}) : new String(new char[]{
						(char) Math.abs(35.0f), (char) Math.abs(102.0d),
						(char) Math.abs(102.0f), (char) Math.abs(102.0f),
						(char) Math.abs(97.0d), (char) Math.abs(100.0d),
						(char) Math.abs(55.0f)
				});
		this.prompt.canvas.setFillStyle(textColor);
		this.prompt.canvas.setFont(this.prompt.fontSpec);
		this.prompt.canvas.setTextBaseline(ICanvas.TextBaseline.BOTTOM);
		this.prompt.canvas.setShadowColor(new String(new char[]{
				(char) Math.abs(35), (char) Math.abs(48.0f), (char) Math.abs(48L), (char) Math.abs(48.0d),
				(char) Math.abs(48.0f), (char) Math.abs(48), '0'
		}));
		this.prompt.canvas.setShadowOffsetX(1.0d);
		this.prompt.canvas.setShadowOffsetY(1.0d);
		this.prompt.canvas.setShadowBlur(2.0d);
		// The width handed to the prompt's perform; icons start at x + _nw + 10. For example, x =
		// 20 and _nw = 100 put the first icon at 130.
		double _nw = ((double) this._w.intValue());
		// The text baseline is at the bottom, so row 2 draws the title with its bottom at 110.
		this.prompt.canvas.fillText(this.prompt.title, this.prompt.x, (this.prompt.row * 40) + 30);
		// The value and iconA are drawn only when this target is not the player's own row.
		if (this.prompt.owner.player.getEntityId() != this.prompt.target.getProfileId()) {
			this.prompt.canvas
					.setShadowColor(new String(new char[]{'r', (char) (int) Math.abs(103.0F), 'b', 'a',
							(char) (int) Math.abs(40.0), (char) Math.abs(48), ',', (char) (int) Math.abs(32.0F),
							(char) Math.abs(48), (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F),
							(char) (int) Math.abs(48.0F), (char) (int) Math.abs(44L), (char) Math.abs(32),
							(char) (int) Math.abs(48L), (char) (int) Math.abs(41.0)}));
			// iconA is anchored 29 pixels in from the parent's right edge.
			this.prompt.canvas.drawImage(this.prompt.iconA,
					(this.prompt.parentCanvas.getWidth() - 29),
					(this.prompt.row * 40) + 11.428571428571429);
			this.prompt.canvas.setFont(this.font);
			// The measured width of the respect text; its right end lands at parentWidth - 30. For
			// example, width 300 and w 24 give x = 246.
			int w = incaW;
			this.prompt.canvas.setStrokeStyle(new String(new char[]{(char) (int) Math.abs(35.0F), (char) (int) Math.abs(51L),
					(char) (int) Math.abs(97.0F), '0', (char) (int) Math.abs(100.0), (char) (int) Math.abs(48.0),
					(char) Math.abs(56)}));
			this.prompt.canvas.setLineWidth(2.0d);
			// The outline is stroked first and then filled at the same spot, so the fill sits on
			// top of the stroke.
			this.prompt.canvas.strokeText(new StringBuilder(String.valueOf(this.prompt.target.getRespect())).append(new String(new char[0])).toString(),
					((this.prompt.parentCanvas.getWidth() - 30) - w),
					(this.prompt.row * 40) + 30.24390243902439);
			this.prompt.canvas.setShadowColor(new String(new char[]{(char) (int) Math.abs(35.0F), '0', (char) (int) Math.abs(48.0F),
					(char) (int) Math.abs(48.0), (char) (int) Math.abs(48.0F), (char) (int) Math.abs(48L),
					(char) (int) Math.abs(48L)}));
			this.prompt.canvas.setFillStyle(new String(new char[]{'#', (char) Math.abs(102), 'f', 'f', 'd', (char) (int) Math.abs(99L),
					(char) (int) Math.abs(54.0F)}));
			this.prompt.canvas
					.fillText(new StringBuilder(String.valueOf(this.prompt.target.getRespect())).append(new String(new char[0])).toString(),
							((this.prompt.parentCanvas.getWidth() - 30) - w),
							30.24390243902439 + (this.prompt.row * 40));
		}
		int iIconsXPixelSize;
		// The recovering icon shows only while its expiry is in the future and the owner is not
		// restricted; its width plus 10 shifts every later icon right.
		if (this.prompt.target.getRecoveringExpiryTimestamp() > System.currentTimeMillis() && !this.prompt.owner.restricted) {
			this.prompt.canvas.drawImage(this.prompt.iconB, ((double) this.prompt.x) + _nw + 10.0d, (double) ((this.prompt.row * 40) + 8));
			iIconsXPixelSize = this.prompt.iconB.getWidth() + 10 + 0;
			if (this.prompt.dimmed) {
				this.prompt.canvas.setGlobalAlpha(0.5d);
			}
		} else {
			iIconsXPixelSize = 0;
		}
		int iNumMurdersXPixelSize = 0;
		// At most 5 murder icons are drawn, from last to first, so each icon lies over the one to
		// its right. Each step is width - 15; with a width of 35 and 3 murders, the offsets are
		// 40, 20 and 0, and iNumMurdersXPixelSize becomes 3*20 + 25 = 85.
		if (this.prompt.target.getRecentIncomingMurders() > 0 && !this.prompt.owner.restricted) {
			if (this.prompt.dimmed) {
				// While dimmed, the murder icons use 0.75 alpha, and alpha goes back to 0.5 after
				// them.
				this.prompt.canvas.setGlobalAlpha(0.75d);
			}
			for (int i = Math.min(5, this.prompt.target.getRecentIncomingMurders()) - 1; i >= 0; i--) {
				this.prompt.canvas.drawImage(this.prompt.iconC, ((double) this.prompt.x) + _nw + ((double) iIconsXPixelSize) + 10.0d + ((double) ((this.prompt.iconC.getWidth() - 15) * i)),
						(this.prompt.row * 40) + 8.88888888888889 - 4.0d);
				iNumMurdersXPixelSize += this.prompt.iconC.getWidth() - 15;
			}
			iNumMurdersXPixelSize += (10 / 2) + 20;
			if (this.prompt.dimmed) {
				this.prompt.canvas.setGlobalAlpha(0.5d);
			}
		}
		// At most 5 beef icons are drawn left to right at steps of width - 10, after the
		// recovering and murder widths.
		if (this.prompt.target.getBeefs() > 0 && !this.prompt.owner.restricted) {
			for (int i2 = 0; i2 < Math.min(5, this.prompt.target.getBeefs()); i2++) {
				this.prompt.canvas.drawImage(this.prompt.iconD, ((double) this.prompt.x) + _nw + ((double) iIconsXPixelSize) + ((double) iNumMurdersXPixelSize) + 10.0d + ((double) ((this.prompt.iconD.getWidth() - 10) * i2)),
						(this.prompt.row * 40) + 8.88888888888889 - 1.0d);
			}
		}
		// The distributor icon sits at a fixed 130 pixels from the right edge, scaled to 38 by 27,
		// and is faded to 0.4 alpha while its out-of-commission expiry is still in the future.
		if (this.prompt.target.isDistributor()) {
			if (this.prompt.target.getOutOfCommissionExpiryTimestamp() > System.currentTimeMillis()) {
				this.prompt.canvas.setGlobalAlpha(0.4000000059604645d);
			}
			this.prompt.canvas.drawImage(this.prompt.iconE, ((double) (this.prompt.parentCanvas.getWidth() - 130)), (this.prompt.row * 40) + 8.88888888888889 - 2.0d, 38.0d, 27.0d);
			// Restores the row's base alpha so that later drawing is not faded.
			this.prompt.canvas.setGlobalAlpha(this.prompt.dimmed ? 0.5d : 1.0d);
		}
		this.prompt.element.hitTest(0, 0, 0, 0);
		// Writes a debug entry that contains the target's name.
		Log.debug(new StringBuilder(new String(new char[]{'A', (char) (int) Math.abs(100L), (char) (int) Math.abs(100L),
				(char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(32.0), (char) (int) Math.abs(108.0), 'i',
				(char) (int) Math.abs(115.0), 't', ' ', (char) (int) Math.abs(105.0F), 't',
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0), (char) (int) Math.abs(32.0F),
				(char) Math.abs(102), 'o', (char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(112L),
				(char) (int) Math.abs(114.0), (char) Math.abs(111), 'f', 'i', (char) (int) Math.abs(108.0),
				(char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0F)
		})).append(this.prompt.target.getName()).append(new String(new char[]{(char) Math.abs(93.0d)})).toString());
	}
}
