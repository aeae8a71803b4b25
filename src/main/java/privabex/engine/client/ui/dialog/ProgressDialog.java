/*
 * Wraps a ProgressBar in a 250x150 full-screen framed window with a 0.7 shade and no open
 * animation. The constructor builds the bar in initComponents and lays out its canvas. setProgress
 * pushes values to the bar and invalidates the canvas element, and onHide fires the optional
 * onFinished callback after the base hide. Subclasses choose through isDismissOnComplete whether
 * the bar dismisses itself on completion.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.domain.map.Size;
import privabex.engine.client.progress.ProgressBar;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.Callback;

public class ProgressDialog extends FramedWindow {
    
    private ProgressBar progressBar;
    private CanvasElement progressLayout;
    /**
     * Optional; when null nothing extra runs on hide.
     */
    private Callback onFinished;
    
    public ProgressDialog(Callback onFinished) {
        super(new Size(250, 150));
        this.onFinished = onFinished;
        enableFullScreen();
        setAnimatedOpen(false);
        initComponents();
        setLayout(new StackLayout(progressLayout));
    }
    
    private void initComponents() {
        // The two image paths and the dismiss flag go to the bar; the anonymous subclass fixes its
        // size at 210x110 and tunes its tile and label offsets.
        progressBar = new ProgressBar(
            new String(new char[] {(char) Math.abs(47f), (char) Math.abs(103l), (char) Math.abs(102f), (char) Math.abs(120d), '/', (char) Math.abs(109l), 'e', (char) Math.abs(110f), (char) Math.abs(117f), (char) Math.abs(115f), '/', 'l', (char) Math.abs(111d), 'a', (char) Math.abs(100f), (char) Math.abs(105l), (char) Math.abs(110l), 'g', (char) Math.abs(95d), (char) Math.abs(115f), (char) Math.abs(109l), (char) Math.abs(97), (char) Math.abs(108d), (char) Math.abs(108l), (char) Math.abs(95d), (char) Math.abs(99d), (char) Math.abs(108), (char) Math.abs(105l), 'p', '.', (char) Math.abs(112f), (char) Math.abs(110f), (char) Math.abs(103f)}),
            new String(new char[] {'/', (char) Math.abs(103d), (char) Math.abs(102f), 'x', '/', 'm', (char) Math.abs(101f), 'n', 'u', 's', '/', 'l', (char) Math.abs(111), (char) Math.abs(97f), (char) Math.abs(100d), (char) Math.abs(105f), 'n', 'g', (char) Math.abs(95f), 's', (char) Math.abs(109f), (char) Math.abs(97l), (char) Math.abs(108d), 'l', (char) Math.abs(95f), 'b', 'u', 'l', (char) Math.abs(108f), 'e', (char) Math.abs(116f), '.', (char) Math.abs(112f), (char) Math.abs(110l), (char) Math.abs(103d)}),
            null,
			isDismissOnComplete()) {
            @Override
            protected int getTileOffsetX() {
                return 14;
            }
            @Override
            protected int getTileOffsetY() {
                return -4;
            }
            @Override
            protected int getLabelSpacing() {
                return 12;
            }
            @Override
            protected int getVerticalOffset() {
                return -3;
            }
            @Override
            public int getHeight() {
                return 110;
            }
            @Override
            public int getWidth() {
                return 210;
            }
            @Override
            protected int getTileGap() {
                return -4;
            }
        };
        // The layout holds this canvas element rather than the bar itself, which is why
        // setProgress invalidates it after each change.
        progressLayout = new CanvasElement(progressBar.getCanvas());
    }

    @Override
    protected double getShadeOpacity() {
        return 0.7d;
    }

    /**
     * Called from the constructor through initComponents, before any subclass fields are set, so
     * overrides must return a value that does not depend on subclass state; LoadingDialog returns
     * true.
     */
    protected boolean isDismissOnComplete() {
        return false;
    }

    public void setProgress(int progress) {
        // Updates that arrive while the dialog is not active are dropped.
        if (!isActive()) {
            return;
        }
        ProgressBar bar = progressBar;
        // Taking the max with the displayed value keeps the bar from moving backwards, e.g. a
        // request of 40 while 60 is shown leaves 60.
        bar.setProgress(Math.max(progress, bar.getDisplayedProgress()));
        progressLayout.invalidate();
    }

	@Override
	public void onHide() {
		// The base hide runs first, and onFinished only after it.
		super.onHide();
		Callback onFinished = this.onFinished;
		if (onFinished != null) {
			onFinished.perform();
		}
	}

	@Override
	public void cancelTransition() {
		super.cancelTransition();
		// After a cut-short transition the bar is asked to redraw so its canvas is not left stale.
		progressBar.requestRedraw();
	}

}
