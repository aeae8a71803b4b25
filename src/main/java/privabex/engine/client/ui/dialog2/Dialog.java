/*
 * Abstract base for an on-screen dialog that paints its content into its own offscreen canvas and
 * copies that canvas onto the target canvas each frame, scaled by an optional scale transition.
 * reset fixes the dialog's size and its position within the viewport, from percentages or pixel
 * offsets, and prepares the canvas. draw builds a frame signature and calls the subclass's render
 * only when the signature differs from the last rendered one; reset clears the stored signature to
 * force the next render. While a scale transition runs, getX/getY/getWidth/getHeight shrink the
 * box and keep it centred. Showing, hiding and open-state queries go to DialogManager,
 * onShow/onHide handle game pausing, and release frees the canvas, after which draw only logs a
 * warning.
 */
package privabex.engine.client.ui.dialog2;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteElevation;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringBuilderUtil;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.transition.TransitionOld;

public abstract class Dialog implements Drawable.DrawableReceivesMouseEvents, TextInputHost {
    private boolean modal;
    private boolean darkness;
    /**
     * Null until reset is called; getWidth throws when it is unset, while getHeight, getX and getY
     * dereference it directly.
     */
    private Size size;
    /**
     * Identity used by equals, so two dialogs are equal only when these strings match.
     */
    protected String dialogManagerId;
    private int zIndex;
    private boolean autoclose;
    private boolean inMainMenu;
    private boolean shouldPause;
    /**
     * Records whether the game was already suspended when this dialog was shown, so that onHide
     * unpauses only if this dialog did the pausing.
     */
    private boolean wasPausedOnShow;
    private boolean shouldQueue;
    private transient VoidCallback onHide;
    private transient VoidCallback onShow;
    private long showTimestamp;
    private int xInViewport;
    private int yInViewport;
    /**
     * Set by the x/y setters so that reset keeps manually assigned coordinates instead of
     * recomputing them from the viewport.
     */
    private boolean xInViewportAbsolute;
    private boolean yInViewportAbsolute;
    /**
     * A value above zero means "centre the dialog at this percentage of the viewport"; zero or
     * less falls back to the pixel offsets below.
     */
    private short positionLeftPercent;
    private short positionTopPercent;
    private int positionLeftPx;
    private int positionTopPx;
    private boolean forceHighQualityCanvas;
    private boolean animatedOpen;
    private boolean animatedClose;
    private boolean animatedCloseClosing;
    private ICanvas canvas;
    private boolean released;
    private boolean manualRelease;
    private boolean cacheInRenderer;
    private TransitionOld scaleTransition;
    /**
     * Created lazily on the first addAutoclosePartner, so getAutoclosePartners returns null until
     * then.
     */
    private transient List<Dialog> autoclosePartners;
    private List<TextInputNative> nativeTextInputs;
    /**
     * Part of the frame signature; changing it via setNativeTextInputsForceDraw makes the next
     * draw call render again.
     */
    private long nativeTextInputsForceDrawTimestamp;
    private boolean nonClickBlocking;
    /**
     * Both signature buffers are cleared and refilled each frame rather than reallocated; the
     * first holds the last rendered signature and the second the current one.
     */
    private StringBuilder lastRenderedFrameSignatureSB = new StringBuilder(128);
    private StringBuilder _currentFrameSignature = new StringBuilder(128);

    protected Dialog(Size size,
                     short positionLeftPercent,
                     short positionTopPercent,
                     int positionLeftPx,
                     int positionTopPx) {
        // Delegates with forceHighQualityCanvas set to false.
        this(size, positionLeftPercent, positionTopPercent, positionLeftPx, positionTopPx, false);
    }

    protected Dialog(Size size,
                     short positionLeftPercent,
                     short positionTopPercent,
                     int positionLeftPx,
                     int positionTopPx,
                     boolean forceHighQualityCanvas) {
        this.positionLeftPercent = positionLeftPercent;
        this.positionTopPercent = positionTopPercent;
        this.positionLeftPx = positionLeftPx;
        this.positionTopPx = positionTopPx;
        this.forceHighQualityCanvas = forceHighQualityCanvas;
        this.animatedOpen = true;
        this.animatedClose = true;
        this.nativeTextInputs = new ArrayList<TextInputNative>();
        // A fresh random number rendered as a string gives each dialog its own equality key.
        this.dialogManagerId = "" + Math.random();

        // With a null size, no position or canvas is set up, so a subclass must call reset before
        // the dialog is drawn or measured.
        if (size != null) {
            reset(size);
        }
    }

    public void addAutoclosePartner(Dialog dialog) {
        if (autoclosePartners == null) {
            autoclosePartners = new ArrayList<Dialog>();
        }

        autoclosePartners.add(dialog);
    }

