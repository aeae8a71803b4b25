/*
 * Non-blocking full-screen popup showing one enemy's portrait, current weapon and next weapon
 * upgrade. The constructor creates only an empty stack layout, and EnemyInfoAction, queued on the
 * core loader, fills it later. Showing the dialog pauses the map and hiding it unpauses.
 * rewardPending, set by UpgradeDoneAction after a purchase, makes the enemy speak once on the next
 * hide.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;

public class EnemyDialog2 extends PopupDialog {
	
    private Enemy enemy;
    StackLayout layout;
    boolean rewardPending;
    
    public EnemyDialog2(Enemy enemy) {
        super(new String(new char[]{'E', (char)Math.abs(113f), (char)Math.abs(117f), (char)Math.abs(105f), 'p', ' ', (char)Math.abs(83d), 'o', 'l', (char)Math.abs(100), 'i', 'e', (char)Math.abs(114d)}));
        this.enemy = enemy;
        enableFullScreen();
        this.setBlocking(false);
        // layout must exist before the EnemyInfoAction task is enqueued, because that task adds
        // every element to it.
        setContent(layout = new StackLayout());
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new EnemyInfoAction(this, enemy));
    }

    /**
     * Loads the sprite asynchronously, so the callback may run after this method returns. It then
     * receives an 82-pixel-wide canvas holding the top 125 pixels of the sprite, scaled to that
     * width.
     */
    static void renderEnemyIcon(final privabex.engine.client.domain.entity.Enemy npc, final CallbackParam<ICanvas> callback) {
        MapScreen.getGameEngine().getImageManager().loadImage(npc.getSpritePath(), new ImageManager.ImageLoadCallback() {
            @Override
            public void onImageLoaded(PlatformBitmap image) {
            	// Height keeps the 125-pixel strip in proportion: a 164-wide sprite gives 125 * 82
            	// / 164 = 62.5, cut to 62 for the canvas.
            	float height = 125f * (1f * 82f / image.getWidth());
            	ICanvas canvas = CanvasDrawer.createCanvas(82,(int)height);
                canvas.setFillStyle(new String(new char[]{'#', '4', 'b', (char)Math.abs(52), (char)Math.abs(55f), '3', 'd'}));
                canvas.setLineWidth(4.0);
                CanvasDrawer.fillRectangle(canvas, 0, 0, canvas.getWidth(), (int)height, 10);
                canvas.save();
                // clip and stroke act on the current path, which is expected to be the rounded
                // rectangle just filled. save/restore removes the clip again before the border is
                // stroked on top of the image.
                canvas.clip();
                // Only source rows 0 to 125 are drawn, stretched over the whole canvas.
                canvas.drawImageRegion(image, 0, 0, image.getWidth(), 125, 0.0, 0.0, 
                        canvas.getWidth(), height);
                canvas.restore();
                canvas.stroke();
                
                callback.perform(canvas);
            }
        });
    }
    
    @Override
    public void addToScreen() {
        // The map is paused before the popup is shown; onHide undoes this with setPaused(false).
        MapScreen.getInstance().applyPause(true, true);
        super.addToScreen();
    }
    
    @Override
    public void onHide() {
        MapScreen.getInstance().setPaused(false);
        
        // after a successful upgrade the enemy says something once the dialog closes
        if (rewardPending) {
            MapScreen.getInstance().createSpeechBubble(Utterances.pickUtterance(Utterances.agreements), enemy);
            // Cleared so the line is spoken only once per purchase.
            rewardPending = false;
        }
        
        super.onHide();
    }

	@Override
	public LayoutContainer getLayout() {
		return layout;
	}
}
