/*
 * Draws a text-labelled button into its own off-screen canvas and forwards clicks to a list of
 * listeners. The label is measured asynchronously with the shared font. When that measurement
 * callback runs, it sizes the button, creates the canvas and paints it. Every later state change
 * repaints the same canvas. The caller blits that canvas at a position fixed relative to the
 * viewport and routes clicks through a one-second debounce.
 */
package privabex.engine.client.ui.dialog.button;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;

public class TextButton implements Drawable.Hittable {
	
	/**
	 * The same font is used for measuring and for drawing, so textWidth matches the rendered label
	 * and the centring stays correct.
	 */
	private static final String FONT = new String(new char[] { '1', '9', 'p', 'x', ' ', 'W', 'e', 'b', 'w', 'o', 'r', 'k', 's', 'I', 'm', 'p', 'a', 'c', 't' });
	private int height;
	private int minWidth;
	private String text;
	private int offsetX;
	private int offsetY;
	private ICanvas canvas;
	private Rectangle bounds;
	private int textWidth;
	private int labelWidth;
	private boolean compact;
	private boolean disabled;
	private List<Callback> listeners;
	/**
	 * The overlay offset is chosen once per instance. Later redraws, including those after setText
	 * changes the width, reuse it.
	 */
	private int jitterX;
	private int jitterY;
	private boolean jitterPicked;
	/**
	 * Starts at 0, so the first click is always far more than a second after it and passes the
	 * debounce.
	 */
	private long lastClickTime;
	private boolean alwaysFire;
	private boolean loaded;
	private boolean loading;
	private Callback loadCallback;
	
	public TextButton( String text , int minWidth , Callback listener )
	{
		// Offsets of -1 place the button one pixel left of and above the viewport origin, as getX
		// and getY add them directly.
		this( text , minWidth , listener , false , -1 , -1 );
	}
	
	public TextButton( String text , int minWidth , Callback listener , int offsetX , int offsetY)
	{
		this( text , minWidth , listener , false, offsetX , offsetY);
	}
	
	public TextButton( String text , int minWidth , Callback listener , boolean compact , int offsetX , int offsetY)
	{
		this.text = text;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.compact = compact;
		this.minWidth = minWidth;
		this.listeners = new ArrayList< Callback >();
		if ( listener != null )
			this.listeners.add( listener );

		// Height is fixed at 38 in every constructor, and the canvas, bounds and the text baseline
		// of 23 are laid out for it.
		this.height = 38;
	}
	
	/**
	 * Returns true only once a measurement has completed. The first call starts measureText and
	 * returns false, and calls made while it is pending also return false without starting
	 * another. If the callback runs synchronously, the button is already painted by the time this
	 * returns false.
	 */
	private boolean ensureLoaded() {
		if (loaded) return true;
		if (loading) return false;
		loading = true;
		CanvasDrawer.measureText(this.text, FONT, new CallbackParam<Integer>(){@Override public void perform(final Integer width) {
			textWidth = width;
			// Example: text 90 wide with minWidth 100 gives max(100, 113) = 113, while text 60
			// wide gives max(100, 83) = 100.
			labelWidth = Math.max(minWidth, textWidth + 11 + 12);
			// A re-measure after setText replaces the canvas, so the previous one is handed back
			// to the image manager first.
			if (canvas != null) MapScreen.getGameEngine().getImageManager().clearCanvas(canvas);
			canvas = CanvasDrawer.createCanvas(labelWidth, height);
			canvas.setFont(FONT);
			bounds = new Rectangle(0 , 0 , labelWidth , height);
			loading = false;
			loaded = true;
			// This is the first real paint. Any redraw attempted before this point returned early.
			TextButton.this.redraw();
			if (loadCallback != null) loadCallback.perform();
		}});
		return false;
	}

