/*
 * Shows a snapshot of the whole map drawn onto a canvas sized to 90 percent of the screen. The
 * game is paused while the dialog is visible, unless the engine is already darkened. onShow
 * redraws the map into the same canvas each time the dialog appears, and onHide undoes only a
 * pause that onShow set, tracked by overlayActive. Any click closes the dialog. When the teleport
 * config flag is set and the click lands on the canvas, it also opens a prompt that, if confirmed,
 * moves the player to the matching map position and recenters the view.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.VoidCallback;

public class MapOverviewDialog extends BaseDialog implements Dialog.DialogKeyboardCancelable {

	/**
	 * This is true only while this dialog owns the pause, so onHide never unpauses a game that
	 * something else paused.
	 */
	private boolean overlayActive;
	private MapInstanceAbstract mapInstance;
	private ICanvas overviewCanvas;
	private Element.CanvasElement overviewElement;
	
	public MapOverviewDialog(final MapInstanceAbstract mapInstance, int screenWidth, int screenHeight) {
		super((Size)null);
		// Attributes
		this.mapInstance = mapInstance;
		// For example, a 1280 by 720 screen gives a 1152 by 648 canvas; the int cast truncates any
		// fractional part.
		overviewCanvas = ICanvasUtil.createCanvas((int)(screenWidth * 0.9f), (int)(screenHeight * 0.9f));
		overviewElement = new Element.CanvasElement(overviewCanvas);
		
		setElementLayout(new HorizontalContainer(overviewElement));
		setBackgroundTransparency(1.0);
	}

	@Override
	public boolean onClick(final int absX, final int absY) {
		if(PrivabexEngineCoreLoader.getConfig().teleport) {
			// Translate click coordinates
			final Rectangle relPos = getElementRelativePosition(overviewElement);
			final int xCanvas = absX - relPos.getX();
			final int yCanvas = absY - relPos.getY();
			Logger2.log("Map overview clicked, relative coords = " + absX + "/" + absY + ", overview canvas coords = " + xCanvas + "/" + yCanvas);
			// The bounds are half-open, so a click at an x equal to the canvas width counts as
			// outside.
			if(xCanvas >= 0 && yCanvas >= 0 && xCanvas < overviewCanvas.getWidth() && yCanvas < overviewCanvas.getHeight()) {
				// Canvas coordinates are scaled linearly to map coordinates. With a map 4608 wide
				// and a 1152-wide canvas the ratio is 4, so canvas x 100 becomes map x 400.
				final float ratioW = (float)mapInstance.getMapWidth() / overviewCanvas.getWidth();
				final float ratioH = (float)mapInstance.getMapHeight() / overviewCanvas.getHeight();
				final Position position = new Position(xCanvas * ratioW, yCanvas * ratioH);
				Logger2.log("Translated map position = " + position);
				
				new Prompt("Teleport to position " + position.getX() + "/" + position.getY() + "?", new VoidCallback() {
					@Override
					public void perform() {
						final AbstractPlayer player = PrivabexEngineCore.getInstance().getPlayer();
						// The position fields on the player's DTO are written in place, and the
						// view is then centered on the result.
						player.getDTO().getPosition().setX(position.getX());
						player.getDTO().getPosition().setY(position.getY());
						PrivabexEngineCore.getInstance().centerViewOn(player.getDTO().getPosition().getX(), player.getDTO().getPosition().getY());
					}
				}, null).show();
			}
		}
		// This runs whether or not a prompt was opened, so the overview is hidden even while the
		// teleport prompt is showing.
		hideDialog(); // any click closes the dialog
		return true;
	}
	
	// -------------------------------------------
	// EVENT HANDLERS
	// -------------------------------------------
	
	@Override
	public void onHide() {
		if(overlayActive) {
			PrivabexEngineCore.getInstance().setPaused(false);
			overlayActive = false;
		}
		super.onHide();
	}

	@Override
	public void onKeyboardCancel() {
		hideDialog();
	}

	@Override
	public void onShow() {
		// Pause if not already darkened
		if(!PrivabexEngineCoreLoader.getInstance().isDarkened()) {
			PrivabexEngineCore.getInstance().setPausedState(true, true);
			overlayActive = true;
		}
		// Render overview image
		mapInstance.draw(overviewCanvas);
		// The element is marked updated after drawing, because the canvas object stays the same
		// between shows.
		overviewElement.setLastUpdated();
	}
}
