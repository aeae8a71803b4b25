/*
 * A fixed-width highscore panel placed relative to the viewport. Its constructor starts a chain of
 * callbacks that draws the title, images and five score rows into one off-screen canvas, and draw
 * copies that canvas onto each tile. The chain sets loaded once the rows are laid out and raises
 * pendingLoads as rows and flags are added; both feed appendIdentity. Clicks go to listeners added
 * per filled row.
 */
package privabex.engine.client.ui.dialog;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;

public class HighscoreDialog implements Drawable.Hittable
{
	/**
	 * Set by HighscoreTableRenderer once all rows are laid out; until then isLoading reports true.
	 */
	boolean loaded;
	HighscoreDialog2 profileView;
	/**
	 * Grows by one for each filled row and each flag image drawn; it is never reset.
	 */
	int pendingLoads;
	int offsetX;
	int offsetY;
	int height;
	/**
	 * One listener per filled row; onClick calls all of them.
	 */
	List<CallbackParam<Position>> clickListeners;
	ICanvas canvas;
	
	public HighscoreDialog(String title, HighscoreList scores, int offsetX, int offsetY)
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		// Two lists share the viewport's height: a height of 560 gives (560-8)/2 = 276 each.
		this.height = (PrivabexEngineCoreLoader.getInstance().getViewportHeight()-8)/2;
		clickListeners = new ArrayList<CallbackParam<Position>>();
		// Same width as getWidth returns.
		canvas = CanvasDrawer.createCanvasWithFlags(236, height, false, true);
		// Measuring the title starts the drawing chain; HighscoreDialogCallback receives the title
		// height and draws the frame.
		CanvasDrawer.measureTextOn(canvas, title, privabex.engine.client.ui.dialog.popup.PopupDialog.fontSpec, new HighscoreDialogCallback(this, title, scores));
	}

	@Override
	public boolean isLoading()
	{
		return !loaded;
	}
	
	@Override
	public int getDepth()
	{
		return DrawableUtil.getDrawableY(this);
	}

	public void close()
	{
		// Image and score callbacks that arrive later check canvas.isReleased before drawing.
		if ( canvas != null )
			MapScreen.getInstance().getImageManager().clearCanvas(canvas);
	}
	
	@Override
	public Rectangle getBounds()
	{
		return new Rectangle(0,0, getWidth(), getHeight());
	}

	@Override
	public int getHeight()
	{
		return height;
	}

	@Override
	public int getWidth()
	{
		return 236;
	}

	@Override
	public int getX()
	{
		return PrivabexEngineCoreLoader.getInstance().getViewportX()+offsetX;
	}

	@Override
	public int getY()
	{
		return PrivabexEngineCoreLoader.getInstance().getViewportY()+offsetY;
	}

	@Override
	public void appendIdentity(StringBuilder s)
	{
		// The identity changes whenever loaded flips or pendingLoads grows, so identities taken
		// before and after a late draw differ.
		s.append(loaded);
		s.append(new String(new char[] { (char) (int) Math.abs(95.0F) }));
		s.append(pendingLoads);
	}

	@Override
	public void draw(ICanvas tile, int tileX, int tileY, Rectangle r, int w, int h)
	{
		CanvasDrawer.drawCanvasAt(canvas, tile, tileX, tileY, r);
	}
	
	@Override
	public boolean onClick(int x, int y)
	{
		for ( CallbackParam<Position> l: clickListeners )
			l.perform(new Position(x,y));
		// Every click is reported as handled, whether or not a row matched.
		return true;
	}
}