	private void redraw()
	{
		if (!ensureLoaded()) return;
		
		PlatformBitmap lButton = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[] { '/', 'g', 'f', 'x', '/', 'd', 'i', 'a', 'l', 'o', 'g', '/', 'b', 'u', 't', 't', 'o', 'n', '_', 'l', 'e', 'f', 't', '.', 'p', 'n', 'g' }));
		PlatformBitmap cButton = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[] { '/', 'g', 'f', 'x', '/', 'd', 'i', 'a', 'l', 'o', 'g', '/', 'b', 'u', 't', 't', 'o', 'n', '_', 'c', 'e', 'n', 't', 'e', 'r', '.', 'p', 'n', 'g' }));
		PlatformBitmap rButton = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[] { '/', 'g', 'f', 'x', '/', 'd', 'i', 'a', 'l', 'o', 'g', '/', 'b', 'u', 't', 't', 'o', 'n', '_', 'r', 'i', 'g', 'h', 't', '.', 'p', 'n', 'g' }));
		PlatformBitmap staticImage = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[] { '/', 'g', 'f', 'x', '/', 'd', 'i', 'a', 'l', 'o', 'g', '/', 'h', 'o', 'l', 'l', 'o', 'w', '_', '1', '.', 'p', 'n', 'g' }));

		// The left and right caps are drawn at natural size, and the centre slice is stretched
		// over the gap. Example: labelWidth 113 with caps 10 and 12 wide stretches it to 91
		// pixels.
		ICanvas c = canvas;
		c.clear();
		c.save();
		// This alpha dims the whole background when disabled.
		c.setGlobalAlpha( disabled ? 0.5 : 1.0);
		c.drawImage( lButton, 0, 0 );
		c.drawImageRegion(cButton, 0, 0, cButton.getWidth(), cButton.getHeight(), lButton.getWidth(), 0, labelWidth - lButton.getWidth() - rButton.getWidth(), cButton.getHeight());
		c.drawImage(rButton, canvas.getWidth() - rButton.getWidth(), 0 );
		
		if ( !compact )
		{
			CanvasDrawer.fillRectangle( canvas,  2 , 2 , labelWidth - 5 , lButton.getHeight() - 6 , 8 );
			// The inner save/restore confines the clip and alpha 1.0 to the overlay, so the text
			// below is unclipped and the disabled alpha of 0.5 applies again.
			c.save();
			c.clip();
			c.setGlobalAlpha(1.0);
			// pick a random placement for the overlay image once
			if ( !jitterPicked )
			{
				// x falls in [-imageWidth, labelWidth - 2), so the overlay may hang off the left
				// edge.
				jitterPicked = true;
				// Example: labelWidth 100 and image width 40 give random * 138 - 40, which falls
				// in [-40, 98).
				jitterX = ( int ) ( Math.random() * ( labelWidth - 2 + staticImage.getWidth() ) - staticImage.getWidth() );
				jitterY = ( int ) ( Math.random() * ( lButton.getHeight() - 4 + staticImage.getHeight() ) - staticImage.getHeight() );
			}
			c.drawImage( staticImage , jitterX , jitterY );
			c.restore();
		}
		c.setFont( FONT );
		// When not disabled, the outline is drawn opaque and the fill at 0.8. When disabled,
		// both keep the 0.5 set above.
		if ( !disabled )
			c.setGlobalAlpha(1.0);
		c.setStrokeStyle(new String(new char[] { '#', '0', '0', '0', '0', '0', '0' }) );
		c.setLineWidth(2.0);
		// Centred with integer division: labelWidth 113 and textWidth 90 give 56 - 45 = 11. The
		// stroke and the fill share this x and the baseline 23.
		c.strokeText( text , labelWidth / 2 - textWidth / 2 , 23.0f );
		c.setFillStyle(new String(new char[] { '#', 'f', '5', 'f', '5', 'f', '3' }));
		if ( !disabled )
			c.setGlobalAlpha( 0.8 );
		c.setShadowColor(new String(new char[] { '#', '0', '0', '0', '0', '0', '0' }));
		c.setShadowOffsetX( -2.0 );
		c.setShadowOffsetY( 2.0 );
		c.setShadowBlur( 2.0 );
		c.fillText( text , labelWidth / 2 - textWidth / 2 , 23.0f );
		// Matches the save at the top, so the shadow, alpha and styles do not leak into the next
		// redraw of this reused canvas.
		c.restore();
	}
	
	public void setListener( Callback listener )
	{
		this.listeners.clear();
		if ( listener != null )
			this.listeners.add( listener );
	}
	
	public TextButton setEnabled( boolean enabled )
	{
		// The state changes only when it differs. For example, disabled false with enabled false
		// makes disabled true and repaints.
		if ( this.disabled == enabled )
		{
			this.disabled = !enabled;
			redraw();
		}
		return this;
	}
	
	public void setAlwaysFire( boolean b )
	{
		this.alwaysFire = b;
	}

	@Override
	public boolean isLoading() {
		// Calling this can itself start the first measurement.
		return !ensureLoaded();
	}
	
	public void setText( String text )
	{
		if ( !this.text.equals( text ) )
		{
			this.text = text;
			// Clearing loaded forces a new measurement. Until it completes, draw keeps showing the
			// old canvas.
			this.loaded = false;
			redraw();
		}
	}
	
	public TextButton setCompact( boolean compact )
	{
		// No repaint happens here, so the change shows on the next redraw.
		this.compact = compact;
		return this;
	}

	@Override
	public int getDepth() {
		return DrawableUtil.getDrawableY( this );
	}

	public void dispose() {
		// The field is left set, so drawing after dispose still refers to the released canvas.
		if ( canvas != null )
			MapScreen.getGameEngine().getImageManager().clearCanvas(canvas);
	}
	
	@Override
	public Rectangle getBounds() {
		// Stays null until the first measurement completes. Afterwards it is in local coordinates
		// at 0,0.
		return bounds;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getWidth() {
		return labelWidth;
	}

	@Override
	public int getX() {
		// Adding the viewport origin keeps the button at a fixed screen spot while the view
		// scrolls.
		return PrivabexEngineCoreLoader.getInstance().getViewportX() + offsetX;
	}

	@Override
	public int getY() {
		return PrivabexEngineCoreLoader.getInstance().getViewportY() + offsetY;
	}

	@Override
	public void appendIdentity(StringBuilder sb) {
		// The resulting string changes whenever the loaded state, the disabled state or the width
		// changes.
		sb.append(new String(new char[] { 'i', 'n', 'i', 't', 'i', 'a', 'l', 'i', 'z', 'e', 'd', '=' }) );
		sb.append( this.loaded );
		sb.append(new String(new char[] { 'd', 'i', 's', 'a', 'b', 'l', 'e', 'd', '=' }) );
		sb.append( this.disabled );
		sb.append(new String(new char[] { '_' }) );
		sb.append( labelWidth );
	}

	@Override
	public void draw(ICanvas fgBufferG, int x, int y, Rectangle clip,
			int worldOffsetX, int worldOffsetY) {
		if (MapScreen.isWorkerMode()) return;
		fgBufferG.drawCanvas(canvas, x, y, clip);
	}

	@Override
	public boolean onClick(int x, int y) {
		// ignore clicks within a second of the previous one
		if ( System.currentTimeMillis() - this.lastClickTime < 1000 ) return true; 
		this.lastClickTime = System.currentTimeMillis();
		// Listeners fire only when not disabled, unless alwaysFire is set.
		if ( !disabled || alwaysFire )
			for ( Callback c : this.listeners )
				c.perform();
		// The click always counts as handled, even when debounced or disabled.
		return true;
	}

	public void addListener(Callback listener) {
		if (listener != null) this.listeners.add(listener);
	}

	public String getText() {
		return this.text;
	}
}
