/*
 * Shows a modal, darkened 250 by 150 dialog whose only content is a canvas drawn by a loading
 * screen resized through overridden getters, and runs an optional callback when the dialog is
 * hidden. Each animation tick of the dialog advances the loading screen's frames. setProgress
 * pushes a percentage that never goes down and flags the canvas element as updated.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.domain.map.Size;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.ui.menu.LoadingScreen;
import privabex.engine.client.util.VoidCallback;

public class AssetsLoadingDialog extends BaseDialog {

    private LoadingScreen loadingScreen;
    private Element.CanvasElement canvasElement;
    private VoidCallback onComplete;

    public AssetsLoadingDialog(VoidCallback onComplete) {
        super(new Size(250, 150));
        this.onComplete = onComplete;

        setModalWithDarkness();
        setAnimatedOpen(false);

        // This must run before the layout is set, because it creates the canvasElement that the
        // container wraps.
        initLoadingScreen();
        setElementLayout(new VerticalContainer(canvasElement));
    }

    private void initLoadingScreen() {
        // isSimulated is called from the constructor, so a subclass override runs before that
        // subclass's own fields are set and must not depend on them.
        loadingScreen = new LoadingScreen("/gfx/menus/loading_small_clip.png", "/gfx/menus/loading_small_bullet.png", null, isSimulated()) {
            @Override protected int getBulletSpacing() { return -4; }
            @Override protected int getBulletsOffsetX() { return 14; }
            @Override protected int getBulletsOffsetY() { return -4; }
            @Override public int getHeight() { return 110; }
            @Override protected int getTextTopMargin() { return 12; }
            @Override protected int getTopMargin() { return -3; }
            @Override public int getWidth() { return 210; }
        };

        canvasElement = new Element.CanvasElement(loadingScreen.getCanvas());
    }

    @Override
    public void animate() {
        super.animate();
        loadingScreen.frameCycle();
    }

    public void setProgress(int progress) {
        // Progress reported while the dialog is not showing is dropped.
        if (!isShowing()) return;
        // Math.max stops the bar from moving back: at 60 percent, an incoming 40 leaves it at 60.
        loadingScreen.setProgressPercent(Math.max(progress, loadingScreen.getProgressPercent()));
        canvasElement.setLastUpdated();
    }

    @Override
    public void onHide() {
        super.onHide();
        // A null onComplete makes hiding run only the base behaviour.
        if (onComplete != null) onComplete.perform();
    }

    protected boolean isSimulated() {
        return false;
    }

    @Override
    protected double getBackgroundTransparency() {
        return .7;
    }
}
