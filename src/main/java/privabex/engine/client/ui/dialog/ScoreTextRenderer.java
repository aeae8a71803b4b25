/*
 * Draws one row's score once its text width is known: the bitmap kept by HighscoreTableRenderer
 * goes near the right edge, and the score is right-aligned to end just left of it, stroked first
 * and then filled. Nothing is drawn if the canvas has been released by then.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.util.CallbackParam;

class ScoreTextRenderer implements CallbackParam<Integer>
{
	final HighscoreTableRenderer renderer;
	final ICanvas canvas;
	final int rowHeight;
	final int i;
	final String spec;
	final HighscoreList.Highscore h;
	
	ScoreTextRenderer(HighscoreTableRenderer renderer, ICanvas canvas, int rowHeight, int i, String spec, HighscoreList.Highscore h)
	{
		this.renderer = renderer;
		this.canvas = canvas;
		this.rowHeight = rowHeight;
		this.i = i;
		this.spec = spec;
		this.h = h;
	}
	
	@Override
	public void perform(Integer number)
	{
		if ( canvas.isReleased() )
			return;
		canvas.setShadowColor(new String(new char[] { (char) (int) Math.abs(114.0), 'g', 'b', 'a', (char) (int) Math.abs(40L),
				(char) (int) Math.abs(48L), ',', ' ', (char) Math.abs(48), ',', (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(48L), ',', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(48.0),
				(char) (int) Math.abs(41.0) }));
		// The y uses double division: rowHeight 41 in row 0 gives 40+41/3.5, about 51.7; x =
		// width-29 is 207 for the 236-wide canvas.
		canvas.drawImage(renderer.bitmap, renderer.loader.callback.dialog.canvas.getWidth()-29, 40+i*rowHeight+rowHeight/3.5D);
		canvas.setFont(spec);
		canvas.setStrokeStyle(new String(new char[] { '#', '3', 'a', (char) Math.abs(48), (char) (int) Math.abs(100.0),
				(char) (int) Math.abs(48.0F), (char) Math.abs(56) }));
		canvas.setLineWidth(2.0);
		// Subtracting the measured width makes the text end 30 px from the right edge: a width of
		// 40 starts it at 236-30-40 = 166; the baseline is about 40+41-10 = 71 in row 0.
		canvas.strokeText(h.getRespect()+new String(new char[0]), renderer.loader.callback.dialog.canvas.getWidth()-30-number, 40+i*rowHeight+rowHeight-rowHeight/4.1D);
		canvas.setShadowColor(new String(new char[] { (char) (int) Math.abs(35.0F), (char) (int) Math.abs(48.0F),
				(char) (int) Math.abs(48L), '0', '0', (char) Math.abs(48), (char) (int) Math.abs(48.0) }));
		canvas.setFillStyle(new String(new char[] { (char) (int) Math.abs(35.0F), (char) (int) Math.abs(102L), 'f',
				(char) Math.abs(102), 'd', (char) Math.abs(99), (char) (int) Math.abs(54L) }));
		// The fill is drawn over the stroke at the same spot, so the stroke shows only as an
		// outline.
		canvas.fillText(h.getRespect()+new String(new char[0]), renderer.loader.callback.dialog.canvas.getWidth()-30-number, 40+i*rowHeight+rowHeight-rowHeight/4.1D);
	}
}
