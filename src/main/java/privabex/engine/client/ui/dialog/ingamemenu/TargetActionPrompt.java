/*
 * Holds everything needed to draw one target row and starts the drawing in two steps. Its perform
 * measures the target's respect text on the parent canvas and passes a TargetInfoRenderer as the
 * callback; that renderer then draws the row. The constructor only stores its arguments, and the
 * renderer reads them back through its prompt reference, so these fields are the state the two
 * callbacks share.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.camera.ScreenSlot;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;

class TargetActionPrompt implements CallbackParam<Integer> {
	final TargetListRenderer owner;
	final ICanvas parentCanvas;
	final TargetInfo target;
	final ICanvas canvas;
	final boolean dimmed;
	final String fontSpec;
	final String title;
	final int x;
	final int row;
	final PlatformBitmap iconA;
	final PlatformBitmap iconB;
	final PlatformBitmap iconC;
	final PlatformBitmap iconD;
	final PlatformBitmap iconE;
	final LayoutElement.CanvasElement element;
	
	/**
	 * Each argument is stored unchanged; nothing is checked or copied.
	 */
	TargetActionPrompt(TargetListRenderer targetListRenderer, ICanvas parentCanvas, TargetInfo target, ICanvas canvas, boolean dimmed, String fontSpec, String title, int x, int row, PlatformBitmap iconA, PlatformBitmap iconB, PlatformBitmap iconC, PlatformBitmap iconD, PlatformBitmap iconE, LayoutElement.CanvasElement element) {
		this.owner = targetListRenderer;
		this.parentCanvas = parentCanvas;
		this.target = target;
		this.canvas = canvas;
		this.dimmed = dimmed;
		this.fontSpec = fontSpec;
		this.title = title;
		this.x = x;
		this.row = row;
		this.iconA = iconA;
		this.iconB = iconB;
		this.iconC = iconC;
		this.iconD = iconD;
		this.iconE = iconE;
		this.element = element;
	}
	
	@Override
	public void perform(Integer baseIncomeAndBountiesSum) {
		// The font is a fixed prefix plus the default screen slot's name; it is used for measuring
		// here and for drawing the respect value later, so the two widths agree.
		String font = new StringBuilder(String.valueOf(new String(new char[]{(char) Math.abs(49.0f), '2', (char) Math.abs(112.0d), (char) Math.abs(116L), (char) Math.abs(32.0d)}))).append(ScreenSlot.DEFAULT.getName()).toString();
		// The respect number is turned into text the same way the renderer turns it into text, so
		// the measured width matches the drawn string.
		CanvasDrawer.measureTextOn(this.parentCanvas, new StringBuilder(String.valueOf(this.target.getRespect())).append(new String(new char[0])).toString(), font, new TargetInfoRenderer(this, baseIncomeAndBountiesSum, font));
	}
}