    /**
     * Advances the scale transition by one step; its value then drives the draw percentage and the
     * geometry getters.
     */
    public void animate() {
        if (scaleTransition != null) {
            scaleTransition.step();
        }
    }

    public TextInputNative createTextInput(Element.ElementContainer container, int i) {
        return createTextInput(this, container, i);
    }

    public static TextInputNative createTextInput(Dialog dialog, Element.ElementContainer container, int i){
        return createTextInput(dialog, container, i, false, false);
    }

    public static TextInputNative createTextInput(Dialog dialog, Element.ElementContainer container, int i, boolean multiline, boolean secret) {
        // Dialog itself implements TextInputHost, so this check rejects only a null dialog.
        if (!(dialog instanceof TextInputHost)) {
            throw new IllegalArgumentException("To add native text input the dialog must implement " + TextInputHost.class.getName());
        }

        TextInputNative textInput = PrivabexEngineCore.getPlatform().createTextInputNative(dialog, container, i, multiline, secret);
        dialog.getNativeTextInputs().add(textInput);
        // Adding a native input switches off both the open and close animations of the dialog.
        dialog.setAnimatedOpen(false);
        dialog.setAnimatedClose(false);

        return textInput;
    }

    public TextInputNative createTextInput(Element.ElementContainer container, int i, boolean multiline) {
        return createTextInput(this, container, i, multiline, false);
    }

    @Override
    public void draw(ICanvas canvas, int offsetX, int offsetY, Rectangle scrollingContentBound, int viewportWidth, int viewportHeight) {
        if (released) {
            Logger2.warn("Trying to draw dialog that has already been released [" + this + "]");
            return;
        }

        try {
            // The signature is rebuilt from scratch so that content left over from the previous
            // frame never takes part in the comparison.
            _currentFrameSignature.delete(0, _currentFrameSignature.length());
            getCurrentFrameSignature(_currentFrameSignature);

            // For example, a new showTimestamp after the dialog is reshown, or a new force-draw
            // timestamp, makes the strings differ and triggers render; otherwise the cached canvas
            // is reused.
            if (!StringBuilderUtil.contentEquals(this._currentFrameSignature, this.lastRenderedFrameSignatureSB)) {
                render();

                // The current signature is copied only after render returns, so a render that
                // throws leaves the old signature and is retried on the next frame.
                lastRenderedFrameSignatureSB.delete(0, lastRenderedFrameSignatureSB.length());
                lastRenderedFrameSignatureSB.append(_currentFrameSignature);
            }

        /*
        0 means transition begins, 100 means transition ends
         */
            ICanvasUtil.drawCanvasPercent(this.canvas, canvas, offsetX, offsetY, scrollingContentBound, scaleTransition == null ? 100 : (int) scaleTransition.getValue());

            // Native inputs are synchronised on every drawn frame, not only on frames that
            // re-render.
            if (!nativeTextInputs.isEmpty()) {
                PrivabexEngineCore.getPlatform().updateNativeTextInputs(nativeTextInputs);
            }
        } catch (RuntimeException e) {
            // Here canvas is the target canvas parameter, not the dialog's own canvas field, so
            // the reported size is that of the destination.
            throw new RuntimeException("Error drawing dialog [" + this + "], content dump = [" + getContentDebugging() + "]" + ", canvas = " + (canvas == null ? "null" : (canvas.getWidth() + "/" + canvas.getHeight())) + ", scale transition value = " + (scaleTransition == null ? "(null)" : scaleTransition.getValue()), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Dialog) && ((Dialog) o).dialogManagerId.equals(dialogManagerId);
    }

    public List<Dialog> getAutoclosePartners() {
        return autoclosePartners;
    }

    public ICanvas getCanvas() {
        return canvas;
    }

    @Override
    public Rectangle getClickableArea() {
        return new Rectangle(0, 0, getWidth(), getHeight());
    }

    String getContentDebugging() {
        return getElementContainer() == null ? "(no container)" : getElementContainer().toStringDebugging();
    }

    @Override
    public void getCurrentFrameSignature(StringBuilder b) {
        b.append("showtimestamp=");
        b.append(showTimestamp);
        b.append("_forcedraw=");
        b.append(nativeTextInputsForceDrawTimestamp);
    }

    @Override
    public int getHeight() {
        double height = size.getHeight();

        // For example, a 200 px high dialog with a transition value of 50 reports 100; with no
        // transition or a finished one it reports the full 200.
        double ratio = scaleTransition == null || scaleTransition.isFinished() ? 1.0 : scaleTransition.getValue() / 100.0;

        return (int) (height * ratio);
    }

    public List<TextInputNative> getNativeTextInputs() {
        return nativeTextInputs;
    }

    VoidCallback getOnHide() {
        return onHide;
    }

    TransitionOld getScaleTransition() {
        return scaleTransition;
    }

    public long getShowTimestamp() {
        return showTimestamp;
    }

    @Override
    public int getWidth() {
        if (size == null) {
            throw new IllegalStateException("Size is not set for dialog [" + this + "]");
        }

        double width = size.getWidth();

        double ratio = scaleTransition == null || scaleTransition.isFinished() ? 1.0 : scaleTransition.getValue() / 100.0;

        return (int) (width * ratio);
    }

    @Override
    public int getX() {
        // The offset inside the viewport is added to the viewport origin to get absolute
        // coordinates.
        int x = PrivabexEngineCoreLoader.getInstance().getViewportX() + xInViewport;

        if (scaleTransition != null && !scaleTransition.isFinished()) {
            // Half of the width lost to scaling is added so the shrunken box stays centred; a
            // width of 200 at value 50 shifts x by 200 * 0.5 / 2 = 50.
            x += (int) (size.getWidth() * (1.0 - scaleTransition.getValue() / 100.0) / 2.0);
        }

        return x;
    }

    @Override
    public int getY() {
        int y = PrivabexEngineCoreLoader.getInstance().getViewportY() + yInViewport;

        if (scaleTransition != null && !scaleTransition.isFinished()) {
            y += (int) (size.getHeight() * (1.0 - scaleTransition.getValue() / 100.0) / 2.0);
        }

        return y;
    }

    /**
     * Must run before the dialog is drawn or measured; subclasses also call it when their content
     * size changes.
     */
    protected void reset(Size size) {
        this.size = size;

        // position relative to the viewport, unless an absolute position was set
        if (PrivabexEngineCoreLoader.getInstance().getViewportBounds() != null) {
            if (!yInViewportAbsolute) {
                if (positionTopPercent > 0) {
                    // For example, a viewport height of 600, a top percentage of 50 and a dialog
                    // height of 200 give 300 - 100 = 200, centring the dialog vertically.
                    yInViewport = (int) (PrivabexEngineCoreLoader.getInstance().getViewportHeight() * (positionTopPercent / 100.0F)) - size.getHeight() / 2;
                } else {
                    yInViewport = positionTopPx;
                }
            }
            if (!xInViewportAbsolute) {
                if (positionLeftPercent > 0) {
                    xInViewport = (int) (PrivabexEngineCoreLoader.getInstance().getViewportWidth() * (positionLeftPercent / 100.0F)) - size.getWidth() / 2;
                } else {
                    xInViewport = positionLeftPx;
                }
            }
        }

        // The existing canvas is reused and cleared rather than recreated, then resized only if
        // its dimensions differ from the new size.
        if (canvas == null) {
            canvas = ICanvasUtil.createCanvas(size.getWidth(), size.getHeight(), false, forceHighQualityCanvas);
        } else {
            canvas.clear();
        }

        if (canvas.getWidth() != size.getWidth() || canvas.getHeight() != size.getHeight()) {
            canvas.setSize(size.getWidth(), size.getHeight());
        }

        // Emptying the stored signature guarantees that the next draw call renders the new
        // content.
        lastRenderedFrameSignatureSB.delete(0, lastRenderedFrameSignatureSB.length());

        // Native inputs are repositioned only while the dialog is open, because the new size or
        // position may have moved their anchor.
        if (isShowing()) {
            for (TextInputNative textInput : nativeTextInputs) {
                textInput.place();
            }
        }
    }

    public int getxInViewport() {
        return xInViewport;
    }

    public int getyInViewport() {
        return yInViewport;
    }

    public int getzIndex() {
        return zIndex;
    }

    public void hideDialog() {
        DialogManager.getInstance().close(this);
    }

    public boolean isAnimatedClose() {
        return animatedClose;
    }

    public boolean isAnimatedCloseClosing() {
        return animatedCloseClosing;
    }

    public boolean isAnimatedOpen() {
        return animatedOpen;
    }

    public boolean isAnimating() {
        return scaleTransition != null && !scaleTransition.isFinished();
    }

    public boolean isAutoclose() {
        return autoclose;
    }

    public boolean isCacheInRenderer() {
        return cacheInRenderer;
    }

    public boolean isDarkness() {
        return darkness;
    }

    public boolean isInMainMenu() {
        return inMainMenu;
    }

    public boolean isManualRelease() {
        return manualRelease;
    }

    public boolean isModal() {
        return modal;
    }

    public boolean isNonClickBlocking() {
        return nonClickBlocking;
    }

    public boolean isReleased() {
        return released;
    }

    boolean isShouldQueue() {
        return shouldQueue;
    }

    public boolean isShowing() {
        return DialogManager.getInstance().isOpen(this);
    }

    @Override
    public boolean onClick(int x, int y) {
        if (autoclose) {
            DialogManager.getInstance().close(this);
            return true;
        }

        return (isModal() || !nonClickBlocking);
    }

    /**
     * Unpauses only if shouldPause is set and the game was not already suspended at show time, so
     * a pause made elsewhere is left in place.
     */
    public void onHide() {
        if (shouldPause && !wasPausedOnShow) {
            PrivabexEngineCore.getInstance().setPaused(false);
        }

        if (onHide != null) {
            onHide.perform();
        }
    }

    /**
     * Captures the suspension state before pausing so that onHide can later undo only its own
     * pause.
     */
    public void onShow() {
        if (shouldPause) {
            wasPausedOnShow = PrivabexEngineCoreLoader.getInstance().isGameSuspended();

            if (!wasPausedOnShow) {
                PrivabexEngineCore.getInstance().setPausedState(true, true);
            }
        }

        if (onShow != null) {
            onShow.perform();
        }
    }

    /**
     * Calling this again does nothing; once it has run, draw refuses to paint and only logs a
     * warning.
     */
    public void release() {
        if (released) {
            return;
        }

        if (canvas != null) {
            PrivabexEngineCore.getPlatform().getImageManager().release(canvas);
        }

        released = true;
    }

    protected abstract void render();

    public Dialog setAnimatedClose(boolean animatedClose) {
        this.animatedClose = animatedClose;
        return this;
    }

    public void setAnimatedCloseClosing(boolean animatedCloseClosing) {
        this.animatedCloseClosing = animatedCloseClosing;
    }

    public Dialog setAnimatedOpen(boolean animatedOpen) {
        this.animatedOpen = animatedOpen;
        return this;
    }

    public Dialog setAutoClose(boolean autoclose) {
        this.autoclose = autoclose;
        return this;
    }

    protected void setCacheInRenderer(boolean cacheInRenderer) {
        this.cacheInRenderer = cacheInRenderer;
    }

    public Dialog setDarkness(boolean darkness) {
        this.darkness = darkness;
        return this;
    }

    public Dialog setInMainMenu(boolean inMainMenu) {
        this.inMainMenu = inMainMenu;
        return this;
    }

    public Dialog setManualRelease(boolean manualRelease) {
        this.manualRelease = manualRelease;
        return this;
    }

    public Dialog setModalWithDarkness() {
        this.modal = true;
        this.darkness = true;
        return this;
    }

    public void setNativeTextInputsForceDraw() {
        // Using the current time makes each call produce a new signature value, so every call
        // forces a re-render.
        this.nativeTextInputsForceDrawTimestamp = System.currentTimeMillis();
    }

    public void setNonClickBlocking(boolean nonClickBlocking) {
        this.nonClickBlocking = nonClickBlocking;
    }

    public Dialog setOnHide(VoidCallback onHide) {
        this.onHide = onHide;
        return this;
    }

    public Dialog setOnShow(VoidCallback onShow) {
        this.onShow = onShow;
        return this;
    }

    void setScaleTransition(TransitionOld scaleTransition) {
        this.scaleTransition = scaleTransition;
    }

    public Dialog setShouldPause(boolean shouldPause) {
        this.shouldPause = shouldPause;
        return this;
    }

    public Dialog setShouldQueue(boolean shouldQueue) {
        this.shouldQueue = shouldQueue;
        return this;
    }

    void setShowTimestamp(long showTimestamp) {
        this.showTimestamp = showTimestamp;
    }

    public void setxInViewport(int xInViewport) {
        // Fixing the coordinate also stops later reset calls from overriding it with a
        // viewport-relative value.
        this.xInViewport = xInViewport;
        xInViewportAbsolute = true;
    }

    public void setyInViewport(int yInViewport) {
        this.yInViewport = yInViewport;
        yInViewportAbsolute = true;
    }

    public void setzIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public void show() {
        DialogManager.getInstance().show(this);
    }

    @Override
    public boolean swap() {
        return false;
    }

    @Override
    public void onClickOrTouchDown(int x, int y) {
    }

    @Override
    public void onClickOrTouchEnd(int x, int y) {
    }

    @Override
    public int getYWithElevation() {
        return SpriteElevation.getYWithElevation(this);
    }

    public interface DialogKeyboardConfirmable {
        void onKeyboardConfirm();
    }

    public interface DialogKeyboardCancelable {
        void onKeyboardCancel();
    }

    /**
     * Leaves every field at its default: no id, no native input list, no size, and open and close
     * animations off.
     */
    @Deprecated
    public Dialog() {

    }
}
